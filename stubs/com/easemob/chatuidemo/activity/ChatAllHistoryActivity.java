package com.easemob.chatuidemo.activity;

import android.app.Activity;

/** Stand-in for Easemob's conversation history screen. */
public class ChatAllHistoryActivity extends Activity {
}
