/*
 * Handles clicks on notification actions, chosen by the intent's action string. The ok and cancel
 * actions are only logged, with a toast when verbose logging is on. The checkbox and ex actions
 * are sent on as a new broadcast with action android.intent.NotifycationReceiver, and the original
 * action name goes in the data extra so another receiver can react to them. Any other action is
 * logged and then ignored.
 */
package com.syvimex.Notifaction;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.syvimex.OHA.log.AppLog;
import com.syvimex.home.AppConfig;

public class NotifycationBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		AppLog.log("NotifycationBroadcastReceiver你点击了:"+action);
		if(action.equals("com.Notifycation_ok")){
			if(AppConfig.verboseLogging)Toast.makeText(context, "你点击了"+"Notifycation_ok", Toast.LENGTH_SHORT).show();
			return;
		}
		if(action.equals("com.Notifycation_cancel")){
			if(AppConfig.verboseLogging)Toast.makeText(context, "你点击了"+"Notifycation_cancel", Toast.LENGTH_SHORT).show();
			return;
		}
		Intent broadcast;
		if(action.equals("com.Notifycation_checkbox")){
			if(AppConfig.verboseLogging)Toast.makeText(context, "你点击了"+"Notifycation_ACTION_checkbox", Toast.LENGTH_SHORT).show();
			// The forwarded intent names no component, so it reaches whichever registered
			// receivers listen for this action.
			broadcast = new Intent("android.intent.NotifycationReceiver");
			broadcast.putExtra("data", "com.Notifycation_checkbox");
			context.sendBroadcast(broadcast);
			return;
		}
		
		if(action.equals("com.Notifycation_ex")){
			if(AppConfig.verboseLogging)Toast.makeText(context, "你点击了"+"Notifycation_ACTION_ACTION_ex", Toast.LENGTH_SHORT).show();
			broadcast = new Intent("android.intent.NotifycationReceiver");
			broadcast.putExtra("data", "com.Notifycation_ex");
			context.sendBroadcast(broadcast);
			return;
		}
		
	}

}
