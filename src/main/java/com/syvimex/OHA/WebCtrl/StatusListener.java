package com.syvimex.OHA.WebCtrl;

/**
 * Listen some status event.
 *
 */
public interface StatusListener {

	/**
	 * Each status event reports the URL that it concerns.
	 */
	public void onSuccess(String url);
	public void onFailure(String url);
}
