/*
 * Drives web-app start-up from the SDK core callbacks. onCoreReady initializes the SDK and enables
 * all features. onCoreInitEnd then starts the packaged web app on either the attendance entry or
 * the index page, depending on HplusActivity.whereTo. When the webview is ready, the app's main
 * view is added hidden to the root layout and the native bridges are registered; the view is shown
 * once the page finishes loading and is removed when the app stops. A splash frame covers the root
 * view until the SDK closes it.
 */
package com.lanrotec.rms.mobile.plt;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.lanrotec.rms.mobile.rmsa.HplusActivity;
import com.lanrotec.rms.mobile.util.LogUtil;

import io.dcloud.RInformation;
import io.dcloud.common.DHInterface.IApp;
import io.dcloud.common.DHInterface.ICore;
import io.dcloud.common.DHInterface.IOnCreateSplashView;
import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.IWebviewStateListener;
import io.dcloud.feature.internal.sdk.SDK;

public class HPlusListener implements ICore.ICoreStatusListener, IOnCreateSplashView {
	View splashView = null;
	IApp app = null;
	Activity activity;
	ViewGroup rootView;
	ProgressDialog pd = null;
	
	public HPlusListener(Activity activity, ViewGroup rootView) {
		this.activity = activity;
		this.rootView = rootView;
	}
	
	@Override
	public void onCoreInitEnd(ICore coreHandler) {
		
		String appBasePath = "/apps/Rmsmui"; // App path in asset
		String pUri;
		
		// whereTo comes from the "tName" extra that HplusActivity reads, such as the one
		// LaunchShortCut sends.
		if(HplusActivity.whereTo != null)
			pUri = "attendance";
		else
			pUri = "{url:'www/page/index.html'}"; // launching page
    	IWebviewStateListener wvStatelistener = new IWebviewStateListener() {
        	public Object onCallBack(int pType, Object pArgs) {
				// Only three state codes are handled (-1 ready, 3 progress, 1 page finished);
				// every other code is ignored.
				switch(pType){
					case -1: // webview ready
					{
						IWebview pWebview=(IWebview)pArgs;
						View view = pWebview.obtainApp().obtainWebAppRootView().obtainMainView();
						view.setVisibility(View.INVISIBLE );
						// Index 0 places the web view beneath views already in the root, such as
						// the splash frame.
						rootView.addView(view, 0);
						// Each name becomes a global JavaScript object in this webview, for
						// example DmPlugin.execute(...). The casts require the hosting activity to
						// be an HplusActivity.
						pWebview.obtainWebview().addJavascriptInterface(new DmPlugin((HplusActivity) activity), "DmPlugin");
						pWebview.obtainWebview().addJavascriptInterface(new DmDialog((HplusActivity) activity), "DmDialog");
						pWebview.obtainWebview().addJavascriptInterface(new DmHttpRequest(activity), "DmHttpRequest");
						pWebview.obtainWebview().addJavascriptInterface(new DmApp((HplusActivity) activity), "DmApp");
						break;
					}
					case 3:{ // progress changed
						if(pd!=null)
							pd.setMessage(pArgs+"/100");
						break;
					}
					case 1:{ // page finished
						if(pd!=null){
							pd.dismiss();
							pd =null;
						}
						// Relies on the app field set from startWebApp below; the view becomes
						// visible only after the page has finished loading.
						app.obtainWebAppRootView().obtainMainView().setVisibility(View.VISIBLE);
						break;
					}
				}
				return null;
			}
		};
		// The returned app is kept for the page-finished callback, for the stop handler and for
		// getIApp.
		app = SDK.startWebApp(activity, appBasePath, pUri, wvStatelistener, this);
		LogUtil.i("app==="+app);
		app.setIAppStatusListener(new IApp.IAppStatusListener() {
			
			@Override
			public void onStart() {
				
			}
			
			@Override
			public boolean onStop() {
				// Takes the web app's main view back out of the root layout when the app stops.
				rootView.removeView(app.obtainWebAppRootView().obtainMainView());
				return false;
			}
			
			@Override
			public void onPause(IApp newApp, IApp oldApp) {
				
			}
		});
	}
	@Override
	public void onCoreReady(ICore coreHandler) {
		// Sets up the SDK against the core handler and asks for every feature module.
		SDK.initSDK(coreHandler); 
		SDK.requestAllFeature(); // Enable all functions
	}
	@Override
	public boolean onCoreStop() {
		return false;
	}
	@Override
	public Object onCreateSplash(Context pContextWrapper) {
		// Splash view shown while the SDK starts
		splashView = new FrameLayout(activity);
		splashView.setBackgroundResource(RInformation.DRAWABLE_SPLASH);
		// The splash is added on top of the existing children and removed again in onCloseSplash.
		rootView.addView(splashView);
		return null;
	}
	@Override
	public void onCloseSplash() {
		rootView.removeView(splashView);
	}

	public IApp getIApp(){
		return app;
	}
}
