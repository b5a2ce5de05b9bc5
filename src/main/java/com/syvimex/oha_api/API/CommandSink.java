/*
 * Callback contract for command output: numeric codes, text, flags and name/value details arrive
 * through separate methods, while onRequest and onSend may throw.
 */
package com.syvimex.oha_api.API;

public interface CommandSink {

    void onCode(int code);

    void onText(int code, String text);

    void onFlag(int code, boolean enabled);

    void onDetail(int code, String text, String name, String value);

    void onRequest(String command, String text, String name, String value, String endflag, String param) throws Exception;

    void onSend(String command, String name, String value) throws Exception;

}
