/*
 * Moves file contents between peers over a TCP byte stream using a small framing scheme: each full
 * chunk is a one-byte type followed by BUFFSIZE payload bytes, and the last chunk is an end-type
 * byte, a four-byte length and that many bytes. sendFile builds these frames from a
 * FileInputWrapper, and receiveFile reads them back into a FileOutputWrapper. Both can pass blocks
 * through Crypt, and both report progress to the shared FileProgressDialog instance and to
 * per-instance byte counters. Single-byte error and skip frames, cancel helpers that mark pending
 * files as failed, a directory builder and timer tasks that close stalled sockets or streams round
 * out the class. The static selection queue and total are reset each time an instance is
 * constructed.
 */
package kr.co.zenrarex.flyingfile.filetransfer;

import android.annotation.SuppressLint;
import android.content.Context;

import ir.Crypt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.text.Normalizer;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;

import kr.co.zenrarex.flyingfile.R;
import kr.co.zenrarex.flyingfile.component.dialog.FileProgressDialog;
import kr.co.zenrarex.flyingfile.component.service.BackgroundService;
import kr.co.zenrarex.flyingfile.domain.FileInfoItem_PC;
import kr.co.zenrarex.flyingfile.domain.FileItem;
import kr.co.zenrarex.flyingfile.job.FileReceiveJobRequestMobile;
import kr.co.zenrarex.flyingfile.udp.UDPMessageRequestFactory;
import kr.co.zenrarex.flyingfile.util.Log;
import kr.co.zenrarex.util.DocumentUtil;
import kr.co.zenrarex.util.FileItemList;
import kr.co.zenrarex.util.FileManager;
import kr.co.zenrarex.util.TcpUtil;
import kr.co.zenrarex.util.UnitTransfer;

/**
 * 파일 전송에 대한 클래스
 * 
 */
@SuppressLint("NewApi")
public class FileTransfer extends AESCrypt{
	
	public static final int STATUS_FILE_TRANSFER_COMPLETE   = 0;
	public static final int STATUS_FILE_READY			    = 1;
	public static final int STATUS_REQUIRE_MEMORY			= 2;	
	public static final int STATUS_PERMISSION_DENY			= 3;
	public static final int STATUS_UNKNOWN_ERROR			= 4;
	public static final int STATUS_FAIL_CREATEFILE			= 5;
	public static final int STATUS_PERMISSION_SDCARD_DENY	= 6;	
	/**
	 * Chunk size of 262144 bytes. Sender and receiver must agree on it, because receiveFile reads
	 * exactly this many bytes after every TYPE_FILE_DATA byte with no length field.
	 */
	public static final int BUFFSIZE						= 1024 * 256;
	
	public static final int STAGE						= 1;
	/**
	 * One-byte frame types on the wire. They are compared as unsigned values 0 to 255 after
	 * receiveFile converts the signed byte.
	 */
	public static final int TYPE_FILE_DATA				= 250;// 메시지 타입
	public static final int TYPE_FILE_DATA_END			= 253;// 메시지 타입 끝
	public static final int TYPE_FILE_CRYPT_HEADER		= 249;// 파일암호화메세지
	
	/**
	 * 254 is written by sendFileJump and 255 by sendFileIOError. receiveFile ends with
	 * RECV_ERROR_REMOTE_IO_ERORR on 255, and passes over 254 through its default branch.
	 */
	public static final int TYPE_FILE_DATA_READ_JUMP	= 254;// 메시지 타입
	public static final int TYPE_FILE_DATA_READ_ERROR	= 255;// 메시지 타입
	
	public static final int TYPE_REQ_CREATE_FOLDER					= 190;
	public static final int TYPE_RES_CREATE_FOLDER					= 191;
	
	public static final int TYPE_REQ_FILELIST_DATA_IN_TRANSFER		= 143;
	public static final int TYPE_RES_FILELIST_DATA_IN_TRANSFER		= 144;

	public static final int TYPE_RECV_FILE_INFO_PC_TO_MOBILE_FROM_AGENTREQUEST				= 100;
	public static final int TYPE_RECV_FILE_POINTER_PC_TO_MOBILE_FROM_AGENTREQUEST			= 110;
	public static final int TYPE_SEND_FILE_INFO_PC_TO_MOBILE_FROM_MOBILEREQUEST				= 200;
	public static final int TYPE_RECV_FILE_CRYPT_PRESIZE_PC_TO_MOBILE_MOBILEREQUEST			= 201;
	public static final int TYPE_RECV_FILE_INFO_MOBILE_TO_PC_FROM_AGENTREQUEST				= 150;
	public static final int TYPE_SEND_FILE_CRYPT_PRESIZE_MOBILE_TO_PC_AGENTREQUEST			= 151;
	public static final int TYPE_MOBILE_TO_PC_MOBILEREQUEST									= 152;
	public static final int TYPE_MOBILE_TO_PC_MOBILERESPONSE								= 153;
	public static final int TYPE_MOBILE_TO_PC_APPEND										= 154;
	public static final int TYPE_MOBILE_TO_PC_STATUS										= 155;
	public static final int TYPE_SEND_FILE_POINTER_PC_TO_MOBILE_FROM_AGENTREQUEST			= 105;
	public static final int TYPE_SEND_FILE_STATUS_PC_TO_MOBILE_FROM_AGENTREQUEST			= 115;
	public static final int TYPE_SEND_MTOM_USING_FLAG = 120;	
	/**
	 * Static, so one running total is shared by every instance. receiveFile adds to it only while
	 * a progress dialog is shown, progress is enabled and the dialog is not canceled.
	 */
	public static long		STATIC_nFileTransferTotalSize						= 0;
	public static Queue<FileInfoItem_PC> STATIC_qSelectedPCFile = new LinkedList<>();	
	public static kr.co.zenrarex.util.FileItemList 	STATIC_listSelectedMobileFile = new FileItemList<>();
	
    public static final int BUFFEREDINPUTSTREAN_SIZE = BUFFSIZE;//INPUTSTREAM SIZE
    public static final int BUFFEREDOUTPUTSTREAM_SIZE = BUFFSIZE;//OUTPUTSTREAM SIZE		
	
	public static final boolean USE_FOLDER_RENAME		= false;
	
	public static final boolean USE_MAKE_FOLDER =  true;	
	
	/**
	 * Return codes of receiveFile. Success is 3, and the values 1, 2, 4 and 5 are failures, so
	 * callers must compare against RECV_SUCCESS rather than treat nonzero as failure.
	 */
	public static final int RECV_ERROR_LOCAL_IO_ERROR  = 1;
	public static final int RECV_ERROR_REMOTE_IO_ERORR  = 2;
	public static final int RECV_ERROR_UNKNOWN  		= 4;
	public static final int RECV_ERROR_TIMEOUT  		= 5;	
	public static final int RECV_SUCCESS    			= 3;
	 
	int whileCnt = 0;	
	
	/**
	 * Declared volatile, so a write from one thread is seen by threads running other transfers
	 * without extra locking.
	 */
	public static volatile boolean isSendStop 				= false;
	
	/**
	 * Static, so one current download path is held for the whole process and not per instance.
	 */
	private static String		strCurrentDownloadFilePath;
	
	/**
	 * Watchdog for a stream. When the timer fires it closes item.bos only if item.nCnt still
	 * equals the value captured at construction, meaning nothing advanced the counter during the
	 * delay.
	 */
	class TimeoutTask extends TimerTask {
		
		private TimeoutTaskItem		item 		= null;
		private int		nStoredCnt 						= 0;
		
		public TimeoutTask(TimeoutTaskItem timeoutTaskItem){
			if(timeoutTaskItem != null){
				item						= timeoutTaskItem;
				nStoredCnt 					= timeoutTaskItem.nCnt;
			}
		}

		@Override
		public void run() {
			// nStoredCnt is a snapshot taken at construction. Any increment of item.nCnt before
			// the task runs leaves the stream open.
			if(nStoredCnt == item.nCnt && item.bos != null){
				try {
					item.bos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Reused by sendFile and by the TYPE_FILE_DATA branch of receiveFile. The two must not run at
	 * the same time on one instance, because both fill this same array.
	 */
	byte[] bTempBuf = new byte[BUFFSIZE];	

	protected FileTransfer(BackgroundService service) {
		
		super(service, false, "xkqlqjszz");
		
		// These fields are static, so constructing any instance clears the queue and the total for
		// every other instance too.
		STATIC_qSelectedPCFile 								= new LinkedList<FileInfoItem_PC>();
		STATIC_nFileTransferTotalSize						= 0;

	}	

	/**
	  * 클라이언트에서 서버로 보내는 스트리밍
	  * @param bos				출력스트림
	  * @return
	  */
	public boolean sendFile(int nSessionIndex, 
							String sendFilePath, 
							FileInputWrapper fiw,
							Socket socket, 
							BufferedOutputStream bos,
							boolean enableProgress,
							long startOffset, 
							boolean isEncrypt) throws IOException {
		Log.d("KHY", "[sendFile] 파일경로 : " + sendFilePath+"!"+startOffset);

		// Returns false without writing anything when either wrapper or stream is missing.
		if(fiw == null || bos == null)
			return false;
		
		Arrays.fill(bTempBuf, (byte)0);
		
		File sourceFile = new File(sendFilePath);
		// Missing or empty files send no frames at all, so the peer receives nothing for them and
		// the caller has to handle the false result.
		if(!sourceFile.exists() || sourceFile.length() == 0)
			return false;

		int len = 0;
		// Number of chunks left after startOffset, rounded up. For example, 600000 bytes from
		// offset 0 gives ceil(2.29) = 3, so two full frames and then an end frame. For 524288
		// bytes it gives 2, so the second full read is still sent as the end frame with length
		// 262144.
		int getBlockCount = (int) Math.ceil((sourceFile.length()-startOffset)/(double)BUFFSIZE);
		int blockCount 	= 0;
		
		Timer timer = new Timer();

		try {
		do{
			try {			
				// Reads continue from the stream's current position. The stream is assumed to be
				// already positioned at startOffset, since only the block count uses that value
				// here.
				len = fiw.getFis().read(bTempBuf, 0, BUFFSIZE);
					
			} catch (IOException e) {
				e.printStackTrace();
				try {
					timer.cancel();
				} catch (Exception e2) {
					e2.printStackTrace();
				}
				Log.d("KHY", "[sendFile_e_001] IOException : " + e.getMessage());
				return false;
			}					
	
			++blockCount;
			
			// A read of -1 at end of file becomes 0, so an end frame with length 0 is sent.
			len = (len < 0) ? 0 : len;
			//----------------------------------------------------------------------------------------------------------------------
			// 읽은 크기가 버퍼의 크기보다 작을 경우 또는 마지막 전송일 경우
			//----------------------------------------------------------------------------------------------------------------------
			if(len < BUFFSIZE || blockCount == getBlockCount){//전체사용버퍼크기보다적을때만쓴다
				Log.d("KHY", " < BUFFSIZE ");		
				byte[] bType = new byte[1];
				bType[0] = (byte)TYPE_FILE_DATA_END;
				int nSendDataLen = 0 + bType.length;
				
				// Four-byte length that receiveFile decodes with byteArrayToInt and checks against
				// the range 0 to BUFFSIZE.
				byte[] bytes = UnitTransfer.getInstance().intToByteArray(len);
				
				nSendDataLen = nSendDataLen + bytes.length + bTempBuf.length;
				long startTime = System.currentTimeMillis();					
				
				//--------------------------------------------------------------------------
				// Timer 설정
				//--------------------------------------------------------------------------
				WriteTimeoutTask tt = new WriteTimeoutTask(socket);
				// If the write or flush blocks for 120 seconds, WriteTimeoutTask closes the
				// socket. The blocked call then fails with an IOException that propagates out of
				// sendFile. Each step schedules its own task and cancels it after the flush.
				timer.schedule(tt, 120 * 1000);
					
				bos.write(bType, 0, bType.length);				
				bos.flush();				
				tt.cancel();
				
				Log.d("KHY", "[sendFile_002] outputstream length : "+bType.length);

				Log.d("KHY", "[< BUFFSIZE]"+bType.length);

				//--------------------------------------------------------------------------
				// Timer 설정
				//--------------------------------------------------------------------------
				tt = new WriteTimeoutTask(socket);
				timer.schedule(tt, 120 * 1000);
					
				bos.write(bytes, 0, bytes.length);			
							
				bos.flush();
				
				tt.cancel();
				
				Log.d("KHY", "[sendFile_003] outputstream length : "+bytes.length);

				Log.d("KHY", "[< BUFFSIZE]"+bytes.length);

				//--------------------------------------------------------------------------
				// Timer 설정
				//--------------------------------------------------------------------------
				tt = new WriteTimeoutTask(socket);
				timer.schedule(tt, 120 * 1000);
					
				if(isEncrypt){
					Crypt crypt = new Crypt();
					byte[] enc = crypt.encrypt(bTempBuf);
					// The whole buffer is encrypted, and only the first len bytes of the result
					// are sent, matching the length already written.
					bos.write(enc, 0, len);		
				}else{
					bos.write(bTempBuf, 0, len);		
					
				}

				bos.flush();	
				
				tt.cancel();
				Log.d("KHY", "[sendFile_004] outputstream content : "+len);

				Log.d("KHY", "[< BUFFSIZE] write : "+ nSendDataLen +"("+ (System.currentTimeMillis() - startTime) +")ms");
				
				// Progress is reported only when a dialog exists, the caller asked for progress
				// and the user has not canceled. The byte counter below is updated in every case.
				if(FileProgressDialog.instance!=null){
					if((enableProgress)){
						if(!FileProgressDialog.instance.isCanceled()){
							FileProgressDialog.instance.setDownLoadingCountValue(len);			
						}
					}
				}				

				addTransferTotalData(len);
				
				break;		
				
			}else if(len == BUFFSIZE){
				
				Log.d("KHY", "[== BUFFSIZE][sendFile_005] 읽은 파일 사이즈가 버퍼사이즈와 같다.");
				
				byte[] bType = new byte[1];
				bType[0] = (byte)TYPE_FILE_DATA;
				int nSendDataLen = 0 + bType.length + bTempBuf.length;
				
				// Capacity is exactly one type byte plus BUFFSIZE. The encrypted block must not be
				// longer than its input, or put throws BufferOverflowException.
				ByteBuffer buffer = ByteBuffer.allocate(nSendDataLen);
				buffer.put(bType);
				Crypt crypt;
				if(isEncrypt){
					crypt = new Crypt();
					buffer.put(crypt.encrypt(bTempBuf));
				}else{
					buffer.put(bTempBuf);
				}
				
				long startTime = System.currentTimeMillis();

				//--------------------------------------------------------------------------
				// Timer 설정
				//--------------------------------------------------------------------------
				WriteTimeoutTask tt = new WriteTimeoutTask(socket);
				timer.schedule(tt, 120 * 1000);	

				Log.d("KHY", "[== BUFFSIZE] write - S");				
				bos.write(buffer.array(), 0, nSendDataLen);				
				Log.d("KHY", "[== BUFFSIZE] write - E");
				
				Log.d("KHY", "[== BUFFSIZE] flush - S");
				bos.flush();				
				Log.d("KHY", "[== BUFFSIZE] flush - E");
				
				tt.cancel();				
				Log.d("KHY", "[sendFile_006] outputstream length : "+nSendDataLen);

				Log.d("KHY", "[== BUFFSIZE] write : "+ nSendDataLen +"("+ (System.currentTimeMillis() - startTime) +")ms");
	
				if(FileProgressDialog.instance!=null){
					if((enableProgress)){
						if(!FileProgressDialog.instance.isCanceled()){
							FileProgressDialog.instance.setDownLoadingCountValue(BUFFSIZE);	
						}
					}
				}	
			
				// Only the total counter is advanced on the sending side. addTransferData is used
				// by receiveFile alone.
				addTransferTotalData(BUFFSIZE);
				Log.d("KHY", "[== BUFFSIZE]" + nSendDataLen);
				
				buffer.clear();
				Log.d("KHY","[== BUFFSIZE] init Buffer");
				
			}
			
			if(len == 0){					
				break;
			}
		}while (true);
		} finally {
			// Cancelling in finally stops the timer thread even when a write throws after a socket
			// close.
			timer.cancel();
		}
		
		Log.d("KHY", "Loof를 탈출하자");			
		
		try {
			timer.cancel();
		} catch (Exception e) {
		}
		return true;
	}
	
 	/**
 	 * Closes the socket when it fires. This is the 120 second write guard used by sendFile.
 	 */
 	class WriteTimeoutTask extends TimerTask {
		
		private Socket socket = null;
		
		public WriteTimeoutTask(Socket closeSocket){
			socket = closeSocket;
		}

		@Override
		public void run() {
			if(socket != null){
				try {
					socket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	private boolean isBreak = false;
	private void setLoofBreak(boolean go)
	{
		isBreak = go;
	}
	public boolean getLoofBreak()
	{
		return isBreak;
	}
	
	
	/**
	 * Reads frames until an end frame arrives and writes each payload to fos. It is synchronized
	 * on the instance, so two receives on one object run one after another. A failed read throws
	 * IOException("ECONNRESET"). Local write failures return RECV_ERROR_TIMEOUT or
	 * RECV_ERROR_LOCAL_IO_ERROR, and on those returns the output is left open.
	 */
	public synchronized int receiveFile(int nSessionIndex, 
					FileOutputWrapper fos, BufferedInputStream bis, 
					boolean enableProgress, boolean isEncrypt) throws IOException {
		if(bis == null){
			throw new IOException();
		}
		
		boolean loop = false;
		do{
			int nDataLen	= 0;//데이터 길이

			byte[] bType = new byte[1];	

			long startTime = System.currentTimeMillis();
			
			boolean bReadSuccess = false;				
			Log.d("KHY", "타입 받아야됨 whileCnt: "+whileCnt);
			TcpUtil tu = new TcpUtil();
			// TcpUtil.recv reports failure as false, and that is turned into an exception here so
			// the caller sees a broken connection.
			bReadSuccess = tu.recv(bType.length, bis, bType);
			
			if(!bReadSuccess){
				Log.d("KHY", "[receiveFile_e_001] readSize -1");	
			
				throw new IOException("ECONNRESET");			
			}
			
			// Converts the signed byte to 0 to 255. For example, a byte of -6 becomes 250, which
			// is TYPE_FILE_DATA.
			int nType =  (bType[0]<0) ? ((int)bType[0])+256:(int)bType[0]; //타입			
			
			Log.d("KHY", "타입 받아야됨 bType[0]: "+bType[0]);		
			
			Log.d("KHY", "타입 : "+nType);			
			
			Log.d("KHY", "타입 : "+nType);
			
			Log.d("KHY", "[receiveFile_002] nType : "+nType);

			Log.d("KHY", "[receiveFile] type : "+nType+", time : "+(System.currentTimeMillis() - startTime)+"ms");
			
			switch (nType) {
			// A full chunk of exactly BUFFSIZE bytes. After it is written,
			// callbackFileTransferInfo is called with the chunk size. That method does nothing in
			// this class, but a subclass can override it to track each write.
			case TYPE_FILE_DATA:	
				Log.d("KHY", "case TYPE_FILE_DATA1");
				ByteBuffer buffer = ByteBuffer.allocate(BUFFSIZE);
				// 버퍼의 크기만큼 읽어온다.
				Arrays.fill(bTempBuf, (byte)0);				
				
				bReadSuccess = false;	
			
				tu = new TcpUtil();
				bReadSuccess = tu.recv(bTempBuf.length, bis, bTempBuf);
				
				if(!bReadSuccess){
					throw new IOException("ECONNRESET");
				}	
				
				// Adds to both the per-transfer and the cumulative send counters, since
				// addTransferData also calls addSendData.
				addTransferData(bTempBuf.length);
			
				Log.d("KHY", "[receiveFile] totalTransferCount : "+getTransferData());
				
				buffer.put(bTempBuf);
				nDataLen +=  bTempBuf.length;
				
				Log.d("KHY", "case TYPE_FILE_DATA2");
								
				Log.d("KHY", "[receiveFile_004] nReceivedDataLen : "+nDataLen);	
				
				if(FileProgressDialog.instance!=null){
					if((enableProgress)){
						if(!FileProgressDialog.instance.isCanceled()){
							FileProgressDialog.instance.setDownLoadingCountValue(BUFFSIZE);	
							
							STATIC_nFileTransferTotalSize+= BUFFSIZE;
						}
					}
				}	

				addTransferTotalData(BUFFSIZE);				
				
				//--------------------------------------------------------------------------------------------------
				Log.d("KHY", "case TYPE_FILE_DATA3");			

				try {
					Log.d("KHY", "case TYPE_FILE_DATA4");		
					// When isEncrypt is set, the received block is passed through Crypt before it
					// is written, and the full output of that call is stored.
					if(isEncrypt){
						Crypt crypt = new Crypt();
						byte[] enc = crypt.encrypt(buffer.array());
						fos.getFos().write(enc, 0, enc.length);
					}else{
						fos.getFos().write(buffer.array(), 0, BUFFSIZE);
					}
					fos.getFos().flush();
				} catch (SocketTimeoutException e) {
					return RECV_ERROR_TIMEOUT;
				} catch (IOException e) {	
					Log.d("KHY", "case TYPE_FILE_DATA5");	
					return RECV_ERROR_LOCAL_IO_ERROR;
				}
			
				Log.d("KHY", "case TYPE_FILE_DATA6");				
				//---------------------------------------------------------------------------------------------------------------
				
				callbackFileTransferInfo(nSessionIndex, 0x00, (long)BUFFSIZE, 0, null);
				
				break;
			// The sender could not read its file. The partial output is closed and the remote
			// error code is returned without an exception.
			case TYPE_FILE_DATA_READ_ERROR:
				Log.d("KHY", "[receiveFile] TYPE_FILE_DATA_READ_ERROR");
				Log.d("KHY", "[receiveFile_010] TYPE_FILE_DATA_READ_ERROR");
				
				if(fos != null && fos.getFos() != null){
					fos.getFos().close();
				}
				return RECV_ERROR_REMOTE_IO_ERORR;
				
			// Last frame: a four-byte length, then that many payload bytes. After it is written,
			// the loop ends and the output is closed.
			case TYPE_FILE_DATA_END:
				bReadSuccess = false;
				byte[] bIntLen = new byte[4];// 버퍼길이

				tu = new TcpUtil();
				bReadSuccess = tu.recv(bIntLen.length, bis, bIntLen);
				
				if(!bReadSuccess){
					fos.getFos().close();
					throw new IOException("ECONNRESET");					
				}
						
				// 전송받을 마지막 데이터의 크기
				int nDataSize = UnitTransfer.getInstance().byteArrayToInt(bIntLen);
				// Rejects negative lengths or lengths over BUFFSIZE before allocating. For
				// example, a corrupt length of 300000 closes the output and throws instead of
				// allocating a large buffer.
				if(nDataSize < 0 || nDataSize > BUFFSIZE){
					fos.getFos().close();
					throw new IOException("Invalid data length : " + nDataSize);
				}
				ByteBuffer buffer1 = ByteBuffer.allocate(nDataSize);

				bReadSuccess = false;					

				// Local array that shadows the field buffer. It is sized to the announced length
				// so that recv reads exactly nDataSize bytes.
				byte[] bTempBuf = new byte[nDataSize];
				
				tu = new TcpUtil();
				bReadSuccess = tu.recv(bTempBuf.length, bis, bTempBuf);
				
				if(!bReadSuccess){
					throw new IOException("ECONNRESET");
				}

				addTransferData(bTempBuf.length);				

				buffer1.put(bTempBuf);
				nDataLen += bTempBuf.length;
				//---------------------------------------------------------------------------------------------------------------------------------------------------------
				
				if(FileProgressDialog.instance!=null){
					if((enableProgress)){
						if(!FileProgressDialog.instance.isCanceled()){
							FileProgressDialog.instance.setDownLoadingCountValue(nDataSize);
							STATIC_nFileTransferTotalSize+= nDataSize;
						}
					}
				}											
				
				addTransferTotalData(nDataSize);				
					
				//---------------------------------------------------------------------------------------------------------------------------------------------------------

				try {		
					if(isEncrypt){
						Crypt crypt = new Crypt();
						byte[] enc = crypt.encrypt(buffer1.array());
						fos.getFos().write(enc, 0, enc.length);
					}else{
						fos.getFos().write(buffer1.array(), 0, nDataSize);
					}
					fos.getFos().flush();
				} catch (SocketTimeoutException e) {
					return RECV_ERROR_TIMEOUT;
				} catch (IOException e) {
					Log.d("KHY", "[receiveFile_009] LOCAL FILE WRITE ERROR : IOException " + e.getMessage());
					return RECV_ERROR_LOCAL_IO_ERROR;
				}
				
				//---------------------------------------------------------------------------------------------------------------------------------------------------------
				callbackFileTransferInfo(nSessionIndex, 0x00, (long)nDataSize, 0,  null);
				
				// 마지막 데이터를 받았으므로 수신을 끝낸다
				loop = true;
				break;

			// A zero type byte is treated as a broken stream and aborts the receive.
			case 0:
				Log.d("KHY", "[receiveFile_011] TYPE IS ZERO : "+nType);				
				
				Log.d("KHY", "[receiveFile] 0");
				
				throw new IOException();	
			// Any other type, including TYPE_FILE_DATA_READ_JUMP and TYPE_FILE_CRYPT_HEADER, is
			// passed over with no payload read. The loop then expects the next byte to be a new
			// type.
			default:
				
				break;
			}						

		}while (!loop);

		Log.e("KHY", "[receiveFile]Loof 를 탈출했다");								
		
		Log.d("KHY", "fos.getFos().close()");
		// The output is closed only on this success path, and in the remote-error and end-frame
		// read-failure branches.
		fos.getFos().close();
		Log.d("KHY", "return RECV_SUCCESS");
		
		return RECV_SUCCESS;
	}
	
	
	/**
	 * Sends the single 255 frame that makes receiveFile return RECV_ERROR_REMOTE_IO_ERORR. It also
	 * marks the file as failed in the dialog with the write-failure message.
	 */
	public void sendFileIOError(Context context, BufferedOutputStream bos, File sourceFile) throws IOException{
		Log.d("KHY", "[sendFileIOError] function");		
		
		byte[] bType = new byte[1];
		bType[0] = (byte)TYPE_FILE_DATA_READ_ERROR;			

		bos.write(bType, 0, bType.length);				
		bos.flush();	

		if(FileProgressDialog.instance!=null && sourceFile !=null){				
			if(!FileProgressDialog.instance.isCanceled()){
				FileProgressDialog.instance.setFailedCountValue(sourceFile.getAbsolutePath(), 
														context.getString(R.string.FileDialog_FileWriteFail));
			}
		}
	}
	
	
	/**
	 * Sends the single 254 frame. The whole file length is counted as progress so the dialog total
	 * still advances even though no file bytes are sent.
	 */
	public void sendFileJump(Context context, BufferedOutputStream bos, File sourceFile) throws IOException{
		Log.d("KHY", "[sendFileJump] function");		
		
		byte[] bType = new byte[1];
		bType[0] = (byte)TYPE_FILE_DATA_READ_JUMP;			

		bos.write(bType, 0, bType.length);				
		bos.flush();
		
		if(FileProgressDialog.instance!=null && sourceFile !=null){
			if(!FileProgressDialog.instance.isCanceled()){
				FileProgressDialog.instance.setDownLoadingCountValue(sourceFile.length());
			}
		}
	}
	
	
	  /**
	   * Shared state for TimeoutTask. The owner increments nCnt to show progress, and a task that
	   * sees the same count when it fires closes bos.
	   */
	  class TimeoutTaskItem{
			
		  public BufferedOutputStream 	bos;
		  public int 		nCnt 	= 0;
	}	
	  
	/**
	  * 수신받은 파일 정보 변경
	  * @param nSessionIndex 		: 세션 아이디
	  * @param nType      			: 타입
	  * @param nDataLen 			: 데이터 길이
	  * @param nProgress 			: 진행 상태
	  * @param strExtraParam
	  */
	public synchronized void callbackFileTransferInfo(int nSessionIndex, int nType, long nDataLen, long nProgress, String strExtraParam){

	}
	
	/**
	  * 파일 전송 실패 콜백
	  * @param fileName
	  */
	public synchronized void callbackFileTransferFail(String fileName){
	}
	
	/**
	 * Does nothing unless a progress dialog exists. Otherwise it switches the dialog to canceled
	 * with a close button, optionally marks the given file as failed, and then drains the pending
	 * receive queue.
	 */
	public static synchronized void setDialogFileTransferCancel(Context context, 
																BackgroundService service, 
																String errMsg, 
																FileInfoItem_PC fileInfoItem, 
																boolean isFailureFileTransfer) {
		
		Log.d("KHY", "[setDialogFileTransferCancel] function");		
		
		if(FileProgressDialog.instance != null){
			Log.d("KHY", "[setDialogFileTransferCancel] DownloadDialog.instance is not null");	
			FileProgressDialog.instance.setCanceled(true);
			FileProgressDialog.instance.setCancelBtnText(context.getString(R.string.Caption_Button_Close));
						
			if(fileInfoItem != null){		
				
				String fileName = null;				
				String absolutePath = fileInfoItem.getStr_FileAbsolutePath();
				
				String[] sArr = absolutePath.split("/");
				if(sArr.length > 1){
					fileName =  sArr[sArr.length-1];
				}								
				
				// Failure entries are added only when isFailureFileTransfer is set. Cancellation
				// alone just stops the dialog.
				if(FileProgressDialog.instance!=null && isFailureFileTransfer){
					FileProgressDialog.instance.setFailedCountValue(fileInfoItem.getStr_FileAbsolutePath(), errMsg);
				}
				
				if(FileProgressDialog.instance!=null){
					FileProgressDialog.instance.isCancel();
				}								
				
			}
							
			try {
				
				// Polls until the queue is empty, so every pending receive is removed even when it
				// is not marked as failed. Any exception ends the draining early and is swallowed.
				while (true) {
					FileInfoItem_PC file = (FileInfoItem_PC) FileReceiveJobRequestMobile.getQueueFileInfo().poll();
					if(file == null)
						break;
					
					String strFileName = file.getStr_FileAbsolutePath();
					File fileItem = new File(strFileName);						
					
					if(isFailureFileTransfer)
						FileProgressDialog.instance.setFailedCountValue(
								fileItem.getAbsolutePath(), errMsg);
					Log.d("KHY", "[setDialogFileTransferCancel] strFileName: "+strFileName);
					Log.d("KHY", "[setDialogFileTransferCancel] strFailReason: "+errMsg);	
					Log.d("KHY", "[setDialogFileTransferCancel] Fail Message Send file4 : "+strFileName+", reason : "+errMsg);
					
				}
				
			} catch (Exception e) {				
			}											
			
		}else{
			Log.d("KHY", "[setDialogFileTransferCancel] DownloadDialog.instance is null");	
		}				
	}
	
	/**
	 * Send-side counterpart that marks the current file and every selected file as failed.
	 * filesSelected must not be null because its size is read directly.
	 */
	public static synchronized void setDialogFileSendCancel(Context context, String errMsg, 
								FileItemList<FileItem> filesSelected, FileItem file) {
		
		Log.d("KHY", "[setDialogFileTransferCancel] function");		
		
		if(FileProgressDialog.instance != null){
			Log.d("KHY", "[setDialogFileTransferCancel] DownloadDialog.instance is not null");	
			FileProgressDialog.instance.setCanceled(true);
			FileProgressDialog.instance.setCancelBtnText(context.getString(R.string.Caption_Button_Close));
						
			// A path stored in decomposed form, such as a Hangul syllable kept as separate jamo,
			// is recomposed to NFC before it is reported. An ASCII path counts as NFD-normalized
			// too, and converting it leaves it unchanged.
			if(file != null){						
				String fileName = file.getAbsolutePath();
				// NFD 로 된 경로는 NFC 로 변환
				if(Normalizer.isNormalized(fileName, Normalizer.Form.NFD)){
					fileName = Normalizer.normalize(fileName, Normalizer.Form.NFC);
				}
				
				if(FileProgressDialog.instance!=null){
					File fileItem = new File(fileName);									
					FileProgressDialog.instance.setFailedCountValue(fileItem.getAbsolutePath(), errMsg);
				}
				
				Log.d("KHY", "[setDialogFileTransferCancel] Fail Message Send file1 : "+fileName+", reason : "+errMsg);												
			}
			
			for(int i =0;i < filesSelected.size(); ++i){
				String fileName = filesSelected.get(i).getAbsolutePath();
				if(Normalizer.isNormalized(fileName, Normalizer.Form.NFD)){
					fileName = Normalizer.normalize(fileName, Normalizer.Form.NFC);
				}
				
				File fileItem = new File(fileName);									
			
				if(FileProgressDialog.instance!=null && fileItem!= null)
					FileProgressDialog.instance.setFailedCountValue(fileItem.getAbsolutePath(), errMsg);
				Log.d("KHY", "[setDialogFileTransferCancel] Fail Message Send file2 : "+ fileName+", reason : "+errMsg);
			}				
			
		}else{
			Log.d("KHY", "[setDialogFileTransferCancel] DownloadDialog.instance is null");	
		}				
	}
	
	/**
	 * nTransferData can be reset through setTransferData, while nSendData only ever grows, because
	 * addTransferData feeds both and nSendData has no setter.
	 */
	private long	nTransferData 							= 0;
	private long	nTrasferTotalData 						= 0;
	protected void addSendData(long nCnt){
		nSendData += nCnt;
	}
	private long	nSendData 						= 0;
	protected long getSendData(){		
		return nSendData;
	}
	/**
	 * receiveFile calls this for each payload, so received bytes are counted in both nTransferData
	 * and nSendData.
	 */
	protected void addTransferData(long nCnt){
		nTransferData += nCnt;
		
		addSendData(nCnt);
	}
	protected long getTransferData(){
		
		return nTransferData;
	}
	protected void setTransferData(long nCnt){
		nTransferData = nCnt;
	}
	
	protected void addTransferTotalData(long nCnt){
		nTrasferTotalData += nCnt;
	}	
	
	protected long getTransferTotalData() {
		
		return nTrasferTotalData;
	}
	
	protected void setTransferTotalData(long n) {
		nTrasferTotalData = n;
	}


	/**
	 * Inner classes, so each instance is created from an enclosing FileTransfer. The holder lets
	 * the caller swap the stream without changing the argument passed to sendFile or receiveFile.
	 */
	public class FileInputWrapper{
		private FileInputStream fis;
		public void setFis(FileInputStream fis) {
			this.fis = fis;
		}
		public FileInputStream getFis() {
			return fis;
		}	
	}
	
	public class FileOutputWrapper{
		private OutputStream fos;		
		public OutputStream getFos() {
			return fos;
		}	
		public void setFos(OutputStream fos) {
			this.fos = fos;
		}
	}

	public static String getStrCurrentDownloadFilePath() {
		return strCurrentDownloadFilePath;
	}

	public static void setStrCurrentDownloadFilePath(
			String strCurrentDownloadFilePath) {
		FileTransfer.strCurrentDownloadFilePath = strCurrentDownloadFilePath;
	}
	
	/**
	 * Creates a directory and its ancestors. Paths that FileManager treats as external URIs go
	 * through DocumentUtil. Like File.mkdirs, it returns false when the target already exists.
	 */
	public boolean mkdirs(Context context, File dir) {
		if(!FileManager.getInstance().isExternelURI(context, dir)){
			String absolutePath = dir.getAbsolutePath();
			int index = 0;
			// 상위 경로부터 차례로 폴더를 만든다 (같은 이름의 빈 파일은 지운다)
			while(true){
				// Walks each "/" from the left. For example, "/a/b/c" checks "" (skipped), "/a"
				// and "/a/b", and then the target "/a/b/c" is handled after the loop.
				index = absolutePath.indexOf("/", index);
				if(index < 0)
					break;
				
				String parentPath = absolutePath.substring(0, index);
				index++;
				if(parentPath.length() == 0)
					continue;
				
				File parent = new File(parentPath);
				// A zero-length regular file with a folder's name is deleted so the folder can
				// take its place. A non-empty file is kept, and the later mkdir then fails.
				if(parent.exists() && !parent.isDirectory() && parent.length() == 0){
					parent.delete();
				}
				if(!parent.exists() && !parent.mkdir()){
					return false;
				}
			}
			
			File target = new File(absolutePath);
			if(target.exists() && !target.isDirectory() && target.length() == 0){
				target.delete();
			}
			if(!target.exists()){
				return target.mkdir();
			}
			// Reached when the target already exists, either as a directory or as a non-empty
			// file.
			return false;
		}
		return DocumentUtil.mkdirs(context, dir);
	}
	
	/**
	 * On timeout, sends a file-cancel request over RUDP using the service's next sequence number,
	 * with callbacks that do nothing. It then closes the datagram socket. Exceptions are printed
	 * rather than thrown.
	 */
	class WriteStunTimeoutTask extends TimerTask {		
			
		private DatagramSocket socket = null;
		
		public WriteStunTimeoutTask(DatagramSocket datagramSocket){
			socket = datagramSocket;
		}

		@Override
		public void run() {
			Log.e("KHY", "xxxxxxxxx WriteStunTimeoutTask 소캣 타이머 동작 xxxxxxxxx");	
			
			if(socket != null){
				try {										

					UDPMessageRequestFactory.MessageSendJobCallback msgCallback = new UDPMessageRequestFactory.MessageSendJobCallback() {
						@Override
						public void onSuccess(char seq) {

						}

						@Override
						public void onFailed(char seq) {

						}
					};							
					
					char usSequence2 = service.getSequence();
					DatagramPacket sendPacket = UDPMessageRequestFactory.getInstance().buildRequestRudpSendFileCancle(
							service.getSessionInformation().getMessageParam(), usSequence2, service);							

					UDPMessageRequestFactory.getInstance().callSendJob(service, sendPacket, usSequence2, msgCallback);
					
					long startTime = System.currentTimeMillis();	
					// Keeps the timer thread busy for two seconds after the send job is handed off
					// and before the socket is closed.
					while(System.currentTimeMillis()-startTime < 2000L){
						
					}					
					
					socket.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}
	}
}
