/*
 * Thin wrapper over the private preferences file "RMS" for int and boolean values. The key-only
 * methods read through the context kept by getInstance. The overloads taking an HplusActivity use
 * that activity directly, which matches the (HplusActivity, String) shape DmPlugin invokes by
 * reflection on a no-argument instance. Writes use commit, so the value is stored before the
 * method returns.
 */
package com.lanrotec.rms.mobile.plt;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.lanrotec.rms.mobile.rmsa.HplusActivity;

public class DmSharedPref {
    /**
     * Lazily created shared instance; the context from the first getInstance call is kept, and
     * later calls ignore their argument.
     */
    private static DmSharedPref esp = null;
    private final String BASE_SPACE = "RMS";
    private Context context = null;

    public static final String PAGE_VERSION = "pageVersion";

    /**
     * Leaves context null, so on such an instance only the overloads that take an activity can be
     * used.
     */
    public DmSharedPref() {
    }

    private DmSharedPref(Context context) {
        this.context = context;
    }

	public static DmSharedPref getInstance(Context context) {
        if (esp == null) {
            esp = new DmSharedPref(context);
        }
        return esp;
    }

    public int getInt(String key) {
        SharedPreferences sp = context.getSharedPreferences(BASE_SPACE, Context.MODE_PRIVATE);
        // A missing key reads as 0.
        return sp.getInt(key, 0);
    }

    public int getInt(HplusActivity activity, String key) {
        SharedPreferences sp = activity.getSharedPreferences(BASE_SPACE, Context.MODE_PRIVATE);
        return sp.getInt(key, 0);
    }

    public void setInt(String key, int value) {
        SharedPreferences sp = context.getSharedPreferences(BASE_SPACE, Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public void setInt(HplusActivity activity, String params) {
        SharedPreferences sp = activity.getSharedPreferences(BASE_SPACE, Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        // params is "key,value"; for example "pageVersion,3" stores 3 under pageVersion. A missing
        // comma or a non-integer value throws.
        String[] ps = params.split(",");
        editor.putInt(ps[0], Integer.parseInt(ps[1]));
        editor.commit();
    }

    public void setBoolean(String key, boolean value) {
        SharedPreferences sp = context.getSharedPreferences(BASE_SPACE, Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public boolean getBoolean(String key) {
        SharedPreferences sp = context.getSharedPreferences(BASE_SPACE, Context.MODE_PRIVATE);
        // A missing key reads as false.
        return sp.getBoolean(key, false);
    }

}
