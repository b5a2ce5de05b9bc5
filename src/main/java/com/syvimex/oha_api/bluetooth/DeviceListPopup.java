/*
 * Shows a popup listing Bluetooth devices from a shared data source, sorted strongest signal
 * first, with a row per device. Each row shows the name, address and connection icon, and
 * optionally run, LED and +/- controls for three per-device parameters. Clicks change the device's
 * fields in place and pass the device to the registered OnDeviceActionListener. The constructor
 * inflates and wires the views, showAtLocation attaches the adapter and pulls the current list,
 * and refreshDeviceList re-sorts and asks the main thread to redraw. The device list is shared
 * with the data source, so sorting and parameter edits act on the caller's objects.
 */
package com.syvimex.oha_api.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.bluetooth.control.IdRes;
import app.bluetooth.control.LayoutRes;
import app.bluetooth.control.ResourceIds;
import app.bluetooth.control.StringRes;

import com.syvimex.oha_api.API.Defaults;
import com.syvimex.oha_api.oMass.LookupTables;
import com.syvimex.oha_api.utility.DebugLog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Popup listing Bluetooth devices sorted by rssi, with per-device connect, LED, run and
 * frequency/width/strength controls. Actions go to a OnDeviceActionListener.
 */
public class DeviceListPopup extends PopupWindow {
	private Context context;
	private int popupWidth = 600;
	private int popupHeight = 600;
	DeviceAdapter adapter;
	ListView   deviceListView;
	public Handler mainHandler;
	/**
	 * Points at the data source's own list after refreshDeviceList, so sorting here reorders that
	 * list too; row positions index into it.
	 */
	private List<BluetoothMultiCtrl.DeviceInfo> devices;
	private OnDeviceActionListener actionListener;
	EditText logView;
	String logText;
	View contentView;
	/**
	 * Selects between the full row (run, parameter rows, expand arrow) and a name-only row whose
	 * title click connects.
	 */
	boolean controlsVisible;
	/**
	 * Set to the row position of the last run click.
	 */
	int selectedIndex;
	/**
	 * One flag for the whole popup, not per device: every LED click on any row flips it and sends
	 * the new state.
	 */
	boolean ledOn;
	CheckBox floatButtonCheck;
	/**
	 * Shows or hides the frequency, width and strength rows of one list item and swaps the arrow
	 * icon. With v null the row is found by position. ListView children cover only the visible
	 * rows, so the child index is pos minus the first visible position: first visible 3 and pos 5
	 * gives child 2.
	 */
	private void toggleExpand(View v,int pos) {
		int startIndex = deviceListView.getFirstVisiblePosition();
		View viewExp;
		if (v!=null)
			viewExp = v;
		else
			viewExp = deviceListView.getChildAt(pos - startIndex);
		RelativeLayout llFreq, llWidth, llStrg;
		ImageView ivExtend;
		ivExtend = (ImageView) viewExp.findViewById(IdRes.ivExtend);
		llFreq   =  (RelativeLayout) viewExp.findViewById(IdRes.llFreq);
		llWidth  =  (RelativeLayout) viewExp.findViewById(IdRes.llWidth);
		llStrg   =  (RelativeLayout) viewExp.findViewById(IdRes.llStrg);
		// The frequency row's visibility alone decides the state, so the three rows are always
		// switched together.
		if (llFreq.getVisibility() == View.VISIBLE) {
			llFreq.setVisibility(View.GONE);
			llWidth.setVisibility(View.GONE);
			llStrg.setVisibility(View.GONE);
			ivExtend.setImageResource(ResourceIds.expanded_no);
		} else {
			ivExtend.setImageResource(ResourceIds.expanded_yes);
			llFreq.setVisibility(View.VISIBLE);
			llWidth.setVisibility(View.VISIBLE);
			llStrg.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Looks up the log text view on first use, makes it visible and scrollable, then appends the
	 * line and rewrites the whole text each time.
	 */
	public 	void appendLog(String string) {
		if (logView == null) {
			logView = (EditText) contentView.findViewById(IdRes.tvTestResult);
			logView.setVisibility(View.VISIBLE);
			logView.setMovementMethod(ScrollingMovementMethod.getInstance());
		}
		logText += string;
		logText += "\n";
		logView.setText(logText);		
		// The text always ends with a newline, so length minus one puts the cursor just before it,
		// on the last line, and scrolls there: "ok\n" has length 3, giving selection 2.
		logView.setSelection(logText.length() - 1);
	}

	/**
	 * Takes the data source's list, sorts it by descending rssi, and posts the redraw to the main
	 * looper so it can be called from any thread.
	 */
	public void refreshDeviceList() {
		devices = dataSource.devices;
		DebugLog.logInfo("Bluetooth : UpdateDeviceList " + devices.size());
		// compare returns d2.rssi minus d1.rssi, so higher rssi comes first: -40 against -70 gives
		// -30, placing the -40 device ahead.
		Collections.sort(devices, new Comparator() {
			public int compare(Object o1, Object o2) {
				BluetoothMultiCtrl.DeviceInfo d1 = (BluetoothMultiCtrl.DeviceInfo) o1;
				BluetoothMultiCtrl.DeviceInfo d2 = (BluetoothMultiCtrl.DeviceInfo) o2;
				return d2.rssi - d1.rssi;
			}
		});
		DebugLog.logInfo("Bluetooth : UpdateDeviceList cp1");
		if (adapter != null) { // 数据发生变化时,必须通知列表刷新界面，这里应该通知主线程
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					adapter.notifyDataSetChanged();
				}
			});
		}
	}

	/**
	 * Shows the popup, then creates and attaches the adapter on the first show only; later shows
	 * reuse it.
	 */
	@Override
	public void showAtLocation(View v, int gravity, int x, int y) {
		super.showAtLocation(v, gravity, x, y);
		if (adapter == null) {
			adapter = new DeviceAdapter();
			deviceListView.setAdapter(adapter);
		}
		// Must follow the adapter creation: the adapter constructor sets devices to an empty list,
		// and this call replaces it with the data source's list.
		refreshDeviceList();
		// setChecked runs the change listener when the state differs, which saves the preference
		// and calls onFloatToggled, so the action listener must be set before showing.
		floatButtonCheck.setChecked(AppPreferences.showBleFloatButton);
	}

	/**
	 * Builds one row per device, reusing inflated rows through a ViewHolder stored in the view
	 * tag. Each bind attaches fresh click listeners that hold the row position, and they read the
	 * device at that position when clicked.
	 */
	class DeviceAdapter extends BaseAdapter {
		/**
		 * Filled only when a row is first inflated, keyed by the position it was inflated for.
		 */
		HashMap<Integer, View> viewCache = new HashMap<Integer, View>();

		public DeviceAdapter() {
			devices = new ArrayList<BluetoothMultiCtrl.DeviceInfo>();
		}

		@Override
		public int getCount() {
			return devices.size();
		}
		@Override
		public Object getItem(int index) {
			return devices.get(index);
		}
		@Override
		public long getItemId(int id) {
			return id;
		}
		@Override
		public View getView(final int index, View convertView, ViewGroup group) {
			DebugLog.logInfo("Bluetooth :dialog getview cp0");
			ViewHolder holder;
			// A null convertView means no row to recycle, so the layout is inflated and every
			// child view is looked up once into the holder.
			if (convertView == null) {
				DebugLog.logInfo("Bluetooth :dialog getview cp0.1");
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(
						LayoutRes.clom_bluetooth_new, null);
				holder = new ViewHolder();
				holder.deviceName = (TextView) convertView
						.findViewById(IdRes.tvDeviceName);
				holder.uuidText = (TextView) convertView
						.findViewById(IdRes.tvUUID);
				holder.connectIcon = (ImageView) convertView
						.findViewById(IdRes.pic_connect);
				holder.runIcon = (ImageView) convertView
						.findViewById(IdRes.pic_run);
				holder.minusFreqIcon = (ImageView) convertView
						.findViewById(IdRes.iv_minusn_freq);
				holder.plusFreqIcon = (ImageView) convertView
						.findViewById(IdRes.iv_plus_freq);
				holder.minusWidthIcon = (ImageView) convertView
						.findViewById(IdRes.iv_minusn_width);
				holder.plusWidthIcon = (ImageView) convertView
						.findViewById(IdRes.iv_plus_width);
				holder.minusStrengthIcon = (ImageView) convertView
						.findViewById(IdRes.iv_minusn_strg);
				holder.plusStrengthIcon = (ImageView) convertView
						.findViewById(IdRes.iv_plus_strg);
				holder.ledIcon = (ImageView) convertView
						.findViewById(IdRes.iv_led);
				holder.freqValue = (TextView) convertView
						.findViewById(IdRes.tvFreqValue);
				holder.widthValue = (TextView) convertView
						.findViewById(IdRes.tvWidthValue);
				holder.strengthValue = (TextView) convertView
						.findViewById(IdRes.tvstrgValue);

				final ImageView ivExtend = (ImageView) convertView
						.findViewById(IdRes.ivExtend);
				holder.freqLayout   =  (RelativeLayout) convertView.findViewById(IdRes.llFreq);
				holder.titleLayout =  (RelativeLayout) convertView.findViewById(IdRes.llTitle);
				viewCache.put(index, convertView);
				convertView.setTag(holder);// 绑定ViewHolder对象
			} else {
				DebugLog.logInfo("Bluetooth :dialog getview cp0.2");
				holder = (ViewHolder) convertView.getTag();
				// 取出ViewHolder对象
			}
			// The list may shrink between layout and binding, so a position past the end returns
			// the row unbound.
			if (index >= devices.size()) {
				DebugLog.logInfo("Bluetooth :dialog getview cp0.3");
				return convertView;// avoid crash
			}
			BluetoothMultiCtrl.DeviceInfo device = devices.get(index);
			final String deviceName = device.name;
			// Debug builds add the rssi to the label; the status text is appended only when it is
			// not empty. A null or empty name shows the unknown-device string instead.
			if (deviceName != null && deviceName.length() > 0) {
				if (Defaults.debugLog) {
					if (device.statusText.equals(""))
						holder.deviceName.setText(String.format("%s , %d",
								deviceName, device.rssi));
					else
						holder.deviceName.setText(String.format(
								"%s , %d , %s", deviceName, device.rssi, device.statusText));
				} else {
					if (device.statusText.equals(""))
						holder.deviceName
								.setText(String.format("%s", deviceName));
					else
						holder.deviceName.setText(String.format("%s , %s", deviceName,device.statusText));
				}
			} else {
				holder.deviceName.setText(StringRes.unknown_device);
			}
			holder.uuidText.setText(device.device.getAddress());
			DebugLog.logInfo("Bluetooth :dialog getview " + device.device.getAddress());
			// A connected device shows the enabled icon and the LED button; disconnected hides the
			// LED with INVISIBLE so the row keeps its layout.
			if (device.connected) {
				holder.connectIcon.setImageResource(ResourceIds.bluetooth_enable);
				DebugLog.logInfo("Bluetooth :dialog getview bIsConnected true");
				holder.ledIcon.setVisibility(View.VISIBLE);
				if (controlsVisible) {
					holder.runIcon.setVisibility(View.VISIBLE);
					holder.minusFreqIcon.setVisibility(View.VISIBLE);
					holder.plusFreqIcon.setVisibility(View.VISIBLE);
					holder.minusWidthIcon.setVisibility(View.VISIBLE);
					holder.plusWidthIcon.setVisibility(View.VISIBLE);
					holder.minusStrengthIcon.setVisibility(View.VISIBLE);
					holder.plusStrengthIcon.setVisibility(View.VISIBLE);
					holder.minusFreqIcon.setOnClickListener(new MinusFreqClickListener(index));
					holder.plusFreqIcon.setOnClickListener(new PlusFreqClickListener(index));
					holder.minusWidthIcon.setOnClickListener(new MinusWidthClickListener(index));
					holder.plusWidthIcon.setOnClickListener(new PlusWidthClickListener(index));
					holder.minusStrengthIcon.setOnClickListener(new MinusStrengthClickListener(index));
					holder.plusStrengthIcon.setOnClickListener(new PlusStrengthClickListener(index));
					// Values are formatted only while the frequency row is expanded; a collapsed
					// row keeps its old text.
					if (holder.freqLayout.getVisibility() == View.VISIBLE) {
						// pollInterval indexes the scale table directly; the +/- listeners keep it
						// within 0 to 15.
						float freq = LookupTables.scaleTable[device.pollInterval];
						holder.freqValue.setText(String.format("%.01fHz",freq));
						// Masking with 0xff reads the byte as unsigned; each step is 50 us, so
						// txLevel 4 shows 200us.
						holder.widthValue.setText(((device.txLevel&0xff)*50) + "us");
						// Each packetLen step is 5 percent above a 25 percent base: 0 shows 25%,
						// 15 shows 100%.
						int vp = ((int)(device.packetLen))*5 + 25; 
						holder.strengthValue.setText(String.format("%d%%",vp));
					}
					holder.runIcon.setOnClickListener(new RunClickListener(index));
				}
			} else {
				holder.connectIcon.setImageResource(ResourceIds.bluetooth_disable);
				DebugLog.logInfo("Bluetooth :dialog getview bIsConnected false");
				holder.ledIcon.setVisibility(View.INVISIBLE);
				if (controlsVisible) {
					holder.runIcon.setVisibility(View.INVISIBLE);
					holder.minusFreqIcon.setVisibility(View.INVISIBLE);
					holder.plusFreqIcon.setVisibility(View.INVISIBLE);
					holder.minusWidthIcon.setVisibility(View.INVISIBLE);
					holder.plusWidthIcon.setVisibility(View.INVISIBLE);
					holder.minusStrengthIcon.setVisibility(View.INVISIBLE);
					holder.plusStrengthIcon.setVisibility(View.INVISIBLE);
				}
			}
			DebugLog.logInfo("Bluetooth :dialog getview cp1");
			// Name-only mode hides the controls and expand arrow and removes the three parameter
			// rows and three divider rows with GONE so they take no space.
			if (!controlsVisible) {
				holder.runIcon.setVisibility(View.INVISIBLE);
				holder.minusFreqIcon.setVisibility(View.INVISIBLE);
				holder.plusFreqIcon.setVisibility(View.INVISIBLE);
				holder.minusWidthIcon.setVisibility(View.INVISIBLE);
				holder.plusWidthIcon.setVisibility(View.INVISIBLE);
				holder.minusStrengthIcon.setVisibility(View.INVISIBLE);
				holder.plusStrengthIcon.setVisibility(View.INVISIBLE);
				final ImageView ivExtend = (ImageView) convertView
						.findViewById(IdRes.ivExtend);
				ivExtend.setVisibility(View.INVISIBLE);
				final RelativeLayout llFreq = (RelativeLayout) convertView
						.findViewById(IdRes.llFreq);
				llFreq.setVisibility(RelativeLayout.GONE);

				final RelativeLayout llWidth = (RelativeLayout) convertView
						.findViewById(IdRes.llWidth);
				llWidth.setVisibility(RelativeLayout.GONE);
				final RelativeLayout llStrg = (RelativeLayout) convertView
						.findViewById(IdRes.llStrg);
				llStrg.setVisibility(RelativeLayout.GONE);
				RelativeLayout llLine = (RelativeLayout) convertView
						.findViewById(IdRes.llLine);
				llLine.setVisibility(RelativeLayout.GONE);
				RelativeLayout llLine2 = (RelativeLayout) convertView
						.findViewById(IdRes.llLine2);
				llLine2.setVisibility(RelativeLayout.GONE);
				RelativeLayout llLine3 = (RelativeLayout) convertView
						.findViewById(IdRes.llLine3);
				llLine3.setVisibility(RelativeLayout.GONE);
			} else {
				// In full mode a title tap expands or collapses the row instead of connecting.
				holder.titleLayout.setOnClickListener(new ExpandClickListener(
						index));
				if (device.running)
					holder.runIcon.setImageResource(ResourceIds.ctrl_stop);
				else
					holder.runIcon.setImageResource(ResourceIds.ctrl_play);
			}
			DebugLog.logInfo("Bluetooth :dialog getview cp2");
			// The connect icon and LED button get listeners in every mode, even while the LED is
			// hidden.
			holder.connectIcon.setOnClickListener(new ConnectClickListener(
					index));
			holder.ledIcon.setOnClickListener(new LedClickListener(
					index));
			// In name-only mode this replaces any expand listener left on a recycled row, so a
			// title tap connects.
			if (!controlsVisible)
				holder.titleLayout.setOnClickListener(new ConnectClickListener(
						index));
			DebugLog.logInfo("Bluetooth :dialog getview cp3");
			return convertView;
		}
		////////////////////////////////////////////////////////////////////////////
		// deviceList item click listerner
		class ExpandClickListener implements View.OnClickListener {
			/**
			 * Row position captured at bind time; the device is looked up by it only when clicked.
			 */
			private int mbtn;
			ExpandClickListener(int btn) {
				mbtn = btn;
			}
			@Override
			public void onClick(View v) {
				// Ignores the tap when the list has shrunk below the captured position.
				if (devices.size() < mbtn + 1)
					return;
				toggleExpand(null,mbtn);
			}
		}
		
		class LedClickListener implements View.OnClickListener {
			private int mbtn;

			LedClickListener(int btn) {
				mbtn = btn;
			}

			@Override
			public void onClick(View v) {
				if (devices.size() < mbtn + 1)
					return;
				// Flips the shared flag before sending, so the first click on any row sends true.
				ledOn = !ledOn;
				ImageView view = (ImageView) v;
				actionListener.onLedToggled(devices.get(mbtn).device,ledOn);
				if (Defaults.debugLog)
					Log.d("test", "onClick+holder.mbLedStatus:"
						+ (ledOn ? "on" : "off"));
				view.setImageResource(ledOn ? ResourceIds.blue_led : ResourceIds.blue_led_close);
			}
		}

		/**
		 * Raises packetLen by one, capped at 15, and sets packetLenRx from the level table at the
		 * new step.
		 */
		class PlusStrengthClickListener implements View.OnClickListener {
			private int mbtn;

			PlusStrengthClickListener(int btn) {
				mbtn = btn;
			}

			@Override
			public void onClick(View v) {
				// The new value is computed from the current field, so repeated clicks at 15 keep
				// sending 15.
				int nPluseStrength = devices.get(mbtn).packetLen + 1;
				if (nPluseStrength > 15) {
					nPluseStrength = 15;
				}

				devices.get(mbtn).packetLen = (byte) nPluseStrength;
				// Both fields change together before the listener is called, so onParamChanged
				// sees a matching pair.
				devices.get(mbtn).packetLenRx = (byte) LookupTables.levelTable[nPluseStrength];
				actionListener.onParamChanged(devices.get(mbtn));
				if (Defaults.debugLog)
					Log.d("test",
							"onClick+holder.nPluseStrength"
									+ String.format("%d:%d", mbtn,
											nPluseStrength));

			}
		}

		/**
		 * Lowers packetLen by one with a floor of 0 and updates packetLenRx from the level table
		 * the same way.
		 */
		class MinusStrengthClickListener implements View.OnClickListener {
			private int mbtn;

			MinusStrengthClickListener(int btn) {
				mbtn = btn;
			}

			@Override
			public void onClick(View v) {
				int nMbtnStrength = devices.get(mbtn).packetLen - 1;
				if (nMbtnStrength < 0) {
					nMbtnStrength = 0;
				}
				devices.get(mbtn).packetLen = (byte) nMbtnStrength;
				devices.get(mbtn).packetLenRx = (byte) LookupTables.levelTable[nMbtnStrength];
				actionListener.onParamChanged(devices.get(mbtn));
				if (Defaults.debugLog)
					Log.d("test",
							"onClick+holder.nPluseStrength"
									+ String.format("%d:%d", mbtn,
											nMbtnStrength));
			}
		}

		/**
		 * Raises txLevel by one, capped at 15, then reports the device.
		 */
		class PlusWidthClickListener implements View.OnClickListener {
			private int mbtn;

			PlusWidthClickListener(int btn) {
				mbtn = btn;
			}

			@Override
			public void onClick(View v) {
				// Computed as an int and cast back to byte; with the 0 to 15 clamp the cast never
				// wraps.
				int nPluseWidth = devices.get(mbtn).txLevel + 1;
				if (nPluseWidth > 15) {
					nPluseWidth = 15;
				}
				devices.get(mbtn).txLevel = (byte) nPluseWidth;
				actionListener.onParamChanged(devices.get(mbtn));

				if (Defaults.debugLog)
					Log.d("test",
							"onClick+holder.Iv_plus_PluseWidth"
									+ String.format("%d:%d", mbtn, nPluseWidth));

			}
		}
		/**
		 * Lowers txLevel by one with a floor of 0, then reports the device.
		 */
		class MinusWidthClickListener implements View.OnClickListener {
			private int mbtn;
			MinusWidthClickListener(int btn) {
				mbtn = btn;
			}

			@Override
			public void onClick(View v) {
				int nMbtnWidth = devices.get(mbtn).txLevel - 1;
				if (nMbtnWidth < 0) {
					nMbtnWidth = 0;
				}
				devices.get(mbtn).txLevel = (byte) nMbtnWidth;
				actionListener.onParamChanged(devices.get(mbtn));
				if (Defaults.debugLog)
					Log.d("test",
							"onClick+holder.PluseWidth"
									+ String.format("%d:%d", mbtn,
											nMbtnWidth));
			}
		}
		////////////////////////////////////////////////////////////////////////////
		class PlusFreqClickListener implements View.OnClickListener {
			private int mbtn;
			PlusFreqClickListener(int btn) {
				mbtn = btn;
			}

			@Override
			public void onClick(View v) {
				// pollInterval is clamped to 0..15, so the pair table reads entries 2n and 2n+1,
				// at most 30 and 31.
				int nPluseFreq = devices.get(mbtn).pollInterval + 1;
				if (nPluseFreq > 15) {
					nPluseFreq = 15;
				}

				devices.get(mbtn).pollInterval = (byte) nPluseFreq;
				// Example of the join: entries 1 and 10 format as "1a", which parses to 26 for
				// retryLimit.
				int p1 = LookupTables.pairTable[nPluseFreq*2];
				int p2 = LookupTables.pairTable[nPluseFreq*2+1];
				// the two table entries are joined as hex digits
				int value = Integer.parseInt(String.format("%x%x", p1, p2),16);
				devices.get(mbtn).retryLimit = value;
				actionListener.onParamChanged(devices.get(mbtn));
				if (Defaults.debugLog)
					Log.d("test",
							"onClick+holder.iv_plus_freq"
									+ String.format("%d:%d", mbtn, nPluseFreq));
			}
		}

		/**
		 * Lowers pollInterval by one with a floor of 0, derives retryLimit from the same pair of
		 * table entries, then reports the device.
		 */
		class MinusFreqClickListener implements View.OnClickListener {
			private int mbtn;

			MinusFreqClickListener(int btn) {
				mbtn = btn;
			}

			@Override
			public void onClick(View v) {
				int nMinusFreq = devices.get(mbtn).pollInterval - 1;
				if (nMinusFreq < 0) {
					nMinusFreq = 0;
				}
				devices.get(mbtn).pollInterval = (byte)nMinusFreq;
				
				int p1 = LookupTables.pairTable[nMinusFreq*2];
				int p2 = LookupTables.pairTable[nMinusFreq*2+1];
				// the two table entries are joined as hex digits
				int value = Integer.parseInt(String.format("%x%x", p1, p2),16);
				devices.get(mbtn).retryLimit = value;
				
				actionListener.onParamChanged(devices.get(mbtn));
				if (Defaults.debugLog)
					Log.d("test",
							"onClick+holder.iv_minusn_freq"
									+ String.format("%d:%d", mbtn, nMinusFreq));
			}
		}

		/**
		 * Passes the device at the captured position to onConnect.
		 */
		class ConnectClickListener implements View.OnClickListener {
			private int mbtn;

			ConnectClickListener(int btn) {
				mbtn = btn;
			}

			@Override
			public void onClick(View v) {
				if (devices.size() <= mbtn)
					return;
				// Re-sorts by descending rssi first, so the position is read against the same
				// order the rows were drawn from.
				Collections.sort(devices, new Comparator() {
					public int compare(Object o1, Object o2) {
						BluetoothMultiCtrl.DeviceInfo d1 = (BluetoothMultiCtrl.DeviceInfo) o1;
						BluetoothMultiCtrl.DeviceInfo d2 = (BluetoothMultiCtrl.DeviceInfo) o2;
						return d2.rssi - d1.rssi;
					}
				});
				BluetoothMultiCtrl.DeviceInfo btn = devices.get(mbtn);
				actionListener.onConnect(btn);
				if (Defaults.debugLog)
					Log.d("test", "Bluetooth :onClick+holder.pic_connect --Index: " + mbtn
							+ " name:" + btn.device.getName() + "--add:"
							+ btn.device.getAddress());
			}
		}

		/**
		 * Records the position as selectedIndex and passes that device to onRun; the run/stop icon
		 * is updated at the next bind from device.running.
		 */
		class RunClickListener implements View.OnClickListener {
			private int mbtn;

			RunClickListener(int btn) {
				mbtn = btn;
			}

			@Override
			public void onClick(View v) {
				if (Defaults.debugLog)
					Log.d("test", "onClick+ ibRun"
							+ String.format("%d", mbtn));
				selectedIndex = mbtn;
				actionListener.onRun(devices.get(mbtn));
			}
		}
	}

	// //////////////////////////////////////////////////
	static class ViewHolder {
		TextView  deviceName;
		TextView  uuidText;
		TextView  freqValue,widthValue,strengthValue;
		RelativeLayout freqLayout,titleLayout;
		ImageView   connectIcon, runIcon, ledIcon;
		ImageView   plusFreqIcon,  minusFreqIcon;             // +- Freq button
		ImageView   plusWidthIcon, minusWidthIcon;           
		ImageView   plusStrengthIcon, minusStrengthIcon;
	}

	/**
	 * Stores the size and data source, creates the main-thread handler used by refreshDeviceList,
	 * then inflates and wires the content view.
	 */
	public DeviceListPopup(Context ctx, int width, int height,BluetoothMultiCtrl2 data) {
		super(ctx);

		Calendar mCalendar = Calendar.getInstance(Locale.CHINA);
		mainHandler =  null;
		adapter = null;
		this.context = ctx;
		this.popupWidth = 600;
		this.popupHeight = height;
		controlsVisible=false;
		ledOn = false;
		logView = null;
		logText = "";
		this.popupWidth = width;
		dataSource = data;
		mainHandler = new Handler(Looper.getMainLooper());	
		initViewNew();
	}

	/**
	 * Inflates the dialog layout as the popup content and sets size, focus and outside-touch
	 * behaviour before binding child views.
	 */
	private void initViewNew() {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		contentView = inflater.inflate(LayoutRes.dialog_bluetooth_new, null);
		setContentView(contentView);
		setWidth(popupWidth);
		setHeight(popupHeight);
		setFocusable(true);
		// With focus, a background and outside touch enabled, a tap outside the popup dismisses
		// it.
		setBackgroundDrawable(new BitmapDrawable());
		setOutsideTouchable(true);
		bindViews();
	}

	public void dismiss() {
		super.dismiss();
	}
	RelativeLayout rootLayout;
	BluetoothMultiCtrl2 dataSource;

	/**
	 * Finds the list, float checkbox, close and refresh buttons and attaches their handlers; every
	 * handler except the background's calls actionListener, so it must be set before any click.
	 */
	public void bindViews() {
		floatButtonCheck = (CheckBox) contentView.findViewById(IdRes.checkBoxFloatBtn);
		TextView tvTitle = (TextView) contentView.findViewById(IdRes.tvTitle);
		deviceListView = (ListView) contentView.findViewById(IdRes.listView);
		rootLayout = (RelativeLayout) contentView.findViewById(IdRes.Rlbg);
		
		// Takes clicks on the background so they do not reach what lies behind.
		rootLayout.setOnClickListener(new View.OnClickListener(){
			@Override public void onClick(View v) {}
		});
		
		// Saves the new checkbox state as a preference before telling the listener.
		floatButtonCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				AppPreferences.setShowBleFloatButton(isChecked);
				actionListener.onFloatToggled(isChecked);
			}
		});
		
		deviceListView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
			}
		});

		// Tells the listener first, then dismisses.
		ImageView closeButton = (ImageView) contentView.findViewById(IdRes.ivClose);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override	public void onClick(View v) {
				actionListener.onClose();
				dismiss();
			}
		});

		// Only notifies the listener; the rows change when refreshDeviceList is next called.
		ImageView refreshButton = (ImageView) contentView.findViewById(IdRes.ivRefresh);
		refreshButton.setOnClickListener(new View.OnClickListener() {
			@Override	public void onClick(final View v) {
				actionListener.onRefresh();
			}
		});
	}
	
	/**
	 * Receives every user action from the popup. Parameter and run callbacks get the same
	 * DeviceInfo object held in the list, already updated.
	 */
	public interface OnDeviceActionListener {
		void onParamChanged(BluetoothMultiCtrl.DeviceInfo deviceInfo);
		void onLedToggled(BluetoothDevice btDevice,boolean ledOn);
		void onConnect(BluetoothMultiCtrl.DeviceInfo deviceInfo);
		void onRun(BluetoothMultiCtrl.DeviceInfo deviceInfo);
		void onRefresh();
		void onClose();
		void onFloatToggled(boolean floatOn);
	}
	/**
	 * Must be called before the popup is shown or clicked, since the handlers call the listener
	 * without a null check.
	 */
	public void setActionListener(OnDeviceActionListener listener) {
		this.actionListener = listener;
	}

}
