package kr.co.zenrarex.flyingfile.common.dialog.listener;

import android.app.Dialog;

/**
 * Default-folder mode of FolderSettingDialog.
 */
public interface FolderSettingDialogListener {

	/**
	 * OK was pressed on an allowed folder. The dialog stays open; the listener dismisses it.
	 */
	void onSetDefaultFolder(Dialog dialog, String path);

	/**
	 * The dialog is being dismissed, whether a folder was chosen or not.
	 */
	void onClose(Dialog dialog);
}
