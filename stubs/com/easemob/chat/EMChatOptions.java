package com.easemob.chat;

/** Stand-in for Easemob chat's options: the notification listeners the app sets. */
public class EMChatOptions {
	private OnNotificationClickListener notificationClickListener;
	private OnMessageNotifyListener notifyListener;

	public void setOnNotificationClickListener(OnNotificationClickListener listener) {
		notificationClickListener = listener;
	}

	public OnNotificationClickListener getOnNotificationClickListener() {
		return notificationClickListener;
	}

	public void setNotifyText(OnMessageNotifyListener listener) {
		notifyListener = listener;
	}
}
