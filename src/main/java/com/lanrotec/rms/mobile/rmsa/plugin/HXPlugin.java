/*
 * Plugin methods called with the activity and a parameter string. They log in to and out of the
 * Easemob chat service, open single, group and history chat screens, and report unread counts.
 * They also add a desktop shortcut, show a timed waiting dialog, offer app update dialogs and quit
 * the app. A phone number maps to a chat id by adding easemobIdOffset, shifting left by 3 and
 * prefixing "eminrms_". loginHX and forwordActivity both apply this, so one number always yields
 * the same id. The userName set by loginHX is later read by the webview unread-count method on the
 * same instance.
 */
package com.lanrotec.rms.mobile.rmsa.plugin;

import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.lanrotec.rms.R;
import com.lanrotec.rms.mobile.plt.DmApplication;
import com.lanrotec.rms.mobile.plt.DmDbHelper;
import com.lanrotec.rms.mobile.plt.DmDialog;
import com.lanrotec.rms.mobile.rmsa.HplusActivity;
import com.lanrotec.rms.mobile.rmsa.LaunchShortCut;
import com.lanrotec.rms.mobile.util.AppUpdate;
import com.lanrotec.rms.mobile.util.CustomDialog;
import com.lanrotec.rms.mobile.util.LogUtil;
import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chatuidemo.activity.ChatActivity;
import com.easemob.chatuidemo.activity.ChatAllHistoryActivity;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;
import io.dcloud.common.util.JSUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HXPlugin extends StandardFeature {
	
	private static final String TAG = "HXPlugin";
	/**
	 * Chat id built by loginHX; stays null until loginHX has run on this instance.
	 */
	private String userName = null;
	/**
	 * Raw cell number of the first User row, set by loginHX; static, so every instance sees the
	 * last value written.
	 */
	public static String currentUsername;
	// 手机号换算环信账号时使用的偏移量
	Long easemobIdOffset = 66399688912L;
	private HplusActivity act = null;

	/**
	 * Reads the first User row's cellnumber, derives the chat id and logs in asynchronously. An
	 * empty table makes getJSONObject(0) throw a JSONException, which is caught, so no login is
	 * attempted. A non-numeric cellnumber throws NumberFormatException, which this catch does not
	 * handle.
	 */
	public void loginHX(final HplusActivity act, String params) {
		try {
			String data = "SELECT cellnumber from User";
			String users = DmDbHelper.getInstance().selectSql(data);
			JSONArray ja = new JSONArray(users);
			final String name = ja.getJSONObject(0).getString("cellnumber");
			currentUsername = name;
			Long n = Long.parseLong(currentUsername);
			// Addition binds tighter than the shift, so this is (n + offset) * 8; e.g. 13800000000
			// + 66399688912 = 80199688912, shifted by 3 gives 641597511296.
			n = n + easemobIdOffset << 3;
			userName = "eminrms_" + n.toString();
			EMChatManager.getInstance().login(userName, "<hx-password>", new EMCallBack() {
				@Override
				public void onSuccess() {	
					// The stored user name uses the raw cell number, not the shifted id that was
					// passed to login.
					DmApplication.getInstance().setUserName("eminrms_" + name);
					DmApplication.getInstance().setPassWord("<hx-password>");
				}
				
				@Override
				public void onProgress(int arg0, String arg1) {}
				
				@Override
				public void onError(int arg0, final String errorMsg) {
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void logoutHX(HplusActivity act, String params) {
		// All three callbacks are empty, so the caller learns nothing about the logout outcome.
		EMChatManager.getInstance().logout(new EMCallBack() {
			
			@Override
			public void onSuccess() {}
			
			@Override
			public void onProgress(int arg0, String arg1) {}
			
			@Override
			public void onError(int arg0, String arg1) {}
		});
	}
	
	/**
	 * 创建桌面快捷方式，点击后启动LaunchShortCut
	 */
	public void shortCut(HplusActivity act, String params) {
		/* 创建快捷方式的Intent */
		Intent shortcutintent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		// 不允许重复创建
		shortcutintent.putExtra("duplicate", false);
		// 需要显示的名称
		shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_NAME, "一键打卡");

		// 快捷图片
		Intent.ShortcutIconResource icon = Intent.ShortcutIconResource.fromContext(
				act, R.drawable.attendance); // 获取快捷键的图标
		// 点击快捷图片，运行的程序主入口
		Intent intent = new Intent(act, LaunchShortCut.class);
		// When the shortcut is tapped, activities above an existing LaunchShortCut in the task are
		// closed.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// 点击快捷方式的操作
		shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
		// 将icon附到Intent上面
		shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
		// 发出广播创建快捷方式
		act.sendBroadcast(shortcutintent);
	}
	
	
	/**
	 * 去与用户发消息
	 */
	private static String toUserId;
	private static String toUserName;
	/**
	 * params must be JSON with cellnumber and nickName. The number goes through the same
	 * offset-and-shift as loginHX, so it matches the peer's login id. A missing key throws
	 * JSONException, which is caught, and no chat opens.
	 */
	public void forwordActivity(HplusActivity act, String params) {
		try {
			LogUtil.i("dfdfdfdfdfd");
			JSONObject jsonObject = new JSONObject(params);
			toUserId = jsonObject.getString("cellnumber");
			toUserName = jsonObject.getString("nickName");
			String toUserIdFull = null;
			Long n = Long.parseLong(toUserId);
			n = n + easemobIdOffset << 3;
			toUserIdFull = "eminrms_" + n.toString();
			Log.i(TAG, "对方" + toUserIdFull);
			Intent intent = new Intent();
			intent.putExtra("userId", toUserIdFull);
			intent.putExtra("userNickName", toUserName);
			intent.setClass(act, ChatActivity.class);
			act.startActivity(intent);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	
	}
	
	private static String groupId;
	private static String groupName;
	/**
	 * Unlike single chat, the groupId from params is passed on unchanged, with no number
	 * conversion.
	 */
	public void forwordGroupActivity(HplusActivity act, String params) {
		try {
			JSONObject jsonObject = new JSONObject(params);
			groupId = jsonObject.getString("groupId");
			groupName = jsonObject.getString("groupName");
			Intent intent = new Intent();
			intent.putExtra("groupId", groupId);
			intent.putExtra("groupName", groupName);
			// 群聊
			intent.putExtra("chatType", 2);
			intent.setClass(act, ChatActivity.class);
			act.startActivity(intent);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	
	}
	
	public void forwordChatHistoryActivity(HplusActivity act, String params) {
		Intent intent = new Intent();
		intent.setClass(act, ChatAllHistoryActivity.class);
		act.startActivity(intent);
	}
	
	/**
	 * 获取当前环信会话的未读消息数
	 */
	@JavascriptInterface
	public String getInformationNumber(IWebview iWebview, JSONArray args) {
		LogUtil.d("100000000--start--useName = " + userName);
		String data = "SELECT cellnumber from User";
		String name = DmDbHelper.getInstance().selectSql(data);
		EMConversation con = null;
		try {
		      EMChatManager manager = EMChatManager.getInstance();
		      // The value is discarded; the call only throws when the User table is empty, which
		      // jumps to the catch and leaves con null.
		      new JSONArray(name).getJSONObject(0).getString("cellnumber");
		      // Keyed by userName, which is null unless loginHX ran earlier on this same instance.
		      con = manager.getConversation(userName);
		} catch (Exception e) {
			Log.d("hxdebug", "1000--XX" + e.toString());
			e.printStackTrace();
		}
		// Any failure above leaves con null, so the page receives "0" rather than an error.
		String strNotNum = String.valueOf(con == null ? 0 : con.getUnreadMsgCount());
		Log.d("hxdebug", "1000--XX == " + strNotNum);
		return JSUtil.wrapJsVar(strNotNum);
	}
	
	/**
	 * Activity-bridge overload: returns the unread total across all conversations, not one
	 * conversation, as a decimal string.
	 */
	public String getInformationNumber(final HplusActivity act, String params) {
		
		//获取未读消息数
		int allNum = EMChatManager.getInstance().getUnreadMsgsCount();
		
		return allNum + "";
	}

	// 提示正在加载等待框
	public void showWaitingDialog(final HplusActivity act, String message) {
		DmDialog.getInstance(act).progressStart(message);
		// new Handler() binds to the calling thread's Looper, so this needs a Looper thread;
		// progressStop runs after 30000 ms even if stopWaitingDialog already ran or was never
		// called.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				DmDialog.getInstance(act).progressStop();
			}
		}, 30000);
	}

	// 停止正在加载等待框
	public void stopWaitingDialog(final HplusActivity act, String message) {
		DmDialog.getInstance(act).progressStop();
	}

	// 提示版本更新
	public void apkUpdateConfirm(final HplusActivity act, String params) {
		// params must be JSON with required, needToRestart, content and apkSize. Any missing or
		// malformed field lands in the catch. The catch skips the dialog and runs checkUser() in
		// the top webview, as if the user had declined.
		LogUtil.d(params);
		JSONObject version;
		try {
			version = new JSONObject(params);
			boolean isForceUpdate = version.getBoolean("required");

			final boolean needToRestart = version.getBoolean("needToRestart");
			String content = version.getString("content");
			final String apkSize = version.getString("apkSize");
			final CustomDialog dialog = new CustomDialog(act);
			dialog.setTitle("更新提示");
			dialog.setMessage("更新内容：\n" + content);

			dialog.setYesOnclickListener("马上更新", new CustomDialog.onYesOnclickListener() {
				@Override
				public void onYesClick() {
					try {
						new AppUpdate().update(act, apkSize,needToRestart);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

			// A required update leaves quitting as the only alternative; otherwise the user can
			// keep the old version and the page continues with checkUser().
			if (isForceUpdate) {
				dialog.setNoOnclickListener("退出应用", new CustomDialog.onNoOnclickListener() {
					@Override
					public void onNoClick() {
						DmApplication.getInstance().abort();
					}
				});
			} else {
				dialog.setNoOnclickListener("使用旧版", new CustomDialog.onNoOnclickListener() {
					@Override
					public void onNoClick() {
						act.getTopWebView().loadUrl("javascript:checkUser();");
						dialog.dismiss();
					}
				});
			}
			dialog.show();
		} catch (JSONException e) {
			LogUtil.d(e.toString());
			act.getTopWebView().loadUrl("javascript:checkUser();");
		}
	}

	/**
	 * Same forced choice as a required update in apkUpdateConfirm. Here params itself is passed as
	 * AppUpdate's second argument, and needToRestart is always false.
	 */
	public void ForceUpdate(final HplusActivity act, final String params) {

		final CustomDialog dialog = new CustomDialog(act);
		dialog.setTitle("温馨提示");
		dialog.setMessage("共振派有新的版本更新");

		dialog.setYesOnclickListener("马上更新", new CustomDialog.onYesOnclickListener() {
			@Override
			public void onYesClick() {
				try {
					new AppUpdate().update(act, params,false);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		dialog.setNoOnclickListener("退出应用", new CustomDialog.onNoOnclickListener() {
			@Override
			public void onNoClick() {
				DmApplication.getInstance().abort();
			}
		});
		dialog.show();
	}

	/**
	 * Optional-update variant of ForceUpdate: declining runs checkUser() and closes the dialog,
	 * and accepting closes it once update returns or throws.
	 */
	public void confirmDialog(final HplusActivity act, final String params) {
		Log.d("8888", "confirmDialog");
		final CustomDialog dialog = new CustomDialog(act);
		dialog.setTitle("温馨提示");
		dialog.setMessage("共振派有新的版本更新");

		dialog.setYesOnclickListener("马上更新", new CustomDialog.onYesOnclickListener() {
			@Override
			public void onYesClick() {				
				try {
					new AppUpdate().update(act, params,false);
				} catch (Exception e) {
					e.printStackTrace();
				}
				dialog.dismiss();
			}
		});

		dialog.setNoOnclickListener("使用旧版", new CustomDialog.onNoOnclickListener() {
			@Override
			public void onNoClick() {
				act.getTopWebView().loadUrl("javascript:checkUser();");
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * Quits through DmApplication.abort; params is ignored.
	 */
	public void finishActivity(final HplusActivity act, String params) {
		DmApplication.getInstance().abort();
	}
}
