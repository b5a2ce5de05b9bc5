/*
 * Device helpers that share static state. A device identifier is built from the hardware serial,
 * with a fallback to a per-install ID kept in the app's files directory. A single full-screen
 * progress popup keeps its window, text view and anchor view in static fields, so dismissProgress
 * can only close what an earlier showProgress created, and calls made off the main thread are
 * posted to the anchor view. Hex text can also be converted to bytes, and a URL can be tested for
 * a file-like path.
 */
package com.syvimex.oha_api.utility;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Build;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import app.bluetooth.control.IdRes;
import app.bluetooth.control.LayoutRes;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URL;
import java.util.UUID;

public class DeviceUtils {

    /**
     * When false, getSerialNumber returns Build.SERIAL at once, skipping the permission check and
     * the install-ID fallback.
     */
    static boolean useSystemSerial = true;

    /**
     * Set from the first context passed to getSerialNumber and kept afterwards, so later calls
     * ignore their own argument.
     */
    static Context appContext;

    /**
     * The READ_PHONE_STATE check runs only when this is true; when false, Build.getSerial is
     * called directly, and any exception it throws falls back to the install ID in the catch
     * below.
     */
    public static boolean phoneStatePermitted = false;

    /**
     * From Android P the serial comes from Build.getSerial, earlier versions read the Build.SERIAL
     * field; every "_" in the result is replaced by "-".
     */
    public static String getSerialNumber(Context context) {
        DebugLog.logInfo("get serial GetSerialNumber start");
        if (!useSystemSerial) {
            return Build.SERIAL;
        }
        if (appContext == null) {
            appContext = context;
        }
        String serialNo = "unknown";
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {

                if (phoneStatePermitted) {
                    boolean permitted = (appContext.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED);
                    if (!permitted) {
                        // Without the permission the serial cannot be read, so the install ID is used.
                        return getInstallId(appContext).replace("_", "-");
                    }
                }

                serialNo = Build.getSerial();
            } else {
                serialNo = Build.SERIAL;
            }
        } catch (Exception e) {
            e.printStackTrace();
            DebugLog.logError("get serial fail");
            serialNo = getInstallId(appContext);
        }
        // A serial reported as "unknown" is replaced by the install ID, which is "OHA-" followed
        // by a UUID.
        if (serialNo.equals("unknown")) {
            serialNo = getInstallId(appContext);
            DebugLog.logError("get serial =" + serialNo);
        }
        return serialNo.replace("_", "-");
    }

    public static boolean isFileUrl(String link) {

        URL url = null;
        try {
            url = new URL(link);
            String path = url.getPath();
            if (path.contains("."))
                return true;

        } catch (Exception e) {
            e.printStackTrace();
        }


        return false;
    }

    private static View rootView;

    private static PopupWindow progressPopup;
    private static TextView progressText;

    /**
     * False when no popup has been created yet.
     */
    public static boolean isProgressShowing() {
        if (progressPopup != null) {
            return progressPopup.isShowing();
        }
        return false;
    }

    /**
     * On the main thread the popup is dismissed at once; from another thread the dismissal is
     * posted to rootView, and nothing happens if showProgress never set rootView.
     */
    public static void dismissProgress() {
        try {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                if (progressPopup != null && progressPopup.isShowing()) {
                    progressPopup.dismiss();
                }
            } else {
                if (rootView != null) {
                    rootView.post(new Runnable() {
                        @Override
                        public void run() {
                            if (progressPopup != null && progressPopup.isShowing()) {
                                progressPopup.dismiss();
                            }
                        }
                    });
                }
            }
        } catch (Exception ex) {
            Log.e("dismissProgressing", "dismissProgressing", ex);
        }
    }

    /**
     * Reads two hex digits per byte, high nibble first, so "1aFF" gives {0x1A, (byte) 0xFF}. The
     * length must be even, because an odd length makes the last charAt(i + 1) throw.
     */
    public static byte[] hexToBytes(String hex) {

        int len = hex.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4)
                    + Character.digit(hex.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * If a popup is already showing, only its message is updated (a null message hides the text)
     * and no new popup is made. Otherwise context must be an Activity, since it is cast to reach
     * the content view used as the anchor.
     */
    public static void showProgress(Context context, String message) {

        if (progressPopup != null && progressPopup.isShowing()) {
            if (message != null) {
                progressText.setVisibility(View.VISIBLE);
                progressText.setText(message);
            } else if (progressText != null) {
                progressText.setVisibility(View.GONE);
            }
            return;
        }
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        rootView = ((Activity) context).getWindow().getDecorView().findViewById(android.R.id.content);

        Point point = new Point();
        windowManager.getDefaultDisplay().getSize(point);
        int screenWidth = point.x;
        int screenHeight = point.y;

        // Set width and height of popup window to fill the screen
        View layout = LayoutInflater.from(context).inflate(LayoutRes.progress_dialog_generic, null);
        progressText = (TextView) layout.findViewById(IdRes.progTv);
        if (message != null) {
            progressText.setVisibility(View.VISIBLE);
            progressText.setText(message);
        } else {
            progressText.setText("");
            progressText.setVisibility(View.GONE);
        }
        progressPopup = new PopupWindow(context);
        progressPopup.setContentView(layout);
        progressPopup.setWidth(screenWidth);
        progressPopup.setHeight(screenHeight);
        // An alpha of 64 out of 255 makes the popup background a mostly transparent dim layer over
        // the whole screen.
        progressPopup.getBackground().setAlpha(64);
        progressPopup.setFocusable(true);
        progressPopup.setOutsideTouchable(true);

        // The popup has already been created and stored, but without an anchor it is not shown.
        if (rootView == null)
            return;

        if (Looper.myLooper() == Looper.getMainLooper()) {
            try {
                progressPopup.showAtLocation(rootView, Gravity.CENTER, 0, 0);
            } catch (Exception ex) {
                Log.e("showProgressing", "showAtLocation", ex);
            }
        } else {
            rootView.post(new Runnable() {
                @Override
                public void run() {
                    if (rootView != null) {
                        // A posted show is skipped if the activity began finishing before the
                        // runnable ran.
                        if (!((Activity) context).isFinishing()) {
                            progressPopup.showAtLocation(rootView, Gravity.CENTER, 0, 0);
                        }
                    } else {
                        Log.d("tag", "rootView==null");
                    }
                }
            });
        }
    }


    private static String installId;

    /**
     * Synchronized so that concurrent first calls create and read the file only once; the result
     * is then cached for the process. Once written, the file keeps the same UUID on later
     * launches, and any I/O error is rethrown as a RuntimeException.
     */
    public synchronized static String getInstallId(Context context) {
        if (installId == null) {
            File installation = new File(context.getFilesDir(), "INSTALLATION");
            try {
                if (!installation.exists())
                    writeInstallFile(installation);
                installId = "OHA-" + readInstallFile(installation);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return installId;
    }

    /**
     * Reads the whole file into one string using the platform default charset.
     */
    private static String readInstallFile(File installation) throws IOException {
        RandomAccessFile f = new RandomAccessFile(installation, "r");
        byte[] bytes = new byte[(int) f.length()];
        f.readFully(bytes);
        f.close();
        return new String(bytes);
    }

    /**
     * Writes a random UUID string (36 characters with hyphens) as the file's only contents.
     */
    private static void writeInstallFile(File installation) throws IOException {
        FileOutputStream out = new FileOutputStream(installation);
        String id = UUID.randomUUID().toString();
        out.write(id.getBytes());
        out.close();
    }
}
