/*
 * Fetches two counts from a remote endpoint on a worker thread and hands them to a CountListener:
 * an overall available-device count, and a usage count for this device's manufacturer and model.
 * checkOnline starts the thread, and the thread runs fetchAvailableCount and then fetchUsageCount.
 * Each fetch starts from the value cached in SettingsStore and replaces it, and writes it back,
 * only when the reply parses as a number. The waitForDone flag picks who reports. When it is
 * false, the worker calls the listener. When it is true, the calling thread joins the worker and
 * calls the listener itself. setListener must be called before checkOnline, because both report
 * paths call the listener without a null check.
 */
package app.dialog;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.oha.happydoit.R;
import com.syvimex.OHA.OhaTaskBase;
import com.syvimex.OHA.utility.NetLoader;
import com.syvimex.OHA.utility.NumberUtil;
import com.syvimex.OHA.utility.PopupUtil;
import com.syvimex.home.AppConfig;
import com.syvimex.home.Home;
import com.syvimex.home.SettingsStore;
import com.syvimex.oha_api.bluetooth.AppPreferences;

import java.net.URLEncoder;
import java.util.Locale;

public class DeviceStatusChecker {


	/**
	 * Written by the worker thread and read by whichever thread reports. Each fetch first resets
	 * its field to the SettingsStore cache, so a failed fetch still reports the last stored count
	 * rather than zero.
	 */
	int availableCount = 0;
	int usageCount = 0;
	/**
	 * Copied from checkOnline's argument; it decides whether the worker or the caller invokes the
	 * listener.
	 */
	boolean waitForResult = false;
	Context context;
	CountListener listener ;

	Thread thread = null;
	String model;
	String manufacturer;

	/**
	 * The context must be a Home activity, or the cast below throws. Manufacturer and model are
	 * kept because fetchUsageCount sends them as query parameters.
	 */
	public DeviceStatusChecker(Context c){
		context = c;
		manufacturer= android.os.Build.MANUFACTURER;  // android.os.Build.MANUFACTURER 變數回傳為裝置廠商資訊
		model= android.os.Build.MODEL; //android.os.Build.MODEL 變數回傳為裝置設備名稱


		String brand = android.os.Build.BRAND;

		String bootLoader = android.os.Build.BOOTLOADER;

		String strInfo = ((Home) context).getString( R.string.otg_help_step2_1)+"\n\n" + "Manufacturer: " + manufacturer +  "\nProduct Model: " + model + "\nVer: "+ Build.VERSION.RELEASE ;


		Locale locale = context.getResources().getConfiguration().locale;
		if (!locale.equals(Locale.CHINA)){
			boolean blInChina= AppPreferences.inChina;
		}

		reset();


	}

	public void checkOnline(final boolean waitForDone){
		waitForResult = waitForDone;
		thread = new Thread(new OhaTaskBase(waitForDone) {
			@Override
			public void run() {
				try {
					// flagOne comes from OhaTaskBase, which is built with waitForDone. When it is
					// set, a progress popup is shown; otherwise the worker waits ten seconds
					// before fetching.
					if (flagOne) {PopupUtil.showProgress(context);
					} else  {Thread.sleep(10 * 1000);}
					if (AppConfig.verboseLogging)Log.d("encodedURL",
							"CheckOnLineData.CheckOnlineStatus  start");
					// Both requests run one after the other on this worker thread, so the thread's
					// run time is the sum of the two network calls.
					fetchAvailableCount();
					fetchUsageCount();

					// Only in non-waiting mode does the worker report. It also dismisses the
					// progress popup whether or not the listener throws.
					if (!waitForResult){
						try {
							if (AppConfig.verboseLogging)Log.d("encodedURL",
									"CheckOnLineData.CheckOnlineStatus mnAvaildevCount="
											+ availableCount + "mnDevUsageCount=" + usageCount);
							listener.onCounts(availableCount, usageCount);
						} catch (Exception e) {
							e.printStackTrace();
							PopupUtil.dismissProgress();
						}	PopupUtil.dismissProgress();
					}
				} catch (Exception e) {e.printStackTrace();PopupUtil.dismissProgress();}
			}
		});
		thread.start();
		// The join waits at most ten seconds. If the worker has not finished by then, the listener
		// gets whatever the fields hold at that moment, possibly the cached counts or the initial
		// zeros.
		if	(waitForResult){
		try {
			if (AppConfig.verboseLogging)Log.d("encodedURL",
					"CheckOnLineData.CheckOnlineStatus wait start");
			thread.join(10 * 1000);
			if (AppConfig.verboseLogging)Log.d("encodedURL",
					"CheckOnLineData.CheckOnlineStatus mnAvaildevCount="
							+ availableCount + "mnDevUsageCount=" + usageCount);
			listener.onCounts(availableCount, usageCount);
		} catch (Exception e) {e.printStackTrace();PopupUtil.dismissProgress();}
			PopupUtil.dismissProgress();
		}
	}


	/**
	 * Builds a query with manufacturer and model URL-encoded as UTF-8, plus GetCount=1. A numeric
	 * reply such as "42" sets usageCount to 42 and stores it. An empty or non-numeric reply, or
	 * any exception, leaves the cached value in place.
	 */
	public void fetchUsageCount(){

		try {


			String strChkURL ="http://203.0.113.10/oMass/AndroidDeviceOKList.php?Manufacturer="+ URLEncoder.encode(manufacturer, "UTF-8")+
					 "&ModelName="+URLEncoder.encode(model, "UTF-8")+"&GetCount=1";

			if (AppConfig.verboseLogging) Log.d("encodedURL","CheckOnLineData strChkURL" + strChkURL);
			
			usageCount = SettingsStore.devUsageCount;
			
			String strusageCount =
				new NetLoader( context, strChkURL, "").load();
			if (AppConfig.verboseLogging) Log.d("encodedURL","CheckOnLineData.CheckOtgDevUsageCount=" + strusageCount);
			if ((strusageCount.length() > 0) && NumberUtil.isNumeric(strusageCount)) {
				usageCount = Integer.parseInt(strusageCount);
				SettingsStore.setDevUsageCount(usageCount);
			}
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * The reply is expected to be a JSON-like wrapper. Removing the fixed prefix and every closing
	 * brace turns "var data = { \"count\":17}" into "17", which parses to 17 and is stored. Any
	 * other shape fails the numeric check and keeps the cached count.
	 */
	public void fetchAvailableCount() {

		try {
			availableCount = SettingsStore.availdevCount;
			String strChkURL = "http://203.0.113.10/oMass/AndroidDeviceOKList.php?GetDeviceCount=1";
			if (AppConfig.verboseLogging)Log.d("encodedURL","strChkURL"+strChkURL);
			String strAvaildevCount =
					new NetLoader( context, strChkURL, "").load();
			if (AppConfig.verboseLogging)Log.d("encodedURL","CheckOnLineData.CheckavaildevCount=" + strAvaildevCount);
			if (strAvaildevCount.length() > 0 ) {
				strAvaildevCount = strAvaildevCount.replace("var data = { \"count\":", "");
				strAvaildevCount = strAvaildevCount.replace("}", "");
				if (NumberUtil.isNumeric(strAvaildevCount)) {
					availableCount = Integer.parseInt(strAvaildevCount);
					SettingsStore.setAvaildevCount(availableCount);
				}

			}
		}
		catch (Exception e) {
			if (AppConfig.verboseLogging)Log.e("encodedURL","CheckOnLineData.CheckavaildevCount Exception=" + e.toString());
			e.printStackTrace();
		}
	}
	
	public interface  CountListener {
		public void onCounts(int avCount, int usedCount);
	}
	
	public void setListener(CountListener li){
		listener =li;
	}

	public void reset(){
	}
}
