package com.lanrotec.rms;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.lanrotec.rms.mobile.rmsa.HplusActivity;
import com.lanrotec.rms.mobile.rmsa.LaunchShortCut;

import io.dcloud.common.DHInterface.IWebview;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Starts the app as Android does (DmApplication, then HplusActivity) and prints the page that opened;
 * then starts it once more through the desktop shortcut. Run: mvn -B test -Dtest=Start
 */
public class Start extends AppTestBase {

	@Test
	public void startApp() {
		// This test only prints the pages. It asserts nothing.
		IWebview page = start().getTopWebView();
		System.out.println("launch page: " + page.getOriginalUrl());

		LaunchShortCut shortcut = Robolectric.buildActivity(LaunchShortCut.class).setup().get();
		// The shortcut activity starts HplusActivity with this intent, which is replayed here to
		// show the launch argument.
		Intent restart = shadowOf(shortcut).getNextStartedActivity();
		page = Robolectric.buildActivity(HplusActivity.class, restart).setup().get().getTopWebView();
		idle();
		System.out.println("shortcut launch page: " + page.getOriginalUrl() + ", launch argument: "
				+ page.obtainApp().obtainRuntimeArgs());
	}
}
