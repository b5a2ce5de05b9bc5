/*
 * Keeps app settings in the private SharedPreferences file "omassage" and copies many of them into
 * public static fields. loadPreferences must run first: it opens the file once, caches it in prefs
 * and fills the fields from stored values or defaults, and every other method reads or writes
 * through prefs. Most setters write one key, commit synchronously and then update the matching
 * field, so later reads of the field agree with the file. Per-page data such as indexes, titles,
 * subtitles, favorites, URLs and Bluetooth state is not copied into fields; it lives under keys
 * built from a prefix, a folder, an optional sub-name and an index joined by underscores.
 */
package com.syvimex.oha_api.bluetooth;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.syvimex.oha_api.API.Defaults;
import com.syvimex.oha_api.utility.DebugLog;

public class AppPreferences {

    /**
     * Shared mutable state that callers read directly; each field keeps its Java default (false, 0
     * or null) until loadPreferences has run.
     */
    public static boolean sleepMode;
    public static boolean chkDoneSleepMode;
    public static String appVersion;
    public static int appVersionCode;
    public static boolean initialDone;
    public static boolean homePageNetLoadDone;
    public static boolean initialTermsAgreed;
    public static boolean showEndMessage;
    public static String sounds;
    public static boolean endSoundEnabled;
    public static boolean endVibrateEnabled;
    public static int usbOtgStatus;// -1:false,0:initial-value 1:true
    public static int tabOmassProIndex;
    public static int homeWebViewHeight;
    public static boolean omassProOwned;
    public static boolean inChina;
    public static boolean forYm;
    public static boolean autoUpdateMode;
    public static int batteryAlarm;
    public static int batteryTemperatureAlarm;
    public static boolean showBleFloatButton;
    public static boolean initAppShowOtgErrorDialog;
    public static boolean initAppShowUserInfo;
    public static boolean forGmp;
    public static String sentOkDeviceInfo;
    public static int donotUpdateVersionCode;
    public static String donotUpdateDate;
    public static String lastCheckUpdateDate;
    public static String lat;
    public static String lon;
    /**
     * Null until loadPreferences runs, and that null check is also its load-once guard; the other
     * methods use prefs without checking, so calling any of them first throws
     * NullPointerException.
     */
    private static SharedPreferences prefs;

    /**
     * These prefix strings are part of the stored key names, so changing one makes values saved
     * under the old key unreachable.
     */
    static String pageIndexKey = "OhaPageIndex";
    static String titleKey = "Title";
    static String subTitleKey = "SubTitle";
    static String indexNameKey = "strOhaIndexName1";
    static String favoritePageKey = "FaroritePage";
    static String devOrgUrlKey = "DevOrgUrl";
    static String devLastUrlKey = "DevLasterUrl";
    static String bluetoothAddressKey = "BluetoothAdd";
    /**
     * Public so callers can compare the result of getBluetoothConnectState against it.
     */
    public static String bluetoothConnectValue = "Bluetooth_connect";
    static String bluetoothDisconnectValue = "Bluetooth_disconnect";

    /**
     * Only the first call does any work; later calls return at once, even with another Context, so
     * the fields are not re-read from disk.
     */
    public static void loadPreferences(Context context) {
        if (prefs != null) {
            return;
        }

        // The file name must stay the same for earlier saved values to be found.
        prefs = context.getSharedPreferences("omassage", Context.MODE_PRIVATE);

        // Each getter returns its second argument when the key is absent, so on a fresh install
        // sleepMode is true and appVersionCode is 0.
        sleepMode = prefs.getBoolean("IsSleepMode", true);
        chkDoneSleepMode = prefs.getBoolean("mbIsChkDoneSleepMode", false);

        appVersion = prefs.getString("mstrAppVersion", "1.0");
        appVersionCode = prefs.getInt("mnAppVersionCode", 0);
        initialDone = prefs.getBoolean("IsInitialDone", false);
        homePageNetLoadDone = prefs.getBoolean("mbIsHomePageNetLoadDone3", false);

        initialTermsAgreed = prefs.getBoolean("mbIsInitialTermsAgree", false);
        showEndMessage = prefs.getBoolean("mbIsShowEndMdssage", true);

        sounds = prefs.getString("mstrSounds", "crrect_answer3.ogg");
        endSoundEnabled = prefs.getBoolean("mbIsEnableEndSound", true);
        endVibrateEnabled = prefs.getBoolean("mbIsEnableEndVibrate", true);

        prefs.getBoolean("mbIsUSB_OTG_HostOk", true);
        usbOtgStatus = prefs.getInt("mUsbOtgStatus", 0);
        // String defaults are the four-letter text "null", not a Java null, so callers must
        // compare against that text.
        sentOkDeviceInfo = prefs.getString("mStrSentOkDeviceInfo", "null");
        prefs.getInt("mnLastTab", 0);
        tabOmassProIndex = prefs.getInt("mnTabOmassProIndex", -1);
        prefs.getInt("mnGridViewWidth2", 0);
        homeWebViewHeight = prefs.getInt("nHomeWebViewHieght", 0);
        omassProOwned = prefs.getBoolean("mbIsHaveOmassPro", false);
        inChina = prefs.getBoolean("mbIsInChina", true);
        forYm = prefs.getBoolean("bIsForYm", false);
        autoUpdateMode = prefs.getBoolean("mbIsAutoUpdateMode_ver3", true);
        donotUpdateVersionCode = prefs.getInt("mnDonotUpdateVersionCode", 0);
        donotUpdateDate = prefs.getString("mStrDonotUpdateDate", "null");
        lastCheckUpdateDate = prefs.getString("mStrLastCheckUpdateDate", "null");
        initAppShowOtgErrorDialog = prefs.getBoolean("mbIsInitAppShowOtgErrorDlog", true);
        initAppShowUserInfo = prefs.getBoolean("mbIsInitAppShowUserInfo", true);
        forGmp = prefs.getBoolean("mbIsForGmp", false);
        lon = prefs.getString("mStrLON", "0");
        lat = prefs.getString("mStrLAT", "0");

        batteryAlarm = prefs.getInt("mnBatteryAlarm", 20);
        batteryTemperatureAlarm = prefs.getInt("mnBatteryTemperatureAlarm", 50);
        showBleFloatButton = prefs.getBoolean("mbIsShowBleFloatBtn", true);
        prefs.getBoolean("mbIsShowFixViewMessage", true);
    }

    /**
     * Reads a count from "strOhaIndexName1_size" and then the string entries "strOhaIndexName1_0"
     * through "strOhaIndexName1_<size-1>", parsing each one as an int. For example, size 2 with
     * entries "5" and "7" gives {5, 7}, and a missing count gives an empty array. Every entry in
     * that range must hold a decimal integer; a missing entry comes back as null, and
     * Integer.parseInt then throws NumberFormatException.
     */
    public static int[] loadPageIndexList() {
        int size = prefs.getInt(indexNameKey + "_size", 0);
        String[] pageNo = new String[size];
        int[] pageindex = new int[size];
        for (int i = 0; i < pageindex.length; i++) {
            pageNo[i] = prefs.getString(indexNameKey + "_" + i, null);
            pageindex[i] = Integer.parseInt(pageNo[i]);

            // Logging happens only when Defaults.debugLog is set and does not change the result.
            if (Defaults.debugLog) {
                Log.d("TAG", "oha_page_index (load): " + indexNameKey + "_" + i + ":" + pageindex[i]);
            }
        }

        return pageindex;
    }

    /**
     * For folder "home" and index 2 this reads the int key "OhaPageIndex_home_2"; it returns -1
     * when nothing was saved.
     */
    public static int getPageIndex(String folder, int index) {
        int ret = prefs.getInt(pageIndexKey + "_" + folder + "_" + String.format("%d", index), -1);
        if (Defaults.debugLog) {
            final String TAG = "TAG";
            Log.d(TAG, "oha_page_index (get): " + folder + "_" + String.format("%d", index) + ":" + ret);
        }
        return ret;
    }

    /**
     * For folder 3 the key is "DevLasterUrl_3". The method returns the result of the synchronous
     * commit, which is true when the value reached storage.
     */
    public static boolean setDevLastUrl(int folder, String url) {
        SharedPreferences.Editor edit = prefs.edit();
        final String strKey = String.format("%s_%d", devLastUrlKey, folder);
        edit.putString(strKey, url);
        return edit.commit();
    }

    /**
     * Returns the text "null" when no URL was stored for this folder.
     */
    public static String getDevLastUrl(int folder) {
        final String strKey = String.format("%s_%d", devLastUrlKey, folder);
        final String strValue = prefs.getString(strKey, "null");
        return strValue;
    }


    /**
     * Uses the same key scheme as setDevLastUrl with the DevOrgUrl prefix, e.g. "DevOrgUrl_3".
     */
    public static boolean setDevOrgUrl(int folder, String url) {
        SharedPreferences.Editor edit = prefs.edit();
        final String strKey = String.format("%s_%d", devOrgUrlKey, folder);
        edit.putString(strKey, url);
        return edit.commit();
    }

    /**
     * Returns the text "null" when nothing is stored.
     */
    public static String getDevOrgUrl(int folder) {
        final String strKey = String.format("%s_%d", devOrgUrlKey, folder);
        final String strValue = prefs.getString(strKey, "null");
        return strValue;
    }

    /**
     * The key is "BluetoothAdd_<address>" in both branches; only the stored value differs, so each
     * address holds the state from its latest call.
     */
    public static boolean setBluetoothConnectState(String address, boolean isBluetoothConnect) {
        SharedPreferences.Editor edit = prefs.edit();
        String strKey, strValue;
        if (isBluetoothConnect) {
            strKey = bluetoothAddressKey + "_" + address;
            strValue = bluetoothConnectValue;
        } else {
            strKey = bluetoothAddressKey + "_" + address;
            strValue = bluetoothDisconnectValue;
        }
        edit.putString(strKey, strValue);
        return edit.commit();
    }

    /**
     * An address that was never stored reads as disconnected.
     */
    public static String getBluetoothConnectState(String address) {
        return prefs.getString(bluetoothAddressKey + "_" + address, bluetoothDisconnectValue);
    }

    /**
     * Pairs with getPageIndex on the key "OhaPageIndex_<folder>_<index>" and returns the commit
     * result.
     */
    public static boolean savePageIndex(String folder, int index, int pageIndex) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt(pageIndexKey + "_" + folder + "_" + String.format("%d", index), pageIndex);
        if (Defaults.debugLog) {
            final String TAG = "TAG";
            Log.d(TAG, "oha_page_index (save): " + folder + "_" + String.format("%d", index) + ":" + pageIndex);
        }
        return edit.commit();
    }

    /**
     * Writes the value twice, in two commits: once under the plain key through savePageIndex and
     * once under "OhaPageIndex_<folder>_<subName>_<index>". The plain key is therefore overwritten
     * by every sub-name, so getPageIndex returns the value saved most recently. The returned flag
     * covers only the second commit.
     */
    public static boolean savePageIndexWithSub(String folder, String subName, int index, int pageIndex) {
        savePageIndex(folder, index, pageIndex);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt(pageIndexKey + "_" + folder + "_" + subName + "_" + String.format("%d", index), pageIndex);
        if (Defaults.debugLog) {
            final String TAG = "TAG";
            Log.d(TAG, "oha_page_index (save): " + folder + "_" + subName + "_" + String.format("%d", index) + ":" + pageIndex);
        }
        return edit.commit();
    }

    /**
     * For folder "home" and index 2 the key is "OhaPageIndex_home_Title_2", a string key kept
     * apart from the int page-index key.
     */
    public static boolean savePageTitle(String folder, int index, String title) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(pageIndexKey + "_" + folder + "_" + titleKey + "_" + String.format("%d", index), title);
        if (Defaults.debugLog) {
            final String TAG = "TAG";
            Log.d(TAG, "oha_page_index (save): " + folder + "_" + title + "_" + String.format("%d", index) + ":" + title);
        }
        return edit.commit();
    }

    /**
     * Returns the text "null" when no title was saved.
     */
    public static String getPageTitle(String folder, int index) {
        String ret = prefs.getString(pageIndexKey + "_" + folder + "_" + titleKey + "_" + String.format("%d", index), "null");
        if (Defaults.debugLog) {
            final String TAG = "TAG";
            Log.d(TAG, "oha_page_index (get): " + folder + "_" + String.format("%d", index) + ":" + ret);
        }
        return ret;
    }

    /**
     * Same layout as savePageTitle with "SubTitle" in place of "Title".
     */
    public static boolean savePageSubTitle(String folder, int index, String subTitle) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(pageIndexKey + "_" + folder + "_" + subTitleKey + "_" + String.format("%d", index), subTitle);
        if (Defaults.debugLog) {
            final String TAG = "TAG";
            Log.d(TAG, "oha_page_index (save): " + folder + "_" + subTitle + "_" + String.format("%d", index) + ":" + subTitle);
        }
        return edit.commit();
    }

    /**
     * Returns the text "null" when no subtitle was saved.
     */
    public static String getPageSubTitle(String folder, int index) {
        String ret = prefs.getString(pageIndexKey + "_" + folder + "_" + subTitleKey + "_" + String.format("%d", index), "null");
        if (Defaults.debugLog) {
            final String TAG = "TAG";
            Log.d(TAG, "oha_page_index (get): " + folder + "_" + String.format("%d", index) + ":" + ret);
        }
        return ret;
    }

    /**
     * Reads the sub-name key written by savePageIndexWithSub, e.g. "OhaPageIndex_home_sub_2", and
     * returns -1 when it is absent.
     */
    public static int getPageIndexWithSub(String folder, String subName, int index) {
        int ret = prefs.getInt(pageIndexKey + "_" + folder + "_" + subName + "_" + String.format("%d", index), -1);
        if (Defaults.debugLog) {
            final String TAG = "TAG";
            Log.d(TAG, "oha_page_index (get): " + folder + "_" + subName + "_" + String.format("%d", index) + ":" + ret);
        }
        return ret;
    }

    /**
     * The key is "FaroritePage_<folder>", and one favorite is stored per folder.
     */
    public static boolean saveFavoritePage(String folder, String favoritePage) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(favoritePageKey + "_" + folder, favoritePage);
        return edit.commit();
    }

    /**
     * Returns the text "null" when the folder has no favorite.
     */
    public static String getFavoritePage(String folder) {
        String ret = prefs.getString(favoritePageKey + "_" + folder, "null");
        return ret;
    }

    /**
     * The commit result is ignored, and the field is updated whether or not the commit succeeded;
     * the setters below follow the same pattern.
     */
    public static void setAppVersion(String version) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("mstrAppVersion", version);
        edit.commit();
        AppPreferences.appVersion = version;
    }

    public static void setAppVersionCode(int versionCode) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt("mnAppVersionCode", versionCode);
        edit.commit();
        AppPreferences.appVersionCode = versionCode;
    }

    public static void setChkDoneSleepMode(boolean bDone) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("mbIsChkDoneSleepMode", bDone);
        edit.commit();
        AppPreferences.chkDoneSleepMode = bDone;
    }

    public static void setEndVibrateEnabled(boolean end) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("mbIsEnableEndVibrate", end);
        edit.commit();
        AppPreferences.endVibrateEnabled = end;
    }

    public static void setHomePageNetLoadDone(boolean done) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("mbIsHomePageNetLoadDone3", done);
        edit.commit();
        AppPreferences.homePageNetLoadDone = done;
    }

    public static void setInitialDone(boolean done) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("IsInitialDone", done);
        edit.commit();
        AppPreferences.initialDone = done;
    }

    public static void setInitialTermsAgreed(boolean show) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("mbIsInitialTermsAgree", show);
        edit.commit();
        AppPreferences.initialTermsAgreed = show;
    }

    public static void setShowBleFloatButton(boolean show) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("mbIsShowBleFloatBtn", show);
        edit.commit();
        AppPreferences.showBleFloatButton = show;
    }

    public static void setShowEndMessage(boolean show) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("mbIsShowEndMdssage", show);
        edit.commit();
        AppPreferences.showEndMessage = show;
    }

    public static void setSleepMode(boolean mode) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("IsSleepMode", mode);
        edit.commit();
        AppPreferences.sleepMode = mode;
    }

    public static void setSounds(String name) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("mstrSounds", name);
        edit.commit();
        AppPreferences.sounds = name;
    }

    /**
     * Maps true to 1 and false to -1, so usbOtgStatus is 0 only before this method is first
     * called. The boolean and the int go into one commit, and the field is set before the commit
     * runs.
     */
    public static void setUsbOtgHostOk(boolean bOtgOk) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("mbIsUSB_OTG_HostOk", bOtgOk);
        AppPreferences.usbOtgStatus = bOtgOk ? 1 : -1;
        edit.putInt("mUsbOtgStatus", AppPreferences.usbOtgStatus);

        edit.commit();
    }

    public static void setDonotUpdateVersionCode(int versionCode) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt("mnDonotUpdateVersionCode", versionCode);
        edit.commit();
        AppPreferences.donotUpdateVersionCode = versionCode;
    }

    public static void setTabOmassProIndex(int index) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt("mnTabOmassProIndex", index);
        edit.commit();
        AppPreferences.tabOmassProIndex = index;
    }

    /**
     * In test mode the call does nothing: neither the stored value nor the field changes.
     */
    public static void setOmassProOwned(boolean own) {
        if (Defaults.testMode)
            return;

        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("mbIsHaveOmassPro", own);
        edit.commit();
        AppPreferences.omassProOwned = own;
    }

    public static void setInChina(boolean bInChina) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("mbIsInChina", bInChina);
        edit.commit();
        AppPreferences.inChina = bInChina;
    }

    public static void setForYm(boolean newValue) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("bIsForYm", newValue);
        edit.commit();
        AppPreferences.forYm = newValue;
    }

    public static void setAutoUpdateMode(boolean mode) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("mbIsAutoUpdateMode_ver3", mode);
        edit.commit();
        AppPreferences.autoUpdateMode = mode;
    }

    public static void setInitAppShowOtgErrorDialog(boolean value) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("mbIsInitAppShowOtgErrorDlog", value);
        edit.commit();
        AppPreferences.initAppShowOtgErrorDialog = value;
    }

    public static void setInitAppShowUserInfo(boolean value) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("mbIsInitAppShowUserInfo", value);
        edit.commit();
        AppPreferences.initAppShowUserInfo = value;
    }

    public static void setForGmp(boolean newValue) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("mbIsForGmp", newValue);
        edit.commit();
        AppPreferences.forGmp = newValue;
    }

    public static void setEndSoundEnabled(boolean endSoundEnabled) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("mbIsEnableEndSound", endSoundEnabled);
        edit.commit();
        AppPreferences.endSoundEnabled = endSoundEnabled;
    }

    public static void setSentOkDeviceInfo(String sentOkDeviceInfo) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("mStrSentOkDeviceInfo", sentOkDeviceInfo);
        edit.commit();
        AppPreferences.sentOkDeviceInfo = sentOkDeviceInfo;
    }

    public static void setDonotUpdateDate(String date) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("mStrDonotUpdateDate", date);
        edit.commit();
        AppPreferences.donotUpdateDate = date;
    }

    public static void setLastCheckUpdateDate(String date) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("mStrLastCheckUpdateDate", date);
        edit.commit();
        AppPreferences.lastCheckUpdateDate = date;
    }

    /**
     * Unlike setLat, this setter also logs the new value through DebugLog.
     */
    public static void setLon(String lon) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("mStrLON", lon);
        edit.commit();

        DebugLog.logInfo("setStrLON :  " + lon);
        AppPreferences.lon = lon;
    }

    public static void setLat(String lat) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("mStrLAT", lat);
        edit.commit();
        AppPreferences.lat = lat;
    }
}
