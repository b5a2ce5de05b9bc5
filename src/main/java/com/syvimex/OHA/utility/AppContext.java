package com.syvimex.OHA.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Handler;

import com.oha.happydoit.R;
import com.syvimex.OHA.log.AppLog;

/**
 * The app's main context and handler for helpers that have none, the phone-brand notes (OTG and
 * power saving) and the one-button message dialogs.
 */
public class AppContext {

    /**
     * Set by init and by PopupUtil when it shows the terms; a Home once the app has started.
     */
    public static Context context;
    static Handler handler;

    /**
     * Help page for switching OTG on (OPPO's is the one the vendor has).
     */
    static final String OTG_HELP_URL = "http://www.vendor.example/Support/OTG/OPPO/";

    public static void init(Handler mainHandler, Context ctx) {
        handler = mainHandler;
        context = ctx;
    }

    public static boolean isOppo() {
        return Build.MANUFACTURER != null && Build.MANUFACTURER.toLowerCase().contains("oppo");
    }

    public static boolean isVivo() {
        return Build.MANUFACTURER != null && Build.MANUFACTURER.toLowerCase().contains("vivo");
    }

    /**
     * The note for phones that switch USB OTG off by themselves (OPPO, vivo); "" on others, which
     * callers take as "no note".
     */
    public static String getOtgNote(Context ctx) {
        if (isOppo() || isVivo()) {
            return ctx.getString(R.string.otg_switch_note);
        }
        return "";
    }

    /**
     * The note for phones whose power saving stops background apps (OPPO, vivo); "" on others.
     */
    public static String getPowerSaverNote(Context ctx) {
        if (isOppo() || isVivo()) {
            return ctx.getString(R.string.power_saver_note);
        }
        return "";
    }

    /**
     * The help page the OTG note's info button opens.
     */
    public static String getOtgDevice() {
        return OTG_HELP_URL;
    }

    /**
     * Shows a message with one button that closes it. Safe from any thread: the dialog is built
     * on h's thread.
     */
    public static void showAlert(Handler h, final Context ctx, final String title, final String msg, final String button) {
        show(h, ctx, title, msg, button, false);
    }

    /**
     * Like showAlert, but the button also closes the activity (the app cannot go on).
     */
    public static void showQuitDialog(Handler h, final Context ctx, final String title, final String msg, final String button) {
        show(h, ctx, title, msg, button, true);
    }

    private static void show(Handler h, final Context ctx, final String title, final String msg, final String button,
            final boolean quit) {
        h.post(new Runnable() {
            @Override
            public void run() {
                if (ctx instanceof Activity && ((Activity) ctx).isFinishing()) {
                    AppLog.warn("AppContext.show: activity finishing, dropped " + title);
                    return;
                }
                new AlertDialog.Builder(ctx)
                        .setTitle(title)
                        .setMessage(msg)
                        .setCancelable(!quit)
                        .setPositiveButton(button, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                if (quit && ctx instanceof Activity) {
                                    ((Activity) ctx).finish();
                                }
                            }
                        })
                        .show();
            }
        });
    }
}
