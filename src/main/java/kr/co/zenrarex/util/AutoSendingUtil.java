/*
 * Stores per-PC progress for automatic sending and receiving in two places: SharedPreferences
 * files and serialized list files in the app's external cache. Each preference file is named by a
 * prefix ("receive_", "send_" or "PCrecv_") plus a PC identifier. Inside, it holds the keys idx,
 * fail, all, jump and sync as ints, flags or strings. Each list file sits under the external cache
 * directory, in a folder named for the current account plus "/And". Storing a null list deletes
 * that file and also clears the matching preference keys. All callers share the single instance
 * returned by getInstance.
 */
package kr.co.zenrarex.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import kr.co.zenrarex.flyingfile.domain.FileInfoItem_PC;
import kr.co.zenrarex.flyingfile.domain.FileItem;

public class AutoSendingUtil
{
	/**
	 * Created by getInstance on its first call, then reused for every later call.
	 */
	private static AutoSendingUtil instance = null;
	public static AutoSendingUtil getInstance()
	{
		if( instance == null )
			instance = new AutoSendingUtil();
		
		return instance;
	}

	/**
	 * Deletes strPath recursively, children first, so each directory is already empty when delete
	 * runs on it. Any exception ends the walk silently. For example, a plain-file path makes
	 * listFiles return null, so the loop throws and nothing is removed. The result is a new empty
	 * list whether or not anything was deleted.
	 */
	public List<FileInfoItem_PC> removeAll( String strPath )
	{
		try
		{
			File root = new File( strPath );
			if( root.exists() )
			{
				for( File f : root.listFiles() )
				{
					if( f.isDirectory() )
						removeAll( f.getAbsolutePath() );
					else
						f.delete();
				}
				root.delete();
			}
		}
		catch( Exception e ) {}
		
		return new ArrayList<FileInfoItem_PC>();
	}
	/**
	 * Clears every key that the receive_ methods write (idx, fail, all, jump) for this PC. commit
	 * writes synchronously before returning.
	 */
	public void removeReceiveIdx( Context _context, String _pcName )
	{
		SharedPreferences pref = _context.getSharedPreferences( "receive_" + _pcName, 0 );
		SharedPreferences.Editor editor = pref.edit();
		editor.remove( "idx" );
		editor.remove( "fail" );
		editor.remove( "all" );
		editor.remove( "jump" );
		editor.commit();
	}
	
	/**
	 * Overwrites the stored receive position. getReceiveIdx reads it back, with 0 when nothing was
	 * stored.
	 */
	public void putReceiveIdx( Context _context, String _pcName, int nIdx )
	{
		SharedPreferences pref = _context.getSharedPreferences( "receive_" + _pcName, 0 );
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt( "idx", nIdx );
		editor.commit();
	}
	public int getReceiveIdx( Context _context, String _pcName )
	{
		SharedPreferences pref = _context.getSharedPreferences( "receive_" + _pcName, 0 );
		return pref.getInt( "idx", 0 );
	}
	/**
	 * Appends nIdx to a comma-terminated string, so recording 3 then 7 stores "3,7,". Duplicates
	 * are kept: recording 3 twice stores "3,3,".
	 */
	public void putReceiveFailIdx( Context _context, String _pcName, int nIdx )
	{
		SharedPreferences pref = _context.getSharedPreferences( "receive_" + _pcName, 0 );
		String strFail = pref.getString( "fail", null );
		if( strFail == null ) strFail = "";
		strFail += nIdx + ",";
		
		SharedPreferences.Editor editor = _context.getSharedPreferences( "receive_" + _pcName, 0 ).edit();
		editor.putString( "fail", strFail );
		editor.commit();
	}
	/**
	 * Returns null, not an empty list, when no fail entry exists or the entry has no comma.
	 * Otherwise split drops the trailing empty piece, so "3,7," yields [3, 7]. A piece that is not
	 * an integer makes parseInt throw NumberFormatException out of this method.
	 */
	public List<Integer> getReceiveFailIdx( Context _context, String _pcName )
	{
		SharedPreferences pref = _context.getSharedPreferences( "receive_" + _pcName, 0 );
		String strFail = pref.getString( "fail", null );
		if(strFail == null || !strFail.contains(","))return null;
		
		String orgString[]=strFail.split(",");
		List<Integer> list = new ArrayList<Integer>();
		for(int i=0; i< orgString.length; i++){
			list.add(Integer.parseInt(orgString[i]));
		}
		return list;
	}	
	/**
	 * Stores the pair as one string, "pcPath|phonePath". If either part is null, nothing is
	 * written and any earlier pair stays.
	 */
	public void putRecvJump( Context _context, String _pcMac, String _pcPath, String _phonePath )
	{
		if( _pcPath != null && _phonePath != null )
		{
			String payload = _pcPath + "|" + _phonePath;
			SharedPreferences.Editor editor = _context.getSharedPreferences( "receive_" + _pcMac, 0 ).edit();
			editor.putString( "jump", payload );
			editor.commit();
		}
	}
	/**
	 * Returns the stored phone path only when the stored PC path equals _pcPath. For a stored
	 * "A|B", asking for "A" gives "B" and asking for "C" gives null. A missing entry, or one
	 * without "|", also gives null, and any exception is swallowed into null.
	 */
	public String getRecvJump( Context _context, String _pcMac, String _pcPath )
	{
		try
		{
			SharedPreferences pref = _context.getSharedPreferences( "receive_" + _pcMac, 0 );
			String strJump = pref.getString( "jump", null );
			if( strJump == null || !strJump.contains( "|" ) ) return null;
			// The bar is escaped because split takes a regular expression, and a bare "|" would
			// match the empty string.
			String[] strJumps = strJump.split( "\\|" );
			if( strJumps.length <= 1 ) return null;
			if( strJumps[ 0 ].equals( _pcPath ) ) return strJumps[ 1 ];
		}
		catch( Exception e ) {}
		
		return null;
	}
	/**
	 * Stores the receive-side total under all; getRecvAll reads it back with 0 as the default.
	 */
	public void putRecvAll( Context _context, String _pcName, int nAll )
	{
		SharedPreferences pref = _context.getSharedPreferences( "receive_" + _pcName, 0 );
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt( "all", nAll );
		editor.commit();
	}
	public int getRecvAll( Context _context, String _pcName )
	{
		SharedPreferences pref = _context.getSharedPreferences( "receive_" + _pcName, 0 );
		return pref.getInt( "all", 0 );
	}
	
	/**
	 * Clears every send_ key, including sync, which removeSendIdx2 leaves alone. setSendList calls
	 * this when given a null list.
	 */
	public void removeSendIdx( Context _context, String _pcName )
	{
		SharedPreferences pref = _context.getSharedPreferences( "send_" + _pcName, 0 );
		SharedPreferences.Editor editor = pref.edit();
		editor.remove("idx");
		editor.remove("fail");
		editor.remove("all");
		editor.remove("jump");
		editor.remove("sync");
		editor.commit();
	}
	
	/**
	 * Drops only the fail list, leaving idx, all, jump and sync in place.
	 */
	public void removeSendIdx2( Context _context, String _pcName )
	{
		SharedPreferences pref = _context.getSharedPreferences("send_" + _pcName, 0);
		SharedPreferences.Editor editor = pref.edit();
		editor.remove("fail");
		editor.commit();
	}
	
	public void putSendIdx( Context _context, String _pcName, int nIdx )
	{
		SharedPreferences pref = _context.getSharedPreferences("send_" + _pcName, 0);
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt("idx", nIdx);
		editor.commit();
	}
	/**
	 * An absent value reads as -1 here, while getReceiveIdx yields 0 for the same case.
	 */
	public int getSendIdx( Context _context, String _pcName )
	{
		SharedPreferences pref = _context.getSharedPreferences( "send_" + _pcName, 0 );
		return pref.getInt( "idx", -1 );
	}
	public void putSendSync( Context _context, String _pcName, boolean bSync )
	{
		SharedPreferences pref = _context.getSharedPreferences( "send_" + _pcName, 0 );
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean( "sync", bSync );
		editor.commit();
	}
	public boolean getSendSync( Context _context, String _pcName )
	{
		SharedPreferences pref = _context.getSharedPreferences( "send_" + _pcName, 0 );
		return pref.getBoolean( "sync", false );
	}
	/**
	 * On the send side, jump is a boolean flag. The receive side stores a path-pair string under
	 * the same key name, but in a different preference file.
	 */
	public void putSendJump( Context _context, String _pcName, boolean bJump )
	{
		SharedPreferences pref = _context.getSharedPreferences( "send_" + _pcName, 0 );
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean( "jump", bJump );
		editor.commit();
	}
	public boolean getSendJump( Context _context, String _pcName )
	{
		SharedPreferences pref = _context.getSharedPreferences( "send_" + _pcName, 0 );
		return pref.getBoolean( "jump", false );
	}
	/**
	 * Uses the same comma-terminated format as putReceiveFailIdx, kept in the send_ file.
	 */
	public void putSendFailIdx( Context _context, String _pcName, int nIdx )
	{
		SharedPreferences pref = _context.getSharedPreferences( "send_" + _pcName, 0 );
		String strFail = pref.getString( "fail", null );
		if( strFail == null ) strFail = "";
		strFail += nIdx + ",";
		
		SharedPreferences.Editor editor = _context.getSharedPreferences( "send_" + _pcName, 0 ).edit();
		editor.putString( "fail", strFail );
		editor.commit();
	}
	/**
	 * Same parsing rules as getReceiveFailIdx: null when nothing is stored, otherwise one Integer
	 * per comma-separated piece.
	 */
	public List<Integer> getSendFailIdx( Context _context, String _pcName )
	{
		SharedPreferences pref = _context.getSharedPreferences( "send_" + _pcName, 0 );
		String strFail = pref.getString( "fail", null );
		if(strFail == null || !strFail.contains(","))return null;
		
		String orgString[]=strFail.split(",");
		List<Integer> list = new ArrayList<Integer>();
		for(int i=0; i< orgString.length; i++){
			list.add(Integer.parseInt(orgString[i]));
		}
		return list;
	}
	public void putSendAll( Context _context, String _pcName, int nAll )
	{
		SharedPreferences pref = _context.getSharedPreferences( "send_" + _pcName, 0 );
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt( "all", nAll );
		editor.commit();
	}
	public int getSendAll( Context _context, String _pcName )
	{
		SharedPreferences pref = _context.getSharedPreferences( "send_" + _pcName, 0 );
		return pref.getInt( "all", 0 );
	}
	/**
	 * Unlike putRecvJump, this does not skip null arguments. String concatenation turns a null
	 * part into the text "null" inside the stored pair.
	 */
	public void putPCRecvJump( Context _context, String _pcMac, String _savePath, String _writtenPath )
	{
		String payload = _savePath + "|" + _writtenPath;
		SharedPreferences.Editor editor = _context.getSharedPreferences( "PCrecv_" + _pcMac, 0 ).edit();
		editor.putString( "jump", payload );
		editor.commit();
	}
	/**
	 * Same lookup as getRecvJump, against the PCrecv_ file: returns the written path only when the
	 * stored save path equals _savePath.
	 */
	public String getPCRecvJump( Context _context, String _pcMac, String _savePath )
	{
		try
		{
			SharedPreferences pref = _context.getSharedPreferences( "PCrecv_" + _pcMac, 0 );
			String strJump = pref.getString( "jump", null );
			if( strJump == null || !strJump.contains( "|" ) ) return null;
			String[] strJumps = strJump.split( "\\|" );
			if( strJumps.length <= 1 ) return null;
			if( strJumps[ 0 ].equals( _savePath ) ) return strJumps[ 1 ];
		}
		catch( Exception e ) {}
		
		return null;
	}
	
	/**
	 * Writes a single int under idx in the PCrecv_ file, replacing the earlier value. Unlike
	 * putReceiveFailIdx, nothing is appended.
	 */
	public void putPCReceiveFailIdx( Context _context, String _pcName, int nIdx )
	{
		SharedPreferences.Editor editor = _context.getSharedPreferences( "PCrecv_" + _pcName, 0 ).edit();
		editor.putInt( "idx", nIdx );
		editor.commit();
	}
	public int getPCReceiveFailIdx( Context _context, String _pcName )
	{
		SharedPreferences pref = _context.getSharedPreferences( "PCrecv_" + _pcName, 0 );
		return pref.getInt( "idx", 0 );
	}
	/**
	 * Removes idx and jump, the only two keys that the PCrecv_ methods write.
	 */
	public void removePCReceiveIdx( Context _context, String _pcName )
	{
		SharedPreferences.Editor editor = _context.getSharedPreferences( "PCrecv_" + _pcName, 0 ).edit();
		editor.remove( "idx" );
		editor.remove( "jump" );
		editor.commit();
	}


	/**
	 * Reads the serialized receive list from externalCache/account/And/receive_pcName. The parent
	 * folders are created even on this read path. A missing file, unreadable data or a class
	 * mismatch all fall into the empty catch, which yields a new empty list instead of an error.
	 */
	public List<FileInfoItem_PC> getReceiveList(Context context, String pcName) {
		FileInputStream fileStream = null;
		try {
			File oFile = new File(context.getExternalCacheDir() + "/" + SharedPreferenceUtil.getInstance().getAccount(context) + "/And/receive_" + pcName);
			if(!oFile.getParentFile().exists())
				oFile.getParentFile().mkdirs();
			fileStream = new FileInputStream(oFile);
			ObjectInputStream inputStream = new ObjectInputStream(fileStream);
			// The cast is unchecked, so the serialized list object is returned as it is. Its
			// element types are only checked when callers use the elements.
			List<FileInfoItem_PC> fileList= (ArrayList<FileInfoItem_PC>) inputStream.readObject();

			return fileList;
		}
		catch(Exception e) {

		}
		finally {
			// Closing the file stream in finally runs on both the return path and the exception
			// path.
			if(fileStream != null)
				try { fileStream.close(); } catch(Exception e) {}
		}

		return new ArrayList<FileInfoItem_PC>();
	}

	/**
	 * A null list deletes the file and clears the receive_ preferences. Any other list overwrites
	 * the file. Exceptions are swallowed, so a failed write returns normally.
	 */
	public void setReceiveList(Context context, String pcName, List<FileInfoItem_PC> recvList) {
		try {
			File oFile = new File(context.getExternalCacheDir() + "/" + SharedPreferenceUtil.getInstance().getAccount(context) + "/And/receive_" + pcName);
			if(!oFile.getParentFile().exists())
				oFile.getParentFile().mkdirs();

			if(recvList == null) {
				if(oFile != null && oFile.exists()) {
					oFile.delete();
				}
				this.removeReceiveIdx(context, pcName);
			}
			else {
				// try-with-resources closes the ObjectOutputStream, and through it the file
				// stream, even when writeObject throws. FileOutputStream truncates any earlier
				// content first.
				try (ObjectOutputStream outputStream = new ObjectOutputStream(new FileOutputStream(oFile))) {
					outputStream.writeObject(recvList);
				}
			}
		}
		catch(Exception e) {
		}
	}
	/**
	 * Reports only whether the list file exists, not whether it can be deserialized.
	 * getReceiveList can still return an empty list when this returns true.
	 */
	public boolean isReceiveList(Context context, String pcName) {
		try {
			File oFile = new File(context.getExternalCacheDir() + "/" + SharedPreferenceUtil.getInstance().getAccount(context) + "/And/receive_" + pcName);
			if(oFile != null && oFile.exists()) {
				return true;
			}
		}
		catch(Exception e) {
		}

		return false;
	}

	/**
	 * Mirrors getReceiveList for the send_ file with FileItem elements, including the same
	 * empty-list fallback.
	 */
	public List<FileItem> getSendList(Context context, String pcName) {
		FileInputStream fileStream = null;
		try {
			File oFile = new File(context.getExternalCacheDir() + "/" + SharedPreferenceUtil.getInstance().getAccount(context) + "/And/send_" + pcName);
			if(!oFile.getParentFile().exists())
				oFile.getParentFile().mkdirs();
			fileStream = new FileInputStream(oFile);
			ObjectInputStream inputStream = new ObjectInputStream(fileStream);
			List<FileItem> fileList= (ArrayList<FileItem>) inputStream.readObject();
			return fileList;
		}
		catch(Exception e) {

		}
		finally {
			if(fileStream != null)
				try { fileStream.close(); } catch(Exception e) {}
		}

		return new ArrayList<FileItem>();
	}

	/**
	 * 자동보내기 리스트 저장용 함수
	 * @param context
	 * @param pcName
	 * @param sendList
	 */
	public void setSendList(Context context, String pcName, List<FileItem> sendList) {
		// The path is built and the parent folders created outside the try, so an exception here
		// reaches the caller, unlike one from the write below.
		File oFile = new File(context.getExternalCacheDir() + "/" + SharedPreferenceUtil.getInstance().getAccount(context) + "/And/send_" + pcName);
		if(!oFile.getParentFile().exists())
			oFile.getParentFile().mkdirs();

		try {
			// A null list clears both the file and every send_ preference key, including sync.
			if(sendList == null) {
				if(oFile != null && oFile.exists()) {
					oFile.delete();
				}
				this.removeSendIdx(context, pcName);
			}
			else {
				try (ObjectOutputStream outputStream = new ObjectOutputStream(new FileOutputStream(oFile))) {
					outputStream.writeObject(sendList);
				}
			}
		}
		catch(Exception e) {
		}

	}
	/**
	 * An existence check only, like isReceiveList.
	 */
	public boolean isSendList(Context context, String pcName) {
		try {
			File oFile = new File(context.getExternalCacheDir() + "/" + SharedPreferenceUtil.getInstance().getAccount(context) + "/And/send_" + pcName);
			if(oFile != null && oFile.exists()) {
				return true;
			}
		}
		catch(Exception e) {
		}

		return false;
	}
}
