package io.dcloud;

/**
 * Stand-in for DCloud's resource ids: the splash is the app's placeholder drawable.
 */
public class RInformation {
	public static int DRAWABLE_SPLASH = com.lanrotec.rms.R.drawable.splash;
}
