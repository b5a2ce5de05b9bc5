package com.syvimex.OHA;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import app.bluetooth.control.NoticeCallback;
import app.bluetooth.control.OhaApi;
import com.syvimex.OHA.WebCtrl.PageEventListener;
import com.syvimex.OHA.WebCtrl.PageLoader;
import com.syvimex.OHA.log.AppLog;
import com.syvimex.OHA.utility.PopupUtil;
import com.syvimex.home.AppConfig;
import com.syvimex.home.SettingsStore;
import com.syvimex.oha_api.API.CommandSink;
import com.syvimex.oha_api.API.ItemRecord;
import com.syvimex.oha_api.API.OhaOptions;
import com.syvimex.oha_api.API.ParamList;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.concurrent.Semaphore;
import java.util.regex.Pattern;

public class OhaCtrl {
    public static int OhaApiVersion = 1;

    private Handler _h;
    private ArrayList<ItemRecord> pageList;
    private Context context;
    private NoticeCallback ohaAppIntf1;
    private OhaCallback ohaLoadIntf;
    private PageEventListener ohaWebInterface;
    private WebView configWebView;
    private CommandSink ohaPlugListener;
    private OhaApi ohaApi;
    private PageLoader ohaLoadPageBg;
    private Semaphore jsFuncSemaphore;
    private String SoftwareVersion;
    private String SwTitle;
    private String SwSubtitle;
    private String[] ModelName;

    private PageVersionManager verMgr;

    public void setOhaLoadIntf(OhaCallback cb) {
        ohaLoadIntf = cb;
    }
    public void setOhaAppIntf(NoticeCallback intf) {
        ohaAppIntf1 = intf;
    }

    public void setOhaWebViewInterface(PageEventListener intf) {
        ohaWebInterface = intf;
    }

    public void removePage(int pageIndex) {
        for (int i = 0; i < pageList.size(); i++) {
            ItemRecord p = pageList.get(i);
            if (p.index == pageIndex) {
                File fn = new File(context.getFilesDir(), "OhaPage_" + pageIndex);
                removeDir(fn);
                pageList.remove(i);
                SavePageTable();
                ohaApi.setDeviceFlag(pageIndex);
                break;
            }
        }
    }

    private String scriptJSString;
    @JavascriptInterface
    public void runJavaCmd(String cmdName, final String[] params){
        String newParams="";
        for (int i=0; i<params.length; i++){
            if  (params[i]==null) {
                newParams=newParams+"\"\"";
            } else {
                // 'S' marks a string parameter, 'D' a value passed as is
                char type = params[i].charAt(0);
                switch(type) {
                    case 'S': newParams=newParams+"\""+ params[i].substring(1)+"\""; break;
                    case 'D': newParams=newParams+params[i].substring(1); break;
                    default:
                        Log.e("TENS", String.format("OhaCtrl.runJavaCmd fail, Cmd name:%s, Parameter %d is not correct!!%s", cmdName, i, params[i]));
                }
            }
            if (i<params.length-1) newParams = newParams+", ";
        }
        scriptJSString = String.format("javascript: "+cmdName+"("+newParams+");");

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            scriptJSString = String.format(cmdName + "("+newParams+")");
        }
        _h.post(new Runnable() {
            @Override
            public void run() {
                AppLog.log("runJavaCmd start :" + scriptJSString);
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                    AppLog.log("OHA_GetTitleJavascript start");
                    configWebView.evaluateJavascript(scriptJSString, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {
                            AppLog.log("OHA_GetTitleJavascript = " + s);
                        }
                    });
                } else {
                    configWebView.loadUrl(scriptJSString);
                }
                AppLog.log("runJavaCmd end :" + scriptJSString);
            }
        });
    }

    public void runPolling(boolean isStart) {
        if (AppConfig.pollingEnabled) {
            AppLog.log("OhaCtrl runPolling");
            ohaApi.pollIfEnabled(isStart);
        }
    }

    public String runUrlCmd(int devId, int pageId, String strCmd) throws Exception{
        try {

            AppLog.log("OhaCtrl.runUrlCmd(" + devId + ", "+pageId+", " + strCmd + ")");
            String strRet = "";

            ItemRecord page = getPageHolder(pageId);

            Pattern.compile("oha://setUiVer");
            if (strCmd.compareTo("oha://getUiList")==0) {
                AppLog.log("Get oha://getUiList command");
                strRet = verMgr.describeUiList(page);
            } else if (strCmd.startsWith("oha://setCurVer")) {
                strCmd.substring(15);
                VersionInfo ver = verMgr.getUiInfo(getPageHolder(pageId));
                strRet = ver.oldVersion + ":" + ver.version + ":" + (ver.enabled ? "Y" : "N");
            } else if (strCmd.startsWith("oha://setUiVer")) {
                String ver = strCmd.substring(14);
                verMgr.setUiVersion2(page, ver);
                strRet = "OK";
            } else if (strCmd.startsWith("oha://delUiVer_")) {
                int pos = 15;
                String ver = strCmd.substring(pos);
                boolean ok = verMgr.removeUi(page, ver);
                strRet = String.valueOf(ok);
            } else if (strCmd.startsWith("oha://setUiLock_")) {
                int pos = 16;
                String ver = strCmd.substring(pos);
                String[] words = ver.split(":");
                if (words[0].compareTo("current")==0) {
                    verMgr.setCurrentLock(page, Boolean.parseBoolean(words[1]));
                } else {
                    verMgr.setUiLock(page, words[0], Boolean.parseBoolean(words[1]));
                }
                strRet = "OK";
            } else {
                int pageIdx = getPageIdxByPageId(pageId);
                if (devId==-1) {
                    AppLog.log("OhaCtrl.runUrlCmd cp0 _devId="+devId+";_pageIdx="+pageIdx);

                    if (pageIdx>=0) {
                        AppLog.log("OhaCtrl.runUrlCmd cp0.2");
                        ItemRecord page2 = pageList.get(pageIdx);
                        strRet = ohaApi.runUrlCmdFor(page2, strCmd, devId);
                    } else {
                        AppLog.log("OhaCtrl.runUrlCmd cp0.1");
                        strRet = ohaApi.runUrlCmd2(devId, pageIdx, strCmd);
                    }
                } else {
                    strRet = ohaApi.runUrlCmd2(devId, pageIdx, strCmd);
                }
            }

            return strRet;
        } catch (Exception e){
            if (AppConfig.verboseLogging) {
                Log.e("TENS", "OhaCtrl.runUrlCmd Error!!(" + strCmd + ")"+", msg:"+e.toString());
            }
            e.printStackTrace();
            throw e;
        }
    }
    String strGetConfigURL(boolean bIsoha_controller_on, ItemRecord _OhaPageHolder, String strConfigUrlInfo)
    {
        String strConfigURL = _OhaPageHolder.path;
        String strPageInfo = strConfigUrlInfo.split(":")[0];
        AppLog.log("strGetConfigURL bIsoha_controller_on="+bIsoha_controller_on);
        if(bIsoha_controller_on && (!strConfigURL.startsWith("http://www.device-vendor.example/OHA/OHA_API") || !strConfigURL.startsWith("file:///android_asset/ohaApi")))
        {
            AppLog.log("strGetConfigURL cp1 strConfigURL="+strConfigURL);
            if (!SettingsStore.testUrlApp){
                strConfigURL = strConfigURL.replace("/Test","");
            }
            AppLog.log("strGetConfigURL cp1.0 strConfigURL="+strConfigURL);
        }
        else
        {
            AppLog.log("strGetConfigURL cp2");
            if (OhaOptions.showEnabled) {
                AppLog.log("strGetConfigURL cp3");
                if (strConfigUrlInfo.startsWith("&")) {
                    AppLog.log("strGetConfigURL cp4");
                    if(globalCacheExists()) {
                        AppLog.log("strGetConfigURL cp5 OhaOptions.IsUrlTestMode="+OhaOptions.offlineMode);
                        _OhaPageHolder.path = "http://www.device-vendor.example/OHA/OHA_API" + File.separator + strPageInfo.substring(1) + File.separator + "Config.html";
                        if (OhaOptions.offlineMode) {
                            _OhaPageHolder.path = "http://www.device-vendor.example/OHA/OHA_API/Test/" + strPageInfo.substring(1) + File.separator + "Config.html";
                        }
                        AppLog.log("strGetConfigURL cp6 _OhaPageHolder.ConfigUrl="+_OhaPageHolder.path);
                    }
                    else
                    {
                        strConfigURL = (OhaOptions.debugMode && strConfigUrlInfo.contains("oMass")) ? "file:///android_asset/ohaApi/oMass" : "file:///android_asset/ohaApi" + File.separator + strPageInfo.substring(1);
                        strConfigURL = strConfigURL+File.separator + "Config.html";
                    }
                    String strCheckpath = _OhaPageHolder.path.replace("file:///android_asset/","");
                    AppLog.log("strCheckpath="+strCheckpath);
                    if(!ConfigUrl.startsWith("file:///android_asset/") || PopupUtil.assetExists(context, strCheckpath)){
                        return strConfigURL;
                    }else {
                        strConfigURL = (OhaOptions.debugMode && strConfigUrlInfo.contains("oMass")) ? "http://www.device-vendor.example/OHA/OHA_API/oMass" : "http://www.device-vendor.example/OHA/OHA_API" + File.separator + strPageInfo.substring(1);
                        strConfigURL = strConfigURL+File.separator+"Config.html";
                        if (OhaOptions.offlineMode && !(OhaOptions.debugMode && strConfigUrlInfo.contains("oMass"))) {
                            _OhaPageHolder.path = "http://www.device-vendor.example/OHA/OHA_API/Test/" + strPageInfo.substring(1) + File.separator + "Config.html";
                        }

                    }
                } else
                {
                    strConfigURL = globalCacheExists() ? "http://www.device-vendor.example/OHA/OHA_API" + File.separator + strPageInfo.substring(1) : (OhaOptions.debugMode && strConfigUrlInfo.contains("oMass")) ? "file:///android_asset/ohaApi/oMass" : "file:///android_asset/ohaApi" + File.separator + strPageInfo;
                    strConfigURL = strConfigURL+File.separator+"Config.html";
                    String strCheckpath = strConfigURL.replace("file:///android_asset/","");
                    if(PopupUtil.assetExists(context, strCheckpath)==false) {
                        strConfigURL = (OhaOptions.debugMode && strConfigUrlInfo.contains("oMass")) ? "http://www.device-vendor.example/OHA/OHA_API/oMass" : "http://www.device-vendor.example/OHA/OHA_API" + File.separator + strPageInfo;

                        strConfigURL = strConfigURL+File.separator+"Config.html";
                    }
                }
            }
            else {

                if (strConfigUrlInfo.startsWith("&")) {
                    strConfigURL = globalCacheExists() ? "http://www.device-vendor.example/OHA/OHA_API" + File.separator + strConfigUrlInfo.substring(1) : (OhaOptions.debugMode && strConfigUrlInfo.contains("oMass")) ? "file:///android_asset/ohaApi/oMass" : "file:///android_asset/ohaApi" + File.separator + strConfigUrlInfo.substring(1);
                    strConfigURL = strConfigURL + File.separator + "Config.html";
                    String strCheckpath = strConfigURL.replace("file:///android_asset/", "");
                    if (PopupUtil.assetExists(context, strCheckpath) == false) {
                        strConfigURL = (OhaOptions.debugMode && strConfigUrlInfo.contains("oMass")) ? "file:///android_asset/ohaApi/oMass" : "file:///android_asset/ohaApi" + File.separator + strConfigUrlInfo.substring(1);
                        strConfigURL = strConfigURL + File.separator + "Config.html";
                    }
                } else
                {
                    strConfigURL = globalCacheExists() ? "http://www.device-vendor.example/OHA/OHA_API" + File.separator + strConfigUrlInfo.substring(1) : (OhaOptions.debugMode && strConfigUrlInfo.contains("oMass")) ? "file:///android_asset/ohaApi/oMass" : "file:///android_asset/ohaApi" + File.separator + strConfigUrlInfo.substring(1);
                    strConfigURL = strConfigURL + File.separator + "Config.html";
                    String strCheckpath = strConfigURL.replace("file:///android_asset/", "");
                    if (PopupUtil.assetExists(context, strCheckpath) == false) {
                        strConfigURL = (OhaOptions.debugMode && strConfigUrlInfo.contains("oMass")) ? "file:///android_asset/ohaApi/oMass" : "file:///android_asset/ohaApi" + File.separator + strConfigUrlInfo;
                        strConfigURL = strConfigURL + File.separator + "Config.html";
                    }
                }
            }

        }
        return strConfigURL;
    }

    private Thread loadPageThread;
    private String ConfigUrl;

    public synchronized void loadPageByUrl(final String Name, final String ConfigUrl, final String softUrl, final boolean isPolling, final String strUniqueKey) {
        if(AppConfig.verboseLogging) {
            Log.i("TENS", "LoadPageByUrl(" + ConfigUrl + "), start");
        }

        if(ConfigUrl.compareTo("NA")==0) return;

        this.ConfigUrl = ConfigUrl;
        AppLog.log("OhaCtrl.loadPageByUrl start");

        loadPageThread = new Thread(new LoadPageByUrlRunnable(Name, ConfigUrl, softUrl, isPolling, strUniqueKey));
        loadPageThread.start();
        AppLog.log("Ofnd");
    }

    public void onDestroy() {
        ohaApi.getDeviceCount();
        ohaApi.onDestroy();
        if (ohaLoadPageBg != null) ohaLoadPageBg.cancel();


        stop();
    }

    public void onPause() {
        ohaApi.onPause();
    }

    public void onResume() {
        ohaApi.onResume();
    }

    public void setBurnData(int pageId, String strUrl, String strMimeType, String strCharset, boolean bIsoha_controller_on) {
        ItemRecord page;
        page = getPageHolder(pageId);
        if (page == null) return;
        String oldUrl = page.url;
        String sn = page.checksum;
        page.url = strUrl;
        page.mimeType = strMimeType;
        page.extra = strCharset;
        AppLog.log("OhaCtrl.setBurnData _bIsoha_controller_on="+bIsoha_controller_on);
        if (bIsoha_controller_on || (!SettingsStore.isMiniApp(strUrl))){
            page.enabled = true;
        } else {
            page.enabled = bIsoha_controller_on;
        }
        page.title = "";
        SavePageTable();
        ohaApi.updateDeviceUrl(sn, oldUrl, strUrl);
    }

    public void setSubtitle(int pageId, String str) {
        ItemRecord page;
        page = getPageHolder(pageId);
        if (page == null) return;
        AppLog.log("OhaCtrl.setSubtitle ="+str);
        page.extra = str;
    }

    public void setTitle(int pageId, String str) {
        ItemRecord page;
        page = getPageHolder(pageId);
        if (page == null) return;
        AppLog.log("OhaCtrl.setTitle ="+str);
        page.note = str;
    }

    public void startBtScan(boolean isStart) {
        ohaApi.setBtScanEnabled(isStart);
    }

    public void  requestBtConnection(String devName, String mac) {
    }

    public boolean runCfgUrlCmd(String cmd) throws Exception{
        if (AppConfig.verboseLogging) {
            Log.i("TENS", "runCfgUrlCmd(" + cmd + ")");
        }
        // "@_" and "@@" escape '_' and '@' inside the parameters
        String strCmd = cmd.substring(6);
        strCmd = strCmd.replaceAll("@_", String.valueOf((char) 3)).replaceAll("@@", String.valueOf((char) 4));
        String[] strSet = strCmd.split("_");
        for (int i=0; i<strSet.length; i++) {
            strSet[i]=strSet[i].replaceAll(String.valueOf((char) 3), "_");
            strSet[i]=strSet[i].replaceAll(String.valueOf((char) 4), "@");
        }
        int setlen = strSet.length;
        if (strCmd.startsWith("version")) {
            SoftwareVersion = null;
            try {
                SoftwareVersion = strSet[1];
                if (strSet.length > 2) {
                    int ver = Integer.parseInt(strSet[2]);
                    OhaApiVersion = ver > 1 ? 1 : ver;
                }else{
                    OhaApiVersion = 0;
                }
            } catch (NumberFormatException e) {
                throw new Exception("OHA API error! illegal parameter is found(" + cmd + ")");
            }
        } else if(strCmd.startsWith("title")){
            SwTitle = "";
            SwSubtitle = "";
            checkUrlParamSize(cmd, setlen, 3);
            if (AppConfig.verboseLogging) {
                Log.i("TENS", "GetTitle Cmd:after checkUrlParamSize");
            }
            SwTitle = URLDecoder.decode(strSet[1], "UTF-8");
            SwSubtitle = URLDecoder.decode(strSet[2], "UTF-8");

        } else if(strCmd.startsWith("model")){
            ModelName = new String[2];
            checkUrlParamSize(cmd, setlen, 3);
            ModelName[0] = URLDecoder.decode(strSet[1], "UTF-8");
            ModelName[1] = URLDecoder.decode(strSet[2], "UTF-8");
        } else {
            return true;
        }
        jsFuncSemaphore.release();
        return true;
    }

    public void setDeviceLock(String id, boolean lock) {
        try {
            int i = 0;
            ParamList param;
            while (i<ohaApi.getDevices().size()) {
                param = (ParamList) ohaApi.getDevices().get(i);
                if(param.command.compareTo(id)==0){
                    param.modified = lock;
                }
                i++;
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    public void setDeviceReady(int pageIndex) throws Exception{

        final Looper curLooper = Looper.myLooper();
        final Looper mainLooper = Looper.getMainLooper();
        if(curLooper == mainLooper){
            throw new Exception("Error in OhaCtrl.setDeviceReady, can't be run at main thread");
        }
        int i=0;
        if(!AppConfig.skipDeviceReady) {
            while (i < ohaApi.getDevices().size()) {
                if(ohaApi.getDevices().size()>i){
                    ParamList param = (ParamList) ohaApi.getDevices().get(i);
                    isDeviceExist(param.command, param.value, param.group);
                    String strDevicePara[] = new String[5];
                    strDevicePara[0] = "D"+String.valueOf(param.maxValue);       //maxValue
                    strDevicePara[1] = "S"+param.command;          //command
                    String tmp = param.value;
                    int pos1 = tmp.lastIndexOf("/");
                    int pos2 = tmp.lastIndexOf("://");
                    // strip a trailing file name from the path
                    if ((pos1<=0) || (pos1<=(pos2+3)) || (tmp.lastIndexOf(".")<pos1)){

                    } else {
                        tmp = tmp.substring(0, tmp.lastIndexOf("/"));
                    }
                    strDevicePara[2] = "S"+tmp.replace("\"","\\\"");        //path / value
                    strDevicePara[3] = "S"+param.unit;              //unit
                    strDevicePara[4] = "S"+param.label;             //label
                    if (AppConfig.forceApiVersion2) strDevicePara[4] = "S2.0";

                    try {
                        if (AppConfig.verboseLogging) {
                            Log.i("TENS", "OhaCtrl: runJavaCmd(OHA_DevReady, " + String.valueOf(param.maxValue) + ") cp1");
                        }
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        ohaWebInterface.onPageResources("OHA_DevReady", strDevicePara);
                        if (AppConfig.verboseLogging) {
                            Log.i("TENS", "OhaCtrl: runJavaCmd(OHA_DevReady, " + String.valueOf(param.maxValue) + ") cp2");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                i++;
            }
        }
    }

    public void setOhaPlugListener(CommandSink ohaPlugListener) {
        this.ohaPlugListener = ohaPlugListener;
    }
}
