/*
 * Sends a form POST to the filelist address named by the trimmed file id, adding the typed and own
 * emails, this device's address, the listening port, the device id and the app version whenever
 * each is available. The JSON reply is mapped field by field into a FileListTaskResult through the
 * lenient toStr, toLong and toBool converters, so odd or missing values turn into null, 0 or false
 * instead of failing. onPreExecute calls onRequest first, and onPostExecute passes the result, or
 * null on any failure, to onResponse.
 */
package kr.co.zenrarex.webserverfileshare.filelist;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import kr.co.zenrarex.flyingfile.FlyingFileApplication;
import kr.co.zenrarex.flyingfile.util.Common;
import kr.co.zenrarex.flyingfile.util.Log;
import kr.co.zenrarex.util.DeviceUtill;
import kr.co.zenrarex.util.HttpClientHelper;
import kr.co.zenrarex.webserverfileshare.Constants;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Looks up a file id typed in (or opened from a link) by the receiver: which files it holds, how
 * to get them (relay host, direct address of the sender) and whether resuming is allowed. The
 * receiver's own address and the port it listens on go with the request, so that the server can
 * hand them to the sender for a direct connection.
 */
@SuppressLint("NewApi")
public class FileListTask extends AsyncTask<FileListTaskParams, Void, FileListTaskResult> {

	private FileListTaskListener listener;
	private Context context;
	private String port;

	/**
	 * @param port the local port this receiver listens on for a direct connection (may be null)
	 */
	public FileListTask(FileListTaskListener listener, Context context, String port) {
		this.listener = listener;
		this.context = context;
		this.port = port;
	}

	@Override
	protected void onPreExecute() {
		if (listener != null) {
			listener.onRequest();
		}
		super.onPreExecute();
	}

	@Override
	protected void onPostExecute(FileListTaskResult result) {
		if (listener != null) {
			listener.onResponse(result);
		}
		super.onPostExecute(result);
	}

	@Override
	protected FileListTaskResult doInBackground(FileListTaskParams... params) {
		FileListTaskParams p = params[0];
		// A null id becomes "", and spaces typed around the id are dropped before it is encoded
		// into the path; for example " 12345 " is sent as "12345".
		String fileid = p.getFileid() != null ? p.getFileid().trim() : "";
		String url = Constants.URL_SSL_DOMAIN + "filelist/" + URLEncoder.encode(fileid);

		List<NameValuePair> list = new ArrayList<NameValuePair>();
		if (p.getEmail() != null) list.add(new BasicNameValuePair("email", p.getEmail()));
		if (p.getUseremail() != null) list.add(new BasicNameValuePair("myemail", p.getUseremail()));
		// If the address or device id cannot be read, only that field is left out and the look-up
		// still goes ahead.
		try {
			String ip = Common.getInstance().getMobileIp(context);
			if (ip != null) list.add(new BasicNameValuePair("ip", ip));
		} catch (Exception e) {
		}
		// A null port is left out of the form.
		if (port != null) list.add(new BasicNameValuePair("port", port));
		try {
			String uuid = DeviceUtill.getAndroidID(context);
			if (uuid != null) list.add(new BasicNameValuePair("uuid", uuid));
		} catch (Exception e) {
		}
		list.add(new BasicNameValuePair("version", String.valueOf(FlyingFileApplication.FORCE_VERSION)));

		HttpClientHelper helper = new HttpClientHelper();
		DefaultHttpClient httpClient = helper.getSSLClient(p.getnBufsize());
		HttpPost httpPost = helper.getPostRequest(url, p.getLang());
		try {
			httpPost.setEntity(new UrlEncodedFormEntity(list, "utf-8"));
		} catch (UnsupportedEncodingException e) {
		}

		try {
			String responseString = helper.getResponseString(httpClient, httpPost);
			JSONObject obj = (JSONObject) new JSONParser().parse(responseString);

			FileListTaskResult result = new FileListTaskResult();
			result.setSuccess("Success".equals(obj.get("Result")));
			if (result.isSuccess()) {
				// The id as spelled in the reply is preferred; if the reply has none, the trimmed
				// id that was sent is kept.
				String replyId = toStr(obj.get("fileid"));
				result.setFileId(replyId != null ? replyId : fileid);

				JSONArray array = (JSONArray) obj.get("info");
				List<FileListTaskItem> items = new ArrayList<FileListTaskItem>();
				// A missing "info" array gives an empty list, never null, so callers can iterate
				// without checking.
				if (array != null) {
					for (int i = 0; i < array.size(); i++) {
						JSONObject item = (JSONObject) array.get(i);
						// A size given as the number 2048 or the text "2048" gives 2048, and a
						// missing one gives 0.
						items.add(new FileListTaskItem(toStr(item.get("name")), toLong(item.get("size"))));
					}
				}
				result.setInfo(items);
				result.setHost(toStr(obj.get("host")));
				result.setRealtime(toBool(obj.get("realtime")));
				result.setAppend(toBool(obj.get("append")));
				// A missing device type gives 0.
				result.setSenderdevicetype((int) toLong(obj.get("senderdevicetype")));
				result.setIp(toStr(obj.get("ip")));
				result.setPort(toStr(obj.get("port")));
				result.setServer(toBool(obj.get("is_server")));
				result.setSecure(toBool(obj.get("secure")));
			} else {
				result.setMsg(toStr(obj.get("Message")));
				// Secure is read on failure too, so a failed look-up still tells whether the id is
				// a secure one.
				result.setSecure(toBool(obj.get("secure")));
			}
			return result;
		} catch (Exception e) {
			Log.e("FileListTask", "lookup failed: " + e);
		} finally {
			// Done in finally so the client's connections are released on every path.
			httpClient.getConnectionManager().shutdown();
		}
		return null;
	}

	/**
	 * Missing values, JSON null, "" and the text "null" all give null.
	 */
	private static String toStr(Object value) {
		if (value == null) {
			return null;
		}
		// Numbers and booleans become their text; for example " 42 " gives "42".
		String s = String.valueOf(value).trim();
		return (s.length() == 0 || s.equals("null")) ? null : s;
	}

	private static long toLong(Object value) {
		// json-simple parses integers as Long and decimals as Double, which are used directly (a
		// Double is truncated). Text is parsed, and anything unparsable such as "12a" gives 0.
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		String s = toStr(value);
		if (s == null) {
			return 0;
		}
		try {
			return Long.parseLong(s);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * JSON true, 1, "T", "Y", "true" and "1" are true; anything else is false.
	 */
	private static boolean toBool(Object value) {
		if (value instanceof Boolean) {
			return ((Boolean) value).booleanValue();
		}
		if (value instanceof Number) {
			// Any non-zero number is true, so 2 counts as true here, while the text "2" is false
			// below.
			return ((Number) value).longValue() != 0;
		}
		String s = toStr(value);
		// Case is ignored for "T", "Y" and "true", so "t" and "TRUE" are true; "yes", "F" and "0"
		// are false.
		return s != null && (s.equalsIgnoreCase("T") || s.equalsIgnoreCase("Y") || s.equalsIgnoreCase("true") || s.equals("1"));
	}
}
