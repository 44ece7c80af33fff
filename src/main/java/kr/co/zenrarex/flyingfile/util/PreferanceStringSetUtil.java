package kr.co.zenrarex.flyingfile.util;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.simple.JSONArray;
import org.json.simple.parser.JSONParser;

import java.util.ArrayList;

/**
 * The e-mail addresses signed in with on this phone, offered for completion on the sign-in
 * screen. Oldest first, newest last, each address once, at most MAX_ID entries.
 */
public class PreferanceStringSetUtil {

	private static final String PREF_NAME = "PreferanceStringSet";
	private static final String KEY_ID_LIST = "IDList";
	private static final int MAX_ID = 10;

	private static PreferanceStringSetUtil instance = null;

	public static PreferanceStringSetUtil getInstance() {
		if (instance == null) {
			instance = new PreferanceStringSetUtil();
		}
		return instance;
	}

	private SharedPreferences get(Context context) {
		return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	/** The stored addresses, oldest first; an empty list when none is stored. */
	public ArrayList<String> getIDList(Context context) {
		ArrayList<String> list = new ArrayList<String>();
		String stored = get(context).getString(KEY_ID_LIST, null);
		if (stored == null) {
			return list;
		}
		try {
			JSONArray array = (JSONArray) new JSONParser().parse(stored);
			for (Object o : array) {
				if (o != null) {
					list.add(o.toString());
				}
			}
		} catch (Exception e) {
			// A damaged value counts as no list.
		}
		return list;
	}

	/**
	 * Adds id as the newest entry (moving it there if it is already stored) and drops the oldest
	 * entries beyond MAX_ID. Null or empty ids are ignored.
	 */
	@SuppressWarnings("unchecked")
	public synchronized void putIDList(Context context, String id) {
		if (id == null || id.trim().length() == 0) {
			return;
		}
		id = id.trim();
		ArrayList<String> list = getIDList(context);
		list.remove(id);
		list.add(id);
		while (list.size() > MAX_ID) {
			list.remove(0);
		}
		JSONArray array = new JSONArray();
		array.addAll(list);
		get(context).edit().putString(KEY_ID_LIST, array.toJSONString()).apply();
	}

	/** Forgets every stored address. */
	public void clearIDList(Context context) {
		get(context).edit().remove(KEY_ID_LIST).apply();
	}
}
