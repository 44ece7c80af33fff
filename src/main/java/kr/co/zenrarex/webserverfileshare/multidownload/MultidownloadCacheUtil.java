package kr.co.zenrarex.webserverfileshare.multidownload;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Keeps the resume header of a file-id download (a JSON object with "offset", "lastfilepath")
 * in the shared preferences file named by prefName, one entry per file id.
 */
public class MultidownloadCacheUtil {

	private static MultidownloadCacheUtil instance = null;

	public static synchronized MultidownloadCacheUtil getInstance() {
		if (instance == null) {
			instance = new MultidownloadCacheUtil();
		}
		return instance;
	}

	private MultidownloadCacheUtil() {
	}

	private SharedPreferences getPref(Context context, String prefName) {
		return context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
	}

	/**
	 * Returns the stored header of fileid. When none is stored, a new header holding only
	 * "fileid" is returned, so a download can fill it in; null only when context or fileid is
	 * missing.
	 */
	@SuppressWarnings("unchecked")
	public JSONObject getPrefFileidHeader(Context context, String prefName, String fileid) {
		if (context == null || fileid == null) {
			return null;
		}
		String stored = getPref(context, prefName).getString(fileid, null);
		if (stored != null) {
			try {
				Object obj = new JSONParser().parse(stored);
				if (obj instanceof JSONObject) {
					return (JSONObject) obj;
				}
			} catch (Exception e) {
				// A damaged entry counts as none.
			}
		}
		JSONObject header = new JSONObject();
		header.put("fileid", fileid);
		return header;
	}

	public boolean setPrefFileidHeader(Context context, String prefName, String fileid, String json) {
		if (context == null || fileid == null || json == null) {
			return false;
		}
		return getPref(context, prefName).edit().putString(fileid, json).commit();
	}

	public boolean removePrefFileidHeader(Context context, String prefName, String fileid) {
		if (context == null || fileid == null) {
			return false;
		}
		return getPref(context, prefName).edit().remove(fileid).commit();
	}
}
