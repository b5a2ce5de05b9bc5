package com.syvimex.OHA;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.oha.happydoit.R;
import com.syvimex.OHA.WebCtrl.OhaConfig;
import com.syvimex.OHA.WebCtrl.PageLoader;
import com.syvimex.OHA.WebCtrl.WebCallback;
import com.syvimex.OHA.log.AppLog;
import com.syvimex.home.AppConfig;
import com.syvimex.home.PageManager;
import com.syvimex.home.SettingsStore;
import com.syvimex.oha_api.API.ItemRecord;
import com.syvimex.oha_api.API.OhaOptions;
import java.util.ArrayList;

public class OhaCtrl{
	public static int OhaApiVersion = 1;
	private Handler _h;
	private ArrayList<ItemRecord> pageList;
	private SharedPreferences pref;
	private SharedPreferences.Editor pref_edit;
	private View progContentView;
	private View rootView;
	private String curApiVer;
	private int curPlugInDevId;
	Object UpdateObject;
	private OhaCallback ohaLoadIntf;
	private LayoutInflater _inflater;
	private PageLoader ohaLoadPageBg;
	private VersionManager verMgr;
	private Context context;

	protected void initView()
	{
		// This resets the shared static to 1 for every instance.
		OhaApiVersion = 1;
		rootView = ((Activity)context).getWindow().getDecorView().findViewById(android.R.id.content);
		progContentView = _inflater.inflate(R.layout.web_progress_dialog, null);
		// The handler is bound to the main looper, so posted toasts run on the UI thread.
		_h = new Handler(Looper.getMainLooper());
		pref = context.getSharedPreferences("OHAPrefName", Context.MODE_PRIVATE);
		this.pref_edit = pref.edit();
		this._inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		initConfigWebView();

		ohaLoadPageBg = new PageLoader(this.context);
		ohaLoadPageBg.setCallback(new WebCallback() {
			@Override
			public void onResult(int downloadId, String newVer) throws Exception {
				DownloadIconNew(downloadId,newVer,true);
			}

			@Override
			public void onCallback(String newVer, ItemRecord _holder) {

				try {
					// This inner try keeps a failure in createUi from skipping the page update and
					// the notify below.
					try {
						AppLog.info("OhaCtrl downloadOK()" + " Version=" + _holder.title + ";ConfigUrl" + _holder.path);
						verMgr.createUi(_holder);
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
						AppLog.error("OhaCtrl downloadOK() Exception:"+ex.toString());
					}
					AppLog.info("OhaCtrl downloadOK() cp0 pageList.size()=" + pageList.size());
					for (int i = 0; i < pageList.size(); i++) {
						AppLog.info("OhaCtrl downloadOK()  pageList.i=" + i + "pageList.get(i).PageId=" + pageList.get(i).index);
						AppLog.info("OhaCtrl downloadOK()  pageList.i=" + i + "_holder.PageId=" + _holder.index);
						// Pages are matched by index. Only the first match is updated, then the
						// loop breaks.
						if (pageList.get(i).index == _holder.index) {
							AppLog.info("OhaCtrl downloadOK() before NotifyUpdate");
							RecordDevInfo(curPlugInDevId,"A_EVEN", "ohactrl.downLoadOK=" + _holder.checksum+","+ _holder.url+","+ _holder.path + ",_newVer" + newVer,true);
							String strConfigUrl = _holder.path;
							// With the url cache flag set, the config url is rebuilt from the url
							// and checksum instead of using the stored path.
							if(SettingsStore.getUrlCacheSaveFlag(_holder.url)) {
								strConfigUrl = OhaConfig.getConfigHtmlUrl(_holder.url, _holder.checksum, false);
								AppLog.info("OhaCtrl downloadOK() strConfigUrl = "+strConfigUrl);
							}
							ohaLoadIntf.onConfigure(_holder.checksum,_holder.version,_holder.url,strConfigUrl,pageList.get(i).title,newVer,_holder.note,_holder.extra);
							// curApiVer only moves to the new version when the API version is not
							// locked, the model name has the "&" prefix, and the matched page is
							// enabled.
							if(!AppConfig.lockApiVersion && _holder.checksum.startsWith("&") && pageList.get(i).enabled) {
								AppLog.info("OhaCtrl.downLoadOK curApiVer="+curApiVer+";new = "+newVer);
								curApiVer=newVer;
							}
							break;
						}
					}
					try {
						// Both the success path here and onClose notify this monitor, so a thread
						// waiting on UpdateObject is released whether the download succeeds or
						// fails. notify() needs the monitor held, or it throws
						// IllegalMonitorStateException.
						synchronized (UpdateObject) {
							UpdateObject.notify();
						}
						AppLog.info("OhaCtrl.downLoadOK done");
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
						AppLog.error("OhaCtrl.downLoadOK Exception:"+ex.toString());
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

			@Override
			public void onClose() {
				try {
					AppLog.info("OhaCtrl.downLoadFail waiting");
					synchronized (UpdateObject) {
						UpdateObject.notify();
					}
					AppLog.info("OhaCtrl.downLoadFail done");
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
					AppLog.error("OhaCtrl.downLoadFail Exception:"+ex.toString());
				}
			}
		});
		initOhaApi();

	}
	public boolean isPageUpdateAlert()
	{
		// This defaults to false when the key was never stored.
		return pref.getBoolean("OHASwUpdate", false);
	}

	public int isDeviceExist(int _PageId)
	{
		for (int i = 0; i < this.pageList.size(); i++) {
			ItemRecord _holder = this.pageList.get(i);
			// In host, single-page, first-page-only mode the first entry always matches, so the
			// result is 0. An empty list still returns -1.
			if(AppConfig.hostPageMode&&AppConfig.singlePageMode&&AppConfig.firstPageOnly)
				return i;
			String strHolderModelName = _holder.checksum;
			String strHolderSoftUrl = _holder.url;
			String _strConfigUrl= _holder.path;

			if(OhaOptions.logEnabled)
				Log.i(OhaOptions.logTag, "isDeviceExist pageList = strHolderModelName" + strHolderModelName + ";strHolderSoftUrl" + strHolderSoftUrl + ";_strConfigUrl"+_strConfigUrl);
			if(_PageId == _holder.index)
			{
				return i;
			}
		}
		if(OhaOptions.logEnabled)
			Log.i(OhaOptions.logTag, "isDeviceExist = not found:_PageId="+_PageId);

		// -1 means no page has this index.
		return -1;
	}
	/**
	 * An exact checksum and url match comes first. Otherwise the url is retried with
	 * "default.html" appended, e.g. "pages/app" or "pages/app/" both become
	 * "pages/app/default.html".
	 */
	public int isDeviceExist(String _modelName,String _softUrl) {
		for (int i = 0; i < this.pageList.size(); i++) {
			ItemRecord _holder = this.pageList.get(i);
			if (_holder.checksum.compareTo(_modelName) == 0) {
				if (_holder.url.compareTo(_softUrl) == 0) {
					return i;
				}
			}
			// Urls that already contain "default.html" get no second try.
			if (_softUrl.indexOf("default.html") == -1) {
				String strDefaultUrl;
				if (_softUrl.endsWith("/"))
					strDefaultUrl = _softUrl + "default.html";
				else
					strDefaultUrl = _softUrl + "/default.html";
				if (_holder.checksum.compareTo(_modelName) == 0) {
					if (_holder.url.compareTo(strDefaultUrl) == 0) {
						return i;
					}
				}
			}
		}
		return -1;
	}
	/**
	 * This runs in two passes. A strict match anywhere in the list wins over a loose match, even
	 * when the loose match comes earlier in the list.
	 */
	public int isDeviceExist(String _modelName,String _softUrl,String _configUrl) {
		for (int i = 0; i < this.pageList.size(); i++) {
			ItemRecord _holder = this.pageList.get(i);
			if(AppConfig.hostPageMode&&AppConfig.singlePageMode&&AppConfig.firstPageOnly)
				return i;
			String strHolderModelName = _holder.checksum;
			String strHolderSoftUrl = _holder.url;
			String _strConfigUrl= _holder.path;

			if(OhaOptions.logEnabled)
				Log.i(OhaOptions.logTag, "isDeviceExist pageList = strHolderModelName= " + strHolderModelName + ";strHolderSoftUrl= " + strHolderSoftUrl + ";_strConfigUrl"+_configUrl);
			if(PageManager.matchesPageStrict(strHolderSoftUrl,_strConfigUrl,strHolderModelName,_softUrl,_configUrl,_modelName,false))
			{
				return i;
			}
		}
		if(OhaOptions.logEnabled)
			Log.i(OhaOptions.logTag, "isDeviceExist = not found:" + String.format("%s,%s,%s", _modelName,_softUrl,_configUrl));

		for (int i = 0; i < this.pageList.size(); i++) {
			ItemRecord _holder = this.pageList.get(i);
			if(AppConfig.hostPageMode&&AppConfig.singlePageMode&&AppConfig.firstPageOnly)
				return i;
			String strHolderModelName = _holder.checksum;
			String strHolderSoftUrl = _holder.url;
			String _strConfigUrl= _holder.path;

			if(OhaOptions.logEnabled)
				Log.i(OhaOptions.logTag, "isDeviceExist pageList = strHolderModelName" + strHolderModelName + ";strHolderSoftUrl" + strHolderSoftUrl + ";_strConfigUrl"+_configUrl);
			if(PageManager.matchesPage(strHolderSoftUrl,_strConfigUrl,strHolderModelName,_softUrl,_configUrl,_modelName))
			{
				return i;
			}
		}
		if(OhaOptions.logEnabled)
			Log.i(OhaOptions.logTag, "isDeviceExist = not found:" + String.format("%s,%s,%s", _modelName,_softUrl,_configUrl));

		return -1;
	}

	public boolean isNewApi(String _modelName)
	{
		// The "&" prefix marks the new API.
		return (_modelName.startsWith("&"));
	}

	/**
	 * Synchronized, so plug-in loads on this instance run one at a time and do not interleave
	 * their updates to pageList and stored settings.
	 */
	public synchronized void loadPageByPlugIn(String model,String configUrl,String softUrl)
	{
		String _modelName = model;
		String _pageType= softUrl;
		String _configUrl= configUrl;
		String _softUrl= softUrl;
		AppLog.info("OhaCtrl.loadPageByPlugIn start, model="+model+";_softUrl="+softUrl+";_configUrl="+configUrl);
		String strBackGroundUrl="";
		// The "&" prefix gives the initial controller flag. A loaded config or a stored page entry
		// can override it below.
		boolean bIsoha_controller_on=_modelName.startsWith("&");
		boolean bIsMiniApp=false;
		String strCtrlUrl = "";
		String strCtrlConfigUrl="";

		boolean bNewPage=false;
		int _ppIdx;
		if(AppConfig.verboseLogging)
			_h.post(new OhaTaskBase(_softUrl) {

				@Override
				public void run() {
					Toast.makeText(OhaCtrl.this.context, "loadPageByPlugIn cp1 _softUrl"+this.strFirst, Toast.LENGTH_SHORT).show();
				}
			});
		AppLog.info("OhaCtrl.loadPageByPlugIn cp0.1 bIsoha_controller_on="+bIsoha_controller_on);
		_ppIdx = isDeviceExist(_modelName,_softUrl,_configUrl);
		AppLog.info("OhaCtrl.loadPageByPlugIn isDeviceExist _pageIdx="+_ppIdx);
		boolean bHasConfig=false;
		// The options check is skipped for the DM background page, and for urls on the pages host
		// prefix while in host page mode.
		if (AppConfig.checkPageConfig&&_softUrl.indexOf("api://bg/DM.html") == -1)
			if(_softUrl.indexOf("https://pages.example")!=0||!AppConfig.hostPageMode) {
			AppLog.info("OhaCtrl.loadPageByPlugIn cp0.0");
			if(AppConfig.verboseLogging)
				_h.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(context, "loadPageByPlugIn cp2", Toast.LENGTH_SHORT).show();
					}
				});
			OhaConfig _ohaConfig = null;
			try {
				_ohaConfig = new OhaConfig(this.context,_softUrl, "oha_controller_options.txt");
				if(AppConfig.verboseLogging)
					_h.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(context, "loadPageByPlugIn cp3", Toast.LENGTH_SHORT).show();
						}
					});

				_ohaConfig.load();
				if(AppConfig.verboseLogging)
					_h.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(context, "loadPageByPlugIn cp4", Toast.LENGTH_SHORT).show();
						}
					});
				bHasConfig=true;
				bIsoha_controller_on=_ohaConfig.getBool("oha_controller_on");
				if(AppConfig.useControllerUrl)
				{
					strCtrlUrl=_ohaConfig.getString("oha_controller_url");
					strCtrlConfigUrl=OhaConfig.getConfigHtmlUrl(strCtrlUrl, _modelName, bIsoha_controller_on);
					// _configUrl is only replaced when the controller url yields a non-empty
					// config url.
					if(strCtrlConfigUrl.length()>0)
						_configUrl=strCtrlConfigUrl;
				}
				if(AppConfig.verboseLogging)
					Log.i(AppConfig.logTag, "loadPageByPlugIn oha_controller_on=" + _ohaConfig.getBool("oha_controller_on"));
				// The options are saved by url so the fallback below can reuse them when a later
				// load fails.
				SettingsStore.setOhaCtrlOption(_ohaConfig.url,_ohaConfig.jsonText);
			} catch (Exception ex) {
				ex.printStackTrace();
				if(AppConfig.verboseLogging)
					_h.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(context, "loadPageByPlugIn cp5", Toast.LENGTH_SHORT).show();
						}
					});
				Log.e(AppConfig.logTag,"loadPageByPlugIn OhaConfig error cp1:"+ex.getMessage());
				if(AppConfig.useControllerUrl)
				{
					if(bIsoha_controller_on&&(strCtrlUrl.length()==0||strCtrlUrl.indexOf("http")!=0))
					{
						_configUrl=OhaConfig.getConfigHtmlUrl("", _modelName, bIsoha_controller_on);
					}
				}
				if(_ohaConfig!=null&&_ohaConfig.jsonText.length()>0&&bHasConfig)
					SettingsStore.setOhaCtrlOption(_ohaConfig.url,_ohaConfig.jsonText);
				Log.e(AppConfig.logTag,"loadPageByPlugIn OhaConfig error cp2:"+ex.getMessage()+";"+_ohaConfig.jsonText);
			}
			AppLog.info("OhaCtrl.loadPageByPlugIn cp1.0");
			AppLog.info("OhaCtrl.loadPageByPlugIn cp1.1, _ohaConfig.jStr="+_ohaConfig.jsonText);

			// The fallback only applies to pages already in pageList. A new page with no loadable
			// options keeps the defaults.
			if(!bHasConfig&&_ppIdx!=-1)
			{
				// fall back to the options stored for this url
				AppLog.info("OhaCtrl.loadPageByPlugIn cp2.0, strRecordData urlStr="+_ohaConfig.url);
				String strRecordData= SettingsStore.getOhaCtrlOption(_ohaConfig.url);
				AppLog.info("OhaCtrl.loadPageByPlugIn cp2, strRecordData="+strRecordData);

				if(strRecordData.length()>0)
				{
					try {
						_ohaConfig.loadFromString(strRecordData);
						bHasConfig=true;
						bIsoha_controller_on=_ohaConfig.getBool("oha_controller_on");
						if(AppConfig.useControllerUrl)
						{
							strCtrlUrl=_ohaConfig.getString("oha_controller_url");
							strCtrlConfigUrl=OhaConfig.getConfigHtmlUrl(strCtrlUrl, _modelName, bIsoha_controller_on);
							if(strCtrlConfigUrl.length()>0)
								_configUrl=strCtrlConfigUrl;
						}
						if(AppConfig.verboseLogging)
							Log.i(AppConfig.logTag, "oha_controller_on=" + _ohaConfig.getBool("oha_controller_on"));
						AppLog.info("OhaCtrl.loadPageByPlugIn cp3 bIsoha_controller_on="+bIsoha_controller_on);
					} catch (Exception ex) {
						ex.printStackTrace();
						Log.e(AppConfig.logTag,"OhaConfig error:"+ex.getMessage());
						if(AppConfig.useControllerUrl&&_ohaConfig!=null)
						{
							if(bIsoha_controller_on&&(strCtrlUrl.length()==0||strCtrlUrl.indexOf("http://")!=0))
							{
									_configUrl=OhaConfig.getConfigHtmlUrl("", _modelName, bIsoha_controller_on);
							}
						}
					}
				}
				else if(AppConfig.recheckDeviceExist) {
					// The lookup is repeated because _configUrl may have been rewritten above. A
					// match then takes its controller flag from the stored page.
					_ppIdx = isDeviceExist(_modelName, _softUrl, _configUrl);
					AppLog.info("OhaCtrl.loadPageByPlugIn isDeviceExist _pageIdx=" + _ppIdx);
					if (_ppIdx != -1) {
						bIsoha_controller_on = pageList.get(_ppIdx).enabled;
						AppLog.info("OhaCtrl.loadPageByPlugIn isDeviceExist bIsoha_controller_on=" + bIsoha_controller_on);
					}
				}
			}

				AppLog.info("OhaCtrl.loadPageByPlugIn cp0.1.1 bIsoha_controller_on="+bIsoha_controller_on);
				AppLog.info("OhaCtrl.loadPageByPlugIn cp0.1.1 _modelName="+_modelName+";_softUrl="+_softUrl);
			if(AppConfig.miniAppEnabled)
			{
				AppLog.info("OhaCtrl.loadPageByPlugIn cp0.1.2 _modelName="+_modelName+";_softUrl="+_softUrl);
				if(_modelName.startsWith("&")&&_softUrl.indexOf("api://bg/DM.html") == -1) {
					AppLog.info("OhaCtrl.loadPageByPlugIn cp0.1.3 _modelName="+_modelName+";_softUrl="+_softUrl);

					// With no existing entry the page is treated as new when deciding whether it
					// is a mini app.
					bNewPage = _ppIdx==-1;

					AppLog.info("OhaCtrl.loadPageByPlugIn cp0.1 bIsMiniApp="+bIsMiniApp+";bIsoha_controller_on="+bIsoha_controller_on);
					try {
						_ohaConfig.homeId=_modelName;
						_ohaConfig.pageId=_configUrl;
						_ohaConfig.pageType=_softUrl;
						bIsMiniApp=_ohaConfig.judgeIsMiniApp(bNewPage);
						if(_ohaConfig.dateCode.length()>0)
						{
							if(_ppIdx!=-1)
							{
								AppLog.info("OhaCtrl.loadPageByPlugIn cp0.2 change version data code old="+pageList.get(_ppIdx).title+";new version="+_ohaConfig.dateCode);
								pageList.get(_ppIdx).title=_ohaConfig.dateCode;
							}
							// The date code is cleared once applied so it is not applied again.
							_ohaConfig.dateCode="";// to clear data code
						}
						strBackGroundUrl=_ohaConfig.backgroundUrl;
					} catch (Exception ex) {
						ex.printStackTrace();

					}
					// A mini app always runs with the controller off.
					if(bIsMiniApp)
						bIsoha_controller_on=false;
					AppLog.info("OhaCtrl.loadPageByPlugIn cp0.1.1 bIsMiniApp="+bIsMiniApp+";bIsoha_controller_on="+bIsoha_controller_on);
				}
				AppLog.info("OhaCtrl.loadPageByPlugIn cp0.2 bIsoha_controller_on="+bIsoha_controller_on);
			}
			// An existing page keeps its index for stored config. A new page gets a fresh index.
			int _configIdx=_ppIdx;
			if(_ppIdx!=-1)
			{
				if(bHasConfig)
				{
					pageList.get(_ppIdx).enabled=bIsoha_controller_on;
					AppLog.info("OhaCtrl.loadPageByPlugIn isDeviceExist cp1 bIsoha_controller_on="+bIsoha_controller_on);
					// The stored path only changes when a controller config url was built.
					if(strCtrlConfigUrl.length()>0) {
						pageList.get(_ppIdx).path = _configUrl;
					}
				}
				else if(AppConfig.miniAppEnabled)
				{
					pageList.get(_ppIdx).enabled=bIsoha_controller_on;
					AppLog.info("OhaCtrl.loadPageByPlugIn isDeviceExist cp2 bIsoha_controller_on="+bIsoha_controller_on);
					if(strCtrlConfigUrl.length()>0) {
						pageList.get(_ppIdx).path = _configUrl;
					}
				}
			}
			else
			{
				//insert page
				bNewPage=true;
				_configIdx=getNewPageIdx();
			}
			if(bHasConfig&&_ohaConfig.jsonString.length()>0)
			{
				SettingsStore.addOhaConfig(_configIdx,_ohaConfig.jsonString);
			}
		}
		if(AppConfig.verboseLogging)
			_h.post(new OhaTaskBase(_modelName) {

				@Override
				public void run() {
					Toast.makeText(OhaCtrl.this.context, "loadPageByPlugIn cp6 _modelName:"+this.strFirst, Toast.LENGTH_SHORT).show();
				}
			});
		// A model without "&" and with the controller off is loaded by url, using the original
		// softUrl as the page type.
		if(!_modelName.startsWith("&")&&!bIsoha_controller_on) {
			loadPageByUrl(_modelName, _configUrl, _pageType, false, strBackGroundUrl);
		}
		else {
			AppLog.info("OhaCtrl.loadPageByPlugIn cp1: " + bIsoha_controller_on+";softUrl="+_softUrl);
			// The DM background page is always loaded from assets.
			if(_softUrl.indexOf("api://bg/DM.html") == -1) {
				// This is only true when mini apps are disabled and the url cache flag is set.
				boolean _bMiniAppUrlCacheSaveFlag=!AppConfig.miniAppEnabled&&SettingsStore.getUrlCacheSaveFlag(_softUrl);
				AppLog.info("OhaCtrl.loadPageByPlugIn cp1: _bMiniAppUrlCacheSaveFlag:"+_bMiniAppUrlCacheSaveFlag+";softUrl="+_softUrl);
				// The url path is taken when the controller is off, no cache flag applies, and the
				// page either already exists or is a mini app. Every other case is loaded from
				// assets.
				if (!bIsoha_controller_on && !_bMiniAppUrlCacheSaveFlag && (!bNewPage || bIsMiniApp)) {
					AppLog.info("OhaCtrl.loadPageByPlugIn cp1.1:_bMiniAppUrlCacheSaveFlag="+(AppConfig.miniAppEnabled&&SettingsStore.getUrlCacheSaveFlag(_softUrl)||_bMiniAppUrlCacheSaveFlag)+"; _softUrl="+_softUrl);
					if(AppConfig.miniAppEnabled) {
						AppLog.info("OhaCtrl.loadPageByPlugIn cp1.2.0:_configUrl="+_configUrl);
						AppLog.info("OhaCtrl.loadPageByPlugIn cp1.2.1:_configUrl="+_softUrl);
						// In mini-app mode the original softUrl is passed as the config url.
						_configUrl = _pageType;
					}
					AppLog.info("OhaCtrl.loadPageByPlugIn cp1.3: _softUrl=" + _softUrl);
					AppLog.info("OhaCtrl.loadPageByPlugIn cp1.3: _configUrl=" + _configUrl);
					this.loadPageByUrl(_modelName, _configUrl, _softUrl,bIsoha_controller_on,strBackGroundUrl);
					if(strBackGroundUrl.length()>0)
					AppLog.info("OhaCtrl.loadPageByPlugIn cp1.4: _strBackGroundUrl="+strBackGroundUrl);
				} else {
					if(AppConfig.verboseLogging) {
						AppLog.info("OhaCtrl.loadPageByPlugIn cp1.0: _softUrl=" + _softUrl);
						RecordDevInfo(this.curPlugInDevId,"A_Debug","HomeManager.loadPageByPlugIn=" + _modelName+","+_configUrl+","+_softUrl, true);
					}
					loadPageByAsset(_modelName, _configUrl, _softUrl, bIsoha_controller_on);
				}
			}
			else
				loadPageByAsset(_modelName,_configUrl,_softUrl,bIsoha_controller_on);
		}
		// Only the closing log is skipped. The page has already been loaded.
		if(AppConfig.checkPageConfig&&_ppIdx!=-1) {
			if(AppConfig.verboseLogging)
				Log.i(AppConfig.logTag,"wait update: it is not new page");
			return;
		}
		AppLog.info("OhaCtrl.loadPageByPlugIn end");
	}
}
