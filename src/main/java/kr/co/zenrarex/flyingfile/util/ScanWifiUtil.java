package kr.co.zenrarex.flyingfile.util;

/**
 * Remembers the access point the phone was connected to before Wi-Fi Direct took over Wi-Fi.
 * The SSID is kept as WifiInfo reports it, with its quotes.
 */
public class ScanWifiUtil {

    private static String strBeforeSSID = null;

    public static String getStrBeforeSSID() {
        return strBeforeSSID;
    }

    public static void setStrBeforeSSID(String ssid) {
        strBeforeSSID = ssid;
    }
}
