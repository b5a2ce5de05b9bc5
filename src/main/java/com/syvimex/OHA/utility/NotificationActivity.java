/*
 * Shows the "MSG" extra from its launching intent in a text view, cancels the notification whose
 * id is in "NOTIFICATION_ID", and sets the static s_bAlarmState flag to true. This class never
 * resets the flag.
 */
package com.syvimex.OHA.utility;

import android.app.ActionBar;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.oha.happydoit.R;

public class NotificationActivity extends Activity {
	
	/**
	 * Static, so it stays true for the life of the process once any instance has been created.
	 */
	public static boolean 	s_bAlarmState		= false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
        setContentView(R.layout.notification);
        
        ActionBar ab = getActionBar();
        ab.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        
        NotificationManager mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        
       
        TextView	  mTextView = (TextView) findViewById(R.id.NotiMsg);
        
        Bundle bundle = getIntent().getExtras();
        
        mTextView.setText(bundle.getString("MSG"));
        
        // getInt returns 0 when the key is missing, so notification 0 is cancelled then.
        mNotificationManager.cancel(bundle.getInt("NOTIFICATION_ID"));
        
        s_bAlarmState	= true;
	}
}
