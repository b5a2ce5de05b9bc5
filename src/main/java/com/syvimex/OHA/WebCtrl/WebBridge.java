/*
 * Exposes methods to JavaScript in an Android WebView through @JavascriptInterface and forwards
 * each call unchanged to a replaceable CommandHandler. Until setHandler is called, a built-in
 * handler answers every call with nothing: commands and reads return null, and the rest do
 * nothing. Only the read and write calls catch exceptions from the handler; they print the stack
 * trace, and a failed read returns null. The other calls let exceptions reach the JavaScript
 * caller.
 */
package com.syvimex.OHA.WebCtrl;

import android.content.Context;
import android.webkit.JavascriptInterface;

public class WebBridge {

    /**
     * Placeholder so bridge calls made before setHandler do not dereference null.
     */
    private CommandHandler handler = new CommandHandler() {
        @Override
        public String runCommand(String input) {
            return null;
        }

        @Override
        public void swift() {

        }

        @Override
        public void writeBytes(int id, byte[] bytes) {

        }

        @Override
        public String readValue(int id, byte addr1, byte addr2, int len) {
            return null;
        }

        @Override
        public void sendTest(String data) {

        }

        @Override
        public void stopPolling() {

        }
    };

    public WebBridge(Context context) {
    }

    @JavascriptInterface
    public String CMD(String data) {
        return handler.runCommand(data);
    }

    @JavascriptInterface
    public String OHA_CMDR(int id, byte addr1, byte addr2, int len) {
        try {
            String hex = handler.readValue(id, addr1, addr2, len);
            return hex;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @JavascriptInterface
    public void OHA_CMDW(int id, byte[] bytes) {
        try {
            handler.writeBytes(id, bytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void OHA_TEST(String data) {
        handler.sendTest(data);
    }

    @JavascriptInterface
    public void StopPolling() {
        handler.stopPolling();
    }

    @JavascriptInterface
    public void Swift() {
        handler.swift();
    }

    /**
     * Each bridge method reads this field at call time, so the new handler serves every later call
     * from JavaScript.
     */
    public void setHandler(CommandHandler handler) {
        this.handler = handler;
    }
}
