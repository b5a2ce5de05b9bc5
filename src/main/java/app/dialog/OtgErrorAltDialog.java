/*
 * Shows an alert dialog, built from the dialog_msg_otg_error layout, whose buttons and checkbox
 * report to an OtgErrorAltListener. configure stores the listener, title, message, checkbox label
 * and link-button flag, then calls show, unless the Home activity is finishing. show inflates a
 * fresh view on each call, sets visibility from the stored settings, and wires every control to
 * the listener. A short OK press confirms with false, and the third long press confirms with true.
 * dismiss closes the dialog, clears the reference and tells the listener.
 */
package app.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.oha.happydoit.R;
import com.syvimex.home.AppConfig;
import com.syvimex.home.Home;
import com.syvimex.home.oMassageApp;
import com.syvimex.oha_api.bluetooth.AppPreferences;

public class OtgErrorAltDialog {
	

	private TextView tvMessage,  tvTitle;
	private Button btnOk , btnCancel, btnOpenLink;
	private OtgErrorAltListener listener;
	private CheckBox checkBox;
	ImageView titleIcon;
	AlertDialog dialog =null;

	/**
	 * Counts long presses on OK. It is reset to zero by every show and by every short OK click.
	 */
	private int mnClickCounter=0;
	
	private String mstrTitle="";
	private String mstrMessage="";
	/**
	 * An empty label leaves the checkbox at whatever visibility the layout gives it.
	 */
	private String mstrCheckBoxLabel="";
    /**
     * -1 means no title icon; any other value is used as a drawable resource id.
     */
    int mnIconPic=-1;
    boolean mblOpenLinkButton=true;

	 public interface OtgErrorAltListener{
			public void onConfirm(boolean blMuchCute);
			public void onDismissed();
			public void onCheckChanged(boolean blChecked );
			public void onLinkOpen();
		}
	 

	 Context context ;
	boolean mcancelable;
	
	/**
	 * Only stores settings; no view exists until show. The application context must be an
	 * oMassageApp, or the cast throws.
	 */
	public OtgErrorAltDialog(Context c, boolean cancelable, int nIconPic){
		context = c;
		LayoutInflater inflacter = LayoutInflater.from(c);
		mcancelable = cancelable;
        oMassageApp oma = (oMassageApp)context.getApplicationContext();
        mnIconPic = nIconPic;



	}
	

	
	@SuppressLint("NewApi")
	public void show(){
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.dialog_msg_otg_error, null);


        tvMessage = (TextView)dialogView.findViewById(R.id.msg_tv);
        tvTitle= (TextView)dialogView.findViewById(R.id.tvTitle);
        btnOpenLink = (Button)dialogView.findViewById(R.id.btnOpenLink);
        btnOk = (Button)dialogView.findViewById(R.id.btnOk);

        btnCancel = (Button)dialogView.findViewById(R.id.btnCancel);

		checkBox=(CheckBox)dialogView.findViewById(R.id.cb1);
		titleIcon = (ImageView)dialogView.findViewById(R.id.title_iv);

		
		tvTitle.setText(mstrTitle);
		tvMessage.setText(mstrMessage);


        if (mblOpenLinkButton) {
            btnOpenLink.setVisibility(View.VISIBLE);
        } else
        {
            btnOpenLink.setVisibility(View.GONE);

        }

        // The checkbox starts checked exactly when AppPreferences.initAppShowOtgErrorDialog is
        // false.
        if (!mstrCheckBoxLabel.equals("")) {
            checkBox.setVisibility(View.VISIBLE);
            checkBox.setText(mstrCheckBoxLabel);
            checkBox.setChecked(!AppPreferences.initAppShowOtgErrorDialog);
        }
        // Non-cancelable only hides the Cancel button; the dialog's own cancelable flag is not
        // changed here.
        if (!mcancelable){
            btnCancel.setVisibility(View.GONE);

        }


        // INVISIBLE keeps the icon's space in the title row, so the title text does not shift.
        if (mnIconPic==-1){
            titleIcon.setVisibility(View.INVISIBLE);
        }
        else
        {
            titleIcon.setVisibility(View.VISIBLE);
            titleIcon.setImageDrawable(context.getResources().getDrawable(mnIconPic ));
        }


  		AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.dialog);
		builder.setView(dialogView);
		dialog = builder.create();
		dialog.setView(dialogView, 0, 0, 0, 0);
		dialog.show();
		mnClickCounter = 0;
		// An Android cancel also dismisses the dialog, so a back-press reaches the listener
		// through both this listener and the dismiss listener.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface arg0) {
				listener.onDismissed();
			}
		});
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface arg0) {
				listener.onDismissed();

			}
		});

        btnOk.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // dialog.dismiss triggers the dismiss listener, so the listener receives
                // onDismissed as well as onConfirm(false).
                mnClickCounter=0;
                dialog.dismiss();
                listener.onConfirm(false);

            }
        });

		btnOk.setLongClickable(true);
        btnOk.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                // the third long press confirms with the flag set
                if (mnClickCounter==2){
                    dialog.dismiss();
                    listener.onConfirm(true);
                }
                mnClickCounter++;
                return true;
            }
        });

		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The dismiss listener already reports onDismissed, so this explicit call makes
				// the listener hear it twice for one Cancel press.
				dialog.dismiss();
				listener.onDismissed();

			}
		});
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onCheckChanged(checkBox.isChecked());
            }
        });
        btnOpenLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onLinkOpen();
            }
        });
	
	}

	
	public boolean isShowing(){
		return dialog!=null && dialog.isShowing();
	}
	
	/**
	 * A no-op unless showing. The listener gets onDismissed here and again from the dismiss
	 * listener. Nulling dialog makes a second call, or isShowing(), safe without a new show().
	 */
	public void dismiss(){
		 if (dialog!=null && dialog.isShowing()){
            if (AppConfig.verboseLogging)
                Log.d("test",  String.format("sn dialog close"));
			dialog.dismiss();
			dialog = null;
			listener.onDismissed();
		 }
	}
	


	/**
	 * Each call builds and shows a new dialog and overwrites the dialog field, without closing a
	 * dialog that is still showing. The context must be a Home activity.
	 */
	public void configure(OtgErrorAltListener LI,String strTitle, String strMsg , String strCheckBoxLabel, boolean blOpenLinkButton) {
        listener  = LI ;
        mstrTitle = strTitle;
        mstrMessage = strMsg;
        mstrCheckBoxLabel = strCheckBoxLabel;
        mblOpenLinkButton = blOpenLinkButton;
        if (!((Home)context).isFinishing())
		 	show();
	}
	


}
