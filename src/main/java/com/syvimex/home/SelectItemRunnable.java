/*
 * onItemSelected posts this to the main handler. It opens the chosen list entry as a web page and
 * shows the hint.
 */
package com.syvimex.home;

import com.syvimex.OHA.log.AppLog;

class SelectItemRunnable extends Home.PageTask {

    final HomeListener listener;

    SelectItemRunnable(HomeListener listener,int nIndex){
        listener.home.super(nIndex);
        this.listener = listener;
    }

    @Override
    public void run() {
        int nSelIndex = pageIndex;

        AppLog.logInfo("Home OnSelect nSelIndex=" + nSelIndex);
        // In map mode, two negative indexes are commands rather than list positions: -1 switches
        // to page 1 and -2 opens the device manager. Outside map mode they go straight to
        // selectWebPage.
        if (AppConfig.mapModeEnabled) {
            if (nSelIndex == -1) {
                listener.home.switchPage(1);
                return;
            } else if (nSelIndex == -2) {
                listener.home.onDevManagerClick();
                return;
            }
        }
        AppLog.logInfo("Home.SelectListItem CP2 ");
        listener.home.selectWebPage(nSelIndex, false);
        listener.home.setHintVisible(true);
    }
}
