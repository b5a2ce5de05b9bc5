/*
 * Counts USB plug-in, plug-out and certificate-OK events in static counters. Each new count is
 * shown in its TextView through the handler and committed to SharedPreferences under "UsbPlugIn",
 * "UsbPlugOut" and "UsbCertOk". enabled starts false, so until it is set every increment returns
 * at once; once enabled, handler, editor and the three views must be non-null.
 */
package com.syvimex.oha_api.utility;

import android.content.SharedPreferences;
import android.os.Handler;
import android.widget.TextView;

public class UsbCounter {


    private static boolean enabled;

    private static int plugInCount = 0;
    private static int plugOutCount = 0;
    private static int certOkCount = 0;

    private static Handler handler;

    private static SharedPreferences.Editor editor;

    private static TextView plugInView;
    private static TextView certOkView;
    private static TextView plugOutView;

    public static void incrementPlugIn() {
        if (!enabled) {
            return;
        }
        plugInCount += 1;
        // The posted runnable reads the counter when it runs, so quick repeated calls may show a
        // later value; commit writes synchronously on the calling thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                plugInView.setText("" + plugInCount);
            }
        });
        editor.putInt("UsbPlugIn", plugInCount);
        editor.commit();
    }

    public static void incrementCertOk() {
        if (!enabled) {
            return;
        }
        certOkCount += 1;
        handler.post(new Runnable() {
            @Override
            public void run() {
                certOkView.setText("" + certOkCount);
            }
        });
        editor.putInt("UsbCertOk", certOkCount);
        editor.commit();

    }

    public static void incrementPlugOut() {
        if (!enabled) {
            return;
        }
        plugOutCount += 1;
        handler.post(new Runnable() {
            @Override
            public void run() {
                plugOutView.setText("" + plugOutCount);
            }
        });
        editor.putInt("UsbPlugOut", plugOutCount);
        editor.commit();

    }
}
