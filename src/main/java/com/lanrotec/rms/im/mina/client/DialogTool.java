/*
 * Keeps one process-wide MINA client connection to the message server in static state, and sends
 * chat messages and a login request over it. connect loads the user's identity from the local
 * database on its first successful run, builds the connector with a serialization codec and a
 * heartbeat filter only once, and then calls retryConnect, which opens the session and sends the
 * login. send turns an IMDto into an IMRequest that carries that identity and writes it only when
 * the shared session is live. When the current session is destroyed, a listener starts a
 * background thread that reconnects. disconnect clears the session first, so that no reconnect
 * follows.
 */
package com.lanrotec.rms.im.mina.client;

import android.content.Context;

import com.lanrotec.rms.R;
import com.lanrotec.rms.im.mina.message.IMDto;
import com.lanrotec.rms.im.mina.message.IMRequest;
import com.lanrotec.rms.im.mina.message.heartbeat.HeartBeatUtil;
import com.lanrotec.rms.mobile.plt.DmDbHelper;
import com.lanrotec.rms.mobile.rmsa.HplusActivity;
import com.lanrotec.rms.mobile.rmsa.receiver.NetstateReceiver;
import com.lanrotec.rms.mobile.util.AppLog;

import java.net.InetSocketAddress;

import org.apache.mina.core.filterchain.DefaultIoFilterChainBuilder;
import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.service.IoService;
import org.apache.mina.core.service.IoServiceListener;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.serialization.ObjectSerializationCodecFactory;
import org.apache.mina.transport.socket.SocketConnector;
import org.apache.mina.transport.socket.nio.NioSocketConnector;
import org.json.JSONArray;
import org.json.JSONObject;

public class DialogTool
{
	/**
	 * Serves as both the session's both-idle time and the heartbeat request interval, so a
	 * heartbeat goes out after 300 s with no traffic in either direction.
	 */
	private static final int				CLIENT_IDLETIME_SECONDS		= 300;
	
	public static final String				MSG_HEARTBEAT				= "HEARTBEAT";
	private static final int				CONNECTION_TIMEOUT_MILLIS	= 1000 * 10;										// 10 Seconds

	/**
	 * retryConnect sleeps 300 * 1000 = 300000 ms between failed attempts.
	 */
	private static final int				RECONNECT_INTERVAL_SECONDS	= 300;
	
	/**
	 * Set only by the first connect call; retryConnect uses it for its network-availability
	 * checks.
	 */
	private static Context context = null ; 	
	/**
	 * Stays null until the identity load in connect succeeds; send treats null as the sign that
	 * connect must run.
	 */
	private static String msgserver_ip = null ;
	private static Integer msgserver_port = null ;
	
	private static SocketConnector 			connector = null;
	private static IoSession				session = null;							// the socket connection
	
	/**
	 * Null means the identity is not yet loaded, and connect retries the User and Team queries on
	 * every call until it is.
	 */
	private static Long	personId = null ;
	private static Long[] groupIds = null ;
	
	public static String fromApp = null ;
	public static String fromAppHost = null ;
	
	/**
	 * Returns the flag from send as text: "1" once the message is written, "-1" when there is no
	 * network, the connection fails or the session is not live, and "0" when reading the JSON
	 * throws first, such as on a missing key.
	 */
	public String sendText(HplusActivity activity,String json){
		int flag = 0 ;
		try {
			JSONObject jo = new JSONObject(json);
			IMDto dto = new IMDto();
			dto.setTargetType(jo.getString("targetType"));
			dto.setTargetId(jo.getLong("targetId"));
			dto.setSeq(jo.getString("seq"));
			dto.setMsgType("text");
			dto.setContent(jo.getString("msg"));
			flag = DialogTool.send(activity.getApplicationContext(), dto);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return flag+"";
	}
	
	public static int send(Context context,IMDto dto){
		int flag = -1 ;
		if(NetstateReceiver.getNetAvailable(context)){
			// The first send runs connect on the caller's thread, and connect can block there in
			// retryConnect's loop.
			if(msgserver_ip==null){
				if(!connect(context)){
					return flag ;
				}
			}
			IMRequest request = new IMRequest();
			request.setFromApp(DialogTool.fromApp);
			request.setFromAppHost(DialogTool.fromAppHost);
			request.setFromId(DialogTool.personId);
			request.setGroupId(DialogTool.groupIds);
			request.setTargetType(dto.getTargetType());
			request.setTargetId(dto.getTargetId());
			request.setMsgType(dto.getMsgType());
			request.setContent(dto.getContent());
			request.setFileName(dto.getFileName());
			request.setSeq(dto.getSeq());
			// A dead session is not reopened here, so the result is -1; reconnection comes from
			// the listener thread started in sessionDestroyed.
			if (session != null && session.isConnected())
			{
				
				session.write(request);	
				flag = 1 ;
				
			}
		}
		return flag ;
	}

	
	
	/**
	 * Clears the shared field before closing, so sessionDestroyed sees a session that is no longer
	 * current and starts no reconnect thread.
	 */
	public static void disconnect() throws Exception {
		if (session != null)
		{
			IoSession closing = session;
			session = null;
			closing.close(true);
		}	
	}
	
	public static boolean connect(Context context){
		boolean isOk = false ;
		AppLog.debug("Dialog", "[\u53d1]\u8fde\u63a5");
		if (DialogTool.context == null)
		{
			DialogTool.context = context ;	
		}
		if(DialogTool.personId==null){
			DmDbHelper dbh = DmDbHelper.getInstance();
			try {
				JSONArray us = new JSONArray(dbh.selectSql("SELECT * FROM User"));
				// With no user row this returns false and leaves personId null, so the next call
				// tries the load again.
				if(us.length()==0){
					return isOk ;
				}
				DialogTool.personId = us.getJSONObject(0).getLong("id") ;
				JSONArray ts = new JSONArray(dbh.selectSql("SELECT * FROM Team"));
				Long[] tids = new Long[ts.length()] ;
				for(int i=0;i<ts.length();i++){
					tids[i] = ts.getJSONObject(i).getLong("id") ;
				}
				DialogTool.groupIds = tids ;
				DialogTool.fromApp = context.getString(R.string.app_code);
				DialogTool.fromAppHost = context.getString(R.string.server_ip) ;
			} catch (Exception e) {
				e.printStackTrace();
				return isOk ;
			}
			// The server address is set only after a successful identity load, so later calls skip
			// this whole block.
			DialogTool.msgserver_ip = context.getString(R.string.msgserver_ip);
			DialogTool.msgserver_port = Integer.valueOf(context.getString(R.string.msgserver_port));
		}
		try{
			// The connector is built once and reused, so later calls only retry the connection.
			if ( connector == null )
			{
				connector = new NioSocketConnector();
				connector.setConnectTimeoutMillis( CONNECTION_TIMEOUT_MILLIS );
				DefaultIoFilterChainBuilder filterChain = connector.getFilterChain();
				ObjectSerializationCodecFactory codec = new ObjectSerializationCodecFactory();
				// Lets the decoder rebuild only classes in the message package and java.lang, plus
				// the Long arrays that carry group ids.
				codec.accept(IMRequest.class.getPackage().getName() + ".*", "java.lang.*", "[Ljava.lang.Long;");
				filterChain.addLast("codec", 
						  new ProtocolCodecFilter( codec ) );	
				// A heartbeat goes out after 300 s of idle time, and the filter waits 10000 / 1000
				// = 10 s for the reply.
				filterChain.addLast("heartbeat", HeartBeatUtil.getClientKeepAliveFilter(IdleStatus.BOTH_IDLE,
						CLIENT_IDLETIME_SECONDS, CONNECTION_TIMEOUT_MILLIS / 1000));
				// The default remote address lets retryConnect call connect() with no arguments.
				connector.setDefaultRemoteAddress(new InetSocketAddress(msgserver_ip,msgserver_port.intValue()));
				connector.getSessionConfig().setIdleTime(IdleStatus.BOTH_IDLE, CLIENT_IDLETIME_SECONDS);
				connector.setHandler(new DialogAdapter(context));
				connector.addListener(new IoServiceListener() {					
					@Override
					public void serviceIdle(IoService service, IdleStatus status)
							throws Exception {
						
					}
					
					@Override
					public void serviceDeactivated(IoService service) throws Exception {						
					}
					
					@Override
					public void serviceActivated(IoService service) throws Exception {						
					}
					
					@Override
					public void sessionDestroyed(IoSession destroyedSession) throws Exception {
						AppLog.warn("AppLog", "destroyed sessionId:"+destroyedSession.getId());
						// 主动断开的不重连；重连不占用I/O线程
						if (destroyedSession == session)
							new Thread() {
								public void run() {
									retryConnect( "-----session destroyed,reconnect IMServer:" );
								}
							}.start();
						
					}
					
					@Override
					public void sessionCreated(IoSession createdSession) throws Exception {						
					}
					
					@Override
					public void sessionClosed(IoSession closedSession) throws Exception {						
					}
				});
			}
			isOk = retryConnect( "start to connect IMServer:" );
		}
		catch( Exception e )
		{
			AppLog.warn("Dialog", e.getMessage());
		}
		return isOk ;
	}
		
	// Blocks until a session is connected and the login request is sent, retrying every RECONNECT_INTERVAL_SECONDS until interrupted.
	private static boolean retryConnect(String connectName){
		while( true ){	
			if (session != null && session.isConnected())
				return true;
			try
			{
				if(	(session==null||!session.isConnected()) && NetstateReceiver.getNetAvailable(context) ){
					ConnectFuture connFuture = connector.connect();
					// Waits at most about the 10 s connect timeout; when the attempt fails,
					// getSession throws and the catch below logs the error and then sleeps.
					connFuture.awaitUninterruptibly();
					session = connFuture.getSession();
					if ( session.isConnected() )
					{
						AppLog.debug("Dialog", connectName + "success,sessionId:" + session.getId());
						AppLog.debug("Dialog", "[\u53d1]\u767b\u5f55");
						IMRequest request = new IMRequest();
						request.setFromApp(DialogTool.fromApp);
						request.setFromAppHost(DialogTool.fromAppHost);
						request.setFromId(DialogTool.personId);
						request.setGroupId(DialogTool.groupIds);
						// The login request carries only the identity fields and no target, and
						// true is returned once it is queued, without waiting for any reply.
						request.setMsgType("login");
						session.write(request);	
						return true ;
					}
					else
					{
						AppLog.debug("Dialog", connectName + "fail,will reconnect after" + RECONNECT_INTERVAL_SECONDS + " seconds");
					}
				}
			}
			catch( Exception ex )
			{
				AppLog.warn( "Dialog", connectName + " occur exception,will reconnect after " + RECONNECT_INTERVAL_SECONDS + " seconds" );
				AppLog.warn( "Dialog", getExceptionStackRows(ex).toString() );
			}
			try
			{
				Thread.sleep( RECONNECT_INTERVAL_SECONDS*1000 );
			}
			catch( InterruptedException ie )
			{
				AppLog.warn( "Dialog", "Thread sleep interrupted:" + ie.toString() );
				// An interrupt during the sleep is the only way out of the loop without a
				// connected session.
				return false;
			}
		}//while
	}
	
	 /**
	  * Builds the throwable's message and then one line per stack frame, each followed by "</br>";
	  * a null message shows as "null".
	  */
	 public static StringBuffer getExceptionStackRows(Throwable cause){
	    	StringBuffer em = new StringBuffer();
	    	em.append(cause.getMessage()+"</br>");
	    	StackTraceElement[] tes = cause.getStackTrace();
	    	for(StackTraceElement te:tes){
	    		em.append(te.toString()+"</br>");
	    	}
	    	return em ;
	    }
	
	
}
