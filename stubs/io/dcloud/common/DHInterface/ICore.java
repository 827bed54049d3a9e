package io.dcloud.common.DHInterface;

import android.app.Activity;

/**
 * Stand-in for DCloud's runtime core handle: it holds the activity the runtime was started in.
 */
public class ICore {
	private final Activity activity;

	public ICore(Activity activity) {
		this.activity = activity;
	}

	public Activity obtainActivity() {
		return activity;
	}

	public interface ICoreStatusListener {
		void onCoreReady(ICore coreHandler);

		void onCoreInitEnd(ICore coreHandler);

		boolean onCoreStop();
	}
}
