/*
 * Builds Home's device layer on top of its page list. The constructor opens the two databases,
 * creates OhaCtrl, gets the OhaApi and OmassCtrl from it, and registers five listeners on OhaCtrl.
 * The oMass USB listener is added later by setupWebAndUsb. The listeners record device and page
 * ids in fields and pass events to Home, either posted through mainHandler or run on a new thread
 * when the Home call blocks. The oMass Pro part shares lockState with fraHome_Pro: startRun,
 * stopOmass and cancelRun drive the output, a one-second Timer ticks the fragment, and
 * setRunDataToDb keeps one UserBehavior.db row per run.
 */
package com.syvimex.home;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.os.Handler;
import android.os.Looper;

import app.bluetooth.control.NoticeCallback;
import app.bluetooth.control.OhaApi;

import com.syvimex.OHA.OhaCallback;
import com.syvimex.OHA.OhaCtrl;
import com.syvimex.OHA.OhaDownloader;
import com.syvimex.OHA.WebCtrl.OhaConfig;
import com.syvimex.OHA.WebCtrl.PageEventListener;
import com.syvimex.OHA.WebCtrl.ShareHelper;
import com.syvimex.OHA.log.AppLog;
import com.syvimex.oha_api.API.CommandSink;
import com.syvimex.oha_api.API.ItemRecord;
import com.syvimex.oha_api.bluetooth.AppPreferences;
import com.syvimex.oha_api.bluetooth.BluetoothCallback;
import com.syvimex.oha_api.oMass.OmassCtrl;
import com.syvimex.oha_api.oMass.UsbEventListener;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The device side of Home on top of its page list: it owns the page provider (OhaCtrl, which
 * creates the OhaApi device facade), the USB oMass controller and the oMass Pro fragment, listens
 * to all three and turns their events into Home's page calls.
 */
public class HomeManager extends PageManager {

    /**
     * JS command for the device pages: (force, model name, command, arguments).
     */
    public interface WebCommandListener {
        /**
         * runJavaCommand calls this with false for ena, currentModelName as url, the command as
         * tabName and its arguments as headers, so the parameter names do not describe what
         * arrives.
         */
        void runJavaCmd5(boolean ena, String url, String tabName, String[] headers);
    }

    public static class BatteryInfo {
        public boolean available = false;
    }

    public static class State {
        public boolean flag = false;
    }

    public static class DevState {
        public int pageIndex = -1;
        public boolean isHandling = false;
    }

    /**
     * The same object as fraHome_Pro.runState, so a run started on the Pro screen is seen here.
     */
    public static fraHome_Pro.RunState lockState = fraHome_Pro.runState;
    public static BatteryInfo batteryInfo = new BatteryInfo();
    /**
     * Set from pageProvider.getUuid when a device plugs in, and cleared to "" only when the
     * current device plugs out.
     */
    public static String deviceUuid = "";
    /**
     * "N/A" until the oMass device reports ready, then its firmware version text. It returns to
     * "N/A" when that device goes away, and each new run row stores it.
     */
    public static String omassStatus = "N/A";
    /**
     * The last frequency sent to the oMass (sendFrequency) or loaded by prepareOmassData. It is
     * static, so it is shared by every HomeManager.
     */
    public static int omassFieldK = 0;
    /**
     * The last strength sent (sendStrength) or loaded by prepareOmassData, shared in the same way
     * as omassFieldK.
     */
    public static int omassFieldL = 0;

    public OmassCtrl omassCtrl;
    public OhaApi ohaApi;
    /**
     * Null until initFragment runs, which is why each fragment call in this class checks it first.
     */
    public fraHome_Pro homeFragment = null;
    public State state = new State();
    public DevState devState = new DevState();

    /**
     * -1 means no current device. onDetail sets it, and plug-out of that device or closeDevice
     * clears it. logEvent records against it.
     */
    public int currentDeviceId = -1;
    public int plugInDevId = -1;
    public int activeDeviceIndex = -1;
    public int deviceIndex = -1;
    public int selectedDevice = -1;
    /**
     * A page id, not a list position. onSetting and onFlag set it, and lock-state and sub-device
     * calls target this page.
     */
    public int currentOhaIndex = -1;
    public int currentPageId = -1;
    public int mnCurrentPageIndex = -1;
    public int availdevCount = 0;
    public int settingKey = -1;
    public int webOptions = -1;

    public String currentModelName = "";
    public String currentSoftUrl = "";
    public String currentTitle = "";
    public String currentSubtitle = "";
    public String pluginUrl = "";
    public String pluginDevName = "";
    public String pluginConfigUrl = "";
    public String pluginSoftwareUrl = "";
    public String deviceName = "";
    public String deviceTitle = "";
    public String deviceUrl = "";
    public String lastDeviceTag = "";
    public String appUrl = "";
    public String userAccount = "";
    public String userToken = "";
    public String subDevInfo = "";

    public boolean hasPlugInNoLoadPage = false;
    public boolean needsReload = false;
    public boolean pendingRefresh = false;
    public boolean mbAutoBrightness = false;
    public boolean isUhomassSource = false;
    public PageInfo rootHome = null;

    boolean dataReady = false;
    boolean loading = false;
    /**
     * Seconds set by notifyDisplayChange.
     */
    int refreshPeriod = 10;
    /**
     * Device id that every oMass command and run record uses; -1 means no oMass. It is set on
     * plug-in of a model containing "oMass", or when the USB device reports ready.
     */
    int omassDeviceId = -1;
    /**
     * 0 means no run start is known. setRunDataToDb then takes the current time.
     */
    long runStartTime = 0;
    /**
     * -1 means the current run has no database row yet, so the next setRunDataToDb inserts one.
     */
    long runRowId = -1;
    /**
     * Kept so that row updates write the same start date that the insert used.
     */
    String runStartDate = "";
    Timer runTimer = null;
    WebCommandListener webCommandListener = null;
    /**
     * Keeps setupWebAndUsb from adding usbListener to omassCtrl more than once.
     */
    boolean usbListening = false;
    Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Order matters: ohaApi and omassCtrl come from pageProvider, and setupOhaListeners registers
     * on it, so OhaCtrl must be created first. urlIndex opened here is closed again in shutdown.
     */
    public HomeManager(Home home) {
        context = home;
        homeActivity = home;
        storage = new OhaDownloader(home);
        downloader = new PageUpdateDb(home).open();
        urlIndex = new UserBehaviorDb(home).open();
        webCtrl = new ShareHelper(home);
        pageDir = home.getFilesDir().getPath();
        pageProvider = new OhaCtrl(home);
        ohaApi = pageProvider.getOhaApi();
        omassCtrl = ohaApi.getOmassCtrl();
        setupOhaListeners();
    }

    public void setDataReady(boolean ready) {
        dataReady = ready;
    }

    public void setWebCommandListener(WebCommandListener listener) {
        webCommandListener = listener;
    }

    /**
     * Creates the oMass Pro fragment for Home; its layout callback shows a run that is already
     * going when the view comes back.
     */
    public void initFragment(Home home) {
        // Each call replaces any earlier fragment with a new one.
        homeFragment = fraHome_Pro.newInstance(home);
        homeFragment.setPositionListener(new fraHome_Pro.PositionListener() {
            @Override
            public void onLayoutApplied(boolean showRunningState) {
                // The running view is shown either when a run is still going in the shared
                // lockState or when the fragment asks for it.
                if (lockState.running || showRunningState)
                    homeFragment.showRunningState(true);
            }
        });
    }

    public void resetFragment() {
        if (homeFragment != null)
            homeFragment.resetView(true);
    }

    // ------------------------------------------------------------------ listeners

    private CommandSink plugListener = new CommandSink() {
        @Override
        public void onCode(final int devId) {
            // plug-out
            logEvent("F_EVEN", "HomeManager.onDevPlugOut(" + devId + ")", true);
            // Unplugging the oMass stops a running output without writing a run row (record is
            // false).
            if (devId == omassDeviceId) {
                if (lockState.running)
                    stopOmass(false);
                omassDeviceId = -1;
            }
            // Another device going out leaves the current device's fields untouched.
            if (devId == currentDeviceId) {
                currentDeviceId = -1;
                plugInDevId = -1;
                lastDeviceTag = "";
                deviceUuid = "";
            }
            // the device going out is still listed
            availdevCount = ohaApi != null ? ohaApi.getDeviceCount() - 1 : 0;
            // sIsFirstLaunch: a device is plugged in
            sIsFirstLaunch = availdevCount > 0;
            // A plug-out reaches Home with an empty model and tab index -1.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    homeActivity.onDevPluginChanged(false, "" + devId, "", -1);
                }
            });
        }

        @Override
        public void onText(int devId, String text) {
            // Certification errors are only logged.
            logEvent("F_EVEN", "HomeManager.onDevCertificationError(" + devId + ")" + text, true);
        }

        @Override
        public void onFlag(final int devIndex, final boolean locked) {
            // lock state of a device
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The lock state is applied to currentOhaIndex as read when the post runs.
                        // The final false marks it as a device event, while onPageState passes
                        // true. Exceptions are printed so they do not escape the posted runnable.
                        homeActivity.setLockState(currentOhaIndex, locked, devIndex, false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        @Override
        public void onDetail(final int devId, final String model, String version, final String softUrl) {
            // plug-in: remembers the device, then Home switches to its page or loads it
            currentDeviceId = devId;
            plugInDevId = devId;
            activeDeviceIndex = devId;
            deviceIndex = devId;
            currentModelName = model;
            modelName = model;
            currentSoftUrl = softUrl;
            pluginUrl = softUrl;
            appUrl = softUrl;
            lastDeviceTag = model;
            deviceName = model;
            deviceUuid = pageProvider.getUuid(devId);
            // an oMass (over Bluetooth too) is the Pro screen's device
            if (model.indexOf("oMass") != -1)
                omassDeviceId = devId;
            availdevCount = ohaApi != null ? ohaApi.getDeviceCount() : 0;
            // The third argument is true only for model names that start with "&".
            updatePluginInfo(model, OhaConfig.getConfigHtmlUrl(softUrl, model, model.startsWith("&")), softUrl);
            // the device's page is still to be loaded; Home's plug-in switch loads it while the
            // screen is on (else a later switch does)
            sIsFirstLaunch = true;
            hasPlugInNoLoadPage = true;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // findTabIndex runs on the main thread at post time and gives -1 when no
                    // listed page has both this model and this URL. The background service starts
                    // after the switch.
                    homeActivity.onDevPluginChanged(true, "" + devId, model, findTabIndex(model, softUrl));
                    homeActivity.startBackgroundService(false);
                }
            });
        }

        @Override
        public void onRequest(final String model, String version, final String configUrl, String devId, String p2, String p3) throws Exception {
            // sub-device plug-in: its page is loaded into the current device page
            recordSubDevInfo(model + ";" + configUrl);
            final String subDevId = devId;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // currentOhaIndex is read when the thread runs, not when the event
                        // arrived. Exceptions are printed and the thread ends.
                        homeActivity.runSubDevUrl(configUrl, model, subDevId, model, configUrl, configUrl, currentOhaIndex);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }

        @Override
        public void onSend(final String model, String version, final String configUrl) throws Exception {
            // sub-device plug-out: the current device page drops the sub-device's page
            recordSubDevInfo("");
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        homeActivity.loadSubDevPage(model, "", configUrl, currentOhaIndex);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    };

    private OhaCallback loadListener = new OhaCallback() {
        @Override
        public void onStart() {
            // Titles are refreshed when OhaCtrl starts loading.
            refreshTitles();
        }

        @Override
        public void onStatus(final int pageIdx, final boolean isNewPage, boolean isVersionChanged) {
            // Clearing loading ends isBusy for the plug-in load, unless pages are still being
            // updated (sIsUpdating).
            loading = false;
            // page updated; updateOldPage waits for the page's first load, so not on the main thread
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // pageIdx is OhaCtrl's list position and is turned into a page id before Home
                    // sees it.
                    homeActivity.updateOldPage(pageProvider.getPageId(pageIdx), false, true);
                }
            }).start();
        }

        @Override
        public void onFailure(final String url, final boolean ok, final Exception e) {
            // A failed load also ends the busy state. Home gets the error on the main thread.
            loading = false;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    homeActivity.onPageLoadError(url, ok, e);
                }
            });
        }

        @Override
        public ItemRecord createApiHandle(String model, String configUrl, String softUrl) {
            // the pending update that onConfigure stored for this page, or null
            int row = downloader.getItemIndex(model, configUrl, softUrl);
            // With row -1 the loop never runs, so the method returns null. Otherwise every row is
            // scanned until its item_index equals row.
            android.database.Cursor c = downloader.queryAll();
            try {
                while (row != -1 && c.moveToNext()) {
                    if (c.getInt(c.getColumnIndex("item_index")) != row) continue;
                    // Each ItemRecord field takes the column named on its own line, not the column
                    // with the same name (title takes _newVer, for example). Changing this mapping
                    // changes what the receiver reads.
                    ItemRecord update = new ItemRecord();
                    update.checksum = c.getString(c.getColumnIndex("_modelName"));
                    update.version = c.getString(c.getColumnIndex("_pageName"));
                    update.path = c.getString(c.getColumnIndex("_configUrl"));
                    update.url = c.getString(c.getColumnIndex("_softUrl"));
                    update.title = c.getString(c.getColumnIndex("_newVer"));
                    update.note = c.getString(c.getColumnIndex("_title"));
                    update.extra = c.getString(c.getColumnIndex("_subTitle"));
                    return update;
                }
            } finally {
                // The cursor is closed on every path, including the early return from inside the
                // loop.
                c.close();
            }
            return null;
        }

        @Override
        public void onConfigure(String model, String pageName, String softUrl, String configUrl, String title, String newVer, String note, String extra) {
            // a newer page version was downloaded: keep it as a pending update (title: the
            // page's current version)
            try {
                // configUrl is passed before softUrl here. An insert failure is printed, so the
                // page is still updated on the next line.
                downloader.insertPageUpdate(model, pageName, configUrl, softUrl, title, newVer, note, extra);
            } catch (Exception e) {
                e.printStackTrace();
            }
            updatePageByUrl(model, softUrl, configUrl);
        }

        @Override
        public void onSetting(int pageIdx, boolean loadOnly) {
            // existing page loaded; OhaCtrl hands its list position, Home works with page ids
            loading = false;
            // One page id is written into three fields that other code reads as "the current
            // page".
            final int pageId = pageProvider.getPageId(pageIdx);
            ohaPageId = pageId;
            selectedOhaIndex = pageId;
            currentOhaIndex = pageId;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Loaded on a new thread, with exceptions printed.
                        homeActivity.loadPage(pageId, false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }

        @Override
        public void onTask(String model, String configUrl, String softUrl) {
            // Removes the pending update that onConfigure stored under the same three keys.
            downloader.deleteByKey(model, configUrl, softUrl);
        }

        @Override
        public void onFlag(int pageIdx, boolean isVersionChanged) {
            // new page added (at list position pageIdx)
            loading = false;
            // The new page's attributes are copied into the inherited fields, so later calls see
            // the added page as current.
            int pageId = pageProvider.getPageId(pageIdx);
            ohaPageId = pageId;
            currentOhaIndex = pageId;
            modelName = pageProvider.getModelName(pageId);
            pageName = pageProvider.getPageName(pageId);
            title = pageProvider.getTitle(pageId);
            subtitle = pageProvider.getSubtitle(pageId);
            softwareUrl = pageProvider.getSoftwareUrl(pageId);
            configUrl = pageProvider.getConfigUrl(pageId);
            icon = pageProvider.getIconDrawable(pageId);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // resetPageIds runs on the main thread.
                    homeActivity.resetPageIds();
                }
            });
            // on OhaCtrl's loader thread: addNewWebPage waits for the work it posts to the main thread
            homeActivity.refreshTabBar();
        }
    };

    private PageEventListener webListener = new PageEventListener() {
        @Override
        public void onPageState(int page, boolean show, int status) {
            // output started or stopped from a page: the other pages of that model are locked
            try {
                // The list position is turned into a page id, and the final true marks a page
                // event.
                homeActivity.setLockState(pageProvider.getPageId(page), show, status, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onPageProgress(int page, int progress) {
        }

        @Override
        public void onPageError(int page, String error, String[] errors) throws Exception {
            // Exceptions from Home propagate to OhaCtrl, because this method declares throws
            // Exception.
            homeActivity.runJavaCmd3(page, error, errors);
        }

        @Override
        public void onPageResources(String message, String[] resources) {
            // Dropped when no web command listener is set.
            runJavaCommand(message, resources);
        }
    };

    private NoticeCallback appListener = new NoticeCallback() {
        @Override
        public void onNotice(int type, String[] args) {
            // Only logged.
            logEvent("A_EVEN", "HomeManager.onNotice(" + type + ")", true);
        }
    };

    private BluetoothCallback bleListener = new BluetoothCallback() {
        @Override
        public void onStateChanged(boolean enabled) {
            // the device list's float-button box was saved: Home's Bluetooth button follows it
            homeActivity.refreshBlueButton();
        }

        @Override
        public void onDeviceFound(BluetoothDevice device) {
        }
    };

    private UsbEventListener usbListener = new UsbEventListener() {
        @Override
        public void onDataReceived(UsbDevice device, UsbInterface usbInterface, UsbEndpoint endpoint, byte[] data) {
        }

        @Override
        public void onPermissionResult(boolean granted) {
            // the USB host API lists a device
            if (granted)
                onDeviceAttached(null);
        }

        @Override
        public void onDeviceAttached(UsbDevice device) {
            // a device came through the USB host API, so the phone supports it: Home saves the OTG
            // state (and reports the phone once), then oMass looks for the device again
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The order is: Home records OTG support, then returns to the foreground, then
                    // oMass is re-enabled.
                    homeActivity.setUsbHostApiSupported(true);
                    homeActivity.resumeForeground();
                    omassCtrl.setOmassEnabled(true);
                }
            });
        }

        @Override
        public void onDeviceDetached(UsbDevice device, String message) {
        }

        @Override
        public void onStatusChanged(int status) {
            // the oMass device went away
            if (status == omassDeviceId) {
                // Status values other than the current oMass id are ignored. For a match the
                // output stops without a run row, and the fragment is told on the main thread.
                omassDeviceId = -1;
                omassStatus = "N/A";
                if (lockState.running)
                    stopOmass(false);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (homeFragment != null)
                            homeFragment.onDeviceDisabled(true);
                    }
                });
            }
        }

        @Override
        public void onDeviceReady(UsbDevice device, String message) {
            // A USB-ready device becomes the oMass target even when no plug-in event named it.
            // setRegStatus(1) is posted to the main thread.
            omassDeviceId = device.getDeviceId();
            omassStatus = omassCtrl.getFirmwareVersionText();
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (homeFragment != null)
                        homeFragment.setRegStatus(1);
                }
            });
        }
    };

    public void setupOhaListeners() {
        // Five listeners go on OhaCtrl here. The USB listener goes on omassCtrl in setupWebAndUsb.
        pageProvider.setOhaPlugListener(plugListener);
        pageProvider.setOhaLoadIntf(loadListener);
        pageProvider.setOhaWebViewInterface(webListener);
        pageProvider.setOhaAppIntf(appListener);
        pageProvider.SetOhaBleInterface(bleListener);
    }

    public void setupWebAndUsb() {
        // The listener is added only once, but the connection is reset and oMass re-enabled on
        // every call.
        if (!usbListening) {
            omassCtrl.addListener(usbListener);
            usbListening = true;
        }
        omassCtrl.resetConnection();
        omassCtrl.setOmassEnabled(true);
    }

    void runJavaCommand(String cmd, String[] args) {
        // The command is silently dropped when no listener is set.
        if (webCommandListener != null)
            webCommandListener.runJavaCmd5(false, currentModelName, cmd, args);
    }

    // ------------------------------------------------------------------ device queries

    public boolean hasDevice() {
        return pageProvider.bIsHaveDevice();
    }

    /**
     * True from a plug-in page load until its result arrives, or while pages are updated.
     */
    public boolean isBusy() {
        return loading || sIsUpdating;
    }

    public boolean hasPage() {
        return allPages.size() > 0;
    }

    public boolean hasScanResult() {
        return ohaApi != null && ohaApi.getDeviceCount() > 0;
    }

    /**
     * True while a device is connected or the oMass output runs; with stop set, a running output
     * is stopped.
     */
    public boolean checkRunningDevice(boolean stop) {
        // running is read before stopping, so with stop set the method still returns true for an
        // output it just stopped. stopOmass(true) writes that run's row.
        boolean running = lockState.running || omassCtrl.isRunning();
        if (stop && running)
            stopOmass(true);
        return running || hasDevice();
    }

    public String getUuid(int devId) {
        return pageProvider.getUuid(devId);
    }

    public String getFwVersion(int devId) {
        return pageProvider.getFwVersion(devId);
    }

    public String getSerialId(int devId) {
        return pageProvider.getSerialId(devId);
    }

    public String getDeviceName(int devId) {
        // "" for any device other than the current one.
        return devId == currentDeviceId ? currentModelName : "";
    }

    public String getDeviceVersion(int devId) {
        return pageProvider.getFwVersion(devId);
    }

    public String getDeviceKey(int devId) {
        // The device key is the device's UUID.
        return pageProvider.getUuid(devId);
    }

    public String getUserKey(int devId) {
        // devId is not used. Every device gets the same userToken.
        return userToken;
    }

    public boolean getPollingHdlc(int devId) {
        return ohaApi != null && ohaApi.isPollingEnabled();
    }

    public boolean getPollingS232(int devId) {
        // Like getPollingHdlc, but false for Bluetooth devices.
        return ohaApi != null && ohaApi.isPollingEnabled() && !ohaApi.isBluetoothDevice(devId);
    }

    /**
     * A page URL command (oha://…) for a device page; errors give "".
     */
    public String runWebCommand(int devId, int pageId, String cmd) {
        try {
            return pageProvider.runUrlCmd(devId, pageId, cmd);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public void sendStopCommand(String id, String text) {
        // Each argument gets an "S" prefix: id "3" and text "done" are sent as ["S3", "Sdone"].
        runJavaCommand("OHA_Stop", new String[]{"S" + id, "S" + text});
    }

    public void startBtScan(boolean start) {
        pageProvider.startBtScan(start);
    }

    public void logEvent(String tag, String msg, boolean check) {
        // Recorded against currentDeviceId, which is -1 when no device is plugged.
        pageProvider.RecordDevInfo(currentDeviceId, tag, msg, check);
    }

    public void logEventEx(String tag, String msg, boolean check, boolean record) {
        pageProvider.RecordDevInfo(currentDeviceId, tag, msg, check, record);
    }

    public void recordSubDevInfo(String info) {
        subDevInfo = info;
        logEvent("A_EVEN", "SubDev:" + info, true);
    }

    public boolean isSubDevActive(int ohaId, String model, String softUrl) {
        // True only while sub-device info is recorded, ohaId is the current page and model is the
        // current model.
        return subDevInfo.length() > 0 && ohaId == currentOhaIndex && model.equals(currentModelName);
    }

    public void closeDevice(boolean stop) {
        // Unlike plug-out, this keeps deviceUuid and omassDeviceId.
        if (stop)
            stopOmass(false);
        currentDeviceId = -1;
        plugInDevId = -1;
        lastDeviceTag = "";
    }

    public void notifyDisplayChange(int mode, int period) {
        refreshPeriod = period;
        if (ohaApi != null)
            ohaApi.pollIfEnabled(mode == 0);
    }

    public void prepareOmassData() {
        omassStatus = omassCtrl.getFirmwareVersionText();
        omassFieldK = SettingsStore.frequency;
        omassFieldL = SettingsStore.intensity;
    }

    public void showBrightnessDialog(boolean plugIn, float offset, boolean auto) {
        // Auto brightness is set only for a plug-in with auto on and a callback handler present.
        // The dialog shows in every case.
        if (plugIn && auto && homeActivity.callbackHandler != null)
            homeActivity.callbackHandler.setAutoBrightness();
        com.syvimex.oha_api.API.SettingsDialog.show2(homeActivity);
    }

    public void onPause() {
        // The paused flag lives in lockState, so fraHome_Pro sees it too.
        lockState.paused = true;
        pageProvider.onPause();
    }

    public void onResume() {
        lockState.paused = false;
        pageProvider.onResume();
        omassCtrl.onResume();
    }

    public void startPluginService() {
        context.startService(new Intent(context, ProViewPluginService.class));
    }

    /**
     * Stops the output and the Pro screen timer when a run ends; the page list stays open.
     */
    @Override
    public void release() {
        // This override does not call PageManager.release and leaves lockState.running unchanged.
        // Stopping a run clears it through setRunning(false) or stopOmass.
        stopTimer();
        if (omassCtrl.isRunning())
            omassCtrl.stopOutput(omassDeviceId, true);
    }

    public void shutdown() {
        // Teardown order: stop the output without a row, destroy OhaCtrl, release USB, close
        // UserBehavior.db, then PageManager's own release.
        stopOmass(false);
        pageProvider.onDestroy();
        omassCtrl.releaseConnection();
        urlIndex.close();
        super.release();
    }

    // ------------------------------------------------------------------ pages

    public boolean isCacheMode() {
        return pageProvider.globalCacheExists();
    }

    public boolean isOmassMode() {
        // modelName is the inherited field last set by onDetail or onFlag.
        return modelName.indexOf("oMass") != -1;
    }

    public String getModelName(int ohaId) {
        return pageProvider.getModelName(ohaId);
    }

    public String getSoftwareUrl(int ohaId) {
        return pageProvider.getSoftwareUrl(ohaId);
    }

    public String getConfigUrl(int ohaId) {
        return pageProvider.getConfigUrl(ohaId);
    }

    public String getPageName(int ohaId) {
        return pageProvider.getPageName(ohaId);
    }

    public String getLoadUrl(int ohaId) {
        String url = pageProvider.getLongUrl(ohaId);
        // OhaCtrl saves a missing long URL as "null"
        return url == null || url.length() == 0 || url.equals("null") ? pageProvider.getSoftwareUrl(ohaId) : url;
    }

    public String getApiUiUrl(int ohaId) {
        return pageProvider.getUiConfigUrl(ohaId);
    }

    public String getSavedUrl(int ohaId) {
        return AppPreferences.getDevLastUrl(ohaId);
    }

    public void loadPageByApp() {
        // -1 means no page has been loaded yet, so nothing happens.
        if (ohaPageId != -1)
            pageProvider.LoadPageByApp(ohaPageId);
    }

    public void loadPageByPlugIn(String model, String configUrl, String softUrl) {
        updatePluginInfo(model, configUrl, softUrl);
        // loading is set before the call, so a result reported during the call clears it rather
        // than being overwritten afterwards.
        loading = true;
        pageProvider.loadPageByPlugIn(model, configUrl, softUrl);
    }

    public void updatePluginInfo(String model, String configUrl, String softUrl) {
        pluginDevName = model;
        pluginConfigUrl = configUrl;
        pluginSoftwareUrl = softUrl;
    }

    public void selectPage(int ohaId) {
        // Both fields always hold the same id.
        selectedOhaIndex = ohaId;
        selectedPageId = ohaId;
    }

    public void openPage(int pos) {
        // Positions outside the list are ignored.
        if (pos >= 0 && pos < allPages.size())
            pageProvider.LoadPageByApp(allPages.get(pos).ohaPageIndex);
    }

    /**
     * The tab of list item pos, or -1 when there is none or it is the current one. A listed page
     * without a tab gets one first: the oMass page the one after the fixed tabs, a device page
     * one after the others; the list is rebuilt and the pager with it.
     */
    public int selectListItem(int pos, boolean isLocalUrl, int currentPage) {
        if (pos < 0 || pos >= allPages.size())
            return -1;
        PageInfo info = allPages.get(pos);
        selectPage(info.ohaPageIndex);
        // ohaListIndex -1 means the page has no tab yet. pageType 0 is the oMass Pro page.
        if (info.ohaListIndex == -1) {
            if (info.pageType == 0) {
                if (homeFragment == null)
                    initFragment(homeActivity);
                AppPreferences.setTabOmassProIndex(AppConfig.mapIndexOffsetA);
            } else {
                // fragments.size() places the new tab after all existing ones, e.g. after four
                // tabs it gets index 4.
                AppPreferences.savePageIndexWithSub(info.modelName, info.strSoftwareUrl, info.ohaPageIndex, homeActivity.fragments.size());
            }
            reloadPages();
            homeActivity.resetFragments();
            // the new adapter reports page changes before the switch to the new tab
            homeActivity._setPageListent();
            // reloadPages rebuilt allPages, so the entry is fetched again to read its new tab
            // index.
            info = allPages.get(pos);
        }
        if (info.ohaListIndex == currentPage)
            return -1;
        return info.ohaListIndex;
    }

    public int findOhaId(String name, String index, String deviceType) {
        // Returns the first page whose model name equals name, or -1 when none does.
        for (PageInfo info : allPages) {
            if (info.modelName.equals(name))
                return info.ohaPageIndex;
        }
        return -1;
    }

    int findTabIndex(String model, String softUrl) {
        for (PageInfo info : allPages) {
            // -1 also when the matching page has no tab.
            if (info.modelName.equals(model) && info.strSoftwareUrl.equals(softUrl))
                return info.ohaListIndex;
        }
        return -1;
    }

    /**
     * The update button of list item pos: OhaCtrl opens the page, which takes its pending update.
     */
    public void movePage(int pos) {
        openPage(pos);
    }

    public void updateTitle(int ohaId, String pageTitle) {
        // Pages not in the list are ignored, both in memory and in preferences.
        PageInfo info = getPageInfoByOhaId(ohaId);
        if (info != null) {
            info.title = pageTitle;
            AppPreferences.savePageTitle(info.modelName, ohaId, pageTitle);
        }
    }

    public void setTitleAndSubtitle(int ohaId, String pageTitle, String pageSubtitle) {
        PageInfo info = getPageInfoByOhaId(ohaId);
        if (info != null) {
            info.title = pageTitle;
            info.subtitle = pageSubtitle;
            AppPreferences.savePageTitle(info.modelName, ohaId, pageTitle);
            AppPreferences.savePageSubTitle(info.modelName, ohaId, pageSubtitle);
        }
    }

    public void updateDisplay() {
        listener.onDataChanged();
    }

    public void notifyDeviceUpdate(int ohaId, String pageSubtitle) {
        PageInfo info = getPageInfoByOhaId(ohaId);
        if (info != null) {
            info.subtitle = pageSubtitle;
            // The list is redrawn only when the page was found.
            listener.onDataChanged();
        }
    }

    public void onItemUpdateAsync(final String model, final String softUrl, final String configUrl) {
        // Runs on a new thread so the caller does not wait for the update.
        new Thread(new Runnable() {
            @Override
            public void run() {
                updatePageByUrl(model, softUrl, configUrl);
            }
        }).start();
    }

    public void onDataLoad() {
        reloadPages();
        listener.onDataChanged();
    }

    /**
     * Points the page at oldUrl to newUrl and returns its list position (or pageIndex when no
     * page has that URL).
     */
    public int updatePage(String oldUrl, String newUrl, String model, String pageData, int pageIndex, String cfgUrl, boolean keep) {
        // oldUrl is looked up as a software URL. The new URL is saved as the page's last URL
        // before the page is updated, and the list position is then found by the new URL.
        int ohaId = pageProvider.getPageIdxBySoftUrl(oldUrl);
        if (ohaId == -1)
            return pageIndex;
        AppPreferences.setDevLastUrl(ohaId, newUrl);
        updatePageByUrl(model, newUrl, cfgUrl);
        int pos = findPageIndex(model, newUrl, cfgUrl);
        return pos == -1 ? pageIndex : pos;
    }

    public boolean deleteUpdateData(String model, String configUrl, String softUrl) {
        return downloader.deleteByKey(model, configUrl, softUrl);
    }

    public void downloadIconNew(int ohaId, String url, boolean useNewDir) {
        try {
            pageProvider.DownloadIconNew(ohaId, url, useNewDir);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void refresh() {
        refreshTitles();
    }

    public void reloadPage(String model, String configUrl, String softUrl) {
        // Goes through loadPageByPlugIn, so the busy state starts again.
        loadPageByPlugIn(model, configUrl, softUrl);
    }

    public void refreshPages() {
        reloadPages();
    }

    // ------------------------------------------------------------------ oMass Pro run

    public void setRunning(boolean running) {
        lockState.running = running;
        // false also stops the timer, but true does not start one.
        if (!running)
            stopTimer();
    }

    public void changeFrequency(int level, boolean force) {
        // The level is stored, shown on the fragment when it exists, and sent. force is not used.
        SettingsStore.setFrequency(level);
        if (homeFragment != null)
            homeFragment.setFrequency(level);
        sendFrequency(level);
    }

    public void changeStrength(int level, boolean force) {
        SettingsStore.setIntensity(level);
        if (homeFragment != null)
            homeFragment.setStrength(level);
        sendStrength(level);
    }

    public void changePulseWidth(int width) {
        SettingsStore.setPulseWidth(width);
        sendWidth();
    }

    public void sendFrequency(int level) {
        omassFieldK = level;
        // The last argument tells OmassCtrl whether a run is going.
        omassCtrl.setFrequency(omassDeviceId, level, lockState.running);
    }

    public void sendStrength(int level) {
        omassFieldL = level;
        omassCtrl.setStrength(omassDeviceId, level, lockState.running);
    }

    public void sendWidth() {
        // & 0xff keeps the low 8 bits, so a pulseWidth of 300 goes out as 44, and a negative byte
        // such as -56 goes out as 200.
        omassCtrl.setPulseWidth(omassDeviceId, fraHome_Pro.pulseWidth & 0xff, lockState.running);
    }

    /**
     * The power button: starts a run with the stored levels and timer, or stops the one going.
     */
    public void startRun() {
        // The same button toggles: when a run is going it is stopped and its row is written.
        if (lockState.running) {
            stopOmass(true);
            return;
        }
        // Timer in seconds: 1 h 30 min 15 s gives (60 + 30) * 60 + 15 = 5415.
        int seconds = (SettingsStore.hour * 60 + SettingsStore.min) * 60 + SettingsStore.sec;
        omassCtrl.startOutput(omassDeviceId, SettingsStore.intensity, SettingsStore.frequency,
                fraHome_Pro.pulseWidth & 0xff, false, seconds, true);
        // A new start time and runRowId -1 make the next setRunDataToDb insert a fresh row.
        runStartTime = System.currentTimeMillis();
        runRowId = -1;
        if (homeFragment != null)
            homeFragment.startRun(true);
        // running is set only after the output starts, and the timer starts after it.
        lockState.running = true;
        startTimer();
        pageProvider.RecordDevInfo(omassDeviceId, "A_EVEN", "HomeManager.startRun(" + SettingsStore.intensity + ","
                + SettingsStore.frequency + "," + (fraHome_Pro.pulseWidth & 0xff) + "," + seconds + ")", true);
    }

    /**
     * Long press on the power button: stops without keeping the run.
     */
    public void cancelRun() {
        stopTimer();
        omassCtrl.stopOutput(omassDeviceId, true);
        lockState.running = false;
        // The row is marked "cancel" only when this run already has one.
        if (runRowId != -1)
            urlIndex.updateDescription(runRowId, "cancel");
        runRowId = -1;
        if (homeFragment != null)
            homeFragment.resetTimer();
    }

    public void stopOmass(boolean record) {
        stopTimer();
        omassCtrl.stopOutput(omassDeviceId, true);
        // Both checks read lockState.running before it is cleared two lines below. A row is
        // written only for a run that was really going and only when record is set.
        if (lockState.running)
            pageProvider.RecordDevInfo(omassDeviceId, "A_EVEN", "HomeManager.stopOmass(" + record + ")", true);
        if (record && lockState.running)
            setRunDataToDb(true);
        lockState.running = false;
        // getActivity is non-null only while the fragment is attached.
        if (homeFragment != null && homeFragment.getActivity() != null)
            homeFragment.stopRun(false);
    }

    void startTimer() {
        // Any earlier timer is cancelled first, so only one ticks at a time.
        stopTimer();
        runTimer = new Timer();
        runTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // This runs on the Timer's own thread, not the main thread. The first tick comes 1
                // s after start, then one every second.
                if (homeFragment != null && lockState.running)
                    homeFragment.tick();
            }
        }, 1000, 1000);
    }

    void stopTimer() {
        if (runTimer != null) {
            runTimer.cancel();
            runTimer = null;
        }
    }

    /**
     * Writes the current run into UserBehavior.db: the first call of a run inserts its row, later
     * ones update its length. With finished set the run is closed, and the next call starts a new
     * row.
     */
    public void setRunDataToDb(boolean finished) {
        if (runStartTime == 0)
            runStartTime = System.currentTimeMillis();
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(runStartTime);
        // Whole seconds, truncated: 2500 ms gives 2.
        long period = (System.currentTimeMillis() - runStartTime) / 1000;
        if (runRowId == -1) {
            // Locale.US keeps the digits ASCII whatever the device locale is.
            runStartDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(start.getTime());
            // Calendar months start at 0, hence + 1. The width is stored times 50, so pulseWidth 4
            // gives 200. The last value is 0 for a finished run and 1 while it runs.
            runRowId = urlIndex.insertUserBehavior(runStartDate, 0, 0, SettingsStore.frequency,
                    SettingsStore.intensity, (fraHome_Pro.pulseWidth & 0xff) * 50, period,
                    start.get(Calendar.YEAR), start.get(Calendar.MONTH) + 1, start.get(Calendar.WEEK_OF_YEAR),
                    start.get(Calendar.DAY_OF_WEEK), start.get(Calendar.DAY_OF_MONTH), "",
                    omassStatus, "", "", "", "", "", "", finished ? 0 : 1);
        } else {
            // The update keeps the start date of the insert and changes the settings, the length
            // and the finished flag.
            urlIndex.updateUserBehavior(runRowId, runStartDate, 0, 0, SettingsStore.frequency,
                    SettingsStore.intensity, (fraHome_Pro.pulseWidth & 0xff) * 50, period,
                    start.get(Calendar.YEAR), start.get(Calendar.MONTH) + 1, start.get(Calendar.WEEK_OF_YEAR),
                    start.get(Calendar.DAY_OF_WEEK), start.get(Calendar.DAY_OF_MONTH), "", finished ? 0 : 1);
        }
        AppLog.info("HomeManager.setRunDataToDb row=" + runRowId + " period=" + period + " finished=" + finished);
        if (finished) {
            // After a finished write both run markers reset, so the next run starts its own row.
            runRowId = -1;
            runStartTime = 0;
        }
    }
}
