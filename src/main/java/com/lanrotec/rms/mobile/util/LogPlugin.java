/*
 * Lets page scripts write to the Android log under the WebLog tag, adding the calling page's
 * original URL to each message. printSync logs its first argument and returns nothing; printAsync
 * logs its second and then returns it through the callback id given first.
 */
package com.lanrotec.rms.mobile.util;

import android.util.Log;
import android.webkit.JavascriptInterface;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;
import io.dcloud.common.util.JSUtil;

import org.json.JSONArray;
import org.json.JSONException;

public class LogPlugin extends StandardFeature {
    
    private final static String TAG = "WebLog";
    
    @JavascriptInterface
    public void printSync(IWebview pWebview, JSONArray args) {
        try {
          
			Log.d(TAG,args.getString(0)+ " (" + pWebview.getOriginalUrl() + ")");
		} catch (JSONException e) {
			LogUtil.e(e.getLocalizedMessage());
		}
    }
    @JavascriptInterface
    public void printAsync(IWebview pWebview, JSONArray args) {
        // optString gives an empty string for a missing entry, so the callback still fires;
        // getString below throws instead, and only the log line is skipped.
        String CallBackID = args.optString(0);
        JSONArray newArray = new JSONArray();
        newArray.put(args.optString(1));
        try {
            LogUtil.i(TAG ,args.getString(1)+ " (" + pWebview.getOriginalUrl() + ")");
        } catch (JSONException e) {
           LogUtil.e(e.getLocalizedMessage());
        }
        JSUtil.execCallback(pWebview, CallBackID, newArray, JSUtil.OK,false);
    }
}
