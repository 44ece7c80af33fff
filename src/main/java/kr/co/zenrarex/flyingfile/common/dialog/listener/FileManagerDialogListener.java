package kr.co.zenrarex.flyingfile.common.dialog.listener;

import android.content.Context;

import java.util.List;

import kr.co.zenrarex.flyingfile.adapter.BaseFileAdapter;
import kr.co.zenrarex.flyingfile.common.dialog.FolderSettingDialog;
import kr.co.zenrarex.flyingfile.domain.FileItem;
import kr.co.zenrarex.util.FileUtil;

/**
 * Copy/move mode of FolderSettingDialog (implemented by FileUtil).
 */
public interface FileManagerDialogListener {

	/**
	 * A target folder was chosen for the checked items.
	 *
	 * @param adapter             the list the items come from
	 * @param fileManagerListener told when the copy or move has finished
	 * @param items               the whole list; only checked items are handled
	 * @param mode                COPY or MOVE
	 * @param targetPath          the chosen folder
	 */
	void onComplate(Context context, BaseFileAdapter adapter, FileUtil.FileManagerListener fileManagerListener,
			List<FileItem> items, FolderSettingDialog.eFile mode, String targetPath);

	/**
	 * The folder dialog is being dismissed.
	 */
	void onClose();
}
