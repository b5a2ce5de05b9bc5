/*
 * Reports a running state per code and delivers keyed detail strings; onData may throw.
 */
package com.syvimex.oha_api.API;

import java.util.ArrayList;

public interface StatusCallback {
    void onStatus(int code, boolean running);

    void onData(int code, String key, ArrayList<String> details) throws Exception;
}
