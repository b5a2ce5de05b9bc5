/*
 * Receives callbacks from the device-manager list and turns them into actions on the Home activity
 * it holds. Item selection, page changes and a map-list update that arrives before the adapter
 * exists are posted to the main handler. Edits, deletes, moves, status checks and connection
 * changes call Home or its page manager directly. The two version-step callbacks ask the page
 * provider to move a page back or forward, refresh the titles, then start a background thread that
 * reloads the matching web fragment and posts a toast. Several list actions return early while the
 * page manager reports busy.
 */
package com.syvimex.home;

import android.support.v4.app.Fragment;
import android.widget.Toast;

import app.devlist.DevManagerFragment;
import com.oha.happydoit.R;
import com.syvimex.OHA.log.AppLog;
import com.syvimex.OHA.WebCtrl.FragmentOhaWebCtrl;
import com.syvimex.OHA.utility.DebugLog;

class HomeListener implements DevManagerFragment.DevManagerListener{
    final Home home;

    HomeListener(Home home){this.home = home;}

    @Override
    public void onItemSelected(int nIndex) {

        home.mainHandler.post(new SelectItemRunnable(this,nIndex));
    }

    @Override
    public void onItemEdited(int nOhaIndex, String strTitle, String strSubTitle) {
        AppLog.logInfo("onModifyTitle : nOhaIndex=" + nOhaIndex + ";StrTitle=" + strTitle + ";StrSubTitle="
                + strSubTitle);

        // Outside map mode the list index is passed on as the page id. In map mode it is first
        // translated through getOhaIdAt.
        int ohaId = nOhaIndex;
        if (AppConfig.mapModeEnabled) {
            AppLog.logInfo("onModifyTitle : nOhaIndex=" + nOhaIndex + ";nIndex=" + nOhaIndex);

            ohaId = home.homeManager.getOhaIdAt(nOhaIndex);
            AppLog.logInfo("onModifyTitle : _nOhaID=" + ohaId);
        }

            home.forwardPluginCommand(ohaId, strTitle, strSubTitle);
    }

    @Override
    public void onRefresh() {
    }

    @Override
    public void onConnect() {

        // On the first launch, a connection switches to device-manager mode instead of refreshing
        // the page state.
        if (PageManager.sIsFirstLaunch) {
            home.setDevManagerMode(true, true);
        } else {
            home.refreshPageState();
        }
    }

    @Override
    public void onDisconnect() {
        home.startBtScan(true);
    }

    @Override
    public void onItemDeleted(int nSelIndex) {
        // When strictBusyCheck is set, the page is removed even while the manager is busy.
        // Otherwise removal happens only when the manager is not busy.
        if (AppConfig.strictBusyCheck || !home.homeManager.isBusy()) {
            if (AppConfig.mapModeEnabled)
                AppLog.logInfo("Home OnSelect OnDelSelect GetMapIndex org index =" + nSelIndex + ";nSelIndex="
                        + nSelIndex);
            home.removePageByListIndex(nSelIndex, true);
        }
    }

    @Override
    public void onItemMoved(int index) {
        home.homeManager.movePage(index);
    }

    @Override
    public void onItemAdded(int nSelIndex) {

        if (home.homeManager.isBusy()) {
            return;
        }
        // Steps the page back one version. The title and page id are read before backToPrev so the
        // toast can name the page.
        String strName = home.homeManager.allPages.get(nSelIndex).title;

        int nID = home.homeManager.allPages.get(nSelIndex).ohaPageIndex;

        // If backToPrev throws, the exception is printed and nothing is refreshed or reloaded.
        try {
            // A false result means there is no earlier version. The user is told, and nothing is
            // refreshed or reloaded.
            if (!home.homeManager.pageProvider.backToPrev(nID)) {
                String strMessage = "\"" + strName + "\" " + home.getString(R.string.ver_no_previous);
                Toast.makeText(home, strMessage, Toast.LENGTH_SHORT).show();
                return;
            }
        } catch (Exception e1) {
            e1.printStackTrace();
            return;
        }


        home.homeManager.refreshTitles();
        int nFragmentSize = home.fragments.size();
        for (int j = 0; j < nFragmentSize; j++) {
            Fragment fragment = home.fragments.get(j);

            // The class name must match exactly, so subclasses of FragmentOhaWebCtrl are skipped.
            // Only the first fragment whose pageId2 equals the page id is reloaded; if none
            // matches, only the titles are refreshed.
            if (fragment.getClass().getName().equals("com.syvimex.OHA.WebCtrl.FragmentOhaWebCtrl")) {
                if (((FragmentOhaWebCtrl) fragment).pageId2 == nID) {
                    (new Thread(new PreviousPageRunnable(this, j, nID, nSelIndex))).start();
                    break;
                }
            }
        }

    }

    @Override
    public void onPageChanged(int nAllPageIndex) {

        // Even with a zero delay, the page switch runs only after the current main-thread message
        // finishes.
        home.mainHandler.postDelayed(new SelectPageRunnable(this,nAllPageIndex), 0);
    }

    @Override
    public void onNameChanged(String strMapDataList) {
        // With no adapter yet, the update is queued to be tried again later rather than applied
        // now.
        if (home.fragmentAdapter == null) {
            home.mainHandler.post(new MapListUpdateRunnable(this,strMapDataList));
        } else {
            DebugLog.logInfo("Hoem.onNameChanged:SetDevManagerMapDataList before notifyDataSetChanged cp4:"
                    + strMapDataList);
            home.fragmentAdapter.setMapData(strMapDataList);
        }
    }

    @Override
    public void onItemStatus(int nSelIndex) {
        AppLog.logInfo("Home OnCheckSelect nSelIndex=" + nSelIndex);

        if (home.homeManager.isBusy()) {
            return;
        }

        AppLog.logInfo("Home.SelectListItem CP3 ");

        // Unlike onItemSelected, this selects the page at once on the calling thread, passes true
        // to selectWebPage, and also hides the search.
        home.selectWebPage(nSelIndex, true);

        home.setHintVisible(true);
        home.hideSearch();
    }

    @Override
    public void onItemUpdated(int nSelIndex) {
        if (home.homeManager.isBusy()) {
            return;
        }
        String strName = home.homeManager.allPages.get(nSelIndex).title;

        int nForwordID = home.homeManager.allPages.get(nSelIndex).ohaPageIndex;
        try {
            // Mirrors onItemAdded but steps forward. A false result means the page is already at
            // its latest version.
            if (!home.homeManager.pageProvider.forwordToNext(nForwordID)) {
                String strMessage = "\"" + strName + "\"" + home.getString(R.string.ver_is_latest);
                Toast.makeText(home, strMessage, Toast.LENGTH_SHORT).show();
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        home.homeManager.refreshTitles();

        for (int j = 0; j < home.fragments.size(); j++) {
            if (home.fragments.get(j).getClass().getName().equals("com.syvimex.OHA.WebCtrl.FragmentOhaWebCtrl")) {
                if (((FragmentOhaWebCtrl) home.fragments.get(j)).pageId2 == nForwordID) {
                    (new Thread(new ForwardPageRunnable(this, j, nForwordID, nSelIndex))).start();
                    break;
                }
            }
        }
    }

    @Override
    public void onItemShown(int i) {
    }

    @Override
    public void onItemHidden(int i) {
    }

    @Override
    public boolean onBackPressed() {
        return true;
    }
}
