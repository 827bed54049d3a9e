package com.easemob.chat;

import android.content.Context;
import android.content.Intent;

import com.easemob.EMCallBack;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Easemob chat's manager (a chat service, not rebuilt): conversations and messages are
 * held in memory; a non-empty user and password sign in. receiveMessage and receiveAck play the
 * server's side: they keep the message and send the ordered broadcasts that the app listens for.
 */
public class EMChatManager {
	private static final EMChatManager instance = new EMChatManager();
	private final EMChatOptions chatOptions = new EMChatOptions();
	private final Map<String, EMConversation> conversations = new HashMap<String, EMConversation>();
	private final Map<String, EMMessage> messages = new HashMap<String, EMMessage>();
	private Context context;
	private String currentUser;

	public static EMChatManager getInstance() {
		return instance;
	}

	void setContext(Context context) {
		this.context = context.getApplicationContext();
	}

	public EMChatOptions getChatOptions() {
		return chatOptions;
	}

	public String getNewMessageBroadcastAction() {
		return "easemob.newmsg." + context.getPackageName();
	}

	public String getIncomingCallBroadcastAction() {
		return "easemob.incomingcall." + context.getPackageName();
	}

	public String getAckMessageBroadcastAction() {
		return "easemob.ackmsg." + context.getPackageName();
	}

	public String getCmdMessageBroadcastAction() {
		return "easemob.cmdmsg." + context.getPackageName();
	}

	/**
	 * Any non-empty pair signs in here. The Easemob client checks them with its server and reports
	 * an error when they are wrong.
	 */
	public void login(String username, String password, EMCallBack callback) {
		if (username == null || username.length() == 0 || password == null || password.length() == 0) {
			callback.onError(-1, "invalid user or password");
			return;
		}
		currentUser = username;
		callback.onSuccess();
	}

	public void logout(EMCallBack callback) {
		currentUser = null;
		callback.onSuccess();
	}

	public String getCurrentUser() {
		return currentUser;
	}

	public synchronized EMConversation getConversation(String username) {
		EMConversation conversation = conversations.get(username);
		if (conversation == null) {
			conversation = new EMConversation();
			conversations.put(username, conversation);
		}
		return conversation;
	}

	public synchronized EMMessage getMessage(String msgId) {
		return messages.get(msgId);
	}

	public synchronized int getUnreadMsgsCount() {
		int count = 0;
		for (EMConversation conversation : conversations.values()) {
			count += conversation.getUnreadMsgCount();
		}
		return count;
	}

	/** A message arrives: it is kept in its conversation and the new-message (or cmd) broadcast is sent. */
	public void receiveMessage(EMMessage message) {
		Intent intent;
		if (message.getBody() instanceof CmdMessageBody) {
			intent = new Intent(getCmdMessageBroadcastAction());
			intent.putExtra("message", message);
		} else {
			synchronized (this) {
				messages.put(message.getMsgId(), message);
				getConversation(message.getChatType() == EMMessage.ChatType.Chat ? message.getFrom() : message.getTo())
						.addMessage(message);
			}
			intent = new Intent(getNewMessageBroadcastAction());
			intent.putExtra("msgid", message.getMsgId());
			intent.putExtra("type", message.getChatType().ordinal());
		}
		intent.putExtra("from", message.getFrom());
		context.sendOrderedBroadcast(intent, null);
	}

	/** The other side has read a message that was sent to it. */
	public void receiveAck(String from, String msgId) {
		Intent intent = new Intent(getAckMessageBroadcastAction());
		intent.putExtra("from", from);
		intent.putExtra("msgid", msgId);
		context.sendOrderedBroadcast(intent, null);
	}
}
