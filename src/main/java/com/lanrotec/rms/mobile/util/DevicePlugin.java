package com.lanrotec.rms.mobile.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.webkit.JavascriptInterface;

import com.lanrotec.rms.mobile.plt.DmApplication;
import com.lanrotec.rms.mobile.plt.DmDbHelper;
import com.lanrotec.rms.mobile.rmsa.HplusActivity;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;
import io.dcloud.common.util.JSUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.json.JSONArray;

public class DevicePlugin extends StandardFeature {
	private Context context = null;
	private String cellnumber = null;
	private String imsi = null;
	private String imei = null;
	
	public DevicePlugin() {
		context = DmApplication.getInstance();
	}
	
	public String getNumberImsiImei(HplusActivity activity, String params) {
		return getCellNumber(activity) + "," + getDeviceImsi(activity) + "," + getDeviceImei(activity);
	}
	
	public String[] getPhoneImsiImei(Context context){
		return new String[]{
				getCellNumber(context),
				getDeviceImsi(context),
				getDeviceImei(context)
		};
	}
	
	/**
	 * 获取收件箱短信
	 */
	public String getInboxSMS(HplusActivity activity, String params){
		Cursor c = activity.getContentResolver().query(Uri.parse("content://sms/inbox"),
				new String[] { "address", "body", "date" }, null, null, "date desc");
		try {
			return DmDbHelper.getInstance().cursorToJsonString(c);
		} catch (Exception e) {
			return "el:" + e.getMessage();
		}
	}

	/**
	 * 不使用json返回
	 */
	private String getCellNumber(Context context) {
		if (cellnumber == null || "".equals(cellnumber)||"null".equals(cellnumber)) {
			TelephonyManager tm = getTelephonyManager(context);
			cellnumber = tm.getLine1Number();
		}
		return cellnumber;
	}

	/**
	 * 使用json返回
	 */
	@JavascriptInterface
	public String getCellNumber(IWebview pWebview, JSONArray array) {
		if (cellnumber == null || "".equals(cellnumber)||"null".equals(cellnumber)) {
			TelephonyManager tm = getTelephonyManager(context);
			cellnumber = tm.getLine1Number();
		}
		// 格式为+86xxxxxxxxxxx时截取去掉国家区号
		if(cellnumber!=null&&cellnumber.length()==14&&cellnumber.charAt(0)=='+'){
			cellnumber = cellnumber.substring(3);
		}
		return JSUtil.wrapJsVar(cellnumber);
	}

	public String getDeviceImsi(Context context) {
		if (imsi == null || imsi.length()<5) {
			TelephonyManager tm = getTelephonyManager(context);
			imsi = tm.getSubscriberId();
		}
		// 双卡手机，通过 MSimTelephonyManager 获取
		if(imsi == null || imsi.length() < 5) {
			try {
				Class < ?> cx = Class.forName("android.telephony.MSimTelephonyManager");
	 			Object obj =context.getSystemService(Context.TELEPHONY_SERVICE);
	 			Method ms = cx.getMethod("getSubscriberId",int.class);
				imsi = (String)ms.invoke(obj,0);
				if(imsi == null || imsi.length() < 5) {
					imsi = (String)ms.invoke(obj,1);
				}
			}
			catch(Exception e) {
				imsi = null;
			}
		}
		// 双卡手机，通过 Gemini 接口获取
		if(imsi == null || imsi.length() < 5) {
			try {
				TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				Class c = Class.forName("com.android.internal.telephony.Phone");
				Field fields1 = c.getField("GEMINI_SIM_1");
				fields1.setAccessible(true);
				int si1 = (Integer)fields1.get(null);
		        Method m = TelephonyManager.class.getDeclaredMethod("getSubscriberIdGemini", Integer.TYPE);  
		        imsi = (String)m.invoke(tm, si1); 
		        if(imsi == null || imsi.length() < 5) {
			        Field fields2 = c.getField("GEMINI_SIM_2");
					fields2.setAccessible(true);
					int si2 = (Integer)fields2.get(null);
			        imsi = (String)m.invoke(tm, si2); 
		        }
			}
			catch(Exception e) {
				imsi = null;
			}
		}
		if(imsi!=null&&imsi.length()<5){
			imsi=null;
		}
		return imsi;
	}

	public String getDeviceImei(Context context) {
		if (imei == null || "".equals(imei)||"null".equals(imei)) {
			TelephonyManager tm = getTelephonyManager(context);
			imei = tm.getDeviceId();
		}
		return imei;
	}

	
	private TelephonyManager getTelephonyManager(Context context) {
		return (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
	}
	
}
