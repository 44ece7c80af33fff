/*
 * Provides the copy, move and delete actions for a list of checked files, along with MediaStore
 * cleanup and MIME-type lookups. initFileManager builds a popup and installs a listener that shows
 * it and binds its copy, move and delete rows to the given items. Copy and move open
 * FolderSettingDialog with this object as its listener; onComplate then checks for self-nesting
 * and free space and starts a FileManager task. Delete checks SD-card access, asks for
 * confirmation and runs DeleteTask, which calls deleteAll on the shared instance. On API levels
 * above 19, paths on the removable SD card go through DocumentFile and DocumentUtil rather than
 * java.io.File.
 */
package kr.co.zenrarex.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.provider.DocumentFile;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.MimeTypeMap;
import android.widget.PopupWindow;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kr.co.zenrarex.flyingfile.FlyingFileApplication;
import kr.co.zenrarex.flyingfile.R;
import kr.co.zenrarex.flyingfile.adapter.BaseFileAdapter;
import kr.co.zenrarex.flyingfile.callback.DeleteCallback;
import kr.co.zenrarex.flyingfile.common.dialog.DialogTwoButton;
import kr.co.zenrarex.flyingfile.common.dialog.FileManagerDialog;
import kr.co.zenrarex.flyingfile.common.dialog.FolderSettingDialog;
import kr.co.zenrarex.flyingfile.common.dialog.FolderSettingDialog.eFile;
import kr.co.zenrarex.flyingfile.common.dialog.SdCardGuidActivity;
import kr.co.zenrarex.flyingfile.common.dialog.listener.FileManagerDialogListener;
import kr.co.zenrarex.flyingfile.common.util.SDMemoryChecker;
import kr.co.zenrarex.flyingfile.domain.FFFile;
import kr.co.zenrarex.flyingfile.domain.FileItem;
import kr.co.zenrarex.flyingfile.util.dialog.DialogOneButtonUtil;
import kr.co.zenrarex.flyingfile.util.dialog.DialogTwoButtonUtil;
import kr.co.zenrarex.flyingfile.util.dialog.TwoButtonDialogOKCallback;
import kr.co.zenrarex.storage.Constants;

public class FileUtil implements FileManagerDialogListener {
	
	/**
	 * Shared instance created on the first getInstance call; DeleteTask's background work also
	 * goes through it, so the popup state and deleteAll live on one object.
	 */
	private static FileUtil mFileUtil = null;
	/**
	 * Only set by the setOnCheckedListener call inside initFileManager; the caller passes the
	 * whole item list, and only the checked entries matter to it.
	 */
	public FileManagerOKListener listener;
	public void setOnCheckedListener(FileManagerOKListener listener){
		this.listener = listener;
	}
	
	public interface FileManagerOKListener {
		void onClick(List<FileItem> item);
	}
	
	/**
	 * Every call after the first returns the same object.
	 */
	public static FileUtil getInstance(){
		if(mFileUtil == null){
			mFileUtil = new FileUtil();
		}
		
		return mFileUtil;
	}

	/**
	 * Returns true when the given string contains the UUID of any storage volume, read by
	 * reflection through StorageManager.getVolumeList and StorageVolume.getUuid; e.g. a saved tree
	 * URI containing a volume UUID of 1234-ABCD matches that volume. Null input, API below 21 or
	 * any reflection failure yields false, and volumes whose UUID is null are skipped.
	 */
	public static boolean checkExternalSameName(Context context, String strTemp){
		if(strTemp == null){
			return false;
		}
		if(Build.VERSION.SDK_INT < 21){
			return false;
		}
		else{
			try{
				StorageManager storage_manager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
				Class<?> storage_volume_clazz = Class.forName("android.os.storage.StorageVolume");
				Method getVolumeList = storage_manager.getClass().getMethod("getVolumeList");
				Method getUuid = storage_volume_clazz.getMethod("getUuid");
				Object result = getVolumeList.invoke(storage_manager);

				// The volume list is walked through java.lang.reflect.Array because its element
				// type is only known at runtime.
				final int length = Array.getLength(result);
				for (int i = 0; i < length; i++) {
					Object storage_volume_element = Array.get(result, i);
					String storage_uuid = (String) getUuid.invoke(storage_volume_element);
					if(storage_uuid != null && strTemp.contains(storage_uuid)){
						return true;
					}
				}
			}catch (Exception e){
				return false;
			}
		}
		return false;
	}
	
	/**
	 * Deletes the checked items and returns one status per input position, so index i of the
	 * result matches index i of item. Unchecked items get NONE, folders with a nonzero
	 * DocumentUtil delete size get NONEMPTY, and paths without write access get RESTRICTION.
	 * Deleted files of types 21 and 22 have their MediaStore image rows removed in batches. On
	 * LOLLIPOP and later, with a saved tree URI, RESTRICTION entries are retried through
	 * DocumentUtil.documentDelete and the callback receives a running count.
	 */
	public List<FileItem.DELETE> deleteAll(Context context, List<FileItem> item, DeleteCallback callback){
		
		List<FileItem.DELETE> resultList = new ArrayList<FileItem.DELETE>();
		StringBuilder sbWhere = new StringBuilder();
		int deleteCount = 0;
		for(int i = 0; i < item.size(); i++){
			FileItem temp = item.get(i);
			
			// check box 가 true 아닐때 다음: 
			if(!temp.isCheck()){
				resultList.add(FileItem.DELETE.NONE);
				continue;
			}
			
			// FAIL is a placeholder that keeps resultList aligned with item; each branch below
			// overwrites it through set(i, ...).
			resultList.add(FileItem.DELETE.FAIL);
			if(temp.isDirectory()){
				// A zero size is the only case in which the folder itself is removed; any other
				// size is reported as NONEMPTY without touching the folder.
				long size = DocumentUtil.getDeleteFolderSize(temp.getAbsoluteFile());
				//폴더를 삭제할 내용이 없거나 권한이 없는 폴더인지 확인
				if(size == 0){
					// 접근권한체크
					if(!PermissionUtil.getInstance().isAbleFileWritePath(temp.getAbsolutePath())){
						resultList.set(i, FileItem.DELETE.RESTRICTION);
					}
					else{
						// The return value of delete is not checked, so once write access is
						// confirmed the folder counts as SUCCESS.
						temp.delete();
						resultList.set(i, FileItem.DELETE.SUCCESS);
					}
				}
				else{
					resultList.set(i, FileItem.DELETE.NONEMPTY);
				}
			}
			else{
        // 접근권한체크
        if(!PermissionUtil.getInstance().isAbleFileWritePath(temp.getAbsolutePath())){
        	// RESTRICTION skips the media work; these entries are revisited by the SAF pass
        	// further down.
        	resultList.set(i, FileItem.DELETE.RESTRICTION);
        	continue;
        }
        
				if(temp.exists()){
					try{
						if(temp.delete()){
							resultList.set(i, FileItem.DELETE.SUCCESS);
							FileTypeUtil fileTypeUtil = new FileTypeUtil();
							// Only FileTypeUtil types 21 and 22 add a clause to the image-store
							// WHERE; every deleted file still gets the scanner broadcast below.
							int type = fileTypeUtil.getFilyType(temp);
							switch (type) {
							case 21:
							case 22:
								String path = temp.getAbsolutePath().replace("'", "''");
								
								// Each clause ends with " OR ", which is 4 characters.
								// contentDelete strips that tail, and the length() > 5 check below
								// means at least one clause is still pending. Single quotes are
								// doubled so a path like it's.jpg stays inside the SQL literal.
								sbWhere.append(MediaStore.Images.Media.DATA).append("='").append(path).append("' OR ");
								// deleteCount is the 1-based position of this item in the whole
								// list, not the number of clauses, so a flush happens when a
								// qualifying file sits at position 500, 1000 and so on; e.g. if
								// index 499 qualifies, 500 % 500 == 0 and the batch is sent.
								deleteCount = i + 1;
								if((deleteCount % 500) == 0){
									contentDelete(context, sbWhere);
									sbWhere = new StringBuilder();
								}
								
								break;
								
							default:
								break;
							}
							
							// Asks the media scanner to rescan the path that was just removed.
							context.sendBroadcast(
									new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, 
									Uri.parse("file://" + temp.getAbsolutePath())
						      ));
						}
						else{
							resultList.set(i, FileItem.DELETE.FAIL);
						}
					} catch (Exception e){
						resultList.set(i, FileItem.DELETE.FAIL);
					}
				}
				else{
					// A checked file that no longer exists counts as deleted.
					resultList.set(i, FileItem.DELETE.SUCCESS);
				}
			}
		}
		
		// Sends whatever clauses were gathered since the last 500-position flush.
		if(sbWhere.toString().length() > 5){
			contentDelete(context, sbWhere);
		}
		
		// 내장 + 외장인데 외장이 삭제안된 List가 있으면 SAF접근으로 삭제
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){

			// Without a saved tree URI there is no SAF route, so RESTRICTION entries stay as they
			// are and the callback is never called.
			String uri = SharedPreferenceUtil.getInstance().getMobileDefaultUri(context);
			if(uri == null){
				return resultList;
			}

			// Parent folders of the checked items, keyed by themselves so each folder is scanned
			// once; e.g. /sd/A/x.jpg and /sd/A/y.jpg both give /sd/A.
			HashMap<String, String> mapPath = new HashMap<>();
			for(int i = 0 ; i < item.size() ; i++){
				if(item.get(i).isCheck()){
					String path = item.get(i).getAbsolutePath();
					path = path.substring( 0, path.lastIndexOf("/") );
					mapPath.put(path, path);
				}
			}

			HashMap<String, Uri> hmUri = new HashMap<>();
			for(String path : mapPath.values()) {

				// Only folders under a removable volume root are scanned; the root is cut off so
				// getChildAllUri receives a path relative to the volume. The one hmUri map is
				// shared across all folders and then handed to documentDelete.
				String topPath = DocumentUtil.getExtSdCardFolder(context, path);
				if(topPath != null) {
					path = path.replace(topPath, "");
					DocumentUtil.getChildAllUri(context, path, hmUri);
				}
			}

			// end counts the checked items in order, so progress runs from 1 to n over them
			// whatever their status; a null result from documentDelete leaves RESTRICTION in
			// place.
			int end = 0;
			for(int i = 0 ; i < item.size(); i++ ) {
				FileItem temp = item.get(i);
				if(temp.isCheck() == true) {
					if (resultList.get(i) == FileItem.DELETE.RESTRICTION) {
						FileItem.DELETE result = DocumentUtil.documentDelete(context, temp, hmUri);
						if(result != null){
							resultList.set(i, result);
						}
					}

					end++;
					if(callback != null) {
						callback.onProgressDelete(end);
					}
				}
			}

		}

		return resultList;
	}
	
	/**
	 * Removes MediaStore image rows whose DATA matches the OR-joined clauses in sbWhere. It first
	 * queries those rows, then deletes them by _ID in batches; an empty builder does nothing.
	 */
	private void contentDelete(Context context, StringBuilder sbWhere){
		ContentResolver resolver = context.getContentResolver();
		StringBuilder sbFileWhere = new StringBuilder();
		if(sbWhere.length() > 0){
			// Drops the trailing " OR " left by the caller.
			String where = sbWhere.toString().substring(0, sbWhere.length() - 4);
			Cursor cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, where, null, null);
			if(cursor != null && cursor.moveToFirst()){
				// i starts at 1 and grows after each append, so the first delete goes out after
				// 499 IDs and later ones every 500; e.g. after the 499th row i becomes 500.
				int i = 1;
				do{
					int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
					
					sbFileWhere.append(MediaStore.Images.Media._ID);
					sbFileWhere.append("=");
					sbFileWhere.append(id);
					sbFileWhere.append(" OR ");
					
					i++;
					
					if(i % 500 == 0){
						where = sbFileWhere.toString().substring(0, sbFileWhere.length() - 4);
						resolver.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, where, null);
						sbFileWhere = new StringBuilder(); 
					}
				} while(cursor.moveToNext());
				
				// Deletes the IDs left over after the last full batch.
				if(sbFileWhere.toString().length() > 5){
					where = sbFileWhere.toString().substring(0, sbFileWhere.length() - 4);
					resolver.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, where, null);
				}
			}
			
			cursor.close();
		}
	}
	
	/**
	 * The one popup owned by the shared instance; initFileManager replaces it, and closePopup and
	 * the row listeners dismiss it.
	 */
	private PopupWindow mPopupWindow;
	/**
	 * Sets animation style -1, the platform default, before dismissing; any exception while
	 * closing is swallowed.
	 */
	public void closePopup(){
		try{
			if(mPopupWindow != null){
				mPopupWindow.setAnimationStyle(-1);
				if(mPopupWindow.isShowing()){
					mPopupWindow.dismiss();
				}
			}
		}catch(Exception e){
			
		}
	}

	/**
	 * Closes any earlier popup, inflates popup_filemanager into a new one and installs a
	 * FileManagerOKListener; the popup is returned unshown and appears only when that listener's
	 * onClick runs. activity is needed for startActivityForResult and FolderSettingDialog, context
	 * for resources and dialogs.
	 */
	public PopupWindow initFileManager (final Activity activity, final Context context, final BaseFileAdapter adapter, final LayoutInflater inflate, final View clickview, final FileManagerListener fileManagerListener) {
		try{
			closePopup();
		}catch(Exception e){
			
		}
    final View popupView = inflate.inflate(R.layout.popup_filemanager, null);
    mPopupWindow = new PopupWindow(
    		popupView, 
        LayoutParams.WRAP_CONTENT, 
        LayoutParams.WRAP_CONTENT
    );
    
    setOnCheckedListener(new FileManagerOKListener() {
			
			@Override
			public void onClick(final List<FileItem> items) {
				// One checked item is enough; with none, the no-selection dialog appears and the
				// popup is left as it was.
				boolean isCheck = false;
				for(FileItem item : items){
					if(item.isCheck()) {
						isCheck = true;
					}
				}
				
				if(!isCheck){
					DialogOneButtonUtil.getInstance().showNoSelectFiles(context, null, null);
					return;
				}
				
				mPopupWindow.setAnimationStyle(-1);
		    // Acts as a toggle: a call while the popup is shown hides it, but either way the row
		    // listeners below are rebound to the new item list.
		    if(mPopupWindow.isShowing()) {
		    	mPopupWindow.dismiss();
		 		} else { 
		 			// The offsets are dp converted to pixels; e.g. at density 3.0 the popup sits
		 			// 15 px from the right and 156 px above the bottom.
		 			int x = (int) (5 * context.getResources().getDisplayMetrics().density);
		 			int y = (int) (52 * context.getResources().getDisplayMetrics().density);
		 			mPopupWindow.showAtLocation(clickview, Gravity.BOTTOM | Gravity.RIGHT, x, y);
		 		}
				
				//복사
				(popupView.findViewById(R.id.tv_filemanager_copy)).setOnClickListener(new View.OnClickListener() {
		      public void onClick(View v) {
		        mPopupWindow.dismiss();
		        // FileUtil.this is passed as the dialog's listener; onComplate in this class is
		        // where a COPY target is checked and the task started.
		        FolderSettingDialog dialog = new FolderSettingDialog(
		        		activity, 
		        		context, 
		        		context.getString(R.string.filemanager_title_copy), 
		        		getDialogDefaultPath(context, items), 
		        		items, 
		        		adapter, 
		        		FileUtil.this, 
		        		FolderSettingDialog.eFile.COPY, 
		        		fileManagerListener);
		        dialog.show();
		      }
		    });
				
				//이동
		    (popupView.findViewById(R.id.tv_filemanager_move)).setOnClickListener(new View.OnClickListener() {
		      public void onClick(View v) {
		        mPopupWindow.dismiss();
		        
		        // Same as copy apart from the title and the MOVE mode.
		        FolderSettingDialog dialog = new FolderSettingDialog(
		        		activity, 
		        		context, 
		        		context.getString(R.string.filemanager_title_move), 
		        		getDialogDefaultPath(context, items), 
		        		items, 
		        		adapter, 
		        		FileUtil.this, 
		        		FolderSettingDialog.eFile.MOVE,
		        		fileManagerListener);
		        dialog.show();
		      }
		    });
		    
		  //삭제
		    (popupView.findViewById(R.id.tv_filemanager_del)).setOnClickListener(new View.OnClickListener() {
		      public void onClick(View v) {
		        mPopupWindow.dismiss();
		        
		        // path is the saved SAF tree URI, if any; exSdcard is the removable storage path
		        // reported by SDMemoryChecker.
		        String path = SharedPreferenceUtil.getInstance().getMobileDefaultUri(context);
		        String exSdcard = SDMemoryChecker.getExternalStorages(context);
		        boolean checkDelete = false;
		        // The loop stops at the first checked item on the SD card. On API 19 checkDelete
		        // is true only when that path is not writable; on other levels it is always true.
		        if(exSdcard != null) {
			        for(FileItem fitem : items){
								if(fitem.isCheck() && fitem.getAbsolutePath().contains(exSdcard) ) {
									if (Build.VERSION.SDK_INT == 19) {
										if (PermissionUtil.getInstance().isAbleFileWritePath(fitem.getAbsolutePath()) == true) {
											checkDelete = false;
										} else {
											checkDelete = true;
										}
										break;
									} else {
										checkDelete = true;
										break;
									}
								}
							}
		        }

		        // Asks for SD access instead of deleting when an SD item is selected on API above
		        // 19 and no saved URI names a volume UUID. On API 24 and later it launches the
		        // access intent of the volume at index 1 and stores the time in
		        // Constants.external_activeTime; below 24 it opens SdCardGuidActivity with the SD
		        // path and the DEL ordinal.
		        if(Build.VERSION.SDK_INT > 19 && exSdcard != null && checkDelete == true && (path == null || !checkExternalSameName(context, path)) ){ // Sdcard가 있고, 권한이 없는 상태
		        	if(Build.VERSION.SDK_INT >= 24){
		        		StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
		        		Intent intent = ((StorageVolume)sm.getStorageVolumes().get(1)).createAccessIntent(null);
										activity.startActivityForResult(intent, 78);
										Constants.external_activeTime = System.currentTimeMillis();
									} else {
		        		Intent intentSdCard = new Intent(context, SdCardGuidActivity.class);
										intentSdCard.putExtra("path", exSdcard);

										//삭제 모드 전달
										intentSdCard.putExtra("mode", FolderSettingDialog.eFile.DEL.ordinal());

		        		context.startActivity(intentSdCard);
		        	}
		        } else if(checkDelete && Build.VERSION.SDK_INT == 19){
		        	DialogOneButtonUtil.getInstance().showFileWriteAccessRestrict(context, R.string.File_Delete, null, null);
		        } else{
		          // In every other case the user confirms, and DeleteTask then deletes all checked
		          // items of adapter.getAll() in the background.
		          TwoButtonDialogOKCallback callback = new TwoButtonDialogOKCallback() {
								
								@Override
								public void onOK(DialogTwoButton mDialog) {
									new DeleteTask(context, adapter, fileManagerListener).execute();
								}
							};

							DialogTwoButtonUtil.getInstance().showFileDelete(context, callback, null, null);
		        }
		      }
		    });

		  }
		});

		return mPopupWindow;
	}

	/**
	 * Runs deleteAll off the UI thread behind a progress dialog, then shows at most one problem
	 * dialog and reports DEL to the listener. Its private constructor means it is only created
	 * from within FileUtil.
	 */
	public class DeleteTask extends AsyncTask<Void, String, List<FileItem.DELETE>>{

		private Context context = null;
		private ProgressDialog pDlg = null;
		private BaseFileAdapter adapter = null;
		private FileManagerListener fileManager = null;

		private DeleteTask(Context context, BaseFileAdapter adapter, FileManagerListener fileManagerListener){
			this.context = context;
			this.adapter = adapter;
			this.fileManager = fileManagerListener;
		}

		@Override
		protected void onPreExecute() {
			if(pDlg != null && pDlg.isShowing()){
				pDlg.dismiss();
				pDlg = null;
			}
			pDlg = ProgressDialog.show(context, null, context.getString(R.string.WD_Delete_Progress_Message));

			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(List<FileItem.DELETE> result){
			if(pDlg != null && pDlg.isShowing()){
				pDlg.dismiss();
				pDlg = null;
			}
			
			// Scans from the end, and the first RESTRICTION on API 19 or NONEMPTY found wins, so
			// only one dialog appears; e.g. [NONEMPTY, SUCCESS, RESTRICTION] on API 21 shows the
			// non-empty folder dialog.
			if(result != null && result.size() > 0){
				boolean isLast = false;
				for(int i = (result.size() - 1); i >= 0; i--){
					if(!isLast){
						if(result.get(i) == FileItem.DELETE.RESTRICTION && android.os.Build.VERSION.SDK_INT == 19){
							DialogOneButtonUtil.getInstance().showFileWriteAccessRestrict(context, R.string.File_Delete, null, null);

							isLast = true;
						} else if(result.get(i) == FileItem.DELETE.NONEMPTY){
							isLast = true;
							DialogOneButtonUtil.getInstance().showFileDeleteNotEmptyFolder(context, null, null);
						}
					}
				}
				// The adapter is refreshed and its checks cleared only when a non-empty result
				// list came back; the listener is told in every case.
				this.adapter.notifyDataSetChanged();
				adapter.clearCheck();
			}
			this.fileManager.onComplate(eFile.DEL);

			super.onPostExecute(result);
		}

		@Override
		protected List<FileItem.DELETE> doInBackground(Void... params) {
			// Passes the full adapter list, checked and unchecked, because deleteAll keys its
			// statuses by position; no progress callback is given.
			return FileUtil.getInstance().deleteAll(context, adapter.getAll(), null);
		}
	}
	
	public interface FileManagerListener{
		public void onComplate(eFile eFile);
	}
	
	/**
	 * Finds the MediaStore row whose DATA equals path in the audio, image or video table chosen by
	 * MIME type, and returns that table URI with the row _ID appended. Any exception, including a
	 * null table from getContentUri, ends in null.
	 */
	public static Uri getContentUriFromFilePath(final Context context, final String path) {
		final String COLUMN_ID = MediaStore.Images.Media._ID;
		final String SELECTION = MediaStore.Images.Media.DATA + "= ?";
		final String[] SELECTION_ARGUMENTS = { path };

		try {
			final Uri contentUri = getContentUri(path);
			final Cursor cursor = context.getContentResolver().query(contentUri, null, SELECTION, SELECTION_ARGUMENTS, null);

			try {
				if (cursor != null && cursor.moveToFirst()) {
					final int id = cursor.getInt(cursor.getColumnIndex(COLUMN_ID));
					return Uri.withAppendedPath(contentUri, String.valueOf(id));
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		} catch (final Exception e) {
		}

		return null;
	}
	
	/**
	 * Picks the table from the MIME part before the slash; e.g. song.MP3 gives audio/mpeg and the
	 * audio URI. Folders and other types return null.
	 */
	public static Uri getContentUri(String sfile){
		File file = new File(sfile);
		String type = getTypeForFile(file);
		String[] typeSplite = type.split("/");
		
		if("audio".equals(typeSplite[0])){
			return MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		}
		else if("image".equals(typeSplite[0])){
			return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		}
		else if("video".equals(typeSplite[0])){
			return MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
		}
		
		return null;
	}
	
	/**
	 * Folders get the DocumentsContract directory type; files are typed only by their name's
	 * extension.
	 */
	public static String getTypeForFile(File file) {
		if (file.isDirectory()) {
			return DocumentsContract.Document.MIME_TYPE_DIR;
		} else {
			return getTypeForName(file.getName());
		}
	}
	
	/**
	 * Same rule as the File overload, applied to a DocumentFile.
	 */
	private static String getTypeForFile(DocumentFile file) {
		if (file.isDirectory()) {
			return DocumentsContract.Document.MIME_TYPE_DIR;
		} else {
			return getTypeForName(file.getName());
		}
	}

	/**
	 * Uses the text after the last dot, lowercased; a name with no dot, or an extension
	 * MimeTypeMap does not know, gives application/octet-stream. A leading dot counts, so .nomedia
	 * is looked up as nomedia.
	 */
	public static String getTypeForName(String name) {
		final int lastDot = name.lastIndexOf('.');
		if (lastDot >= 0) {
			final String extension = name.substring(lastDot + 1).toLowerCase();
			final String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
			if (mime != null) {
				return mime;
			}
		}

		return "application/octet-stream";
	}
	
	/**
	 * Returns the parent folder of the first checked item while every later checked path contains
	 * it; otherwise it returns the application's received-storage folder. Null when nothing is
	 * checked; e.g. /a/b/x and /a/b/y give /a/b, and adding /c/z switches to received storage.
	 */
	public String getDialogDefaultPath(final Context context, final List<FileItem> items) {
  	String strTemp = null;
		for (final FileItem item : items) {
			if(item.isCheck() && strTemp == null){
				strTemp = item.getParentFile().getAbsolutePath();
			}
			else if (item.isCheck() && !item.getAbsolutePath().contains(strTemp)) {
				strTemp = ((FlyingFileApplication) context.getApplicationContext()).getReceivedStorage(context);
				return strTemp;
			}
		}

		return strTemp;
	}
	
	public PopupWindow getPopupWindow(){
		return mPopupWindow;
	}

	/**
	 * 체크된 파일 목록을 반환
	 */
	private List<FileItem> getCheckList(List<FileItem> items){
		List<FileItem> temp = new ArrayList<FileItem>();
		for(FileItem item : items){
			if(item.isCheck()){
				temp.add(item);
			}
		}
		return temp;
	}
	
	/**
	 * 체크된 파일의 표시(총 파일수, 총 용량)를 반환
	 */
	private long[] getFileCnt(List<FileItem> items){
		long[] temp = {0, 0};
		
		for(FileItem item : items){
			if (item.isCheck()) {
				if(item.isDirectory()) {
					long []temp2 = getFileCnt2(item.listFiles());
					temp[0] += temp2[0];
					temp[1] += temp2[1]; 
				}
				else {
					temp[0] += 1;
					temp[1] += item.length();
				}
			}
		}
		
		return temp;
	}
	
	/**
	 * Recursive sum of file count and byte length; a null array, as listFiles returns for an
	 * unreadable folder, contributes {0, 0}.
	 */
	public long[] getFileCnt2(File [] files) {
		long [] temp = {0, 0};
		if (files == null) {
			return temp;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				long []temp2 = getFileCnt2(file.listFiles());
				temp[0] += temp2[0];
				temp[1] += temp2[1]; 
			}
			else {
				temp[0] += 1;
				temp[1] += file.length();
			}
		}
		return temp;
	}

	@Override
	public void onComplate(Context context, BaseFileAdapter adapter, FileManagerListener fileManagerListener, List<FileItem> items, eFile mode,
			String targetPath) {
		// Refuses to copy or move a folder into itself or below it (a sibling sharing its name's
		// start is another folder). Other modes do nothing.
		if(eFile.COPY == mode || eFile.MOVE == mode){
			for(FileItem item : items){
				if(item.isCheck() && item.isDirectory() && (targetPath + "/").startsWith(item.getAbsolutePath() + "/")){
					DialogOneButtonUtil.getInstance().showFileManagerError(context);
					return;
				}
			}
			
			// The total size of all checked files is compared with internal free space when the
			// target lies under primary external storage, or with SD free space when it contains
			// the SD path; e.g. 3 GB selected against 2 GB free shows the warning, and nothing is
			// copied.
			long []tempFileListSize = getFileCnt(items);
			String exSdcard = SDMemoryChecker.getExternalStorages(context);
			
			long targetFreeMemory = SDMemoryChecker.getInstance().getInternalFreeMemory(context);
			long targetExFreeMemory = SDMemoryChecker.getInstance().getExternalFreeMemory(context);
			
			//저장할 공간이 부족한 경우
			if(targetPath.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath()) && targetFreeMemory < tempFileListSize[1]) {
				DialogOneButtonUtil.getInstance().showWarringStorage(context);
			}
			else if(exSdcard != null && targetPath.contains(exSdcard) && (targetExFreeMemory < tempFileListSize[1])) {
				DialogOneButtonUtil.getInstance().showWarringStorage(context);
			}
			else {
				// Only the checked items are handed over; the file count is narrowed to int for
				// the progress dialog.
				FileManager fm = new FileManager(context, fileManagerListener, getCheckList(items), targetPath, mode, (int) tempFileListSize[0], tempFileListSize[1]);
				fm.execute();
			}
		}	
	}

	@Override
	public void onClose() {
		
	}
	
	/**
	 * A null file gives null.
	 */
	public static String getMimeTypeFromExtension(File file) {
		if(file == null){
			return null;
		}
		return getMimeTypeFromExtension(file.getName());
	}

	public static String getMimeTypeFromExtension(String url) {
		String type = null;

		if(url.lastIndexOf(".") > 0){
			MimeTypeMap mime = MimeTypeMap.getSingleton();
			String extension = url.substring(url.lastIndexOf(".") + 1, url.length()).toLowerCase();
			type = mime.getMimeTypeFromExtension(extension);

			if (type == null) {
				if (extension.equalsIgnoreCase("3gp")  || 
						extension.equalsIgnoreCase("mp4")  ||
						extension.equalsIgnoreCase("mp4v") ||
						extension.equalsIgnoreCase("mpg4") ||
						extension.equalsIgnoreCase("ogv")  ||
						extension.equalsIgnoreCase("mpg")  ||
						extension.equalsIgnoreCase("mpeg") || 
						extension.equalsIgnoreCase("h264") ||
						extension.equalsIgnoreCase("flv")  ||
						extension.equalsIgnoreCase("m4v")  ||
						extension.equalsIgnoreCase("mkv")  ||
						extension.equalsIgnoreCase("mks")  ||
						extension.equalsIgnoreCase("asf")  ||
						extension.equalsIgnoreCase("avi")  ||
						extension.equalsIgnoreCase("smv")) {
					type = "video/*";
				} else if (extension.equalsIgnoreCase("bmp")  ||
						extension.equalsIgnoreCase("rgb")  ||
						extension.equalsIgnoreCase("pbm")  ||
						extension.equalsIgnoreCase("ico")  ||
						extension.equalsIgnoreCase("xif")  ||
						extension.equalsIgnoreCase("psd")  ||
						extension.equalsIgnoreCase("tiff") ||
						extension.equalsIgnoreCase("tif")  ||
						extension.equalsIgnoreCase("svg")  ||
						extension.equalsIgnoreCase("svgz") ||
						extension.equalsIgnoreCase("png")  ||
						extension.equalsIgnoreCase("jpeg") ||
						extension.equalsIgnoreCase("jpg")  ||
						extension.equalsIgnoreCase("jpe")
						) {
					type = "image/*";
				} else if (extension.equalsIgnoreCase("mid")  ||
						extension.equalsIgnoreCase("midi") ||
						extension.equalsIgnoreCase("kar")  ||
						extension.equalsIgnoreCase("rmi")  ||
						extension.equalsIgnoreCase("m4a")  ||
						extension.equalsIgnoreCase("mp4a") ||
						extension.equalsIgnoreCase("mpga") ||
						extension.equalsIgnoreCase("mp2")  ||
						extension.equalsIgnoreCase("mp2a") ||
						extension.equalsIgnoreCase("mp3")  ||
						extension.equalsIgnoreCase("m3a")  ||
						extension.equalsIgnoreCase("m2a")  ||
						extension.equalsIgnoreCase("aac")  ||
						extension.equalsIgnoreCase("oga")  ||
						extension.equalsIgnoreCase("ogg")  ||
						extension.equalsIgnoreCase("spx")  ||
						extension.equalsIgnoreCase("flac") ||
						extension.equalsIgnoreCase("mka")  ||
						extension.equalsIgnoreCase("m3u")  ||
						extension.equalsIgnoreCase("wax")  ||
						extension.equalsIgnoreCase("wma")  ||
						extension.equalsIgnoreCase("ram")) {
					type = "audio/*";
				}
			}
		}
    
    return type;
	}
	
	/**
	 * Fills an FFFile's name and size from the DISPLAY_NAME and SIZE columns of its content URI,
	 * unless it already has a size above 0 and a non-empty name. NFD names are recomposed to NFC
	 * so decomposed and composed letters compare equal. An empty name keeps the old one, while the
	 * size is always overwritten.
	 */
	public void getFileInfo(Context context, FFFile file){
		if(file == null){
			return;
		}
		
		if(file.getSize() > 0 && !TextUtils.isEmpty(file.getName())){
			return;
		}
		
		Cursor cursor = context.getContentResolver().query(file.getUri(), null, null, null, null);
		if (cursor != null) {
			int indexName = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
			int indexSize = cursor.getColumnIndex(MediaStore.MediaColumns.SIZE);
			
			cursor.moveToFirst();
			
			String name = cursor.getString(indexName);
			if(Normalizer.isNormalized(name, Normalizer.Form.NFD)){
				name = Normalizer.normalize(name, Normalizer.Form.NFC);
			}
			
			long size = cursor.getLong(indexSize);
			
			if(!TextUtils.isEmpty(name)){
				file.setName(name);
			}
			
			file.setSize(size);
			cursor.close();
		}
	}
		
	/**
	 * Copies or moves the given items into targetPath on a worker thread, showing per-file
	 * progress in a FileManagerDialog whose cancel button sets isBreak. The totals come from the
	 * caller so the dialog can show them up front.
	 */
	public class FileManager extends AsyncTask<Void, String, Void>{
		private int curCnt = 0;
		private int totalCnt = 0;
		private List<FileItem> item = null;
		private List<FileItem> temp = null;
		private String targetPath = null;
		private FileManagerDialog pDlg = null;
		private Context context = null;
		private FileManagerListener fileManager = null;
		private FolderSettingDialog.eFile mode;
		private long totalSize = 0;
		private long curSize = 0;
		/**
		 * volatile because the cancel click writes it on the UI thread while fileProcess reads it
		 * on the worker thread.
		 */
		private volatile boolean isBreak = false;
		/**
		 * DocumentFile for the top-level target folder on the SD card; null when the target is
		 * elsewhere.
		 */
		private DocumentFile pickedDir;
		FileManager(final Context context, final FileManagerListener fileManagerListener, List<FileItem> item, String targetPath, eFile mode, int totalCnt, long totalSize) {
			this.item = item;
			this.targetPath = targetPath;
			this.mode = mode;
			this.context = context;
			this.fileManager = fileManagerListener;
			this.totalCnt = totalCnt;
			this.totalSize = totalSize;
			temp = new ArrayList<FileItem>();
			curCnt = 0;
		}

		@Override
		protected Void doInBackground(Void... params) {
			String exSdcard = SDMemoryChecker.getExternalStorages(context);
			
			// Resolved once for the target folder. Files written directly into that folder on the
			// SD card are created in this DocumentFile.
			if(exSdcard != null && targetPath.contains(exSdcard) && Build.VERSION.SDK_INT > 19){
				pickedDir = DocumentUtil.getDocumentFile(context, targetPath);
			}
			fileProcess(item, targetPath, mode);
			return null;
		}
		
		@Override
		protected void onProgressUpdate(String... values) {
			// values[0] is the current file name; curSize and curCnt are read from the fields the
			// worker keeps updating.
			pDlg.changePro(values[0], curSize, curCnt);
			super.onProgressUpdate(values);
			
		}
	
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if(pDlg != null && pDlg.isShowing()){
				pDlg.dismiss();
				pDlg = null;
			}
			
			pDlg = new FileManagerDialog(context, 
					(mode == FolderSettingDialog.eFile.COPY  
					? context.getString(R.string.filemanager_copy) 
					: context.getString(R.string.filemanager_move))
					, totalCnt, totalSize);
			pDlg.show();
			pDlg.setOnCancelListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					isBreak = true;
				}
			});
		}
		
		@Override
		protected void onPostExecute(Void result) {
			if(pDlg != null && pDlg.isShowing()){
				pDlg.dismiss();
				pDlg = null;
			}

			// onComplate runs 500 ms after the dialog is dismissed, on the thread that ran
			// onPostExecute.
			Handler h = new Handler();
			h.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					fileManager.onComplate(mode);
				}
			}, 500);
		
			
			super.onPostExecute(result);
		}

		/**
		 * Recursively handles one list of items. An item already inside targetPath is only
		 * counted. Folders are created at the target and their children processed with the new
		 * folder as target; MOVE then deletes the source folder. Files are streamed through a 256
		 * KB buffer to the path getRenameFileSavePath returns for the target.
		 */
		private void fileProcess(List<FileItem> item, String targetPath, FolderSettingDialog.eFile mode){
			for (FileItem sfile : item) {
				if(isBreak){
					break;
				}
				File tfile = new File(targetPath + File.separator + sfile.getName());
				// Source already in the target folder, so tfile is the same file; it is counted as
				// done and its length added to curSize.
				if (sfile.getParentFile().getAbsolutePath().equals(targetPath)) {
					curCnt++;
					curSize += tfile.length();
					continue;
				} 
				else {
					if (sfile.isDirectory()) {
						String exSdcard = SDMemoryChecker.getExternalStorages(context);
						// On API above 19, SD-card folders are created through DocumentUtil;
						// everywhere else plain mkdirs is used.
						if (exSdcard != null && tfile.getAbsolutePath().contains(exSdcard) && Build.VERSION.SDK_INT > 19) {
							DocumentUtil.mkdirs(context, tfile);
						} else {
							tfile.mkdirs();
						}

						List<FileItem> temp = new ArrayList<FileItem>();
						File[] children = sfile.listFiles();
						for (File child : children != null ? children : new File[0]) {
							temp.add(new FileItem(child.getAbsolutePath()));
						}
						// For COPY, an empty source folder ends after its target folder is
						// created.
						if (temp.size() > 0 || eFile.MOVE == mode) {
							fileProcess(temp, tfile.getAbsolutePath(), mode);
							// For MOVE, the source folder is deleted after its children were
							// processed (an empty folder right away).
							if (eFile.MOVE == mode) {
								if (exSdcard != null && sfile.getAbsolutePath().contains(exSdcard) && Build.VERSION.SDK_INT > 19) {
									DocumentUtil.documentOneDelete(context, sfile);
								} else {
									sfile.delete();
								}
							}
						}
					} else {

						File file = new File(kr.co.zenrarex.util.FileManager.getRenameFileSavePath(tfile.getAbsolutePath()));
						// rCurSize holds the bytes not yet counted, so on an exception curSize
						// gets the remainder and still advances by the whole file; e.g. a 10 MB
						// file failing after 4 MB adds the other 6 MB.
						long rCurSize = sfile.length();
						publishProgress(file.getName());

						// curCnt is captured here and set to rCurCnt + 1 in finally, so each file
						// adds exactly one whether it succeeds, fails or is cancelled.
						int rCurCnt = curCnt;

						FileInputStream input = null;
						OutputStream output = null;
						boolean isErr = false;

						try {
							input = new FileInputStream(sfile);
							String exSdcard = SDMemoryChecker.getExternalStorages(context);
							if (exSdcard != null && file.getAbsolutePath().contains(exSdcard) && Build.VERSION.SDK_INT > 19) {
								DocumentFile newFile = (targetPath.equals(this.targetPath) ? pickedDir : DocumentUtil.getDocumentFile(context, targetPath)).createFile("*/*", file.getName());
								output = context.getContentResolver().openOutputStream(newFile.getUri());
							} else {
								output = new FileOutputStream(file);
							}
							byte[] buffer = new byte[256 * 1024];
							int read = 0;
							while ((read = input.read(buffer)) != -1) {
								output.write(buffer, 0, read);
								// Cancel is checked after each write, so the chunk just written is
								// never added to curSize; the partial target is deleted further
								// down.
								if (isBreak) {
									isErr = true;
									break;
								}
								curSize += read;
								rCurSize -= read;
								publishProgress(file.getName());
							}
						} catch (Exception e) {
							e.printStackTrace();
							curSize += rCurSize;
							isErr = true;
						} finally {
							try {
								if (input != null) {
									input.close();
								}

								if (output != null) {
									output.close();
								}
							} catch (IOException e) {
								e.printStackTrace();
							}
							temp.clear();
							sfile.setCheck(true);
							temp.add(sfile);

							// The source is removed only for MOVE with no error, so a failed or
							// cancelled move keeps the original.
							if ((mode == eFile.MOVE) && !isErr) {
								String exSdcard2 = SDMemoryChecker.getExternalStorages(context);
								if (sfile.exists()) {
									if (exSdcard2 != null && sfile.getAbsolutePath().contains(exSdcard2) && Build.VERSION.SDK_INT > 19) {
										DocumentUtil.documentOneDelete(context, sfile);
									} else {
										sfile.delete();
										context.sendBroadcast(
												new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
														Uri.parse("file://" + sfile.getAbsolutePath())
												));
									}
								}
							}

							// 실패하거나 취소된 경우 대상 파일 삭제
							if (isErr) {
								String exSdcard2 = SDMemoryChecker.getExternalStorages(context);
								if (exSdcard2 != null && file.getAbsolutePath().contains(exSdcard2) && Build.VERSION.SDK_INT > 19) {
									if (file.exists()) {
										DocumentUtil.documentOneDelete(context, file);
									}
								} else {
									if (file.exists()) {
										file.delete();

									}
								}
							}

							// The target path is rescanned in every case, including after a
							// partial copy was deleted.
							context.sendBroadcast(
									new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
											Uri.parse("file://" + file.getAbsolutePath())
									));

							curCnt = rCurCnt + 1;
						}
					}
				}
			}
		}
	}
	
}
