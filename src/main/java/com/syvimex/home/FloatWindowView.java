/*
 * An overlay panel inflated from a layout, showing a title, a status label, a text box for log
 * lines and a slot that can host a web view. It can be dragged by touch. The constructor records
 * the layout's declared width and height into static fields that FloatWindowManager reads to size
 * the window. setParams must be called with the window's layout params before any drag, because
 * move events write into them and call updateViewLayout. Touch-down records where the finger sits
 * inside the view, and each move places the window so that offset stays under the finger.
 */
package com.syvimex.home;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.oha.happydoit.R;
import com.syvimex.usermanual.HomeListScrollWebView;

import java.lang.reflect.Field;

public class FloatWindowView extends LinearLayout
{
    /**
     * 浮动小窗口的高度
     */
    public static int layoutHeight;
    /**
     * 浮动小窗口的宽度
     */
    public static int layoutWidth ;
    /**
     * 记录系统状态栏的高度
     */
    private static int statusBarHeight;
    /**
     * 用于控制小窗口的显示与移除
     */
    private WindowManager windowManager;
    /**
     * 小窗口的布局参数
     */
    private WindowManager.LayoutParams params;
    private RelativeLayout contentLayout = null;
    /**
     * 记录手指按下时在小悬浮窗的X坐标
     */
    private float downX;
    /**
     * 记录手指按下时在小悬浮窗的Y坐标
     */
    private float downY;
    /**
     * 记录手指按下时在屏幕的X坐标
     */
    private float rawX;
    /**
     * 记录手指按下时在屏幕的Y坐标
     */
    private float rawY;
    private TextView percentText;

    private TextView titleText;
    int clickCount = 0;
    private EditText editText;
    private ImageView closeButton;
    public FloatWindowView(Context context) {
        super(context);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        LayoutInflater.from(context).inflate(R.layout.point_view, this);
        View view = findViewById(R.id.small_window_layout);
        // These are the sizes declared in the layout file. Every new instance overwrites the
        // shared static fields.
        layoutWidth = view.getLayoutParams().width;
        layoutHeight = view.getLayoutParams().height;
        percentText = (TextView) findViewById(R.id.percent);
        titleText = (TextView)findViewById(R.id.tvTitle);
        contentLayout = (RelativeLayout) findViewById(R.id.rRelativeLayout_float);
        editText = (EditText) findViewById(R.id.edit_text);
        // The text box starts out showing the current poll interval.
        editText.setText(""+ ProViewPluginService.pollIntervalMs);
        percentText.setText("IM消息");

        closeButton = (ImageView)findViewById(R.id.iv_close_notify);
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each press raises the counter and shows it in the title. post runs that update
                // later on the UI thread. The press also reloads the text box with the current
                // poll interval.
                clickCount++;
                closeButton.post(new Runnable() {
                    @Override
                    public void run() {
                        titleText.setText("Click : "+clickCount);
                    }
                });
                editText.setText(""+ProViewPluginService.pollIntervalMs);
            }
        });

        WebView WebView_Ctrl = (WebView) findViewById(R.id.webView_ctrl);
        HomeListScrollWebView webView = (HomeListScrollWebView)findViewById(R.id.uiWebViewX);
    }
    /**
     * 更新小悬浮窗在屏幕中的位置。
     */
    private void updateWindowPosition() {
        // The window's top-left corner is set to the finger's screen position minus its offset
        // inside the view. Example: a touch at (40,20) in the view, raw (500,820) and a status bar
        // of 60 give rawY 760, so the window goes to (460,740).
        params.x = (int) (rawX - downX);
        params.y = (int) (rawY - downY);
        // Requires params from setParams and that the view is already attached to this window
        // manager.
        windowManager.updateViewLayout(this, params);
    }
    /**
     * 用于获取状态栏的高度。
     *
     * @return 返回状态栏高度的像素值。
     */
    private int getStatusBarHeight() {
        // Zero means not yet looked up. The value is cached statically for all instances, and if
        // the reflective lookup fails it stays 0 and is retried on the next call.
        if (statusBarHeight == 0) {
            try {
                Class<?> c = Class.forName("com.android.internal.R$dimen");
                Object o = c.newInstance();
                Field field = c.getField("status_bar_height");
                int x = (Integer) field.get(o);
                statusBarHeight = getResources().getDimensionPixelSize(x);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return statusBarHeight;
    }

    public void setContent(HomeListScrollWebView webview){
            // A view can have only one parent, and addView throws if it already has one. So the
            // web view is detached from any previous container before being placed in the emptied
            // slot.
            contentLayout.removeAllViews();
            if(webview.getParent()!=null){
                ((ViewGroup)webview.getParent()).removeView(webview);
            }
            contentLayout.addView(webview);
    }
    public void setPercentText(String msg) {
        percentText.setText(msg);
    }
    public void setTitleText(String msg) {
        titleText.setText(msg);
    }
    /**
     * Appends one line to the overlay's text box.
     */
    public void log(String msg) {
        editText.append(msg + "\n");
    }
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            // On down, only the offsets are recorded; the window does not move until the first
            // ACTION_MOVE.
            case MotionEvent.ACTION_DOWN:
                // 手指按下时记录必要数据,纵坐标的值都需要减去状态栏高度
                downX = event.getX();
                downY = event.getY();
                rawX = event.getRawX();
                rawY = event.getRawY()-getStatusBarHeight();
                break;
            case MotionEvent.ACTION_MOVE:
                rawX = event.getRawX();
                rawY = event.getRawY()-getStatusBarHeight();
                updateWindowPosition();
                break;

        }
        // Consuming every event, including ACTION_DOWN, is what makes the rest of the gesture
        // arrive here as move events.
        return true;
    }

    public void setParams(WindowManager.LayoutParams params) {
        // Stores a reference, not a copy, so drags change the caller's params object.
        this.params = params;
    }
}
