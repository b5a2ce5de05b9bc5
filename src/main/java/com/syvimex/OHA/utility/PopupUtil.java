/*
 * Static helpers for the app's overlays: a screen-sized dimmed progress PopupWindow, alert dialogs
 * for help, privacy policy, agreement and terms, a full-screen terms popup with agree and cancel
 * buttons, and slide, shrink and rotate view animations. The progress popup, terms popup and terms
 * dialog live in static fields, so every caller shares one instance of each. rootView is set by
 * showProgressWithMessage, which lets later calls post UI work from background threads. Several
 * dialogs end the process with System.exit on quit buttons or key events. Several methods cast the
 * context to Activity or Home. Public animation wrappers pass an optional listener to private
 * factories that build 500 ms animations.
 */
package com.syvimex.OHA.utility;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.oha.happydoit.R;
import com.syvimex.home.AppConfig;
import com.syvimex.home.Home;
import com.syvimex.oha_api.bluetooth.AppPreferences;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

/**
 * 常用对话框/提示框/层等类
 */
public class PopupUtil {

    /**
     * Selects the slide target in createTranslateAnimation. Each constant moves the view by one
     * full width or height from where it stands.
     */
    public static enum TranslationDirection {
        LeftToRight,
        RightToLeft,
        TopToButtom,
        ButtomToTop
    }

    /**
     * Recreated on every showTermsView call and bound to the calling thread's Looper. It is used
     * only to defer showing the terms popup.
     */
    private static Handler handler;
    /**
     * One shared terms popup. It is built on the first showTermsView call and reused afterwards,
     * and reset to null when showing it throws so that the next call rebuilds it.
     */
    public static PopupWindow termsPopup;
    /**
     * The current progress popup. A new one replaces it whenever showProgressWithMessage runs
     * while none is showing.
     */
    private static PopupWindow progressPopup;
    /**
     * Content view of the activity last passed to showProgressWithMessage. Other threads use it as
     * the target for posting UI updates and dismissal.
     */
    private static View rootView;
    /**
     * Message view of the current progress popup. It lets a repeat call change the text without
     * building a new popup.
     */
    private static TextView progressText;
    /**
     * Holds the type from the latest applyAnimation call; nothing outside that call reads it.
     */
    private static AnimationType animType;
    public static enum AnimationType {
        Scale, Alpha, TranslateLR, TranslateRL, TranslateTB, TranslateBT, Rotate
    }
    public static void applyAlpha(View v){
    }


    /**
     * Each Translate constant maps to the TranslationDirection of the same letters (LR to
     * LeftToRight, BT to ButtomToTop). Scale shrinks the view, and Rotate runs the combined
     * spin-and-shrink set.
     */
    public static void applyAnimation(View v, AnimationType type){
        animType = type;
        switch (animType){
            case Alpha:
                applyAlpha(v);
                break;
            case Scale:
                animateScale(v);
                break;
            case TranslateBT:
                applyTranslate(v, TranslationDirection.ButtomToTop);
                break;
            case TranslateLR:
                applyTranslate(v, TranslationDirection.LeftToRight);
                break;
            case TranslateRL:
                applyTranslate(v, TranslationDirection.RightToLeft);
                break;
            case TranslateTB:
                applyTranslate(v, TranslationDirection.TopToButtom);
                break;
            case Rotate:
                animateRotateScale(v);
                break;
        }
    }

    public static void applyTranslate(View v, TranslationDirection dir) {
        PopupUtil.applyTranslateWithListener(v, dir, null);
    }

    /**
     * Returns false until some progress popup has been created, and afterwards reflects whether
     * the latest one is on screen.
     */
    public static boolean isProgressShowing() {
        if (progressPopup != null) {
            return progressPopup.isShowing();
        }
        return false;
    }

    /**
     * Maps a 0–255 level to the window's 0.0–1.0 brightness fraction. A value of -1 passes
     * straight through, which WindowManager treats as "use the system setting". The context must
     * be an Activity because of the cast.
     */
    public static void setScreenBrightness(Context context, final int value) {
        Window window = ((Activity) context).getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        float realvalue = -1;
        if (value == -1) {
            realvalue = -1;
        } else {
            // Values at or below zero, except -1, are treated as 1. So 0 gives 1/255 ≈ 0.0039
            // rather than 0, 128 gives ≈ 0.502 and 255 gives 1.0.
            realvalue = ((float) (value <= 0 ? 1 : value)) / 255.0f;
        }
        params.screenBrightness = realvalue;
        window.setAttributes(params);
    }

    /**
     * On the main thread it dismisses immediately. From any other thread it posts the dismissal to
     * rootView, and does nothing if no progress popup was ever shown, because rootView is then
     * still null. Exceptions are logged, not rethrown.
     */
    public static void dismissProgress() {

        try {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                //dosomething on UI Thread.
                if (progressPopup != null && progressPopup.isShowing()) {
                    progressPopup.dismiss();
                }
            } else {
                if (rootView != null) {
                    rootView.post(new Runnable() {
                        public void run() {
                            // Checked again inside the runnable because the popup may have been
                            // dismissed or replaced before the post runs.
                            if (progressPopup != null && progressPopup.isShowing()) {
                                progressPopup.dismiss();
                            }
                        }
                    });
                }
            }
        } catch (Exception e) {
            Log.e("dismissProgressing", "dismissProgressing", e);
        }
    }

    public static String getUrlFolder(String url) {
        String urlstr = url;
        if (urlstr != null && urlstr.length() != 0) {
            if (urlstr.startsWith("http")) {
                try {

                    URL parsedUrl = new URL(urlstr);
                    String file = parsedUrl.getPath();
                    // The dot may sit anywhere in the path, so "/v1.2/page" is also cut, to
                    // "/v1.2/".
                    if (file.contains(".")) {
                        file = file.substring(0, file.lastIndexOf("/") + 1);
                    }
                    urlstr = new URL(parsedUrl.getProtocol(), parsedUrl.getHost(), parsedUrl.getPort(), file).toString();
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    DebugLog.logError("getUrlFolder conductor Exception, message=" + e.getMessage());
                }
            }
        }
        return urlstr;
    }

    /**
     * Reports whether an asset can be opened. The stream is always closed in finally, and the
     * method returns false on IOException.
     */
    public static boolean assetExists(Context context, String string) {
        boolean test = false;
        string = string.replace("file:///android_asset/", "");
        InputStream inputStream = null;
        try {
            inputStream = context.getResources().getAssets().open(string);

            if (inputStream != null) {
                test = true;
            }

        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return test;
    }

    /**
     * Combines a reverse full turn (360 to 0 degrees) with a shrink from full size to zero. Both
     * run 500 ms and pivot on the view's centre, half its own width and height.
     */
    private static Animation createRotateScaleAnimation() {
        // Passing true makes the children use the set's interpolator.
        AnimationSet set = new AnimationSet(true);
        Animation animRotate = new RotateAnimation(360, 0, TranslateAnimation.RELATIVE_TO_SELF, 0.5f, TranslateAnimation.RELATIVE_TO_SELF,
                0.5f);
        animRotate.setDuration(500);
        animRotate.setFillAfter(true);
        Animation animScale = new ScaleAnimation(1, 0, 1, 0, TranslateAnimation.RELATIVE_TO_SELF, 0.5f, TranslateAnimation.RELATIVE_TO_SELF,
                0.5f);

        animScale.setDuration(500);
        animScale.setFillAfter(true);

        set.addAnimation(animRotate);
        set.addAnimation(animScale);
        return set;
    }

    /**
     * A single 500 ms shrink from full size to nothing about the centre, wrapped in a set so a
     * listener can be attached the same way as for the rotate version.
     */
    private static AnimationSet createScaleAnimation() {
        AnimationSet set = new AnimationSet(true);
        Animation anim = new ScaleAnimation(1, 0, 1, 0, TranslateAnimation.RELATIVE_TO_SELF, 0.5f, TranslateAnimation.RELATIVE_TO_SELF, 0.5f);

        anim.setDuration(500);
        anim.setFillAfter(true);
        set.addAnimation(anim);
        return set;
    }

    /**
     * Offsets are fractions of the view's own size. LeftToRight ends at X -1 (one width toward
     * negative X), RightToLeft at X +1, TopToButtom at Y -1 and ButtomToTop at Y +1. Both starting
     * offsets stay 0 for all four directions.
     */
    private static TranslateAnimation createTranslateAnimation(TranslationDirection dir) {
        float fromXType = 0.0f;
        float toXType = 0.0f;
        float toYType = 0.0f;

        switch (dir) {
            case LeftToRight:
                fromXType = 0;
                toXType = -1;
                toYType = 0;
                break;
            case TopToButtom:
                fromXType = 0;
                toXType = 0;
                toYType = -1;
                break;

            case RightToLeft:
                fromXType = 0;
                toXType = 1;
                toYType = 0;
                break;
            case ButtomToTop:
                fromXType = 0.0f;
                toXType = 0.0f;
                toYType = 1f;
                break;
            default:
                fromXType = -1;
                break;
        }

        TranslateAnimation animTransform = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, fromXType,
                TranslateAnimation.RELATIVE_TO_SELF, toXType, TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                TranslateAnimation.RELATIVE_TO_SELF, toYType);

        // No fill-after is set here; applyTranslateWithListener sets it on both this animation and
        // its wrapping set.
        animTransform.setDuration(500);

        return animTransform;
    }

    public static void animateRotateScale(View v) {
        PopupUtil.animateRotateScaleWithListener(v, null);
    }

    /**
     * The listener goes on the whole set, so its callbacks fire once for the combined animation
     * rather than once per child.
     */
    public static void animateRotateScaleWithListener(View v, Animation.AnimationListener listener) {
        Animation animTransform = createRotateScaleAnimation();
        if (null != listener) {
            animTransform.setAnimationListener(listener);
        }
        v.startAnimation(animTransform);
    }

    public static void animateScale(View v) {
        PopupUtil.animateScaleWithListener(v, null);
    }

    /**
     * Same flow as the rotate version, but with the plain shrink set.
     */
    public static void animateScaleWithListener(View v, Animation.AnimationListener listener) {
        AnimationSet animTransform = createScaleAnimation();
        if (null != listener) {
            animTransform.setAnimationListener(listener);
        }
        v.startAnimation(animTransform);
    }

    /**
     * Chooses a locale-specific image unless isGooglePlay, then shows a cancelable dialog whose
     * quit_msg button only closes it.
     */
    public static void showHelpDialog(Context context, String str, float factor, boolean isGooglePlay) {

        View msgView = LayoutInflater.from(context).inflate(R.layout.msg_help_stick_patch, null);
        Configuration config = context.getResources().getConfiguration(); //获取设置的配置信息
        context.getResources().getDisplayMetrics();

        ImageView iv = (ImageView) msgView.findViewById(R.id.ivPadNote);

        if(!isGooglePlay)
        {
        	// Locale.CHINA and Locale.TAIWAN share the language code "zh". Any Chinese locale
        	// therefore takes the first branch and gets the cht image whatever its country; "ja"
        	// gets jp and everything else gets en.
        	String country = context.getResources().getConfiguration().locale.getCountry();
            String language = context.getResources().getConfiguration().locale.getLanguage();
            if(language.equals(Locale.CHINA.getLanguage()) || config.locale.equals(Locale.CHINA)){
                if(country.equals(Locale.CHINA.getCountry())){
                    iv.setImageResource(R.drawable.app_padsinfo_cht);
                }else{
                    iv.setImageResource(R.drawable.app_padsinfo_cht);
                }
            }else{
                if(language.equals(Locale.TAIWAN.getLanguage()) || config.locale.equals(Locale.TRADITIONAL_CHINESE)){
                    iv.setImageResource(R.drawable.app_padsinfo_cht);
                }else {
                    if(language.equals(Locale.JAPAN.getLanguage()) || config.locale.equals(Locale.JAPAN)){
                        iv.setImageResource(R.drawable.app_padsinfo_jp);
                    }else {
                        iv.setImageResource(R.drawable.app_padsinfo_en);
                    }
                }
            }
        }
        else
        {
        	iv.setImageResource(R.drawable.app_padsinfo_gmp_cht);
        }

        // The empty click handler still closes the dialog, since AlertDialog buttons dismiss by
        // default. The key listener returns false, so Back cancels it as usual.
        AlertDialog dailog = new AlertDialog.Builder(context).setCancelable(true).setView(msgView)
                .setPositiveButton(context.getString(R.string.quit_msg), new android.content.DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        return false;
                    }
                }).create();
        dailog.show();
    }

    /**
     * Shows the progress popup without a message, logging any exception instead of passing it on.
     */
    public static void showProgress(Context context) {
        try {
            showProgressWithMessage(context, null);
        } catch (Exception e) {
            Log.e("showProgressing", "showProgressing", e);
        }
    }

    /**
     * If a progress popup is already showing, only its message is updated: at once on the main
     * thread, or posted through rootView otherwise. If none is showing, a new screen-sized,
     * dimmed, focusable popup is built from the activity and shown centred. From a background
     * thread the show is posted and skipped when Home is finishing. The context must be an
     * Activity, and on the posted path also a Home.
     */
    public static void showProgressWithMessage(Context context, String msg) {
        // Kept in a shared static so the posted runnable below can later check whether this
        // activity is finishing.
        AppContext.context = context;

        if (progressPopup != null && progressPopup.isShowing()) {
            // Copied into finals so the runnable can capture them. A null msg hides the text view
            // instead of showing an empty line.
            final TextView txtProgMsg = progressText;
            final String text = msg;
            Runnable update = new Runnable() {
                public void run() {
                    if (text != null) {
                        txtProgMsg.setVisibility(View.VISIBLE);
                        txtProgMsg.setText(text);
                    } else {
                        if (txtProgMsg != null)
                            txtProgMsg.setVisibility(View.GONE);
                    }
                }
            };
            if (Looper.myLooper() == Looper.getMainLooper()) {
                update.run();
            } else {
                // Relies on rootView from the call that created the showing popup. A popup can
                // only be showing if rootView was non-null when it was shown.
                rootView.post(update);
            }

            return;
        }

        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // The activity's content view is the anchor for showAtLocation and the target for posts
        // from other threads.
        rootView = ((Activity) context).getWindow().getDecorView().findViewById(android.R.id.content);
        int width = 0;
        int height = 0;
        Point size = new Point();
        // Display size in pixels, so the popup covers the whole screen and its window takes the
        // touches there.
        windowManager.getDefaultDisplay().getSize(size);
        width = size.x;
        height = size.y;

        View view = LayoutInflater.from(context).inflate(R.layout.progress_dialog_generic, null);
        TextView txtProgMsg = (TextView) view.findViewById(R.id.progTv);
        // Remembered so later calls can reach the message view while this popup is up.
        progressText = txtProgMsg;
        if (msg != null) {
            txtProgMsg.setVisibility(View.VISIBLE);
            txtProgMsg.setText(msg);
        } else {
            txtProgMsg.setText("");
            txtProgMsg.setVisibility(View.GONE);
        }

        progressPopup = new PopupWindow(context);
        progressPopup.setContentView(view);
        progressPopup.setWidth(width);
        progressPopup.setHeight(height);

        Drawable bgDrawable = progressPopup.getBackground();
        // 64 of 255 is about 25% opacity, so the default background dims the screen behind the
        // spinner rather than hiding it.
        bgDrawable.setAlpha(64);

        // Focusable lets the popup take key events ahead of the activity.
        progressPopup.setFocusable(true);
        progressPopup.setOutsideTouchable(true);

        // With no content view there is no anchor, so the popup is built but never shown and
        // isProgressShowing stays false.
        if (rootView == null)
            return;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            try{
                //dosomething on UI Thread.
                progressPopup.showAtLocation(rootView, Gravity.CENTER, 0, 0);
            }
            catch(Exception ex){
                Log.e("showProgressing", "showAtLocation", ex);
            }
        } else {
            // Posting to rootView runs the show on the UI thread. The checks inside it skip
            // showing over an activity that has started finishing.
            rootView.post(new Runnable() {
                public void run() {
                    if (rootView != null) {
                        if(!((Home)AppContext.context).isFinishing())
                            progressPopup.showAtLocation(rootView, Gravity.CENTER, 0, 0);

                    } else {
                        Log.d("tag", "rootView==null");
                    }
                }
            });
        }
    }

    /**
     * Loads a country-specific privacy policy page from assets, or PrivacyPolicy/US.html if that
     * fails, renders it as HTML and shows it in a cancelable dialog with an OK button. Any key
     * event reaching the dialog ends the process.
     */
    public static void showPrivacyPolicy(final Context context, String str, float factor) {
        View msgView = LayoutInflater.from(context).inflate(R.layout.terms_of_msg, null);
        TextView tv = (TextView) msgView.findViewById(R.id.msg_tv);
        tv.setTextSize(15 * factor);
        try{
            // The asset name comes from LanguageManager.getCountryCode, so a code "XX" reads
            // PrivacyPolicy/XX.html.
            InputStream is = context.getAssets().open("PrivacyPolicy/" + LanguageManager.getCountryCode(context) + ".html");

            StringBuilder result = new StringBuilder();
            BufferedReader rd = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            String line;
            while ((line = rd.readLine()) != null) {
                // readLine strips line endings, so lines are joined directly; Html.fromHtml takes
                // its line breaks from tags, not newlines.
                result.append(line);
            }
            rd.close();
            String message = result.toString();
            Spanned rightsText = Html.fromHtml(message);
            tv.setText(rightsText);
        }catch(IOException ex){
            ex.printStackTrace();
            // If the US fallback also fails, the text view stays empty but the dialog is still
            // shown.
            try{
                InputStream is = context.getAssets().open("PrivacyPolicy/US.html");

                StringBuilder result = new StringBuilder();
                BufferedReader rd = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                String line;
                while ((line = rd.readLine()) != null) {
                    result.append(line);
                }
                rd.close();
                String message = result.toString();
                Spanned rightsText = Html.fromHtml(message);
                tv.setText(rightsText);
            }catch(IOException e){
                e.printStackTrace();
            }
        }

        AlertDialog dailog = new AlertDialog.Builder(context).setCancelable(true).setView(msgView)
                .setPositiveButton(context.getString(R.string.OK), new android.content.DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                        // Runs for every key event the dialog receives, Back included, so any key
                        // press ends the process.
                        System.exit(0);
                        return false;
                    }
                }).create();
        dailog.show();
    }

    /**
     * Stops showAgreementDialog from stacking dialogs. Cleared when the dialog closes, whichever way.
     */
    static boolean dialogShowing = false;

    /**
     * Returns null while an agreement dialog is up. Otherwise returns the consent checkbox so the
     * caller can read it, even if show() threw; in that case dialogShowing is cleared. With
     * showAcceptButton, agreeing clears Home's search focus, so context must be Home. Without it,
     * Quit or any key ends the process.
     */
    public static CheckBox showAgreementDialog(final Context context, String str, float factor, boolean showAcceptButton, boolean isGooglePlay) {
        // A second call while the dialog is up returns null and builds nothing.
        if (dialogShowing)
            return null;
        dialogShowing = true;
        View msgView = LayoutInflater.from(context).inflate(R.layout.msg_enter, null);
        ScrollView sv = (ScrollView) msgView.findViewById(R.id.scrollView1);
        ImageView iv = (ImageView) msgView.findViewById(R.id.ivNote);
        Configuration config = context.getResources().getConfiguration(); //获取设置的配置信息
        context.getResources().getDisplayMetrics();
        // Non-Google-Play builds pick by locale: zh_CN gets chs. Any other "zh" locale, such as
        // zh_TW, gets cht through the first branch's else, because Locale.TAIWAN's language is
        // also "zh". Japanese gets jp and all others get en. Google Play builds always use the
        // gmp_cht image.
        if(!isGooglePlay)
        {
        	String country = context.getResources().getConfiguration().locale.getCountry();
            String language = context.getResources().getConfiguration().locale.getLanguage();
            if(language.equals(Locale.CHINA.getLanguage()) || config.locale.equals(Locale.CHINA)){
                if(country.equals(Locale.CHINA.getCountry())){
                    iv.setImageResource(R.drawable.app_note_chs);
                }else{
                    iv.setImageResource(R.drawable.app_note_cht);
                }
            }else{
                if(language.equals(Locale.TAIWAN.getLanguage()) || config.locale.equals(Locale.TRADITIONAL_CHINESE)){
                    iv.setImageResource(R.drawable.app_note_cht);
                }else {
                    if(language.equals(Locale.JAPAN.getLanguage()) || config.locale.equals(Locale.JAPAN)){
                        iv.setImageResource(R.drawable.app_note_jp);
                    }else {
                        iv.setImageResource(R.drawable.app_note_en);
                    }
                }
            }
        }
        else
        {
        	iv.setImageResource(R.drawable.app_note_gmp_cht);
        }

        // Its text size is 12 scaled by factor; with factor 1.5 that is 18.
        CheckBox cb = (CheckBox) msgView.findViewById(R.id.cb1);
        cb.setTextSize(12 * factor);

        AlertDialog dailog;
        try{
            if (showAcceptButton) {
                dailog = new AlertDialog.Builder(context).setCancelable(true).setView(msgView)
                        .setPositiveButton(context.getString(R.string.agree_msg), new android.content.DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The flag is cleared before clearSearchFocus, which needs context
                                // to be a Home.
                                dialogShowing = false;
                                ((Home) context).clearSearchFocus();
                            }
                        }).setOnKeyListener(new DialogInterface.OnKeyListener() {
                            // Any key event clears the flag, whether or not the dialog closes.
                            // Returning false lets Back cancel the dialog normally.
                            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                dialogShowing = false;
                                return false;
                            }
                        }).create();
            } else {
                // Without the accept button there are three exits: Agree just closes, Quit clears
                // the flag and exits the process, and any key event does the same as Quit.
                dailog = new AlertDialog.Builder(context).setCancelable(true).setView(msgView)
                        .setPositiveButton(context.getString(R.string.agree_msg), new android.content.DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialogShowing = false;
                            }
                        }).setNegativeButton(context.getString(R.string.quit_msg), new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                dialogShowing = false;
                                System.exit(0);
                            }
                        }).setOnKeyListener(new DialogInterface.OnKeyListener() {
                            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                dialogShowing = false;
                                System.exit(0);
                                return false;
                            }
                        }).create();

            }
            // Covers closing by Back or by touching outside, neither of which triggers a button
            // handler.
            dailog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface dialog) {
                    dialogShowing = false;
                }
            });
            dailog.show();
        }
        catch(Exception ex){
            ex.printStackTrace();
            dialogShowing = false;
        }


        // Returned even if the dialog failed to show, so the caller always gets the checkbox.
        return cb;
    }

    /**
     * Cached terms dialog, shared across calls and rebuilt only when show() throws.
     */
    static AlertDialog termsDialog;

    /**
     * Shows the terms dialog, only when initialRun is set.
     */
    public static void showTermsDialog(final Context context, String str, float factor, boolean initialRun) {
        // A fresh view is inflated on every call, but the cached dialog keeps the view and context
        // from the call that first built it.
        View msgView = LayoutInflater.from(context).inflate(R.layout.terms_of_msg, null);

        TextView tv = (TextView) msgView.findViewById(R.id.msg_tv);
        ScrollView sv = (ScrollView) msgView.findViewById(R.id.scrollView1);
        tv.setTextSize(15 * factor);
        if (initialRun) {
            // Built once; later calls reuse it even if they pass a different context.
            if(termsDialog == null){
                termsDialog = new AlertDialog.Builder(context).setCancelable(true).setView(msgView)
                        .setPositiveButton(context.getString(R.string.OK), new android.content.DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).setOnKeyListener(new DialogInterface.OnKeyListener() {
                            @Override
                            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                                System.exit(0);
                                return false;
                            }
                        }).create();
            }
            // Skips showing when the dialog is already visible, so repeat calls do not stack it.
            if(!termsDialog.isShowing()){
                try{
                    termsDialog.show();
                }catch(Exception ex){
                    ex.printStackTrace();
                    // Rebuilds the dialog with this call's context and newly inflated view, then
                    // tries once more. A second failure is only logged, and the rebuilt dialog
                    // stays cached for the next call.
                    termsDialog = new AlertDialog.Builder(context).setCancelable(true).setView(msgView)
                            .setPositiveButton(context.getString(R.string.OK), new android.content.DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).setOnKeyListener(new DialogInterface.OnKeyListener() {
                                @Override
                                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                                    System.exit(0);
                                    return false;
                                }
                            }).create();
                    try{
                        termsDialog.show();
                    }catch(Exception ex1){
                        ex1.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Shared so the privacy title's click handler can toggle it. It belongs to the first terms
     * popup built.
     */
    static TextView rightsContentView;

    /**
     * True only while the shared terms popup is on screen.
     */
    public static boolean isTermsShowing(){
        if(termsPopup != null && termsPopup.isShowing()){
            if(AppConfig.verboseLogging)
                  Log.i("showTermsView", "showTermsView  showing");
            return true;
        }else{
            return false;
        }
    }

    /**
     * shows terms view popup
     *
     * @param rootView view whose parent anchors the popup
     * @param context
     * @param str
     * @param factor
     * @param initialRun
     */
    public static void showTermsView(final View rootView, final Context context, String str, float factor, boolean initialRun) {
        // Returns at once if the terms popup is already showing. The first call inflates the view,
        // sizes the popup to the display, wires the agree, cancel and privacy-title handlers, then
        // posts the show. Later calls reuse the popup and only post the show again. The context
        // must be a Home, and rootView's parent must be a View to anchor the popup.
        if (AppConfig.verboseLogging) Log.i("showTermsView", "showTermsView  cp1");
        if (termsPopup != null && termsPopup.isShowing()) {
            if (AppConfig.verboseLogging) Log.i("showTermsView", "showTermsView  cp2");
            return;
        }
        if (AppConfig.verboseLogging) Log.i("showTermsView", "showTermsView  cp3");

        if (termsPopup == null) {
            View contentView = LayoutInflater.from(context).inflate(R.layout.terms_of_view, null);
            TextView tv = (TextView) contentView.findViewById(R.id.msg_tv);

            ScrollView sv = (ScrollView) contentView.findViewById(R.id.scrollView1);
            Button btnOk = (Button) contentView.findViewById(R.id.btnOk);
            Button btnCancel = (Button) contentView.findViewById(R.id.btnCancel);
            TextView tvRightOfPrivacyTitle = (TextView) contentView.findViewById(R.id.tvRightOfPrivacyTitle);

            rightsContentView = (TextView) contentView.findViewById(R.id.tvRightOfPrivacyContent);
            tv.setTextSize(15 * factor);
            tvRightOfPrivacyTitle.setTextSize(15 * factor);
            rightsContentView.setTextSize(15 * factor);

            // Created as MATCH_PARENT, then given the display's pixel size by the two calls below.
            termsPopup = new PopupWindow(contentView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

            Home activity = (Home) context;
            termsPopup.setWidth(activity.getWindowManager().getDefaultDisplay().getWidth());
            termsPopup.setHeight(activity.getWindowManager().getDefaultDisplay().getHeight());
            termsPopup.setOutsideTouchable(true);
            // Not focusable, so key events go to the activity underneath rather than the popup.
            termsPopup.setFocusable(false);

            // The show is posted to the current thread's Looper, so it runs after the current
            // message finishes. If showAtLocation throws, termsPopup is nulled so the next call
            // builds a new one.
            handler = new Handler();
            handler.post(new Runnable() {

                @Override
                public void run() {
                    try {
                        termsPopup.showAtLocation((View) rootView.getParent(), Gravity.CENTER, 0, 0);
                    } catch (Exception e) {
                        e.printStackTrace();
                        termsPopup = null;
                    }
                }
            });

            /**
             * 同意
             */
            btnOk.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Consent is saved before the popup closes. Then Home's checkUsbHost(true,
                    // true) and refreshBlueButton run on the Home captured at build time.
                    AppPreferences.setInitialTermsAgreed(true);
                    termsPopup.dismiss();
                    Home home = ((Home) context);
                    home.checkUsbHost(true, true);
                    home.refreshBlueButton();
                }
            });

            /**
             * 取消
             */

            btnCancel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The refusal is saved before the process exits, so it is stored even though
                    // the app ends.
                    AppPreferences.setInitialTermsAgreed(false);
                    termsPopup.dismiss();

                    System.exit(0);
                }
            });
            /**
             * Right of privacy
             */
            tvRightOfPrivacyTitle.setOnClickListener(new View.OnClickListener() {

                @SuppressLint("ResourceAsColor")
                @Override
                public void onClick(View v) {
                    // Toggles the privacy text: if it is non-empty it is cleared, otherwise the
                    // country page or the US fallback is loaded, as in showPrivacyPolicy.
                    if (rightsContentView.getText().toString().length() > 0) {
                        rightsContentView.setText("");
                    } else {
                        try{
                            InputStream is = context.getAssets().open("PrivacyPolicy/" + LanguageManager.getCountryCode(context) + ".html");

                            StringBuilder result = new StringBuilder();
                            BufferedReader rd = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                            String line;
                            while ((line = rd.readLine()) != null) {
                                result.append(line);
                            }
                            rd.close();
                            String message = result.toString();
                            Spanned rightsText = Html.fromHtml(message);
                            rightsContentView.setText(rightsText);
                            rightsContentView.setVisibility(View.VISIBLE);
                        }catch(IOException ex){
                            ex.printStackTrace();
                            try{
                                InputStream is = context.getAssets().open("PrivacyPolicy/US.html");

                                StringBuilder result = new StringBuilder();
                                BufferedReader rd = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                                String line;
                                while ((line = rd.readLine()) != null) {
                                    result.append(line);
                                }
                                rd.close();
                                String message = result.toString();
                                Spanned rightsText = Html.fromHtml(message);
                                rightsContentView.setText(rightsText);
                                rightsContentView.setVisibility(View.VISIBLE);
                            }catch(IOException e){
                                e.printStackTrace();
                            }
                        }
                    }
                }

            });

        } else {

            // Reuses the existing popup, whose handlers still hold the context from the call that
            // built it.
            if (AppConfig.verboseLogging)
                Log.i("showTermsView", "showTermsView  cp4");

            handler = new Handler();
            handler.post(new Runnable() {

                @Override
                public void run() {
                    try {
                        // Anchors on rootView's parent as on the first show; any exception drops
                        // the cached popup.
                        termsPopup.showAtLocation((View) rootView.getParent(), Gravity.CENTER, 0, 0);
                    } catch (Exception e) {
                        e.printStackTrace();
                        termsPopup = null;
                    }
                }
            });
        }

    }

    /**
     *
     * @param rl  the layout handling translations
     * @param dir
     */
    public static void applyTranslateWithListener(View rl, TranslationDirection dir, Animation.AnimationListener listener) {

        // The listener goes on the wrapping set, not the inner translate. Fill-after is set on
        // both so the view stays at its end offset after the 500 ms slide.
        AnimationSet animationSet = new AnimationSet(true);
        TranslateAnimation trans = createTranslateAnimation(dir);
        if (null != listener) {
            animationSet.setAnimationListener(listener);
        }
        trans.setFillAfter(true);
        animationSet.setFillAfter(true);
        animationSet.addAnimation(trans);
        rl.startAnimation(animationSet);
    }

}
