package kr.co.zenrarex.flyingfile.common.dialog.listener;

/**
 * Told by WifiDirectOneButtonDialog when it closes.
 */
public interface WifiDirectOneButtonDialogListner {
	void onOneClose();
}
