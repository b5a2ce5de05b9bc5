/*
 * Callbacks the web view client fires on cancel, stop, background completion and failure.
 */
package com.syvimex.OHA.WebCtrl;

public interface LoadStateListener {
    void onLoadCancelled();

    void onLoadStopped(boolean result);

    void onBgDownloadDone();
    void onDownloadFailed();
}
