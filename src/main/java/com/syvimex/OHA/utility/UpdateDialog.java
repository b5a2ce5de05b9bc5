/*
 * Shows a non-cancelable dialog comparing a current and a new version string, and tells an
 * UpdateListener when the user closes it. open stores the listener and versions and then shows the
 * dialog. displayDialog inflates a fresh layout, fills it and binds the close controls. It then
 * creates the dialog directly when on the main thread, or posts that work to the handler passed to
 * the constructor. dismissDialog closes the dialog from any thread, posting to a main-looper
 * handler when it is called off the main thread.
 */
package com.syvimex.OHA.utility;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.oha.happydoit.R;
import com.syvimex.OHA.log.AppLog;
import com.syvimex.home.Home;
import com.syvimex.home.oMassageApp;

public class UpdateDialog {

	private View updateView;
	private TextView messageView;
	private TextView currentVersionView;

	private TextView newVersionView = null;
	private ImageView backwardImage;
	Button cancelButton;

	private UpdateListener listener;
	AlertDialog dialog = null;

	Context context;
	String currentVersion;
	String newVersion;
	
	boolean pending;

	Handler handler, handler2;

	public UpdateDialog(Handler handler, Context context, String currentVersion, String newVersion) {
		// This handler is bound to the main looper whichever thread builds the object, so
		// dismissDialog can always reach the UI thread.
		handler2 = new Handler(Looper.getMainLooper());
		
		this.context = context;
		oMassageApp app = ((oMassageApp) context.getApplicationContext());
		Home page = (Home) this.context;

		this.currentVersion = currentVersion;
		this.newVersion = newVersion;
		this.handler = handler;
	}

	/**
	 * Needs inflateView to have run, since both controls are found there. Each control tells the
	 * listener before dismissing.
	 */
	public void bindButtons() {
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onDismiss();
				dialog.dismiss();
			}
		});
		backwardImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onDismiss();
				dialog.dismiss();
			}
		});
	}
	
	public void displayDialog(){
		inflateView();
		messageView.setVisibility(View.INVISIBLE);
		
		DebugLog.logInfo("ShowDialog .mstrNewVersion="+newVersion);
		currentVersionView.setText(currentVersion);
		newVersionView.setText(newVersion);
		
		bindButtons();
		
		// Window work must happen on the UI thread; otherwise the same steps run inside a runnable
		// posted to the caller's handler.
		if (Looper.myLooper() == Looper.getMainLooper()) {
		    // current thread is the main/UI thread
			try {
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
						context, R.style.dialog);
				dialogBuilder.setView(updateView);
				// A dialog that is still showing from an earlier call is closed before the field
				// is replaced, so only one stays on screen.
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				dialog = dialogBuilder.create();
				// Back and outside touches cannot close it, so the cancel button and the back
				// image are the only ways out, and both notify the listener.
				dialog.setCancelable(false);
				
				Window window = dialog.getWindow();
				window.setBackgroundDrawable(new BitmapDrawable());
				dialog.setView(updateView, 0, 0, 0, 0);
				dialog.show();
				
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						
					}
				});

			} catch (Exception e) {
				// Any failure while building or showing is logged and dropped, leaving no dialog
				// on screen and no listener call.
				Log.e("showProgressing", "showAtLocation", e);
			}
		}else{
			// current thread is not a main/UI thread
			handler.post( new Runnable() {
			        @Override
			        public void run() {
						AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
								context, R.style.dialog);
						dialogBuilder.setView(updateView);
						if (dialog != null && dialog.isShowing()) {
							dialog.dismiss();
						}
						dialog = dialogBuilder.create();
						dialog.setCancelable(false);
						
						Window window = dialog.getWindow();
						window.setBackgroundDrawable(new BitmapDrawable());
						dialog.setView(updateView, 0, 0, 0, 0);
						dialog.show();
						
						dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
							
							@Override
							public void onCancel(DialogInterface dialog) {
								
							}
						});
			        }
			      });
		}
		
		
		
	}

	public void dismissDialog(){
		AppLog.log("dialog_update_page close");
		
		if (Looper.myLooper() == Looper.getMainLooper()) {
		    // current thread is the main/UI thread
			if( dialog != null && dialog.isShowing() ) {
				dialog.dismiss();
			}
		}else{
			// The showing check runs on the main thread, against whatever dialog is current when
			// the runnable executes.
			handler2.post(new Runnable() {
				@Override
				public void run() {
					if( dialog != null && dialog.isShowing() ) {
						pending = false;
						dialog.dismiss();
					}
					
				}
			});
		}
	}
	
	public void inflateView() {
		updateView = ((LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.dialog_update_page, null);
		TextView titleView = (TextView) updateView.findViewById(R.id.tvTitle);
		messageView = (TextView) updateView.findViewById(R.id.tvMsg);
		messageView.setVisibility(View.INVISIBLE);
		currentVersionView = (TextView) updateView
				.findViewById(R.id.tvCurVer);
		newVersionView = (TextView) updateView.findViewById(R.id.tvNewVer);
		backwardImage = (ImageView) updateView.findViewById(R.id.ivPageBackward);
		cancelButton = (Button) updateView.findViewById(R.id.btnCancelUpdate);
	}
	
	public interface UpdateListener {
		public void onDismiss();
	}

	/**
	 * These versions replace the ones given to the constructor before the dialog is shown.
	 */
	public void open( UpdateListener listener, String currentVersion, String newVersion) {
		this.listener = listener;
		this.currentVersion = currentVersion;
		this.newVersion = newVersion;
		
		show();
	}

	
	
	public void show() {
		displayDialog();
	}

}
