/*
 * Callback pair that receives a dismiss or a confirm notification.
 */
package com.syvimex.OHA.WebCtrl;

public interface DismissListener {
    void onDismiss();

    void onConfirm();
}
