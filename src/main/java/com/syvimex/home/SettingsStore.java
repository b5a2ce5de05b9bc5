package com.syvimex.home;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.util.Log;

import com.syvimex.OHA.log.AppLog;
import com.syvimex.oha_api.API.OhaOptions;

import java.net.MalformedURLException;
import java.net.URL;

public class SettingsStore {
    // Sub-device list separators: between model name and soft URL, and between entries.
    public static final String itemSeparator;
    public static final String recordSeparator;
    static String cookieFlagPrefix;
    static String cookieKeyListBgPrefix;
    static String cookieKeyListPrefix;
    static String cookieFlagBgPrefix;
    static String subDevListPrefix;
    private static SharedPreferences prefs;
    public static int hour;
    public static int min;
    public static int intensity;
    public static int frequency;
    public static int pulseWidth;
    public static int sec;
    public static int prevMinCounter;
    public static int prevSecCounter;
    public static Long destroyTime;
    public static boolean initialized;
    public static boolean burnChkMsgShow;
    public static boolean testUrlApp;
    public static boolean initUiFailed;
    public static String apiUiIntegratedVersion;
    public static boolean alertMsgShown;
    public static int showBlueFloatingBtn;
    public static boolean autoGo2Foreground;
    public static boolean showPowerSavingMsg;
    public static boolean showOtgSwitchChkMsg;
    public static boolean clickBlueBtnOnce;
    public static String devManagerMapData;
    public static int availdevCount;
    public static int devUsageCount;
    /**
     * Display refresh period passed on by Home.refreshPageNav; 0 there means 10.
     */
    public static int refreshPeriod;

    static {
        itemSeparator = String.valueOf('\u0003');
        recordSeparator = String.valueOf('\u0004');
        SettingsStore.cookieFlagPrefix = "strCookie_flag";
        SettingsStore.cookieKeyListPrefix = "strCookieKey_list";
        SettingsStore.cookieFlagBgPrefix = "strCookie_flag_bg";
        SettingsStore.cookieKeyListBgPrefix = "strCookieKey_list_bg";
        SettingsStore.subDevListPrefix = "SubDevList";
        SettingsStore.ohaConfigPrefix = "OhaConfig_";
        SettingsStore.urlCachePrefix = "UrlCacheSave_";
        SettingsStore.miniAppSaveKeyPrefix = "rMiniAppSaveKeye_";
        SettingsStore.miniAppBgUrlPrefix = "rMiniAppBgUrlSaveKeye_";
        SettingsStore.saveCachePrefix = "_bIsSaveCache";
        SettingsStore.loadUiOnPlugPrefix = "LoadUiOnPlug";
        SettingsStore.searchBarPrefix = "OhaSearchBar_";
        SettingsStore.updateDatePrefix = "OhaUpdateDate_";
    }

    public SettingsStore() {
        super();
    }

    public static void clearAllCookies(int ohaIndex) {
        SettingsStore.clearCookieList(true, ohaIndex);
        SettingsStore.clearCookieList(false, ohaIndex);
    }

    public static void clearCookieList(boolean background, int ohaIndex) {
        String listPrefix = SettingsStore.cookieKeyListPrefix;
        if(background) {
            listPrefix = SettingsStore.cookieKeyListBgPrefix;
        }

        SettingsStore.clearSubDevCookieKeys(background, ohaIndex);
        String keyList = SettingsStore.prefs.getString(listPrefix + "_" + ohaIndex, "");
        String[] keys = keyList.split("_");
        int keyCount = keys.length;
        int keyIndex = 0;
        while(keyIndex < keyCount) {
            SettingsStore.removeCookie(background, ohaIndex, keys[keyIndex]);
            ++keyIndex;
        }

        Editor editor = SettingsStore.prefs.edit();
        if(background) {
            editor.remove(SettingsStore.cookieKeyListBgPrefix + "_" + ohaIndex);
        }
        else {
            editor.remove(SettingsStore.cookieKeyListPrefix + "_" + ohaIndex);
        }

        editor.commit();
    }

    public static void clearSubDevCookieKeys(boolean background, int ohaIndex) {
        String listPrefix = SettingsStore.cookieKeyListPrefix;
        if(background) {
            listPrefix = SettingsStore.cookieKeyListBgPrefix;
        }

        String subDevList = SettingsStore.prefs.getString(SettingsStore.subDevListPrefix + "_" + ohaIndex, "");
        String[] subDevs = subDevList.split(SettingsStore.recordSeparator);
        if(subDevList.length() != 0 && subDevs != null && subDevs.length != 0) {
            int subDevCount = subDevs.length;
            int subIndex = 0;
            while(subIndex < subDevCount) {
                String[] keys = SettingsStore.prefs.getString(listPrefix + "_" + ohaIndex + "_" + subIndex, "").split("_");
                int keyCount = keys.length;
                int keyIndex = 0;
                while(keyIndex < keyCount) {
                    SettingsStore.removeSubDevCookie(background, ohaIndex, subIndex, keys[keyIndex]);
                    ++keyIndex;
                }

                Editor editor = SettingsStore.prefs.edit();
                if(background) {
                    editor.remove(SettingsStore.cookieKeyListBgPrefix + "_" + ohaIndex + "_" + subIndex);
                }
                else {
                    editor.remove(SettingsStore.cookieKeyListPrefix + "_" + ohaIndex + "_" + subIndex);
                }

                editor.commit();
                ++subIndex;
            }
        }
    }

    public static boolean addCookie(boolean background, int ohaIndex, String key, String value) {
        Editor editor = SettingsStore.prefs.edit();
        String flagPrefix = SettingsStore.cookieFlagPrefix;
        if(background) {
            flagPrefix = SettingsStore.cookieFlagBgPrefix;
        }

        editor.putString(flagPrefix + "_" + ohaIndex + "_" + key, value);
        if(AppConfig.verboseLogging) {
            Log.d("TAG", String.format("AddCookie (key=%s): %s", key, value));
        }

        SettingsStore.addCookieKey(background, ohaIndex, key);
        return editor.commit();
    }

    public static void addCookieKey(boolean background, int ohaIndex, String key) {
        String listPrefix = SettingsStore.cookieKeyListPrefix;
        if(background) {
            listPrefix = SettingsStore.cookieKeyListBgPrefix;
        }

        String keyList = SettingsStore.prefs.getString(listPrefix + "_" + ohaIndex, "");
        if(("_" + keyList).indexOf("_" + key + "_") == -1) {
            Editor editor = SettingsStore.prefs.edit();
            editor.putString(listPrefix + "_" + ohaIndex, keyList + key + "_");
            editor.commit();
            if(AppConfig.verboseLogging) {
                Log.d("TAG", "AddCookieKey done(key=" + key + "): " + keyList + key + "_");
            }
        }
    }

    public static int addSubDev(int ohaIndex, String modelName, String softUrl) {
        String subDevList = SettingsStore.prefs.getString(SettingsStore.subDevListPrefix + "_" + ohaIndex, "");
        if((SettingsStore.recordSeparator + subDevList).indexOf(SettingsStore.recordSeparator + modelName + SettingsStore.itemSeparator + softUrl + SettingsStore.recordSeparator) == -1) {
            subDevList += modelName + SettingsStore.itemSeparator + softUrl + SettingsStore.recordSeparator;
            Editor editor = SettingsStore.prefs.edit();
            editor.putString(SettingsStore.subDevListPrefix + "_" + ohaIndex, subDevList);
            editor.commit();
        }

        subDevList = SettingsStore.prefs.getString(SettingsStore.subDevListPrefix + "_" + ohaIndex, "");
        String[] subDevs = subDevList.split(SettingsStore.recordSeparator);
        if(subDevs == null) {
            return -1;
        }

        return subDevs.length - 1;
    }

    public static boolean addSubDevCookieValue(boolean background, int ohaIndex, int subIndex, String key, String value) {
        Editor editor = SettingsStore.prefs.edit();
        String flagPrefix = SettingsStore.cookieFlagPrefix;
        if(background) {
            flagPrefix = SettingsStore.cookieFlagBgPrefix;
        }

        editor.putString(flagPrefix + "_" + ohaIndex + "_" + subIndex + "_" + key, value);
        if(AppConfig.verboseLogging) {
            Log.d("TAG", String.format("AddCookie subdev (key=%s): %s ,subindex=" + subIndex, key, value));
        }

        SettingsStore.addSubDevCookieKey(background, ohaIndex, subIndex, key);
        return editor.commit();
    }

    public static void loadSettings(Context context) {
        if(SettingsStore.prefs == null) {
            SettingsStore.prefs = context.getSharedPreferences("SETTING", 0);
            SettingsStore.initialized = SettingsStore.prefs.getBoolean("Initialized", false);
            SettingsStore.alertMsgShown = SettingsStore.prefs.getBoolean("AlertMsgShow", false);
            SettingsStore.destroyTime = SettingsStore.prefs.getLong("DestroyTime", -1L);
            SettingsStore.prevMinCounter = SettingsStore.prefs.getInt("PrevMinCntr", 0);
            SettingsStore.prevSecCounter = SettingsStore.prefs.getInt("PrevSecCntr", 0);
            SettingsStore.intensity = SettingsStore.prefs.getInt("intensity", 6);
            SettingsStore.frequency = SettingsStore.prefs.getInt("Frequency", 4);
            SettingsStore.pulseWidth = SettingsStore.prefs.getInt("pulsewidth", 4);
            SettingsStore.hour = SettingsStore.prefs.getInt("hour", 0);
            SettingsStore.min = SettingsStore.prefs.getInt("min", 20);
            SettingsStore.sec = SettingsStore.prefs.getInt("sec", 0);
            SettingsStore.burnChkMsgShow = SettingsStore.prefs.getBoolean("mbIsBurnChkMsgShow", true);
            SettingsStore.testUrlApp = SettingsStore.prefs.getBoolean("mbIsTestUrlApp", OhaOptions.offlineMode);
            SettingsStore.initUiFailed = SettingsStore.prefs.getBoolean("mbIsInitUiFail", false);
            SettingsStore.prefs.getString("mstrOhaCtrlOption_", "");
            SettingsStore.apiUiIntegratedVersion = SettingsStore.prefs.getString("mstrApiUiIntegratedVersion", "");
            SettingsStore.showBlueFloatingBtn = SettingsStore.prefs.getInt("mbIsShowBlueFloatingBtn", 0);
            SettingsStore.autoGo2Foreground = SettingsStore.prefs.getBoolean("mAutoGo2Foreground_new", false);
            SettingsStore.showPowerSavingMsg = SettingsStore.prefs.getBoolean("mShowPowerSaveingMsg", true);
            SettingsStore.showOtgSwitchChkMsg = SettingsStore.prefs.getBoolean("mShowOtgSwitchChkMsg", true);
            SettingsStore.clickBlueBtnOnce = SettingsStore.prefs.getBoolean("mnClickBlueBtnOnce", false);
            SettingsStore.devManagerMapData = SettingsStore.prefs.getString("mstrDevManagerMapData", "");
            SettingsStore.availdevCount = SettingsStore.prefs.getInt("mnAvaildevCount", -1);
            SettingsStore.devUsageCount = SettingsStore.prefs.getInt("mnDevUsageCount", -1);
        }
    }

    public static boolean removeCookie(boolean background, int ohaIndex, String key) {
        String flagPrefix = SettingsStore.cookieFlagPrefix;
        if(background) {
            flagPrefix = SettingsStore.cookieFlagBgPrefix;
        }

        Editor editor = SettingsStore.prefs.edit();
        editor.remove(flagPrefix + "_" + ohaIndex + "_" + key);
        SettingsStore.removeCookieKey(background, ohaIndex, key);
        return editor.commit();
    }

    public static void removeCookieKey(boolean background, int ohaIndex, String key) {
        String listPrefix = SettingsStore.cookieKeyListPrefix;
        if(background) {
            listPrefix = SettingsStore.cookieKeyListBgPrefix;
        }

        String keyList = SettingsStore.prefs.getString(listPrefix + "_" + ohaIndex, "");
        if(AppConfig.verboseLogging) {
            Log.d("TAG", "RemoveCookieKey begin (key=" + key + "): " + keyList);
        }

        if(("_" + keyList).indexOf("_" + key + "_") != -1) {
            keyList = ("_" + keyList).replace("_" + key + "_", "_").substring(1);
            Editor editor = SettingsStore.prefs.edit();
            editor.putString(listPrefix + "_" + ohaIndex, keyList);
            editor.commit();
            if(AppConfig.verboseLogging) {
                Log.d("TAG", "RemoveCookieKey done(key=" + key + "): " + keyList);
            }
        }
    }

    public static void removeSubDevCookieKey(boolean background, int ohaIndex, int subIndex, String key) {
        String listPrefix = SettingsStore.cookieKeyListPrefix;
        if(background) {
            listPrefix = SettingsStore.cookieKeyListBgPrefix;
        }

        String keyList = SettingsStore.prefs.getString(listPrefix + "_" + ohaIndex + "_" + subIndex, "");
        if(AppConfig.verboseLogging) {
            Log.d("TAG", "RemoveCookieKey sub dev begin (key=" + key + "): " + keyList);
        }

        if(("_" + keyList).indexOf("_" + key + "_") != -1) {
            keyList = ("_" + keyList).replace("_" + key + "_", "_").substring(1);
            Editor editor = SettingsStore.prefs.edit();
            editor.putString(listPrefix + "_" + ohaIndex + "_" + subIndex, keyList);
            editor.commit();
            if(AppConfig.verboseLogging) {
                Log.d("TAG", "RemoveCookieKey sub dev done(key=" + key + "): " + keyList);
            }
        }
    }

    public static boolean removeSubDevCookie(boolean background, int ohaIndex, int subIndex, String key) {
        String flagPrefix = SettingsStore.cookieFlagPrefix;
        if(background) {
            flagPrefix = SettingsStore.cookieFlagBgPrefix;
        }

        Editor editor = SettingsStore.prefs.edit();
        editor.remove(flagPrefix + "_" + ohaIndex + "_" + subIndex + "_" + key);
        SettingsStore.removeSubDevCookieKey(background, ohaIndex, subIndex, key);
        return editor.commit();
    }

    public static void setAlertMsgShown(boolean value) {
        Editor editor = SettingsStore.prefs.edit();
        editor.putBoolean("AlertMsgShow", value);
        editor.commit();
        SettingsStore.alertMsgShown = value;
    }

    public static void setApiUiIntegratedVersion(String version) {
        Editor editor = SettingsStore.prefs.edit();
        editor.putString("mstrApiUiIntegratedVersion", version);
        editor.commit();
        SettingsStore.apiUiIntegratedVersion = version;
        if(AppConfig.verboseLogging) {
            Log.d("TAG", String.format("setApiUiIntegratedVersion: " + version));
        }
    }

    public static void setAutoGo2Foreground(boolean value) {
        Editor editor = SettingsStore.prefs.edit();
        editor.putBoolean("mAutoGo2Foreground_new", value);
        editor.commit();
        SettingsStore.autoGo2Foreground = value;
    }

    public static void setAvaildevCount(int count) {
        Editor editor = SettingsStore.prefs.edit();
        editor.putInt("mnAvaildevCount", count);
        editor.commit();
        SettingsStore.availdevCount = count;
    }

    public static void setBurnChkMsgShow(boolean value) {
        Editor editor = SettingsStore.prefs.edit();
        editor.putBoolean("mbIsBurnChkMsgShow", value);
        editor.commit();
        SettingsStore.burnChkMsgShow = value;
    }

    public static void setClickBlueBtnOnce(boolean value) {
        Editor editor = SettingsStore.prefs.edit();
        editor.putBoolean("mnClickBlueBtnOnce", value);
        editor.commit();
        SettingsStore.clickBlueBtnOnce = value;
    }

    public static void setDestroyTime(Long time) {
        Editor editor = SettingsStore.prefs.edit();
        editor.putLong("DestroyTime", time.longValue());
        editor.commit();
        SettingsStore.destroyTime = time;
    }

    public static void setDevManagerMapData(String data) {
        Editor editor = SettingsStore.prefs.edit();
        editor.putString("mstrDevManagerMapData", data);
        editor.commit();
        SettingsStore.devManagerMapData = data;
        if(AppConfig.verboseLogging) {
            Log.i("TAG", "setDevManagerMapData: " + data);
        }
    }

    public static void setDevUsageCount(int count) {
        Editor editor = SettingsStore.prefs.edit();
        editor.putInt("mnDevUsageCount", count);
        editor.commit();
        SettingsStore.devUsageCount = count;
    }

    public static void setFrequency(int value) {
        Editor editor = SettingsStore.prefs.edit();
        editor.putInt("Frequency", value);
        editor.commit();
        SettingsStore.frequency = value;
    }

    public static void setHour(int value) {
        Editor editor = SettingsStore.prefs.edit();
        editor.putInt("hour", value);
        editor.commit();
        SettingsStore.hour = value;
    }

    public static void setInitUiFailed(boolean failed) {
        Editor editor = SettingsStore.prefs.edit();
        editor.putBoolean("mbIsInitUiFail", failed);
        editor.commit();
        if(AppConfig.verboseLogging) {
            Object[] noArgs = new Object[0];
            if(failed) {
                Log.d("TAG", String.format("setIsInitProUiFail: true", noArgs));
            }
            else {
                Log.d("TAG", String.format("setIsInitProUiFail: false", noArgs));
            }
        }

        SettingsStore.initUiFailed = failed;
    }

    public static void setInitialized(boolean value) {
        Editor editor = SettingsStore.prefs.edit();
        editor.putBoolean("Initialized", value);
        editor.commit();
        SettingsStore.initialized = value;
    }

    public static void setIntensity(int value) {
        Editor editor = SettingsStore.prefs.edit();
        editor.putInt("intensity", value);
        editor.commit();
        SettingsStore.intensity = value;
    }

    public static void setMin(int value) {
        Editor editor = SettingsStore.prefs.edit();
        editor.putInt("min", value);
        editor.commit();
        SettingsStore.min = value;
    }

    public static boolean setOhaUpdateDate(int ohaId, String date) {
        Editor editor = SettingsStore.prefs.edit();
        editor.putString(SettingsStore.updateDatePrefix + ohaId, date);
        if(AppConfig.verboseLogging) {
            Log.d("TAG", "SetOhaUpdateDate (OhaID=" + ohaId + ")strDATE=" + date);
        }

        return editor.commit();
    }

    public static void setOhaCtrlOption(String url, String option) {
        Editor editor = SettingsStore.prefs.edit();
        editor.putString("mstrOhaCtrlOption_" + url, option);
        editor.commit();
        if(AppConfig.verboseLogging) {
            Log.d("TAG", "setOhaCtrlOption: strURL=" + url);
        }

        if(AppConfig.verboseLogging) {
            Log.d("TAG", "setOhaCtrlOption: " + option);
        }
    }

    public static void setPrevMinCounter(int value) {
        Editor editor = SettingsStore.prefs.edit();
        editor.putInt("PrevMinCntr", value);
        editor.commit();
        SettingsStore.prevMinCounter = value;
    }

    public static void setPrevSecCounter(int value) {
        Editor editor = SettingsStore.prefs.edit();
        editor.putInt("PrevSecCntr", value);
        editor.commit();
        SettingsStore.prevSecCounter = value;
    }

    public static void setPulseWidth(int value) {
        Editor editor = SettingsStore.prefs.edit();
        editor.putInt("pulsewidth", value);
        editor.commit();
        SettingsStore.pulseWidth = value;
    }

    public static boolean setSaveCache(String url, boolean saveCache) {
        url = SettingsStore.normalizeUrl(url);
        Editor editor = SettingsStore.prefs.edit();
        editor.putBoolean(SettingsStore.saveCachePrefix + url, saveCache);
        if(AppConfig.verboseLogging) {
            Log.d("TAG", "SaveCache : " + url + ";" + saveCache);
        }

        return editor.commit();
    }

    public static boolean setLoadUiOnPlug(String url, boolean loadUiOnPlug) {
        url = SettingsStore.normalizeUrl(url);
        Editor editor = SettingsStore.prefs.edit();
        editor.putBoolean(SettingsStore.loadUiOnPlugPrefix + url, loadUiOnPlug);
        AppLog.logger.debug("AddIsLoadUiOnPlug : " + url + ";" + loadUiOnPlug);
        return editor.commit();
    }

    public static void setSec(int value) {
        Editor editor = SettingsStore.prefs.edit();
        editor.putInt("sec", value);
        editor.commit();
        SettingsStore.sec = value;
    }

    public static void setShowBlueFloatingBtn(int value) {
        Editor editor = SettingsStore.prefs.edit();
        editor.putInt("mbIsShowBlueFloatingBtn", value);
        editor.commit();
        if(AppConfig.verboseLogging) {
            Log.d("TAG", String.format("setsShowBlueFloatingBtn: ") + value);
        }

        SettingsStore.showBlueFloatingBtn = value;
    }

    public static void setShowOtgSwitchChkMsg(boolean value) {
        Editor editor = SettingsStore.prefs.edit();
        editor.putBoolean("mShowOtgSwitchChkMsg", value);
        editor.commit();
        SettingsStore.showOtgSwitchChkMsg = value;
    }

    public static void setShowPowerSavingMsg(boolean value) {
        Editor editor = SettingsStore.prefs.edit();
        editor.putBoolean("mShowPowerSaveingMsg", value);
        editor.commit();
        SettingsStore.showPowerSavingMsg = value;
    }

    public static void setTestUrlApp(boolean value) {
        Editor editor = SettingsStore.prefs.edit();
        editor.putBoolean("mbIsTestUrlApp", value);
        editor.commit();
        SettingsStore.testUrlApp = value;
    }

    static String searchBarPrefix;
    static String updateDatePrefix;
    static String ohaConfigPrefix;
    static String urlCachePrefix;
    static String miniAppSaveKeyPrefix;
    static String miniAppBgUrlPrefix;
    static String saveCachePrefix;
    static String loadUiOnPlugPrefix;

    public static boolean addMiniAppFlag(String url) {
        url = SettingsStore.normalizeUrl(url);
        Editor editor = SettingsStore.prefs.edit();
        editor.putBoolean(SettingsStore.miniAppSaveKeyPrefix + url, true);
        if(AppConfig.verboseLogging) {
            Log.d("TAG", "AddMiniAppFlag : " + url);
        }

        return editor.commit();
    }

    public static boolean addMiniAppBgUrlFlag(String url, String bgUrl) {
        url = SettingsStore.normalizeUrl(url);
        bgUrl = SettingsStore.normalizeUrl(bgUrl);
        Editor editor = SettingsStore.prefs.edit();
        editor.putString(SettingsStore.miniAppBgUrlPrefix + url, bgUrl);
        if(AppConfig.verboseLogging) {
            Log.d("TAG", "AddMiniAppGbUrlFlag : " + url + ";" + bgUrl);
        }

        return editor.commit();
    }

    public static boolean addOhaConfig(int ohaIndex, String config) {
        Editor editor = SettingsStore.prefs.edit();
        editor.putString(SettingsStore.ohaConfigPrefix + ohaIndex, config);
        if(AppConfig.verboseLogging) {
            Log.d("TAG", "AddOhaConfig (ohaindex" + ohaIndex + ")strOhaConfig=" + config);
        }

        return editor.commit();
    }

    public static boolean addOhaUiUrl(String url) {
        url = SettingsStore.normalizeUrl(url);
        Editor editor = SettingsStore.prefs.edit();
        editor.putBoolean(SettingsStore.urlCachePrefix + url, true);
        if(AppConfig.verboseLogging) {
            Log.d("TAG", "AddOhaUiUrl : " + url);
        }

        return editor.commit();
    }

    public static boolean addSearchBarSwitch(int ohaIndex, String onOff) {
        Editor editor = SettingsStore.prefs.edit();
        editor.putString(SettingsStore.searchBarPrefix + ohaIndex, onOff);
        if(AppConfig.verboseLogging) {
            Log.d("TAG", "SearchBarSwitch AddSearchBarSwitch (ohaindex" + ohaIndex + ")_strIsOnOff=" + onOff);
        }

        return editor.commit();
    }

    public static boolean addSubDevCookie(boolean background, int ohaIndex, String key, String value, String modelName, String softUrl) {
        if(modelName != null && softUrl != null) {
            return SettingsStore.addSubDevCookieValue(background, ohaIndex, SettingsStore.getSubDevIndex(ohaIndex, modelName, softUrl), key, value);
        }

        if(AppConfig.verboseLogging) {
            Log.d("TAG", String.format("AddCookie (key=%s): %s ", key, value) + ";strSubDevModelName=" + modelName + ";strSubDevSoftUrl=" + softUrl);
        }

        return SettingsStore.addCookie(background, ohaIndex, key, value);
    }

    public static void addSubDevCookieKey(boolean background, int ohaIndex, int subIndex, String key) {
        String listPrefix = SettingsStore.cookieKeyListPrefix;
        if(background) {
            listPrefix = SettingsStore.cookieKeyListBgPrefix;
        }

        String keyList = SettingsStore.prefs.getString(listPrefix + "_" + ohaIndex + "_" + subIndex, "");
        if(AppConfig.verboseLogging) {
            Log.d("TAG", "AddCookieKey sub dev cp1 (key=" + key + "): " + keyList + key + "_" + ohaIndex);
        }

        if(("_" + keyList).indexOf("_" + key + "_") == -1) {
            Editor editor = SettingsStore.prefs.edit();
            editor.putString(listPrefix + "_" + ohaIndex + "_" + subIndex, keyList + key + "_");
            editor.commit();
            if(AppConfig.verboseLogging) {
                Log.d("TAG", "AddCookieKey sub dev done(key=" + key + "): " + keyList + key + "_");
            }
        }
    }

    public static boolean clearMiniAppBgUrlFlag(String url) {
        url = SettingsStore.normalizeUrl(url);
        Editor editor = SettingsStore.prefs.edit();
        if(AppConfig.verboseLogging) {
            Log.d("TAG", "ClearMiniAppGbUrlFlag strUrl: " + url);
        }

        editor.remove(SettingsStore.miniAppBgUrlPrefix + url);
        return editor.commit();
    }

    public static boolean clearMiniAppSaveKey(String url) {
        SettingsStore.clearMiniAppBgUrlFlag(url);
        url = SettingsStore.normalizeUrl(url);
        Editor editor = SettingsStore.prefs.edit();
        if(AppConfig.verboseLogging) {
            Log.d("TAG", "mtrMiniAppSaveKey strUrl: " + url);
        }

        editor.remove(SettingsStore.miniAppSaveKeyPrefix + url);
        return editor.commit();
    }

    public static boolean clearOhaConfig(int ohaIndex) {
        Editor editor = SettingsStore.prefs.edit();
        if(AppConfig.verboseLogging) {
            Log.d("TAG", String.format("ClearOhaConfig (ohaindex=%d): ", Integer.valueOf(ohaIndex)));
        }

        editor.remove(SettingsStore.ohaConfigPrefix + ohaIndex);
        return editor.commit();
    }

    public static boolean clearOhaCtrlOption(String url) {
        Editor editor = SettingsStore.prefs.edit();
        if(AppConfig.verboseLogging) {
            Log.d("TAG", " ClearOhaCtrlOption strURL= " + url);
        }

        editor.remove("mstrOhaCtrlOption_" + url);
        return editor.commit();
    }

    public static boolean clearOhaUiFlag(String url) {
        url = SettingsStore.normalizeUrl(url);
        Editor editor = SettingsStore.prefs.edit();
        if(AppConfig.verboseLogging) {
            Log.d("TAG", "ClearOhaUiFlag strUrl: " + url);
        }

        editor.remove(SettingsStore.urlCachePrefix + url);
        return editor.commit();
    }

    public static boolean clearOhaUpdateDate(int ohaId) {
        Editor editor = SettingsStore.prefs.edit();
        if(AppConfig.verboseLogging) {
            Log.d("TAG", String.format("ClearOhaUpdateDate (OhaID=%d): ", Integer.valueOf(ohaId)));
        }

        editor.remove(SettingsStore.updateDatePrefix + ohaId);
        return editor.commit();
    }

    public static boolean clearSearchBarSwitch(int ohaIndex) {
        Editor editor = SettingsStore.prefs.edit();
        if(AppConfig.verboseLogging) {
            Log.d("TAG", String.format("SearchBarSwitch ClearSearchBarSwitch (ohaindex=%d): ", Integer.valueOf(ohaIndex)));
        }

        editor.remove(SettingsStore.searchBarPrefix + ohaIndex);
        return editor.commit();
    }

    public static String getMiniAppBgUrlFlag(String url) {
        String path = SettingsStore.normalizeUrl(url);
        String bgUrl = SettingsStore.prefs.getString(SettingsStore.miniAppBgUrlPrefix + path, "");
        AppLog.logger.debug("GetMiniAppGbUrlFlag_1=;_newPath=" + path + ";URL=" + bgUrl);
        if(bgUrl.length() == 0) {
            bgUrl = SettingsStore.prefs.getString(SettingsStore.miniAppBgUrlPrefix + path + "/", "");
            AppLog.logger.debug("GetMiniAppGbUrlFlag_2=;URL=" + bgUrl);
        }

        return bgUrl;
    }

    public static boolean getMiniAppFlag(String url) {
        String path = SettingsStore.normalizeUrl(url);
        boolean isMiniApp = SettingsStore.prefs.getBoolean(SettingsStore.miniAppSaveKeyPrefix + path, false);
        if(AppConfig.verboseLogging) {
            Log.d("TAG", "GetMiniAppFlag_1=" + isMiniApp + ";URL=" + url);
        }

        if(!isMiniApp) {
            isMiniApp = SettingsStore.prefs.getBoolean(SettingsStore.miniAppSaveKeyPrefix + path + "/", false);
            if(AppConfig.verboseLogging) {
                Log.d("TAG", "GetMiniAppFlag_2=" + isMiniApp + ";URL=" + url);
            }
        }

        return isMiniApp;
    }

    public static boolean getMiniAppIsLoadUiOnPlug(String url) {
        AppLog.logger.debug("GetMiniAppIsLoadUiOnPlug ;strMiniUrl=" + url + ";start");
        String path = SettingsStore.normalizeUrl(url);
        boolean loadUiOnPlug = SettingsStore.prefs.getBoolean(SettingsStore.loadUiOnPlugPrefix + path, true);
        AppLog.logger.debug("GetMiniAppIsLoadUiOnPlug ;strMiniUrl=" + url + ";bIsLoadUiOnPlug=" + loadUiOnPlug);
        return loadUiOnPlug;
    }

    public static boolean getMiniAppIsSaveCache(String url) {
        String path = SettingsStore.normalizeUrl(url);
        boolean saveCache = SettingsStore.prefs.getBoolean(SettingsStore.saveCachePrefix + path, true);
        AppLog.logger.debug("GetMiniAppIsSaveCache= SaveCache ;strMiniUrl=" + url + ";bIsSaveCache=" + saveCache);
        return saveCache;
    }

    public static boolean isMiniApp(String url) {
        boolean result = true;
        if(SettingsStore.getUrlCacheSaveFlag(url)) {
            AppLog.logger.debug("app_oha_Settings.GetIsMiniApp mbIsMiniApp cp0=true");
        }
        else {
            if(!SettingsStore.getMiniAppFlag(url)) {
                return false;
            }

            AppLog.logger.debug("app_oha_Settings.GetIsMiniApp mbIsMiniApp cp1=true");
        }

        return result;
    }

    public static String getOhaConfig(int ohaIndex) {
        String config = SettingsStore.prefs.getString(SettingsStore.ohaConfigPrefix + ohaIndex, "null");
        if(AppConfig.verboseLogging) {
            Log.d("TAG", "GetOhaConfig (ohaindex" + ohaIndex + ")strOhaConfig=" + config);
        }

        return config;
    }

    public static String getOhaCtrlOption(String url) {
        return SettingsStore.prefs.getString("mstrOhaCtrlOption_" + url, "");
    }

    public static String getOhaUpdateDate(int ohaId) {
        String date = SettingsStore.prefs.getString(SettingsStore.updateDatePrefix + ohaId, "");
        if(AppConfig.verboseLogging) {
            Log.d("TAG", "GetOhaUpdateDate (OhaID=" + ohaId + ")strOhaConfig=" + date);
        }

        return date;
    }

    public static String getSearchBarSwitch(int ohaIndex) {
        String onOff = SettingsStore.prefs.getString(SettingsStore.searchBarPrefix + ohaIndex, "on");
        if(AppConfig.verboseLogging) {
            Log.d("TAG", "SearchBarSwitch GetSearchBarSwitch (ohaindex" + ohaIndex + ")_strIsOnOff=" + onOff);
        }

        return onOff;
    }

    public static int getSubDevIndex(int ohaIndex, String modelName, String softUrl) {
        String[] subDevs = SettingsStore.prefs.getString(SettingsStore.subDevListPrefix + "_" + ohaIndex, "").split(SettingsStore.recordSeparator);
        if(subDevs == null) {
            return SettingsStore.addSubDev(ohaIndex, modelName, softUrl);
        }

        int subDevCount = subDevs.length;
        int subIndex = 0;
        while(subIndex < subDevCount) {
            String[] fields = subDevs[subIndex].split(SettingsStore.itemSeparator, -1);
            if(fields[0].equals(modelName) && fields[1].equals(softUrl)) {
                return subIndex;
            }

            ++subIndex;
        }

        return SettingsStore.addSubDev(ohaIndex, modelName, softUrl);
    }

    public static boolean getUrlCacheSaveFlag(String url) {
        String path = SettingsStore.normalizeUrl(url);
        boolean saved = SettingsStore.prefs.getBoolean(SettingsStore.urlCachePrefix + path, false);
        if(AppConfig.verboseLogging) {
            Log.d("TAG", "GetUrlCacheSaveFlag_1=" + saved + ";URL=" + url);
        }

        if(!saved) {
            saved = SettingsStore.prefs.getBoolean(SettingsStore.urlCachePrefix + path + "/", false);
            if(AppConfig.verboseLogging) {
                Log.d("TAG", "GetUrlCacheSaveFlag_2=" + saved + ";URL=" + url);
            }
        }

        return saved;
    }

    public static String getCookie(boolean background, int ohaIndex, String key) {
        String flagPrefix = SettingsStore.cookieFlagPrefix;
        if(background) {
            flagPrefix = SettingsStore.cookieFlagBgPrefix;
        }

        String cookie = SettingsStore.prefs.getString(flagPrefix + "_" + ohaIndex + "_" + key, "null");
        if(AppConfig.verboseLogging) {
            Log.d("TAG", String.format("GetstrCookie (key=%s): %s", key, cookie));
        }

        return cookie;
    }

    public static String getSubDevCookie(boolean background, int ohaIndex, String key, String modelName, String softUrl) {
        if(modelName != null && softUrl != null) {
            String flagPrefix = SettingsStore.cookieFlagPrefix;
            if(background) {
                flagPrefix = SettingsStore.cookieFlagBgPrefix;
            }

            int subIndex = SettingsStore.getSubDevIndex(ohaIndex, modelName, softUrl);
            String cookie = SettingsStore.prefs.getString(flagPrefix + "_" + ohaIndex + "_" + subIndex + "_" + key, "null");
            if(AppConfig.verboseLogging) {
                Log.d("TAG", String.format("GetstrCookie sub (key=%s): %s", key, cookie));
            }

            return cookie;
        }

        if(AppConfig.verboseLogging) {
            Log.d("TAG", String.format("GetstrCookie (key=%s) ", key) + ";strSubDevModelName=" + modelName + ";strSubDevSoftUrl=" + softUrl);
        }

        return SettingsStore.getCookie(background, ohaIndex, key);
    }

    /**
     * A bundled API page (assets/ohaApi/...) has a copy on the vendor server, so its URL may be
     * rewritten to the network one (NetLoader.toNetworkUrl). Other URLs are left as they are.
     */
    public static boolean canConvertUrl(String url) {
        return url != null && url.startsWith("file:///android_asset/ohaApi/");
    }

    // Drops a trailing file name and slash from the URL path; returns the input unchanged if it cannot be parsed.
    public static String normalizeUrl(String url) {
        if(url == null) {
            return null;
        }

        if(url.length() == 0) {
            return url;
        }

        String path;
        try {
            AppLog.logger.debug("GetNonFileNameUrl cp0.0  strUrl=" + url);
            URL parsed = new URL(url);
            path = parsed.getPath();
            AppLog.logger.debug("GetNonFileNameUrl cp0.0  _newPath=" + parsed.getPort());
            if(AppConfig.verboseLogging) {
                Log.d("TAG", "GetNonFileNameUrl strUrl: " + url + ";_path=" + path);
            }

            if(path.length() > 0 && path.contains(".")) {
                path = path.substring(0, path.lastIndexOf("/") + 1);
            }

            if(parsed.getPort() == -1) {
                parsed = new URL(parsed.getProtocol(), parsed.getHost(), path);
            }
            else {
                try {
                    parsed = new URL(parsed.getProtocol(), parsed.getHost(), parsed.getPort(), path);
                }
                catch(MalformedURLException e) {
                    e.printStackTrace();
                    AppLog.logger.error("GetNonFileNameUrl  Exception, message=" + e.getMessage() + ";org url =" + url);
                    return url;
                }
            }

            url = parsed.toString();
            AppLog.logger.debug("GetNonFileNameUrl cp0  _newPath=" + url);
            AppLog.logger.debug("GetNonFileNameUrl cp0  _newPath=" + parsed.getPort());
            AppLog.logger.debug("GetNonFileNameUrl cp0  _newPath=" + parsed.getFile());
            AppLog.logger.debug("GetNonFileNameUrl cp0  _newPath=" + parsed.getProtocol());
            AppLog.logger.debug("GetNonFileNameUrl cp0  _newPath=" + parsed.getAuthority());
            if(url.substring(url.length() - 1).equals("/")) {
                url = url.substring(0, url.length() - 1);
                AppLog.logger.debug("GetNonFileNameUrl  cp1 _newPath=" + url);
                return url;
            }

            return url;
        }
        catch(MalformedURLException e) {
            path = url;
            e.printStackTrace();
            AppLog.logger.error("GetNonFileNameUrl  Exception, message=" + e.getMessage() + ";org url =" + path);
            return url;
        }
    }
}
