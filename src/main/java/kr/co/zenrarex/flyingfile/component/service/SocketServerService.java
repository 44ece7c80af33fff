/*
 * Accepts the peer's connection on a background thread. Each accepted socket is swapped in as the
 * shared WifiDirectSocket, the previous one is closed, this device's name is sent, and the
 * explorer is opened unless it is already running. The bind and onDestroy use the same lock on
 * this object, so a destroy that races the bind still leaves the port closed. Closing the server
 * socket from onDestroy is what ends a blocked accept and the thread.
 */
package kr.co.zenrarex.flyingfile.component.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import kr.co.zenrarex.flyingfile.component.activity.WifiDirectFileExplorerActivity;
import kr.co.zenrarex.flyingfile.util.Log;
import kr.co.zenrarex.flyingfile.util.WifiDirectFileExplorerActivityUtil;
import kr.co.zenrarex.flyingfile.wifidirect.WifiDirect;
import kr.co.zenrarex.flyingfile.wifidirect.WifiDirectFileSender;
import kr.co.zenrarex.flyingfile.wifidirect.WifiDirectSocket;

/**
 * Group owner side of a Wi-Fi Direct session. Listens on WifiDirectSocket.PORT (or the "port"
 * extra) and takes the peer's connection into WifiDirectSocket, then opens the file explorer.
 * It keeps listening until stopped, so a peer that lost the connection can connect again; the
 * newest connection replaces the old one. Started with the action
 * "kr.co.zenrarex.flyingfile.wifi_direct.FILE_SERVER" and the group owner's address as "go_host".
 */
public class SocketServerService extends Service {

    private static final String TAG = "SocketServerService";

    /**
     * True from the first start until the service is destroyed, so that repeated connection
     * broadcasts do not start it twice.
     */
    public static volatile boolean isRunning = false;

    /**
     * Published under the lock on this so onDestroy, on the main thread, can close it.
     */
    private ServerSocket srvSocket = null;
    private Thread acceptThread = null;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        isRunning = true;
        // The port is used only by the start that creates the thread; later starts while it is
        // alive ignore it.
        final int nPort = intent != null ? intent.getIntExtra("port", WifiDirectSocket.PORT) : WifiDirectSocket.PORT;
        if (acceptThread == null || !acceptThread.isAlive()) {
            acceptThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    acceptLoop(nPort);
                }
            }, TAG);
            acceptThread.start();
        }
        return START_NOT_STICKY;
    }

    private void acceptLoop(int nPort) {
        ServerSocket server = null;
        try {
            server = new ServerSocket();
            // Set before bind so the port can be bound again soon after an earlier server on it
            // closed.
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(nPort));
            // If onDestroy ran during the bind, isRunning is already false and the new socket is
            // closed here instead of staying open.
            synchronized (this) {
                if (!isRunning) {
                    server.close();
                    return;
                }
                srvSocket = server;
            }
            Log.d(TAG, "listening on " + nPort);

            while (isRunning && !server.isClosed()) {
                // Blocks until a peer connects; closing the server socket from onDestroy makes it
                // throw, and the finally block closes the socket.
                Socket socket = server.accept();
                try {
                    socket.setTcpNoDelay(true);
                    Log.d(TAG, "accepted " + socket.getInetAddress());

                    Socket old;
                    // Swapped under the WifiDirectSocket lock, the same one finishAllService
                    // holds, so a swap and a clearing never interleave.
                    synchronized (WifiDirectSocket.getInstance()) {
                        old = WifiDirectSocket.getInstance().getSocket();
                        WifiDirectSocket.getInstance().setSocket(socket);
                    }
                    if (old != null && old != socket) {
                        try {
                            old.close();
                        } catch (IOException e) {
                        }
                    }

                    WifiDirectFileSender.getInstance().sendDeviceName(socket.getOutputStream(), WifiDirect.getMyDeviceName());

                    if (!WifiDirectFileExplorerActivity.isRunning) {
                        WifiDirectFileExplorerActivityUtil.run(this);
                    }
                } catch (IOException e) {
                    Log.d(TAG, "connection end : " + e.toString());
                    try {
                        socket.close();
                    } catch (IOException e2) {
                    }
                }
            }
        } catch (IOException e) {
            Log.d(TAG, "server end : " + e.toString());
        } finally {
            if (server != null) {
                try {
                    server.close();
                } catch (IOException e) {
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        synchronized (this) {
            isRunning = false;
            if (srvSocket != null) {
                try {
                    srvSocket.close();
                } catch (IOException e) {
                }
                srvSocket = null;
            }
        }
        super.onDestroy();
    }
}
