package kr.co.zenrarex.webserverfileshare.fileid_realtime;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import kr.co.zenrarex.flyingfile.util.Log;
import kr.co.zenrarex.util.DeviceUtill;
import kr.co.zenrarex.util.HttpClientHelper;
import kr.co.zenrarex.util.SharedPreferenceUtil;
import kr.co.zenrarex.webserverfileshare.Constants;
import kr.co.zenrarex.webserverfileshare.util.lang.Language;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Asks the server for a new real-time file id for files about to be sent. The request carries the
 * file names and sizes, the sender's push key and device, and the sender's address and the port it
 * will listen on, so that a receiver can connect to it directly. The files themselves are sent
 * later by SendTask, once a receiver asks for them.
 */
@SuppressLint("NewApi")
public class FileidRealtimeTask extends AsyncTask<Params, Void, Result> {

	/**
	 * Device type of this app in the file-id service; the same value the receiving side writes as
	 * its OS byte on a direct connection.
	 */
	public static final int SENDER_TYPE_ANDROID = 1;

	private Context context;
	private FileidRealtimeTaskListener listener;
	private String ip;
	private int port;
	private int version;

	/**
	 * @param ip      this phone's address, offered to the receiver for a direct connection
	 * @param port    the local port the sender will listen on; handed back in Result.getPort()
	 * @param version the app's protocol version (FlyingFileApplication.FORCE_VERSION)
	 */
	public FileidRealtimeTask(Context context, FileidRealtimeTaskListener listener, String ip, int port, int version) {
		this.context = context;
		this.listener = listener;
		this.ip = ip;
		this.port = port;
		this.version = version;
	}

	@Override
	protected void onPreExecute() {
		if (listener != null) {
			listener.onCreateRequest();
		}
		super.onPreExecute();
	}

	@Override
	protected void onPostExecute(Result result) {
		if (listener != null) {
			listener.onCreateResponse(result);
		}
		super.onPostExecute(result);
	}

	@Override
	protected Result doInBackground(Params... params) {
		Params p = params[0];
		Language lang = p.getLang();
		String url = Constants.URL_SSL_DOMAIN + "fileid_realtime";

		List<NameValuePair> list = new ArrayList<NameValuePair>();
		addIfNotNull(list, "email", p.getEmail());
		addIfNotNull(list, "gcm_key", p.getGcmKey());
		list.add(new BasicNameValuePair("secure", p.isSecure() ? "T" : "F"));
		list.add(new BasicNameValuePair("append", p.isAppend() ? "T" : "F"));
		list.add(new BasicNameValuePair("filenames", p.getFileNames() != null ? p.getFileNames().getParam() : "[]"));
		list.add(new BasicNameValuePair("filesizes", p.getFileSizes() != null ? p.getFileSizes().getParam() : "[]"));
		addIfNotNull(list, "ip", ip);
		list.add(new BasicNameValuePair("port", String.valueOf(port)));
		list.add(new BasicNameValuePair("version", String.valueOf(version)));
		// This device, as the receiver's notification and a reject will name it.
		String uuid = null;
		String name = null;
		try {
			uuid = DeviceUtill.getAndroidID(context);
			name = SharedPreferenceUtil.getInstance().getDeviceName(context);
		} catch (Exception e) {
		}
		addIfNotNull(list, "uuid", uuid);
		list.add(new BasicNameValuePair("name", name != null ? name : Build.MODEL));
		list.add(new BasicNameValuePair("model", String.valueOf(Build.MODEL)));
		list.add(new BasicNameValuePair("sender_type", String.valueOf(SENDER_TYPE_ANDROID)));
		// The favourite device the id is meant for, when one was picked.
		addIfNotNull(list, "receiver_uuid", p.getReceiverUUID());
		if (p.getReceiverUUID() != null) {
			addIfNotNull(list, "receiver_type", p.getReceiverType());
			addIfNotNull(list, "receiver_name", p.getReceiverName());
		}

		HttpClientHelper helper = new HttpClientHelper();
		DefaultHttpClient httpClient = helper.getSSLClient(p.getnBufsize());
		HttpPost httpPost = helper.getPostRequest(url, lang);
		try {
			httpPost.setEntity(new UrlEncodedFormEntity(list, "utf-8"));
		} catch (UnsupportedEncodingException e) {
		}

		try {
			String responseString = helper.getResponseString(httpClient, httpPost);
			JSONObject responseObj = (JSONObject) new JSONParser().parse(responseString);

			Result result = new Result();
			result.setSuccess("Success".equals(responseObj.get("Result")));
			result.setPort(port);
			if (result.isSuccess()) {
				Object fileid = responseObj.get("fileid");
				result.setFileid(fileid != null ? String.valueOf(fileid) : null);
				// An answer without an id cannot be used.
				if (result.getFileid() == null || result.getFileid().length() == 0) {
					return null;
				}
			} else {
				result.setMsg((String) responseObj.get("Message"));
			}
			return result;
		} catch (Exception e) {
			Log.e("FileidRealtimeTask", "create failed: " + e);
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		return null;
	}

	private static void addIfNotNull(List<NameValuePair> list, String name, String value) {
		if (value != null) {
			list.add(new BasicNameValuePair(name, value));
		}
	}
}
