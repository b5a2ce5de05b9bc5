/*
 * Shows an alert dialog, built from the dialog_msg_otg_error layout, whose controls report to an
 * OtgErrorListener. configure stores the listener, texts and link-button flag, then runs show
 * inside a try block when the Home activity is not finishing, so a failure in show is printed
 * rather than thrown. show inflates a new view on each call, applies the visibility settings, and
 * keeps the builder and dialog in fields. A short OK press confirms with false, and the third long
 * press confirms with true. cancel closes the dialog through Android's cancel path.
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
import com.syvimex.home.Home;
import com.syvimex.home.oMassageApp;
import com.syvimex.oha_api.bluetooth.AppPreferences;

public class OtgErrorDialog {
	

	private TextView tvMessage,  tvTitle;
	private Button btnOk , btnCancel, btnOpenLink;
	private OtgErrorListener listener;
	private CheckBox checkBox;
	ImageView titleIcon;
	AlertDialog dialog =null;
    /**
     * Replaced by a new builder on every show; only the most recent one is kept.
     */
    AlertDialog.Builder builder;

	/**
	 * Long-press counter for OK. show and a short OK click both reset it to zero.
	 */
	private int mnClickCounter=0;
	
	private String mstrTitle="";
	private String mstrMessage="";
	private String mstrCheckBoxLabel="";
    int mnIconPic=-1;
    boolean mblOpenLinkButton=true;

	 public interface OtgErrorListener{
			public void onConfirm(boolean blMuchCute);
			public void onDismissed();
			public void onCheckChanged(boolean blChecked );
			public void onLinkOpen();
		}
	 

	 Context context ;
	boolean mcancelable;
	
	/**
	 * Stores settings only; the application context must be an oMassageApp, or the cast throws.
	 */
	public OtgErrorDialog(Context c, boolean cancelable, int nIconPic){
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
        btnOk = (Button)dialogView.findViewById(R.id.btnOk);
        btnCancel = (Button)dialogView.findViewById(R.id.btnCancel);
        btnOpenLink = (Button)dialogView.findViewById(R.id.btnOpenLink);
        checkBox=(CheckBox)dialogView.findViewById(R.id.cb1);
        titleIcon = (ImageView)dialogView.findViewById(R.id.title_iv);


        tvTitle.setText(mstrTitle);
		tvMessage.setText(mstrMessage);

        if (mblOpenLinkButton) {
            btnOpenLink.setVisibility(View.VISIBLE);
        } else {
            btnOpenLink.setVisibility(View.GONE);
        }


        // With a non-empty label, the checkbox shows and starts checked exactly when
        // AppPreferences.initAppShowOtgErrorDialog is false.
        if (!mstrCheckBoxLabel.equals("")){
            checkBox.setVisibility(View.VISIBLE);
            checkBox.setText(mstrCheckBoxLabel);
            checkBox.setChecked(!AppPreferences.initAppShowOtgErrorDialog);
        }

        // Hides only the Cancel button; a back-press can still cancel the dialog.
        if (!mcancelable){
		    btnCancel.setVisibility(View.GONE);
        }


        // -1 leaves an invisible icon that still takes its space; any other value is loaded as a
        // drawable resource.
        if (mnIconPic==-1){
            titleIcon.setVisibility(View.INVISIBLE);
        } else {
            titleIcon.setVisibility(View.VISIBLE);
            titleIcon.setImageDrawable(context.getResources().getDrawable(mnIconPic ));
        }


  		builder = new AlertDialog.Builder(context, R.style.dialog);
		builder.setView(dialogView);
		dialog = builder.create();
		dialog.setView(dialogView, 0, 0, 0, 0);
		dialog.show();
		mnClickCounter = 0;
		// Cancelling also dismisses, so one cancel reaches the listener's onDismissed through both
		// of these callbacks.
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
                mnClickCounter=0;
                // Dismissing fires the dismiss listener too, so the listener hears onDismissed
                // alongside onConfirm(false).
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
                // Together with the dismiss listener, this gives the listener two onDismissed
                // calls per Cancel press.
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
	 * Requires show() to have run at least once, because dialog stays null until then.
	 */
	public void cancel(){
		// Goes through the cancel listener and then the dismiss listener, so onDismissed arrives
		// twice.
		dialog.cancel();
	}
	

	public void configure(OtgErrorListener LI,String strTitle, String strMsg , String strCheckBoxLabel, boolean blOpenLinkButton) {
        listener  = LI ;
        mstrTitle = strTitle;
        mstrMessage = strMsg;
        mstrCheckBoxLabel = strCheckBoxLabel;
        mblOpenLinkButton = blOpenLinkButton;
        // Skips showing when the Home activity is finishing. Any exception from show is printed
        // and swallowed, so configure never throws from that step.
        if (!((Home)context).isFinishing()) {
            try {
                show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
	}
	


}
