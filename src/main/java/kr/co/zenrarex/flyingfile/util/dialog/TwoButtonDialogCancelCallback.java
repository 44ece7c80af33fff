package kr.co.zenrarex.flyingfile.util.dialog;

import kr.co.zenrarex.flyingfile.common.dialog.DialogTwoButton;

/**
 * Cancel button (or back key) of a DialogTwoButtonUtil dialog.
 */
public interface TwoButtonDialogCancelCallback {
	void onCancel(DialogTwoButton dialog);
}
