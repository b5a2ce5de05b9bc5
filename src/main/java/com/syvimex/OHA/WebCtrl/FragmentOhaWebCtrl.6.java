package com.syvimex.OHA.WebCtrl;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvimex.OHA.OhaTaskBase;
import com.syvimex.OHA.log.AppLog;
import com.syvimex.OHA.utility.BackgroundPageLoader;
import com.syvimex.OHA.utility.MultiSwipeRefreshLayout;
import com.syvimex.OHA.utility.PopupUtil;
import com.syvimex.home.Home;
import com.syvimex.home.HomeConfig;
import com.syvimex.oha_api.API.OhaOptions;
import com.syvimex.usermanual.HomeListScrollWebView;
import com.syvimex.usermanual.PictureLoadListener;

public class FragmentOhaWebCtrl extends android.support.v4.app.e implements SwipeRefreshLayout.j {

	public abstract class BackgroundLoadTask implements Runnable
	{
		protected  String url = null;
		protected  boolean silent = false;
		protected  boolean flagged = false;
		protected  int index = -1;
		/**
		 * This form stores the boolean in flagged; the (String, boolean) form stores it in silent.
		 */
		public BackgroundLoadTask(boolean bSilent, String url) {
            this.url = url;
            this.flagged = bSilent;
        }
		public	 BackgroundLoadTask(String url) {
			this.url = url;
		}
        public	 BackgroundLoadTask(String url, boolean bSilent) {
            this.url = url;
            this.silent = bSilent;
        }
        public BackgroundLoadTask(boolean bSilent) {
			this.silent = bSilent;
		}
        public BackgroundLoadTask(int first) {
			this.index = first;
		}
	}	

	public interface LayoutListener {
		void onVisibilityChanged(boolean visible);
		void onScrollChanged(int l, int t, int oldl, int oldt);
	}
	
	MultiSwipeRefreshLayout swipeRefresh = null;
	
	private Handler handler = null;
	
	private boolean allowScrollEvents = false;
	
	private boolean orientationResize = false;
	
	
	
	//Margins
	private boolean defaultMargins = true;
	
	
	//page key 
	public String pageKey = null;
	public String subDevSoftUrl = null; 
	
	public String appOverrideUrl = null;
	
	public boolean isOhaControllerOn = true;
	
	public int deviceIndex = -1;
	
	Runnable timeoutRunnable = new Runnable() {
		@Override
		public void run() {
			AppLog.info("fragmentohawebctrl _timeOutLoadBgPage");
			finishPageRefresh();
		}
	};

	boolean bgSwitch = false;

	public void resetView(final boolean flagOne) {
		// Both scales stay at -1 until set, and until then no layout is applied.
		if((bodyScaleW == -1 ) && (bodyScaleH == -1))
		{
			if(HomeConfig.verboseLogging)
				Log.d("webview", "ResetView: retrun .."+ bodyScaleW );
			return;
		}
		
		int nDelayTime = 200;
		// With flagOne the resize waits for finishedFlag and then runs with no delay; otherwise it
		// runs after 200 ms.
		if(flagOne)
		{
			if(finishedFlag == false)
			{
				if(HomeConfig.verboseLogging)
					Log.d("webview", "ResetView: retrun .."+ bodyScaleW + ";mbIsSupportmdViewOrientationRate="+finishedFlag );
				return;
			}
			else
			{
				nDelayTime = 0;
			}
		}
		if(HomeConfig.verboseLogging)
			Log.d("webview", "ResetView: start .."+ bodyScaleW + ";" + bodyScaleH  );
		webContainer.postDelayed(new OhaTaskBase(flagOne) { 

			@Override
			public void run() {

				if(HomeConfig.verboseLogging)
					Log.d("webview",
					"ResetView: post .."+ resizeViewCount + ";mWebViewright=" + bodyWidth 
					+ ";mRoot_view_web.getRight()=" + webContainer.getRight());

				if(flagOne)
				{
					// the container has not been laid out anew yet: check again shortly
					if((bodyWidth == webContainer.getRight()) && resizeViewCount < 10) 
					{	 
						resizeViewCount++;
						webContainer.postDelayed(new OhaTaskBase(flagOne) {
							@Override
							public void run() {
								resetView(flagOne);
							}
						}, 100);
						
						if(HomeConfig.verboseLogging)
							Log.e("webview",
								"ResetView: wait ..nResetViewCount="+ resizeViewCount + ";mWebViewright=" + bodyWidth
								+ ";mRoot_view_web.getRight()=" + webContainer.getRight());
					}
					else
						resizeViewCount = 0;
				}
				else	
					resizeViewCount = 0;

				int nViewtop = 0;
				int nViewbottom = 0;
				int nViewleft = 0;
				int nViewright = 0;
				int nActionBarHeight = ((Home)context).getActionBarHeight();
				int nStatusBarHeight =  getStatusBarHeight();

				int nBottomViewHieght = 0;
				int nBottomViewHieght_2 = 0; 	

				bodyLeft    = webContainer.getLeft();
				bodyTop     = webContainer.getTop();        	  
				bodyWidth      = webContainer.getRight();          	 
				bodyHeight   = webContainer.getBottom();

				currentMargins = new ViewGroup.MarginLayoutParams(webContainer.getLayoutParams());  
				if(HomeConfig.verboseLogging)
					Log.d("webview","ResetView:"+bodyLeft+":"+bodyTop+":"+bodyWidth+":"+bodyHeight);

				nBottomViewHieght_2 = bodyHeight;
				
				nViewleft = currentMargins.leftMargin;   
				nViewright = currentMargins.rightMargin;	
				nViewbottom = currentMargins.bottomMargin;
				int _nResize = bodyPercentY;
				if( orientationResize  )
				{
					int nSysOrientation = ((Home)context).getRequestedOrientation();
					AppLog.debug("ResetView:nSysOrientation = " + nSysOrientation);
					if(nSysOrientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
							&& nSysOrientation != ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT)
					{
						webViewMargins    = currentMargins;
						// In landscape the usable height is taken from bodyWidth minus both bars.
						// For example, (1920 - 112 - 48) * 15 / 100 = 264, and the next line gives
						// 1760 * 20 / 100 = 352.
						nBottomViewHieght = (int) ((float) (bodyWidth - nActionBarHeight - nStatusBarHeight) * _nResize / 100.0);
						nBottomViewHieght_2 = (int) ((float) (bodyWidth - nActionBarHeight - nStatusBarHeight) * bodyPercentX / 100.0);
						if(HomeConfig.verboseLogging)
							Log.d("webview","ResetView:horizontal viewhieght="+ (bodyWidth - nActionBarHeight) + "+nActionBarHeight="+nActionBarHeight+":nBottomViewHieght="+nBottomViewHieght);
					}
					else
					{
						bgWebViewMargins  = currentMargins;
						// In portrait the height is a share of bodyHeight. For example, 1800 * 15
						// / 100 = 270.
						nBottomViewHieght = (int) ((float) bodyHeight * _nResize / 100.0);
						nBottomViewHieght_2 = (int) ((float) bodyWidth * bodyPercentX / 100.0);
						if(HomeConfig.verboseLogging)
							Log.d("webview","ResetView:Vertical viewhieght="+ bodyHeight + ";nActionBarHeight="+nActionBarHeight+":nBottomViewHieght="+nBottomViewHieght);
					}
				}
				
				if(allowScrollEvents )
				{
					if( orientationResize  )
					{
						_nResize = bodyPercentY;
						if(HomeConfig.verboseLogging)
							Log.d("webview","ResetView:nBottomViewHieght="+ nBottomViewHieght + ";nBottomViewHieght_2="+nBottomViewHieght_2+";mWebViewbottom org ="+bodyHeight);
			
						// The top margin uses the smaller of the two computed heights. For
						// example, 264 against 352 gives nViewtop = bodyHeight - 264.
						if(nBottomViewHieght > nBottomViewHieght_2 )
							nViewtop   = bodyHeight - nBottomViewHieght_2;
						else
							nViewtop   = bodyHeight - nBottomViewHieght;
						if(HomeConfig.verboseLogging)
							Log.d("webview","ResetView:WebViewtop="+ nViewtop + ";_nResize"+_nResize+":mnResizeCmd" + bodyPercentY+ "; mdViewRate = " + bodyScaleW );	
					}
					else
					{
						int nFullHeight = bodyHeight;
						int nFullWidth = bodyWidth;
						// nRate is a percentage of the height, and the division is integer
						// division. For example, width 1080, bodyScaleW 150 and height 1800 give
						// 162000 / 1800 = 90, so nViewtop = 1800 * 10 / 100 = 180.
						int nRate = (int)((double)nFullWidth * (double)bodyScaleW) / nFullHeight;
						if(HomeConfig.verboseLogging)
							Log.d("webview","ResetView:_nResize"+ nRate +":mnResizeCmd" + bodyPercentY+ "; mdViewRate = " + bodyScaleW );
						if(HomeConfig.verboseLogging)
							Log.d("webview","ResetView:mMarginsParams.leftMargin" + currentMargins.leftMargin
								+ ": mMarginsParams.rightMargin" + currentMargins.rightMargin + "; mMarginsParams.bottomMargin = "+currentMargins.bottomMargin);	

						nViewtop = nFullHeight * (100-nRate)/ 100;
					}
					
					if(HomeConfig.verboseLogging)
						Log.d("webview","ResetView:_nResize WebViewtop="+ nViewtop + ":WebViewleft"+nViewleft+ "; WebViewright = "+nViewright+"; WebViewbottom = " + nViewbottom );
					defaultMargins = true;
					allowScrollEvents = true;
					ViewGroup.MarginLayoutParams _params = new ViewGroup.MarginLayoutParams(mainWebView.getLayoutParams());
					_params.setMargins(nViewleft ,nViewtop,nViewright,nViewbottom);
					RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(_params);
					mainWebView.setLayoutParams(params2);
					
					mainWebView.requestLayout();
					
					
					
					// captureCount keeps the top offset given to the web view.
					captureCount = nViewtop;
					
					onPageStage2(0);
				}
					
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) errorLayout.getLayoutParams();
				// The error bar is a tenth of the web view height as it stands now.
				params.height = mainWebView.getHeight() / 10;
				errorLayout.setLayoutParams(params);
				errorLayout.setVisibility(View.INVISIBLE);

				int nTextWidth = titleText.getWidth();
				int nButtonWidth = reloadText.getWidth();

				// The reload text gets the larger of the two widths, so it is never narrower than
				// the title.
				if(nTextWidth > nButtonWidth){
					reloadText.setWidth(nTextWidth);
				}
				else{
					reloadText.setWidth(nButtonWidth);
				}
			}
		}, nDelayTime);
	}

	void sendSubDevOff(String subDevId) {
		if(((Home)context).homeManager.currentDeviceId==-1) return;
		final String args[] = { "D" + subDevId //Device Id
		};

		new Thread(new CommandTask("OHA_SubDevOff", args) {
			public void run() {
				try {
					runJavaCmd2(url, args );
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} ).start();

	}
	
	void sendDevReady() {
		// Nothing is sent while no device is selected (currentDeviceId is -1); the same guard is
		// in the other send methods.
		if(((Home)context).homeManager.currentDeviceId==-1) return;
		final String args[] = { "D" + ((Home)context).homeManager.currentDeviceId //Device Id
				, "S" + pageKey //page key
				, null //jsonString UI Json
				, "S" + ((Home)context).homeManager.getDeviceKey(deviceIndex) //device key
				, "S" + ((Home)context).homeManager.getUserKey(deviceIndex) //user key
		};
		// With omitUiJson the third argument stays null, unless the page key starts with "&",
		// where it is "S" with nothing after it. Otherwise the UI JSON has its double quotes
		// escaped before it is passed.
		if(HomeConfig.omitUiJson) {
			if(pageKey.startsWith("&")) {
				args[2] = "S";
			}
		}
		else {
			args[2] = "S" + config.jsonString.replace("\"", "\\\"");
		}
		new Thread(new CommandTask("OHA_DevReady", args) {
			public void run() {
				try {
					// When bgWebCtrl is null, DevReady is skipped, but the sub-device plug-in
					// still runs after the 2000 ms wait.
					if(bgWebCtrl!=null)
						bgWebCtrl.runJavaCmd(url, args);
					Thread.sleep(2000);
					try {
						subDevPlugIn(appOverrideUrl, subDevSoftUrl, null);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	void sendSubDevReady( String subDevId, String jsonString ) {
		if(((Home)context).homeManager.currentDeviceId==-1) return;
		final String args[] = { "D" + subDevId 
				, "S" + jsonString //JSON String
		};
		
		new Thread(new CommandTask( "OHA_SubDevReady", args) {
			public void run() {
				try {
					runJavaCmd2(url, args);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}


	
	/**
	 * Percentages used by resetView for the view's height shares.
	 */
	int bodyPercentY = 15;
	int bodyPercentX = 20;

	double bodyScaleW = -1;
	double bodyScaleH = -1;
	public boolean finishedFlag = false;
	private PictureLoadListener bitmapCallback = new PictureLoadListener() {
		
		@Override
		public void onPictureReady(String path, String itemKey, Bitmap bitmap) {
			
			
		}
	};
	
	
	int resizeViewCount = 0;

	String currentUrl = "";

	public int captureCount = 0;

	public String mimeType = "image/*";

	String bgPageUrl = "";

	BackgroundPageLoader bgLoader = null;

	private AlertDialog dialog = null;

	public void sentQrCodeResult (final String strQrCodeResult)
    {
        if(HomeConfig.verboseLogging)
        	AppLog.debug("SentQrCodeResult strQrCodeResult = " + strQrCodeResult);

		// The QR result travels in the task's url field.
		new Thread(new BackgroundLoadTask(strQrCodeResult) {
			public void run() {

				final String args[] = {
						"S" + url  //QR code result
				};

				try {
					runJavaCmd2("oha_api.QRCODE", args);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}).start();
    }
	
	public void onRefresh() {
		AppLog.debug("onRefresh SetApiViewRefresh cp1 mbIsoha_controller_on=" + isOhaControllerOn);
		if(mainWebView==null) return;
		
		AppLog.debug("onRefresh SetApiViewRefresh cp2");
		String pageUrl = mainWebView.getUrl();
		AppLog.debug("SetApiViewRefresh onRefresh:"+pageUrl);
		if(pageUrl==null)
		{
			return;
		}
		// The pending timeout is removed first, so only one is queued. After 30 s it ends the
		// refresh even if no load reported back.
		handler.removeCallbacks(timeoutRunnable);
		handler.postDelayed(timeoutRunnable, 30000);
		// Pages from the app assets are only reloaded in place.
		if(bgPageUrl.indexOf("file:///android_asset")==0)
		{
			mainWebView.reload();
			return;
		}
		// A fresh download happens only while the controller is off; otherwise the refresh is left
		// to the timeout.
		if(isOhaControllerOn==false)
		{
			downloadUiAppBg();
		}
	}


	void setSwipeLayoutStatus(final int nWebViewtop,final int YOfPulldown) {
		try {
			if(mainWebView.noScrollChange) return;
			if(swipeRefresh == null ) return;
	
			boolean bIsEnableReload = true;
			String pageUrl = "";
			try {
				if(mainWebView!=null)
					pageUrl = mainWebView.getUrl();
				// With no URL the swipe state is left as it was.
				if(pageUrl==null || pageUrl.length()==0) return;
				AppLog.debug("SetApiWebSwipeLayoutStatus.bIsEnableReload start");
				// Pull-to-refresh is turned off for asset pages, for "&" page keys while the
				// controller is on, and for the fixed host below.
				if( pageUrl.indexOf("file:///android_asset/") == 0  )
				{
					bIsEnableReload = false;
					AppLog.debug("SetApiWebSwipeLayoutStatus.bIsEnableReload = false :" + pageUrl);
				}
				else if( pageKey.startsWith("&") && isOhaControllerOn )
				{
					bIsEnableReload = false;
					AppLog.debug("SetApiWebSwipeLayoutStatus.bIsEnableReload = false :" + pageUrl);
				}
				else if( pageUrl.indexOf("http://203.0.113.76") == 0  )
				{
					bIsEnableReload = false;
					AppLog.debug("SetApiWebSwipeLayoutStatus.bIsEnableReload = false :" + pageUrl);
				}
				else
				{
					AppLog.debug("SetApiWebSwipeLayoutStatus.bIsEnableReload = true :" + pageUrl);
				}
			}catch(Exception e) {
				e.printStackTrace();
			}
			if( bIsEnableReload == true  )
			{
				// When not active, enabling is skipped, but disabling still applies.
				if(!isActive) return;
				AppLog.debug("bIsEnableReload = mSwipeLayout.setEnabled(true) :" + pageUrl);
				swipeRefresh.setEnabled(true);
			}
			else
			{
				swipeRefresh.setEnabled(false);
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}

	}
	
	void setApiWebViewVisibility(int visible) {
		// While HomeConfig.bgSwitch is set, the web view is never shown from here; hiding still
		// works.
		if(HomeConfig.bgSwitch && visible==View.VISIBLE) return;
		if(HomeConfig.verboseLogging)
			Log.i(OhaOptions.logTag, "FragmentOhaWebCtrl.SetApiWebViewVisibility mwebView_ctrl.setVisibility("+visible+")");
		if(mainWebView==null) return;
		// Views are touched only on the main thread. From other threads the change is posted
		// through handler, and the value rides in index.
		if (Looper.getMainLooper() == Looper.myLooper()) { 
			if (mainWebView.getVisibility() != visible) {
				if(visible==View.VISIBLE) {
					PopupUtil.applyAnimation(mainWebView, PopupUtil.AnimationType.Alpha);
					mainWebView.bringToFront(); 
					updateRefreshEnabled();
				}
				else {
					PopupUtil.applyAnimation(mainWebView, PopupUtil.AnimationType.TranslateBT);
				}
				mainWebView.setVisibility(visible); 
			}
			
		} else {
			handler.post(new BackgroundLoadTask(visible) {
				public void run() {
					if(mainWebView==null || index==-1) return;
					
					if(index==View.VISIBLE) {
						PopupUtil.applyAnimation(mainWebView, PopupUtil.AnimationType.Alpha);
						mainWebView.bringToFront();
						updateRefreshEnabled();
					}
					else {
						PopupUtil.applyAnimation(mainWebView, PopupUtil.AnimationType.TranslateBT);
					}
	    			if (mainWebView.getVisibility() != index) {
	    				mainWebView.setVisibility(index);
	    			}
				}
			});
		}
	}
	
	public boolean handlePageEvent(final boolean bswitch, String url, String pageKey, int lastHomeIndex) {
		// Returns false without acting when no background loader is running.
		if(bgLoader==null || !bgLoader.isRunning()) return false;
		if(url.equals("api://bg/DM.html"))
			url = "OHA Platform DM";

		// Only the page that matches this fragment's key updates the device id, and it fires
		// DevReady when switching on.
		if(pageKey.equals(this.pageKey)) {
			this.setDeviceId(lastHomeIndex);
			if(bswitch) {
				triggerDevReady();
			}
		}
		return bgLoader.handleEvent(bswitch,url,pageKey);
	}
	
	public boolean isWebPageFinished() {
		if(webViewCtrl!=null)
			return webViewCtrl.isPageFinished();
		return false;
	}
	
	OhaConfig config;
	
	Context context;
	public HomeListScrollWebView mainWebView = null;
	private ImageView imageView = null;
	private RelativeLayout errorLayout = null;
	private TextView titleText = null;
	private TextView reloadText = null;
	OhaWebViewCtrl webViewCtrl = null;
	OhaWebViewCtrl bgWebCtrl = null;
	int bodyLeft = 0;
	int bodyTop = 0;
	int bodyWidth = 0;
	int bodyHeight = 0;
    int bodyBottom = 0;
	RelativeLayout webContainer;
	ViewGroup.MarginLayoutParams webViewMargins;
	ViewGroup.MarginLayoutParams bgWebViewMargins;
	ViewGroup.MarginLayoutParams currentMargins = null;
	private WindowManager windowManager;
	boolean isActive = true;
	
	private abstract class CommandTask implements Runnable
	{
		protected  String[] args = null;
		protected  String url = null;
		public CommandTask(String url, String[] args) {
			this.url = url;
			this.args = args;
		}
	}
}
