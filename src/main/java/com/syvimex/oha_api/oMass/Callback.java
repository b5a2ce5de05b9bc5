/*
 * Declares a single no-argument, no-result method, call, for use as a callback.
 */
package com.syvimex.oha_api.oMass;

public interface Callback {
    void call();
}
