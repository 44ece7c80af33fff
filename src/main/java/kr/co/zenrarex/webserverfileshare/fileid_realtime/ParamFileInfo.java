package kr.co.zenrarex.webserverfileshare.fileid_realtime;

import org.json.simple.JSONArray;

/**
 * An ordered list of file names (addString) or file sizes (addLong) for the create request. It is
 * sent as a JSON array text, for example ["a.jpg","b.mp4"] or [1024,2048].
 */
public class ParamFileInfo {

	private final JSONArray values = new JSONArray();

	@SuppressWarnings("unchecked")
	public void addString(String value) {
		values.add(value);
	}

	@SuppressWarnings("unchecked")
	public void addLong(long value) {
		values.add(Long.valueOf(value));
	}

	public int size() {
		return values.size();
	}

	/**
	 * The JSON array text.
	 */
	public String getParam() {
		return values.toJSONString();
	}

	@Override
	public String toString() {
		return getParam();
	}
}
