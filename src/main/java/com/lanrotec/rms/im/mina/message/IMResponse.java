package com.lanrotec.rms.im.mina.message;

import java.io.Serializable;

/**
 * 消息服务器的应答
 */
public class IMResponse implements Serializable {
	private static final long serialVersionUID = 1L;

	private String msgType;

	public String getMsgType() {
		return msgType;
	}

	public void setMsgType(String msgType) {
		this.msgType = msgType;
	}
}
