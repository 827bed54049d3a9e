package imserver;

import com.lanrotec.rms.im.mina.message.IMRequest;
import com.lanrotec.rms.im.mina.message.heartbeat.HeartBeatUtil;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.serialization.ObjectSerializationCodecFactory;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;

/**
 * Replacement for the IM server, which can't be had: a MINA NioSocketAcceptor with the client's
 * ObjectSerializationCodecFactory. It keeps each logged-in person's session (a login request's
 * fromId and groupIds), hands a text or file message on to the sessions of its target (a person, or
 * the members of a group), answers heartbeats through the project's own server-side pieces
 * (HeartBeatUtil.getPassiveKeepAliveFilter, PassiveMsgFactory) and prints each request it takes.
 */
public class IMServer extends IoHandlerAdapter {
	private static final String FROM_ID = "fromId";
	private static final String GROUP_IDS = "groupIds";
	private final NioSocketAcceptor acceptor = new NioSocketAcceptor();
	/** Every request taken, in order. */
	public final BlockingQueue<IMRequest> requests = new LinkedBlockingQueue<IMRequest>();

	public IMServer start(int port) throws IOException {
		acceptor.getFilterChain().addLast("codec", new ProtocolCodecFilter(codec(IMServer.class.getClassLoader())));
		acceptor.getFilterChain().addLast("heartbeat", HeartBeatUtil.getPassiveKeepAliveFilter(IdleStatus.BOTH_IDLE));
		acceptor.setHandler(this);
		acceptor.setReuseAddress(true);
		acceptor.bind(new InetSocketAddress("127.0.0.1", port));
		System.out.println("[IMServer] listening on 127.0.0.1:" + port);
		return this;
	}

	/** The client's codec, taking the message classes that it sends. */
	public static ObjectSerializationCodecFactory codec(ClassLoader loader) {
		ObjectSerializationCodecFactory codec = new ObjectSerializationCodecFactory(loader);
		codec.accept(IMRequest.class.getPackage().getName() + ".*", "java.lang.*", "[Ljava.lang.Long;");
		return codec;
	}

	public void stop() {
		acceptor.unbind();
		acceptor.dispose(true);
	}

	@Override
	public void messageReceived(IoSession session, Object message) {
		IMRequest request = (IMRequest) message;
		System.out.println("[IMServer] " + request.getMsgType() + " from " + request.getFromId() + " to "
				+ request.getTargetType() + ":" + request.getTargetId() + " " + request.getContent()
				+ (request.getFileName() == null ? "" : " (" + request.getFileName() + ")"));
		requests.add(request);
		if ("login".equals(request.getMsgType())) {
			session.setAttribute(FROM_ID, request.getFromId());
			session.setAttribute(GROUP_IDS, request.getGroupId() == null ? new Long[0] : request.getGroupId());
			return;
		}
		for (IoSession target : acceptor.getManagedSessions().values()) {
			if (target != session && isTarget(target, request)) {
				target.write(request);
			}
		}
	}

	private boolean isTarget(IoSession session, IMRequest request) {
		if (session.getAttribute(FROM_ID) == null || request.getTargetId() == null) {
			return false;
		}
		if ("group".equals(request.getTargetType())) {
			return Arrays.asList((Long[]) session.getAttribute(GROUP_IDS)).contains(request.getTargetId());
		}
		return request.getTargetId().equals(session.getAttribute(FROM_ID));
	}

	@Override
	public void exceptionCaught(IoSession session, Throwable cause) {
		System.out.println("[IMServer] " + cause);
	}

	/** Starts on the given port, else on msgserver_port of the app's settings. */
	public static void main(String[] args) throws IOException {
		int port;
		if (args.length > 0) {
			port = Integer.parseInt(args[0]);
		} else {
			String settings = new String(Files.readAllBytes(Paths.get("src/main/res/values/strings.xml")),
					StandardCharsets.UTF_8);
			Matcher m = Pattern.compile("name=\"msgserver_port\">(\\d+)<").matcher(settings);
			m.find();
			port = Integer.parseInt(m.group(1));
		}
		new IMServer().start(port);
	}
}
