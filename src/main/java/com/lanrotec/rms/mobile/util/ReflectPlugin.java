/*
 * Lets page scripts call a native method by name. execute takes a class name, a method name and a
 * JSON string. executeImpl loads the class, creates a new instance with its no-argument
 * constructor, and calls its public method that takes (HplusActivity, String), passing the app's
 * HplusActivity. The method's result as a string, or an error text, is returned wrapped for
 * JavaScript.
 */
package com.lanrotec.rms.mobile.util;

import android.webkit.JavascriptInterface;

import com.lanrotec.rms.mobile.plt.DmApplication;
import com.lanrotec.rms.mobile.plt.DmPlugin;
import com.lanrotec.rms.mobile.rmsa.HplusActivity;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;
import io.dcloud.common.util.JSUtil;

import java.lang.reflect.InvocationTargetException;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * h5调用原生插件。
 *
 */
public class ReflectPlugin extends StandardFeature{
	
	/**
	 * The last class loaded, kept in a static field and also copied into DmPlugin.c.
	 */
	public static Class<?> c = null;
	/**
	 * Read once when this plugin instance is created; later calls keep using that activity.
	 */
	private HplusActivity activity = DmApplication.getInstance().getHplusActivity();
	
	@JavascriptInterface
	public String execute(IWebview iWebview, JSONArray array) throws JSONException{
		String nativeReturn = "execute error";
		// With fewer than three arguments, the plain "execute error" string is returned without
		// JavaScript wrapping.
		if(array.length() >= 3){
			String clazz = array.getString(0);
			String method = array.getString(1);
			String json = array.getString(2);
			nativeReturn = executeImpl(clazz, method, json);
			nativeReturn = JSUtil.wrapJsVar(nativeReturn);
		}
		return nativeReturn;
	}
	
	/**
	 * 执行原生方法，参数为JSON。
	 * @param clazz
	 * @param method
	 * @param json
	 * @return
	 */
	public String executeImpl(String clazz, String method, String json){
		String result = null;
		try {
			// 只允许调用本应用的类
			if(!clazz.startsWith("com.lanrotec.rms."))
				throw new ClassNotFoundException(clazz);
			c = DmPlugin.c = Class.forName(clazz);
			Object obj = c.getMethod(method, HplusActivity.class, String.class).invoke(c.newInstance(), activity, json);
			// A void method or a null return leaves result null.
			if(obj != null){
				result = obj.toString();
			}
		} catch (ClassNotFoundException e) {
			result = "ClassNotFound : "+clazz;
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			result = e.getMessage();
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			result = e.getMessage();
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			// Reports the exception thrown inside the called method, not the reflective wrapper
			// around it.
			result = e.getTargetException().toString();
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			result = "NoSuchMethod : "+method;
			e.printStackTrace();
		} catch (InstantiationException e) {
			result = e.getMessage();
			e.printStackTrace();
		} catch (Exception e) {
			result = e.getMessage();
			e.printStackTrace();
		}
		return result;
	}
}
