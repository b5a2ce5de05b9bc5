/*
 * Checks a remote version config against the installed version code and, on the activity's main
 * thread, offers the user an update through one of three dialogs. Each public check method records
 * the mode and handler, reads the installed versionCode, resets the shared UpdateInfo, then starts
 * a worker thread that loads the config with OhaConfig, fills the UpdateInfo from mode-specific
 * keys and compares versions. checkUpdate is the manual path, with a progress indicator and error
 * alerts. checkUpdateChina and checkUpdateNotice wait ten seconds first, stay silent on failure,
 * and are gated by the stored per-day dates. The dialogs read the shared info and inChina fields,
 * so these are set before a dialog is posted.
 */
package app.update;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import com.oha.happydoit.R;
import com.syvimex.OHA.WebCtrl.OhaConfig;
import com.syvimex.OHA.utility.AppContext;
import com.syvimex.OHA.utility.PopupUtil;
import com.syvimex.OHA.log.AppLog;
import com.syvimex.home.AppConfig;
import com.syvimex.home.Home;
import com.syvimex.oha_api.bluetooth.AppPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ApkUpdater {
    /**
     * Set by each check method; it picks which config keys are read and which URL the Update
     * button opens.
     */
    private boolean inChina = false;
    /**
     * Label copied into UpdateInfo.region; the delayed checks overwrite it with a "_notice" label,
     * which then stays in place for any later check.
     */
    private String region = "China";
    /**
     * Must be a Home activity, because the constructor and every dialog method cast it.
     */
    private Context context = null;
    /**
     * Installed versionCode, read from PackageManager before each worker starts; the remote value
     * must be greater than this to offer an update.
     */
    int appVersionCode = 0;

    /**
     * A null value makes every dialog method return at once; once a dialog method passes that
     * gate, the field is replaced by the activity's mainHandler.
     */
    public Handler handler = null;
    /**
     * Worker of checkUpdate; while it is alive, another manual check is ignored.
     */
    Thread checkThread = null;
    /**
     * Shared by both delayed checks, so starting one replaces the reference to the other, and
     * cancelNoticeCheck interrupts whichever thread is stored.
     */
    Thread noticeThread = null;
    /**
     * Update dialog last created by showUpdateDialog; while it is showing, checkUpdate and
     * showUpdateDialog both return early.
     */
    AlertDialog dialog = null;
    /**
     * Written by a worker thread and read later by dialog button handlers on the main thread.
     */
    UpdateInfo info;
    /**
     * yyyy-MM-dd date string set by the workers; the checkUpdateChina worker saves it as the last
     * check date.
     */
    String today;

    /**
     * Loads the preferences first so that the date and version fields read by the check methods
     * hold their stored values, then asks the Home activity to prepare storage. A context that is
     * not a Home activity throws ClassCastException here.
     */
    public ApkUpdater(Context context) {
        this.context = context;
        AppPreferences.loadPreferences(context);
        String path = Environment.getExternalStorageDirectory() + "/OHA";
        ((Home) context).prepareStorage();
    }

    /**
     * Tells the user that the installed build is current; only the manual checkUpdate worker calls
     * it. It returns silently if the context or handler is null or the activity is finishing, or
     * destroyed on API 17 and later.
     */
    void showAlreadyLatest() {
        if(context == null || handler == null) {
            return;
        }
        Home activity = (Home) context;
        // Activity.isDestroyed exists only from API 17 (JELLY_BEAN_MR1), so older releases check
        // isFinishing alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (activity.isDestroyed() || activity.isFinishing()) {
                return;
            }
        } else {
            if (activity.isFinishing()) {
                return;
            }
        }
        // Any handler passed in is only a non-null gate here; the dialog is always posted to the
        // activity's own mainHandler.
        handler = activity.mainHandler;
        // Posting moves dialog creation onto the main thread, because the caller is a worker
        // thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                String versionDescription = context.getString(R.string.UpdateMsg_AlreadyNewly);
                // This dialog is local and is not stored in the field, so it does not block later
                // checks or update dialogs.
                AlertDialog dialog = new AlertDialog.Builder(context).setCancelable(true)
                        .setTitle(context.getString(R.string.UpdateApp))
                        .setMessage(versionDescription)
                        .setNegativeButton(context.getString(R.string.OK), new DialogInterface.OnClickListener() {
                            // OK does nothing extra; the platform dismisses an AlertDialog after
                            // any button click.
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }).create();
                dialog.show();
            }
        });
    }

    /**
     * Offers the update described by info. It also returns if its previous dialog is still
     * showing, and it stores the new dialog in the field so that checkUpdate can see it.
     */
    void showUpdateDialog() {
        if(context == null || handler ==  null) {
            return;
        }

        if(dialog != null && dialog.isShowing()) {
            return;
        }
        Home activity = (Home) context;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (activity.isDestroyed() || activity.isFinishing()) {
                return;
            }
        } else {
            if (activity.isFinishing()) {
                return;
            }
        }
        handler = activity.mainHandler;
        handler.post(new Runnable() {
            @Override
            public void run() {
                String versionDescription = context.getString(R.string.UpdateMsg);
                // The literal "null" is the no-web-page marker that the China branches store;
                // outside China mode, a config value of "null" also suppresses the extra text.
                if(!inChina && !info.webUrl.equals("null"))
                    versionDescription += "\n\n" + context.getString(R.string.UpdateAppMsg);
                dialog = new AlertDialog.Builder(context).setCancelable(true)
                        .setTitle(context.getString(R.string.UpdateApp))
                        .setMessage(versionDescription)
                        .setNegativeButton(context.getString(R.string.Update), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                String strUpdateURL = "";

                                // China mode always joins downloadUrl and fileName with a slash,
                                // so a path p and a name f give p/f. Otherwise the web page is
                                // opened, unless it is "null", in which case it falls back to the
                                // same joined file URL.
                                if (inChina)
                                    strUpdateURL = info.downloadUrl + "/" + info.fileName;
                                else if (!info.webUrl.equals("null")) {
                                    strUpdateURL = info.webUrl;
                                } else
                                    strUpdateURL = info.downloadUrl + "/" + info.fileName;

                                Uri uri = Uri.parse(strUpdateURL);
                                AppLog.log("Update_apk update url = " + uri.toString());
                                // ACTION_VIEW hands the URI to whichever app can open it;
                                // startActivity throws ActivityNotFoundException if no app can.
                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                context.startActivity(intent);
                            }
                        }).setPositiveButton(context.getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).create();
                dialog.show();
            }
        });
    }

    /**
     * Shows the dialog with three choices: remind later, open the web page, or skip this version.
     * Unlike showUpdateDialog, it neither checks nor stores the dialog field, so it does not block
     * checkUpdate.
     */
    void showRemindDialog() {
        if(context == null || handler ==  null) {
            return;
        }
        Home activity = (Home) context;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (activity.isDestroyed() || activity.isFinishing()) {
                return;
            }
        } else {
            if (activity.isFinishing()) {
                return;
            }
        }
        handler = activity.mainHandler;
        handler.post(new Runnable() {
            @Override
            public void run() {
                AlertDialog dialog = new AlertDialog.Builder(context).setCancelable(true)
                        .setTitle(context.getString(R.string.UpdateApp))
                        .setMessage(context.getString(R.string.UpdateMsg) + "\n\n" +context.getString(R.string.UpdateAppMsg))
                        .setNeutralButton(context.getString(R.string.RemindLater), new DialogInterface.OnClickListener() {
                            // Remind later stores today's date as the do-not-update date, so both
                            // delayed checks return early for the rest of that day.
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                                Date d = new Date();
                                String strTimeDay = df.format(d.getTime());
                                AppPreferences.setDonotUpdateDate(strTimeDay);
                            }
                        })
                        .setNegativeButton(context.getString(R.string.Update), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Opens webUrl directly with no fallback; only checkUpdateNotice
                                // calls this dialog, and only outside China mode, where webUrl
                                // comes from the config.
                                Uri uri;
                                uri = Uri.parse(info.webUrl);
                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                context.startActivity(intent);
                            }
                        })
                        .setPositiveButton(context.getString(R.string.DoNotUpdate), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Skip records the offered version so that checkUpdateNotice stays
                                // silent about it. It also resets the last check date to "null",
                                // so the same-day gate no longer applies.
                                AppPreferences.setDonotUpdateVersionCode(info.versionCode);
                                AppPreferences.setLastCheckUpdateDate("null");
                            }
                        }).create();
                dialog.show();
            }
        });
    }

    /**
     * Manual check. It returns with no feedback when no URL is configured, when an update dialog
     * is showing, or when a check is already running. Otherwise it starts a worker that shows a
     * progress indicator and ends in the already-latest dialog, the update dialog or a network
     * error alert. It throws NameNotFoundException if the app's own package info cannot be read.
     */
    public void checkUpdate(boolean inChina, Handler handler) throws PackageManager.NameNotFoundException {
        if(AppConfig.isDebug) {
            Log.d("update", String.format("Update_apk: start:" + AppConfig.updateDownloadUrl));
        }
        // An empty base URL turns update checks off.
        if (AppConfig.updateDownloadUrl.length() == 0) {
            return;
        }
        if (dialog != null && dialog.isShowing()) {
            if(AppConfig.isDebug) {
                Log.d("update", String.format("Update_apk:tmAlertDialog.isShowing return.."));
            }
            return;
        }
        AppLog.log("doUpdateApkChk cp0");
        // Keeps two workers from writing the same info object at once.
        if (checkThread != null && checkThread.isAlive()) {
            if(AppConfig.isDebug) {
                Log.d("update", String.format("Update_apk:tOnlineCheck.isAlive return.."));
            }
            return;
        }
        AppLog.log("doUpdateApkChk cp1");
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        Date d = new Date();
        String strNowTimeDay = df.format(d.getTime());

        if (AppPreferences.donotUpdateDate.equals(strNowTimeDay)) {
            if(AppConfig.isDebug) {
                Log.d("update", String.format("Update_apk:AppPreferences.mStrDonotUpdateDate.equals(strNowTimeDay)"));
            }
        }
        this.inChina = inChina;
        AppLog.log("doUpdateApkChk cp2");

        // Stored before the worker starts; the error alert and every dialog method read this
        // field.
        this.handler = handler;
        appVersionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        // A fresh UpdateInfo has versionCode 0. If the config fails to load or parse, the user
        // sees the network error.
        info = new UpdateInfo();

        checkThread = new Thread(new Runnable() {
            @Override
            public void run() {
                AppLog.log("doUpdateApkChk cp3");
                if(context == null) {
                    if(AppConfig.isDebug) {
                        Log.d("update", String.format("Update_apk:mcontext = null"));
                    }
                    return;
                }

                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                Date d = new Date();
                today = df.format(d.getTime());

                // The progress indicator is dismissed on every later path: in either catch block,
                // or just before the version comparison.
                PopupUtil.showProgress(context);
                OhaConfig config = new OhaConfig(context, AppConfig.updateDownloadUrl, AppConfig.versionFileName);

                try {
                    AppLog.log("Update_apk:start cp1");
                    info.region = region;
                    config.load();
                    // The mode picks the key set. China mode has no web page, so webUrl gets the
                    // "null" marker and the Update button downloads the file instead.
                    if (ApkUpdater.this.inChina) {
                        info.versionCode = config.getInt("ChinaVersion");
                        info.webUrl = "null";
                        info.downloadUrl = config.getString("ChinaPath");
                        info.mirrorUrl = config.getString("ChinaPath");
                        info.fileName = config.getString("ChinaFileName");
                    } else {
                        info.versionCode = config.getInt("WithoutChinaVersion");
                        info.webUrl = config.getString("WithoutChinaPath");
                        info.downloadUrl = config.getString("WithoutChinaPath");
                        info.mirrorUrl = config.getString("WithoutChinaPath");
                        info.fileName = config.getString("WithoutChinaFileName");
                    }
                    AppLog.log("Update_apk:VersionCode="+info.versionCode);
                    AppLog.log("Update_apk:strWebViewUrl="+info.webUrl);
                } catch (Exception e) {
                    e.printStackTrace();
                    PopupUtil.dismissProgress();
                    AppContext.showAlert(ApkUpdater.this.handler, context,
                            context.getResources().getString(R.string.oha),
                            context.getResources().getString(R.string.NetworkFailMsg),
                            context.getResources().getString(R.string.OK));
                    return;
                }

                try {
                    PopupUtil.dismissProgress();
                    // For example, installed 41 with remote 41 or lower gives the already-latest
                    // dialog, while remote 42 gives the update dialog. The skipped version and the
                    // stored dates are not consulted on this path.
                    if (info.versionCode <= appVersionCode) {
                        if(AppConfig.isDebug) {
                            Log.d("update", String.format("Update_apk:doUpdateApkChk mUpdateApkBlock.nWebVersionCode<=mnAppCurVersionCode"));
                        }
                        showAlreadyLatest();
                        return;
                    }
                    showUpdateDialog();
                    if(AppConfig.isDebug) {
                        Log.i("TENS", "Hello, loadOhaHomeBlock ohactrl end");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    PopupUtil.dismissProgress();
                    AppContext.showAlert(ApkUpdater.this.handler, context,
                            context.getResources().getString(R.string.oha),
                            context.getResources().getString(R.string.NetworkFailMsg),
                            context.getResources().getString(R.string.OK));
                }
            }
        });
        checkThread.start();
    }

    /**
     * Delayed background check that returns at once if today is the do-not-update date or the last
     * check date. It reads the _notice keys and can only show the update dialog, with no progress
     * indicator and no error feedback.
     */
    public void checkUpdateChina(boolean inChina, Handler handler) throws PackageManager.NameNotFoundException {
        if (AppConfig.updateDownloadUrl.length() == 0) {
            return;
        }

        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        Date d = new Date();
        String strNowTimeDay = df.format(d.getTime());

        // Both stored dates use the same yyyy-MM-dd format, so a plain string compare with today's
        // date decides.
        if (AppPreferences.donotUpdateDate.equals(strNowTimeDay)) {
            if(AppConfig.isDebug) {
                Log.d("update", String.format("Update_apk: doUpdateApkNewChina AppPreferences.mStrDonotUpdateDate.equals(strNowTimeDay)"));
            }
            return;
        }
        if(AppPreferences.lastCheckUpdateDate.equals(strNowTimeDay)) {
            if(AppConfig.isDebug) {
                Log.d("update", String.format("Update_apk:mStrLastCheckUpdateDate"));
            }
            return;
        }

        // inChina and handler are shared with the other check methods, so a check started later
        // overwrites them before this worker reads them.
        this.inChina = inChina;
        this.handler = handler;
        appVersionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        info = new UpdateInfo();


        noticeThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Waits ten seconds before contacting the server; an interrupt from
                    // cancelNoticeCheck during the wait ends the check.
                    Thread.sleep(10000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return;
                }

                if(context == null) {
                    if(AppConfig.isDebug) {
                        Log.d("update", String.format("Update_apk:mcontext = null"));
                    }
                    return;
                }

                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                Date d = new Date();
                today = df.format(d.getTime());
                try {
                    if (ApkUpdater.this.inChina) {
                        region = "China_notice";
                    } else {
                        region = "WithoutChina_notice";
                    }

                    OhaConfig config = new OhaConfig(context, AppConfig.updateDownloadUrl, AppConfig.versionFileName);

                    // Failures are only printed. If versionCode was never read it remains at its
                    // initial value, and the comparison below ends the check quietly.
                    try {
                        AppLog.log("Update_apk:start cp1");
                        info.region = region;
                        config.load();
                        if (ApkUpdater.this.inChina) {
                            info.versionCode = config.getInt("ChinaVersion_notice");
                            info.webUrl = "null";
                            info.downloadUrl = config.getString("ChinaPath_notice");
                            info.mirrorUrl = config.getString("ChinaPath_notice");
                            info.fileName = config.getString("ChinaFileName_notice");
                        } else {
                            info.versionCode = config.getInt("WithoutChinaVersion_notice");
                            info.webUrl = config.getString("WithoutChinaPath_notice");
                            info.downloadUrl = config.getString("WithoutChinaPath_notice");
                            info.mirrorUrl = config.getString("WithoutChinaPath_notice");
                            info.fileName = config.getString("WithoutChinaFileName_notice");
                        }
                        AppLog.log("Update_apk:mnAppCurVersionCode="+appVersionCode);
                        AppLog.log("Update_apk:VersionCode="+info.versionCode);
                        AppLog.log("Update_apk:strWebViewUrl="+info.webUrl);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                // No dialog when the remote version is not newer. The last check date is set only
                // when an update is offered, so a check that finds nothing can repeat the same
                // day.
                if (info.versionCode <= appVersionCode) {
                    if (AppConfig.isDebug) {
                        Log.d("update", String.format("Update_apk:doUpdateApkNewChina mUpdateApkBlock.nWebVersionCode<=mnAppCurVersionCode" + info.versionCode + "," + appVersionCode));
                    }
                    return;
                }
                // Stamped before the dialog, so that both delayed checks skip the rest of today.
                AppPreferences.setLastCheckUpdateDate(today);
                showUpdateDialog();
                if(AppConfig.isDebug) {
                    Log.i("TENS", "Hello, loadOhaHomeBlock ohactrl end");
                }
            }
        });
        noticeThread.start();
    }

    /**
     * Delayed check like checkUpdateChina, but it also ignores the version the user chose to skip.
     * Outside China mode it shows the three-choice remind dialog instead of the plain update
     * dialog.
     */
    public void checkUpdateNotice(boolean inChina, Handler handler) throws PackageManager.NameNotFoundException {
        if (AppConfig.updateDownloadUrl.length() == 0) {
            return;
        }
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        Date d = new Date();
        String strNowTimeDay = df.format(d.getTime());

        if (AppPreferences.donotUpdateDate.equals(strNowTimeDay)) {
            if(AppConfig.isDebug) {
                Log.d("update", String.format("Update_apk:AppPreferences.mStrDonotUpdateDate.equals(strNowTimeDay)"));
            }
            return;
        }
        if(AppPreferences.lastCheckUpdateDate.equals(strNowTimeDay)) {
            if(AppConfig.isDebug) {
                Log.d("update", String.format("Update_apk:mStrLastCheckUpdateDate"));
            }
            return;
        }

        this.inChina = inChina;
        this.handler = handler;
        appVersionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        info = new UpdateInfo();


        noticeThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(10000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return;
                }

                if (AppConfig.isDebug) {
                    Log.i("update", String.format("Update_apk:doUpdateApk_NEW start "));
                }

                if(context == null) {
                    if(AppConfig.isDebug) {
                        Log.d("update", String.format("Update_apk:mcontext = null"));
                    }
                    return;
                }

                // region is an instance field, so this label also reaches info in any later
                // checkUpdate call.
                if (ApkUpdater.this.inChina) {
                    region = "China_notice";
                } else {
                    region = "WithoutChina_notice";
                }

                // The config object is built only after the delay, so a cancelled check never
                // creates one.
                OhaConfig config = new OhaConfig(context, AppConfig.updateDownloadUrl, AppConfig.versionFileName);

                try {
                    AppLog.log("Update_apk:start cp1");
                    info.region = region;
                    config.load();
                    if (ApkUpdater.this.inChina) {
                        info.versionCode = config.getInt("ChinaVersion_notice");
                        info.webUrl = "null";
                        info.downloadUrl = config.getString("ChinaPath_notice");
                        info.mirrorUrl = config.getString("ChinaPath_notice");
                        info.fileName = config.getString("ChinaFileName_notice");
                    } else {
                        info.versionCode = config.getInt("WithoutChinaVersion_notice");
                        info.webUrl = config.getString("WithoutChinaPath_notice");
                        info.downloadUrl = config.getString("WithoutChinaPath_notice");
                        info.mirrorUrl = config.getString("WithoutChinaPath_notice");
                        info.fileName = config.getString("WithoutChinaFileName_notice");
                    }
                    AppLog.log("Update_apk:VersionCode="+info.versionCode);
                    AppLog.log("Update_apk:strWebViewUrl="+info.webUrl);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // No dialog and no date stamp when the remote version is not newer or is the one
                // the user skipped, so another check may run later the same day.
                if (info.versionCode <= appVersionCode || info.versionCode == AppPreferences.donotUpdateVersionCode) {
                    return;
                }
                // Records today so that both delayed checks return early for the rest of the day,
                // unless Skip in the remind dialog resets the date.
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                Date d = new Date();
                String strToday = df.format(d.getTime());
                AppPreferences.setLastCheckUpdateDate(strToday);
                // China mode has no web page for the remind dialog's Update button, so it gets the
                // plain update dialog, which downloads the file.
                if(ApkUpdater.this.inChina) {
                    showUpdateDialog();
                }else {
                    showRemindDialog();
                }
                if(AppConfig.isDebug) {
                    Log.i("TENS", "Hello, loadOhaHomeBlock ohactrl end");
                }
            }
        });
        noticeThread.start();
    }

    /**
     * The workers catch the interrupt in their ten-second sleep and return. The reference is
     * cleared only when the thread was still alive.
     */
    public void cancelNoticeCheck() {
        if(noticeThread != null && noticeThread.isAlive()) {
            noticeThread.interrupt();
            noticeThread = null;
        }
    }
}
