/*
 * Turns the result codes sent by the download service into progress-dialog updates and listener
 * calls. A result of 8343 opens the dialog and 8344 carries a percentage. 8345 reports the saved
 * file name and closes the dialog, and 8346 reports a failure with its message. Dialog work is
 * posted to the handler, and when notify is false only the listener calls happen.
 */
package com.syvimex.OHA;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

public class DownloadResultReceiver extends ResultReceiver {
	private ProgressDialog progressDialog;
	/**
	 * Holds the last percentage from an 8344 result; the 8346 path shows it again because that
	 * bundle carries no progress.
	 */
	protected int progress;
	private boolean notifyEnabled = true;
	/**
	 * This no-op default lets results arrive before setListener is called.
	 */
	private DownloadListener2 listener = new DownloadListener2() {
		@Override
		public void onReceived(String filename) { }
		@Override
		public void onError(String filename, String errorStr) { }
			
	};
	private Context context;
	private Handler handler;
	
	public DownloadResultReceiver(Context context, Handler handler, boolean notify) {
		super(handler);
		this.context = context;
		this.handler = handler;
		notifyEnabled = notify;
	}
	
	public void setListener(DownloadListener2 listener) {
		this.listener = listener;
	}
	
	@Override
	protected void onReceiveResult(int resultCode, Bundle resultData) {

		super.onReceiveResult(resultCode, resultData);
		if (resultCode == 8343) {
			if (!notifyEnabled) {
				return;
			}
			handler.post(new Runnable() {
				@Override
				public void run() {
					progressDialog = new ProgressDialog(context);
					progressDialog.show();
				}
			});
		} else if (resultCode == 8344) {
			// Stored before the notify check, so the value stays current even when no dialog is
			// shown.
			progress = resultData.getInt("progress");
			if (!notifyEnabled) {
				return;
			}
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (progressDialog != null) {
						progressDialog.setProgress(progress);
					}
				}
			});
		} else if (resultCode == 8345) {

			String filename = resultData.getString("filename");
			listener.onReceived(filename);
			if (notifyEnabled) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (progressDialog != null) {
							progressDialog.dismiss();
						}
					}
				});
			}
		} else if (resultCode == 8346) {
			
			if (notifyEnabled) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (progressDialog != null) {
							progressDialog.setProgress(progress);
						}
					}
				});
			}

			String filename = resultData.getString("filename");
			String resultStr = resultData.getString("message");
			listener.onError(filename, resultStr);
		}
	}
}
