/*
 * Relays screen-on and screen-off broadcasts to an onPowerStatus listener and can bring the Home
 * activity back to the front after a delay. setonPowerStatus must be called before any broadcast
 * arrives. CallAppToForeground relies on the context saved by a screen-off broadcast.
 */
package com.syvimex.home;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

public class PowerChangedReceiver extends BroadcastReceiver{

    WindowManager mWindowManager;
    WindowManager.LayoutParams wmParams;
    Button mFloatView;
    LinearLayout mFloatLayout;

    onPowerStatus mPowerStatus;


    /**
     * Uses the main looper, so the delayed foreground request runs on the main thread whichever
     * thread calls CallAppToForeground.
     */
    public Handler _handler = new Handler(Looper.getMainLooper());
    private static String TAG = "PowerChangedReceiver";
    Context mContext = null;

    /**
     * The delay is in milliseconds. mContext is read only when the runnable fires, so an earlier
     * screen-off broadcast must have stored it by then.
     */
    public void CallAppToForeground(int _nDelayTime ){
        if(AppConfig.verboseLogging)Log.d(TAG, "ACTION_SCREEN_ON.CallAppToForeground _nDelayTime="+_nDelayTime);
        _handler.postDelayed(new Runnable(){
            public void run(){
                if(AppConfig.verboseLogging)Log.d(TAG, "ACTION_SCREEN_ON.CallAppToForeground  call app:"+mContext.getPackageName()+";"+Home.class.getName());
                Intent bringtofront = new Intent(Intent.ACTION_MAIN);
                bringtofront.setComponent(new ComponentName(mContext.getPackageName(),Home.class.getName()));
                // NEW_TASK is required to start an activity from a non-activity context.
                // REORDER_TO_FRONT brings an existing Home instance forward instead of creating
                // another, and the IsCallByService extra tells Home how it was launched.
                bringtofront.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|
                        Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                Bundle mBundle = new Bundle();
                mBundle.putBoolean("IsCallByService",true);
                bringtofront.putExtras(mBundle);
                mContext.getApplicationContext().startActivity(bringtofront);
            }
        }, _nDelayTime);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        if(AppConfig.verboseLogging ) Log.d(TAG, "ACTION_SCREEN_ON.onReceive =");
        if(intent.getAction().equals(Intent.ACTION_SCREEN_OFF)){
            if(AppConfig.verboseLogging ) Log.d(TAG, "ACTION_SCREEN_ON.onReceive =android.intent.action.SCREEN_OFF");
            // Only the screen-off branch saves the context.
            mContext = context;
            mPowerStatus.onPowerStatus(false);
        }else if(intent.getAction().equals(Intent.ACTION_SCREEN_ON)){
            if(AppConfig.verboseLogging ) Log.d(TAG, "ACTION_SCREEN_ON.onReceive =android.intent.action.SCREEN_ON");
            mPowerStatus.onPowerStatus(true);
        }
    }
    public void setonPowerStatus(onPowerStatus mPowerStatus){
        this.mPowerStatus = mPowerStatus;
    }

    public interface onPowerStatus{
        void onPowerStatus(boolean isOn);
    }
}
