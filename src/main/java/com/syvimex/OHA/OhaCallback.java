/*
 * Callbacks a caller supplies to receive start, status, failure, configuration, setting, task and
 * flag events, and to build an ItemRecord from an API level, URL and timeout string.
 */
package com.syvimex.OHA;

import com.syvimex.oha_api.API.ItemRecord;

public interface OhaCallback {
	void onStart();
	void onStatus(int status, boolean isOk, boolean isString);
	void onFailure(String string, boolean isEqual, Exception e);
	ItemRecord createApiHandle(String apiLevel, String url, String timeoutStr);
	void onConfigure(String config, String api, String buttons, String nodeId, String clientId, String version, String name, String action);
	void onSetting(int settingId, boolean flag);
	void onTask(String api, String daUrl, String version);
	void onFlag(int flagId, boolean flag);
}
