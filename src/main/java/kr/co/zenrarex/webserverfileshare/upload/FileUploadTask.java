/*
 * Uploads a list of files as one multipart POST and reports to a FileUploadTaskListener.
 * doInBackground sums the file sizes, sets the shared transfer-in-use flag and adds each file as a
 * part, with this task as that part's progress listener. The callbacks transferred and started
 * keep running byte counts in the fields and publish records tagged 111 for progress, 222 for
 * finish and 333 for error. onProgressUpdate sends each tag to the matching listener method and
 * clears the transfer flag on 222 or 333.
 */
package kr.co.zenrarex.webserverfileshare.upload;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import kr.co.zenrarex.util.HttpClientHelper;
import kr.co.zenrarex.webserverfileshare.FileStorageTransfer;
import kr.co.zenrarex.webserverfileshare.util.lang.Language;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

@SuppressLint("NewApi")
public class FileUploadTask extends AsyncTask<FileUploadTaskParam, FileUploadTaskProgress, FileUploadTaskResult> implements CustomFileBody.ProgressListener {

	private FileUploadTaskListener listener;
	private Queue<MultipartUploadModule> jobQueue;
	List<File> filelist;
	/**
	 * Sum of all file lengths, computed once per run and carried in every progress record.
	 */
	long nTotalSize  = 0;
	/**
	 * Index of the file being sent; started increments it when a later file begins.
	 */
	int  nIDX 	 	 = 0;
	/**
	 * Bytes of finished files, taken from m_SentSize when the next file starts.
	 */
	long nSentSize   = 0;
	/**
	 * Finished bytes plus the current file's count; compared with nTotalSize after the reply.
	 */
	long nTempSendSize = 0;
	/**
	 * Latest sent count for the current file, capped at that file's length.
	 */
	private long m_SentSize;   
	private File m_CurrentSendFile;
	DefaultHttpClient httpClient = null;
	
	public FileUploadTask(Context context, FileUploadTaskListener listener) 
	{
		this.listener = listener;
		this.jobQueue = new LinkedList<MultipartUploadModule>();
	}
 
	@Override
	protected void onPreExecute() 
	{
		// Resets the running counters before doInBackground; m_SentSize and m_CurrentSendFile are
		// not reset here.
		jobQueue.clear();
		nTotalSize  = 0;
		nIDX 		= 0;
		nSentSize   = 0;
		nTempSendSize = 0;
		
		super.onPreExecute();
    }
 
	@Override
	protected void onPostExecute(FileUploadTaskResult result) 
	{
		super.onPostExecute(result);
	}
	
	public void shutdownSession()
	{
		// Closes the connections of the client that doInBackground created; does nothing before
		// that client exists.
		if(httpClient != null)
			httpClient.getConnectionManager().shutdown();
	}
	
	@Override
	protected void onProgressUpdate(FileUploadTaskProgress... values) 
	{		
		Log.d("aa", "aa");
		FileUploadTaskProgress param = values[0];
		// 111 forwards progress, 222 reports finish and 333 reports an error; any other flag only
		// reaches the superclass.
		if(param.getFlag()==111)
		{
			if(this.listener != null)
			{
				this.listener.onTotalProgress(param.getFile().getName(), param.getIdx(), param.getCurrent(), param.getTotal());
			}
		}
		else if(param.getFlag()==222)
		{
			if(this.listener != null)
			{
				this.listener.onTotalFinish(param.getIdx(), param.getCurrent());
			}
			FileStorageTransfer.getInstance().setUseFileTransfer(false);
		}
		else if(param.getFlag()==333)
		{
			if(this.listener != null)
			{
				// The current file is still null if the request fails before any part started, so
				// the name can be null.
				this.listener.onTotalError(param.getFile() != null ? param.getFile().getName() : null, param.getIdx(), param.getCurrent(), param.getTotal());
			}
			FileStorageTransfer.getInstance().setUseFileTransfer(false);
		}
	    
	    super.onProgressUpdate(values);
    }
	
	@Override
	protected FileUploadTaskResult doInBackground(FileUploadTaskParam... params) 
	{
		FileStorageTransfer.getInstance().setUseFileTransfer(true);
		
		filelist = params[0].getFilelist();
		String url = params[0].getUrl();
		String fileid = params[0].getFileid();
		Language lang = params[0].getLang();
		File target;
		for(int i=0; i<filelist.size(); i++)
		{
			target = filelist.get(i);	
			nTotalSize += target.length();
		}
		
		int nBufsize = params[0].getnBufsize();
		HttpClientHelper helper = new HttpClientHelper();
		httpClient = helper.getSSLClient(nBufsize);
		String strUrl = url + "/" + fileid; 
		HttpPost httpPost =
				helper.getPostRequest(strUrl, lang);
		// The header carries the summed file lengths, not the size of the multipart body.
		httpPost.addHeader("FlyingFile-File-Length", ""+nTotalSize);
		
		try 
		{
	  			MultipartEntity multipartContent = new MultipartEntity(
					HttpMultipartMode.BROWSER_COMPATIBLE,(String)null,
					Charset.forName("utf-8"));
			for(int i=0; i<filelist.size(); i++)
			{
				multipartContent.addPart("file",new CustomFileBody(filelist.get(i), this));
			}
	  			
			httpPost.setEntity(multipartContent);
			
			String serverResponse = EntityUtils.toString(
				httpClient.execute(httpPost).getEntity());
	  		
			JSONParser parser = new JSONParser();
            JSONObject result = (JSONObject) parser.parse(serverResponse);
            String strResult = (String) result.get("Result");
            
            if(strResult!=null && strResult.equals("Success"))
            {
            	// Finish is reported only when the counted bytes reach the total. Example: files
            	// of 100 and 50 bytes give 150; transferred(A,100) gives 100; started(B) sets
            	// nSentSize to 100 and nIDX to 1; transferred(B,50) gives 150, which equals the
            	// total, so 222 is published.
            	if(nTotalSize == nTempSendSize)
            		publishProgress(new FileUploadTaskProgress(222, nTotalSize, nTempSendSize, nIDX, m_CurrentSendFile));
            	else        		
            		publishProgress(new FileUploadTaskProgress(333, nTotalSize, m_SentSize, nIDX, m_CurrentSendFile));
            }
            else
            	publishProgress(new FileUploadTaskProgress(333, nTotalSize, m_SentSize, nIDX, m_CurrentSendFile));
        } 
		catch (SocketTimeoutException e)
		{
			publishProgress(new FileUploadTaskProgress(333, nTotalSize, m_SentSize, nIDX, m_CurrentSendFile));
		}
		catch (Exception e)
		{
			publishProgress(new FileUploadTaskProgress(333, nTotalSize, m_SentSize, nIDX, m_CurrentSendFile));
	    }
		
		if(httpClient != null)
			httpClient.getConnectionManager().shutdown(); 
	    return null;
	}
	
	@Override
	public void transferred(File file, long num) {
		m_SentSize = num;
		if(m_SentSize > file.length()) m_SentSize = file.length();
		m_CurrentSendFile = file;
		Log.d("FileUploadTask", "업로드중..(루프구간) 보낸 패킷 : " + num);
		
		
		// Adds finished files to this file's capped count, so no file is counted twice.
		nTempSendSize = (m_SentSize + nSentSize);
		FileUploadTaskProgress param = new FileUploadTaskProgress(111, nTotalSize, nTempSendSize, nIDX, file);
		try{
			publishProgress( param );	
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void started(File file) {
		// The first call only records the file. Each later call closes the previous file by adding
		// its count to nSentSize and advancing nIDX.
		if(m_CurrentSendFile == null) {
			m_CurrentSendFile = file;
		}
		else {
			nSentSize += m_SentSize;
			nIDX++;
			
			// 222 is chosen once nIDX equals the list size; below that, a 111 record carries only
			// the finished bytes.
			if(nIDX != filelist.size()) {
				FileUploadTaskProgress param = new FileUploadTaskProgress(111, nTotalSize, nSentSize, nIDX, m_CurrentSendFile);
				publishProgress( param );				
			}
			else {
				FileUploadTaskProgress param = new FileUploadTaskProgress(222, nTotalSize, nSentSize, nIDX, m_CurrentSendFile);
				publishProgress( param );
			}
			
			m_CurrentSendFile = file;
		}
	}
}
