/*
 * Hosts the device manager page and drives one of two views, chosen by AppConfig.mapModeEnabled
 * when the view is first built: a DevManagerWebView in map mode or a DevManagerListView otherwise.
 * newInstance calls init to store the context, config and a main-looper handler. onResume then
 * builds the chosen view once, attaches it to the inflated root layout and posts an orientation
 * check. Public update, refresh and state methods forward to whichever view exists and skip the
 * other. Actions raised by either view are translated through adapters in initView onto the host's
 * DevManagerListener.
 */
package app.devlist;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.oha.happydoit.R;
import com.syvimex.OHA.log.AppLog;
import com.syvimex.OHA.utility.FileUtil;
import com.syvimex.OHA.utility.TimestampUtil;
import com.syvimex.home.AppConfig;
import com.syvimex.home.Home;
import com.syvimex.home.PageManager;
import com.syvimex.home.SettingsStore;

import java.io.File;

public class DevManagerFragment extends Fragment {

    /**
     * Page configuration handed to whichever view initView creates.
     */
    PageManager config;
    /**
     * Web view used in map mode; stays null in list mode or until initView runs.
     */
    DevManagerWebView devManager;
    /**
     * List view used outside map mode; null in map mode or before initView runs.
     */
    DevManagerListView initDialog;
    /**
     * Container found by initView; null means the view has not been built yet, which lets onResume
     * build it only once.
     */
    RelativeLayout rootLayout = null;
    /**
     * Main-looper handler created in init and used by onResume to defer the orientation check.
     */
    Handler mainHandler;

    /**
     * Preferred factory: unlike the bare constructor it runs init, so context and mainHandler are
     * set before the fragment's lifecycle starts.
     */
    public static DevManagerFragment newInstance(Context context, PageManager config){
        DevManagerFragment f = new DevManagerFragment();
        f.init(context, config);
        return f;
    }

    /**
     * Stays null if the system recreates the fragment through the no-argument constructor without
     * init; onCreateView and onResume both check it.
     */
    Context context = null;

    public DevManagerFragment(){
        boolean startupFlag = AppConfig.startupFlag;
    }

    /**
     * Forwards the flag to both views; only the one that exists receives it.
     */
    public void setBarVisible(boolean visible) {
        if (initDialog != null)
            initDialog.setOtgConnected(visible);
        if (devManager != null)
            devManager.setOtgConnected(visible);
    }

    /**
     * In list mode shows the action bar; in map mode asks the web view to close its home screen
     * instead.
     */
    public void showActionBar() {
        AppLog.info("fraDevManager.showActionBar()");
            if (initDialog != null)
                initDialog.showActionBar();
            if (devManager != null)
                devManager.closeHome();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (context == null) {
            Log.e("_context null", "_context null (fraDevManager)onActivityCreated");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // A missing context is recorded in SettingsStore as a failed UI init, but the layout is
        // still inflated so the fragment has a view.
        if (context == null) {
            Log.e("_context null", "fraDevManager:onCreateView _context null");
            SettingsStore.setInitUiFailed(true);
        }else{
            if (AppConfig.verboseLogging)
                Log.i("_context null", "fraDevManager:onCreateView _context null=false");
        }

        return inflater.inflate(R.layout.fra_dev_manager, container, false);
    }

    /**
     * Reports web-loading progress for a page; only the map-mode view receives it.
     */
    public void updateItem(int index, int msgType){
        if (devManager != null)
            devManager.onWebProgress(index, msgType);
    }

    /**
     * Map mode tells the web view a device was unplugged, while list mode just reloads the list.
     */
    public void refreshPages(){
            if (AppConfig.mapModeEnabled) {
                if (devManager != null)
                    devManager.devicePlugOut();
            }
            else {
                if (initDialog != null)
                    initDialog.refreshList();
            }
    }

    /**
     * Shifts the host page index by AppConfig.mapIndexOffset before passing it on, so with an
     * offset of 2, page 5 becomes web entry 3.
     */
    public void updatePageTitle(int pageIndex, String title){
            if (devManager != null)
                devManager.devicePlugIn(pageIndex - AppConfig.mapIndexOffset, title);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (AppConfig.verboseLogging)
            Log.i(getTag(), "fraDevManager.onPause ");
        if (initDialog != null)
            initDialog.onPause();
        if (devManager != null)
            devManager.onPause();
    }

    /**
     * Builds the relative folder OhaPage_<n>/snap, for example OhaPage_3/snap with a slash
     * separator, and resolves it through FileUtil; needs init to have set context.
     */
    String buildSnapPath(int pageIndex){
        String folder = "OhaPage_" + pageIndex + File.separator + "snap";
        return FileUtil.getFolderFilesPath(context, folder);
    }

    /**
     * Only map mode can report not ready, by returning the web view's init flag; list mode, or map
     * mode before the web view exists, counts as ready.
     */
    public boolean isListReady(){
        if (AppConfig.mapModeEnabled){
            if (devManager != null)
                return devManager.webViewInitDone;
        }
        return true;
    }

    public void refreshList(){
        AppLog.info("fraDevManager.RefreshList()");
            if (AppConfig.mapModeEnabled){
                if (devManager != null)
                    devManager.refreshList();
            }else {
                if (initDialog != null)
                    initDialog.refreshList();
            }
    }

    /**
     * Returns the web view's resetMapData(true) result in map mode, and null in list mode or
     * before initView.
     */
    public String getSelectedDevice(){
            if (AppConfig.mapModeEnabled) {
                if (devManager != null)
                    return devManager.resetMapData(true);
            }
            return null;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Without a context the views can't be built, so resume stops here and neither view is
        // attached.
        if (context == null) {
            if (AppConfig.verboseLogging)
                Log.e("_context null", "_context null (fraDevManager)onResume");
            return;
        }else{
            if (AppConfig.verboseLogging)
                Log.i(getTag(), "fraDevManager.onResume ");
        }

        // initView needs getView(), which onCreateView has filled by now; the rootLayout check
        // keeps it to one build per fragment instance.
        if (rootLayout == null){
            if (AppConfig.verboseLogging)
                Log.i(getTag(), "fraDevManager.onResume: initview ");
            initView();
        }

        // Attaches or shows the view only once, guarded by each view's own flag, then resumes it
        // on every call.
        if (AppConfig.mapModeEnabled){
            if (devManager != null){
                if (!devManager.attached)
                    devManager.attachTo(rootLayout);
                devManager.onResume();
            }
        }else {
            if (initDialog != null){
                if (!initDialog.viewShown)
                    initDialog.showView(rootLayout);
                initDialog.onResume();
            }
        }

        // Posted to the main looper so the check runs after resume finishes; getActivity() is
        // checked again because the fragment may have detached by then.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null)
                    return;
                // Assumes the context is the Home activity, whose displayMode holds the
                // orientation it wants.
                Home homeActivity = (Home) context;
                int orientation = homeActivity.getRequestedOrientation();
                // Only a mismatch triggers work: the orientation is applied, and if the pager
                // adapter exists the change is relayed and the adapter refreshed so its pages
                // rebuild.
                if (orientation != homeActivity.displayMode) {
                    getActivity().setRequestedOrientation(homeActivity.displayMode);
                    if (homeActivity.fragmentAdapter != null) {
                        AppLog.info("fraDevManager.notifyDataSetChanged()");
                        ((Home) context).relayToManager("A_EVEN", "fraDevManager.notifyDataSetChanged()", true);
                        homeActivity.fragmentAdapter.notifyDataSetChanged();
                    }
                }
            }
        });
    }

    /**
     * Stops loading in the list view only; any exception is logged and swallowed, so callers never
     * see it.
     */
    public void stopLoading() {
        try {
            if (initDialog != null)
                initDialog.stopLoadUrl();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("StopLoadUrl","StopLoadUrl"+e.toString());
        }
    }


    /**
     * In map mode the snap folder is built from settings as the page number, and a non-null path
     * replaces imageTitle. The index is shifted down by 2, so page 4 becomes entry 2. In list mode
     * the arguments are ignored and the list is reloaded.
     */
    public void updatePage(int pageIndex, String pageTitle, String pageUrl, String pageDetail, String iconUrl, String imageUrl, String imageTitle, String buttonTitle, int settings){
        AppLog.info("fraDevManager.UpdatePage()");

            if (AppConfig.mapModeEnabled){
                if (devManager != null) {
                    String folder = buildSnapPath(settings);
                    if(folder != null)
                        imageTitle = folder;

                    devManager.updatePage(pageIndex - 2, pageTitle, pageUrl, pageDetail, iconUrl, imageUrl, imageTitle, buttonTitle, settings);
                }
            }else{
                if (initDialog != null)
                    initDialog.refreshList();
            }
    }

    /**
     * Callbacks to the host; initView's adapters map each view action onto one of these methods.
     */
    public interface DevManagerListener{
        void onItemSelected(int index);
        void onItemEdited(int index, String name, String detail);
        void onRefresh();
        void onConnect();
        void onDisconnect();
        void onItemDeleted(int index);
        void onItemMoved(int index);
        void onItemAdded(int index);
        void onPageChanged(int offset);
        void onNameChanged(String name);
        boolean onBackPressed();
        void onItemStatus(int index);
        void onItemUpdated(int index);
        void onItemShown(int index);
        void onItemHidden(int index);
    }

    /**
     * Set through setListener; the adapters call it without a null check, so it must be set before
     * either view raises an action.
     */
    DevManagerListener listener;

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Adds a page to the web view stamped with the current time and returns its result; false when
     * there is no web view, as in list mode.
     */
    public boolean connectDevice(String name, String url, String localUrl, String parent, String leading, String trailing, String icon, int pageIndex){
        if(devManager != null)
            return devManager.addPage(name, url, localUrl, parent, leading, trailing, TimestampUtil.getTimestamp());

        return false;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Clears the list view and hides the web view when the fragment leaves the screen.
        if (initDialog != null){
            initDialog.clearListView();
        }
        if (devManager != null){
            devManager.onHide();
        }
    }

    /**
     * Must run before the fragment is used: it stores the context and config and creates
     * mainHandler on the main looper, which onResume posts to.
     */
    public void init(Context context, PageManager config){
        this.context = context;
        mainHandler = new Handler(Looper.getMainLooper());
        this.config = config;
        if (this.context == null) {
            Log.e("_context null", "fraDevManager:context null");
        }else{
            if (AppConfig.verboseLogging)
                Log.i("_context null", "fraDevManager:context null = false");
        }
    }

    /**
     * Builds only the view for the current mode, found inside the inflated layout, and wires its
     * callbacks into the listener.
     */
    protected void initView(){
        rootLayout = (RelativeLayout) getView().findViewById(R.id.rRelativeLayout_DevManger);


        if (AppConfig.mapModeEnabled){
            devManager = new DevManagerWebView(context, config);
            // Each PageActions callback is forwarded to one listener method, for example
            // jumpToPage to onItemSelected and showInfoBle to onDisconnect.
            devManager.setPageActions(new DevManagerWebView.PageActions() {
                @Override
                public void updatePageUrl(int index) {
                    listener.onPageChanged(index);
                }

                @Override
                public void updatePageTitle(int index, String pageTitle, String pageUrl) {
                    listener.onItemEdited(index, pageTitle, pageUrl);
                }

                @Override
                public void updateMapData(String pageTitle) {
                    listener.onNameChanged(pageTitle);
                }

                @Override
                public void jumpToPage(int index) {
                    listener.onItemSelected(index);
                }

                @Override
                public void deletePage(int index) {
                    listener.onItemDeleted(index);
                }

                @Override
                public void showInfoOtg() {
                    listener.onConnect();
                }

                @Override
                public void showInfoBle() {
                    listener.onDisconnect();
                }
            });
            devManager.setNativeBridge(new DevManagerWebView.NativeBridge() {
                @Override
                public void onWebStart(String command) {

                }

                @Override
                public String handleCommand(int option, int widgetType, String deviceCommand) {
                    return null;
                }

                @Override
                public void onWebLoaded() {

                }

                @Override
                public void onWebFinish(final String snapPath) {

                }

                @Override
                public void sendBytes(int index, byte[] data) {
                    
                }

                @Override
                public String requestData(int option, byte deviceLen, byte widgetId, int localLen) {
                    return null;
                }

            });
        }else {
            initDialog = new DevManagerListView(context, config);
            // Each list action maps to one listener method, fixed here rather than by matching
            // names: for example removeItem goes to onItemShown and moreFiles to onRefresh.
            initDialog.setListener(new DevManagerListView.ActionListener() {
                @Override
                public void updateItem(int index) {
                    listener.onItemMoved(index);
                }

                @Override
                public void shareItem(int index) {
                    listener.onItemAdded(index);
                }

                @Override
                public void removeItem(int index) {
                    listener.onItemShown(index);
                }

                @Override
                public void openItem(int index) {
                    listener.onItemUpdated(index);
                }

                @Override
                public void showWebs() {
                    // showWebs reports a page change with -1 rather than a real index.
                    listener.onPageChanged(-1);
                }

                @Override
                public void runItem(int position) {
                    listener.onItemSelected(position);
                }

                @Override
                public void checkItem(int position) {
                    listener.onItemStatus(position);
                }

                @Override
                public void renameItem(int index, String pageTitle, String pageUrl) {
                    listener.onItemEdited(index, pageTitle, pageUrl);
                }

                @Override
                public void deleteItem(int index) {
                    listener.onItemDeleted(index);
                }

                @Override
                public void toggleBluetooth() {
                    listener.onDisconnect();
                }

                @Override
                public void openOtg() {
                    listener.onConnect();
                }

                @Override
                public boolean onOtgLongClick() {
                    // The listener's result is dropped and false is returned, so the long click is
                    // reported as not consumed.
                    listener.onBackPressed();
                    return false;
                }

                @Override
                public void moreFiles() {
                    listener.onRefresh();
                }

                @Override
                public void onFavoriteChanged(final int index){
                    listener.onItemHidden(index);
                }
            });
        }
    }

    /**
     * Back handling: the list view's handleBack wins when it exists, otherwise the web view's
     * goBack; false when neither view was built.
     */
    public boolean isRunning() {
        if (initDialog != null) {
            return initDialog.handleBack();
        }
        else if (devManager != null) {
            return devManager.goBack();
        }
        return false;
    }

    /**
     * Passes the flag to the list view's Bluetooth icon or to the web view's BLE state, whichever
     * exists.
     */
    public void setAutoMode(boolean checked){
        if(initDialog != null)
            initDialog.setBluetoothIcon(checked);
        if(devManager != null)
            devManager.setBleConnected(checked);
    }

    public void setListener(DevManagerListener listener) {
        this.listener = listener;
    }

    /**
     * Passes the flag to the list view's OTG-ready state or to the web view's OTG support,
     * whichever exists.
     */
    public void setSwitchEnabled(boolean enabled){
        if(initDialog != null)
            initDialog.setOtgReady(enabled);
        if(devManager != null)
            devManager.setOtgSupported(enabled);
    }
}
