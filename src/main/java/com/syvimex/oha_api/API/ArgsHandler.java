/*
 * Receives a command string together with its argument array through one callback.
 */
package com.syvimex.oha_api.API;

public interface ArgsHandler {
    interface Marker {
    }

    void onArgs(String cmd, String[] args);
}
