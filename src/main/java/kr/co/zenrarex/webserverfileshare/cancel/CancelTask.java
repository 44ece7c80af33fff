/*
 * Runs one POST to the cancel address for the given file id off the UI thread and reduces the JSON
 * reply to a boolean, which onPostExecute hands to the listener when one was given. Only params[0]
 * is read.
 */
package kr.co.zenrarex.webserverfileshare.cancel;

import android.annotation.SuppressLint;
import android.os.AsyncTask;

import java.net.URLEncoder;

import kr.co.zenrarex.util.HttpClientHelper;
import kr.co.zenrarex.webserverfileshare.Constants;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Tells the server that the user cancelled the transfer of a file id (sender or receiver side), so
 * that the relay drops the other end. Callers usually pass a null listener.
 */
@SuppressLint("NewApi")
public class CancelTask extends AsyncTask<CancelTaskParams, Void, Boolean> {

	private CancelTaskListener listener;

	public CancelTask(CancelTaskListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (listener != null) {
			// A null result counts as failure, so the listener always gets a plain boolean.
			listener.onCancelResponse(result != null && result.booleanValue());
		}
		super.onPostExecute(result);
	}

	@Override
	protected Boolean doInBackground(CancelTaskParams... params) {
		String fileid = params[0].getFileid();
		// With no id there is nothing to cancel, and false is returned without any network call.
		if (fileid == null) {
			return false;
		}
		String url = Constants.URL_SSL_DOMAIN + "cancel/" + URLEncoder.encode(fileid);

		HttpClientHelper helper = new HttpClientHelper();
		DefaultHttpClient httpClient = helper.getSSLClient(params[0].getnBufsize());
		HttpPost httpPost = helper.getPostRequest(url, params[0].getLang());
		try {
			String responseString = helper.getResponseString(httpClient, httpPost);
			JSONObject responseObj = (JSONObject) new JSONParser().parse(responseString);
			// Only a "Result" field equal to "Success" gives true; a missing field gives false,
			// and any exception from the request or the parse falls through to false.
			return "Success".equals(responseObj.get("Result"));
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Done in finally so the client's connections are released on every path, including
			// the return from inside the try.
			httpClient.getConnectionManager().shutdown();
		}
		return false;
	}
}
