package kr.co.zenrarex.flyingfile.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import kr.co.zenrarex.flyingfile.udp.UDP;

/**
 * The relay side of a TCP data job. On the relay path (UDP.M_SERVER_RELAY) a job opens a TCP
 * connection to UDP.VALUE_OF_RELAYSERVER_HOST:UDP.VALUE_OF_RELAYSERVER_TCPPORT and names the
 * session that the agent's UDP reply handed out; the relay joins it to the agent's connection with
 * the same session name, and from then on the stream carries the job's own frames.
 * The direct path (UDP.M_SERVER_DIRECT) does not come here: the job connects straight to the
 * agent's host:port.
 */
public class TcpConnectUtil {

	private static TcpConnectUtil instance = null;

	public static synchronized TcpConnectUtil getInstance() {
		if (instance == null) {
			instance = new TcpConnectUtil();
		}
		return instance;
	}

	private TcpConnectUtil() {
	}

	/**
	 * Announces the session on the relay connection.
	 *
	 * Only the session name itself is sent (UDP.SIZE_OF_SESSIONNAME bytes, as the UDP reply
	 * carried it); nothing in the app describes a reply from the relay, so none is awaited here
	 * and the first bytes that come back belong to the job.
	 *
	 * @param in the relay connection's input (kept for the job; not read here)
	 * @param out the relay connection's output
	 * @param sessionName the session key from the UDP reply
	 * @return false when there is no session name or it cannot be sent
	 */
	public boolean findSession(InputStream in, OutputStream out, byte[] sessionName) {
		if (out == null || sessionName == null || sessionName.length == 0) {
			return false;
		}
		if (sessionName.length != UDP.SIZE_OF_SESSIONNAME) {
			Log.d("TcpConnectUtil", "unexpected session name length " + sessionName.length);
		}

		try {
			out.write(sessionName);
			out.flush();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
}
