/*
 * Operations a JavaScript bridge delegates to: command text, byte writes, address reads, test
 * data, polling control and swift.
 */
package com.syvimex.OHA.WebCtrl;

public interface CommandHandler {
    String runCommand(String input);

    void swift();

    void writeBytes(int id, byte[] bytes);

    String readValue(int id, byte addr1, byte addr2, int len);

    void sendTest(String data);

    void stopPolling();
}
