/*
 * Shows one of two custom alert dialogs built from one layout: an edit dialog that collects a
 * typed value, and a copy dialog that puts the message text on the clipboard. The constructor only
 * stores the title and message. showEditDialog or showCopyDialog stores the listener first and
 * then inflates, wires and shows the dialog, so the listener is set before any button can fire.
 * Each build replaces the view and dialog fields, so the handlers always act on the most recently
 * built dialog.
 */
package com.syvimex.OHA.utility;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.oha.happydoit.R;
import com.syvimex.home.Home;
import com.syvimex.home.oMassageApp;
import com.syvimex.oha_api.bluetooth.AppPreferences;

public class SerialDialog {

	private EditText serialEdit;
	private Button okButton;
	private TextView titleView, messageView;
	private Button cancelButton;
	private CheckBox nextTimeCheck;
	private SerialListener listener;
	AlertDialog dialog = null;

	Context context;
	String title;
	String message;

	public SerialDialog(Context context, View view, String title,
			String message) {
		this.context = context;
		LayoutInflater.from(context);
		oMassageApp app = ((oMassageApp) this.context.getApplicationContext());
		// The context must be a Home activity whose application is an oMassageApp, or these casts
		// throw ClassCastException; the cast results are not kept.
		Home page = (Home) this.context;

		this.title = title;
		this.message = message;
	}

	/**
	 * Before Honeycomb the legacy text clipboard takes the string directly. On newer releases the
	 * string is wrapped in a plain-text ClipData and set as the primary clip, replacing the
	 * previous clip.
	 */
	private void copyToClipboard(String string) {

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			android.text.ClipboardManager clipboardManager = (android.text.ClipboardManager) context
					.getSystemService(Context.CLIPBOARD_SERVICE);
			clipboardManager.setText(string);
			Log.e("version","1 version");
		} else {
			android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context
					.getSystemService(Context.CLIPBOARD_SERVICE);
			android.content.ClipData clip = android.content.ClipData
					.newPlainText("text label", string);

			clipboard.setPrimaryClip(clip);
			Log.e("version","2 version");
		}
	}

	public void buildEditDialog() {
		View layout = ((LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.dialog, null);
		titleView = (TextView) layout.findViewById(R.id.tvTitle);
		messageView = (TextView) layout.findViewById(R.id.tvMsg);
		serialEdit = (EditText) layout.findViewById(R.id.editText_sn);
		serialEdit.setFocusable(true);
		serialEdit.requestFocus();

		titleView.setText(title);
		messageView.setText(message);
		okButton = (Button) layout.findViewById(R.id.btnOk);
		cancelButton = (Button) layout.findViewById(R.id.btnCancel);
		nextTimeCheck = (CheckBox) layout.findViewById(R.id.cbShowNextTime);
		// The box is checked when the end message is currently hidden. The OK handler writes the
		// inverse back, so leaving it checked stores showEndMessage as false.
		nextTimeCheck.setChecked(!AppPreferences.showEndMessage);

		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context,
				R.style.dialog);
		dialogBuilder.setView(layout);
		dialog = dialogBuilder.create();

		Window window = dialog.getWindow();
		window.setBackgroundDrawable(new BitmapDrawable());
		dialog.setView(layout, 0, 0, 0, 0);
		dialog.show();

		// The keyboard is requested 50 ms after show(), which gives the new dialog window time to
		// attach before the focused field asks for input.
		serialEdit.postDelayed(new Runnable() {
			@Override
			public void run() {
				InputMethodManager imm = (InputMethodManager) context
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(serialEdit, 0);
			}
		}, 50);

		serialEdit.setOnKeyListener(new Button.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				String editValue = serialEdit.getText().toString();
				switch (keyCode) {
				case KeyEvent.KEYCODE_ENTER:
					// Enter arrives as both a down and an up event; acting only on down reports
					// the value once. Returning false lets the edit text still handle the key
					// itself.
					if (event.getAction() != KeyEvent.ACTION_DOWN)
						return false;
					InputMethodManager imm = (InputMethodManager) context
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(serialEdit.getWindowToken(),
							0);
					// Enter hides the keyboard and dismisses before reporting, and unlike OK it
					// leaves the checkbox preference as it was.
					dialog.dismiss();
					listener.onResult(true, editValue);
					return false;
				}
				return false;
			}
		});

		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String editValue = serialEdit.getText().toString();
				// The listener receives the raw text, which may be empty; the preference is saved
				// only after the dialog is dismissed.
				listener.onResult(true, editValue);
				dialog.dismiss();
				AppPreferences.setShowEndMessage(!nextTimeCheck.isChecked());
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel always reports false with an empty string, whatever was typed.
				listener.onResult(false, "");
				InputMethodManager imm = (InputMethodManager) context
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(serialEdit.getWindowToken(), 0);
				dialog.dismiss();
			}
		});

	}

	public void buildCopyDialog() {
		View layout = ((LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.dialog, null);
		titleView = (TextView) layout.findViewById(R.id.tvTitle);
		messageView = (TextView) layout.findViewById(R.id.tvMsg);
		serialEdit = (EditText) layout.findViewById(R.id.editText_sn);

		titleView.setText(title);
		messageView.setText(message);
		okButton = (Button) layout.findViewById(R.id.btnOk);
		cancelButton = (Button) layout.findViewById(R.id.btnCancel);

		TextView tv_editText = (TextView) layout
				.findViewById(R.id.tvEditText);
		tv_editText.setVisibility(View.INVISIBLE);
		okButton.setText("COPY");
		nextTimeCheck = (CheckBox) layout.findViewById(R.id.cbShowNextTime);

		nextTimeCheck.setChecked(!AppPreferences.showEndMessage);

		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context,
				R.style.dialog);
		dialogBuilder.setView(layout);
		dialog = dialogBuilder.create();
		// The input field and checkbox stay in the layout but are hidden. The dialog then shows
		// only the title, the message and the two buttons.
		serialEdit.setVisibility(View.INVISIBLE);
		nextTimeCheck.setVisibility(View.INVISIBLE);
		Window window = dialog.getWindow();
		window.setBackgroundDrawable(new BitmapDrawable());
		dialog.setView(layout, 0, 0, 0, 0);
		dialog.show();

		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Every "URL : " occurrence is removed before copying, so a message "URL : abc"
				// puts "abc" on the clipboard. This button dismisses without calling the listener.
				String message = messageView.getText().toString();
				if (message != null && message.indexOf("URL : ") >= 0)
					message = message.replace("URL : ", "");
				copyToClipboard(message);
				dialog.dismiss();
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onResult(false, "");
				InputMethodManager imm = (InputMethodManager) context
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				// The hidden field is still attached to the dialog window, so its token can be
				// used to close the keyboard.
				imm.hideSoftInputFromWindow(serialEdit.getWindowToken(), 0);
				dialog.dismiss();
			}
		});

	}
    /**
     * Stores the listener, then builds and shows the edit dialog through show.
     */
    public void showEditDialog(SerialListener l){
        this.listener = l;
        show();
    }
	
	public void showCopyDialog(SerialListener l){
        this.listener = l;
        buildCopyDialog();
    }
	
	public interface SerialListener {
		public void onResult(boolean pressedOk, String value);
	}

	public void show() {
		buildEditDialog();
	}

}
