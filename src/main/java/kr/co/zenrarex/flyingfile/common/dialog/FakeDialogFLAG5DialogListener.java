package kr.co.zenrarex.flyingfile.common.dialog;

/**
 * Told when the forced-update dialog (FakeDialogActivity flag 5) is closed, so the caller can open
 * the store page and leave the app.
 */
public interface FakeDialogFLAG5DialogListener {
	void onUpdateDialogDismiss();
}
