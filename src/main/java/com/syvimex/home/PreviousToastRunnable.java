/*
 * Runs on the main handler after a backward load and shows a short toast: the page title in
 * quotes, followed by the previous-finished string resource. The title is read from allPages when
 * this runs, so listIndex must still be valid then.
 */
package com.syvimex.home;

import android.widget.Toast;

import com.oha.happydoit.R;

class PreviousToastRunnable implements Runnable {

    final PreviousPageRunnable previousPage;
    PreviousToastRunnable(PreviousPageRunnable previousPage){
        this.previousPage = previousPage;
    }

    @Override
    public void run() {
        // 顯示上一個版本完成
        String strName = previousPage.listener.home.homeManager.allPages.get(previousPage.listIndex).title;
        // Unlike the forward toast, a space separates the quoted title from the resource text.
        String strMessage = "\"" + strName + "\" "
                + previousPage.listener.home.getString(R.string.ver_previous_finish);
        Toast.makeText(previousPage.listener.home, strMessage,
                Toast.LENGTH_SHORT).show();
    }
}
