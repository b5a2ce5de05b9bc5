/*
 * Base for Runnable tasks that carry their arguments in fields. Each constructor fills a different
 * subset of three strings, an int, two flags and an ItemRecord, leaving the rest null, 0 or false,
 * and subclasses supply run().
 */
package com.syvimex.OHA;

import com.syvimex.oha_api.API.ItemRecord;

public abstract class OhaTaskBase implements Runnable {
	protected String firstText;
	protected String secondText;
	protected String thirdText;
	protected int number;
	protected boolean flagOne;
	protected boolean flagTwo;
	protected ItemRecord apiCallback;

	public OhaTaskBase(String firstText) {
		this.firstText = firstText;
	}

	public OhaTaskBase(String firstText, String secondText) {
		this.firstText = firstText;
		this.secondText = secondText;
	}

	public OhaTaskBase(String firstText, String secondText, String thirdText) {
		this.firstText = firstText;
		this.secondText = secondText;
		this.thirdText = thirdText;
	}

	public OhaTaskBase(boolean flagOne) {
		this.flagOne = flagOne;
	}
	
	public OhaTaskBase(int number, ItemRecord callback) {
		this.number = number;
		this.apiCallback = callback;
	}
	public OhaTaskBase(int number) {
		this.number = number;
	}
	
	public OhaTaskBase(boolean flagOne, int number) {
		this.flagOne = flagOne;
		this.number = number;
	}
	
	/**
	 * first and second map to flagOne and flagTwo.
	 */
	public OhaTaskBase(boolean first, boolean second) {
		this.flagOne = first;
		this.flagTwo = second;
	}
}
