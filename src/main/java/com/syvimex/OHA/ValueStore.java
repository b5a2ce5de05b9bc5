/*
 * Abstract store that saves and looks up strings under int keys.
 */
package com.syvimex.OHA;

public abstract class ValueStore {
	abstract public void putValue(int name, String value);
	abstract public String lookup(int name);
}
