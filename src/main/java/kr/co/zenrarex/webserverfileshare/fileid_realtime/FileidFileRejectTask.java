package kr.co.zenrarex.webserverfileshare.fileid_realtime;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import kr.co.zenrarex.flyingfile.util.Log;
import kr.co.zenrarex.util.DeviceUtill;
import kr.co.zenrarex.util.HttpClientHelper;
import kr.co.zenrarex.webserverfileshare.Constants;
import kr.co.zenrarex.webserverfileshare.util.lang.LanguageUtil;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Tells the server that this device refuses an incoming file id (pushed to it by a sender that
 * picked it as favourite) because another transfer is running. Fire-and-forget: the reply is only
 * logged.
 */
@SuppressLint("NewApi")
public class FileidFileRejectTask extends AsyncTask<Params, Void, Void> {

	private Context context;
	private String fileid;
	private String senderUUID;
	private String senderType;

	/**
	 * @param fileid     the refused file id
	 * @param senderUUID the sending device ("uuid" of the push's info)
	 * @param senderType its device type ("sender_type" of the push's info)
	 */
	public FileidFileRejectTask(Context context, String fileid, String senderUUID, String senderType) {
		this.context = context;
		this.fileid = fileid;
		this.senderUUID = senderUUID;
		this.senderType = senderType;
	}

	@Override
	protected Void doInBackground(Params... params) {
		if (fileid == null) {
			return null;
		}
		String url = Constants.URL_SSL_DOMAIN + "reject/" + URLEncoder.encode(fileid);

		List<NameValuePair> list = new ArrayList<NameValuePair>();
		if (senderUUID != null) list.add(new BasicNameValuePair("uuid", senderUUID));
		if (senderType != null) list.add(new BasicNameValuePair("sender_type", senderType));
		try {
			list.add(new BasicNameValuePair("receiver_uuid", DeviceUtill.getAndroidID(context)));
		} catch (Exception e) {
		}

		HttpClientHelper helper = new HttpClientHelper();
		DefaultHttpClient httpClient = helper.getSSLClient(256 * 1024);
		HttpPost httpPost = helper.getPostRequest(url, LanguageUtil.getInstance().getLanguage(context));
		try {
			httpPost.setEntity(new UrlEncodedFormEntity(list, "utf-8"));
		} catch (UnsupportedEncodingException e) {
		}
		try {
			String responseString = helper.getResponseString(httpClient, httpPost);
			JSONObject responseObj = (JSONObject) new JSONParser().parse(responseString);
			Log.d("FileidFileRejectTask", "reject " + fileid + " : " + responseObj.get("Result"));
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		return null;
	}
}
