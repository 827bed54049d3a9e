/*
 * Keep-alive message factory for the client side of MINA's KeepAliveFilter. On idle the filter
 * asks getRequest for an IMRequest with type HeartBeat and then waits for an IMResponse that
 * isResponse accepts. Because getResponse returns null, the client never answers heartbeat
 * requests itself. Message types are compared without regard to case.
 */
package com.lanrotec.rms.im.mina.message.heartbeat;

import com.lanrotec.rms.im.mina.message.IMRequest;
import com.lanrotec.rms.im.mina.message.IMResponse;
import com.lanrotec.rms.mobile.util.AppLog;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.keepalive.KeepAliveMessageFactory;

public class ClientMsgFactory implements KeepAliveMessageFactory {
	private static final String HEARTBEAT_MESSAGE = "HeartBeat";

	@Override
	public Object getRequest(IoSession session) {
		IMRequest imRequest = new IMRequest();
		imRequest.setMsgType(HEARTBEAT_MESSAGE);
		AppLog.debug("DialogTool", "[send request,sessionId:]"+session.getId());
		return imRequest;
	}

	@Override
	public Object getResponse(IoSession session, Object request) {
		return null;
	}

	@Override
	public boolean isRequest(IoSession session, Object request) {
		boolean result = false;
		if (request instanceof IMRequest) {
			IMRequest mm = (IMRequest) request;
			String reqStr = mm.getMsgType();
			AppLog.debug("DialogTool", "[enter isRequest(),sessionId:]"+session.getId());
			// A non-null type matching "HeartBeat" in any letter case counts, while a null type
			// gives false.
			result = HEARTBEAT_MESSAGE.equalsIgnoreCase(reqStr);
		}
		return result;
	}

	@Override
	public boolean isResponse(IoSession session, Object response) {
		boolean result = false;
		if (response instanceof IMResponse) {
			IMResponse mm = (IMResponse) response;
			String repStr = mm.getMsgType();
			AppLog.debug("DialogTool", "[get response,sessionId:]"+session.getId());
			result = HEARTBEAT_MESSAGE.equalsIgnoreCase(repStr);
		}
		return result;
	}

}
