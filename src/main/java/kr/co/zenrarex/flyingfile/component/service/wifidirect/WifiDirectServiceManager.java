/*
 * Ends a Wi-Fi Direct session. The static ComponentNames recorded by the setters let
 * finishAllService stop the exact services started, with the class used when none was recorded. It
 * first takes the shared socket out of WifiDirectSocket under that object's lock and closes it,
 * then stops both services and clears the recorded names and both services' isRunning flags.
 */
package kr.co.zenrarex.flyingfile.component.service.wifidirect;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import java.net.Socket;

import kr.co.zenrarex.flyingfile.component.service.SocketClientService;
import kr.co.zenrarex.flyingfile.component.service.SocketServerService;
import kr.co.zenrarex.flyingfile.wifidirect.WifiDirectSocket;

/**
 * Remembers the socket services started for a Wi-Fi Direct session and ends the session: the
 * shared socket is cleared and closed and both services are stopped.
 */
public class WifiDirectServiceManager {

    private static WifiDirectServiceManager instance = null;

    /**
     * Static, so any instance from getInstance, or none, sees the same names.
     */
    private static ComponentName serviceServer = null;
    private static ComponentName serviceClient = null;

    public static synchronized WifiDirectServiceManager getInstance() {
        if (instance == null) {
            instance = new WifiDirectServiceManager();
        }
        return instance;
    }

    public static void setServiceServer(ComponentName componentName) {
        serviceServer = componentName;
    }

    public static void setServiceClient(ComponentName componentName) {
        serviceClient = componentName;
    }

    public static ComponentName getServiceServer() {
        return serviceServer;
    }

    public static ComponentName getServiceClient() {
        return serviceClient;
    }

    public void finishAllService(Context context) {
        // Cleared before closing, so the receive thread sees a socket this app closed on purpose.
        Socket socket;
        // Same lock as the server's socket swap, so a connection accepted at this moment is either
        // closed here or stored afterward.
        synchronized (WifiDirectSocket.getInstance()) {
            socket = WifiDirectSocket.getInstance().getSocket();
            WifiDirectSocket.getInstance().setSocket(null);
        }
        if (socket != null) {
            try {
                socket.close();
            } catch (Exception e) {
            }
        }

        stop(context, serviceServer, SocketServerService.class);
        stop(context, serviceClient, SocketClientService.class);
        serviceServer = null;
        serviceClient = null;
        // Cleared here at once, so code reading the flags sees the session ended without waiting
        // for each service's onDestroy.
        SocketServerService.isRunning = false;
        SocketClientService.isRunning = false;
    }

    private void stop(Context context, ComponentName componentName, Class<?> cls) {
        try {
            Intent intent = new Intent();
            // Without a recorded name the class is used, which still stops a service started
            // through an implicit action.
            if (componentName != null) {
                intent.setComponent(componentName);
            } else {
                intent.setClass(context, cls);
            }
            context.stopService(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
