/*
 * Writes a model string and a URL to a device through a DeviceIo, reading each back to confirm it,
 * on a background thread. startUpdate normalizes the URL, then starts a BurnTask. The task writes,
 * waits 200 ms, reads back and compares, and after three failed attempts it posts a failure
 * dialog. On a match it reports through the BurnResultListener and posts a success toast. Call
 * setDeviceIo and setBurnListener first: the default DeviceIo reads back null, and the listener
 * starts as null.
 */
package com.syvimex.OHA;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.oha.happydoit.R;
import com.syvimex.home.AppConfig;
import com.syvimex.home.Home;

import util.StringHash;

import java.util.concurrent.Semaphore;

public class OhaBurnDialog {
	private Context context = null;
	private SharedPreferences prefs=null;
	private Handler handler;
	
	/**
	 * This placeholder's reads return null, so every attempt throws a read error until a real
	 * DeviceIo is set.
	 */
	private DeviceIo deviceIo = new DeviceIo() {
		@Override
		public void writeUrl(String url) {
		}
		@Override
		public String readUrl() {
			return null;
		}
		@Override
		public void writeModel(String model) {
		}
		@Override
		public String readModel() {
			return null;
		}
	};
	
	Object lock =new Object();
	/**
	 * Set by the worker thread only when the URL read back matches; it keeps its value across
	 * calls.
	 */
	String burnedUrl="";
	
	boolean trimSlash=true;

	private Semaphore doneSignal = new Semaphore(0);
	
	private BurnResultListener listener=null;
	public String modelName = "";
	public String urlName = "";
	
	public OhaBurnDialog(Context context) {
		this.context = context;

		prefs = context.getSharedPreferences("Developer", Context.MODE_PRIVATE);
		prefs.edit();

		handler = new Handler(Looper.getMainLooper());
	}
	
	private void showWriteFailDialog() {
		handler.post(new Runnable() {
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setMessage("Write fail, retry 3 times!!")
				.setIcon(R.drawable.error)
				.setTitle(context.getString(R.string.oha))
				.setNegativeButton(context.getString(R.string.Cancel),
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				}).setCancelable(true).create().show();
			}
		});
	}
	
	

	public void setDeviceIo(DeviceIo deviceIo) {
		this.deviceIo = deviceIo;
	}
	
	public void setBurnListener(BurnResultListener listener, String modelName, String urlName) {
		this.listener = listener;
		
		this.modelName = modelName;
		this.urlName = urlName;
	}
	
	public interface BurnResultListener {
		void onBurnResult(boolean result, String url, String savedUrl, String model, String savedModel);
	}
	
	public String startUpdate(String model ,String url){
		
		doneSignal = new Semaphore(0);

		// A null or empty URL becomes "", and that is still written and read back. A URL under 128
		// characters loses one trailing slash only when trimSlash is set. A longer one is
		// shortened with StringHash.shorten, becomes "" if that throws, and then loses a trailing
		// slash unconditionally.
		if(url != null && !url.equals("")){
			if (url.length()<128) {
				if (trimSlash) {
					if (url.endsWith("/")) {
						url = url.substring(0 ,url.length() - 1);
					}
				}
			}else{
				try {
					url = StringHash.shorten(url);
				} catch (Exception e) {
					e.printStackTrace();
					url="";
				}
				if (url.endsWith("/")) {
					url = url.substring(0 ,url.length() - 1);
				}
			}
		}else{
			url ="";
		}

		if(AppConfig.verboseLogging)Log.i("TENS", "updateDevice : begin to start " + url);

		// run() reads the url and model fields that BurnTask copied here, because the local url is
		// reassigned above and could not be captured directly.
		new Thread(new BurnTask(url ,model){
			@Override
			public void run() {

				String resultUrl = null;
				String resultModel = null;
				int nTryCount = 0;
				
				boolean mbExit = false;
				
				while (!mbExit) {
					// Reached after three failed attempts; the listener is not called on this path
					// and burnedUrl keeps its previous value.
					if( nTryCount == 3){
						try {
							showWriteFailDialog();
						} catch (Exception e) {
							e.printStackTrace();
							((Home)context).homeManager.logEvent("A_EX", "OhaBurnDialog.updateDevice Exception:" + e.toString() ,true);
							mbExit = true;
						}

						break;
					}
					try {
						boolean writeModelResult = false;
						boolean writeResult = false;
						// A null or empty model skips the model step and counts as written.
						if((model != null && model.length()>0) ) {
							deviceIo.writeModel(model);
							Thread.sleep(200);
							
							resultModel = deviceIo.readModel();
							if (resultModel == null) {
								synchronized(lock){
									lock.notify();
								}
								throw new Exception(context.getString(R.string.read_err_msg)+"(Model)");
							}
							
							if (resultModel.compareTo(model) == 0 ){
								writeModelResult=true;
							}
						} else{
							writeModelResult=true;
						} 

						if(url != null){
							if(AppConfig.verboseLogging)Log.i("TENS", "updateDevice : begin to write url start ");
							deviceIo.writeUrl(url);
							if(AppConfig.verboseLogging)Log.i("TENS", "updateDevice : begin to write url end ");
							Thread.sleep(200);
							
							if(AppConfig.verboseLogging)Log.i("TENS", "updateDevice : begin to readUrl  start ");
							resultUrl = deviceIo.readUrl();
							if(AppConfig.verboseLogging)Log.i("TENS", "updateDevice : begin to readUrl  end ");
							
							if (resultUrl == null) {
								throw new Exception(context.getString(R.string.read_err_msg)+"(URL)");
							}
							if (resultUrl.compareTo(url) == 0) {
								writeResult =true;
								burnedUrl = resultUrl;
							} 
						}

						// A mismatch on either value costs one attempt and repeats both writes.
						if(!writeResult || !writeModelResult){
							nTryCount++;
							if(AppConfig.verboseLogging)Log.i("TENS", "updateDevice : burn nok :" + resultUrl);
							continue;
						}
					} catch (Exception e) {
						e.printStackTrace();
						((Home)context).homeManager.logEvent("A_EX", "OhaBurnDialog.updateDevice Exception:" + e.toString() ,true);
						nTryCount++;
						continue;
					}

					try {
						listener.onBurnResult(true, burnedUrl, url, resultModel, model);
						
						handler.post(new Runnable() {
							public void run() {
								Toast.makeText(context, R.string.oha_burn_ok_msg, Toast.LENGTH_SHORT).show();
							}
						});

						if(AppConfig.verboseLogging)Log.i("TENS", "updateDevice : burn ok :" + burnedUrl);
					} catch (Exception e) {
						e.printStackTrace();
						((Home)context).homeManager.logEvent("A_EX", "OhaBurnDialog.updateDevice Exception:" + e.toString() ,true);
						nTryCount++;
					}
					mbExit = true;
				}
				
				if(AppConfig.verboseLogging)Log.i("TENS", "updateDevice : end" + burnedUrl);
				
				doneSignal.release();
			}
		}).start();
		
		// burnedUrl is read right after the thread starts, so this returns its value from before
		// this update; the new result arrives through the listener.
		if(AppConfig.verboseLogging)Log.i("TENS", "updateDevice : wait done return mStrBurnDoneUrl=" + burnedUrl);
		
		return burnedUrl;
	}
	
	private abstract class BurnTask implements Runnable {
		String url = null;
		String model = null;
		public BurnTask(String url ,String model) {
			this.url = url;
			this.model = model;
		}
	}

}
