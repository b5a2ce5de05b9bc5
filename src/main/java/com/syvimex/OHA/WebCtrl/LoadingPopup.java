/*
 * Shows a full-screen, translucent popup over an Activity, with a spinning logo, an optional
 * message and an optional close button. init builds the window once from the oha_progress_bar_new
 * layout. showFor starts the spin and shows the window, while dismiss and setMessage post their
 * view work to the main looper. The close button and window dismissal are forwarded to the
 * DismissListener, which does nothing until setListener replaces it.
 */
package com.syvimex.OHA.WebCtrl;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.oha.happydoit.R;

public class LoadingPopup {

	private Context context = null;
	private View decorView = null;
	private ViewGroup contentView;
	private PopupWindow popupWindow = null;
	private TextView progressText;
	private Button closeButton = null;
	private ImageView logoImage = null;

	private AnimationSet animSet = null;
	private RotateAnimation rotateAnim = null;

	private Handler handler = null;
	
	private DismissListener listener = new DismissListener() {

		@Override
		public void onDismiss() {}

		@Override
		public void onConfirm() {}
	};


	/**
	 * The context must be an Activity, because init casts it to reach the content view that the
	 * popup is anchored to.
	 */
	public LoadingPopup(Context context){
		this.context = context;
		init();
	}

	private void init(){

		this.handler = new Handler(Looper.getMainLooper());

		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Activity activity = (Activity) context;

		this.decorView = activity.getWindow().getDecorView();
		this.contentView = (ViewGroup) decorView.findViewById(android.R.id.content);

		Point size = new Point();
		wm.getDefaultDisplay().getSize(size);

		int width = size.x;
		int height = size.y;

		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.oha_progress_bar_new, null);

		/*
		 * setup animation on oha logo.
		 */
		animSet = new AnimationSet(true);
		// Spins a full turn about the image centre; a repeat count of -1 means forever, and
		// showFor replaces the duration set here.
		rotateAnim = new RotateAnimation(0, 360, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);

		rotateAnim.setDuration(2000);
		rotateAnim.setRepeatCount(-1);
		rotateAnim.setFillAfter(false);

		rotateAnim.setInterpolator(context, android.R.anim.linear_interpolator);

		animSet.addAnimation(rotateAnim);

		this.logoImage = (ImageView) view.findViewById(R.id.ohaTagIv);

		this.progressText = (TextView) view.findViewById(R.id.progTv);
		this.progressText.setVisibility(View.GONE);
		this.closeButton = (Button) view.findViewById(R.id.button1);
		this.closeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				listener.onConfirm();
			}
		});
		this.closeButton.setVisibility(View.GONE);

		this.popupWindow = new PopupWindow(context);
		this.popupWindow.setContentView(view);
		this.popupWindow.setWidth(width);
		this.popupWindow.setHeight(height);
		this.popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				listener.onDismiss();
			}
		});

		// An alpha of 64 out of 255 leaves the default background about one quarter opaque.
		this.popupWindow.getBackground().setAlpha(64);
		this.popupWindow.setFocusable(true);
		this.popupWindow.setOutsideTouchable(false);
	}

	/**
	 * Dismiss the popup window.
	 */
	public void dismiss() {

		// Posting lets dismiss be called from any thread; the animation is cleared even when the
		// popup is not showing.
		this.handler.post(new Runnable() {

			@Override
			public void run() {

				logoImage.clearAnimation();
				
				if(popupWindow != null) {
					if(popupWindow.isShowing()) {
						popupWindow.dismiss();
					}
				}
			}
		});
	}

	/**
	 * Indicate whether the close button is visible or not.
	 * @param param true to show the close button
	 */
	public void setButtonVisible(boolean param) {

		// Unlike setMessage, this changes the view directly instead of posting to the main looper.
		if(param) {
			this.closeButton.setVisibility(View.VISIBLE);
		} else {
			this.closeButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Sets the time for one logo turn only; the next showFor call overwrites it.
	 */
	public void setDuration2(int visibilityTime) {

		rotateAnim.setDuration(visibilityTime);
	}
	
	public void setListener(DismissListener listener) {

		this.listener = listener;
	}

	public void setMessage(String message) {

		Handler uiHandler = this.handler;
		// MessageTask keeps the message it was given, so the posted runnable reads that value when
		// it runs; null clears and hides the text.
		uiHandler.post(new MessageTask(message) {

			@Override
			public void run() {

				if(message == null) {
					progressText.setText("");
					progressText.setVisibility(View.GONE);
				} else {
					progressText.setText(message);
					progressText.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	public void showDefault() {
		showFor(2000);
	}

	/**
	 * visibilityTime sets the time for one logo turn, not how long the popup stays up. The spin
	 * restarts even if the popup is already showing. The window is shown at once on the main
	 * thread and is posted to the content view from other threads.
	 */
	public void showFor(int visibilityTime) {

		rotateAnim.setDuration(visibilityTime);
		rotateAnim.setInterpolator(context, android.R.anim.linear_interpolator);
		logoImage.startAnimation(rotateAnim);

		if(popupWindow.isShowing()) {
			return;
		}

		if(Looper.myLooper() == Looper.getMainLooper()) {
			try {
				popupWindow.showAtLocation(contentView, Gravity.CENTER, 0, 0);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			this.contentView.post(new Runnable() {

				@Override
				public void run() {

					popupWindow.showAtLocation(contentView, Gravity.CENTER, 0, 0);
				}
			});
		}
	}

	private abstract class MessageTask implements Runnable {

		protected String message = null;

		public MessageTask(String message) {

			this.message = message;
		}
	}
}
