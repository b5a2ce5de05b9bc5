/*
 * Keeps its own copy of a byte array taken at construction.
 */
package app.usb;

import java.util.Arrays;

public class ByteData {
    private byte[] data = null;

    public ByteData(byte[] data) {
        // Null input throws NullPointerException at data.length.
        this.data = Arrays.copyOf(data, data.length);
    }

    public byte[] getData() {
        return data;
    }
}
