/*
 * Lazily created singleton that forwards a file name and a message to Log.i, under tag "LogOut"
 * for output and tag "outputFileList" for outputFileList.
 */
package kr.co.zenrarex.util;

import android.annotation.SuppressLint;

import kr.co.zenrarex.flyingfile.util.Log;

@SuppressLint("SimpleDateFormat")
public class LogOuter {

	private static LogOuter instance;
	
	public static LogOuter getInstance() {
        if (instance == null)
        	instance = new LogOuter();
        return instance;
    }
	
	/**
	 * Synchronized on the shared instance, so calls from different threads are logged one at a
	 * time.
	 */
	public synchronized void output(String strFileName, String strMsg) {
		Log.i("LogOut", "strFileName" + strFileName + ", str: " + strMsg);
	}
	
	public synchronized void outputFileList(String strFileName, String strMsg) {
		Log.i("outputFileList", "strFileName" + strFileName + ", str: " + strMsg);
	}
	
	
	
}
