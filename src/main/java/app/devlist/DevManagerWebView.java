package app.devlist;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import app.dialog.DeviceStatusChecker;

import com.oha.happydoit.R;
import com.syvimex.OHA.WebCtrl.FragmentOhaWebCtrl;
import com.syvimex.OHA.WebCtrl.OhaWebViewCtrl;
import com.syvimex.OHA.WebCtrl.LoadResultListener;
import com.syvimex.OHA.WebCtrl.CommandHandler;
import com.syvimex.OHA.OhaTaskBase;
import com.syvimex.OHA.log.AppLog;
import com.syvimex.OHA.utility.ArrayUtil;
import com.syvimex.OHA.utility.FileUtil;
import com.syvimex.home.AppConfig;
import com.syvimex.home.Home;
import com.syvimex.home.PageManager;
import com.syvimex.home.SettingsStore;
import com.syvimex.oha_api.API.OhaOptions;
import com.syvimex.oha_api.bluetooth.AppPreferences;
import com.syvimex.usermanual.PictureLoadListener;
import com.syvimex.webctrl.SearchWebPanel;

import java.io.File;
import java.net.URLDecoder;

public class DevManagerWebView {

    Context context = null;
    public boolean attached = false;
    private View rootView;
    private LayoutInflater inflater;
    WebView webView = null;
    ProgressBar progressBar;

    OhaWebViewCtrl webViewCtrl = null;
    int progress = 0;
    public boolean webViewInitDone = false;
    public int defaultPageIndex = 9999;
    public int pageIndex = 9999;
    Handler handler;
    boolean waitedOnce = false;
    boolean resumed = false;
    boolean useDelayedLoad = true;
    boolean pageLoaded = false;
    Runnable loadPageTask = new Runnable() {
        @Override
        public void run() {
            boolean bIsHaveDevConnect= ((Home)context).homeManager.checkRunningDevice(false);
            if (AppConfig.verboseLogging) Log.i("DevManagerWebView", "DevManagerWebView :_LoadWebPage cp1");
            boolean bIsDisplay=((Home)context).getCurrentMainListPage()!=null && resumed ;
            if (AppConfig.verboseLogging) {
                if (((Home)context).getCurrentMainListPage()== null) Log.i("DevManagerWebView", "DevManagerWebView _LoadWebPage:GetCurDisplayMainListPage =null");
                if (AppConfig.verboseLogging) Log.i("DevManagerWebView", "DevManagerWebView _LoadWebPage:mbOnResume ="  +resumed);
            }
            if (AppConfig.verboseLogging) Log.i("DevManagerWebView", "DevManagerWebView _LoadWebPage: cp2.0 mControlWevViewProgress=" +webProgress+";bIsHaveDevConnect="+bIsHaveDevConnect+";bIsDisplay="+bIsDisplay);

            if (!pageLoaded)
            {
                if ((webProgress != 100 && bIsHaveDevConnect || !bIsDisplay ) && !waitedOnce) {
                    //第一次要block 1.5 secs 等網頁反應,若網頁沒有在準備好狀態,就撥放出來.
                    waitedOnce = true;
                    if (AppConfig.verboseLogging) Log.i("DevManagerWebView", "DevManagerWebView _LoadWebPage: cp2.1 mbIsWaitOnce=" +waitedOnce);
                    handler.postDelayed(this,1500);
                    if (AppConfig.verboseLogging) Log.i("DevManagerWebView", "DevManagerWebView _LoadWebPage: cp4 mControlWevViewProgress=" +webProgress);
                } else if (webProgress == 100 && bIsHaveDevConnect ||!bIsHaveDevConnect || bIsDisplay) {
                    if (AppConfig.verboseLogging) Log.i("DevManagerWebView", "DevManagerWebView _LoadWebPage: cp2 mControlWevViewProgress=" +webProgress+";bIsHaveDevConnect="+bIsHaveDevConnect+";bIsDisplay="+bIsDisplay);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (AppConfig.verboseLogging) Log.i("DevManagerWebView", "DevManagerWebView _LoadWebPage: cp2.1 mControlWevViewProgress=" +webProgress);
                                webViewCtrl.runUrlLoadLocal("file:///android_asset/html/DeviceManager/index.html");

                                pageLoaded = true;
                            } catch (Exception e) {
                                e.printStackTrace();
                                pageLoaded = false;
                                handler.postDelayed(loadPageTask,1000);
                            }
                        }
                    }).start();

                    if (AppConfig.verboseLogging) Log.i("DevManagerWebView", "DevManagerWebView _LoadWebPage: cp3");
                }
                else {
                    handler.postDelayed(this,1000);
                    if (AppConfig.verboseLogging) Log.i("DevManagerWebView", "DevManagerWebView _LoadWebPage: cp4 mControlWevViewProgress=" +webProgress);
                }
            }

        }
    };
    PageManager pageData;
    int webProgress = 0;
    boolean pollingEnabled = true;
    boolean otgSupported = true;
    boolean otgConnected = false;
    boolean bleConnected = false;

    DeviceStatusChecker deviceChecker;
    RelativeLayout topLayout = null;
    RelativeLayout subView =null;
    SearchWebPanel subWebCtrl=null;
    PageActions pageActions;

    private NativeBridge bridge;

    public interface NativeBridge {
        void onWebStart(String url);
        void onWebLoaded();
        void sendBytes(int i, byte[] buf);
        String requestData(int i, byte cmd, byte fx, int data);
        String handleCommand(int src, int tgt, String url);
        void onWebFinish(String url);
    }

    public void setNativeBridge(NativeBridge bridge) {
        this.bridge = bridge;
    }

    public DevManagerWebView(Context context, PageManager pager) {
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rootView = inflater.inflate(R.layout.dev_manager_web_view, null);
        handler = new Handler(Looper.getMainLooper());

        pageData = pager;
        if(context==null) {
            Log.e("_context null", "DevManagerWebView:context null");
        }else
        if(AppConfig.verboseLogging) Log.i("_context null", "DevManagerWebView:context null = false");
        if(context==null) {
            Log.e("_context null", "DevManagerWebView:onCreateView _context null");
            SettingsStore.setInitUiFailed(true);
        }
        else
        if(AppConfig.verboseLogging) Log.i("_context null", "DevManagerWebView:onCreateView _context null=false");

        subView=rootView.findViewById(R.id.rRelativeLayoutSubView);
        subView.setVisibility(View.INVISIBLE);
        if(AppConfig.showTopLine) {
            topLayout = rootView.findViewById(R.id.rlLinetop);
            topLayout.setVisibility(View.VISIBLE);
        }
    }

    public void onHide() {

    }

    public void runJavaCmd(String _cmd, String[] _param) throws Exception
    {
        boolean bIsMainThread= (Looper.myLooper() == Looper.getMainLooper())?true:false;
        AppLog.info("DevManagerWebView runJavaCmd _cmd=" + _cmd +";bIsMainThread="+bIsMainThread);

        if ((webView != null ) && (webView.getVisibility() == View.INVISIBLE))
        {
            if(AppConfig.verboseLogging)Log.i(OhaOptions.logTag, "FragmentOhaWebCtrl.runJavaCmd  return View.INVISIBLE:");
            return;
        }

        // the main thread must not block while waiting for the page, so wait on a worker thread
        if (bIsMainThread)
        {
            JavaCmdRunnable mRunble = new JavaCmdRunnable(_cmd, _param) {
                @Override
                public void run() {
                    int nCount=0;
                    AppLog.info("DevManagerWebView runJavaCmd _cmd=" + cmd +";nCount=0;isfinish="+(webViewCtrl!=null && webViewCtrl.isPageFinished())+";mbIsWebViewInitDone="+webViewInitDone+";mProgress"+progress);

                    while ((webViewCtrl==null || !webViewCtrl.isPageFinished() || !webViewInitDone || progress !=100) && (nCount < 1000) )
                    {
                        if (cmd.equals("addPage")==true)
                        {
                            AppLog.warn("DevManagerWebView runJavaCmd break _cmd=" + cmd);
                            return;
                        }
                        try {
                            Thread.sleep(100);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        nCount++;
                    }
                    if (AppConfig.verboseLogging) {
                        if (nCount >= 100)
                            AppLog.warn("DevManagerWebView runJavaCmd _cmd=" + cmd +";nCount="+nCount+
                                    ";isfinish="+(webViewCtrl!=null && webViewCtrl.isPageFinished())+";mbIsWebViewInitDone="+webViewInitDone+";mProgress"+progress);
                        else
                            AppLog.info("DevManagerWebView runJavaCmd _cmd=" + cmd +";nCount="+nCount+
                                    ";isfinish="+webViewCtrl.isPageFinished()+";mbIsWebViewInitDone="+webViewInitDone+";mProgress"+progress);
                    }
                    if (nCount > 0)
                    {
                        try {
                            Thread.sleep(50);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    try {
                        webViewCtrl.runJavaCmd(cmd, args);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            new Thread(mRunble).start();
            return;
        }


        int nCount=0 ;
        AppLog.info("DevManagerWebView runJavaCmd _cmd=" + _cmd +";nCount=0;isfinish="+(webViewCtrl!=null && webViewCtrl.isPageFinished())+";mbIsWebViewInitDone="+webViewInitDone+";mProgress"+progress);
        while ((webViewCtrl==null ||!webViewCtrl.isPageFinished()||!webViewInitDone||!(progress==100)) && (nCount<1000) )
        {
            if (_cmd.equals("addPage")==true)
            {
                AppLog.warn("DevManagerWebView runJavaCmd break _cmd=" + _cmd);
                return;
            }
            try {
                Thread.sleep(100);
            } catch (Exception e) {
                e.printStackTrace();
            }
            nCount++;
        }
        if (AppConfig.verboseLogging)
        {
            if (nCount >=100)
                AppLog.warn("DevManagerWebView runJavaCmd _cmd=" + _cmd +";nCount="+nCount+";isfinish="+
                        webViewCtrl.isPageFinished()+";mbIsWebViewInitDone="+webViewInitDone+";mProgress"+progress);
            else
                AppLog.info("DevManagerWebView runJavaCmd _cmd=" + _cmd +";nCount="+nCount+";isfinish="+
                        webViewCtrl.isPageFinished()+";mbIsWebViewInitDone="+webViewInitDone+";mProgress"+progress);
        }
        if (nCount > 0)
        {
            try {
                Thread.sleep(50);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (webViewCtrl != null)
        {
            webViewCtrl.runJavaCmd(_cmd,_param);
        }
    }

    public void setBleConnected(boolean connected) {
        this.bleConnected = connected;
        updateBleStatus(bleConnected?"OK":"NC");
    }

    public void setPageActions(PageActions actions) {
        this.pageActions = actions;
    }

    public void setOtgSupported(boolean supported) {
        this.otgSupported = supported;
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (otgSupported)
                {
                    if (otgConnected)
                    {
                        updateOtgStatus("OK");
                    }
                    else
                    {
                        if ((AppPreferences.usbOtgStatus == 1) || (AppPreferences.usbOtgStatus == 0))
                        {
                            updateOtgStatus("NC");
                        }
                        else
                        {
                            updateOtgStatus("NA");
                        }
                    }
                }
                else
                {
                    updateOtgStatus("NA");
                }

            }
        }).start();
    }

    public void setOtgConnected(boolean connected) {
        this.otgConnected = connected;
        updateOtgStatus(connected?"OK":(otgSupported)?"NC":"NA");
    }

    public void closeHome(){
        ((Home) context).setServiceEnabled(false);
    }

    public void updateBleStatus(String _status) {
        AppLog.info("DevManagerWebView updateBLE start:  _status="+_status);
        String[] param = new String[1];
        param[0] = "S" + _status; // OK:connected, NC:non-connection
        try {
            this.runJavaCmd("updateBLE", param);
        } catch (Exception e) {
            e.printStackTrace();
        }
        AppLog.info("DevManagerWebView updateBLE end ");
    }

    public void updateOtgStatus(String _status) {
        AppLog.info("DevManagerWebView updateOTG start:  _status="+_status);
        String a[] = new String[1];
        a[0] = "S" + _status; // OK:connected, NC:non-connection, NA:disabled.
        try {
            this.runJavaCmd("updateOTG", a);
        } catch (Exception e) {
            e.printStackTrace();
        }
        AppLog.info("DevManagerWebView updateOTG end ");
    }

    public boolean addPage(String url, String title, String curUrl, String curTitle, String actions, String _imagePath, String devList) {
        AppLog.info("DevManagerWebView AddPage start: is web finish="+(webViewCtrl!=null && webViewCtrl.isPageFinished()));
        if (!webViewInitDone)
            return false;

        if (AppConfig.swapTitleUrl)
        {
            String Tmp=curUrl;
            curUrl=curTitle;
            curTitle=Tmp;
        }
        String[] param = new String[7];
        param[0] = "S" + url;
        param[1] = "S" + title;
        param[2] = "S" + curUrl;
        param[3] = "S" + curTitle;
        param[4] = "S" + actions;
        param[5] = "S" + _imagePath;
        param[6] = "S" + devList;
        try {
            this.runJavaCmd("addPage", param);
        } catch (Exception e) {
            e.printStackTrace();
        }
        AppLog.info("DevManagerWebView AddPage ");
        return true;
    }

    void checkHardware(boolean bIsCheckNativeState) {
        deviceChecker.checkOnline(bIsCheckNativeState);
    }

    public void onWebProgress(int i, int progress) {
        webProgress=progress;
        if (progress ==100)
        {
            if (AppConfig.verboseLogging) Log.i("user manaul", "HomePageWebView.initHomeWebUrl CtrlWebViewProgressChanged cp1");
        }
    }

    public void devicePlugOut() {

        try {
            this.runJavaCmd("plugOut", new String[0]);
        } catch (Exception e) {
            e.printStackTrace();
        }

        AppLog.info("DevManagerWebView DevPlugOut ");
    }

    public void devicePlugIn(int _nPageIndex, String _strSerialId) {

        AppLog.info("DevManagerWebView DevPlugin _nPageIndex=" + _nPageIndex +";_strSerialId="+_strSerialId);
        String[] param = new String[2];
        param[0] = "D" + _nPageIndex;
        param[1] = "S" + _strSerialId;
        try {
            this.runJavaCmd("plugIn", param);
        } catch (Exception e) {
            e.printStackTrace();
        }
        AppLog.info("DevManagerWebView DevPlugin _nPageIndex=" + _nPageIndex +";_strSerialId="+_strSerialId);
    }

    public String getMapData() {
        String strMapdata;
        int nPages = pageData.allPages.size();
        boolean is_dup=false;
        String[] pArray;

        if(AppConfig.verboseLogging) Log.i(getLogTag(),"DevManagerWebView ohadm://getMapdata start ");
        strMapdata = SettingsStore.devManagerMapData;
        if(AppConfig.verboseLogging) Log.i(getLogTag(), "DevManagerWebView ohadm://getMapdata org strMapdata =" + strMapdata);
        if (AppConfig.testMode)
            strMapdata="";//測試用
        //確認資料無重給
        pArray=strMapdata.split(":");

        if(pArray.length>0){
            is_dup= ArrayUtil.hasDuplicates(context,pArray);
            if(is_dup) {
                strMapdata = resetMapData(false);
            }
        }

        //如果沒有存入資料,則產生記錄
        if (    strMapdata.length() == 0 ||
                pArray.length != nPages) {
            if(AppConfig.verboseLogging) Log.e(getLogTag(), "DevManagerWebView ohadm://getMapdata reset pArray.length ="+pArray.length+";Page Size="+nPages);
            strMapdata = resetMapData(false);
        }

        if(AppConfig.verboseLogging) Log.i(getLogTag(), "DevManagerWebView ohadm://getMapdata return =" + strMapdata);

        return strMapdata;
    }


    String getSnapshotPath(int _nID) {
        String path = "OhaPage_" + _nID + File.separator + "snap";
        path = FileUtil.getFolderFilesPath(this.context, path);
        return path;
    }

    public void refreshList() {//此函數需要把DeviceManager的網頁REDRAW,static 圖示,列目,網頁要重抓
        AppLog.info("DevManagerWebView RefreshList");
        if (webViewInitDone==false  || webView==null|| handler == null )
        {
            return;
        }
        webViewInitDone=false;
        AppLog.info("DevManagerWebView RefreshList start post mbIsWebViewInitDone=" +webViewInitDone);
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    webViewInitDone=false;
                    AppLog.info("DevManagerWebView RefreshList post done mbIsWebViewInitDone=" +webViewInitDone);
                    Home a_context=(Home)context;

                    pageData=a_context.homeManager;
                    webViewCtrl.ResetPageFinished();
                    AppLog.info("DevManagerWebView RefreshList reload start mbIsWebViewInitDone=" +webViewInitDone);
                    webView.reload();
                    AppLog.info("DevManagerWebView RefreshList  reload done mbIsWebViewInitDone=" +webViewInitDone);
                    setOtgConnected(otgConnected);
                    setBleConnected(bleConnected);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public String resetMapData(boolean isAddNew) {
        String strMapdata = "";

        pageData= ((Home) context).homeManager;

        int nPages= pageData.allPages.size();

        if(AppConfig.verboseLogging) Log.i(getLogTag(), "DevManagerWebView : ResetMapData" +" size="+nPages + ";bIsAddNew="+isAddNew);

        if (isAddNew && nPages>0)//增頁
        {
            nPages-=1;
            strMapdata =nPages+":";//第一個0這時要填這個頁

            for (int n=0;n< nPages; n++){
                strMapdata+=n;//第n個頁
                int nNextPage=(n+1);
                if (nNextPage<nPages)
                    strMapdata += ":";//插入
            }

        }else
        {
            for (int n=0;n< nPages; n++){
                strMapdata+=n;//第n個頁
                int nNextPage=(n+1);
                if (nNextPage<nPages)
                    strMapdata += ":";
            }
        }

        if(AppConfig.verboseLogging) Log.i(getLogTag(), "DevManagerWebView : ResetMapData=" + strMapdata);

        SettingsStore.setDevManagerMapData(strMapdata);
        pageActions.updateMapData(strMapdata);
        return strMapdata;
    }

    public void applyPolling(boolean enable) {
        if (!pollingEnabled)
            return;

        if (AppConfig.verboseLogging) Log.d("", enable? "polling switch : SetPollingEnable = on ":"polling switch : SetPollingEnable = off");
        pollingController.onResult(enable,pageIndex);
    }

    public void setPollingEnabled(boolean enable) {
        if (AppConfig.verboseLogging) Log.d("", enable? "polling switch : SetPollingEnable = on ":"polling switch : SetPollingEnable = off");
        pollingEnabled = enable;
        pollingController.onResult(enable,pageIndex);
    }

    public void setUsageStatus(int _availdevCount, int _devUsageCount) {

        AppLog.info("DevManagerWebView SetUseageStatus _availdevCount=" + _availdevCount+";_devUsageCount="+_devUsageCount);

        String[] param = new String[3];
        param[0] = "S" + Build.MODEL;
        param[1] = "D" + _availdevCount;//驅動
        param[2] = "D" + _devUsageCount;//使用
        try {
            this.runJavaCmd("phoneInfo", param);
        } catch (Exception e) {
            e.printStackTrace();
        }
        AppLog.info("DevManagerWebView SetUseageStatus ");
    }

    void shareText(String strText) {

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.IearTitle) + context.getString(R.string.Share));
        intent.putExtra(Intent.EXTRA_TEXT, strText);
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.ShareMsg)));
    }

    void showGuestbook(String strUrl) {

        handler.post(new OhaTaskBase(strUrl) {
            @Override
            public void run() {
                if (subWebCtrl == null)
                    initSubWebCtrl();

                String url=firstText;
                subView.removeAllViews();
                subView.setVisibility(View.VISIBLE);
                subView.bringToFront();
                subWebCtrl.show6(subView,url, "");
                RelativeLayout.LayoutParams lp =(RelativeLayout.LayoutParams)subView.getLayoutParams();
                int top = webView.getHeight() / 10;
                int left=webView.getWidth() / 10;
                int bottom = top;
                int right =left;
                subView.setPadding(left,top,right,bottom);

            }
        });

    }

    public void attachTo(ViewGroup container) {
        this.attached = true;
        container.addView(this.rootView);
        initViews();
    }

    ///////// refresh 1 one item off page list.
    public void updatePage(int _nPageIndex, String _nType, String _strImagePath,
                           String _strTitle, String _strUrl, String _strParam,
                           String _strString, String _strDevList, int _nID) {
        String strPath = getSnapshotPath(_nID);
        if (strPath != null) //bitmap
            _strString = strPath;

        AppLog.info("DevManagerWebView UpdatePage _nPageIndex=" + _nPageIndex+";"+_strTitle+";"+_strUrl);
        String[] param = new String[8];

        if (AppConfig.swapTitleUrl)
        {
            String Tmp=_strUrl;
            _strUrl=_strTitle;
            _strTitle=Tmp;
        }
        param[0] = "D" + _nPageIndex;
        param[1] = "S" + _nType;
        param[2] = "S" + _strImagePath;
        param[3] = "S" + _strTitle;
        param[4] = "S" + _strUrl;
        param[5] = "S" + _strParam;
        param[6] = "S" + _strString;
        param[7] = "S" + _strDevList;
        try {
            this.runJavaCmd("updatePage", param);
        } catch (Exception e) {
            e.printStackTrace();
        }

        AppLog.info("DevManagerWebView UpdatePage _nPageIndex=" + _nPageIndex);
    }

    public String onWebClick(boolean bIsFromCtrlService, int nPageIndex, String nPositionX, String nPositionY, String _strUrl  ) {

        if(AppConfig.verboseLogging) Log.i(OhaOptions.logTag, nPageIndex
                +(bIsFromCtrlService?"DevManagerWebView.onWebClick bg:":"DevManagerWebView.onWebClick normal:") +_strUrl);

        if(_strUrl.startsWith("oha://qrcode")){
            ((Home) context ).startQrScan(-2);
        }
        else
        if(_strUrl.startsWith("oha://showToast_")){
            String[] pArray=_strUrl.split("_");

            if (pArray.length >=2) {
                try {
                    String strMsg = URLDecoder.decode(pArray[1], "utf-8");
                    OhaTaskBase task = new OhaTaskBase(strMsg) {
                          @Override
                          public void run() {
                              String strMsg = firstText;
                              Toast.makeText(context, strMsg, Toast.LENGTH_SHORT).show();
                          }
                      };

                      handler.post(task);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        else
        if(_strUrl.startsWith("oha://orientation_")){
            // passed on to the bridge
        }
        else
        if (_strUrl.indexOf("oha://cookie")==0)
        {
            String strResult = _strUrl;
            strResult=strResult.replace("_","_@");
            String[] pArray=strResult.split("_");
            for(int n=0;n<pArray.length; n++){
                strResult=pArray[n];
                pArray[n]=strResult.substring(1,strResult.length());
                if(AppConfig.verboseLogging) Log.i(getLogTag(), "oha_cookie :cookie sub string " +n+":"+pArray[n]);
            }
            if(AppConfig.verboseLogging) Log.i(getLogTag(),_strUrl+" : begin");

            if(pArray.length == 4)
            {

                //ex url:oha://cookie_write_cookieKey_value
                if(pArray[1].indexOf("write") ==0) {
                    if(SettingsStore.addSubDevCookie(bIsFromCtrlService,pageIndex,pArray[2],pArray[3],null,null)){
                        if(AppConfig.verboseLogging) Log.i(getLogTag(),"oha_cookie :("+pageIndex+")"+_strUrl+" : ok");
                    }
                    else {
                        if(AppConfig.verboseLogging) Log.i(getLogTag(),"oha_cookie :("+pageIndex+")"+_strUrl+" : fail");
                    }
                }
                else
                //ex url:oha://cookie_read_cookieKey_defaultvalue
                if (pArray[1].indexOf("read") == 0)
                {
                    strResult=SettingsStore.getSubDevCookie(bIsFromCtrlService,pageIndex,pArray[2],null,null);
                    if(AppConfig.verboseLogging) Log.i(getLogTag(),"oha_cookie :("+pageIndex+")"+_strUrl+" : "+strResult);

                    if(strResult.indexOf("null")>=0)
                    {
                        if(AppConfig.verboseLogging) Log.i(getLogTag(),"oha_cookie :null("+pageIndex+")"+_strUrl+" : "+strResult);
                        return (strResult=pArray[3]);
                    }
                    return strResult;
                }

            }

            //remove key
            if(pArray.length == 3)
            {
                //ex url:oha://cookie_remove_cookieKey
                if (pArray[1].indexOf("remove") ==0)
                {
                    SettingsStore.removeCookie(bIsFromCtrlService,pageIndex,pArray[2]);
                }

            }


            if(pArray.length == 2)
            {
                //ex url:oha://cookie_removeAll
                if (pArray[1].indexOf("removeAll") ==0)
                {
                    SettingsStore.clearCookieList(bIsFromCtrlService,pageIndex);
                }

            }

            return null;
        }
        else
        if (_strUrl.indexOf("oha://ohaUI") ==0 && bIsFromCtrlService==true)
        {
            // passed on to the bridge
        }
        //polling 開關
        else
        if (_strUrl.indexOf("oha://polling_") ==0)
        {
            if (AppConfig.verboseLogging) Log.i("", "polling switch : " + _strUrl);
            String[] pArray=_strUrl.split("_");
            if (pArray.length!=2)
                return null;
            else
            if ((pArray[1]).compareToIgnoreCase("on") ==0)
            {
                if (AppConfig.verboseLogging) Log.i("", "polling switch : on");
                setPollingEnabled(true);
            }
            else {
                setPollingEnabled(false);
                if (AppConfig.verboseLogging) Log.i("", "polling switch : off" );
            }
        }
        else
        if (_strUrl.indexOf("oha://alpha_") == 0) {
            if(bIsFromCtrlService==false){
                if(AppConfig.verboseLogging) Log.i(getLogTag(), "DevManageWebView oha://alpha_"+_strUrl);
                return  null;
            }
        }
        else
        if (_strUrl.indexOf("ohadm://getPagedata") ==0)
        {
            String strMapdata ="";
            int nPages = pageData.allPages.size();

            if(AppConfig.verboseLogging) Log.i(getLogTag(),"DevManagerWebView ohadm://getPagedata start ");
            for (int n=0;n< nPages; n++){

                pageData.allPages.get(n).isNew=true;
                String firstStringSnapPath = pageData.allPages.get(n).iconPath;
                String strPath = getSnapshotPath(pageData.allPages.get(n).ohaPageIndex);
                if (strPath != null)
                    firstStringSnapPath = strPath;

                String strPage = pageData.allPages.get(n).modelName+String.valueOf('\r')+
                                 pageData.allPages.get(n).strSoftwareUrl+String.valueOf('\r')+
                                 pageData.allPages.get(n).title+String.valueOf('\r')+
                                 pageData.allPages.get(n).subtitle+String.valueOf('\r')+
                                 pageData.allPages.get(n).pageVersion+String.valueOf('\r')+
                                 firstStringSnapPath+String.valueOf('\r')+
                                 pageData.allPages.get(n).createdAt;
                strMapdata=strMapdata+strPage;

                //下一頁
                int nNextPage=(n+1);
                if (nNextPage<nPages)
                {
                    strMapdata=strMapdata+String.valueOf('\u0003');//插入
                }
            }
            if(AppConfig.verboseLogging) Log.i(getLogTag(), "DevManagerWebView ohadm://getPagedata return =" + strMapdata);
            return  strMapdata;
        }
        else
        if (_strUrl.indexOf("ohadm://getMapdata") ==0)
        {
            String strMapdata = getMapData();
            webViewInitDone=true;
            AppLog.info("DevManagerWebView mbIsWebViewInitDone=" + webViewInitDone);
            return  strMapdata;
        }
        else
        if (_strUrl.indexOf("ohadm://updateMap") ==0)
        {
            String strUpdateData="";

            if (AppConfig.testMode)
                return  null;

            //web沒有載入好不刷新清單
            if(webViewCtrl.isPageFinished()==false)
            {
                if(AppConfig.verboseLogging) Log.e(getLogTag(),"DevManagerWebView.RefreshList ohadm://updateMap _WebViewController.isPageFinished() = false "+_strUrl);
                refreshList();
                return  null;
            }

            if(AppConfig.verboseLogging) Log.i(getLogTag(),"DevManagerWebView ohadm://updateMap start "+_strUrl+";is finish ="+webViewCtrl.isPageFinished());
            String[] pArray=_strUrl.split("_");
            if(pArray.length>=1){
                if(pArray.length!=1)
                    strUpdateData = pArray[1];
                int nPageSize=pageData.allPages.size();
                int nUpdateMapDataSize=strUpdateData.split(":").length;

                //web刷新出的頁與Native的頁不相等時,要回到Native給的頁面
                if ((nPageSize != nUpdateMapDataSize) &&nPageSize!=0){
                    if(AppConfig.verboseLogging) Log.e(getLogTag(),"DevManagerWebView.RefreshList ohadm://updateMap _WebViewController data length fail Page Size = "+nPageSize+";UpdateMapDataSize = "+nUpdateMapDataSize);
                    //刷新網頁
                    refreshList();
                    return null;
                }
                if (SettingsStore.devManagerMapData.equals(strUpdateData)==false){
                    if(AppConfig.verboseLogging) Log.e(getLogTag(),"DevManagerWebView ohadm://updateMap is same ="+strUpdateData);
                }

                SettingsStore.setDevManagerMapData(strUpdateData);
                pageActions.updateMapData(strUpdateData);
                if(AppConfig.verboseLogging) Log.i(getLogTag(),"DevManagerWebView ohadm://updateMap return ="+strUpdateData);
                return strUpdateData;
            }
            else{
                if(AppConfig.verboseLogging) Log.e(getLogTag(),"DevManagerWebView ohadm://updateMap return length= "+pArray.length);
                return null;
            }
        }
        else
        if (_strUrl.indexOf("ohadm://delete") ==0)
        {
            if(AppConfig.verboseLogging) Log.i(getLogTag(), "DevManagerWebView : " + _strUrl);

            String[] pArray=_strUrl.split("_");
            if(pArray.length==2){
                int nIndex=Integer.parseInt((pArray[1]).replaceAll("[\\D]", ""));
                pageActions.deletePage(nIndex);
                return "OK";
            }
            else
                return  null;
        }
        else
        if (_strUrl.indexOf("ohadm://jumpTo_") ==0)
        {
            if(AppConfig.verboseLogging) Log.i(getLogTag(),"DevManagerWebView : " + _strUrl);

            String[] pArray=_strUrl.split("_");
            if(pArray.length==2){
                int nIndex=Integer.parseInt((pArray[1]).replaceAll("[\\D]", ""));
                if (nIndex<0)
                    return  null;
                pageActions.jumpToPage(nIndex);
                return "OK";
            }
            else
                return  null;
        }
        else
        if (_strUrl.indexOf("ohadm://updateTitle_") ==0)
        {
            if(AppConfig.verboseLogging) Log.i(getLogTag(), "DevManagerWebView : " + _strUrl);

            String[] pArray=_strUrl.split("_", 2);
            if(pArray.length==2){
                pArray=pArray[1].split(String.valueOf('\u0003'), -1);
                if (pArray.length < 3)
                    return  null;
                int nIndex=Integer.parseInt((pArray[0]).replaceAll("[\\D]", ""));
                if(AppConfig.verboseLogging) Log.i(getLogTag(), "DevManagerWebView.onModifyTitle nIndex= " + nIndex);
                pageActions.updatePageTitle(nIndex, pArray[1], pArray[2]);
                return "OK";
            }
            else
                return  null;
        }
        else
        if (_strUrl.indexOf("ohadm://homePage") ==0)
        {
            if(AppConfig.verboseLogging) Log.i(getLogTag(),"DevManagerWebView : " + _strUrl);

            pageActions.jumpToPage(-1);
            return "OK";
        }
        else
        if (_strUrl.indexOf("ohadm://curPage") ==0)
        {
            if(AppConfig.verboseLogging) Log.i(getLogTag(),"DevManagerWebView : " + _strUrl);
            pageActions.jumpToPage(-2);
            return "OK";
        }
        else
        if (_strUrl.indexOf("ohadm://updateUrl") ==0)
        {

            if(AppConfig.verboseLogging) Log.i(getLogTag(),"DevManagerWebView : " + _strUrl);
            String[] pArray=_strUrl.split("_");
            if(pArray.length==2){
                int nIndex=Integer.parseInt((pArray[1]));
                pageActions.updatePageUrl(nIndex);
                return "OK";
            }
            return  null;
        }
        else if (_strUrl.indexOf("ohadm://checkHW") ==0)
        {
            if(AppConfig.verboseLogging) Log.i(getLogTag(),"DevManagerWebView : " + _strUrl);
            AppLog.info("DevManagerWebView.CheckDevUsageStatus before cp1"  );
            checkHardware(true);
            return "OK";
        }
        else if (_strUrl.indexOf("ohadm://infoOTG") ==0)
        {
            if(AppConfig.verboseLogging) Log.i(getLogTag(),"DevManagerWebView : " + _strUrl);
            pageActions.showInfoOtg();
            return "OK";
        }
        else if (_strUrl.indexOf("ohadm://infoBLE") ==0)
        {
            if(AppConfig.verboseLogging) Log.i(getLogTag(),"DevManagerWebView : " + _strUrl);
            pageActions.showInfoBle();
            return "OK";
        }
        else
        if (_strUrl.indexOf("ohadm://guestbook_") ==0){
            if(AppConfig.verboseLogging) Log.i(getLogTag(),"DevManagerWebView : " + _strUrl);
            String[] pArray=_strUrl.split("_", 2);
            if(pArray.length!=2)
                return  null;

            String strResult = pArray[1];
            try {
                strResult = URLDecoder.decode(pArray[1], "utf-8");
                if(AppConfig.verboseLogging) Log.i(getLogTag(),"DevManagerWebView : " +"decode"+ strResult);
            } catch (Exception e) {
                e.printStackTrace();
            }

            showGuestbook(strResult);
            return "OK";

        }
        else if (_strUrl.indexOf("ohadm://share_") ==0)
        {
            if(AppConfig.verboseLogging) Log.i(getLogTag(),"DevManagerWebView : " + _strUrl);
            String[] pArray=_strUrl.split("_", 2);
            if(pArray.length!=2)
                return  null;

            String strResult = pArray[1];
            try {
                strResult = URLDecoder.decode(pArray[1], "utf-8");
                if(AppConfig.verboseLogging) Log.i(getLogTag(),"DevManagerWebView : " +"decode"+ strResult);
            } catch (Exception e) {
                e.printStackTrace();
            }

            shareText(strResult);
            return "OK";

        }
        return bridge.handleCommand(nPageIndex, pageIndex, _strUrl);
    }

    String getLogTag(){
        return "DevManagerWebView";
    }

    void initWebView() {

        webView = (WebView)rootView.findViewById(R.id.dev_webView);
        webView.setBackgroundColor(Color.WHITE);
        webView.bringToFront();

        progressBar = (ProgressBar) rootView.findViewById(R.id.progressbar_Horizontal);


        webViewCtrl = new OhaWebViewCtrl((Context)context, webView, this.rootView, pageIndex);
        if(AppConfig.verboseLogging) Log.i(AppConfig.logTag,"DevManagerWebView.OhaWebViewCtrl()conductor DONE");

        {

            webViewCtrl.setJsInterface(new CommandHandler() {

                @Override
                public void swift() {
                    if(AppConfig.verboseLogging) Log.i(AppConfig.logTag,"DevManagerWebView.onSwift()");
                    jsCallback.swift();
                }

                @Override
                public String runCommand(String input) {
                    return null;
                }

                @Override
                public void writeBytes(int conn, byte[] enc) {
                    bridge.sendBytes(conn, enc);
                }

                @Override
                public String readValue(int conn, byte cmd, byte fx, int data) {
                    return bridge.requestData(conn, cmd, fx, data);
                }

                @Override
                public void sendTest(String hex) {

                }

                @Override
                public void stopPolling() {
                    applyPolling(false);
                }
            });
        }
        if(AppConfig.verboseLogging) Log.i(AppConfig.logTag,"DevManagerWebView.setJsInterface() DONE");

        {
            webViewCtrl.setonWebCtrl(new OhaWebViewCtrl.OnWebControlListener() {
                @Override
                public void onDownloadFail() {
                    if(AppConfig.verboseLogging) Log.e(AppConfig.logTag,"ragmentOhaWebCtrl._DevManagerWebView. onWebDownloadError");
                }

                @Override
                public String onJsCommand(int pageIndex, String strPositionX, String strPositionY, String strUrl) {
                    return onWebClick(false, pageIndex, strPositionX, strPositionY, strUrl);

                }
                @JavascriptInterface
                @Override
                public void onWebFinish(String pageUrl) {
                    if(OhaOptions.verboseLog) Log.i("TENS","DevManagerWebView.OnWebFinish.ApiWebView("+pageUrl+")");
                    bridge.onWebFinish(pageUrl);
                    AppLog.info("DevManagerWebView.CheckDevUsageStatus before cp0"  );
                    //檢查裝置事後條件
                    checkHardware(false);
                }

                @Override
                public void onCancel() {
                    bridge.onWebLoaded();
                }

                @Override
                public void onPageStarted2(String url) {
                    if(AppConfig.verboseLogging) Log.d("webview","DevManagerWebView web onWebStart.ApiWebView:" + url);
                    bridge.onWebStart(url);
                }

                @Override
                public void onError(String url, String message, boolean needMessage) {
                    ((Home)context).relayToManager("A_EX", message, needMessage);
                }

                @Override
                public void onMailto(String msg) {
                    Intent intent;
                    if (msg.indexOf("http://") == 0 || msg.indexOf("https://") == 0)
                    {
                        Uri uri = Uri.parse(msg);
                        intent = new Intent(Intent.ACTION_VIEW, uri);
                    }
                    else
                    if (msg.indexOf("mailto:") == 0)
                    {
                        Uri uri = Uri.parse(msg);
                        intent = new Intent(Intent.ACTION_SENDTO, uri);
                    }
                    else
                        return;
                    context.startActivity(intent);
                }
            });
            if(AppConfig.verboseLogging) Log.i(AppConfig.logTag,"DevManagerWebView.setonWebCtrl() DONE");
        }
        webViewCtrl.setonWebUrlLoading(new OhaWebViewCtrl.OnUrlLoadingListener() {
            @Override
            public void onReceivedError2(WebView view, int errorCode, String description, String failingUrl) {
                if(AppConfig.verboseLogging) Log.e(AppConfig.logTag,"DevManagerWebView. onReceivedError:errorCode("+errorCode+")(description("+description+")failingUrl("+failingUrl+")");
                ((Home)context).relayToManager("A_EX","LoadPage onReceivedError :url ="+failingUrl+";errorCode="+errorCode, true);
            }

        });

        WebSettings settings = webView.getSettings();
        settings.setSavePassword(false);
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setAllowFileAccess(true);
        settings.setPluginState(WebSettings.PluginState.ON);

        // Zoom In/Out
        settings.setSupportZoom(false);
        settings.setDisplayZoomControls(false);
        settings.setBuiltInZoomControls(false);

        settings.setLoadWithOverviewMode(true);
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH); 	//setting the webview priority
        settings.setEnableSmoothTransition(true);

        settings.setDatabaseEnabled(true);
        settings.setDomStorageEnabled(true);

        String cacheDirPath = context.getDir("databases", Context.MODE_PRIVATE).getPath();
        settings.setDatabasePath(cacheDirPath);
        settings.setSaveFormData(true);

        // disable cache
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if(newProgress > 0&&progressBar.getVisibility()!= View.VISIBLE){
                    progressBar.setVisibility(View.VISIBLE);
                }
                progressBar.setProgress(newProgress);
                progressBar.postInvalidate();

                if(newProgress==100){
                    progressBar.setVisibility(View.GONE);
                }
                progress = newProgress;
                if(AppConfig.verboseLogging) Log.d("webview","DevManagerWebView onProgressChanged:" +newProgress);
                ((Home)context).setWebProgress(-1, newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String pageTitle) {
                super.onReceivedTitle(view, pageTitle);

            }
        });

        webView.requestFocus();
        webView.requestFocusFromTouch();

        if (useDelayedLoad) {
            this.handler.postDelayed(loadPageTask,600);
        }
        else{
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        webViewCtrl.runUrlLoadLocal("file:///android_asset/html/DeviceManager/index.html");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }


    void initSubWebCtrl(){
        subWebCtrl=new SearchWebPanel(context);
        subWebCtrl.setWebCallback(new FragmentOhaWebCtrl.PageCallback2() {
            @Override
            public void onTitleChanged(int n, String title, String url) {

            }

            @Override
            public void onSubtitleChanged(int n, String subtitle) {

            }

            @Override
            public void onProgress(int n, int value) {

            }

            @Override
            public void onClose(int n) {

            }

            @Override
            public void onCapture(int n, Bitmap bitmap) {

            }

            @Override
            public void onLoadUrl(String url) {

            }

            @Override
            public String getSetting(int key, int type, String callback) {
                ((Home)context).homeManager.runWebCommand(key, type, callback);
                return null;
            }

            @Override
            public String buildCommand(int action, byte type, byte subtype, int handle) {
                return null;
            }

            @Override
            public void onShowMessage(String message, String url, boolean isDialog) {

            }

            @Override
            public void onReload() {

            }

            @Override
            public void onWebFinish(String s) {

            }

            @Override
            public void onSaveData(int key, byte[] data) {

            }

        });

        subWebCtrl.setManualCallback(new PictureLoadListener() {
            @Override
            public void onPictureReady(String number,String url,Bitmap bitmap){
            }
        });
        subWebCtrl.setJsHandler(new CommandHandler() {

            @Override
            public void swift() {
                jsCallback.swift();
            }

            @Override
            public String runCommand(String input) {
                return  null;
            }

            @Override
            public void writeBytes(int conn, byte[] enc) {

            }

            @Override
            public String readValue(int conn, byte cmd, byte fx, int data) {
                return null;
            }

            @Override
            public void sendTest(String hex) {

            }

            @Override
            public void stopPolling() {

            }
        });

        subWebCtrl.setCloseListener(new SearchWebPanel.CloseListener() {
            @Override
            public void onClose() {
                subView.setVisibility(View.INVISIBLE);
            }
        });
    }

    protected void initViews() {
        initWebView();

        deviceChecker = new DeviceStatusChecker(context);
        deviceChecker.setListener(new DeviceStatusChecker.CountListener() {
            @Override
            public void onCounts(int availCount, int usageCount) {
                if(AppConfig.verboseLogging) Log.i(AppConfig.logTag,"DevManagerWebView.setonCheckOnLineData()=("+availCount+","+usageCount+")");
                if (availCount != -1 && usageCount != -1)
                    setUsageStatus(availCount, usageCount);
            }
        });
    }

    public boolean goBack() {
        WebView view = webView;
        if (view != null && view.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    public void onPause() {
        if (AppConfig.verboseLogging) Log.i(getLogTag(), "DevManagerListView.onPause ");
        resumed = false;
    }

    public void onResume() {
        if (context == null) {
            if (AppConfig.verboseLogging) Log.e("_context null", "_context null (fraDevManager)onResume");
            return;
        }
        resumed = true;
        if (AppConfig.verboseLogging) Log.i(getLogTag(), "fraDevManager.onResume ");
        if (webView == null) {
            if (AppConfig.verboseLogging) Log.i(getLogTag(), "fraDevManager.onResume: initview ");
            initViews();
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                Home home = (Home) context;
                int requestedOrientation = home.getRequestedOrientation();
                int orientation = home.displayMode;
                if (requestedOrientation != orientation) {
                    ((Home) context).setRequestedOrientation(orientation);
                    if (home.fragmentAdapter != null) {
                        AppLog.info("fraDevManager.notifyDataSetChanged()");
                        ((Home) context).relayToManager("A_EVEN", "fraDevManager.notifyDataSetChanged()", true);
                        home.fragmentAdapter.notifyDataSetChanged();
                    }
                }
            }
        });
    }

    private LoadResultListener pollingController = new LoadResultListener() {
        @Override
        public void onResult(boolean enable, int pageIndex) { }
    };

    private CommandHandler jsCallback = new CommandHandler() {

        @Override
        public String runCommand(String input) {
            return null;
        }

        @Override
        public void swift() { }

        @Override
        public void writeBytes(int conn, byte[] enc) { }

        @Override
        public String readValue(int conn, byte cmd, byte fx, int data) {
            return null;
        }

        @Override
        public void sendTest(String hex) { }

        @Override
        public void stopPolling() {

        }
    };


    public interface PageActions {
        void jumpToPage(int pageIndex);
        void updatePageTitle(int pageIndex,String title,String url);
        void showInfoOtg();
        void showInfoBle();
        void deletePage(int pageIndex);
        void updatePageUrl(int pageIndex);

        void updateMapData(String mapData);
    }

    private abstract class JavaCmdRunnable implements Runnable
    {
        protected String cmd=null;
        protected String[] args=null;
        public JavaCmdRunnable(String a_cmd,String[] a_args)
        {
            cmd=a_cmd;
            args=a_args;
        }
    }
}
