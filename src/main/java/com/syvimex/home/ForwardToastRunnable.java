/*
 * Runs on the main handler after a forward load and shows a short toast: the page title in quotes,
 * followed directly by the forward-finished string resource.
 */
package com.syvimex.home;

import android.widget.Toast;

import com.oha.happydoit.R;

class ForwardToastRunnable implements Runnable {

    final ForwardPageRunnable forwardPage;
    ForwardToastRunnable(ForwardPageRunnable forwardPage){
        this.forwardPage = forwardPage;
    }

    @Override
    public void run() {
        // The title is read from allPages when this runs, so listIndex must still be a valid
        // position at that moment.
        String strName = forwardPage.listener.home.homeManager.allPages.get(forwardPage.listIndex).title;
        String strMessage = "\"" + strName + "\""
                +forwardPage.listener.home.getString(R.string.ver_Forword_finish);
        Toast.makeText(forwardPage.listener.home, strMessage,
                Toast.LENGTH_SHORT).show();
    }
}
