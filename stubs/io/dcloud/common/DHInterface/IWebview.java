package io.dcloud.common.DHInterface;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for a DCloud webview: it keeps its page URL, records in order every script loaded
 * or executed in it (what the page was told) and gives its Android WebView.
 */
public class IWebview {
	private final Activity activity;
	private final IApp app;
	private final String id;
	private final WebView webView;
	private String url;
	private final List<String> scripts = new CopyOnWriteArrayList<String>();

	public IWebview(Activity activity, IApp app, String id, String url) {
		this.activity = activity;
		this.app = app;
		this.id = id;
		this.webView = new WebView(activity);
		loadUrl(url);
	}

	public String getOriginalUrl() {
		return url;
	}

	public void loadUrl(String pUrl) {
		if (pUrl.startsWith("javascript:")) {
			scripts.add(pUrl);
		} else {
			url = pUrl;
		}
		webView.loadUrl(pUrl);
	}

	public void executeScript(String script) {
		scripts.add(script);
		webView.evaluateJavascript(script, null);
	}

	/** The scripts this page was given, oldest first. */
	public List<String> getScripts() {
		return scripts;
	}

	public String obtainFrameId() {
		return id;
	}

	public IApp obtainApp() {
		return app;
	}

	public Activity getActivity() {
		return activity;
	}

	public WebView obtainWebview() {
		return webView;
	}

	public View obtainMainView() {
		return webView;
	}
}
