/*
 * Bridge that page JavaScript calls with a class name under com.lanrotec.rms., a method name and a
 * parameter string. The class is loaded by reflection, a fresh instance is created, and the method
 * is invoked as method(HplusActivity, String). execute returns the result as a string.
 * executeForFunc instead reports back by calling the named JavaScript success or error function in
 * the top web view on the UI thread. The last class loaded is kept in the static c, so that
 * HplusActivity can forward onActivityResult to a new instance of that same class.
 */
package com.lanrotec.rms.mobile.plt;

import android.content.Intent;
import android.webkit.JavascriptInterface;

import com.lanrotec.rms.mobile.rmsa.HplusActivity;
import com.lanrotec.rms.mobile.util.LogUtil;

import io.dcloud.common.util.JSUtil;

import java.lang.reflect.InvocationTargetException;

/*
 * DmPlugin类，提供给javascript调用实现某种功能，如拍照、加载图片之类。
 * */
public class DmPlugin{
	/**
	 * Holds the class most recently loaded by exec. It is shared by every instance, and
	 * onActivityResult depends on it.
	 */
	public static Class<?> c = null;
	private HplusActivity activity = null;
	
	public DmPlugin(HplusActivity activity){
		this.activity=activity;
	}
	
	@JavascriptInterface
	public String execute(String clazz, String method, String params){
		return exec(clazz, method, params, null, null);
	}
	
	@JavascriptInterface
	public void executeForFunc(String clazz, String method, String params, String successFunc, String errorFunc){
		exec(clazz, method, params, successFunc, errorFunc); // No result is required
	}
	
	@JavascriptInterface
	private String exec(String clazz, String method, String params, String successFunc, String errorFunc) {
		// Naming either callback switches exec into callback mode.
		boolean asyn = false;
		if(successFunc != null || errorFunc != null)
			asyn = true;
		
		String rtn = null;
		try{
			// 只允许调用本应用的类
			if(!clazz.startsWith("com.lanrotec.rms."))
				throw new ClassNotFoundException(clazz);
			// The target needs a public no-argument constructor for newInstance and a public
			// method with parameters (HplusActivity, String).
			c = Class.forName(clazz);
			if(asyn){
				final Object result=c.getMethod(method, HplusActivity.class, String.class).invoke(c.newInstance(), activity, params);
				LogUtil.i("params==="+params);
				activity.runOnUiThread(new Runnable() {
				    @Override
				    public void run() {
					    // A null result is passed to successFunc as a JavaScript null; any other
					    // result is turned into a JavaScript value by JSUtil.wrapJsVar.
					    activity.getTopWebView().loadUrl("javascript:"+successFunc+"("+(result == null ? null : JSUtil.wrapJsVar(result.toString()))+");");
				    }
			    });
			}else{
				Object result=c.getMethod(method, HplusActivity.class, String.class).invoke(c.newInstance(), activity, params);
				LogUtil.i("params==="+params);
				if(result != null) 
					rtn = result.toString();
			}
		}catch (ClassNotFoundException e){
			// Every failure leaves a message in rtn; in direct mode that text is returned the same
			// way a normal result would be.
			rtn="ClassNotFound : "+clazz;
			e.printStackTrace();
		}catch (IllegalArgumentException e){
			rtn=e.getMessage();
			e.printStackTrace();
		}catch (IllegalAccessException e){
			rtn=e.getMessage();
			e.printStackTrace();
		}catch (InvocationTargetException e){
			// Reports the exception thrown inside the called method, not the reflective wrapper
			// around it.
			rtn=e.getTargetException().toString();
			e.printStackTrace();
		}catch (NoSuchMethodException e){
			rtn="NoSuchMethod : "+method;
			e.printStackTrace();
		}catch (InstantiationException e){
			rtn=e.getMessage();
			e.printStackTrace();
		} catch (Exception e) {
			rtn=e.getMessage();
			e.printStackTrace();
		}
		
		// In callback mode rtn is set only by the catch blocks, so a non-null value here is always
		// an error text, and it goes to errorFunc.
		if(asyn && rtn != null){
			final String error = rtn;
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					activity.getTopWebView().loadUrl("javascript:"+errorFunc+"("+JSUtil.wrapJsVar(error)+");");
				}
			});
		}
		return rtn;
	}
	
	/**
	 * 分发OnActivityResult
	 * 激活某种流程后，事件返回后需要回来。只有拍照之类功能涉及
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		try{
			// The last class must declare onActivityResult(HplusActivity, int, int, Intent). If
			// exec has never run, c is null; that failure, like a missing method, ends in the
			// catch and nothing is forwarded.
			c.getMethod("onActivityResult", HplusActivity.class, int.class, int.class, Intent.class).invoke(c.newInstance(), activity, requestCode, resultCode, data);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

}
