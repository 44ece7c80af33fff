package kr.co.zenrarex.flyingfile.component.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import kr.co.zenrarex.flyingfile.common.util.NetworkUtil;
import kr.co.zenrarex.flyingfile.component.broadcastreceiver.networkchangereceiver.NetworkChangeListener;
import kr.co.zenrarex.flyingfile.util.Log;

/**
 * Watches connectivity broadcasts and tells the one registered listener (the file-id screen while
 * a transfer runs) when the network mode changes. Network modes are NetworkUtil's: 0 none, 1000
 * Wi-Fi, 2000 mobile, 3000 ethernet.
 *
 * Codes handed to the listener: NetworkChangeListener.FLAG_NONEABLE (333) when the connection the
 * transfer was using is gone (the network dropped, or it moved from one network to another);
 * FLAG_WIFI_NETWORK (222) or FLAG_MOBILE_NETWORK (111) when a network comes up while there was
 * none.
 */
public class NetworkChangeReceiver extends BroadcastReceiver {

	private static final int MODE_NONE = 0;
	private static final int MODE_WIFI = 1000;
	private static final int MODE_MOBILE = 2000;

	/**
	 * The last mode seen. FlyingFileApplication sets it at start-up.
	 */
	public static int BEFORE_NETWORK_MODE = MODE_NONE;

	/**
	 * At most one listener; null means none.
	 */
	private static NetworkChangeListener changeListener = null;

	public static void setChangeListener(NetworkChangeListener listener) {
		changeListener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		action(this, context, intent);
	}

	/**
	 * Shared by this receiver and receivers registered in code (TabMainActivity), so both react the
	 * same way.
	 */
	public static void action(BroadcastReceiver receiver, Context context, Intent intent) {
		if (context == null) {
			return;
		}

		int nowMode;
		try {
			nowMode = NetworkUtil.getInstance().getNetworkMode(context);
		} catch (Exception e) {
			return;
		}

		int beforeMode = BEFORE_NETWORK_MODE;
		if (nowMode == beforeMode) {
			return;
		}
		BEFORE_NETWORK_MODE = nowMode;

		Log.d("NetworkChangeReceiver", "network mode " + beforeMode + " -> " + nowMode
				+ (intent != null ? " (" + intent.getAction() + ")" : ""));

		int code;
		if (nowMode == MODE_NONE || beforeMode != MODE_NONE) {
			code = NetworkChangeListener.FLAG_NONEABLE;
		} else if (nowMode == MODE_MOBILE) {
			code = NetworkChangeListener.FLAG_MOBILE_NETWORK;
		} else if (nowMode == MODE_WIFI) {
			code = NetworkChangeListener.FLAG_WIFI_NETWORK;
		} else {
			return;
		}

		NetworkChangeListener listener = changeListener;
		if (listener != null) {
			listener.onChangeNetwork(code);
		}
	}
}
