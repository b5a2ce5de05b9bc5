package app.bluetooth.control;

/**
 * Device events by device id: plug-in with its model name and version, plug-out, and a text
 * message from the device.
 */
public interface DevEventListener {
	public void onDevPlugIn(int devId, String name, String version);

	public void onDevPlugOut(int devId);

	public void onDevMessage(int devId, String message);
}
