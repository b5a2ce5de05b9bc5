/*
 * Runs on the main handler to deliver map-list data. If the fragment adapter exists, it is updated
 * at once. Otherwise the work is posted again to the view pager's queue as a
 * MapListNotifyRunnable.
 */
package com.syvimex.home;

import com.syvimex.OHA.utility.DebugLog;

class MapListUpdateRunnable extends Home.PageTask {

    final HomeListener listener;

    MapListUpdateRunnable(HomeListener listener,String strMapDataList){
        listener.home.super(strMapDataList);
        this.listener = listener;
    }

    @Override
    public void run() {

        if (listener.home.fragmentAdapter == null) {
            // Posting to the view moves the update to a later pass of that view's message queue.
            listener.home.viewPager.post(new MapListNotifyRunnable(this,text));

        } else {
            // refresh the map data list
            DebugLog.logInfo("Hoem.onUpdateMapList:SetDevManagerMapDataList notifyDataSetChangedbefore cp3:"+ text);
            listener.home.fragmentAdapter.setMapData(text);
        }
    }

}
