package com.syvimex.OHA.utility;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.webkit.WebView;

import com.syvimex.OHA.log.AppLog;

public class ImageUtil {

    /**
     * Waits delayMs (so the page can finish drawing), then draws the web view's visible area into
     * a new bitmap. Returns null when the view has no size yet or drawing fails. Call it off the
     * main thread when delayMs is not 0.
     */
    public static Bitmap captureWebView(WebView webView, int delayMs) {
        if (webView == null) {
            return null;
        }
        if (delayMs > 0) {
            try {
                Thread.sleep(delayMs);
            } catch (InterruptedException e) {
                return null;
            }
        }
        int width = webView.getWidth();
        int height = webView.getHeight();
        if (width <= 0 || height <= 0) {
            AppLog.warn("ImageUtil.captureWebView: no size " + width + "x" + height);
            return null;
        }
        try {
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.translate(-webView.getScrollX(), -webView.getScrollY());
            webView.draw(canvas);
            return bitmap;
        } catch (Exception e) {
            AppLog.error("ImageUtil.captureWebView " + e);
            return null;
        }
    }

    /**
     * The drawable's own bitmap for a BitmapDrawable, else the drawable drawn at its intrinsic
     * size (1x1 when it has none).
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        int width = Math.max(drawable.getIntrinsicWidth(), 1);
        int height = Math.max(drawable.getIntrinsicHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }
}
