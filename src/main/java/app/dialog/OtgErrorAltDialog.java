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

/**
 * Same dialog as OtgErrorDialog, but with dismiss() in place of cancel(). configure() lets
 * exceptions from show() propagate to the caller.
 */
public class OtgErrorAltDialog {
	

	private TextView tvMessage,  tvTitle;
	private Button btnOk , btnCancel, btnOpenLink;
	private OtgErrorAltListener listener;
	private CheckBox cb1;
	ImageView pic1;
	AlertDialog del =null;

	private int mnClickCounter=0;
	
	private String mstrTitle="";
	private String mstrMessage="";
	private String mstrCheckBoxLabel="";
    int mnIconPic=-1;
    boolean mnOpenLinkButton=true;

	 public interface OtgErrorAltListener{
			public void onConfirm(boolean blMuchCute);
			public void onDismissed();
			public void onCheckChanged(boolean blChecked );
			public void onLinkOpen();
		}
	 

	 Context res ;
	boolean mcancelable;
	
	/**
	 * The application context must be an oMassageApp, or the cast throws. An nIconPic of -1 leaves
	 * the title icon hidden.
	 */
	public OtgErrorAltDialog(Context c, boolean cancelable, int nIconPic){
		res = c;
		LayoutInflater inflacter = LayoutInflater.from(c);
		mcancelable = cancelable;
        oMassageApp oma = (oMassageApp)res.getApplicationContext();
        mnIconPic = nIconPic;



	}
	

	
	@SuppressLint("NewApi")
	public void show(){
        LayoutInflater inflater = (LayoutInflater) res.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view2 = inflater.inflate(R.layout.dialog_msg_otg_error, null);


        tvMessage = (TextView)view2.findViewById(R.id.msg_tv);
        tvTitle= (TextView)view2.findViewById(R.id.tvTitle);
        btnOpenLink = (Button)view2.findViewById(R.id.btnOpenLink);
        btnOk = (Button)view2.findViewById(R.id.btnOk);

        btnCancel = (Button)view2.findViewById(R.id.btnCancel);

		cb1=(CheckBox)view2.findViewById(R.id.cb1);
		pic1 = (ImageView)view2.findViewById(R.id.title_iv);

		
		tvTitle.setText(mstrTitle);
		tvMessage.setText(mstrMessage);


        if (mnOpenLinkButton) {
            btnOpenLink.setVisibility(View.VISIBLE);
        } else
        {
            btnOpenLink.setVisibility(View.GONE);

        }

        // The checkbox appears only for a non-empty label, and a null label throws here. It starts
        // checked when AppPreferences.initAppShowOtgErrorDialog is false.
        if (!mstrCheckBoxLabel.equals("")) {
            cb1.setVisibility(View.VISIBLE);
            cb1.setText(mstrCheckBoxLabel);
            cb1.setChecked(!AppPreferences.initAppShowOtgErrorDialog);
        }
        if (!mcancelable){
            btnCancel.setVisibility(View.GONE);

        }


        // INVISIBLE keeps the icon's space in the layout.
        if (mnIconPic==-1){
            pic1.setVisibility(View.INVISIBLE);
        }
        else
        {
            pic1.setVisibility(View.VISIBLE);
            pic1.setImageDrawable(res.getResources().getDrawable(mnIconPic ));
        }


  		AlertDialog.Builder dialog = new AlertDialog.Builder(res, R.style.dialog);
		dialog.setView(view2);
		del = dialog.create();
		del.setView(view2, 0, 0, 0, 0);
		del.show();
		// Each show starts the long-press count over.
		mnClickCounter = 0;
		// A cancel on Android also dismisses, so the listener sees onDismissed twice.
		del.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface arg0) {
				listener.onDismissed();
			}
		});
		del.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface arg0) {
				listener.onDismissed();

			}
		});

        btnOk.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mnClickCounter=0;
                // onDismissed from the dismiss listener is posted afterwards, so onConfirm(false)
                // runs first.
                del.dismiss();
                listener.onConfirm(false);

            }
        });

		// The count keeps growing after the third press, so only that one press confirms.
		btnOk.setLongClickable(true);
        btnOk.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                // the third long press confirms with the flag set
                if (mnClickCounter==2){
                    del.dismiss();
                    listener.onConfirm(true);
                }
                mnClickCounter++;
                return true;
            }
        });

		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				del.dismiss();
				listener.onDismissed();

			}
		});
        cb1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onCheckChanged(cb1.isChecked());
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
		return del!=null && del.isShowing();
	}
	
	/**
	 * A no-op unless showing. The listener gets onDismissed here and again from the dismiss
	 * listener. Nulling del makes a second call, or isShowing(), safe without a new show().
	 */
	public void dismiss(){
		 if (del!=null && del.isShowing()){
            if (AppConfig.verboseLogging)
                Log.d("test",  String.format("sn dialog close"));
			del.dismiss();
			del = null;
			listener.onDismissed();
		 }
	}
	


	/**
	 * The context must be Home. Showing is skipped while it finishes, and exceptions from show()
	 * reach the caller. The listener must be set, since handlers call it unchecked.
	 */
	public void configure(OtgErrorAltListener LI,String strTitle, String strMsg , String strCheckBoxLabel, boolean nOpenLinkButton) {
        listener  = LI ;
        mstrTitle = strTitle;
        mstrMessage = strMsg;
        mstrCheckBoxLabel = strCheckBoxLabel;
        mnOpenLinkButton = nOpenLinkButton;
        if (!((Home)res).isFinishing())
		 	show();
	}
	


}
