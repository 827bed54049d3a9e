package io.dcloud.common.DHInterface;

/**
 * Stand-in for a DCloud web app: its id, root path, launch argument and launch webview.
 */
public class IApp {
	private final String appId;
	private final String basePath;
	private final String runtimeArgs;
	private IWebview rootView;
	private IAppStatusListener statusListener;

	public IApp(String appId, String basePath, String runtimeArgs) {
		this.appId = appId;
		this.basePath = basePath;
		this.runtimeArgs = runtimeArgs;
	}

	public String obtainAppId() {
		return appId;
	}

	/** The web app's root as a URL that page paths are appended to. */
	public String obtainAppBasePath() {
		return basePath;
	}

	public String obtainRuntimeArgs() {
		return runtimeArgs;
	}

	public IWebview obtainWebAppRootView() {
		return rootView;
	}

	public void setRootView(IWebview rootView) {
		this.rootView = rootView;
	}

	public void setIAppStatusListener(IAppStatusListener listener) {
		statusListener = listener;
	}

	public interface IAppStatusListener {
		void onStart();

		boolean onStop();

		void onPause(IApp newApp, IApp oldApp);
	}
}
