/*
 * Callback that delivers a load result as a block-all flag and a port number.
 */
package com.syvimex.OHA.WebCtrl;

public interface LoadResultListener {
    void onResult(boolean blockAll, int port);
}
