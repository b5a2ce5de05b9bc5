/*
 * Each method here, when called, throws a NullPointerException, because throw null raises one.
 */
package com.syvimex.usermanual;

import android.database.Cursor;

public class ManualDbHandle {

	public void close(){
		throw null;
	}
	public Cursor queryAll(){
		throw null;
	}
}
