/*
 * Serves PC-initiated download requests on one connection: it opens streams according to the
 * connection mode in param, sends a short handshake, then loops reading one-byte commands from the
 * PC. Relay mode connects to the relay host and joins a session through TcpConnectUtil, direct
 * mode connects to the host and port in param, and the remaining mode reuses the service's RUDP
 * socket. Command 143 returns a recursive listing of a path, while 0 and 150 stream one file from
 * a given offset through the inherited sendFile. A read failure or stop request ends the loop,
 * closes the streams and socket, and removes the session through the service.
 */
package kr.co.zenrarex.flyingfile.job;

import android.annotation.SuppressLint;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

import kr.co.zenrarex.flyingfile.component.dialog.FileProgressDialog;
import kr.co.zenrarex.flyingfile.component.service.BackgroundService;
import kr.co.zenrarex.flyingfile.domain.TcpConnectDomain;
import kr.co.zenrarex.flyingfile.filetransfer.FileTransfer;
import kr.co.zenrarex.flyingfile.udp.UDP;
import kr.co.zenrarex.flyingfile.util.AppReviewUtil;
import kr.co.zenrarex.flyingfile.util.Log;
import kr.co.zenrarex.flyingfile.util.TcpConnectUtil;
import kr.co.zenrarex.util.AutoSendingUtil;
import kr.co.zenrarex.util.FileList;
import kr.co.zenrarex.util.FileManager;
import kr.co.zenrarex.util.LogOuter;
import kr.co.zenrarex.util.SharedPreferenceUtil;
import kr.co.zenrarex.util.TcpUtil;
import kr.co.zenrarex.util.UnitTransfer;
import kr.co.zenrarex.webserverfileshare.FileStorageTransfer;

public class FileSendJobRequestPC extends FileTransfer implements Runnable {

	private BackgroundService service = null;
	/**
	 * Holds the last TcpUtil.recv outcome; each read checks it and throws on false to reach the
	 * loop's shared cleanup.
	 */
	private boolean bTcpRes = false;

	/**
	 * Buffer size for both streams, 262144 bytes.
	 */
	private final int MAX_IOBUFFER = 1024 * 256; //256k

	private TcpConnectDomain param = null;
	private Socket socket = null;
	/**
	 * Key under which the socket is registered with the service and later removed by
	 * closeTCPSocket; it is a random UUID without dashes when param carries no session name.
	 */
	private String mSessionName = null;

	// PC에서 요청한 파일을 전송할 때 사용하는 스트림
	private BufferedInputStream bis = null;
	private BufferedOutputStream bos = null;

	/**
	 * Read from preferences at handshake time; it is both sent to the PC and passed to every
	 * sendFile call.
	 */
	private boolean isCrypt = false;
	
	/**
	 * Counts loop iterations for logging only.
	 */
	private int whileCnt = 0;

	
	public FileSendJobRequestPC(BackgroundService service, TcpConnectDomain param){

		super(service);

		this.service = service;

		this.param = param;

		// The progress counters start at zero for each job.
		this.setTransferData(0);
		this.setTransferTotalData(0);

	}

	@SuppressLint("DefaultLocale")
	@Override
	public void run() {

		// Any progress dialog still showing is dismissed before this transfer starts; dismiss
		// errors are ignored.
		if(FileProgressDialog.instance != null){
			if(FileProgressDialog.instance.isShowing())
			{
				try {
					FileProgressDialog.instance.dismiss();
				} catch (Exception e) {
				}
			}
		}

		if(service.getWitPCFragmentListener() != null){
			// This start notification is paired with onFinishFileUploadOnPC in processThreadExit,
			// and both happen only in M_SERVER_STUN mode.
			if(param.isServerRelay() == UDP.M_SERVER_STUN){
				service.getWitPCFragmentListener().onStartFileUploadOnPC();
			}
		}
		
		Log.d("KHY", "[run]FileSendJobRequestPC 쓰레드 시작");
		// 371 모드가 아닐 경우 새로운 소켓 생성
		if (param.isServerRelay() != UDP.M_SERVER_STUN) {
			// Outside M_SERVER_STUN mode, a TCP socket is registered up front so that
			// closeTCPSocket can find it on the error paths.
			socket = new Socket();

			if (param.getStrSessionName() == null) {
				mSessionName = UUID.randomUUID().toString();
				mSessionName = mSessionName.replace("-", "");
			} else {
				mSessionName = param.getStrSessionName();
			}

			service.putSocketMap(mSessionName, socket);
		}

		if (param.isServerRelay() == UDP.M_SERVER_RELAY) {

			String str_brokerServerHost = UDP.VALUE_OF_RELAYSERVER_HOST;
			// The relay is reached on port 8080 with a 120-second connect timeout; on failure the
			// streams and socket are torn down and the job ends.
			InetSocketAddress socketAddress = new InetSocketAddress(str_brokerServerHost, 8080);

			try {
				socket.connect(socketAddress, 120000);

				bis = new BufferedInputStream(socket.getInputStream(), MAX_IOBUFFER);
				bos = new BufferedOutputStream(socket.getOutputStream(), MAX_IOBUFFER);

			} catch (Exception e) {
				
				processSocketError();
				processThreadExit();
				
				service.closeTCPSocket(mSessionName);
				// 여기서 루틴을 종료한다.
				return;
			}

			// findSession is given both streams and param's session name; a false return ends the
			// job the same way a connect error does.
			boolean bRet = TcpConnectUtil.getInstance().findSession(bis, bos,param.getSessionName());

			// 새로운 소켓 생성과 릴레이 서버에 연결 중 오류 발생시
			if (socket == null || !bRet) {

				processSocketError();
				
				processThreadExit();
				
				service.closeTCPSocket(mSessionName);
				// 여기서 루틴을 종료한다.
				return;
			}
		} else if (param.isServerRelay() == UDP.M_SERVER_DIRECT) {

			try {

				// Direct mode replaces the socket created above with a fresh one registered under
				// the same session name.
				socket = new Socket();
				service.putSocketMap(mSessionName, socket);
				InetSocketAddress socketAddress = new InetSocketAddress(param.getHost(), param.getPort());

				socket.connect(socketAddress, 120000);

				bis = new BufferedInputStream(socket.getInputStream(), MAX_IOBUFFER);
				bos = new BufferedOutputStream(socket.getOutputStream(), MAX_IOBUFFER);

			} catch (IOException e) {
				
				processSocketError();
				processThreadExit();
				
				service.closeTCPSocket(mSessionName);
				
				// 여기서 루틴을 종료한다.
				return;
			}
		} else{
			
			try{
				if(service.getRudpSocket() != null)
				{
					// The service's RUDP socket is reinitialised for this job; if the service has
					// none, the streams are not created here.
					service.getRudpSocket().init();
					service.getRudpSocket().initStream();
					
					bis = new BufferedInputStream(service.getRudpSocket().getInputStream(), MAX_IOBUFFER);
					bos = new BufferedOutputStream(service.getRudpSocket().getOutputStream(), MAX_IOBUFFER);
				}
				
			}catch(Exception e){
				processSocketError();
				processThreadExit();
				return;
			}
			
		}

		if(param.isServerRelay() != UDP.M_SERVER_STUN)
		{
			try {
				// Reads on TCP sockets time out after 120 seconds, so a PC that stays silent
				// surfaces as a read error and ends the loop.
				socket.setSoTimeout(120000);
			} catch (Exception e) {
				
				processSocketError();
				processThreadExit();
				
				service.closeTCPSocket(mSessionName);
				// 여기서 루틴을 종료한다.
				return;
			}
		}
		
		//Transfer용으로 접속 날림.
		boolean isUseFileStorage = FileStorageTransfer.getInstance().isUseFileTransfer();
		this.isCrypt = SharedPreferenceUtil.getInstance().getCrypt(service);

		// The handshake is three bytes: 'x', then 'T' or 'F' for file-storage use, then 1 or 0 for
		// encryption.
		byte[] bytFirst = new byte[1];
		bytFirst[0] = 'x';

		byte[] sendBuffer = new byte[2];
		sendBuffer[0] = isUseFileStorage ? (byte) 'T' : (byte) 'F';
		sendBuffer[1] = this.isCrypt ? (byte) 1 : (byte) 0;
		
		Log.d("KHY", "[FileSendJobRequestPC] isCrypt : " + this.isCrypt);
				
		try {
			ByteBuffer buf = ByteBuffer.allocate(bytFirst.length + sendBuffer.length);
			buf.put(bytFirst);
			buf.put(sendBuffer);

			bos.write(buf.array(), 0, buf.array().length);
			bos.flush();
			
		} catch (Exception e) {
			
			processSocketError();
			processThreadExit();
			
			if (param.isServerRelay() != UDP.M_SERVER_STUN) {
				service.closeTCPSocket(mSessionName);
			}
			return;
		}
		
		// With a UDP protocol version of 2 or higher, the auto-send and receive lists for the
		// selected agent's MAC are cleared.
		if (service.getSessionInformation().getUdpVersion() >= 2) {
			
			if(service.getSelectedAgentInfo() != null){
				if(service.getSelectedAgentInfo().getStrMac() != null){
					AutoSendingUtil.getInstance().setSendList(service, service.getSelectedAgentInfo().getStrMac(), null);
					AutoSendingUtil.getInstance().setReceiveList(service, service.getSelectedAgentInfo().getStrMac(), null);
					AutoSendingUtil.getInstance().removePCReceiveIdx(service, service.getSelectedAgentInfo().getStrMac());
				}
			}
			
		} 
		
		// When file storage is in use, the job ends right after the handshake and no commands are
		// read.
		if (isUseFileStorage) {
			processSocketError();
			processThreadExit();
			
			if (param.isServerRelay() != UDP.M_SERVER_STUN) {
				service.closeTCPSocket(mSessionName);
			}
			return;
		}

		// One wrapper is reused for every file request; each request sets its own stream on it.
		FileTransfer.FileInputWrapper inputwrapper = new FileTransfer.FileInputWrapper();

		// PC로부터 파일보내기를 요청받는 루틴
		while (true) {
			try {
				whileCnt++;
				
				Log.e("KHY","While Cnt : " + whileCnt);
				
				byte[] ps = new byte[1];
				bTcpRes = new TcpUtil().recv(ps.length, bis, ps);
				if (!bTcpRes) {
					throw new Exception();
				}

				// Java bytes are signed, so 256 is added to get 0..255; for example, a received
				// 0x8F reads as -113 and becomes 143.
				int nType = ps[0];
				if(nType < 0)
					nType += 256;
				
				Log.e("KHY","While nType : " + nType);

				if (nType == 0) {
					
					// In M_SERVER_STUN mode a 0 command ends the job; in other modes it falls
					// through to the single-file branch below.
					if (service.isServerRelay() == UDP.M_SERVER_STUN) {
						processThreadExit();
						throw new Exception();
					}
					
				}

				if (nType == 143) {
					
					long t1 = System.currentTimeMillis();
					
					byte[] size_cl = new byte[4];
					bTcpRes = new TcpUtil().recv(size_cl.length, bis, size_cl);
					if (!bTcpRes) {
						throw new Exception();
					}
					
					// Request layout: a 4-byte big-endian length, then that many bytes of UTF-8
					// path.
					int nFilenameLen = UnitTransfer.getInstance().byteArrayToInt(size_cl, ByteOrder.BIG_ENDIAN);
					
					byte[] bsPath = new byte[nFilenameLen];
					bTcpRes = new TcpUtil().recv(bsPath.length, bis, bsPath);
					if (!bTcpRes) {
						throw new Exception();
					}
					
					String str_path = new String(bsPath, "utf-8");
					
					File srcFile = new File(str_path);
					FileList fileList = new FileList();
					// fileList is filled by a recursive search under the path and can hold folders
					// as well, which the loop below tests for.
					FileManager.getInstance().searchRecursiveAllPath(fileList, srcFile);
										
					byte[] dsMsg = new byte[1];
			        // Reply header: one 0x90 byte, a 4-byte big-endian count of non-folder
			        // entries, then the total size as 8 bytes.
			        dsMsg[0] = (byte)0x90;
			                    
			        bos.write(dsMsg, 0, dsMsg.length);
			        bos.flush();
					
			        //파일 총개수 전송.
			        byte[] dsTCnt = UnitTransfer.getInstance().intToByteArray(fileList.getnTotalCntNotFolder(), ByteOrder.BIG_ENDIAN);
			        bos.write(dsTCnt, 0, dsTCnt.length);
					bos.flush();
					
					//파일 총크기 전송
					byte[] dsTSize = UnitTransfer.getInstance().longtoByteArray(fileList.getTotalsize());
					bos.write(dsTSize, 0, dsTSize.length);
					bos.flush();
					
					int currentCount = 0;
					
					int nListTotalCount = fileList.getnTotalCntNotFolder();
					// An empty result is counted as one, so exactly one batch is still sent,
					// possibly with no lines.
					if(nListTotalCount == 0) {
						nListTotalCount++;
					}
					
					// 한 번에 보내는 파일 개수
					int nDivisorTotal = 100;
					
					// Batches hold up to 100 files each; for example, 250 files give nLoop 2 and
					// remainder 50, so nSender is 3.
					int nLoop = nListTotalCount / nDivisorTotal;
					
					int nSender = nLoop;
					
					int nModular = nListTotalCount % nDivisorTotal;
					
					if(nModular > 0) {
						nSender++;
					}
					
					for(int k = 0; k < nSender; k++) {
						int sendCount = 0;
						StringBuffer sb = new StringBuffer();
						
						// currentCount carries over between batches, so each batch resumes where
						// the previous one stopped.
						for (int i = currentCount; i < fileList.size(); i++) {
							File file = fileList.get(i);
							
							if (!file.isDirectory()) {
								sendCount++;
							}
														
							// Paths are made relative to the parent of the requested entry; for
							// example, requesting /sdcard/A yields A/b.txt for /sdcard/A/b.txt.
							String filePath = file.getAbsolutePath().substring(srcFile.getParentFile().getAbsolutePath().length());
							
							if (filePath.startsWith(File.separator)) {
								filePath = filePath.substring(File.separator.length());
							}
							
							// Folder lines carry only the path, with each slash turned into a
							// backslash; file lines add '|' and the byte size.
							if(file.isDirectory()) {
								//윈도우 경로 구분자로 변경
								filePath = filePath.replaceAll("/", "\\\\");
								sb.append(filePath);
							}else {
								sb.append(filePath).append("|").append(file.length());
							}
							sb.append("\n");	
							
							currentCount++;
							
							// Only files count toward the 100, so a batch can hold extra folder
							// lines; the last batch never breaks and takes all remaining entries.
							if(sendCount >= nDivisorTotal && k < nSender - 1) {
								break;
							}
						}
						
						String strPath = sb.toString();
	
					    byte[] send_strPath = strPath.getBytes("utf-8");
					    
					    // Each batch is framed by its UTF-8 byte length in 4 big-endian bytes; an
					    // empty batch sends only the zero length.
					    byte size_msg[] = UnitTransfer.getInstance().intToByteArray(send_strPath.length, ByteOrder.BIG_ENDIAN);
						bos.write(size_msg, 0, size_msg.length);
						bos.flush();
						
						if(send_strPath.length != 0) {
							bos.write(send_strPath, 0, send_strPath.length);
							bos.flush(); 
						}
					}
					
					long t2 = System.currentTimeMillis();
					

					long t3 = t2 - t1;
					
					Log.d("KHY", "timer(ms) : " + t3);
					
				} else if (nType == 0 || nType == 150) {

					byte[] bytsCNT = new byte[1];
					byte[] bytsNLEN = new byte[4];
					byte[] bytlngSeek = new byte[8];

					bTcpRes = new TcpUtil().recv(bytsCNT.length, bis, bytsCNT);
					if (!bTcpRes) {
						throw new Exception();
					}

					// Only a count of 1 is served; any other count skips straight to reading the
					// next command byte.
					int nCount = bytsCNT[0];
					if(nCount < 0)
						nCount += 256;
					
					if (nCount != 1) {
						continue;
					}

					bTcpRes = new TcpUtil().recv(bytsNLEN.length, bis, bytsNLEN);
					if (!bTcpRes) {
						throw new Exception();
					}

					// As in the listing request, a 4-byte length and the path follow, then an
					// 8-byte offset to resume from.
					byte[] bytsPathname = new byte[UnitTransfer.getInstance().byteArrayToInt(bytsNLEN)];

					bTcpRes = new TcpUtil().recv(bytsPathname.length, bis, bytsPathname);
					if (!bTcpRes) {
						throw new Exception();
					}

					String strPathname = new String(bytsPathname, "utf-8");

					File file = new File(strPathname);
					long size_file = 0;

					if (file.exists()) {
						size_file = file.length();
					}

					bTcpRes = new TcpUtil().recv(bytlngSeek.length, bis, bytlngSeek);
					if (!bTcpRes) {
						throw new Exception();
					}

					long mTransferedData = UnitTransfer.getInstance().byteArraytoLong(bytlngSeek);
					boolean bStopRequested = false;
					
					try {
						FileInputStream fis = new FileInputStream(strPathname);

						// A non-zero offset skips that many bytes so an interrupted transfer
						// resumes; for example, 4096 restarts at byte 4096.
						if (mTransferedData != 0) {
							fis.skip(mTransferedData);
						}
						
						inputwrapper.setFis(fis);

						boolean ret = sendFile(0, strPathname, inputwrapper, socket, bos, false, 0, isCrypt);
						
						Log.d("KHY","Loof를 탈출헸다 isTransferSuccess: " + ret);
				          
				        // A failed send is reported to the PC with sendFileIOError and the loop
				        // continues, except in M_SERVER_STUN mode when a stop was requested.
				        if(ret == false && (service.isServerRelay() != UDP.M_SERVER_STUN || !isSendStop)){
			        		try {
			        			sendFileIOError(this.service, bos, null);
			                } catch (IOException e1) {
			                	processSocketError();
			    				processThreadExit();
			                }
				        }else{
							// A stop request clears isSendStop and throws with bStopRequested set,
							// so the catch below rethrows it and the outer catch ends the job.
							if(isSendStop){
								Log.d("KHY","break 먹었다");
								isSendStop = false;
								bStopRequested = true;
								throw new Exception();
							}else{
								
								//앱 평가 기능.
								boolean bHaveReview = AppReviewUtil.getInstance().isHaveReview(service);
								
								if(!bHaveReview) {
									AppReviewUtil.getInstance().setUpSuccessTransfer(service);
								}
								
								Log.d("KHY","continue 먹었다");
								continue;
							}
				        }
					} catch (Exception e) {
						// Other errors, such as a file that cannot be opened, are reported to the
						// PC and the loop keeps serving.
						if(bStopRequested) {
							throw e;
						}
						
						try {
							sendFileIOError(this.service, bos, null);
						} catch (IOException e1) {
							processSocketError();
							processThreadExit();
						}
					}
				}
			} catch (Exception e) {
				
				// Shared exit path for every read failure and stop: the streams and socket are
				// closed, the listener is told, and the session is removed.
				processSocketError();
  				processThreadExit();
				
				e.getStackTrace();

				if (param.isServerRelay() != UDP.M_SERVER_STUN) {
					service.closeTCPSocket(mSessionName);
				}
				
				Log.e("KHY","[FileSendJobRequestPC()] Loof를 탈출하자");
				
				 try {
		                bis.close();
		                
		         } catch (Exception closeError) {
		        	 Log.d("KHY","[run] bis close Error" );
		        	 LogOuter.getInstance().output("FileTransfer.txt", "[FileSendJobRequestMobile] Exception_012 : "+closeError.getLocalizedMessage());
			         LogOuter.getInstance().output("FileTransfer.txt", "[FileSendJobRequestMobile] Exception_012 : "+closeError.toString());
	                
	         }
				
				try {
	                bos.close();
	                Log.d("KHY","[run] bos close");
	                
	            } catch (Exception closeError) {
	            	LogOuter.getInstance().output("FileTransfer.txt", "[FileSendJobRequestMobile] Exception_013 : "+closeError.getLocalizedMessage());
			        LogOuter.getInstance().output("FileTransfer.txt", "[FileSendJobRequestMobile] Exception_013 : "+closeError.toString());
	            	Log.d("KHY","[run] bis close Error" );
	            }
				
				
				
				if (param.isServerRelay() != UDP.M_SERVER_STUN) {
					service.closeTCPSocket(mSessionName);
				}
				
				Log.d("KHY","[run] 쓰레드 종료");
				LogOuter.getInstance().output("FileTransfer.txt", "[run_002] 파일전송 수행중 플래그 변경 시도 : FileSendJobRequestPC.run()");
				
				return;
			}

		}
	}
	
	/**
	 * Closes the output stream, the input stream and the socket in that order and nulls them, only
	 * outside M_SERVER_STUN mode; close errors are logged and ignored. The socket is closed only
	 * if it is connected.
	 */
	public void processSocketError() {

		if (param.isServerRelay() != UDP.M_SERVER_STUN) {
			Log.d("KHY","[processSocketError] function");
			
			if (bos != null) {
				Log.d("KHY","[processSocketError] bos is not null");
				
				try {
					bos.close();
					Log.d("KHY","[processSocketError] bos close" );
		        	
				} catch (IOException e) {
					Log.d("KHY","[processSocketError] bos close Error" );
				}
				bos = null;
			} else {
				Log.d("KHY","[processSocketError] bos is null");
			}
			
			if (bis != null) {
				Log.d("KHY","[processSocketError] bis is not null");
				
				try {
					bis.close();
					Log.d("KHY","[processSocketError] bis is close" );
				} catch (IOException e) {
					Log.d("KHY","[processSocketError] bis is close Error" );
				}
				bis = null;
			}else {
				Log.d("KHY","[processSocketError] bis is null" );
			}
			
			
			
			if (socket != null) {
				if (socket.isConnected()) {
					try {
						socket.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					socket = null;
				}
			}
		}
	}
	
	/**
	 * Sends the finish notification that matches the start one in run(), only in M_SERVER_STUN
	 * mode.
	 */
	private void processThreadExit()
	{
		if(service.getWitPCFragmentListener() != null){
			if(param.isServerRelay() == UDP.M_SERVER_STUN){
				service.getWitPCFragmentListener().onFinishFileUploadOnPC();
			}
		}
		
		Log.d("KHY","[processThreadExit] function");
	}
}
