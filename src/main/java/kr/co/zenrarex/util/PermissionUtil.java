/*
 * Lazily created singleton of checks on whether paths can be written, mostly by opening a probe
 * file "a.txt" in append mode and closing it again. The probe is deleted only when it did not
 * exist beforehand, so an existing file of that name keeps its content. Any failure to open or
 * close it counts as not writable.
 */
package kr.co.zenrarex.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

import kr.co.zenrarex.flyingfile.common.util.SDMemoryChecker;

public class PermissionUtil {

	private static PermissionUtil instance;
	
	public static PermissionUtil getInstance() {
        if (instance == null)
        	instance = new PermissionUtil();
        return instance;
    }
	
	public boolean isAbleFileWritePath(String rootPath){
		FileOutputStream mOutput = null;
		boolean noFile = false;
		
		try {
			File file = new File(rootPath);
			
			if(file.isDirectory() == true){
				
				file = new File(rootPath + "/a.txt");
				
				noFile = file.exists();
				mOutput = new FileOutputStream(file, true);
	            mOutput.close();

	            if (noFile == false) {
	                file.delete();
	            } 
				
			} else {
				// For a path that is not a directory, the path itself is opened in append mode,
				// which creates the file if it does not exist.
				mOutput = new FileOutputStream(file, true);
			}
			
			mOutput.close();

		} catch (Exception ex) {
			return false;
		}
		
		return true;
	}
	
	public boolean isSecondaryStorage(Context context, String path){
		String storage = SDMemoryChecker.getExternalStorages(context);
		
		if(storage == null)
			return false;
		
		// Both strings are lower-cased for a case-insensitive prefix test: storage
		// "/storage/extSdCard" matches path "/Storage/ExtSdCard/DCIM".
		storage = storage.toLowerCase(Locale.ENGLISH);
		path = path.toLowerCase(Locale.ENGLISH);
		
		if(path.startsWith(storage) == true)
			return true;
		else 
			return false;
	}
	
	/**
	 * 경로에 쓸 수 있거나, 쓸 수 없어도 내용이 있는 폴더이면 true
	 */
	@SuppressLint("NewApi") public boolean isExistPath(String rootPath){
		if(rootPath == null)
			return false;
		
		File file = new File(rootPath + "/a.txt");
		boolean noFile;
		try {
			noFile = file.exists();
			FileOutputStream mOutput = new FileOutputStream(file, true);
			mOutput.close(); 
            if (noFile == false) {
                file.delete();
            } 
		} catch (Exception e) {
			
			// When the probe cannot be written, the path still counts as existing if it is a
			// directory with at least one entry; a null listing or an empty directory returns
			// false.
			if(new File(rootPath).isDirectory()){
				File [] oldFile = new File(rootPath).listFiles();
				 
				if(oldFile == null || oldFile.length == 0)
					return false;
			} else {
				return false;
			}
			
		}
		return true;
	}
	
	@SuppressLint({ "NewApi", "DefaultLocale" }) public boolean isFolderWritePermission(String rootPath){
		// The probe runs only on API level 19; every other level returns true without touching the
		// file system.
		if(Build.VERSION.SDK_INT == 19){
			File file = new File(rootPath + "/a.txt"); 
			FileOutputStream mOutput;
			boolean noFile = file.exists();
			
			try {
				mOutput = new FileOutputStream(file, true);
				mOutput.close(); 
	            if (noFile == false) {
	                file.delete();
	            }  
			} catch (FileNotFoundException e) {
				return false;
			} catch (IOException e) {
				return false;
			}
		}
		
		return true;
	}
	
	@SuppressLint({ "NewApi", "DefaultLocale" }) public boolean isFileWritePermission(String rootPath){
		
		if(Build.VERSION.SDK_INT == 19){
			File file = new File(rootPath); 
			
			try {
				// The result of createNewFile is ignored, so a file that already exists also
				// returns true; only an exception returns false.
				file.createNewFile();
	        } catch (FileNotFoundException e) {
				return false;
			} catch (IOException e) {
				return false;
			}
		}
		
		return true;
	}
	
}
