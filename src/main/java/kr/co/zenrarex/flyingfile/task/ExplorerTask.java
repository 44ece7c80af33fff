package kr.co.zenrarex.flyingfile.task;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import kr.co.zenrarex.flyingfile.adapter.BaseFileAdapter;
import kr.co.zenrarex.flyingfile.adapter.callback.FilelistSetCallback;
import kr.co.zenrarex.flyingfile.domain.FileItem;
import kr.co.zenrarex.flyingfile.util.Common;
import kr.co.zenrarex.flyingfile.util.FileFilterUtil;

/**
 * Loads one local file list into a BaseFileAdapter off the main thread.
 *
 * With a path it lists that folder (category 0, the explorer): folders and non-empty files,
 * each folder with its number of entries, plus a ".." entry leading to the parent when isNavi is
 * true and the folder is not a top-level one. Without a path it asks the media store for the
 * category: 1 pictures, 2 music, 3 videos, 4 documents, 5 installed apps.
 *
 * The adapter's FilelistSetCallback hears onStartLoadFilelist before and
 * onFinishLoadFilelist(path, number of entries) after; in between the adapter's list is replaced
 * and sorted with the given sort code (see Common.setSort; apps keep their own grouping).
 */
public class ExplorerTask extends AsyncTask<Void, Void, List<FileItem>> {

	public static final int CATEGORY_EXPLORER = 0;
	public static final int CATEGORY_PICTURE = 1;
	public static final int CATEGORY_MUSIC = 2;
	public static final int CATEGORY_MOVIE = 3;
	public static final int CATEGORY_DOCUMENT = 4;
	public static final int CATEGORY_APK = 5;

	private final Context context;
	private final BaseFileAdapter adapter;
	private final String strPath;
	private final int nCategory;
	private final int nSort;
	private final boolean isNavi;

	/**
	 * @param strPath   folder to list, or null for a category
	 * @param nCategory category index (0 to 5), used when strPath is null
	 * @param nSort     sort code 10..80
	 * @param isNavi    true adds the ".." entry to a folder listing
	 */
	public ExplorerTask(Context context, BaseFileAdapter adapter, String strPath, int nCategory, int nSort, boolean isNavi) {
		this.context = context;
		this.adapter = adapter;
		this.strPath = strPath;
		this.nCategory = nCategory;
		this.nSort = nSort;
		this.isNavi = isNavi;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		FilelistSetCallback callback = adapter != null ? adapter.getFilelistSetCallback() : null;
		if (callback != null) {
			try {
				callback.onStartLoadFilelist();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected List<FileItem> doInBackground(Void... params) {
		List<FileItem> list = null;
		try {
			if (strPath != null) {
				list = listFolder(strPath);
			} else {
				Common common = Common.getInstance();
				switch (nCategory) {
					case CATEGORY_PICTURE:
						list = common.functionSearchPictureFileItemList(context, true, nSort);
						if (list == null) {
							list = common.functionSearchPictureFileItemList(context, false, nSort);
						}
						break;
					case CATEGORY_MUSIC:
						list = common.functionSearchAudioFileItemList(context, true, nSort);
						if (list == null) {
							list = common.functionSearchAudioFileItemList(context, false, nSort);
						}
						break;
					case CATEGORY_MOVIE:
						list = common.functionSearchVideoFileItemList(context, true, nSort);
						if (list == null) {
							list = common.functionSearchVideoFileItemList(context, false, nSort);
						}
						break;
					case CATEGORY_DOCUMENT:
						list = common.functionDucument(context, nSort);
						break;
					case CATEGORY_APK:
						list = common.functionSearchAPP(context);
						break;
					default:
						list = null;
						break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list == null ? new ArrayList<FileItem>() : list;
	}

	private List<FileItem> listFolder(String path) {
		List<FileItem> list = Common.getInstance().functionSearchFileItemList(context, path, FileFilterUtil.getInstance().getBaseFileFilter());
		if (list == null) {
			list = new ArrayList<FileItem>();
		}
		for (FileItem item : list) {
			if (item.isDirectory()) {
				String[] children = item.list();
				item.setnFileCntInFolder(children == null ? 0 : children.length);
			}
		}
		File folder = new File(path);
		if (isNavi && folder.getParent() != null && !"/".equals(path) && !Common.getInstance().isRootDirectory(path)) {
			FileItem dot = new FileItem(folder.getParent());
			dot.setDot(true);
			dot.setDirectory(true);
			list.add(0, dot);
		}
		return list;
	}

	@Override
	protected void onPostExecute(List<FileItem> result) {
		super.onPostExecute(result);
		if (adapter == null) {
			return;
		}
		if (strPath != null) {
			adapter.setParentFile(new File(strPath));
		}

		adapter.clear();
		adapter.addAll(result);

		if (nCategory != CATEGORY_APK || strPath != null) {
			// Date-taken orders show the date taken; the others the modification date.
			adapter.setSort(nSort != 70 && nSort != 80);
			Common.getInstance().setSort(adapter, adapter.getAll(), nSort);
		}
		adapter.notifyDataSetChanged();

		int count = 0;
		for (FileItem item : adapter.getAll()) {
			if (!item.isDot()) {
				count++;
			}
		}

		FilelistSetCallback callback = adapter.getFilelistSetCallback();
		if (callback != null) {
			callback.onFinishLoadFilelist(strPath, count);
		}
	}
}
