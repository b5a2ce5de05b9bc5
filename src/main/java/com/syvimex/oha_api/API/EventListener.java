/*
 * Single callback reporting an event by name, numeric code and message text.
 */
package com.syvimex.oha_api.API;

public interface EventListener {
    void onEvent(String name, int code, String message);
}
