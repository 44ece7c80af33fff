/*
 * Fetches a list of file ids from a server in the background. onPreExecute tells the listener a
 * request is starting, doInBackground posts the email and password from the first params object as
 * a UTF-8 form to its URL and parses the JSON reply, and onPostExecute hands the result to the
 * listener on the UI thread. A "Result" of "Success" fills tokens from "fileid_list", and any
 * other value stores "Message" instead. Any exception during the request or parsing makes the
 * listener receive null.
 */
package kr.co.zenrarex.webserverfileshare.myfileid;

import android.annotation.SuppressLint;
import android.os.AsyncTask;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import kr.co.zenrarex.util.HttpClientHelper;
import kr.co.zenrarex.webserverfileshare.util.lang.Language;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

@SuppressLint("NewApi")
public class MyFileidTask extends AsyncTask<MyFileidTaskParams, MyFileidTaskProgress, MyFileidTaskResult> {

	/**
	 * Optional receiver of the start and finish callbacks; when it is null, both calls are
	 * skipped.
	 */
	private MyFileidTaskListener listener;
	public MyFileidTask(MyFileidTaskListener listener) {
	        this.listener = listener;
	}

	@Override
	protected void onPreExecute() {
		if (listener != null) {
			listener.onFileidRequest();
		}
		super.onPreExecute();
	}
	@Override
	protected void onPostExecute(MyFileidTaskResult result) {
		if (listener != null) {
			// Receives null whenever doInBackground caught an exception, so listeners must handle
			// a null result.
			listener.onFileidResponse(result);
		}
		super.onPostExecute(result);
	}

	@Override
	protected void onProgressUpdate(MyFileidTaskProgress... values) {
		super.onProgressUpdate(values);
	}
    
    @Override
    protected MyFileidTaskResult doInBackground(MyFileidTaskParams... params) {
      
      // 2. 이메일과 비밀번호 get
      String email = params[0].getEmail();
      // Only the first params object is read; an empty array throws here, before any request is
      // made.
      String url = params[0].getUrl();
      String password = params[0].getPassword();
      Language lang = params[0].getLang();
      int nBufsize = params[0].getnBufsize();
      // 3. 파라미터 설정
      List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
      list.add(new BasicNameValuePair("email", email));
      list.add(new BasicNameValuePair("password", password));
      
      // 4. 서버 접속
      HttpClientHelper helper = new HttpClientHelper();
      DefaultHttpClient httpClient = helper.getSSLClient(nBufsize);
      HttpPost httpPost = helper.getPostRequest(url, lang);
      UrlEncodedFormEntity entity = null;
      try {
    	  // Every Java platform supports UTF-8, so this catch is not expected to run.
    	  entity = new UrlEncodedFormEntity(list, "utf-8");
      } catch (UnsupportedEncodingException e1) {
      // Ignore it....
      }
      httpPost.setEntity(entity);
      try{
    	  // This is a blocking call on the background thread; the finally block shuts the client
    	  // down whether it succeeds or throws.
    	  String responseString = helper.getResponseString(httpClient, httpPost);
    	  // 5. 응답 결과 얻음
    	  JSONParser jsonParser = new JSONParser();
    	  JSONObject responseObj = (JSONObject)jsonParser.parse(responseString);
    	  // A missing "Result" key gives null, and the equals call below then throws into the
    	  // catch, so the task returns null.
    	  String result = (String)responseObj.get("Result");
    	  MyFileidTaskResult resultObj = new MyFileidTaskResult();
    	  if(result.equals("Success")){
	    	  resultObj.setSuccess(true);
    	  }
    	  else{
    		  resultObj.setSuccess(false);
    	  }
    	  if(resultObj.isSuccess()){
	    	  // Each entry must be a JSON object with string fileid and date_fmt fields; any other
	    	  // type throws ClassCastException and the task returns null.
	    	  JSONArray array = (JSONArray)responseObj.get("fileid_list");
	    	  JSONObject arrayItem = null;
	    	  List<MyFileIdTaskItem> resultItem = new ArrayList<MyFileIdTaskItem>(); 
	    	  MyFileIdTaskItem myItem = null;
	    	  
	    	  // Items keep the server's order; for example, a two-entry array yields a two-item
	    	  // token list.
	    	  for(int i=0; i<array.size(); i++){
	    		  arrayItem = (JSONObject)array.get(i);
	    		  myItem = new MyFileIdTaskItem();
	    		  myItem.setFileid((String)arrayItem.get("fileid"));
	    		  myItem.setDate_fmt((String)arrayItem.get("date_fmt"));
	    		  resultItem.add(myItem);
	    	  }
	    	  resultObj.setTokens(resultItem);
    	  }
    	  else{
    		  // On failure only the message is set; tokens stay unset.
    		  resultObj.setMsg((String)responseObj.get("Message"));
    	  }
    	  return resultObj;
      }
      catch(Exception excep){
	  // Error
      } 
      finally {
    	  httpClient.getConnectionManager().shutdown();
      }
      // Reached only after an exception was caught.
      return null;
    }
    
}
