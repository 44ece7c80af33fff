/*
 * Gathers files from storage using MediaStore queries for image, video and audio folders or rows.
 * It also walks directories recursively into File or FileItem lists and tests whether a file date
 * falls within a day window. Each method works only on its arguments; the one shared object is the
 * instance from getInstance. The document walk filters by extension and asks an optional
 * FileListUtilListener before each entry whether to go on.
 */
package kr.co.zenrarex.util;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileFilter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import kr.co.zenrarex.flyingfile.domain.FileItem;

@SuppressLint("SimpleDateFormat")
public class FileListUtil
{
	private static FileListUtil instance = null;
	public static FileListUtil getInstance()
	{
		if( instance == null )
			instance = new FileListUtil();
		
		return instance;
	}
	
	/**
	 * Private, so instances come only from getInstance.
	 */
	private FileListUtil()
	{
		
	}
	
	/**
	 * Counts directory entries, files and subfolders alike, whose length() is non-zero. A
	 * non-directory gives 0. A null array from listFiles makes files.length throw, which is caught
	 * and also gives 0.
	 */
	public long getFileCntInFoler( File root )
	{
		if( root.isDirectory() == false) return 0;
		File[] files = root.listFiles(
				new FileFilter()
				{
					@Override
					public boolean accept(File pathname)
					{
						try {
							// A zero length excludes the entry, and so does an exception while
							// reading the length.
							if( pathname.length() == 0 ) return false;
						} catch (Exception e) {
							return false;
						}
						return true;
					}
				});
		
		try { return files.length; } catch( Exception e) {}
		return 0;
	}
	
	public ArrayList<File> getPictureFolderList( Context context )
	{
		ArrayList<File> pictureList = new ArrayList<File>();
		
		// The projection is an SQL expression, not a column name. It strips the display name from
		// each full path and keeps distinct results, so "/DCIM/Camera/a.jpg" named "a.jpg" yields
		// "/DCIM/Camera/". Every occurrence of the name in the path is replaced.
		String[] colums = {"distinct replace(_data, _display_name, '')"};
		String order = null;
		
		ContentResolver cr = context.getContentResolver();
		Cursor c = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, colums, null, null, order);
		while (c.moveToNext())
		{	
			String path = c.getString(0); //path => folder path
			pictureList.add(new File(path));
		}
		// Each row has become a File by this point, so the cursor is closed before the list is
		// returned.
		c.close();
		return pictureList;
	}
	
	public ArrayList<File> getMovieFolderList( final Context context )
	{
		ArrayList<File> pictureList = new ArrayList<File>();
		
		String[] colums = {"distinct replace(_data, _display_name, '')"};
		String order = null;
		
		ContentResolver cr = context.getContentResolver();
		// Same folder query as getPictureFolderList, run against video rows.
		Cursor c = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, colums, null, null, order);
		while (c.moveToNext())
		{	
			String path = c.getString(0); //path => folder path
			pictureList.add(new File(path));
		}
		c.close();
		return pictureList;
	}
	
	public ArrayList<File> getMusicFolderList( final Context context )
	{
		ArrayList<File> pictureList = new ArrayList<File>();
		
		String[] colums = {"distinct replace(_data, _display_name, '')"};
		String order = null;
		
		ContentResolver cr = context.getContentResolver();
		// Same folder query as getPictureFolderList, run against audio rows.
		Cursor c = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, colums, null, null, order);
		while (c.moveToNext())
		{	
			String path = c.getString(0); //path => folder path
			pictureList.add(new File(path));
		}
		c.close();
		return pictureList;
	}
	
	/**
	 * 
	 * @param folderPath
	 * @return
	 * desc 폴더 내부의 파일로만 리스트 얻기
	 */
	public ArrayList<File> getFileList( final String folderPath )
	{
		// Walks depth-first. Each subfolder's files go in where the folder appeared, and folders
		// themselves never appear in the result. A path that is missing or not a directory makes
		// listFiles return null, which yields an empty list.
		ArrayList<File> resultList = new ArrayList<File>();
		File[] listFiles = new File(folderPath).listFiles();
		if(listFiles == null)return resultList;
		ArrayList<File> arrayList = new ArrayList<File>(Arrays.asList(listFiles));
		for ( int i = 0; i < arrayList.size() ; ++i )
		{
			File file = (File)arrayList.get(i);
			if ( 	file.isDirectory() )
				resultList.addAll( getFileList( file.getAbsolutePath() ) );
			else
				resultList.add( file );
		}
		return resultList;
	}
	
	/**
	 * 
	 * @param folderPath
	 * @return
	 * desc 폴더 내부의 파일로만 리스트 얻기
	 */
	public ArrayList<FileItem> getDocumentFileItemList( final Context context, final String folderPath, final FileListUtilListener oFileListener)
	{	
		ArrayList<FileItem> resultList = new ArrayList<FileItem>();
		// The filter keeps every directory so the walk can descend. It keeps a file only when the
		// name ends in one of the listed extensions; endsWith is case-sensitive, so "A.PDF" is
		// skipped.
		File[] listFiles = new File(folderPath).listFiles(new FileFilter(){
			@Override
			public boolean accept(File f) {
				boolean bResult = f.isDirectory();
				if(bResult == false ){
					String fName = f.getName();
					bResult = (fName.endsWith(".txt")
								|| fName.endsWith(".pdf")
								|| fName.endsWith(".doc") || fName.endsWith(".docx")
								|| fName.endsWith(".xls") || fName.endsWith(".xlsx")
								|| fName.endsWith(".ppt") || fName.endsWith(".pptx")
								|| fName.endsWith(".hwp")); 
				}
				return bResult;
			}
		});
		if(listFiles == null)return resultList;
		ArrayList<File> arrayList = new ArrayList<File>(Arrays.asList(listFiles));
		for ( int i = 0; i < arrayList.size() ; ++i )
		{
			// The listener is polled before every entry at every depth. Once it returns false, the
			// inner call returns what it has so far. The caller then stops at its own next check,
			// so the whole walk unwinds with partial results.
			if(oFileListener != null && oFileListener.onAbleListSend() == false)
				return resultList;
			
			File fileTmp = (File)arrayList.get(i);
			FileItem fileItem = new FileItem( fileTmp.getAbsolutePath() );
			if ( fileItem.isDirectory() )
				resultList.addAll( getDocumentFileItemList( context, fileItem.getAbsolutePath(), oFileListener  ) );
			else{
				// Each file found is tagged with the type "Document".
				fileItem.setStrFileType("Document");
				resultList.add( fileItem );
			}
		}
		return resultList;
	}
	
	/**
	 * 
	 * @param lfileDate 파일 날짜(ms), yyyyMMdd기준
	 * @param nDay	체크 할 day
	 * @return
	 * desc 지금을 기준으로 day 전까지를 체크 하여 fileDate가 해당 기간에 해당하는지 체크한다.
	 */
	public boolean checkFileDate( long lfileDate, int nDay )
	{
		// Formatting to yyyyMMdd and parsing back drops the time of day, in the default time zone.
		// Dates are therefore compared by calendar day only.
		SimpleDateFormat oFormatter = new SimpleDateFormat("yyyyMMdd"); //형식 지정
		String sFileDate = oFormatter.format(lfileDate);
		
	    Date now = null;
        Date date = null;
        Date targetDate = null;
	    
	    try
	    { 
	    	date = oFormatter.parse(sFileDate);
	    	// Today goes through the same format round trip, so both dates sit at midnight.
	    	now = oFormatter.parse( oFormatter.format( System.currentTimeMillis() ) );
	    } catch( ParseException e )
	    { return false; }

	    //파일에 대한 기준 날짜(fileDate)와 현재 date 를 int 형식으로 추출한다.
	    Calendar cal = Calendar.getInstance(); 
	    int nTarget = 0;
	    int nNow = 0;
	    cal.setTime(date);
	    cal.add( Calendar.DAY_OF_MONTH,  0 );
	    nTarget = Integer.parseInt( oFormatter.format(cal.getTime()) ); 
	    
	    cal.setTime(now);
	    cal.add( Calendar.DAY_OF_MONTH,  0 );
	    nNow = Integer.parseInt( oFormatter.format(cal.getTime()) ); 
    	
	    //기준일로 부터 nDay 전의 값을 구한다.
	    cal.setTime(now);
	    // compareDate is the yyyyMMdd value for nDay days before today; Calendar handles month and
	    // year rollover.
	    cal.add( Calendar.DAY_OF_MONTH,  nDay *-1 );
	    targetDate = cal.getTime(); 
		int compareDate = Integer.parseInt(oFormatter.format(targetDate));
		
		boolean reVal = false; 
		// Eight-digit yyyyMMdd integers sort in day order, so this tests compareDate <= file day
		// <= today. With nDay 7, a file from 7 days ago passes, one from 8 days ago fails, and one
		// dated tomorrow fails the nNow check.
		if ( compareDate <= nTarget && nNow >= nTarget    )
			reVal = true;
		
		return reVal;
	}
	
	/**
	 * Returns the provider's cursor with id, data path and modification time, newest first. The
	 * caller owns the cursor and must close it.
	 */
	public Cursor getPictureListCursor( Context context )
	{
		String[] projections = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_MODIFIED };
		String order = MediaStore.Images.Media.DATE_MODIFIED + " desc";
		ContentResolver cr = context.getContentResolver();
		return cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projections, null, null, order);
	}
	
	public Cursor getVideoListCursor( Context context )
	{
		String[] projections = {MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA, MediaStore.Video.Media.DATE_MODIFIED };
		String order = MediaStore.Video.Media.DATE_MODIFIED + " desc";
		ContentResolver cr = context.getContentResolver();
		return cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projections, null, null, order);
	}
	
	/**
	 * Adds ALBUM_ID to the columns, with the same newest-first order as the image and video
	 * cursors.
	 */
	public Cursor getMusicListCursor( Context context )
	{
		String[] projections = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DATE_MODIFIED, MediaStore.Audio.Media.ALBUM_ID };
		String order = MediaStore.Audio.Media.DATE_MODIFIED + " desc";
		ContentResolver cr = context.getContentResolver();
		return cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projections, null, null, order);
	}
}
