/*
 * Activity whose creation only writes a log line before the standard setup; init holds no code.
 */
package com.lanrotec.rms.mobile.rmsa.worksign;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;

import com.lanrotec.rms.mobile.util.LogUtil;

public class WorkSignActivity extends Activity {
	private boolean isclear = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		LogUtil.i("592536 -- WorkSignActivity  -------------------------------------------------- ");

		super.onCreate(savedInstanceState);
	}

	@SuppressLint("SdCardPath")
	@SuppressWarnings("deprecation")
	protected void init(){
	 
	  }

}
