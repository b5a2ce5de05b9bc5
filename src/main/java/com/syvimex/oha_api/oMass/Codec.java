/*
 * Declares process, which takes a length and a byte array, returns an int and may throw.
 */
package com.syvimex.oha_api.oMass;

public interface Codec {
    int process(int length, byte[] data) throws Exception;
}
