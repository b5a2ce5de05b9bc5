/*
 * Callbacks reporting a page's state, progress, errors and resources; onPageError may throw
 * checked exceptions.
 */
package com.syvimex.OHA.WebCtrl;

public interface PageEventListener {
    void onPageState(int page, boolean show, int status);

    void onPageProgress(int page, int progress);

    void  onPageError(int page, String error, String[] errors) throws Exception;

    void onPageResources(String message, String[] resources);
}
