/*
 * Single-method callback that receives a device id and a running flag.
 */
package app.bluetooth.control;

public  interface StateListener {
	public void onStateChanged(int deviceId, boolean running);
}
