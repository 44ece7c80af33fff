package kr.co.zenrarex.flyingfile.util.dialog;

/**
 * Receives what went wrong while a dialog util built or showed its dialog.
 */
public interface ExceptionCallback {
	void onException(Exception e);
}
