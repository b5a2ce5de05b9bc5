package com.syvimex.home;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;

import com.syvimex.usermanual.UserManualDao;

import java.util.LinkedList;
import java.util.List;

/**
 * appContext is set only in onCreate, so getAppContext returns null before the application is
 * created.
 */
public class oMassageApp extends Application {

    private static oMassageApp instance;
    private static Context appContext;

    private List<Activity> activities = new LinkedList<Activity>();

    public UserManualDao userManualDao;

    /**
     * The running application once it is created; a call before that creates a detached instance
     * with new. appContext and the cached fields are static, so they are shared either way.
     */
    public static oMassageApp getInstance() {
        if (instance == null) {
            instance = new oMassageApp();
        }
        return instance;
    }

    public void initContext(Context applicationContext){

    }

    public static Context getAppContext(){
        return appContext;
    }

    /**
     * Activities are kept in registration order.
     */
    public void registerActivity(Activity activity) {
        activities.add(activity);
    }

    public static Bitmap cachedBitmap;
    public static String cachedText;
    public static int cachedValue;

    public Bitmap getCachedBitmap(){
        return cachedBitmap;
    }

    public String getCachedText(){
        return cachedText;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        appContext = getApplicationContext();
    }
}
