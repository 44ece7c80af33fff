/*
 * Downloads a list of files from a peer in one background task and writes them one after another
 * under a receive directory. It uses an already connected TCP socket when the caller allows it,
 * and otherwise an HTTP POST sent with the client from getSSLClient; in both cases the incoming
 * stream carries the items back to back. doInBackground splits that stream into files by the sizes
 * in the item list, resuming from a byte offset across the whole list and from per-file byte
 * counts already on disk. Each step goes through publishProgress, and onProgressUpdate forwards it
 * to the listener on the UI thread. A JSON cache entry keyed by file id tracks the running offset
 * and last file path, and is saved or removed afterwards when the task is not realtime.
 */
package kr.co.zenrarex.webserverfileshare.multidownload;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.provider.DocumentFile;

import ir.Crypt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kr.co.zenrarex.flyingfile.common.util.SDMemoryChecker;
import kr.co.zenrarex.flyingfile.util.Log;
import kr.co.zenrarex.util.DocumentUtil;
import kr.co.zenrarex.util.FileManager;
import kr.co.zenrarex.util.HttpClientHelper;
import kr.co.zenrarex.util.SharedPreferenceUtil;
import kr.co.zenrarex.util.TcpUtil;
import kr.co.zenrarex.util.UnitTransfer;
import kr.co.zenrarex.webserverfileshare.FileStorageTransfer;
import kr.co.zenrarex.webserverfileshare.filelist.FileListTaskItem;
import kr.co.zenrarex.webserverfileshare.util.lang.Language;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.simple.JSONObject;

/**
 * Progress carries both the per-item state and the overall byte counts; the task result is always
 * null.
 */
@SuppressLint("NewApi") public class MultidownloadTask extends AsyncTask<MultidownloadTaskParams, MultidownloadTaskProgress, MultidownloadTaskResult>
{
	/******************** Operation ************** start *****/
	public static final int PROGRESS_DOWNLOADING = 1;
	/**
	 * Flags 1 to 5 are carried in MultidownloadTaskProgress, and onProgressUpdate switches on them
	 * to pick the listener callback; FINISH and ERROR are the two terminal ones.
	 */
	public static final int PROGRESS_FINISH = 2;
	public static final int PROGRESS_ERROR = 3;
	public static final int PROGRESS_FILECOMPLETE = 4;
	public static final int PROGRESS_START = 5;
	
	/**
	 * Error texts placed in the progress message for PROGRESS_ERROR; the space check throws an
	 * Exception carrying PROGRESS_ERROR_LOCALMEMORYLOW, so the generic catch forwards that text as
	 * the message.
	 */
	public static final String PROGRESS_ERROR_CLOSED = "PROGRESS_ERROR_CLOSED";
	public static final String PROGRESS_ERROR_TIMEOUT = "PROGRESS_ERROR_TIMEOUT";
	public static final String PROGRESS_ERROR_UNKNOWNHOST = "PROGRESS_ERROR_UNKNOWNHOST";
	public static final String PROGRESS_ERROR_LOCALMEMORYLOW = "PROGRESS_ERROR_LOCALMEMORYLOW";
	public static final String PROGRESS_ERROR_CONNECTION_CLOSED = "PROGRESS_ERROR_CONNECTION_CLOSED";
	/******************** Operation ************** end *******/

	private long m_nTotalSize;
	
	/**
	 * Set only by shutdown(); read after the transfer to drop the cache entry, and passed to the
	 * error callback.
	 */
	private boolean isForceShutdown;
	
	private MultidownloadTaskListener listener; 
	
	/**
	 * Created only in the HTTP branch, so it stays null when the TCP path is taken.
	 */
	private DefaultHttpClient client;
	
	private Context m_Context;
	
	/**
	 * Path of the item being written; handed to onMultiDownloadError so the listener knows which
	 * file the failure hit.
	 */
	private String strCurrentSavePath;
	
	private String strPrefName;
	
	/**
	 * Cache entry loaded for fileid; updated in memory on every chunk with "offset" and
	 * "lastfilepath", and written back only at the end of doInBackground.
	 */
	private JSONObject fileDownliadInfoJSON;

	/**
	 * Bytes already on disk, keyed by item index; null when the parameters give no skip list, in
	 * which case every item starts from zero.
	 */
	private Map<Integer, Long> skipList = null;

	/**
	 * Together with a non-null, connected socket this selects the TCP path in doInBackground.
	 */
	private boolean isServerConnect = false;
	
	private Socket socket = null;

	/**
	 * Counts resumed items whose existing file length equals their resume byte count; reported to
	 * the listener on finish and on error.
	 */
	private int jumpCnt = 0;

	public MultidownloadTask(Context context, String strPrefName, MultidownloadTaskListener listener, boolean isServerConnect, Socket socket)
	{
		super();
		this.listener = listener;
		this.strPrefName = strPrefName;
		m_Context = context;
		isForceShutdown = false;
		
		this.isServerConnect = isServerConnect;
		this.socket = socket;
	}
	
	/**
	 * Runs on the UI thread for each publishProgress call. FINISH and ERROR clear the
	 * FileStorageTransfer flag set at the start of doInBackground; a null listener only suppresses
	 * the callbacks, not that reset.
	 */
	@Override
	protected void onProgressUpdate(MultidownloadTaskProgress... values)
	{
		MultidownloadTaskProgress mtp = values[0];

		switch (mtp.getFlag())
		{
			case PROGRESS_START:
				if(listener != null) listener.onMultiDownloadStart(mtp.getTotalSize());
				break;
	
			case PROGRESS_FILECOMPLETE:
				if(listener != null) listener.onMultiDownloadFileComplete(mtp.getTarget());
				break;
	
			case PROGRESS_DOWNLOADING:
				if(listener != null) listener.onMultiDownloadProgress(mtp.getTarget(), mtp.getIdx(), mtp.getTotal(), mtp.getCurrentSize(), mtp.getTotalSize());
				break;
				
			case PROGRESS_FINISH:
				if(listener != null) listener.onMultiDownloadFinish(mtp.getTarget(), mtp.getIdx(), mtp.getTotal(), mtp.getCurrentSize(), mtp.getTotalSize(), jumpCnt);
				FileStorageTransfer.getInstance().setUseFileTransfer(false);
				break;
				
			case PROGRESS_ERROR:
				if(listener != null) listener.onMultiDownloadError(mtp.getMsg(), isForceShutdown(), getStrCurrentSavePath(), jumpCnt);
				FileStorageTransfer.getInstance().setUseFileTransfer(false);
				break;
			
		}
		
		super.onProgressUpdate(values);
	}
	
	/**
	 * Has an effect only once the HTTP client exists. Shutting down its connection manager closes
	 * its connections, so a blocked read on the response fails and doInBackground ends through its
	 * error path. With isForceShutdown set, the cache entry is then removed. In the TCP path
	 * client is null and nothing happens.
	 */
	public void shutdown()
	{
		if(client != null)
		{
			isForceShutdown = true;
			client.getConnectionManager().shutdown();
		}
	}
	
	public boolean isForceShutdown()
	{
		return isForceShutdown;
	}
	
	public String getStrCurrentSavePath() {
		return strCurrentSavePath;
	}

	/**
	 * Rejects names that resolve outside dst after canonicalization, e.g. dst "/sdcard/in" with
	 * name "../x" resolves to "/sdcard/x", which lacks the "/sdcard/in/" prefix and throws.
	 * Appending the separator to the base stops a sibling such as "/sdcard/inbox" from passing the
	 * prefix test. The returned path is the non-canonical dst + "/" + name.
	 */
	private static String resolveSavePath(String dst, String name) throws IOException
	{
		File base = new File(dst).getCanonicalFile();
		File target = new File(base, name).getCanonicalFile();
		String basePath = base.getPath();
		if(!basePath.endsWith(File.separator)) basePath += File.separator;
		if(!target.getPath().startsWith(basePath))
			throw new IOException("invalid file name: " + name);
		return dst + "/" + name;
	}
	
	/**
	 * Returns null in every case; results reach the caller only through progress updates and the
	 * stored cache entry.
	 */
	@Override
	protected MultidownloadTaskResult doInBackground(MultidownloadTaskParams... params)
	{
		FileStorageTransfer.getInstance().setUseFileTransfer(true);
		
		String weburl = params[0].getUrl();
		int bufSize = params[0].getBufsize();
		List<FileListTaskItem> itemlist = params[0].getItemlist();
		String dst = params[0].getRecvpath();
		String email = params[0].getMyemail();
		long offset = params[0].getOffset();
		String fileid = params[0].getFileid();
		Language lang = params[0].getLang();
		boolean isRealtime = params[0].isRealtime();

		// existfiles is the text sent to the peer describing files already present; it falls back
		// to empty when the parameter or its text is missing or empty.
		ExistFileItemParam existfilesParam = params[0].getExistFiles();
		String existfiles = "";
		if(existfilesParam != null && existfilesParam.getParam() != null && existfilesParam.getParam().length() != 0){
			existfiles = existfilesParam.getParam();
		}else {
			existfiles = "";
		}

		int recvCnt = 0;

		// A null parameter or a null skip list throws here, leaving skipList null and recvCount 0;
		// otherwise recvCount is the number of skip entries.
		try{
			skipList = existfilesParam.getSkipList();
			recvCnt = skipList.size();
		}catch (Exception ex){
			skipList = null;
		}
		
		File file = new File(dst);
		if(!file.exists())
		{
			DocumentUtil.mkdirs(m_Context, file);
		}

		if(socket != null && socket.isConnected()) {
			Log.e("KHY", "MultidownloadTask 아싸 소캣은 살아 있다");
		} else {
			Log.e("KHY", "MultidownloadTask 소캣 디졌다 ㅜㅜ");
		}

		Log.e("KHY", "isServerConnect: " + isServerConnect);

		long nTotalRecvSize = 0;

		// TCP path: the handshake, the space check and the request byte are written on the socket
		// before any file data is read.
		if(isServerConnect && socket != null && socket.isConnected()) {	//이런 경우에는 그냥 HTTP 전송이 아니고 TCP 기반 전송으로 가자
			Log.e("KHY", "지금부터 TCP 전송 시작이다~~~");

			try {
				socket.setSoTimeout(120000);	//120초로 강하게 밀자

				BufferedOutputStream bos = new BufferedOutputStream(socket.getOutputStream(), 1024*256);

				// Handshake order: the skip entry count in big-endian, then, only when it is
				// positive, the length of existfiles and its UTF-8 bytes; each part is flushed at
				// once.
				byte[] sizeBuf = UnitTransfer.getInstance().intToByteArray(recvCnt, ByteOrder.BIG_ENDIAN);
				bos.write(sizeBuf, 0, sizeBuf.length);
				bos.flush();

				if(recvCnt > 0) {
					sizeBuf = UnitTransfer.getInstance().intToByteArray(existfiles.length(), ByteOrder.BIG_ENDIAN);
					bos.write(sizeBuf, 0, sizeBuf.length);
					bos.flush();

					byte[] param = new byte[sizeBuf.length];
					param = existfiles.getBytes("UTF-8");

					bos.write(param, 0, param.length);
					bos.flush();
				}

				MultidownloadTaskProgress mProgress = new MultidownloadTaskProgress();
				mProgress.setFlag(PROGRESS_START);

				// The total of all item sizes goes to START, while m_nTotalSize is what this run
				// still expects after the resume offset, e.g. sizes 100, 200 and 300 with offset
				// 250 give 350.
				long totalSize = 0;
				for(int i = 0; i < itemlist.size(); i++)
				{
					totalSize += itemlist.get(i).getSize();
				}

				mProgress.setTotalSize(totalSize);
				m_nTotalSize = totalSize - offset;
				publishProgress(mProgress);

				Log.d("KHY", "m_nTotalSize : " + m_nTotalSize);

				long freeMemory = 0;
				// Free space of the storage holding dst is compared with the bytes still expected,
				// not with the full total.
				freeMemory = SDMemoryChecker.getInstance().isExternalStorage(m_Context, dst) == true?
						SDMemoryChecker.getInstance().getExternalFreeMemory(m_Context):
						SDMemoryChecker.getInstance().getInternalFreeMemory(m_Context);

				/* 메모리 공간 체크 */
				if (freeMemory < m_nTotalSize)
					throw new Exception(PROGRESS_ERROR_LOCALMEMORYLOW);

				if(socket == null || !socket.isConnected())
					throw new Exception();

				BufferedInputStream inputStream = new BufferedInputStream(socket.getInputStream(), bufSize);

				// 서버에 요청 한다
				byte[] sendBytes = {1};
				// A single byte 1 asks the peer to start sending. The one byte it returns selects
				// decryption: 0x01 means encrypted data, any other value plain data.
				ByteBuffer buf = ByteBuffer.allocate(sendBytes.length);
				buf.put(sendBytes);

				bos.write(buf.array(), 0, buf.array().length);
				bos.flush();

				TcpUtil tcpUtil = new TcpUtil();

				byte[] osTypeBuf = new byte[1];
				// A failed receive ends in the generic catch with ECONNRESET as the error message.
				if(!tcpUtil.recv(osTypeBuf.length, inputStream, osTypeBuf))
					throw new IOException("ECONNRESET");

				boolean isCrypt;
				if(osTypeBuf[0] == 0x01) {
					isCrypt = true;
				} else {
					isCrypt = false;
				}
				Log.d("KHY","[FileID Download] isCrypt : " +isCrypt);
				Log.d("KHY","[FileID Download] send Ostype : " +sendBytes[0]);

				Log.d("KHY", "캐시파일을 확인하자");

				fileDownliadInfoJSON = MultidownloadCacheUtil.getInstance().getPrefFileidHeader(m_Context, strPrefName, fileid);
				if(fileDownliadInfoJSON != null) Log.d("KHY", "캐시 : " + fileDownliadInfoJSON.toJSONString());
				else Log.d("KHY", "캐시파일이 null이네...");

				// Skips whole items covered by offset, e.g. sizes 100, 200 and 300 with offset
				// 250: the first item (100 ≤ 250) is passed, leaving 150, and the second (200 >
				// 150) stops the walk, so count is 1 and tempOffset 150. An item whose size equals
				// the remaining offset counts as fully received.
				long tempOffset = offset;
				int count = 0;

				if(tempOffset > 0) {
					Log.d("KHY", "이어받기를 하자");

					for(int i = 0; i < itemlist.size(); i++) {
						if(itemlist.get(i).getSize() > tempOffset) break;
						else {
							count++;
							tempOffset -= itemlist.get(i).getSize();
						}
					}
				}

				Log.d("KHY", "이번에 받아야 할 파일 사이즈 : " + m_nTotalSize);
				Log.d("KHY", "이전까지 받았던 사이즈 : " + offset);
				Log.d("KHY", "전체 사이즈 : " + (m_nTotalSize + offset));
				Log.d("KHY", "전체 오프셋이 " + offset + "이므로 " + count + "번째의 " + tempOffset + "부터 파일을 받자");

				int recvCount = 0;
				boolean stop = false;
				nTotalRecvSize = 0;

				// One item per pass; count is the item index and recvCount the last index handled,
				// so the next pass starts at recvCount + 1.
				while(true) {
					// Ends when all items are processed or a read stopped short. The received
					// total must then equal m_nTotalSize exactly; otherwise a message-less
					// Exception yields an error progress with a null message.
					if(count >= itemlist.size() || stop) {
						if(nTotalRecvSize != m_nTotalSize)
							throw new Exception();

						MultidownloadTaskProgress mProgress3 = new MultidownloadTaskProgress();
						mProgress3.setFlag(PROGRESS_FINISH);
						mProgress3.setIdx(recvCount);
						mProgress3.setTotal(itemlist.size());
						// FINISH names the item at recvCount, the last index handled.
						mProgress3.setTarget(itemlist.get(recvCount).getName());
						mProgress3.setCurrentSize(nTotalRecvSize + offset);
						mProgress3.setTotalSize(m_nTotalSize + offset);
						publishProgress(mProgress3);

						inputStream.close();
						break;
					}

					String savePath = resolveSavePath(dst, itemlist.get(count).getName());

					boolean isSkipBytes;
					long skipBytes;

					// A null skipList or an index without an entry throws while unboxing, which is
					// treated as nothing on disk.
					try{
						skipBytes = skipList.get(count);

						if(skipBytes > 0){
							isSkipBytes = true;
						}else{
							isSkipBytes = false;
						}
					}catch (Exception ex){
						isSkipBytes = false;
						skipBytes = 0;
					}

					// Resumed items keep their exact path so the append continues the existing
					// file; new items use the path chosen by FileManager.getRenameFileSavePath.
					if(isSkipBytes){
						strCurrentSavePath = savePath;
					}else{
						strCurrentSavePath = FileManager.getRenameFileSavePath(savePath);
					}

					long tempFileSize = itemlist.get(count).getSize();

					int numBytesRead = 0;

					byte[] buffer = new byte[bufSize];

					Log.i("MultidownloadTask", "이어받기 사이즈 :  "+skipBytes);
					// Bytes already on disk count as received, so both the progress figures and
					// the final total check include them.
					nTotalRecvSize += skipBytes;
					long nRecvSize2 = skipBytes;

					MultidownloadTaskProgress mProgress2 = new MultidownloadTaskProgress();
					mProgress2.setFlag(PROGRESS_DOWNLOADING);
					mProgress2.setIdx(count);
					mProgress2.setTotal(itemlist.size());
					mProgress2.setTarget(itemlist.get(count).getName());
					mProgress2.setCurrentSize(nTotalRecvSize + offset);
					mProgress2.setTotalSize(m_nTotalSize + offset);
					publishProgress(mProgress2);

					OutputStream os = null;
					BufferedOutputStream bos2 = null;

					File file2 = new File(strCurrentSavePath);

					// On external-URI storage, items are written through DocumentFile streams.
					// "wa" appends for a resume, "wt" truncates an existing file, and a missing
					// file is created in the external save document.
					if(FileManager.getInstance().isExternelURI(m_Context)) {//sd카드
						if(file2.exists()){
							DocumentFile df = DocumentUtil.getDocumentFile(m_Context, strCurrentSavePath);
							if(isSkipBytes) { // 이어받기
								os = m_Context.getContentResolver().openOutputStream(df.getUri(), "wa");

								// When the file length already equals the resume count, the item
								// is counted in jumpCnt and bufSize drops to 1000. Since bufSize
								// is not reset per item, the buffer and the read cap of every
								// later item in this run use 1000 as well.
								if(skipBytes == file2.length()) {
									jumpCnt++;
									bufSize = 1000;
								}
							}else {
								os = m_Context.getContentResolver().openOutputStream(df.getUri(), "wt");
							}

						}else {
							// The name passed to createFile is the save path with the default
							// mobile path and every "/" removed.
							String fileName = strCurrentSavePath.replace(SharedPreferenceUtil.getInstance().getMobileDefaultPath(m_Context), "").replace("/", "");
							DocumentFile extDocu = DocumentUtil.getExternalSaveDocument(m_Context);
							DocumentFile df = extDocu.createFile("*/*", fileName);
							os = m_Context.getContentResolver().openOutputStream(df.getUri());
						}
					}else {//폰 내장
						// Internal storage: a resume appends to the file. Here a matching length
						// bumps jumpCnt but leaves bufSize unchanged.
						FileOutputStream fos;
						if(isSkipBytes) { // 이어받기
							fos = new FileOutputStream(file2, true);

							if(skipBytes == file2.length()) jumpCnt++;
						}else {
							fos = new FileOutputStream(file2);
						}

						bos2 = new BufferedOutputStream(fos, bufSize);
					}

					try {
					// decBuf collects encrypted bytes until it holds a whole 256 KiB block;
					// isFirst stays true until the first full block is written.
					boolean isFirst = true;
					int decLength = 0;
					byte[] decBuf = new byte[256*1024];
					int nTemp = 0;
					while(true)
					{
						// Reads never go past the current item's end, so the next item's bytes
						// stay in the stream. Example: a 1000-byte item with bufSize 256, 768
						// bytes received and tempOffset 0 gives remainSize 232 and a 232-byte
						// read.
						long remainSize = tempFileSize - (nRecvSize2+tempOffset);
						int m_size;
						if(remainSize>bufSize) m_size = bufSize;
						else m_size = (int)remainSize;

						// read 중 예외는 0바이트 수신으로 처리한다
						try{
							numBytesRead = inputStream.read(buffer, 0, m_size);
						}catch (Exception e){
							e.printStackTrace();
							numBytesRead = 0;
						}

						nTotalRecvSize += numBytesRead;
						nRecvSize2 += numBytesRead;

						Log.d("KHY", "numBytesRead : " + numBytesRead);
						Log.d("KHY", "nTotalRecvSize : " + nTotalRecvSize);
						Log.d("KHY", "nRecvSize : " + nRecvSize2);

						// A zero or negative read ends this item, and with bytes still missing
						// stop ends the outer loop so the total check decides. When remainSize is
						// already 0, because the resume count equals the item size, the
						// zero-length read also lands here and the item is passed over.
						if(numBytesRead <= 0)
						{
							recvCount = count;

							if(remainSize != 0){
								stop = true;
							}

							break;
						}

						if(isCrypt){
							// 256KB 단위로 모아서 복호화한다
							if(decLength+numBytesRead >= 256*1024){
								// Example: decLength 200000 plus a 100000-byte read reaches
								// 262144, so 62144 bytes fill the block. The block is decrypted
								// and written whole, and the other 37856 bytes move to the front
								// of decBuf as the new decLength.
								int copyCount = (256*1024)-decLength;

								System.arraycopy(buffer, 0, decBuf, decLength, copyCount);

								Crypt crypt = new Crypt();
								byte[] temp = crypt.decrypt(decBuf);

								if(bos2 != null)
									bos2.write(temp, 0, 256*1024);
								else if(os != null){
									os.write(temp, 0, 256 * 1024);
								}

								numBytesRead = numBytesRead-copyCount;
								decLength = numBytesRead;
								System.arraycopy(buffer, copyCount, decBuf, 0, numBytesRead);
								isFirst = false;
							}else{
								System.arraycopy(buffer, 0, decBuf, decLength, numBytesRead);
								decLength += numBytesRead;
							}
						}else{
							if(bos2 != null)
								bos2.write(buffer, 0, numBytesRead);
							else if(os != null) {
								os.write(buffer, 0, numBytesRead);
							}
						}

						// Records the overall received position, including the resume offset, and
						// the file in progress; the entry is persisted only after the transfer.
						if(fileDownliadInfoJSON != null) {
							Log.d("KHY", "json 입력 - nTotalRecvSize : " + nTotalRecvSize + ", offset : " + offset);
							fileDownliadInfoJSON.put("offset", nTotalRecvSize + offset);
							fileDownliadInfoJSON.put("lastfilepath", strCurrentSavePath);
						}

						if(bos2 != null)
							bos2.flush();
						else if(os != null)
							os.flush();

						Log.d("ServerRecvSize", "total recv size : " + nTotalRecvSize);

						recvCount = count;
						// Progress is throttled to one update per 100 ms tick of
						// currentTimeMillis/100. For example, reads at 12310 and 12390 ms share
						// tick 123, so only the first one publishes. Reaching the expected total
						// always publishes.
						if(nTemp != (int)(System.currentTimeMillis()/100) || nTotalRecvSize == m_nTotalSize)
						{
							MultidownloadTaskProgress mProgress3 = new MultidownloadTaskProgress();
							mProgress3.setFlag(PROGRESS_DOWNLOADING);
							mProgress3.setIdx(recvCount);
							mProgress3.setTotal(itemlist.size());
							mProgress3.setTarget(itemlist.get(recvCount).getName());
							mProgress3.setCurrentSize(nTotalRecvSize + offset);
							mProgress3.setTotalSize(m_nTotalSize + offset);
							publishProgress(mProgress3);
						}

						nTemp = (int)(System.currentTimeMillis()/100);

						if(tempFileSize - nRecvSize2 - tempOffset <= 0)
						{
							break;
						}
					} // end while

					// The last partial block is decrypted from the whole decBuf, and only its
					// first decLength bytes are written.
					if(isCrypt && decLength > 0){
						Crypt crypt = new Crypt();
						byte[] temp = crypt.decrypt(decBuf);
						long temp2 = (tempFileSize - (nRecvSize2+tempOffset));

						if(isFirst){
							temp2 = nRecvSize2;
						}

						if(bos2 != null)
							bos2.write(temp, 0, decLength);
						else if(os != null){
							int writeSize;
							if(bufSize > temp2){
								writeSize = (int) temp2;
							}else{
								writeSize = 256*1024;
							}
							os.write(temp, 0, decLength);
						}
					}

					if(bos2 != null){
						bos2.flush();
						bos2.close();
					}else if(os != null){
						os.flush();
						os.close();
					}
					} catch (Exception e) {
						try {
							if(bos2 != null) bos2.close();
							else if(os != null) os.close();
						} catch (IOException ignored) {
						}
						throw e;
					}

					// An item is complete only when its received bytes plus its starting offset
					// equal its size exactly. Only the first item handled in a run can start
					// inside the file, so tempOffset is cleared here.
					boolean isFileComplete = tempFileSize - (nRecvSize2 + tempOffset) == 0;
					tempOffset = 0;

					Log.d("KHY", "파일을 다 받았다 tempOffset을 " + tempOffset + "으로 초기화 해주자");
					Log.d("KHY", "recvComplete => strCurrentSavePath : " + strCurrentSavePath.toString());

					if(isFileComplete){
						MultidownloadTaskProgress mProgress3 = new MultidownloadTaskProgress();
						mProgress3.setFlag(PROGRESS_FILECOMPLETE);
						mProgress3.setTarget(strCurrentSavePath.toString());
						publishProgress(mProgress3);
					}

					count = recvCount+1;
				}
			}catch(SocketTimeoutException ex)
			{
				// Each failure type maps to one error message, and each is delivered as
				// PROGRESS_ERROR, which clears the transfer flag in onProgressUpdate.
				ex.printStackTrace();
				Log.d("KHY","error msg : " +ex.toString());
				Log.d("KHY", "exception : "+ex.getMessage());

				MultidownloadTaskProgress mProgress = new MultidownloadTaskProgress();
				mProgress.setFlag(PROGRESS_ERROR);
				mProgress.setMsg(PROGRESS_ERROR_TIMEOUT);
				publishProgress(mProgress);
				Log.d("KHY", "예외");
			}catch (UnknownHostException e)
			{
				e.printStackTrace();
				Log.d("KHY","error msg : " +e.toString());

				MultidownloadTaskProgress mProgress = new MultidownloadTaskProgress();
				mProgress.setFlag(PROGRESS_ERROR);
				mProgress.setMsg(PROGRESS_ERROR_UNKNOWNHOST);
				publishProgress(mProgress);
				Log.d("KHY", "예외");
			} catch (Exception e) {
				// Other failures pass their own message, such as PROGRESS_ERROR_LOCALMEMORYLOW,
				// the status JSON text or null.
				Log.d("KHY","error msg : " +e.toString());
				e.printStackTrace();
				Log.d("KHY","exception : " +e.getMessage());

				MultidownloadTaskProgress progress = new MultidownloadTaskProgress();
				progress.setFlag(PROGRESS_ERROR);
				progress.setMsg(e.getMessage());
				publishProgress(progress);
				Log.d("KHY", "예외");
			}
		} else {
			// HTTP path: the form is UTF-8 encoded, offset is sent only when nonzero, and
			// existfiles is always sent, possibly empty.
			HttpClientHelper helper = new HttpClientHelper();
			client = helper.getSSLClient(bufSize);
			final HttpPost request = helper.getPostRequest(weburl, lang);

			List<NameValuePair> params2 = new ArrayList<NameValuePair>();
			if(email != null) params2.add(new BasicNameValuePair("myemail", email));		// email
			
			if(offset != 0)	params2.add(new BasicNameValuePair("offset", offset + ""));

			if(existfiles != null){
				params2.add(new BasicNameValuePair("existfiles", existfiles));
			}

			UrlEncodedFormEntity formEntity = null;
			try {
				formEntity = new UrlEncodedFormEntity(params2, "utf-8");
			} catch (UnsupportedEncodingException e) {
				
			}
			
			request.setEntity(formEntity);
			
			try {
				HttpResponse response = helper.getResponse(client, request);
				HttpEntity entity = response.getEntity();
				// Content-Length gives the bytes the server sends in this run; a missing header
				// makes the array index throw, which ends in the generic error path.
				m_nTotalSize = Long.parseLong(response.getHeaders("Content-Length")[0].getValue());
				
				MultidownloadTaskProgress mProgress = new MultidownloadTaskProgress();
				mProgress.setFlag(PROGRESS_START);  
				
				long totalSize = 0;
				for(int i=0; i < itemlist.size(); i++)
				{
					totalSize += itemlist.get(i).getSize();
				}
				
				mProgress.setTotalSize(totalSize);
				publishProgress(mProgress);
				
				Log.d("KHY", "m_nTotalSize : " + m_nTotalSize);

				long freeMemory = 0;
				// Space is checked before the status code, so a low-space error is reported even
				// for a non-200 response.
				freeMemory = SDMemoryChecker.getInstance().isExternalStorage(m_Context, dst) == true?
												SDMemoryChecker.getInstance().getExternalFreeMemory(m_Context):
												SDMemoryChecker.getInstance().getInternalFreeMemory(m_Context);
				
				/* 메모리 공간 체크 */
				if(freeMemory < m_nTotalSize)
					throw new Exception("PROGRESS_ERROR_LOCALMEMORYLOW");

				int statusCode = response.getStatusLine().getStatusCode();
				Log.d("KHY", "statuscode : " + statusCode);

				// A non-200 status becomes an Exception whose message is JSON text with "code"
				// and, for 250 to 252, a "msg"; the listener receives that text as the error
				// message.
				if(statusCode != 200) {
					JSONObject errorJSON = new JSONObject();
					errorJSON.put("code", statusCode);
					if(statusCode == 250) {
						errorJSON.put("msg", "non able storage");
					} else if(statusCode == 251) {
						errorJSON.put("msg", "server 오류");
					} else if(statusCode == 252) {
						errorJSON.put("msg", "server 오류");
					}
					throw new Exception(errorJSON.toJSONString());
				}

				if(entity == null)
					throw new Exception();

				BufferedInputStream inputStream = new BufferedInputStream(entity.getContent(), bufSize);

				Log.d("KHY", "캐시파일을 확인하자");

				fileDownliadInfoJSON = MultidownloadCacheUtil.getInstance().getPrefFileidHeader(m_Context, strPrefName, fileid);

				if(fileDownliadInfoJSON != null) Log.d("KHY", "캐시 : " + fileDownliadInfoJSON.toJSONString());
				else Log.d("KHY", "캐시파일이 null이네...");

				// Same item and in-file offset split as on the TCP path.
				long tempOffset = offset;
				int count = 0;

				if(tempOffset>0){
					Log.d("KHY", "이어받기를 하자");

					for(int i = 0; i <itemlist.size(); i++)
					{
						if(itemlist.get(i).getSize()>tempOffset){
							break;
						}
						else
						{
							count++;
							tempOffset -= itemlist.get(i).getSize();
						}
					}
				}
				Log.d("KHY", "이번에 받아야 할 파일 사이즈 : " + m_nTotalSize);
				Log.d("KHY", "이전까지 받았던 사이즈 : " + offset);
				Log.d("KHY", "전체 사이즈 : " + (m_nTotalSize + offset));
				Log.d("KHY", "전체 오프셋이 " + offset +"이므로 " + count + "번째의 "  + tempOffset +"부터 파일을 받자");

				MultidownloadTaskProgress mProgress2 = new MultidownloadTaskProgress();
				int recvCount = 0;
				boolean stop = false;
				nTotalRecvSize = 0;

				while(true)
				{
					if(count>=itemlist.size() || stop)
					{
						if(nTotalRecvSize != m_nTotalSize)
							throw new Exception();

						MultidownloadTaskProgress mProgress3 = new MultidownloadTaskProgress();
						mProgress3.setFlag(PROGRESS_FINISH);
						mProgress3.setIdx(recvCount);
						mProgress3.setTotal(itemlist.size());
						mProgress3.setTarget(itemlist.get(recvCount).getName());
						mProgress3.setCurrentSize(nTotalRecvSize + offset);
						mProgress3.setTotalSize(m_nTotalSize + offset);
						publishProgress(mProgress3);

						inputStream.close();

						// After a successful finish, the client's connections are released here as
						// well.
						client.getConnectionManager().shutdown();
						break;
					}

					String savePath = resolveSavePath(dst, itemlist.get(count).getName());
					boolean isSkipBytes = false;
					long skipBytes = 0;

					try{
						skipBytes = skipList.get(count);

						if(skipBytes > 0){
							isSkipBytes = true;
						}else{
							isSkipBytes = false;
						}
					}catch (Exception ex){
						isSkipBytes = false;
						skipBytes = 0;
					}

					if(isSkipBytes) 
						strCurrentSavePath = savePath;  
					else
						strCurrentSavePath = FileManager.getRenameFileSavePath(savePath);

					long tempFileSize = itemlist.get(count).getSize();

					int numBytesRead = 0;

					nTotalRecvSize += skipBytes;
					m_nTotalSize += skipBytes; // Content-Length leaves out the bytes already on disk
					long nRecvSize2 = skipBytes;
					mProgress2 = new MultidownloadTaskProgress();

					mProgress2.setFlag(PROGRESS_DOWNLOADING);  
					mProgress2.setIdx(count);
					mProgress2.setTotal(itemlist.size());
					mProgress2.setTarget(itemlist.get(count).getName());
					mProgress2.setCurrentSize(nTotalRecvSize+offset);
					mProgress2.setTotalSize(m_nTotalSize+offset);
					publishProgress(mProgress2); 

					// Re-read for each item, so a 1000-byte cap set for a fully present resumed
					// item applies to that item only.
					int bufSize2 = params[0].getBufsize();

					OutputStream os = null;
					BufferedOutputStream fos = null;

					if(FileManager.getInstance().isExternelURI(m_Context)) {//sd카드
						File file2 = new File(strCurrentSavePath);

						if(file2.exists()){
							DocumentFile df = DocumentUtil.getDocumentFile(m_Context, strCurrentSavePath);
							if(isSkipBytes) { // 이어받기
								os = m_Context.getContentResolver().openOutputStream(df.getUri(), "wa");

								if(skipBytes == file2.length()) {
									jumpCnt++;
									bufSize2 = 1000;
								}
							}else {
								os = m_Context.getContentResolver().openOutputStream(df.getUri(), "wt");
							}

						}else {
							String fileName = strCurrentSavePath.replace(SharedPreferenceUtil.getInstance().getMobileDefaultPath(m_Context), "").replace("/", "");
							DocumentFile extDocu = DocumentUtil.getExternalSaveDocument(m_Context);
							DocumentFile df = extDocu.createFile("*/*", fileName);
							os = m_Context.getContentResolver().openOutputStream(df.getUri());
						}
					}else {//폰 내장
						File file2 = new File(strCurrentSavePath);

						FileOutputStream fos2;
						if(isSkipBytes) { // 이어받기
							fos2 = new FileOutputStream(file2, true);

							// Unlike the TCP branch, internal storage here also lowers the buffer
							// size for a fully present resumed item.
							if(skipBytes == file2.length()) {
								jumpCnt++;
								bufSize2 = 1000;
							}
						}else {
							fos2 = new FileOutputStream(file2);
						}

						fos = new BufferedOutputStream(fos2, bufSize2);
					}

					try {
					byte[] buffer = new byte[bufSize2];
					int nTemp = 0;

					while(true)
					{
						long remainSize = tempFileSize - (nRecvSize2+tempOffset);
						int m_size;
						if(remainSize>bufSize2) m_size = bufSize2;
						else m_size = (int)remainSize;

						// Unlike the TCP path, a read exception here is not turned into a
						// zero-byte read; it goes to the catch below.
						numBytesRead = inputStream.read(buffer, 0, m_size);

						nTotalRecvSize += numBytesRead; 
						nRecvSize2 += numBytesRead;

						if(numBytesRead <= 0)
						{
							recvCount = count;

							if(remainSize!=0){
								stop = true;
							}

							break;
						}

						if(fos != null)
							fos.write(buffer, 0, numBytesRead);
						else if(os != null)
							os.write(buffer, 0, numBytesRead);

						if(fileDownliadInfoJSON != null) {
							fileDownliadInfoJSON.put("offset", nTotalRecvSize+offset);
							fileDownliadInfoJSON.put("lastfilepath", strCurrentSavePath);
						}

						if(fos != null) fos.flush();
						else if(os != null) os.flush();

						recvCount = count;
						if(nTemp != (int)(System.currentTimeMillis()/100) || nTotalRecvSize == m_nTotalSize) 
						{
							mProgress2 = new MultidownloadTaskProgress();
							mProgress2.setFlag(PROGRESS_DOWNLOADING);  
							mProgress2.setIdx(recvCount);
							mProgress2.setTotal(itemlist.size());
							mProgress2.setTarget(itemlist.get(recvCount).getName());
							mProgress2.setCurrentSize(nTotalRecvSize+offset);
							mProgress2.setTotalSize(m_nTotalSize+offset);
							publishProgress(mProgress2);

						}

						nTemp = (int)(System.currentTimeMillis()/100);

						if(tempFileSize - nRecvSize2 - tempOffset <= 0)
						{
							break;
						}
					}

					if(fos != null){
						fos.flush();
						fos.close();
					}else if(os != null){
						os.flush();
						os.close();
					}
					} catch (Exception e) {
						try {
							if(fos != null) fos.close();
							else if(os != null) os.close();
						} catch (IOException ignored) {
						}
						throw e;
					}

					// Same exact-size completion rule as on the TCP path.
					if(tempFileSize - (nRecvSize2 + tempOffset) == 0){
						mProgress2 = new MultidownloadTaskProgress();
						mProgress2.setFlag(PROGRESS_FILECOMPLETE);
						mProgress2.setTarget(strCurrentSavePath.toString());
						publishProgress(mProgress2);
					}

					tempOffset = 0;

					count = recvCount+1;
				} // end while
			}catch(UnknownHostException ex)
			{
				Log.d("KHY","error msg : " +ex.toString());

				MultidownloadTaskProgress mProgress = new MultidownloadTaskProgress();
				mProgress.setFlag(PROGRESS_ERROR);  
				mProgress.setMsg("PROGRESS_ERROR_UNKNOWNHOST");
				publishProgress(mProgress);
				Log.d("KHY", "예외");

				// Each handler shuts down the client so its connections are released after the
				// error is published.
				if(client != null) client.getConnectionManager().shutdown();
			}catch (SocketTimeoutException ex) 
			{
				//타임아웃
				String resaon = ex.getMessage(); 
				
				Log.d("KHY","error msg : " +ex.toString());
				Log.d("KHY", "exception : "+resaon);
				
				MultidownloadTaskProgress mProgress = new MultidownloadTaskProgress();
				mProgress.setFlag(PROGRESS_ERROR);  
				mProgress.setMsg(PROGRESS_ERROR_TIMEOUT);
				publishProgress(mProgress);
				Log.d("KHY", "예외");

				if(client != null) client.getConnectionManager().shutdown();
			}
			catch (Exception ex)
			{
				Log.d("KHY","error msg : " +ex.toString());
				Log.d("KHY","exception : " +ex.getMessage());

				MultidownloadTaskProgress progress = new MultidownloadTaskProgress();
				progress.setFlag(PROGRESS_ERROR);  
				progress.setMsg(ex.getMessage());
				publishProgress(progress);
				Log.d("KHY", "예외");

				if(client != null) client.getConnectionManager().shutdown();
			}
		}

		if(fileDownliadInfoJSON == null) Log.d("KHY", "캐시 파일이 null 이다");
		else	Log.d("KHY", "캐시 파일이 null 이 아니다.");

		// Only non-realtime transfers touch the stored entry. It is saved when the received total
		// differs from the expected total, removed when they match, and removed in either case
		// after a user shutdown.
		if(!isRealtime) {
			Log.d("KHY", "m_nTotalSize : " + m_nTotalSize);
			Log.d("KHY", "nTotalRecvSize : " + nTotalRecvSize);
			Log.d("KHY", "offset : " + offset);

			if(fileDownliadInfoJSON != null &&
					m_nTotalSize != nTotalRecvSize) {// 파일다운로드를 완료 하지 못했다면 캐쉬를 저장하자
				Log.d("KHY", "파일다운로드를 다 완료하지 못했다. 캐쉬를 저장하자 : " + fileDownliadInfoJSON.toJSONString());

				if (MultidownloadCacheUtil.getInstance().setPrefFileidHeader(m_Context, strPrefName, fileid, fileDownliadInfoJSON.toJSONString())) {
					Log.d("KHY", "json : " + fileDownliadInfoJSON.toJSONString());
				} else {
					Log.d("KHY", "캐시 저장에 실패했다.");
				}
			} else if (fileDownliadInfoJSON != null &&
					m_nTotalSize == nTotalRecvSize) {    // 파일 다운로드를 완료했다면 캐쉬를 제거한다
				Log.d("KHY", "파일 다운로드를 완료 했다. 캐시를 제거하자");
				if (!MultidownloadCacheUtil.getInstance().removePrefFileidHeader(m_Context, strPrefName, fileid)) {
					Log.d("KHY", "캐시 제거에 실패했다.");
				}
			}

			if(isForceShutdown()) {
				Log.d("KHY", "사용자가 명시적으로 취소한거다 캐쉬를 지워주자");
				if(!MultidownloadCacheUtil.getInstance().removePrefFileidHeader(m_Context, strPrefName, fileid)) {
					Log.d("KHY", "캐시 제거에 실패했다.");
				}
			}
		}
		
		return null;
	}


}
