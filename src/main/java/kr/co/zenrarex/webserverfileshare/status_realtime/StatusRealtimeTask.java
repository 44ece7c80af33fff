/*
 * Posts the account's email to the status_realtime endpoint off the UI thread and reads back the
 * used and max byte counts. onPreExecute and onPostExecute notify the listener around the request,
 * doInBackground builds the form, sends it and parses the JSON, and toLong accepts either form of
 * a count. An exception in sending or parsing makes doInBackground return null, which reaches
 * onStatusRealtimeResult as is.
 */
package kr.co.zenrarex.webserverfileshare.status_realtime;

import android.annotation.SuppressLint;
import android.os.AsyncTask;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import kr.co.zenrarex.util.HttpClientHelper;
import kr.co.zenrarex.webserverfileshare.Constants;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Reads the file-id storage quota of an account (bytes used and maximum), as done after signing
 * in and before sending.
 */
@SuppressLint("NewApi")
public class StatusRealtimeTask extends AsyncTask<StatusRealtimeTaskParams, Void, StatusRealtimeTaskResult> {

	private StatusRealtimeTaskListener listener;

	public StatusRealtimeTask(StatusRealtimeTaskListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onPreExecute() {
		if (listener != null) {
			listener.onStatusRealtimeRequest();
		}
		super.onPreExecute();
	}

	@Override
	protected void onPostExecute(StatusRealtimeTaskResult result) {
		if (listener != null) {
			listener.onStatusRealtimeResult(result);
		}
		super.onPostExecute(result);
	}

	@Override
	protected StatusRealtimeTaskResult doInBackground(StatusRealtimeTaskParams... params) {
		String url = Constants.URL_SSL_DOMAIN + "status_realtime";

		List<NameValuePair> list = new ArrayList<NameValuePair>();
		// A null email is left out instead of being sent as empty text, so the form can be empty.
		if (params[0].getEmail() != null) {
			list.add(new BasicNameValuePair("email", params[0].getEmail()));
		}

		HttpClientHelper helper = new HttpClientHelper();
		DefaultHttpClient httpClient = helper.getSSLClient(params[0].getnBufsize());
		HttpPost httpPost = helper.getPostRequest(url, params[0].getLang());
		try {
			// UTF-8 is a charset every Java platform must support, so this catch has nothing to
			// handle.
			httpPost.setEntity(new UrlEncodedFormEntity(list, "utf-8"));
		} catch (UnsupportedEncodingException e) {
		}
		try {
			String responseString = helper.getResponseString(httpClient, httpPost);
			// A reply that is not a JSON object throws here and ends in the null return below.
			JSONObject responseObj = (JSONObject) new JSONParser().parse(responseString);

			StatusRealtimeTaskResult result = new StatusRealtimeTaskResult();
			result.setSuccess("Success".equals(responseObj.get("Result")));
			if (result.isSuccess()) {
				// A missing or non-numeric used or max makes toLong throw, so a success reply
				// without both counts also ends as null.
				result.setUsed(toLong(responseObj.get("used")));
				result.setMax(toLong(responseObj.get("max")));
			} else {
				result.setMsg((String) responseObj.get("Message"));
			}
			return result;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs after the result is returned as well as after an exception, so connections are
			// released either way.
			httpClient.getConnectionManager().shutdown();
		}
		return null;
	}

	/**
	 * json-simple gives whole numbers as Long, which are taken directly; text such as " 1024 " is
	 * trimmed and parsed to 1024.
	 */
	private static long toLong(Object value) {
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		return Long.parseLong(String.valueOf(value).trim());
	}
}
