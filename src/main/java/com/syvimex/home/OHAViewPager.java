/*
 * Decides, for each touch gesture, whether the pager or a child web view gets a drag. On
 * ACTION_DOWN it records the position and time. On ACTION_MOVE, either a pending startSwipe
 * request or a first horizontal move of at least 3 px arriving pressTime ms or more after the down
 * sets moveByWebView. It then calls requestDisallowInterceptTouchEvent(true) so the pager stops
 * intercepting, while moves in the side edge bands clear the flag. Up and other actions reset the
 * state, and the superclass makes the final decision unless the bottom-area check returns false
 * first.
 */
package com.syvimex.home;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import com.syvimex.OHA.WebCtrl.FragmentOhaWebCtrl;

public class OHAViewPager extends ViewPager {
    /**
     * Raw screen coordinates of the last ACTION_DOWN. When fixBottomView is set, every event also
     * overwrites touchDownY.
     */
    int touchDownX;
    int touchDownY;

    /**
     * Milliseconds from System.currentTimeMillis, where 0 means nothing has been recorded yet for
     * the current gesture.
     */
    long touchDownTime = 0;
    long firstMoveTime = 0;

    /**
     * Set once the gesture is handed to the web view. It stays set across later moves until an up,
     * a down, another action or the edge check clears it.
     */
    boolean moveByWebView = false;
    /**
     * One-shot flag set by startSwipe and consumed by the next ACTION_MOVE.
     */
    private boolean isSwiping = false;

    /**
     * Minimum gap in milliseconds between the down and the first qualifying move for the drag to
     * go to the web view.
     */
    int pressTime = 40;

    /**
     * With fixBottomView on, events whose raw Y is below this value are never intercepted, and -1
     * stops interception for every event.
     */
    int bottomViewHeight = 200;
    boolean fixBottomView = false;

    public OHAViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFixBottomView(boolean bool,int height){
        fixBottomView = bool;
        bottomViewHeight=height;
        if(AppConfig.verboseLogging)Log.i(AppConfig.logTag, "CustomViewPager FixView mnBottomViewHeight=("+ bottomViewHeight+")");

    }
    public void startSwipe(){
        Log.i(AppConfig.logTag,"CustomViewPager.onSwift()");
        isSwiping = true;
    }

    private FragmentOhaWebCtrl currentPageWebView;

    public FragmentOhaWebCtrl getCurrentPageWebView(){
        return currentPageWebView;
    }
    public void setCurrentPageWebView(FragmentOhaWebCtrl currentPageWebView){
         this.currentPageWebView = currentPageWebView;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev){
        if(AppConfig.verboseLogging)Log.i(AppConfig.logTag, "CustomViewPager onInterceptTouchEvent(" + ev.getActionMasked() + ")"+ this.getHeight()+";mnBottomViewHeight="+bottomViewHeight);

        String strMsg = "";
        int  nViewWedth = this.getRootView().getWidth();
        int nEvenX = (int) ev.getX();
        if(AppConfig.verboseLogging)Log.d("scrobar","CustomViewPager.onInterceptTouchEvent :ViewWedth="+nViewWedth+"(nViewWedth/10)"+(nViewWedth/10)+";"+"getX()"+nEvenX);

        try {
            // Example: with bottomViewHeight 200, a touch at raw Y 150 returns false before any
            // gesture state changes, while one at 300 goes on to normal handling.
            if(fixBottomView)	{
                touchDownY = (int) ev.getRawY();
                if(AppConfig.verboseLogging)Log.i(AppConfig.logTag, "CustomViewPager nActionDoneY(" + touchDownY + ")"+ this.getHeight()+";mnBottomViewHeight="+bottomViewHeight);

                if( touchDownY < bottomViewHeight
                        ||  bottomViewHeight == -1
                    ) {
                    return false;
                }
            }
            if(AppConfig.verboseLogging) Log.v("ViewPager", "CustomViewPager - onInterceptTouchEvent");
            final int action = MotionEventCompat.getActionMasked(ev);

            switch (action) {
                case MotionEvent.ACTION_DOWN: {
                    if(AppConfig.verboseLogging) Log.v("ViewPager", "CustomViewPager - ACTION_DOWN");

                    moveByWebView = false;
                    firstMoveTime = 0;
                    touchDownTime =System.currentTimeMillis();

                    touchDownX = (int) ev.getRawX();
                    touchDownY = (int) ev.getRawY();

                    if(AppConfig.verboseLogging) Log.v("ViewPager", String.format("CustomViewPager - Position : %d,%d", touchDownX, touchDownY));
                    return super.onInterceptTouchEvent(ev);
                }
                case MotionEvent.ACTION_UP: {

                    touchDownTime = 0;
                    firstMoveTime = 0;
                    moveByWebView = false;
                    isSwiping = false;

                    requestDisallowInterceptTouchEvent(false);
                    if(AppConfig.verboseLogging) Log.v("ViewPager", "CustomViewPager - ACTION_UP");
                    return super.onInterceptTouchEvent(ev);
                }
                case MotionEvent.ACTION_MOVE: {

                    if(AppConfig.verboseLogging) Log.i("ViewPager", String.format("CustomViewPager - ACTION_MOVE start isSwifting="+isSwiping));
                    MotionEvent obt = MotionEvent.obtain(ev);

                    // A swipe requested through startSwipe claims this move for the web view
                    // without the timing test.
                    if(isSwiping){
                        isSwiping=false;
                        moveByWebView = true;
                        requestDisallowInterceptTouchEvent(true);
                        return super.onInterceptTouchEvent(ev);
                    }
                    int x_moved = (int) ev.getRawX();
                    int y_moved = (int) ev.getRawY();
                    if(AppConfig.verboseLogging) Log.i("ViewPager", String.format("CustomViewPager.ACTION_MOVE  : %d,%d,%d", x_moved, y_moved,Math.abs(touchDownX - x_moved)));
                    if(AppConfig.verboseLogging) Log.i("ViewPager", "CustomViewPager.ACTION_MOVE  nActionFirstMoveTime="+firstMoveTime+";nActionDoneX-x_moved="+Math.abs(touchDownX - x_moved));

                    // Tests the current event's view-relative x against bands one eighth of the
                    // root width wide. With a width of 1080, the bands are x below 135 or above
                    // 945.
                    if ( (nEvenX < (nViewWedth/8))  || (nViewWedth - nEvenX) < (nViewWedth/8)  ){
                        // moves starting near the left or right edge are not claimed for the web view
                        if(AppConfig.verboseLogging) Log.i("ViewPager", String.format("CustomViewPager.ACTION_MOVE -(nViewWedth/10)%d;nEvenX: %d,nViewWedth-nEvenX =%d", (nViewWedth/10),nEvenX, (nViewWedth-nEvenX) ));
                        moveByWebView = false;
                    }else if(firstMoveTime == 0 && Math.abs(touchDownX - x_moved) >= 3){
                        firstMoveTime =System.currentTimeMillis();

                        if(AppConfig.verboseLogging) strMsg = String.format("CustomViewPager.ACTION_MOVE - mnPressTime= %d,judgeTime=%d,Math.abs(nActionDoneX-x_moved)=%d",pressTime,Math.abs(firstMoveTime -touchDownTime ),Math.abs(touchDownX - x_moved) );
                        if(AppConfig.verboseLogging) Log.i("ViewPager", strMsg);

                        if(Math.abs(firstMoveTime -touchDownTime ) >= pressTime )
                            moveByWebView = true;
                        if(AppConfig.verboseLogging) Log.i("ViewPager", String.format("CustomViewPager.ACTION_MOVE - ACTION_MOVE%d,%d", touchDownTime,firstMoveTime) );
                    }

                    if(moveByWebView) {
                        if(AppConfig.verboseLogging) Log.i("ViewPager", String.format("CustomViewPager.ACTION_MOVE - ACTION_MOVE webview") );

                        requestDisallowInterceptTouchEvent(true);
                    }

                    if(AppConfig.verboseLogging) Log.v("ViewPager", "CustomViewPager.ACTION_MOVE-  bIsMoveByWebView=" + moveByWebView);

                    return super.onInterceptTouchEvent(ev);

                }
                // Covers cancel and pointer actions. Unlike ACTION_UP, it leaves isSwiping as it
                // is and does not call requestDisallowInterceptTouchEvent(false).
                default:
                    if(AppConfig.verboseLogging) Log.v("ViewPager", "CustomViewPager - default");
                    touchDownTime = 0;
                    firstMoveTime = 0;
                    moveByWebView = false;
                    break;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return super.onInterceptTouchEvent(ev);
    }

}
