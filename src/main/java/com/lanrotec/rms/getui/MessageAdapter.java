/*
 * Receives push broadcasts and turns their payload into local notifications, stored messages, menu
 * counters and page refreshes. onReceive unwraps a JSON envelope whose content field is itself a
 * JSON string and hands the inner text to DmNoticeService. onReceive11 reads the same envelope
 * plus a msgType. It acknowledges most messages to the server on a background thread, then
 * dispatches by type to notice, saveMessage, changeMenuRela and pagefresh, or deletes the rows
 * named by a DATA_SCOPE message. The context field is assigned only in onReceive11 and is read by
 * notice and saveOldObjs, so those must run after that assignment.
 */
package com.lanrotec.rms.getui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.lanrotec.rms.R;
import com.lanrotec.rms.mobile.plt.DmApplication;
import com.lanrotec.rms.mobile.plt.DmDbHelper;
import com.lanrotec.rms.mobile.plt.DmNoticeService;
import com.lanrotec.rms.mobile.rmsa.HplusActivity;
import com.lanrotec.rms.mobile.util.HttpPlugin;
import com.lanrotec.rms.mobile.util.LogUtil;
import com.igexin.sdk.PushManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageAdapter extends BroadcastReceiver {

	private static final String ERROR_MSGTYPE = "ERROR";

	// 1:用户充值 2:责任人创建问题 3:关注人关注问题 4:主管需要审核
	private static int ALL = 0, CHARGE = 1, CREATE = 2, FOLLOW = 3, SUPERVISOR = 4;

	// json格式的 资源url和其他url
	private final String urlJson = "{'WorkTask':{'oldurl':'/rms/work/task!mobileLoadNew','otheroldurl':'/rms/work/task!mobileLoadValidsOld'}, 'JobWork':{'oldurl':'/rms/jobwork/job-work!mobileLoadOld','otheroldurl':'/rms/jobwork/job-work!mobileLoadValidsOld'},"
			+ "'Summary':{'oldurl':'/rms/resource/summary!mobileLoadSummariesOld','otheroldurl':'/rms/resource/summary!mobileLoadValidsOld'},"
			+ "'Plans':{'oldurl':'/rms/resource/plans!mobileLoadNew','otheroldurl':'/rms/resource/plans!mobileLoadValidsOld'},"
			+ "'Project':{'oldurl':'/rms/resource/project!mobileLoadProjectOld','otheroldurl':'/rms/resource/project!mobileLoadValidsOld'}}";

	// gtpush插件 上下文对象
	private Context context;

	/**
	 * Maps a content type to a display phrase; TEXT maps to null, so a reader of this map must
	 * handle a null value. The double-brace initialisation creates an anonymous subclass, which is
	 * why it declares its own serialVersionUID.
	 */
	private final Map<String, String> msgtype = new HashMap<String, String>() {

		private static final long serialVersionUID = 5269910508439512529L;

		{
			put("TEXT", null);
			put("IMG", "发来一张图片");
			put("AUDIO", "发来一段声音");
			put("VIDEO", "发来一段视频");
			put("FILE", "发来一个附件");
		}
	};

	/**
	 * Compared with the sender id in notice so that the current user's own messages produce no
	 * notification.
	 */
	private Long userid = null;

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle b = intent.getExtras();
		byte[] payload = b.getByteArray("payload");
		if (payload != null) {
			// Decoded with the platform default charset.
			String data = new String(payload);
			if (data != null)
				LogUtil.d("onReceive 收到推送消息内容 : " + data);
			JSONObject jo;
			try {
				jo = new JSONObject(data);
				String joStr = jo.getString("content");

				// The content field is JSON encoded as a string, so it is parsed a second time.
				jo = new JSONObject(joStr);

				Intent tintent = new Intent(context, DmNoticeService.class);
				tintent.putExtra("catogory", "Broadcast");
				tintent.putExtra("msgid", DmNoticeService.MSGID_DIALOG);
				tintent.putExtra("title", "共振派");
				tintent.putExtra("icon", R.drawable.ic_launcher);
				tintent.putExtra("content", jo.getString("content"));
				tintent.putExtra("msg", joStr);
				tintent.putExtra("clazz",
						"com.lanrotec.rms.mobile.util.DmNotificationBroadcostReceiver");
				context.startService(tintent);

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Dispatches on the integer action extra: 10001 carries a payload, 10002 a client id, and any
	 * other value is ignored.
	 */
	public void onReceive11(Context context, Intent intent) {
		LogUtil.i("getui",
				"clientId=="
						+ PushManager.getInstance().getClientid(context));

		this.context = context;
		DmDbHelper dbh = DmDbHelper.getInstance();

		Bundle bundle = intent.getExtras();
		switch (bundle.getInt("action")) {

		//透传getui
		case 10001:
			// 获取透传数据
			byte[] payload = bundle.getByteArray("payload");

			if (payload != null) {
				String data = new String(payload);
				LogUtil.i("gtdata====" + data);
				JSONObject jo;
				try {
					jo = new JSONObject(data);
					String msgType = jo.getString("msgType");
					String joStr = jo.getString("content");
					jo = new JSONObject(joStr);
					//收到透传就修改已收到的数据
					if (!"DATA_SCOPE".equalsIgnoreCase(msgType) && !"DataDic".equalsIgnoreCase(msgType)) {
						LogUtil.i("context=========" + context);
						// The acknowledgement runs on its own thread because a broadcast receiver
						// runs on the main thread, where Android rejects network calls. DATA_SCOPE
						// and DataDic messages are not acknowledged.
						final String url = "http://" + context.getString(R.string.server_ip) + ":"
								+ context.getString(R.string.server_port) + "/rms/system/message!mobileReceiveMessage";
						final String contentId = jo.getString("id");
						Thread t = new Thread() {
							public void run() {
								HttpPlugin hp = new HttpPlugin();
								hp.getRequest(url, "data=" + contentId);
							};
						};
						t.start();
					}
					
					LogUtil.i("data=====透传类型" + msgType);
					// Because the comparison ignores case, this matches the DataDic type that was
					// excluded from acknowledgement. It asks the top page to reload its data
					// dictionary if that script function exists.
					if ("DaTaDic".equalsIgnoreCase(msgType)) {
						HplusActivity ha = DmApplication.getInstance().getHplusActivity();
						if (ha != null) {
							ha.getTopWebView().loadUrl("javascript:if(typeof updateDataDic=='function'){updateDataDic();}");
						}
					} else if ("NOTICE_POINT".equalsIgnoreCase(msgType)) {
						// Only the presence of categoryCode is checked. The literal categoryCode
						// is passed as targetType, which sends notice down its direct-notification
						// branch; otherwise notice first pings the open pages.
						if (jo.has("categoryCode"))
							notice(null, null, "categoryCode",
									context.getString(R.string.app_name),
									jo.getString("content"));
						else
							notice(null, null, null,
									context.getString(R.string.app_name),
									jo.getString("content"));
						saveMessage(jo);
						changeMenuRela(jo);
						pagefresh();
					} else if ("REDPOINT".equalsIgnoreCase(msgType)) {
						saveMessage(jo);
						changeMenuRela(jo);
						pagefresh();
					} else if ("NOTICE".equalsIgnoreCase(msgType)) {
						if (jo.has("categoryCode"))
							notice(null, null, "categoryCode",
									context.getString(R.string.app_name),
									jo.getString("content"));
						else
							notice(null, null, null,
									context.getString(R.string.app_name),
									jo.getString("content"));
						saveMessage(jo);
						pagefresh();
					} else if ("DATA_SCOPE".equalsIgnoreCase(msgType)) {
						// invalidIds is a comma-separated id list; the matching rows are removed
						// from the local table named by resCode.
						String tablename = jo.getString("resCode"); // 资源
						String validIds = jo.getString("validIds");// 有效
						String invalidIds = jo.getString("invalidIds");// 无效
						String sql = "";
						if (validIds.length() > 0) {
						}
						if (invalidIds != null
								&& !"".equals((invalidIds))) {
							String idList = toInList(invalidIds);
							// Plans and JobWork have child item tables, which are cleared by
							// parent id before the parents themselves. Example: resCode Plans with
							// invalidIds "3, 7" runs delete from PlansItem where plansId in(3,7),
							// then delete from "Plans" where id in(3,7).
							if ("Plans".equals(tablename)) {
								sql = "delete from PlansItem where plansId in("
										+ idList + ")";
								dbh.executeSqls(new String[] { sql });
							} else if ("JobWork".equals(tablename)) {
								sql = "delete from JobWorkItem where jobworkId in("
										+ idList + ")";
								dbh.executeSqls(new String[] { sql });
							}
							// The table name comes from the message, so it is quoted as an
							// identifier; the ids go through toInList.
							sql = "delete from " + quoteIdentifier(tablename)
									+ " where id in(" + idList + ")";
							dbh.executeSqls(new String[] { sql });
						}
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
			break;
		case 10002:
			bundle.getString("clientid");
			break;
		default:
			break;
		}
	}

	/**
	 * Starts DmNoticeService with a dialog notification. When both ids are null and targetType is
	 * categoryCode, it posts the title and text directly. Otherwise it first asks every registered
	 * activity's page to show its new-message dialog. When targetId is given, it prefixes the text
	 * with the sender's name and, for group targets, the team name.
	 */
	private void notice(Long fromId, Long targetId, String targetType,
			String title, String cc) throws JSONException {
		Long usrid = fromId;
		if (fromId == null && targetId == null
				&& "categoryCode".equals(targetType)) {
			Intent intent = new Intent(context, DmNoticeService.class);
			intent.putExtra("msgid", DmNoticeService.MSGID_DIALOG);
			intent.putExtra("title", title);
			intent.putExtra("msg", cc);
			intent.putExtra("icon", R.drawable.ic_launcher);
			intent.putExtra("clazz",
					"com.lanrotec.rms.mobile.util.DmNotificationActivity");
			context.startService(intent);
		} else {

			List<Activity> activites = DmApplication.getInstance()
					.getActivityList();
			if (activites.size() > 0) {
				for (Activity a : activites) {
					// Assumes every registered activity is an HplusActivity; any other type makes
					// the cast throw.
					final HplusActivity activity = (HplusActivity) a;
					if (activity != null) {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								activity.getTopWebView()
										.loadUrl(
												"javascript:if(typeof dialogNewmsg=='function')dialogNewmsg();");
							}
						});
					}
				}
			}

			DmDbHelper dbh = DmDbHelper.getInstance();
			if (targetId != null) {
				if (userid.longValue() == usrid.longValue()){//自己  
					return;
				}
				String name = "";
				String s = dbh.selectSql("SELECT * FROM Person WHERE id='"
						+ fromId + "'");

				JSONArray ja = new JSONArray(s);
				if (ja.length() > 0)
					name = ja.getJSONObject(0).getString("name");
				if ("group".equals(targetType)) {
					String s1 = dbh.selectSql("SELECT * FROM Team WHERE id='"
							+ targetId + "'");
					JSONArray ja1 = new JSONArray(s1);
					if (ja1.length() > 0)
						name = ja1.getJSONObject(0).getString("name") + "-"
								+ name;
				}
				// Example: sender S in team T with text hi gives T-S:hi. An unknown sender leaves
				// the name empty, giving :hi.
				cc = name + ":" + cc;
			}
			Intent intent = new Intent(context, DmNoticeService.class);
			intent.putExtra("msgid", DmNoticeService.MSGID_DIALOG);
			intent.putExtra("title", title);
			intent.putExtra("msg", cc);
			intent.putExtra("icon", R.drawable.ic_launcher);
			intent.putExtra("clazz",
					"com.lanrotec.rms.mobile.util.DmNotificationActivity");
			context.startService(intent);
		}
	}

	/**
	 * Stores the message in the Message table marked newStatus 1, after removing categoryId and
	 * status so they are not written. The object is modified in place, so later calls in the same
	 * branch see these changes.
	 */
	private void saveMessage(JSONObject jo) throws JSONException {
		LogUtil.i("in==================shang");
		jo.remove("categoryId");
		jo.remove("status");
		jo.put("newStatus", "1");
		JSONArray ja1 = new JSONArray();
		ja1.put(jo);
		DmDbHelper.getInstance().insertJsonArray("Message", ja1);
		LogUtil.i("in===========jo=" + jo);
		LogUtil.i("in==================zhong");
	}

	// 更新节点cnt
	private void changeMenuRela(JSONObject jo) throws JSONException {
		String code = jo.getString("resCode");
		DmDbHelper dbh = DmDbHelper.getInstance();
		String sql = "select * from Menurela where code=" + quoteLiteral(code)
				+ " and leaf=1 ";
		String jsonStr = dbh.selectSql(sql);
		JSONArray jsonArray = new JSONArray(jsonStr);
		if (jsonArray.length() > 0) {
			String idPath = jsonArray.getJSONObject(0).getString("idPath");
			// Keeps the text between the first and last commas of idPath; for example, ",1,5,9,"
			// gives 1,5,9, and every one of those rows gets cnt increased by one. An idPath
			// without a comma makes substring throw.
			final String ids = idPath.substring(idPath.indexOf(",") + 1,
					idPath.lastIndexOf(","));
			LogUtil.i("ids===" + ids);
			sql = "update Menurela set cnt=cnt+1 where id in(" + ids + ")";
			dbh.executeSqls(new String[] { sql });
		}
	}

	// 对数据的老数据进行存储，并判断是否是从有效id中申请老资源
	// 对查询出最后时间   并发送请求  返回的老资源进行保存
	// validIds 所有有效ids      resCode 资源类型
	private void saveOldObjs(final String resCode, final String validIds)
			throws JSONException {
		// Reads the newest lastModifyTime from the resource table. lastTime stays 0 when the table
		// is empty, and that choice selects the full-load url and payload.
		final DmDbHelper dbh = DmDbHelper.getInstance();
		String jo = dbh.selectSql("SELECT * FROM " + quoteIdentifier(resCode)
				+ " ORDER BY lastModifyTime DESC LIMIT 0,1");
		String lastTime = "0";
		LogUtil.i("jsonStr===" + jo);
		if (!"[]".equals(jo)) {
			JSONArray ja = new JSONArray(jo);
			if (ja.length() > 0)
				lastTime = ja.getJSONObject(0).getString("lastModifyTime");
		}
		
		// 对老数据进行请求     编写json格式的 数据 urlJSON数据
		final String data;
		// getJSONObject throws JSONException for any resCode other than the five keys in urlJson.
		JSONObject urlsObj = new JSONObject(urlJson);

			String url = ""; // 拼接url路径
			final String furl;
			url = "http://" + context.getString(R.string.server_ip) + ":"
					+ context.getString(R.string.server_port);
			JSONObject urljo = urlsObj.getJSONObject(resCode);
			LogUtil.i("lasttime====" + lastTime);
			if ("0".equals(lastTime)) {
				url += urljo.getString("oldurl");
			} else { // 具体的
				url += urljo.getString("otheroldurl");
			}
			furl = url;
			LogUtil.i("url====" + url);

			// On first load, WorkTask and Plans send a time/scope object and the other types send
			// 0. Later loads send lastModifyTime and validIds, followed by &t= and the current
			// milliseconds.
			if ("WorkTask".equalsIgnoreCase(resCode)
					|| "Plans".equalsIgnoreCase(resCode)) {
				if ("0".equals(lastTime))
					data = "{time:" + 0 + ",scope:" + 0 + "}";
				else
					data = "{lastModifyTime:" + lastTime
							+ ",validIds:\"" + validIds + "\"}&t="
							+ System.currentTimeMillis();
			} else {
				if ("0".equals(lastTime))
					data = "0";
				else
					data = "{lastModifyTime:" + lastTime
							+ ",validIds:\"" + validIds + "\"}&t="
							+ System.currentTimeMillis();
			}
			LogUtil.i("sentdata=====" + data);

			// 将jo的字段 进行修改等操作 才可以进行保存
			Thread t = new Thread() {
				@Override
				public void run() {
					HttpPlugin hp = new HttpPlugin();
					String result = hp.postRequest(furl, data);
					LogUtil.i("oldresult====" + result);
					try {
						JSONArray ja = new JSONArray(result);
						if ("Plans".equals(resCode)) {
							for (int i = 0; i < ja.length(); i++) {
								JSONArray jjj = (JSONArray) ja
										.getJSONObject(i).remove("items");
								dbh.insertJsonArray("PlansItem", jjj);
							}
						} else if ("JobWork".equals(resCode)) {
							for (int i = 0; i < ja.length(); i++) {
								JSONArray jjj = (JSONArray) ja
										.getJSONObject(i).remove("items");
								dbh.insertJsonArray("JobWorkItem", jjj);
							}
						}
						for (int i = 0; i < ja.length(); i++) {
							JSONObject jo = ja.getJSONObject(i);
							if (!jo.isNull("status")) {
								jo.remove("status");
							}
						}
						dbh.insertJsonArray(resCode, ja);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			};
			t.start();
	}

	/**
	 * Wraps the value in single quotes and doubles any embedded single quotes, which is SQL's
	 * escape; a'b becomes 'a''b'.
	 */
	private static String quoteLiteral(String value) {
		return "'" + value.replace("'", "''") + "'";
	}

	/**
	 * Same scheme for identifiers, using double quotes; Plans becomes "Plans".
	 */
	private static String quoteIdentifier(String name) {
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}

	/**
	 * Builds an SQL IN list from comma-separated ids, leaving integer tokens bare and quoting the
	 * rest. For example, " 3, x7 ,-2" becomes 3,'x7',-2, and an empty token becomes ''.
	 */
	private static String toInList(String ids) {
		StringBuilder sb = new StringBuilder();
		for (String id : ids.split(",")) {
			String v = id.trim();
			if (sb.length() > 0)
				sb.append(',');
			if (v.matches("-?\\d+"))
				sb.append(v);
			else
				sb.append(quoteLiteral(v));
		}
		return sb.toString();
	}

	/**
	 * Runs the page's pagefresh script on the UI thread, where WebView calls must run. It does
	 * nothing when no HplusActivity is registered.
	 */
	private void pagefresh() {
		final HplusActivity ea = DmApplication.getInstance().getHplusActivity();
		if (ea == null) {
			return;
		}
		ea.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (ea != null) {
					ea.getTopWebView().loadUrl(
							"javascript:if(typeof pagefresh=='function'){"
									+ "pagefresh();" + "}");
				}
			}
		});
	}

}
