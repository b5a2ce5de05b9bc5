/*
 * Declares callbacks for a tagged ItemRecord, a close, and an int result with text.
 */
package com.syvimex.OHA.WebCtrl;

import com.syvimex.oha_api.API.ItemRecord;

public interface WebCallback {
	void onCallback(String defTag, ItemRecord record);
	void onClose();
	void onResult(int result, String resultDataStr) throws Exception;
}
