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

/**
 * Builds the OTG error dialog from dialog_msg_otg_error. configure() stores the texts and
 * listener, then shows it. Each show() inflates new views and replaces every view field.
 */
public class OtgErrorDialog {
	

	private TextView tvMessage,  tvTitle;
	private Button btnOk , btnCancel, btnOpenLink;
	private OtgErrorListener listener;
	private CheckBox cb1;
	ImageView pic1;
	AlertDialog del =null;
    AlertDialog.Builder dialog;

	private int mnClickCounter=0;
	
	private String mstrTitle="";
	private String mstrMessage="";
	private String mstrCheckBoxLabel="";
    int mnIconPic=-1;
    boolean mnOpenLinkButton=true;

	 public interface OtgErrorListener{
			public void onConfirm(boolean blMuchCute);
			public void onDismissed();
			public void onCheckChanged(boolean blChecked );
			public void onLinkOpen();
		}
	 

	 Context res ;
	boolean mcancelable;
	
	/**
	 * The application context must be an oMassageApp, or the cast throws. An nIconPic of -1 means
	 * no title icon.
	 */
	public OtgErrorDialog(Context c, boolean cancelable, int nIconPic){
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
        btnOk = (Button)view2.findViewById(R.id.btnOk);
        btnCancel = (Button)view2.findViewById(R.id.btnCancel);
        btnOpenLink = (Button)view2.findViewById(R.id.btnOpenLink);
        cb1=(CheckBox)view2.findViewById(R.id.cb1);
        pic1 = (ImageView)view2.findViewById(R.id.title_iv);


        tvTitle.setText(mstrTitle);
		tvMessage.setText(mstrMessage);

        if (mnOpenLinkButton) {
            btnOpenLink.setVisibility(View.VISIBLE);
        } else {
            btnOpenLink.setVisibility(View.GONE);
        }


        // The checkbox appears only for a non-empty label, and a null label throws here. Its
        // checked state is the inverse of AppPreferences.initAppShowOtgErrorDialog.
        if (!mstrCheckBoxLabel.equals("")){
            cb1.setVisibility(View.VISIBLE);
            cb1.setText(mstrCheckBoxLabel);
            cb1.setChecked(!AppPreferences.initAppShowOtgErrorDialog);
        }

        if (!mcancelable){
		    btnCancel.setVisibility(View.GONE);
        }


        // INVISIBLE, not GONE, so the title row keeps its height without an icon.
        if (mnIconPic==-1){
            pic1.setVisibility(View.INVISIBLE);
        } else {
            pic1.setVisibility(View.VISIBLE);
            pic1.setImageDrawable(res.getResources().getDrawable(mnIconPic ));
        }


  		dialog = new AlertDialog.Builder(res, R.style.dialog);
		dialog.setView(view2);
		del = dialog.create();
		del.setView(view2, 0, 0, 0, 0);
		del.show();
		// The long-press count starts over on every show.
		mnClickCounter = 0;
		// On Android a cancel also dismisses, so a back press reaches onDismissed through both
		// listeners. The listener must tolerate repeated onDismissed calls.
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
                // The dismiss listener also reports onDismissed, posted after this handler
                // returns, so onConfirm(false) comes first.
                del.dismiss();
                listener.onConfirm(false);

            }
        });

		// The count keeps rising past 2, so later long presses confirm nothing more.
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
				// onDismissed arrives here and again through the dismiss listener.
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
	 * Requires show() to have run at least once, because del stays null until then.
	 */
	public void cancel(){
		del.cancel();
	}
	

	/**
	 * The context must be a Home activity. Nothing is shown while it is finishing. Any exception
	 * from show() is printed and swallowed, so the dialog can silently fail to appear. The
	 * listener must be non-null, since every handler calls it without a check.
	 */
	public void configure(OtgErrorListener LI,String strTitle, String strMsg , String strCheckBoxLabel, boolean nOpenLinkButton) {
        listener  = LI ;
        mstrTitle = strTitle;
        mstrMessage = strMsg;
        mstrCheckBoxLabel = strCheckBoxLabel;
        mnOpenLinkButton = nOpenLinkButton;
        if (!((Home)res).isFinishing()) {
            try {
                show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
	}
	


}
