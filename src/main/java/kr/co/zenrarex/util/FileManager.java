package kr.co.zenrarex.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.File;
import java.text.Normalizer;
import java.util.Locale;

import kr.co.zenrarex.flyingfile.FlyingFileApplication;
import kr.co.zenrarex.flyingfile.common.util.SDMemoryChecker;
import kr.co.zenrarex.flyingfile.domain.FileItem;

/**
 * File helpers of the local file browser: recursive listing of a folder for a send, opening a
 * file in another app, a free path when the wanted one is taken, and the removable storage (SD
 * card) checks: where the card is, the app's own folder on it, and whether a path has to be
 * written through the stored storage-access-framework tree URI.
 */
public class FileManager {

	private static FileManager instance = null;

	public static synchronized FileManager getInstance() {
		if (instance == null) {
			instance = new FileManager();
		}
		return instance;
	}

	// ------------------------------------------------------------------ recursive listing

	/**
	 * Adds dir itself and then everything below it, folders before their contents, to list. A
	 * plain file is added alone. Folders that cannot be listed add only themselves.
	 */
	public void searchRecursiveAllPath(FileItemList<FileItem> list, FileItem dir) {
		if (list == null || dir == null || !dir.exists()) {
			return;
		}
		list.add(dir);
		if (!dir.isDirectory()) {
			return;
		}
		File[] children = dir.listFiles();
		if (children == null) {
			return;
		}
		for (File child : children) {
			searchRecursiveAllPath(list, new FileItem(child.getAbsolutePath()));
		}
	}

	/**
	 * Same walk for a FileList of plain Files.
	 */
	public void searchRecursiveAllPath(FileList list, File dir) {
		if (list == null || dir == null || !dir.exists()) {
			return;
		}
		list.add(dir);
		if (!dir.isDirectory()) {
			return;
		}
		File[] children = dir.listFiles();
		if (children == null) {
			return;
		}
		for (File child : children) {
			searchRecursiveAllPath(list, child);
		}
	}

	/**
	 * Same walk for a list of absolute paths.
	 */
	public void searchRecursiveAllPath(FileItemStringList<String> list, String path) {
		if (list == null || path == null) {
			return;
		}
		File dir = new File(path);
		if (!dir.exists()) {
			return;
		}
		list.add(dir.getAbsolutePath());
		if (!dir.isDirectory()) {
			return;
		}
		File[] children = dir.listFiles();
		if (children == null) {
			return;
		}
		for (File child : children) {
			searchRecursiveAllPath(list, child.getAbsolutePath());
		}
	}

	// ------------------------------------------------------------------ open a file

	/**
	 * Opens the file with the app the system picks for its MIME type. From Android N on the file
	 * is handed over as a content URI (MediaStore row, or the app's FileProvider
	 * "<package>.fileprovider"). When no app can open it, or the file is missing, strErrorMsg is
	 * shown as a toast.
	 */
	public void executeFile(Context context, String path, String strErrorMsg) {
		if (context == null || path == null) {
			return;
		}
		File file = new File(path);
		if (!file.exists() || file.isDirectory()) {
			showError(context, strErrorMsg);
			return;
		}

		String name = file.getName();
		if (Normalizer.isNormalized(name, Normalizer.Form.NFD)) {
			name = Normalizer.normalize(name, Normalizer.Form.NFC);
		}
		String mimeType = FileUtil.getMimeTypeFromExtension(name);
		if (mimeType == null) {
			mimeType = "*/*";
		}

		Uri uri = null;
		Intent intent = new Intent(Intent.ACTION_VIEW);
		if (Build.VERSION.SDK_INT >= 24) {
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			try {
				uri = FileUtil.getContentUriFromFilePath(context, path);
				if (uri == null) {
					uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
				}
			} catch (Exception e) {
				uri = null;
			}
		}
		if (uri == null) {
			uri = Uri.fromFile(file);
		}
		intent.setDataAndType(uri, mimeType);
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}

		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			showError(context, strErrorMsg);
		} catch (Exception e) {
			// For example a file:// URI refused on Android N and later.
			showError(context, strErrorMsg);
		}
	}

	private void showError(Context context, String strErrorMsg) {
		if (!TextUtils.isEmpty(strErrorMsg)) {
			Toast.makeText(context, strErrorMsg, Toast.LENGTH_SHORT).show();
		}
	}

	// ------------------------------------------------------------------ rename on clash

	/**
	 * Returns path when nothing exists there. Otherwise the first free path of the form
	 * "name (1).ext", "name (2).ext" ... in the same folder; a name without extension (or a
	 * dot-file such as ".nomedia") gets the number at its end, e.g. "folder (1)".
	 */
	public static String getRenameFileSavePath(String path) {
		if (path == null) {
			return null;
		}
		File file = new File(path);
		if (!file.exists()) {
			return path;
		}

		String parent = file.getParent();
		String name = file.getName();
		String base = name;
		String ext = "";
		int dot = name.lastIndexOf('.');
		if (dot > 0 && !file.isDirectory()) {
			base = name.substring(0, dot);
			ext = name.substring(dot);
		}

		for (int i = 1; ; i++) {
			String candidateName = base + " (" + i + ")" + ext;
			File candidate = parent == null ? new File(candidateName) : new File(parent, candidateName);
			if (!candidate.exists()) {
				return candidate.getAbsolutePath();
			}
		}
	}

	// ------------------------------------------------------------------ storages

	/**
	 * Root folder of the mounted removable storage (SD card), e.g. "/storage/1A2B-3C4D", or null
	 * when there is none (see SDMemoryChecker.getExternalStorages).
	 */
	public String getExternalStorages(Context context) {
		return SDMemoryChecker.getExternalStorages(context);
	}

	/**
	 * True when path lies on the removable storage.
	 */
	public boolean isExternalStoragePath(Context context, String path) {
		String sdcard = getExternalStorages(context);
		if (sdcard == null || path == null) {
			return false;
		}
		String lower = path.toLowerCase(Locale.ENGLISH);
		String root = sdcard.toLowerCase(Locale.ENGLISH);
		return lower.equals(root) || lower.startsWith(root + "/");
	}

	/**
	 * The app's own folder on the removable storage (".../Android/data/<package>/files"), which
	 * can be written without extra permission, also on KitKat. Without a removable storage the
	 * same folder on the primary storage is returned, so the result is never null.
	 */
	public File getSecondaryPackagePath(Context context) {
		File result = null;
		if (Build.VERSION.SDK_INT >= 19) {
			try {
				File[] dirs = context.getExternalFilesDirs(null);
				if (dirs != null && dirs.length >= 2 && dirs[1] != null) {
					result = dirs[1];
				}
			} catch (Exception e) {
				result = null;
			}
		}
		if (result == null) {
			String sdcard = getExternalStorages(context);
			if (sdcard != null) {
				result = new File(sdcard + "/Android/data/" + context.getPackageName() + "/files");
			}
		}
		if (result == null) {
			result = context.getExternalFilesDir(null);
		}
		if (result == null) {
			result = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
					+ "/Android/data/" + context.getPackageName() + "/files");
		}
		return result;
	}

	/**
	 * True when a stored tree URI grants access to a mounted removable storage (Lollipop and
	 * later), i.e. writes there go through the storage access framework.
	 */
	private boolean hasExternalUri(Context context) {
		if (context == null || Build.VERSION.SDK_INT < 21) {
			return false;
		}
		String uri = SharedPreferenceUtil.getInstance().getMobileDefaultUri(context);
		if (uri == null || getExternalStorages(context) == null) {
			return false;
		}
		return FileUtil.checkExternalSameName(context, uri);
	}

	/**
	 * True when the received-files folder (the save location) is on the removable storage and
	 * is written through the stored tree URI.
	 */
	public boolean isExternelURI(Context context) {
		if (context == null) {
			return false;
		}
		String savePath = ((FlyingFileApplication) context.getApplicationContext()).getReceivedStorage(context);
		return isExternelURI(context, savePath);
	}

	/**
	 * True when path is on the removable storage, outside the app's own folder there, and a
	 * stored tree URI is to be used for it.
	 */
	public boolean isExternelURI(Context context, String path) {
		if (path == null || !hasExternalUri(context)) {
			return false;
		}
		if (!isExternalStoragePath(context, path)) {
			return false;
		}
		String own = getSecondaryPackagePath(context).getAbsolutePath();
		return !path.startsWith(own);
	}

	public boolean isExternelURI(Context context, File file) {
		return file != null && isExternelURI(context, file.getAbsolutePath());
	}
}
