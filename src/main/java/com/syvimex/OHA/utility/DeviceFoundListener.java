/*
 * Callback with no arguments that LinuxUsbMonitor calls when its USB scan reports the device.
 */
package com.syvimex.OHA.utility;

public interface DeviceFoundListener {
	
	public void onDeviceFound();
	
}
