/*
 * Declares integer string identifiers as constants, eleven of them blank finals set in the static
 * initializer and the rest inline compile-time constants.
 */
package app.bluetooth.control;

/**
 * R.string
 */
public final class StringRes {
	public static final int BleFloatButton = 2131558417;
	public static final int BluetoothList = 2131558418;
	/**
	 * Every field from Bluetooth_connect_err through DexParam1 is a blank final, so none of them
	 * can be a switch case label.
	 */
	public static final int Bluetooth_connect_err;
	public static final int Bluetooth_connect_timeout_err;
	public static final int BtConnectTimeOut_Title;
	public static final int BtSupportMaxMu;
	public static final int Cancel;
	public static final int DexParam0;
	public static final int DexParam1;
	public static final int NotStatusPlugAndAct = 2131558470;
	public static final int NotStatusPlugAndIdle = 2131558471;
	public static final int NotStatusTitle = 2131558472;
	public static final int OK = 2131558473;
	public static final int Retry;
	public static final int agree_msg = 2131558540;
	public static final int app_name = 2131558542;
	public static final int backMsg;
	public static final int brightness_auto = 2131558554;
	public static final int dummyString = 2131558576;
	public static final int freqShowTitle = 2131558584;
	public static final int media_setting_title;
	public static final int open_alert_dsa_msg = 2131558613;
	public static final int pulseWidthTitle = 2131558642;
	public static final int quit_msg = 2131558644;
	public static final int status_bar_notification_info_overflow = 2131558650;
	public static final int strShowTitle = 2131558653;
	public static final int terms_of_use = 2131558655;
	public static final int title_menu_show = 2131558662;
	public static final int unknown_device;

	static {
		// Assigns the eleven blank finals once each; they stay unset until this block runs during
		// class initialization, and leaving one out fails compilation.
		Bluetooth_connect_err = 2131558419;
		Bluetooth_connect_timeout_err = 2131558420;
		BtConnectTimeOut_Title = 2131558422;
		BtSupportMaxMu = 2131558423;
		Cancel = 2131558426;
		DexParam0 = 2131558433;
		DexParam1 = 2131558434;
		Retry = 2131558490;
		backMsg = 2131558547;
		media_setting_title = 2131558596;
		unknown_device = 2131558665;
	}
}
