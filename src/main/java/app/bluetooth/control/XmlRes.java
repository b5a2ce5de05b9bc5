/*
 * Holds one XML resource identifier, assigned in the static initializer.
 */
package app.bluetooth.control;

/**
 * R.xml
 */
public final class XmlRes {
	public static final int config_api;

	static {
		config_api = 2131492864;
	}
}
