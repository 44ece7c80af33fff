package kr.co.zenrarex.flyingfile.common.dialog.listener;

/**
 * Told by WifiDirectOneButtonDialog when its views have been built.
 */
public interface WifiDirectOneButtonDialogListner {
	void onOneClose();
}
