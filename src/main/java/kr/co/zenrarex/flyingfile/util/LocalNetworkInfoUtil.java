package kr.co.zenrarex.flyingfile.util;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

/**
 * The phone's own addresses: the Wi-Fi interface (address, gateway, netmask) from the Wi-Fi
 * service, and the address of any interface (used on mobile data) from the network interfaces.
 */
public class LocalNetworkInfoUtil {

	/**
	 * Addresses of the Wi-Fi connection as dotted IPv4 strings ("0.0.0.0" when unknown).
	 */
	public static class LocalNetworkInfo {
		private String ipAddress = "0.0.0.0";
		private String gateway = "0.0.0.0";
		private String subnetMask = "0.0.0.0";
		private String macAddress = null;
		private String ssid = null;

		public String getIpAddress() {
			return ipAddress;
		}

		public String getGateway() {
			return gateway;
		}

		public String getSubnetMask() {
			return subnetMask;
		}

		public String getMacAddress() {
			return macAddress;
		}

		public String getSsid() {
			return ssid;
		}
	}

	private static LocalNetworkInfoUtil instance = null;

	public static LocalNetworkInfoUtil getInstance() {
		if (instance == null) {
			instance = new LocalNetworkInfoUtil();
		}
		return instance;
	}

	/**
	 * The Wi-Fi connection's addresses. Never null; fields stay "0.0.0.0" without Wi-Fi. When the
	 * Wi-Fi service reports no address, the first non-loopback IPv4 address of the phone is used.
	 */
	public LocalNetworkInfo getNetworkInfo(Context context) {
		LocalNetworkInfo info = new LocalNetworkInfo();
		try {
			WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			if (wifi != null) {
				DhcpInfo dhcp = wifi.getDhcpInfo();
				if (dhcp != null) {
					info.ipAddress = intToIp(dhcp.ipAddress);
					info.gateway = intToIp(dhcp.gateway);
					info.subnetMask = intToIp(dhcp.netmask);
				}
				WifiInfo wifiInfo = wifi.getConnectionInfo();
				if (wifiInfo != null) {
					if (dhcp == null || dhcp.ipAddress == 0) {
						info.ipAddress = intToIp(wifiInfo.getIpAddress());
					}
					info.macAddress = wifiInfo.getMacAddress();
					String ssid = wifiInfo.getSSID();
					info.ssid = ssid == null ? null : ssid.replace("\"", "");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if ("0.0.0.0".equals(info.ipAddress)) {
			String local = getLocalIpAddress();
			if (local != null) {
				info.ipAddress = local;
			}
		}
		return info;
	}

	/**
	 * First non-loopback IPv4 address of any interface that is up (the mobile data address when
	 * that is the only connection), or null when there is none.
	 */
	public String getLocalIpAddress() {
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces != null && interfaces.hasMoreElements()) {
				NetworkInterface intf = interfaces.nextElement();
				try {
					if (!intf.isUp() || intf.isLoopback()) {
						continue;
					}
				} catch (Exception e) {
					continue;
				}
				Enumeration<InetAddress> addrs = intf.getInetAddresses();
				while (addrs.hasMoreElements()) {
					InetAddress addr = addrs.nextElement();
					if (!addr.isLoopbackAddress() && addr instanceof Inet4Address) {
						return addr.getHostAddress();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/** Dotted form of an address in the little-endian int layout of DhcpInfo/WifiInfo. */
	public static String intToIp(int ip) {
		return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 24) & 0xFF);
	}
}
