package com.syvimex.OHA;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.oha.happydoit.R;
import com.syvimex.OHA.WebCtrl.config.ConfigInfo;
import com.syvimex.OHA.log.AppLog;
import com.syvimex.OHA.utility.PopupUtil;
import com.syvimex.OHA.utility.UpdateDialog;
import com.syvimex.home.AppConfig;
import com.syvimex.oha_api.API.ItemRecord;
import com.syvimex.oha_api.API.OhaOptions;
import com.syvimex.oha_api.bluetooth.AppPreferences;

import java.io.File;
import java.util.ArrayList;

public class OhaCtrl {
	private Context context;

	private OhaCallback ohaLoadIntf;

	private int curPlugInDevId;
	private String curApiVer;

	private ArrayList<ItemRecord> pageList;
	private com.syvimex.OHA.WebCtrl.PageLoader ohaLoadPageBg;

	private Handler _h;

	private PageVersionManager verMgr;

	// used to wait until the API update dialog is closed
	Object UpdateObject;
	UpdateDialog _dialog_update_page;
	//***********************************************
	// inner class
	//***********************************************
	private class PageLoadRunnable implements Runnable {
		private String modelName = null;
		private String apiName = null;
		private String configUrl = null;

		private String softUrl = null;
		private boolean autoUpdate = true;

		@Override
		public void run() {
			AppLog.info("OhaCtrl.loadPageByAssetRunnable start, configUrl=" + configUrl + ";modelName=" + modelName+";softUrl="+softUrl);

			checkNetwork();
			String ConfigUrl_Src=configUrl;
			try {
				if (AppConfig.verboseLogging)
					RecordDevInfo(curPlugInDevId, "A_Debug", "ohactrl.loadPageByAssetRunnable="+modelName+","+ConfigUrl_Src+","+softUrl, true);
				int PageIdx = isDeviceExist(modelName, softUrl, configUrl);
				int NewPageIdx;
				if (PageIdx != -1) // device is exist
				{
					ItemRecord _page = (ItemRecord) pageList.get(PageIdx);

					if (AppConfig.verboseLogging)
						RecordDevInfo(curPlugInDevId, "A_Debug", "ohactrl.loadPageByAssetRunnable.GetUpdateHolder="+modelName+","+configUrl+","+softUrl, true);
					boolean bIsNeedLoadByNetWork = false;

					ItemRecord _newHolder = ohaLoadIntf.createApiHandle(modelName,configUrl,softUrl);

					if (_newHolder == null)
						AppLog.error("OhaCtrl.loadPageByAssetRunnable ohaLoadIntf.GetUpdateHolder is null");
					else {
						_newHolder.index = _page.index;		//keep index should be same
						AppLog.info("OhaCtrl.loadPageByAssetRunnable ohaLoadIntf.GetUpdateHolder, ConfigUrl=" + _newHolder.path);
						AppLog.info("OhaCtrl.loadPageByAssetRunnable ohaLoadIntf.GetUpdateHolder, modelName=" + _newHolder.checksum + "," + modelName);
						AppLog.info("OhaCtrl.loadPageByAssetRunnable curApiVer=" + curApiVer + ";new = " + _newHolder.title);
					}

					if(AppPreferences.sleepMode){
						ConfigInfo _cNetConifgHolder = null;
						String CurApi_Version =curApiVer;
						String NetApi_Version =null;
						_page.title= curApiVer;

						// check net config version
						if (AppConfig.checkNetApiVersion) {
							if (_newHolder == null) {
								RecordDevInfo(curPlugInDevId, "A_EVEN", "ohactrl.loadPageByAssetRunnable.LoadPage _newHolder=null,,", true);
								try {
									ohaLoadIntf.onSetting(PageIdx, false);
								} catch (Exception ex) {
									ex.printStackTrace();
									AppLog.error("OhaCtrl.loadPageByAssetRunnable Exception=" + ex.toString());
								}
							}
							try {
								AppLog.info("OhaCtrl.loadPageByAssetRunnable strGetConfigURL, ConfigUrl=" + _page.path);
								String tmpConifUrl = strGetConfigURL(autoUpdate, _page, modelName);
								AppLog.info("OhaCtrl.loadPageByAssetRunnable strGetConfigURL, ConfigUrl=" + tmpConifUrl);
								_page.path=tmpConifUrl;
								_cNetConifgHolder = GetNetVersion(PageIdx, _page.checksum, tmpConifUrl, _page.enabled);
								AppLog.info("OhaCtrl.loadPageByAssetRunnable strGetConfigURL, net version=" + _cNetConifgHolder.version);
							} catch (Exception ex) {
								ex.printStackTrace();
							}
							if (_cNetConifgHolder != null) {
								if (!_cNetConifgHolder.updateMode.equals("background")) {
									NetApi_Version = _cNetConifgHolder.version;
									if (_newHolder == null) {	
										AppLog.error("OhaCtrl.loadPageByAssetRunnable ohaLoadIntf.GetUpdateHolder is null ;_cNetConifgHolder.UiUpdateMode=" + _cNetConifgHolder.updateMode);
										boolean checkType = !_cNetConifgHolder.updateMode.equals("direct") && _cNetConifgHolder.updateMode.equals("UserOption");
										bIsNeedLoadByNetWork = checkUpdate(CurApi_Version, NetApi_Version, checkType);
										if (!bIsNeedLoadByNetWork)
											AppLog.info("OhaCtrl.LoadPageByAppR version is same bIsNeedLoadByNetWork = false");
									} else {
										if (CurApi_Version.equals(NetApi_Version)) {
											if (AppConfig.deleteSameVersionHolder) {
												AppLog.info("OhaCtrl.loadPageByAssetRunnable ohaLoadIntf.DelUpdateHolder, ConfigUrl=" + _newHolder.path);
	
												ohaLoadIntf.onTask(modelName,configUrl,softUrl);
											}
										} else {
											AppLog.info("OhaCtrl.loadPageByAssetRunnable ohaLoadIntf.GetUpdateHolder, ConfigUrl=" + _newHolder.path);
											boolean checkType = false;
											if (_cNetConifgHolder.updateMode.equals("UserOption")) {
												checkType = true;
											}
	
											bIsNeedLoadByNetWork = checkUpdate(_newHolder.title, NetApi_Version, checkType);
											if (bIsNeedLoadByNetWork) {
												AppLog.info("OhaCtrl.loadPageByAssetRunnable Move new cache to cur cache");
												UpdatePage(_newHolder.checksum, _newHolder.version, _newHolder.path, _newHolder.url, _newHolder.title, _newHolder.note,_newHolder.extra);
												CurApi_Version = _newHolder.title;
												_page.title = CurApi_Version;
											} else
												AppLog.info("OhaCtrl.loadPageByAssetRunnable update to new cache");
										}
									}
								}
							}
						}

						if (bIsNeedLoadByNetWork) {
							RecordDevInfo(curPlugInDevId, "A_EVEN", "LoadPageByUrlRunnable;bIsNeedLoadByNetWork=true", true);
							if(AppConfig.verboseLogging)
								Log.i("TENS", "loadPageByAssetRunnable:ohaLoadPageBg.addPage("+NetApi_Version+");cur version:"+_page.title);
							_page.title= NetApi_Version;
							ohaLoadPageBg.addPage(NetApi_Version, _page);
								if (_dialog_update_page == null) {
									_dialog_update_page = new UpdateDialog(_h,context, CurApi_Version, NetApi_Version);
								}
								if(AppConfig.verboseLogging)
									Log.i("TENS", "loadPageByAssetRunnable:_dialog_update_page.show("+_page.title+","+NetApi_Version+")");
								_dialog_update_page.open(new UpdateDialog.UpdateListener() {
									@Override
									public void onDismiss() {
										AppLog.info("OhaCtrl.loadPageByAssetRunnable cancel");
										synchronized (UpdateObject) {
											UpdateObject.notify();
										}
									}
								}, CurApi_Version, NetApi_Version);
								// wait until the update dialog is closed
								synchronized (UpdateObject) {
									try {
										AppLog.info("OhaCtrl.loadPageByAssetRunnable waiting");
										UpdateObject.wait();
										AppLog.info("OhaCtrl.loadPageByAssetRunnable done");
									} catch (InterruptedException e) {
										e.printStackTrace();
										AppLog.error("OhaCtrl.loadPageByAssetRunnable Exception:" + e.toString());
									}
								}

								ItemRecord new_tmpHolder = ohaLoadIntf.createApiHandle(modelName,configUrl,softUrl);
								AppLog.info("OhaCtrl.loadPageByAssetRunnable check new holder");
								if (new_tmpHolder != null) {
									AppLog.info("OhaCtrl.loadPageByAssetRunnable check _newHolder!=null");
									new_tmpHolder.index = _page.index;
									UpdatePage(new_tmpHolder.checksum, new_tmpHolder.version, new_tmpHolder.path, new_tmpHolder.url, new_tmpHolder.title, new_tmpHolder.note,new_tmpHolder.extra);

									_page.title= new_tmpHolder.title;
								} else {
									AppLog.info("OhaCtrl.loadPageByAssetRunnable check new holder=null");
									setDeviceReady(PageIdx);
									_h.post(new Runnable() {
										@Override
										public void run() {
											Toast.makeText(context, R.string.Page_Loading_Error, Toast.LENGTH_SHORT).show();
										}
									});
								}
								if (_dialog_update_page != null)
									_dialog_update_page.dismissDialog();
								PopupUtil.dismissProgress();
						} else if (_newHolder != null) {
							try {
								AppLog.info("ohactrl.loadPageByAssetRunnable.UpdatePage cp0");
								RecordDevInfo(curPlugInDevId, "A_EVEN", "ohactrl.loadPageByAssetRunnable.UpdatePage=," + _newHolder.checksum + "," + _newHolder.path, true);
								UpdatePage(_newHolder.checksum, _newHolder.version, _newHolder.path, _newHolder.url, _newHolder.title, _newHolder.note,_newHolder.extra);
							} catch (Exception ex) {
								ex.printStackTrace();
								AppLog.error("ohactrl.loadPageByAssetRunnable.UpdatePage cp0 Exception :" + ex.toString());
								RecordDevInfo(curPlugInDevId, "A_EX", "ohactrl.loadPageByAssetRunnable.UpdatePage=Exception" + ex.toString() + ",,", true);
								ohaLoadIntf.onSetting(PageIdx, false);
							}
						} else {
							if (!AppConfig.checkNetApiVersion) {
								RecordDevInfo(curPlugInDevId, "A_EVEN", "ohactrl.loadPageByAssetRunnable.LoadPage _newHolder=null,,", true);
								ohaLoadIntf.onSetting(PageIdx, false);
							}
							setDeviceReady(PageIdx);
						}
					}else{
						RecordDevInfo(curPlugInDevId, "A_EVEN", "ohactrl.loadPageByAssetRunnable.LoadPage=,,", true);
						ohaLoadIntf.onSetting(PageIdx, false);
						setDeviceReady(PageIdx);
					}
					NewPageIdx = -1;
				} else {
					AppLog.info("ohactrl.loadPageByAssetRunnable.add page cp0");
					ConfigInfo _config = null;
					if (autoUpdate && !configUrl.startsWith("http://www.vendor.example/OHA/OHA_API")) {
						if (OhaOptions.useApiName)
							_config = loadApiConfig(apiName, false, configUrl);
						else
							_config = loadApiConfig(modelName, false, configUrl);
					} else {
						if (globalCacheExists()) {
							_config = loadApiConfig(apiName, true, null, true);
							if (_config == null) {
								if (OhaOptions.useApiName)
									_config = loadApiConfig(apiName, false);
								else
									_config = loadApiConfig(modelName, false);
							}
						} else {
							if (OhaOptions.useApiName)
								_config = loadApiConfig(apiName, false);
							else
								_config = loadApiConfig(modelName, false);
						}
					}
					if (_config == null) {
						return;
					}

					ItemRecord _page = new ItemRecord();
					_page.url = softUrl;
					_page.path = configUrl;
					_page.path = strGetConfigURL(autoUpdate, _page, modelName);

					_page.enabled = autoUpdate;

					// Load additional strings from config file
					try {
						_page.note = _config.titles[0];
						_page.extra = _config.titles[1];
						_page.version = _config.models[1];
					} catch (Exception ex) {
						ex.printStackTrace();
						_page.note = "";
						_page.extra = "";
						_page.version = "";
					}

					AppLog.info("ohactrl.loadPageByAssetRunnable.write page modelname = " + modelName);
					_page.checksum = modelName;
					_page.title = _config.version;

					int pagecount = pageList.size();
					boolean ReplacePage = false;
					if (AppConfig.replacePageEnabled && pagecount >= AppConfig.displayType) {
						ReplacePage = true;
						_page.index = pageList.size();
						_page.title = _config.version;
						pageList.set(_page.index, _page);
					} else {
						_page.index = getNewPageIdx();
						if (AppConfig.verboseLogging)
							Log.d("TENS", "OhaCtrl.loadPageByAssetRunnable _page.PageIdx = " + _page.index);
						pageList.add(_page);
						pagecount++;

						AppLog.info("OhaCtrl.loadPageByAssetRunnable, pageList.add(), _page.ConfigUrl=" + _page.path);
					}

					String UrlStr = null;
					NewPageIdx = pagecount - 1;
					try {
						if (OhaOptions.useApiName) {
							if (apiName.startsWith("&")) {
								if (OhaOptions.oMassEnabled && modelName.contains("oMass"))
									UrlStr = "file:///android_asset/" + "ohaApi" + "/" + "oMass" + File.separator;
								else
									UrlStr = "file:///android_asset/" + "ohaApi" + "/" + apiName.substring(1) + "/";
								String assetStr = UrlStr.replace("file:///android_asset/", "") + "Config.html";

								if (!PopupUtil.assetExists(context, assetStr)) {
									if (OhaOptions.oMassEnabled && modelName.contains("oMass"))
										UrlStr = "http://www.vendor.example/OHA/OHA_API" + "/" + "oMass" + "/";
									else if (OhaOptions.useTestServer) {
										if (globalCacheExists() && modelName.startsWith("&")) {
											UrlStr = "http://www.vendor.example/OHA/OHA_API" + apiName.substring(1) + "/";
										} else {
											UrlStr = "http://www.vendor.example/OHA/OHA_API" + "/Test" + "/" + apiName.substring(1) + "/";
										}
									} else
										UrlStr = "http://www.vendor.example/OHA/OHA_API" + "/" + apiName.substring(1) + "/";
								}
							} else {
								if (OhaOptions.oMassEnabled && modelName.contains("oMass"))
									_page.path= "file:///android_asset/" + "ohaApi" + "/" + "oMass" + File.separator+"Config.html";
								else
									UrlStr = "file:///android_asset/" + "ohaApi" + "/" + apiName + "/";
								String assetStr = UrlStr.replace("file:///android_asset/", "") + "Config.html";
								if (!PopupUtil.assetExists(context, assetStr)) {
									if (OhaOptions.oMassEnabled && modelName.contains("oMass"))
										UrlStr = "http://www.vendor.example/OHA/OHA_API" + "/" + "oMass" + "/";
									else
										UrlStr = "http://www.vendor.example/OHA/OHA_API" + "/" + apiName.substring(1) + "/";
								}
							}
						} else {
							if (modelName.startsWith("&")) {
								if (OhaOptions.oMassEnabled && modelName.contains("oMass"))
									UrlStr = "file:///android_asset/" + "ohaApi" + "/" + "oMass" + "/";
								else
									UrlStr = "file:///android_asset/" + "ohaApi" + "/" + modelName.substring(1) + "/";

								String assetStr = UrlStr.replace("file:///android_asset/", "") + "Config.html";
								if (!PopupUtil.assetExists(context, assetStr)) {
									if (OhaOptions.oMassEnabled && modelName.contains("oMass"))
										UrlStr = "http://www.vendor.example/OHA/OHA_API" + "/" + "oMass" + "/";
									else
										UrlStr = "http://www.vendor.example/OHA/OHA_API" + "/" + modelName.substring(1) + "/";
								}
							} else {
								if (OhaOptions.oMassEnabled && modelName.contains("oMass"))
									UrlStr = "file:///android_asset/" + "ohaApi" + "/" + "oMass" + "/";
								else
									UrlStr = "file:///android_asset/" + "ohaApi" + "/" + modelName + "/";

								String assetStr = UrlStr.replace("file:///android_asset/", "") + "Config.html";
								if (!PopupUtil.assetExists(context, assetStr)) {
									if (OhaOptions.oMassEnabled && modelName.contains("oMass"))
										UrlStr = "http://www.vendor.example/OHA/OHA_API" + "/" + "oMass" + "/";
									else
										UrlStr = "http://www.vendor.example/OHA/OHA_API" + "/" + modelName.substring(1) + "/";
								}
							}
						}

						try {
							// multi language icon
							DownloadIconNew(_page.index, UrlStr, false);
						} catch (Exception ex) {
							ex.printStackTrace();
							if (AppConfig.verboseLogging) {
								Log.e(AppConfig.logTag, "loadPageByAssetRunnable DownloadIconNew:Exception:" + ex.toString());
							}
						}

						if (ReplacePage)
							ohaLoadIntf.onSetting(NewPageIdx, false);
						else {
							ohaLoadIntf.onFlag(NewPageIdx, false);
							verMgr.createUiJson(_page, Boolean.TRUE);
						}
						setDeviceReady(NewPageIdx);
					} catch (Exception ex) {
						pageList.remove(NewPageIdx);
						throw ex;
					}
				}

				if (AppConfig.verboseLogging) {
					Log.i(AppConfig.logTag, "loadPageByAssetRunnable SavePageTable");
				}
				SavePageTable();

				if (AppConfig.verboseLogging) {
					Log.i(AppConfig.logTag, "before LoadBgConfigR");
				}
				Thread t;
				if (OhaOptions.useApiName) {
					if (PageIdx >= 0) {
						// case 0
						AppLog.info("Before LoadBgWebViewR case0, MainThread=" + (Looper.myLooper() == Looper.getMainLooper()));
						LoadBgWebViewFunction(PageIdx, apiName, ConfigUrl_Src, softUrl, false);

						AppLog.info("After LoadBgWebViewR case0");

						if (AppConfig.skipNewApiCheck)
							return;

						if (!AppConfig.newApiCheckLimited||AppConfig.newApiCheckForced) {
							AppLog.info("After LoadBgWebViewR case0.1");
							t = new Thread(new CheckNewApiTask(PageIdx, modelName, ConfigUrl_Src, softUrl, false, autoUpdate));
							t.start();
						}
					}
					// case 1
					else {
						AppLog.info("Before LoadBgWebViewR case1, MainThread=" + (Looper.myLooper() == Looper.getMainLooper()));
						LoadBgWebViewFunction(NewPageIdx, apiName, ConfigUrl_Src, softUrl, true);

						AppLog.info("After LoadBgWebViewR case1 softUrl=" + softUrl);

						if (AppConfig.skipNewApiCheck)
							return;
						if (!AppConfig.newApiCheckLimited||AppConfig.newApiCheckForced) {
							t = new Thread(new CheckNewApiTask(NewPageIdx, modelName, ConfigUrl_Src, softUrl, true, autoUpdate));
							t.start();
						}
					}
				}
				// case 2
				else {
					if (PageIdx >= 0) {
						AppLog.info("Before LoadBgWebViewR case2, MainThread=" + (Looper.myLooper() == Looper.getMainLooper()));
						LoadBgWebViewFunction(PageIdx, modelName, ConfigUrl_Src, softUrl, false);
						AppLog.info("After LoadBgWebViewR case2");
						t = new Thread(new CheckNewApiTask(PageIdx, modelName, ConfigUrl_Src, softUrl, false, autoUpdate));
					}
					// case 3
					else {
						AppLog.info("Before LoadBgWebViewR case3, MainThread=" + (Looper.myLooper() == Looper.getMainLooper()));
						LoadBgWebViewFunction(NewPageIdx, modelName, ConfigUrl_Src, softUrl, true);
						AppLog.info("After LoadBgWebViewR case3");

						t = new Thread(new CheckNewApiTask(NewPageIdx, modelName, ConfigUrl_Src, softUrl, true, autoUpdate));
					}
					t.start();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				if(_dialog_update_page!=null)
					_dialog_update_page.dismissDialog();
				PopupUtil.dismissProgress();
			}

			AppLog.info("OhaCtrl.loadPageByAssetRunnable end, globalCacheExists=" + globalCacheExists());
		}
	}
}
