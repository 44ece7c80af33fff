/*
 * Switches this phone's hotspot on and off and lets it join another phone's open hotspot,
 * reporting to two listeners. The constructor registers a receiver for hotspot state broadcasts
 * and reports the current state once. From then on, state changes reach notifyState from
 * broadcasts, from local-only hotspot callbacks or directly from startTethering and stopTethering.
 * startScan registers a second receiver that hands each result list to the OnScanListener and asks
 * for a new scan five seconds later until stopScan. connectAP waits on a third receiver for the
 * joined network. release unregisters every receiver and must be called when the owner goes away.
 */
package kr.co.zenrarex.flyingfile.tethering;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

/**
 * Hotspot (Wi-Fi tethering) helper of the tethering test screen.
 * <ul>
 * <li>startTethering / stopTethering switch this phone's hotspot; the states go to the
 * OnTetheringListener. Up to Android 7 the hidden setWifiApEnabled is used with an open network
 * named "FlyingFile-" and the model; from Android 8 a local-only hotspot is started.</li>
 * <li>startScan / stopScan list the access points around; connectAP joins an open one and reports
 * the access point's address (the hotspot host) through onConnect.</li>
 * </ul>
 * Listener calls run on the main thread.
 */
@SuppressLint({"NewApi", "MissingPermission"})
public class TetheringManager
{
	private static final String TAG = "TetheringManager";

	// These are the values the listener receives; both the broadcast receiver and getWifiApState
	// move older 0..4 codes into this range.
	public static final int WIFI_AP_STATE_DISABLING = 10;
	public static final int WIFI_AP_STATE_DISABLED = 11;
	public static final int WIFI_AP_STATE_ENABLING = 12;
	public static final int WIFI_AP_STATE_ENABLED = 13;
	public static final int WIFI_AP_STATE_FAILED = 14;

	// The hidden framework action and extra are written as plain strings, so no hidden constant is
	// referenced.
	private static final String ACTION_WIFI_AP_STATE_CHANGED = "android.net.wifi.WIFI_AP_STATE_CHANGED";
	private static final String EXTRA_WIFI_AP_STATE = "wifi_state";

	/**
	 * A new scan is started this long after each result while scanning.
	 */
	private static final long RESCAN_INTERVAL = 5000;

	private final Context context;
	private final WifiManager wifiManager;
	private final OnTetheringListener tetheringListener;
	// Main-thread handler: it runs rescans, receives local-only hotspot callbacks and carries
	// listener calls from other threads in notifyState.
	private final Handler handler = new Handler(Looper.getMainLooper());

	private OnScanListener scanListener = null;
	// Guards the scan receiver so it is registered only once, however often startScan is called.
	private boolean isScanning = false;
	// Typed as Object; it is only set by the Android 8 callback, and stopTethering casts it only
	// when it is non-null.
	private Object hotspotReservation = null;

	// At most one pending join; connectAP drops the previous receiver before making a new one.
	private BroadcastReceiver connectReceiver = null;

	private final BroadcastReceiver apStateReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context c, Intent intent)
		{
			// A missing extra gives -1, which the shift leaves alone; an old code 3 becomes 13
			// (enabled).
			int state = intent.getIntExtra(EXTRA_WIFI_AP_STATE, -1);
			// Before Android 4.0 the states were 0..4; they are moved to 10..14.
			if (state >= 0 && state < 10)
			{
				state += 10;
			}
			notifyState(state);
		}
	};

	private final BroadcastReceiver scanReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context c, Intent intent)
		{
			// Results arriving after stopScan are dropped, so no new rescan is scheduled.
			if (!isScanning)
			{
				return;
			}
			// Stays null if getScanResults throws, and the listener then receives null.
			List<ScanResult> result = null;
			try
			{
				result = wifiManager.getScanResults();
			}
			catch (Exception e)
			{
				Log.d(TAG, "getScanResults : " + e.toString());
			}
			if (scanListener != null)
			{
				scanListener.onScanResult(result);
			}
			// Removing first keeps a single pending rescan, so each result leads to at most one
			// startScan five seconds later.
			handler.removeCallbacks(rescan);
			handler.postDelayed(rescan, RESCAN_INTERVAL);
		}
	};

	private final Runnable rescan = new Runnable()
	{
		@Override
		public void run()
		{
			if (isScanning)
			{
				try
				{
					wifiManager.startScan();
				}
				catch (Exception e)
				{
					Log.d(TAG, "startScan : " + e.toString());
				}
			}
		}
	};

	public TetheringManager(Context context, OnTetheringListener listener) throws Exception
	{
		// The application context keeps the registered receivers from holding the caller's
		// activity.
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		this.tetheringListener = listener;
		this.wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
		if (wifiManager == null)
		{
			throw new Exception("no wifi service");
		}

		this.context.registerReceiver(apStateReceiver, new IntentFilter(ACTION_WIFI_AP_STATE_CHANGED));

		// -1 (unreadable) is not reported; at this point no reservation exists, so the hidden
		// getter decides.
		int state = getWifiApState();
		if (state >= WIFI_AP_STATE_DISABLING)
		{
			notifyState(state);
		}
	}

	/**
	 * Current hotspot state through the hidden getWifiApState, or -1 when it cannot be read.
	 */
	public int getWifiApState()
	{
		// While a local-only reservation is held, the hidden getter is not asked.
		if (hotspotReservation != null)
		{
			return WIFI_AP_STATE_ENABLED;
		}
		try
		{
			Method method = wifiManager.getClass().getMethod("getWifiApState");
			int state = (Integer) method.invoke(wifiManager);
			// Same shift as the receiver: 3 becomes 13, while 13 stays 13.
			return (state >= 0 && state < 10) ? state + 10 : state;
		}
		catch (Throwable e)
		{
			return -1;
		}
	}

	public void startTethering()
	{
		// Each failure path below reports FAILED and then DISABLED; on success the next state
		// comes from the callback or, before Android 8, from the broadcast.
		notifyState(WIFI_AP_STATE_ENABLING);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			try
			{
				// Callbacks arrive through handler, on the main thread; the reservation is kept
				// because closing it is what stops this hotspot.
				wifiManager.startLocalOnlyHotspot(new WifiManager.LocalOnlyHotspotCallback()
				{
					@Override
					public void onStarted(WifiManager.LocalOnlyHotspotReservation reservation)
					{
						hotspotReservation = reservation;
						notifyState(WIFI_AP_STATE_ENABLED);
					}

					@Override
					public void onStopped()
					{
						// The system ended the hotspot; clearing the reservation makes
						// getWifiApState use the hidden getter again.
						hotspotReservation = null;
						notifyState(WIFI_AP_STATE_DISABLED);
					}

					@Override
					public void onFailed(int reason)
					{
						Log.d(TAG, "local only hotspot failed : " + reason);
						hotspotReservation = null;
						notifyState(WIFI_AP_STATE_FAILED);
						notifyState(WIFI_AP_STATE_DISABLED);
					}
				}, handler);
			}
			catch (Exception e)
			{
				Log.d(TAG, "startLocalOnlyHotspot : " + e.toString());
				notifyState(WIFI_AP_STATE_FAILED);
				notifyState(WIFI_AP_STATE_DISABLED);
			}
			return;
		}

		// Station mode and hotspot cannot run together on these versions.
		try
		{
			if (wifiManager.isWifiEnabled())
			{
				wifiManager.setWifiEnabled(false);
			}
		}
		catch (Exception e)
		{
		}

		// KeyMgmt.NONE makes the network open; for model "ABC-100" the name is
		// "FlyingFile-ABC-100".
		WifiConfiguration config = new WifiConfiguration();
		config.SSID = "FlyingFile-" + Build.MODEL;
		config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		if (!setWifiApEnabled(config, true))
		{
			notifyState(WIFI_AP_STATE_FAILED);
			notifyState(WIFI_AP_STATE_DISABLED);
		}
	}

	public void stopTethering()
	{
		// Local-only hotspot: closing the reservation stops it, and DISABLED is reported here
		// instead of waiting for a broadcast.
		if (hotspotReservation != null)
		{
			try
			{
				((WifiManager.LocalOnlyHotspotReservation) hotspotReservation).close();
			}
			catch (Exception e)
			{
			}
			hotspotReservation = null;
			notifyState(WIFI_AP_STATE_DISABLED);
			return;
		}

		// On success the new state arrives by broadcast; on failure DISABLED is reported so the
		// listener is not left waiting.
		if (!setWifiApEnabled(null, false))
		{
			notifyState(WIFI_AP_STATE_DISABLED);
		}
	}

	private boolean setWifiApEnabled(WifiConfiguration config, boolean enabled)
	{
		try
		{
			Method method = wifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
			Object result = method.invoke(wifiManager, config, enabled);
			// invoke gives null only for a void method, so null counts as success; a false result
			// or any exception counts as failure.
			return result == null || Boolean.TRUE.equals(result);
		}
		catch (Throwable e)
		{
			Log.d(TAG, "setWifiApEnabled : " + e.toString());
			return false;
		}
	}

	public void startScan(OnScanListener listener)
	{
		this.scanListener = listener;
		// A repeated call only swaps the listener and asks for another scan.
		if (!isScanning)
		{
			isScanning = true;
			context.registerReceiver(scanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		}
		try
		{
			// Wi-Fi is switched on first, since startTethering switches it off before Android 8.
			if (!wifiManager.isWifiEnabled())
			{
				wifiManager.setWifiEnabled(true);
			}
			wifiManager.startScan();
		}
		catch (Exception e)
		{
			Log.d(TAG, "startScan : " + e.toString());
		}
		if (scanListener != null)
		{
			scanListener.onStartScan();
		}
	}

	public void stopScan()
	{
		// Runs even when not scanning, and onStopScan is reported either way.
		handler.removeCallbacks(rescan);
		if (isScanning)
		{
			isScanning = false;
			try
			{
				context.unregisterReceiver(scanReceiver);
			}
			catch (Exception e)
			{
			}
		}
		if (scanListener != null)
		{
			scanListener.onStopScan();
		}
	}

	/**
	 * Joins the given access point as an open network and reports its address (the gateway of
	 * the joined network) through listener.onConnect.
	 */
	public void connectAP(ScanResult result, final OnScanListener listener)
	{
		if (result == null)
		{
			return;
		}
		// Configured networks and getConnectionInfo keep SSIDs in double quotes, so MyAP is
		// matched as "\"MyAP\"" everywhere below.
		final String strSSID = "\"" + result.SSID + "\"";

		try
		{
			if (!wifiManager.isWifiEnabled())
			{
				wifiManager.setWifiEnabled(true);
			}

			int networkId = -1;
			List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
			if (configs != null)
			{
				for (WifiConfiguration c : configs)
				{
					if (strSSID.equals(c.SSID))
					{
						networkId = c.networkId;
						break;
					}
				}
			}
			// addNetwork gives -1 on failure; then the receiver below is still registered but no
			// join is started.
			if (networkId == -1)
			{
				WifiConfiguration config = new WifiConfiguration();
				config.SSID = strSSID;
				config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
				networkId = wifiManager.addNetwork(config);
			}

			unregisterConnectReceiver();
			connectReceiver = new BroadcastReceiver()
			{
				@Override
				public void onReceive(Context c, Intent intent)
				{
					NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
					if (info == null || !info.isConnected())
					{
						return;
					}
					WifiInfo wifiInfo = wifiManager.getConnectionInfo();
					// A connection to a different network is ignored; a null SSID is accepted.
					if (wifiInfo != null && wifiInfo.getSSID() != null && !strSSID.equals(wifiInfo.getSSID()))
					{
						return;
					}
					// Unregistered before reporting, so onConnect fires at most once per
					// connectAP.
					unregisterConnectReceiver();
					String strHost = intToIp(wifiManager.getDhcpInfo() != null ? wifiManager.getDhcpInfo().gateway : 0);
					if (listener != null)
					{
						listener.onConnect(strHost);
					}
				}
			};
			context.registerReceiver(connectReceiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));

			if (networkId != -1)
			{
				// Disconnect, enable with disableOthers set to true, then reconnect moves the
				// phone to this network.
				wifiManager.disconnect();
				wifiManager.enableNetwork(networkId, true);
				wifiManager.reconnect();
			}
		}
		catch (Exception e)
		{
			Log.d(TAG, "connectAP : " + e.toString());
		}
	}

	/**
	 * Stops the hotspot state reports, a scan and a pending join; the screen calls it when it is
	 * destroyed.
	 */
	public void release()
	{
		stopScan();
		unregisterConnectReceiver();
		try
		{
			context.unregisterReceiver(apStateReceiver);
		}
		catch (Exception e)
		{
		}
	}

	private void unregisterConnectReceiver()
	{
		if (connectReceiver != null)
		{
			try
			{
				context.unregisterReceiver(connectReceiver);
			}
			catch (Exception e)
			{
			}
			connectReceiver = null;
		}
	}

	/**
	 * IPv4 address of this phone on its Wi-Fi or hotspot interface, like "192.168.43.1". A host
	 * on a hotspot network is at ".1" of the same network. A phone that joined a network has the
	 * address Wi-Fi reports for it; the hotspot host (not joined to any) has it on its interface.
	 */
	public String getWifiApIpAddress()
	{
		try
		{
			WifiInfo info = wifiManager.getConnectionInfo();
			// 0 means Wi-Fi has no address, as on a phone that only hosts a hotspot.
			if (info != null && info.getIpAddress() != 0)
			{
				return intToIp(info.getIpAddress());
			}
		}
		catch (Exception e)
		{
		}
		String strAny = null;
		try
		{
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
			{
				if (!ni.isUp() || ni.isLoopback())
				{
					continue;
				}
				String strName = ni.getName();
				for (InetAddress addr : Collections.list(ni.getInetAddresses()))
				{
					if (!(addr instanceof Inet4Address) || addr.isLoopbackAddress())
					{
						continue;
					}
					// The first address on an interface with one of these name prefixes wins;
					// otherwise the first other IPv4 address is kept as a fallback.
					if (strName.startsWith("wlan") || strName.startsWith("ap") || strName.startsWith("swlan")
							|| strName.startsWith("softap"))
					{
						return addr.getHostAddress();
					}
					if (strAny == null)
					{
						strAny = addr.getHostAddress();
					}
				}
			}
		}
		catch (Exception e)
		{
			Log.d(TAG, "getWifiApIpAddress : " + e.toString());
		}
		if (strAny != null)
		{
			return strAny;
		}
		// Used only when no usable IPv4 address was found on any interface.
		return "192.168.43.1";
	}

	/**
	 * WifiManager gives addresses as little-endian ints: 0x012BA8C0 is "192.168.43.1".
	 */
	private static String intToIp(int ip)
	{
		// The low byte comes first: for 0x012BA8C0, C0 gives 192, A8 gives 168, 2B gives 43 and 01
		// gives 1.
		return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 24) & 0xFF);
	}

	private void notifyState(final int state)
	{
		if (tetheringListener == null)
		{
			return;
		}
		// Posting from other threads keeps order, because the handler's queue runs FAILED before
		// DISABLED as they were sent.
		if (Looper.myLooper() == Looper.getMainLooper())
		{
			tetheringListener.onTetheringState(state);
		}
		else
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					tetheringListener.onTetheringState(state);
				}
			});
		}
	}
}
