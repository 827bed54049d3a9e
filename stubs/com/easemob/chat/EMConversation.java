package com.easemob.chat;

import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for an Easemob chat conversation held in memory. */
public class EMConversation {
	private final Map<String, EMMessage> messages = new LinkedHashMap<String, EMMessage>();
	private int unreadMsgCount = 0;

	synchronized void addMessage(EMMessage message) {
		messages.put(message.getMsgId(), message);
		unreadMsgCount++;
	}

	public synchronized EMMessage getMessage(String msgId) {
		return messages.get(msgId);
	}

	public synchronized int getUnreadMsgCount() {
		return unreadMsgCount;
	}
}
