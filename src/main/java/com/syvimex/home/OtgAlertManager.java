/*
 * Shows the USB OTG status dialogs for the Home activity and keeps them from stacking on top of
 * each other. Two flags control what can be shown: isDialogBusy covers the init, OK and
 * unknown-status dialogs, and isWarningShowing covers the red host-error dialog. Each flag is set
 * when its dialog is shown and cleared from that dialog's listener callbacks. showOtgCheckDialog
 * polls AppPreferences.usbOtgStatus on a worker thread, then posts back to the main looper to show
 * either the OK dialog or the host error. Checkbox callbacks store the inverse of the box into
 * AppPreferences show flags, so a checked box turns that dialog's show flag off.
 */
package com.syvimex.home;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.oha.happydoit.R;
import app.dialog.InitDialog;
import app.dialog.MsgDialog;
import app.dialog.OtgErrorAltDialog;
import app.dialog.OtgErrorDialog;
import com.syvimex.OHA.utility.PopupUtil;
import com.syvimex.oha_api.bluetooth.AppPreferences;
import com.syvimex.oha_api.osc.othe.DeviceInfoWriter;

public class OtgAlertManager {
    Context context;
    /**
     * True from the moment a host-error dialog is built until its onDismissed or onConfirm runs;
     * while set, showHostErrorDialog builds no second dialog.
     */
    private boolean isWarningShowing;
    boolean isPending;
    OtgErrorDialog otgWarningDialog;
    /**
     * Shared busy flag for the init, OK and unknown-status dialogs: each of them returns without
     * showing anything while it is true, and raises it after calling show.
     */
    boolean isDialogBusy;
    OtgErrorAltDialog grayDialog;
    InitDialog initDialog;
    /**
     * Bound to the main looper so that work posted from the polling thread or from click handlers
     * runs on the UI thread.
     */
    Handler handler;

    /**
     * The context is later cast to Home in callbacks, so it must be a Home instance or those casts
     * throw ClassCastException.
     */
    OtgAlertManager(Context context) {
        isWarningShowing = false;
        isPending = false;
        isDialogBusy = false;
        grayDialog = null;
        initDialog = null;
        this.context = context;
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Only the host-error dialog is cancelled, and only if one was created and is on screen; the
     * other dialogs are left as they are.
     */
    public void dismissDialog() {
        if (otgWarningDialog != null) {
            if ( otgWarningDialog.isShowing() ){
                otgWarningDialog.cancel();
            }
        }
    }

    /**
     * Shows nothing unless the terms were agreed, the user-info flag is still on,
     * AppConfig.initDialogEnabled is true and SettingsStore.showBlueFloatingBtn is 0; it also
     * stays hidden while another dialog holds isDialogBusy.
     */
    void showInitDialog() {
        if (!AppPreferences.initialTermsAgreed) {
            return;
        }

        if (!AppPreferences.initAppShowUserInfo) {
            return;
        }

        if ( !AppConfig.initDialogEnabled) {
            return;
        }

        if (SettingsStore.showBlueFloatingBtn != 0) {
            return;
        }

        if (!isDialogBusy) {
            // The InitDialog is created on first use and then reused by later calls.
            if (initDialog == null) {
                initDialog = new InitDialog(context, true, -1);
            }

            String strMessage =context.getString(R.string.app_init);
            String checkBoxLabel =context.getString(R.string.open_alert_dsa_msg);
            initDialog.show(new InitDialog.InitDialogListener() {
                public void onCancel2() {
                    isDialogBusy = false;
                }

                public void onConfirm(boolean check) {
                    isDialogBusy = false;
                }

                // A checked box stores false into initAppShowUserInfo, so the next call returns at
                // the second guard above.
                public void onCheckChanged(boolean checked) {
                    AppPreferences.setInitAppShowUserInfo(!checked);
                }

                public void onOtg() {
                    initDialog.dismissDialog();
                    ((Home)context).refreshPageState();
                }

                public void onBle() {
                    initDialog.dismissDialog();
                    ((Home)context).setHaveBtDevScan();
                    ((Home)context).startBtScan(true);
                }

                public void onSelect(String page) {
                    ((Home)context).userManualFragment.selectPage(page);
                }

                public void onInfo() {
                    initDialog.dismissDialog();
                    ((Home)context).refreshPageState();
                }
            }, context.getString(R.string.USB_OTG_SUPPORT_STATUS), strMessage, checkBoxLabel, false);
            // Raised after show(), so later calls to showInitDialog, showOtgOkDialog and
            // showOtgUnknownDialog are skipped until onCancel2 or onConfirm clears it.
            isDialogBusy = true;
        }
    }

    /**
     * A null message makes showHostErrorDialog fall back to the otg_host_error string, and
     * link=true keeps the checkbox label.
     */
    void showHostError(boolean bIsForShowDialog, boolean bIsDevSupport) {
        showHostErrorMessage(bIsForShowDialog, bIsDevSupport, null);
    }

    void showHostErrorMessage(boolean bIsForShowDialog, boolean bIsDevSupport, String msg) {
        showHostErrorDialog(bIsForShowDialog, bIsDevSupport, msg, true);
    }

    /**
     * usbOtgStatus is set to -1 before any early return, so the failed status is recorded even
     * when no dialog appears. When bIsDevSupport is false, the user's opt-out flag can suppress
     * the dialog; when it is true, the opt-out is ignored. With link false the checkbox label is
     * emptied.
     */
    void showHostErrorDialog(boolean bIsForShowDialog, boolean bIsDevSupport, String msg, boolean link) {
        AppPreferences.usbOtgStatus = -1;
        if ( !AppPreferences.initialTermsAgreed) {
            return;
        }

        if (!bIsDevSupport) {
            if (!AppPreferences.initAppShowOtgErrorDialog) {
                return;
            }
        }

        String strMessage = context.getString(R.string.otg_host_error);
        String checkBoxLabel = context.getString(R.string.open_alert_dsa_msg);
        if (!link) {
            checkBoxLabel = "";
        }

        String message = msg;
        if (message == null) {
            message = strMessage;
        }

        // Skipped while a host-error dialog is already up or a progress popup is visible;
        // otherwise a new OtgErrorDialog is built on every call instead of being reused.
        if (!(isWarningShowing || PopupUtil.isProgressShowing())) {
            isWarningShowing = true;
            ((Home)context).setDevManagerPaused(false);
            otgWarningDialog = new OtgErrorDialog(context, true, R.drawable.otg_warning_red);
            otgWarningDialog.configure(new OtgErrorDialog.OtgErrorListener() {
                public void onDismissed() {
                    isWarningShowing = false;
                }

                // With the box ticked, a second confirmation is shown: Yes clears the host-ok
                // preference and writes device info with false, and No only shows a toast. The
                // flag below is cleared whether the box was ticked or not.
                public void onConfirm(boolean check) {

                    if( check) {
                        new AlertDialog.Builder(context).setTitle(R.string.UpdateToServerTitle).setMessage(R.string.UpdateToServerMsg)
                                .setIcon(R.drawable.warning).setCancelable(true)
                                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        AppPreferences.setUsbOtgHostOk(false);
                                        // Queued on the main looper, so the toast and the
                                        // device-info write run after the click handler returns.
                                        handler.post(new Runnable() {
                                            public void run() {
                                                Toast.makeText(context, "Update to the black list!!", Toast.LENGTH_LONG).show();
                                                DeviceInfoWriter.writeDeviceInfo(context, false);
                                            }
                                        });
                                    }
                                })
                                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        handler.post(new Runnable() {
                                            public void run() {
                                                Toast.makeText(context, "Job cancel!!", Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    }
                                }).create().show();
                    }
                    isWarningShowing = false;
                }

                public void onCheckChanged(boolean checked) {
                    // Shares the same preference as the unknown-status dialog, so unticking here
                    // also affects showOtgUnknownDialog(true).
                    AppPreferences.setInitAppShowOtgErrorDialog(!checked);
                }

                public void onLinkOpen() {
                    otgWarningDialog.cancel();
                    ((Home)context).showOtgHint();
                }
            }, context.getString(R.string.USB_OTG_SUPPORT_STATUS), message, checkBoxLabel, bIsForShowDialog);
        }
    }

    /**
     * Has no busy-flag guard, so it can open over any other dialog.
     */
    void showOtgCheckDialog() {
        new AlertDialog.Builder(context).setTitle(R.string.UsbOtgCheckTitle).setMessage(R.string.UsbOtgCheckMessage)
                .setIcon(R.drawable.warning).setCancelable(true)
                .setPositiveButton(R.string.yesMsg, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Each pass re-enables omass and then checks for status 1, sleeping 200 ms
                        // when it isn't there yet. For example, status 1 first seen on pass 3 ends
                        // the loop after about 400 ms. After the 50th sleep, timer reaches 50 and
                        // the loop stops, about 10 s with 50 checks in all.
                        new Thread(new Runnable() {
                            public void run() {
                                PopupUtil.showProgressWithMessage(context, context.getString(R.string.Checking));
                                boolean isReady = false;
                                int timer = 0;
                                while (!isReady) {
                                    ((Home)context).homeManager.omassCtrl.setOmassEnabled(true);
                                    if (AppPreferences.usbOtgStatus == 1) {
                                        isReady = true;
                                        break;
                                    }
                                    timer++;
                                    try {
                                        Thread.sleep(200);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    if (timer == 50) {
                                        isReady = true;
                                    }
                                }
                                PopupUtil.dismissProgress();
                                handler.post(new Runnable() {
                                    public void run() {
                                        // The status is read again here, so a value that arrives
                                        // after the last poll but before this runnable runs is
                                        // still reported as OK.
                                        if (AppPreferences.usbOtgStatus == 1) {
                                            showOtgOkDialog();
                                        } else {
                                            showHostError(false, false);
                                        }
                                    }
                                });
                            }
                        }).start();
                        // Runs as soon as the thread is started, before the check finishes, so the
                        // showOtgOkDialog reached at the end is not blocked by this flag.
                        isDialogBusy = false;
                    }
                })
                .setNegativeButton(R.string.no_msg, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        handler.post(new Runnable() {
                            public void run() {
                                Toast.makeText(context, R.string.OtgCheckCancel, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }).create().show();
    }

    /**
     * Builds a new gray MsgDialog on each call with an empty checkbox label; its callbacks only
     * clear the busy flag.
     */
    void showOtgOkDialog() {
        if (!isDialogBusy) {
            ((Home)context).setDevManagerPaused(true);
            MsgDialog okDialog = new MsgDialog(context, false, R.drawable.otg_warning_gray);
            okDialog.show(new MsgDialog.MsgDialogListener() {
                public void onCancel3() {
                    isDialogBusy = false;
                }

                public void onConfirm(boolean check) {
                    isDialogBusy = false;
                }

                public void onCheckChanged(boolean checked) {
                }
            }, context.getString(R.string.USB_OTG_SUPPORT_STATUS),context.getString(R.string.otg_OK), "");
            isDialogBusy = true;
        }
    }

    /**
     * bCheckConfigure=true lets the user's opt-out flag suppress the dialog, and false shows it
     * regardless of that flag; the terms check always applies.
     */
    void showOtgUnknownDialog(boolean bCheckConfigure){
        if ( !AppPreferences.initialTermsAgreed) {
            return;
        }

        if (bCheckConfigure) {
            if (!AppPreferences.initAppShowOtgErrorDialog) {
                return;
            }
        }

        if (!isDialogBusy) {
            // Like initDialog, the gray dialog is created once and reconfigured with a fresh
            // listener on each show.
            if (grayDialog == null) {
                grayDialog = new OtgErrorAltDialog(context, true, R.drawable.otg_warning_gray);
            }
            String strMessage = context.getString(R.string.otg_Unknown);
            String checkBoxLabel = context.getString(R.string.open_alert_dsa_msg);

            grayDialog.configure(new OtgErrorAltDialog.OtgErrorAltListener() {
                public void onDismissed() {
                    isDialogBusy = false;
                }

                public void onConfirm(boolean check) {
                    isDialogBusy = false;
                }

                public void onCheckChanged(boolean checked) {
                    AppPreferences.setInitAppShowOtgErrorDialog(!checked);
                }

                public void onLinkOpen() {
                    grayDialog.dismiss();
                    ((Home)context).showOtgHint();
                }
            }, context.getString(R.string.USB_OTG_SUPPORT_STATUS), strMessage, checkBoxLabel, true);
            // Set after configure so that the init and OK dialogs stay blocked until onDismissed
            // or onConfirm clears it.
            isDialogBusy = true;
        }
    }

}
