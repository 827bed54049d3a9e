/*
 * Keep-alive message factory for the answering side of MINA's KeepAliveFilter. It never starts a
 * heartbeat, because getRequest returns null, and it never treats an incoming message as a
 * response. Each IMRequest whose type equals "HeartBeat", ignoring case, counts as a request, and
 * the filter answers it with an IMResponse of that same type built by getResponse. Each step is
 * logged both through SLF4J and to standard output.
 */
package com.lanrotec.rms.im.mina.message.heartbeat;

import com.lanrotec.rms.im.mina.message.IMRequest;
import com.lanrotec.rms.im.mina.message.IMResponse;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.keepalive.KeepAliveMessageFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** 
 * 服务端心跳工程类 
 */
public class PassiveMsgFactory implements KeepAliveMessageFactory {

	private static final String HEARTBEAT_MESSAGE = "HeartBeat";
	private static final Logger LOGGER = LoggerFactory.getLogger(PassiveMsgFactory.class);
	
	@Override
	public Object getRequest(IoSession session) {
		return null;
	}

	@Override
	public Object getResponse(IoSession session, Object request) {
        IMResponse imResponse = new IMResponse();  
        imResponse.setMsgType(HEARTBEAT_MESSAGE);
        
        LOGGER.warn("[respond sessionId:]"+session.getId()+HEARTBEAT_MESSAGE);
        System.out.println("[respond sessionId:]"+session.getId()+HEARTBEAT_MESSAGE);
        return imResponse;
	}

	@Override
	public boolean isRequest(IoSession session, Object message) {
		// This logging runs for every message checked, not only for IMRequest objects.
		LOGGER.warn("[enter isRequest(),sessionId:]"+session.getId()+HEARTBEAT_MESSAGE);
		System.out.println("[accept request sessionId:]"+session.getId()+HEARTBEAT_MESSAGE);
		boolean result = false;  
        if (message instanceof IMRequest) {
        	IMRequest mm = (IMRequest) message; 
            String reqStr = mm.getMsgType(); 
            LOGGER.warn("[accept request sessionId:]"+session.getId()+HEARTBEAT_MESSAGE);
            System.out.println("[accept request sessionId:]"+session.getId()+HEARTBEAT_MESSAGE);
            // The comparison ignores case, so a type of "HEARTBEAT" is also accepted as a
            // heartbeat request.
            result = HEARTBEAT_MESSAGE.equalsIgnoreCase(reqStr);  
        }  
        return result;  
	}

	@Override
	public boolean isResponse(IoSession session, Object message) {
		return false;  
	}
}
