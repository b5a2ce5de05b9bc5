/*
 * Static helpers that turn byte arrays into text and back: lowercase, uppercase and
 * space-separated hex, UTF-8 decoding, reading null-terminated printable ASCII, and parsing hex
 * text into bytes. The methods hold no state and do not call one another, except that
 * readPrintableString uses isPrintable. The only shared data are the printable range bounds and
 * the uppercase digit table. Methods taking startIndex and length index the array directly, so
 * that range must lie inside it.
 */
package com.syvimex.oha_api.bluetooth;

import com.syvimex.oha_api.API.Defaults;
import com.syvimex.oha_api.utility.DebugLog;

import java.io.ByteArrayOutputStream;

/**
 * Some utility methods for working with bytes
 */
public class ByteUtils {

    /**
     * Bounds of the printable ASCII range checked by isPrintable; both ends are inclusive.
     */
    public static int MIN_PRINTABLE = 32; // space character
    public static int MAX_PRINTABLE = 126; //  ~ character

    public static String toHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for(byte b : bytes){
            // Formatting a byte with %02x gives its unsigned value, so -1 becomes ff and 10
            // becomes 0a.
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    public static String bytesToUtf8(byte[] bytes) {
        // Stays null if decoding throws, so callers get null rather than an exception.
        String str = null;
        try {

            str = new String(bytes, "UTF-8");
            if (Defaults.debugLog)    DebugLog.logInfo("bytesToAscii:" + str);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return str;
    }

    /**
     * Read a string that is terminated by a null byte and there are no printable characters after the null byte.
     * @param buffer
     * @param startIndex
     * @param length
     * @return String (without terminating null) or null if not valid printable ASCII string
     */
    public static String readPrintableString(byte[] buffer, int startIndex, int length) {
        StringBuilder result = new StringBuilder();
        boolean foundTerminator = false;
        for (int pos = startIndex; pos < startIndex + length; pos++) {
            // Masking reads the byte as unsigned 0..255, so high bytes fall outside the printable
            // range.
            int b = buffer[pos] & 0xFF;
            if (isPrintable(b)) {
                // Example: bytes 48 69 00 00 give Hi, while 48 00 69 gives null because a
                // printable byte follows the terminator.
                if (foundTerminator) {
                    return null; // data after null terminator
                } else {
                    result.append((char) b);
                }
            } else if (b == 0) {
                foundTerminator = true;
            } else {
                return null; // non zero, non printable
            }
        }
        // An empty range, or one holding only null bytes, yields an empty string.
        return result.toString();
    }

    public static boolean isPrintable(int b) {
        return b >= ByteUtils.MIN_PRINTABLE && b <= ByteUtils.MAX_PRINTABLE;
    }


    private static final char[] hexArray = "0123456789ABCDEF".toCharArray();
    public static String toHexUpper(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            // The high nibble picks the first digit and the low nibble the second, so 0xA7 becomes
            // A7.
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    public static String toSpacedHex(byte[] bytes, int startIndex, int length) {
        if(length <= 0) return "";
        StringBuilder sb = new StringBuilder();
        for(int i = startIndex; i < startIndex + length; i++){
            String fmt = "";
            // Each branch yields the byte's unsigned value, for example -1 prints FF and -128
            // prints 80.
            if(bytes[i] < 0) {
                if(bytes[i] == -1){
                    fmt = String.format(" %02X", 255);
                } else {
                    fmt = String.format(" %02X", (bytes[i] & 0xFF) % 255);
                }
            } else {
                fmt = String.format(" %02X",bytes[i] % 255);
            }
            sb.append(fmt);
        }
        // Length is positive here, so at least one entry was appended and a leading space is
        // present.
        sb.deleteCharAt(0); // remove leading space
        return sb.toString();
    }

    public static byte[] fromHexString(String hexString) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        for (int i = 0; i < hexString.length(); i++) {
            String str;
            // Spaces between pairs are skipped, and other characters are read two at a time.
            if(hexString.charAt(i) == ' ')
                continue;
            if (i + 1 < hexString.length()) {
                // Trimming handles a pair whose second character is a space, so A B parses as 0A
                // then 0B.
                str = hexString.substring(i, i + 2).trim();
                i++;
            } else {
                // A lone trailing digit becomes its own byte, so 0A1 gives 0A 01.
                str = hexString.substring(i, i + 1);
            }
            // Non-hex text makes parseInt throw NumberFormatException, which propagates to the
            // caller.
            int j = Integer.parseInt(str, 16);
            bos.write(j);
        }
        return bos.toByteArray();
    }

}
