/*
 * Declares integer layout identifiers as constants; four are blank finals assigned in the static
 * initializer, and the rest are inline compile-time constants that calling classes copy when they
 * are compiled.
 */
package app.bluetooth.control;

/**
 * R.layout
 */
public final class LayoutRes {
	public static final int clom_bluetooth = 2131296265;
	public static final int clom_bluetooth_muti = 2131296266;
	/**
	 * clom_bluetooth_new and dialog_bluetooth_new have no initializer here; the static block must
	 * assign each exactly once.
	 */
	public static final int clom_bluetooth_new;
	public static final int dialog_bluetooth_new;
	public static final int msg_enter = 2131296309;
	public static final int msg_help_stick_patch = 2131296310;
	public static final int notification_action = 2131296312;
	public static final int notification_action_tombstone = 2131296313;
	public static final int notification_media_action = 2131296315;
	public static final int notification_media_cancel_action = 2131296316;
	public static final int notification_template_big_media = 2131296318;
	public static final int notification_template_big_media_custom = 2131296319;
	public static final int notification_template_big_media_narrow = 2131296320;
	public static final int notification_template_big_media_narrow_custom = 2131296321;
	public static final int notification_template_custom_big = 2131296322;
	public static final int notification_template_icon_group = 2131296323;
	public static final int notification_template_lines_media = 2131296324;
	public static final int notification_template_media = 2131296325;
	public static final int notification_template_media_custom = 2131296326;
	public static final int notification_template_part_chronometer = 2131296327;
	public static final int notification_template_part_time = 2131296328;
	public static final int oha_settings;
	public static final int omass_pattern_gen_main = 2131296334;
	public static final int progress_dialog_generic;
	public static final int terms_of_msg = 2131296343;
	public static final int usb_plug_test_result = 2131296346;

	static {
		// These four values are read at run time after class initialization, so editing one here
		// reaches callers without recompiling them, whereas the inline fields above need callers
		// rebuilt.
		clom_bluetooth_new = 2131296267;
		dialog_bluetooth_new = 2131296290;
		oha_settings = 2131296333;
		progress_dialog_generic = 2131296339;
	}
}
