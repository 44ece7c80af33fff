package kr.co.zenrarex.thumbnail;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

@TargetApi(5)
public class ThumbnailFactory {
	
	/**
	 * Values returned by getType; TYPE_ETC covers paths in no media table and any query failure.
	 */
	public static final int TYPE_IMAGE = 1;
	public static final int TYPE_VIDEO = 2;
	public static final int TYPE_AUDIO = 3;
	public static final int TYPE_ETC = 100;
	
	//thumbnail factory 객체
	private static ThumbnailFactory instance = null;
	
	/**
	 * Lazily creates one shared instance on first call; later calls return that same object.
	 */
	public static ThumbnailFactory getInstance() {
		if(instance==null) {
			instance = new ThumbnailFactory();
		}
		return instance;
	}
	
	/*
	 * 미디어 파일 타입을 구한다.
	 */
	public int getType(Context context, String path) {
		
		ContentResolver cr = context.getContentResolver();
		
		
		// Tables are checked in the order image, video, audio, and the first one with a row whose
		// DATA equals path decides the type. Any exception, including a null cursor, yields
		// TYPE_ETC.
		try {

			//Image Type
			String where = MediaStore.Images.Media.DATA + "=?";
			Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
					null,
					where, new String[] {path}, null);
			if(cursor.getCount()>0) {
				cursor.close();
				return TYPE_IMAGE;
			}
			cursor.close();
			
			//Video Type
			where = MediaStore.Video.Media.DATA + "=?";
			cursor = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 
					null,
					where, new String[] {path}, null);
			if(cursor.getCount()>0) {
				cursor.close();
				return TYPE_VIDEO;
			}
			cursor.close();
			
			//Audio Type
			where = MediaStore.Audio.Media.DATA + "=?";
			cursor = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 
					null,
					where, new String[] {path}, null);
			if(cursor.getCount()>0) {
				cursor.close();
				return TYPE_AUDIO;
			}
			cursor.close();
		
			return TYPE_ETC;
			
		} catch(Exception e) {
			return TYPE_ETC;
		}
	}
	
	/*
	 * Image 파일의 Thumbnail 이미지를 구한다.
	 */
	public Bitmap getImageThumbnail(Context context, String path) {
		
		ContentResolver cr = context.getContentResolver();
	
		//image 파일의 _id 값을 구한다.
		String where = MediaStore.Images.Media.DATA + "=?";
		Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
				null,
				where, new String[] {path}, null);
		
		int idIdx = cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID);
		int cnt = cursor.getCount(); // 썸네일 여부를 확인하기 위해 레코드 수를 구한다.
		// Zero rows (path not indexed) or several rows for the same path both give null, since no
		// single id can be chosen.
		if(cnt!=1) {
			cursor.close();
			return null;
		}
		cursor.moveToFirst();
		int id = cursor.getInt(idIdx);
		
		cursor.close();
		
		// MICRO_KIND requests the smallest thumbnail kind the provider keeps for this image id.
		Bitmap bm = MediaStore.Images.Thumbnails.getThumbnail(cr, id, MediaStore.Images.Thumbnails.MICRO_KIND, null);
		getImageThumbnailUri(context, path);
		return bm;
	}
	
	/*
	 * image 파일의 Thumbnail 이미지의 uri 주소를 구한다.
	 */
	public Uri getImageThumbnailUri(Context context, String path) {
		
		ContentResolver cr = context.getContentResolver();
	
		//image 파일의 _id 값을 구한다.
		String where = MediaStore.Images.Media.DATA + "=?";
		Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
				null,
				where, new String[] {path}, null);
		
		int idIdx = cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID);
		int cnt = cursor.getCount(); // 썸네일 여부를 확인하기 위해 레코드 수를 구한다.
		if(cnt!=1) {
			cursor.close();
			return null;
		}
		cursor.moveToFirst();
		int id = cursor.getInt(idIdx);
		
		cursor.close();
		
		// The image id is appended as a path segment, for example id 42 gives the thumbnails URI
		// ending in /42; no row is looked up here.
		Uri thumb_uri = Uri.withAppendedPath(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, "" + id);
		
		return thumb_uri;
	}
	
	/*
	 * Image 파일의 Thumbnail 이미지가 위치한 주소를 구한다.
	 */
	public String getImageThumbnailPath(Context context, String path) {
		
		ContentResolver cr = context.getContentResolver();
	
		//image 파일의 _id 값을 구한다.
		String where = MediaStore.Images.Media.DATA + "=?";
		Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
				null,
				where, new String[] {path}, null);
		
		int idIdx = cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID);
		int cnt = cursor.getCount(); // 썸네일 여부를 확인하기 위해 레코드 수를 구한다.
		if(cnt!=1) {
			cursor.close();
			return null;
		}
		cursor.moveToFirst();
		int id = cursor.getInt(idIdx);
		cursor.close();
		
		//thumbnail의 저장경로를 구한다.
		where = MediaStore.Images.Thumbnails.IMAGE_ID + "=" + id;
		cursor = cr.query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, 
				null, where, null, null);
		int dataIdx = cursor.getColumnIndex(MediaStore.Images.Thumbnails.DATA);
		if(cursor.getCount()!=1) {
			cursor.close();
			return null;
		}
		cursor.moveToFirst();
		String thumb_path = cursor.getString(dataIdx);
		cursor.close();
		
		return thumb_path;
	}
	
	/*
	 * video 파일의 thumbnail을 구한다.
	 */
	public Bitmap getVideoThumbnail(Context context, String path) {
		ContentResolver cr = context.getContentResolver();
		
		//video file의 _id 값을 구한다.
		String where = MediaStore.Video.Media.DATA + "=?";
		Cursor cursor = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 
				null,
				where, new String[] {path}, null);
		int idIdx = cursor.getColumnIndex(MediaStore.Video.VideoColumns._ID);
		int cnt = cursor.getCount(); // 썸네일 여부를 확인하기 위해 레코드 수를 구한다.
		if(cnt!=1) {
			cursor.close();
			return null;
		}
		cursor.moveToFirst();
		int id = cursor.getInt(idIdx);
		cursor.close();
		
		Bitmap bm = MediaStore.Video.Thumbnails.getThumbnail(cr, id, MediaStore.Video.Thumbnails.MICRO_KIND , null);
		
		return bm;
	}
	
	/*
	 * Video 파일의 Thumbnail 이미지의 uri 주소를 구한다.
	 */
	public Uri getVideoThumbnailUri(Context context, String path) {
		//TODO 필요한 경우 Thumbnail 이미지의 uri 주소값을 리턴한다.
		return null;
	}
	
	/*
	 * music 파일의 thumbnail 이미지를 구한다.(앨범 이미지)
	 */
	public Bitmap getMusicThumbnail(Context context, String path) {
		ContentResolver cr = context.getContentResolver();
		
		//audio file의 album_id 값을 구한다.
		String where = MediaStore.Audio.Media.DATA + "=?";
		Cursor cursor = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 
				null,
				where, new String[] {path}, null);
		
		// ALBUM_ID rather than _ID, because art is kept per album and all tracks of one album
		// share it.
		int idIdx = cursor.getColumnIndex(MediaStore.Audio.AlbumColumns.ALBUM_ID);
		int cnt = cursor.getCount(); // 썸네일 여부를 확인하기 위해 레코드 수를 구한다.
		if(cnt!=1) {
			cursor.close();
			return null;
		}
		cursor.moveToFirst();
		long id = cursor.getLong(idIdx);
		cursor.close();
		
		Bitmap bm = getAlbumArt(context, id);
		return bm;
	}
	
	/*
	 * music 파일의 thumbnail 이미지의 uri 주소를 구한다.
	 */
	public Uri getMusicThumbnailUri(Context context, String path) {
		//TODO 필요한 경우 Thumbnail 이미지의 uri 주소값을 리턴한다.
		return null;
	}
	
	//음악 파일의 앨범 이미지 구하기
	public Bitmap getAlbumArt(Context context, long album_id) {
		String mUriAlbums = "content://media/external/audio/albumart";
	    ContentResolver res = context.getContentResolver();
	    Uri uri = ContentUris.withAppendedId(Uri.parse(mUriAlbums), album_id);
	    
	    InputStream in = null;
		try {
			in = res.openInputStream(uri);
			Bitmap artwork = BitmapFactory.decodeStream(in);
			return artwork;
		}
		catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		finally {
			if(in!=null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	    return null;
	}
	
}
