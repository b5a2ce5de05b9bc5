package com.syvimex.OHA;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import com.oha.happydoit.R;
import com.syvimex.OHA.WebCtrl.PageEventListener;
import com.syvimex.OHA.log.AppLog;
import com.syvimex.OHA.utility.FileUtil;
import com.syvimex.OHA.utility.NetLoader;
import com.syvimex.home.AppConfig;
import com.syvimex.oha_api.API.ItemRecord;
import com.syvimex.oha_api.API.OhaOptions;
import com.syvimex.oha_api.API.ParamList;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;

import app.bluetooth.control.OhaApi;

/**
 * 負責載入一頁oha 程式
 *
 */
public class OhaCtrl {

	private String SoftwareUrl;
	private String curApiVer;

	private PageVersionManager verMgr;

	private String HW_ModelName;
	private String[] ModelName;
	private Exception threadException;
	private OhaCallback ohaLoadIntf;
	private PageEventListener ohaWebInterface;
	private int curPlugInDevId;
	private OhaDownloader _ohaUrlDownload;
	protected String jsCmdStr;
	private ArrayList<ItemRecord> pageList;		// page list
	private Semaphore jsFuncSemaphore;
	protected Thread jsCmdThread;
	private OhaApi ohaApi;
	private Context context;

private com.syvimex.OHA.WebCtrl.OhaConfig.ConfigInfo loadConfigNew(String configName, boolean reload) {
	AppLog.info("OhaCtrl.loadConfigNew(" + configName + ")");
	// Returns null when config loading is turned off; callers treat null as a failed load.
	if (AppConfig.configLoadEnabled) {
		AppLog.info("OhaCtrl.loadConfigNew(cp0)");
		return new com.syvimex.OHA.WebCtrl.OhaConfig(context, configName, "config.js").loadConfig(configName, reload);
	}
	return null;
}

// Runs the JS command on its own thread and waits until it signals or the timeout expires
private void startJsCmd(final String cmdName) {
	jsCmdStr = cmdName;
	// Starts with zero permits, so acquire blocks until a release comes from the timer or
	// elsewhere.
	jsFuncSemaphore = new Semaphore(0);
	jsCmdThread = new Thread(new Runnable() {
		public void run() {
			AppLog.info("startJsCmd start jsCmdStr=" + jsCmdStr);
			runJavaCmd(jsCmdStr, new String[0]);
		}
	});
	jsCmdThread.start();

	// The timer releases the semaphore after the timeout (5000 ms, or 30000 ms in map mode) and
	// interrupts the command thread, so the acquire below never waits longer than that.
	final Timer jsTimer = new Timer();
	int timeout = 5000;
	if (AppConfig.mapModeEnabled)
		timeout = 30000;
	jsTimer.schedule(new TimerTask() {
		@Override
		public void run() {
			jsFuncSemaphore.release();
			jsCmdThread.interrupt();
		}
	}, timeout);
	try {
		jsFuncSemaphore.acquire();
	} catch (InterruptedException e) {
		e.printStackTrace();
	}
	// Cancelled once the wait ends, so a late timer cannot release the semaphore that a later call
	// to startJsCmd has put in jsFuncSemaphore.
	jsTimer.cancel();
	jsTimer.purge();

}
/**
 * 取得可顯示的ModelName.
 *
 * @return the ModelName
 * @throws Exception if the model cannot be read
 */
public String[] GetModel() throws Exception {
	// Reset first so a model read by an earlier call is not returned again.
	ModelName = null;
	startJsCmd("OHA_GetModel");
	// The JS side reports "undefined" when it has no model.
	if (ModelName[0].compareTo("undefined") == 0)
		throw (new Exception("Error!Model can not be read!!"));
	return ModelName;
}

void CheckNetWorkWeak() throws Exception {
	// Downloads a small probe file into the app files dir as "temp"; a slow or failed download
	// surfaces as the exception.
	String testUrl = "http://www.vendor.example/OHA/temp.png";
	File file = context.getFilesDir();
	String tempDest = file.getAbsolutePath();
	String tempFile = "temp";
	DownLoadFileToDir(testUrl, tempDest, tempFile, false);
}

public void DownLoadFileToDir(String url, String FileDirName, String filePathName, boolean useTempName) throws Exception {
	_ohaUrlDownload.downloadFile(url, FileDirName, filePathName, useTempName);
}

public void DownloadHomeBlockIcon(String deviceAddress) {
}

public void DownloadIconNew(int currentPos, String lnkUrl, boolean useNewDir) throws Exception {
	File iconFile;
	String imgDirUrl = lnkUrl.substring(0, lnkUrl.lastIndexOf("/")) + OhaOptions.imgDirName;
	String iconUrl = imgDirUrl + "/icon.png";
	if (AppConfig.verboseLogging) Log.i("TENS", "DownloadIconNew cp0.0 _iconUrl=" + iconUrl);
	String strUrl =NetLoader.ensureTrailingSlash(lnkUrl)+ "img/icon.png";
	if (AppConfig.verboseLogging) Log.i("TENS", "DownloadIconNew cp0.1 _iconUrl=" + strUrl);
	// Timestamp query only for remote URLs outside the app's own hosts and assets, so their icon
	// is not served from a cache.
	if (AppConfig.cacheBust) {
		if (strUrl.indexOf("android_asset") == -1 && strUrl.indexOf(AppConfig.serverHost) == -1
				&& strUrl.indexOf(AppConfig.companyHost) == -1) {
			strUrl = strUrl + AppConfig.queryPrefix + System.currentTimeMillis();
			AppLog.info("OhaCtrl.DownloadIconNew cp2(" + strUrl + ")");
		}
	}
	File filesDir = context.getFilesDir();
	String threeDir;
	if (useNewDir)
		threeDir = getDirName(currentPos) + OhaOptions.newDirName + OhaOptions.imgDirName;
	else
		threeDir = getDirName(currentPos) + OhaOptions.curDirName + OhaOptions.imgDirName;
	iconFile = new File(filesDir, threeDir);
	// The old icon directory is removed first so no stale files remain next to the new icon.
	if (iconFile.exists())
		removeDir(iconFile);
	if (AppConfig.verboseLogging) Log.i("TENS", "DownloadIconNew cp0");
	DownLoadFileToDir(strUrl, threeDir, "icon.png", false);
	if (AppConfig.verboseLogging) Log.i("TENS", "DownloadIconNew cp1");
}

public int GetHaveBdDeviceSize() {
	int nReturn = 0;
	nReturn = ohaApi.countType1Devices();
	return nReturn;
}

public boolean GetIsHaveConnectBluetoothDev() {
	// Any failure while asking the API counts as no connected device.
	try {
		return ohaApi.isPollingEnabled();
	} catch (Exception e) {
		e.printStackTrace();
		return false;
	} finally {
	}
}

public com.syvimex.OHA.WebCtrl.OhaConfig.ConfigInfo GetNetVersion(int pageIdx, String oldTok, String configPath,
		boolean isController) {
	AppLog.info("OhaCtrl.checkUpdateVersion(" + pageIdx + "," + oldTok + "," + configPath + "," + isController + ") start");
	AppLog.info("OhaCtrl.checkUpdateVersion bNetWorkStatus=" + checkNetwork() + ";bIsoha_controller_on="
			+ isController);
	com.syvimex.OHA.WebCtrl.OhaConfig.ConfigInfo resultObj = null;
	try {
		String strA = "";
		if (isController && ((!configPath.startsWith("http://www.vendor.example/OHA/OHA_API")) || (configPath.indexOf("/Test") != -1))) {
			AppLog.info("OhaCtrl.checkNewApiR cp0");
			// Both branches keep the part of oldTok before the first ':', e.g. "ab:12" gives "ab";
			// with no ':' the whole token is kept.
			strA = oldTok.split(":")[0];
		}
		else {
			AppLog.info("OhaCtrl.checkNewApiR cp2");
			strA = oldTok.split(":")[0];
		}
		resultObj = loadApiConfig(strA, true, configPath, false);
		if (resultObj == null) {
			throw (new Exception("checkUpdateVersion Page cannot be loaded.."));
		}

		RecordDevInfo(curPlugInDevId, "A_EVEN", "ohactrl.checkUpdateVersion Version=" + resultObj.version, true);
		String Version = "";
		ItemRecord _page = pageList.get(pageIdx);
		_page.checksum = oldTok;
		// models must hold at least two entries; pageIdx must be a valid index into pageList.
		_page.version = resultObj.models[1];
		Version = resultObj.version;
		String _lastVersion = pageList.get(pageIdx).title;
		// checksum was set to oldTok just above, so this tests whether oldTok starts with "&".
		if ((!AppConfig.strictApi) && pageList.get(pageIdx).checksum.startsWith("&") && (isController)) {
			_lastVersion =curApiVer;
		}
		AppLog.info("OhaCtrl.checkNewApiR _lastVersion=" + _lastVersion + ", current Version:"
					+ Version + ";update mode=" + resultObj.updateMode);
		RecordDevInfo(curPlugInDevId, "A_EVEN", "ohactrl.checkNewApiR_lastVersion=" + _lastVersion
					+ ", NetVersion:" + Version, true);
		if (Version.length() > 0) {
			AppLog.info("OhaCtrl.checkNewApiR _lastVersion!=0 ");
		}
		else
			throw (new Exception("checkUpdateVersion Page cannot be loaded.."));
	} catch (Exception e) {
		e.printStackTrace();
	}
	return resultObj;
}

private void loadPageByAsset(String serCnfgPage, String softPath,final String cacheName) {
	loadPageByAsset(serCnfgPage, softPath, cacheName, false);
}

private void loadPageByAsset(String serCnfgPage, String softPath,final String cacheName, boolean isController) {
	Thread t = new Thread(new PageLoadRunnable(serCnfgPage, softPath,cacheName, isController));
	t.start();
}

private boolean removeDir(File path) {
	if (!path.exists())
		return false;
	// Children are deleted first because File.delete fails on a non-empty directory; a missing
	// path returns false.
	if (path.isDirectory()) {
		for (File child : path.listFiles())
			removeDir(child);
	}
	return path.delete();
}

public int AddAsssetPage(int pageIdx, String assetPath, String serCnfgPage, String softPath, boolean isController,
		String page_name) {
	ItemRecord _page = null;
	boolean bIsoha_controller_on = false;
	AppLog.info("AddAsssetPage.run() start:configUrl=" + serCnfgPage);
	AppLog.info("AddAsssetPage.run() start:_softUrl=" + softPath);

	bIsoha_controller_on = isController;

	try {
		String pageName = "";
		AppLog.info("OhaCtrl.AddAsssetPage: 0 mbIsoha_controller_on(" + bIsoha_controller_on + ")");
		com.syvimex.OHA.WebCtrl.OhaConfig.ConfigInfo resultObj = loadConfigNew(AppConfig.flagStringF0);
		if (resultObj == null
				|| resultObj.titles == null) {
			AppLog.error("OhaCtrl.AddAsssetPage:  2(" + serCnfgPage + ")");
		}
		if (resultObj == null) {
			Log.e("TENS", "Config load error!!");
			return -1;
		}
		pageName = resultObj.version != null ? resultObj.version : "0";
		_page = new ItemRecord();
		_page.path = serCnfgPage;
		_page.url = softPath;
		if (resultObj.titles == null) {
			AppLog.warn("_cHolder.TitleArray=null");
			_page.note = "Title";
			_page.extra = "Subtitle";
		} else {
			_page.note = resultObj.titles[0];
			_page.extra = resultObj.titles[1];
		}

		// A known HW_ModelName wins over the config's first model, and "ModelName" is used when
		// neither exists.
		_page.checksum = (HW_ModelName == null) ? (resultObj.models!= null ? resultObj.models[0] : "ModelName") : HW_ModelName;
		_page.version = (resultObj.models!= null ? resultObj.models[1] : "PageName");
		_page.enabled = bIsoha_controller_on;
		_page.index = getNewPageIdx();
		if (AppConfig.verboseLogging) Log.d("TENS", "OhaCtrl.AddAsssetPage _page.PageIdx = " + _page.index);
		pageList.add(_page);

		// From here on pageIdx is non-negative, so a later failure returns this index and does not
		// call onFailure.
		pageIdx = pageList.size() - 1;

		String _version = null;
		String _lastVersion;
		_version = pageName;
		_lastVersion = pageList.get(pageIdx).title;
		AppLog.info("OhaCtrl.checkConfigR: LoadConfigUrl cp1 _lastVersion" + _lastVersion + ";_version"
				+ _version);
		if (_lastVersion != null) {
			if (_lastVersion.length() == 0) {
				_page.title = _version;
				AppLog.info("OhaCtrl.checkConfigR: LoadConfigUrl cp2 _lastVersion" + _version
						+ ";_version" + _version);
			}
		}
		_page.title = _version;
		try {
			ohaLoadIntf.onFlag(pageIdx, false);
			setDeviceReady(pageIdx);
			verMgr.createUiJson(_page, true);
		} catch (Exception e) {
			// the page could not be set up, so it is taken out of the list again
			pageList.remove(pageIdx);
			throw e;
		}
		String strUrlPath = FileUtil.getCachePath(AppConfig.mapNamespaceUrl);
		AppLog.info("AddAsssetPage strUrlPath=" + strUrlPath);
		strUrlPath = strUrlPath.replace("http://", "");
		File _filePath = new File(this.context.getFilesDir(), "OhaPage_" + _page.index
				+ OhaOptions.curCacheDir + "/" + strUrlPath);
		AppLog.info("AddAsssetPage strUrlPath=" + _filePath.getAbsolutePath());

		new FileUtil(this.context).copyAssetDirectory("html/default", _filePath.getAbsolutePath());
		pageList.set(pageIdx, _page);
		if (resultObj != null) {
			_page.note = resultObj.titles[0];
			_page.extra = resultObj.titles[1];
			AppLog.info("OhaCtrl.checkConfigR: _page.Title=" + _page.note + ";Subtitle="
					+ _page.extra);
			try {
				AppLog.info("OhaCtrl.checkConfigR: LoadConfigUrl DownloadIconNew start cp0");
				// The icon is only fetched when none is present; a failed download is only logged
				// and the page stays added.
				if (getIconDrawable(_page.index) == null) {
					DownloadIconNew(_page.index, serCnfgPage, false);
				}
			} catch (Exception e) {
				AppLog.warn("OhaCtrl.checkConfigR: LoadConfigUrl DownloadIconNew  cp0 fail");
			}
			ohaLoadIntf.onStart();
		}
		// The page table is saved only when the page was set up completely.
		SavePageTable();
		return pageIdx;
	} catch (InterruptedException e) {
		threadException = new Exception("Page load is interrupted!!");
		e.printStackTrace();
		SoftwareUrl = softPath;
		AppLog.info("ohaLoadIntf.LoadPageResult fail cp1");
		// onFailure is only reported to callers that passed a negative pageIdx and failed before
		// the page was added.
		if (pageIdx < 0)
			ohaLoadIntf.onFailure(SoftwareUrl, false, threadException);
	} catch (Exception e) {
		e.printStackTrace();
		if (AppConfig.verboseLogging) Log.e("TENS", "checkConfigR exception(" + e.getMessage() + ")");
		threadException = new Exception("Page load is failed!!");
		AppLog.info("ohaLoadIntf.LoadPageResult fail cp2");
		if (pageIdx < 0)
			ohaLoadIntf.onFailure(SoftwareUrl, false, threadException);
	}
	return pageIdx;
}

private void setPageLock(int pageIdx) {
	ItemRecord _page = pageList.get(pageIdx);
	String addr = _page.checksum;
	boolean enable = _page.selected;

	if (!enable) {
		// Only for unselected pages: every modified device whose command equals the page checksum
		// reports its maxValue as progress.
		for (int m = 0; m < ohaApi.getDevices().size(); m++) {
			ParamList element1 = (ParamList) ohaApi.getDevices().get(m);
			if ((element1.command.compareTo(addr) == 0)) {
				if (element1.modified)
					ohaWebInterface.onPageProgress(pageIdx, element1.maxValue);
			}
		}
	}
}

private void showErrPopup(String msgTitle, String msgBody) {
	if (AppConfig.verboseLogging) Log.i("TENS", "OhaCtrl.showErrPopup()");

	new AlertDialog.Builder(context).setIcon(R.drawable.error).setTitle(msgTitle).setMessage(msgBody)
			.setNeutralButton(R.string.backMsg, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			}).show();
}

private void stop() {
	Log.i(OhaOptions.logTag, "OhaApi.stop()");
	// The page table is saved so the page list outlives this controller.
	SavePageTable();
}

private void testUiVersion(int pageIdx) {
	AppLog.info("OhaCtrl.testUiVersion(" + pageIdx	+ ") start");

	int _pageId = getPageId(pageIdx);
	ItemRecord _page = pageList.get(pageIdx);
	ArrayList<VersionInfo> list = (ArrayList<VersionInfo>) verMgr.listUiInfos(_page);

	AppLog.info("OhaCtrl.testUiVersion cp, before check UI number, _pageId=" + _pageId);
	try {
		boolean re;
		String KeyCur=null;
		String KeyPre0=null;

		// Round-trips the current-UI lock: it must start unlocked, read back locked after setting
		// and unlocked after clearing.
		re=verMgr.isCurrentLocked(_page);
		if (re)
			throw(new Exception("Current UI is Locked"));
		verMgr.setCurrentLock(_page,true);
		re=verMgr.isCurrentLocked(_page);
		if (!re)
			throw(new Exception("Error!! Current UI is not set as Locked"));
		verMgr.setCurrentLock(_page,false);
		re=verMgr.isCurrentLocked(_page);
		if (re)
			throw(new Exception("Error!! Current UI is set as Locked"));

		int uiNoMax=3;
		AppLog.info("testUiVersion cp 1, list.size()=" + list.size() + ", uiNoMax=" + uiNoMax);
		// With more than 3 UI versions, index 3 is locked and all others unlocked. With 5
		// versions, index 3 must survive removeUi while index 4 is removed.
		if (list.size() > uiNoMax) {
			AppLog.info("testUiVersion cp 1a, UI No.(" + list.size() + ") large then " +  uiNoMax);
			for (int i=0; i<list.size(); i++) {
				re = verMgr.isUiLocked(_page,list.get(i).oldVersion);
				AppLog.info("UI with index:" + i + " is Locked? " + re );
				if (i==uiNoMax) {
					AppLog.info("Set UI(" + i + ") as Lock,  key=" + list.get(i).oldVersion);
					verMgr.setUiLock(_page, list.get(i).oldVersion,true);
					re = verMgr.isUiLocked(_page,list.get(i).oldVersion);
					if (!re)
						throw (new Exception("UI with index:" + i + " set lock is fail"));
					AppLog.info("Set UI(" + i + ") as Lock,  key=" + list.get(i).oldVersion + ", OK");
				}
				else  {
					AppLog.info("Set UI(" + i + ") as Unlock,  key=" + list.get(i).oldVersion);
					verMgr.setUiLock(_page, list.get(i).oldVersion, false);
					re = verMgr.isUiLocked(_page, list.get(i).oldVersion);
					if (re)
						throw (new Exception("UI with index:" + i + " set unlock is fail"));
					AppLog.info("Set UI(" + i + ") as Unlock,  key=" + list.get(i).oldVersion + ", OK");
				}
			}
			AppLog.info("testUiVersion cp 1b");
			for (int i=uiNoMax; i<list.size(); i++) {
				if (i==uiNoMax) {
					re = verMgr.isUiLocked(_page, list.get(i).oldVersion);
					if (!re)
						throw (new Exception("The last UI must be locked!!"));
					AppLog.info("Remove UI(" + i + ") with key=" + list.get(i).oldVersion);
					re = verMgr.removeUi(_page, list.get(i).oldVersion);
					// removeUi must return false for a locked UI and true for an unlocked one.
					if (re)
						throw (new Exception("The last UI(" + i + "/" + list.size() + ") must be locked, but it is removed!! key=" + list.get(i).oldVersion));
				}
				else {
					re = verMgr.isUiLocked(_page, list.get(i).oldVersion);
					if (re)
						throw (new Exception("The UI(" + i + "/" + list.size() + ") must not locked!! key=" + list.get(i).oldVersion));
					AppLog.info("Remove UI(" + i + ") with key=" + list.get(i).oldVersion);
					re = verMgr.removeUi(_page, list.get(i).oldVersion);
					if (!re)
						throw (new Exception("The UI is not locked, but it can't be removed!!"));
				}
				AppLog.info("removeUI(" + _pageId + ", " + list.get(i).oldVersion + ") return " + re);
			}
		}
		AppLog.info("testUiVersion cp 2");
		list = (ArrayList<VersionInfo>) verMgr.listUiInfos(_page);
		KeyPre0=list.get(0).oldVersion;
		{
			KeyCur=verMgr.getUiInfo(_page).oldVersion;
			AppLog.info("testUiVersion cp 2a, before setUiVersion, KeyCur=" + KeyCur + ", KeyPre0=" + KeyPre0);
		}
		// Switches current to the first listed UI; the previous current must then be found by its
		// key, and switching back must restore both keys.
		verMgr.setUiVersion2(_page, KeyPre0);
		{
			String _KeyCur=verMgr.getUiInfo(_page).oldVersion;
			String _KeyPre=verMgr.getUiInfoByDate(_page,KeyCur).oldVersion;
			AppLog.info("testUiVersion cp 2b, after setUiVersion, KeyCur=" + _KeyCur + ", Key for previous CUR=" + _KeyPre);
			if (_KeyCur.compareTo(KeyPre0)!=0)
				throw( new Exception("Error!!Current updateTime(" + _KeyCur	+ ") is not equal prev0 updateTime(" + KeyPre0 + ")"));
			if (_KeyPre.compareTo(KeyCur)!=0)
				throw( new Exception("Error!!Prev updateTime(" + _KeyPre	+ ") is not equal to prev Cur updateTime(" + KeyCur + ")"));
			AppLog.info("testUiVersion cp 3, before setUiVersion, from current key=" + _KeyCur + " to previous CUR key=" + KeyCur);
		}

		verMgr.setUiVersion2(_page, KeyCur);
		String _KeyCur=verMgr.getUiInfo(_page).oldVersion;
		String _KeyPre=verMgr.getUiInfoByDate(_page,KeyPre0).oldVersion;
		AppLog.info("testUiVersion cp 3a, after setUiVersion, KeyCur=" + _KeyCur + ", Key for previous CUR=" + _KeyPre);
		if (_KeyCur.compareTo(KeyCur)!=0) {
			AppLog.warn("Error!!Current updateTime(" + _KeyCur + " is not equal to prev Cur updateTime(" + KeyCur);
			throw( new Exception("Error!!Current updateTime(" + _KeyCur + " is not equal to prev Cur updateTime(" + KeyCur));
		}
		if (_KeyPre.compareTo(KeyPre0)!=0) {
			AppLog.warn("Error!!Prev updateTime(" + _KeyPre + " is not equal to prev0 updateTime(" + KeyPre0);
			throw( new Exception("Error!!Prev updateTime(" + _KeyPre + " is not equal to prev0 updateTime(" + KeyPre0));
		}
		AppLog.info("testUiVersion OK");
	} catch (Exception e) {
		e.printStackTrace();
	}
}
}
