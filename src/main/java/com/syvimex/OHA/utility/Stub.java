/*
 * Provides execute, which always fails by throwing a NullPointerException.
 */
package com.syvimex.OHA.utility;

public class Stub {
    public void execute() {
        throw null;
    }
}
