package com.syvimex.oha_api.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.os.ParcelUuid;

import java.util.UUID;

public class BleScanParser {

	/**
	 * Turns a 16-bit id into the Bluetooth base UUID. %04X pads to four upper-case hex digits,
	 * e.g. 0x2902 gives 00002902-0000-1000-8000-00805F9B34FB.
	 */
	public static String uuidFormat = "0000%04X-0000-1000-8000-00805F9B34FB";

	/**
	 * Describe the scan result.
	 * @return A one-line description of the scan result.
	 */
	public static String describeScanResult(BluetoothDevice device, int rssi, byte[] scanRecord)
	{

		String textScanResult = "";
		textScanResult += "Name: " + device.getName() + "  ";
		textScanResult += "MAC: " + device.getAddress() + "  ";
		textScanResult += "RSSI: " + rssi + "  ";
		textScanResult += "Scan Record:" + describeScanRecord(scanRecord);
		return textScanResult;

	}
	/**
	 * Read the manufacturer data of a scan record as text.
	 * @return The manufacturer data decoded as UTF-8.
	 */
	public static String getManufacturerText( byte[] scanRecord)
	{

		String textScanResult = "";
		textScanResult += decodeManufacturerData(scanRecord);
		return textScanResult;

	}
	/**
	 * Describe the ScanRecord.
	 * @return A one-line description of the advertisement data and Tx power in the ScanRecord.
	 */
	private static String describeScanRecord(byte[] scanRecord)
	{

		int length = 0;
		int type = 0;
		int i = 0;

		StringBuilder description = new StringBuilder();

		// Each advertising structure is a length byte, then a type byte and length-1 data bytes. A
		// zero length ends the record.
		while (i < scanRecord.length) {

			length = scanRecord[i++] & 0xFF;

			if (length == 0 || i >= scanRecord.length)
				break;

			// i now points at the type byte, so adding length below lands on the next length byte.
			type = scanRecord[i] & 0xFF;

			switch (type) {
				case 0xFF:
					// Data starts at i+3, past the type byte and the two-byte company id.
					int dataLength = Math.min(length - 3, scanRecord.length - (i + 3));
					if (dataLength <= 0)
						break;
					description.append("  Advertisement Data: ").append(ByteUtils.toSpacedHex(scanRecord, i + 3,
							dataLength));
					String value = ByteUtils.readPrintableString(scanRecord, i + 3, dataLength);
					if (value != null) {
						description.append(" (\"").append(value).append("\")");
					}
					break;
				case 0x0A:
					if (i + 1 < scanRecord.length) {
						// Tx power is a signed byte in dBm.
						description.append(" Tx Power: ").append(scanRecord[i + 1]);
					}
					break;
				default:
					break;
			}

			i += length;

		}

		return description.toString();
	}

	/**
	 * decode the Manufacturer Data Scan Record.
	 * @return The manufacturer data of the ScanRecord decoded as UTF-8.
	 */
	private static String decodeManufacturerData(byte[] scanRecord)
	{
		int length = 0;
		int type = 0;
		int i = 0;
		byte[] strBuf;
		StringBuilder description = new StringBuilder();

		while (i < scanRecord.length)
		{
			length = scanRecord[i++] & 0xFF;

			if (length == 0 || i >= scanRecord.length)
				break;

			type = scanRecord[i] & 0xFF;

			switch (type)
			{
				case 0xFF:
					// length counts the type byte and the two-byte company id before the data
					strBuf = new byte[Math.max(length - 3, 0)];
					try{
						// If the copy runs past the record end, arraycopy throws and this
						// structure adds nothing.
						System.arraycopy(scanRecord, i + 3, strBuf, 0, strBuf.length);
						String s = new String(strBuf, "UTF-8");
						description.append(s);
					}catch (Exception ex){

					}

					break;
				default:
					break;
			}
			i += length;
		}

		return description.toString();
	}

	/**
	 * Create a ParcelUuid from a 16-bit Bluetooth UUID.
	 * @return a ParcelUuid
	 */
	public static ParcelUuid toParcelUuid(long shortUuid)
	{
		String uuidString = String.format(uuidFormat, shortUuid & 0xFFFFL);
		return ParcelUuid.fromString(uuidString);
	}
	/**
	 * Create a UUID from a 16-bit Bluetooth UUID.
	 * @return a UUID
	 */
	public static UUID toUuid(long shortUuid)
	{
		// Only the low 16 bits are kept, e.g. 0x12220 becomes 2220.
		String uuidString = String.format(uuidFormat, shortUuid & 0xFFFFL);
		return UUID.fromString(uuidString);
	}
}
