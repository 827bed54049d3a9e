/*
 * Serves as the process-wide singleton: getInstance returns the instance stored at the start of
 * onCreate. It holds state shared with DmApp and the activities, namely an activity stack with a
 * parallel list of page URLs, the HplusActivity and the local database setup arrays. onCreate
 * creates tables and runs the startup SQL from string-array resources in every process. Only in
 * the process named after the package does it go on to set up the chat SDK, its notification text
 * and click handling, and four broadcast receivers. The new-message receiver resolves a display
 * name from the local person or Team table and posts a system notification unless that
 * conversation is already open.
 */
package com.lanrotec.rms.mobile.plt;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import com.lanrotec.rms.R;
import com.lanrotec.rms.mobile.rmsa.HplusActivity;
import com.lanrotec.rms.mobile.rmsa.LaunchShortCut;
import com.easemob.chat.CmdMessageBody;
import com.easemob.chat.EMChat;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMChatOptions;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.EMMessage.ChatType;
import com.easemob.chat.OnMessageNotifyListener;
import com.easemob.chat.OnNotificationClickListener;
import com.easemob.chatuidemo.activity.ChatActivity;
import com.easemob.chatuidemo.receiver.CallReceiver;
import com.easemob.util.EMLog;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;

public class DmApplication extends Application {
	private static final String TAG = "DmApplication";
	
	/**
	 * Created and registered in onCreate for the SDK's new-message broadcast action.
	 */
	private NewMessageBroadcastReceiver msgReceiver;
	
	// 通话广播接收者
	private CallReceiver callReceiver;

	/**
	 * Set in onCreate; used by the notification click handler to build intents.
	 */
	public static Context applicationContext;
	
	/**
	 * Null until onCreate runs, so getInstance returns null before then.
	 */
	private static DmApplication app = null;

	public static String currentUserNick = "";

	/**
	 * Name of an R.string field, not a path; DmApp.getPageRootPath resolves it to the actual text.
	 */
	private static String pageRootStr = "page_base_dir_files";
	
	private String[] tables = null;

	private String[] initSqls = null;

	private String[] estables = null;

	private String[] esinitSqls = null;

	private String backresult = "";
	
	/**
	 * Appended to urls by every addActivity call, so it must be set before the activity registers
	 * itself.
	 */
	private String url = null;
	
	private String mainUrl = null;

	/**
	 * Kept in step with urls: addActivity appends to both, so urls index i holds the URL current
	 * when activity i was added. No method shown here removes entries.
	 */
	private List<Activity> activityList = new LinkedList<Activity>();
	
	private List<String> urls = new LinkedList<String>();

	private HplusActivity hplusActivity = null;
	
	private LaunchShortCut launchShortCut = null;
	
	private String userName;
	private String passWord;
	public final String PREF_USERNAME = "username";
	

	private boolean hasDownLoadPages = false;
	
	/**
	 * 环信消息回执的监听器
	 */
	private BroadcastReceiver ackMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Registered with priority 3; aborting stops lower-priority receivers from getting
			// this ordered broadcast.
			abortBroadcast();
			String msgid = intent.getStringExtra("msgid");
			String from = intent.getStringExtra("from");
			EMConversation conversation = EMChatManager.getInstance()
					.getConversation(from);
			if (conversation != null) {
				// 把message设为已读
				EMMessage msg = conversation.getMessage(msgid);

				if (msg != null) {
					// A message is marked acked in every case except a single chat whose sender is
					// the open ChatActivity's partner, which is left unchanged here.
					if (ChatActivity.activityInstance == null) {
						msg.isAcked = true;
					} else {
						if (msg.getChatType() != ChatType.Chat) {
							msg.isAcked = true;
						} else if (!from.equals(ChatActivity.activityInstance
								.getToChatUsername())) {
							msg.isAcked = true;
						}
					}
				}
			}
		}
	};

	/**
	 * 透传消息监听器
	 */
	private BroadcastReceiver cmdMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Consumes the broadcast; the action is only logged and triggers nothing else.
			abortBroadcast();
			EMLog.d(TAG, "收到透传消息");
			// 获取cmd message对象
			EMMessage message = intent.getParcelableExtra("message");
			// 获取消息body
			CmdMessageBody cmdMsgBody = (CmdMessageBody) message.getBody();
			String action = cmdMsgBody.action;// 获取自定义action
			EMLog.d(TAG,
					String.format("透传消息：action:%s,message:%s", action,
							message.toString()));
		}
	};
	
	@Override
	public void onCreate() {
		// Stored first so getInstance returns this instance during the rest of startup.
		app = this;
		DmCrashExceptionHandler.init(this);
		
		applicationContext = this;
		setTables(getResources().getStringArray(R.array.tables));
		setInitSqls(getResources().getStringArray(R.array.initSqls));
		// tables runs before initSqls, so statements in the second array can rely on what the
		// first creates.
		DmDbHelper.getInstance().executeSqls(tables);
		DmDbHelper.getInstance().executeSqls(initSqls);

		int pid = android.os.Process.myPid();
	    // Null when no running process has this pid; the check below treats that the same as a
	    // service process.
	    String processAppName = getAppName(pid);

	    // 只在主进程中初始化环信SDK
	    if (processAppName == null || !processAppName.equalsIgnoreCase("com.lanrotec.rms")) {
	        Log.e(TAG, "enter the service process!");
	        return;
	    }
		
		EMChat.getInstance().init(applicationContext);
		EMChatOptions options = EMChatManager.getInstance().getChatOptions();
		options.setOnNotificationClickListener(new OnNotificationClickListener() {
			
			@Override
			public Intent onNotificationClick(EMMessage message) {
				Intent intent = new Intent(applicationContext, ChatActivity.class);
				ChatType chatType = message.getChatType();
				if (chatType == ChatType.Chat) { // 单聊信息
					try {
						// A message with no sender yields no click intent.
						if(message.getFrom() == null) {
							return null;
						}
						intent.putExtra("userId", message.getFrom());
						DmDbHelper db_ea = DmDbHelper.getInstance();
						// The part after the first underscore of the sender id is parsed as a
						// long, shifted right 3 bits and offset by the constant to get the person
						// key; for "u_80" the shift gives 10 before the subtraction.
						Long easeIdNumber = Long.parseLong(message.getFrom().split("_")[1]);
						Long cellnumber = (easeIdNumber >> 3) - 66399688912L;
						JSONArray jsonArray_ea = new JSONArray(db_ea.selectSql("SELECT name FROM person WHERE cellnumber='" + cellnumber.toString() + "'"));
						Log.i(TAG, cellnumber.toString());
						// A missing underscore, non-numeric text or no matching row is caught, and
						// the intent is still returned carrying only userId.
						intent.putExtra("userNickName", jsonArray_ea.getJSONObject(0).getString("name"));
						intent.putExtra("chatType", 1);
					} catch(Exception e) {
						Log.i(TAG, "出错了");
					}
				} else { // 群聊信息
					try {
						if(message.getTo() == null) {
							return null;
						}
						intent.putExtra("groupId", message.getTo());
						DmDbHelper db_ea = DmDbHelper.getInstance();
						// Single quotes are doubled so the group id stays inside the SQL string
						// literal.
						JSONArray jsonArray_ea = new JSONArray(db_ea.selectSql("SELECT name FROM Team WHERE easeMobId='" + message.getTo().replace("'", "''") + "'"));
						Log.i(TAG, message.getTo());
						intent.putExtra("groupName", jsonArray_ea.getJSONObject(0).getString("name"));
						intent.putExtra("chatType", 2);
					} catch(Exception e) {
						Log.i(TAG, "出错了");
					}
				}
				
				return intent;
			}
		});
		
		// 设置通知消息
		options.setNotifyText(new OnMessageNotifyListener() {
			
			@Override
			public String onSetNotificationTitle(EMMessage message) {
				return "共振派新消息提醒";
			}
			
			@Override
			public int onSetSmallIcon(EMMessage message) {
				return 0;
			}
			
			@Override
			public String onNewMessageNotify(EMMessage message) {
				return "你的好友发来了一条消息哦";
			}
			
			@Override
			public String onLatestMessageNotify(EMMessage message, int fromUsersNum, int messageNum) {
				// With 2 senders and 5 messages this yields "2个好友发来了5条消息".
				return fromUsersNum + "个好友发来了" + messageNum + "条消息";
			}
		});
		msgReceiver = new NewMessageBroadcastReceiver();
		IntentFilter intentFilter = new IntentFilter(EMChatManager
				.getInstance().getNewMessageBroadcastAction());
		intentFilter.setPriority(3);
		registerReceiver(msgReceiver, intentFilter);

		IntentFilter callFilter = new IntentFilter(EMChatManager.getInstance()
				.getIncomingCallBroadcastAction());
		// Created only once, so a later onCreate pass reuses the same receiver object.
		if (callReceiver == null) {
			callReceiver = new CallReceiver();
		}
		
		//注册通话广播接收者
		registerReceiver(callReceiver, callFilter);
		//注册消息送达广播接收者
		IntentFilter ackMessageIntentFilter = new IntentFilter(EMChatManager
				.getInstance().getAckMessageBroadcastAction());
		ackMessageIntentFilter.setPriority(3);
		registerReceiver(ackMessageReceiver, ackMessageIntentFilter);
		
		//注册透传消息广播接收者
		IntentFilter cmdMessageIntentFilter = new IntentFilter(EMChatManager
				.getInstance().getCmdMessageBroadcastAction());
		cmdMessageIntentFilter.setPriority(3);
		registerReceiver(cmdMessageReceiver, cmdMessageIntentFilter);

		// Called only after every listener and receiver above is in place.
		EMChat.getInstance().setAppInited();
		
		super.onCreate();
	}
	
	private String getAppName(int pID) {
	    String processName = null;
	    ActivityManager am = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
	    List<ActivityManager.RunningAppProcessInfo> l = am.getRunningAppProcesses();
	    // Linear scan; the first process whose pid matches supplies the name.
	    Iterator<ActivityManager.RunningAppProcessInfo> i = l.iterator();
	    while (i.hasNext()) {
	        ActivityManager.RunningAppProcessInfo info = i.next();
	        try {
	            if (info.pid == pID) {
	                processName = info.processName;
	                return processName;
	            }
	        } catch (Exception e) {
	        }
	    }
	    return processName;
	}
	
	public static DmApplication getInstance() {
		return app;
	}
	
	// 获取当前页面的URL
	public String getThisPageUrl() {
		String url = null;
		try {
			// An empty list throws inside the try, so null is returned.
			url = urls.get(urls.size()-1);
		} catch(Exception e) {
			e.printStackTrace();
		}
		return url;
	}

	@Override
	public void onTerminate() {
		System.out.println("================onTerminate");
		super.onTerminate();

	}

	@Override
	public void onLowMemory() {
		System.out.println("================onLowMemory");
		super.onLowMemory();
	}

	@Override
	public void onTrimMemory(int level) {
		System.out.println("================onTrimMemory");
		super.onTrimMemory(level);
	}

	public List<Activity> getActivityList() {
		return activityList;
	}

	public Activity getMainActivity() {
		// The bottom of the stack is treated as the main activity.
		return activityList.size() > 0 ? activityList.get(0) : null;
	}
	
	public void addActivity(Activity activity) {
		urls.add(url);
		activityList.add(activity);
	}
	
	public void finishActivity(Long thisindex) {
	}

	public void removeThisActivity() {
		if (activityList.size() > 0) {
			// Finishes only the top activity; the lists themselves are not trimmed here.
			activityList.get(activityList.size() - 1).finish();
		}
	}

	public void finishActivityAsc(int index) {
		if (index < activityList.size()) {
			activityList.get(index).finish();
		}
	}

	public void finishActivityDesc(int index) {
		if (index < activityList.size()) {
			// With 4 activities, index 1 finishes the one at position 2, the second from the top.
			activityList.get(activityList.size() - 1 - index).finish();
		}
	}

	public void exit() {
		// Asks the main page's runtime to quit, then finishes the activity and kills the process;
		// hplusActivity must have been set first.
		hplusActivity.execJsFunctionInMainPage("plus.runtime.quit()");
		hplusActivity.finish();
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	public void abort() {
		Log.d("Perrin", "abort");
		hplusActivity.finish();
		android.os.Process.killProcess(android.os.Process.myPid());
		// Runs only if killProcess has not already ended the process.
		System.exit(0);
	}

	public HplusActivity getHplusActivity() {
		return hplusActivity;
	}

	public void setHplusActivity(HplusActivity hplusActivity) {
		this.hplusActivity = hplusActivity;
	}

	public void setLaunchShortCut(LaunchShortCut launchShortCut) {
		this.launchShortCut = launchShortCut;
	}
	
	public LaunchShortCut getLaunchShortCut() {
		return launchShortCut;
	}

	public void backRun() {
		// Sends the task of the first activity to the background; if that fails, an explicit
		// home-screen intent is started in a new task instead.
		boolean isback = activityList.get(0).moveTaskToBack(true);
		if (!isback) {
			Intent i = new Intent("android.intent.action.MAIN");
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.addCategory("android.intent.category.HOME");
			activityList.get(0).startActivity(i);
		}
	}

	public String getPageRootStr() {
		return pageRootStr;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassWord() {
		return passWord;
	}

	public void setPassWord(String passWord) {
		this.passWord = passWord;
	}
	
	public String[] getTables() {
		return tables;
	}

	public void setTables(String[] tables) {
		this.tables = tables;
	}

	public String[] getInitSqls() {
		return initSqls;
	}

	public void setInitSqls(String[] initSqls) {
		this.initSqls = initSqls;
	}

	public String[] getEstables() {
		return estables;
	}

	public void setEstables(String[] estables) {
		this.estables = estables;
	}

	public String[] getEsinitSqls() {
		return esinitSqls;
	}

	public void setEsinitSqls(String[] esinitSqls) {
		this.esinitSqls = esinitSqls;
	}

	public String getBackresult() {
		return backresult;
	}

	public void setBackresult(String backresult) {
		this.backresult = backresult;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getMainUrl() {
		return mainUrl;
	}

	public void setMainUrl(String mainUrl) {
		this.mainUrl = mainUrl;
	}

	public int getActivityListSize() {
		return activityList.size();
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private class NewMessageBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// 主页面收到消息后，主要为了提示未读，实际消息内容需要到chat页面查看

			String from = intent.getStringExtra("from");
			// 消息id
			String msgId = intent.getStringExtra("msgid");
			// Looked up by id from the broadcast; an unknown id means no notification and no
			// abort.
			EMMessage message = EMChatManager.getInstance().getMessage(msgId);
			
			if (message != null) {
				DmDbHelper db_ea = DmDbHelper.getInstance();
				Intent notificationIntent = new Intent(context, ChatActivity.class);
				JSONArray jsonArray_ea = null;
				ChatType chatType = message.getChatType();
				if (chatType == ChatType.Chat) { // 单聊信息

					try {
						// The same sender-id decoding as the click handler; a parse error or no
						// matching person returns early, so nothing is posted and the broadcast is
						// not aborted.
						Long easeIdNumber = Long.parseLong(message.getFrom().split("_")[1]);
						Long cellnumber = (easeIdNumber >> 3) - 66399688912L;
						jsonArray_ea = new JSONArray(db_ea.selectSql("SELECT name FROM person WHERE cellnumber='" + cellnumber.toString() + "'"));
						if(jsonArray_ea.length() == 0) {
							return ;
						}
						notificationIntent.putExtra("userId", message.getFrom());
						notificationIntent.putExtra("userNickName", jsonArray_ea.getJSONObject(0).getString("name"));
						notificationIntent.putExtra("chatType", 1);
					} catch(Exception e) {
						Log.i(TAG, "出错了");
						return ;
					}
				} else { // 群聊信息
					// message.getTo()为群聊id
					try {
						// String.valueOf turns a null group id into the text "null" instead of
						// throwing before the query.
						jsonArray_ea = new JSONArray(db_ea.selectSql("SELECT name FROM Team WHERE easeMobId='" + String.valueOf(message.getTo()).replace("'", "''") + "'"));
						if(jsonArray_ea.length() == 0) {
							return ;
						}
						Log.i(TAG, message.getTo());
						notificationIntent.putExtra("groupId", message.getTo());
						notificationIntent.putExtra("groupName", jsonArray_ea.getJSONObject(0).getString("name"));
						notificationIntent.putExtra("chatType", 2);
					} catch (Exception e) {
						Log.i(TAG, "出错了");
						return ;
					}
				}

				// No chat screen is open, so the page's initChat() always runs and a notification
				// is posted.
				if (ChatActivity.activityInstance == null) {
					// 调用页面的initChat()
					DmApplication.getInstance().getHplusActivity()
							.execJsFunction("workbench.html", "initChat()");
					// 发出通知
					NotificationManager  mNotificationManager =(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                   Notification.Builder mBuilder = new Notification.Builder(context);
                   // FLAG_CANCEL_CURRENT replaces any earlier pending intent so the new extras are
                   // used; notification id 1 is reused, so each notification replaces the last.
                   PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                   mBuilder.setSmallIcon(android.R.drawable.ic_dialog_alert)
                   .setTicker("新消息来了:"+"有新消息来了,快来看看吧!")
                   .setDefaults(Notification.DEFAULT_SOUND)
                   .setAutoCancel(true)
                   .setContentTitle("新消息来了")
                   .setContentText("有新消息来了,快来看看吧!")
                   .setContentIntent(pendingIntent);
                   mNotificationManager.notify(1,mBuilder.build());
					// 停止广播向上传递
					abortBroadcast();
				} else {
					// When the open chat is this same group or sender, the method returns without
					// notifying and without aborting, so lower-priority receivers still get the
					// broadcast.
					if (message.getChatType() == ChatType.GroupChat) {
						if (message.getTo().equals(
								ChatActivity.activityInstance.getToChatUsername()))
							return;
					} else {
						if (from.equals(ChatActivity.activityInstance
								.getToChatUsername()))
							return;
					}
					// 调用页面的initChat()
					DmApplication.getInstance().getHplusActivity()
							.execJsFunction("workbench.html", "initChat()");
					// 发出通知
					NotificationManager  mNotificationManager =(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                  Notification.Builder mBuilder = new Notification.Builder(context);
                  PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                  mBuilder.setSmallIcon(android.R.drawable.ic_dialog_alert)
                  .setTicker("新消息来了:"+"有新消息来了,快来看看吧!")
                  .setDefaults(Notification.DEFAULT_SOUND)
                  .setAutoCancel(true)
                  .setContentTitle("新消息来了")
                  .setContentText("有新消息来了,快来看看吧!")
                  .setContentIntent(pendingIntent);
                  mNotificationManager.notify(1,mBuilder.build());
					// 停止广播向上传递
					abortBroadcast();
				}
			}
		}
	}
}
