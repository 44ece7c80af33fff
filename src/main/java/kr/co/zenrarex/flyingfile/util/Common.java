/*
 * Common is a lazily created singleton of Android helpers that build lists of files for the UI. It
 * queries MediaStore for images, videos, audio and documents, walks directories on disk, lists
 * launcher apps, and wraps every result as a FileItem. Media queries share one scheme of integer
 * sort codes from 10 to 80. The cursor builders turn a code into an SQL order clause, and setSort
 * turns the same code into a FileItemCompare comparator. Thumbnail lookups first load a map from
 * media id to thumbnail path, then join it to media rows by id; video thumbnails that are missing
 * are generated and registered on the spot. A natural-order name comparison, built from
 * alternating runs of digits and non-digits, backs the sortNameLikeWindows variants, while other
 * members check the network, sockets and running services and drive process exit.
 */
package kr.co.zenrarex.flyingfile.util;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.MediaStore.Files;
import android.provider.MediaStore.Images.Media;
import android.provider.MediaStore.Images.Thumbnails;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kr.co.zenrarex.flyingfile.FlyingFileApplication;
import kr.co.zenrarex.flyingfile.adapter.BaseFileAdapter;
import kr.co.zenrarex.flyingfile.adapter.FileItemCompare;
import kr.co.zenrarex.flyingfile.component.activity.TabMainActivity;
import kr.co.zenrarex.flyingfile.component.service.BackgroundService;
import kr.co.zenrarex.flyingfile.component.service.backgroundservice.BackgroundServiceBinder;
import kr.co.zenrarex.flyingfile.component.service.backgroundservice.BackgroundServiceConnection;
import kr.co.zenrarex.flyingfile.domain.FileInfoItem_PC;
import kr.co.zenrarex.flyingfile.domain.FileItem;
import kr.co.zenrarex.util.DocumentUtil;
import kr.co.zenrarex.util.SharedPreferenceUtil;
import kr.co.zenrarex.util.UnitTransfer;

@SuppressLint({ "DefaultLocale", "UseSparseArrays" })
public class Common {
	// One maximal run of characters taken from a name, either all digits or all non-digits.
	// getChunk produces it, and functionSortNameLikeWindows compares two names one run at a time.
	private class ALNUM_CHUNK {
		public ALNUM_CHUNK(String d, CHUNK_TYPE t) {
			data = d;
			type = t;
		}

		public String data;
		public CHUNK_TYPE type;
	}

	// Shared instance handed out by getInstance; the static functionExit also reaches the instance
	// methods through it.
	private static Common in = null;

	// The instance is created on the first call and the same object is returned on every later
	// call.
	public static Common getInstance() {
		if (in == null) {
			in = new Common();
		}
		return in;
	}

	// Returns true only when the path contains exactly one slash, wherever it sits. For example,
	// "/storage" and "/" give true, while "/storage/emulated" (two slashes) and "/storage/" (two
	// slashes) give false.
	public boolean isRootDirectory(String path) {
		int idx = -1;
		int cnt = 0;
		
		// Each search starts one past the previous hit, so every slash is counted exactly once and
		// the loop ends at the first -1.
		do {
			idx = path.indexOf("/", idx + 1);
			
			if(idx != -1) {
				cnt++;
			}
		} while(idx != -1);
		
		return cnt == 1;
	}

	// Probes the socket by writing an empty line (a line separator) to its output stream. Side
	// effect: the peer receives that line on every call, so callers must tolerate it in the
	// protocol.
	public boolean isSocketClosed(Socket socket) {
		try {
			PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
			out.println("");

			// PrintWriter never throws IOException; it records write failures in an internal flag,
			// and with autoflush the println reaches the socket immediately. checkError is
			// therefore the only way to see that the write failed.
			if (out.checkError()) { 
				return true;
			} else { 
				return false;
			}
		} catch (Exception e) {
			// getOutputStream throws when the socket is already closed or its output is shut down,
			// so that case is also reported as closed.
			return true;
		}
	}

	// Builds an image cursor ordered by a sort code: 10/20 by display name, 30/40 by modification
	// date, 50/60 by size, 70/80 by date taken. The odd code of each pair sorts ascending and the
	// even code descending; any other value falls back to modification date descending. The result
	// may be null, and the caller must close it.
	private Cursor getImageMediaCursor(Context a, int sort) {
		String[] proj = { Media._ID, Media.DATA, Media.DATE_MODIFIED, Media.DATE_TAKEN, };
		String order = "";
		switch (sort) {
		case 10:
			order = Media.DISPLAY_NAME + " asc";
			break;
		case 20:
			order = Media.DISPLAY_NAME + " desc";
			break;
		case 30:
			order = Media.DATE_MODIFIED + " asc";
			break;
		case 40:
			order = Media.DATE_MODIFIED + " desc";
			break;
		case 50:
			order = Media.SIZE + " asc";
			break;
		case 60:
			order = Media.SIZE + " desc";
			break;
		case 70:
			order = Media.DATE_TAKEN + " asc";
			break;
		case 80:
			order = Media.DATE_TAKEN + " desc";
			break;
		default:
			order = Media.DATE_MODIFIED + " desc";
			break;
		}

		Cursor cursor = a.getContentResolver().query(Media.EXTERNAL_CONTENT_URI, proj, null, null, order);
		return cursor;
	}

	// Same sort-code mapping as getImageMediaCursor, but restricted to images whose DATA path
	// starts with folderPath.
	private Cursor getFolderImageMediaCursor(Context a, String folderPath, int sort) {
		String[] proj = { Media._ID, Media.DATA, Media.DATE_MODIFIED };
		String order = "";
		switch (sort) {
		case 10:
			order = Media.DISPLAY_NAME + " asc";
			break;
		case 20:
			order = Media.DISPLAY_NAME + " desc";
			break;
		case 30:
			order = Media.DATE_MODIFIED + " asc";
			break;
		case 40:
			order = Media.DATE_MODIFIED + " desc";
			break;
		case 50:
			order = Media.SIZE + " asc";
			break;
		case 60:
			order = Media.SIZE + " desc";
			break;
		case 70:
			order = Media.DATE_TAKEN + " asc";
			break;
		case 80:
			order = Media.DATE_TAKEN + " desc";
			break;
		default:
			order = Media.DATE_MODIFIED + " desc";
			break;
		}

		Cursor cursor = null;
		// LIKE with a trailing % is a prefix match, so nested subfolders also match. Sibling
		// folders that share the prefix match too: "/sdcard/DCIM/Cam" matches
		// "/sdcard/DCIM/Camera/a.jpg". Any % or _ inside folderPath also acts as a wildcard.
		String query = Media.DATA + " like ?";
		cursor = a.getContentResolver().query(Media.EXTERNAL_CONTENT_URI, proj, query, new String[] { folderPath + "%" }, order);
		return cursor;
	}

	// Builds a map from image id to thumbnail file path taken from the image thumbnail table.
	// Returns null when the query fails or yields no cursor; callers treat null as "cannot do
	// thumbnails".
	private Map<Integer, String> getImageMediaThumbnailQuery(Context a) {
		Map<Integer, String> imageThumbPathMap = new HashMap<Integer, String>();
		Cursor thumbnailCursor = null;
		ContentResolver cr = a.getContentResolver();
		try {
			// A thrown query is only logged; thumbnailCursor stays null and the check below turns
			// it into a null result.
			thumbnailCursor = cr.query(Thumbnails.EXTERNAL_CONTENT_URI, null, null, null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (thumbnailCursor == null)
			return null;
		// If several thumbnail rows share one IMAGE_ID, the last row read wins in the map.
		while (thumbnailCursor.moveToNext()) {
			int id = thumbnailCursor.getInt(thumbnailCursor.getColumnIndex(Thumbnails.IMAGE_ID));
			String data = thumbnailCursor.getString(thumbnailCursor.getColumnIndex(Thumbnails.DATA));
			imageThumbPathMap.put(id, data);
		}
		thumbnailCursor.close();
		return imageThumbPathMap;
	}

	// Emits a FileItem for each image directly inside folderPath whose path is still listed in
	// others, and attaches its thumbnail. Each emitted path is removed from others, so each is
	// added once, and others ends up holding only paths that had no matching image row.
	private void searchImageMediaThumbnail(Context a, List<String> others, List<FileItem> retItems, Map<Integer, String> imageThumbPathMap,
			String folderPath) {
		if (imageThumbPathMap == null)
			return;

		String query = Media.DATA + " like ?";
		Cursor thumbnailCursor = a.getContentResolver().query(Media.EXTERNAL_CONTENT_URI, null, query,
				new String[] { folderPath + "%" }, null);
		while (thumbnailCursor.moveToNext()) {
			String filePath = thumbnailCursor.getString(thumbnailCursor.getColumnIndex(Media.DATA));

			if (!FileFilterUtil.getInstance().filterCodeOnlyFile(filePath))
				continue;
			// Keeps only direct children. For example, "/sdcard/DCIM" splits into 3 parts ("",
			// "sdcard", "DCIM"), so "/sdcard/DCIM/a.jpg" (4 parts) is kept and
			// "/sdcard/DCIM/x/a.jpg" (5 parts) is skipped. A trailing slash on folderPath does not
			// change the count, because split drops trailing empty parts.
			String[] paths = filePath.split("/");
			if (paths.length != folderPath.split("/").length + 1)
				continue;

			int id = thumbnailCursor.getInt(thumbnailCursor.getColumnIndex(Media._ID));
			String data = imageThumbPathMap.get(id);

			// A thumbnail path that the filter rejects, including a missing map entry, is stored
			// as null instead of being dropped.
			if (!FileFilterUtil.getInstance().filterCodeOnlyFile(data))
				data = null;

			if (others.contains(filePath)) {
				FileItem tmpItem = new FileItem(filePath);
				tmpItem.setStrThumbnailPath(data);
				retItems.add(tmpItem);
				others.remove(filePath);
			}
		}
		thumbnailCursor.close();
	}

	// Lists all filtered images in the requested sort order. The thumbnail map is loaded first
	// when asked for, and a failed map load aborts with null before any image is read. Returns
	// null if the media cursor is null.
	public List<FileItem> functionSearchPictureFileItemList(Context a, boolean isThumbnail, int sort) {
		List<FileItem> retItems = new ArrayList<FileItem>();
		Map<Integer, String> imageThumbPathMap = null;
		if (isThumbnail) {
			imageThumbPathMap = getImageMediaThumbnailQuery(a);
			if (imageThumbPathMap == null)
				return null;
		}

		Cursor cursor = getImageMediaCursor(a, sort);
		if (cursor == null) {
			return null;
		}

		while (cursor.moveToNext()) {
			String path = cursor.getString(cursor.getColumnIndex(Media.DATA));
			int id = cursor.getInt(cursor.getColumnIndex(Media._ID));
			long dateTaken = cursor.getLong(cursor.getColumnIndex(Media.DATE_TAKEN));

			if (!FileFilterUtil.getInstance().filterCodeOnlyFile(path))
				continue;

			FileItem item = new FileItem(path);
			// A date taken of 0 means the column is empty, so the item keeps whatever default
			// FileItem has.
			if (dateTaken != 0)
				item.setDateTaken(dateTaken);

			if (isThumbnail) {
				// Images with no entry in the map, or a rejected path, simply get no thumbnail;
				// they are still listed.
				String thumbPath = imageThumbPathMap.get(id);
				if (FileFilterUtil.getInstance().filterCodeOnlyFile(thumbPath))
					item.setStrThumbnailPath(thumbPath);
			}
			retItems.add(item);
		}

		cursor.close();
		return retItems;
	}

	// Returns every image, newest modification first (sort code 40). Unlike its siblings it
	// returns an empty list rather than null when the cursor is null.
	public List<File> functionPictureFileItemList(Context a) {
		List<File> retFiles = new ArrayList<File>();

		Cursor cursor = getImageMediaCursor(a, 40);
		if (cursor == null) {
			return retFiles;
		}

		while (cursor.moveToNext()) {
			String path = cursor.getString(cursor.getColumnIndex(Media.DATA));

			File f = new File(path);
			// File.length returns 0 both for empty files and for files that no longer exist, so
			// this drops both.
			if (f.length() == 0)
				continue;

			retFiles.add(f);
		}

		cursor.close();
		return retFiles;
	}

	// Lists images changed since date for a sync with pcID, leaving out paths already recorded for
	// that pcID. Rows are read in ascending modification order.
	public List<FileItem> functionSearchPictureFileItemList(Context a, String pcID, long date, int sort) {
		List<FileItem> retItems = new ArrayList<FileItem>();
		boolean isExist;
		int idx;

		long dateModified = 0;
		long dateTaken = 0;

		String[] proj = { Media._ID, Media.DATA, Media.DATE_MODIFIED, Media.DATE_TAKEN, };
		String order = Media.DATE_MODIFIED + " asc";

		Cursor cursor = a.getContentResolver().query(Media.EXTERNAL_CONTENT_URI, proj, null, null, order);
		if (cursor == null) {
			return null;
		}

		List<String> withPC = SharedPreferenceUtil.getInstance().getWithPCSyncroList(a, pcID);
		while (cursor.moveToNext()) {
			String path = cursor.getString(cursor.getColumnIndex(Media.DATA));
			int id = cursor.getInt(cursor.getColumnIndex(Media._ID));
			dateModified = cursor.getLong(cursor.getColumnIndex(Media.DATE_MODIFIED));
			dateTaken = cursor.getLong(cursor.getColumnIndex(Media.DATE_TAKEN));

			if (!FileFilterUtil.getInstance().filterCodeOnlyFile(path))
				continue;
			FileItem item = new FileItem(path);

			// The modification time from the cursor is replaced by the item's own lastModified
			// value, and only that value is compared to date.
			dateModified = item.lastModified();

			// Only items with lastModified >= date are kept; for example, with date=1000, a file
			// at 999 is skipped and one at 1000 is kept.
			if (dateModified < date)
				continue;

			isExist = false;
			// The synced-path list is consulted only when date is non-zero, so date=0 returns
			// every filtered image.
			if (withPC != null && date != 0) {
				for (idx = 0; idx < withPC.size(); ++idx) {
					if (withPC.get(idx).equals(item.getAbsolutePath())) {
						// A matched entry is removed from the local list so that each stored path
						// suppresses at most one item.
						withPC.remove(idx);
						isExist = true;
						break;
					}
				}
			}
			if (isExist == false)
				retItems.add(item);
		}

		cursor.close();
		return retItems;
	}

	// Counts images and videos of non-zero size and sums their on-disk sizes. Returns a
	// two-element array: the count as a string, and the total size formatted by
	// UnitTransfer.memoryConverse2.
	public String[] functionSearchAllCount(Context a) {

		Cursor cursorImage = null;
		String[] projImage = { Media._ID, Media.DATA, Media.DATE_MODIFIED, Media.DATE_TAKEN, Media.SIZE, };
		cursorImage = a.getContentResolver().query(Media.EXTERNAL_CONTENT_URI, projImage, Media.SIZE + ">0", null, null);

		Cursor cursorVideo = null;
		String[] proj = { Media._ID, Media.DATA, Media.DATE_MODIFIED, Media.DATE_TAKEN, Media.SIZE, };
		cursorVideo = a.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, proj,
				MediaStore.Video.Media.SIZE + ">0", null, null);

		long allSize = 0;
		long size = 0;
		long total = 0;

		// The count starts as the number of rows in both cursors and is lowered once per rejected
		// file. For example, 10 images plus 5 videos with 2 rejected files gives "13".
		int cur = cursorImage == null ? 0 : cursorImage.getCount();
		int vcur = cursorVideo == null ? 0 : cursorVideo.getCount();
		total = cur + vcur;

		if (cursorImage != null) {
			while (cursorImage.moveToNext()) {
				String path = cursorImage.getString(cursorImage.getColumnIndex(Media.DATA));

				File f = new File(path);
				size = f.length();
				// The size is added before the filter check, so rejected files still count toward
				// the total size.
				allSize += size;

				if (!FileFilterUtil.getInstance().filterCodeOnlyFile2(f)) {
					--total;
				}
			}
		}
		if (cursorVideo != null) {
			while (cursorVideo.moveToNext()) {
				String path = cursorVideo.getString(cursorVideo.getColumnIndex(MediaStore.Video.Media.DATA));

				File f = new File(path);
				size = f.length();
				allSize += size;

				if (!FileFilterUtil.getInstance().filterCodeOnlyFile2(f)) {
					--total;
				}
			}
		}
		if (cursorImage != null) {
			cursorImage.close();
		}
		if (cursorVideo != null) {
			cursorVideo.close();
		}
		return new String[] { String.valueOf(total), UnitTransfer.getInstance().memoryConverse2(allSize) };
	}

	// Video counterpart of the sync listing: it applies the same lastModified >= date rule and the
	// same removal of paths already recorded for pcID when date is non-zero.
	public List<FileItem> functionSearchVideoFileItemList(Context a, String pcID, long date) {
		List<FileItem> retItems = new ArrayList<FileItem>();
		boolean isExist;
		int idx;
		long dateAdded = 0;
		long dateModified = 0;

		String[] proj = { MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA, MediaStore.Video.Media.DATE_MODIFIED,
				MediaStore.Video.Media.DATE_ADDED, };
		String order = MediaStore.Video.Media.DATE_MODIFIED + " asc";

		Cursor cursor = a.getContentResolver()
				.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, proj, null, null, order);
		if (cursor == null) {
			return null;
		}

		List<String> withPC = SharedPreferenceUtil.getInstance().getWithPCSyncroList(a, pcID);
		while (cursor.moveToNext()) {
			String path = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
			dateAdded = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.DATE_ADDED));

			if (!FileFilterUtil.getInstance().filterCodeOnlyFile(path))
				continue;
			FileItem item = new FileItem(path);

			dateModified = item.lastModified();

			if (dateModified < date)
				continue;

			isExist = false;
			if (withPC != null && date != 0) {
				for (idx = 0; idx < withPC.size(); ++idx) {
					if (withPC.get(idx).equals(item.getAbsolutePath())) {
						withPC.remove(idx);
						isExist = true;
						break;
					}
				}
			}
			if (isExist == false)
				retItems.add(item);
		}

		cursor.close();
		return retItems;
	}

	// Lists filtered images under folderPath, including nested folders because of the prefix
	// match, with no thumbnails attached.
	public List<FileItem> functionSearchPictureFileItemList(Context a, String folderPath, int sort) {
		List<FileItem> retItems = new ArrayList<FileItem>();

		Cursor cursor = getFolderImageMediaCursor(a, folderPath, sort);
		if (cursor == null) {
			return null;
		}

		while (cursor.moveToNext()) {
			String path = cursor.getString(cursor.getColumnIndex(Media.DATA));

			if (!FileFilterUtil.getInstance().filterCodeOnlyFile(path))
				continue;
			retItems.add(new FileItem(path));
		}

		cursor.close();

		return retItems;
	}

	// Same sort-code mapping as the image cursor, applied to the video table. The projection and
	// order use the image column constants.
	private Cursor getVideoMediaCursor(Context a, int sort) {
		String[] proj = { Media._ID, Media.DATA, Media.DATE_MODIFIED, Media.DATE_TAKEN, };
		String order = "";
		switch (sort) {
		case 10:
			order = Media.DISPLAY_NAME + " asc";
			break;
		case 20:
			order = Media.DISPLAY_NAME + " desc";
			break;
		case 30:
			order = Media.DATE_MODIFIED + " asc";
			break;
		case 40:
			order = Media.DATE_MODIFIED + " desc";
			break;
		case 50:
			order = Media.SIZE + " asc";
			break;
		case 60:
			order = Media.SIZE + " desc";
			break;
		case 70:
			order = Media.DATE_TAKEN + " asc";
			break;
		case 80:
			order = Media.DATE_TAKEN + " desc";
			break;
		default:
			order = Media.DATE_MODIFIED + " desc";
			break;
		}

		Cursor cursor = a.getContentResolver()
				.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, proj, null, null, order);
		return cursor;
	}

	// Builds a map from video id to thumbnail path from the video thumbnail table; returns null
	// when no cursor comes back.
	private Map<Integer, String> getVideoMediaThumbnailQuery(Context a) {
		ContentResolver cr = a.getContentResolver();

		Map<Integer, String> videoThumbPathMap = new HashMap<Integer, String>();

		Cursor thumbnailCursor = cr.query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, null, null, null, null);

		if (thumbnailCursor == null)
			return null;
		while (thumbnailCursor.moveToNext()) {
			int id = thumbnailCursor.getInt(thumbnailCursor.getColumnIndex(MediaStore.Video.Thumbnails.VIDEO_ID));
			String data = thumbnailCursor.getString(thumbnailCursor.getColumnIndex(MediaStore.Video.Thumbnails.DATA));
			videoThumbPathMap.put(id, data);
		}
		thumbnailCursor.close();
		return videoThumbPathMap;
	}

	// Video counterpart of searchImageMediaThumbnail: it applies the same direct-child depth check
	// and the same consumption of others. It adds no path filter on the video file itself.
	private void searchVideoMediaThumbnail(Context a, List<String> others, List<FileItem> retItems, Map<Integer, String> videoThumbPathMap,
			String folderPath) {
		String query = MediaStore.Video.Media.DATA + " like ?";
		Cursor thumbnailCursor = a.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, query,
				new String[] { folderPath + "%" }, null);
		while (thumbnailCursor.moveToNext()) {
			String filePath = thumbnailCursor.getString(thumbnailCursor.getColumnIndex(MediaStore.Video.Media.DATA));

			String[] paths = filePath.split("/");
			if (paths.length != folderPath.split("/").length + 1)
				continue;

			int id = thumbnailCursor.getInt(thumbnailCursor.getColumnIndex(MediaStore.Video.Media._ID));

			String data = videoThumbPathMap.get(id);
			// A missing or rejected thumbnail is generated here. This happens before the others
			// check, so a thumbnail may be created for a file that is not emitted.
			if (!FileFilterUtil.getInstance().filterCodeOnlyFile(data)) {
				data = forceCreateViedoThumbnail(a, id, filePath);
			}

			if (others.contains(filePath)) {
				FileItem tmpItem = new FileItem(filePath);
				tmpItem.setStrThumbnailPath(data);
				retItems.add(tmpItem);
				others.remove(filePath);
			}
		}

		thumbnailCursor.close();
	}

	// Renders a MICRO_KIND frame of the video and saves it as a JPEG at quality 100. The file goes
	// to ".thumbnail" under external storage and is named by the current time in milliseconds. It
	// is then registered in the video thumbnail table under vid so that later map loads find it.
	// Returns the new path, or null on any exception, including a null bitmap from ThumbnailUtils.
	private String forceCreateViedoThumbnail(Context a, int vid, String filePath) {
		String thumbPath = null;
		try {
			ContentResolver cr = a.getContentResolver();
			Bitmap bmp = ThumbnailUtils.createVideoThumbnail(filePath, MediaStore.Video.Thumbnails.MICRO_KIND);
			OutputStream fOutputStream = null;
			String thumbnailFolder = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.thumbnail";
			thumbPath = thumbnailFolder + "/" + System.currentTimeMillis() + ".jpg";

			File thumbnailFolderFile = new File(thumbnailFolder);
			// The folder is created only when missing, through DocumentUtil.mkdirs, which takes
			// the Context.
			if (!thumbnailFolderFile.exists())
				DocumentUtil.mkdirs(a, thumbnailFolderFile);

			File file = new File(thumbPath);
			file.createNewFile();
			fOutputStream = new FileOutputStream(file);
			try {
				bmp.compress(Bitmap.CompressFormat.JPEG, 100, fOutputStream);
			} finally {
				fOutputStream.close();
			}

			// Registering the row links the saved file to the video id. The next
			// getVideoMediaThumbnailQuery then maps vid to this path, and no new image is
			// generated for it.
			ContentValues values = new ContentValues();
			values.put(MediaStore.Video.Thumbnails.VIDEO_ID, vid);
			values.put(MediaStore.Video.Thumbnails.DATA, thumbPath);
			cr.insert(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, values);
			return thumbPath;
		} catch (Exception e) {
			Log.d("aa", "error");
		}

		return null;
	}

	// Lists all filtered videos in the requested sort order. With isThumbnail, the thumbnail map
	// must load or the method returns null.
	public List<FileItem> functionSearchVideoFileItemList(Context a, boolean isThumbnail, int sort) {
		List<FileItem> retItems = new ArrayList<FileItem>();
		Map<Integer, String> videoThumbPathMap = null;
		if (isThumbnail) {
			videoThumbPathMap = getVideoMediaThumbnailQuery(a);
			if (videoThumbPathMap == null)
				return null;
		}

		Cursor cursor = getVideoMediaCursor(a, sort);
		if (cursor == null) {
			return null;
		}

		while (cursor.moveToNext()) {
			String path = cursor.getString(cursor.getColumnIndex(Media.DATA));
			int id = cursor.getInt(cursor.getColumnIndex(Media._ID));
			long dateTaken = cursor.getLong(cursor.getColumnIndex(Media.DATE_TAKEN));

			if (!FileFilterUtil.getInstance().filterCodeOnlyFile(path))
				continue;

			FileItem item = new FileItem(path);
			if (dateTaken != 0)
				item.setDateTaken(dateTaken);

			if (isThumbnail) {
				String thumbPath = videoThumbPathMap.get(id);
				// A missing or rejected thumbnail is generated per video. If generation fails, the
				// item gets a null thumbnail path but is still listed.
				if (!FileFilterUtil.getInstance().filterCodeOnlyFile(thumbPath)) {
					thumbPath = forceCreateViedoThumbnail(a, id, path);
				}
				item.setStrThumbnailPath(thumbPath);
			}

			retItems.add(item);
		}

		cursor.close();
		return retItems;
	}

	// Lists the apps that own launcher activities as FileItems pointing at their public APK paths.
	// User apps come first, then system apps; each group is sorted by lowercased label.
	public List<FileItem> functionSearchAPP(Context a) {
		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		List<ResolveInfo> list = a.getPackageManager().queryIntentActivities(mainIntent, 0);

		List<String> packageName = new ArrayList<String>();
		List<FileItem> app = new ArrayList<FileItem>();
		List<FileItem> appSystem = new ArrayList<FileItem>();
		for (ResolveInfo ri : list) {
			boolean overlap = false;
			// An app with several launcher activities shares one publicSourceDir. Each new entry
			// is compared against both lists, so an app is listed only once.
			for (int i = 0; i < appSystem.size(); ++i) {
				if (appSystem.get(i).getAbsolutePath().equals(ri.activityInfo.applicationInfo.publicSourceDir)) {
					overlap = true;
				}
			}

			for (int i = 0; i < app.size(); ++i) {
				if (app.get(i).getAbsolutePath().equals(ri.activityInfo.applicationInfo.publicSourceDir)) {
					overlap = true;
				}
			}

			if (overlap)
				continue;

			try {
				FileItem fi = new FileItem(ri.activityInfo.applicationInfo.publicSourceDir);
				// The file type field holds the FLAG_SYSTEM bit as a string, so it reads "0" for
				// non-system apps and a non-zero number for system apps.
				fi.setStrFileType(String.valueOf(ri.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM));

				String labelName = (String) ri.activityInfo.applicationInfo.loadLabel(a.getPackageManager());
				// The app label is kept in the thumbnail path field; the comparators below sort on
				// it.
				fi.setStrThumbnailPath(labelName);

				// Preinstalled apps and updated preinstalled apps both go to the system group; all
				// others go to the user group.
				if ((ri.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0 /* (default app) */) {
					appSystem.add(fi);
				} else if ((ri.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0 /* (system app update) */) {
					appSystem.add(fi);
				} else {
					app.add(0, fi);
				}

				fi.setApplicationInfo(ri.activityInfo.applicationInfo);
				packageName.add(ri.activityInfo.packageName);
			} catch (Exception e) {
			}

		}

		Collections.sort(appSystem, new Comparator<FileItem>() {
			@Override
			public int compare(FileItem f1, FileItem f2) {
				String str1 = f1.getStrThumbnailPath().toLowerCase();
				String str2 = f2.getStrThumbnailPath().toLowerCase();

				return String.valueOf(str1).compareTo(str2);
			}
		});

		Collections.sort(app, new Comparator<FileItem>() {
			@Override
			public int compare(FileItem f1, FileItem f2) {
				String str1 = f1.getStrThumbnailPath().toLowerCase();
				String str2 = f2.getStrThumbnailPath().toLowerCase();

				return String.valueOf(str1).compareTo(str2);
			}
		});

		// User apps are followed by system apps in the single returned list.
		app.addAll(appSystem);
		return app;
	}

	// Returns video files as plain File objects in sort-code order; returns null if the cursor is
	// null.
	public List<File> functionSearchVideoFileList(Context a, int sort) {
		List<File> retFiles = new ArrayList<File>();

		Cursor cursor = getVideoMediaCursor(a, sort);
		if (cursor == null) {
			return null;
		}

		while (cursor.moveToNext()) {
			String path = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));

			if (!FileFilterUtil.getInstance().filterCodeOnlyFile(path))
				continue;
			retFiles.add(new File(path));
		}

		cursor.close();
		return retFiles;
	}

	// Audio cursor with the same sort-code mapping. ALBUM_ID is projected because thumbnails for
	// audio are looked up by album.
	private Cursor getAudioMediaCursor(Context a, int sort) {
		String[] proj = { Media._ID, Media.DATA, Media.DATE_MODIFIED, MediaStore.Audio.Media.ALBUM_ID, };
		String order = "";
		switch (sort) {
		case 10:
			order = Media.DISPLAY_NAME + " asc";
			break;
		case 20:
			order = Media.DISPLAY_NAME + " desc";
			break;
		case 30:
			order = Media.DATE_MODIFIED + " asc";
			break;
		case 40:
			order = Media.DATE_MODIFIED + " desc";
			break;
		case 50:
			order = Media.SIZE + " asc";
			break;
		case 60:
			order = Media.SIZE + " desc";
			break;
		case 70:
			order = Media.DATE_TAKEN + " asc";
			break;
		case 80:
			order = Media.DATE_TAKEN + " desc";
			break;
		default:
			order = Media.DATE_MODIFIED + " desc";
			break;
		}

		Cursor cursor = a.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, proj, null, null, order);
		return cursor;
	}

	// Builds a map from album id to album-art path; this is the thumbnail source for audio items.
	private Map<Integer, String> getAudioMediaThumbnailQuery(Context a) {
		ContentResolver cr = a.getContentResolver();

		Map<Integer, String> audioThumbPathMap = new HashMap<Integer, String>();

		Cursor thumbnailCursor = cr.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, null, null, null, null);

		if (thumbnailCursor == null)
			return null;
		while (thumbnailCursor.moveToNext()) {
			int id = thumbnailCursor.getInt(thumbnailCursor.getColumnIndex(MediaStore.Audio.Albums._ID));
			String data = thumbnailCursor.getString(thumbnailCursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART));
			audioThumbPathMap.put(id, data);
		}
		thumbnailCursor.close();
		return audioThumbPathMap;
	}

	// Audio counterpart of searchImageMediaThumbnail: it keeps direct children only, looks up the
	// thumbnail by the row's ALBUM_ID, consumes others, and stores the art path without filtering.
	private void searchAudioMediaThumbnail(Context a, List<String> others, List<FileItem> retItems,
			Map<Integer, String> audioThumbPathMap, String folderPath) {
		String query = MediaStore.Audio.Media.DATA + " like ?";
		Cursor thumbnailCursor = a.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, query,
				new String[] { folderPath + "%" }, null);
		while (thumbnailCursor.moveToNext()) {
			String filePath = thumbnailCursor.getString(thumbnailCursor.getColumnIndex(MediaStore.Audio.Media.DATA));

			String[] paths = filePath.split("/");
			if (paths.length != folderPath.split("/").length + 1)
				continue;

			int id = thumbnailCursor.getInt(thumbnailCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
			String data = audioThumbPathMap.get(id);
			if (others.contains(filePath)) {
				FileItem tmpItem = new FileItem(filePath);
				tmpItem.setStrThumbnailPath(data);
				retItems.add(tmpItem);
				others.remove(filePath);
			}
		}

		thumbnailCursor.close();
	}

	// Lists filtered audio files in sort-code order. With isThumbnail, each file's album art path
	// becomes its thumbnail when the filter accepts it.
	public List<FileItem> functionSearchAudioFileItemList(Context a, boolean isThumbnail, int sort) {
		List<FileItem> retItems = new ArrayList<FileItem>();
		Map<Integer, String> audioThumbPathMap = null;
		if (isThumbnail) {
			audioThumbPathMap = getAudioMediaThumbnailQuery(a);
			if (audioThumbPathMap == null)
				return null;
		}

		Cursor cursor = getAudioMediaCursor(a, sort);
		if (cursor == null) {
			return null;
		}

		while (cursor.moveToNext()) {
			String path = cursor.getString(cursor.getColumnIndex(Media.DATA));
			// id here is the album id, not the track id, so tracks of one album share one
			// thumbnail.
			int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));

			if (!FileFilterUtil.getInstance().filterCodeOnlyFile(path))
				continue;

			FileItem item = new FileItem(path);
			if (isThumbnail) {
				String thumbPath = audioThumbPathMap.get(id);
				if (FileFilterUtil.getInstance().filterCodeOnlyFile(thumbPath))
					item.setStrThumbnailPath(thumbPath);
			}

			retItems.add(item);
		}

		cursor.close();
		return retItems;
	}

	// Returns audio files as plain File objects in sort-code order; returns null if the cursor is
	// null.
	public List<File> functionSearchAudioFileList(Context a, int sort) {
		List<File> retFiles = new ArrayList<File>();

		Cursor cursor = getAudioMediaCursor(a, sort);
		if (cursor == null) {
			return null;
		}

		while (cursor.moveToNext()) {
			String path = cursor.getString(cursor.getColumnIndex(Media.DATA));

			if (!FileFilterUtil.getInstance().filterCodeOnlyFile(path))
				continue;
			retFiles.add(new File(path));
		}

		cursor.close();
		return retFiles;
	}

	// Callback for the recursive document search. onAbleListSend returning false stops the search
	// before the next entry. onSearchDocument receives the list after each file is added, and
	// returning false stops the search.
	public interface DocumentSearchListener {
		public boolean onAbleListSend();

		public boolean onSearchDocument(List<FileItem> fileitems);
	}

	// Walks path depth-first and collects every non-directory entry tagged with file type
	// "Document". Returns null as soon as the listener stops the search, and an empty list if path
	// cannot be listed. Each recursion level has its own list, so onSearchDocument sees only the
	// items gathered at the current level, including merged subfolder results.
	public List<FileItem> functionSearchAllFileItemList(Context a, String path, FileFilter filter,
			DocumentSearchListener dl) {
		List<FileItem> fileitems = new ArrayList<FileItem>();
		Log.e("KHY", "functionSearchAllFileItemList: ");
		List<FileItem> retarr = functionSearchFileItemList(path, filter);
		if (retarr == null) {
			return fileitems;
		} else {
			for (int i = 0; i < retarr.size(); i++) {
				if (dl != null && !dl.onAbleListSend()) {
					return null;
				}
				// A fresh FileItem is built from the path, so the returned items are not the
				// objects produced by the directory listing.
				FileItem item = new FileItem(retarr.get(i).getAbsolutePath());
				if (item.isDirectory()) {
					List<FileItem> subItems = functionSearchAllFileItemList(a, item.getAbsolutePath(), filter, dl);
					// a null result means the listener stopped the search
					if (subItems == null) {
						return null;
					}
					fileitems.addAll(subItems);
				} else {
					item.setStrFileType("Document");
					fileitems.add(item);
					if (dl != null && !dl.onSearchDocument(fileitems)) {
						return null;
					}
				}
			}
		}
		return fileitems;
	}

	// Finds documents by extension through the MediaStore files table, skips anything inside
	// hidden folders or hidden files, and orders the rows by the same sort codes. Codes outside 10
	// to 80 leave the order unset.
	public List<FileItem> functionDucument(Context a, int sort) {
		ArrayList<FileItem> fileitems = new ArrayList<FileItem>();
		String[] extentionsList = new String[] { "%.txt", "%.doc", "%.docx", "%.xls", "%.xlsx", "%.ppt", "%.pptx",
				"%.pdf", "%.hwpx", "%.hwp", };
		String order = "";
		switch (sort) {
		case 10:
			order = Media.DISPLAY_NAME + " asc";
			break;
		case 20:
			order = Media.DISPLAY_NAME + " desc";
			break;
		case 30:
			order = Media.DATE_MODIFIED + " asc";
			break;
		case 40:
			order = Media.DATE_MODIFIED + " desc";
			break;
		case 50:
			order = Media.SIZE + " asc";
			break;
		case 60:
			order = Media.SIZE + " desc";
			break;
		case 70:
			order = Media.DATE_TAKEN + " asc";
			break;
		case 80:
			order = Media.DATE_TAKEN + " desc";
			break;
		}

		Cursor cursor = null;
		Uri uri = Files.getContentUri("external");

		String[] projection = new String[] { Files.FileColumns.DISPLAY_NAME, Files.FileColumns.SIZE,
				Files.FileColumns.DATA, Files.FileColumns.DATE_MODIFIED };

		// With ten patterns the selection reads "size> 0 AND (data LIKE ? or data LIKE ? ...)"
		// with ten placeholders, and the patterns themselves are the arguments, so the count of ?
		// matches the array length.
		String selection = Files.FileColumns.SIZE + "> 0 AND (" + Files.FileColumns.DATA + " LIKE ?";

		for (int i = 1; i < extentionsList.length; i++)
			selection += " or " + Files.FileColumns.DATA + " LIKE ?";
		selection += ")";

		String[] selectionArgs = extentionsList;

		cursor = a.getContentResolver().query(uri, projection, selection, selectionArgs, order);
		while (cursor != null && cursor.moveToNext()) {
			String path = cursor.getString(cursor.getColumnIndex(Files.FileColumns.DATA));
			// Any path containing "/." has a segment starting with a dot, such as
			// "/sdcard/.cache/a.txt", and is skipped.
			if (path == null || path.contains("/."))
				continue;
			fileitems.add(new FileItem(path));
		}
		if (cursor != null)
			cursor.close();
		return fileitems;
	}


	// Convenience overloads that all delegate to the three-argument lister without a Context and,
	// where absent, without a filter.
	public List<FileItem> functionSearchFileItemList(File file, FileFilter fileFilter) {
		return functionSearchFileItemList(null, file.getAbsolutePath(), fileFilter);
	}

	public List<FileItem> functionSearchFileItemList(String PATH, FileFilter fileFilter) {
		return functionSearchFileItemList(null, PATH, fileFilter);
	}

	public List<FileItem> functionSearchFileItemList(File file) {
		return functionSearchFileItemList(null, file.getAbsolutePath(), null);
	}

	public List<FileItem> functionSearchFileItemList(String PATH) {
		return functionSearchFileItemList(null, PATH, null);
	}

	// Lists one directory level as FileItems, optionally filtered. Returns null if the path does
	// not exist.
	public List<FileItem> functionSearchFileItemList(Context context, String PATH, FileFilter fileFilter) {
		File file = new File(PATH);
		if (PATH == null || file == null || !file.exists())
			return null;

		List<FileItem> retlist = new ArrayList<FileItem>();
		List<String> strFileLists = new ArrayList<String>();

		File path = new File(PATH);
		File[] files;
		if (fileFilter == null) {
			files = path.listFiles();
		} else {
			files = path.listFiles(fileFilter);
		}
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				// At a path with a single slash, a child is kept only if it lists at least one
				// entry itself. On Android M and later, "/storage/emulated" is kept regardless.
				if (getInstance().isRootDirectory(PATH)) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && files[i].getAbsolutePath().equals("/storage/emulated")) {
						strFileLists.add(files[i].getAbsolutePath());
					} else if (files[i].listFiles() != null && files[i].listFiles().length > 0) {
						strFileLists.add(files[i].getAbsolutePath());
					}
				} else {
					strFileLists.add(files[i].getAbsolutePath());
				}
			}
		}
		for (int i = 0; i < strFileLists.size(); ++i)
			retlist.add(new FileItem(strFileLists.get(i)));

		// On Android M and later, an empty listing of "/storage/emulated" is replaced with one
		// synthetic directory item for "/storage/emulated/0", so the user can still navigate into
		// primary storage.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && PATH.equals("/storage/emulated") && retlist.size() == 0) {
			FileItem fi = new FileItem("/storage/emulated/0");
			fi.setDirectory(true);
			retlist.add(fi);
		}
		return retlist;
	}

	// Digits are judged by Character.isDigit, so non-ASCII digits also start or continue a numeric
	// chunk.
	private CHUNK_TYPE getChunkType(char c) {
		return Character.isDigit(c) == true ? CHUNK_TYPE.CHUNK_DIGIT : CHUNK_TYPE.CHUNK_ALPHA;
	}

	// Returns the longest run of one chunk type starting at start, or null when start >= end. For
	// example, "file10b" from 0 gives "file" (alpha), from 4 gives "10" (digit) and from 6 gives
	// "b".
	private ALNUM_CHUNK getChunk(String s, int start, int end) {
		if (start >= end)
			return null;

		int i = start;
		StringBuffer buf = new StringBuffer();
		CHUNK_TYPE type = getChunkType(s.charAt(i));

		while (i < end) {
			char c = s.charAt(i);
			if (type != getChunkType(c)) {
				break;
			}
			buf.append(c);
			i++;
		}
		return new ALNUM_CHUNK(buf.toString(), type);
	}

	private enum CHUNK_TYPE {
		CHUNK_ALPHA, CHUNK_DIGIT
	};

	// Collects every non-empty file under file into arr by recursion, optionally filtered. It
	// throws when arr is null or the starting path does not exist.
	private void recursiveAllFileList(List<FileItem> arr, FileItem file, FileFilter fileFilter) throws Exception {
		if (arr == null)
			throw new Exception("arr is null");
		if (!file.exists())
			throw new Exception("file or path is not exist");

		List<FileItem> FileItems = null;
		if (fileFilter == null) {
			FileItems = functionSearchFileItemList(file);
		} else {
			FileItems = functionSearchFileItemList(file, fileFilter);
		}
		file.listFiles(fileFilter);
		for (int i = 0; i < FileItems.size(); ++i) {
			FileItem f = FileItems.get(i);
			if (f.isDirectory())
				recursiveAllFileList(arr, f, fileFilter);
			else
			{
				// Zero-length files are left out of the result.
				if(f.length() != 0)
					arr.add(f);
			}
		}
	}

	private void recursiveAllFileList(List<FileItem> arr, String path, FileFilter fileFilter) throws Exception {
		recursiveAllFileList(arr, new FileItem(path), fileFilter);
	}

	// Public entry to the recursive walk; any exception from the walk propagates to the caller.
	public List<FileItem> functionSearchAllFileItemList(File file, FileFilter fileFilter) throws Exception {
		List<FileItem> arr = new ArrayList<FileItem>();
		recursiveAllFileList(arr, file.getAbsolutePath(), fileFilter);
		return arr;
	}

	// Returns 1042 when the configured language is Korean, 1041 when it is Japanese, and 0 for any
	// other language.
	public int functionGetLocale(Context context) {
		Configuration configuration = context.getResources().getConfiguration();

		String locale = configuration.locale.getLanguage();
		if (locale.toLowerCase().equals(Locale.KOREA.getLanguage())
				|| locale.toLowerCase().equals(Locale.KOREAN.getLanguage())) {
			return 1042;
		} else if (locale.toLowerCase().equals(Locale.JAPANESE.getLanguage())
				|| locale.toLowerCase().equals(Locale.JAPAN.getLanguage())) {
			return 1041;
		}

		return 0;
	}
	/**
	 * 
	 * @param contents
	 * @param reapeat
	 *            repeat count
	 * @param len
	 *            max length[if -1 no limit]
	 */
	public String functionInputHyphen(String contents, int reapeat, int len) {
		// Existing hyphens are removed first, so the input is regrouped from scratch.
		String str = contents.replaceAll("-", "");
		StringBuffer sb = new StringBuffer();
		int i = 0;

		// Inserts a hyphen after each full group of four characters, up to reapeat groups; the
		// remainder is appended without a hyphen. For example, "1234-5678-9012" with reapeat 2
		// gives "1234-5678-9012". With reapeat 3 the result ends in a hyphen, "1234-5678-9012-",
		// because the third group uses up the rest.
		while (str.length() >= 4 && i < reapeat) {
			sb.append(str.substring(0, 4));
			sb.append("-");
			str = str.substring(4, str.length());
			i++;
		}
		if (str != null && str.length() > 0) {
			sb.append(str);
		}
		String ret = sb.toString();

		// Truncation happens after grouping, so len 10 on "1234-5678-9012" gives "1234-5678-".
		if (len >= 0 && ret.length() > len) {
			ret = ret.substring(0, len);
		}

		return ret;
	}

	// Makes sure the received-files folder reported by the application exists, creating it through
	// DocumentUtil when it is missing.
	public void functionCreateReceivedPath(Context a) {
		String receivePath = ((FlyingFileApplication) a.getApplicationContext()).getReceivedStorage(a);
		File folder = new File(receivePath);
		if (!folder.exists())
			DocumentUtil.mkdirs(a, folder);
	}

	// Reads the "ro.serialno" system property through reflection on
	// android.os.SystemProperties.get; returns null if any step throws.
	public String functionGetDeviceSerial() {
		try {
			Class<?> i = Class.forName("android.os.SystemProperties");
			Method m = i.getMethod("get", new Class[] { String.class });
			return (String) m.invoke(i, "ro.serialno");
		} catch (Exception e) {
		}
		return null;
	}

	// Matches serviceName against the class name of each running service. Any exception yields
	// false.
	public boolean isRunningService(Context context, String serviceName) {
		try {
			ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
				if (serviceName.equals(service.service.getClassName()))
					return true;
			}
		} catch (Exception e) {
		}
		return false;
	}

	// Sorts files in place by name with the natural order of functionSortNameLikeWindows; isOrder
	// true gives ascending order.
	@SuppressWarnings("unchecked")
	public void sortNameLikeWindows(File[] Files, final boolean isOrder) {
		Arrays.sort(Files, new Comparator<File>() {
			@Override
			public int compare(File lhs, File rhs) {
				String arg1 = lhs.getName().toString();
				String arg2 = rhs.getName().toString();
				return functionSortNameLikeWindows(arg1, arg2, isOrder);
			}
		});
	}

	@SuppressWarnings("unchecked")
	public void sortNameLikeWindows(FileItem[] Files, final boolean isOrder) {
		Arrays.sort(Files, new Comparator<FileItem>() {
			@Override
			public int compare(FileItem lhs, FileItem rhs) {
				String arg1 = lhs.getName().toString();
				String arg2 = rhs.getName().toString();
				return functionSortNameLikeWindows(arg1, arg2, isOrder);
			}
		});
	}

	@SuppressWarnings("unchecked")
	public void sortNameLikeWindows(List<FileItem> Files, final boolean isOrder) {
		Collections.sort(Files, new Comparator<FileItem>() {
			@Override
			public int compare(FileItem lhs, FileItem rhs) {
				String arg1 = lhs.getName().toString();
				String arg2 = rhs.getName().toString();
				return functionSortNameLikeWindows(arg1, arg2, isOrder);
			}
		});
	}

	// Sorts by lastModified in place; isRecent true puts the newest first.
	@SuppressWarnings("unchecked")
	public void sortDate(File[] files, final boolean isRecent) {
		Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File lhs, File rhs) {
				long arg1 = lhs.lastModified();
				long arg2 = rhs.lastModified();
				return functionSortDate(arg1, arg2, isRecent);
			}
		});
	}

	@SuppressWarnings("unchecked")
	public void sortDate(List<FileItem> files, final boolean isRecent) {
		Collections.sort(files, new Comparator<FileItem>() {
			@Override
			public int compare(FileItem lhs, FileItem rhs) {
				long arg1 = lhs.lastModified();
				long arg2 = rhs.lastModified();
				return functionSortDate(arg1, arg2, isRecent);
			}
		});
	}

	// Sorts by length in place; isBigger true puts the largest first.
	@SuppressWarnings("unchecked")
	public void sortFileSize(List<FileItem> files, final boolean isBigger) {
		Collections.sort(files, new Comparator<FileItem>() {
			@Override
			public int compare(FileItem lhs, FileItem rhs) {
				long arg1 = lhs.length();
				long arg2 = rhs.length();
				return functionSortFileSize(arg1, arg2, isBigger);
			}
		});
	}

	@SuppressWarnings("unchecked")
	public void sortFileSize(File[] files, final boolean isBigger) {
		Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File lhs, File rhs) {
				long arg1 = lhs.length();
				long arg2 = rhs.length();
				return functionSortFileSize(arg1, arg2, isBigger);
			}
		});
	}

	// Compares names chunk by chunk. Digit chunks are compared as integers of any size, and other
	// chunks case-insensitively. For example, "file2" versus "file10": "file" equals "file", then
	// 2 < 10 gives -1, so "file2" sorts first, whereas plain string order would put "file10"
	// first. isOrder false negates every result.
	public int functionSortNameLikeWindows(String str1, String str2, boolean isOrder) {
		int result = 0;
		int i = 0, j = 0;
		int length1 = 0, length2 = 0;
		ALNUM_CHUNK alnum1 = null, alnum2 = null;
		length1 = str1.length();
		length2 = str2.length();

		while (i < length1 && j < length2) {
			alnum1 = getChunk(str1, i, length1);
			alnum2 = getChunk(str2, j, length2);

			if (alnum1.type == CHUNK_TYPE.CHUNK_DIGIT && alnum2.type == CHUNK_TYPE.CHUNK_DIGIT) {
				// BigInteger handles digit runs too long for long. Subtracting and comparing with
				// zero yields -1, 0 or 1.
				result = ((new BigInteger(alnum1.data)).subtract(new BigInteger(alnum2.data))).compareTo(new BigInteger(
						"0"));
			} else {
				result = alnum1.data.compareToIgnoreCase(alnum2.data);
			}

			if (result != 0) {
				return isOrder ? result : result * -1;
			}

			i += alnum1.data.length();
			j += alnum2.data.length();
		}
		// When every shared chunk is equal, the longer string sorts later. For example, "a01"
		// versus "a1": 01 equals 1 numerically, then lengths 3 - 2 = 1 put "a01" after "a1".
		result = length1 - length2;
		return isOrder ? result : result * -1;
	}

	// Natural name sort for items that carry a file name rather than a File, with isAsc choosing
	// the direction.
	@SuppressWarnings("unchecked")
	public void sortNameLikeWindows(FileInfoItem_PC[] Files, final boolean isAsc) {
		Arrays.sort(Files, new Comparator<FileInfoItem_PC>() {
			@Override
			public int compare(FileInfoItem_PC lhs, FileInfoItem_PC rhs) {
				String arg1 = lhs.getFileName();
				String arg2 = rhs.getFileName();
				return functionSortNameLikeWindows(arg1, arg2, isAsc);
			}
		});
	}

	// The text "null" after trimming also counts as empty, as do null and blank strings.
	public static boolean isNullorEmpty(String element) {
		return element == null || element.trim().equals("") || element.trim().equals("null");

	}

	// An exception, including the one raised when there is no active network and activeNet is
	// null, is reported as unavailable.
	public boolean isAvailableNetwork(Context a) {
		boolean retVal = true;

		try {
			ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNet = cm.getActiveNetworkInfo();
			retVal = activeNet.isConnectedOrConnecting();
		} catch (Exception e) {
			retVal = false;
		}

		return retVal;
	}

	// A connected mobile network takes priority over Wi-Fi when choosing where to read the IP
	// from. The result stays "" when neither is connected or a step throws.
	public String getMobileIp(Context a) {
		String retVal = "";
		try {
			ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);

			NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (mobile != null && mobile.isConnected()) {
				retVal = LocalNetworkInfoUtil.getInstance().getLocalIpAddress();
			} else if (wifi != null && wifi.isConnected()) {
				retVal = LocalNetworkInfoUtil.getInstance().getNetworkInfo(a).getIpAddress();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return retVal;
	}

	// Binding to port 0 lets the system pick an unused port, which is read and then released.
	// Returns -1 if the bind fails. The second close in finally is harmless on an already closed
	// socket.
	public int findFreePort() {
		int port = -1;
		ServerSocket socket = null;

		try {
			socket = new ServerSocket(0);
			socket.setReuseAddress(true);
			port = socket.getLocalPort();
			try {
				socket.close();
			} catch (IOException e) {
			}
		} catch (IOException e) {
		} finally {
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException e) {
				}
			}
		}

		return port;
	}

	// Shuts the process down through ProcessExitUtil. If BackgroundService is running, the method
	// first binds to it and passes the service only when its session reports a connection; it
	// unbinds inside the callback after exiting. Otherwise it exits with no service.
	public static void functionExit(final Context context, final boolean isDeleteGCM) {
		if (getInstance().isRunningService(context, BackgroundService.class.getName())) {
			BackgroundService.bindService(context, TabMainActivity.class.getName(), new BackgroundServiceConnection() {
				@Override
				public void onConnected(ComponentName name, BackgroundServiceBinder binder) {
					BackgroundService service = binder.getService();
					if (service.getSessionInformation().isConnect()) {
						ProcessExitUtil.getInstance().processExit(context, service, isDeleteGCM);
					} else {
						ProcessExitUtil.getInstance().processExit(context, null, isDeleteGCM);
					}
					BackgroundService.unBindService(context, TabMainActivity.class.getName(), this);
				}
			});
		} else {
			ProcessExitUtil.getInstance().processExit(context, null, isDeleteGCM);
		}
	}

	// Splits items into directories (including dot entries) at index 0 and files at index 1. Index
	// 2 is always null, and all slots are null when list is null.
	private List[] splitDirectory(List<FileItem> list) {
		List[] retval = new List[3];

		List<FileItem> dirs = new ArrayList<FileItem>();
		List<FileItem> files = new ArrayList<FileItem>();

		if (list == null)
			return retval;

		for (FileItem fi : list) {
			if (fi.isDot() || fi.isDirectory()) {
				dirs.add(fi);
			} else {
				files.add(fi);
			}
		}

		retval[0] = dirs;
		retval[1] = files;

		return retval;
	}

	// Re-sorts items in place with the comparator for the sort code, using the same codes as the
	// cursors; the default is date taken descending. Directories come first, then files, and the
	// adapter is notified if one is given.
	public void setSort(BaseFileAdapter typeAdapter, List<FileItem> items, int sort) {
		Comparator comparator;
		switch (sort) {
		case 10:
			comparator = FileItemCompare.nameAsc;
			break;
		case 20:
			comparator = FileItemCompare.nameDesc;
			break;
		case 30:
			comparator = FileItemCompare.lastModifiedAsc;
			break;
		case 40:
			comparator = FileItemCompare.lastModifiedDesc;
			break;
		case 50:
			comparator = FileItemCompare.sizeAsc;
			break;
		case 60:
			comparator = FileItemCompare.sizeDesc;
			break;
		case 70:
			comparator = FileItemCompare.dateTakenAsc;
			break;
		case 80:
			comparator = FileItemCompare.dateTakenDesc;
			break;
		default:
			comparator = FileItemCompare.dateTakenDesc;
			break;
		}

		// Sorting the two groups separately keeps directories ahead of files whatever the
		// comparator.
		List<FileItem>[] group = getInstance().splitDirectory(items);

		if (group[0] != null)
			Collections.sort(group[0], comparator);
		if (group[1] != null)
			Collections.sort(group[1], comparator);

		if (items != null) {
			items.clear();

			// Dot entries are inserted at index 0, so they come before all other directories, in
			// reverse of their sorted order.
			for (FileItem fi : group[0]) {
				if (fi.isDot()) {
					items.add(0, fi);
				} else {
					items.add(fi);
				}
			}

			if (group[1] != null)
				items.addAll(group[1]);
		}
		if (typeAdapter != null)
			typeAdapter.notifyDataSetChanged();
	}

	// True when both times fall in the same year and day of year in the default time zone, such as
	// 09:00 and 23:59 on one date.
	public boolean isSameDay(long lastTakenDate, long date) {
		boolean isSame = false;

		Calendar calendar1 = Calendar.getInstance();
		Calendar calendar2 = Calendar.getInstance();
		calendar1.setTimeInMillis(lastTakenDate);
		calendar2.setTimeInMillis(date);

		isSame = (calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR))
				&& (calendar1.get(Calendar.DAY_OF_YEAR) == calendar2.get(Calendar.DAY_OF_YEAR));

		return isSame;
	}

	// Copies one byte at a time until end of stream, then flushes. Neither stream is closed; the
	// caller owns both.
	public void saveRemoteFile(InputStream is, OutputStream os) throws IOException {
		int tmp = -1;
		while ((tmp = is.read()) != -1) {
			os.write(tmp);
		}
		os.flush();
	}

	// Returns the URL unchanged.
	public String changeJpURL(String url) {
		return url;
	}

	// Three-way comparison of timestamps; isRecent true makes the larger value sort first. For
	// example, (5, 3, true) gives -1.
	public int functionSortDate(long lhs, long rhs, boolean isRecent) {
		int retval = 0;
		if (lhs > rhs) {
			retval = isRecent ? -1 : 1;
		} else if (lhs == rhs) {
			retval = 0;
		} else if (lhs < rhs) {
			retval = isRecent ? 1 : -1;
		}
		return retval;
	}

	// Three-way comparison of sizes; isBigger true makes the larger value sort first. For example,
	// (3, 5, true) gives 1.
	public int functionSortFileSize(long lhs, long rhs, boolean isBigger) {
		int retval = 0;
		if (lhs > rhs) {
			retval = isBigger ? -1 : 1;
		} else if (lhs == rhs) {
			retval = 0;
		} else if (lhs < rhs) {
			retval = isBigger ? 1 : -1;
		}
		return retval;
	}
}
