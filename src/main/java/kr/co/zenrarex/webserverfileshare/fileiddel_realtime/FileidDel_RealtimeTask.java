package kr.co.zenrarex.webserverfileshare.fileiddel_realtime;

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
 * Drops a real-time file id on the server once its transfer is over, cancelled or has gone
 * direct, so that nobody can look it up any more. Callers usually pass a null listener.
 */
@SuppressLint("NewApi")
public class FileidDel_RealtimeTask extends AsyncTask<FileidDel_RealtimeTaskParams, Void, String[]> {

	private FileidDel_RealtimeTaskListener listener;

	public FileidDel_RealtimeTask(FileidDel_RealtimeTaskListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onPostExecute(String[] result) {
		if (listener != null) {
			listener.onFileidDelResponse(result != null && "Success".equals(result[0]), result != null ? result[1] : null);
		}
		super.onPostExecute(result);
	}

	/**
	 * Returns { Result, Message } of the reply, or null when the request failed.
	 */
	@Override
	protected String[] doInBackground(FileidDel_RealtimeTaskParams... params) {
		String fileid = params[0].getFileid();
		if (fileid == null) {
			return null;
		}
		String url = Constants.URL_SSL_DOMAIN + "fileiddel_realtime/" + URLEncoder.encode(fileid);

		HttpClientHelper helper = new HttpClientHelper();
		DefaultHttpClient httpClient = helper.getSSLClient(params[0].getnBufsize());
		HttpPost httpPost = helper.getPostRequest(url, params[0].getLang());
		try {
			String responseString = helper.getResponseString(httpClient, httpPost);
			JSONObject responseObj = (JSONObject) new JSONParser().parse(responseString);
			return new String[] { (String) responseObj.get("Result"), (String) responseObj.get("Message") };
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		return null;
	}
}
