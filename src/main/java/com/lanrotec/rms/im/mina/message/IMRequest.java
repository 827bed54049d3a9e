package com.lanrotec.rms.im.mina.message;

/**
 * 发往消息服务器的请求（登录、文本、文件、心跳）
 */
public class IMRequest extends IMDto {
	private static final long serialVersionUID = 1L;

	private String fromApp;
	private String fromAppHost;
	private Long fromId;
	private Long[] groupId;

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
}
