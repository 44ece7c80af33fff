/*
 * Builds and shows the app's single-button notice dialogs. Each public method picks a title and
 * message, constructs a DialogOneButton, shows it, and then attaches an OK handler that runs the
 * caller's callback before dismissing. Most text comes from string resources; some is passed in or
 * filled with a path or a date. Setup runs inside a try block whose catch hands the exception to
 * the optional ExceptionCallback, so a failure while building or showing ends the call quietly.
 * Callbacks fire later from the click, outside that try, so their exceptions never reach
 * ExceptionCallback. Only the Wi-Fi Direct help and the backup notice keep state outside the
 * dialog itself.
 */
package kr.co.zenrarex.flyingfile.util.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;

import java.text.SimpleDateFormat;

import kr.co.zenrarex.flyingfile.R;
import kr.co.zenrarex.flyingfile.common.dialog.DialogOneButton;
import kr.co.zenrarex.util.FileManager;
import kr.co.zenrarex.util.SharedPreferenceUtil;

/**
 * Holds no per-instance state, so the shared instance from getInstance and any instance made with
 * the public constructor behave alike; every method works only from its arguments and the Context
 * it is given.
 */
public class DialogOneButtonUtil {

	/**
	 * Plain OK-press hook; every method that accepts one allows null and simply skips the call in
	 * that case.
	 */
	public interface ButtonCallback {
		void onButtonClick();
	}

	/**
	 * OK-press hook that also receives the dialog; showNoneBackup uses it so the caller gets the
	 * dialog while it is still showing, before dismiss() runs.
	 */
	public interface ButtonCallback2 {
		void onButtonClick(DialogOneButton dlg);
	}

	/**
	 * Lazily filled by getInstance and stays null until the first call.
	 */
	private static DialogOneButtonUtil instance;

	public DialogOneButtonUtil() {

	}

	/**
	 * Creates the instance on the first call and hands back that same object on every later call.
	 */
	public static DialogOneButtonUtil getInstance() {
		if (instance == null) {
			instance = new DialogOneButtonUtil();
		}
		return instance;
	}
	
	/**
	 * Shows the not-connected notice for a PC tab and returns the dialog so the caller can keep
	 * it; returns null if building or showing threw. cancelAble goes to the constructor, but the
	 * setCancelable(false) call that follows is the last one applied to the cancel setting.
	 */
	public DialogOneButton showPCTabError2(final Context context, final boolean cancelAble, final ButtonCallback btnCallback, ExceptionCallback exceptionCallback) {
		try {
			String title = context.getString(R.string.dialog_title_non_connect);
			String message = context.getString(R.string.Dialog_Fileview_Description_PCTab_Error_Contents);
			
			final DialogOneButton dlg_PCNotConnected = new DialogOneButton(context, title, message, Gravity.CENTER, cancelAble, 1);
			// Applied after the constructor and before show(), so the dialog is already
			// non-cancelable when it appears.
			dlg_PCNotConnected.setCancelable(false);
			dlg_PCNotConnected.show();
			
			
			// The listener is attached after show(). The callback runs first and dismiss second,
			// so the callback still sees the dialog showing; if the callback throws, dismiss is
			// never reached.
			dlg_PCNotConnected.setOnOkListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(btnCallback != null){
						btnCallback.onButtonClick();
					}
					
					dlg_PCNotConnected.dismiss();
				}
			});
			
			// The returned dialog is already visible; a caller that dismisses it directly bypasses
			// btnCallback.
			return dlg_PCNotConnected;
			
			
		} catch (Exception e) {
			// Any exception from getString, the constructor or show lands here; with a null
			// exceptionCallback it is dropped, and null is returned below.
			if(exceptionCallback != null){
				exceptionCallback.onException(e);
			}
		}
		// Reached only after the catch ran, so callers must null-check the result.
		return null;
	}
	
	/**
	 * Overload without the cancel flag: it passes true to the constructor, uses the help title,
	 * and shows the not-connected title string as its message. setCancelable(false) still follows,
	 * as in the other overload.
	 */
	public DialogOneButton showPCTabError2(final Context context, final ButtonCallback btnCallback, ExceptionCallback exceptionCallback) {
		try {
			String title = context.getString(R.string.dialog_title_help);
			String message = context.getString(R.string.dialog_title_non_connect);;
			
			final DialogOneButton dlg_PCNotConnected = new DialogOneButton(context, title, message, Gravity.CENTER , true, 1);
			
			dlg_PCNotConnected.setCancelable(false);
			dlg_PCNotConnected.show();
			
			dlg_PCNotConnected.setOnOkListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(btnCallback != null){
						btnCallback.onButtonClick();
					}
					
					dlg_PCNotConnected.dismiss();
				}
			});
			
			// Same contract as the overload above: a showing dialog, or null after a setup
			// failure.
			return dlg_PCNotConnected;
			
		} catch (Exception e) {
			if(exceptionCallback != null){
				exceptionCallback.onException(e);
			}
		}
		
		return null;
	}

	/**
	 * Shows a help-titled dialog and returns nothing, so the caller keeps no reference to it and
	 * only the OK button closes it from this code.
	 */
	public void showPCTabError(Context context, final ButtonCallback btnCallback, ExceptionCallback exceptionCallback) {

		try {
			String title = context.getString(R.string.dialog_title_help);;
			// No message text is supplied; what appears in its place is decided inside
			// DialogOneButton.
			final DialogOneButton dialog = new DialogOneButton(context, title, null, Gravity.CENTER, true, 1);
			
			dialog.setCancelable(false);
			dialog.show();
			
			
			dialog.setOnOkListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(btnCallback != null){
						btnCallback.onButtonClick();
					}
					
					dialog.dismiss();
				}
			});
			
		} catch (Exception e) {
			if(exceptionCallback != null){
				exceptionCallback.onException(e);
			}
		}
	}
	
	/**
	 * Warns that a transfer is already running. It uses the five-argument constructor without the
	 * boolean, as do most methods up to showWarringStorage.
	 */
	public void showAlreadyFileTransfer(Context context, final ButtonCallback btnCallback, ExceptionCallback exceptionCallback){
		try {
			
			String title = context.getString(R.string.dialog_title_file_send);;
			String message = context.getString(R.string.Dialog_AlreadyFileTransfer);
			
			// This form omits the boolean that the overloads above pass; the trailing 1 is
			// forwarded unchanged.
			final DialogOneButton dlg = new DialogOneButton(context, title, message, Gravity.CENTER, 1);
			dlg.setCancelable(false);
			dlg.show();
			
			dlg.setOnOkListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(btnCallback != null){
						btnCallback.onButtonClick();
					}
					
					dlg.dismiss();
				}
			});
		} catch (Exception e) {
			if(exceptionCallback != null){
				exceptionCallback.onException(e);
			}
		}
		
	}
	
	/**
	 * Shown when a cloud download has no file ID; same flow as showAlreadyFileTransfer with
	 * different strings.
	 */
	public void showFileIDNull(Context context, final ButtonCallback btnCallback, ExceptionCallback exceptionCallback){
		
		try {
			
			String title = context.getString(R.string.dialog_title_file_send);;
			String message = context.getString(R.string.Cloud_Download_Error_NoFileID);
			
			final DialogOneButton dlg = new DialogOneButton(context, title, message, Gravity.CENTER, 1);
			dlg.setCancelable(false);
			dlg.show();
			
			dlg.setOnOkListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					if(btnCallback != null){
						btnCallback.onButtonClick();
					}
					
					dlg.dismiss();
				}
			});
		} catch (Exception e) {
			if(exceptionCallback != null){
				exceptionCallback.onException(e);
			}
		}
		
	}
	
	/**
	 * Takes no callbacks: OK only dismisses, and any exception during setup is swallowed without
	 * being reported anywhere.
	 */
	public void showFileIDCancel(Context context){
		try {
			String title = context.getString(R.string.Dialog_Password_Title);;
			String message = context.getString(R.string.Cloud_Download_Error_Closed);
			
			final DialogOneButton dlg = new DialogOneButton(context, title, message, Gravity.CENTER, 1);
			dlg.setCancelable(false);
			dlg.show();
			
			dlg.setOnOkListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dlg.dismiss();
				}
			});
		} catch (Exception e) {
		}
	}
	
	/**
	 * Same flow with the file-ID-not-confirmed message under the generic title.
	 */
	public void showFileIDNoConfirm(Context context, final ButtonCallback btnCallback, ExceptionCallback exceptionCallback){
		try {
			String title = context.getString(R.string.Dialog_Password_Title);;
			String message = context.getString(R.string.Cloud_Download_Error_NoFileIDConfrim);
			
			final DialogOneButton dlg = new DialogOneButton(context, title, message, Gravity.CENTER, 1);
			dlg.setCancelable(false);
			dlg.show();
			
			dlg.setOnOkListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					if(btnCallback != null){
						btnCallback.onButtonClick();
					}
					
					dlg.dismiss();
				}
			});
		} catch (Exception e) {
			if(exceptionCallback != null){
				exceptionCallback.onException(e);
			}
		}
	}

	/**
	 * Same flow; reports that the cloud download list has nothing in it.
	 */
	public void showFileIDNoList(Context context, final ButtonCallback btnCallback, ExceptionCallback exceptionCallback){
		try {
			
			String title = context.getString(R.string.Dialog_Password_Title);;
			String message = context.getString(R.string.Cloud_FileDownload_NoList);
			
			final DialogOneButton dlg = new DialogOneButton(context, title,  message, Gravity.CENTER, 1);
			dlg.setCancelable(false);
			dlg.show();
			
			dlg.setOnOkListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					if(btnCallback != null){
						btnCallback.onButtonClick();
					}
					
					dlg.dismiss();
				}
			});
		} catch (Exception e) {
			if(exceptionCallback != null){
				exceptionCallback.onException(e);
			}
		}
	}
	
	/**
	 * The title comes from the caller's resource id. The message is the FileWriteAccessRestrict
	 * format string filled with the absolute path from FileManager.getSecondaryPackagePath. An
	 * exception from that path lookup is caught like any other, and no dialog is shown.
	 */
	public void showFileWriteAccessRestrict(Context context, int titleResource, final ButtonCallback btnCallback, ExceptionCallback exceptionCallback){
		try {
			
			String title = context.getString(titleResource);
			String message = String.format(context.getString(R.string.FileWriteAccessRestrict), FileManager.getInstance().getSecondaryPackagePath(context).getAbsolutePath());
			
			final DialogOneButton dialog = new DialogOneButton(context, title, message, Gravity.CENTER, 1);
			
			dialog.setCancelable(false);
			dialog.show();
			
			
			dialog.setOnOkListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(btnCallback != null){
						btnCallback.onButtonClick();
					}
					
					dialog.dismiss();
				}
			});
			
		} catch (Exception e) {
			if(exceptionCallback != null){
				exceptionCallback.onException(e);
			}
		}
	}
	
	/**
	 * Receive-settings notice that the chosen save path cannot be used.
	 */
	public void showUnablePath(Context context, final ButtonCallback btnCallback, ExceptionCallback exceptionCallback){
		try {
			String title = context.getString(R.string.dialog_title_receive_setting);
			String message = context.getString(R.string.UnAblePath);
			
			final DialogOneButton dialog = new DialogOneButton(context, title, message, Gravity.CENTER, 1);
			dialog.setCancelable(false);
			dialog.show();
			
			
			dialog.setOnOkListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					if(btnCallback != null){
						btnCallback.onButtonClick();
					}
					
					dialog.dismiss();
				}
			});
			
		} catch (Exception e) {
			if(exceptionCallback != null){
				exceptionCallback.onException(e);
			}
		}
	}
	
	/**
	 * Delete notice shown for a folder that still has contents.
	 */
	public void showFileDeleteNotEmptyFolder(Context context, final ButtonCallback btnCallback, ExceptionCallback exceptionCallback){
		try {
			
			String title = context.getString(R.string.dialog_title_file_delete);
			String message = context.getString(R.string.FileView_FileDelete_Folder);
			
			final DialogOneButton dialog = new DialogOneButton(context, title, message, Gravity.CENTER, 1);
			
			dialog.setCancelable(false);
			dialog.show();
			
			
			dialog.setOnOkListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(btnCallback != null){
						btnCallback.onButtonClick();
					}
					
					dialog.dismiss();
				}
			});
			
		} catch (Exception e) {
			if(exceptionCallback != null){
				exceptionCallback.onException(e);
			}
		}		
	}
	
	/**
	 * Shown when a delete was requested with no files selected.
	 */
	public void showNoSelectFiles(Context context, final ButtonCallback btnCallback, ExceptionCallback exceptionCallback){
		try {
			String title = context.getString(R.string.Dialog_Password_Title);
			String message = context.getString(R.string.FileView_FileList_Delete_NoSelectedFile);
			
			final DialogOneButton dialog = new DialogOneButton(context, title, message, Gravity.CENTER, 1);
			
			dialog.setCancelable(false);
			dialog.show();
			
			
			dialog.setOnOkListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(btnCallback != null){
						btnCallback.onButtonClick();
					}
					
					dialog.dismiss();
				}
			});
			
		} catch (Exception e) {
			if(exceptionCallback != null){
				exceptionCallback.onException(e);
			}
		}
	}

	/**
	 * Storage warning with no callbacks: OK only dismisses, and setup errors are swallowed.
	 */
	public void showWarringStorage(Context context){

		try {
			String title = context.getString(R.string.Dialog_Password_Title);
			String message = context.getString(R.string.filemanager_storage_error);
			
			
			final DialogOneButton dialog = new DialogOneButton(context, title, message, Gravity.CENTER, 1);
			
			dialog.setCancelable(false);
			dialog.show();
			
			
			dialog.setOnOkListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					dialog.dismiss();
				}
			});
			
		} catch (Exception e) {

		}
		
	}

	/**
	 * Builds a list-style dialog. The title comes from the caller, the message is null, and the
	 * rows come from adapter and listener. dialogType is forwarded to the constructor instead of a
	 * fixed value. Returns the dialog, or null after a failure.
	 */
	public DialogOneButton showAlbumDialog(Context context, ArrayAdapter adapter, AdapterView.OnItemClickListener listener, final ButtonCallback btnCallback, ExceptionCallback exceptionCallback, String title, int dialogType) {
		try {
			String subTitle = context.getString(R.string.Caption_Button_Close);

			final DialogOneButton dlg_AgentChoice = new DialogOneButton(context, title, null, Gravity.CENTER, dialogType);
			dlg_AgentChoice.setCancelable(false);
			// bottomGone is called both before and after show(); keep both calls around show() if
			// this sequence is reordered.
			dlg_AgentChoice.bottomGone();
			dlg_AgentChoice.show();
			dlg_AgentChoice.bottomGone();

			// This overload replaces the OK button caption with the close-button string.
			dlg_AgentChoice.setOnOkListener(subTitle, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (btnCallback != null) {
						btnCallback.onButtonClick();
					}
					// Dismissal follows the callback, as in every other handler in this class.
					dlg_AgentChoice.dismiss();
				}
			});

			// The adapter is attached after show(), so the list is filled on a dialog that is
			// already visible. The caller can use the returned dialog, for example from its item
			// listener.
			dlg_AgentChoice.setAdapter(adapter, listener);
			
			return dlg_AgentChoice;
		} catch (Exception e) {
			if (exceptionCallback != null) {
				exceptionCallback.onException(e);
			}
		}
	
		return null;
	}

	/**
	 * 라이센스 성공시 표시되는 Dialog
	 * @param context
	 * @param btnCallback
	 * @param listener
	 * @param exceptionCallback
	 */
	public void showLicenseSuccessDialog(Context context, final ButtonCallback btnCallback, DialogInterface.OnDismissListener listener, ExceptionCallback exceptionCallback) {
		// On OK, btnCallback runs first, then dismiss(), which triggers the dismiss listener set
		// below. The listener is therefore the last thing to run.
		try {
			String title = context.getString(R.string.Dialog_Password_Title);
			String message = context.getString(R.string.LicenseSuccess);
			
			final DialogOneButton dlg = new DialogOneButton(context, title, message, Gravity.CENTER, 1);
			dlg.setCancelable(false);
			dlg.show();
			// Set after show() but before any click can be handled, so the OK path always reaches
			// it.
			dlg.setOnDismissListener(listener);
			dlg.setOnOkListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(btnCallback != null){
						btnCallback.onButtonClick();
					}
					dlg.dismiss();
				}
			});
		} catch (Exception e) {
			if(exceptionCallback != null){
				exceptionCallback.onException(e);
			}
		}
	}
	
	/**
	 * Generic version: the caller supplies the title and message text directly, and nothing is
	 * looked up from resources.
	 */
	public void showDialog(Context context, String title, String message, final ButtonCallback btnCallback, ExceptionCallback exceptionCallback){
		try {
			final DialogOneButton dlg = new DialogOneButton(context, title, message, Gravity.CENTER, 1);
			dlg.setCancelable(false);
			dlg.show();
			
			
			dlg.setOnOkListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(btnCallback != null){
						btnCallback.onButtonClick();
					}
					
					dlg.dismiss();
				}
			});
		} catch (Exception e) {
			if(exceptionCallback != null){
				exceptionCallback.onException(e);
			}
		}
	}

	/**
	 * Upload network-failure notice under the send-fail title.
	 */
	public void showFileIDNetworkError(Context context, final ButtonCallback btnCallback, ExceptionCallback exceptionCallback){
		
		try {
			
			String title = context.getString(R.string.dialog_title_send_fail);
			String message = context.getString(R.string.Cloud_Upload_Network_Error);
			
			final DialogOneButton dlg = new DialogOneButton(context, title, message, Gravity.CENTER, 1);
			dlg.setCancelable(false);
			dlg.show();
			
			dlg.setOnOkListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					if(btnCallback != null){
						btnCallback.onButtonClick();
					}
					
					dlg.dismiss();
				}
			});
		} catch (Exception e) {
			if(exceptionCallback != null){
				exceptionCallback.onException(e);
			}
		}
		
	}
	
	/**
	 * Download network-failure notice under the not-connected title.
	 */
	public void showNoNetwork(Context context, final ButtonCallback btnCallback, ExceptionCallback exceptionCallback){
		try {
			
			String title = context.getString(R.string.dialog_title_non_connect);
			String message = context.getString(R.string.Cloud_Download_Error_Network);
			
			final DialogOneButton dlg = new DialogOneButton(context, title, message, Gravity.CENTER, 1);
			dlg.setCancelable(false);
			dlg.show();
			
			dlg.setOnOkListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					if(btnCallback != null){
						btnCallback.onButtonClick();
					}
					
					dlg.dismiss();
				}
			});
		} catch (Exception e) {
			if(exceptionCallback != null){
				exceptionCallback.onException(e);
			}
		}
	}

	/**
	 * Builds the title and message inline; the message says folders are not supported for this
	 * request.
	 */
	public void showFileIDNoSupportFolder(Context context, final ButtonCallback btnCallback, ExceptionCallback exceptionCallback) {
		try {
			final DialogOneButton dlg = new DialogOneButton(context, context.getString(R.string.dialog_title_file_send), context.getString(R.string.Dialog_Fileview_NoFolderRequest), Gravity.CENTER, 1);
			dlg.setCancelable(false);
			dlg.show();
			
			
			dlg.setOnOkListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(btnCallback != null){
						btnCallback.onButtonClick();
					}
					dlg.dismiss();
				}
			});
		} catch(Exception e) {
			if(exceptionCallback != null){
				exceptionCallback.onException(e);
			}
		}
	}

	/**
	 * Shows the cloud upload maximum-size message under the file-send title, with the usual
	 * callback-then-dismiss OK flow.
	 */
	public void showLackOfStorageSize(final Context context, long storageSize, final ButtonCallback btnCallbak, ExceptionCallback exceptionCallback) {
		try {
			String message = context.getString(R.string.Cloud_FileUploadSize_Max);

			String title = context.getString(R.string.dialog_title_file_send);
			final DialogOneButton dlg = new DialogOneButton(context, title, message, Gravity.CENTER, 1);
			dlg.setCancelable(false);
			dlg.show();
			
			
			dlg.setOnOkListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(btnCallbak != null){
						btnCallbak.onButtonClick();
					}
					
					dlg.dismiss();
				}
			});
		} catch (Exception e) {
			if(exceptionCallback != null){
				exceptionCallback.onException(e);
			}
		}
		
	}
	
	/**
	 * The ExternalStroageForceChange format string is filled with fileSavePath, and the OK caption
	 * is set explicitly to the OK string.
	 */
	public void showReceivedPathForceChange(Context context, String fileSavePath, final ButtonCallback btnCallback, ExceptionCallback exceptionCallback){
		try {
			
			String title = context.getString(R.string.dialog_title_receive_notice);
			String message = context.getString(R.string.ExternalStroageForceChange);
			final DialogOneButton dlg = new DialogOneButton(context, title, String.format(message, fileSavePath), Gravity.CENTER, 1);
			dlg.setCancelable(false);
			dlg.show();
			
			
			dlg.setOnOkListener(context.getString(R.string.Caption_Button_Ok), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(btnCallback != null){
						btnCallback.onButtonClick();
					}
					
					dlg.dismiss();
				}
			});
		} catch (Exception e) {
			if (exceptionCallback != null) {
				exceptionCallback.onException(e);
			}
		}
	}

	/**
	 * Same flow as the file-send notices, but passes 2 as the last constructor argument, as
	 * showUseUSBStorage does; most methods pass 1.
	 */
	public void showFileTransferNoSupportEmptyFolder(Context context, final ButtonCallback btnCallback, ExceptionCallback exceptionCallback) {
		try {
			String title = context.getString(R.string.dialog_title_file_send);;
			String message = context.getString(R.string.Dialog_Fileview_EmptyFolderRequest);
			final DialogOneButton dlg = new DialogOneButton(context, title, message, Gravity.CENTER, 2);
			dlg.setCancelable(false);
			dlg.show();
			

			dlg.setOnOkListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(btnCallback != null){
						btnCallback.onButtonClick();
					}
					
					dlg.dismiss();
				}
			});
		} catch (Exception e) {
			if(exceptionCallback != null){
				exceptionCallback.onException(e);
			}

		}
	}
	
	/**
	 * Returns the shown dialog, or null after a setup failure. Its OK handler only dismisses the
	 * dialog.
	 */
	public DialogOneButton showUseUSBStorage(Context context, final ButtonCallback callback, ExceptionCallback exceptionCallback) {
		try {
			String title = context.getString(R.string.Dialog_Password_Title);
			String message = context.getString(R.string.Use_USB_Storage);
			
			final DialogOneButton dlg_OneBtn = new DialogOneButton(context, title, message, Gravity.CENTER, 2);
			dlg_OneBtn.setCancelable(false);
			dlg_OneBtn.show();
			
			dlg_OneBtn.setOnOkListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dlg_OneBtn.dismiss();
				}
			});
			
			return dlg_OneBtn;
		} catch (Exception e) {
			if(exceptionCallback != null){
				exceptionCallback.onException(e);
			}
		}
		return null;
	}
	
	
	/**
	 * Shows the Wi-Fi Direct help only while the stored flag is false. Once the user ticks the
	 * box, which stores true, later calls show nothing. The check button reads the preference on
	 * each press rather than a local copy, so the stored value is the only state.
	 */
	public void showWifiDirectInformation(final Context context, final ButtonCallback btnCallback, ExceptionCallback exceptionCallback) {
		
		// Read once before any view work. If it is already true, the method returns without
		// building anything or calling the exception callback.
		final boolean check = SharedPreferenceUtil.getInstance().getWifiDirectHelpRetry(context);
		
		if(check == false){
			try {
				final DialogOneButton dlg = new DialogOneButton(context, 
						context.getString(R.string.Dialog_Password_Title), 
						context.getString(R.string.MtoM_Alert_FlyingFileDirect),
						Gravity.CENTER,
						1);
				
				// Both bitmaps are decoded up front, so the click handler can swap them without
				// reloading resources.
				final Bitmap bitmap_Check = BitmapFactory.decodeResource(context.getResources(), R.drawable.fileview_check);
				final Bitmap bitmap_Uncheck = BitmapFactory.decodeResource(context.getResources(), R.drawable.fileview_uncheck);
				
				dlg.setCancelable(false);
				dlg.show();
				
				// Adds the check row with the checkbox description text; its button is the one the
				// handler below toggles.
				final ImageButton btn_Check = dlg.getCheckImageButton(context.getString(R.string.Dialog_Description_Checkbox));
				// Inside this branch check is false, so the button starts on the unchecked image.
				if(check){
					btn_Check.setImageBitmap(bitmap_Check);
				}else{
					btn_Check.setImageBitmap(bitmap_Uncheck);
				}
				btn_Check.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Toggle trace: stored false → writes true and shows the check image; a
						// second press reads true → writes false and shows the unchecked image.
						if(SharedPreferenceUtil.getInstance().getWifiDirectHelpRetry(context) == true){
							SharedPreferenceUtil.getInstance().setWifiDirectHelpRetry(context, false);
							btn_Check.setImageBitmap(bitmap_Uncheck);
						}else{
							SharedPreferenceUtil.getInstance().setWifiDirectHelpRetry(context, true);
							btn_Check.setImageBitmap(bitmap_Check);
						}
					}
				});
				
				dlg.setOnOkListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if(btnCallback != null) {
							btnCallback.onButtonClick();
						}
						dlg.dismiss();
					}
				});
			} catch (Exception e) {
				if(exceptionCallback != null){
					exceptionCallback.onException(e);
				}
			}
		}
		
	}
	
	/**
	 * Delete-permission notice. This method and those down to showWifiDirectNotSupport skip
	 * setCancelable, leaving cancel behaviour to DialogOneButton's defaults and constructor
	 * argument.
	 */
	public void showPermissionDenyPath(Context context, final ButtonCallback btnCallback, ExceptionCallback exceptionCallback) {
		try {
			
			String title = context.getString(R.string.dialog_title_file_delete);
			String message = context.getString(R.string.NotPermissionDelete);
			
			final DialogOneButton dialog = new DialogOneButton(context, title, message, Gravity.CENTER, 1);
			dialog.show();
			
			
			dialog.setOnOkListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(btnCallback != null){
						btnCallback.onButtonClick();
					}
					
					dialog.dismiss();
				}
			});
			
		} catch (Exception e) {
			if(exceptionCallback != null){
				exceptionCallback.onException(e);
			}
		}
	}

	/**
	 * Empty e-mail ID notice under the generic title.
	 */
	public void showIDNull(Context context, final ButtonCallback btnCallback, ExceptionCallback exceptionCallback) {
		try {
			
			String title = context.getString(R.string.Dialog_Password_Title);
			String message = context.getString(R.string.Join_Error_Message_Email_Is_Null);
			
			final DialogOneButton dialog = new DialogOneButton(context, title, message, Gravity.CENTER, 1);
			dialog.show();
			
			dialog.setOnOkListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(btnCallback != null){
						btnCallback.onButtonClick();
					}
					
					dialog.dismiss();
				}
			});
			
		} catch (Exception e) {
			if(exceptionCallback != null){
				exceptionCallback.onException(e);
			}
		}
	}
	
	/**
	 * Overload that takes the title from the caller; the message is the same empty-ID string.
	 */
	public void showIDNull(Context context, String title, final ButtonCallback btnCallback, ExceptionCallback exceptionCallback){
		try {
			
			String message = context.getString(R.string.Join_Error_Message_Email_Is_Null);
			
			final DialogOneButton dialog = new DialogOneButton(context, title, message, Gravity.CENTER, 1);
			dialog.show();
			
			dialog.setOnOkListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(btnCallback != null){
						btnCallback.onButtonClick();
					}
					
					dialog.dismiss();
				}
			});
			
		} catch (Exception e) {
			if(exceptionCallback != null){
				exceptionCallback.onException(e);
			}
		}
		
	}
	
	/**
	 * Reports an ID that is too long; no length is checked here, only the notice is shown.
	 */
	public void showIDOver64Character(Context context, final ButtonCallback btnCallback, ExceptionCallback exceptionCallback) {
		
		try {
			
			String title = context.getString(R.string.dialog_title_join);
			String message = context.getString(R.string.Join_Error_Message_Email_Is_Over);
			
			final DialogOneButton dialog = new DialogOneButton(context, title, message, Gravity.CENTER, 1);
			dialog.show();
			
			dialog.setOnOkListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(btnCallback != null){
						btnCallback.onButtonClick();
					}
					
					dialog.dismiss();
				}
			});
			
		} catch (Exception e) {
			if(exceptionCallback != null){
				exceptionCallback.onException(e);
			}
		}
	}

	/**
	 * Invalid e-mail format notice under the sign-up title.
	 */
	public void showIDNotEmail(Context context, final ButtonCallback btnCallback, ExceptionCallback exceptionCallback) {
		try {
			
			String title = context.getString(R.string.dialog_title_join);
			String message = context.getString(R.string.Join_Error_Message_Email_Is_Invalid);
			
			final DialogOneButton dialog = new DialogOneButton(context, title, message, Gravity.CENTER, 1);
			dialog.show();
			
			dialog.setOnOkListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(btnCallback != null){
						btnCallback.onButtonClick();
					}
					
					dialog.dismiss();
				}
			});
			
		} catch (Exception e) {
			if(exceptionCallback != null){
				exceptionCallback.onException(e);
			}
		}
	}

	/**
	 * Empty password notice; the caller chooses the title.
	 */
	public void showPasswordNull(Context context, String title, final ButtonCallback btnCallback, ExceptionCallback exceptionCallback){
		try {
			
			String message = context.getString(R.string.Join_Error_Message_Password_Is_Null);
			
			final DialogOneButton dialog = new DialogOneButton(context, title, message, Gravity.CENTER, 1);
			dialog.show();
			
			dialog.setOnOkListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(btnCallback != null){
						btnCallback.onButtonClick();
					}
					
					dialog.dismiss();
				}
			});
			
		} catch (Exception e) {
			if(exceptionCallback != null){
				exceptionCallback.onException(e);
			}
		}
	}
	
	/**
	 * Password-too-long notice under the sign-up title.
	 */
	public void showPasswordOverCharacter(Context context, final ButtonCallback btnCallback, ExceptionCallback exceptionCallback){
		
		try {
			
			String title = context.getString(R.string.dialog_title_join);
			String message = context.getString(R.string.Join_Error_Message_Password_Is_Over);
			
			final DialogOneButton dialog = new DialogOneButton(context, title, message, Gravity.CENTER, 1);
			dialog.show();
			
			dialog.setOnOkListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(btnCallback != null){
						btnCallback.onButtonClick();
					}
					
					dialog.dismiss();
				}
			});
			
		} catch (Exception e) {
			if(exceptionCallback != null){
				exceptionCallback.onException(e);
			}
		}
	}

	/**
	 * Shown when the password and its retype differ.
	 */
	public void showPasswordRetypeNotMatch(Context context, final ButtonCallback btnCallback, ExceptionCallback exceptionCallback){
		
		try {
			
			String title = context.getString(R.string.dialog_title_join);
			String message = context.getString(R.string.Join_Error_Message_Password_Is_NotMatch);
			
			final DialogOneButton dialog = new DialogOneButton(context, title, message, Gravity.CENTER, 1);
			dialog.show();
			
			dialog.setOnOkListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(btnCallback != null){
						btnCallback.onButtonClick();
					}
					
					dialog.dismiss();
				}
			});
			
		} catch (Exception e) {
			if(exceptionCallback != null){
				exceptionCallback.onException(e);
			}
		}
		
	}

	/**
	 * Shown when the retype field is empty.
	 */
	public void showPasswordRetypeNull(Context context, final ButtonCallback btnCallback, ExceptionCallback exceptionCallback){
		
		try {
			
			String title = context.getString(R.string.dialog_title_join);
			String message = context.getString(R.string.Join_Password2_null);
			
			final DialogOneButton dialog = new DialogOneButton(context, title, message, Gravity.CENTER, 1);
			dialog.show();
			
			dialog.setOnOkListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(btnCallback != null){
						btnCallback.onButtonClick();
					}
					
					dialog.dismiss();
				}
			});
			
		} catch (Exception e) {
			if(exceptionCallback != null){
				exceptionCallback.onException(e);
			}
		}
		
	}


	/**
	 * Sign-up network error, shown under the generic title rather than the sign-up title.
	 */
	public void showJoinNetworkError(Context context, final ButtonCallback btnCallback, ExceptionCallback exceptionCallback) {
		
		try {
			
			String title = context.getString(R.string.Dialog_Password_Title);
			String message = context.getString(R.string.Join_Error_Message_NetworkError);
			
			final DialogOneButton dialog = new DialogOneButton(context, title, message, Gravity.CENTER, 1);
			dialog.show();
			
			dialog.setOnOkListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(btnCallback != null){
						btnCallback.onButtonClick();
					}
					
					dialog.dismiss();
				}
			});
			
		} catch (Exception e) {
			if(exceptionCallback != null){
				exceptionCallback.onException(e);
			}
		}
		
	}

	/**
	 * Shown when the password equals the ID.
	 */
	public void showJoinSameIDandPassword(Context context, final ButtonCallback btnCallback, ExceptionCallback exceptionCallback) {
		
		try {
			
			String title = context.getString(R.string.dialog_title_join);
			String message = context.getString(R.string.Join_Error_Message_Password_Is_SameID);
			
			final DialogOneButton dialog = new DialogOneButton(context, title, message, Gravity.CENTER, 1);
			dialog.show();
			
			dialog.setOnOkListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(btnCallback != null){
						btnCallback.onButtonClick();
					}
					
					dialog.dismiss();
				}
			});
			
		} catch (Exception e) {
			if(exceptionCallback != null){
				exceptionCallback.onException(e);
			}
		}
		
	}

	/**
	 * Sign-up failure under the generic title.
	 */
	public void showJoinFailed(Context context, final ButtonCallback btnCallback, ExceptionCallback exceptionCallback) {
		
		try {
			
			String title = context.getString(R.string.Dialog_Password_Title);
			String message = context.getString(R.string.Join_Error_Message_JoinFail);
			
			final DialogOneButton dialog = new DialogOneButton(context, title, message, Gravity.CENTER, 1);
			dialog.show();
			
			dialog.setOnOkListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(btnCallback != null){
						btnCallback.onButtonClick();
					}
					
					dialog.dismiss();
				}
			});
			
		} catch (Exception e) {
			if(exceptionCallback != null){
				exceptionCallback.onException(e);
			}
		}
		
	}

	/**
	 * Sign-up success message under the sign-up title; the callback runs before dismissal, as
	 * elsewhere.
	 */
	public void showJoinSuccess(Context context, final ButtonCallback btnCallback, ExceptionCallback exceptionCallback) {
		
		try {
			
			String title = context.getString(R.string.dialog_title_join);
			String message = context.getString(R.string.Join_Success_Message);
			
			final DialogOneButton dialog = new DialogOneButton(context, title, message, Gravity.CENTER, 1);
			dialog.show();
			
			dialog.setOnOkListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(btnCallback != null){
						btnCallback.onButtonClick();
					}
					
					dialog.dismiss();
				}
			});
			
		} catch (Exception e) {
			if(exceptionCallback != null){
				exceptionCallback.onException(e);
			}
		}
		
	}

	/**
	 * Shown when the ID is already registered.
	 */
	public void showJoinExistID(Context context, final ButtonCallback btnCallback, ExceptionCallback exceptionCallback) {
		
		try {
			
			String title = context.getString(R.string.dialog_title_join);
			String message = context.getString(R.string.Join_Error_Message_ExistID);
			
			final DialogOneButton dialog = new DialogOneButton(context, title, message, Gravity.CENTER, 1);
			dialog.show();
			
			dialog.setOnOkListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(btnCallback != null){
						btnCallback.onButtonClick();
					}
					
					dialog.dismiss();
				}
			});
			
		} catch (Exception e) {
			if(exceptionCallback != null){
				exceptionCallback.onException(e);
			}
		}
		
	}

	/**
	 * License key missing, shown under the licence title.
	 */
	public void showJoinNoLicenseKey(Context context, final ButtonCallback btnCallback, ExceptionCallback exceptionCallback) {
		
		try {
			
			String title = context.getString(R.string.dialog_title_licence);
			String message = context.getString(R.string.PleaseInputLicense);
			
			final DialogOneButton dialog = new DialogOneButton(context, title, message, Gravity.CENTER, 1);
			dialog.show();
			
			dialog.setOnOkListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(btnCallback != null){
						btnCallback.onButtonClick();
					}
					
					dialog.dismiss();
				}
			});
			
		} catch (Exception e) {
			if(exceptionCallback != null){
				exceptionCallback.onException(e);
			}
		}
		
	}
	/**
	 * 동의를 하지 않았을 경우
	 * @param context
	 * @param btnCallback
	 * @param exceptionCallback
	 */
	public void showJoinNoAgreePolicy(Context context, final ButtonCallback btnCallback, ExceptionCallback exceptionCallback) {
		// Sign-up title with the no-agreement message; same OK flow as the other sign-up notices.
		try {
			
			String title = context.getString(R.string.dialog_title_join);
			String message = context.getString(R.string.Join_No_Agree);
			
			final DialogOneButton dialog = new DialogOneButton(context, title, message, Gravity.CENTER, 1);
			dialog.show();
			
			dialog.setOnOkListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(btnCallback != null){
						btnCallback.onButtonClick();
					}
					
					dialog.dismiss();
				}
			});
			
		} catch (Exception e) {
			if(exceptionCallback != null){
				exceptionCallback.onException(e);
			}
		}
		
	}

	/**
	 * Login error notice. This and the login methods below use the six-argument constructor with
	 * false.
	 */
	public void showLoginPasswordNotMatch(Context context, final ButtonCallback btnCallback, ExceptionCallback exceptionCallback) {
		
		try {
			
			String title = context.getString(R.string.dialog_title_login);
			String message = context.getString(R.string.LoginActivity_LoginError_Message);
			
			final DialogOneButton dialog = new DialogOneButton(context, title, message, Gravity.CENTER, false, 1);
			dialog.show();
			
			dialog.setOnOkListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(btnCallback != null){
						btnCallback.onButtonClick();
					}
					
					dialog.dismiss();
				}
			});
			
		} catch (Exception e) {
			if(exceptionCallback != null){
				exceptionCallback.onException(e);
			}
		}
		
	}

	/**
	 * Login failure under the not-connected title.
	 */
	public void showLoginNoNetwork(Context context, final ButtonCallback btnCallback, ExceptionCallback exceptionCallback) {
		try {
			
			String title = context.getString(R.string.dialog_title_non_connect);
			String message = context.getString(R.string.LOGIN_FAIL_DIALOG_CONTENTS);
			
			final DialogOneButton dialog = new DialogOneButton(context, title, message, Gravity.CENTER, false, 1);
			dialog.show();
			
			
			dialog.setOnOkListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(btnCallback != null){
						btnCallback.onButtonClick();
					}
					
					dialog.dismiss();
				}
			});
			
		} catch (Exception e) {
			if(exceptionCallback != null){
				exceptionCallback.onException(e);
			}
		}
		
	}
	/**
	 * GCM 연결에 실패하였을 경우
	 * @param context
	 * @param btnCallback
	 * @param exceptionCallback
	 */
	public void showNoGCM(Context context, final ButtonCallback btnCallback, ExceptionCallback exceptionCallback) {
		// Login title with the GCM wait message; false is passed to the constructor as in the
		// other login notices.
		try {
			
			String title = context.getString(R.string.dialog_title_login);
			String message = context.getString(R.string.GCMWait);
			
			final DialogOneButton dlg = new DialogOneButton(context, title, message, Gravity.CENTER, false, 1);
			dlg.show();
			
			dlg.setOnOkListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(btnCallback != null){
						btnCallback.onButtonClick();
					}
					
					dlg.dismiss();
				}
			});
			
		} catch (Exception e) {
			if(exceptionCallback != null){
				exceptionCallback.onException(e);
			}
		}
		
	}

	/**
	 * Empty login ID notice under the login title.
	 */
	public void showLoginIDNull(final Context context, final ButtonCallback btnCallback, ExceptionCallback exceptionCallback) {
		try {
			
			String title = context.getString(R.string.dialog_title_login);
			String message = context.getString(R.string.LoginActivity_LoginError_Message_ID);
			
			final DialogOneButton loginDialog = new DialogOneButton(context, title, message, Gravity.CENTER, false, 1);
			loginDialog.show();
			
			loginDialog.setOnOkListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(btnCallback != null){
						btnCallback.onButtonClick();
					}
					
					loginDialog.dismiss();
				}
			});
			
		} catch (Exception e) {
			if(exceptionCallback != null){
				exceptionCallback.onException(e);
			}
		}
	}

	/**
	 * Empty login password notice under the generic title.
	 */
	public void showLoginPasswordNull(final Context context, final ButtonCallback btnCallback,
			ExceptionCallback exceptionCallback) {
		try {
			
			String title = context.getString(R.string.Dialog_Password_Title);
			String message = context.getString(R.string.LoginActivity_LoginError_Message_Password);
			
			final DialogOneButton loginDialog = new DialogOneButton(context, title, message, Gravity.CENTER, false, 1);
			loginDialog.show();
			
			loginDialog.setOnOkListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(btnCallback != null){
						btnCallback.onButtonClick();
					}
					
					loginDialog.dismiss();
				}
			});
			
		} catch (Exception e) {
			if(exceptionCallback != null){
				exceptionCallback.onException(e);
			}
		}
		
	}

	/**
	 * Builds the title and message inline with the Wi-Fi Direct unusable message.
	 */
	public void showWifiDirectSupportICS(Context context, final ButtonCallback btnCallback, ExceptionCallback exceptionCallback){
		try {
			
			final DialogOneButton dlg = new DialogOneButton(context, context.getString(R.string.Dialog_Password_Title), context.getString(R.string.MtoM_CanNotUseWifiDirectMessage), Gravity.CENTER, false, 1);
			dlg.show();
			

			
			dlg.setOnOkListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(btnCallback != null){
						btnCallback.onButtonClick();
					}
					
					dlg.dismiss();
				}
			});
		} catch (Exception e) {
			if(exceptionCallback != null){
				exceptionCallback.onException(e);
			}
		}
	}

	/**
	 * Wi-Fi Direct not-supported notice under the Wi-Fi Direct title.
	 */
	public void showWifiDirectNotSupport(Context context, final ButtonCallback btnCallback, ExceptionCallback exceptionCallback){
		
		try {
			
			final DialogOneButton dlg = new DialogOneButton(context, context.getString(R.string.dialog_title_wifi_direct), context.getString(R.string.MtoM_CanNotSupportWifiDirectMessage), Gravity.CENTER, false, 1);
			dlg.show();

			dlg.setOnOkListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(btnCallback != null){
						btnCallback.onButtonClick();
					}
					
					dlg.dismiss();
				}
			});
		} catch (Exception e) {
			if(exceptionCallback != null){
				exceptionCallback.onException(e);
			}
		}
		
	}

	/**
	 * File-list-sending notice; unlike the login notices, it calls setCancelable(false) before
	 * showing.
	 */
	public void showFilelistSending(Context context, final ButtonCallback btnCallback, ExceptionCallback exceptionCallback) {
		try {
			
			final DialogOneButton dlg = new DialogOneButton(context, context.getString(R.string.dialog_title_help), context.getString(R.string.FilelistSending), Gravity.CENTER, false, 1);
			dlg.setCancelable(false);
			dlg.show();
			
			
			dlg.setOnOkListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(btnCallback != null){
						btnCallback.onButtonClick();
					}
					
					dlg.dismiss();
				}
			});
		} catch (Exception e) {
			if(exceptionCallback != null){
				exceptionCallback.onException(e);
			}
		}
		
	}

	/**
	 * No callbacks: OK only dismisses. The catch calls getStackTrace(), which returns the trace
	 * array and prints nothing, so a setup failure ends the call silently.
	 */
	public void showPcStorageFull(Context context) {

		try {
			final DialogOneButton dlg = new DialogOneButton(context, context.getString(R.string.dialog_title_file_send), context.getString(R.string.pc_storage_full), Gravity.CENTER, false, 1);
			dlg.setCancelable(false);
			dlg.show();
			
			
			dlg.setOnOkListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {					
					dlg.dismiss();
				}
			});
		} catch (Exception e) {
			e.getStackTrace();
		}
	}
	/**
	 * 파일매니져 오류 다이얼로그
	 * @param context
	 */
	public void showFileManagerError(Context context) {

		// Same shape as showPcStorageFull, with the generic title and the file-manager error
		// message.
		try {
			final DialogOneButton dlg = new DialogOneButton(context, context.getString(R.string.Dialog_Password_Title), context.getString(R.string.filemanager_error), Gravity.CENTER, false, 1);
			dlg.setCancelable(false);
			dlg.show();
			
			
			dlg.setOnOkListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {					
					dlg.dismiss();
				}
			});
		} catch (Exception e) {
			e.getStackTrace();
		}
	}

	/**
	 * Builds the sync/backup notice from the last backup time and folderInfos. folderInfos[0] must
	 * parse as an integer item count, and folderInfos[1] is shown as text. Fewer than two entries
	 * or a non-numeric count throws before show(), and the exception is only printed.
	 */
	public void showNoneBackup(final Context context, final ButtonCallback2 btnOK,long last_date, String[] folderInfos) {

		try {
			// -- 1. 마지막 생성일자를 이용해서 백업 메세지 설정
			String data = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(last_date);
			// A last_date of 0 picks the none1 message and leaves the formatted date unused.
			// Otherwise the date, formatted as yyyy-MM-dd HH:mm in the default time zone, fills
			// the none2 message.
			String message = (last_date == 0) ? context.getString(R.string.opt_title_syncro_none1) : context.getString(R.string.opt_title_syncro_none2, data);
			
			// -- 2. CheckBox - 백업 항목 개수와 백업 용량 표시
			final String checkText = String.format(context.getString(R.string.backup_description_all), Integer.valueOf(folderInfos[0]),folderInfos[1]);
			
			// Shown before the check row is added, so the row is attached to a dialog that is
			// already visible.
			final DialogOneButton dlg = new DialogOneButton(context, context.getString(R.string.opt_title_syncro_folder), message, Gravity.CENTER, false, 1);
			dlg.setCancelable(false);
			dlg.show();
			
			// The check row is added only when there was an earlier backup and the count is
			// non-zero. A last_date of 0 or a count of "0" leaves it out, and the OK flow stays
			// the same.
			if (
					(last_date != 0) // -- 3.1. 이전에 백업 작업을 한적이 있는가
					&& (Integer.valueOf(folderInfos[0]) != 0)  // -- 3.2. 백업 대상 이미지가 있는가
				) {
				// Example: folderInfos {"12", "3 MB"} makes checkText the backup_description_all
				// format filled with 12 and "3 MB".
				final ImageButton ib_Check = dlg.getCheckImageButton(checkText);					
				// The tag holds the check state as a Boolean, starting false. The click handler
				// flips the tag and the image together, so the image always matches the tag.
				ib_Check.setTag(false);
				ib_Check.setImageResource(R.drawable.fileview_uncheck);
				ib_Check.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The cast relies on setTag(false) above having stored a Boolean before
						// the listener was attached.
						if ((Boolean)ib_Check.getTag()){
							ib_Check.setImageResource(R.drawable.fileview_uncheck);
							ib_Check.setTag(false);
						} else {
							ib_Check.setImageResource(R.drawable.fileview_check);
							ib_Check.setTag(true);
						}							
					}			
				});	
			}
							
			// btnOK receives the dialog before dismiss(), while it is still showing, so the caller
			// can read its state at that point.
			dlg.setOnOkListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(btnOK != null){
						btnOK.onButtonClick(dlg);
					}
					
					dlg.dismiss();
				}
			});
			
		} catch (Exception e) {
			// There is no ExceptionCallback here; setup failures are printed, and no dialog is
			// left showing by this code.
			e.printStackTrace();
		}		
	}
	
	/**
	 * The message is three note strings, each followed by a newline, so the text ends with a
	 * trailing line break. There is no callback, and OK only dismisses.
	 */
	public void showFileIdQuestion(final Context context) {
        try {
                final DialogOneButton dlg = new DialogOneButton(context,

                context.getString(R.string.fileid_question_title),

                context.getString(R.string.Cloud_Dialog_Note1) + "\n"+
                context.getString(R.string.Cloud_Dialog_Note2) + "\n"+
                context.getString(R.string.Cloud_Dialog_Note3) + "\n",

                Gravity.CENTER,
                false,
                1);
                dlg.setCancelable(false);
                dlg.show();


                dlg.setOnOkListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                                dlg.dismiss();
                        }
                });
        } catch (Exception e) {
                // getStackTrace() only returns the trace, so failures here pass without output.
                e.getStackTrace();
        }
}
	
	public void showEmptyDialog(Context context, final ButtonCallback btnCallback, ExceptionCallback exceptionCallback){
		
	}
}
