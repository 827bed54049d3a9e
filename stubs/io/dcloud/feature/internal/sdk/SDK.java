package io.dcloud.feature.internal.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Xml;

import io.dcloud.common.DHInterface.IApp;
import io.dcloud.common.DHInterface.ICore;
import io.dcloud.common.DHInterface.IOnCreateSplashView;
import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.IWebviewStateListener;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

/**
 * Stand-in for DCloud's HTML5+ runtime SDK (the app's host, not served by any registry).
 * It opens the web app's pages from the assets in webviews, keeps the open webviews, and plays
 * the page's plus bridge: execFeature calls a feature of the registry
 * (assets/data/dcloud_properties.xml) by name with (IWebview, JSONArray) and returns its answer.
 */
public class SDK {
	public enum IntegratedMode {
		WEBAPP
	}

	private static final String ASSET_URL = "file:///android_asset/";
	private static Context context = null;
	private static final Map<String, String> features = new HashMap<String, String>();
	private static final Map<String, Object> featureObjects = new HashMap<String, Object>();
	private static final List<IWebview> webviews = new ArrayList<IWebview>();

	public static void initSDK(ICore core) {
		context = core.obtainActivity();
	}

	/** Reads the feature registry: each feature name and its class. */
	public static void requestAllFeature() {
		synchronized (features) {
			features.clear();
			featureObjects.clear();
			try {
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(context.getAssets().open("data/dcloud_properties.xml"), "UTF-8");
				for (int e = parser.getEventType(); e != XmlPullParser.END_DOCUMENT; e = parser.next()) {
					if (e == XmlPullParser.START_TAG && "feature".equals(parser.getName())) {
						features.put(parser.getAttributeValue(null, "name"), parser.getAttributeValue(null, "value"));
					}
				}
			} catch (Exception e) {
				throw new IllegalStateException("feature registry unreadable", e);
			}
		}
	}

	/**
	 * Opens the web app: appBasePath plus the url in args, else the launch page of www/manifest.json;
	 * args stays the app's launch argument. -1 is reported at once, 1 once the page has finished.
	 */
	public static IApp startWebApp(Activity activity, String appBasePath, String args,
			final IWebviewStateListener stateListener, final IOnCreateSplashView splashListener) {
		splashListener.onCreateSplash(activity);
		String base = appBasePath.replaceAll("^/+", "") + "/";
		String url = null;
		try {
			url = new JSONObject(args).optString("url", null);
		} catch (Exception e) {
		}
		JSONObject manifest;
		try {
			manifest = new JSONObject(readAsset(activity, base + "www/manifest.json"));
			if (url == null) {
				url = "www/" + manifest.getString("launch_path");
			}
		} catch (Exception e) {
			throw new IllegalStateException("web app manifest unreadable: " + base, e);
		}
		readAsset(activity, base + url);
		IApp app = new IApp(manifest.optString("id"), ASSET_URL + base, args);
		final IWebview webview = open(activity, app, app.obtainAppId(), url);
		app.setRootView(webview);
		stateListener.onCallBack(-1, webview);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				stateListener.onCallBack(1, webview);
				splashListener.onCloseSplash();
			}
		});
		return app;
	}

	/** Opens a further page of the same web app in a new webview, as the web app does. */
	public static IWebview openWebview(IWebview parent, String page, String id) {
		return open(parent.getActivity(), parent.obtainApp(), id, page);
	}

	private static IWebview open(Activity activity, IApp app, String id, String page) {
		IWebview webview = new IWebview(activity, app, id, app.obtainAppBasePath() + page);
		synchronized (webviews) {
			// webviews of an earlier run of the application are gone
			Iterator<IWebview> it = webviews.iterator();
			while (it.hasNext()) {
				if (it.next().getActivity().getApplication() != activity.getApplication()) {
					it.remove();
				}
			}
			webviews.add(webview);
		}
		return webview;
	}

	public static List<IWebview> obtainAllIWebview() {
		synchronized (webviews) {
			return new ArrayList<IWebview>(webviews);
		}
	}

	public static IWebview obtainWebview(String appId, String webviewId) {
		for (IWebview webview : obtainAllIWebview()) {
			if (webview.obtainApp().obtainAppId().equals(appId) && webview.obtainFrameId().equals(webviewId)) {
				return webview;
			}
		}
		return null;
	}

	/** The page's plus bridge: calls feature.method(webview, args) and returns its answer. */
	public static String execFeature(IWebview webview, String feature, String method, JSONArray args) throws Exception {
		Object target;
		synchronized (features) {
			String clazz = features.get(feature);
			if (clazz == null) {
				throw new IllegalArgumentException("no such feature: " + feature);
			}
			target = featureObjects.get(feature);
			if (target == null) {
				target = Class.forName(clazz).newInstance();
				featureObjects.put(feature, target);
			}
		}
		try {
			Object rtn = target.getClass().getMethod(method, IWebview.class, JSONArray.class).invoke(target, webview, args);
			return rtn == null ? null : rtn.toString();
		} catch (InvocationTargetException e) {
			if (e.getCause() instanceof Exception) {
				throw (Exception) e.getCause();
			}
			throw e;
		}
	}

	private static String readAsset(Context ctx, String path) {
		try {
			InputStream in = ctx.getAssets().open(path);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) != -1;) {
				out.write(buf, 0, n);
			}
			in.close();
			return out.toString("UTF-8");
		} catch (Exception e) {
			throw new IllegalStateException("page not found in the assets: " + path, e);
		}
	}
}
