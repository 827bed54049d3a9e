package com.lanrotec.rms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;

import com.lanrotec.rms.im.mina.client.DialogTool;
import com.lanrotec.rms.im.mina.message.IMRequest;
import com.lanrotec.rms.im.mina.message.IMResponse;
import com.lanrotec.rms.mobile.rmsa.HplusActivity;
import com.lanrotec.rms.mobile.rmsa.receiver.ClockService;
import com.lanrotec.rms.mobile.rmsa.receiver.ClockTool;
import com.lanrotec.rms.mobile.util.MediaPlugin;

import imserver.IMServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioSocketConnector;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Jobs 37 to 41: the IM client logs in, sends text and files, keeps its heartbeat; the network state. */
public class InstantMessageTest extends AppTestBase {
	private IMServer imServer;
	private NioSocketConnector peer;
	/**
	 * Messages the peer client receives, polled with timeouts so a missing message fails rather
	 * than hangs.
	 */
	private final BlockingQueue<Object> peerReceived = new LinkedBlockingQueue<Object>();

	@Before
	public void startImServer() throws Exception {
		// The port comes from the msgserver_port resource, the same one the app connects to.
		imServer = new IMServer().start(Integer.parseInt(app.getString(R.string.msgserver_port)));
		// User 7 and Team 300 are what the app's login must carry: fromId 7 and group 300.
		exec("INSERT INTO User(id,name,cellnumber) VALUES('7','李四','13800000000')",
				"INSERT INTO Team(id,name,easeMobId) VALUES('300','研发部','g300')");
	}

	@After
	public void stopImServer() throws Exception {
		if (peer != null) {
			peer.dispose(true);
		}
		imServer.stop();
	}

	/** Another person's client, logged in with the given id and groups. */
	private IoSession peer(long personId, Long... groups) throws Exception {
		peer = new NioSocketConnector();
		// Uses the server's own codec, so IMRequest and IMResponse arrive as objects.
		peer.getFilterChain().addLast("codec", new ProtocolCodecFilter(IMServer.codec(getClass().getClassLoader())));
		peer.setHandler(new IoHandlerAdapter() {
			@Override
			public void messageReceived(IoSession session, Object message) {
				peerReceived.add(message);
			}
		});
		IoSession session = peer.connect(new InetSocketAddress("127.0.0.1", Integer.parseInt(app.getString(R.string.msgserver_port))))
				.awaitUninterruptibly().getSession();
		IMRequest login = new IMRequest();
		login.setMsgType("login");
		login.setFromId(personId);
		login.setGroupId(groups);
		session.write(login);
		// Waiting for the server to see the login keeps later sends from racing it.
		assertEquals("login", imServer.requests.poll(5, TimeUnit.SECONDS).getMsgType());
		return session;
	}

	/** uiStartClock arms the clock; its service logs in with the User and Team rows. */
	private void connect(HplusActivity activity) throws Exception {
		new ClockTool().uiStartClock(activity, "");
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// The test does not wait for the alarm. It runs ClockService directly with the intent the
		// alarm would fire.
		Intent run = shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent();
		assertEquals(ClockService.class.getName(), run.getComponent().getClassName());
		Robolectric.buildService(ClockService.class, run).create().startCommand(0, 1);
		// Login happens off the test thread, hence the longer wait.
		IMRequest login = imServer.requests.poll(10, TimeUnit.SECONDS);
		assertEquals("login", login.getMsgType());
		assertEquals(Long.valueOf(7), login.getFromId());
		assertEquals(Long.valueOf(300), login.getGroupId()[0]);
		assertEquals("rms", login.getFromApp());
		new ClockTool().uiStopClock(activity, "");
		// Stopping the clock must cancel its alarm.
		assertNull(alarms.getNextScheduledAlarm());
	}

	@Test
	public void clockLogsInThenTextAndFileReachTargetsUntilNetworkDrops() throws Exception {
		HplusActivity activity = start();
		// Person 42 joins group 300 before the app connects, so both the person and the group
		// message reach it.
		peer(42L, 300L);
		connect(activity);
		// "1" means the text was sent.
		assertEquals("1", new DialogTool().sendText(activity, "{\"targetType\":\"person\",\"targetId\":42,\"seq\":\"s1\",\"msg\":\"你好\"}"));
		IMRequest text = (IMRequest) peerReceived.poll(5, TimeUnit.SECONDS);
		assertEquals("你好", text.getContent());
		assertEquals("text", text.getMsgType());
		assertEquals(Long.valueOf(7), text.getFromId());

		File doc = new File(Environment.getExternalStorageDirectory(), "plan.doc");
		doc.createNewFile();
		new MediaPlugin().uploadFile(activity, "{\"targetType\":\"group\",\"targetId\":300,\"fromId\":\"7\",\"fpath\":\"" + doc + "\"}");
		// The sent file is also recorded locally in DialogResponse under its file name.
		assertTrue(sql("SELECT msgtype,mediaName FROM DialogResponse").contains("\"mediaName\":\"plan.doc\""));
		IMRequest file = (IMRequest) peerReceived.poll(5, TimeUnit.SECONDS);
		assertEquals("FILE", file.getMsgType());
		assertEquals("plan.doc", file.getFileName());
		assertEquals(Long.valueOf(300), file.getTargetId());

		// The active network is reported as not connected. The broadcast then logs 网络关闭, and sends
		// answer "-1".
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, false, false));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		assertTrue(sql("SELECT loginfo FROM AppLog WHERE type='Net'").contains("网络关闭"));
		assertEquals("-1", new DialogTool().sendText(activity, "{\"targetType\":\"person\",\"targetId\":42,\"seq\":\"s2\",\"msg\":\"再见\"}"));
	}

	@Test
	public void connectWhenConnectedReturnsAndDisconnectDoesNotLogInAgain() throws Exception {
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		connect(start());
		// Connecting while already connected must return true, not block. The 10 second limit
		// enforces this.
		assertTrue(Executors.newSingleThreadExecutor().submit(() -> DialogTool.connect(app)).get(10, TimeUnit.SECONDS));
		DialogTool.disconnect();
		// After disconnect, no new login may reach the server within 3 seconds.
		assertNull(imServer.requests.poll(3, TimeUnit.SECONDS));
	}

	@Test
	public void heartbeatRequestIsAnsweredWithHeartbeatResponse() throws Exception {
		IoSession session = peer(44L);
		IMRequest ping = new IMRequest();
		ping.setMsgType("HeartBeat");
		session.write(ping);
		// The server answers with an IMResponse, not an echoed IMRequest.
		IMResponse pong = (IMResponse) peerReceived.poll(5, TimeUnit.SECONDS);
		assertEquals("HeartBeat", pong.getMsgType());
	}
}
