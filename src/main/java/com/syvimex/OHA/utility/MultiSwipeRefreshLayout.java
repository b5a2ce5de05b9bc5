/*
 * A SwipeRefreshLayout whose pull-to-refresh depends on registered children and on where the
 * finger is. canChildScrollUp lets the refresh start once any shown registered child is scrolled
 * to the top. onInterceptTouchEvent disables the layout for moves below scrollThreshold, which
 * setWebViewSize sets to a fifth of the height, and re-enables it above that and on release.
 * swipeEnabled, set by setSwipeEnabled, is the master switch: the touch toggling changes the
 * enabled state only while it is true.
 */
package com.syvimex.OHA.utility;

import android.content.Context;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;

import com.syvimex.home.AppConfig;

public class MultiSwipeRefreshLayout extends SwipeRefreshLayout {

    private View[] swipeableChildren;
	boolean  swipeEnabled = true;
	int webViewWidth = 0;
	int webViewHeight = 0;	
	int thirdWidth = 0;
	int twoThirdsWidth = 0;
	int scrollThreshold = 200;

	public MultiSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * On API 14 and later it asks ViewCompat. Otherwise a list counts as scrolled when its first
     * visible item is past 0 or the first child's top lies above the padding; any other view
     * counts as scrolled when scrollY > 0.
     */
    private static boolean canViewScrollUp(View view) {

        if( AppConfig.verboseLogging )
         DebugLog.logInfo("MultiSwipe : canViewScrollUp start ");

        if (Build.VERSION.SDK_INT >= 14) {
            return ViewCompat.canScrollVertically(view, -1);
        }
        if (view instanceof AbsListView) {
            final AbsListView absListView = (AbsListView) view;
            return absListView.getChildCount() > 0
                    && (absListView.getFirstVisiblePosition() > 0 || absListView.getChildAt(0)
                    .getTop() < absListView.getPaddingTop());
        } else {
            return view.getScrollY() > 0;
        }
    }

    @Override
    public boolean canChildScrollUp() {

        if( AppConfig.verboseLogging ) {
            DebugLog.logInfo("MultiSwipe : canChildScrollUp start ");
            if( swipeableChildren == null )
                DebugLog.logInfo("MultiSwipe : canChildScrollUp start mSwipeableChildren =null");
            else
            {
                DebugLog.logInfo("MultiSwipe : canChildScrollUp start mSwipeableChildren.length " + swipeableChildren.length);
            }
        }

        // Null and hidden children are skipped. With no children registered this returns true, so
        // a refresh never starts.
        if (swipeableChildren != null && swipeableChildren.length > 0) {
            for (View view : swipeableChildren) {
                if (view != null && view.isShown() && !canViewScrollUp(view)) {
                    DebugLog.logInfo("MultiSwipe : canChildScrollUp return false");
                    return false;
                }
            }
        }
        DebugLog.logInfo("MultiSwipe : canChildScrollUp return true");

        return true;
    }

    private int lastX;
    private int lastY;

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        int x = (int) ev.getX();
        int y = (int) ev.getY();

        // The action is not masked, so pointer-down and pointer-up of extra fingers match none of
        // these cases.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_MOVE:
                DebugLog.logInfo("MultiSwipe :SetWebViewSize:ACTION_MOVE : " + x + ";"+ y);
                // Example: height 1000 gives a threshold of 200, so a move at y=250 disables
                // refreshing and one at y=150 enables it; before setWebViewSize the threshold is
                // 200.
                if( y > scrollThreshold)
                {
					if( swipeEnabled  )
                    	setEnabled(false);
                    DebugLog.logInfo("MultiSwipe :setEnabled =false " + x + ";"+ y + ";mbIsEnable=" + swipeEnabled);
				}
                else
				{
				    DebugLog.logInfo("MultiSwipe :setEnabled =true " + x + ";"+ y + ";mbIsEnable=" + swipeEnabled);
					if( swipeEnabled  )
                 		setEnabled(true);
                }
                
                break;
            case MotionEvent.ACTION_UP:
				// Re-enables on release so the next gesture starts enabled.
				if( swipeEnabled  )
                	setEnabled(true);
                break;
        }

        lastX = x;
        lastY = y;
        return super.onInterceptTouchEvent(ev);
    }

    /**
     * findViewById searches this layout's subtree, so it must be called after the children exist;
     * ids that are not found stay null and are skipped.
     */
    public void setSwipeableChildren(final int... ids) {
        swipeableChildren = new View[ids.length];
        for (int i = 0; i < ids.length; ++i) {
            swipeableChildren[i] = findViewById(ids[i]);
        }
    }
	public void setSwipeEnabled(boolean _bIsEnable) {
	
		DebugLog.logInfo("MultiSwipe :SetEnable: _bIsEnable : "+_bIsEnable);
		setEnabled(_bIsEnable);
		swipeEnabled = _bIsEnable;
	}
	
	/**
	 * Integer division, e.g. 1080x1920 gives thirds of 360 and 720 and a threshold of 384.
	 */
	public void setWebViewSize( int nWidth, int nHeight ) {

        DebugLog.logInfo("MultiSwipe :SetWebViewSize:" + nWidth + ";" + nHeight);
		
		webViewWidth = nWidth;
		webViewHeight = nHeight;
		
		thirdWidth = webViewWidth/3;
		twoThirdsWidth = webViewWidth*2/3;	
		scrollThreshold = webViewHeight/5;
		
        DebugLog.logInfo("MultiSwipe :SetWebViewSize:" + thirdWidth + ";" + twoThirdsWidth + ";" + scrollThreshold );
	}
}
