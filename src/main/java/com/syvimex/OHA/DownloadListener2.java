/*
 * Receives the outcome of one download: the file name, plus an error text on failure.
 */
package com.syvimex.OHA;

public interface DownloadListener2 {
	void onReceived(String filename);
	void onError(String filename, String errorStr);
}
