/*
 * Finds thumbnails for media files through the Android MediaStore, matching a file's absolute path
 * against the DATA column of the image, video and audio tables. Single-file lookups first turn a
 * path into a row id (for audio, the album id). They then fetch a micro bitmap, build a thumbnail
 * URI, or read a stored thumbnail path from the thumbnails or albums table. The list builders
 * first load a whole thumbnail table into a map keyed by media id, then walk a media cursor and
 * attach each row's thumbnail path to a FileItem. For videos whose thumbnail is missing they
 * render a JPEG into a ".thumbnail" folder on external storage and register it, so later lookups
 * find it.
 */
package kr.co.zenrarex.thumbnail;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kr.co.zenrarex.flyingfile.domain.FileItem;
import kr.co.zenrarex.flyingfile.util.Log;
import kr.co.zenrarex.util.DocumentUtil;
import kr.co.zenrarex.util.FileListUtil;

@SuppressLint({ "UseSparseArrays", "NewApi" })
public class ThumbnailGetter {

	
	// Created lazily by getInstance and reused afterwards; getThumbnailAutoGetter goes through it
	// rather than through this.
	private static ThumbnailGetter instance;
	// Type codes returned by getType and copied into ThumbnailParams.nType; TYPE_ETC covers every
	// path that is neither ".mp3" nor found in the image or video table.
	public static final int TYPE_IMAGE = 1;
	public static final int TYPE_VIDEO = 2;
	public static final int TYPE_AUDIO = 3;
	public static final int TYPE_ETC = 100;
	public static final boolean CREATE_THUMBNAIL_VIDEO_FILE = true;
	public static final boolean CREATE_THUMBNAIL_IMG_FILE = false;
	public static final int DATATYPE_VIDEO = 1;
	public static final int DATATYPE_IMAGE = 2;
	
	public static ThumbnailGetter getInstance()
	{
		
		if(instance == null)
			instance = new ThumbnailGetter();
		return instance;
	}
	
	// Checks in a fixed order: the ".mp3" suffix, then an exact DATA match in the image table,
	// then in the video table. Other audio files such as ".ogg" are never looked up in the audio
	// table, so they come back as TYPE_ETC. Any exception, including one from a null cursor, is
	// swallowed and also gives TYPE_ETC.
	@SuppressLint("DefaultLocale")
	public int getType(Context context,String strPath)
	{
		ContentResolver cr = context.getContentResolver();
		try{
			// A path ending in ".mp3" counts as audio without asking the media store.
			if(strPath.toLowerCase().endsWith(".mp3"))
				return TYPE_AUDIO;
			
			// The path is bound through "?" rather than concatenated, so quotes or percent signs
			// in a file name are matched literally.
			String where = MediaStore.Images.Media.DATA + "=?";
			Cursor cursor = cr.query( MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, where, new String[] { strPath }, null);
						
			// Any positive count is a match here, unlike the thumbnail lookups below, which demand
			// exactly one row.
			if(cursor.getCount() > 0)
			{
				cursor.close();
				return TYPE_IMAGE;
			}
			cursor.close();
			
			where = MediaStore.Video.Media.DATA + "=?";
			cursor = cr.query( MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, where, new String[] { strPath }, null);
			
			if(cursor.getCount() > 0)
			{
				cursor.close();
				return TYPE_VIDEO;
			}
			cursor.close();
		}
		catch(Exception e)
		{}
		return TYPE_ETC;
		
		
	}
	
	// Resolves the image _ID from the exact path and asks MediaStore for the MICRO_KIND bitmap of
	// that id. Returns null when zero or several rows share the path.
	@SuppressLint("NewApi")
	public Bitmap getImageThumbnail(Context context,String strPath)
	{
		ContentResolver cr = context.getContentResolver();
		
		String where = MediaStore.Images.Media.DATA + "=?";
		
		Cursor cursor = cr.query( MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, where, new String[] { strPath }, null);
		
		int column_index = cursor.getColumnIndex(MediaStore.Images.Media._ID);
		
		if(cursor.getCount() != 1)
			return null;
		
		cursor.moveToFirst();

		int nImageID = cursor.getInt(column_index);
		
		cursor.close();
		
		Bitmap thumbnail = MediaStore.Images.Thumbnails.getThumbnail( cr, nImageID, MediaStore.Images.Thumbnails.MICRO_KIND, null );
		
		getImageThumbnailUri(context, strPath);
		
		return thumbnail;
	}
	
	// Builds a URI by appending the image _ID to the Images.Thumbnails content URI; for example id
	// 42 gives that base URI followed by "/42". Returns null unless exactly one image row matches
	// the path.
	public Uri getImageThumbnailUri(Context context,String strPath)
	{
		ContentResolver cr = context.getContentResolver();
		
		String where = MediaStore.Images.Media.DATA + "=?";
		
		Cursor cursor = cr.query( MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, where, new String[] { strPath }, null);
		
		int column_index = cursor.getColumnIndex(MediaStore.Images.Media._ID);
		
		if(cursor.getCount() != 1)
			return null;
		
		cursor.moveToFirst();

		int nImageID = cursor.getInt(column_index);
		
		cursor.close();
		

		return Uri.withAppendedPath( MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, "" + nImageID );
	}
	
	// Two-step lookup: path to image _ID by exact DATA match, then the int overload reads the
	// thumbnail file path from the thumbnails table. Any exception becomes null.
	public String getImageThumbnailPath(Context context,String strPath)
	{
		try{
			ContentResolver cr = context.getContentResolver();
			
			String where = MediaStore.Images.Media.DATA + "=?";
			
			Cursor cursor = cr.query( MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, where, new String[] { strPath }, null);
			
			int column_index = cursor.getColumnIndex(MediaStore.Images.Media._ID);
			
			if(cursor.getCount() != 1)
				return null;
			
			cursor.moveToFirst();
	
			int nImageID = cursor.getInt(column_index);
			
			cursor.close();
			
			return getImageThumbnailPath(context, nImageID);
		}catch(Exception ex)
		{
			return null;
		}
	}
	
	// Same steps as getImageThumbnail, against the video table. A query that throws or yields a
	// null cursor returns null instead of failing.
	public Bitmap getVideoThumbnail(Context context,String strPath)
	{
		ContentResolver cr = context.getContentResolver();
		
		String where = MediaStore.Video.Media.DATA + "=?";
		
		Cursor cursor = null;
		try {
			cursor = cr.query( MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, where, new String[] { strPath }, null);
		} catch (Exception e) {
			cursor =null;
		}
		
		if(cursor == null)
			return null;
		
		int column_index = cursor.getColumnIndex(MediaStore.Video.Media._ID);
		
		if(cursor.getCount() != 1)
			return null;
		
		cursor.moveToFirst();

		int nImageID = cursor.getInt(column_index);
		
		cursor.close();
		
		return MediaStore.Video.Thumbnails.getThumbnail( cr, nImageID, MediaStore.Video.Thumbnails.MICRO_KIND, null );
	}
	
	
	// Path to video _ID, then the int overload reads the thumbnail file path; exceptions become
	// null.
	public String getVideoThumbnailPath(Context context,String strPath)
	{
		try{
			ContentResolver cr = context.getContentResolver();
			
			String where = MediaStore.Video.Media.DATA + "=?";
			
			Cursor cursor = cr.query( MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, where, new String[] { strPath }, null);
			
			int column_index = cursor.getColumnIndex(MediaStore.Video.Media._ID);
			
			if(cursor.getCount() != 1)
				return null;
			
			cursor.moveToFirst();

			int nImageID = cursor.getInt(column_index);
			
			cursor.close();
			
			return getVideoThumbnailPath(context, nImageID);
		}
		catch(Exception ex)
		{
			return null;
		}
	}
	
	// Reads ALBUM_ID rather than the track's own _ID, so every track of one album yields the same
	// album-art bitmap through getAlbumArt.
	public Bitmap getMusicThumbnail(Context context,String strPath)
	{
		ContentResolver cr = context.getContentResolver();
		
		String where = MediaStore.Audio.Media.DATA + "=?";
		
		Cursor cursor = cr.query( MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, where, new String[] { strPath }, null);
		
		int column_index = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
		
		if(cursor.getCount() != 1)
			return null;
		
		cursor.moveToFirst();

		// Read as long to match the long-id signatures of getAlbumArt and the album overload of
		// getMusicThumbnailPath.
		long nImageID = cursor.getLong(column_index);
		
		cursor.close();
		
		return getAlbumArt(context, nImageID);
	}
	
	// Path to ALBUM_ID by exact DATA match, then the album overload reads ALBUM_ART from the
	// albums table; exceptions become null.
	public String getMusicThumbnailPath(Context context,String strPath)
	{
		try{
			ContentResolver cr = context.getContentResolver();
			
			String where = MediaStore.Audio.Media.DATA + "=?";
			
			Cursor cursor = cr.query( MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, where, new String[] { strPath }, null);
			
			int column_index = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
			
			if(cursor.getCount() != 1)
				return null;
			
			cursor.moveToFirst();
	
			long nImageID = cursor.getLong(column_index);
			
			cursor.close();
			
			return getMusicThumbnailPath(context, nImageID);
		}
		catch(Exception ex)
		{
			return null;
		}
	}
	
	public Bitmap getAlbumArt(Context context,long nImageID) 
	{
		Uri uri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), nImageID);

		ContentResolver res = context.getContentResolver();
		InputStream in = null;
		try {
		  in = res.openInputStream(uri);
		} catch (FileNotFoundException e) {
		  e.printStackTrace();
		}

		try {
			return BitmapFactory.decodeStream(in);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

	}
	
	// Uses getType to pick which path lookup to run. Returns null only for TYPE_ETC. For a known
	// type the result still carries a null strPath when no thumbnail row exists.
	public ThumbnailParams getThumbnailAutoGetter(Context context, String strfilePath) {
		int nType = ThumbnailGetter.getInstance().getType(context, strfilePath);
		ThumbnailParams tParams = new ThumbnailParams();
		tParams.nType = nType;
		
		switch(nType)
		{
		case ThumbnailGetter.TYPE_IMAGE :
			tParams.strPath = ThumbnailGetter.getInstance().getImageThumbnailPath(context, strfilePath);
			break;
		case ThumbnailGetter.TYPE_VIDEO :
			tParams.strPath = ThumbnailGetter.getInstance().getVideoThumbnailPath(context, strfilePath);
			break;
		case ThumbnailGetter.TYPE_AUDIO :
			tParams.strPath = ThumbnailGetter.getInstance().getMusicThumbnailPath(context, strfilePath);
			break;
		default :
			return null;
		}
		return tParams;
		
	}
	
	// The id is an int, so it is concatenated into the selection rather than bound. Exactly one
	// thumbnail row must exist for the image; if the table holds several rows for the same
	// IMAGE_ID, the result is null.
	public String getImageThumbnailPath(Context context,final int nImageID)
	{
		ContentResolver cr = context.getContentResolver();
		
		String where = MediaStore.Images.Thumbnails.IMAGE_ID + "=" + nImageID;
		
		Cursor cursor = cr.query( MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, null, where, null, null);
		
		int column_index = cursor.getColumnIndex(MediaStore.Images.Thumbnails.DATA);
		
		if(cursor.getCount() != 1)
			return null;
		
		cursor.moveToFirst();

		String path = cursor.getString(column_index);
		
		cursor.close();
		
		return path;
		
		
	}
	
	/**
	 * Video Thumnail 섬네일의 경로를 받아옴
	 * @param nVideoID Video ID
	 * @return 해당 비디오 썸네일의 절대 경로
	 */
	public String getVideoThumbnailPath(Context context,final int nVideoID)
	{
		// As with images, exactly one thumbnail row must match VIDEO_ID; otherwise the result is
		// null.
		ContentResolver cr = context.getContentResolver();
		
		String where = MediaStore.Video.Thumbnails.VIDEO_ID + "=" + nVideoID;
		
		Cursor cursor = cr.query( MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, null, where, null, null);
		
		int column_index = cursor.getColumnIndex(MediaStore.Video.Thumbnails.DATA);
		
		if(cursor.getCount() != 1)
			return null;
		
		cursor.moveToFirst();

		String path = cursor.getString(column_index);
		
		cursor.close();
		
		return path;
		
		
	}
	
	// Unlike the image and video overloads, any positive count is accepted and the first row is
	// used. ALBUM_ART itself may be null when the album has no art.
	public String getMusicThumbnailPath(Context context,long nImageID) {
		ContentResolver cr = context.getContentResolver();
		
		String where = MediaStore.Audio.Albums._ID + "=" + nImageID;
		
		Cursor cursor = cr.query( MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, null, where, null, null);
		
		int column_index = cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART);
		if(cursor.getCount() <= 0)
			return null;
		
		cursor.moveToFirst();

		String path = cursor.getString(column_index);
		
		cursor.close();
		
		return path;
		
	}
		
	
	// Lists the direct children of strPath, then runs three passes over images, videos and audio.
	// Each pass attaches thumbnail paths to matching files and removes them from the pending list.
	// Files left after all passes are appended without a thumbnail. Order in the result follows
	// pass order and cursor order, not directory order.
	@SuppressLint("UseSparseArrays")
	public List<FileItem> getFileItemList(Context context,String strPath)
	{
		List<FileItem> list = new ArrayList<FileItem>();
		
		List<String> fileName = new ArrayList<String>();
		
		
		// listFiles gives null when strPath is not a readable directory, which makes the whole
		// method return null.
		File[] files = new File(strPath).listFiles();
		// Shared by the three passes and cleared before each refill, because each pass keys it by
		// a different id (image id, video id, album id).
		Map<Integer,String> mapThumbNail = new HashMap<Integer, String>();
		
		if(files == null)
			return null;
		
		for(int i=0;i < files.length;i++)
		{
			fileName.add(files[i].getAbsolutePath());
		}
		
		ContentResolver cr = context.getContentResolver();
		
		// An empty directory returns an empty list without querying the media store.
		if(fileName.size() <= 0)
			return list;
		
		//thumbnail image search
		{
		Cursor mThumbCursor = cr.query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, null,  null,null, null); 
		
		mapThumbNail.clear();
		
		while(mThumbCursor.moveToNext())
		{
			int nId = mThumbCursor.getInt(mThumbCursor.getColumnIndex(MediaStore.Images.Thumbnails.IMAGE_ID));
			String str = mThumbCursor.getString(mThumbCursor.getColumnIndex(MediaStore.Images.Thumbnails.DATA));
			
			mapThumbNail.put(nId, str);
		}
		
		mThumbCursor.close();
		
		// The LIKE prefix also matches deeper descendants and sibling folders sharing the prefix.
		// For example, "/sdcard/DCIM" also matches "/sdcard/DCIM2/a.jpg". The depth check and the
		// fileName lookup below filter these out.
		Cursor imageCursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,MediaStore.Images.Media.DATA + " like ?" , new String[] { strPath + "%" }, null); 
		while(imageCursor.moveToNext())
		{
			String strImagePath = imageCursor.getString(imageCursor.getColumnIndex(MediaStore.Images.Media.DATA));
			String[] strArrPath = strImagePath.split("/");
			String[] strArrParentPath = strPath.split("/");
			// Depth check by segment count: "/sdcard/DCIM" splits into 3 parts ("", "sdcard",
			// "DCIM"), "/sdcard/DCIM/a.jpg" into 4, so it passes. "/sdcard/DCIM/x/b.jpg" gives 5
			// and is skipped. A trailing slash on strPath adds nothing, because split drops
			// trailing empty strings.
			if(strArrPath.length == strArrParentPath.length + 1)
			{
				int nymageId = imageCursor.getInt(imageCursor.getColumnIndex(MediaStore.Images.Media._ID));
				
				String strImageData = mapThumbNail.get(nymageId);
				
				if(strImageData != null)
				{
					// A thumbnail row whose file no longer exists is treated the same as no
					// thumbnail.
					if(!new File(strImageData).exists())
						strImageData = null;
				}
				
				if(strImageData == null)
				{
					strImageData = null;
				}
				
				// Only paths still pending are added, and removing them keeps later passes and the
				// final fallback from adding the same file twice.
				if(fileName.contains(strImagePath))
				{
					FileItem fileItem = new FileItem(strImagePath);
					fileItem.setStrThumbnailPath(strImageData);
					list.add(fileItem);
					fileName.remove(strImagePath);
				}
			}
		}
		
		imageCursor.close();
		}
		
		
		
		// Every listed file was an image, so the video and audio queries are skipped.
		if(fileName.size() <= 0)
			return list;
		
		//thumbnail video search
		{
			
		Cursor mThumbCursor = cr.query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, null, null,null, null); 
		
		mapThumbNail.clear();
		
		while(mThumbCursor.moveToNext())
		{
			int nId = mThumbCursor.getInt(mThumbCursor.getColumnIndex(MediaStore.Video.Thumbnails.VIDEO_ID));
			String str = mThumbCursor.getString(mThumbCursor.getColumnIndex(MediaStore.Video.Thumbnails.DATA));
			
			mapThumbNail.put(nId, str);
		}
		
		mThumbCursor.close();
		
		Cursor videoCursor = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, MediaStore.Video.Media.DATA + " like ?" , new String[] { strPath + "%" }, null); 
		
		while(videoCursor.moveToNext())
		{
			String strVideoPath = videoCursor.getString(videoCursor.getColumnIndex(MediaStore.Video.Media.DATA));
			String[] strArrPath = strVideoPath.split("/");
			String[] strArrParentPath = strPath.split("/");
			if(strArrPath.length == strArrParentPath.length + 1)
			{
				int nVideoid = videoCursor.getInt(videoCursor.getColumnIndex(MediaStore.Video.Media._ID));
				
				String strImageData = mapThumbNail.get(nVideoid);
				
				if(strImageData != null)
				{
					if(!new File(strImageData).exists())
						strImageData = null;
				}
				
				// Renders a MICRO_KIND frame, writes it as a quality-100 JPEG named by the current
				// millisecond under "/.thumbnail", and creates the folder through DocumentUtil
				// when missing. It then inserts a thumbnail row so the next call finds it in the
				// map. If createVideoThumbnail returns null, compress throws, and the catch leaves
				// the item without a thumbnail.
				if(strImageData == null)
				{
					// no usable thumbnail: create one and register it in the media store
					try
					{
						Bitmap createVideoThumbnail =  ThumbnailUtils.createVideoThumbnail(strVideoPath, MediaStore.Video.Thumbnails.MICRO_KIND);
						File folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/.thumbnail");
						strImageData = folder.getAbsolutePath() + "/" + System.currentTimeMillis() + ".jpg";
						if(!folder.exists())
							DocumentUtil.mkdirs(context, folder);
						File file = new File(strImageData);
						file.createNewFile();
						
						FileOutputStream  fos = new FileOutputStream(file);
						try {
							createVideoThumbnail.compress(Bitmap.CompressFormat.JPEG, 100, fos);
						} finally {
							fos.close();
						}
						
						ContentValues values = new ContentValues();
						values.put(MediaStore.Video.Thumbnails.VIDEO_ID,nVideoid);
						values.put(MediaStore.Video.Thumbnails.DATA, strImageData);
						cr.insert(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, values);
					}
					catch(Exception ex)
					{
						strImageData = null;
						Log.d("aa", "error");
					}
				}
				
				if(fileName.contains(strVideoPath))
				{
					FileItem fileItem = new FileItem(strVideoPath);
					fileItem.setStrThumbnailPath(strImageData);
					list.add(fileItem);
					fileName.remove(strVideoPath);
				}
			}
		}
		
		videoCursor.close();
		
		}
		
		if(fileName.size() <= 0)
			return list;
		
		//thumbnail music search
		{
		// Audio art comes from the albums table keyed by album _ID. There is no file-existence
		// check here, so a stored ALBUM_ART path is passed on as is, possibly null.
		Cursor mThumbCursor = cr.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, null,  null,null, null); 
		
		mapThumbNail.clear();
		
		while(mThumbCursor.moveToNext())
		{
			int nId = mThumbCursor.getInt(mThumbCursor.getColumnIndex(MediaStore.Audio.Albums._ID));
			String str = mThumbCursor.getString(mThumbCursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART));
			
			mapThumbNail.put(nId, str);
		}
		
		mThumbCursor.close();
		
		Cursor musicCursor = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, MediaStore.Audio.Media.DATA + " like ?" , new String[] { strPath + "%" }, null); 
		
		while(musicCursor.moveToNext())
		{
			String strAudioPath = musicCursor.getString(musicCursor.getColumnIndex(MediaStore.Audio.Media.DATA));
			String[] strArrPath = strAudioPath.split("/");
			String[] strArrParentPath = strPath.split("/");
			if(strArrPath.length == strArrParentPath.length + 1)
			{
				// Holds the track's ALBUM_ID, used as the key into the album-art map.
				int nVideoid = musicCursor.getInt(musicCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
				
				String strImageData = mapThumbNail.get(nVideoid);
				
				if(fileName.contains(strAudioPath))
				{
					FileItem fileItem = new FileItem(strAudioPath);
					fileItem.setStrThumbnailPath(strImageData);
					list.add(fileItem);
					fileName.remove(strAudioPath);
				}
			}
		}
		
		musicCursor.close();
		
		}
		
		if(fileName.size() <= 0)
			return list;
		
		// Leftovers are files none of the three tables knows, including subdirectories; they get a
		// FileItem with no thumbnail path set.
		for(int i = 0;i < fileName.size();i++)
		{
			list.add(new FileItem(fileName.get(i)));
		}
		
		return list;
		
		
	}
	
	// Builds one OR selection of exact DATA matches. For example, ["/a/x.jpg", "/b/y.jpg"] becomes
	// "_data='/a/x.jpg' or _data='/b/y.jpg'", with single quotes in each path replaced by double
	// quotes before embedding. Paths absent from the store are absent from the map, and images
	// without a thumbnail row map to null. An empty list gives an empty map; a null thumbnail
	// cursor gives null.
	public Map<String,String> getImageThumbnailMap(Context context,List<String> listPath)
	{
		Map<String,String> mapData = new HashMap<String, String>();
		
		ContentResolver cr = context.getContentResolver();
		
		Map<Integer,String> mapThumbNail = new HashMap<Integer, String>();
		
		if(listPath.size() == 0)
			return mapData;
		
		Cursor mThumbCursor = cr.query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, null, null, null , null); 
		
		if(mThumbCursor == null)
			return null;
		
		while(mThumbCursor.moveToNext())
		{
			int nId = mThumbCursor.getInt(mThumbCursor.getColumnIndex(MediaStore.Images.Thumbnails.IMAGE_ID));
			String str = mThumbCursor.getString(mThumbCursor.getColumnIndex(MediaStore.Images.Thumbnails.DATA));
			
			mapThumbNail.put(nId, str);
		}
		
		mThumbCursor.close();
		
		StringBuffer strWhere = new StringBuffer();
		strWhere.append(MediaStore.Images.Media.DATA + "=" + "'" + listPath.get(0).replace("'", "\"") + "'");
		for(int i = 1;i < listPath.size();i++)
		{
			strWhere.append(" or ");
			strWhere.append(MediaStore.Images.Media.DATA + "=" + "'" + listPath.get(i).replace("'", "\"") + "'");
		}
		Cursor imageCursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, strWhere.toString() , null, null); 
		while(imageCursor.moveToNext())
		{
			String strImagePath = imageCursor.getString(imageCursor.getColumnIndex(MediaStore.Images.Media.DATA));
			int nymageId = imageCursor.getInt(imageCursor.getColumnIndex(MediaStore.Images.Media._ID));
			String strImageData = mapThumbNail.get(nymageId);
			
			mapData.put(strImagePath, strImageData);
		}
		
		imageCursor.close();
		
		return mapData;
		
	}
	
	// Keys of the returned map are the DATA paths of all rows in the external image table; values
	// are looked up in mapThumbNail by image _ID.
	public Map<String,String> getImageTime(Context context,long lDate)
	{
		Map<String,String> mapData = new HashMap<String, String>();
		
		ContentResolver cr = context.getContentResolver();
		
		Map<Integer,String> mapThumbNail = new HashMap<Integer, String>();
		
		Cursor imageCursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null , null, null); 
		while(imageCursor.moveToNext())
		{
			String strImagePath = imageCursor.getString(imageCursor.getColumnIndex(MediaStore.Images.Media.DATA));
			int nymageId = imageCursor.getInt(imageCursor.getColumnIndex(MediaStore.Images.Media._ID));
			mapData.put(strImagePath, mapThumbNail.get(nymageId));
		}
		imageCursor.close();
		
		return mapData;
	}
	
	// Loads the image thumbnail map, then turns every row of FileListUtil's picture cursor into a
	// FileItem. A thumbnail path is kept only when its file exists. That cursor must expose the
	// image table's DATA and _ID columns. Returns null if either cursor is null.
	public List<FileItem> getImageListItem(Context context)
	{
		List<FileItem> list = new ArrayList<FileItem>();
		
		ContentResolver cr = context.getContentResolver();
		
		Map<Integer,String> mapThumbNail = new HashMap<Integer, String>();
		
		Cursor mThumbCursor = cr.query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, null,  null,null, null); 
		
		if(mThumbCursor == null)
			return null;
		
		while(mThumbCursor.moveToNext())
		{
			int nId = mThumbCursor.getInt(mThumbCursor.getColumnIndex(MediaStore.Images.Thumbnails.IMAGE_ID));
			String str = mThumbCursor.getString(mThumbCursor.getColumnIndex(MediaStore.Images.Thumbnails.DATA));
			
			mapThumbNail.put(nId, str);
		}
		
		mThumbCursor.close();
		
		Cursor listCursor = FileListUtil.getInstance().getPictureListCursor(context);
		if(listCursor == null)
			return null;
		
		while(listCursor.moveToNext())
		{
			String strImagePath = listCursor.getString(listCursor.getColumnIndex(MediaStore.Images.Media.DATA));
			int nymageId = listCursor.getInt(listCursor.getColumnIndex(MediaStore.Images.Media._ID));
			
			FileItem fileItem = new FileItem(strImagePath);
			
			String strImageData = mapThumbNail.get(nymageId);
			if(strImageData != null)
			{
				if(!new File(strImageData).exists())
					strImageData = null;
			}
			
			if(strImageData == null)
			{
				strImageData = null;
			}
			
			fileItem.setStrThumbnailPath(strImageData);
			
			list.add(fileItem);
			
		}
		
		listCursor.close();
		
		return list;
		
	}
	
	// Same steps as getImageListItem, over FileListUtil's video cursor. It also drops empty or
	// directory entries and generates missing thumbnails exactly as getFileItemList does.
	public List<FileItem> getVideoListItem(Context context)
	{
		List<FileItem> list = new ArrayList<FileItem>();
		
		ContentResolver cr = context.getContentResolver();
		
		Map<Integer,String> mapThumbNail = new HashMap<Integer, String>();
		
		Cursor mThumbCursor = cr.query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, null,  null,null, null); 
		
		if(mThumbCursor == null)
			return null;
		
		while(mThumbCursor.moveToNext())
		{
			int nId = mThumbCursor.getInt(mThumbCursor.getColumnIndex(MediaStore.Video.Thumbnails.VIDEO_ID));
			String str = mThumbCursor.getString(mThumbCursor.getColumnIndex(MediaStore.Video.Thumbnails.DATA));
			
			mapThumbNail.put(nId, str);
		}
		
		mThumbCursor.close();
		
		Cursor listCursor = FileListUtil.getInstance().getVideoListCursor(context);
		if(listCursor == null)
			return null;
		
		while(listCursor.moveToNext())
		{
			String strImagePath = listCursor.getString(listCursor.getColumnIndex(MediaStore.Video.Media.DATA));
			
			File file = new File(strImagePath);
			
			if(file == null){
				continue;
			}else if(file.length() == 0){
				continue;
			}else if(file.isDirectory()){
				continue;
			}
			
			int nymageId = listCursor.getInt(listCursor.getColumnIndex(MediaStore.Video.Media._ID));
			
			FileItem fileItem = new FileItem(strImagePath);
			
			String strImageData = mapThumbNail.get(nymageId);
			if(strImageData != null)
			{
				if(!new File(strImageData).exists())
					strImageData = null;
			}
			
			if(strImageData == null)
			{
				// no usable thumbnail: create one and register it in the media store
				try
				{
					Bitmap createVideoThumbnail =  ThumbnailUtils.createVideoThumbnail(strImagePath, MediaStore.Video.Thumbnails.MICRO_KIND);
					File folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/.thumbnail");
					strImageData = folder.getAbsolutePath() + "/" + System.currentTimeMillis() + ".jpg";
					if(!folder.exists())
						DocumentUtil.mkdirs(context, folder);
					File fileCreate = new File(strImageData);
					fileCreate.createNewFile();
					
					FileOutputStream  fos = new FileOutputStream(fileCreate);
					try {
						createVideoThumbnail.compress(Bitmap.CompressFormat.JPEG, 100, fos);
					} finally {
						fos.close();
					}
					
					ContentValues values = new ContentValues();
					values.put(MediaStore.Video.Thumbnails.VIDEO_ID,nymageId);
					values.put(MediaStore.Video.Thumbnails.DATA, strImageData);
					cr.insert(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, values);
				}
				catch(Exception ex)
				{
					strImageData = null;
					Log.d("aa", "error");
				}
			}
			
			fileItem.setStrThumbnailPath(strImageData);
			
			list.add(fileItem);
			
		}
		
		listCursor.close();
		
		return list;
		
	}
	
	
	// Maps album _ID to ALBUM_ART, then gives each track from FileListUtil's music cursor the art
	// of its ALBUM_ID. There is no file-existence check, and the path may be null.
	public List<FileItem> getAudioListItem(Context context)
	{
		List<FileItem> list = new ArrayList<FileItem>();
		
		ContentResolver cr = context.getContentResolver();
		
		Map<Integer,String> mapThumbNail = new HashMap<Integer, String>();
		
		Cursor mThumbCursor = cr.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, null,  null,null, null); 
		
		if(mThumbCursor == null)
			return null;
		
		while(mThumbCursor.moveToNext())
		{
			int nId = mThumbCursor.getInt(mThumbCursor.getColumnIndex(MediaStore.Audio.Albums._ID));
			String str = mThumbCursor.getString(mThumbCursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART));
			
			mapThumbNail.put(nId, str);
		}
		
		mThumbCursor.close();
		
		Cursor listCursor = FileListUtil.getInstance().getMusicListCursor(context);
		if(listCursor == null)
			return null;
		
		while(listCursor.moveToNext())
		{
			String strImagePath = listCursor.getString(listCursor.getColumnIndex(MediaStore.Audio.Media.DATA));
			int nymageId = listCursor.getInt(listCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
			
			FileItem fileItem = new FileItem(strImagePath);
			
			fileItem.setStrThumbnailPath(mapThumbNail.get(nymageId));
			
			list.add(fileItem);
			
		}
		
		listCursor.close();
		
		return list;
		
	}
	
	// Type 1 searches videos and type 2 images, by DISPLAY_NAME, the bare file name. When several
	// files in different folders share that name, the first row's thumbnail is shown. An empty
	// result returns without touching the ImageView.
	public static void setThumbNailImage(Context mContext , ImageView image , String fileName , int type){
		
		Cursor c = null;
		
		if(type == 1){
			String[] proj = { MediaStore.Video.Media._ID,MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.DATA };
			c = mContext.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, proj,MediaStore.Video.Media.DISPLAY_NAME + "=?", new String[] { fileName }, null);
		}else if(type == 2){
			String[] proj = { MediaStore.Images.Media._ID,MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATA };
			c = mContext.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, proj,MediaStore.Images.Media.DISPLAY_NAME + "=?", new String[]{ fileName }, null);
		}
		
		c.moveToFirst();
		int image_column_index = 0;
		if(c.getCount() == 0)
		{
			c.close();
			return;
		}
		if(type == 1){
			// Audio.Media._ID names the same "_id" column that the projection requested through
			// Video.Media._ID.
			image_column_index = c.getColumnIndex(MediaStore.Audio.Media._ID);
			long imageId = c.getLong(image_column_index);

			Bitmap mThumbnail = MediaStore.Video.Thumbnails.getThumbnail( mContext.getContentResolver(), imageId, MediaStore.Images.Thumbnails.MICRO_KIND, null );
			
			image.setImageBitmap(mThumbnail);
		}else if(type == 2){
			Log.i("TAG", "CursorCount = " +String.valueOf(c.getCount()));
			// Same "_id" column as the Images.Media._ID in the projection; the value is the image
			// id passed to the thumbnail lookup.
			image_column_index = c.getColumnIndex(MediaStore.Audio.Media._ID);
			long imageId = c.getLong(image_column_index);
			Bitmap mThumbnail = MediaStore.Images.Thumbnails.getThumbnail( mContext.getContentResolver(), imageId, MediaStore.Images.Thumbnails.MICRO_KIND, null );
			image.setImageBitmap(mThumbnail);
		}
		
		c.close();
		
	}
}
