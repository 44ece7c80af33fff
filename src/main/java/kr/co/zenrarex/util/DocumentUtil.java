package kr.co.zenrarex.util;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.support.v4.provider.DocumentFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;

import kr.co.zenrarex.flyingfile.FlyingFileApplication;
import kr.co.zenrarex.flyingfile.domain.FileItem;

/**
 * Writes and deletes on the removable storage (SD card) through the storage access framework.
 * From Lollipop on an app may write there only through the tree URI the user granted, which is
 * stored by SharedPreferenceUtil.setMobileDefaultUri. Paths that are not on the card, or when no
 * grant is stored, are handled with plain java.io.File calls.
 *
 * Paths on the card are mapped onto the tree as follows: the tree's document id is
 * "<volume id>:<folder>", the card root is the storage folder named after the volume id (for
 * example "/storage/1A2B-3C4D"), so the tree root is "<card root>/<folder>" and every path below
 * it is reached by walking its folder names from the tree root.
 */
public class DocumentUtil {

	private static final String MIME_BINARY = "application/octet-stream";

	// ------------------------------------------------------------------ tree helpers

	private static Uri getTreeUri(Context context) {
		if (context == null || Build.VERSION.SDK_INT < 21) {
			return null;
		}
		String uri = SharedPreferenceUtil.getInstance().getMobileDefaultUri(context);
		if (uri == null) {
			return null;
		}
		try {
			return Uri.parse(uri);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Absolute path of the tree root of the stored grant, or null.
	 */
	private static String getTreeRootPath(Context context, Uri treeUri) {
		String sdcard = FileManager.getInstance().getExternalStorages(context);
		if (sdcard == null || treeUri == null || Build.VERSION.SDK_INT < 21) {
			return null;
		}
		String docId;
		try {
			docId = DocumentsContract.getTreeDocumentId(treeUri);
		} catch (Exception e) {
			return null;
		}
		if (docId == null) {
			return null;
		}
		int colon = docId.indexOf(':');
		String volume = colon >= 0 ? docId.substring(0, colon) : docId;
		if (!volume.equalsIgnoreCase(new File(sdcard).getName())) {
			// A grant for another volume (e.g. "primary") does not cover the card.
			return null;
		}
		String folder = colon >= 0 ? docId.substring(colon + 1) : "";
		String root = sdcard;
		if (folder.length() > 0) {
			root = sdcard + "/" + folder;
		}
		while (root.endsWith("/")) {
			root = root.substring(0, root.length() - 1);
		}
		return root;
	}

	/**
	 * Folder names of path below the tree root, or null when path is not inside the tree.
	 */
	private static String[] getSegments(String treeRoot, String path) {
		if (treeRoot == null || path == null) {
			return null;
		}
		if (path.equals(treeRoot)) {
			return new String[0];
		}
		if (!path.startsWith(treeRoot + "/")) {
			return null;
		}
		String relative = path.substring(treeRoot.length() + 1);
		if (relative.length() == 0) {
			return new String[0];
		}
		return relative.split("/");
	}

	/**
	 * Walks from the tree root along path; missing folders are created when create is true.
	 * Returns null when the path is outside the granted tree or a step is missing.
	 */
	private static DocumentFile walk(Context context, String path, boolean create) {
		Uri treeUri = getTreeUri(context);
		if (treeUri == null) {
			return null;
		}
		String[] segments = getSegments(getTreeRootPath(context, treeUri), path);
		if (segments == null) {
			return null;
		}
		DocumentFile current;
		try {
			current = DocumentFile.fromTreeUri(context, treeUri);
		} catch (Exception e) {
			return null;
		}
		for (String segment : segments) {
			if (current == null) {
				return null;
			}
			if (segment.length() == 0) {
				continue;
			}
			DocumentFile next = current.findFile(segment);
			if (next == null && create) {
				next = current.createDirectory(segment);
			}
			current = next;
		}
		return current;
	}

	private static boolean useTree(Context context, String path) {
		return Build.VERSION.SDK_INT >= 21 && getTreeUri(context) != null
				&& FileManager.getInstance().isExternalStoragePath(context, path);
	}

	// ------------------------------------------------------------------ look-ups

	/**
	 * The removable storage root when path lies on it (e.g. "/storage/1A2B-3C4D"), else null.
	 */
	public static String getExtSdCardFolder(Context context, String path) {
		if (path == null) {
			return null;
		}
		String sdcard = FileManager.getInstance().getExternalStorages(context);
		if (sdcard != null && (path.equals(sdcard) || path.startsWith(sdcard + "/"))) {
			return sdcard;
		}
		return null;
	}

	/**
	 * Number of entries in the folder; 0 for an empty folder, a file, or a folder that cannot be
	 * listed. Deleting a folder is allowed only when this is 0.
	 */
	public static long getDeleteFolderSize(File folder) {
		if (folder == null || !folder.isDirectory()) {
			return 0;
		}
		String[] children = folder.list();
		return children == null ? 0 : children.length;
	}

	/**
	 * DocumentFile of an existing path. On the removable storage with a stored grant it is a
	 * tree document (which can create children, be renamed or deleted); elsewhere it wraps the
	 * plain file. Null when the path is not reachable.
	 */
	public static DocumentFile getDocumentFile(Context context, String path) {
		if (path == null) {
			return null;
		}
		if (useTree(context, path)) {
			DocumentFile document = walk(context, path, false);
			if (document != null) {
				return document;
			}
		}
		File file = new File(path);
		if (!file.exists()) {
			return null;
		}
		return DocumentFile.fromFile(file);
	}

	/**
	 * DocumentFile of the received-files folder, created when missing.
	 */
	public static DocumentFile getExternalSaveDocument(Context context) {
		String savePath = SharedPreferenceUtil.getInstance().getMobileDefaultPath(context);
		if (savePath == null) {
			savePath = ((FlyingFileApplication) context.getApplicationContext()).getReceivedStorage(context);
		}
		File folder = new File(savePath);
		if (!folder.exists()) {
			mkdirs(context, folder);
		}
		DocumentFile document = getDocumentFile(context, savePath);
		if (document == null) {
			document = DocumentFile.fromFile(folder);
		}
		return document;
	}

	/**
	 * Fills map with the document URI of every entry of folder, where folder is given relative
	 * to the removable storage root (for example "/DCIM/Camera"). Keys are the entries' paths
	 * relative to the same root ("/DCIM/Camera/a.jpg").
	 */
	public static void getChildAllUri(Context context, String folder, HashMap<String, Uri> map) {
		if (map == null || folder == null) {
			return;
		}
		String sdcard = FileManager.getInstance().getExternalStorages(context);
		if (sdcard == null) {
			return;
		}
		String relative = folder.startsWith("/") || folder.length() == 0 ? folder : "/" + folder;
		DocumentFile document = walk(context, sdcard + relative, false);
		if (document == null || !document.isDirectory()) {
			return;
		}
		DocumentFile[] children = document.listFiles();
		if (children == null) {
			return;
		}
		for (DocumentFile child : children) {
			if (child != null && child.getName() != null) {
				map.put(relative + "/" + child.getName(), child.getUri());
			}
		}
	}

	// ------------------------------------------------------------------ delete

	/**
	 * Deletes file through its document URI, taken from map (filled by getChildAllUri) or looked
	 * up. Returns SUCCESS, NONEMPTY for a folder that still has entries, FAIL when the provider
	 * refused, or null when there is no document for the file (no access).
	 */
	public static FileItem.DELETE documentDelete(Context context, File file, HashMap<String, Uri> map) {
		if (file == null) {
			return null;
		}
		if (!file.exists()) {
			return FileItem.DELETE.SUCCESS;
		}
		if (file.isDirectory() && getDeleteFolderSize(file) > 0) {
			return FileItem.DELETE.NONEMPTY;
		}

		Uri uri = null;
		String sdcard = getExtSdCardFolder(context, file.getAbsolutePath());
		if (map != null && sdcard != null) {
			uri = map.get(file.getAbsolutePath().substring(sdcard.length()));
		}
		if (uri == null && sdcard != null) {
			DocumentFile document = walk(context, file.getAbsolutePath(), false);
			if (document != null) {
				uri = document.getUri();
			}
		}
		if (uri == null) {
			return null;
		}

		boolean deleted;
		try {
			deleted = DocumentsContract.deleteDocument(context.getContentResolver(), uri);
		} catch (Exception e) {
			deleted = false;
		}
		if (deleted || !file.exists()) {
			scan(context, file);
			return FileItem.DELETE.SUCCESS;
		}
		return FileItem.DELETE.FAIL;
	}

	/**
	 * Deletes one file or folder (with its contents), through the tree when the path needs it.
	 */
	public static boolean documentOneDelete(Context context, File file) {
		if (file == null || !file.exists()) {
			return true;
		}
		boolean deleted = false;
		if (useTree(context, file.getAbsolutePath())) {
			DocumentFile document = walk(context, file.getAbsolutePath(), false);
			if (document != null) {
				try {
					deleted = document.delete();
				} catch (Exception e) {
					deleted = false;
				}
			}
		}
		if (!deleted) {
			deleted = deleteRecursive(file);
		}
		scan(context, file);
		return deleted || !file.exists();
	}

	private static boolean deleteRecursive(File file) {
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) {
					deleteRecursive(child);
				}
			}
		}
		return file.delete();
	}

	private static void scan(Context context, File file) {
		if (context == null) {
			return;
		}
		try {
			context.sendBroadcast(new android.content.Intent(android.content.Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
					Uri.parse("file://" + file.getAbsolutePath())));
		} catch (Exception e) {
		}
	}

	// ------------------------------------------------------------------ create / write

	/**
	 * Creates the folder and its missing parents. Returns true when the folder exists afterwards.
	 */
	public static boolean mkdirs(Context context, File dir) {
		if (dir == null) {
			return false;
		}
		if (dir.isDirectory()) {
			return true;
		}
		if (dir.mkdirs() || dir.isDirectory()) {
			return true;
		}
		if (useTree(context, dir.getAbsolutePath())) {
			DocumentFile document = walk(context, dir.getAbsolutePath(), true);
			return document != null && document.isDirectory();
		}
		return false;
	}

	public static boolean mkdirs(Context context, String path) {
		return path != null && mkdirs(context, new File(path));
	}

	/**
	 * Plain stream on file; fresh starts the file anew, otherwise writing goes on after its
	 * current end (a resumed or skipped download keeps what is there).
	 */
	public static OutputStream getOutputStream(File file, boolean fresh) throws FileNotFoundException {
		return new FileOutputStream(file, !fresh);
	}

	/**
	 * Stream on file that also works on the removable storage: the document is created in its
	 * folder when missing, and opened in "wt" mode when fresh or "wa" to go on after its end.
	 * Paths that need no tree are opened as plain files.
	 */
	public static OutputStream getOutputStream(Context context, File file, boolean fresh) throws IOException {
		boolean append = !fresh;
		if (!useTree(context, file.getAbsolutePath())) {
			return new FileOutputStream(file, append);
		}
		DocumentFile document = walk(context, file.getAbsolutePath(), false);
		if (document == null) {
			File parent = file.getParentFile();
			DocumentFile folder = parent == null ? null : walk(context, parent.getAbsolutePath(), true);
			if (folder == null) {
				// Not inside the granted tree: try the plain way.
				return new FileOutputStream(file, append);
			}
			document = folder.createFile(MIME_BINARY, file.getName());
			if (document == null) {
				throw new IOException("cannot create " + file.getAbsolutePath());
			}
		}
		OutputStream os = context.getContentResolver().openOutputStream(document.getUri(), append ? "wa" : "wt");
		if (os == null) {
			throw new IOException("cannot open " + file.getAbsolutePath());
		}
		return os;
	}
}
