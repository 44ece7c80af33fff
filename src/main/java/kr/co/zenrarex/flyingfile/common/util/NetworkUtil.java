package kr.co.zenrarex.flyingfile.common.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Which kind of network the phone uses now, as the codes the rest of the app switches on.
 */
public class NetworkUtil {

	public static final int NETWORK_NONE = 0;
	public static final int NETWORK_WIFI = 1000;
	public static final int NETWORK_MOBILE = 2000;
	public static final int NETWORK_ETHERNET = 3000;

	private static NetworkUtil instance = null;

	public static NetworkUtil getInstance() {
		if (instance == null) {
			instance = new NetworkUtil();
		}
		return instance;
	}

	/**
	 * 0 no connection, 1000 Wi-Fi, 2000 mobile data (3G/LTE), 3000 wired LAN. Wi-Fi wins when
	 * several are connected, since it is the one the system routes through.
	 */
	@SuppressWarnings("deprecation")
	public int getNetworkMode(Context context) {
		if (context == null) {
			return NETWORK_NONE;
		}
		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cm == null) {
				return NETWORK_NONE;
			}

			NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (wifi != null && wifi.isConnected()) {
				return NETWORK_WIFI;
			}
			NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if (mobile != null && mobile.isConnected()) {
				return NETWORK_MOBILE;
			}
			NetworkInfo ethernet = cm.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
			if (ethernet != null && ethernet.isConnected()) {
				return NETWORK_ETHERNET;
			}

			NetworkInfo active = cm.getActiveNetworkInfo();
			if (active != null && active.isConnected()) {
				switch (active.getType()) {
					case ConnectivityManager.TYPE_WIFI:
						return NETWORK_WIFI;
					case ConnectivityManager.TYPE_ETHERNET:
						return NETWORK_ETHERNET;
					default:
						return NETWORK_MOBILE;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return NETWORK_NONE;
	}

	/** True when any network is connected. */
	public boolean isConnected(Context context) {
		return getNetworkMode(context) != NETWORK_NONE;
	}
}
