/*
 * Turns short text commands into calls on an OmassCtrl and relays the controller's USB and
 * transport callbacks to handlers that callers can swap in. The constructor builds the controller
 * and registers wrapper objects that read the handler fields at each call, so setters such as
 * setDataHandler or setStatusListener take effect without registering again. The defaults are
 * no-ops, except dataHandler, which must be set before the controller uses its transport.
 * runUrlCmd parses underscore-separated commands, checks part counts and value ranges, then drives
 * the controller and reports running state through statusListener.onState. handleLaserCommand does
 * the same for colon-separated olaser commands.
 */
package app.bluetooth.control;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.util.Log;

import com.syvimex.oha_api.API.Defaults;
import com.syvimex.oha_api.API.UsbCallback;
import com.syvimex.oha_api.oMass.Codec;
import com.syvimex.oha_api.oMass.LookupTables;
import com.syvimex.oha_api.oMass.OmassCtrl;
import com.syvimex.oha_api.oMass.ResultListener;
import com.syvimex.oha_api.oMass.TransferCodec;
import com.syvimex.oha_api.oMass.UsbEventListener;
import com.syvimex.oha_api.utility.DebugLog;

import java.util.Locale;

/**
 * Package-private; besides the controller, it keeps modelName, device and powerOffTime, which the
 * USB callbacks and the commands update.
 */
class LaserController extends BaseController {
	private  TransferCodec dataHandler ;
	private  OmassCtrl controller ;
	private UsbDevice device ;
	private String tag = "";
	private boolean debug = false;
	private String modelName = "";
	/**
	 * Set by an olaser:time:N command and passed to reportLaserStrength on the next
	 * olaser:poweroff; it stays 0 until a time command is seen.
	 */
	private int powerOffTime = 0;
	/**
	 * Default raw-command handler that returns 0 without using the data; setCommandHandler
	 * replaces it.
	 */
	private Codec commandHandler = new Codec(){
		@Override
		public int process(int code, byte[] data) {
			return 0;
		}
	};

	private ResultListener eventListener = new ResultListener(){
		@Override
		public void notify(int status, String id, String message, boolean p4, boolean p5, boolean p6) {
		}
	};
	/**
	 * Receives USB events from the controller and forwards them to whichever statusListener is
	 * current when the event arrives.
	 */
	private UsbEventListener usbCallback = new UsbEventListener() {
		@Override
		public void onDataReceived(UsbDevice _device, UsbInterface usbInterface, UsbEndpoint data, byte[] datainterface) {
			statusListener.onUsbData(_device, usbInterface, data, datainterface);
		}      
		@Override
		public void onPermissionResult(boolean deviceFound) {
			// Only a false result is reported, as a message titled with the last known modelName,
			// which is empty until onDeviceDetached has stored one.
			if (!deviceFound) {
				statusListener.onMessage(
						modelName,
						"USB Host API is not support in the device!!");
			}
		}
		@Override
		public void onDeviceAttached(UsbDevice deviceFound) {
			if (debug) {
				Log.i(tag, "OmassApi.attached()");
			}
			device = deviceFound;
		}		
		@Override
		public void onDeviceDetached(UsbDevice _device, String saModelName) {
			// Stores the reported model name and device and passes them on through onWarning;
			// modelName is then used as the title or label in later messages.
			modelName = saModelName;
			device = _device;
			statusListener.onWarning(_device.getDeviceId(),
					 saModelName);
			if (debug) {
				Log.i(tag, "OmassApi.UsbCertificationOK: ModelName="
						+ saModelName);
			}

		}

		@Override
		public void onStatusChanged(final int length) {
			// onError gets the int argument together with the stored modelName, which is cleared
			// afterwards; any exception from the listener is caught here, so it does not propagate
			// back to the caller of this callback.
			try { 
				if (debug) {
					Log.e(tag, "OmassApi.UsbDetach() start: ");
				}
				statusListener
						.onError(length, modelName);
				modelName = "";
			} catch (Exception e) {
				if (debug) {
					Log.e(tag, "OmassApi.UsbDetach() Exception: '" + e.toString()
							+ "'");
				}
				e.printStackTrace();
			}

		}

		@Override
		public void onDeviceReady(UsbDevice _device, String modelName) {
			statusListener.onInfo(_device.getDeviceId(), modelName);
		}

	};
	/**
	 * Receives the notice and settings commands from runUrlCmd as types 3 and 4 with a null
	 * message array; the default does nothing.
	 */
	private NoticeCallback noticeListener = new NoticeCallback() {
		@Override
		public void onNotice(int type, final String[] messages) {
		}
	};
	/**
	 * Public and not changed inside this class. While true, pattern and custPat commands return
	 * true without touching the controller, and opmode 1 and 3 leave the mode as it is.
	 */
	public boolean idle = true;
	/**
	 * Default no-op sink for USB events and run-state changes, replaced by setStatusListener; the
	 * code above calls it without a null check, so a replacement must not be null.
	 */
	private UsbCallback statusListener = new UsbCallback() {

		@Override
		public void onUsbData(UsbDevice devic, UsbInterface intf, UsbEndpoint endpoint, byte[] buffer) {

		}

		@Override
		public void onInfo(int deviceId, String modelName) {

		}

		@Override
		public void onError(int statusCode, String modelName) {

		}

		@Override
		public void onMessage(String title, String message) {

		}

		@Override
		public void onBytes(int deviceId, final byte[] messages) {

		}

		@Override
		public void onState(boolean isRunning) {

		}

		@Override
		public void onWarning(int deviceId, String modelName) {

		}
	};	
	/**
	 * Registers the USB listener and the transport, raw-command and error wrappers, then calls
	 * resetConnection. Each wrapper delegates to the matching field at call time, so a send issued
	 * after setDataHandler(h) goes to h.send.
	 */
	public LaserController(Context ctx) {
		controller = new OmassCtrl(ctx);	
		controller.addListener(usbCallback);
		controller.setTransport(new TransferCodec() {
			@Override
			public int send(int id, byte[] data) { 
				return dataHandler.send(id, data);
			} 
			@Override
			public  byte[] receive(int id, byte[] data) { 
				return dataHandler.receive(id, data);
			}
		});
		controller.setRawCommandSink(new Codec() {

			@Override
			public int process(int id, byte[] data) throws Exception {
				return commandHandler.process(id, data);
			} 
		});
		controller.setErrorReporter(new ResultListener() {
			@Override
			public void notify(int id, String label, String message, boolean hasData, boolean far, boolean hasBt) { 
				eventListener.notify(id, label, message, hasData, far, hasBt);
			}
		});

		controller.resetConnection();
	} 

	/**
	 * Rounds half up for non-negative input by adding 0.5 and truncating: "2.4" gives 2 and "2.5"
	 * gives 3, but because the cast truncates toward zero, "-2.7" gives -2. Unparsable text
	 * returns -1, which each caller in runUrlCmd rejects as out of range.
	 */
	static int toRoundedInt(String value) {
		try {
			double fval=Float.parseFloat(value);
			return (int) (fval + 0.5);
		} catch (Exception e) {
			System.out.println("GetFloat" + e.toString());
			return -1;
		}
	}

	/**
	 * Tries an exact integer parse first and falls back to toRoundedInt, so "7" gives 7, "7.6"
	 * gives 8 and "abc" gives -1. Integers too large for int, such as "3000000000", take the float
	 * path and saturate to Integer.MAX_VALUE.
	 */
	public static int parseIntSafe(String value) {
		try {
			return Integer.parseInt(value);
		} catch (Exception e) {
			System.out.println("GetInt" + e.toString());
			return toRoundedInt(value);
		}
	}

	private void checkParamCount(String command, int readSize, int expSize) throws Exception {
		if (readSize != expSize) {
			throw new Exception(
					"oMass API exception!!"
							+ "Parameter number is not correct." + String.format("Cmd='%s', (Expect/Read):(_expSize/%d)", command, readSize));
		}

	}

	/**
	 * Like checkParamCount but accepts either of two counts; it is used where a sub-type later
	 * narrows the count.
	 */
	private void checkParamCountAny(String command, int readSize, int expSize1 ,int expSize2) throws Exception {
		if (readSize != expSize1 &&  readSize != expSize2) {
			throw new Exception(
					"oMass API exception!!"
							+ "Parameter number is not correct." + String.format("Cmd='%s', (Expect/Read):(_expSize/%d)", command, readSize));
		}

	}


	public void reset() {
		controller.releaseConnection();
	}

	public void setLevel(int tranId) {
		controller.setConnectionMode(tranId);

	}

	/**
	 * Expects at least "olaser:<action>"; any other first part is ignored. poweron applies a fixed
	 * setup (op mode 0, strength 15, frequency 15, direct set) before starting. poweroff and pause
	 * both stop output and report not running, but only poweroff also reports powerOffTime.
	 * "olaser:time:N" uses Integer.parseInt, so a non-integer N throws NumberFormatException.
	 */
	public void handleLaserCommand(int tranId, String lowCase, boolean force_trans) {
		String[] parts = lowCase.split(":");
		if (parts[0].compareTo("olaser") == 0) {
			if (parts[1].compareTo("poweron") == 0) {
				controller.setOpMode(0);
				controller.setStrength(tranId, 15,  force_trans);
				controller.setFrequency(tranId, 15, force_trans);
				controller.setSlowSetMode(false);
				controller.startOutputMode(tranId, force_trans);
				statusListener.onState(true);
			} else if (parts[1].compareTo("poweroff") == 0) {
				controller.stopOutput(tranId, force_trans);
				controller.reportLaserStrength(powerOffTime);
				statusListener.onState(false);
			} else if (parts[1].compareTo("pause") == 0) {
				controller.stopOutput(tranId, force_trans);
				statusListener.onState(false);
			} else if (parts[1].compareTo("time") == 0) {
				powerOffTime = Integer.parseInt(parts[2]);
			}
		}

	}

	/**
	 * Same as runUrlCmd with force_trans false.
	 */
	public boolean runCommand(int tranId, String url) throws Exception {
		return runUrlCmd(tranId, url,false);
	}

	/**
	 * Dispatches on the command's prefix and splits it on "_" for parameters, e.g. "freq_7" gives
	 * parts ["freq","7"]. The prefix tests run in order, so each longer prefix (start1905,
	 * str1905, freq1905, width1905) must stay before the shorter one it starts with. Unknown
	 * prefixes fall through and return true; false comes only from a bad two-part start mode or a
	 * wrong adjustParam count, while bad values throw.
	 */
	public boolean runUrlCmd(int tranId,String shortUrl, boolean force_trans) throws Exception {
		if (Defaults.debugLog) {
			Log.d(tag, "OmassApi runUrlCmd "+shortUrl);
		}
		// Used only in log and error messages.
		final String url = "omass://" + shortUrl;

		String[] parts = shortUrl.split("_");
		int length = parts.length;
		// Extra parts are ignored, but running state is reported in every case.
		if (shortUrl.startsWith("start1905")) {
			if (length == 1) { 
				controller.startOutput1905(tranId, force_trans);
			}
			statusListener.onState(true);
		}else if (shortUrl.startsWith("start")) {
			if (Defaults.debugLog) {
				Log.i(tag, "OmassApi runUrlCmd startsWith "+shortUrl);
			}			
			if (length == 1) { 
				controller.setSlowSetMode(true);
				controller.startOutputMode(tranId, force_trans); 
			} else if (length == 2) {
				DebugLog.logInfo("OmassApi start" +shortUrl);
				String mode = parts[1];
				// In this two-part form, "directNew" also matches the direct test below, since
				// indexOf(...) == 0 checks only the start of the text.
				if (mode.indexOf("slowUp") == 0) {
					DebugLog.logInfo("OmassApi start :slowUp" );
					controller.setSlowSetMode(true);
				} else if (mode.indexOf("direct") == 0) {
					DebugLog.logInfo("OmassApi start :direct" );
					controller.setSlowSetMode(false);
				} else {
					return false;
				}
				controller.startOutputMode(tranId,  force_trans);
			} else if (length == 3) {
				String mode = parts[1];
				// The time is parsed and range-checked before the mode is examined, though only
				// the direct branch uses it.
				int time = parseIntSafe(parts[2]);

				if (time < 0) {
					throw new Exception(
							"Omass API error! illegal parameter is found(" + url
									+ ")");
				}
	
				if (mode.indexOf("slowUp") == 0) {
					DebugLog.logInfo("OmassApi start 1:slowUp" );
					controller.setSlowSetMode(true);
					controller.startOutputMode(tranId, force_trans);
				} else if (mode.indexOf("directNew") == 0) {	
					DebugLog.logInfo("OmassApi start 2:directNew" );
					controller.setSlowSetMode(false);
					controller.startOutputMode(tranId,  force_trans);
				} else if (mode.indexOf("direct") == 0) {
					DebugLog.logInfo("OmassApi start 3:direct" );
					controller.setSlowSetMode(false);
					// A time of 1 starts the normal output. Any other value sets op mode 0 and
					// passes -1 for strength, frequency and width with the given time, e.g.
					// "start_direct_30" calls startOutput(tranId, -1, -1, -1, false, 30,
					// force_trans).
					if (time == 1 ) {
						controller
								.startOutputMode(tranId,
										 force_trans);
					} else {
						
						controller.setOpMode(0);	
						controller.startOutput(
								tranId,  -1,
								-1, -1, false, time,  force_trans);
					}
				} else {
					controller.startOutputMode(tranId, force_trans);
				}
			} else if (length == 6) {
				// Full form start_<strength>_<freq>_<width>_<mode>_<time>, with each of the first
				// three in 0..15; e.g. "start_10_5_3_slowUp_60" starts with slowup true and time
				// 60.
				int strength = parseIntSafe(parts[1]);
				if (strength > 15 || strength < 0) {
					throw new Exception(
							"Omass API error! illegal parameter is found(" + url
									+ ")");
				}
				int freq = parseIntSafe(parts[2]);
				if (freq > 15 || freq < 0) {
					throw new Exception(
							"Omass API error! illegal parameter is found(" + url
									+ ")");
				}
				int width = parseIntSafe(parts[3]);
				if (width > 15 || width < 0) {
					throw new Exception(
							"Omass API error! illegal parameter is found(" + url
									+ ")");
				}
				boolean slowup = false;

				String mode = parts[4];
				if (mode.indexOf("slowUp") == 0) {
					slowup = true;
				} else if (mode.indexOf("direct") == 0) {
					controller.setOpMode(0);
					slowup = false;
				} else {
					throw new Exception(
							"Omass API error! illegal parameter is found(" + url
									+ ")");
				}

				int time = parseIntSafe(parts[5]);
				if (time < 0) {
					throw new Exception(
							"Omass API error! illegal parameter is found(" + url
									+ ")");
				}

				// Op mode 0 is set for both modes before starting.
				controller.setOpMode(0);
				controller.startOutput(tranId, strength,freq,
						 width, slowup, time, force_trans);
			}
			statusListener.onState(true);
		} else if (shortUrl.startsWith("pause")) {
			// Unlike stop, pause leaves the reported running state unchanged.
			checkParamCount(url, length, 1);
			controller.stopOutput(tranId,  force_trans);
		} else if (shortUrl.startsWith("stop")) {
			checkParamCount(url, length, 1);
			controller.stopOutput(tranId,  force_trans);
			statusListener.onState(false);
		} else if (shortUrl.startsWith("opmode")) {
			checkParamCount(url, length, 2);
			int opMode = parseIntSafe(parts[1]);
			boolean modeChanged = false;
			// If output is running and the requested mode differs from the current one, output is
			// stopped here and restarted with startOutput1905 after the switch.
			if (controller.isRunning() && opMode != controller.opMode) {
				controller.stopOutput(tranId,  force_trans);
				modeChanged = true;
			} 
				
			
			switch (opMode) {
			case 0:
				controller.setOpMode(0);
				controller.setSlowSetMode(false);
				break;
			case 1:
				// While idle, modes 1 and 3 are not applied, though a running output stopped above
				// is still restarted.
				if (!idle) {
				controller.setOpMode(1);
				controller.setSlowSetMode(false);
				}
				break;
			case 2:		
				controller.setOpMode(2);
				break;
			case 3:
				if (!idle) {
				controller.setOpMode(3);	
				}
				
				break;
			 
			default:
				throw new Exception(
						"Omass API error!!Opmode is out of bound(" + url
								+ ")");
			}

			if (modeChanged) {
				controller.startOutput1905(tranId,  force_trans);
			}

		} else if (shortUrl.startsWith("pattern")) { 
			// While idle, pattern commands are ignored and reported as successful.
			if (idle) { 
			
				return true;
			}
			// A loose check for 2 or 3 parts first ensures parts[1] exists. Each type then
			// requires its exact count: 2 for types 0 to 2, and 3 for 254 and 255, whose third
			// part is the user pattern, e.g. "pattern_255_abc".
			checkParamCountAny(url, length,2,3);
			
			int patternType = parseIntSafe(parts[1]);
			
			if (patternType == 0) {
				checkParamCount(url, length, 2);
				controller.setPatternType(0);
				// On running output, a pattern change takes effect by stopping the output and
				// starting it again.
				if (controller.isRunning()) {
					controller.stopOutput(tranId,  force_trans);
					controller.startOutputMode(tranId, force_trans);
				}
			} else if (patternType == 1) {
				checkParamCount(url, length, 2);
				controller.setPatternType(1);
				if (controller.isRunning()) {
					controller.stopOutput(tranId,  force_trans);
					controller.startOutputMode(tranId, force_trans);
				}
			} else if (patternType == 2) {
				checkParamCount(url, length, 2);
				controller.setPatternType(2);
				if (controller.isRunning()) {
					controller.stopOutput(tranId,  force_trans);
					controller.startOutputMode(tranId, force_trans);
				}				
			} else if (patternType == 254) {
				checkParamCount(url, length, 3);
				controller.setUserPattern(parts[2]);

				controller.setPatternType(254);
				if (controller.isRunning()) {
					controller.stopOutput(tranId,  force_trans);
					// Type 254 restarts with startOutput1905; the other types restart with
					// startOutputMode.
					controller.startOutput1905(tranId, force_trans);
				}
			}

			else if (patternType == 255) {
				checkParamCount(url, length, 3);
				controller.setUserPattern(parts[2]);

				controller.setPatternType(255);
				if (controller.isRunning()) {
					controller.stopOutput(tranId,  force_trans);
					controller.startOutputMode(tranId, force_trans);
				}
			} else {

				throw new Exception(
						"Omass API error!!Pattern type is out of bound(" + url
								+ ")");
			} 


		} else if (shortUrl.startsWith("custPat")) { 
			if (idle) { 
				return true;
			}
			checkParamCountAny(url, length,2,3);
			

			// Only sub-type 0 exists. "custPat_0_data" stores data as the user pattern under type
			// 254, while "custPat_0" passes the first count check but fails the exact one.
			if (parseIntSafe(parts[1])!= 0) {
				throw new Exception(
						"Omass API error!!Pattern type is out of bound(" + url
								+ ")");
			}
			checkParamCount(url, length, 3);
			controller.setUserPattern(parts[2]);
			controller.setPatternType(254);
			if (controller.isRunning()) {
				controller.stopOutput(tranId,  force_trans);
				controller.startOutputMode(tranId, force_trans);
			}
		} else if (shortUrl.startsWith("dual")) {
			checkParamCount(url, length, 2);
			// Compared in lower case with a fixed locale, so "ON" and "Off" match regardless of
			// the device's default locale.
			if (parts[1].toLowerCase(Locale.ENGLISH).compareTo("on") == 0) {
				controller.setDirection(tranId, true,  force_trans);
			} else if (parts[1].toLowerCase(Locale.ENGLISH).compareTo("off") == 0) {
				controller.setDirection(tranId, false,  force_trans);
			} else {
				throw new Exception("Omass API error! illegal parameter is found("
						+ url + ")");
			}
		} else if (shortUrl.startsWith("str1905")) {
			checkParamCount(url, length, 2);
			int keyCount = parseIntSafe(parts[1]);
			// The 1905 form takes a strength count from 0 to 100.
			if (keyCount <= 100 && keyCount >= 0) {
				controller.setStrengthCount(tranId, keyCount,  force_trans);
			}else{
				throw new Exception("Omass API error! illegal parameter is found("
						+ url + ")");
			}
		} else if (shortUrl.startsWith("str")) {
			checkParamCount(url, length, 2);
			int keyCount = parseIntSafe(parts[1]);
			// Valid levels are indices into LookupTables.levelTable, from 0 to its length minus 1.
			if (keyCount < LookupTables.levelTable.length && keyCount >= 0) {
				controller.setStrength(tranId, keyCount,  force_trans);
			}else{
				throw new Exception("Omass API error! illegal parameter is found("
						+ url + ")");
			}
		} else if (shortUrl.startsWith("freq1905")) {
				checkParamCount(url, length, 2);
				int value = parseIntSafe(parts[1]);
				if (value <= 2000 && value >= 0) {
					controller.setFrequencyValue(tranId, value, force_trans);
				} else {
					throw new Exception(
							"Omass API error! illegal parameter is found(" + url
									+ ")");
				}
		} else if (shortUrl.startsWith("freq")) {
			checkParamCount(url, length, 2);
			int keyCount = parseIntSafe(parts[1]);
			if (keyCount <= 15 && keyCount >= 0) {
				controller.setFrequency(tranId, keyCount, force_trans);
			} else {
				throw new Exception(
						"Omass API error! illegal parameter is found(" + url
								+ ")");
			}
		} else if (shortUrl.startsWith("width1905")) {
				checkParamCount(url, length, 2);
				int keyCount = parseIntSafe(parts[1]);
				// The 1905 width goes to setPulseWidthOnly, which takes no force_trans.
				if (keyCount <= 32 && keyCount >= 0) {
					controller.setPulseWidthOnly(tranId, keyCount);
				} else {
					throw new Exception(
							"Omass API error! illegal parameter is found(" + url
									+ ")");
				}
		} else if (shortUrl.startsWith("width")) {
			checkParamCount(url, length, 2);
			int keyCount = parseIntSafe(parts[1]);
			if (keyCount <= 15 && keyCount >= 0) {
				controller.setPulseWidth(tranId, keyCount, force_trans);
			} else {
				throw new Exception(
						"Omass API error! illegal parameter is found(" + url
								+ ")");
			}
		} else if (shortUrl.startsWith("adjustParam")) {
			 
			// Uses Integer.parseInt instead of parseIntSafe, so a decimal like "50.5" throws
			// NumberFormatException rather than being rounded. With three parts, the second scale
			// defaults to 100, e.g. "adjustParam_80_50" gives (80, 50, 100); every value must be
			// in 5..100.
			int EXPSIZE = length;
			int mainPercent = 0;
			int fixedPercent = 0 ;
			int sencondScale = 0;
			if (EXPSIZE == 3) {
				mainPercent =    Integer.parseInt(parts[1]);
				fixedPercent = Integer.parseInt(parts[2]);
				 
				sencondScale = 100;
			} else if (EXPSIZE == 4) {
				mainPercent =    Integer.parseInt(parts[1]);
				fixedPercent = Integer.parseInt(parts[2]);
				sencondScale = Integer.parseInt(parts[3]);
			} else {
				return false;
			}
			if (mainPercent <= 100 && mainPercent >= 5) {
			} else {
				throw new Exception("Omass API error! illegal parameter is found(" + url + ")");
			}
			if (fixedPercent <= 100 && fixedPercent >= 5) {
			} else {
				throw new Exception("Omass API error! illegal parameter is found(" + url + ")");
			}
			if (sencondScale <= 100 && sencondScale >= 5) {
			} else {
				throw new Exception("Omass API error! illegal parameter is found(" + url + ")");
			}

			controller.setStrengthScale( tranId , mainPercent, fixedPercent, sencondScale);
		} else if (shortUrl.startsWith("param1905") || shortUrl.startsWith("param")) {
			// param1905 is also matched by the plain param test. Both forms take mhz 0..100, width
			// 0..2000 and strength 0..32, plus an optional direction.
			if (length== 4 || length== 5) {
			
				int mhz = parseIntSafe(parts[1]);
				if (mhz > 100 || mhz < 0) {
					throw new Exception(
							"Omass API error! illegal parameter is found(" + url
									+ ")");
				}
				int width = parseIntSafe(parts[2]);
				if (width > 2000 || width < 0) {
					throw new Exception(
							"Omass API error! illegal parameter is found(" + url
									+ ")");
				}
				int strength = parseIntSafe(parts[3]);
				
				if (strength > 32 || strength < 0) {
					throw new Exception(
							"Omass API error! illegal parameter is found(" + url
									+ ")");
				}

				// direction: 0 = none ("X"), 1 = "L", 2 = "R"; older firmware only knows 0 and 1
				int direct = 0;
				// A non-empty productInfo overrides any direction part; with four parts and no
				// productInfo, the direction stays 0. getVersion returns 0 for N/A or unparsable
				// text, so such firmware takes the older mapping. With empty productInfo,
				// "param_50_300_20_R" gives 2 on firmware 1.10 and 1 on 1.05.
				if (length == 5 || controller.productInfo.length() > 0) {
					String puraDirection=null;
					if (controller.productInfo.length() > 0) {
						 puraDirection = controller.productInfo;
						DebugLog.logInfo("DBG_oMassDirection:" +puraDirection);
					}else{
						puraDirection =parts[4];
					}
					try {
						if (getVersion() < (float) 1.06) {
							if (!puraDirection.equals("X")) {
								if (puraDirection.equals("L") || puraDirection.equals("R")) {
									direct=1;
								}
							}
						} else {
							if (puraDirection.equals("X")) { 
								direct = 0;
							} else if (puraDirection.equals("L")) { 
								direct = 1;
							} else if (puraDirection.equals("R")) { 
								direct = 2;
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						direct = 0;
					}
				}

				controller.setStrengthVoltage(tranId, mhz, width, strength, direct, force_trans);
			} else {
				throw new Exception(
						"oMass API exception!!"
								+ "Parameter number is not correct.Cmd="
								+ url + " (Expect/Read):(_expSize"
								+ length + ")");
			} 
		}else if (shortUrl.startsWith("notice")) {
			checkParamCount(url, length, 1);
			 
			// Notice and settings take no parameters and are forwarded as types 3 and 4.
			noticeListener.onNotice(3,
					null);
		}else if (shortUrl.startsWith("settings")) {
			checkParamCount(url, length, 1);
			 
			noticeListener.onNotice(4,
					null);
		}
		return true;
	}


	public void sendPolling() {
		if (debug)
		{Log.d(tag, "OmassApi sendPolling ");}
		controller.sendPollingNow();
	}

	public void setEventListener(ResultListener eventListener) {
		this.eventListener = eventListener;
	}

	public int sendData(int id,byte[] data) {
		return controller.setFeature(id, data);
	}

	public void setNoticeListener(NoticeCallback noticeListener) {
		this.noticeListener = noticeListener;
	}

	/**
	 * Must be set before the controller sends or receives through the transport, since the wrapper
	 * calls it directly.
	 */
	public void setDataHandler(TransferCodec dataHandler) {
		this.dataHandler  = dataHandler;
	}

	public void setStatusListener(UsbCallback statusListener) {
		this.statusListener  = statusListener;
	}

	public void setCommandHandler(Codec commandHandler) {
		this.commandHandler = commandHandler;
		
	}

	/**
	 * stopPolling is also called from finalize, but finalize runs only if and when the object is
	 * garbage collected, so shutdown is the dependable way to stop polling.
	 */
	public void shutdown() {
		controller.stopPolling();
	} 
	
	@Override
	protected void finalize() throws Throwable{
		super.finalize();
		controller.stopPolling(); 
	}


	/**
	 * Synchronized on this instance, so concurrent certification calls through this object run one
	 * at a time.
	 */
	public synchronized boolean checkStatus(int id) throws Exception {
		return controller.certifyByDeviceId(id);
	}

	public byte[] readData(int id,int interval) {
		return controller.readFeatureWithLength(id, interval);
	}

	/**
	 * "N/A" and text that does not parse as a float both give 0.0; e.g. "1.06" gives 1.06f, which
	 * the param command compares against 1.06.
	 */
	public float getVersion() {
		if (controller.getFirmwareVersionText().equals("N/A")) {
			return 0.0F;
		} else {
			try {
				return Float.parseFloat(controller.getFirmwareVersionText());
			} catch (Exception e) {
				
				e.printStackTrace();
				
			}
		}
		return 0.0F;
	}
 


	
	public String getVersionText() {
		return controller.getFirmwareVersionText();
	}
	public OmassCtrl getController() {
		return controller;
	}

	
	public String readInfo(int id) throws Exception {
		return controller.readCustomerInfo(id);
	}
	public void stop() {
		controller.onResume();
	}
}
