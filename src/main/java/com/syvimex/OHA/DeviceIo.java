/*
 * Writes a device's URL and model string and reads them back; writes may throw.
 */
package com.syvimex.OHA;

public interface DeviceIo {
	void writeUrl(String url) throws Exception;
	String readUrl();
	
	void writeModel(String model) throws Exception;
	String readModel();
}
