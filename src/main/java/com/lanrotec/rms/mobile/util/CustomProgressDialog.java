package com.lanrotec.rms.mobile.util;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * 加载等待框
 */
public class CustomProgressDialog extends ProgressDialog {

	public CustomProgressDialog(Context context) {
		super(context);
	}

	/**
	 * Same as the constructor; the dialog checks recognise the waiting dialog by this type.
	 */
	public static CustomProgressDialog createDialog(Context context) {
		return new CustomProgressDialog(context);
	}
}
