/*
 * Runs two repeating tasks on the main looper after a client binds, and can bring the Home
 * activity forward while the app is in the background. onBind posts a one-second timer task and a
 * slower polling task; onDestroy removes both and cancels notification 101. Both tasks ask the
 * listener held by LocalBinder whether the page is allowed. When AppConfig.pollingEnabled and
 * SettingsStore.autoGo2Foreground are both on, they start Home if the app is not in the
 * foreground. The timer only launches while the screen is off, and once per screen-off period; the
 * poll has no such limit. onStartCommand posts the foreground notification.
 */
package com.syvimex.home;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;

import com.oha.happydoit.R;
import com.syvimex.OHA.utility.DebugLog;
import com.syvimex.OHA.utility.LanguageManager;

import java.util.Calendar;
import java.util.Locale;

public class ProViewPluginService extends Service {

    /**
     * Starts at 10000 and is raised to 60000 by the constructor when polling is enabled. Being
     * static, it holds the value set by the most recently constructed instance.
     */
    static public int pollIntervalMs = 10000;
    /**
     * Only assigned here; it is passed unchanged as the page index on every isPageAllowed call.
     */
    private int deviceIndex = -1;
    Context context;
    /**
     * Latches after one foreground launch from the timer and is cleared whenever the screen is on,
     * which allows one launch per screen-off period.
     */
    boolean launchedHome;
    private Runnable timerTask;
    private Runnable pollingTask;
    private LocalBinder binder;
    private Handler handler;

    public ProViewPluginService() {
        context = null;
        launchedHome = false;
        // Each run first notifies the listener and then reschedules itself 1000 ms ahead, so later
        // code in the run does not delay the next tick.
        timerTask = new Runnable() {
            @Override
            public void run() {
                binder.listener.onMapChanged();
                handler.postDelayed(this, 1000L);
                if (AppConfig.timerLogEnabled) {
                    if (FloatWindowManager.floatWindow != null) {
                        // Minutes and seconds are not zero-padded: at minute 5, second 7 the text
                        // is "TimerRunnable::5:7", with the double colon coming from the two
                        // concatenated prefixes.
                        Calendar cal = Calendar.getInstance(Locale.getDefault());
                        int minute = cal.get(Calendar.MINUTE);
                        int second = cal.get(Calendar.SECOND);
                        String timeInfo= ":"+minute+":"+second;
                        String showTime="TimerRunnable:"+timeInfo;

                        FloatWindowManager.floatWindow.setPercentText(showTime);
                    }
                }

                // Queried on every tick even when polling is off, so the listener is called once
                // per second regardless of that setting.
                boolean bIsHaveDevEnable = binder.listener.isPageAllowed(deviceIndex);
                if (AppConfig.pollingEnabled) {
                    // The latch is set before the foreground check, so when the app is already in
                    // front no later tick retries until the screen turns on again.
                    if (SettingsStore.autoGo2Foreground && !launchedHome && !isScreenOn() && bIsHaveDevEnable) {
                        launchedHome = true;
                        if (AppConfig.verboseLogging) {
                            Log.d("TENS", "ProViewPluginService.TimerRunnable.bIsHaveDevEnable =" + bIsHaveDevEnable);
                        }
                        if (Home.isApplicationInForeground(ProViewPluginService.this.getApplicationContext())) {
                            if (AppConfig.verboseLogging) {
                                Log.d("TENS", "ProViewPluginService.TimerRunnable.isApplicationInForeground=true."
                                        + "bIsHaveDevEnable =" + bIsHaveDevEnable);
                            }
                        } else {
                            if (AppConfig.verboseLogging) {
                                Log.d("TENS", "ProViewPluginService.TimerRunnable.isApplicationInForeground=false."
                                        + "bIsHaveDevEnable =" + bIsHaveDevEnable);
                            }

                            Intent appIntent = new Intent("android.intent.action.MAIN");
                            appIntent.setComponent(new ComponentName(context.getPackageName(), Home.class.getName()));
                            appIntent.setFlags(268566528);

                            Bundle bundle = new Bundle();
                            // This extra marks the launch as coming from the screen-off timer, as
                            // opposed to the IsCallByService extra sent by the polling task.
                            bundle.putBoolean("bIsPowerOnNeedMoveTaskToBack", true);
                            appIntent.putExtras(bundle);
                            // Started through the application context because the service has no
                            // activity of its own.
                            context.getApplicationContext().startActivity(appIntent);
                        }
                    }
                }
                if (isScreenOn()) {
                    launchedHome = false;
                }

            }
        };
        // Reschedules itself using pollIntervalMs as read at that moment, so a change to the
        // static field takes effect from the next run. Unlike the timer, it does not check the
        // screen or the latch, so it relaunches Home on every interval while the app stays in the
        // background and the page is allowed.
        pollingTask = new Runnable() {
            @Override
            public void run() {
                DebugLog.logInfo("ProViewPluginService PollingRunnable("+ pollIntervalMs +")");
                boolean bIsHaveDevEnable = binder.listener.isPageAllowed(deviceIndex);
                handler.postDelayed(this, pollIntervalMs);
                if (AppConfig.verboseLogging) {
                    Log.d("TENS", "ProViewPluginService runPolling : app_oha_Settings.mAutoGo2Foreground=" + SettingsStore.autoGo2Foreground);
                }
                if (AppConfig.pollingEnabled) {
                    if (SettingsStore.autoGo2Foreground) {
                        if (Home.isApplicationInForeground(ProViewPluginService.this.getApplicationContext())) {
                            if (AppConfig.verboseLogging) {
                                Log.d("TENS", "ProViewPluginService.PollingRunnable.isApplicationInForeground=true."
                                        + "bIsHaveDevEnable =" + bIsHaveDevEnable);
                            }
                        } else {
                            if (AppConfig.verboseLogging) {
                                Log.d("TENS", "ProViewPluginService.PollingRunnable.isApplicationInForeground=false."
                                        + "bIsHaveDevEnable =" + bIsHaveDevEnable);
                            }
                            if (bIsHaveDevEnable) {
                                Intent appIntent = new Intent("android.intent.action.MAIN");
                                appIntent.setComponent(new ComponentName(context.getPackageName(), Home.class.getName()));
                                appIntent.setFlags(268566528);
                                Bundle bundle = new Bundle();
                                bundle.putBoolean("IsCallByService", true);
                                appIntent.putExtras(bundle);
                                context.getApplicationContext().startActivity(appIntent);
                            }
                        }
                    }
                }
            }
        };
        binder = new LocalBinder();
        handler = new Handler(Looper.getMainLooper());
        // The tasks and isScreenOn use this field, so they require the service itself as the
        // context.
        context = this;
        if (AppConfig.pollingEnabled) {
            pollIntervalMs = 60000;
        }
    }

    /**
     * Static, so any context can remove a notification by id; onDestroy uses it with id 101, the
     * id given to startForeground.
     */
    public static void cancelNotification(Context ctx, int notifyId) {
        if (AppConfig.verboseLogging) {
            Log.i("TENS","ProViewPluginService.cancelNotification start");
        }
        NotificationManager nMgr = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        nMgr.cancel(notifyId);
        if (AppConfig.verboseLogging) {
            Log.i("TENS","ProViewPluginService.cancelNotification end");
        }
    }//method cancelNotification


    @SuppressLint("NewApi")
    public boolean isScreenOn() {
        boolean result = false;

        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= 20) {
            result = powerManager.isInteractive();
        } else {
            result = powerManager.isScreenOn();
        }

        return result;
    }

    /**
     * Handed to clients from onBind. The default listener ignores map changes and allows every
     * page, so until setListener is called the tasks treat any page as allowed.
     */
    public class LocalBinder extends Binder {
        public LocalBinder() {
            handler = new Handler(Looper.getMainLooper());
        }

        public MapChangeCallback listener = new MapChangeCallback() {
            @Override
            public void onMapChanged() {
            }

            @Override
            public boolean isPageAllowed(int pageIndex) {
                return true;
            }
        };

        public void setListener(MapChangeCallback lis) {
            listener = lis;
        }
    }

    /**
     * Uses the same RemoteViews for the collapsed and expanded layouts, sets no sound, a vibration
     * pattern of {0} and secret visibility, and opens Home as the launcher entry when tapped. On
     * Android 8.0 and above, the channel named in the builder is created before startForeground
     * posts the notification.
     */
    public void showForegroundNotification() {
        if (AppConfig.verboseLogging) {
            Log.d("TENS", "ProViewPluginService.Start notifBackgroundNotification ");
        }
        RemoteViews remoteViews = new RemoteViews(this.getPackageName(), R.layout.notification_nor);

        //Title Text
        remoteViews.setTextViewText(R.id.NotiTitle, this.getString(R.string.NotStatusOhaConnect));

        int n_icon = 0;
        if(AppConfig.useLogoIcon){
            n_icon = R.drawable.logo;
        }
        else{
            n_icon = R.drawable.notify_icon;
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "OHA Notification");

        builder.setSmallIcon(n_icon);
        builder.setDefaults(8);
        builder.setVibrate(new long[]{
                0L
        });
        builder.setSound(null);
        builder.setCustomContentView(remoteViews);
        builder.setVisibility(NotificationCompat.VISIBILITY_SECRET);
        builder.setCustomBigContentView(remoteViews);
        builder.setContent(remoteViews);
        builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);

        Intent appIntent = new Intent(this, Home.class);
        appIntent.setAction("android.intent.action.MAIN");
        appIntent.addCategory("android.intent.category.LAUNCHER");

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                appIntent, PendingIntent.FLAG_IMMUTABLE);
        PendingIntent.getActivity(ProViewPluginService.this.getApplicationContext(), 0, appIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(pendingIntent);
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
// 在 Android 8.0 引入了 Notification Channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String ChannelID          = "OHA Notification";
            String ChannelName        = "OHA Notification";
            int ChannelLevel          = NotificationManager.IMPORTANCE_DEFAULT;//重要設定
            NotificationChannel channel = new NotificationChannel(ChannelID, ChannelName, ChannelLevel);
            channel.setDescription(ChannelName);
            channel.enableLights(false);
            channel.enableVibration(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            channel.setVibrationPattern(new long[]{0});
            channel.setSound(null,null);
            nm.createNotificationChannel(channel);
        }

        Notification notification = builder.build();
        // Id 101 must match the id that onDestroy cancels; otherwise the notification stays after
        // the service stops.
        startForeground(101, notification);

    }

    /**
     * Posts both tasks on every bind: the timer first runs after 1 s and the poll runs
     * immediately.
     */
    @Override
    public IBinder onBind(Intent intent) {
        if (AppConfig.verboseLogging) {
            Log.i("TENS", "OhaPollingService.onBind");
        }
        handler.postDelayed(timerTask, 1000L);
        handler.post(pollingTask);
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The LanguageManager instance is not kept after onCreate returns.
        LanguageManager lm = new LanguageManager(context ,true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (AppConfig.verboseLogging) {
            Log.i("TENS", "ProViewPluginService.onDestroy");
        }
        // Passing false detaches the service from the foreground without removing the
        // notification, which cancelNotification then removes explicitly.
        stopForeground(false);
        handler.removeCallbacks(timerTask);
        handler.removeCallbacks(pollingTask);
        ProViewPluginService.cancelNotification(context, 101);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start request re-posts the foreground notification before returning the default
        // start mode from Service.
        showForegroundNotification();
        return super.onStartCommand(intent, flags, startId);
    }

}
