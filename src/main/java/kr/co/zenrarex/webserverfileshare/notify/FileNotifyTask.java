/*
 * Sends a POST with an empty UTF-8 form body to Constants.URL_SSL_DOMAIN followed by "notify/" and
 * the URL-encoded file id, then parses the JSON reply. It takes no parameters, reports no
 * progress, returns no result and has no listener. Any exception is printed and not rethrown, and
 * the client is shut down in every case.
 */
package kr.co.zenrarex.webserverfileshare.notify;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import kr.co.zenrarex.flyingfile.util.Log;
import kr.co.zenrarex.util.HttpClientHelper;
import kr.co.zenrarex.webserverfileshare.Constants;
import kr.co.zenrarex.webserverfileshare.util.lang.LanguageUtil;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

@SuppressLint("NewApi")
public class FileNotifyTask extends AsyncTask<Void, Void, Void> {

	/**
	 * Used only to look up the request language.
	 */
	private Context context;
	private String file_id;
	
	public FileNotifyTask(Context context, String file_id){
		this.context = context;
		this.file_id = file_id;
	}
	
	@Override
	protected Void doInBackground(Void... arg0) {
		String url = Constants.URL_SSL_DOMAIN + "notify";
		// The one-argument encode uses the platform default charset; for example, an id "a b"
		// becomes "a+b".
		url = url + "/" + URLEncoder.encode(file_id);

		Log.i("@@@@@@@@@", "notifynotifynotifynotifynotifynotifynotifynotifynotify");
		
	      // 3. 파라미터 설정
	      List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
	      
	      // 4. 서버 접속
  	  	  HttpClientHelper helper = new HttpClientHelper();
  	  	  // Fixed buffer size of 262144 bytes, the same value CountingOutputStream uses.
  	  	  DefaultHttpClient httpClient = helper.getSSLClient(262144);
  	  	  HttpPost httpPost = helper.getPostRequest(url, LanguageUtil.getInstance().getLanguage(context));
		  UrlEncodedFormEntity entity = null;
	  	  try {
	  		  // The list is empty, so the body carries no fields.
	  		  entity = new UrlEncodedFormEntity(list, "utf-8");
	  	  } catch (UnsupportedEncodingException e1) {
	  		  // Ignore it....
	  	  }
	  	  httpPost.setEntity(entity);
	  	  
	  	  try {
	  		  String responseString = helper.getResponseString(httpClient, httpPost);
	  		  
	  		  // 5. 응답 결과 얻음
	  		  JSONParser jsonParser = new JSONParser();
	  		  JSONObject responseObj = (JSONObject)jsonParser.parse(responseString);
	  		  // A reply that is not a JSON object fails the cast above and lands in the catch,
	  		  // which only prints the trace.
	  		  String result = (String)responseObj.get("Result");
	      }
	      catch(Exception excep){
	    	  excep.printStackTrace();
	      } 
	      finally {
	    	  // Runs after both success and failure, so the client's connections are always
	    	  // released.
	    	  httpClient.getConnectionManager().shutdown();
	      }
		return null;
	}

}
