/*
 * Opens the message page (www/page/sys/msgMgt.html under the DmApp page root) when a notification
 * is tapped. Before loading it, init checks DmApplication's current URL: it calls
 * finishActivityDesc(0) once if that URL is the message page, twice if it is msgTreat.html, and
 * not at all for any other page. init runs from onCreate after the super call, and loadUrl is its
 * last step on every path.
 */
package com.lanrotec.rms.mobile.util;

import android.annotation.SuppressLint;
import android.os.Bundle;

import com.lanrotec.rms.mobile.plt.DmApp;
import com.lanrotec.rms.mobile.plt.DmApplication;
import com.lanrotec.rms.mobile.rmsa.HplusActivity;

/**
 * 点击通知后打开消息页面
 */
public class DmNotificationActivity extends HplusActivity {
	
	private boolean isclear = false;//当前没有已打开的页面时置为true

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
	}

	@SuppressLint("SdCardPath")
	protected void init() {
		DmApp dmApp = new DmApp(DmNotificationActivity.this);

		String url = dmApp.getPageRootPath() + "www/page/sys/msgMgt.html";//消息页面地址
		
		if(DmApplication.getInstance().getUrl()!=null){//当前有已打开的页面，检查是否为消息相关页面
			
			if(url.equals(DmApplication.getInstance().getUrl())){//当前页面即消息页面，先关闭
				DmApplication.getInstance().finishActivityDesc(0);
			}else{
				if((dmApp.getPageRootPath() + "www/page/sys/msgTreat.html").equals(DmApplication.getInstance().getUrl())){//当前页面是消息处理页面
					DmApplication.getInstance().finishActivityDesc(0);
					DmApplication.getInstance().finishActivityDesc(0);//关闭两层页面
				}
			}
		}else{
			isclear = true;
		}
		super.loadUrl(url);
	}
	
	
}
