package io.dcloud;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import io.dcloud.common.DHInterface.ICore;
import io.dcloud.common.DHInterface.ISysEventListener;
import io.dcloud.feature.internal.sdk.SDK;

/**
 * Stand-in for DCloud's HTML5+ runtime entry (the app's host, not served by any registry):
 * onCreate runs the core-status listener, onCoreReady then onCoreInitEnd; the activity events are plain.
 */
public class EntryProxy {
	private final ICore.ICoreStatusListener listener;

	private EntryProxy(ICore.ICoreStatusListener listener) {
		this.listener = listener;
	}

	public static EntryProxy init(Activity activity, ICore.ICoreStatusListener listener) {
		return new EntryProxy(listener);
	}

	public void onCreate(Activity activity, Bundle savedInstanceState, SDK.IntegratedMode mode, Object extra) {
		ICore core = new ICore(activity);
		listener.onCoreReady(core);
		listener.onCoreInitEnd(core);
	}

	/** The runtime consumes no event here. */
	public boolean onActivityExecute(Activity activity, ISysEventListener.SysEventType type, Object args) {
		return false;
	}

	public void onPause(Activity activity) {
	}

	public void onResume(Activity activity) {
	}

	public void onNewIntent(Activity activity, Intent intent) {
	}

	public void onStop(Activity activity) {
		listener.onCoreStop();
	}

	public void onConfigurationChanged(Activity activity, int orientation) {
	}
}
