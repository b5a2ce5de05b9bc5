/*
 * Shows a modal startup dialog built from dialog_app_init, with a title, message, optional
 * checkbox, optional OTG section and OTG and BLE icons, and reports every user action to an
 * InitDialogListener. Callers set the cancelable flag and title icon in the constructor, then call
 * show. show stores the listener and texts and builds a fresh AlertDialog unless the Home activity
 * is finishing. The OTG section appears only when AppContext has an OTG note and one of two
 * AppConfig-gated device checks matches. A third long press of OK calls onConfirm(true).
 */
package app.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.oha.happydoit.R;
import com.syvimex.OHA.utility.AppContext;
import com.syvimex.OHA.utility.DebugLog;
import com.syvimex.home.AppConfig;
import com.syvimex.home.Home;
import com.syvimex.home.oMassageApp;
import com.syvimex.oha_api.bluetooth.AppPreferences;

public class InitDialog {

    private TextView titleText, msgText, otgText;
    private Button okButton, cancelButton, otgButton, otgInfoButton;
    private CheckBox checkBox;
    ImageView titleIcon, otgIcon, bleIcon;
    RelativeLayout otgLayout;

    Context context;
    AlertDialog dialog = null;
    private InitDialogListener listener;
    /**
     * Counts long presses on OK; reset when the dialog is built and on a normal OK click.
     */
    private int pressCount = 0;

    public interface InitDialogListener {
        void onConfirm(boolean saveOnly);

        void onCancel2();

        void onCheckChanged(boolean isChecked);

        void onOtg();

        void onBle();

        void onSelect(String path);

        void onInfo();
    }

    /**
     * When false the Cancel button is hidden.
     */
    boolean cancelable;

    /**
     * Only stores settings; views are inflated later in showDialog, each time show is called.
     */
    public InitDialog(Context appContext, boolean cancelable, int iconRes) {
        LayoutInflater inflater;
        this.context = appContext;
        inflater = LayoutInflater.from(context);

        this.cancelable = cancelable;
        oMassageApp myAPP = ((oMassageApp) context
                .getApplicationContext());
        this.iconRes = iconRes;
    }

    /**
     * Rebuilds the view and dialog on each call, so the fields point to the newest dialog; show
     * must have set the listener and texts first.
     */
    @SuppressLint("NewApi")
    public void showDialog() {
        View dialogView = ((LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_app_init, null);

        otgLayout = (RelativeLayout) dialogView.findViewById(R.id.rlOtg);
        otgText = (TextView) dialogView.findViewById(R.id.tvOtg);
        msgText = (TextView) dialogView.findViewById(R.id.msg_tv);
        titleText = (TextView) dialogView.findViewById(R.id.tvTitle);
        okButton = (Button) dialogView.findViewById(R.id.btnOk);
        otgButton = (Button) dialogView.findViewById(R.id.btnOtg);
        cancelButton = (Button) dialogView.findViewById(R.id.btnCancel);
        checkBox = (CheckBox) dialogView.findViewById(R.id.cb1);
        titleIcon = (ImageView) dialogView.findViewById(R.id.title_iv);
        otgIcon = (ImageView) dialogView.findViewById(R.id.image_otg);
        bleIcon = (ImageView) dialogView.findViewById(R.id.image_ble);
        otgInfoButton = (Button) dialogView.findViewById(R.id.btnOtgInfo);

        titleText.setText(title);
        msgText.setText(msg);

        if(showOtgButton){
            otgButton.setVisibility(View.VISIBLE);
        }

        // A non-empty OTG note opens the OTG section, but the section is hidden again unless a
        // config flag and its matching device check both pass.
        String otgName = AppContext.getOtgNote(context);
        DebugLog.logInfo("ShowDialog:" + otgName + ";size=" + otgName.length());
        if (otgName.length() > 0) {
            otgLayout.setVisibility(View.VISIBLE);
            otgText.setText(otgName);
            String manufacturer = Build.MANUFACTURER.toLowerCase();
            String model = Build.MODEL.toLowerCase();

            if (AppConfig.otgPrimaryEnabled && AppContext.isOppo()) {
                otgInfoButton.setVisibility(View.VISIBLE);
                // Closes the dialog, then hands the OTG device from AppContext to onSelect.
                otgInfoButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        dialog.dismiss();
                        listener.onSelect(AppContext.getOtgDevice());
                    }
                });
            } else if (AppConfig.otgSecondaryEnabled && AppContext.isVivo()) {
                otgInfoButton.setVisibility(View.VISIBLE);
                otgInfoButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        dialog.dismiss();
                        listener.onSelect(AppContext.getOtgDevice());
                    }
                });
            }
            else{
                otgLayout.setVisibility(View.GONE);
                otgInfoButton.setVisibility(View.GONE);
            }
        } else {
            otgLayout.setVisibility(View.GONE);
        }
        // checkText must be non-null; an empty string keeps the checkbox hidden. The box starts
        // checked when this dialog is turned off in preferences.
        if (!checkText.equals("")) {
            checkBox.setVisibility(View.VISIBLE);
            checkBox.setText(checkText);
            checkBox.setChecked(!AppPreferences.initAppShowUserInfo);
        }

        if (!cancelable) {
            cancelButton.setVisibility(View.GONE);
        }

        // -1 is the no-icon value; INVISIBLE keeps the icon's space in the layout.
        if (iconRes == -1)
            titleIcon.setVisibility(View.INVISIBLE);
        else {
            titleIcon.setVisibility(View.VISIBLE);
            titleIcon.setImageDrawable(context.getResources().getDrawable(iconRes));
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.dialog);
        builder.setView(dialogView);
        dialog = builder.create();
        // Zero spacing lets the custom view fill the dialog.
        dialog.setView(dialogView, 0, 0, 0, 0);
        dialog.show();

        pressCount = 0;

        // Listeners are attached after show; a cancel and any dismissal both report onCancel2.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                listener.onCancel2();

            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                listener.onCancel2();
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // OK resets the long-press count; dismiss() also fires the dismiss listener, so
                // the listener receives onCancel2 besides onConfirm(false).
                pressCount = 0;
                dialog.dismiss();
                listener.onConfirm(false);
            }
        });

        okButton.setLongClickable(true);
        okButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The check runs before the increment: presses one and two raise the count to 1
                // and 2, and the third sees 2 and confirms with saveOnly true. The count then
                // becomes 3, so no further long press matches until a reset.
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
                listener.onCancel2();
            }
        });

        checkBox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                listener.onCheckChanged(checkBox.isChecked());
            }
        });

        otgButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                listener.onOtg();
            }
        });

        otgIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                listener.onInfo();
            }
        });

        bleIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                listener.onBle();
            }
        });
    }

    /**
     * True only while a dialog has been built and is still on screen.
     */
    public boolean isShowing() {
        if (dialog != null && dialog.isShowing()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Does nothing when no dialog is showing; otherwise dismisses it, drops the reference and
     * calls onCancel2, which the dismiss listener also reports.
     */
    public void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            if (AppConfig.verboseLogging)
                Log.d("test", String.format("sn dialog close"));
            dialog.dismiss();
            dialog = null;
            listener.onCancel2();
        }
    }

    /**
     * Defaults used if showDialog runs before show sets them.
     */
    private String title = "";
    private String msg = "";
    private String checkText = "";
    int iconRes = -1;
    boolean showOtgButton = true;

    /**
     * Stores the listener and texts, then builds the dialog only if the context, which must be the
     * Home activity, is not finishing.
     */
    public void show(InitDialogListener listener, String title, String msg, String checkText, boolean showOtgButton) {
        this.listener = listener;
        this.title = title;
        this.msg = msg;
        this.checkText = checkText;
        this.showOtgButton = showOtgButton;
        if(!((Home)context).isFinishing())
            showDialog();
    }
}
