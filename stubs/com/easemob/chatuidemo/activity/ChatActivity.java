package com.easemob.chatuidemo.activity;

import android.app.Activity;
import android.os.Bundle;

/** Stand-in for Easemob's chat screen: the open one is activityInstance. */
public class ChatActivity extends Activity {
	public static ChatActivity activityInstance = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activityInstance = this;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		activityInstance = null;
	}

	public String getToChatUsername() {
		String userId = getIntent().getStringExtra("userId");
		return userId != null ? userId : getIntent().getStringExtra("groupId");
	}
}
