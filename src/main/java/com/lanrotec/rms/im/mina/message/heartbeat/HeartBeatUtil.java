/*
 * Builds MINA KeepAliveFilter instances for the two heartbeat roles. The passive filter uses
 * PassiveMsgFactory, defaults to READER_IDLE, and only logs when a request times out. The client
 * filter uses ClientMsgFactory, defaults to BOTH_IDLE, and takes its interval and timeout in
 * seconds; DialogTool passes 300 and 10. Both filters forward idle events to the rest of the
 * chain.
 */
package com.lanrotec.rms.im.mina.message.heartbeat;

import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.filter.keepalive.KeepAliveFilter;
import org.apache.mina.filter.keepalive.KeepAliveRequestTimeoutHandler;

/** 
 * 心跳协议的辅助类 
 */
public class HeartBeatUtil {

	public static KeepAliveFilter getPassiveKeepAliveFilter(IdleStatus status) {
        KeepAliveFilter heartBeatFilter = null;
        if (status == null) {
            heartBeatFilter = new KeepAliveFilter(
                    new PassiveMsgFactory(), IdleStatus.READER_IDLE);
        } else {
            heartBeatFilter = new KeepAliveFilter(
                    new PassiveMsgFactory(), status);
        }
        // Only the passive filter replaces the timeout handler, with one that logs; the client
        // filter keeps the filter's own default.
        heartBeatFilter
                .setRequestTimeoutHandler(KeepAliveRequestTimeoutHandler.LOG);
        heartBeatFilter.setForwardEvent(true);
        return heartBeatFilter;
    }

    public static KeepAliveFilter getClientKeepAliveFilter(IdleStatus status,
            int requestInterval, int requestTimeout) {
        KeepAliveFilter heartBeatFilter = null;
        if (status == null) {
            heartBeatFilter = new KeepAliveFilter(new ClientMsgFactory(),
                    IdleStatus.BOTH_IDLE);
        } else {
            heartBeatFilter = new KeepAliveFilter(new ClientMsgFactory(),
                    status);
        }
        // Both values are in seconds; with DialogTool's 300 and 10, a heartbeat is sent after 300
        // s idle and gets 10 s to be answered.
        heartBeatFilter.setRequestInterval(requestInterval);
        heartBeatFilter.setRequestTimeout(requestTimeout);
        heartBeatFilter.setForwardEvent(true);
        return heartBeatFilter;
    }
}
