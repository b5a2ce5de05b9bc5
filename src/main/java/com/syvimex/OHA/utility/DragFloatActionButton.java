/*
 * An ImageView that the user can drag within its parent's bounds, where a touch that stays within
 * 20 px of its start counts as a tap. onTouchEvent records the down point and parent size on
 * ACTION_DOWN, moves and clamps the view on ACTION_MOVE, and on ACTION_UP treats a non-drag as a
 * tap that toggles a bound SearchView and notifies the OnActionUpListener. When
 * AppConfig.searchEnabled is false, every search view method does nothing and the visibility reads
 * as GONE. Showing the search view puts the button at the top-left with the search view just to
 * its right.
 */
package com.syvimex.OHA.utility;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SearchView;

import com.syvimex.home.AppConfig;

public class DragFloatActionButton extends ImageView {

    private boolean dragging = false;
    private SearchView searchView = null;
    private int lastTouchX = 0;
    private int lastTouchY = 0;
    private int downRawX = 0;
    private int downRawY = 0;
    private int parentHeight = 0;
    private int parentWidth = 0;

    /**
     * Set only when the listener is notified; a tap opens the search view only if more than 2000
     * ms have passed since then.
     */
    long lastActionUpTime = 0L;

    public DragFloatActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * True only when not dragging and the view sits exactly at the left or right limit of the
     * parent; this decides whether ImageView's own touch handling runs.
     */
    private boolean isAtEdge() {

        DebugLog.logInfo("isNotDrag isDrag=" + dragging + ";getX()=" + getX() + "parentWidth-getWidth()" + (parentWidth - getWidth()) );
        return (!dragging && ((getX() == 0)  || (getX() == parentWidth - getWidth())));
    }
    public int getSearchViewVisibility() {
        if (!AppConfig.searchEnabled)
            return View.GONE;

        return searchView.getVisibility();
    }
    /**
     * Binding hides the search view at once, so it starts out GONE.
     */
    public void bindSearchView(SearchView searchView) {

        if (!AppConfig.searchEnabled|| searchView == null) {
            return;
        }
        this.searchView = searchView;
        setSearchViewVisibility(View.GONE);

    }
    public void setSearchViewVisibility(int visibility) {

        if (!AppConfig.searchEnabled)
            return;
        if (this.searchView == null) {
            return;
        }

        this.searchView.setVisibility(visibility);
    }
    /**
     * Places the button at (0,5) and posts the search view placement with zero delay, so it runs
     * after the current event and reads the button width then.
     */
    public void resetTopPosition() {
        // no search view is bound while the action bar holds the search (actionBarMode)
        if (!AppConfig.searchEnabled || this.searchView == null) {
            return;
        }
        if (this.searchView.getVisibility() == View.VISIBLE ) {
            int nWidth = this.getWidth();
            this.setX(0);
            this.setY(5);
            getHandler().postDelayed(new Runnable() {
                public void run() {

                    int nWidth = DragFloatActionButton.this.getWidth();

                    searchView.setX(nWidth + 0);
                    searchView.setY(5);
                }
            }, 0);

            DebugLog.logInfo("SetTopPos:nWidth=" + nWidth);

            lastTouchX = 0;
            lastTouchY = 0;
        }
    }
    /**
     * Gates only the tap toggle in onTouchEvent; the visibility setters ignore it.
     */
    boolean searchViewAllowed = true;
    public void setSearchViewAllowed(boolean isCanShowScearhView) {

        DebugLog.logInfo("bIsCanShowScearhView=" + isCanShowScearhView);
        searchViewAllowed = isCanShowScearhView;
    }
    public boolean onTouchEvent(MotionEvent ev){

        final int nX = (int)ev.getRawX();
        final int nY = (int)ev.getRawY();

        switch (ev.getAction() & MotionEvent.ACTION_MASK) {

            case MotionEvent.ACTION_MOVE:
                // Parent size is captured only on ACTION_DOWN, so moves arriving before any down
                // are ignored.
                if( parentHeight <= 0 || parentWidth == 0)
                {
                    dragging = false;
                    break;
                }
                dragging = true;
                // The delta is measured from the last applied point, not the down point; the
                // distance only serves to spot a zero move.
                int nDeltaX = nX - lastTouchX;
                int nDeltaY = nY - lastTouchY;
                int nDistance = (int) Math.sqrt(nDeltaX * nDeltaX + nDeltaY * nDeltaY);

                if(nDistance == 0)
                {
                    DebugLog.logInfo("DragFloatActionButton ACTION_MOVE isDrag isDrag=false" );
                    dragging = false;
                }
                else if(Math.abs(ev.getRawX() - downRawX) < 20.0 && Math.abs(ev.getRawY() - downRawY) < 20.0)
                    dragging = false;
                else {
                    float x = getX() + nDeltaX;
                    float y = getY() + nDeltaY;

                    // Clamps to the parent, e.g. parent width 1080 and view width 120 keep x
                    // within 0 to 960.
                    if (x < 0)
                        x = 0;
                    else if (x > parentWidth - getWidth())
                        x = parentWidth - getWidth();
                    if (y < 0)
                        y = 0;
                    else if ((y + getHeight()) > parentHeight)
                        y = parentHeight - getHeight();

                    int nW = this.getWidth();

                    setX(x);
                    setY(y);

                    lastTouchX = nX;
                    lastTouchY = nY;

                    DebugLog.logInfo("isDrag=" + dragging+ "getX=" + getX() + ";getY=" + getY()+";parentWidth=" + parentWidth);
                }

                break;

            case MotionEvent.ACTION_DOWN :

                setPressed(true);
                dragging = false;
                // Stops parent layouts from taking over the gesture once the finger starts moving.
                getParent().requestDisallowInterceptTouchEvent(true);
                lastTouchX = nX;
                lastTouchY = nY;

                if( getParent() != null )
                {
                    ViewGroup parentView = (ViewGroup)getParent();
                    parentHeight = parentView.getHeight();
                    parentWidth=parentView.getWidth();
                }

                downRawX = (int) ev.getRawX();
                downRawY = (int) ev.getRawY();
                break;

            case MotionEvent.ACTION_UP :

                DebugLog.logInfo("DragFloatActionButton ACTION_UP");

                // At an edge the pressed state is left to ImageView's handling at the end of this
                // method.
                if (!isAtEdge()) {
                    DebugLog.logInfo("DragFloatActionButton ACTION_UP !isNotDrag" );
                    setPressed(false);
                }

                // A real drag leaves dragging true, so releasing after it neither toggles the
                // search view nor notifies the listener.
                if( !dragging )
                {
                    if( this.searchView != null && searchViewAllowed )
                    {
                        if( getSearchViewVisibility() != View.VISIBLE )
                        {
                            long lSearchViewChekShowTime;
                            lSearchViewChekShowTime = System.currentTimeMillis();

                            DebugLog.logInfo("DragFloatActionButton lSearchViewChekShowTime=" + lSearchViewChekShowTime + ":" + (lSearchViewChekShowTime - lastActionUpTime));
                            // Example: the listener ran at t=10000 ms; a tap at t=11500 ms finds
                            // only 1500 ms and skips opening, falling through to notify the
                            // listener again.
                            if( lSearchViewChekShowTime - lastActionUpTime > 2000 ) {

                                setSearchViewVisibility(View.VISIBLE);
                                resetTopPosition();

                                    // Returning here means the tap that opens the search view does
                                    // not notify the listener.
                                    if (isAtEdge() && !super.onTouchEvent(ev)) {
                                        return false;
                                    } else {
                                        return true;
                                    }
                            }
                        }
                        else {
                            setSearchViewVisibility(View.GONE);
                        }
                    }

                    if (actionUpListener != null) {

                        lastActionUpTime = System.currentTimeMillis();

                        DebugLog.logInfo("DragFloatActionButton onActionUp mlActionUpLastTime=" + lastActionUpTime);

                        actionUpListener.onActionUp();
                    }
                }
                break;

        }



        // Because && short-circuits, ImageView's handling runs only at an edge; elsewhere the
        // event is consumed without it.
        if (isAtEdge() && !super.onTouchEvent(ev)) {
            return false;
        } else {
            return true;
        }

    }

    private OnActionUpListener actionUpListener;

    public void setOnAction(OnActionUpListener actionUpListener) {
        this.actionUpListener = actionUpListener;
    }

    public interface OnActionUpListener {
        public void onActionUp();
    }

    /**
     * Click listeners only receive clicks through ImageView's touch handling, which onTouchEvent
     * calls only when the view is at an edge.
     */
    @Override
    public void setOnClickListener( OnClickListener listener ) {
        super.setOnClickListener(listener);
        DebugLog.logInfo("DragFloatActionButton OnClickListener");
    }
}
