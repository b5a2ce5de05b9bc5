/*
 * Keeps a local copy of web pages for three page groups under BgCache in the app's files
 * directory. The group is chosen by whether the URL contains "omass", "opower" or "osensor",
 * ignoring case. checkVersion drives the flow: it compares the network config.js version with the
 * cached one, seeds a missing cache from the backup or from bundled assets, and on a mismatch
 * moves the current copy into the backup slot. Restore and backup act only when getBgCacheDir
 * recognises the URL, so an unmatched URL never moves or deletes the bare files directory.
 */
package com.syvimex.OHA.WebCtrl;

import android.content.Context;

import com.syvimex.OHA.log.AppLog;
import com.syvimex.OHA.utility.FileUtil;
import com.syvimex.OHA.utility.NetLoader;
import com.syvimex.home.AppConfig;
import com.syvimex.oha_api.API.OhaOptions;

import java.io.File;

class WebCacheManager {

    /**
     * Used for the files directory, assets and OhaConfig; every path helper dereferences it, so it
     * must not be null.
     */
    Context context = null;

    public WebCacheManager(Context context) {
        this.context = context;
    }

    /**
     * Children go first because File.delete removes only empty directories; their results are
     * ignored and only the top-level delete sets the return value.
     */
    private boolean deleteRecursive(File fileOrDirectory) {
        if( fileOrDirectory.exists() == false ) {
            return false;
        }

        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);
        }

        return fileOrDirectory.delete();
    }

    boolean hasCache(String _strUrl) {
        // True: 캐시_curPage 디렉터리가 있을시에만 True, 최신 버전 여부를 판단하지 않음.
        boolean bRst = false;

        String strCachePath = getCachePath(_strUrl, true, false);
        File curPage = new File(strCachePath);
        // The getBgCacheDir check is needed because getCachePath returns the bare files directory
        // for an unmatched URL, and that directory always exists.
        if( curPage.exists() && getBgCacheDir(_strUrl, false).length() > 0 ) {
            bRst = true;
        }

        return bRst;
    }

    /**
     * Example: net "1.2" and cache "1.1" back the cache up to the prev slot and return false;
     * equal strings return true; a null net version throws even when the cache version is known.
     */
    boolean checkVersion(final String _strUrl)  throws Exception {
        // !! returns true if curPage is same to netPage, false otherwise
        AppLog.info("ChkVersion cp0");

        String strNetVer;  // net version
        strNetVer = getNetVersion(_strUrl);

        AppLog.info("ChkVersion cp1");

        String strCacheVer;  // current version
        strCacheVer = getCacheVersion(_strUrl);

        AppLog.info("ChkVersion cp2");

        // With no cached config, the cache is seeded from the backup, or from assets when no
        // backup could be restored, and both versions are read again so the comparison below uses
        // the seeded copy.
        if (strCacheVer == null) {//강제 복사
            AppLog.error("ChkVersion strCacheVer=null RestoreFromPrev start");

            if (!restoreFromPrev(_strUrl)) {
                AppLog.error("ChkVersion strCacheVer RestoreFromPrev done ");
                copySourceToCache(_strUrl);
            }

            AppLog.error("ChkVersion strCacheVer=null" );
            // Unlike the first reads, an exception here ends the check with false instead of
            // propagating.
            try {
                AppLog.info("ChkVersion cp0.0");
                strNetVer = getNetVersion(_strUrl);
                AppLog.info("ChkVersion cp1.0");
                strCacheVer = getCacheVersion(_strUrl);
                AppLog.info("ChkVersion cp2.0");
            } catch (Exception e) {
                e.printStackTrace();
                AppLog.error("ChkVersion ChkSameVersion=Exception =" + e.toString());
                return false;
            }
        }

        if (strNetVer == null) {
            AppLog.error( "ChkVersion strNetVer=null" );
            throw new Exception("net version is null");
        }
        AppLog.info("ChkVersion cp3");
        // Calling equals on the non-null net version also yields false when the cache version is
        // still null, so a failed seed goes on to backupToPrev.
        if(strNetVer.equals(strCacheVer)){
            AppLog.info("ChkVersion cp4");
            return true;
        }

        AppLog.info("ChkVersion cp5");
        backupToPrev(_strUrl);
        return false;
    }

    void copySourceToCache(String _strUrl) {
        context.getAssets();

        AppLog.info("CopySourceToCurCache cp0:" + _strUrl );
        AppLog.info("CopySourceToCurCache cp0.0:" + getHtmlPath(_strUrl) );
        AppLog.info("CopySourceToCurCache cp0.1:" + _strUrl );
        _strUrl = NetLoader.ensureTrailingSlash(_strUrl);

        String strCachePath = getCachePath(_strUrl, true, true);

        AppLog.info("CopySourceToCurCache files.out strFilePath:" + strCachePath );
        // Copy failures are only logged; checkVersion then finds the cache version still missing
        // when it reads it again.
        try {
            new FileUtil(context).copyAssetDirectory(getHtmlPath(_strUrl), strCachePath);
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.error("CopySourceToCurCache Exception:" + e.toString());
        }
    }

    /**
     * Returns null when OhaConfig yields no config for this URL with the flag true, which
     * checkVersion treats as no cache.
     */
    String getCacheVersion(final String _strUrl) {
        OhaConfig ohaConfig = new OhaConfig(context);
        OhaConfig.ConfigInfo configInf = ohaConfig.loadConfigNew(_strUrl, true);
        if (configInf == null) {
            return null;
        }

        String strCacheVersion = configInf.version;

        AppLog.info("GetCacheVersion = " + strCacheVersion);

        return strCacheVersion;
    }

    /**
     * Get version from config.js of the given URL
     *
     * @param _strUrl page URL
     */
    String getNetVersion(final String _strUrl) {
        // Only exceptions from loadConfigNew are caught and turned into null; the OhaConfig
        // constructor runs outside the try.
        String strNetVersion = null;
        AppLog.info("GetNetVersion _strUrl= " + _strUrl);
        OhaConfig ohaConfig = new OhaConfig(context, _strUrl, "config.js") ;
        try {
            OhaConfig.ConfigInfo configInfo = ohaConfig.loadConfigNew(_strUrl, false);
            if (configInfo == null) {
                return null;
            }

            strNetVersion = configInfo.version;

            AppLog.info("GetNetVersion = " + strNetVersion);
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.error("GetNetVersion Exception= " + e.toString());
        }

        return strNetVersion;
    }

    /**
     * Moves the backup over the current cache and returns true; returns false without touching
     * files when there is no backup or the URL matches no group.
     */
    public boolean restoreFromPrev(final String _strUrl) {

        final String strPrevPath = getPrevPath(_strUrl);
        File _prevPage = new File(strPrevPath);
        File _curPage = new File(getCachePath(_strUrl, true, false));

        if (_prevPage.exists() == true && getBgCacheDir(_strUrl, false).length() > 0) { // _prevPage exists in its path
            if (_curPage.exists() == false) {
                AppLog.info("Official.RestoreFromPrev _curPage  does not exist:" + _prevPage.getAbsolutePath());
                // mkdirs also creates any missing parent directories of the current-cache path
                // before the rename.
                _curPage.mkdirs();
            } else {
                AppLog.info("Official.RestoreFromPrev, _curPage  exists:" + _curPage.getAbsolutePath());
                deleteRecursive(_curPage);
            }
            _prevPage.renameTo(_curPage); // move _prevPage to _curPage's path

            return true;
        }

        return false;
    }

    boolean isOfficialUrl(final String _strUrl) {
        final String strOMASS = "http://www.appvendor.example/omass/index.html";
        final String strOPOWER = "http://www.appvendor.example/mini_app/opower/index.html";
        final String strOSENSOR = "http://www.appvendor.example/osensor/index.html";

        boolean bRst = false;

        // Matches when the given URL is a non-empty prefix of one of these addresses, not the
        // other way round.
        if (_strUrl.length() > 0 && (strOMASS.indexOf(_strUrl) == 0 ||
                strOPOWER.indexOf(_strUrl) == 0 ||
                strOSENSOR.indexOf(_strUrl) == 0 )) {
            bRst = true;
        }

        // With checkLocalFirst set, any URL that hasCache accepts also counts as official.
        if(AppConfig.checkLocalFirst && bRst == false){
            AppLog.info("bChkIsOfficialUrl :url = " + _strUrl);
            if(hasCache(_strUrl) == true){
                AppLog.info("bChkIsOfficialUrl :true");
                bRst = true;
            }
            else{
                AppLog.info("bChkIsOfficialUrl :false");
            }
        }

        return bRst;
    }

    /**
     * Mirror of restoreFromPrev: it replaces any existing backup with the current cache, and does
     * nothing when there is no current cache or the URL matches no group.
     */
    public void backupToPrev(final String _strUrl) {

        final String strPrevPath = getPrevPath(_strUrl);
        File _prevPage = new File(strPrevPath);                              // backup page
        File _curPage = new File(getCachePath(_strUrl, true, false));       // current page

        AppLog.info("Official.backup2Prev _prevPage abs path:" + _prevPage.getAbsolutePath());
        AppLog.info("Official.backup2Prev _curPage abs path:" + _curPage.getAbsolutePath());

        if (_curPage.exists() == true && getBgCacheDir(_strUrl, false).length() > 0) {
            if (_prevPage.exists() == false) {
                AppLog.info("Official.backupPrev !_prevPage.exists, _prevPage page does not exist:" + _prevPage.getAbsolutePath());
                _prevPage.mkdirs();
            } else {
                AppLog.info("Official.backupPrev exists, _prevPage page exists:" + _prevPage.getAbsolutePath());
                deleteRecursive(_prevPage);
            }

            _curPage.renameTo(_prevPage); // move _curPage to _prevPage's path
        }
    }

    String getHtmlPath(final String _strUrl) {

        String strPathCache = "";

        // The checks run in a fixed order, so a URL containing both "omass" and "opower" maps to
        // omass.
        if (_strUrl.toLowerCase().indexOf("omass") >= 0) {
            strPathCache = "html/Background/omass" ;
        } else if (_strUrl.toLowerCase().indexOf("opower") >= 0) {
            strPathCache = "html/Background/opower" ;
        } else if (_strUrl.toLowerCase().indexOf("osensor") >= 0) {
            strPathCache = "html/Background/osensor" ;
        } else { // blank ...
            // An unmatched URL falls back to the omass asset folder, here with a trailing slash
            // that the other branches lack.
            strPathCache = "html/Background/omass/";
        }
        return strPathCache;
    }

    /**
     * With useRootDir false, the result is empty exactly when the URL matches no group, and
     * hasCache, restoreFromPrev and backupToPrev use this as their test; with it true, an
     * unmatched URL gives just the files directory plus a separator.
     */
    String getBgCacheDir(final String _strUrl, boolean useRootDir) {

        String strPathCache = "";

        if (_strUrl.toLowerCase().indexOf("omass") >= 0) {
            strPathCache = (useRootDir == true ? context.getFilesDir() + File.separator: "") + "BgCache/omass";
        } else if (_strUrl.toLowerCase().indexOf("opower") >= 0) {
            strPathCache = (useRootDir == true ? context.getFilesDir() + File.separator: "") + "BgCache/opower";
        } else if (_strUrl.toLowerCase().indexOf("osensor") >= 0) {
            strPathCache = (useRootDir == true ? context.getFilesDir() + File.separator: "") + "BgCache/osensor";
        } else { // blank ...
            strPathCache = strPathCache = (useRootDir == true ? context.getFilesDir() + File.separator: "");;
        }

        return strPathCache;
    }

    String getCachePath(final String _strUrl, boolean useRootDir, boolean includeFilePath) {

        String strPathCache = (useRootDir == true ? context.getFilesDir() + File.separator: "");
        String strPathFile = _strUrl.replace("http://", "").replace("https://", "");

        if (strPathFile.toLowerCase().indexOf("omass") >= 0) {
            strPathCache = includeFilePath? strPathCache + "BgCache/omass" + OhaOptions.curCacheDir + File.separator + strPathFile : strPathCache + "BgCache/omass" + OhaOptions.curCacheDir;
        } else if (strPathFile.toLowerCase().indexOf("opower") >= 0) {
            strPathCache = includeFilePath? strPathCache + "BgCache/opower" + OhaOptions.curCacheDir + File.separator + strPathFile : strPathCache + "BgCache/opower" + OhaOptions.curCacheDir;
        } else if (strPathFile.toLowerCase().indexOf("osensor") >= 0) {
            strPathCache = includeFilePath? strPathCache + "BgCache/osensor" + OhaOptions.curCacheDir + File.separator + strPathFile : strPathCache + "BgCache/osensor" + OhaOptions.curCacheDir;
        }
        return strPathCache;
    }

    /**
     * Always rooted in the files directory; for an unmatched URL it is the files directory itself,
     * which is why callers check getBgCacheDir first.
     */
    String getPrevPath(final String _strUrl) {
        String strPathCache = context.getFilesDir() + File.separator;

        if (_strUrl.toLowerCase().indexOf("omass") >= 0) {
            strPathCache = strPathCache + "BgCache/omass" + OhaOptions.prevCacheDir;
        } else if (_strUrl.toLowerCase().indexOf("opower") >= 0) {
            strPathCache = strPathCache + "BgCache/opower" + OhaOptions.prevCacheDir;
        } else if (_strUrl.toLowerCase().indexOf("osensor") >= 0) {
            strPathCache = strPathCache + "BgCache/osensor" + OhaOptions.prevCacheDir;
        }
        return strPathCache;
    }
}
