package com.easemob.chat;

import android.content.Context;

/** Stand-in for Easemob chat's SDK entry: init hands the context to the chat manager. */
public class EMChat {
	private static final EMChat instance = new EMChat();
	private boolean appInited = false;

	public static EMChat getInstance() {
		return instance;
	}

	public void init(Context context) {
		EMChatManager.getInstance().setContext(context);
	}

	public void setAppInited() {
		appInited = true;
	}
}
