package kr.co.zenrarex.flyingfile.wifidirect;

import java.net.Socket;

/**
 * Holds the one TCP socket between the two phones. SocketServerService (group owner) or
 * SocketClientService (the other side) stores it once connected; the file explorer writes to it
 * and WifiDirectReceiveThread reads from it. Replacing or clearing it is how a reconnect or the
 * end of a session is seen by the other users.
 */
public class WifiDirectSocket {

    /**
     * TCP port the group owner listens on and the client connects to.
     */
    public static final int PORT = 8988;

    private static WifiDirectSocket instance = null;

    private volatile Socket socket = null;

    public static synchronized WifiDirectSocket getInstance() {
        if (instance == null) {
            instance = new WifiDirectSocket();
        }
        return instance;
    }

    public Socket getSocket() {
        return socket;
    }

    public void setSocket(Socket socket) {
        this.socket = socket;
    }

    /**
     * True while a connected, open socket to the peer exists, that is while a phone-to-phone
     * session is going on. Screens use it to go straight back to the file explorer.
     */
    public boolean isConnecting() {
        Socket s = socket;
        return s != null && s.isConnected() && !s.isClosed();
    }
}
