/*
 * Fetches the entries stored under one file id. The id is appended as a path segment to the base
 * URL, the email and password are posted as a UTF-8 form, and the JSON reply becomes a result. A
 * "Result" of "Success" builds an info list of name, size and date entries from the "info" array;
 * any other value stores "Message". The listener hears of the start before the background work
 * runs, and it receives the result when the work finishes, or null after any exception.
 */
package kr.co.zenrarex.webserverfileshare.myfilelist;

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
public class MyFileListTask   extends AsyncTask<MyFileListTaskParams, MyFileListTaskProgress, MyFileListTaskResult>  {
	/**
	 * Optional listener; when it is null, the start and finish callbacks are skipped.
	 */
	private MyFileListTaskListener listener;
	public MyFileListTask(MyFileListTaskListener listener) {
	        this.listener = listener;
	}

	@Override
	protected void onPreExecute() {
		if (listener != null) {
			listener.onMyFileListRequest();
		}
		super.onPreExecute();
	}
	@Override
	protected void onPostExecute(MyFileListTaskResult result) {
		// The result is null when doInBackground caught an exception.
		if (listener != null) {
			listener.onMyFileListResponse(result);
		}
		super.onPostExecute(result);
	}
	@Override
	protected void onProgressUpdate(MyFileListTaskProgress... values) {
		super.onProgressUpdate(values);
	}

	@Override
	protected MyFileListTaskResult doInBackground(MyFileListTaskParams... params) {
		
		 // 2. 이메일과 비밀번호 get

		  String url = params[0].getUrl() + "/" + params[0].getFileid();
	      // Only the first params object is used; an empty array throws before any request is
	      // made.
	      String email = params[0].getEmail();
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
	  		  // UTF-8 is supported on every Java platform, so the catch does not run in practice.
	  		  entity = new UrlEncodedFormEntity(list, "utf-8");
	  	  } catch (UnsupportedEncodingException e1) {
	  		  // Ignore it....
	  	  }
	  	  httpPost.setEntity(entity);
	  	  
	  	  try {
	  		  // The client is shut down in finally, after this call returns or throws.
	  		  String responseString = helper.getResponseString(httpClient, httpPost);
	  		  
	  		  // 5. 응답 결과 얻음
	  		  JSONParser jsonParser = new JSONParser();
	  		  JSONObject responseObj = (JSONObject)jsonParser.parse(responseString);
	  		  // A missing "Result" key yields null, and the equals call then throws into the
	  		  // catch.
	  		  String result = (String)responseObj.get("Result");
	  		  
	    	  MyFileListTaskResult resultObj = new MyFileListTaskResult();
	    	  if(result.equals("Success")){
		    	  resultObj.setSuccess(true);
	    	  }
	    	  else{
	    		  resultObj.setSuccess(false);
	    	  }
	    	  
	    	  if(resultObj.isSuccess()){
		    	  // If "info" is missing, array is null and size() throws, so the task returns
		    	  // null.
		    	  JSONArray array = (JSONArray)responseObj.get("info");
		    	  JSONObject arrayItem = null;
		    	  List<MyFileListTaskItem> item = new ArrayList<MyFileListTaskItem>(); 
		    	  MyFileListTaskItem itemObj = null;
		    	  // Items are added in server order; for example, an array of three objects gives
		    	  // three entries.
		    	  for(int i=0; i<array.size(); i++){
		    		  itemObj = new MyFileListTaskItem();
		    		  arrayItem = (JSONObject)array.get(i);
		    		  itemObj.setName((String)arrayItem.get("name"));
		    		  // json-simple parses whole numbers as Long, so an integral size passes this
		    		  // cast; a fractional size arrives as Double, throws, and makes the task
		    		  // return null.
		    		  itemObj.setFilesize((Long)arrayItem.get("size"));
		    		  itemObj.setDate_fmt((String)arrayItem.get("date_fmt"));
		    		  item.add(itemObj);
		    	  }
		    	  resultObj.setInfoList(item);
	    	  }
	    	  else{
	    		  // On failure only the message is set; the info list stays unset.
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
		  // Reached only when an exception was caught.
		  return null;
	}
	
}
