package com.syvimex.OHA.WebCtrl;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syvimex.OHA.utility.MultiSwipeRefreshLayout;
import com.syvimex.home.Home;
import com.syvimex.oha_api.API.OhaOptions;
import com.syvimex.usermanual.HomeListScrollWebView;
import java.util.Calendar;
import java.util.Locale;

public class FragmentOhaWebCtrl extends android.support.v4.app.e implements SwipeRefreshLayout.j {

	OhaConfig config;
	Context context;
	private WindowManager windowManager;
	int screenState;
	private CaptureListener callback;
	MultiSwipeRefreshLayout swipeRefresh = null;
	private Handler handler = null;
	private boolean allowScrollEvents = false;
	private boolean isBgCaptureRunning = false;
	private boolean defaultMargins = true;
	private boolean bodySizeReceived = false;
	public String pageKey = null;
	public String appIdBackup = null;
	public String softUrl = null;
	public String subDevSoftUrl = null;
	public String appOverrideUrl = null;
	public boolean bgEnabled = true;
	public int deviceIndex = -1;
	public boolean visibleToUser = false;
	public int pageId = -1;
	public int pageId2 = -1;
	Object lock = new Object();
	int loadCount = 0;
	String displayMode = "on";
	boolean pageLoaded = false;
	public HomeListScrollWebView mainWebView = null;
	private HomeListScrollWebView bgWebView = null;
	private ImageView imageView = null;
	String bgUrlCurrent = "";
	private RelativeLayout errorLayout = null;
	private RelativeLayout contentLayout = null;
	private TextView messageText = null;
	boolean layoutReady = false;
	int bodyLeft = 0;
	int bodyTop = 0;
	int bodyWidth = 0;
	int bodyHeight = 0;
	int bodyOffset = 0;
	ViewGroup.MarginLayoutParams currentMargins = null;
	String pendingUrl2 = "";
	int bodyPercentY = 15;
	int bodyPercentX = 20;
	AudioHelper audioHelper = null;
	String pendingBgUrl = "";
	boolean bgLoading = false;
	double bodyScaleW = -1.0;
	double bodyScaleH = -1.0;
	public boolean finishedFlag = false;
	boolean firstLoad = true;
	boolean pollingEnabled = false;
	boolean bgLoaded = false;
	boolean destroyed2 = false;
	String bgPageUrl = "";
	private AlertDialog alertDialog = null;
	private OhaMiniWebLoader downloader = null;

	public interface WebScrollListener {
		void onScrollState(boolean scrolling);

		void onScrollChanged(int left, int top, int oldLeft, int oldTop);
	}

	public abstract class BackgroundLoadTask implements Runnable {
		protected String url = null;
		protected boolean silent = false;
		protected boolean flagged = false;
		protected int index = -1;

		public BackgroundLoadTask(int i) {
			this.index = i;
		}

		public BackgroundLoadTask(boolean silent) {
			this.silent = silent;
		}

		public BackgroundLoadTask(String url) {
			this.url = url;
		}

		public BackgroundLoadTask(String url, boolean silent) {
			this.url = url;
			this.silent = silent;
		}

		public BackgroundLoadTask(boolean silent, String url) {

			this.url = url;
			this.flagged = silent;
		}

	};



	public String onWebClick(boolean inBackgroud, int index,
			String urlInfo, String curWebUrl, String strUrlClickInfo) {


		if (com.syvimex.home.AppConfig.verboseLogging) {
			android.util.Log.i(OhaOptions.logTag, (inBackgroud ? (index + "FragmentOhaWebCtrl.onWebClick bg:")
					: (index + "FragmentOhaWebCtrl.onWebClick : ")) + strUrlClickInfo);
		}
		logMessage("J_CMD", strUrlClickInfo, true);

		{
			if (mainWebView.getVisibility() == View.INVISIBLE
					&& !inBackgroud) {
				if (com.syvimex.home.AppConfig.verboseLogging) {
					android.util.Log.i(OhaOptions.logTag, index
							+ "FragmentOhaWebCtrl.onWebClick normal return View.INVISIBLE:"
							+ strUrlClickInfo);
				}
				return null;
			}
		}

		
		
		if (strUrlClickInfo.compareTo("oha://_Stus") == 0) {
			
			com.syvimex.OHA.log.AppLog.write("FragmentOhaWebCtrl receive oha://_Stus");
			final String info = strUrlClickInfo;
			if (com.syvimex.home.AppConfig.floatWindowLog && com.syvimex.home.AppConfig.floatWindowShow && com.syvimex.home.FloatWindowManager.floatWindow!=null){
				if (Looper.myLooper()==Looper.getMainLooper()){
					com.syvimex.home.FloatWindowManager.floatWindow.log(strUrlClickInfo);
				}
				else{
				handler.post(new com.syvimex.OHA.OhaTaskBase(info){
					@Override
					public void run(){
						String strTimeSuffix = null;
						final Calendar c = Calendar.getInstance(Locale.getDefault());
						strTimeSuffix = ":" + c.get(Calendar.MINUTE) + ":"
								+ c.get(Calendar.SECOND);
						com.syvimex.home.FloatWindowManager.floatWindow.log(firstText + strTimeSuffix);
					}
				});
				}
			}
			
			if (com.syvimex.home.AppConfig.autoSetDevice) {
				if (com.syvimex.home.AppConfig.useHomeDeviceId) {
					if (deviceIndex == -1) {
						setDeviceId(((Home) context).deviceManager.currentDeviceId);
					}
				}
			}

			String strUUID = "";
			String strFwVersion = null;
			try {
				strUUID = ((Home) context).deviceManager.getUuid(deviceIndex);
				strFwVersion = ((Home) context).deviceManager.getFwVersion(deviceIndex);
			} catch (Exception ex2) {
				ex2.printStackTrace();
				strFwVersion = "";
			}

			
			{
				com.syvimex.OHA.log.AppLog.write("mDeviceId=" + deviceIndex
						+ ";strFwVersion=" + strFwVersion);
			}

			{
				{
					if (appOverrideUrl == null
							|| (appOverrideUrl != null && subDevSoftUrl == null)) {
						{

							String _folderVar = "";
							String _softUrl = "";

							{
								_folderVar = com.syvimex.OHA.utility.PopupUtil
										.getUrlFolder(softUrl);
							}

							if (com.syvimex.home.AppConfig.useSoftUrlMode) {
								_softUrl = pageKey.startsWith("&") ? _folderVar
										: "";
							} else {
								_softUrl = "S"
										+ config.jsonString.replace("\"", "\\\"");
							}

							String _FullInfo = null;

							String strOrignalId = appIdBackup
									.replace(":", ",");

							String strUUIDComplete = null;

							


							boolean bUseDeviceName = false;
							
							{
								if (com.syvimex.home.AppConfig.useWebDevName) {
									if (com.syvimex.home.AppConfig.useHomeDeviceId) {
										{
											bUseDeviceName = true;
											strUUIDComplete = ((Home) context).deviceManager.deviceName
													.replace(":", ",");

										}
									}
								}
							}

							if (bUseDeviceName) {
								_FullInfo = strUUIDComplete;
							} else {
								_FullInfo = strOrignalId;
							}

							com.syvimex.OHA.log.AppLog.write("_Stus OHA_DevReady mDeviceId="
									+ deviceIndex
									+ ";strUUID="
									+ strUUID
									+ ";_softUrl="
									+ _softUrl + ";version:" + strFwVersion);
							if (deviceIndex != -1) {
								return "true" + ":" + deviceIndex + ":"
										+ _FullInfo + ":" + _softUrl + ":"
										+ strUUID + ":" + strFwVersion;
							} else {
								return "false" + ":" + deviceIndex;
							}

						}
					} else {
						{

							String _folderVar = "";
							String _FullInfo = "";
							_folderVar = com.syvimex.OHA.utility.PopupUtil
									.getUrlFolder(subDevSoftUrl);
							_FullInfo = appOverrideUrl
									.replace(":", ",");

							if (deviceIndex != -1) {
								return "true" + ":" + deviceIndex + ":"
										+ _FullInfo + ":" + _folderVar + ":"
										+ strUUID + ":" + strFwVersion;
							} else {
								return "false" + ":" + deviceIndex;
							}

						}
					}
				}
			}

		} else if (strUrlClickInfo.compareTo("oha://getPhoneSid") == 0) {
			String strSid = com.syvimex.oha_api.utility.DeviceUtils.getSerialNumber(context);

				return strSid;
		} else if (strUrlClickInfo.compareTo("oha://reloadUi") == 0) {

			handler.post(new Runnable() {

						@Override
						public void run() {
							onRefresh2();
						}

					});
			return "";

		} else if (destroyed2) {
			

			return null;
		}

		else if (strUrlClickInfo.startsWith("oha://qrcode")) {

				if (com.syvimex.home.AppConfig.verboseLogging) {
					android.util.Log.i(OhaOptions.logTag, index
							+ "FragmentOhaWebCtrl.oha://qrcod: mnPageIdx=" + pageId);	
				}
				((Home) context).startQrScan(pageId);
			

		
		} else if (strUrlClickInfo.startsWith("oha://showToast_")) {
			String[] _pArray = null;
			String _str = null;
			_pArray = strUrlClickInfo.split("_");
			
			if (_pArray.length >= 2) {
				try {
					_str = java.net.URLDecoder.decode(_pArray[1],"utf-8");
					handler.post(new BackgroundLoadTask(_str) {
						@Override
						public void run() {
							Toast.makeText(context, url, Toast.LENGTH_SHORT)
							.show();

						}

					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			
			}

		} else if (strUrlClickInfo.startsWith("oha://updateUi")) {
			if (com.syvimex.home.AppConfig.verboseLogging) {
				android.util.Log.i(OhaOptions.logTag, "FragmentOhaWebCtrl.onWebClick oha://updateUi ");
			}
			handler.post(new BackgroundLoadTask(pageId2) {
				@Override
				public void run() {
					if (com.syvimex.home.AppConfig.verboseLogging) {
						android.util.Log.i(OhaOptions.logTag, "FragmentOhaWebCtrl.onWebClick oha://updateUi 2,"+pageId2);
					}
					callback.onUiUpdate(index);
					

				}

			});

			return null;
		} else if (strUrlClickInfo.startsWith("oha://updateBgUrl")) {
			try {
				String[] _pArray = null;
				_pArray = strUrlClickInfo.split("_");
				if (_pArray.length >= 2) {
					String strDecodedUrl = java.net.URLDecoder.decode(_pArray[1],"utf-8");
					{
						handler.post(new BackgroundLoadTask(strDecodedUrl) {
							@Override
							public void run() {
								loadUrl("", url, false);
								if (com.syvimex.home.AppConfig.verboseLogging) {
									Toast.makeText(context, "updateBgUrl"+url, Toast.LENGTH_SHORT)
									.show();
								}

							}

						});
					}

				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}

		} else if (strUrlClickInfo.startsWith("oha://orientation_")) {
			if (strUrlClickInfo.indexOf("oha://orientation_true") == 0) {
				finishedFlag = true;
				checkOrientation();
			} else {
				finishedFlag = false;
			}

		} else

		if (strUrlClickInfo.startsWith("oha://bodySize_")) {
			if (inBackgroud) {
				return null;
			}
			bodySizeReceived = true;
			String[] _pArray = null;
			_pArray = strUrlClickInfo.split("_");
			if (_pArray.length >= 2) {
				final String strUrlClickInfo2 = _pArray[1];
				pendingUrl2 = strUrlClickInfo2;
				if (_pArray.length >= 3) {
					try {
						bodyPercentY = Integer.parseInt(_pArray[2]);

					} catch (Exception ex) {
						ex.printStackTrace();
						if (com.syvimex.home.AppConfig.verboseLogging) {
							android.util.Log.e("webview", "bodySize_: command fail return:"
									+ strUrlClickInfo);
						}
						return null;
					}
					bodyScaleW = ((double) (bodyPercentY))
							/ ((double) (bodyWidth) / (double) (bodyHeight));
					if (_pArray.length >= 4) {
						try {
							bodyPercentX = Integer.parseInt(_pArray[3]);

						} catch (Exception ex) {
							ex.printStackTrace();
							if (com.syvimex.home.AppConfig.verboseLogging) {
								android.util.Log.e("webview", "bodySize_: command fail return:"
										+ strUrlClickInfo);
							}
							return null;
						}
						if (bodyScaleH == -1) {
							bodyScaleH = ((double) (bodyPercentX))
									/ ((double) (bodyWidth) / (double) (bodyHeight));
						}
					}
				}

				final boolean bg = inBackgroud;
				handler.post(new BackgroundLoadTask(strUrlClickInfo, bg) {
					@Override
					public void run() {
						ViewGroup.MarginLayoutParams _params = null;

						_params = new ViewGroup.MarginLayoutParams(
								mainWebView.getLayoutParams());
						int _leftMargin = _params.leftMargin;
						int _topMargin = _params.topMargin;
						int _rightMargin = _params.rightMargin;
						int _bottomMargin = _params.bottomMargin;
						if (currentMargins == null) {
							if (com.syvimex.home.AppConfig.verboseLogging) {
								android.util.Log.e("webview", "bodySize_: mMarginsParams==null return");
							}
							// keep the whole command so it can be applied later
							if (this.silent == false)
								pendingBgUrl = url;
							return;
						}

						if (pendingUrl2.indexOf("full") == 0) {
							if (silent == true) {
								return;
							}
							_leftMargin = currentMargins.leftMargin;
							_topMargin = currentMargins.topMargin;
							_rightMargin = currentMargins.rightMargin;
							_bottomMargin = currentMargins.bottomMargin;
							defaultMargins = false;
							allowScrollEvents = false;
							RelativeLayout.LayoutParams _params2 = (RelativeLayout.LayoutParams) errorLayout
									.getLayoutParams();
							_params2.setMargins(_params2.leftMargin, 0,
									_params2.rightMargin, _params2.height);
							errorLayout.setLayoutParams(_params2);
							updateRefreshEnabled();
						} else if (pendingUrl2.indexOf("corner") == 0)
							{
							defaultMargins = true;
							allowScrollEvents = true;
							_topMargin = bodyHeight * 8 / 10;
							_leftMargin = _rightMargin * 8 / 10;
							_rightMargin = currentMargins.rightMargin;
							_bottomMargin = currentMargins.bottomMargin;
						} else if (pendingUrl2.indexOf("bottomBar") == 0
								|| pendingUrl2.indexOf("nBottomBar") == 0) {
							if (com.syvimex.home.AppConfig.verboseLogging) {
								android.util.Log.d("webview", "bodySize_:" + bodyLeft + ":" + bodyTop
										+ ":" + bodyWidth + ":" + bodyHeight);
							}


							int _mWbTop1 = (100 - bodyPercentY) * bodyHeight
									/ 100;
							int _mWbTop2 = (100 - bodyPercentX) * bodyHeight
									/ 100;
							if (com.syvimex.home.AppConfig.verboseLogging) {
								android.util.Log.d("webview", "bodySize_:WebViewtop=" + _mWbTop1
										+ "or" + _mWbTop2);
							}
							if (_mWbTop1 > _mWbTop2) {
								_mWbTop1 = _mWbTop2;
							}
							_leftMargin = currentMargins.leftMargin;
							_rightMargin = currentMargins.rightMargin;
							_bottomMargin = currentMargins.bottomMargin;
							if (com.syvimex.home.AppConfig.verboseLogging) {
								android.util.Log.d("webview", "bodySize_:" + _leftMargin + ":" + _mWbTop1
										+ ":" + _rightMargin + ":"
										+ _bottomMargin);
							}

							defaultMargins = true;
							allowScrollEvents = true;
							RelativeLayout.LayoutParams _params2 = (RelativeLayout.LayoutParams) errorLayout
									.getLayoutParams();
							_params2.setMargins(
									_params2.leftMargin,
									bodyHeight / 2 - _params2.height / 2,
									_params2.rightMargin, bodyHeight / 2
											+ _params2.height);
							errorLayout.setLayoutParams(_params2);
							if (pendingUrl2.indexOf("nBottomBar") == 0) {
								isBgCaptureRunning = true;
							} else {
								isBgCaptureRunning = false;
							}
							swipeRefresh.setSwipeEnabled(true);

							resetView(false);
							return;

						} else if (pendingUrl2.indexOf("topBar") == 0) {
							_topMargin = bodyTop;
							_leftMargin = bodyLeft;
							_rightMargin = currentMargins.rightMargin;
							_bottomMargin = bodyHeight
									* (100 - bodyPercentY) / 100;
							defaultMargins = true;
							allowScrollEvents = true;
						} else if (pendingUrl2.indexOf("leftBar") == 0) {
							_topMargin = currentMargins.topMargin;
							_leftMargin = currentMargins.leftMargin;
							_rightMargin = bodyWidth
									* (100 - bodyPercentY) / 100;
							_bottomMargin = currentMargins.bottomMargin;
							defaultMargins = true;
							allowScrollEvents = true;
						} else if (pendingUrl2.indexOf("rightBar") == 0) {
							_topMargin = bodyTop;
							_leftMargin = bodyWidth
									* (100 - bodyPercentY) / 100;
							_rightMargin = currentMargins.rightMargin;
							_bottomMargin = currentMargins.bottomMargin;
							defaultMargins = true;
							allowScrollEvents = true;
						}

						_params.setMargins(_leftMargin, _topMargin,
								_rightMargin, _bottomMargin);

						RelativeLayout.LayoutParams _params2 = new RelativeLayout.LayoutParams(
								_params);

						mainWebView.setLayoutParams(_params2);

					}

				});

			}
			return null;
		} else if (strUrlClickInfo.compareTo("oha://updateUrl") == 0) {

			updateUrl(false, null);
			return null;
		}

		else if (strUrlClickInfo.indexOf("oha://cookie") == 0) {

			String[] _pArray = strUrlClickInfo.replace("_", "_@").split("_");
			for (int i = 0; i < _pArray.length; i++) {
				_pArray[i] = _pArray[i].substring(1, _pArray[i].length());
				if (com.syvimex.home.AppConfig.verboseLogging) {
					android.util.Log.d(E(), "oha_cookie :(" + pageId2 + ")cookie sub string " + i + ":"
							+ _pArray[i]);
				}
			}

			if (com.syvimex.home.AppConfig.verboseLogging) {
				android.util.Log.d(E(), strUrlClickInfo + " : begin");
			}
			if (_pArray.length == 4) {

				if (_pArray[1].indexOf("write") == 0) {

					if (com.syvimex.home.SettingsStore.addSubDevCookie(inBackgroud, pageId2,
							_pArray[2], _pArray[3], appOverrideUrl,
									subDevSoftUrl)) {

						if (com.syvimex.home.AppConfig.verboseLogging) {
							android.util.Log.d(E(), "oha_cookie :(" + pageId2 + ")"
									+ strUrlClickInfo + " : ok");
						}

					} else {
						if (com.syvimex.home.AppConfig.verboseLogging) {
							android.util.Log.d(E(), "oha_cookie :(" + pageId2 + ")"
									+ strUrlClickInfo + " : fail");
						}

					}

				} else if (_pArray[1].indexOf("read") == 0) {
					String _str = null;
					_str = com.syvimex.home.SettingsStore.getSubDevCookie(
							inBackgroud, pageId2, _pArray[2], appOverrideUrl,
							subDevSoftUrl);
					if (com.syvimex.home.AppConfig.verboseLogging) {
						android.util.Log.d(E(), "oha_cookie :(" + pageId2 + ")"
								+ strUrlClickInfo + " : " + _str);
					}
					if (_str.indexOf("null") >= 0) {
						if (com.syvimex.home.AppConfig.verboseLogging) {
							android.util.Log.d(E(), "oha_cookie :null(" + pageId2 + ")"
									+ strUrlClickInfo + " : " + _str);
						}
						_str = _pArray[3];
					}
					return _str;
				}
			}

			if (_pArray.length == 3) {
				if (_pArray[1].indexOf("remove") == 0) {

					com.syvimex.home.SettingsStore.removeCookie(inBackgroud,
							pageId2, _pArray[2]);
				}
			}

			if (_pArray.length == 2) {
				if (_pArray[1].indexOf("removeAll") == 0) {

					com.syvimex.home.SettingsStore.clearCookieList(inBackgroud,
							pageId2);
				}
			}
			return null;
		}

		else if (strUrlClickInfo.indexOf("oha://ohaUI") == 0) {

			if (inBackgroud) {
				if (com.syvimex.home.AppConfig.verboseLogging) {
					android.util.Log.d(E(), "RunDevReadyBg by oha://ohaUI strBgUrlCur cp0.0");
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (com.syvimex.home.AppConfig.verboseLogging) {
							android.util.Log.d(E(), "RunDevReadyBg by oha://ohaUI strBgUrlCur cp0");
						}
						String _str = null;
						_str = bgWebView.getUrl();
						if (com.syvimex.home.AppConfig.verboseLogging) {
							android.util.Log.d(E(), "RunDevReadyBg by oha://ohaUI strBgUrlCur = " + _str);
						}
						try {
							if (_str != null && _str.length() > 0) {
								OhaConfig.saveUiUrl(_str);
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}

					}

				});

				bgEnabled = false;
				bgLoaded = true;
				handler.removeCallbacks(bgCaptureRetryTask);	
				handler.postDelayed(bgCaptureRetryTask, 5000);	
				
			    if (com.syvimex.home.AppConfig.autoBgUrl 
			    		|| (com.syvimex.home.AppConfig.autoBgFlag 
			    				&& pageKey.indexOf("&") == 0) ) {
			    	if (com.syvimex.home.AppConfig.verboseLogging) {
				      android.util.Log.d(E(),"RunDevReadyBg by oha://ohaUI mstrSoftUrl:"+softUrl);
				      android.util.Log.d(E(), "RunDevReadyBg by oha://ohaUI cp0 mstrBgUrl:"+bgPageUrl);
			    	}
			      boolean dontClearUrl = com.syvimex.home.AppConfig.autoBgUrl;

			      if (com.syvimex.home.AppConfig.verboseLogging) {
			    	  android.util.Log.d(E(), "RunDevReadyBg by oha://ohaUI cp0.1 mstrBgUrl:"+bgUrlCurrent);
			      }
			      handler.post(new Runnable() {
					        	@Override
					    public void run() {
			      if (com.syvimex.home.AppConfig.verboseLogging) {
			    	  android.util.Log.d(E(), "RunDevReadyBg by oha://ohaUI cp1 mstrBgUrl:"+bgUrlCurrent);
			    	  }
			      mainWebView.setVisibility(View.INVISIBLE);
			      swipeRefresh.setSwipeEnabled(true);
			      }});
			    
			    }
				

			} 

		}
		else if (strUrlClickInfo.indexOf("oha://polling_") == 0) {
			
			if (com.syvimex.home.AppConfig.verboseLogging) {
				android.util.Log.d("", "polling switch : " +strUrlClickInfo);
			}
			final String info = strUrlClickInfo;
			
			String[] _pArray = null;
			_pArray = info.split("_");
			

			if (_pArray.length != 2){
				return null;
			}
			if (_pArray[1].compareToIgnoreCase("on") == 0){
				if (com.syvimex.home.AppConfig.verboseLogging) {
					android.util.Log.d("", "polling switch : on");
				}
				setPollingEnable(true);
			}
			else{
			setPollingEnable(false);
			if (com.syvimex.home.AppConfig.verboseLogging) {
				android.util.Log.d("", "polling switch : off");
			}
			}

	
	
		}
		else if (strUrlClickInfo.indexOf("oha://alpha_") == 0&& !inBackgroud) {
			if (com.syvimex.home.AppConfig.verboseLogging) {
				android.util.Log.d("", " oha://alpha_"+strUrlClickInfo);
			}
			final String info = strUrlClickInfo;
			handler.post(new BackgroundLoadTask(info) {
				@Override
				public void run() {
					String[] _pArray = null;

					_pArray = url.split("_");
					
					if (_pArray.length < 2){
						return;
					}

					try {
						float opacity = Float.parseFloat(_pArray[1]);
						if (com.syvimex.home.AppConfig.verboseLogging) {
							android.util.Log.i("TENS", "strUrlClickInfo SetAlpha("+_pArray[1]+")");
						}
						setAlpha(opacity);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			
			return null;
		}
		else if (strUrlClickInfo.indexOf("oha://downloadUi") == 0) {
			com.syvimex.OHA.log.AppLog.write("oha://downloadUi.setEnabled(true) ");
		swipeRefresh.setEnabled(true);
		swipeRefresh.setRefreshing(true);
		onRefresh2();

		}
		else if (strUrlClickInfo.indexOf("oha://searchBar") == 0){
			if (!com.syvimex.home.AppConfig.searchBarEnabled){
				return null;
			}
			
			final String info = strUrlClickInfo;
			handler.post(new BackgroundLoadTask(info) {
				@Override
				public void run() {
					String[] _pArray = null;

					_pArray = url.split("_");
					
					if (_pArray.length < 2){
						return;
					}
					displayMode = _pArray[1];
					if (displayMode.equalsIgnoreCase("on")){
						
						((Home)context).setServiceEnabled(false);
			
					}
					else if (displayMode.equalsIgnoreCase("off")){
						((Home)context).hideButtonsForMode();
					}
					com.syvimex.home.SettingsStore.addSearchBarSwitch(pageId2, displayMode);
				}
			});
			return null;
		}
		else if (strUrlClickInfo.indexOf("oha://layer") == 0){

			if (!com.syvimex.home.AppConfig.searchBarEnabled){
				return null;
			}
			
			final String info = strUrlClickInfo;
			handler.post(new BackgroundLoadTask(info) {
				@Override
				public void run() {
					String[] _pArray = null;

					_pArray = url.split("_");
					
					if (_pArray.length < 3){
						return;
					}

					{
						com.syvimex.OHA.log.AppLog.write("OhaCommand.strLayer "+"_pArray[1]="+_pArray[1]+";_pArray[2]="+_pArray[2]);
					}
					if (_pArray[1].equalsIgnoreCase("0")){
						if (_pArray[2].equalsIgnoreCase("on")){
							mainWebView.setVisibility(View.VISIBLE);
						}
						else if (_pArray[2].equalsIgnoreCase("off")){
							mainWebView.setVisibility(View.INVISIBLE);
						}
					}
					else if (_pArray[1].equalsIgnoreCase("1")){
						if (_pArray[2].equalsIgnoreCase("on")){
							bgWebView.setVisibility(View.VISIBLE);
						}
						else if (_pArray[2].equalsIgnoreCase("off")){
							bgWebView.setVisibility(View.INVISIBLE);
						}
					}
				}
			});
			return null;
		
		}
		else if (strUrlClickInfo.indexOf("oha://uuid") == 0) {
			String uuidRetrieved = ((Home) context).deviceManager.getUuid(deviceIndex);
			com.syvimex.OHA.log.AppLog.write("oha://uuid strUUID="+uuidRetrieved);
			return uuidRetrieved;
		}
		else if (strUrlClickInfo.indexOf("oha://sid") == 0) {
			String strSerialId = ((Home) context).deviceManager.getSerialId(deviceIndex);
			com.syvimex.OHA.log.AppLog.write("oha://uuid strSerialId="+strSerialId);
			return strSerialId;
		} 
		else if (strUrlClickInfo.startsWith("omass://start_")
				|| strUrlClickInfo.startsWith("omass://stop")) {
			if (com.syvimex.home.AppConfig.timerEnabled){
			audioHelper.judgeSyncWebCmd(strUrlClickInfo);
			}
		}
		else if (strUrlClickInfo.startsWith("oha://countdown")) {
			if (com.syvimex.home.AppConfig.timerEnabled){
			return audioHelper.judgeTimerCmd(strUrlClickInfo);
			}
		}
		else if (strUrlClickInfo.startsWith("oha://appTimer")) {
			if (com.syvimex.home.AppConfig.appTimerEnabled){
			return audioHelper.judgeAppTimerCmd(strUrlClickInfo);
			}
		}
		else if (strUrlClickInfo.startsWith("oha://uiMin")) {
			hideLoadDone();
			return "OK";
		}
		
		// Commands that get here are logged to the float window and passed on to the callback.
		if (com.syvimex.home.AppConfig.floatWindowLog && com.syvimex.home.FloatWindowManager.floatWindow!=null){
			final String info = strUrlClickInfo;
			if (Looper.myLooper()==Looper.getMainLooper()){
				com.syvimex.home.FloatWindowManager.floatWindow.log(strUrlClickInfo);
			}
			else{
			handler.post(new com.syvimex.OHA.OhaTaskBase(info){
				@Override
				public void run(){
					com.syvimex.home.FloatWindowManager.floatWindow.log(firstText);
				}
			});
			}
		}
		
		
		return callback.handleCommand(index, pageId2,
				strUrlClickInfo);

		
	}



}
