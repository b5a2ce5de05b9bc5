/*
 * Drives a control screen with two 16-step LED-style sliders for frequency and strength, a
 * pulse-width seek bar, power toggles and a run timer. The first layout pass measures the tens
 * view, scales a 640 by 724 reference grid to it and saves the results in SETTING preferences.
 * Later passes replay those values through restoreLayout while SettingsStore reports initialized.
 * User changes go to Home.homeManager. The host pushes state back through startRun, tick, stopRun
 * and the set methods. The static pulseWidth and runState are shared by every instance, and
 * SettingsStore carries levels and timer values across re-creation.
 */
package com.syvimex.home;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MotionEventCompat;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import com.oha.happydoit.R;
import com.syvimex.OHA.OhaTaskBase;
import com.syvimex.OHA.log.AppLog;
import com.syvimex.OHA.utility.Stub;
import com.syvimex.oha_api.bluetooth.AppPreferences;
import com.syvimex.oha_api.oMass.LookupTables;

/**
 * The View.OnTouchListener implemented here is the trivial onTouch near the end; the sliders use
 * freqStrengthTouchListener instead. Many methods return at once when context is null, which holds
 * until setContext supplies one.
 */
public class fraHome_Pro extends Fragment implements View.OnTouchListener {
    /**
     * Shared by every instance and saved to SettingsStore in onDestroy. Its low byte is the
     * pulse-width step in 50 us units, and the seek bar keeps the high byte when it changes the
     * value; for 0x0104 the bar shows 200us.
     */
    public static int pulseWidth;
    /**
     * The single static RunState read and written by all instances. runState.running, not the
     * instance field running, is what the layout, timer and power-button code consult.
     */
    public static RunState runState = new RunState();
    /**
     * Frequency LED bar. updateLedBar shows entry i when i is at most the level, so level 0 lights
     * only the first entry and level 15 lights all sixteen.
     */
    private static final int leftLedIds[] = {R.id.leftled00, R.id.leftled01, R.id.leftled02, R.id.leftled03, R.id.leftled04, R.id.leftled05, R.id.leftled06, R.id.leftled07, R.id.leftled08, R.id.leftled09, R.id.leftled10, R.id.leftled11, R.id.leftled12, R.id.leftled13, R.id.leftled14, R.id.leftled15};
    /**
     * Strength LED bar, driven the same way as leftLedIds.
     */
    private static final int rightLedIds[] = {R.id.rightled00, R.id.rightled01, R.id.rightled02, R.id.rightled03, R.id.rightled04, R.id.rightled05, R.id.rightled06, R.id.rightled07, R.id.rightled08, R.id.rightled09, R.id.rightled10, R.id.rightled11, R.id.rightled12, R.id.rightled13, R.id.rightled14, R.id.rightled15};
    /**
     * bLeftLedIds and bRightLedIds form a second pair of bars; in this class they are only
     * resized, never shown or hidden by level.
     */
    private static final int bLeftLedIds[] = {R.id.bleftled00, R.id.bleftled01, R.id.bleftled02, R.id.bleftled03, R.id.bleftled04, R.id.bleftled05, R.id.bleftled06, R.id.bleftled07, R.id.bleftled08, R.id.bleftled09, R.id.bleftled10, R.id.bleftled11, R.id.bleftled12, R.id.bleftled13, R.id.bleftled14, R.id.bleftled15};
    private static final int bRightLedIds[] = {R.id.brightled00, R.id.brightled01, R.id.brightled02, R.id.brightled03, R.id.brightled04, R.id.brightled05, R.id.brightled06, R.id.brightled07, R.id.brightled08, R.id.brightled09, R.id.brightled10, R.id.brightled11, R.id.brightled12, R.id.brightled13, R.id.brightled14, R.id.brightled15};
    /**
     * Raw screen Y where the frequency drag began; it is read only for the log line on release.
     */
    private int freqTouchY;
    private ImageView handImage;
    private SharedPreferences settings;
    private SharedPreferences.Editor settingsEditor;
    private boolean freqTouching;
    private ImageView strengthPlus;
    private ImageView strengthMinus;
    private ImageView frequencyPlus;
    private ImageView frequencyMinus;
    private int strengthTouchY;
    private boolean strengthTouching;
    /**
     * Id of the view under the current gesture. Any id other than the frequency knob is handled as
     * the strength knob.
     */
    private int touchedId;
    private Typeface digitalTypeface;
    /**
     * The timer setting chosen in the dialog. setTimerValues and onDestroy copy it into
     * SettingsStore, and initView2 reads it back. tickUpdater shows startMin and startSec again
     * when a countdown ends.
     */
    public int startHour = 0;
    public int startMin = 0;
    public int startSec = 0;
    /**
     * Cleared whenever a run ends, is cancelled or the timer changes. restoreLayout reads it only
     * to choose the power button's background in the compact layout.
     */
    private String dbRecordKey = "";
    private ImageView frequencyButton;

    /**
     * Strength level in 0..15. The label shows value*5+25 percent.
     */
    private int strength;

    // Runnable tickUpdaterの計算に使う
    public int elapsedHour = 0;
    // Runnable tickUpdaterの計算に使う
    public int elapsedMin = 0;
    /**
     * Set by initView2 when the previous instance was destroyed during a run less than 1000 ms
     * earlier. The layout methods then clear runState.running and tell homeManager the run has
     * stopped.
     */
    private boolean recentlyRunning = false;

    // Runnable tickUpdaterの計算に使う
    public int elapsedSec = 0;
    /**
     * Raw text sizes captured in initView2 before any scaling. applyLayout and restoreLayout
     * multiply them by dmFactor, so they must be read first.
     */
    private float hourTextSize;
    private TextView timerHourText;
    SeekBar pulseSeekBar;
    private float hourTextSizeB;
    private float minTextSizeB;
    // 継続実行する場合の再開時間、Runnable tickUpdaterの計算に使う
    public int savedHour;
    public int savedMin;
    public int savedSec;
    private TextView pulseNoText = null;
    private TextView freqContentText;
    private TextView strContentText;
    private TextView progressTitle = null;

    /**
     * Remaining time that tick computes and tickUpdater draws during a countdown.
     */
    public int displayHour;
    public int displayMin;
    public int displaySec;

    /**
     * Scale from the 640-unit reference width and the 724-unit reference height to real pixels.
     * Both values are saved as x_ratio and y_ratio.
     */
    private float xRatio;
    private float yRatio;
    private TextView minSecTextB;

    private TextView hourTextB;
    private TextView hourPadding;
    private TextView hourPaddingB;
    protected DisplayMetrics displayMetrics;
    private TextView timerMinText;
    Button okButton;
    private LayoutInflater inflater = null;

    private RelativeLayout powerLayout;
    private ToggleButton powerToggle = null;
    private ToggleButton powerToggleX = null;
    private LinearLayout stringOptions;
    private LinearLayout stringOptionsB;
    private ImageView strengthButton;
    private ImageView redDot;

    private View tensView = null;
    private ImageView timerButton;

    /**
     * Screen Y of the reference grid's top edge: the action bar height plus 25 dp. levelFromY
     * subtracts it from raw touch coordinates.
     */
    private int beginY;

    /**
     * Last status passed to setRegStatus; it stays -1 until the first call.
     */
    private int regStatus = -1;
    private TextView hourText = null;
    private TextView minSecText = null;
    private RelativeLayout widthSettingLayout;
    /**
     * Scale for the pulse panel's text: a side in pixels divided by 480 dp. A 1080-pixel side at
     * density 3 gives 1080/1440 = 0.75.
     */
    public float fontSizeFactor;
    private ImageView regImage = null;
    /**
     * Bound to the main looper, so every runnable posted here touches views on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * True when the timer is set to zero. tickUpdater then shows elapsed time instead of counting
     * down.
     */
    private boolean countUp = false;
    ImageView settingButton;
    /**
     * Gates the level and pulse-width controls: while true they show a toast and change nothing.
     * It is separate from runState.running.
     */
    public boolean running = false;
    /**
     * Set to true only on the restoreLayout path. It is cleared by onCreateView, onStop and
     * resetView so the next pass lays out again, and setRegStatus and resetTimer test it.
     */
    boolean initDone = false;
    /**
     * Stored by startRun. When a layout pass finds a run active, the toggles show checked only if
     * this is true; otherwise the red dot and a toast appear.
     */
    boolean timerAuto = false;
    /**
     * Set by applyLayout from the measured view, with wider-than-tall meaning landscape.
     * restoreLayout uses the current value without measuring.
     */
    boolean portrait = true;
    private int viewWidth;
    private int viewHeight;
    private ImageView currentLed;
    Context context;

    private int frequency;
    Stub helper = null;
    /**
     * Must be set through setPositionListener before initView2 or onResume lays out, because both
     * call it without a null check.
     */
    PositionListener positionListener;

    /**
     * Fragments need a public no-argument constructor so the framework can re-create them; an
     * instance made this way has no context until setContext is called.
     */
    public fraHome_Pro() {
        super();

        if (AppConfig.verboseLogging)
            Log.d("TENS", "fraHome_Pro:");
    }

    /**
     * Sizes one LED segment to 142 by 31 reference units. The height matches the 31-unit step
     * between levels in yFromLevel and levelFromY.
     */
    private void resizeLed(ImageView led) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) led.getLayoutParams();
        params.width = (int) (xRatio * 142);
        params.height = (int) (yRatio * 31);
        led.setLayoutParams(params);
    }

    /**
     * Applies the same 142 by 31 reference size as resizeLed.
     */
    private void resizeLedOriented(ImageView led, boolean bPortrait) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) led.getLayoutParams();
        params.width = (int) (xRatio * 142);
        params.height = (int) (yRatio * 31);
        led.setLayoutParams(params);
    }

    /**
     * Moves a slider knob to a level by setting its top margin from yFromLevel. Skipped without a
     * context.
     */
    private void placeLed(int level, ImageView button) {
        if (context == null)
            return;

        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) button.getLayoutParams();
        params.topMargin = yFromLevel(level);
        button.setLayoutParams(params);
    }

    /**
     * Turns a raw screen Y into a level: the distance up from the grid bottom, 576 units below
     * beginY, divided by 31-unit steps. With yRatio 1 and beginY 80, y = 501 gives (576+80-501)/31
     * = 5. The cast truncates toward zero, so a point less than one step below the bottom still
     * yields 0. Callers drop results outside 0..15.
     */
    private int levelFromY(int y) {
        return (int) ((576 * yRatio + beginY - y) / (yRatio * 31));
    }

    /**
     * Top margin for a knob at a level. Each level sits 31 units above the previous one, with a
     * fixed 24 subtracted. Level 0 gives 521*yRatio and level 15 gives 56*yRatio.
     */
    private int yFromLevel(int level) {
        return (int) ((576 - (level + 1) * 31 - 24) * yRatio);
    }

    /**
     * Looks up the views the layout and timer code use. It needs getView(), so it can run only
     * after onCreateView. In the compact layout the minute and second text starts hidden, and the
     * hour texts are always hidden here.
     */
    private void initViews() {
        powerToggle = (ToggleButton) getView().findViewById(R.id.powerbot);
        powerToggleX = (ToggleButton) getView().findViewById(R.id.powerbotx);
        handImage = (ImageView) getView().findViewById(R.id.handImage);

        hourText = (TextView) getView().findViewById(R.id.small_hour);
        minSecText = (TextView) getView().findViewById(R.id.large_min_sec);

        hourTextB = (TextView) getView().findViewById(R.id.small_hourb);
        minSecTextB = (TextView) getView().findViewById(R.id.large_min_secb);
        hourPadding = (TextView) getView().findViewById(R.id.small_hour_padding);
        hourPaddingB = (TextView) getView().findViewById(R.id.small_hour_paddingb);
        settingButton = (ImageView) getView().findViewById(R.id.ivSetting);

        if (AppConfig.compactLayout) {
            minSecText.setVisibility(View.INVISIBLE);
            minSecTextB.setVisibility(View.INVISIBLE);
        }
        powerLayout = (RelativeLayout) getView().findViewById(R.id.powerbotm);
        tensView = getView().findViewById(R.id.tens);
        stringOptions = (LinearLayout) getView().findViewById(R.id.opt_string);
        stringOptionsB = (LinearLayout) getView().findViewById(R.id.opt_stringb);
        redDot = (ImageView) getView().findViewById(R.id.reddotpic);
        strengthButton = (ImageView) getView().findViewById(R.id.strgbut);
        frequencyButton = (ImageView) getView().findViewById(R.id.freqbut);
        timerButton = (ImageView) getView().findViewById(R.id.timerbot);
        hourText.setVisibility(View.GONE);
        hourTextB.setVisibility(View.GONE);
        widthSettingLayout = (RelativeLayout) getView().findViewById(R.id.width_setting_lo);
        regImage = (ImageView) getView().findViewById(R.id.pnreg);
    }

    /**
     * Creation path that supplies the context most methods check before acting.
     */
    public static fraHome_Pro newInstance(Context context) {
        fraHome_Pro f = new fraHome_Pro();
        f.setContext(context);
        return f;
    }

    /**
     * Measures the tens view and works out every position and size from a 640 by 724 reference
     * grid. It stores the results in the SETTING preferences for restoreLayout and marks
     * SettingsStore as initialized. initViews and setupPulseWidthView must have run first, because
     * the level labels written here come from the latter.
     */
    private void applyLayout() {

        // The tens view's hit rect within its parent gives its size; right and bottom serve as
        // width and height.
        Rect hitRect = new Rect();
        ((LinearLayout) getView().findViewById(R.id.tens)).getHitRect(hitRect);
        viewWidth = hitRect.right;
        viewHeight = hitRect.bottom;
        // A zero size means the view is not laid out yet. Returning here leaves nothing committed
        // and SettingsStore not marked initialized, so a later pass measures again.
        if (viewWidth == 0 || viewHeight == 0)
            return;
        if (AppConfig.verboseLogging)
            Log.d("tens", "fraHome_Pro" + " width="
                    + viewWidth + ";height="
                    + viewHeight);
        // restoreLayout reads the key tenHeight, so both places must keep the same spelling.
        settingsEditor.putInt("tensWidth", viewWidth);
        settingsEditor.putInt("tenHeight", viewHeight);
        // Draws both LED bars from the stored levels before any sizing.
        updateLedBar(SettingsStore.intensity, rightLedIds);
        updateLedBar(SettingsStore.frequency, leftLedIds);
        if (AppConfig.compactLayout && startMin != 0) {
            powerToggle.setBackgroundResource(R.drawable.buttonx1);
        }
        // 上のオフセット
        beginY = ((Home) getActivity()).getActionBarHeight();
        // Adds 25 dp. With density 3 and a 168-pixel action bar, beginY becomes 168 + 75 = 243.
        beginY += (int) (displayMetrics.density * 25);
        settingsEditor.putInt("tensbeginy", beginY);

        // Orientation is taken from the measured view, not from the display configuration.
        if (viewWidth > viewHeight) { // landscape
            portrait = false;
        } else { // portrait
            portrait = true;
        }

        // Example: a 1080 by 1448 view gives xRatio 1.6875 and yRatio 2.0.
        xRatio = ((float) viewWidth) / 640;
        yRatio = ((float) viewHeight) / 724;
        settingsEditor.putFloat("x_ratio", xRatio);
        settingsEditor.putFloat("y_ratio", yRatio);

        int middle_y;
        int imageWidth;
        int imageHeight;
        // In the compact layout, middle_y is the top of a 152-unit block centred vertically.
        // Portrait scales the block by xRatio and landscape by yRatio; with both ratios at 1 it is
        // (724-152)/2 = 286.
        if (AppConfig.compactLayout) {
            if (portrait) {
                middle_y = (int) ((724 * yRatio - xRatio * 152) / 2);
            } else { // landscape
                middle_y = (int) ((724 * yRatio - yRatio * 152) / 2);
            }
            // Reference size of the power image: 360 by 298 in the compact layout, 358 by 574
            // otherwise.
            imageWidth = 360;
            imageHeight = 298;
        } else {
            imageWidth = 358;
            imageHeight = 574;
            middle_y = 0;
        }

        int pwrStartX;
        int pwrStartY;
        int pwrDimX;
        int pwrDimY;
        // Portrait places the power image 136 units from the left; landscape centres it on x = 318
        // units. With xRatio 2, yRatio 1 and width 360, landscape gives 636 - 180 = 456.
        if(portrait){
            pwrStartX = (int) (xRatio * 136);
        } else {
            pwrStartX = (int) (xRatio * 318) - (int) (imageWidth * yRatio) / 2;
        }
        if (AppConfig.verboseLogging) {
            Log.d("tens", "fraHome_Pro"
                    + " pwrstartx=" + pwrStartX + ";x_ratio=" + xRatio);
        }
        // In the compact layout the image starts above middle_y, by 100 units in portrait and 50
        // in landscape; with middle_y 286 and xRatio 1, portrait gives 186. Otherwise the image
        // starts at the top.
        if (AppConfig.compactLayout) {
            if(portrait){
                pwrStartY = (int)(middle_y - xRatio*100);
            } else {
                pwrStartY = (int) (middle_y - yRatio*50);
            }

            if (AppConfig.verboseLogging) {
                Log.d("tens", "fraHome_Pro middle_y=" + middle_y + ";y_ratio=" + yRatio +
                        ";x_ratio=" + xRatio + ";pwrstarty=" + pwrStartY);
            }
        } else {
            pwrStartY = (int) (yRatio*0);
        }
        settingsEditor.putInt("pwrstartx", pwrStartX);
        settingsEditor.putInt("pwrstarty", pwrStartY);

        // Items like this scale by xRatio in portrait and by yRatio in landscape, so they keep
        // their reference aspect ratio.
        if(portrait){
            pwrDimX = (int) (imageWidth * xRatio);
            pwrDimY = (int) (imageHeight * xRatio);
        } else {
            pwrDimX = (int) (imageWidth * yRatio);
            pwrDimY = (int) (imageHeight * yRatio);
        }
        settingsEditor.putInt("pwrdimx", pwrDimX);
        settingsEditor.putInt("pwrdimy", pwrDimY);

        // The typeface is created from assets on every layout pass and applied to all timer text
        // views.
        digitalTypeface = Typeface.createFromAsset(context.getAssets(), "DS_DIGITAL2.otf");
        hourText.setTypeface(digitalTypeface);
        minSecText.setTypeface(digitalTypeface);

        hourTextB.setTypeface(digitalTypeface);
        minSecTextB.setTypeface(digitalTypeface);
        hourPadding.setTypeface(digitalTypeface);
        hourPaddingB.setTypeface(digitalTypeface);

        // Scale for the sp-based text sizes: twice the ratio divided by density squared. With
        // ratio 1.5 and density 3 this is 3/9, about 0.33.
        float dmFactor;
        if(portrait){
            dmFactor = 2 * xRatio / (displayMetrics.density * displayMetrics.density);
        } else {
            dmFactor = 2 * yRatio / (displayMetrics.density * displayMetrics.density);

        }
        settingsEditor.putFloat("dm_factor", dmFactor);

        // The hour texts and minSecTextB are scaled through dmFactor, while minSecText gets an
        // absolute pixel size of 60 reference units.
        hourText.setTextSize(hourTextSize * dmFactor);
        if(portrait){
            minSecText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 60 * xRatio);
        }else{
            minSecText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 60 * yRatio);
        }
        hourTextB.setTextSize(hourTextSizeB * dmFactor);
        minSecTextB.setTextSize(minTextSizeB * dmFactor);

        // In the compact layout, the minute and second texts are visible only while runState
        // reports a run.
        if (AppConfig.compactLayout) {
            if (!runState.running) {
                if (AppConfig.compactLayout) { // 動作していないとき
                    minSecText.setVisibility(View.INVISIBLE);
                    minSecTextB.setVisibility(View.INVISIBLE);
                }
            } else {
                if (AppConfig.compactLayout) {
                    minSecText.setVisibility(View.VISIBLE);
                    minSecTextB.setVisibility(View.VISIBLE);
                }
            }
        }
        // 半透明の手のひら
        handImage.setAlpha(0.5f);
        // The hand image is a 200-unit square, 80 units from the left and 160 down.
        ViewGroup.MarginLayoutParams handImageParams = (ViewGroup.MarginLayoutParams) handImage.getLayoutParams();
        if(portrait){
            handImageParams.leftMargin = (int)(80 * xRatio);
            handImageParams.topMargin = (int)(160 * xRatio);
        }else{
            handImageParams.leftMargin = (int)(80 * yRatio);
            handImageParams.topMargin = (int)(160 * yRatio);
        }

        if(portrait){
            handImageParams.width = (int)(200 * xRatio);
            handImageParams.height = (int)(200 * xRatio);
        }else{
            handImageParams.width = (int)(200 * yRatio);
            handImageParams.height = (int)(200 * yRatio);
        }
        handImage.setLayoutParams(handImageParams);

        // The power toggle and, further down, the red dot take the image size computed above;
        // powerLayout gets the origin and width.
        ViewGroup.MarginLayoutParams powerBotmParams = (ViewGroup.MarginLayoutParams) powerToggle.getLayoutParams();
        powerBotmParams.width = pwrDimX;
        powerBotmParams.height = pwrDimY;
        powerToggle.setLayoutParams(powerBotmParams);
        ViewGroup.MarginLayoutParams powerLayoutTopParams = (ViewGroup.MarginLayoutParams) powerLayout.getLayoutParams();
        powerLayoutTopParams.leftMargin = pwrStartX;
        powerLayoutTopParams.topMargin = pwrStartY;
        powerLayoutTopParams.width = pwrDimX;
        powerLayout.setLayoutParams(powerLayoutTopParams);
        ViewGroup.MarginLayoutParams stringOptParams = (ViewGroup.MarginLayoutParams) stringOptions.getLayoutParams();
        if (AppConfig.compactLayout) {
            // Devices whose Build.DEVICE starts with the checked prefix get a fixed top margin of
            // 90 xRatio units in either orientation.
            if (!Build.DEVICE.startsWith("HM20")){
                if(portrait){
                    stringOptParams.topMargin = (int) (xRatio * 110);
                } else {
                    stringOptParams.topMargin = (int) (yRatio * 110);
                }
                if (AppConfig.verboseLogging) {
                    Log.i("TENS", "fraHome_Pro" + " paramsccc:topMargin" + stringOptParams.topMargin + "paramsccc:leftMargin" + stringOptParams.leftMargin);
                }
                if (AppConfig.verboseLogging) {
                    Log.i("TENS", "fraHome_Pro" + " paramsccc:rightMargin" + stringOptParams.rightMargin + "paramsccc:bottomMargin" + stringOptParams.bottomMargin);
                }
            } else {
                if (AppConfig.verboseLogging) {
                   Log.i("TENS", "x, y=(" + viewWidth + "," + viewHeight + ")");
                }
                stringOptParams.topMargin = (int) (xRatio * 90);
            }
        } else {
            // The non-compact layout places the option rows 310 xRatio units down, whatever the
            // orientation.
            stringOptParams.topMargin = (int) (xRatio * 310);
        }
        // Both option rows receive the same params object, so their margins are identical.
        stringOptions.setLayoutParams(stringOptParams);
        stringOptionsB.setLayoutParams(stringOptParams);

        // powerToggleX is a 140-unit square. The compact layout places it 87 across and 60 down;
        // otherwise it goes 110 across and 270 down.
        ViewGroup.MarginLayoutParams cBotParams = (ViewGroup.MarginLayoutParams) powerToggleX.getLayoutParams();

        if(portrait){
            if (AppConfig.compactLayout) {
                cBotParams.leftMargin = (int) (xRatio * 87);
                cBotParams.topMargin = (int) (xRatio * 60);
            } else {
                cBotParams.leftMargin = (int) (xRatio * 110);
                cBotParams.topMargin = (int) (xRatio * 270);
            }
            cBotParams.width = (int) (xRatio * 140);
            cBotParams.height = (int) (xRatio * 140);
        }
        else { // landscape
            if (AppConfig.compactLayout) {
                cBotParams.leftMargin = 0;
                cBotParams.topMargin = 0;

                cBotParams.leftMargin = (int) (yRatio * 87);
                cBotParams.topMargin = (int) (yRatio * 60);
            } else {
                cBotParams.leftMargin = (int) (yRatio * 110);
                cBotParams.topMargin = (int) (yRatio * 270);
            }
            cBotParams.width = (int) (yRatio * 140);
            cBotParams.height = (int) (yRatio * 140);
        }
        powerToggleX.setLayoutParams(cBotParams);
        // The toggles start unchecked; only an active run with timerAuto checks them again.
        powerToggle.setChecked(false);
        powerToggleX.setChecked(false);
        // A run that is active here means the fragment is being laid out mid-run. Without
        // timerAuto the red dot and the TimerFunction toast appear.
        if (runState.running) {
            if (timerAuto) {
                powerToggle.setBackgroundResource(R.drawable.buttonx);
                powerToggleX.setChecked(true);
                powerToggle.setChecked(true);
                redDot.setVisibility(View.INVISIBLE);
            } else {
                redDot.setVisibility(View.VISIBLE);
                powerToggleX.setChecked(false);
                powerToggle.setChecked(false);
                Toast.makeText(context,
                        getString(R.string.TimerFunction),
                        Toast.LENGTH_SHORT).show();
            }
        }
        // The timer button is a 60-unit square at 250 across, 215 down in the compact layout and
        // 420 down otherwise. In landscape without the compact layout, the left margin becomes 150
        // xRatio units.
        ViewGroup.MarginLayoutParams timerParams = (ViewGroup.MarginLayoutParams) timerButton.getLayoutParams();
        if(portrait){
            timerParams.leftMargin = (int) (xRatio * 250);
            timerParams.topMargin = AppConfig.compactLayout ? (int) (xRatio * 215) : (int) (xRatio * 420);
        }
        else { // landscape
            timerParams.leftMargin = (int) (yRatio * 250);
            if (!AppConfig.compactLayout) {
                timerParams.leftMargin = (int) (xRatio * 150);
            }
            timerParams.topMargin = (int) (yRatio * (AppConfig.compactLayout ? 215 : 420));
        }
        if (portrait) {
            timerParams.width = (int) (xRatio * 60);
            timerParams.height = (int) (xRatio * 60);
        }
        else { // landscape
            timerParams.width = (int) (yRatio * 60);
            timerParams.height = (int) (yRatio * 60);
        }
        timerButton.setLayoutParams(timerParams);

        // The setting button takes its top from the timer button, so timerParams must be computed
        // first.
        ViewGroup.MarginLayoutParams settingParams = (ViewGroup.MarginLayoutParams) settingButton.getLayoutParams();

        settingParams.leftMargin = (int) (xRatio * 50);
        settingParams.topMargin = timerParams.topMargin;
        if (portrait) {
            settingParams.leftMargin = (int) (xRatio * 50);
            settingParams.width = (int) (xRatio * 50);
            settingParams.height = (int) (xRatio * 50);
        }
        else { // landscape
            settingParams.leftMargin = (int) (yRatio * 50);
            settingParams.width = (int) (yRatio * 50);
            settingParams.height = (int) (yRatio * 50);
        }
        settingButton.setLayoutParams(settingParams);

        ViewGroup.MarginLayoutParams redParams = (ViewGroup.MarginLayoutParams) redDot.getLayoutParams();
        redParams.width = pwrDimX;
        redParams.height = pwrDimY;
        redDot.setLayoutParams(redParams);
        // Both knobs take their levels from SettingsStore and measure 143 by 90 units. Their
        // labels need freqContentText and strContentText from setupPulseWidthView.
        frequency = SettingsStore.frequency;
        ViewGroup.MarginLayoutParams buttonParams = (ViewGroup.MarginLayoutParams) frequencyButton.getLayoutParams();
        buttonParams.width = (int)(xRatio * 143);
        buttonParams.height = (int)(yRatio * 90);
        buttonParams.topMargin = yFromLevel(frequency);
        showFrequencyText(frequency);
        frequencyButton.setLayoutParams(buttonParams);
        // Touch handling is attached here, so the knobs do not respond until a layout pass has
        // run.
        frequencyButton.setOnTouchListener(freqStrengthTouchListener);
        strength = SettingsStore.intensity;
        buttonParams = (ViewGroup.MarginLayoutParams) strengthButton.getLayoutParams();
        buttonParams.width = (int)(xRatio * 143);
        buttonParams.height = (int)(yRatio * 90);
        buttonParams.topMargin = yFromLevel(strength);
        showStrengthText(strength);

        strengthButton.setLayoutParams(buttonParams);
        strengthButton.setOnTouchListener(freqStrengthTouchListener);

        // The registration image is 358 by 152 units, the same block that middle_y centres in the
        // compact layout.
        ViewGroup.MarginLayoutParams regImageParam = (ViewGroup.MarginLayoutParams) regImage.getLayoutParams();
        if(portrait){
            regImageParam.width = (int)(xRatio * 358);
            regImageParam.height = (int)(xRatio * 152);
        }else{
            regImageParam.width = (int)(yRatio * 358);
            regImageParam.height = (int)(yRatio * 152);
        }
        regImage.setLayoutParams(regImageParam);

        // 増減ボタン
        ViewGroup.MarginLayoutParams fBuParams;
        // The plus buttons sit at the top and are 76 units tall; the minus buttons sit 573 units
        // down and are 56 tall. These assignments also set the fields that bindButtons later uses.
        frequencyPlus = (ImageView) getView().findViewById(R.id.freqp);
        fBuParams = (ViewGroup.MarginLayoutParams) frequencyPlus.getLayoutParams();
        fBuParams.width =(int)(xRatio * 142);
        fBuParams.height =(int)(yRatio * 76);
        fBuParams.topMargin = 0;
        frequencyPlus.setLayoutParams(fBuParams);
        frequencyMinus = (ImageView) getView().findViewById(R.id.freqm);
        fBuParams = (ViewGroup.MarginLayoutParams) frequencyMinus.getLayoutParams();
        fBuParams.width =(int)(xRatio * 142);
        fBuParams.height =(int)(yRatio * 56);
        fBuParams.topMargin = (int)(573 * yRatio);
        frequencyMinus.setLayoutParams(fBuParams);
        strengthPlus = (ImageView) getView().findViewById(R.id.strgp);
        fBuParams = (ViewGroup.MarginLayoutParams) strengthPlus.getLayoutParams();
        fBuParams.width =(int)(xRatio * 142);
        fBuParams.height =(int)(yRatio * 76);
        fBuParams.topMargin = 0;
        strengthPlus.setLayoutParams(fBuParams);
        strengthMinus = (ImageView) getView().findViewById(R.id.strgm);
        fBuParams = (ViewGroup.MarginLayoutParams) strengthMinus.getLayoutParams();
        fBuParams.width =(int)(xRatio * 142);
        fBuParams.height =(int)(yRatio * 56);
        fBuParams.topMargin = (int)(573 * yRatio);
        strengthMinus.setLayoutParams(fBuParams);

        // Gives all 64 LED segments, across both pairs of bars, the same size.
        for (int i = 0; i < 16; i++) {
            ImageView led = (ImageView) getView().findViewById(bLeftLedIds[i]);
            resizeLedOriented(led, portrait);
            led = (ImageView) getView().findViewById(bRightLedIds[i]);
            resizeLedOriented(led, portrait);
        }
        for (int i = 0; i < 16; i++) {
            ImageView led = (ImageView) getView().findViewById(leftLedIds[i]);
            resizeLedOriented(led, portrait);
            led = (ImageView) getView().findViewById(rightLedIds[i]);
            resizeLedOriented(led, portrait);
        }
        // 幅設定ファンクション初期化
        ViewGroup.LayoutParams pulseParam = widthSettingLayout.getLayoutParams();
        // The pulse panel's width is 356/640 of the screen width, not of the view. For 1080
        // pixels, integer division gives 600.
        pulseParam.width = displayMetrics.widthPixels * 356 / 640;
        widthSettingLayout.setLayoutParams(pulseParam);
        if (AppConfig.verboseLogging) {
            Log.i("TENS",
                    "fraHome_Pro" + " pwrstarty=" + pwrStartY
                            + ";pulseParam.height=" + pulseParam.height);
        }
        // 復元されたとき
        if (recentlyRunning) {
            // The previous instance's run state is dropped; see recentlyRunning.
            runState.running = false;
            ((Home) getActivity()).homeManager.setRunning(false);
        }
        // commit() writes synchronously. After it, SettingsStore's initialized flag sends later
        // passes to restoreLayout.
        settingsEditor.commit();
        SettingsStore.setInitialized(true);
    }

    /**
     * Replays the sizes applyLayout saved in SETTING. Missing keys default to -1 and, when
     * checkInitErrors is set, are only logged; the values are then used as read. Like applyLayout,
     * it must follow setupPulseWidthView, and it uses the portrait field as it currently stands.
     */
    private void restoreLayout() {
        viewWidth = settings.getInt("tensWidth", -1);
        viewHeight = settings.getInt("tenHeight", -1);
        if (AppConfig.checkInitErrors && viewWidth < 0) {
            Log.e("TENS", "Initial error(tensWidth)");
        }
        if (AppConfig.checkInitErrors && viewHeight < 0) {
            Log.e("TENS", "Initial error(tensHeight)");
        }
        updateLedBar(SettingsStore.intensity, rightLedIds);
        updateLedBar(SettingsStore.frequency, leftLedIds);
        // In the compact layout this picks the power background: buttonx1 when a start minute is
        // set, then poweroff_p when a record key exists and no run is active. The later choice
        // wins.
        if(AppConfig.compactLayout){
            if(startMin!=0){
                powerToggle.setBackgroundResource(R.drawable.buttonx1);
            }
            if (!dbRecordKey.equals("")&&(!runState.running)) {
                powerToggle.setBackgroundResource(R.drawable.poweroff_p);
            }
        }

        // 上のオフセット
        beginY = settings.getInt("tensbeginy", -1);
        if (AppConfig.checkInitErrors && beginY < 0) {
            Log.e("TENS", "Initial error, tensbeginy");
        }
        // The ratios fall back to the current field values rather than -1.
        xRatio = settings.getFloat("x_ratio", xRatio);
        yRatio = settings.getFloat("y_ratio", yRatio);
        if (AppConfig.checkInitErrors) {
            if (xRatio < 0) {
                Log.e("TENS", "Initial error(x_ratio)");
            }
            if (yRatio < 0) {
                Log.e("TENS", "Initial error(y_ratio)");
            }
        }
        int pwrStartX = settings.getInt("pwrstartx", -1);
        int pwrStartY = settings.getInt("pwrstarty", -1);
        if (AppConfig.checkInitErrors) {
            if (pwrStartX < 0) {
                Log.e("TENS", "Initial error(pwrstartx)");
            }
            if (pwrStartY < 0) {
                Log.e("TENS", "Initial error(pwrstarty)");
            }
        }
        int pwrDimX = settings.getInt("pwrdimx", -1);
        int pwrDimY = settings.getInt("pwrdimy", -1);
        if (AppConfig.checkInitErrors) {
            if (pwrDimX < 0) {
                Log.e("TENS", "Initial error(pwrdimx)");
            }
            if (pwrDimY < 0) {
                Log.e("TENS", "Initial error(pwrdimy)");
            }
        }
        digitalTypeface = Typeface.createFromAsset(context.getAssets(), "DS_DIGITAL2.otf");
        hourText.setTypeface(digitalTypeface);
        minSecText.setTypeface(digitalTypeface);

        hourTextB.setTypeface(digitalTypeface);
        minSecTextB.setTypeface(digitalTypeface);
        hourPadding.setTypeface(digitalTypeface);
        hourPaddingB.setTypeface(digitalTypeface);

        // -1 marks a missing dm_factor, and the check compares against it exactly.
        float dmFactor = settings.getFloat("dm_factor", -1);
        if (AppConfig.checkInitErrors) {
            if (dmFactor == -1) {
                Log.e("TENS", "Initial error(dm_factor)");
            }
        }

        hourText.setTextSize(hourTextSize * dmFactor);
        if(portrait){
            minSecText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 60 * xRatio);
        }else{
            minSecText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 60 * yRatio);
        }
        hourTextB.setTextSize(hourTextSizeB * dmFactor);

        minSecTextB.setTextSize(minTextSizeB * dmFactor);

        // Unlike applyLayout, this shows both minute and second texts whatever the run state.
        minSecText.setVisibility(View.VISIBLE);
        minSecTextB.setVisibility(View.VISIBLE);
        // 半透明の手のひら
        handImage.setAlpha(0.5f);
        ViewGroup.MarginLayoutParams handImageParams = (ViewGroup.MarginLayoutParams) handImage.getLayoutParams();

        if(portrait){
            handImageParams.leftMargin = (int)(80 * xRatio);
            handImageParams.topMargin = (int)(160 * xRatio);
        }else{
            handImageParams.leftMargin = (int)(80 * yRatio);
            handImageParams.topMargin = (int)(160 * yRatio);
         }
        if(portrait){
            handImageParams.width = (int)(200 * xRatio);
            handImageParams.height = (int)(200 * xRatio);
        }else{
            handImageParams.width = (int)(200 * yRatio);
            handImageParams.height = (int)(200 * yRatio);
        }

        handImage.setLayoutParams(handImageParams);

        ViewGroup.MarginLayoutParams powerBotmParams = (ViewGroup.MarginLayoutParams) powerToggle.getLayoutParams();
        powerBotmParams.width = pwrDimX;
        powerBotmParams.height = pwrDimY;
        powerToggle.setLayoutParams(powerBotmParams);
        ViewGroup.MarginLayoutParams powerLayoutTopParams = (ViewGroup.MarginLayoutParams) powerLayout.getLayoutParams();
        powerLayoutTopParams.leftMargin = pwrStartX;
        powerLayoutTopParams.topMargin = pwrStartY;
        // Only the origin is restored here; powerLayout keeps the width it already had.
        powerLayout.setLayoutParams(powerLayoutTopParams);
        ViewGroup.MarginLayoutParams stringOptParams = (ViewGroup.MarginLayoutParams) stringOptions.getLayoutParams();
        if(AppConfig.compactLayout){
            if(!Build.DEVICE.startsWith("HM20")){
                if(portrait){
                    stringOptParams.topMargin = (int) (xRatio * 110);
                } else {
                    stringOptParams.topMargin = (int) (yRatio * 110);
                }
                if (AppConfig.verboseLogging) {
                    Log.i("TENS", "fraHome_Pro" + " paramsccc:topMargin" + stringOptParams.topMargin + "paramsccc:leftMargin" + stringOptParams.leftMargin);
                }
                if (AppConfig.verboseLogging) {
                    Log.i("TENS", "fraHome_Pro" + " paramsccc:rightMargin" + stringOptParams.rightMargin + "paramsccc:bottomMargin" + stringOptParams.bottomMargin);
                }
            }
            else{
                 if (AppConfig.verboseLogging) {
                    Log.i("TENS", "x, y=(" + viewWidth + "," + viewHeight + ")");
                }
                stringOptParams.topMargin = (int) (xRatio * 90);
            }
        }else{
            stringOptParams.topMargin = (int) (xRatio * 310);
        }
        stringOptions.setLayoutParams(stringOptParams);
        stringOptionsB.setLayoutParams(stringOptParams);

        ViewGroup.MarginLayoutParams cBotParams = (ViewGroup.MarginLayoutParams) powerToggleX.getLayoutParams();

        if(portrait){
            if(AppConfig.compactLayout){
                cBotParams.leftMargin = (int)(87 * xRatio);
                cBotParams.topMargin = (int)(60 * xRatio);
            }
            else{
                cBotParams.leftMargin = (int)(110 * xRatio);
                cBotParams.topMargin = (int)(270 * xRatio);
            }
            cBotParams.width = (int)(140 * xRatio);
            cBotParams.height = (int)(140 * xRatio);
        }
        else { // landscape
            if(AppConfig.compactLayout){
                cBotParams.leftMargin = 0;
                cBotParams.topMargin = 0;

                cBotParams.leftMargin = (int)(87 * yRatio);
                cBotParams.topMargin = (int)(60 * yRatio);
            }
            else{
                cBotParams.leftMargin = (int)(110 * yRatio);
                cBotParams.topMargin = (int)(270 * yRatio);
            }
            cBotParams.width = (int)(140 * yRatio);
            cBotParams.height = (int)(140 * yRatio);
        }

        powerToggleX.setLayoutParams(cBotParams);

        powerToggle.setChecked(false);
        powerToggleX.setChecked(false);

        if (runState.running) {
            if (timerAuto) {
                powerToggle.setBackgroundResource(R.drawable.buttonx);
                powerToggleX.setChecked(true);
                powerToggle.setChecked(true);
                redDot.setVisibility(View.INVISIBLE);
            } else {
                redDot.setVisibility(View.VISIBLE);
                powerToggleX.setChecked(false);
                powerToggle.setChecked(false);
                Toast.makeText(context,
                        getString(R.string.TimerFunction),
                        Toast.LENGTH_SHORT).show();
            }
        }
        ViewGroup.MarginLayoutParams timerParams = (ViewGroup.MarginLayoutParams) timerButton.getLayoutParams();
        if(portrait){
            timerParams.leftMargin = (int)(xRatio * 250);
            timerParams.topMargin = (int)(AppConfig.compactLayout ? xRatio * 215 : xRatio * 420);
        }
        else { // landscape
            timerParams.leftMargin = (int) (yRatio * 250);
            if (!AppConfig.compactLayout) {
                timerParams.leftMargin = (int) (xRatio * 150);
            }
            timerParams.topMargin = (int) (yRatio * (AppConfig.compactLayout ? 215 : 420));
        }

        if (portrait) {
            timerParams.width = (int) (xRatio * 60);
            timerParams.height = (int) (xRatio * 60);
        }
        else { // landscape
            timerParams.width = (int) (yRatio * 60);
            timerParams.height = (int) (yRatio * 60);
        }
        timerButton.setLayoutParams(timerParams);

        ViewGroup.MarginLayoutParams settingParams = (ViewGroup.MarginLayoutParams) settingButton.getLayoutParams();

        settingParams.leftMargin = (int) (xRatio * 50);
        settingParams.topMargin = timerParams.topMargin;
        if (portrait) {
            settingParams.leftMargin = (int) (xRatio * 50);
            settingParams.width = (int) (xRatio * 50);
            settingParams.height = (int) (xRatio * 50);
        }
        else { // landscape
            settingParams.leftMargin = (int) (yRatio * 50);
            settingParams.width = (int) (yRatio * 50);
            settingParams.height = (int) (yRatio * 50);
        }
        settingButton.setLayoutParams(settingParams);

        ViewGroup.MarginLayoutParams redParams = (ViewGroup.MarginLayoutParams) redDot.getLayoutParams();
        redParams.width = pwrDimX;
        redParams.height = pwrDimY;
        redDot.setLayoutParams(redParams);
        frequency = SettingsStore.frequency;
        ViewGroup.MarginLayoutParams buttonParams = (ViewGroup.MarginLayoutParams) frequencyButton.getLayoutParams();
        buttonParams.width = (int)(xRatio * 143);
        buttonParams.height = (int)(yRatio * 90);
        buttonParams.topMargin = yFromLevel(frequency);
        showFrequencyText(frequency);
        frequencyButton.setLayoutParams(buttonParams);
        frequencyButton.setOnTouchListener(freqStrengthTouchListener);
        strength = SettingsStore.intensity;
        buttonParams = (ViewGroup.MarginLayoutParams) strengthButton.getLayoutParams();
        buttonParams.width = (int)(xRatio * 143);
        buttonParams.height = (int)(yRatio * 90);
        buttonParams.topMargin = yFromLevel(strength);
        showStrengthText(strength);

        strengthButton.setLayoutParams(buttonParams);
        strengthButton.setOnTouchListener(freqStrengthTouchListener);

        regImage = (ImageView) getView().findViewById(R.id.pnreg);
        ViewGroup.MarginLayoutParams regImageParam = (ViewGroup.MarginLayoutParams) regImage.getLayoutParams();
        if(portrait){
            regImageParam.width = (int)(xRatio * 358);
            regImageParam.height = (int)(xRatio * 152);
        }else{
            regImageParam.width = (int)(yRatio * 358);
            regImageParam.height = (int)(yRatio * 152);
        }
        regImage.setLayoutParams(regImageParam);

        // 増減ボタン
        ViewGroup.MarginLayoutParams fBuParams;
        frequencyPlus = (ImageView) getView().findViewById(R.id.freqp);
        fBuParams = (ViewGroup.MarginLayoutParams) frequencyPlus.getLayoutParams();
        fBuParams.width =(int)(xRatio * 142);
        fBuParams.height =(int)(yRatio * 76);
        fBuParams.topMargin = 0;
        frequencyPlus.setLayoutParams(fBuParams);
        frequencyMinus = (ImageView) getView().findViewById(R.id.freqm);
        fBuParams = (ViewGroup.MarginLayoutParams) frequencyMinus.getLayoutParams();
        fBuParams.width =(int)(xRatio * 142);
        fBuParams.height =(int)(yRatio * 56);
        fBuParams.topMargin = (int)(573 * yRatio);
        frequencyMinus.setLayoutParams(fBuParams);
        strengthPlus = (ImageView) getView().findViewById(R.id.strgp);
        fBuParams = (ViewGroup.MarginLayoutParams) strengthPlus.getLayoutParams();
        fBuParams.width =(int)(xRatio * 142);
        fBuParams.height =(int)(yRatio * 76);
        fBuParams.topMargin = 0;
        strengthPlus.setLayoutParams(fBuParams);
        strengthMinus = (ImageView) getView().findViewById(R.id.strgm);
        fBuParams = (ViewGroup.MarginLayoutParams) strengthMinus.getLayoutParams();
        fBuParams.width =(int)(xRatio * 142);
        fBuParams.height =(int)(yRatio * 56);
        fBuParams.topMargin = (int)(573 * yRatio);
        strengthMinus.setLayoutParams(fBuParams);
        // Resizes all 64 LED segments through resizeLed.
        for (int i = 0; i < 16; i++) {
            ImageView led = (ImageView) getView().findViewById(bLeftLedIds[i]);
            resizeLed(led);
            led = (ImageView) getView().findViewById(bRightLedIds[i]);
            resizeLed(led);
        }
        for (int i = 0; i < 16; i++) {
            ImageView led = (ImageView) getView().findViewById(leftLedIds[i]);
            resizeLed(led);
            led = (ImageView) getView().findViewById(rightLedIds[i]);
            resizeLed(led);
        }
        // 幅設定ファンクション初期化
        ViewGroup.LayoutParams pulseParam = widthSettingLayout.getLayoutParams();
        pulseParam.width = displayMetrics.widthPixels * 356 / 640;
        widthSettingLayout.setLayoutParams(pulseParam);
        // 復元されたとき
        if (recentlyRunning) {
            runState.running = false;
            ((Home) getActivity()).homeManager.setRunning(false);
        }
    }

    /**
     * The label uses Home.getScaledValue to turn the level into a frequency, printed as a float
     * with Hz appended.
     */
    private void showFrequencyText(int value){
            if (context == null)
                return;
            float displayFrequency = ((Home) getActivity()).getScaledValue(value);
            freqContentText.setText(displayFrequency + "Hz");
    }

    /**
     * The strength label is a linear map: level 0 shows 25%, level 15 shows 100%, and level 3
     * gives 40%.
     */
    private void showStrengthText(int value){
           if (context == null)
               return;
           int dispVal = value * 5 + 25;
           strContentText.setText(dispVal + "%");

    }

    /**
     * Walks all 16 ids, making index i visible when i <= level. A level of -1 hides every LED and
     * any level above 15 shows them all. currentLed is left pointing at the last id.
     */
    private void updateLedBar(int level, int[] ledIds) {
        for (int i = 0; i < 16; i++) {
            currentLed = (ImageView) getView().findViewById(ledIds[i]);
            if (i <= level)
                currentLed.setVisibility(View.VISIBLE);
            else
                currentLed.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (AppConfig.verboseLogging) {
            Log.d("TENS", "fraHome_Pro:onActivityCreated");
        }
        if (context == null) {
            Log.e("TENS", "fraHome_Pro:onActivityCreated context null");
        } else {
            if (AppConfig.verboseLogging) {
                Log.i("TENS", "fraHome_Pro:onActivityCreated context null = false");
            }
        }
        if (AppConfig.verboseLogging) {
            Log.i("TENS", "fraHome_Pro:onActivityCreated initview start");
        }
        // initView2 needs getView(), which is available now that onCreateView has returned.
        initView2();
        if (AppConfig.verboseLogging) {
            Log.i("TENS", "fraHome_Pro:onActivityCreated initview end");
        }
    }

    /**
     * Without a context it flags SettingsStore with an init-UI failure and inflates the plain home
     * layout. Every new view also clears initDone and calls SettingsStore.setInitialized(false).
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                    Bundle savedInstanceState) {
        this.inflater = inflater;
        if (context == null) {
            Log.e("TENS", "fraHome_Pro:onCreateView context null");
            SettingsStore.setInitUiFailed(true);
        } else {
            if (AppConfig.verboseLogging)
                Log.i("TENS", "fraHome_Pro:onCreateView context null = false");
        }

        initDone = false;
        SettingsStore.setInitialized(false);

        // The layout resource depends on whether a context was supplied.
        return inflater.inflate(context == null ? R.layout.home : R.layout.view_omass_pro,
                container, false);
    }

    /**
     * Saves the current levels, pulse width and timer setting to SettingsStore. destroyTime is
     * stamped only during a run, so initView2 can tell a quick re-creation from a fresh start.
     * Skipped entirely without a context.
     */
    @Override
    public void onDestroy() {

        super.onDestroy();
        if (context == null) {
            if (AppConfig.verboseLogging)
                Log.v("_context null", "_context null (fraHome_Pro)onStopLoading");
            return;
        }
        // A destroyTime of -1 marks a destroy with no run. initView2 restores the counters only
        // when the stamp is not -1 and is less than a second old.
        if (runState.running) {
            SettingsStore.setDestroyTime(System.currentTimeMillis());
            SettingsStore.setPrevMinCounter(elapsedMin);
            SettingsStore.setPrevSecCounter(elapsedSec);
        } else {
            SettingsStore.setDestroyTime(-1L);
        }
        SettingsStore.setIntensity(strength);
        SettingsStore.setFrequency(frequency);
        SettingsStore.setPulseWidth(pulseWidth);
        SettingsStore.setHour(startHour);
        SettingsStore.setMin(startMin);
        SettingsStore.setSec(startSec);

        System.gc();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Stores the context that the guards throughout this class check; a null value is logged as an
     * error.
     */
    public void setContext(Context context) {
        this.context = context;
        if (context == null) {
            Log.e("TENS", "fraHome_Pro:context null");
        } else {
            if (AppConfig.verboseLogging)
                Log.i("TENS", "fraHome_Pro:context null = false");
        }

        if (AppConfig.verboseLogging)
            Log.d("TENS", "fraHome_Pro:context");
    }

    /**
     * Shows the idle power state and the red dot, then runs resetControls. It can be called from
     * any thread: on the main looper it acts at once, otherwise it posts the same steps to
     * handler. It does nothing before the power toggle exists.
     */
    public void onDeviceDisabled(boolean flag)
    {
        AppLog.write("HomeManager.DeviceDisable cp1");
        if (context == null)
            return;

        if (powerToggle == null)
            return;

        if (Looper.myLooper() == Looper.getMainLooper()) {
            powerToggle.setBackgroundResource(R.drawable.buttonx);

            powerToggle.setChecked(false);
            powerToggleX.setChecked(false);

            redDot.setVisibility(View.VISIBLE);
            redDot.setFocusable(true);
            resetControls();
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    powerToggle.setBackgroundResource(R.drawable.buttonx);

                    powerToggle.setChecked(false);
                    powerToggleX.setChecked(false);

                    redDot.setVisibility(View.VISIBLE);
                    redDot.setFocusable(true);
                    resetControls();
                }
            });
        }
    }

    public void setupPulseWidthView(){
        // Rebuilds the pulse panel inside widthSettingLayout. inflate with a root attaches the
        // layout and returns the root, so the lookups search widthSettingLayout. It sets
        // freqContentText and strContentText, which the label methods need, so it must run before
        // applyLayout or restoreLayout.
        widthSettingLayout.removeAllViews();
        View view = inflater.inflate(R.layout.pulse_width_setting,widthSettingLayout);
        pulseSeekBar = (SeekBar) view.findViewById(R.id.seekBar1);

        freqContentText = (TextView)view.findViewById(R.id.FreqShowContent);
        TextView freqTitleText = (TextView)view.findViewById(R.id.FreqShowTitle);
        // Every text in the panel uses 12.5 times fontSizeFactor.
        freqTitleText.setTextSize(fontSizeFactor*12.5f);

        strContentText = (TextView)view.findViewById(R.id.StrShowContent);
        TextView strTitleText = (TextView)view.findViewById(R.id.StrShowTitle);
        strTitleText.setTextSize(fontSizeFactor*12.5f);
        freqContentText.setTextSize(fontSizeFactor*12.5f);
        strContentText.setTextSize(fontSizeFactor*12.5f);

        pulseSeekBar.setProgressDrawable(context.getResources().getDrawable(R.drawable.progress_fill));
        pulseSeekBar.setBackgroundResource(R.drawable.background_fill);

        progressTitle = (TextView) view.findViewById(R.id.progressTitle);
        progressTitle.setTextSize(fontSizeFactor*12.5f);
        pulseNoText = (TextView) view.findViewById(R.id.progressNo);
        pulseNoText.setTextSize(fontSizeFactor * 12.5f);

        // Progress p stands for step p+1, so a maximum of length-2 covers steps 1 to length-1.
        pulseSeekBar.setMax(LookupTables.indexTable.length - 2);
        // 下位バイトがパルス幅の段階 (50us単位)
        pulseSeekBar.setProgress((pulseWidth&0xff)-1);
        // A low byte of 4 shows 200us.
        pulseNoText.setText((pulseWidth&0xff)*50 + "us");
        pulseSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar,
                                          int progress, boolean fromUser) {
                // Runs on every change, including the setProgress above, so the label follows the
                // thumb during a drag.
                pulseNoText.setText((progress+1)*50 + "us");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // While running the change is refused with a toast, and pulseWidth keeps its old
                // value.
                if (running) {
                    Toast.makeText(context,
                            context.getString(R.string.dev_running_op_invailid),
                            Toast.LENGTH_SHORT).show();
                    return;
                }

                int progress = seekBar.getProgress() + 1;
                if(!AppConfig.verboseLogging)
                    pulseNoText.setText(progress*50 + "us");

                // Keeps the high byte and replaces the low one: with 0x0203 and step 4 the result
                // is 0x0204.
                pulseWidth = (pulseWidth & 0xff00) + progress;

                    ((Home) getActivity()).homeManager.changePulseWidth(pulseWidth);

                    if (AppConfig.verboseLogging)
                        Log.d("TENS", String.format("setwidth:%d  onStopTrackingTouch", pulseWidth));
                    if(!AppConfig.verboseLogging){
                        return;
                    }
                    if (helper != null) {
                        helper.execute();
                        throw null;
                    }
            }
        });

        view.invalidate();
    }
    /**
     * Writes the shared static value without touching the seek bar; the next setupPulseWidthView
     * displays it.
     */
    public void setPulseWidth(int pwidth){
        pulseWidth = pwidth;
    }

    @Override
    public void onPause()
    {
        super.onPause();

        if (AppConfig.verboseLogging)
            Log.v("TENS", "fraHome_Pro onPause ");

        if (context == null) {
            Log.e("fraHome_Pro", "_context null (fraHome_Pro)onPause");
            return;
        }
        if (AppConfig.verboseLogging)
            Log.i("fraHome_Pro", "fraHome_Pro onPause");
    }

    /**
     * Redraws the timer through setTimerValues with the stored start hour and minute, which also
     * resets the elapsed counters and countUp.
     */
    public void refreshDisplay() {
        if (context == null)
            return;

        setTimerValues(startHour, startMin);
    }

    /**
     * Sets up the view; does nothing without a context. If SettingsStore is already initialized it
     * restores the stored layout at once; otherwise it measures after a delay.
     */
    void initView2()
    {
        if (AppConfig.verboseLogging)
            Log.i("TENS", "fraHome_Pro: initview start");
        if (context == null)
            return;

        if (AppConfig.verboseLogging)
            Log.i("TENS", "fraHome_Pro: initview  2");

        displayMetrics = new DisplayMetrics();
        displayMetrics = context.getApplicationContext().getResources().getDisplayMetrics();
        // The first fontSizeFactor comes from the width; the delayed layout path recomputes it
        // from the shorter side.
        fontSizeFactor = displayMetrics.widthPixels / (displayMetrics.density * 480);

        if (AppConfig.verboseLogging)
            Log.i("TENS", "fraHome_Pro: dm.widthPixels" + displayMetrics.widthPixels + ",fontSizeFactor=" + fontSizeFactor);
        initViews();
        hourTextSize = hourText.getTextSize();
        minSecText.getTextSize();
        hourTextSizeB = hourTextB.getTextSize();
        minTextSizeB = minSecTextB.getTextSize();

        if (AppConfig.verboseLogging)
            Log.i("TENS", "fraHome_Pro: initview  3");

        // SETTING holds the layout values that applyLayout saved.
        settings = context.getSharedPreferences("SETTING", 0);
        settingsEditor = settings.edit();
        startHour = SettingsStore.hour;
        startMin = SettingsStore.min;
        startSec = SettingsStore.sec;
        pulseWidth = SettingsStore.pulseWidth;

        long destroyTime = SettingsStore.destroyTime;

        // A destroy stamp less than 1000 ms old means the previous instance went away mid-run, so
        // its elapsed minutes and seconds carry over.
        if (destroyTime != -1) {
            if (System.currentTimeMillis() - destroyTime < 1000) {
                recentlyRunning = true;
                elapsedMin = SettingsStore.prevMinCounter;
                elapsedSec = SettingsStore.prevSecCounter;
            }
        }
        if (AppConfig.verboseLogging)
            Log.i("TENS", "fraHome_Pro: initview  4");

        savedHour = startHour;
        savedMin = startMin;
        savedSec = startSec;

        // The countdown restore borrows a minute when elapsed seconds exceed the saved seconds:
        // 10:00 saved with 3:20 elapsed gives 60-20 = 40 seconds and 10-3-1 = 6 minutes, drawn as
        // 06=40. With no saved minutes, the elapsed time is shown instead.
        if (recentlyRunning) {
                if(savedMin>0){
                    displaySec = (savedSec < elapsedSec ? 1 : 0) * 60
                            + (startSec - this.elapsedSec);
                    displayMin = savedMin - elapsedMin
                            - (savedSec < elapsedSec ? 1 : 0);
                    minSecText.setText(String.format("%02d=%02d ",
                            displayMin, displaySec));
                }
                else {
                    minSecText.setText(String.format("%02d=%02d ",
                            elapsedMin, elapsedSec));
                }
        } else {
                // A fresh start shows the stored hour and minute with zero seconds.
                hourText.setText(String.format("%1d=", SettingsStore.hour));
                minSecText.setText(String.format("%02d=%02d ", SettingsStore.min, 0));
        }
        if (AppConfig.verboseLogging)
                Log.i("TENS", "fraHome_Pro: initview  5");
        // Long-pressing the inner toggle cancels the run through homeManager and clears the record
        // key and elapsed counters. The background left showing is buttonx1.
        powerToggleX.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                        powerToggle.setBackgroundResource(R.drawable.buttonx);

                        ((Home) getActivity()).homeManager.cancelRun();
                        dbRecordKey = "";
                        elapsedSec = 0;
                        elapsedMin = 0;
                        elapsedHour = 0;
                        powerToggle.setBackgroundResource(R.drawable.buttonx1);
                return true;
            }
        });

            if (AppConfig.verboseLogging)
                Log.i("TENS", "fraHome_Pro: initview  6");

        if (AppConfig.verboseLogging)
            Log.i("TENS", "fraHome_Pro: initview  7");

        final View parent = (View) tensView.getParent();
        if (!initDone) {
            if (AppConfig.verboseLogging)
                Log.v("TENS", "fraHome_Pro initView() _mbIsInitDone = false");

            // A saved layout is replayed at once and the buttons are bound. Otherwise the first
            // layout waits 800 ms on the tens view, so the view has a size to measure.
            if (SettingsStore.initialized) {
                if (AppConfig.verboseLogging)
                    Log.v("TENS", "fraHome_Pro initView() Initialized = true");

                if (AppConfig.verboseLogging)
                    Log.v("TENS", "fraHome_Pro initView() mbIsInitDone = true Read_Position()");

                initDone = true;
                setupPulseWidthView();
                restoreLayout();
                bindButtons();
                positionListener.onLayoutApplied(false);
            } else {
                if (AppConfig.verboseLogging)
                    Log.v("TENS", "fraHome_Pro initView() Initialized = false");

                ((LinearLayout) getView().findViewById(R.id.tens)).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (AppConfig.verboseLogging)
                            Log.v("TENS", "fraHome_Pro initView() mbIsInitDone = true Init_Position()");
                        int width = displayMetrics.widthPixels;
                        int height = displayMetrics.heightPixels;
                        // 短い辺を基準にする
                        int shorter = width > height ? height : width;
                        // Using the shorter side keeps text the same in both orientations: 1920 by
                        // 1080 at density 3 gives 1080/1440 = 0.75 either way.
                        fontSizeFactor = shorter / (displayMetrics.density * 480);
                        if (AppConfig.verboseLogging)
                            Log.i("TENS", "fraHome_Pro: dm.widthPixels" + displayMetrics.widthPixels + ",fontSizeFactor=" + fontSizeFactor);
                        // Order matters: the panel labels must exist before applyLayout writes
                        // them, and bindButtons needs the plus and minus views that applyLayout
                        // fetches.
                        setupPulseWidthView();
                        applyLayout();
                        if (AppConfig.verboseLogging)
                            Log.v("TENS", "Init_Position");
                        positionListener.onLayoutApplied(false);
                        bindButtons();
                    }
                }, 800L);
            }
        }
    }

    /**
     * Makes the next pass lay out from scratch; with the flag set, initView2 runs immediately.
     */
    public void resetView(boolean flgViewReset)
    {
        initDone = false;
        SettingsStore.setInitialized(false);

        if (AppConfig.verboseLogging)
            Log.d("tens", "fraHome_Pro ResetView");

        if (flgViewReset) {
            initView2();
        }
    }

    /**
     * Refused while running, and does nothing at level 0. Otherwise it lowers the field and passes
     * the new level to homeManager.changeFrequency; the knob is not moved here.
     */
    public void decreaseFrequency() {
        if (running){
            Toast.makeText(context,
                    context.getString(R.string.dev_running_op_invailid),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        if (frequency == 0)
            return;
            --frequency;
            ((Home) getActivity()).homeManager.changeFrequency(frequency,true);
    }

    /**
     * Sets a new timer, draws it with zero seconds, stores the hour and minute in SettingsStore
     * and restarts the countdown bookkeeping. 0:00 selects count-up mode; in the compact layout it
     * also picks the power background, buttonx for count-up and buttonx1 otherwise. Skipped until
     * the text views and the power toggle exist.
     */
    public void setTimerValues(int valHour, int valMin) {
        if (context == null)
            return;
        if ((hourText == null) || (minSecText == null))
            return;
        if (powerToggle == null)
            return;

        startHour = valHour;
        startMin = valMin;

        displayHour = valHour;
        displayMin = valMin;

        SettingsStore.setHour(valHour);
        SettingsStore.setMin(startMin);

        hourText.setText(String.format("%1d=", displayHour));
        minSecText.setText(String.format("%02d=%02d ", displayMin, 0));

        if ((displayHour == 0) && (displayMin == 0)) {
            countUp = true; // 0000 カウントアップモード
            if (AppConfig.compactLayout) {
                powerToggle.setBackgroundResource(R.drawable.buttonx);
            }
        } else {
            countUp = false;
            if(AppConfig.compactLayout){
                powerToggle.setBackgroundResource(R.drawable.buttonx1);
            }
        }

        // tick subtracts from these: zeroed elapsed counters and saved values equal to the new
        // setting.
        elapsedSec = 0;
        elapsedMin = 0;
        elapsedHour = 0;

        savedHour = displayHour;
        savedMin = displayMin;
        savedSec = 0;

        dbRecordKey = "";

        countUp = (valHour == 0) && (valMin == 0);
    }
    /**
     * Mirror of decreaseFrequency, stopping at 15.
     */
    public void increaseFrequency() {
        if (running){
            Toast.makeText(context,
                    getString(R.string.dev_running_op_invailid),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        if (frequency >= 15) {
            return;
        }
            ++frequency;
            ((Home) getActivity()).homeManager.changeFrequency(frequency,true);
    }

    /**
     * Attaches click handlers to the setting button, the timer button and the four plus and minus
     * buttons. applyLayout or restoreLayout fills the plus and minus fields, so this must run
     * after one of them.
     */
    public void bindButtons() {
        settingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Home)context).applyDisplaySettings(true,true);
            }
        });

        timerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimerDialog();
            }
        });
        strengthPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                increaseStrength();
            }
        });
        strengthMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                decreaseStrength();
            }
        });
        frequencyMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                decreaseFrequency();
            }
        });
        frequencyPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                increaseFrequency();
            }
        });
    }

    /**
     * Refused while running. It stops at 0 and otherwise passes the new level to
     * homeManager.changeStrength.
     */
    public void decreaseStrength() {
        if (running){
            Toast.makeText(context,
                    getString(R.string.dev_running_op_invailid),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        if (strength == 0)
            return;
            --strength;
            ((Home) getActivity()).homeManager.changeStrength(strength,true);
    }

    /**
     * While a run is active it only hides the hand image. Otherwise, if onStop cleared initDone,
     * it replays or measures the layout the way initView2 does, but without binding buttons.
     * Finally it posts a check of the requested orientation.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (context == null) {
            if (AppConfig.verboseLogging)
                Log.e("_context null", "_context null (fraHome_Pro)onResume");
            return;
        }
        if (AppConfig.verboseLogging)
            Log.i("_context null", "_context null=false (fraHome_Pro)onResume");
        if (AppConfig.verboseLogging)
            Log.v("TENS", "fraHome_Pro onResume ");

        final View parent = (View) tensView.getParent();
        if (runState.running) {
            handImage.setVisibility(View.INVISIBLE);
            if (AppConfig.verboseLogging)
                Log.v("TENS", "fraHome_Pro onResume _af._isRunning = true");
        } else {
            if (AppConfig.verboseLogging)
                Log.v("TENS", "fraHome_Pro onResume _af._isRunning = false");
            if (!initDone) {
                if (AppConfig.verboseLogging)
                    Log.v("TENS", "fraHome_Pro onResume _mbIsInitDone = false Home.AddNewWebPage");

                if (SettingsStore.initialized) {
                    if (AppConfig.verboseLogging)
                        Log.v("TENS", "fraHome_Pro onResume Initialized = true");

                    if (AppConfig.verboseLogging)
                        Log.v("TENS", "fraHome_Pro onResume mbIsInitDone = true Read_Position() Home.AddNewWebPage");

                    initDone = true;
                    setupPulseWidthView();
                    restoreLayout();
                    positionListener.onLayoutApplied(false);
                } else {
                    if (AppConfig.verboseLogging)
                        Log.v("TENS", "fraHome_Pro onResume Initialized = false Home.AddNewWebPage");

                    (parent).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (AppConfig.verboseLogging)
                                Log.v("TENS", "fraHome_Pro onResume mbIsInitDone = true Init_Position() Home.AddNewWebPage");

                            setupPulseWidthView();
                            applyLayout();
                            if (AppConfig.verboseLogging)
                                Log.v("TENS", "Init_Position");
                            positionListener.onLayoutApplied(false);
                        }
                    }, 800L);
                }
            }
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                Home home = (Home) context;

                // If the requested orientation differs from Home.displayMode, it is set, and the
                // manager and the fragment adapter are notified.
                if (getActivity().getRequestedOrientation() != home.displayMode) {
                    getActivity().setRequestedOrientation(home.displayMode);

                    if (home.fragmentAdapter != null) {
                        AppLog.write("fraHome_Pro.notifyDataSetChanged()");
                        ((Home)context).relayToManager("A_EVEN",
                                "fraHome_Pro.notifyDataSetChanged()",true);
                        home.fragmentAdapter.notifyDataSetChanged();
                    }
                }
            }
        });
    }

    /**
     * Acts only while initDone is false and the views exist. Statuses 8 and 51 leave the image
     * visible as it is, 255 shows pn_reginfo, and any other value hides it.
     */
    public void setRegStatus(int regStatus) {
        if (context == null)
            return;
        if (regImage == null)
            return;
        if (initDone)
            return;

        regImage.setVisibility(View.VISIBLE);
        this.regStatus = regStatus;
        if (regStatus != 8 && regStatus != 51) {
            if (regStatus != 255) {
                regImage.setVisibility(View.INVISIBLE);
            } else {
                regImage.setImageResource(R.drawable.pn_reginfo);
            }
        }
    }

    // LED風シークバー
    private View.OnTouchListener freqStrengthTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            if (AppConfig.verboseLogging)
                Log.v("TENS", "onTouch()");

            // Gesture flow: DOWN picks the knob and notes raw Y, MOVE maps raw Y to a level and
            // redraws, and UP saves and sends. Raw coordinates are used because beginY converts
            // from screen space.
            int action = MotionEventCompat.getActionMasked(event);
            touchedId = v.getId();
            if (action == MotionEvent.ACTION_DOWN) {
                if (touchedId == R.id.freqbut) {
                    freqTouching = true;
                    freqTouchY = (int) event.getRawY();
                } else {
                    strengthTouching = true;
                    strengthTouchY = (int) event.getRawY();
                }
            } else if (action == MotionEvent.ACTION_MOVE) {
                if (touchedId == R.id.freqbut) {

                    int moveY = (int) event.getRawY();

                    if (AppConfig.verboseLogging)
                        Log.v("TENS", "Freq was MOVE to Y:" + moveY);
                    if (AppConfig.verboseLogging)
                        Log.v("TENS", "Freq was MOVE to Level" + levelFromY(moveY));
                    {
                        // Levels outside 0..15 are ignored but the event is still consumed, so the
                        // knob stays at its last valid level.
                        int level = levelFromY(moveY);
                        if (level > 15)
                            return true;
                        if (level < 0)
                            return true;
                        // A drag updates only the view; nothing reaches homeManager until the
                        // finger lifts.
                        frequency = level;

                        placeLed(frequency, frequencyButton);
                        updateLedBar(frequency, leftLedIds);
                        showFrequencyText(frequency);
                    }
                } else {
                    int moveY = (int) event.getRawY();

                    if (AppConfig.verboseLogging)
                        Log.v("TENS", "Freq was MOVE to Y:" + moveY);
                    if (AppConfig.verboseLogging)
                        Log.v("TENS", "Freq was MOVE to Level" + levelFromY(moveY));
                    {
                        int level = levelFromY(moveY);
                        if (level > 15)
                            return true;
                        if (level < 0)
                            return true;
                        // Same handling as the frequency branch, applied to strength and the right
                        // LED bar.
                        strength = level;

                        placeLed(strength, strengthButton);
                        updateLedBar(strength, rightLedIds);
                        showStrengthText(strength);
                    }
                }
            } else if (action == MotionEvent.ACTION_UP) {
                    if (touchedId == R.id.freqbut) {
                        freqTouching = false;
                        if (AppConfig.verboseLogging)
                            Log.v("TENS", "Freq was UP @" + freqTouchY);
                        // The level goes to SettingsStore even while running; only sending through
                        // homeManager is refused then.
                        SettingsStore.setFrequency(frequency);
                        if(!running){
                            ((Home)getActivity()).homeManager.sendFrequency(frequency);
                        }
                        else {
                            Toast.makeText(context,
                                    context.getString(R.string.dev_running_op_invailid),
                                    Toast.LENGTH_SHORT).show();

                        }
                    } else {
                        strengthTouching = false;
                        if (AppConfig.verboseLogging)
                            Log.v("TENS", "Strength was UP @" + strengthTouchY);
                        SettingsStore.setIntensity(strength); // アプリ側強度設定を保存
                        if(!running){
                            ((Home)getActivity()).homeManager.sendStrength(strength);
                        }
                        else {
                            Toast.makeText(context,
                                    context.getString(R.string.dev_running_op_invailid),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
            }
            // Every action is reported as handled, so the knob keeps receiving the rest of the
            // gesture.
            return true;
        }
    };


    /**
     * This fragment-level listener handles nothing; the knobs use freqStrengthTouchListener.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }

    /**
     * Advances one second and computes the remaining time from the saved setting. The displayed
     * values are worked out before rollover, borrowing 60 seconds when elapsed seconds pass the
     * saved seconds. From 0:10:00 the first tick gives 9:59, and at elapsed second 60 it gives
     * 9:00 before the minutes roll. It is synchronized with the resets in tickUpdater, and drawing
     * is posted to the main thread.
     */
    public synchronized void tick() {
        elapsedSec++;
        // 残り時間 = 設定時間 - 経過時間 (不足分は上の桁から借りる)
        int deltaSec = (savedSec < elapsedSec ? 60 : 0);
        // deltaMin borrows an hour when the minutes needed exceed those saved: 1:00:00 after one
        // second gives 0:59:59.
        int deltaMin = ((savedMin - (deltaSec > 0 ? 1 : 0)) < elapsedMin ? 1
                : 0);

        displaySec = deltaSec + savedSec - elapsedSec;
        displayMin = 60 * deltaMin + savedMin - elapsedMin
                - ((deltaSec > 0) ? 1 : 0);
        displayHour = savedHour - elapsedHour - deltaMin;

        // Rollover happens after the display values are set: 60 seconds make a minute, 60 minutes
        // make an hour, and 24 hours wrap to 0.
        if (elapsedSec == 60) {
            elapsedMin++;
            elapsedSec = 0;
        }
        if (elapsedMin == 60) {
            elapsedHour++;
            elapsedMin = 0;
        }
        if (elapsedHour == 24) {
            elapsedHour = 0;
        }
        // Without a context the counters still advance; only the redraw is skipped.
        if (context == null) {
            return;
        }
        handler.post(tickUpdater);
    }

    /**
     * Draws the latest tick on the main thread. In countdown mode it calls setRunDataToDb(false)
     * each tick. At 0:00:00 it calls setRunDataToDb(true), zeroes the counters, ends the run and
     * shows the setting again. In count-up mode with recordEnabled, reaching one hour saves and
     * ends the run the same way.
     */
    Runnable tickUpdater = new Runnable() {
        @Override
        public void run() {
            if (!countUp) {
                hourText.setText(String.format("%1d=", displayHour));
                minSecText.setText(String.format("%02d=%02d ", displayMin,
                        displaySec));

                ((Home) getActivity()).homeManager.setRunDataToDb(false);
                if ((displayHour == 0) && (displayMin == 0) && (displaySec == 0)) {
                    ((Home) getActivity()).refreshClock();
                    ((Home) getActivity()).homeManager.setRunDataToDb(true);

                    // Locks the fragment so tick cannot change the counters while they are reset.
                    synchronized (fraHome_Pro.this) {
                        elapsedSec = 0;
                        elapsedMin = 0;
                        elapsedHour = 0;
                    }
                    ((Home) getActivity()).terminate();
                    runState.running = false;
                    minSecText.setText(String.format("%02d=%02d ", startMin,
                                startSec));
                    dbRecordKey = "";
                    Log.d("TENS", "SetRunDataToDb = 2 ");
                } else {
                    // If the run was stopped elsewhere, the next tick unchecks the toggles.
                    if (!runState.running) {
                        powerToggle.setChecked(false);
                        powerToggleX.setChecked(false);
                    }
                }
                return;
            }
            hourText.setText(String.format("%1d=", elapsedHour));
            minSecText.setText(String.format("%02d=%02d ", elapsedMin,
                    elapsedSec));
           if (AppConfig.recordEnabled) {
                if (elapsedHour > 0) {
                    Log.d("TENS", "SetRunDataToDb = 1 ");
                    ((Home) getActivity()).homeManager.setRunDataToDb(true);
                    dbRecordKey = "";
                    synchronized (fraHome_Pro.this) {
                        elapsedHour = 0;
                        elapsedMin = 0;
                        elapsedSec = 0;
                        // The saved values return to the start setting, ready for another run.
                        savedHour = startHour;
                        savedMin = startMin;
                        savedSec = startSec;
                    }
                    ((Home) getActivity()).terminate();
                    runState.running = false;
                    return;
                }
            }
            ((Home) getActivity()).homeManager.setRunDataToDb(false);
            }
    };

    /**
     * Opens the timer dialog unless a run is active. Only minutes can be edited: the hour controls
     * and text are hidden, and OK passes the hour text exactly as it was loaded. The three icons
     * toggle the end-of-run vibration, sound and message flags in AppPreferences and redraw
     * through updateTimerIcons.
     */
    public void showTimerDialog() {
        if (runState.running)
            return;

        final Dialog dialog = new Dialog(context, R.style.FullHeightDialog);

        dialog.setContentView(R.layout.timer);
        timerHourText = (TextView) dialog.findViewById(R.id.hourtext);
        timerMinText = (TextView) dialog.findViewById(R.id.mintext);

        timerHourText.setText(String.format("%1d", SettingsStore.hour));
        timerMinText.setText(String.format("%02d", SettingsStore.min));
        timerHourText.setVisibility(View.GONE);

        ImageView sethp = (ImageView) dialog.findViewById(R.id.sethourp);
        ImageView sethm = (ImageView) dialog.findViewById(R.id.sethourm);
        ImageView setmrp = (ImageView) dialog.findViewById(R.id.setminp);
        ImageView setmrm = (ImageView) dialog.findViewById(R.id.setminm);

        ImageView setminpMicro = (ImageView) dialog.findViewById(R.id.setminp_micro);
        ImageView setminmMicro = (ImageView) dialog.findViewById(R.id.setminm_micro);

        ImageView vibrate = (ImageView) dialog.findViewById(R.id.setIsVibrate);
        ImageView ringTone = (ImageView) dialog.findViewById(R.id.setIsOutputSound);
        ImageView showMessage = (ImageView) dialog.findViewById(R.id.setIsShowMesageBox);
        okButton = (Button) dialog.findViewById(R.id.btnOk);
        updateTimerIcons(dialog);
        sethp.setVisibility(View.GONE);
        sethm.setVisibility(View.GONE);

        setmrp.setOnTouchListener(new NumberSpinTouchListener(true,false,timerMinText));
        setmrm.setOnTouchListener(new NumberSpinTouchListener(false,false,timerMinText));

        // The micro pair passes true as the second NumberSpinTouchListener argument, where the
        // coarse minute buttons above pass false.
        setminpMicro.setOnTouchListener(new NumberSpinTouchListener(true,true,timerMinText));
        setminmMicro.setOnTouchListener(new NumberSpinTouchListener(false,true,timerMinText));

            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {

                }
            });

        dialog.show();
        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Integer.valueOf throws NumberFormatException if either text is not a plain
                // integer.
                setTimerValues(
                        Integer.valueOf(timerHourText.getText().toString()),
                        Integer.valueOf(timerMinText.getText().toString()));

                dialog.dismiss();
                dbRecordKey = "";
            }
        });

        vibrate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppPreferences.setEndVibrateEnabled(!AppPreferences.endVibrateEnabled);
                updateTimerIcons(dialog);
                String toastText;
                if (AppPreferences.endVibrateEnabled) {
                    toastText = context.getString(R.string.TimerVibrationEnable);
                } else {
                    toastText = context.getString(R.string.TimerVibrationDisable);
                }
                Toast.makeText(context, toastText, Toast.LENGTH_SHORT).show();
            }
        });

        ringTone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppPreferences.setEndSoundEnabled(!AppPreferences.endSoundEnabled);
                updateTimerIcons(dialog);
                String toastText;
                if (AppPreferences.endSoundEnabled) {
                    toastText = context.getString(R.string.TimerSoundEnable);
                } else {
                    toastText = context.getString(R.string.TimerSoundDisable);
                }
                Toast.makeText(context, toastText, Toast.LENGTH_SHORT).show();
            }
        });


        showMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppPreferences.setShowEndMessage(!AppPreferences.showEndMessage);
                updateTimerIcons(dialog);
                String toastText;
                if (AppPreferences.showEndMessage) {
                    toastText = context.getString(R.string.TimerMsgEnable);
                } else {
                    toastText = context.getString(R.string.TimerMsgDisable);
                }

                Toast.makeText(context, toastText, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Sets each icon to its enabled or disabled drawable from the current AppPreferences flag. The
     * dialog must already hold the timer content view.
     */
    public void updateTimerIcons(Dialog dialog) {
        ImageView vibrate = (ImageView) dialog.findViewById(R.id.setIsVibrate);
        ImageView ringTone = (ImageView) dialog.findViewById(R.id.setIsOutputSound);
        ImageView showMessage = (ImageView) dialog.findViewById(R.id.setIsShowMesageBox);

        if (AppPreferences.endVibrateEnabled) {
            vibrate.setImageDrawable(context.getResources().getDrawable(R.drawable.msg_vibrator_enable));

        }
        else{
            vibrate.setImageDrawable(context.getResources().getDrawable(R.drawable.msg_vibrator_disable));
        }

        if (AppPreferences.showEndMessage) {
            showMessage.setImageDrawable(context.getResources().getDrawable(R.drawable.msg_message_box_enable));
        }

        else{
            showMessage.setImageDrawable(context.getResources().getDrawable(R.drawable.msg_message_box_disable));
        }

        if (AppPreferences.endSoundEnabled) {
            ringTone.setImageDrawable(context.getResources().getDrawable(R.drawable.msg_alarm_sound_enable));
        }

        else{
            ringTone.setImageDrawable(context.getResources().getDrawable(R.drawable.msg_alarm_sound_disable));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (context == null) {
            if (AppConfig.verboseLogging)
                Log.e("_context null", "_context null (fraHome_Pro)onStart");
            return;
        }
        if (AppConfig.verboseLogging)
            Log.i("_context null", "_context null=false (fraHome_Pro)onStart");
    }

    @Override
    public void onStop() {
        super.onStop();
        if (context == null) {
            Log.e("fraHome_Pro", "_context null (fraHome_Pro)onStop");
            return;
        }
        if (AppConfig.verboseLogging)
            Log.i("fraHome_Pro", "fraHome_Pro onStop");
        // Clearing initDone makes onResume redo the layout when the fragment comes back while no run is
        // active.
        initDone = false;
    }

    /**
     * Returns the screen to idle: unchecks both toggles, hides the hand and registration images,
     * clears the record key, and shows the red dot with the buttonx background. Skipped until
     * handImage exists.
     */
    public void resetControls() {
        if (context == null || handImage == null)
            return;

        if (runState.running) {
            powerToggle.setChecked(false);
            powerToggleX.setChecked(false);
        }
        handImage.setVisibility(View.INVISIBLE);
        regImage.setImageResource(R.drawable.pn_reginfo_empty);
        regImage.setVisibility(View.INVISIBLE);
        hourTextB.setFocusable(true);
        dbRecordKey = "";
        redDot.setVisibility(View.VISIBLE);
        redDot.setFocusable(true);
        powerToggle.setBackgroundResource(R.drawable.buttonx);
        powerToggle.setChecked(false);
        powerToggleX.setChecked(false);
    }

    /**
     * Posts to the main thread. It shows the registration image and, unless flagOne is set, resets
     * the elapsed minutes and seconds and shows the start time, or 00=00 in count-up mode. Then it
     * hides the red dot and brings the hand image forward.
     */
    public void showRunningState(boolean bRegSuccess) {
        if (context == null)
            return;

        if (minSecText != null) {
            handler.post(new OhaTaskBase(bRegSuccess) {
                 @Override
                 public void run() {
                     if (regImage != null) {
                         regImage.setVisibility(View.VISIBLE);
                     }
                     if (!flagOne) {
                         elapsedMin = 0;
                         elapsedSec = 0;
                         if (!countUp) {
                             minSecText.setText(String.format("%02d=%02d ",
                                     startMin, startSec));
                         } else {
                             minSecText.setText(String.format("%02d=%02d ", 0, 0));
                         }
                     }
                    redDot.setVisibility(View.INVISIBLE);
                     handImage.setVisibility(View.VISIBLE);
                     handImage.bringToFront();
                     handImage.getParent().requestLayout();
                 }
             });
        }
    }

    /**
     * Marks the run stopped, unchecks both toggles, shows the hand image and calls Home.terminate.
     * A power-button stop leaves poweroff_p as the background instead of buttonx.
     */
    public void stopRun(boolean isPowerButton) {
        if (context == null)
            return;

        powerToggle.setBackgroundResource(R.drawable.buttonx);
        powerToggle.setChecked(false);
        powerToggleX.setChecked(false);

        if(isPowerButton){
                powerToggle.setBackgroundResource(R.drawable.poweroff_p);
            }

        runState.running = false;
        handImage.setVisibility(View.VISIBLE);
        handImage.bringToFront();
        handImage.getParent().requestLayout();
        ((Home)getActivity()).terminate();
    }

    /**
     * Marks runState as running, chooses count-up when the start time is all zero, and shows the
     * timer text. With timerAuto the toggles are checked; otherwise the red dot appears with the
     * TimerFunction toast. The argument is kept for later layout passes.
     */
    public void startRun(boolean timerAuto) {
        if (context == null)
            return;

        countUp = ((startHour == 0) && (startMin == 0) && (startSec == 0));
        if (AppConfig.verboseLogging)
            Log.v("TENS", "fraHome_Pro StartRun _af._isRunning = true");

        runState.running = true;
        this.timerAuto = timerAuto;
        minSecText.setVisibility(View.VISIBLE);
        minSecTextB.setVisibility(View.VISIBLE);
        minSecTextB.bringToFront();
        minSecTextB.getParent().requestLayout();
        handImage.setVisibility(View.INVISIBLE);
        redDot.setVisibility(View.INVISIBLE);
        if (timerAuto) {
            powerToggle.setBackgroundResource(R.drawable.buttonx);
            powerToggleX.setChecked(true);
            powerToggle.setChecked(true);
            redDot.setVisibility(View.INVISIBLE);
        } else {
            redDot.setVisibility(View.VISIBLE);
            powerToggleX.setChecked(false);
            powerToggle.setChecked(false);
            Toast.makeText(context,
                    getString(R.string.TimerFunction),
                    Toast.LENGTH_SHORT).show();
        }
    }

    public void setFrequency(int level)
    {
        if (running){
            Toast.makeText(context,
                    context.getString(R.string.dev_running_op_invailid),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        if (context == null)
            return;

        // Accepts 0..15 and only logs other values. It redraws the slider, LED bar and label but
        // sends nothing to the device.
        if ((level > 15) || (level < 0)) {
            Log.i("TENS", String.format("set Freq over value = %d", level));
        } else {
            frequency = level;

            placeLed(frequency, frequencyButton);
            updateLedBar(frequency, leftLedIds);
            showFrequencyText(frequency);
        }
    }

    /**
     * Marks the run stopped and unchecks the toggles; a stop that is not normal also shows the red
     * dot with the reddot drawable.
     */
    public void setDeviceIdle(boolean isNormalOp) {
        if (context == null)
            return;

        runState.running = false;
        powerToggle.setChecked(false);
        powerToggleX.setChecked(false);

        if(!isNormalOp){
            redDot.setBackgroundResource(R.drawable.reddot);
            redDot.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stops the run and redraws the start hour and minute with zeroed counters, either directly on
     * the main thread or by posting. It acts only after a restoreLayout pass has set initDone.
     */
    public void resetTimer() {
        if (context == null)
            return;

        if (!initDone)
            return;

        if (Looper.myLooper() == Looper.getMainLooper()){
            elapsedSec = 0;
            elapsedMin = 0;
            elapsedHour = 0;
            runState.running = false;
            if(null != powerToggle){
                powerToggle.setChecked(false);
            }
            if(null != powerToggleX) {
                powerToggleX.setChecked(false);
            }
            if(null != hourText){
                hourText.setText(String.format("%1d=", startHour));
            }
            if(null != minSecText) {
                minSecText.setText(String.format("%02d=%02d ", startMin, 0));
            }
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    elapsedSec = 0;
                    elapsedMin = 0;
                    elapsedHour = 0;
                    runState.running = false;
                    if (null != powerToggle) {
                        powerToggle.setChecked(false);
                    }
                    if (null != powerToggleX) {
                        powerToggleX.setChecked(false);
                    }
                    if (null != hourText) {
                        hourText.setText(String.format("%1d=", startHour));
                    }
                    if (null != minSecText) {
                        minSecText.setText(String.format("%02d=%02d ", startMin, 0));
                    }
                }
            });
        }
    }

    public void setPositionListener(PositionListener l) {
        this.positionListener = l;
    }

    /**
     * Applies a level from outside: refused while running, range-checked like setFrequency, and
     * redrawn without sending anything.
     */
    public void setStrength(int level)
    {
        if(running){
            Toast.makeText(context,
                    context.getString(R.string.dev_running_op_invailid),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        if (context == null)
            return;

        if( (level > 15) || (level < 0))
        {
            Log.i("TENS", String.format("setStrength over value = %d", level));
        } else {
            strength = level;
            placeLed(strength, strengthButton);
            updateLedBar(strength, rightLedIds);
            showStrengthText(strength);

        }
    }

    /**
     * Raises strength by one, up to 15, and passes it to homeManager.changeStrength; refused while
     * running.
     */
    public void increaseStrength() {
        if(running){
            Toast.makeText(context,
                    getString(R.string.dev_running_op_invailid),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        if (strength >= 15)
            return;
        ++strength;
        ((Home)getActivity()).homeManager.changeStrength(strength,true);
    }

    /**
     * Notified when a layout pass finishes; every call in this class passes false.
     */
    public interface PositionListener {
        void onLayoutApplied(boolean showRunningState);
    }

    /**
     * Run and lock flags of the oMass output; HomeManager.lockState is this same object.
     */
    public static class RunState {
        public boolean running;
        public boolean locked;
        public boolean paused;
        public boolean active;
    }

}
