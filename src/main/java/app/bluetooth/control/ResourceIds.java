/*
 * Holds named int constants for other classes to refer to; the class is final and has only static
 * fields. Most fields get their value in the declaration, which makes them compile-time constants
 * that javac copies into any class using them, so changing one means recompiling those classes.
 * The blank finals further down are assigned in the static block instead; they are read at run
 * time and cannot serve as switch case labels.
 */
package app.bluetooth.control;

public final class ResourceIds {

    /**
     * Declared with an initializer, so this value is inlined into the classes that read it.
     */
    public static final int app_note_chs = 2131099663;

    public static final int app_note_cht = 2131099664;

    public static final int app_note_en = 2131099665;

    public static final int app_note_gmp_cht = 2131099666;

    public static final int app_note_jp = 2131099667;
    
    public static final int app_padsinfo_cht = 2131099668;

    public static final int app_padsinfo_en = 2131099669;

    public static final int app_padsinfo_gmp_cht = 2131099670;

    public static final int app_padsinfo_jp = 2131099671;
    
    public static final int back_pulse_direction = 2131099674;

    public static final int bg_pop_windows = 2131099701;

    public static final int bg_pop_windows4 = 2131099702;

    public static final int bg_pop_windows5 = 2131099703;

    public static final int bg_pop_windows6 = 2131099704;

    public static final int bg_transparent = 2131099716;

    public static final int bg_transparent_half = 2131099719;

    public static final int bg_transparent_half_sb_list2 = 2131099721;

    public static final int bg_white = 2131099723;

    public static final int bg_white2 = 2131099724;

    public static final int bg_white3 = 2131099725;

    public static final int bg_yellow = 2131099726;

    /**
     * Blank final whose value is set in the static initializer below, so it is not a compile-time
     * constant.
     */
    public static final int blue_led;

    public static final int blue_led_close;

    public static final int bluetooth_btn = 2131099733;

    public static final int bluetooth_disable;

    public static final int bluetooth_enable;

    public static final int brightness256 = 2131099739;

    public static final int btn_check = 2131099745;

    public static final int check = 2131099752;

    public static final int check_box = 2131099753;

    public static final int check_un = 2131099754;

    public static final int clear = 2131099757;

    public static final int ctrl_connected = 2131099764;

    public static final int ctrl_disconnect = 2131099765;

    public static final int ctrl_increase = 2131099766;

    public static final int ctrl_play;

    public static final int ctrl_stop;

    public static final int ctrl_subtract = 2131099769;

    public static final int expanded_no;

    public static final int expanded_yes;

    public static final int fre = 2131099787;

    public static final int ic_launcher_background = 2131099811;

    public static final int ic_launcher_foreground = 2131099812;

    public static final int loading_bg = 2131099853;

    public static final int logo = 2131099856;

    public static final int note_run2 = 2131099872;

    public static final int notification_action_background = 2131099873;

    public static final int notification_bg = 2131099874;

    public static final int notification_bg_low = 2131099875;

    public static final int notification_bg_low_normal = 2131099876;

    public static final int notification_bg_low_pressed = 2131099877;

    public static final int notification_bg_normal = 2131099878;

    public static final int notification_bg_normal_pressed = 2131099879;

    public static final int notification_icon_background = 2131099880;

    public static final int notification_template_icon_bg = 2131099881;

    public static final int notification_template_icon_low_bg = 2131099882;

    public static final int notification_tile_bg = 2131099883;

    public static final int notify_icon;

    public static final int notify_panel_notification_icon_bg = 2131099886;

    public static final int oha_rotate = 2131099890;

    public static final int spinner_white_48 = 2131099997;

    public static final int splash_logo = 2131099998;

    public static final int start = 2131099999;

    public static final int str = 2131100009;

    public static final int volume256 = 2131100036;

    public static final int webrefresh = 2131100040;

    public static final int width = 2131100045;

    static {
      // Each blank final declared above must be assigned exactly once here, or the class fails to
      // compile, so adding a new blank final means adding its assignment here too.
      blue_led = 2131099731;
      blue_led_close = 2131099732;
      bluetooth_disable = 2131099734;
      bluetooth_enable = 2131099735;
      ctrl_play = 2131099767;
      ctrl_stop = 2131099768;
      expanded_no = 2131099778;
      expanded_yes = 2131099780;
      notify_icon = 2131099884;
    }
}
