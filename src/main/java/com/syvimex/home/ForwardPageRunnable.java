/*
 * Runs on its own thread. It reloads the web fragment at fragmentIndex with the software URL for
 * pageId, then posts a completion toast for the list entry at listIndex to the main handler.
 */
package com.syvimex.home;

import com.syvimex.OHA.WebCtrl.FragmentOhaWebCtrl;

class ForwardPageRunnable implements Runnable {

    final HomeListener listener;
    final int fragmentIndex,pageId,listIndex;

    ForwardPageRunnable(HomeListener listener,int fragmentIndex,int pageId,int listIndex){
        this.listener = listener;
        this.fragmentIndex = fragmentIndex;
        this.pageId = pageId;
        this.listIndex = listIndex;
    }

    @Override
    public void run() {
        // A failure while loading is only printed, and the completion toast is still posted.
        try {
            ((FragmentOhaWebCtrl) listener.home.fragments.get(fragmentIndex)).runUrlLoadLocal(listener.home.homeManager.pageProvider.getSoftwareUrl(pageId), true);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        listener.home.mainHandler.post(new ForwardToastRunnable(this));


    }
}
