package kr.co.zenrarex.flyingfile.util.dialog;

import kr.co.zenrarex.flyingfile.common.dialog.DialogTwoButton;

/**
 * OK button of a DialogTwoButtonUtil dialog. The dialog is passed while it is still showing.
 */
public interface TwoButtonDialogOKCallback {
	void onOK(DialogTwoButton dialog);
}
