/*
 * Starts EmptyActivity from the given activity when a page calls it; the JSON argument is not
 * used.
 */
package com.lanrotec.rms.mobile.util;

import android.content.Intent;

import com.lanrotec.rms.mobile.rmsa.HplusActivity;

public class openEmptyActUtil {
	
	/**
	 * 开启空的Activity
	 * @param activity
	 * @param json
	 */
	public void openEmptyAct(HplusActivity activity,String json){
		Intent intent = new Intent(activity,EmptyActivity.class);
		activity.startActivity(intent);
	}

}
