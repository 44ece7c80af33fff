/*
 * The file parts report back through transferred and started, which track the current file and its
 * capped byte count and raise onProgress and onFinish for each file. uploadFile raises onFinish
 * for the last file once the reply arrives, or onError if the request fails. cancel may come from
 * another thread; it shuts the client down and raises onError itself, and the flag keeps
 * uploadFile from raising a second one.
 */
package kr.co.zenrarex.webserverfileshare.upload;

import java.io.File;
import java.nio.charset.Charset;
import java.util.List;

import kr.co.zenrarex.util.HttpClientHelper;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * 1. 단일 또는 여러개의 파일을 하나의 멀티파트 데이터로 서버에 업로드 시켜주는 모듈
 */
public class MultipartUploadModule implements CustomFileBody.ProgressListener
{

	private String 				m_StrURL;
	private List<File>			m_TargetList;
	private String 				m_StrFileid;
	private long 				m_SentSize;
	private File 				m_CurrentSendFile = null;
	/**
	 * volatile, so a cancel made on another thread is seen by the catch in uploadFile.
	 */
	private volatile boolean	m_IsCancelled = false;
	private MultipartUploadModuleListener  listener;
	/**
	 * Set by uploadFile; cancel shuts it down only once it exists.
	 */
	DefaultHttpClient httpClient = null;

	
	/**
	 * 0. initialize
	 * 
	 * @param    strURL 			서버의 메인 엑세스 URL 주소
	 * @param    targetList 	전달할 파일 리스트
	 * @param    strFileid 		이번 멀티파트 작업에 대한 고유 파일아이디
	 * @param    listener Listener객체
	 */
	public MultipartUploadModule(String strURL,	List<File> targetList, String strFileid, MultipartUploadModuleListener  listener) 
	{
		m_StrURL 	 = strURL;
		m_TargetList = targetList;
		m_StrFileid  = strFileid;
		this.listener = listener;
		m_SentSize = 0;
	}

	/**
	 * 1. cancel
	 * 업로드 작업을 취소시킨다.
	 */
	public void cancel()
	{
		m_IsCancelled = true;
		if(httpClient!=null)
			httpClient.getConnectionManager().shutdown();
		
		if(this.listener != null)
		{
			// Reports the file and the bytes reached so far; before any file starts, it reports
			// null with a total of 0.
			this.listener.onError(m_CurrentSendFile, m_SentSize, m_CurrentSendFile != null ? m_CurrentSendFile.length() : 0);
		}
	}

	/**
	 * 2. uploadFile
	 * 멀티파트 업로드 작업을 시작한다.
	 */
	public void uploadFile(int nBufsize)
	{
		 HttpClientHelper helper = new HttpClientHelper();
		 httpClient = helper.getSSLClient(nBufsize);
		 HttpContext httpContext = new BasicHttpContext();
		  String url = m_StrURL + "/"+ m_StrFileid;
		  HttpPost httpPost = new HttpPost(url);
		  try 
		 {
		  			MultipartEntity multipartContent = new MultipartEntity(
						HttpMultipartMode.BROWSER_COMPATIBLE,(String)null,
						Charset.forName("utf-8"));
				for(int i=0; i<m_TargetList.size(); i++)
				{
					multipartContent.addPart("file",new CustomFileBody(m_TargetList.get(i), this));
				}
		  			
				httpPost.setEntity(multipartContent);

				String serverResponse = EntityUtils.toString(
					httpClient.execute(httpPost, httpContext).getEntity());

				JSONParser parser = new JSONParser();
                JSONObject result = (JSONObject) parser.parse(serverResponse);
	            String strResult = (String) result.get("Result");
	                       
				// onFinish below is reached whether or not Result is Success; a non-Success reply
				// only shuts the client down earlier.
				if(strResult!=null && strResult.equals("Success")){
				
				}
				else
				{
					httpClient.getConnectionManager().shutdown();
				}
			
				if(listener != null)
				{
					// Reports the last file, since no later started call closes it out.
					listener.onFinish(m_CurrentSendFile, m_SentSize);
				}
		 	} catch (Exception e) 
		 	{
		 		httpClient.getConnectionManager().shutdown();
		 		// A cancel has told the listener already.
		 		if(listener != null && !m_IsCancelled)
		 		{
		 			listener.onError(m_CurrentSendFile, m_SentSize, m_CurrentSendFile != null ? m_CurrentSendFile.length() : 0);
		 		}
			}
		
		  // Runs on both paths, after any earlier shutdown of the same manager.
		  httpClient.getConnectionManager().shutdown(); 
	}

	/**
	 * 3. transferred
	 */
	@Override
	public void transferred(File file, long num)
	{
		m_SentSize = num;
		// The cap keeps reported progress from going past the file's length.
		if(m_SentSize > file.length()) m_SentSize = file.length();
		m_CurrentSendFile = file;
	
		if(listener != null)
		{
			listener.onProgress(file, m_SentSize, file.length());
		}
	}

	/**
	 * 4. started
	 */
	@Override
	public void started(File file)
	{
		// The first call only records the file. Each later call reports onFinish for the previous
		// file with its last capped count, then switches to the new file.
		if(m_CurrentSendFile == null)
		{
			m_CurrentSendFile = file;
		}
		else
		{
			if(listener != null)
			{
				listener.onFinish(m_CurrentSendFile, m_SentSize);
			}
			m_CurrentSendFile = file;
		}
	}
}
