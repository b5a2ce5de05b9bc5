/*
 * Keeps the in-memory list of home pages in allPages and the per-page state stored in
 * AppPreferences, SettingsStore and the update database. rebuildPageList reads every page from
 * pageProvider, builds a PageInfo for each one and appends it; reloadPages clears the lists and
 * rebuilds them, and the removal methods call it after they change the provider and the
 * preferences. Pages are matched by software URL and model through matchesPageStrict, which the
 * add, find and update lookups all use. Icons are PNG files under a per-page folder that storage
 * resolves. context must be a Home, and storage, pageProvider and listener must be non-null before
 * most methods run, because they are used without checks.
 */
package com.syvimex.home;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.oha.happydoit.R;
import com.syvimex.OHA.OhaCtrl;
import com.syvimex.OHA.OhaDownloader;
import com.syvimex.OHA.WebCtrl.ShareHelper;
import com.syvimex.OHA.utility.DebugLog;
import com.syvimex.OHA.utility.ImageUtil;
import com.syvimex.OHA.utility.IpLocator;
import com.syvimex.oha_api.API.ItemRecord;
import com.syvimex.oha_api.API.OhaOptions;
import com.syvimex.oha_api.bluetooth.AppPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class PageManager {

    /**
     * Callbacks to the host: addPage fires onPageAdded after it appends a page, and
     * updatePageByUrl, updatePageState and refreshTitles fire onDataChanged.
     */
    public interface PageListener {
        void onPageAdded();
        void onDataChanged();
    }

    public static boolean sIsUpdating = false;
    public static int sLaunchCount;
    public static boolean sIsFirstLaunch;

    /**
     * One home tab entry; rebuildPageList and addPage fill it for provider pages with type 2 and
     * mode 0, and addOmassPage fills it for the oMass tab with type 0 and mode 0.
     */
    public static class PageInfo {
        public Byte pageType = 2;
        public Byte pageMode = 0;
        public String title = "";
        public String subtitle = "";
        public String modelName = "";
        public String pageName = "";
        public Drawable activeIcon, inactiveIcon;
        public Drawable icon = null;
        /**
         * Tab position saved through AppPreferences.savePageIndexWithSub; -1 means no position,
         * and shiftPageIndexes leaves -1 unchanged.
         */
        public int ohaListIndex = -1;
        /**
         * Provider page id; -2 marks the oMass entry, and -1 is the default for an entry that has
         * no provider page.
         */
        public int ohaPageIndex = -1;

        public boolean isLocal;
        public String strSoftwareUrl = "";
        public String longUrl = null;
        public String strConfigUrl = "";
        public boolean isFavorite = false;
        public boolean isDefault = true;
        public boolean isUpdateAvailable = false;
        public String pageVersion = null;
        public String newVersion = null;
        public boolean isApiEnabled = true;
        /**
         * Twelve-digit local timestamp from currentTimestamp or SettingsStore, running from year
         * down to minute.
         */
        public String createdAt = "";
        /**
         * Same path as getIconPath returns; it is filled whether or not the file exists.
         */
        public String iconPath = "";
        public boolean isTemp = false;
        public boolean isNew = false;
    }

    public class PageState {
        public boolean isCollapsed = false;
        public int sortOrder = 2;
    }

    /**
     * Reset to -1 by removePageAt, and by deletePageByOhaIndex when the removed id is the selected
     * one.
     */
    public int selectedOhaIndex = -1;
    public int lastOhaIndex = -1;
    public String pageUrl = "";
    public String softwareUrl = "";
    public String configUrl = "";
    public String cacheKey = "";
    public String pageTag = "";
    public String pageDir = "";
    public int selectedPageId = -1;
    
    public PageManager() {
        new PageInfo();
        new PageInfo();
    }

    public PageState pageState = new PageState();
    public List<PageInfo> visiblePages = new ArrayList<>();
    public List<PageInfo> allPages = new ArrayList<>();
    Home homeActivity = null;
    public String modelName = "";
    public String pageName = "";
    /**
     * title, subtitle and the icon fields below supply the page data that addDefaultPage passes to
     * addPage; activeIcon and inactiveIcon are also copied into entries by updatePageState.
     */
    public String title, tempPageName, subtitle;
    public Drawable icon, inactiveIcon, activeIcon;
    public boolean isActive;
    public boolean isDirty = false;
    public boolean isSyncing = false;
    public boolean isOnline = false;
    /**
     * Narrowed to byte when addDefaultPage passes it on as the page id.
     */
    public int ohaPageId = -1;
    public boolean isTemporary = false;
    public int scrollPosition = 0;
    public int tabStyle = 2;

    protected int pendingPageIndex = -1;
    protected int selectedTabIndex = -1;
    protected int tabCount, tabIndex;
    protected String pagePrefix = "";
    public boolean isVendorSource = false;
    IpLocator.IpInfo pageCache = new IpLocator.IpInfo();
    /**
     * Update records keyed by model, config URL and software URL; rebuildPageList skips all work
     * when this is null or closed.
     */
    protected PageUpdateDb downloader;
    /**
     * Resolves per-page folder names such as "OhaPage_7" to filesystem paths.
     */
    protected OhaDownloader storage;
    /**
     * Source of page ids, titles, URLs, icons and versions; rebuildPageList adds no provider pages
     * when it is null.
     */
    OhaCtrl pageProvider;
    PageListener listener;
    long lastLoadTime, createTime, expireTime, startTime, endTime;
    int pendingCount = 0;
    boolean refreshing = false;
    byte pageType = 1;
    /**
     * Subfolder inside each page folder under which the icon paths are built.
     */
    String pageTableDir = "/PageTable";

    public ShareHelper webCtrl;
    /**
     * Row store that setPageUrl looks up by key before it writes a description.
     */
    UserBehaviorDb urlIndex;
    /**
     * Cast to Home in rebuildPageList and updatePageByUrl, so it must be a Home instance.
     */
    Context context;

    /**
     * Must be called before addPage, updatePageByUrl, updatePageState or refreshTitles, which call
     * the listener without a null check.
     */
    public void setListener(PageListener listener) {
        this.listener = listener;
    }

    /**
     * Tries two passes: first with full model names, then with AppConfig.strictPageMatch deciding
     * whether only the part before ':' counts. For example, models "Lamp:2" and "Lamp:3" with the
     * same software URL fail the first pass and match in the second only when that flag is true.
     * Config URLs are normalized and null-checked but never compared.
     */
    public static boolean matchesPage(String softwareUrlA, String configUrlA, String modelA, String softwareUrlB, String configUrlB, String modelB) {
        if (matchesPageStrict(softwareUrlA, configUrlA, modelA, softwareUrlB, configUrlB, modelB, false)) {
            return true;
        }
        if (matchesPageStrict(softwareUrlA, configUrlA, modelA, softwareUrlB, configUrlB, modelB, AppConfig.strictPageMatch)) {
            return true;
        }
        return false;
    }

    public static boolean matchesPageStrict(String softwareUrlA, String configUrlA, String modelA, String softwareUrlB, String configUrlB, String modelB, boolean modelPrefixOnly) {
        softwareUrlA = SettingsStore.normalizeUrl(softwareUrlA);
        configUrlA = SettingsStore.normalizeUrl(configUrlA);
        softwareUrlB = SettingsStore.normalizeUrl(softwareUrlB);
        configUrlB = SettingsStore.normalizeUrl(configUrlB);
        // With the flag set, "Lamp:2" becomes "Lamp", so variants that differ only after the colon
        // count as the same model.
        if (modelPrefixOnly) {
            modelA = modelA.split(":")[0];
            modelB = modelB.split(":")[0];
        }
        if (softwareUrlA == null || configUrlA == null || modelA == null || softwareUrlB == null || configUrlB == null || modelB == null) {
            return false;
        }
        if (softwareUrlA.compareTo(softwareUrlB) == 0 && modelA.compareTo(modelB) == 0) {
            return true;
        }
        if (modelA.compareTo(modelB) != 0) return false;
        // A keeps its stripped value, so the B check below compares against the stripped A.
        if (softwareUrlA.indexOf("default.html") != -1) {
            softwareUrlA = softwareUrlA.replace("/default.html", "");
            if (softwareUrlA.compareTo(softwareUrlB) == 0) {
                return true;
            }
        }
        if (softwareUrlB.indexOf("default.html") != -1 && softwareUrlA.compareTo(softwareUrlB.replace("/default.html", "")) == 0) {
            return true;
        }
        return false;
    }

    /**
     * Drops the update database record for this page id; allPages is left unchanged.
     */
    public void releasePage(int pageId) {
        downloader.deleteById(pageId);
    }

    /**
     * For example, id 7 gives "OhaPage_7" and the oMass id -2 gives "OhaPage_-2"; clearPageCache
     * builds the same name directly under the app files folder.
     */
    private String buildPageDirName(int pageId) {
        return "OhaPage_" + pageId;
    }

    /**
     * When a freshly unpacked icon sits at pageTableDir/img, it is moved into the curDirName
     * subfolder, replacing any older file, and is then loaded from there. If neither file exists,
     * Drawable.createFromPath returns null.
     */
    public Drawable loadPageIcon(int pageId) {
        String dir = storage.resolvePath(buildPageDirName(pageId));
        String src = dir + pageTableDir + "/img/icon.png";
        String dest = dir + pageTableDir + OhaOptions.curDirName + "/img/icon.png";

        File srcFile = new File(src);
        if (srcFile.exists()) {
            File destFile = new File(dest);
            if (destFile.exists()) deleteRecursively(destFile);
            // The curDirName subfolder may not exist yet, and renameTo fails when the target's
            // parent folder is missing.
            destFile.getParentFile().mkdirs();
            srcFile.renameTo(destFile);
        }

        return Drawable.createFromPath(dest);
    }

    /**
     * Deletes children first, because File.delete does not remove a folder that still has entries;
     * a missing target is a no-op.
     */
    private void deleteRecursively(File target) {
        if (!target.exists()) return;
        if (target.isDirectory()) {
            File[] subFiles = target.listFiles();
            for (File sub : subFiles) {
                deleteRecursively(sub);
            }
        }
        target.delete();
    }

    /**
     * pos is a position in allPages, not an ohaListIndex; a position at or past the end gives -1.
     */
    public int getOhaIdAt(int pos) {
        return pos < allPages.size() ? allPages.get(pos).ohaPageIndex : -1;
    }

    /**
     * Appends provider pages to allPages without clearing it, so callers that want a fresh list go
     * through reloadPages. Each page gets its titles, icon, update state, saved position and
     * favourite flag; when reindexing, positions are numbered one after another, starting after
     * the fixed tabs that the offset counts.
     */
    void rebuildPageList(boolean forceReindex) {
        Home host = (Home) context;
        if (downloader == null || downloader.isClosed()) return;

        // Counts the fixed tabs placed before the pages. For example, with the home and extra tabs
        // enabled and an owned oMass page with a set index, provider positions start at 3.
        int offset = 0;
        if (AppConfig.homePageEnabled) offset++;
        if (AppConfig.extraTabEnabled) offset++;

        // Stored list positions are rewritten when an index list exists or on the beta build
        boolean reindex = AppPreferences.loadPageIndexList().length > 0
                || AppPreferences.appVersion.equals("Beta_1.0.70");

        // The oMass entry goes in before any provider page, so it comes first in allPages;
        // addOmassPage returns without adding when a type 0, mode 0 entry is already present.
        if (AppPreferences.omassProOwned) {
            addOmassPage();
            if (AppPreferences.tabOmassProIndex != -1 || AppConfig.mapModeEnabled) {
                offset++;
            }
        }

        int position = offset;
        if (pageProvider != null) {
            // The list index idx is mapped to the provider page id with getPageIdByList, and that
            // id keys every lookup below.
            int packCount = pageProvider.getPageList().size();

            for (int idx = 0; idx < packCount; idx++) {
                PageInfo info = new PageInfo();

                // Begin: check if icon file name exist,if so ,use the drawable as icon.
                info.pageType = 2;
                info.pageMode = 0;
                int edgeIndex = pageProvider.getPageIdByList(idx);
                // The byte cast keeps ids from -128 to 127 unchanged.
                info.ohaPageIndex = (byte) edgeIndex;
                info.isApiEnabled = pageProvider.getIsEnableApiUi(edgeIndex);

                // A stored custom icon wins over the provider icon, and the bundled dm_oha
                // drawable is used when the provider has none.
                if (hasCustomIcon(edgeIndex)) {
                    info.icon = loadPageIcon(edgeIndex);
                } else {
                    info.icon = pageProvider.getIconDrawable(edgeIndex);
                    if (info.icon == null)
                        info.icon = context.getResources().getDrawable(R.drawable.dm_oha);
                }
                pageProvider.getTabIconActDrawable(edgeIndex);
                pageProvider.getTabIconInactDrawable(edgeIndex);

                info.modelName = pageProvider.getModelName(edgeIndex);
                info.pageName = pageProvider.getPageName(edgeIndex);
                // Saved overrides apply to models starting with '&', or to every model when custom
                // titles are enabled. The stored string "null" means that no override is set, and
                // cleanupPage writes exactly that value.
                if ((info.modelName.indexOf("&") == 0 || AppConfig.customTitleEnabled) && edgeIndex != -1) {
                    String savedTitle = AppPreferences.getPageTitle(info.modelName, edgeIndex);
                    String savedSub = AppPreferences.getPageSubTitle(info.modelName, edgeIndex);

                    if (!savedTitle.equals("null")) {
                        info.title = savedTitle;
                    } else {
                        info.title = pageProvider.getTitle(edgeIndex);
                    }

                    if (!savedSub.equals("null")) {
                        info.subtitle = AppPreferences.getPageSubTitle(info.modelName, edgeIndex);
                        if (info.subtitle == null)
                            info.subtitle = pageProvider.getSubtitle(edgeIndex);
                    } else {
                        info.subtitle = pageProvider.getSubtitle(edgeIndex);
                    }

                    info.longUrl = pageProvider.getLongUrl(edgeIndex);
                } else {
                    info.title = pageProvider.getTitle(edgeIndex);
                    info.subtitle = pageProvider.getSubtitle(edgeIndex);
                }
                info.strSoftwareUrl = pageProvider.getSoftwareUrl(edgeIndex);
                info.strConfigUrl = pageProvider.getConfigUrl(edgeIndex);

                if (AppConfig.verboseLogging)
                    Log.d("test", "DataMainList init:" + info.ohaPageIndex + ";" + info.ohaListIndex + ";" + info.modelName + ";" + info.strSoftwareUrl + ";" + info.strConfigUrl);

                // A pending update record marks the page as updatable. If the installed version
                // already equals the recorded new version, the record is deleted and the flag is
                // cleared. Any exception from this check only gets logged and leaves the flag
                // true. Home is then told the result either way.
                if (downloader != null && downloader.exists(info.modelName, info.strSoftwareUrl)) {
                    info.isUpdateAvailable = true;

                    try {
                        String oldVer = pageProvider.getPageVersion(edgeIndex);
                        info.newVersion = downloader.getNewVersion(info.modelName, info.strSoftwareUrl);
                        DebugLog.logInfo("PageVersion :strOldVersion" + oldVer + "DeviceInfoTemp.strNewPageVersion=" + info.newVersion);

                        if (oldVer.equals(info.newVersion) == true) {
                            downloader.deleteByKey(info.modelName, info.strConfigUrl, info.strSoftwareUrl);
                            info.isUpdateAvailable = false;
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    ((Home) context).updateFragmentsState(info.modelName, info.strSoftwareUrl, info.isUpdateAvailable, info.newVersion, info.strConfigUrl);
                }

                info.pageVersion = pageProvider.getPageVersion(edgeIndex);
                // The lookup keyed by model, software URL and id is tried first, and the older key
                // by model and id is used as a fallback.
                int storedPos = AppPreferences.getPageIndexWithSub(info.modelName, info.strSoftwareUrl, edgeIndex);
                DebugLog.logInfo("DataMainList :nPageIndex cp0 =" + storedPos);
                if (storedPos == -1) storedPos = AppPreferences.getPageIndex(info.modelName, edgeIndex);
                DebugLog.logInfo("DataMainList :nPageIndex cp1 =" + storedPos);

                int actualPos = position;

                // When reindexing or when a saved position exists, the page takes the next
                // consecutive position and that position is saved. With an offset of 2, three
                // pages get 2, 3 and 4, which closes any gaps in the saved values. Otherwise the
                // saved value, here -1, is kept.
                if (reindex || storedPos != -1) {
                    AppPreferences.savePageIndexWithSub(info.modelName, info.strSoftwareUrl, edgeIndex, position++);
                } else {
                    actualPos = storedPos;
                }

                info.ohaListIndex = (byte) actualPos;

                if (AppConfig.verboseLogging)
                    Log.d("test", String.format("DataMainList :%d_%d_%d_%s_%s", position, info.ohaPageIndex, info.ohaListIndex, info.title, info.modelName));
                info.createdAt = SettingsStore.getOhaUpdateDate(edgeIndex);
                info.iconPath = getIconPath(edgeIndex);
                // Each model has one favourite, stored as "model_and_softwareUrl", and "null"
                // means none has been chosen yet. For two "Lamp" pages with nothing saved, the
                // first one saves "Lamp_and_<its url>" and becomes favourite; the second then sees
                // a different value and is not.
                String pinned = AppPreferences.getFavoritePage(info.modelName);
                if (!pinned.equals(info.modelName + "_and_" + info.strSoftwareUrl) && !pinned.equals("null")) {
                    info.isFavorite = false;
                } else {
                    info.isFavorite = true;
                    if (pinned.equals("null"))
                        AppPreferences.saveFavoritePage(info.modelName, info.modelName + "_and_" + info.strSoftwareUrl);
                }

                DebugLog.logInfo("mListDeviceInfo.add cp2 DeviceInfoTempn OhaPageIndex = " + info.ohaPageIndex);
                allPages.add(info);
            }
        }
    }

    /**
     * Holds the same lock as the removal methods and the refreshTitles thread; visiblePages is
     * cleared here but is not refilled by the rebuild.
     */
    public synchronized void reloadPages() {
        visiblePages.clear();
        allPages.clear();
        rebuildPageList(true);
    }

    /**
     * Removes the whole page folder under the app files folder, which is built here without
     * storage.resolvePath.
     */
    public void clearPageCache(int pageId) {
        String path = context.getFilesDir().getPath() + File.separator + "OhaPage_" + pageId;
        DebugLog.logInfo("rmPageCurCache start:" + path);
        File dir = new File(path);
        deleteRecursively(dir);
        DebugLog.logInfo("rmPageCurCache done:" + path);
    }

    /**
     * Marks at most one entry as updatable. An exact match (matchesPageStrict without cutting the
     * model) is searched first, and matchesPage only when none is found; the break keeps info
     * pointing at the matched entry. The flag is cleared again, and the record deleted, when the
     * versions agree ignoring case. With no match, nothing is notified.
     */
    public void updatePageByUrl(String modelName, String softwareUrl, String configUrl) {
        boolean strMatchStrict = false;
        boolean matched = false;
        PageInfo info = new PageInfo();

        for (int idx = 0; idx < allPages.size(); idx++) {
            info = allPages.get(idx);
            if (matchesPageStrict(info.strSoftwareUrl, info.strConfigUrl, info.modelName, softwareUrl, configUrl, modelName, false)) {
                info.isUpdateAvailable = true;
                strMatchStrict = true;
                matched = true;

                try {
                    info.newVersion = downloader.getNewVersion(modelName, softwareUrl);
                    String oldVer = pageProvider.getPageVersion(info.ohaPageIndex);

                    if (oldVer.equalsIgnoreCase(info.newVersion)) {
                        downloader.deleteByKey(info.modelName, info.strConfigUrl, info.strSoftwareUrl);
                        info.isUpdateAvailable = false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
        }

        // The looser pass can match on the model prefix when AppConfig.strictPageMatch is set.
        if (!strMatchStrict) {
            for (int idx = 0; idx < allPages.size(); idx++) {
                info = allPages.get(idx);
                if (matchesPage(info.strSoftwareUrl, info.strConfigUrl, info.modelName, softwareUrl, configUrl, modelName)) {
                    info.isUpdateAvailable = true;
                    matched = true;

                    try {
                        info.newVersion = downloader.getNewVersion(modelName, softwareUrl);
                        String oldVer = pageProvider.getPageVersion(info.ohaPageIndex);

                        if (oldVer.equalsIgnoreCase(info.newVersion)) {
                            downloader.deleteByKey(info.modelName, info.strConfigUrl, info.strSoftwareUrl);
                            info.isUpdateAvailable = false;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }
            }
        }

        // Home receives the caller's configUrl rather than the one stored in the matched entry.
        if (matched) {
            listener.onDataChanged();
            ((Home) context).updateFragmentsState(info.modelName, info.strSoftwareUrl, info.isUpdateAvailable, info.newVersion, configUrl);
        }
    }

    /**
     * Records the page in the downloader; checkPageAllowed later reads that mark back. Failures
     * are only logged.
     */
    public void applyPageUpdate(String modelName, String name, String version) {
        try {
            downloader.markTitleBarClicked(modelName, name, version);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A key with no row (-1) leaves the store unchanged.
     */
    public void setPageUrl(String key, String value) {
        int rowIdx = urlIndex.getItemIndexByDate(key);
        if (rowIdx != -1)
            urlIndex.updateDescription(rowIdx, value);
    }

    /**
     * The argument becomes the new entry's ohaListIndex; every other value comes from this
     * manager's own fields.
     */
    public boolean addDefaultPage(byte strTamporary) {
        return addPage(strTamporary, (byte) 2, (byte) 0, modelName, pageName, title, subtitle, configUrl, softwareUrl, (byte) ohaPageId, icon, inactiveIcon, activeIcon);
    }

    /**
     * Rejects a page that already matches an entry. findPageIndex returns the match's
     * ohaListIndex, which can itself be -1, so containsPage is checked too. Otherwise the method
     * builds the entry, stores its icon and timestamp, appends it, notifies the listener and
     * returns true.
     */
    public boolean addPage(byte listIdx, byte bytePageType, byte bytePageMode, String strModelName, String strPageName, String strTitle, String strSubTitle, String strConfigUrl, String strSoftwareUrl, byte nOhaIndex, Drawable imgIcon, Drawable imgIconDeselect, Drawable imgIconSelect) {
        int pagePos = findPageIndex(strModelName, strSoftwareUrl, strConfigUrl);
        if (pagePos != -1 || containsPage(strModelName, strSoftwareUrl, strConfigUrl))
            return false;
        if (AppConfig.verboseLogging) {
            Log.d("tag", String.format("DataMainList AddPage  %s_%s", strTitle, strSubTitle));
        }
        PageInfo mainPageInfo = new PageInfo();
        mainPageInfo.ohaListIndex = listIdx;
        mainPageInfo.pageType = bytePageType;
        mainPageInfo.pageMode = bytePageMode;
        mainPageInfo.modelName = strModelName;
        mainPageInfo.pageName = strPageName;
        mainPageInfo.subtitle = strSubTitle;
        mainPageInfo.strSoftwareUrl = strSoftwareUrl;
        mainPageInfo.title = strTitle;
        mainPageInfo.subtitle = strSubTitle;
        mainPageInfo.ohaPageIndex = nOhaIndex;
        mainPageInfo.strConfigUrl = strConfigUrl;
        mainPageInfo.pageVersion = pageProvider.getPageVersion(nOhaIndex);
        mainPageInfo.icon = imgIcon;
        // The same timestamp goes into the entry and into SettingsStore once the page has been
        // added.
        String timestamp = mainPageInfo.createdAt = currentTimestamp();
        // saveIcon never overwrites an existing icon; if storing fails, the failure is logged and
        // the page is still added.
        try {
            saveIcon(nOhaIndex, ImageUtil.drawableToBitmap(imgIcon));
        } catch (Exception e) {
            e.printStackTrace();
        }
        mainPageInfo.iconPath = getIconPath(nOhaIndex);


        DebugLog.logInfo("mListDeviceInfo.add cp4 DeviceInfoTempn OhaPageIndex = " + mainPageInfo.ohaPageIndex);

        allPages.add(mainPageInfo);

        listener.onPageAdded();
        SettingsStore.setOhaUpdateDate(nOhaIndex, timestamp);
        return true;
    }

    /**
     * Loose match only, so for example a model prefix match counts when AppConfig.strictPageMatch
     * is set.
     */
    private boolean containsPage(String modelName, String softwareUrl, String configUrl) {
        for (PageInfo info : allPages) {
            if (matchesPage(softwareUrl, configUrl, modelName, info.strSoftwareUrl, info.strConfigUrl, info.modelName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the matched entry's ohaListIndex, not its position in allPages. The exact pass runs
     * over the whole list first, so an exact match wins over a looser match that appears earlier.
     */
    public int findPageIndex(String modelName, String softwareUrl, String configUrl) {
        PageInfo info;
        int total = allPages.size();

        for (int idx = 0; idx < total; idx++) {
            info = allPages.get(idx);
            if (matchesPageStrict(softwareUrl, configUrl, modelName, info.strSoftwareUrl, info.strConfigUrl, info.modelName, false)) {
                return info.ohaListIndex;
            }
        }

        for (int idx = 0; idx < total; idx++) {
            info = allPages.get(idx);
            if (matchesPage(softwareUrl, configUrl, modelName, info.strSoftwareUrl, info.strConfigUrl, info.modelName)) {
                return info.ohaListIndex;
            }
        }

        return -1;
    }

    /**
     * Only the curDirName location counts; an icon still waiting at the unpack location is not
     * reported.
     */
    public boolean hasCustomIcon(int pageId) {
        String dir = storage.resolvePath(buildPageDirName(pageId));
        String src = dir + pageTableDir + "/img/icon.png";
        String dest = dir + pageTableDir + OhaOptions.curDirName + "/img/icon.png";

        File file = new File(dest);
        return file.exists();
    }

    /**
     * pos is a position in allPages. Entries whose ohaPageIndex is not -1 are removed from the
     * provider, lose their icon and get their saved position set to -1. An entry with -1 and model
     * "oMass" instead clears the oMass preferences and shifts every saved position down by one.
     * The list is then rebuilt.
     */
    public synchronized void removePageAt(int pos) {
        selectedOhaIndex = -1;
        int ohaIdx = allPages.get(pos).ohaPageIndex;
        String model = allPages.get(pos).modelName;
        String url = allPages.get(pos).strSoftwareUrl;

        if (ohaIdx != -1) {
            if (pageProvider != null)
                pageProvider.removePage(ohaIdx);
            deletePageIcon(ohaIdx);
            allPages.remove(pos);
            AppPreferences.savePageIndexWithSub(model, url, ohaIdx, -1);
        } else if (model.equals("oMass")) {
            allPages.remove(pos);
            AppPreferences.setOmassProOwned(false);
            AppPreferences.setTabOmassProIndex(-1);
            shiftPageIndexes(false);
        }

        reloadPages();
        if (AppConfig.verboseLogging)
            Log.d("tag", String.format("DataMainList remove TAB %d oha page:%d", pos, ohaIdx));
    }

    /**
     * Runs cleanupPage first, so title overrides and the stored records are reset before the entry
     * goes. Ids of 0 and above follow the provider path; the oMass entry, found by model or by id
     * -2, also has its title and subtitle overrides reset to "null" before positions shift down.
     * The list is rebuilt afterwards.
     */
    public synchronized void deletePageByOhaIndex(int pos, int ohaIdx) {
        int removeOha = ohaIdx;
        DebugLog.logInfo("DeletePageByOhAIndex start nSelIndex=" + pos + ";nbyOhaIndex=" + removeOha);

        try {
            cleanupPage(ohaIdx);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (selectedOhaIndex == removeOha) {
            selectedOhaIndex = -1;
        }

        String model = allPages.get(pos).modelName;
        String url = allPages.get(pos).strSoftwareUrl;
        if (removeOha >= 0) {
            if (pageProvider != null)
                pageProvider.removePage(removeOha);
            deletePageIcon(removeOha);
            allPages.remove(pos);
            AppPreferences.savePageIndexWithSub(model, url, removeOha, -1);
        } else if (model.equals("oMass") || removeOha == -2) {
            allPages.remove(pos);
            AppPreferences.setOmassProOwned(false);
            AppPreferences.setTabOmassProIndex(-1);
            AppPreferences.savePageTitle(model, removeOha, "null");
            AppPreferences.savePageSubTitle(model, removeOha, "null");
            shiftPageIndexes(false);
        }

        reloadPages();
        if (AppConfig.verboseLogging)
            Log.d("tag", String.format("DataMainList remove TAB %d oha page:%d", pos, removeOha));
    }

    /**
     * Minute precision in the device time zone, twelve digits long.
     */
    String currentTimestamp() {
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmm");
        return formatter.format(cal.getTime());
    }

    public int getSelectedTabIndex() {
        return selectedTabIndex;
    }

    /**
     * Linear search for the first entry with this page id; returns null when none matches, and -2
     * finds the oMass entry.
     */
    public PageInfo getPageInfoByOhaId(int ohaId) {
        PageInfo result = null, item;
        int count = allPages.size();
        DebugLog.logInfo("GetDevInfo _nOhaID=" + ohaId + ";nSize=" + count + ";" + "DevManagerWebView");
        for (int idx = 0; idx < count; idx++) {
            item = allPages.get(idx);
            DebugLog.logInfo("GetDevInfo _nOhaID=" + ohaId + "; _DeviceInfoTemp.nOhaPageIndex=" + item.ohaPageIndex + ";" + "DevManagerWebView");
            if (ohaId == item.ohaPageIndex) {
                result = item;
                break;
            }
        }
        return result;
    }

    /**
     * index is a position in allPages; any index outside the list gives null.
     */
    public String getPageUrlByIndex(int index) {
        String result = null;
        PageInfo item = null;
        int count = allPages.size();
        DebugLog.logInfo("GetPageUrlByIndex _nIndex=" + index + ";nSize=" + count + ";" + "DevManagerWebView");
        for (int idx = 0; idx < count; idx++) {
            item = allPages.get(idx);
            DebugLog.logInfo("GetPageUrlByIndex _nIndex=" + index + "; _DeviceInfoTemp.nOhaPageIndex=" + item.ohaPageIndex + ";" + "DevManagerWebView");
            if (index == idx) {
                DebugLog.logInfo("GetPageUrlByIndex check ok _nIndex=" + index + "; _DeviceInfoTemp.strSoftwareUrl=" + item.strSoftwareUrl + ";" + "DevManagerWebView");
                result = item.strSoftwareUrl;
                break;
            }
        }
        return result;
    }

    /**
     * Same location that saveIcon writes, loadPageIcon reads and deletePageIcon removes.
     */
    public String getIconPath(int pageId) {
        return storage.resolvePath(buildPageDirName(pageId)) + pageTableDir + OhaOptions.curDirName + "/img/icon.png";
    }

    public void onCleared() {
    }

    /**
     * Moves every set position by one and saves each entry, including those at -1. The upward
     * shift starts at the second entry, so the first keeps its position. For example, a downward
     * shift turns positions 3 and 4 into 2 and 3.
     */
    public void shiftPageIndexes(boolean up) {
        int size = allPages.size();
        if (up) {
            for (int idx = 1; idx < size; idx++) {
                if (allPages.get(idx).ohaListIndex != -1)
                    allPages.get(idx).ohaListIndex++;
                AppPreferences.savePageIndexWithSub(allPages.get(idx).modelName, allPages.get(idx).strSoftwareUrl, allPages.get(idx).ohaPageIndex, allPages.get(idx).ohaListIndex);
            }
        } else {
            for (int idx = 0; idx < size; idx++) {
                if (allPages.get(idx).ohaListIndex != -1)
                    allPages.get(idx).ohaListIndex--;
                AppPreferences.savePageIndexWithSub(allPages.get(idx).modelName, allPages.get(idx).strSoftwareUrl, allPages.get(idx).ohaPageIndex, allPages.get(idx).ohaListIndex);
            }
        }
    }

    /**
     * Runs on a new thread holding the manager lock, so reloadPages and the removal methods cannot
     * clear the list during the loop. Entries with negative ids, such as oMass, are skipped. Mini
     * apps are left out of the '&' override rule unless custom titles are enabled. The listener is
     * called after the lock is released, on this background thread, and not at all in map mode.
     */
    public void refreshTitles() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (PageManager.this) {
                int size = allPages.size();
                int odPageId;
                PageInfo item;
                DebugLog.logInfo("RefreshTitle start size=" + size);
                for (int idx = 0; idx < size; idx++) {
                    item = allPages.get(idx);
                    odPageId = item.ohaPageIndex;
                    if (odPageId >= 0) {
                        boolean miniApp = SettingsStore.isMiniApp(item.strSoftwareUrl);
                        DebugLog.logInfo("RefreshTitle bIsMiniApp=" + miniApp);
                        if ((item.modelName.indexOf("&") == 0 && !miniApp) || AppConfig.customTitleEnabled) {
                            String savedTitle = AppPreferences.getPageTitle(item.modelName, odPageId);
                            String savedSub = AppPreferences.getPageSubTitle(item.modelName, odPageId);
                            savedTitle = savedTitle.equals("null") ? pageProvider.getTitle(odPageId) : savedTitle;
                            item.title = savedTitle;
                            item.subtitle = !savedSub.equals("null") ? savedSub : pageProvider.getSubtitle(odPageId);

                            if (hasCustomIcon(odPageId)) {
                                item.icon = loadPageIcon(odPageId);
                            }
                        } else {
                            item.title = pageProvider.getTitle(odPageId);
                            item.subtitle = pageProvider.getSubtitle(odPageId);
                        }
                        DebugLog.logInfo("RefreshTitle strName=" + item.title + "strName=" + item.subtitle);
                    }
                }
                }
                if (!AppConfig.mapModeEnabled)
                    listener.onDataChanged();
            }
        }).start();
    }

    /**
     * Only the icon in the curDirName folder is removed; a file at the unpack location stays.
     */
    public void deletePageIcon(int pageId) {
        String dir = storage.resolvePath(buildPageDirName(pageId));
        String src = dir + pageTableDir + "/img/icon.png";
        String dest = dir + pageTableDir + OhaOptions.curDirName + "/img/icon.png";

        File file = new File(dest);
        if (file.exists()) {
            deleteRecursively(file);
        }
    }

    /**
     * Ids of -1 and below are ignored. The provider record is found by turning the page id into a
     * list index. Title overrides are reset to "null", which the rebuild reads as no override.
     * Pages whose URL starts with the vendor prefix also clear the vendor flags. The downloader
     * record and the SettingsStore flags for the record's URL are then removed.
     */
    public void cleanupPage(int ohaIdx) {
        if (ohaIdx > -1) {
            int idx = pageProvider.getPageIdxByPageId(ohaIdx);
            ItemRecord packInfo = pageProvider.getPageList().get(idx);
            String dir = packInfo.path;

            String modelName = pageProvider.getModelName(ohaIdx);
            AppPreferences.savePageTitle(modelName, ohaIdx, "null");
            AppPreferences.savePageSubTitle(modelName, ohaIdx, "null");

            if (packInfo.url.indexOf("http://www.vendor.example/") == 0) {
                isVendorSource = false;
                AppPreferences.setForGmp(false);
            }

            updateCache(packInfo.checksum, dir, packInfo.url);
            SettingsStore.clearOhaUiFlag(packInfo.url);
            SettingsStore.clearMiniAppSaveKey(packInfo.url);
            SettingsStore.clearOhaCtrlOption(packInfo.url + "/oha_controller_options.txt");
        }
    }

    /**
     * Returns false without writing when the file already exists, or when opening or writing
     * fails; the PNG quality value does not affect PNG's lossless output. The stream is closed in
     * finally on every path.
     */
    public boolean saveIcon(int pageId, Bitmap bitmap) {
        String dir = storage.resolvePath(buildPageDirName(pageId));
        String path = dir + pageTableDir + OhaOptions.curDirName + "/img/icon.png";

        File file = new File(path);
        if (file.exists()) return false;

        file.getParentFile().mkdirs();
        FileOutputStream out = null;

        try {
            out = new FileOutputStream(path);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }

        return true;
    }

    /**
     * Same as updatePageState with the stored update record deleted.
     */
    public void updatePage(int pageId) {
        updatePageState(pageId, true);
    }

    /**
     * Updates every entry with this page id, not just the first: it marks the entry local, copies
     * this manager's icons, clears the update flag and stamps a new time. The listener is notified
     * once, and only when some entry matched.
     */
    public void updatePageState(int pageId, boolean resetConfig) {
        boolean updated = false;

        for (int idx = 0; idx < allPages.size(); idx++) {
            if (allPages.get(idx).ohaPageIndex == pageId) {
                allPages.get(idx).pageType = 2;
                allPages.get(idx).pageMode = 0;
                allPages.get(idx).isLocal = true;
                allPages.get(idx).activeIcon = activeIcon;
                allPages.get(idx).inactiveIcon = inactiveIcon;
                allPages.get(idx).isUpdateAvailable = false;

                String timestamp = currentTimestamp();
                allPages.get(idx).createdAt = timestamp;
                SettingsStore.setOhaUpdateDate(pageId, timestamp);

                if (resetConfig) {
                    try {
                        downloader.deleteByKey(allPages.get(idx).modelName, allPages.get(idx).strConfigUrl, allPages.get(idx).strSoftwareUrl);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                updated = true;
            }
        }

        if (updated) {
            if (AppConfig.verboseLogging)
                Log.d("test", String.format("DataMainList UpdatePage:%d_%s", pageId, title));
            listener.onDataChanged();
        }
    }

    /**
     * Makes the entry at pos the favourite of its model: entries of that model with the same
     * software URL are marked and saved, and other entries of that model are cleared. Entries of
     * other models are left as they are.
     */
    public void syncPageVersion(int pos) {
        String model = allPages.get(pos).modelName;
        String url = allPages.get(pos).strSoftwareUrl;
        int total = allPages.size();

        for (int idx = 0; idx < total; idx++) {
            if (allPages.get(idx).modelName.equals(model)) {
                if (allPages.get(idx).strSoftwareUrl.equals(url)) {
                    allPages.get(idx).isFavorite = true;
                    AppPreferences.saveFavoritePage(model, allPages.get(idx).modelName + "_and_" + allPages.get(idx).strSoftwareUrl);
                } else {
                    allPages.get(idx).isFavorite = false;
                }
            }
        }
    }

    /**
     * Adds the oMass tab at most once, and not at all when AppConfig.omassDisabled is set. In map
     * mode, saved title overrides apply and the position is fixed to AppConfig.mapIndexOffsetA and
     * saved; otherwise the stored tab index is used. The timestamp is created only the first time
     * and reused afterwards. The favourite key uses the page name "old_omass", not a URL.
     * Ownership is saved as true.
     */
    public void addOmassPage() {
        if (AppConfig.omassDisabled) return;

        boolean exists = false;
        int total = allPages.size();
        for (int idx = 0; idx < total; idx++) {
            if (allPages.get(idx).pageType == 0 && allPages.get(idx).pageMode == 0) {
                exists = true;
                break;
            }
        }
        if (exists) return;

        PageInfo info = new PageInfo();
        Drawable icon = context.getResources().getDrawable(R.drawable.omass);
        context.getResources().getDrawable(R.drawable.circle_non_activity);
        context.getResources().getDrawable(R.drawable.circle_activity);

        info.icon = icon;
        info.pageType = 0;
        info.pageMode = 0;
        info.title = context.getResources().getString(R.string.oMassName);
        info.subtitle = context.getResources().getString(R.string.oMassDiscurss_Pro);
        info.modelName = "oMass";

        if (AppConfig.mapModeEnabled) {
            String savedTitle = AppPreferences.getPageTitle("oMass", -2);
            String savedSub = AppPreferences.getPageSubTitle(info.modelName, -2);

            if (!savedTitle.equals("null") && AppConfig.mapModeEnabled)
                info.title = savedTitle;
            if (!savedSub.equals("null")) {
                info.subtitle = AppPreferences.getPageSubTitle(info.modelName, -2);
                if (info.subtitle == null)
                    info.subtitle = context.getResources().getString(R.string.oMassDiscurss_Pro);
            }

            // The stored oMass tab index is set to the fixed map-mode offset, so the rebuild
            // counts this tab in its offset.
            AppPreferences.setTabOmassProIndex(AppConfig.mapIndexOffsetA);
            info.ohaListIndex = AppConfig.mapIndexOffsetA;
        } else {
            info.ohaListIndex = (byte) AppPreferences.tabOmassProIndex;
        }

        info.pageName = "old_omass";
        info.pageVersion = "1.0";
        info.isDefault = true;
        info.ohaPageIndex = -2;

        // An empty stored date means that no time has been recorded yet for id -2.
        String timestamp = SettingsStore.getOhaUpdateDate(-2);
        if (timestamp.length() == 0) {
            timestamp = currentTimestamp();
            SettingsStore.setOhaUpdateDate(-2, timestamp);
        }
        info.createdAt = timestamp;

        try {
            // saveIcon keeps any icon that already exists, so the map-mode icon is written only
            // once.
            if (AppConfig.mapModeEnabled)
                saveIcon(-2, ImageUtil.drawableToBitmap(context.getResources().getDrawable(R.drawable.omasspro)));
        } catch (Exception e) {
            e.printStackTrace();
        }
        info.iconPath = getIconPath(-2);

        String pinned = AppPreferences.getFavoritePage(info.modelName);
        if (!pinned.equals(info.modelName + "_and_" + info.pageName) && !pinned.equals("null")) {
            info.isFavorite = false;
        } else {
            info.isFavorite = true;
            if (pinned.equals("null"))
                AppPreferences.saveFavoritePage(info.modelName, info.modelName + "_and_" + info.pageName);
        }
        DebugLog.logInfo("mListDeviceInfo.add cp0 DeviceInfoTempn OhaPageIndex = " + info.ohaPageIndex);

        allPages.add(info);
        AppPreferences.setOmassProOwned(true);

        if (AppConfig.verboseLogging)
            Log.d("test", "DataMainList addoMassProPage:" + info.ohaPageIndex + ";" + info.ohaListIndex + ";" + info.title + ";" + info.strSoftwareUrl + ";" + info.strConfigUrl);
    }

    /**
     * Without a downloader the check passes and the method returns true.
     */
    protected boolean checkPageAllowed(String softwareUrl, String modelName, String name) {
        return downloader != null
                ? downloader.isTitleBarClicked(softwareUrl, modelName, name)
                : true;
    }

    /**
     * Closes the update database; rebuildPageList returns early while downloader is null.
     */
    public void release() {
        downloader.close();
        downloader = null;
    }

    /**
     * Passes its arguments straight to deleteByKey and returns its result.
     */
    public boolean updateCache(String softwareUrl, String configUrl, String title) {
        return downloader.deleteByKey(softwareUrl, configUrl, title);
    }
}
