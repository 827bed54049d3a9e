package com.easemob.chat;

import android.content.Intent;

/** Stand-in for Easemob chat's notification click listener. */
public interface OnNotificationClickListener {
	Intent onNotificationClick(EMMessage message);
}
