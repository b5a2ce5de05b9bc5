/*
 * Applies a page change. When a current web control exists, it receives the URL for the page index
 * along with a flag that is true when the index matches the control's own page or is negative.
 * Without a web control, a dialog shows the page URL, or a not-supported message for certain URL
 * prefixes.
 */
package com.syvimex.home;

import android.view.View;

import com.oha.happydoit.R;
import com.syvimex.OHA.log.AppLog;
import com.syvimex.OHA.WebCtrl.FragmentOhaWebCtrl;
import com.syvimex.OHA.utility.SerialDialog;

class SelectPageRunnable extends Home.PageTask {

    final HomeListener listener;

    SelectPageRunnable(HomeListener listener,int pageIndex){
        listener.home.super(pageIndex);
        this.listener = listener;
    }

    @Override
    public void run() {
        FragmentOhaWebCtrl webCtrl = listener.home.findCurrentWebCtrl();
        String strNewUrl;
        if(webCtrl!=null){
            strNewUrl= listener.home.homeManager.getPageUrlByIndex(pageIndex);
            if(pageIndex >=0){
                AppLog.logInfo("Home.onBurnWWW: Sel Page index="+pageIndex+";FragmentOhaWebCtrlTemp.mnPageIdx="+ webCtrl.pageId+";strNewUrl="+strNewUrl);
                if(AppConfig.mapModeEnabled){
                    AppLog.logInfo("Home OnSelect GetMapIndex org index ="+pageIndex+";nSelIndex="+listener.home.fragmentAdapter.getMapIndex(pageIndex));
                }
                // the web control's page id is offset by 2 from the list index
                if(pageIndex != webCtrl.pageId -2){
                    webCtrl.updateUrl(false,strNewUrl);
                }else{
                    webCtrl.updateUrl(true,strNewUrl);
                }

            }else{

                // Negative indexes always pass true.
                webCtrl.updateUrl(true,strNewUrl);
            }
        }else{
            String pageUrl= listener.home.homeManager.getPageUrlByIndex(pageIndex);
            String strMsg = "URL : "+pageUrl;
            // Each check is a prefix test, because indexOf returns 0 only when the URL starts with
            // that text.
            if (  (pageUrl.indexOf("https://www.portal-one.example/app2")==0)
                    ||  (pageUrl.indexOf("https://portal-two.example/app")==0)
                    ||  (pageUrl.indexOf("https://www.portal-one.example/app2")==0)
                    ||  ( (pageUrl.indexOf("https://portal-two.example/app")==0)  )  )
            {
                strMsg = listener.home.context.getString(R.string.burn_non_support_msg);
            }
            SerialDialog serialDialog = new SerialDialog(listener.home.context, (View)listener.home.viewPager.getParent(), listener.home.context.getString(R.string.oha),strMsg);
            // The result callback is empty, so closing the dialog triggers nothing further.
            serialDialog.showCopyDialog(new SerialDialog.SerialListener() {
                @Override
                public void onResult(boolean isSuccess, String result) {
                }
            });
        }

    }
}
