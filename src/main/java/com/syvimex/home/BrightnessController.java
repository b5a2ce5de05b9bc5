/*
 * Applies screen brightness from an index given to applyIndex: -1 reads the system brightness mode
 * and posts level 0, -2 posts the automatic setting, and other values at most show a toast. Each
 * change runs through PopupUtil.setScreenBrightness in a Runnable posted to the supplied handler,
 * so it happens on that handler's thread. brightnessMode, stored by a -1 call, picks the branch
 * that later positive indexes take.
 */
package com.syvimex.home;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Handler;
import android.provider.Settings;
import android.widget.Toast;

import com.oha.happydoit.R;
import com.syvimex.OHA.utility.DebugLog;
import com.syvimex.OHA.utility.PopupUtil;

public class BrightnessController {

    Context context = null;
    Handler handler = null;

    /**
     * While false, a positive index returns before any toast is built or shown.
     */
    boolean ready = false;
    boolean inAdjust = false;
    int requestedLevel = -1;
    int stage = -1;
    /**
     * Stays -1 until a -1 index reads SCREEN_BRIGHTNESS_MODE; if that setting is missing, the
     * previous value is kept.
     */
    int brightnessMode = -1;
    int level;

    BrightnessController(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }
    
    /**
     * Posts -1, the value this class passes for automatic brightness, and returns true without
     * checking whether the post succeeded.
     */
    boolean setAutoBrightness()
    {
        DebugLog.logInfo( "SetLightness.SetScreenBrightnessModeDefault()");

        ContentResolver cr = context.getContentResolver();

        handler.post(new Runnable() {
            @Override
            public void run() {
                PopupUtil.setScreenBrightness(context, -1);
            }
        });

        return true;
    }

    /**
     * Read only when the posted Runnable runs, so if two levels are posted before the handler
     * runs, both Runnables apply the later one.
     */
    int pendingLevel = 0;

    /**
     * Returns true only when -1 or -2 leads to a posted change; every other index returns false,
     * whether or not a toast was shown.
     */
    protected boolean applyIndex(int nIndex) {
        ContentResolver cr = context.getContentResolver();

        DebugLog.logInfo("SetLightness._index=" + nIndex);

        String msgFmt = "";

        if (nIndex == -1) {
            inAdjust = true;

            try {
                brightnessMode = Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS_MODE);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }

            if (brightnessMode != Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
                Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS, -1);
                stage = 0;
            }
            else
                stage = 0;

            return setBrightnessLevel(stage);
        }
        else if (nIndex == -2) {
            inAdjust = false;
            return setAutoBrightness();
        }
        else {
        	if (nIndex == 0) {
                stage = -2;
                msgFmt = String.format("%s", context.getString(R.string.SetLightMsg_3));
        	}
            else {
                requestedLevel = nIndex;

                // With no earlier -1 call, brightnessMode is still -1, so the manual branch runs;
                // both branches build the same text.
                if (brightnessMode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {

                    stage = 0;

                    if (!ready)
                        return false;

                    // 100 shows SetLightMsg_4; 40 shows SetLightMsg followed by "40%", since %%
                    // prints one percent sign.
                    if(nIndex == 100)
                        msgFmt = String.format("%s", context.getString(R.string.SetLightMsg_4));
                    else
                        msgFmt = String.format("%s%d%%", context.getString(R.string.SetLightMsg), requestedLevel);
                }
                else { // handset이 수동상태일때
                    Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS, -1);


                    stage = 0;

                    if (!ready)
                        return false;

                    if (requestedLevel == 100) {
                        msgFmt = String.format("%s", context.getString(R.string.SetLightMsg_4));
                    } else {
                        msgFmt = String.format("%s%d%%", context.getString(R.string.SetLightMsg), requestedLevel);
                    }
                }
            }

            Toast.makeText(context, msgFmt, Toast.LENGTH_SHORT).show();

            return false;

        }
    }
    
    /**
     * Only -2 and values from 0 to 256 inclusive post a change; anything else, -1 included,
     * returns false.
     */
    protected boolean setBrightnessLevel(int level)
    {
        if (level == -2) { // auto
            return setAutoBrightness();            
        }
        else if (level >= 0 && level <= 256) { // 0 ~ 256
            pendingLevel = level;

            handler.post(new Runnable() {
                @Override
                public void run() {
                    PopupUtil.setScreenBrightness(context, pendingLevel);
                }
            });

            return true;
        }

        return false;
    }

    /**
     * Brightness is set through the window only, no light sensor is registered, so there is
     * nothing to stop.
     */
    public void stopSensor() {
    }
}
