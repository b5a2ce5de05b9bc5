/*
 * Pairs send, which returns an int, with receive, which returns bytes; each takes a length and a
 * byte array.
 */
package com.syvimex.oha_api.oMass;

public interface TransferCodec {
    int send(int length, byte[] data);

    byte[] receive(int length, byte[] data);
}
