/*
 * Shows a dialog for editing two text values, prefilled with the title and subtitle given to the
 * constructor, and returns both through TitleEditListener.onResult. setListener is the entry
 * point: it stores the listener and then builds and shows the dialog. buildDialog inflates a fresh
 * layout on each call and overwrites the view and dialog fields. OK and Enter report true with the
 * current text of both fields, and Cancel reports false with two empty strings.
 */
package com.syvimex.OHA.utility;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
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

public class TitleEditDialog {

	private EditText titleEdit, subTitleEdit;
	private Button okButton;
	private TextView titleView, messageView;
	private Button cancelButton;
	private CheckBox nextTimeCheck;
	private TitleEditListener listener;
	AlertDialog dialog = null;

	Context context;
	String title;
	String subTitle;

	public TitleEditDialog(Context context, String title, String subTitle) {
		this.context = context;
		LayoutInflater.from(context);
		oMassageApp app = ((oMassageApp) this.context.getApplicationContext());
		// The context must be a Home activity whose application is an oMassageApp, or these casts
		// throw ClassCastException.
		Home page = (Home) this.context;

		this.title = title;
		this.subTitle = subTitle;
	}

	public void buildDialog() {

		View layout = ((LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.dialog_device_title_edit, null);
		titleView = (TextView) layout.findViewById(R.id.tvTitle);
		messageView = (TextView) layout.findViewById(R.id.tvMsg);

		titleEdit = (EditText) layout.findViewById(R.id.editText_title);
		subTitleEdit = (EditText) layout.findViewById(R.id.editText_SubTitle);
		titleEdit.setFocusable(true);
		titleEdit.requestFocus();
		// Both fields start with the constructor values, so pressing OK without edits returns them
		// unchanged.
		titleEdit.setText(title);
		subTitleEdit.setText(subTitle);

		// The header always shows the app string resource rather than the title field, and the
		// message view is removed from the layout.
		titleView.setText(context.getResources().getString(R.string.oha));
		messageView.setVisibility(View.GONE);

		okButton = (Button) layout.findViewById(R.id.btnOkDialog);
		cancelButton = (Button) layout.findViewById(R.id.btnCancelDialog);
		nextTimeCheck = (CheckBox) layout.findViewById(R.id.cbShowNextTime);
		nextTimeCheck.setChecked(!AppPreferences.showEndMessage);

		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context,
				R.style.dialog);
		dialogBuilder.setView(layout);
		dialog = dialogBuilder.create();

		Window window = dialog.getWindow();
		window.setBackgroundDrawable(new BitmapDrawable());
		dialog.setView(layout, 0, 0, 0, 0);
		dialog.show();

		// Showing the keyboard 50 ms after the dialog lets its window attach first, so the focused
		// title field can receive input.
		titleEdit.postDelayed(new Runnable() {
			@Override
			public void run() {
				InputMethodManager imm = (InputMethodManager) context
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(titleEdit, 0);
			}
		}, 50);

		titleEdit.setOnKeyListener(new Button.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				String editValue = titleEdit.getText().toString();
				String editValue2 = subTitleEdit.getText().toString();

				switch (keyCode) {
				case KeyEvent.KEYCODE_ENTER:
					// Only the key-down half of Enter acts, so the listener is called once per
					// press; returning false leaves the key for the field.
					if (event.getAction() != KeyEvent.ACTION_DOWN) {
						return false;
					}
					InputMethodManager imm = (InputMethodManager) context
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(titleEdit.getWindowToken(),
							0);
					dialog.dismiss();
					// Only the title field has this key listener, so Enter in the subtitle field
					// does not submit.
					listener.onResult(true, editValue, editValue2);
					return false;
				}
				return false;
			}
		});

		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String editValue = titleEdit.getText().toString();
				String editValue2 = subTitleEdit.getText().toString();
				listener.onResult(true, editValue, editValue2);
				dialog.dismiss();
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener is told first, then the keyboard is hidden and the dialog is
				// closed.
				listener.onResult(false, "", "");
				InputMethodManager imm = (InputMethodManager) context
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(titleEdit.getWindowToken(), 0);
				dialog.dismiss();
				dialog.cancel();
			}
		});

	}

	public interface TitleEditListener {
		public void onResult(boolean pressedOkButton, String val1, String val2);
	}

	/**
	 * Setting the listener also shows the dialog, so callers must not call showDialog separately
	 * unless they want a second dialog.
	 */
	public void setListener(TitleEditListener l) {
		this.listener = l;
		showDialog();
	}

	public void showDialog() {
		buildDialog();
	}

}
