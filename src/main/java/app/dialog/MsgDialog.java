/*
 * Shows a simple modal message built from dialog_msg, with a title, message, optional checkbox and
 * optional Cancel button, and reports the user's choice to a MsgDialogListener. show stores the
 * listener and texts and builds a new AlertDialog each time. OK confirms, while Cancel, a
 * back-cancel and any dismissal report onCancel3. A third long press on OK confirms with saveOnly
 * true.
 */
package app.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.oha.happydoit.R;
import com.syvimex.home.oMassageApp;

public class MsgDialog {

    private TextView titleText, msgText;
    private Button okButton, cancelButton;
    private CheckBox checkBox;
    ImageView titleIcon;

    Context context;
    AlertDialog dialog = null;
    private MsgDialogListener listener;
    /**
     * Counts long presses on OK; reset when the dialog is built and on a normal OK click.
     */
    private int pressCount = 0;

    public interface MsgDialogListener {
        void onConfirm(boolean saveOnly);

        void onCancel3();

        void onCheckChanged(boolean isChecked);
    }

    /**
     * Controls both the Cancel button and whether back or an outside touch can cancel the dialog.
     */
    boolean cancelable;

    public MsgDialog(Context appContext, boolean cancelable, int iconRes) {
        LayoutInflater inflater;
        this.context = appContext;
        inflater = LayoutInflater.from(context);

        this.cancelable = cancelable;
        oMassageApp myAPP = ((oMassageApp) context
                .getApplicationContext());
        this.iconRes = iconRes;
    }

    /**
     * Builds the views and dialog fresh on each call; listener, title, msg and a non-null
     * checkText must already be set.
     */
    @SuppressLint("NewApi")
    public void showDialog() {
        View dialogView = ((LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_msg, null);

        msgText = (TextView) dialogView.findViewById(R.id.msg_tv);
        titleText = (TextView) dialogView.findViewById(R.id.tvTitle);
        okButton = (Button) dialogView.findViewById(R.id.btnOk);
        cancelButton = (Button) dialogView.findViewById(R.id.btnCancel);
        checkBox = (CheckBox) dialogView.findViewById(R.id.cb1);
        titleIcon = (ImageView) dialogView.findViewById(R.id.title_iv);

        titleText.setText(title);
        msgText.setText(msg);

        // An empty checkText leaves the checkbox hidden.
        if (!checkText.equals("")) {
            checkBox.setVisibility(View.VISIBLE);
            checkBox.setText(checkText);
        }

        if (!cancelable) {
            cancelButton.setVisibility(View.GONE);
        }

        // -1 means no icon; INVISIBLE keeps its space in the layout.
        if (iconRes == -1)
            titleIcon.setVisibility(View.INVISIBLE);
        else {
            titleIcon.setVisibility(View.VISIBLE);
            titleIcon.setImageDrawable(context.getResources().getDrawable(iconRes));
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.dialog);
        builder.setView(dialogView);
        dialog = builder.create();
        // Applies the same flag that hid Cancel, so a non-cancelable dialog also ignores back.
        dialog.setCancelable(cancelable);
        dialog.setView(dialogView, 0, 0, 0, 0);
        dialog.show();

        pressCount = 0;

        // Attached after show; a cancel and any dismissal both map to onCancel3.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                listener.onCancel3();

            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                listener.onCancel3();
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // dismiss() also triggers the dismiss listener, so onCancel3 reaches the listener
                // as well as onConfirm(false).
                pressCount = 0;
                dialog.dismiss();
                listener.onConfirm(false);
            }
        });

        okButton.setLongClickable(true);
        okButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Checked before incrementing, so the third long press, seeing 2, dismisses and
                // calls onConfirm(true); later ones do nothing until a reset.
                if (pressCount == 2) {
                    dialog.dismiss();
                    listener.onConfirm(true);
                }
                pressCount++;
                return true;
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
                listener.onCancel3();
            }
        });

        // Reports the new checked state after each click.
        checkBox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                listener.onCheckChanged(checkBox.isChecked());
            }
        });
    }

    private String title = "";
    private String msg = "";
    private String checkText = "";
    int iconRes = -1;

    /**
     * Stores the listener and texts and builds the dialog at once.
     */
    public void show(MsgDialogListener listener, String title, String msg, String checkText) {
        this.listener = listener;
        this.title = title;
        this.msg = msg;
        this.checkText = checkText;
        showDialog();
    }
}
