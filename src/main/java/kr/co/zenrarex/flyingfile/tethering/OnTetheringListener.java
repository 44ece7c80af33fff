package kr.co.zenrarex.flyingfile.tethering;

/**
 * Hotspot state changes from TetheringManager. state is one of the WIFI_AP_STATE values of
 * TetheringManager: 10 disabling, 11 disabled, 12 enabling, 13 enabled, 14 failed.
 */
public interface OnTetheringListener
{
	public abstract void onTetheringState(int state);
}
