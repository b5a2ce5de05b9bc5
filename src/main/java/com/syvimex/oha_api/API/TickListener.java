/*
 * Receives PollingService's one-second tick and its slower tick with a configurable period.
 */
package com.syvimex.oha_api.API;

public interface TickListener {
    void onTick();

    void onSlowTick();
}
