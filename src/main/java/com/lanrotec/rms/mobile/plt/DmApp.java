/*
 * Exposes app-control and lookup calls to web pages, both as JavascriptInterface methods and as
 * plugin methods that take an IWebview and a JSONArray of arguments. Exit, abort, background and
 * activity-stack calls go to the DmApplication singleton, which owns the activity list and the
 * process shutdown. Finishing, the back-button handler, package version queries, string resources
 * and push alias binding use the bound HplusActivity instead. String lookups find a static field
 * of R.string by name through reflection.
 */
package com.lanrotec.rms.mobile.plt;

import android.content.pm.PackageInfo;
import android.os.Build;
import android.webkit.JavascriptInterface;

import com.lanrotec.rms.R;
import com.lanrotec.rms.mobile.rmsa.HplusActivity;
import com.lanrotec.rms.mobile.util.LogUtil;
import com.igexin.sdk.PushManager;
import com.igexin.sdk.Tag;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;
import io.dcloud.common.util.JSUtil;

import java.lang.reflect.Field;

import org.json.JSONArray;
import org.json.JSONException;

public class DmApp extends StandardFeature {
	/**
	 * Target of finish(), package manager queries, resource string lookups and push binding; every
	 * method that reads it needs it non-null.
	 */
	private HplusActivity activity;
	/**
	 * Kept per instance: a page stores it with setUrlParams and reads it back with getUrlParams.
	 */
	private String urlParams;

	public DmApp() {
		// Takes whatever HplusActivity the application holds at construction time, so
		// setHplusActivity must already have run; later changes to it are not seen here.
		activity = DmApplication.getInstance().getHplusActivity();
	}

	public DmApp(HplusActivity act) {
		activity = act;
	}

	public void exitApp() {
		DmApplication.getInstance().exit();
	}

	@JavascriptInterface
	public void exitApp(IWebview pWebview, JSONArray array) {
		DmApplication.getInstance().exit();
	}

	@JavascriptInterface
	public void abortApp(IWebview pWebview, JSONArray array) {
		abortApp();
	}

	public void abortApp() {
		DmApplication.getInstance().abort();
	}

	@JavascriptInterface
	public void abortApp(HplusActivity activity, String tip) {
		abortApp();
	}

	@JavascriptInterface
	public void backRun() {
		DmApplication.getInstance().backRun();
	}
	
	@JavascriptInterface
	public String getUrlParams() {
		return this.urlParams;
	}

	@JavascriptInterface
	public void setUrlParams(String urlParams) {
		this.urlParams = urlParams;
	}
	
	@JavascriptInterface
	public void back() {
		this.activity.finish();
	}
	
	@JavascriptInterface
	public void backForResult(String result) {
		// Stored on the application before finishing, so the value stays readable through
		// getBackresult after this activity is gone.
		DmApplication.getInstance().setBackresult(result);
		this.activity.finish();
	}
	
	@JavascriptInterface
	public void setBackButtonFunc(IWebview pWebview, JSONArray array) throws JSONException {
		// The first array element becomes the back-button function; an empty array throws
		// JSONException to the caller.
		activity.setBackButtonFunc(array.getString(0));
	}

	@JavascriptInterface
	public void finishActivityAsc(int index) {
		// Counts from the bottom of the stack (0 is the first activity added); an index at or past
		// the list size does nothing.
		DmApplication.getInstance().finishActivityAsc(index);
	}

	@JavascriptInterface
	public void finishActivityDesc(int index) {
		// Counts from the top of the stack: 0 finishes the most recently added activity.
		DmApplication.getInstance().finishActivityDesc(index);
	}

	@JavascriptInterface
	public int getActivityListSize() {
		return DmApplication.getInstance().getActivityListSize();
	}

	@JavascriptInterface
	public int getVersionSdk() {
		return android.os.Build.VERSION.SDK_INT;
	}

	@JavascriptInterface
	public int getVersionAppCode() {
		try {
			PackageInfo pinfo = activity.getPackageManager().getPackageInfo(
					activity.getPackageName(), 0);
			return pinfo.versionCode;
		} catch (Exception e) {
		}

		// Reached when the package lookup throws.
		return 0;
	}

	@JavascriptInterface
	public String getVersionAppName() {
		try {
			PackageInfo pinfo = activity.getPackageManager().getPackageInfo(
					activity.getPackageName(), 0);
			return pinfo.versionName;
		} catch (Exception e) {
		}

		// Fallback label returned when the package lookup throws.
		return "未知版本号";
	}

	@JavascriptInterface
	public String getString(HplusActivity activity, String name) {
		try {
			Class<?> res = R.string.class;
			Field field = res.getDeclaredField(name);
			// The field is a static int resource id, so no instance is passed.
			int stringId = field.getInt(null);

			return activity.getString(stringId);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return "";
	}

	@JavascriptInterface
	public String getString(String name) {
		try {
			Class<?> res = R.string.class;
			Field field = res.getDeclaredField(name);
			int stringId = field.getInt(null);

			// wrapJsVar turns the text into a JavaScript value before it is returned to the page.
			return JSUtil.wrapJsVar(activity.getString(stringId));
		} catch (Exception e) {
			e.printStackTrace();
		}

		return "";
	}

	@JavascriptInterface
	public String getString(IWebview pWebview, JSONArray array) {
		try {
			LogUtil.i("call getString key === " + array.getString(0));
			return getString(array.getString(0));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return "";
	}
	
	@JavascriptInterface
	public String getPageRootPath() {
		// The resource name comes from the application's pageRootStr and goes through the
		// unwrapped overload, so the path is returned as plain text.
		String path = getString(activity, DmApplication.getInstance().getPageRootStr());
		LogUtil.i("Orwin", "getPageRootStr====" + DmApplication.getInstance().getPageRootStr());
		LogUtil.i("Orwin", "dmapp.pagerootpath====" + path);
		return path;
	}
	
	@JavascriptInterface
	public void bindGetuiAlias(String keyId) {
		LogUtil.i("userId===" + keyId);
		PushManager pm = PushManager.getInstance();
		Tag tag = new Tag();
		// The same key is used both as the push tag name and as the alias.
		tag.setName(keyId);
		pm.setTag(activity, new Tag[] { tag });
		boolean bindFlag = pm.bindAlias(activity, keyId);
		if (bindFlag) {
			LogUtil.i("userid=" + keyId + "绑定成功!");
		} else {
			LogUtil.i("userid=" + keyId + "绑定失败!");
		}
	}
	
	@JavascriptInterface
	public void unbindGetuiAlias() {
		// selectSql returns the rows as JSON array text; only the first row's id is used.
		String jsonStr = DmDbHelper.getInstance().selectSql("select id from user");

		String userId = null;
		try {
			JSONArray jsonArray = new JSONArray(jsonStr);
			userId = jsonArray.getJSONObject(0).getString("id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// No unbinding happens when the text does not parse or has no rows, because
		// getJSONObject(0) then throws and userId stays null.
		if (userId != null) {
			PushManager.getInstance().unBindAlias(activity, userId, true);
			LogUtil.i("userId=" + userId + ",解绑成功!");
		}
	}
}
