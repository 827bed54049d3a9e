package com.easemob.chat;

import java.io.Serializable;

/** Stand-in for Easemob chat's command message body. */
public class CmdMessageBody implements Serializable {
	private static final long serialVersionUID = 1L;
	public String action;

	public CmdMessageBody(String action) {
		this.action = action;
	}
}
