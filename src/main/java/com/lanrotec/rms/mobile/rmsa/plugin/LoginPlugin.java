/*
 * Re-authenticates the stored user against the server. On success it replaces the User table
 * contents with the profile the server returns. It returns "success", the server's own error
 * string, "e:-1" when no user is stored, or "el:" plus an exception message. It sets
 * ClockService.ISACTIVITY to true on success and to false when the server answers "e:-1".
 */
package com.lanrotec.rms.mobile.rmsa.plugin;

import android.content.Context;

import com.lanrotec.rms.mobile.plt.DmDbHelper;
import com.lanrotec.rms.mobile.plt.DmHttpRequest;
import com.lanrotec.rms.mobile.rmsa.receiver.ClockService;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginPlugin {
	
	public static String login(Context context, String serveraddr, int serverport) {
		String result;
		try {
			DmDbHelper dbh = DmDbHelper.getInstance();
			
			String data = "SELECT imsi,imei,password,cellnumber FROM User";
			String ress = dbh.selectSql(data);
			JSONArray jresult = new JSONArray(ress);
			
			if(jresult.length() > 0) {
				String spath = "http://" + serveraddr + ":" + serverport + "/meris/person!mobileAutoLogin";
				// Only the first stored row is sent, as URL-encoded JSON of its imsi, imei,
				// password and cellnumber.
				String sparam = jresult.getJSONObject(0).toString();
				
				result = new DmHttpRequest(context).loadString("POST", spath, "data=" + URLEncoder.encode(sparam));
				
				if(!(result.startsWith("e:")||result.startsWith("el:"))) {
					// Existing rows are flagged first so that the DELETE after the insert targets
					// them.
					data = "UPDATE User SET valid=0";
					dbh.executeSqls(new String[]{data});
					
					jresult = new JSONArray();
					JSONObject jItem = new JSONObject(result);
					JSONObject jRes = new JSONObject();
					jRes.put("id", jItem.getString("id"));
					jRes.put("name", jItem.getJSONObject("person").getString("name"));
					jRes.put("sex", jItem.getJSONObject("person").getString("gender"));
					jRes.put("orgId", jItem.getJSONObject("organize").getString("id"));
					jRes.put("orgName", jItem.getJSONObject("organize").getString("name"));
					jRes.put("companyId", jItem.getJSONObject("company").getString("id"));
					jRes.put("companyName", jItem.getJSONObject("company").getString("name"));
					jRes.put("password", jItem.getJSONObject("person").getString("password"));
					jRes.put("cellnumber", jItem.getJSONObject("person").getString("mobilephone"));
					jRes.put("imsi", jItem.getJSONObject("person").getString("imsi"));
					jRes.put("imei", jItem.getJSONObject("person").getString("imei"));
					jresult.put(jRes);
					dbh.insertJsonArray("User", jresult);
					
					data = "DELETE FROM User WHERE valid=0";
					dbh.executeSqls(new String[] { data });
					
					ClockService.ISACTIVITY = true;
					result = "success";
				}else if (result.startsWith("e:-1")) {
					data = "DELETE FROM User";
					dbh.executeSqls(new String[]{data});
					ClockService.ISACTIVITY = false;
				}
			} else {
				result = "e:-1";
			}
		}catch(Exception e) {
			e.printStackTrace();
			result = "el:"+e.getMessage();
		}
		return result;
	}
}
