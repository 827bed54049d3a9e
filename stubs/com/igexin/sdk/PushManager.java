package com.igexin.sdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for Getui push's PushManager (not served by any registry): initialize gives the app a
 * client id; the tags and alias are kept here and the calls answer from what is held.
 */
public class PushManager {
	private static PushManager instance = null;
	private String clientId = null;
	private String alias = null;
	private final List<String> tags = new ArrayList<String>();

	public static synchronized PushManager getInstance() {
		if (instance == null) {
			instance = new PushManager();
		}
		return instance;
	}

	public synchronized void initialize(Context context) {
		if (clientId == null) {
			clientId = UUID.randomUUID().toString().replace("-", "");
		}
	}

	public synchronized String getClientid(Context context) {
		return clientId;
	}

	/** 0 when the tags are set, 20005 before initialize. */
	public synchronized int setTag(Context context, Tag[] tagArray) {
		if (clientId == null) {
			return 20005;
		}
		tags.clear();
		for (Tag tag : tagArray) {
			tags.add(tag.getName());
		}
		return 0;
	}

	public synchronized boolean bindAlias(Context context, String alias) {
		if (clientId == null || alias == null || alias.length() == 0) {
			return false;
		}
		this.alias = alias;
		return true;
	}

	public synchronized boolean unBindAlias(Context context, String alias, boolean isSeft) {
		if (clientId == null || alias == null || !alias.equals(this.alias)) {
			return false;
		}
		this.alias = null;
		return true;
	}

	public synchronized String getAlias() {
		return alias;
	}

	public synchronized List<String> getTags() {
		return new ArrayList<String>(tags);
	}
}
