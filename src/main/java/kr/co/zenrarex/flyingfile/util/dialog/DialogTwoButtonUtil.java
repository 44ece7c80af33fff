package kr.co.zenrarex.flyingfile.util.dialog;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import kr.co.zenrarex.flyingfile.R;
import kr.co.zenrarex.flyingfile.common.dialog.DialogTwoButton;
import kr.co.zenrarex.flyingfile.domain.FileItem;

/**
 * Builds and shows the app's OK/Cancel confirmation dialogs (DialogTwoButton). Each show method
 * loads its strings, shows the dialog and returns it (null if building or showing it threw; the
 * exception then goes to exceptionCallback when one is given).
 *
 * OK runs the OK callback and then dismisses the dialog; Cancel and the back key run the cancel
 * callback and then dismiss. The one exception is showInputPassword with dismissOnOk false: there
 * OK leaves the dialog open, so the callback can check the password and dismiss it itself.
 * Calls belong on the UI thread with a context that can host a window (an Activity).
 */
public class DialogTwoButtonUtil {

	/**
	 * Like TwoButtonDialogOKCallback, for dialogs that carry extra state (a check row) the
	 * handler reads before the dialog is dismissed.
	 */
	public interface ButtonCallback2 {
		void onButtonClick(DialogTwoButton dialog);
	}

	private static DialogTwoButtonUtil instance;

	public DialogTwoButtonUtil() {
	}

	/**
	 * Created on first call and then shared; the class keeps no per-dialog state.
	 */
	public static DialogTwoButtonUtil getInstance() {
		if (instance == null) {
			instance = new DialogTwoButtonUtil();
		}
		return instance;
	}

	/**
	 * Common path of every method: builds the dialog, wires both buttons and shows it.
	 */
	private DialogTwoButton show(Context context, String title, CharSequence message,
			String okCaption, String cancelCaption,
			final TwoButtonDialogOKCallback okCallback, final TwoButtonDialogCancelCallback cancelCallback,
			ExceptionCallback exceptionCallback, final boolean dismissOnOk) {
		try {
			final DialogTwoButton dialog = new DialogTwoButton(context, title, message == null ? null : message.toString(), Gravity.CENTER, 1);
			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(false);

			dialog.setOnOkListener(okCaption, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (okCallback != null) {
						okCallback.onOK(dialog);
					}
					if (dismissOnOk) {
						dialog.dismiss();
					}
				}
			});
			dialog.setOnCancelListener(cancelCaption, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (cancelCallback != null) {
						cancelCallback.onCancel(dialog);
					}
					dialog.dismiss();
				}
			});

			dialog.show();
			return dialog;
		} catch (Exception e) {
			if (exceptionCallback != null) {
				exceptionCallback.onException(e);
			} else {
				e.printStackTrace();
			}
		}
		return null;
	}

	private DialogTwoButton show(Context context, String title, CharSequence message,
			TwoButtonDialogOKCallback okCallback, TwoButtonDialogCancelCallback cancelCallback,
			ExceptionCallback exceptionCallback) {
		return show(context, title, message, null, null, okCallback, cancelCallback, exceptionCallback, true);
	}

	/** Confirms deleting the selected files. */
	public DialogTwoButton showFileDelete(Context context, TwoButtonDialogOKCallback okCallback, TwoButtonDialogCancelCallback cancelCallback, ExceptionCallback exceptionCallback) {
		return show(context, context.getString(R.string.dialog_title_file_delete), context.getString(R.string.dlg2_file_delete),
				okCallback, cancelCallback, exceptionCallback);
	}

	/** Confirms deleting the files checked in the phone file list. */
	public DialogTwoButton showFileDeleteChoice(Context context, TwoButtonDialogOKCallback okCallback, TwoButtonDialogCancelCallback cancelCallback, ExceptionCallback exceptionCallback) {
		return show(context, context.getString(R.string.dialog_title_file_delete), context.getString(R.string.dlg2_file_delete_choice),
				okCallback, cancelCallback, exceptionCallback);
	}

	/** Logging out would stop a running transfer. */
	public DialogTwoButton showLogoutFileTransferring(Context context, TwoButtonDialogOKCallback okCallback, TwoButtonDialogCancelCallback cancelCallback, ExceptionCallback exceptionCallback) {
		return show(context, context.getString(R.string.Dialog_Password_Title), context.getString(R.string.dlg2_logout_transferring),
				context.getString(R.string.Caption_Exit_Menu_Logout), null, okCallback, cancelCallback, exceptionCallback, true);
	}

	/** Exiting would stop a running transfer. */
	public DialogTwoButton showExitFileTransferring(Context context, TwoButtonDialogOKCallback okCallback, TwoButtonDialogCancelCallback cancelCallback, ExceptionCallback exceptionCallback) {
		return show(context, context.getString(R.string.Dialog_Password_Title), context.getString(R.string.dlg2_exit_transferring),
				context.getString(R.string.Caption_Exit_Menu_Exit), null, okCallback, cancelCallback, exceptionCallback, true);
	}

	/** Plain exit confirmation. */
	public DialogTwoButton showExit(Context context, TwoButtonDialogOKCallback okCallback, TwoButtonDialogCancelCallback cancelCallback, ExceptionCallback exceptionCallback) {
		return show(context, context.getString(R.string.Dialog_Password_Title), context.getString(R.string.dlg2_exit),
				context.getString(R.string.Caption_Exit_Menu_Exit), null, okCallback, cancelCallback, exceptionCallback, true);
	}

	/** Confirms shutting down the connected PC, named by pcName. */
	public DialogTwoButton showAgentShutdown(Context context, String pcName, TwoButtonDialogOKCallback okCallback, TwoButtonDialogCancelCallback cancelCallback, ExceptionCallback exceptionCallback) {
		return show(context, context.getString(R.string.Option_Button_Shutdown),
				context.getString(R.string.dlg2_agent_shutdown, pcName == null ? "" : pcName),
				okCallback, cancelCallback, exceptionCallback);
	}

	/** Asked before a transfer on mobile data when "transfer on Wi-Fi only" is on. */
	public DialogTwoButton showMobileNetworkFileTransfer(Context context, TwoButtonDialogOKCallback okCallback, TwoButtonDialogCancelCallback cancelCallback, ExceptionCallback exceptionCallback) {
		return show(context, context.getString(R.string.dialog_title_file_send), context.getString(R.string.dlg2_mobile_network),
				okCallback, cancelCallback, exceptionCallback);
	}

	/**
	 * Asks for the file receive password in a hidden-text field (dialog.getEditText()). With
	 * dismissOnOk false the dialog stays open after OK, so the callback dismisses it once the
	 * password is right; with true it closes after the callback either way.
	 */
	public DialogTwoButton showInputPassword(Context context, TwoButtonDialogOKCallback okCallback, TwoButtonDialogCancelCallback cancelCallback, boolean dismissOnOk, ExceptionCallback exceptionCallback) {
		DialogTwoButton dialog = show(context, context.getString(R.string.Dialog_Password_Title), context.getString(R.string.dlg2_input_password),
				null, null, okCallback, cancelCallback, exceptionCallback, dismissOnOk);
		if (dialog != null) {
			dialog.setEditText(DialogTwoButton.EDIT_PASSWORD);
		}
		return dialog;
	}

	/** The folder chosen for SD card access was not the card's top folder; OK asks again. */
	public DialogTwoButton showSdcardNoTopSelect(Context context, TwoButtonDialogOKCallback okCallback, TwoButtonDialogCancelCallback cancelCallback) {
		DialogTwoButton dialog = show(context, context.getString(R.string.ExternalStorage), context.getString(R.string.dlg2_sdcard_no_top),
				okCallback, cancelCallback, null);
		if (dialog != null) {
			dialog.setCancelable(false);
		}
		return dialog;
	}

	/** Going phone to phone would stop the running transfer with the PC. */
	public DialogTwoButton showWifiDirectFileTransferring(Context context, TwoButtonDialogOKCallback okCallback, TwoButtonDialogCancelCallback cancelCallback, ExceptionCallback exceptionCallback) {
		return show(context, context.getString(R.string.dialog_title_wifi_direct), context.getString(R.string.dlg2_wifidirect_transferring),
				okCallback, cancelCallback, exceptionCallback);
	}

	/** The account is signed in elsewhere: OK takes the session over, Cancel does not. */
	public DialogTwoButton showAlreadyLogin(Context context, TwoButtonDialogOKCallback okCallback, TwoButtonDialogCancelCallback cancelCallback, ExceptionCallback exceptionCallback) {
		return show(context, context.getString(R.string.dialog_title_login), context.getString(R.string.Dialog_Already_Connect_Message),
				okCallback, cancelCallback, exceptionCallback);
	}

	/** Location is off, which Wi-Fi Direct discovery needs; OK is meant to open the settings. */
	public DialogTwoButton showWiFiDirectGPSProvider(Context context, TwoButtonDialogOKCallback okCallback, TwoButtonDialogCancelCallback cancelCallback, ExceptionCallback exceptionCallback) {
		return show(context, context.getString(R.string.dialog_title_wifi_direct), context.getString(R.string.dlg2_wifidirect_gps),
				okCallback, cancelCallback, exceptionCallback);
	}

	/** Confirms ending the Wi-Fi Direct session with deviceName. */
	public DialogTwoButton showFinishWifiDirect(Context context, String deviceName, TwoButtonDialogOKCallback okCallback, TwoButtonDialogCancelCallback cancelCallback, ExceptionCallback exceptionCallback) {
		return show(context, context.getString(R.string.dialog_title_wifi_direct),
				context.getString(R.string.dlg2_finish_wifidirect, deviceName == null ? "" : deviceName),
				okCallback, cancelCallback, exceptionCallback);
	}

	/**
	 * A file was partly sent to the other phone before: OK resumes, Cancel sends it again. The
	 * check row ("apply to all") reports each change to checkCallback.
	 */
	public DialogTwoButton showFileAppendSend(Context context, String fileName, TwoButtonDialogOKCallback okCallback, TwoButtonDialogCancelCallback cancelCallback,
			final TwoButtonDialogCheckboxCallback checkCallback, ExceptionCallback exceptionCallback) {
		final DialogTwoButton dialog = show(context, context.getString(R.string.dialog_title_file_send),
				context.getString(R.string.dlg2_file_append_send, fileName == null ? "" : fileName),
				okCallback, cancelCallback, exceptionCallback);
		if (dialog != null) {
			dialog.setCancelable(false);
			addCheckRow(dialog, context.getString(R.string.dlg2_apply_all), checkCallback);
		}
		return dialog;
	}

	/** A file-id download stopped before: OK resumes, Cancel starts again. */
	public DialogTwoButton showFileIDAppend(Context context, TwoButtonDialogOKCallback okCallback, TwoButtonDialogCancelCallback cancelCallback, ExceptionCallback exceptionCallback) {
		DialogTwoButton dialog = show(context, context.getString(R.string.Dialog_FileDownload_Title), context.getString(R.string.dlg2_fileid_append),
				okCallback, cancelCallback, exceptionCallback);
		if (dialog != null) {
			dialog.setCancelable(false);
		}
		return dialog;
	}

	/**
	 * existFileCnt files of a file-id download, the first being firstFileName, are partly on the
	 * phone: OK resumes them, Cancel leaves them.
	 */
	public DialogTwoButton showFileAppendFileid(Context context, String firstFileName, int existFileCnt, TwoButtonDialogOKCallback okCallback,
			TwoButtonDialogCancelCallback cancelCallback, ExceptionCallback exceptionCallback) {
		DialogTwoButton dialog = show(context, context.getString(R.string.Dialog_FileDownload_Title),
				context.getString(R.string.dlg2_fileid_append_files, firstFileName == null ? "" : firstFileName, existFileCnt),
				okCallback, cancelCallback, exceptionCallback);
		if (dialog != null) {
			dialog.setCancelable(false);
		}
		return dialog;
	}

	/**
	 * Offers the photo/video backup to the PC. lastBackup is the epoch-ms time of the last backup
	 * (0 = never); list holds the new items; folderInfos is {count, size text} of everything,
	 * shown in a check row that asks for a full backup. The check row's Boolean tag holds its
	 * state for okCallback to read.
	 */
	public DialogTwoButton showSyncCheck(Context context, final ButtonCallback2 okCallback, long lastBackup, List<FileItem> list, String[] folderInfos) {
		String date = lastBackup == 0 ? context.getString(R.string.date_none)
				: new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(lastBackup));
		int count = list == null ? 0 : list.size();
		String message = context.getString(R.string.dlg2_sync_check, count, date);

		TwoButtonDialogOKCallback ok = new TwoButtonDialogOKCallback() {
			@Override
			public void onOK(DialogTwoButton dialog) {
				if (okCallback != null) {
					okCallback.onButtonClick(dialog);
				}
			}
		};
		DialogTwoButton dialog = show(context, context.getString(R.string.opt_title_syncro_folder), message, ok, null, null);
		if (dialog != null && folderInfos != null && folderInfos.length >= 2) {
			String checkText;
			try {
				checkText = String.format(context.getString(R.string.backup_description_all), Integer.valueOf(folderInfos[0]), folderInfos[1]);
			} catch (Exception e) {
				checkText = context.getString(R.string.backup_description);
			}
			addCheckRow(dialog, checkText, null);
		}
		return dialog;
	}

	/**
	 * The connection to the PC failed: OK retries the same PC, Cancel lets the user choose
	 * another one.
	 */
	public DialogTwoButton showConnectRetry(Context context, TwoButtonDialogOKCallback okCallback, TwoButtonDialogCancelCallback cancelCallback, ExceptionCallback exceptionCallback) {
		DialogTwoButton dialog = show(context, context.getString(R.string.auto_reconnect_dialog_title), context.getString(R.string.dlg2_connect_retry),
				context.getString(R.string.dlg2_retry), context.getString(R.string.dlg2_change_pc),
				okCallback, cancelCallback, exceptionCallback, true);
		if (dialog != null) {
			dialog.setCancelable(false);
		}
		return dialog;
	}

	/** The PC is held by another phone: OK takes it over. */
	public DialogTwoButton showOtherAgentLogin(Context context, TwoButtonDialogOKCallback okCallback, TwoButtonDialogCancelCallback cancelCallback, ExceptionCallback exceptionCallback) {
		return show(context, context.getString(R.string.dialog_title_login), context.getString(R.string.dlg2_other_agent_login),
				okCallback, cancelCallback, exceptionCallback);
	}

	/**
	 * Shows the dialog's check row, unchecked, and flips its Boolean tag and image on each tap.
	 */
	private void addCheckRow(final DialogTwoButton dialog, String text, final TwoButtonDialogCheckboxCallback checkCallback) {
		final ImageButton ib_Check = dialog.getCheckImageButton(text);
		ib_Check.setTag(false);
		ib_Check.setImageResource(R.drawable.fileview_uncheck);
		ib_Check.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean checked = !((Boolean) ib_Check.getTag());
				ib_Check.setTag(checked);
				ib_Check.setImageResource(checked ? R.drawable.fileview_check : R.drawable.fileview_uncheck);
				if (checkCallback != null) {
					checkCallback.onCheck(dialog, checked);
				}
			}
		});
	}
}
