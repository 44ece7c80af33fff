/*
 * Polls the touch endpoint for a file id until the server replies Success, then hands the parsed
 * Result to the listener. Each round waits one second, builds a fresh SSL client and GET request,
 * reads the reply, and shuts the client down before parsing. A reply whose Result is not Success
 * starts another round. Any exception from the wait, the request or the parsing ends the task with
 * null.
 */
package kr.co.zenrarex.webserverfileshare.touch;

import android.annotation.SuppressLint;
import android.os.AsyncTask;

import kr.co.zenrarex.util.HttpClientHelper;
import kr.co.zenrarex.webserverfileshare.Constants;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

@SuppressLint("NewApi")
public class TouchTask extends AsyncTask<Params, Progress, Result> {
	 
	 /**
	  * Optional; when it is null, onTouchRequest and onTouchResponse are skipped.
	  */
	 private TouchTaskListener listener = null;
	
	 public TouchTask(TouchTaskListener listener) {
		 this.listener = listener;
	 }
	 
	 @Override
 	protected void onPreExecute() {
		 if(listener != null) {
			listener.onTouchRequest();
		 } 
	 	super.onPreExecute();
	 }
	 
	 @Override
	 protected void onPostExecute(Result result) {
		 if(listener != null) {
			 listener.onTouchResponse(result);
		 }
		 super.onPostExecute(result);
	 }
	 
	 @Override
	 protected void onProgressUpdate(Progress... values) {
		 super.onProgressUpdate(values);
    }
	 
	 @Override
	 protected Result doInBackground(Params... values) {	
   
		 String strFileid = values[0].getFileid();
		 int    nBufsize  = values[0].getnBufsize();
		 
		 // 서버가 Success를 응답할 때까지 1초 간격으로 재요청
	  	 while(true)
	  	 {
	  		 try 
	  		 {	
	  			 // The wait comes before the request, so even the first attempt starts about one
	  			 // second in.
	  			 Thread.sleep(1000);
	  			 HttpClientHelper helper = new HttpClientHelper();
				 DefaultHttpClient client = helper.getSSLClient(nBufsize);
		  		 
		  		 
		  		 String strUrl = Constants.URL_SSL_DOMAIN + "touch/" + strFileid; 
		  		 HttpGet httpGet =
							helper.getGetRequest(strUrl, values[0].getLang());
		  		
		  		 String responseString;
		  		 try {
		  			 responseString = helper.getResponseString(client, httpGet);
		  		 } finally {
		  			 client.getConnectionManager().shutdown();
		  		 }

        		JSONParser parser = new JSONParser();
        		JSONObject obj = (JSONObject) parser.parse(responseString);
 		 
        		Result result = new Result();
        		
        		//Result : String 
        		boolean isSuccess = false;
        		try {
        			// A missing or non-string Result is caught here and counts as not Success, so
        			// it leads to another round, not a null return.
        			isSuccess = ((String) obj.get("Result")).equals("Success");
        		} catch (Exception e) {
         	         isSuccess = false;
 				}
        		
        		result.setSuccess(isSuccess);
 
        		//Message : String
        		String  strMsg = null;
        		if(isSuccess == false)
 	         	{
 		 			try 
 		 			{
 		 		 		strMsg = (String) obj.get("Message");
 		 		 		result.setMsg(strMsg);
 	         		} catch (Exception e) 
 	         		{
 	         			result.setMsg(null);
 	         		}
 	         	}
        		
        		if(isSuccess == true)
        			return result;
        		
	  		 }
	  		 catch(Exception e)
	  		 {
	  			 return null;
	  		 }
	  	 }
	 }
}
