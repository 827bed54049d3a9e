package io.dcloud.common.DHInterface;

import android.content.Context;

/** Stand-in for DCloud's splash callback. */
public interface IOnCreateSplashView {
	Object onCreateSplash(Context pContextWrapper);

	void onCloseSplash();
}
