/*
 * Classifies a file or file name into a numeric category code by its lower-cased extension, and
 * turns a File into a display label or a category code. Both File-based methods go through
 * getFilyType(File), which reports directories first and otherwise classifies only the name
 * through getFilyType(String), so a path that does not exist is still classified by its name.
 * Categories are checked in the order picture, movie, music, document, app, and the first matching
 * suffix wins.
 */
package kr.co.zenrarex.util;

import android.annotation.SuppressLint;

import java.io.File;

@SuppressLint("DefaultLocale") public class FileTypeUtil {
	/**
	 * Category codes returned by getFilyType; FLAG_OTHERS means an unlisted extension, and
	 * FLAG_UNKNOWN means a name with no extension.
	 */
	public static final int FLAG_UNKNOWN = 0;
	public static final int FLAG_DIRECTORY = 10;
	public static final int FLAG_PICTURE = 21;
	public static final int FLAG_MOVIE = 22;
	public static final int FLAG_MUSIC = 23;
	public static final int FLAG_DOCUMENT = 24;
	public static final int FLAG_OTHERS = 25;
	public static final int FLAG_APP = 26;
	
	/**
	 * Labels returned by getStrFileType for each category; FLAG_STRING_UNKNOWN is also used for
	 * over-long extensions.
	 */
	public static final String FLAG_STRING_DIRECTORY = "Folder";
	public static final String FLAG_STRING_PICTURE = "Picture";
	public static final String FLAG_STRING_MOVIE = "Movie";
	public static final String FLAG_STRING_MUSIC = "Music";
	public static final String FLAG_STRING_DOCUMENT = "Document";
	public static final String FLAG_STRING_APP = "App";
	public static final String FLAG_STRING_UNKNOWN = "etc";
	
	public int getFilyType(File f) {
		String name = f.getName();
		// check directory
		if (f.isDirectory()) {
			return FLAG_DIRECTORY;
		} else {
			return getFilyType(name);
		}
	}
	
	public int getFilyType(String strName) {
		// image type
		// jpg, jpeg, png, bmp, gif, tif, tiff, pcx
		if(strName != null)
			strName = strName.toLowerCase();
		
		// Matching is on the lower-cased name, so "PHOTO.JPG" becomes "photo.jpg" and returns
		// FLAG_PICTURE.
		if (strName.endsWith(".jpg") || 
			strName.endsWith(".jpeg") || 
			strName.endsWith(".png") ||
			strName.endsWith(".bmp") ||
			strName.endsWith(".gif") || 
			strName.endsWith(".tif") || 
			strName.endsWith(".tiff") || 
			strName.endsWith(".pcx")
			) {
			return FLAG_PICTURE;
		}
		
		// movie type
		// mp4, avi, mpeg, asf, wmv, mpg, k3g, 3gp, skm, mkv, swf, mov, flv
		else if (strName.endsWith(".mp4") ||
				strName.endsWith(".avi") || 
				strName.endsWith(".mpeg") || 
				strName.endsWith(".asf") || 
				strName.endsWith(".wmv") || 
				strName.endsWith(".mpg") || 
				strName.endsWith(".k3g") || 
				strName.endsWith(".3gp") || 
				strName.endsWith(".skm") || 
				strName.endsWith(".mkv") || 
				strName.endsWith(".swf") ||
				strName.endsWith(".mov") ||
				strName.endsWith(".flv")) {
			return FLAG_MOVIE;
		}
		
		// music type
		// mp3, wav, mid, flac, ape, wma, ogg
		else if (strName.endsWith(".mp3") ||
				strName.endsWith(".wav") || 
				strName.endsWith(".mid") || 
				strName.endsWith(".flac") || 
				strName.endsWith(".ape") || 
				strName.endsWith(".wma") || 
				strName.endsWith(".ogg")) {
			return FLAG_MUSIC;
		}
		// document type
		// hwp, doc, docx, xls, xlsx, ppt, pptx, txt, pdf
		else if (strName.endsWith(".hwp") ||
			strName.endsWith(".doc") || 
			strName.endsWith(".docx") || 
			strName.endsWith(".xls") || 
			strName.endsWith(".xlsx") || 
			strName.endsWith(".ppt") || 
			strName.endsWith(".pptx") || 
			strName.endsWith(".txt") || 
			strName.endsWith(".pdf")) {
			return FLAG_DOCUMENT;
		}
		// app type
		else if (strName.endsWith(".apk")) {
			return FLAG_APP;
		}
		else {
			// Splitting on dots tells an unlisted extension apart from none: "archive.tar.gz"
			// gives three parts and FLAG_OTHERS, while "README" gives one part and FLAG_UNKNOWN;
			// "file." also gives one part because split drops trailing empty strings.
			String[] fileName = strName.split("\\.");
			if (fileName.length >= 2) {
				return FLAG_OTHERS;
			}
			return FLAG_UNKNOWN;
		}
	}
	
	public String getStrFileType(File f){
		int type = getFilyType(f);
		switch(type) {
		case FLAG_DIRECTORY:
			return FLAG_STRING_DIRECTORY;
		case FLAG_PICTURE:
			return FLAG_STRING_PICTURE;
		case FLAG_MOVIE:
			return FLAG_STRING_MOVIE;
		case FLAG_MUSIC:
			return FLAG_STRING_MUSIC;
		case FLAG_DOCUMENT:
			return FLAG_STRING_DOCUMENT;
		case FLAG_APP:
			return "APP";
		case FLAG_OTHERS:
			{
				// use the extension itself, unless it is too long
				String name = f.getName();
				String[] fileName = name.split("\\.");
				// For FLAG_OTHERS the label is the text after the last dot, for example "gz" for
				// "archive.tar.gz"; an extension longer than ten characters yields "etc" instead.
				if (fileName[fileName.length - 1].length() > 10)
					return FLAG_STRING_UNKNOWN;
				return fileName[fileName.length - 1];
			}
		default:
			return FLAG_STRING_UNKNOWN; 
		}
	}

	/**
	 * Returns the category code of f; FLAG_APP and any code without its own case fall to the
	 * default and come back as FLAG_UNKNOWN.
	 */
	public int getStrFileTypeNum(File f){

		int type = getFilyType(f);
		String name;

		switch(type) {
			case FLAG_DIRECTORY:
				return FLAG_DIRECTORY;
			case FLAG_PICTURE:
				return FLAG_PICTURE;
			case FLAG_MOVIE:
				return FLAG_MOVIE;
			case FLAG_MUSIC:
				return FLAG_MUSIC;
			case FLAG_DOCUMENT:
				return FLAG_DOCUMENT;
			case FLAG_OTHERS:
				name = f.getName();
				String[] fileName = name.split("\\.");
				return FLAG_OTHERS;

			case FLAG_UNKNOWN:

			default:
				return FLAG_UNKNOWN;
		}

	}
	
}
