/*
 * A WebView that forwards scroll changes to a FragmentOhaWebCtrl.LayoutListener. It also swallows
 * any touch-down that arrives within 300 ms of the previous one, so quickly repeated taps never
 * reach the page.
 */
package com.syvimex.OHA.WebCtrl;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

import com.syvimex.OHA.log.AppLog;

public class ScrollWebView extends WebView {

    private FragmentOhaWebCtrl.LayoutListener onScrollChangedCallback;

    /**
     * Time of the last ACTION_DOWN in milliseconds. It starts at 0, so the first tap always
     * passes.
     */
    private long lastTouchTime = 0;

    public ScrollWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
    }

    public FragmentOhaWebCtrl.LayoutListener getOnScrollChangedCallback() {
        return onScrollChangedCallback;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        AppLog.info("ScrollWebView.onScrollChanged.onScroll");

        // Without a listener, scroll changes are only logged.
        if (onScrollChangedCallback != null)  {
            onScrollChangedCallback.onScrollChanged(l, t, oldl, oldt);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(event.getAction() == MotionEvent.ACTION_DOWN) {
            final long now = System.currentTimeMillis();
            final long interval = now - lastTouchTime;
            // This is updated even when the tap is swallowed, so a third quick tap is measured
            // from the second.
            this.lastTouchTime = now;
            if (interval < 300) { // 2 clicks within 0.3(300 msecs)
                return true; // consumed
            }
        }
        return super.onTouchEvent(event);
    }

    public void setOnScrollChangedCallback(final FragmentOhaWebCtrl.LayoutListener onScrollChangedCallback) {
        this.onScrollChangedCallback = onScrollChangedCallback;
    }
}
