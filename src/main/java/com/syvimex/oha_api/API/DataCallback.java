/*
 * Delivers a message id, a key and a list of row strings; implementations may throw.
 */
package com.syvimex.oha_api.API;

import java.util.ArrayList;

public interface DataCallback {
    void onData(int msgId, String key, ArrayList<String> rows) throws Exception;
}
