package kr.co.zenrarex.flyingfile.domain;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;

import java.io.File;

import kr.co.zenrarex.util.PermissionUtil;

/**
 * A File shown in the local file lists. Besides the path it carries the list state: the check
 * mark, the ".." (dot) entry, the package-folder shortcut, the app of an APK row, the thumbnail
 * path, the file type string, the date taken, the number of files in a folder and the auto-send
 * skip mark. The path stays the File's own, so File methods (length, lastModified, listFiles,
 * delete ...) act on the real file.
 */
public class FileItem extends File {

	private static final long serialVersionUID = 4385702851127366810L;

	/**
	 * Result of deleting one list entry. Callers compare values and ordinals.
	 */
	public enum DELETE {
		NONE, SUCCESS, FAIL, RESTRICTION, NONEMPTY
	}

	private boolean isCheck = false;
	private boolean isDot = false;
	private boolean isPackageFolderShortCut = false;
	private boolean isDirectory = false;
	private boolean isAutoSkip = false;
	private String strThumbnailPath = null;
	private String strFileType = null;
	private long dateTaken = 0;
	private long nFileCntInFolder = 0;
	// Not serializable; lists of FileItem are written with ObjectOutputStream (AutoSendingUtil).
	private transient ApplicationInfo applicationInfo = null;

	public FileItem(String path) {
		super(path);
	}

	public FileItem(File file) {
		super(file.getAbsolutePath());
	}

	public boolean isCheck() {
		return isCheck;
	}

	public void setCheck(boolean check) {
		this.isCheck = check;
	}

	/**
	 * The ".." entry of a folder listing, which leads to the parent folder.
	 */
	public boolean isDot() {
		return isDot;
	}

	public void setDot(boolean dot) {
		this.isDot = dot;
	}

	/**
	 * The shortcut row to the app's own folder on the secondary (SD card) storage.
	 */
	public boolean isPackageFolderShortCut() {
		return isPackageFolderShortCut;
	}

	public void setPackageFolderShortCut(boolean packageFolderShortCut) {
		this.isPackageFolderShortCut = packageFolderShortCut;
	}

	/**
	 * A folder that cannot be read (for example "/storage/emulated/0" listed from its parent) can
	 * be marked as a folder here; otherwise the file system answers.
	 */
	@Override
	public boolean isDirectory() {
		return isDirectory || super.isDirectory();
	}

	public void setDirectory(boolean directory) {
		this.isDirectory = directory;
	}

	/**
	 * Marks an entry that an automatic send skips.
	 */
	public boolean isAutoSkip() {
		return isAutoSkip;
	}

	public void setAutoSkip(boolean autoSkip) {
		this.isAutoSkip = autoSkip;
	}

	/**
	 * Path of the thumbnail image (for an app row, its label).
	 */
	public String getStrThumbnailPath() {
		return strThumbnailPath;
	}

	public void setStrThumbnailPath(String strThumbnailPath) {
		this.strThumbnailPath = strThumbnailPath;
	}

	/**
	 * File type text, e.g. "Document", or "0"/"1" (user/system app) for app rows.
	 */
	public String getStrFileType() {
		return strFileType;
	}

	public void setStrFileType(String strFileType) {
		this.strFileType = strFileType;
	}

	/**
	 * Date taken in milliseconds, 0 when unknown.
	 */
	public long getDateTaken() {
		return dateTaken;
	}

	public void setDateTaken(long dateTaken) {
		this.dateTaken = dateTaken;
	}

	public long getnFileCntInFolder() {
		return nFileCntInFolder;
	}

	public void setnFileCntInFolder(long nFileCntInFolder) {
		this.nFileCntInFolder = nFileCntInFolder;
	}

	public ApplicationInfo getApplicationInfo() {
		return applicationInfo;
	}

	public void setApplicationInfo(ApplicationInfo applicationInfo) {
		this.applicationInfo = applicationInfo;
	}

	/**
	 * Deletes this file and tells the media scanner. Returns the DELETE ordinal: SUCCESS for a
	 * missing file, RESTRICTION when
	 * the path is not writable, NONEMPTY for a folder that still holds entries, SUCCESS when the
	 * file is gone afterwards, FAIL otherwise.
	 */
	public int delete(Context context) {
		if (!exists()) {
			// A file that is already gone counts as deleted.
			return DELETE.SUCCESS.ordinal();
		}

		if (!PermissionUtil.getInstance().isAbleFileWritePath(getAbsolutePath())) {
			return DELETE.RESTRICTION.ordinal();
		}

		if (super.isDirectory()) {
			String[] children = list();
			if (children != null && children.length > 0) {
				return DELETE.NONEMPTY.ordinal();
			}
		}

		if (delete() || !exists()) {
			if (context != null) {
				context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + getAbsolutePath())));
			}
			return DELETE.SUCCESS.ordinal();
		}
		return DELETE.FAIL.ordinal();
	}
}
