/*
 * Lazily created singleton that builds and shows the default-folder setting dialog and returns it
 * to the caller.
 */
package kr.co.zenrarex.flyingfile.common.dialog;

import android.app.Activity;
import android.content.Context;
import android.widget.TextView;

import kr.co.zenrarex.flyingfile.common.dialog.listener.FolderSettingDialogListener;

public class DialogCreator 
{
	private static DialogCreator instance = null;
	
	public static DialogCreator getInstance()
	{
		if (instance == null)
			instance = new DialogCreator();
		
		return instance;
	}
	
	public FolderSettingDialog showDefaultFolderSettingDialog(Context context, String strTitle, String strPath, TextView tv_DefaultPath, FolderSettingDialogListener listener)
	{
		// The context must be an Activity or the cast throws; the fifth constructor argument is
		// fixed at false.
		FolderSettingDialog dialog = new FolderSettingDialog((Activity) context, strTitle, strPath, tv_DefaultPath, false, listener);
		dialog.show();
		
		return dialog;
	}
}
