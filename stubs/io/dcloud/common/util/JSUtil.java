package io.dcloud.common.util;

import io.dcloud.common.DHInterface.IWebview;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for DCloud's bridge helpers: values become JavaScript literals, callbacks run in the page.
 */
public class JSUtil {
	public static final int OK = 1;
	public static final int ERROR = 2;

	/** A string is quoted and escaped; numbers, booleans and JSON are written as they are. */
	public static String wrapJsVar(Object value) {
		if (value instanceof String) {
			return JSONObject.quote((String) value);
		}
		return String.valueOf(value);
	}

	public static void execCallback(IWebview webview, String callbackId, JSONArray message, int status, boolean keepCallback) {
		webview.executeScript("plus.bridge.callbackFromNative(" + JSONObject.quote(callbackId) + ",{status:" + status
				+ ",message:" + message + ",keepCallback:" + keepCallback + "});");
	}
}
