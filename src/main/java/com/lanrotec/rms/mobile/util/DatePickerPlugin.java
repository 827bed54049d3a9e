package com.lanrotec.rms.mobile.util;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.TimePickerDialog;
import android.app.TimePickerDialog.OnTimeSetListener;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.DatePicker.OnDateChangedListener;
import android.widget.LinearLayout;
import android.widget.TimePicker;
import android.widget.TimePicker.OnTimeChangedListener;

import com.lanrotec.rms.mobile.rmsa.HplusActivity;

import java.util.Calendar;
import java.util.Locale;

import org.json.JSONObject;

/**
 * 时间选择插件
 */
public class DatePickerPlugin {
	// 日期标题
	private final String TITLE_DATE = "设置日期";
	// 时间标题
	private final String TITLE_TIME = "设置时间";
	// json 标题属性名
	private final String ATTR_TITLE = "title";
	// json 时间属性名
	private final String ATTR_TIME = "time";
	
	/**
	 * 显示日期选择框
	 * @param activity
	 * @param params
	 */
	public void showDateDialog(final HplusActivity activity, String params){
		String title = TITLE_DATE;
		// 当前日期
		Calendar c = Calendar.getInstance(Locale.CHINA);
		String[] ds = {"" + c.get(Calendar.YEAR), "" + (c.get(Calendar.MONTH) + 1), "" + c.get(Calendar.DAY_OF_MONTH)};

		try{
			JSONObject jo = new JSONObject(params);
			if(jo.has(ATTR_TITLE) && !"".equals(jo.getString(ATTR_TITLE))){
				title = jo.getString(ATTR_TITLE); 
			}
			if(jo.has(ATTR_TIME) && !"".equals(jo.getString(ATTR_TIME))){
				ds = jo.getString(ATTR_TIME).split("-");
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		final int[] d = {Integer.valueOf(ds[0]), Integer.valueOf(ds[1]) - 1, Integer.valueOf(ds[2])};
		final String t1 = title;
		Runnable runnable = new Runnable() {
			public void run() {
				DatePickerDialog dpd = new DatePickerDialog(activity, new OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						int i = monthOfYear + 1;
						activity.getTopWebView().loadUrl("javascript:eminSuccessFunc('" + year + "-" + (i < 10 ? "0" + i : i) + "-" + (dayOfMonth < 10 ? "0" + dayOfMonth : dayOfMonth) + "')");
					}
				}, d[0], d[1], d[2]){
					@Override
					protected void onStop() {
					}
				};
				dpd.setTitle(t1);
				dpd.show();
				dpd.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
			};
		};
		activity.runOnUiThread(runnable);
	}
	
	/**
	 * 显示时间选择框
	 * @param activity
	 * @param params
	 */
	public void showTimeDialog(final HplusActivity activity, String params){
		String title = TITLE_TIME;
		// 当前时间
		Calendar c = Calendar.getInstance(Locale.CHINA);
		String[] ts = {"" + c.get(Calendar.HOUR_OF_DAY), "" + c.get(Calendar.MINUTE)};

		try{
			JSONObject jo = new JSONObject(params);
			if(jo.has(ATTR_TITLE) && !"".equals(jo.getString(ATTR_TITLE))){
				title = jo.getString(ATTR_TITLE); 
			}
			if(jo.has(ATTR_TIME) && !"".equals(jo.getString(ATTR_TIME))){
				ts = jo.getString(ATTR_TIME).split(":");
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		final int[] t = {Integer.valueOf(ts[0]), Integer.valueOf(ts[1])};
		final String t1 = title;
		Runnable runnable = new Runnable() {
			public void run() {
				TimePickerDialog tpd = new TimePickerDialog(activity, new OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
						activity.getTopWebView().loadUrl("javascript:eminSuccessFunc('" + (hourOfDay < 10 ? "0" + hourOfDay : hourOfDay) + ":" + (minute < 10 ? "0" + minute : minute) + "')");
					}
				}, t[0], t[1], true){
					@Override
					protected void onStop() {
					}
				};
				tpd.setTitle(t1);
				tpd.show();
				tpd.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
			};
		};
		activity.runOnUiThread(runnable);
	}
	
	/**
	 * 显示日期 + 时间选择框
	 * @param activity
	 * @param params
	 */
	public void showDateTime(final HplusActivity activity, String params){
		String title = TITLE_DATE;
		// 当前日期时间
		Calendar c = Calendar.getInstance(Locale.CHINA);
		String[] ts = {"" + c.get(Calendar.YEAR), "" + (c.get(Calendar.MONTH) + 1), "" + c.get(Calendar.DAY_OF_MONTH), "" + c.get(Calendar.HOUR_OF_DAY), "" + c.get(Calendar.MINUTE)};
		try{
			JSONObject jo = new JSONObject(params);
			if(jo.has(ATTR_TITLE) && !"".equals(jo.getString(ATTR_TITLE))){
				title = jo.getString(ATTR_TITLE); 
			}
			if(jo.has(ATTR_TIME) && !"".equals(jo.getString(ATTR_TIME))){
				String[] ts1 = jo.getString(ATTR_TIME).split(" ")[0].split("-");
				String[] ts2 = jo.getString(ATTR_TIME).split(" ")[1].split(":");
				ts = new String[] {ts1[0], ts1[1], ts1[2], ts2[0], ts2[1]};
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		final String t1 = title;
		
		AlertDialog.Builder alert = new AlertDialog.Builder(activity);
		final DatePicker datePicker = new DatePicker(activity);
		final TimePicker timePicker = new TimePicker(activity);
		timePicker.setIs24HourView(true);
		datePicker.init(Integer.valueOf(ts[0]), Integer.valueOf(ts[1]) - 1, Integer.valueOf(ts[2]), new OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth){

			}
		});
		timePicker.setCurrentHour(Integer.valueOf(ts[3]));
		timePicker.setCurrentMinute(Integer.valueOf(ts[4]));
		timePicker.setOnTimeChangedListener(new OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute){
            	
            }
        });
		
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		LinearLayout l = new LinearLayout(activity.getApplicationContext());
		l.setOrientation(LinearLayout.VERTICAL);
		l.addView(datePicker, lp);
		l.addView(timePicker, lp);
		
		alert.setTitle(t1).setView(l).setPositiveButton("确定", new OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				int month = datePicker.getMonth() + 1;
				int day = datePicker.getDayOfMonth();
				int hour = timePicker.getCurrentHour();
				int minute = timePicker.getCurrentMinute();
				activity.getTopWebView().loadUrl("javascript:eminSuccessFunc('" + datePicker.getYear() + "-" + (month < 10 ? "0" + month : month) + "-" + (day < 10 ? "0" + day : day) + " " + (hour < 10 ? "0" + hour : hour) + ":" + (minute < 10 ? "0" + minute : minute) + "')");
			}
		}).setNegativeButton("取消", new OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		Runnable runnable = new Runnable() {
			public void run() {
				AlertDialog ad = alert.show();
				ad.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
			}
		};
		activity.runOnUiThread(runnable);
	}
}
