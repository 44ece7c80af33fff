package kr.co.zenrarex.flyingfile.util.dialog;

import kr.co.zenrarex.flyingfile.common.dialog.DialogTwoButton;

/**
 * Each tap on the check row of a DialogTwoButtonUtil dialog, with the new state.
 */
public interface TwoButtonDialogCheckboxCallback {
	void onCheck(DialogTwoButton dialog, boolean isCheck);
}
