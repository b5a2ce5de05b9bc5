/*
 * Callback interface for status messages and progress reports, each report carrying an action, a
 * progress value and an error message.
 */
package com.syvimex.OHA.WebCtrl;

public interface CacheStatusListener {
    void onStatus(String message);

    void onProgress(String action, int progress, String errMsg);
}
