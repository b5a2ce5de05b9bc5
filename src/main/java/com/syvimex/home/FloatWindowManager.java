/*
 * Shows a single floating overlay view through the system window manager. The view and one shared
 * set of layout parameters are built lazily on the first call. show picks the overlay window type
 * by API level and sizes the window from the dimensions FloatWindowView records while inflating
 * its layout. It then hands that same params object to the view, so the view's drag handling can
 * move the window. The WindowManager is cached statically from the first context passed in.
 */
package com.syvimex.home;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.WindowManager;

import com.syvimex.OHA.utility.DebugLog;

/**
 * Keeps one overlay window in static fields. show adds it only while floatWindow is null, which
 * is reset only when adding fails.
 */
public class FloatWindowManager {

    /**
     * 小悬浮窗View的实例
     */
    public static FloatWindowView floatWindow;

    /**
     * 小悬浮窗View的参数
     */
    private static WindowManager.LayoutParams params;

    /**
     * 用于控制在屏幕上添加或移除悬浮窗
     */
    private static WindowManager windowManager;


    public static void show(Context context){
        WindowManager wm = getWindowManager(context);
        int screenWidth = wm.getDefaultDisplay().getWidth();
        int screenHeight = wm.getDefaultDisplay().getHeight();
        int currentAPIVersion = Build.VERSION.SDK_INT;
        int typeOverlay = WindowManager.LayoutParams.TYPE_PHONE;
        // From API 26 (Android 8.0) apps cannot add TYPE_PHONE overlays, so
        // TYPE_APPLICATION_OVERLAY is used there.
        if (currentAPIVersion >= 26) {
            typeOverlay = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }

        if (floatWindow == null) {
            floatWindow = new FloatWindowView(context);
            // The params are built once and reused by every later attempt, so the screen size read
            // above only matters on the first build.
            if (params == null) {
                params = new WindowManager.LayoutParams();
                params.type = typeOverlay;

                params.format = PixelFormat.RGBA_8888;
                params.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                params.gravity = Gravity.LEFT | Gravity.TOP;
                params.width = FloatWindowView.layoutWidth;
                params.height = FloatWindowView.layoutHeight;
                // Gravity is LEFT|TOP, so x and y measure from the top-left corner. On a 1080x1920
                // screen the window starts at x=1080, the right edge, and y=960, mid-height.
                params.x = screenWidth;
                params.y = screenHeight / 2;
            }
            // The view keeps this same object, and its drag updates write x and y into it.
            floatWindow.setParams(params);
            try{
                // If adding fails, the error is logged and floatWindow is cleared, so a later
                // show call retries.
                wm.addView(floatWindow, params);
            }catch (Exception exception){
                exception.printStackTrace();
                DebugLog.logError("Home.windowManager Exception:"+exception.toString());
                floatWindow = null;
            }

        }
    }

    private static WindowManager getWindowManager(Context context) {
        // The first context passed in decides which WindowManager is cached for all later calls.
        if (windowManager == null) {
            windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        }
        return windowManager;
    }
}
