/*
 * A WebView that passes its scroll changes to an optional LayoutListener and, on each touch event,
 * decides whether parent views may intercept the gesture. onScrollChanged records the latest and
 * previous vertical offsets and clears noScrollChange. onTouchEvent reads those offsets, the
 * ACTION_DOWN point, touchSlop and fixedScroll to choose its requestDisallowInterceptTouchEvent
 * calls. That logic runs only while fra_user_manual_main.isOnlineMode is set; otherwise a second
 * ACTION_DOWN soon after the previous one is swallowed. reset clears the touch counter and the
 * near-top flag so the threshold starts over.
 */
package com.syvimex.usermanual;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.webkit.WebView;

import com.syvimex.OHA.WebCtrl.FragmentOhaWebCtrl;
import com.syvimex.home.AppConfig;

public class HomeListScrollWebView extends WebView{
    private FragmentOhaWebCtrl.LayoutListener scrollCallback;
    private int downX = 0;
    private int downY = 0;
    /**
     * Minimum horizontal distance in pixels from the ACTION_DOWN point before parents may
     * intercept; with the default 100, a move from x=50 to x=160 (110 px) qualifies.
     */
    public  int touchSlop = 100;
    /**
     * When set, a vertical drag lets parents intercept only if the finger has moved up more than
     * 50 px, and the top-of-page rule in onTouchEvent is skipped.
     */
    public boolean fixedScroll = false;
    /**
     * Current and previous vertical offsets from the most recent onScrollChanged call;
     * onTouchEvent uses them to tell whether the page sits at or near the top.
     */
    int        scrollTopCurt =0;
    int        scrollTopOld = 0;
    /**
     * Set by onTouchEvent once the page has stayed near the top for more than five touch events;
     * while true, the top-of-page release in ACTION_MOVE is skipped. Every scroll change and reset
     * clear it.
     */
    public boolean noScrollChange  = false;
    public boolean atBottom = false;
    int        touchCount=0;
    /**
     * Clears the counter and the flag so the five-event threshold in onTouchEvent counts from zero
     * again.
     */
    public void  reset(){
        noScrollChange =false;
        touchCount=0;
    }
    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
    }

    public HomeListScrollWebView(Context context,
                                 AttributeSet attrs) {
        super(context, attrs);
    }

    public FragmentOhaWebCtrl.LayoutListener getOnScrollChangedCallback() {
        return scrollCallback;
    }


    @Override
   protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (AppConfig.verboseLogging) {
            Log.d("scrobar", String.format("ScrollWebView.onScrollChanged :%d, %d , %d ,%d ", l, t, oldl, oldt));
        }
        scrollTopCurt = t;
        scrollTopOld  =  oldt;
        // Any real scroll means the page is moving again, so the near-top flag is dropped.
        noScrollChange =false;
        if (null != scrollCallback) {
            scrollCallback.onScrollChanged(l, t, oldl, oldt);

        }
    }
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if(AppConfig.verboseLogging){
            Log.d("scrobar", "ScrollWebView.onTouchEvent :" + getRootView().getWidth() + ";getX()" + (int)event.getX());
        }
        int moveX =(int) event.getX();
        int moveY =(int) event.getY();
        // 在线模式：根据滑动方向和滚动位置决定父布局是否可以拦截触摸事件
        if(fra_user_manual_main.isOnlineMode ){
            touchCount++;
            // touchCount rises on every event, moves included. After five events with the page at
            // 0, or with both offsets under 20 (say t=12, oldt=8), the flag turns on.
            if(touchCount>5
            ) {
                if(scrollTopCurt==0 || (scrollTopCurt<20&&scrollTopOld<20)) {
                    if (AppConfig.verboseLogging) {
                        Log.d("scrobar", String.format("ScrollWebView.onTouchEvent :mbIsNoScrollChangeWeb = true;%d,%d,%d", touchCount, scrollTopCurt, scrollTopOld));
                    }
                    noScrollChange = true;
                }

            }
            switch (event.getAction() ) {
                case MotionEvent.ACTION_MOVE:
                    if (AppConfig.verboseLogging) {
                        Log.d("scrobar", String.format("ScrollWebView.onTouchEvent :%d,%d, %f ; %f ", downX, downY, event.getX(), event.getY()));
                    }
                    // A horizontal drag at or beyond touchSlop hands the gesture back so a parent
                    // can take it.
                    if (Math.abs(moveX - downX) >= touchSlop) {
                        this.requestDisallowInterceptTouchEvent(false);

                        if (AppConfig.verboseLogging) {
                            Log.d("scrobar", String.format("ScrollWebView.onTouchEvent :DisallowInterceptTouchEvent(false);%d ", touchSlop));
                        }
                    } else {
                        if (null != scrollCallback) {
                            // A finger below its down point (moving down) reports true; any other
                            // vertical position reports false.
                            if (downY < moveY) {
                                scrollCallback.onVisibilityChanged(true);
                            } else {
                                scrollCallback.onVisibilityChanged(false);
                            }
                        }
                        // Claim the gesture first; the fixedScroll and top-of-page branches below
                        // may call again with false, and the last call wins.
                        this.requestDisallowInterceptTouchEvent(true);

                        if (AppConfig.verboseLogging) {
                            Log.d("scrobar", String.format("ScrollWebView.onTouchEvent :DisallowInterceptTouchEvent(true);%d ", touchSlop));
                        }
                        if (fixedScroll) {
                            // Example: down at y=300 and now at y=240 gives 60 > 50, so parents
                            // may intercept.
                            if (downY - moveY > 50) {
                                if (AppConfig.verboseLogging) {
                                    Log.d("scrobar", String.format("ScrollWebView.onTouchEvent :DisallowInterceptTouchEvent(false);%d ", touchSlop));
                                }
                                this.requestDisallowInterceptTouchEvent(false);
                            } else {
                                this.requestDisallowInterceptTouchEvent(true);
                            }
                        } else {
                            if (!noScrollChange) {
                                if (scrollTopCurt == 0) {
                                    // The offset has just gone from positive to 0 (say oldt=40,
                                    // t=0) while the finger moves down. The page is at its top, so
                                    // parents may take the pull.
                                    if ((scrollTopCurt < scrollTopOld) && downY < moveY) {
                                        if (AppConfig.verboseLogging) {
                                            Log.d("scrobar", String.format("ScrollWebView.onTouchEvent :DisallowInterceptTouchEvent(false);%d(mnScrollTopCurt<mnScrollTopOld) ", touchSlop));
                                        }
                                        this.requestDisallowInterceptTouchEvent(false);

                                    }
                                }
                            }

                        }

                    }
                    break;

                case MotionEvent.ACTION_DOWN:
                    // The down point is kept for every later ACTION_MOVE comparison in this
                    // gesture.
                    downX = (int) event.getX();
                    downY = (int) event.getY();
                    this.requestDisallowInterceptTouchEvent(true);

                    break;

                case MotionEvent.ACTION_UP:
                    // When the gesture ends, parents may intercept again until the next
                    // ACTION_DOWN claims it.
                    this.requestDisallowInterceptTouchEvent(false);
                    break;
                case MotionEvent.ACTION_CANCEL:
                    this.requestDisallowInterceptTouchEvent(false);
                    break;
            }
            return super.onTouchEvent(event);
        }else{
            switch(event.getAction()){
                case MotionEvent.ACTION_DOWN:
                    // 300ms 内的再次按下直接消费掉
                    long currentTouchTime =System.currentTimeMillis();
                    // lastTouchTime is updated even for swallowed presses. Taps at 0, 250 and 500
                    // ms each see a 250 ms gap, so both later ones are swallowed. The initial 0
                    // lets the first press through.
                    long gap = currentTouchTime - lastTouchTime  ;
                    lastTouchTime = currentTouchTime;

                    if(gap<300){

                        return true;
                    }
                    this.requestDisallowInterceptTouchEvent(true);
                    break;

            }
        }

        return super.onTouchEvent(event);
    }
    private  long lastTouchTime = 0;
     /**
      * A null listener is allowed; both call sites check for null before use.
      */
     public void setOnScrollChangedCallback(
             final FragmentOhaWebCtrl.LayoutListener scrollCallback) {
        this.scrollCallback = scrollCallback;
     }
}
