/*
 * Receives a result code, two strings and three boolean flags through notify.
 */
package com.syvimex.oha_api.oMass;

public interface ResultListener {
    void notify(int code, String text, String detail, boolean enabled, boolean visible, boolean checked);
}
