/*
 * Second stage of a map-list update. MapListUpdateRunnable posts it to the view pager, and it logs
 * the inherited text and hands it to the adapter's setMapData.
 */
package com.syvimex.home;

import com.syvimex.OHA.utility.DebugLog;

class MapListNotifyRunnable extends Home.PageTask {

    final MapListUpdateRunnable mapListUpdate;
    MapListNotifyRunnable(MapListUpdateRunnable runnable,String strMapDataList){
        // PageTask is an inner class of Home, so its constructor needs the Home instance as the
        // qualifying expression.
        runnable.listener.home.super(strMapDataList);
        mapListUpdate = runnable;
    }

    @Override
    public void run() {
        DebugLog.logInfo("Hoem.onUpdateMapList:SetDevManagerMapDataList notifyDataSetChangedbefore cp2:"+ text);
        mapListUpdate.listener.home.fragmentAdapter.setMapData(text);
    }
}
