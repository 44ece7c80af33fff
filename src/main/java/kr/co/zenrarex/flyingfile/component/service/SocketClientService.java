package kr.co.zenrarex.flyingfile.component.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import kr.co.zenrarex.flyingfile.component.activity.WifiDirectFileExplorerActivity;
import kr.co.zenrarex.flyingfile.util.Log;
import kr.co.zenrarex.flyingfile.util.WifiDirectFileExplorerActivityUtil;
import kr.co.zenrarex.flyingfile.wifidirect.WifiDirect;
import kr.co.zenrarex.flyingfile.wifidirect.WifiDirectFileSender;
import kr.co.zenrarex.flyingfile.wifidirect.WifiDirectSocket;

/**
 * Side of a Wi-Fi Direct session that is not group owner. Connects to the group owner ("go_host"
 * extra, port WifiDirectSocket.PORT or the "port" extra), retrying while the owner's server is
 * not up yet, stores the socket in WifiDirectSocket and opens the file explorer. Each start
 * while no connected socket exists connects again (the explorer does that after a socket error).
 * Started with the action "kr.co.zenrarex.flyingfile.wifi_direct.FILE_CLIENT".
 */
public class SocketClientService extends Service {

    private static final String TAG = "SocketClientService";
    private static final int CONNECT_RETRY = 15;
    private static final int CONNECT_TIMEOUT = 5000;
    private static final long RETRY_INTERVAL = 1000;

    /**
     * True from the first start until the service is destroyed.
     */
    public static volatile boolean isRunning = false;

    private Thread connectThread = null;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        isRunning = true;
        final String strHost = intent != null ? intent.getStringExtra("go_host") : null;
        final int nPort = intent != null ? intent.getIntExtra("port", WifiDirectSocket.PORT) : WifiDirectSocket.PORT;
        if (strHost == null) {
            Log.d(TAG, "no go_host");
            return START_NOT_STICKY;
        }
        if ((connectThread == null || !connectThread.isAlive()) && !WifiDirectSocket.getInstance().isConnecting()) {
            connectThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    connect(strHost, nPort);
                }
            }, TAG);
            connectThread.start();
        }
        return START_NOT_STICKY;
    }

    private void connect(String strHost, int nPort) {
        for (int i = 0; i < CONNECT_RETRY && isRunning; i++) {
            Socket socket = new Socket();
            try {
                socket.connect(new InetSocketAddress(strHost, nPort), CONNECT_TIMEOUT);
                socket.setTcpNoDelay(true);
                if (!isRunning) {
                    socket.close();
                    return;
                }
                WifiDirectSocket.getInstance().setSocket(socket);
                Log.d(TAG, "connected to " + strHost + ":" + nPort);

                WifiDirectFileSender.getInstance().sendDeviceName(socket.getOutputStream(), WifiDirect.getMyDeviceName());

                if (!WifiDirectFileExplorerActivity.isRunning) {
                    WifiDirectFileExplorerActivityUtil.run(this);
                }
                return;
            } catch (IOException e) {
                Log.d(TAG, "connect failed (" + (i + 1) + ") : " + e.toString());
                try {
                    socket.close();
                } catch (IOException e1) {
                }
            }
            try {
                Thread.sleep(RETRY_INTERVAL);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    @Override
    public void onDestroy() {
        isRunning = false;
        if (connectThread != null) {
            connectThread.interrupt();
            connectThread = null;
        }
        super.onDestroy();
    }
}
