/*
 * Runs one POST to the skiplist endpoint off the UI thread and turns the reply into a map from
 * file index to bytes present. onPreExecute and onPostExecute notify the listener around the
 * request, doInBackground sends it and reads the JSON, and parse splits the existfiles text. A
 * failure inside the request or its parsing still yields a result object, so the listener gets
 * one.
 */
package kr.co.zenrarex.webserverfileshare.skiplist;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.AsyncTask;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import kr.co.zenrarex.flyingfile.util.Log;
import kr.co.zenrarex.util.HttpClientHelper;
import kr.co.zenrarex.webserverfileshare.Constants;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Asks the server which parts of the files of a file id the receiver already has, before the
 * sender starts (or resumes) sending. The server answers with the "existfiles" the receiver gave
 * when it asked for the download, in the form "index:size|index:size".
 */
@SuppressLint("NewApi")
public class SkipListTask extends AsyncTask<SkipListTaskParams, Void, SkipListTaskResult> {

	private Activity activity;
	private SkipListTaskListener listener;

	public SkipListTask(Activity activity, SkipListTaskListener listener) {
		this.activity = activity;
		this.listener = listener;
	}

	@Override
	protected void onPreExecute() {
		if (listener != null) {
			listener.onSkipListRequest();
		}
		super.onPreExecute();
	}

	@Override
	protected void onPostExecute(SkipListTaskResult result) {
		if (listener != null) {
			listener.onSkipListResult(result);
		}
		super.onPostExecute(result);
	}

	@Override
	protected SkipListTaskResult doInBackground(SkipListTaskParams... params) {
		SkipListTaskResult result = new SkipListTaskResult();
		String fileid = params[0].getFileid();
		// Without a file id no request is made and the result keeps its defaults: isSuccess false,
		// itemList null.
		if (fileid == null) {
			return result;
		}
		// The id is URL-encoded so it stays one path segment; a slash in it becomes %2F and cannot
		// add a level to the path.
		String url = Constants.URL_SSL_DOMAIN + "skiplist/" + URLEncoder.encode(fileid);

		HttpClientHelper helper = new HttpClientHelper();
		DefaultHttpClient httpClient = helper.getSSLClient(params[0].getBufsize());
		HttpPost httpPost = helper.getPostRequest(url, params[0].getLang());
		try {
			String responseString = helper.getResponseString(httpClient, httpPost);
			// A reply that is not a JSON object makes this cast throw, which the catch below turns
			// into a failed result.
			JSONObject responseObj = (JSONObject) new JSONParser().parse(responseString);
			result.setSuccess("Success".equals(responseObj.get("Result")));
			if (result.isSuccess()) {
				Object existfiles = responseObj.get("existfiles");
				// existfiles may be a string or another JSON value, so it is turned into text
				// first; a missing key becomes null and so a null map.
				result.setItemList(parse(existfiles != null ? String.valueOf(existfiles) : null));
			} else {
				result.setMsg((String) responseObj.get("Message"));
			}
		} catch (Exception e) {
			Log.e("SkipListTask", "skiplist failed: " + e);
			// Without a list the sender simply starts every file from byte 0.
			result.setSuccess(false);
			result.setItemList(null);
		} finally {
			// Runs on success and failure alike, so the client's connections are released after
			// every request.
			httpClient.getConnectionManager().shutdown();
		}
		return result;
	}

	/**
	 * "0:100|2:40" gives {0=100, 2=40}; null, empty or "null" gives null.
	 */
	static Map<Integer, Long> parse(String data) {
		// Blank text and the literal text null both mean the receiver has nothing yet.
		if (data == null || data.trim().length() == 0 || data.trim().equals("null")) {
			return null;
		}
		Map<Integer, Long> map = new HashMap<Integer, Long>();
		String[] entries = data.trim().split("\\|");
		for (int i = 0; i < entries.length; i++) {
			// An entry must split into exactly two parts, so "5" or "1:2:3" is skipped, and a part
			// that is not a number is dropped by the catch; "0:100|x:5|2" gives {0=100}.
			String[] pair = entries[i].split(":");
			if (pair.length != 2) {
				continue;
			}
			try {
				map.put(Integer.parseInt(pair[0].trim()), Long.parseLong(pair[1].trim()));
			} catch (NumberFormatException e) {
			}
		}
		// When every entry was dropped the answer is null rather than an empty map, so callers
		// test for null only.
		return map.isEmpty() ? null : map;
	}
}
