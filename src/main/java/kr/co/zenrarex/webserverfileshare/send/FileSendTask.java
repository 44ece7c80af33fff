/*
 * An AsyncTask typed with the send params, progress and result classes. Each callback only calls
 * the base class, and doInBackground returns null, so onPostExecute receives null.
 */
package kr.co.zenrarex.webserverfileshare.send;

import android.annotation.SuppressLint;
import android.os.AsyncTask;

@SuppressLint("NewApi")
public class FileSendTask    extends AsyncTask<FileSendTaskParams, FileSendTaskProgress, FileSendTaskResult>  {
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}
	
	@Override
	protected void onPostExecute(FileSendTaskResult result) {
		super.onPostExecute(result);
	}
	@Override
	protected void onProgressUpdate(FileSendTaskProgress... values) {
		super.onProgressUpdate(values);
	}

	@Override
	protected FileSendTaskResult doInBackground(FileSendTaskParams... params) {
		return null;
	}

}
