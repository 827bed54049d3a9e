package com.lanrotec.rms.im.mina.message;

import java.io.Serializable;

/**
 * 发往消息服务器的请求（登录、文本、文件、心跳）
 */
public class IMRequest implements Serializable {
	private static final long serialVersionUID = 1L;

	private String fromApp;
	private String fromAppHost;
	private Long fromId;
	private Long[] groupId;
	private String targetType;
	private Long targetId;
	private String msgType;
	private String content;
	private String fileName;
	private String seq;

	public String getFromApp() {
		return fromApp;
	}

	public void setFromApp(String fromApp) {
		this.fromApp = fromApp;
	}

	public String getFromAppHost() {
		return fromAppHost;
	}

	public void setFromAppHost(String fromAppHost) {
		this.fromAppHost = fromAppHost;
	}

	public Long getFromId() {
		return fromId;
	}

	public void setFromId(Long fromId) {
		this.fromId = fromId;
	}

	public Long[] getGroupId() {
		return groupId;
	}

	public void setGroupId(Long[] groupId) {
		this.groupId = groupId;
	}

	public String getTargetType() {
		return targetType;
	}

	public void setTargetType(String targetType) {
		this.targetType = targetType;
	}

	public Long getTargetId() {
		return targetId;
	}

	public void setTargetId(Long targetId) {
		this.targetId = targetId;
	}

	public String getMsgType() {
		return msgType;
	}

	public void setMsgType(String msgType) {
		this.msgType = msgType;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getSeq() {
		return seq;
	}

	public void setSeq(String seq) {
		this.seq = seq;
	}
}
