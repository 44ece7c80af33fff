package kr.co.zenrarex.flyingfile.wifidirect;

import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;

/**
 * Wi-Fi Direct state shared by the peer list, the socket services and the file explorer.
 * WifiDirectActivity fills the channel, this device and the group info; the receive thread fills
 * the peer's name from the name message each side sends right after the socket is connected.
 */
public class WifiDirect {

    private static WifiP2pManager.Channel p2pChannel = null;
    private static WifiP2pInfo p2pInfo = null;
    private static WifiP2pDevice p2pDev = null;
    private static String strOtherDeviceName = null;

    public static WifiP2pManager.Channel getP2pChannel() {
        return p2pChannel;
    }

    public static void setP2pChannel(WifiP2pManager.Channel channel) {
        p2pChannel = channel;
    }

    public static WifiP2pInfo getP2pInfo() {
        return p2pInfo;
    }

    public static void setP2pInfo(WifiP2pInfo info) {
        p2pInfo = info;
    }

    /**
     * This device as reported by WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.
     */
    public static WifiP2pDevice getP2pDev() {
        return p2pDev;
    }

    public static void setP2pDev(WifiP2pDevice dev) {
        p2pDev = dev;
    }

    /**
     * Name of this device sent to the peer: the P2P device name, or the model when P2P has not
     * reported one yet.
     */
    public static String getMyDeviceName() {
        if (p2pDev != null && p2pDev.deviceName != null && p2pDev.deviceName.length() > 0) {
            return p2pDev.deviceName;
        }
        return android.os.Build.MODEL;
    }

    public static String getStrOtherDeviceName() {
        return strOtherDeviceName;
    }

    public static void setStrOtherDeviceName(String name) {
        strOtherDeviceName = name;
    }
}
