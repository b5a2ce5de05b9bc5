package com.syvimex.home;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.Toast;
import app.dialog.OtgHelpView;
import app.devlist.DevManagerFragment;
import com.oha.happydoit.R;
import com.syvimex.OHA.WebCtrl.AdminConfigLoader;
import com.syvimex.OHA.WebCtrl.FragmentOhaWebCtrl;
import com.syvimex.OHA.log.AppLog;
import com.syvimex.OHA.utility.DragFloatActionButton;
import com.syvimex.OHA.utility.LinuxUsbMonitor;
import com.syvimex.OHA.utility.PermissionUtil;
import com.syvimex.oha_api.bluetooth.AppPreferences;
import com.syvimex.usermanual.fra_user_manual_main;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;

public class Home extends FragmentActivity implements SearchView.OnQueryTextListener {
	OrientationListener orientationListener;
	LifecycleCallbacks lifecycleCallbacks;
	public float scaleFactor;
	public HomeManager homeManager;
	private int currentIndex;
	private RelativeLayout manualPanel;
	private RelativeLayout bottomLayout;
	RelativeLayout overlayLayout3=null;

	boolean isDialogShown=false;

	private LinuxUsbMonitor ohaManager;
	DragFloatActionButton floatButton;

	private Semaphore addPageSemaphore=null;
	public Handler mainHandler = new Handler(Looper.getMainLooper());
	SearchView searchView = null;
	ListView listView=null;

	Context context=this;

	public fra_user_manual_main userManualFragment = null;
	public DevManagerFragment bleManager=null;

	List<Fragment> fragments = new ArrayList<>();
	OtgHelpView bleScanner = null;

	HomeSearchHelper brightnessTracker = new HomeSearchHelper(this,mainHandler);

	public SearchSuggestions devListManager=new SearchSuggestions(context);

	private PowerChangedReceiver powerReceiver = null;
	private LinearLayout bannerLayout;
	private RelativeLayout panelLayout;
	Button actionButton = null;

	boolean autoStart=false;
	int retryCount=0;
	int homePageEnabled=0;

	NotificationManager notificationManager=null;

	private int systemUiFlags=View.SYSTEM_UI_FLAG_LAYOUT_STABLE
			| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
			| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

	private boolean backPressArmed = false;

	AdminConfigLoader adminCmd;

	boolean finishing = false;
	boolean autoStartScan = true;

	// fades out the banner and hides it
	Runnable hideBannerRunnable = new Runnable() {
		@Override
		public void run() {
			if (bannerLayout != null) {
				AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
				animation.setDuration(1000);
				bannerLayout.startAnimation(animation);
				bannerLayout.setVisibility(View.GONE);
			}
		}
	};

	public String searchText = "";
	public int pageMode = 1;


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK && finishing) {

			// An open info panel takes priority: it is closed along with the search, and nothing
			// else runs for this press.
			if(panelLayout.getVisibility()== View.VISIBLE){
				setInfoView(false);
				hideSearch();
				setBlueFloatButtonVisibility(View.VISIBLE);

				return false;
			}

			// On page 0, a back press is swallowed while bleManager exists but is not running.
			if(currentIndex==0)
				if(bleManager!=null) {
					if(!bleManager.isRunning()) {
						return false;
					}
				}

			if(userManualFragment!=null && ! userManualFragment.handleBackPress()){
				return false;
			}

			if(bleScanner!=null && bleScanner.shown){
				// The scanner view stays open when it does not accept the back press. The press is
				// consumed either way.
				if(bleScanner.onBackPressed()){
					// The service stays on only when keepServiceOnBack is set. In that case the
					// panel is closed unless it is pinned, and forcePanelDismiss closes even a
					// pinned panel.
					if(AppConfig.keepServiceOnBack) {
						if(AppConfig.forcePanelDismiss || !AppConfig.panelPinned)
							dismissPanel();
					}
					else{
						setServiceEnabled(false);
						dismissPanel();
					}
					setBlueFloatButtonVisibility(View.VISIBLE);
				}

				return false;
			}

			// This bounds check avoids an index error when currentIndex points past the fragment
			// list.
			if (fragments.size() > currentIndex) {
				Fragment userFragment = fragments.get(currentIndex);
				// This is an exact class match, so subclasses of FragmentOhaWebCtrl are not asked.
				if (userFragment.getClass() == FragmentOhaWebCtrl.class) {
					if (((FragmentOhaWebCtrl) userFragment).handleBackPress()) {
						return false;
					}
				}
			}

			// each back press removes the last character of the search text
			if(listView!=null && (listView.getVisibility()==View.VISIBLE) && searchText.length()>0){

				// For example, "abc" becomes "ab". A single remaining character clears the query
				// and hides the list instead.
				if(searchText.length()>1){
					searchText = searchText.substring(0,searchText.length()-1);
					searchView.setQuery(searchText,false);
				}
				else {
					searchView.setQuery("", false);
					searchText = "";
					listView.setVisibility(View.INVISIBLE);
					setBlueFloatButtonVisibility(View.VISIBLE);
				}
				return false;
			}

			// a second back press within 3 seconds quits the app
			if (! backPressArmed && ! AppConfig.quitWithoutConfirm) {

				backPressArmed = true;
				Toast.makeText(this, context.getString(R.string.QuitNote), Toast.LENGTH_SHORT).show();

				Timer timer = new Timer();
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						backPressArmed = false;
					}
				}, 3000);
			}else{
				// The second press stops work before leaving, and it still reaches super.onKeyDown
				// afterwards.
				homeManager.stopOmass(true);
				if(!AppPreferences.initialDone)
					finish();
				super.onBackPressed();
			}
		}

		return super.onKeyDown(keyCode, event);
	}


	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// This makes later getIntent() calls return the newest intent rather than the launching
		// one.
		setIntent(intent);


	}


	@Override
	public void onPause() {

		super.onPause();

		if(AppConfig.verboseLogging)
			Log.i("home", "home App onPause");

		// Exceptions here are logged and swallowed, so the running-device check below still runs.
		try{
			homeManager.onPause();

			brightnessTracker.stopSensor();
		if(orientationListener!=null && orientationListener.canDetectOrientation()) orientationListener.disable();

		ohaManager.stop();

		int i, size=fragments.size();

		// The loop only runs when the last entry is non-null.
		if(size>0 && fragments.get(size-1)!=null)
		for(i=0;i<size;i++) {
			if (fragments.get(i).getClass().getName().equals("com.syvimex.OHA.WebCtrl.FragmentOhaWebCtrl")) {
				{
					FragmentOhaWebCtrl wCtrl = (((FragmentOhaWebCtrl) fragments.get(i)));
					// Each reload has its own try, so one failing fragment does not stop the rest.
					try{
						wCtrl.scheduleBgReload();
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}

		}catch (Exception e){
			e.printStackTrace();
		}
		AppLog.write("Home.onPause notifBackgroundNotification");
		if(homeManager.checkRunningDevice(false)){
			AppLog.write("Home.onPause notifBackgroundNotification cp1");
			setNotifyBackground(false);
			// Foreground and lock state are read when this fires, 30 s later, not at pause time.
			mainHandler.postDelayed(new Runnable() {
				@Override
				public void run() {

					AppLog.write("Home.onPause notifBackgroundNotification cp3:"+isApplicationInForeground(context));

					if(HomeManager.lockState.locked || !isApplicationInForeground(context)) startBackgroundService(true);

				}
			},30000);

		}

		AppLog.write("Home.onPause notifBackgroundNotification cp2");
	}

	@Override
	public boolean onQueryTextChange(String newText) {

		if(AppConfig.floatButtonEnabled) floatButton.resetTopPosition();

		searchText = newText;

		// usePreviewSearch decides whether the preview panel or the list view shows the results.
		if (TextUtils.isEmpty(newText)) {

			if(AppConfig.usePreviewSearch) manualPanel.setVisibility(View.INVISIBLE); else
			listView.setVisibility(View.INVISIBLE);
		} else {

			searchText=newText;

			if(AppConfig.usePreviewSearch) showSearchPreview(devListManager.getSuggestions(newText,true),devListManager.resultCount);
			else {
				setListItems(devListManager.getSuggestionArray(newText,true));
				listView.bringToFront();
				listView.setVisibility(View.VISIBLE);
				setBlueFloatButtonVisibility(View.INVISIBLE);
			}
		}
		// Returning false leaves the SearchView's default behaviour in place.
		return false;

	}

	@Override
	public boolean onQueryTextSubmit(String newText) {

		searchText = newText;

		applySearch(newText);

		homeManager.recordSubDevInfo(newText);

		if(userManualFragment!=null)
			if(userManualFragment.cacheManager!=null)  userManualFragment.cacheManager.addSearchText(newText);
		return false;

	}


	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// An empty result means the request was interrupted, so nothing is granted or denied.
		if (grantResults == null || grantResults.length == 0) {
			return;
		}
		switch (requestCode) {
			// Request 1 is the coarse location request used before a Bluetooth scan.
			case 1:
				if(grantResults[0]==PackageManager.PERMISSION_GRANTED){

					mainHandler.post(new Runnable() {
						@Override
						public void run() {

							// Below API 23 the scan starts directly. From 23 on, it waits until
							// location services are enabled.
							if (Build.VERSION.SDK_INT < 23) {
								AppLog.write("Home startBtScan cp1.1");
							} else {

								boolean locationEnabled = PermissionUtil.isLocationEnabled(context);
								if(!locationEnabled){
									showLocationDialog();
									return;
								}
								AppLog.write("Home startBtScan cp1.0");
							}

							homeManager.startBtScan(autoStartScan);

						}
					});
				}else if(grantResults[0]==PackageManager.PERMISSION_DENIED){
					new AlertDialog.Builder(context)
							.setTitle(context.getString(R.string.app_name))
							.setMessage(context.getString(R.string.ble_permission_msg))
							.setNegativeButton(context.getString(R.string.Retry), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									if (Build.VERSION.SDK_INT >= 23) {

										// For Android < Android M, self permissions are always granted.
										if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
											requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
										}

										mainHandler.post(new Runnable() {
											@Override
											public void run() {
												Toast.makeText(context, getString(R.string.ble_permission_msg),Toast.LENGTH_LONG).show();
											}
										});
									}
								}
							})
							.setNeutralButton(context.getString(R.string.action_settings), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									startActivity(new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null)));

									mainHandler.post(new Runnable() {
										@Override
										public void run() {
											Toast.makeText(context, getString(R.string.ble_permission_msg),Toast.LENGTH_LONG).show();
										}
									});

								}
							})
							.setPositiveButton(context.getString(R.string.Cancel), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int i) {
								}
							}).create().show();
				}
				break;
			case 2:
				for (int i = 0; i < permissions.length; i++) {
					if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
						// Only a grant at index 0 opens an image chooser. The web fragment is
						// tried before the manual fragment.
						if (i == 0) {
							AppLog.write("PERMISSION_REQUEST_CAMERA");
							FragmentOhaWebCtrl wCtrl= findWebFragment();
							if(wCtrl!=null) {
								AppLog.write("PERMISSION_REQUEST_CAMERA cp0");
								wCtrl.openImageChooser(wCtrl.imageMimeType);
								// Returning here stops the loop, so later permissions in this
								// result are not checked.
								return;
							}

							AppLog.write("PERMISSION_REQUEST_CAMERA cp1");
							fra_user_manual_main manualFragment=getManualFragment();
							if(manualFragment!=null) {
								AppLog.write("PERMISSION_REQUEST_CAMERA cp2");
								manualFragment.openImageChooser(manualFragment.imageMimeType);
								return;
							}
						}
					}
					else Toast.makeText(this,"权限"+permissions[i]+"申请失败", Toast.LENGTH_SHORT).show();
				}

				break;

			default:
				break;
		}
	}

}
