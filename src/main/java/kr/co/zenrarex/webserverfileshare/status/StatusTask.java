/*
 * Posts an email and password as a UTF-8 form to the given URL on a worker thread and turns the
 * JSON reply into a StatusResult. The listener gets onRequest before the work starts and
 * onResponse after it ends, on the thread AsyncTask uses for those callbacks. A Success reply
 * fills in the used and max figures, and any other reply fills in the server's Message. Any
 * exception while sending or parsing produces a null result instead.
 */
package kr.co.zenrarex.webserverfileshare.status;

import android.annotation.SuppressLint;
import android.os.AsyncTask;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import kr.co.zenrarex.util.HttpClientHelper;
import kr.co.zenrarex.webserverfileshare.util.lang.Language;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

@SuppressLint("NewApi")
public class StatusTask extends AsyncTask<StatusParams, StatusProgress, StatusResult> {

	/**
	 * May be null; each callback checks it first, so the task also runs without a listener.
	 */
	private StatusTaskListener listener;


	public StatusTask(StatusTaskListener listener) {
		this.listener = listener;
	}


	/**
	 * Status 요청 시작
	 */
	@Override
	protected void onPreExecute() {
		if(this.listener != null) {
			listener.onRequest();
		}
		super.onPreExecute();
	}


	/**
	 * Status 응답 완료
	 */
	@Override
	protected void onPostExecute(StatusResult result) {
		if(this.listener != null) {
			listener.onResponse(result);
		}
		super.onPostExecute(result);
	}


	/**
	 * Status 응답 중간 과정(완료 x)
	 */
	@Override
	protected void onProgressUpdate(StatusProgress... values) {
		super.onProgressUpdate(values);
	}


	/**
	 * Status doInbackground 동작 수행
	 */
	@Override
	protected StatusResult doInBackground(StatusParams... params) {

		// Only the first StatusParams is read; any further arguments to execute are ignored.
		String strEmail = params[0].getEmail();
		String strUrl = params[0].getUrl();
		String strPassword = params[0].getPassword();
		Language lang = params[0].getLang();
		int nBufsize = params[0].getnBufsize();

		//Post필드생성 - 이메일, 비밀번호.
		List<NameValuePair> list_PostParameter = new ArrayList<NameValuePair>();
		list_PostParameter.add(new BasicNameValuePair("email", strEmail));
		list_PostParameter.add(new BasicNameValuePair("password", strPassword));

		//HttpClient객체 생성
		HttpClientHelper helper = new HttpClientHelper();
		DefaultHttpClient client = helper.getSSLClient(nBufsize);

		//HttpPost 생성
		HttpPost httpPost =
				helper.getPostRequest(strUrl, lang);

		//HttpPost객체에 entity(Post필드) 생성
		UrlEncodedFormEntity entity = null;
		try {
			// If UTF-8 were unsupported, entity stays null and that null is set on the request.
			entity = new UrlEncodedFormEntity(list_PostParameter, "utf-8");
		} catch(UnsupportedEncodingException e1) {

		}
		httpPost.setEntity(entity);
		try {
			// Post요청실행
			String responseString = helper.getResponseString(client, httpPost);

			JSONParser parser = new JSONParser();
			JSONObject resultObj = (JSONObject) parser.parse(responseString);

			StatusResult result = new StatusResult();
			String resResult = (String) resultObj.get("Result");
			// A reply without Result makes this equals call throw, which ends in the null return
			// below.
			if(resResult.equals("Success")) result.setSuccess(true);
			else result.setSuccess(false);

			if(result.isSuccess()) {
				// json-simple parses whole numbers as Long, so these casts fit numeric used and
				// max fields.
				result.setUsed((Long) resultObj.get("used"));
				result.setMax((Long) resultObj.get("max"));
			} else {
				result.setMsg((String) resultObj.get("Message"));
			}

			// The client is also shut down on the failure path below, so each run releases it.
			client.getConnectionManager().shutdown();
			return result;
		} catch(Exception e) {

		}
		client.getConnectionManager().shutdown();
		return null;
	}
}
