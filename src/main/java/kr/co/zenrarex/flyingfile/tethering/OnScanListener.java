package kr.co.zenrarex.flyingfile.tethering;

import android.net.wifi.ScanResult;

import java.util.List;

/**
 * Access point scan and connect events from TetheringManager, delivered on the main thread.
 * onConnect gives the address of the access point (the hotspot host) once connected.
 */
public interface OnScanListener
{
	public abstract void onStartScan();
	public abstract void onStopScan();
	public abstract void onScanResult(List<ScanResult> result);
	public abstract void onConnect(String hostIP);
}
