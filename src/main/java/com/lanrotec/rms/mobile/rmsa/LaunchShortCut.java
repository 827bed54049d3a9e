/*
 * Desktop-shortcut entry: finishes any running HplusActivity, starts a new one with "tName" set to
 * "attendance", then closes itself. Any failure is shown in a long toast.
 */
package com.lanrotec.rms.mobile.rmsa;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.lanrotec.rms.mobile.plt.DmApplication;

/**
 * 
 * 桌面快捷方式入口，转到原来的入口
 *         
 */
public class LaunchShortCut extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			Intent intent = new Intent(this, HplusActivity.class);
			// The new instance's onCreate copies the extra into whereTo, which HPlusListener reads
			// to choose the attendance start page.
			if(DmApplication.getInstance().getHplusActivity() != null){
				DmApplication.getInstance().getHplusActivity().finish();
			}
			intent.putExtra("tName", "attendance");
			startActivity(intent);
			finish();
		}catch (Exception e){
			Toast.makeText(DmApplication.getInstance(), e.toString(), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

}
