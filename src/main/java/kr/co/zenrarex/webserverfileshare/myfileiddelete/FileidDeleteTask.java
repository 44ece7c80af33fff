/*
 * Deletes a file id on a web server by sending an HTTP POST with the user's email to the base URL
 * plus the file id, on a background thread. doInBackground builds the request with
 * HttpClientHelper and parses the JSON reply. It turns the reply's Result field into a success
 * flag and copies Message only on failure. onPreExecute notifies the listener before the request,
 * and onPostExecute notifies it with the result. The result is null when the request or parsing
 * fails.
 */
package kr.co.zenrarex.webserverfileshare.myfileiddelete;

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
public class FileidDeleteTask extends AsyncTask<FileidDeleteTaskParams, FileidDeleteTaskProgress, FileidDeleteTaskResult>
{
	private FileidDeleteTaskListener listener = null;

	public FileidDeleteTask(FileidDeleteTaskListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected void onPreExecute()
	{
		if (listener != null)
		{
			listener.onFileidDeleteRequest();
		}
		super.onPreExecute();
	}

	@Override
	protected void onPostExecute(FileidDeleteTaskResult result)
	{
		if (listener != null)
		{
			listener.onFileidDeleteResponse(result);
		}
		super.onPostExecute(result);
	}

	@Override
	protected void onProgressUpdate(FileidDeleteTaskProgress... values)
	{
		super.onProgressUpdate(values);
	}

	@Override
	protected FileidDeleteTaskResult doInBackground(FileidDeleteTaskParams... params)
	{
		String strUrl = params[0].getUrl();
		String strFileid = params[0].getFileid();
		// The id becomes the last path segment; for example, url U and id 42 give U/42.
		strUrl = strUrl + "/" + strFileid;
		String strEmail = params[0].getEmail();
		Language lang = params[0].getLang();
		int nBufsize = params[0].getnBufsize();

		List<NameValuePair> list_PostParameter = new ArrayList<NameValuePair>();
		// The email is the only form field, sent URL-encoded as UTF-8.
		list_PostParameter.add(new BasicNameValuePair("email", strEmail));

		HttpClientHelper helper = new HttpClientHelper();
		DefaultHttpClient httpClient = helper.getSSLClient(nBufsize);
		HttpPost post = helper.getPostRequest(strUrl, lang);

		UrlEncodedFormEntity entity = null;
		try
		{
			entity = new UrlEncodedFormEntity(list_PostParameter, "utf-8");
		}
		catch (UnsupportedEncodingException e)
		{
		}
		post.setEntity(entity);

		FileidDeleteTaskResult result;
		try
		{
			String responseString = helper.getResponseString(httpClient, post);

			JSONParser parser = new JSONParser();
			JSONObject resultObj = (JSONObject) parser.parse(responseString);
			// A missing Result field leaves resResult null, so equals throws into the catch and
			// the task returns null.
			String resResult = (String) resultObj.get("Result");

			result = new FileidDeleteTaskResult();
			if (resResult.equals("Success"))
			{
				result.setSuccess(true);
			}
			else
			{
				result.setSuccess(false);
			}

			if (result.isSuccess() == false)
			{
				// Message is read only on failure, so a successful result keeps its default
				// message.
				result.setMsg( (String) resultObj.get("Message"));
			}

			// The connection manager is shut down on both paths, so the client's connections are
			// released.
			httpClient.getConnectionManager().shutdown();
		}
		catch (Exception e)
		{
			httpClient.getConnectionManager().shutdown();
			// null, rather than a failed result, signals a transport or parse error to the
			// listener.
			result = null;
		}

		return result;
	}

}
