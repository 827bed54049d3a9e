package com.lanrotec.rms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.lanrotec.rms.mobile.plt.DmNoticeService;
import com.lanrotec.rms.mobile.plt.DmPlugin;
import com.lanrotec.rms.mobile.rmsa.HplusActivity;
import com.lanrotec.rms.mobile.rmsa.plugin.HXPlugin;
import com.lanrotec.rms.mobile.rmsa.worksign.WorkSignService;
import com.lanrotec.rms.mobile.util.DmNotificationActivity;
import com.easemob.chat.CmdMessageBody;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chatuidemo.activity.ChatActivity;
import com.easemob.chatuidemo.activity.ChatAllHistoryActivity;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.feature.internal.sdk.SDK;

import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Jobs 32 to 36: Getui push, notifications, Easemob login, chat screens and new chat messages. */
public class PushChatTest extends AppTestBase {
	/**
	 * Expected Easemob id for cellnumber 13800000000: (13800000000 + 66399688912) << 3 =
	 * 641597511296.
	 */
	private static final String ZHANG = "eminrms_" + ((13800000000L + 66399688912L) << 3);

	private List<Notification> notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/** Runs the service that the last startService asked for. */
	private void runStartedService() {
		// The push receiver starts DmNoticeService. This runs it with that intent.
		Intent intent = shadowOf(app).getNextStartedService();
		Robolectric.buildService(DmNoticeService.class, intent).create().startCommand(0, 1);
	}

	@Test
	public void pushPayloadIsNotifiedAndItsClickReachesMainPage() throws Exception {
		HplusActivity activity = start();
		IWebview main = SDK.openWebview(activity.getTopWebView(), "www/page/main.html", "main");
		for (int id = 8; id <= 9; id++) {
			Intent push = new Intent("com.igexin.sdk.action.rmsa").setPackage(app.getPackageName());
			// The payload is JSON whose "content" is itself a JSON string.
			push.putExtra("payload", ("{\"content\":\"{\\\"content\\\":\\\"任务" + id + "\\\",\\\"id\\\":" + id + "}\"}").getBytes("UTF-8"));
			app.sendBroadcast(push);
			idle();
			runStartedService();
		}
		Notification notice = notifications().get(0);
		// After two pushes, get(0) holds the second push's text.
		assertEquals("任务9", shadowOf(notice).getContentText());
		assertEquals("共振派", shadowOf(notice).getContentTitle());
		notice.contentIntent.send();
		idle();
		// The click hands the inner payload to the main page with 'click'.
		assertEquals("javascript:onNotificationArrived({\"content\":\"任务9\",\"id\":9},'click')",
				lastScript(main, "onNotificationArrived"));
	}

	@Test
	public void noticeServiceClickReachesActivityOrServiceByClass() throws Exception {
		// "catogory" picks whether the click opens an activity or starts a service. "clazz" names
		// the target.
		Intent notice = new Intent(app, DmNoticeService.class).putExtra("catogory", "Activity").putExtra("msgid", 7)
				.putExtra("title", "标题").putExtra("content", "内容").putExtra("msg", "m")
				.putExtra("clazz", DmNotificationActivity.class.getName());
		Robolectric.buildService(DmNoticeService.class, notice).create().startCommand(0, 1);
		Intent click = shadowOf(notifications().get(0).contentIntent).getSavedIntent();
		assertEquals(DmNotificationActivity.class.getName(), click.getComponent().getClassName());
		assertEquals("notification_clicked", click.getAction());
		assertTrue(shadowOf(notifications().get(0).contentIntent).isActivity());
		notice.putExtra("catogory", "Service").putExtra("clazz", WorkSignService.class.getName()).putExtra("msgid", 8);
		Robolectric.buildService(DmNoticeService.class, notice).create().startCommand(0, 2);
		assertTrue(shadowOf(notifications().get(1).contentIntent).isService());
		notice.putExtra("clazz", "com.lanrotec.NoSuchClass").putExtra("msgid", 9);
		Robolectric.buildService(DmNoticeService.class, notice).create().startCommand(0, 3);
		// An unknown class adds no notification, so the count stays at 2.
		assertEquals(2, notifications().size());
	}

	@Test
	public void easemobLoginLogoutAndUnreadCounts() throws Exception {
		HplusActivity activity = start();
		exec("INSERT INTO User(id,name,cellnumber) VALUES('7','李四','13800000000')");
		new HXPlugin().loginHX(activity, "");
		assertEquals(ZHANG, EMChatManager.getInstance().getCurrentUser());
		// The app keeps the plain cellnumber form, while Easemob uses the derived id.
		assertEquals("eminrms_13800000000", app.getUserName());
		EMChatManager.getInstance().receiveMessage(new EMMessage(EMMessage.ChatType.Chat, "eminrms_1", "me", "hi"));
		idle();
		assertEquals("1", new HXPlugin().getInformationNumber(activity, ""));
		// Called through the bridge, the answer is a JSON string and reads 0 here.
		assertEquals("\"0\"", SDK.execFeature(activity.getTopWebView(), "HXPlugin", "getInformationNumber", new JSONArray()));
		new HXPlugin().logoutHX(activity, "");
		assertNull(EMChatManager.getInstance().getCurrentUser());
	}

	@Test
	public void chatScreensOpenForPersonGroupAndHistory() {
		HplusActivity activity = start();
		new HXPlugin().forwordActivity(activity, "{\"cellnumber\":\"13800000000\",\"nickName\":\"张三\"}");
		Intent chat = shadowOf(activity).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(ZHANG, chat.getStringExtra("userId"));
		assertEquals("张三", chat.getStringExtra("userNickName"));
		new HXPlugin().forwordGroupActivity(activity, "{\"groupId\":\"g300\",\"groupName\":\"研发部\"}");
		Intent group = shadowOf(activity).getNextStartedActivity();
		assertEquals("g300", group.getStringExtra("groupId"));
		// chatType 2 is a group chat. Person chats use 1, as checked below.
		assertEquals(2, group.getIntExtra("chatType", 0));
		assertEquals("g300", Robolectric.buildActivity(ChatActivity.class, group).setup().get().getToChatUsername());
		new HXPlugin().forwordChatHistoryActivity(activity, "");
		assertEquals(ChatAllHistoryActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		new DmPlugin(activity).execute(HXPlugin.class.getName(), "forwordActivity", "{\"cellnumber\":\"x\",\"nickName\":\"张三\"}");
		// A cellnumber of "x" starts no chat screen.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void newChatMessagesAreNotifiedWithSenderUnlessThatChatIsOpen() throws Exception {
		// Clears any chat screen left open by an earlier test.
		ChatActivity.activityInstance = null;
		HplusActivity activity = start();
		IWebview workbench = SDK.openWebview(activity.getTopWebView(), "www/page/workbench.html", "workbench");
		// The Person row gives the sender's name for the cellnumber behind ZHANG. The Team row
		// gives the group name for g300.
		exec("INSERT INTO Person(id,name,cellnumber) VALUES('5','张三','13800000000')",
				"INSERT INTO Team(id,name,easeMobId) VALUES('300','研发部','g300')");
		EMMessage fromZhang = new EMMessage(EMMessage.ChatType.Chat, ZHANG, "me", "你好");
		EMChatManager.getInstance().receiveMessage(fromZhang);
		idle();
		Notification notice = notifications().get(0);
		assertEquals("新消息来了", shadowOf(notice).getContentTitle());
		Intent open = shadowOf(notice.contentIntent).getSavedIntent();
		assertEquals("张三", open.getStringExtra("userNickName"));
		assertEquals(1, open.getIntExtra("chatType", 0));
		// The workbench page is told to refresh its chat list.
		assertEquals("javascript:initChat()", lastScript(workbench, "initChat"));
		Intent clicked = EMChatManager.getInstance().getChatOptions().getOnNotificationClickListener().onNotificationClick(fromZhang);
		assertEquals("张三", clicked.getStringExtra("userNickName"));
		assertEquals(ZHANG, clicked.getStringExtra("userId"));

		EMChatManager.getInstance().receiveMessage(new EMMessage(EMMessage.ChatType.GroupChat, ZHANG, "g300", "大家好"));
		idle();
		assertEquals("研发部", shadowOf(notifications().get(0).contentIntent).getSavedIntent().getStringExtra("groupName"));

		EMChatManager.getInstance().receiveAck(ZHANG, fromZhang.getMsgId());
		idle();
		assertTrue(fromZhang.isAcked);
		workbench.getScripts().clear();
		// With ZHANG's chat open, its messages must not reach the workbench page.
		Robolectric.buildActivity(ChatActivity.class, new Intent().putExtra("userId", ZHANG)).setup();
		EMChatManager.getInstance().receiveMessage(new EMMessage(EMMessage.ChatType.Chat, ZHANG, "me", "在吗"));
		idle();
		assertTrue(workbench.getScripts().isEmpty());

		// A command message must be handled without throwing.
		EMChatManager.getInstance().receiveMessage(new EMMessage(EMMessage.ChatType.Chat, ZHANG, "me", new CmdMessageBody("refresh")));
		idle();
	}
}
