/*
 * Bound foreground service that drives two repeating timers on a Handler and forwards them to a
 * client-supplied TickListener. onBind starts a one-second tick and a slower tick, then returns a
 * LocalBinder. Through that binder the client swaps the callback, switches the slow period between
 * one and five seconds, and reschedules or stops the slow tick. Both tasks reschedule themselves
 * after each run, reading the shared pollInterval and binder.callback fields at that moment, until
 * onDestroy removes them. onCreate puts the service in the foreground before any binding.
 */
package com.syvimex.oha_api.API;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import app.bluetooth.control.ResourceIds;

public class PollingService extends Service {
    static final int notificationId = Defaults.defaultNotifyId;
    private LocalBinder binder;
    private Handler handler;
    private int tickCount;
    private int pollInterval = 1000 * 5;

    /**
     * Runs every second from the first bind until onDestroy; stopPolling does not cancel it.
     */
    private Runnable fastPollTask = new Runnable() {
        @Override
        public void run() {
            binder.callback.onTick();
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * Reads pollInterval on each repost, so a new period from setPollInterval applies once the
     * currently pending tick fires.
     */
    private Runnable slowPollTask = new Runnable() {
        @Override
        public void run() {
            binder.callback.onSlowTick();
            handler.postDelayed(this, pollInterval);
        }
    };

    public PollingService() {
        if (Defaults.debugLog) Log.i(Defaults.logTag, "PollingService.constructor");
        binder = new PollingService.LocalBinder();
        handler = new Handler();
    }

    /**
     * removeCallbacks first drops every pending copy of the slow task, so repeated restarts never
     * leave two chains ticking; the next tick comes one full period later.
     */
    private void restartPolling() {
        handler.removeCallbacks(slowPollTask);
        handler.postDelayed(slowPollTask, pollInterval);
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (Defaults.debugLog) Log.i(Defaults.logTag, "oha_api PollingService.onBind");
        handler.postDelayed(fastPollTask, 1000); // first tick after one second
        // Reset to five seconds on each bind, overriding any rate set earlier.
        pollInterval = 5000; // every 5 seconds
        handler.post(slowPollTask); // first slow tick right away
        return binder;
    }

    public class LocalBinder extends Binder {
        /**
         * No-op default, so ticks that fire before setCallback do nothing.
         */
        public com.syvimex.oha_api.API.TickListener callback = new com.syvimex.oha_api.API.TickListener() {
            @Override
            public void onTick() { }

            @Override
            public void onSlowTick() { }
        };

        public LocalBinder() {
            handler = new Handler();
        }

        public void restart() {
            restartPolling();
        }

        public void setPollInterval(float rate) {
            // Rates below 0.95 give a one-second period and all others five seconds; for example,
            // 0.5 maps to 1000 ms and 1.0 to 5000 ms.
            pollInterval = rate < 0.95f ? 1000 : 5 * 1000;
        }

        public void setCallback(com.syvimex.oha_api.API.TickListener cb) {
            callback = cb;
        }

        public void stopPolling() {
            // Only the slow chain stops; restart() resumes it after one period.
            tickCount = 0;
            if (slowPollTask != null) handler.removeCallbacks(slowPollTask);
        }
    }

    private void startForegroundNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String chanId = "com.syvimex.oha_api";
            String channelName = "OHA Background Service";
            // IMPORTANCE_NONE keeps the channel silent; startForeground here uses id 2, not
            // notificationId.
            NotificationChannel chan = new NotificationChannel(chanId, channelName, NotificationManager.IMPORTANCE_NONE);
            chan.setLightColor(Color.BLUE);
            chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(chan);
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, chanId);
            notificationBuilder.setOngoing(true);
            notificationBuilder.setSmallIcon(ResourceIds.notify_icon); // notification icon
            notificationBuilder.setPriority(1);
            notificationBuilder.setCategory(Notification.CATEGORY_SERVICE);
            Notification notification = notificationBuilder.build();
            startForeground(2, notification);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (Defaults.debugLog) Log.i(Defaults.logTag, "oha_api PollingService.onCreate");
        Notification notification = new Notification();
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            notification.priority = Notification.PRIORITY_MIN;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundNotification();
        } else {
            // Below Android O, a bare Notification with minimum priority is shown under
            // notificationId.
            startForeground(notificationId, notification);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (Defaults.debugLog) Log.i(Defaults.logTag, "oha_api PollingService.onDestroy");
        stopForeground(true); // true = remove the notification
        handler.removeCallbacks(fastPollTask);
        handler.removeCallbacks(slowPollTask);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Defaults.debugLog) Log.i(Defaults.logTag, "PollingService.onStartCommand..PollingService flags = " + flags);
        // A null intent arrives when the system restarts the service after killing it, which the
        // default sticky result requests; stopping and returning START_NOT_STICKY keeps it from
        // being restarted again.
        if (intent == null) {
            Log.e(Defaults.logTag, "PollingService.onStartCommand:intent= null");
            stopSelf();
            return START_NOT_STICKY;
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
