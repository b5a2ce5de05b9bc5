/*
 * Declares integer view identifiers as public static final int constants that other code reads by
 * name. Most fields get their value inline in the declaration; the rest are blank finals that the
 * static initializer at the end of the class assigns. The split matters under Java rules: inline
 * values are compile-time constants copied into calling classes when those are compiled, while
 * blank finals are read from this class at run time once it has initialized.
 */
package app.bluetooth.control;

/**
 * R.id
 */
public final class IdRes {
	/**
	 * Inline constant expression, so it can serve as a switch case label, and a changed value
	 * reaches callers only after they are recompiled.
	 */
	public static final int cb1 = 2131165314;
	public static final int spinner1 = 2131165633;
	/**
	 * Blank final with no initializer here; Java requires exactly one assignment in the static
	 * block, or the class will not compile, and it cannot serve as a switch case label.
	 */
	public static final int Rlbg;
	public static final int action0 = 2131165216;
	public static final int action_container = 2131165221;
	public static final int action_divider = 2131165222;
	public static final int action_image = 2131165226;
	public static final int action_text = 2131165232;
	public static final int actions = 2131165233;
	public static final int add_btn = 2131165234;
	public static final int async = 2131165237;
	public static final int attach_count_tv = 2131165238;
	public static final int blocking = 2131165257;
	public static final int bottom = 2131165258;
	public static final int button1 = 2131165308;
	public static final int cancel_action = 2131165313;
	/**
	 * Like Rlbg, checkBox1 and checkBoxFloatBtn are assigned in the static block, so callers read
	 * the field at run time instead of an inlined number.
	 */
	public static final int checkBox1;
	public static final int checkBoxFloatBtn;
	public static final int chronometer = 2131165322;
	public static final int clrBtn = 2131165327;
	public static final int detach_count_tv = 2131165328;
	public static final int end = 2131165339;
	public static final int end_padder = 2131165340;
	public static final int forever = 2131165351;
	public static final int icon = 2131165360;
	public static final int icon_brightness = 2131165361;
	public static final int icon_group = 2131165362;
	public static final int icon_volume = 2131165363;
	public static final int imageView2 = 2131165375;
	public static final int imageView3 = 2131165376;
	public static final int info = 2131165385;
	public static final int italic = 2131165387;
	public static final int ivNote = 2131165405;
	public static final int ivPadNote = 2131165409;
	public static final int left = 2131165438;
	public static final int line1 = 2131165456;
	public static final int line3 = 2131165457;
	/**
	 * All seven fields from llFreq through llWidth are blank finals set in the static block.
	 */
	public static final int llFreq;
	public static final int llLine;
	public static final int llLine2;
	public static final int llLine3;
	public static final int llStrg;
	public static final int llTitle;
	public static final int llWidth;
	public static final int media_actions = 2131165478;
	public static final int msg_tv = 2131165480;
	public static final int no_response_title = 2131165490;
	public static final int no_response_tv = 2131165491;
	public static final int none = 2131165492;
	public static final int normal = 2131165493;
	public static final int notification_background = 2131165494;
	public static final int notification_main_column = 2131165495;
	public static final int notification_main_column_container = 2131165496;
	public static final int pattern_iv = 2131165500;
	public static final int progressBar = 2131165511;
	public static final int RelativeLayout1 = 2131165205;
	public static final int right = 2131165528;
	public static final int right_icon = 2131165529;
	public static final int right_side = 2131165530;
	public static final int start = 2131165634;
	public static final int status_bar_latest_event_content = 2131165635;
	public static final int sub_btn = 2131165639;
	public static final int success_count_tv = 2131165640;
	public static final int tag_transition_group = 2131165641;
	public static final int tag_unhandled_key_event_manager = 2131165642;
	public static final int tag_unhandled_key_listeners = 2131165643;
	public static final int text = 2131165647;
	public static final int text2 = 2131165648;
	public static final int time = 2131165654;
	public static final int timeTv = 2131165655;
	public static final int title = 2131165657;
	public static final int title_tv = 2131165660;
	public static final int top = 2131165661;
	/**
	 * tvDeviceName, tvFreqValue, tvTestResult, tvTitle, tvUUID, tvWidthValue and tvstrgValue are
	 * blank finals, mixed in with inline constants such as tvStartDate, so a field added here
	 * needs a deliberate choice of kind.
	 */
	public static final int tvDeviceName;
	public static final int tvFreqValue;
	public static final int tvStartDate = 2131165709;
	public static final int tvTestResult;
	public static final int tvTitle;
	public static final int tvUUID;
	public static final int tvWidth = 2131165722;
	public static final int tvWidthValue;
	public static final int tvfrq = 2131165725;
	public static final int tvstrg = 2131165726;
	public static final int tvstrgValue;

	/**
	 * The iv_plus and iv_minusn fields through listView, and seekBar1 through pic_connect below,
	 * are blank finals, while ohaTagIv through btnTitle are inline.
	 */
	public static final int iv_plus_freq;
	public static final int iv_minusn_freq;
	public static final int iv_plus_strg;
	public static final int iv_minusn_strg;
	public static final int iv_plus_width;
	public static final int iv_minusn_width;
	public static final int progTv;
	public static final int ivClose;
	public static final int ivRefresh;
	public static final int ivExtend;
	public static final int iv_led;
	public static final int listView;
	public static final int ohaTagIv = 2131165497;
	public static final int textView3 = 2131165650;
	public static final int textView5 = 2131165652;
	public static final int progressBar1 = 2131165512;
	public static final int scrollView1 = 2131165600;
	public static final int btnTitle = 2131165302;
	public static final int seekBar1;
	public static final int seekBar2;
	public static final int pic_run;
	public static final int pic_connect;

	static {
		// Assigns each of the blank finals declared above exactly once, sorted by name rather than
		// in declaration order, which is harmless because no assignment reads another field.
		// Removing a line leaves its field unassigned and adding a second assignment to the same
		// field is an error, and either one fails compilation.
		Rlbg = 2131165209;
		checkBox1 = 2131165320;
		checkBoxFloatBtn = 2131165321;
		ivClose = 2131165396;
		ivExtend = 2131165398;
		ivRefresh = 2131165414;
		iv_led = 2131165425;
		iv_minusn_freq = 2131165426;
		iv_minusn_strg = 2131165427;
		iv_minusn_width = 2131165428;
		iv_plus_freq = 2131165429;
		iv_plus_strg = 2131165430;
		iv_plus_width = 2131165431;
		listView = 2131165461;
		llFreq = 2131165464;
		llLine = 2131165465;
		llLine2 = 2131165466;
		llLine3 = 2131165467;
		llStrg = 2131165470;
		llTitle = 2131165471;
		llWidth = 2131165472;
		pic_connect = 2131165502;
		pic_run = 2131165505;
		progTv = 2131165510;
		seekBar1 = 2131165605;
		seekBar2 = 2131165606;
		tvDeviceName = 2131165672;
		tvFreqValue = 2131165676;
		tvTestResult = 2131165713;
		tvTitle = 2131165714;
		tvUUID = 2131165716;
		tvWidthValue = 2131165723;
		tvstrgValue = 2131165727;
	}
}
