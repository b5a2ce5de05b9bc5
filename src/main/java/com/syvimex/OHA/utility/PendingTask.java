package com.syvimex.OHA.utility;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import com.oha.happydoit.R;
import com.syvimex.OHA.log.AppLog;

/**
 * The guide that picks the URL a page burns into its device ("mdialog_BurnUrl_Guide"). update()
 * opens it with the URL the background view shows (the new one) and the one the device has (the
 * old one, or "OHA Platform DM" for the built-in DM page). While the guide is open, every page the
 * user browses to in the background view (handleUrl) becomes the new URL. Picking the other entry
 * shows it in the background view (onUrlChanged, and the guide reports that it is handling the
 * view); OK reports the chosen URL with onFinished(true, url), Cancel with onFinished(false, url).
 * The task keeps running until the burn result comes back (handleEvent) or it is cancelled.
 */
public class PendingTask {

    public interface Listener {
        void onUrlChanged(String url);

        void onHandlingChanged(boolean isHandling);

        void onFinished(boolean silent, String url);
    }

    public String pageKey = null;
    private Context context;
    private int pageId;
    private String oldUrl;
    private String newUrl;
    private String chosenUrl;
    private boolean running = false;
    private boolean handling = false;
    private AlertDialog dialog = null;
    private Handler handler = new Handler(Looper.getMainLooper());
    private Listener listener = new Listener() {
        @Override
        public void onUrlChanged(String url) {}

        @Override
        public void onHandlingChanged(boolean isHandling) {}

        @Override
        public void onFinished(boolean silent, String url) {}
    };

    public PendingTask(Context context, int pageId, String oldUrl, String newUrl) {
        this.context = context;
        this.pageId = pageId;
        this.oldUrl = oldUrl;
        this.newUrl = newUrl;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** Opens the guide, or refreshes its URLs while it is open. It shows after the caller returns. */
    public void update(String newUrl, String pageKey, String oldUrl) {
        AppLog.log("PendingTask.update page=" + pageId + ";newUrl=" + newUrl + ";oldUrl=" + oldUrl);
        this.newUrl = newUrl;
        this.oldUrl = oldUrl;
        this.pageKey = pageKey;
        this.chosenUrl = newUrl;
        running = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                showGuide();
            }
        });
    }

    /** True while the guide waits for the user. */
    public boolean isBusy() {
        return dialog != null && dialog.isShowing();
    }

    public boolean isRunning() {
        return running;
    }

    public void cancel() {
        AppLog.log("PendingTask.cancel page=" + pageId);
        running = false;
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
        setHandling(false);
    }

    /** The background view finished loading url. */
    public void handleUrl(String url) {
        if (!running || handling || !isBusy()) {
            return;
        }
        newUrl = url;
        chosenUrl = url;
        showGuide();
    }

    /** The burn of this page's URL is over; ends the task. Returns false when none was running. */
    public boolean handleEvent(boolean on, String url, String pageKey) {
        AppLog.log("PendingTask.handleEvent on=" + on + ";url=" + url + ";pageKey=" + pageKey);
        if (!running) {
            return false;
        }
        running = false;
        setHandling(false);
        return true;
    }

    private void setHandling(boolean isHandling) {
        if (handling == isHandling) {
            return;
        }
        handling = isHandling;
        listener.onHandlingChanged(isHandling);
    }

    private void showGuide() {
        if (!running) {
            return;
        }
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        final String[] urls = new String[]{newUrl, oldUrl};
        int checked = chosenUrl != null && chosenUrl.equals(oldUrl) ? 1 : 0;
        dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.burn_url_guide)
                .setSingleChoiceItems(urls, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        chosenUrl = urls[which];
                        // The chosen page is shown in the background view while the guide stays.
                        setHandling(true);
                        listener.onUrlChanged(chosenUrl);
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        dialog = null;
                        listener.onFinished(true, chosenUrl);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        dialog = null;
                        String url = chosenUrl;
                        cancel();
                        listener.onFinished(false, url);
                    }
                })
                .setCancelable(false)
                .create();
        dialog.show();
    }
}
