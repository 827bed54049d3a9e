/*
 * Hosts the SDK web app in one activity. onCreate copies an optional "tName" extra into the static
 * whereTo, builds the root frame and HPlusListener, and passes lifecycle, menu, key, configuration
 * and activity-result events to the SDK's EntryProxy. On the app's main tab pages the back key is
 * handled natively: a second press within two seconds exits. Elsewhere, keys go to the SDK first
 * and fall back to the platform. Picked media is turned into a file path for page JavaScript, and
 * helpers find web views by URL fragment so native code can run script in them.
 */
package com.lanrotec.rms.mobile.rmsa;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.lanrotec.rms.mobile.plt.DmApplication;
import com.lanrotec.rms.mobile.plt.DmPlugin;
import com.lanrotec.rms.mobile.plt.HPlusListener;
import com.lanrotec.rms.mobile.util.FilePlugin;
import com.igexin.sdk.PushManager;

import io.dcloud.EntryProxy;
import io.dcloud.common.DHInterface.ISysEventListener;
import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.feature.internal.sdk.SDK;

import java.util.List;

import org.json.JSONObject;

public class HplusActivity extends Activity {
	boolean doHardAcc = true;
	
	private HPlusListener hl;
	private EntryProxy mEntryProxy = null;
	/**
	 * Name of a JavaScript back-button handler; this class only stores and returns it.
	 */
	private String backButtonFunc = null;
	/**
	 * Time of the last exit hint; it starts at 0, so the first back press on a main page always
	 * shows the hint.
	 */
	private long mExitTime;
	
	public static String whereTo = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String wh = getIntent().getStringExtra("tName");
		// A launch without the extra keeps whatever value whereTo already holds.
		if(wh != null){
			whereTo = wh;
		}
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
		// A new instance always starts with mEntryProxy null, so the web host is built on every
		// creation.
		if(mEntryProxy == null) {
			FrameLayout f = new FrameLayout(this);
			hl = new HPlusListener(this, f); 
			mEntryProxy = EntryProxy.init(this, hl);
			mEntryProxy.onCreate(this, savedInstanceState, SDK.IntegratedMode.WEBAPP, null);
			setContentView(f);
		}
		PushManager.getInstance().initialize(this);
		// Registers this activity with DmApplication, which later handles abort and exit for it.
		DmApplication.getInstance().setHplusActivity(this);
		DmApplication.getInstance().addActivity(this);
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return mEntryProxy.onActivityExecute(this, ISysEventListener.SysEventType.onCreateOptionMenu, menu);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	public void onPause() {
		super.onPause();
        mEntryProxy.onPause(this);
	}
	
	@Override
    public void onResume() {
		super.onResume();
		mEntryProxy.onResume(this);
    }
	
	@Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent); 
        // The flags must match this exact combination to skip forwarding; an intent with any
        // further flag set still reaches the SDK.
        if (intent.getFlags() !=  (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)) {
        	mEntryProxy.onNewIntent(this, intent);
        }
    }
	
	@Override
    public void onDestroy() {
		super.onDestroy();
		
		// Aborts the application-level work before the SDK proxy is stopped.
		DmApplication.getInstance().abort();
		mEntryProxy.onStop(this);
    }
	
	private boolean isMainPageBackPressed(int keyCode){
		IWebview iWebview = getTopWebView();
		if(iWebview != null){
			// This is a substring test on the top web view's original URL, so ".../me.html?x=1"
			// also counts as a main page. keyCode is not used here.
			return (iWebview.getOriginalUrl().contains("main.html") || 
					iWebview.getOriginalUrl().contains("workbench.html") || 
					iWebview.getOriginalUrl().contains("application.html") ||
					iWebview.getOriginalUrl().contains("contact.html") ||
					iWebview.getOriginalUrl().contains("me.html"));
		}
		return false;
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean _ret = true;
		if(isMainPageBackPressed(keyCode) && keyCode == KeyEvent.KEYCODE_BACK){
			Toast toast = null;
			// A second press within 2000 ms exits. For example: a press at t=10000 shows the hint,
			// a press at t=11500 exits, and a press at t=12500 would show the hint again.
			if((System.currentTimeMillis() - mExitTime) > 2000){
				toast = Toast.makeText(HplusActivity.this, "再按一次退出程序", Toast.LENGTH_SHORT);
				toast.show();
				mExitTime = System.currentTimeMillis();
			}else{
				DmApplication.getInstance().exit();
			}
		}else{
			// The SDK gets the key first; false means it did not consume it.
			_ret = mEntryProxy.onActivityExecute(this, ISysEventListener.SysEventType.onKeyDown, new Object[]{keyCode,event});
			if (!_ret){
				_ret = super.onKeyDown(keyCode, event);
			}
		}
    	return _ret;
    }
    
    private String whatPageBackPressed(){
    	IWebview iWebview = getTopWebView();
		if(iWebview != null){
			return iWebview.getOriginalUrl();
		}
		return "";
    }
	
	@Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean _ret = true;
		// On main pages back key-up is consumed here too, matching onKeyDown, so neither half of
		// the press reaches the SDK.
		if(!(isMainPageBackPressed(keyCode) && keyCode == KeyEvent.KEYCODE_BACK)){
        	_ret = mEntryProxy.onActivityExecute(this, ISysEventListener.SysEventType.onKeyUp, new Object[]{keyCode,event});
			// Fall back to the default handling when the SDK does not consume the event
			if(!_ret){		
				_ret = super.onKeyUp(keyCode,event);
			}
		}
    	return _ret;
    }
    
    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        boolean _ret = mEntryProxy.onActivityExecute(this, ISysEventListener.SysEventType.onKeyLongPress, new Object[]{keyCode,event});
        if(!_ret){
        	_ret = super.onKeyLongPress(keyCode, event);
        }
    	return _ret;
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	try {
	        // Passes the current orientation from resources rather than the value in newConfig.
	        int temp = getResources().getConfiguration().orientation;
	        if( mEntryProxy != null ){
	        	mEntryProxy.onConfigurationChanged(this, temp);
	        }
	        super.onConfigurationChanged(newConfig);
    	} catch (Exception e) {
           	e.printStackTrace();
       	}
    }
	
	@Override  
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {  
		
	   // 选择系统图片并解析  
	  if(resultCode == RESULT_OK){  
		    // VIDEO_CODE appears in both checks, so a video result is sent to both
		    // selectFileResult and selectPicResultAndroid.
		    if (requestCode == FilePlugin.IMAGE_CODE || requestCode == FilePlugin.VIDEO_CODE)
		    {    
		      Uri uri = data.getData();    
		      // These early returns also skip forwarding the result to DmPlugin and to the SDK at
		      // the end of the method.
		      if (uri == null) { 
		        return;  
		      }    
		        String scheme = uri.getScheme();    
		        String datas = null;    
		      // A null or file scheme is used as a plain path, content is resolved through the
		      // DATA column of the first row, and any other scheme leaves datas null.
		      if (scheme == null)    
		          datas = uri.getPath();    
		      else if (ContentResolver.SCHEME_FILE.equals(scheme)) {    
		        datas = uri.getPath();    
		          
		      } 
		      else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {    
		        Cursor cursor = getContentResolver().query(uri, new String[] { MediaStore.Images.ImageColumns.DATA }, null, null, null);    
		        if (null != cursor){    
		              
		          if (cursor.moveToFirst()) { 
		            int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);    
		            if (index > -1) {    
		              datas = cursor.getString(index);    
		            }    
		          }
		          cursor.close();    
		        }    
		      }
		      Log.e("559966", "path -- " + datas);
		      if( datas == null){
		    	  Toast.makeText(this, "请从图库中选择图片！", Toast.LENGTH_LONG).show();
		    	  return;
		      }
		      // JSONObject.quote turns the path into a quoted and escaped JavaScript string
		      // literal.
		      getTopWebView().loadUrl("javascript:selectFileResult(" + JSONObject.quote(datas) + ");");
		    }
	  
		    if (requestCode == FilePlugin.IMAGE_CODE_RE || requestCode == FilePlugin.VIDEO_CODE)
		    {    
		      Uri uri = data.getData();    
		      if (uri == null) { 
		        return;  
		      }    
		        String scheme = uri.getScheme();    
		        String datas = null;    
		      if (scheme == null)    
		          datas = uri.getPath();    
		      else if (ContentResolver.SCHEME_FILE.equals(scheme)) {    
		        datas = uri.getPath();    
		          
		      }   
		      else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {    
		        Cursor cursor = getContentResolver().query(uri, new String[] { MediaStore.Images.ImageColumns.DATA }, null, null, null);    
		        if (null != cursor){    
		              
		          if (cursor.moveToFirst()) { 
		            int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);    
		            if (index > -1) {    
		              datas = cursor.getString(index);    
		            }    
		          }
		          cursor.close();    
		        }    
		      }
		      if( datas == null){
		    	  Toast.makeText(this, "请从图库中选择图片！", Toast.LENGTH_LONG).show();
		    	  return;
		      }
		      getTopWebView().loadUrl("javascript:selectPicResultAndroid(" + JSONObject.quote(datas) + ");");
		    }
	  }
	  
	  // Results that are not cut short above, including cancelled ones, go to the class last
	  // invoked through DmPlugin and then to the SDK.
	  new DmPlugin(this).onActivityResult(requestCode, resultCode, data);
	  mEntryProxy.onActivityExecute(this, ISysEventListener.SysEventType.onActivityResult,new Object[]{requestCode,resultCode,data});
	}
	
	public IWebview getTopWebView() {
		List<IWebview> iWebviews = SDK.obtainAllIWebview();
		// The last web view in the SDK's list is treated as the topmost one; the result is null
		// when there are none.
		return iWebviews == null || iWebviews.size() <= 0 ? 
				null : iWebviews.get(iWebviews.size() - 1);
	}
	
	public IWebview getWebView(String appId, String webViewId) {
		return SDK.obtainWebview(appId, webViewId);
	}
	
	public void loadUrl(String url){
		// Requires at least one web view, since getTopWebView returns null when there are none.
		getTopWebView().loadUrl(url);
	}

	public String getBackButtonFunc() {
		return backButtonFunc;
	}

	public void setBackButtonFunc(String backButtonFunc) {
		this.backButtonFunc = backButtonFunc;
	}
	
	public void execJsFunctionInMainPage(String fun){
		execJsFunction("main.html", fun);
	}
	
	/**
	 * Runs fun in the first web view whose original URL contains the fragment; for example,
	 * ("main.html", "refresh()") loads "javascript:refresh()" there. If no web view matches, only
	 * a warning is logged.
	 */
	public void execJsFunction(String JsInvolvedHtmlPage, String fun){
		List<IWebview> iWebviews = SDK.obtainAllIWebview();
		IWebview mainView = null;
		for (IWebview vw : iWebviews) {
			if (vw.getOriginalUrl().contains(JsInvolvedHtmlPage)) {
				mainView = vw;
				break;
			}
		}
		if(mainView != null)
			mainView.loadUrl("javascript:" + fun);
		else
			Log.w("", "Cannot find the JS function " + fun);
	}
	
	public IWebview getIWebview(String JsInvolvedHtmlPage){
		List<IWebview> iWebviews = SDK.obtainAllIWebview();
		IWebview mainView = null;
		for (IWebview vw : iWebviews) {
			if (vw.getOriginalUrl().contains(JsInvolvedHtmlPage)) {
				mainView = vw;
				break;
			}
		}
		// Uses the same first-match search and returns null when no URL contains the fragment.
		return mainView;
	}

}
