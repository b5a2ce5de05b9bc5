package app.bluetooth.control;

/**
 * App-level notice: a type code (3 = notice, 4 = settings from the "omass://notice|settings"
 * commands) with optional arguments.
 */
public interface NoticeCallback {
	public void onNotice(int type, String[] args);
}
