/*
 * Sends a list of local files and folders from the device to a peer and keeps the progress dialog
 * and saved auto-send state in step with the transfer. The stream is opened in one of three ways:
 * through the relay host, by a direct TCP connect, or on the service's RUDP socket. run then sends
 * a handshake (crypt flag, and on protocol version 2 or later an auto-send flag followed by
 * reading a resume index and storing the send list) and the item count. For each item,
 * processStep1Send writes a header. A folder then expects a two-byte acknowledgement. A file goes
 * through processStep2Receive (receiver offset), processStepAppendRequest (chosen offset, kept in
 * m_TempFilePointer), processStepAppendResponse (status) and finally the inherited sendFile. Every
 * step shares the bos/bis fields, so the calls must stay in this order. Errors close everything
 * through processSocketError, timeouts through socketTimeOutError, and exits through
 * processThreadExit.
 */
package kr.co.zenrarex.flyingfile.job;

import android.annotation.SuppressLint;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.Normalizer;
import java.text.Normalizer.Form;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import kr.co.zenrarex.flyingfile.R;
import kr.co.zenrarex.flyingfile.common.util.Config;
import kr.co.zenrarex.flyingfile.component.dialog.FileProgressDialog;
import kr.co.zenrarex.flyingfile.component.service.BackgroundService;
import kr.co.zenrarex.flyingfile.domain.FileItem;
import kr.co.zenrarex.flyingfile.domain.TcpConnectDomain;
import kr.co.zenrarex.flyingfile.filetransfer.FileTransfer;
import kr.co.zenrarex.flyingfile.task.FileTransferLogAsyncTask;
import kr.co.zenrarex.flyingfile.udp.UDP;
import kr.co.zenrarex.flyingfile.util.FileTransferUtil;
import kr.co.zenrarex.flyingfile.util.Log;
import kr.co.zenrarex.flyingfile.util.TcpConnectUtil;
import kr.co.zenrarex.util.AutoSendingUtil;
import kr.co.zenrarex.util.FileItemList;
import kr.co.zenrarex.util.LogOuter;
import kr.co.zenrarex.util.SharedPreferenceUtil;
import kr.co.zenrarex.util.TcpUtil;
import kr.co.zenrarex.util.UnitTransfer;

/**
 * run blocks on socket reads and writes and posts its dialog work to the UI thread, so it is meant
 * to run off the UI thread; sendFile and the cancel dialog come from FileTransfer.
 */
@SuppressLint("NewApi")
public class FileSendJobRequestMobile extends FileTransfer implements Runnable {

	/**
	 * Items in the order they go on the wire; a position in this list is the index used for
	 * resume, the fail list and the saved send index.
	 */
	private FileItemList<FileItem> listFileInfo = null;
	private boolean isCrypt = false;
	/**
	 * Buffered (262144 bytes) over the TCP socket or the RUDP socket; the error handlers close
	 * them and set them to null, so later code checks them for null.
	 */
	private BufferedOutputStream bos = null;
	private BufferedInputStream bis = null;
	
	/**
	 * Results of processStep1Send that run branches on; RESULT_PROCESS1_SOCKETERROR and any other
	 * value fall into run's final else, which ends the loop.
	 */
	private static final int RESULT_PROCESS1_FOLDER	= 4;
	private static final int RESULT_PROCESS1_SUCCESS	= 1;
	private static final int RESULT_PROCESS1_SOCKETERROR	= 2;
	private static final int RESULT_PROCESS1_FILESIZE_0		= 3;
	private static final int RESULT_PROCESS1_SOCKETTIME	= 5;
	
	/**
	 * Progress counters exposed through the getters and setters at the end of the class.
	 */
	private long nCurrentData = 0;
	private long nMaxData = 0;
	private long nCurrentTotalData = 0;
	private long nMaxTotalData = 0;
	
	/**
	 * Result of the most recent TcpUtil.recv, overwritten by every read step; false means the
	 * bytes were not all read.
	 */
	private boolean bTcpRes = false;
	/**
	 * strDefaultPath only goes to the dialog; strCurrentPath is the base prefix stripped from
	 * absolute paths in processStep1Send, and null means the bare file name is sent.
	 */
	private String strDefaultPath = null;
	private String strCurrentPath = null;
	private BackgroundService service = null;
	private TcpConnectDomain param = null;
	private Socket socket = null;
	/**
	 * Key of the TCP socket in the service's socket map; it stays null in STUN mode, where no TCP
	 * socket is registered.
	 */
	private String mSessionName = null;
	/**
	 * Set to true just before run breaks out of the loop on a header or status failure; it is only
	 * logged afterwards.
	 */
	private boolean isFaile = false;
	/**
	 * Resume offset last written by processStepAppendRequest; run reads it after that call to skip
	 * into the file and to pass it to sendFile.
	 */
	private long m_TempFilePointer = 0 ;
	/**
	 * Address of the selected agent, used as the key for every AutoSendingUtil record kept per
	 * peer.
	 */
	private String mac;
	boolean isAutuSending;
	/**
	 * Created fresh for each file in run; until then setFileInputStream has nothing to update and
	 * does nothing.
	 */
	private FileInputWrapper fisWrapper = null;
	
	
	/**
	 * Stores the service and connection parameters and puts the caller's items into a new
	 * FileItemList, which the job uses from then on.
	 */
	public FileSendJobRequestMobile(BackgroundService service, TcpConnectDomain param, FileItemList list,
			String strDefaultPath, String strCurrentPath) {

		super(service);
		this.service = service;
		this.param = param;
		
		this.listFileInfo = new FileItemList<FileItem>();
		this.listFileInfo.addAll(list);
		this.strDefaultPath = strDefaultPath;
		this.strCurrentPath = strCurrentPath;
	}

	public BufferedOutputStream getBos() {
		return bos;
	}

	public FileItemList<FileItem> getListFileInfo() {
		return listFileInfo;
	}
	
	/**
	 * Swaps the stream inside the current wrapper so a transfer in progress reads from the new
	 * stream; it is ignored before the first file is opened.
	 */
	public void setFileInputStream(FileInputStream fis) {
		if(fisWrapper != null) {
			fisWrapper.setFis(fis);
		}
	}

	@Override
	public void run() {
		Log.d("KHY", "FileSendJobRequestMobile -Start");
		int nResult = 0;
		FileInputStream fis = null;
		int nTotalCnt = 0;
		
		// Snapshot whose size bounds the main loop; items are read by index from listFileInfo,
		// which holds the same items in the same order.
		ArrayList<FileItem> listFileItem = new ArrayList<FileItem>(listFileInfo);
	
		if(service.getWitPCFragmentListener() != null) {
			service.getWitPCFragmentListener().onStartFileUploadOnMobile();
		}
		
		
		// Publishes the absolute path of every item being sent on DeleteJob's static list;
		// processThreadExit sets it back to null.
		DeleteJob.m_FileSendingItemList = new ArrayList<String>();
		
		for(int i=0; i<listFileItem.size(); i++) {
			DeleteJob.m_FileSendingItemList.add(listFileItem.get(i).getAbsolutePath());
		}
		
		LogOuter.getInstance().output("FileTransfer.txt","[run_001] 파일전송 수행중 플래그 변경 시도 : FileSendJobRequestMobile.run()");
		// relay mode: 370 = direct TCP, 371 = RUDP socket, 372 = via relay server
		if (param.isServerRelay() != UDP.M_SERVER_STUN) {
			// Without a given session name, a random UUID with its dashes removed (36 characters
			// become 32) names the socket in the service map.
			if (param.getStrSessionName() == null) {
				mSessionName = UUID.randomUUID().toString();
				mSessionName = mSessionName.replace("-", "");

			} else {
				mSessionName = param.getStrSessionName();
			}

		}
		
		mac = service.getSelectedAgentInfo().getStrMac();
		isAutuSending = service.getSessionInformation().isAutoSending();
		
		Log.d("KHY", "FileSendJobRequestMobile param.isServerRelay(): "+param.isServerRelay());
		// The unconnected socket is registered first so closeTCPSocket(mSessionName) on any later
		// failure path also closes it.
		if (param.isServerRelay() != UDP.M_SERVER_STUN) {
			socket = new Socket();
			service.putSocketMap(mSessionName, socket);
		}
		// Relay path: connect to the relay host on port 8080 with a 120 s connect timeout, then
		// the relay must locate the session before any payload is sent.
		if (param.isServerRelay() == UDP.M_SERVER_RELAY) {
			Log.d("FileSendjob", "서버경유연결 " + UDP.VALUE_OF_RELAYSERVER_HOST);
			try {
				
				InetSocketAddress isa = new InetSocketAddress(UDP.VALUE_OF_RELAYSERVER_HOST, 8080);
				socket.connect(isa, 120000);
				
				bis = new BufferedInputStream(socket.getInputStream(), 262144);
				bos = new BufferedOutputStream(socket.getOutputStream(), 262144);
				
			} catch (Exception e) {
				e.printStackTrace();
				processSocketError(null, -1);
				processThreadExit();
				service.closeTCPSocket(mSessionName);
				return;
			}
			if (!TcpConnectUtil.getInstance().findSession(bis, bos, param.getSessionName())) {
				processSocketError(null, -1);
				processThreadExit();
				service.closeTCPSocket(mSessionName);
				return;
			}
			
		}else if(param.isServerRelay() == UDP.M_SERVER_DIRECT){
			Log.d("FileSendjob","직접 연결 "+param.getHost());
			try {
				InetSocketAddress isa = new InetSocketAddress(param.getHost(),param.getPort());
				socket.connect(isa, 120000);
				bis = new BufferedInputStream(socket.getInputStream(),262144);
				bos = new BufferedOutputStream(socket.getOutputStream(),262144);
			} catch (Exception e) {
				e.printStackTrace();
				processSocketError(null, -1);
				processThreadExit();
				service.closeTCPSocket(mSessionName);
				return;
			}	
		} else {

			// RUDP path: the service's existing socket is reinitialised and wrapped. With no RUDP
			// socket, bos stays null and the first handshake write fails into the catch below.
			try {
				if(service.getRudpSocket() != null) {
					service.getRudpSocket().init();
					service.getRudpSocket().initStream();
					
					bis = new BufferedInputStream(service.getRudpSocket().getInputStream(), 262144);
					bos = new BufferedOutputStream(service.getRudpSocket().getOutputStream(), 262144);
				}
			} catch (Exception e) {
				// No TCP socket exists in this mode, so there is nothing to close here.
				processSocketError(null, -1);
				processThreadExit();
				e.printStackTrace();
				return;
			}
		}

		
		// A 120 s read timeout on the TCP socket makes blocked reads throw SocketTimeoutException,
		// which the loop sends to socketTimeOutError.
		if (param.isServerRelay() != UDP.M_SERVER_STUN) {
			try {
				socket.setSoTimeout(120000);
			} catch (Exception e) {
				e.printStackTrace();
				processSocketError(null, -1);
				processThreadExit();
				service.closeTCPSocket(mSessionName);
				return;
			}
		}
		// Index of the first item the receiver still needs; it stays 0 when the protocol version
		// is below 2.
		int mFileReceiveIdx = 0;
		try {
			// First handshake byte: 1 if encryption is enabled in preferences, otherwise 0.
			isCrypt = SharedPreferenceUtil.getInstance().getCrypt(service);
			byte isCryptBuf[] = new byte[1];
			isCryptBuf[0] = (byte)(isCrypt ? 1 : 0);
			Log.d("KHY", "[FileSendJobRequestMobile] isCrypt : " + isCrypt);
			bos.write(isCryptBuf, 0, isCryptBuf.length);
			bos.flush();
			
			// Version 2 or later adds an auto-send flag byte, then reads a 4-byte big-endian
			// resume index. The index is checked against the send list saved by the previous
			// session before setSendList below replaces it. For example, a saved list of 5 with
			// index 5 resets to 0, while index 3 resumes at item 3.
			if(service.getSessionInformation().getUdpVersion() >= 2) {
				Log.d("KHY", "nTotalCnt: "+service);
				
				byte isAutoSendingBuf[] = new byte[1];
				isAutoSendingBuf[0] = (byte)(service.getSessionInformation().isAutoSending() ? 1 : 0);
				bos.write(isAutoSendingBuf, 0, isAutoSendingBuf.length);
				bos.flush();
				
				byte idxByteArray[] = new byte[4];
				bTcpRes = new TcpUtil().recv(idxByteArray.length, bis, idxByteArray);
				if(!bTcpRes) {
					throw new Exception();
				}
				mFileReceiveIdx = UnitTransfer.getInstance().byteArrayToInt(idxByteArray, ByteOrder.BIG_ENDIAN);
				if (mFileReceiveIdx > 0) {
					if (AutoSendingUtil.getInstance().getSendList(service, mac).size() <= mFileReceiveIdx) {
						mFileReceiveIdx = 0;
					}
				}
			}
			Log.i(service.getSessionInformation().getUdpVersion() + "And(Pc -> And)" + mFileReceiveIdx + "send idx ");

			// Copied into a final local for the anonymous Runnable.
			final int finalSendIndex = mFileReceiveIdx;
			// The dialog is created asynchronously on the UI thread, so the loop may start before
			// it exists; this is why every later dialog call checks FileProgressDialog.instance
			// for null.
			FileTransferUtil.getInstance().getHandler().runOnUiThread(new Runnable() {
				
				public void run() {
					
					
					FileTransferUtil.getInstance().showPCFileSendDialog(FileTransferUtil.getInstance().getContext(), service, mSessionName, mac);
				
					if(FileProgressDialog.instance != null && FileProgressDialog.instance.isShowing()) {
						int countTotal = listFileInfo.getnTotalCntNotFolder();
						// The dialog counts only non-folder items; the last argument tells it
						// whether this is a resumed session.
						FileProgressDialog.instance.setInitCountValue(countTotal, listFileInfo.getTotalsize(), strDefaultPath, finalSendIndex > 0 );
						if(listFileInfo != null && listFileInfo.size() > 0) {
							listFileInfo.get(0).isAutoSkip();
						}
					}
				}
			});
			FileTransferLogAsyncTask fileTransferLog;
				
			// Logs the transfer with total size, item count, auto-send flag, and 0 for direct or 1
			// for any other mode.
			fileTransferLog = new FileTransferLogAsyncTask(service, listFileInfo.getTotalsize()
					, listFileInfo.size(), 2, isAutuSending ? 1 : 0, param.isServerRelay() == UDP.M_SERVER_DIRECT ? 0 : 1);
			fileTransferLog.execute();
			
			
			// The count sent is listFileInfo.size(), which includes folders, unlike the dialog
			// count above; it is 4 bytes big-endian.
			nTotalCnt = listFileInfo.size();
			Log.d("KHY", "nTotalCnt: "+nTotalCnt);
			byte byTotalCnt[] = UnitTransfer.getInstance().intToByteArray(nTotalCnt, ByteOrder.BIG_ENDIAN);
			bos.write(byTotalCnt, 0, byTotalCnt.length);
			bos.flush();
			
		} catch (Exception e) {
			e.printStackTrace();
			processSocketError(null, -1);
			processThreadExit();
			return;
		}
		for(int i = 0; i < this.listFileInfo.size();i++){
			this.listFileInfo.get(i).setCheck(true);
		}
		
		int i = 0;
		List<Integer> mSendFailIdx = null;
		// On version 2 or later, the previous receive state is cleared, the current list is saved
		// as the send list with its index reset, and the previous session's failed indexes are
		// fetched for replay.
		if(service.getSessionInformation().getUdpVersion() >= 2)
		{
			AutoSendingUtil.getInstance().setReceiveList(service, mac, null);
			AutoSendingUtil.getInstance().removePCReceiveIdx(service, mac);
			
			AutoSendingUtil.getInstance().setSendList(service, mac, listFileInfo);
			AutoSendingUtil.getInstance().removeSendIdx2(service, mac);
			
			mSendFailIdx = AutoSendingUtil.getInstance().getSendFailIdx(service, mac);
		}
		for(i = 0; i < listFileItem.size(); i++) {
			if(service.getSessionInformation().getUdpVersion() >= 2) {
				// files before the receiver's resume index were already handled in a previous session
				if(i < mFileReceiveIdx) { 
					String absolutePath = listFileInfo.get(i).getAbsolutePath();
					// Decomposed (NFD) paths are recomposed to NFC before the dialog sees them,
					// matching the names it receives for files actually sent.
					if (Normalizer.isNormalized(absolutePath, Form.NFD)) {
						absolutePath = Normalizer.normalize(absolutePath, Form.NFC);
					}
					boolean isFail = false;
					if(mSendFailIdx != null) {
						// Only the head of the fail list is compared, so it must be ascending. For
						// example, with [1,3], i=1 removes 1 and i=3 removes 3, and those two
						// items are marked failed.
						if(mSendFailIdx != null && mSendFailIdx.size() > 0 && i == mSendFailIdx.get(0)) {
							mSendFailIdx.remove(0);
							isFail = true;
						}
					}
					
					// Items skipped for resume are replayed into the dialog as success (with their
					// length added to progress) or failure; nothing is sent for them.
					if(FileProgressDialog.instance != null && absolutePath != null) {
						FileProgressDialog.instance.setStartCountValue(absolutePath);
						
						if(isFail == false) {
							FileProgressDialog.instance.setSuccessedCountValue(absolutePath);
							FileProgressDialog.instance.setDownLoadingCountValue(listFileInfo.get(i).length());
						} else {
							FileProgressDialog.instance.setFailedCountValue(absolutePath, service.getString(R.string.FileDialog_FileWriteFail));
						}
					}
					continue;
				} 
			}
			Log.e("KHY", "listFileItem i: "+i);
			if(FileProgressDialog.instance != null && !FileProgressDialog.instance.isCanceled()) {
					if(listFileInfo.get(i) != null && listFileInfo.get(i).isDirectory() == false) {
						String strFileName = listFileInfo.get(i).getName();
						if (Normalizer.isNormalized(strFileName, Form.NFD)) {
							strFileName = Normalizer.normalize(strFileName, Form.NFC);
						}
						// An .apk is shown by its app label. Setting sourceDir and publicSourceDir
						// to the archive path lets loadLabel read the label from the file, e.g. a
						// label "Maps" becomes "Maps.apk". processStep1Send applies the same
						// rename, so the dialog and the header agree.
						if(strFileName.toLowerCase().endsWith(".apk") == true) {
							PackageManager pm = service.getPackageManager();
							PackageInfo pi = pm.getPackageArchiveInfo(listFileInfo.get(i).getAbsolutePath(), PackageManager.GET_ACTIVITIES);
							if (pi != null) {
								final ApplicationInfo aInfo = pi.applicationInfo;  
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
									aInfo.sourceDir = listFileInfo.get(i).getAbsolutePath();   
									aInfo.publicSourceDir = listFileInfo.get(i).getAbsolutePath(); 
								}
								String apkName = pi.applicationInfo.loadLabel(pm).toString().replace("\n", "");
								strFileName = apkName + ".apk";
							}
						}
						FileProgressDialog.instance.setStartCountValue(strFileName);
					}
					Log.d("KHY", "[run] DownloadDialog.instance setStartCountValue");
				
			} else {
				Log.d("KHY", "[run] DownloadDialog.instance is null");
			}
			
			// The header has already been written when RESULT_PROCESS1_FILESIZE_0 or
			// RESULT_PROCESS1_FOLDER comes back; only the exchange that follows differs.
			nResult = processStep1Send(bos, listFileInfo.get(i));
			Log.d("KHY", "[run] processStep1Send "+nResult);
			// Empty file: nothing more is exchanged for it. When the dialog is not canceled it is
			// shown as failed and, on version 2, its index is saved as failed; the loop continues
			// either way.
			if(nResult == RESULT_PROCESS1_FILESIZE_0) {
				if(FileProgressDialog.instance != null && listFileItem.get(i).getName() != null) {
					if(FileProgressDialog.instance.isCanceled() == false) {
						if(listFileInfo.get(i) != null) {
							String absolutePath  = listFileInfo.get(i).getAbsolutePath();
							if (Normalizer.isNormalized(absolutePath, Form.NFD)) {
								absolutePath = Normalizer.normalize(absolutePath, Form.NFC);
							}
							File file = new File(absolutePath);
							FileProgressDialog.instance.setFailedCountValue(file.getAbsolutePath(), service.getString(R.string.FileDialog_FileWriteFail));
							
						} else {
							FileProgressDialog.instance.setFailedCountValue(null, service.getString(R.string.FileDialog_FileWriteFail));
						}
						if(service.getSessionInformation().getUdpVersion() >= 2) {
							AutoSendingUtil.getInstance().putSendFailIdx(service, mac, i);
						}
					}
				}
				continue;
				
			} else if(nResult == RESULT_PROCESS1_FOLDER) {
				byte[] rBuf = new byte[1];

				try {
					bTcpRes = new TcpUtil().recv(rBuf.length,bis, rBuf);
					if (!bTcpRes) {
						throw new IOException();
					}
					if ((rBuf[0] & 0xff) != 0xbf) {
						Log.e("FileSendRequestMobile","폴더 생성 요청에 대한 응답 타입이 아니다!!!");
					}
					bTcpRes = new TcpUtil().recv(rBuf.length,bis, rBuf);
					if (!bTcpRes) {
						throw new IOException();
					}
					if (((byte) (rBuf[0] & 0xff)) != 0x01) {
						processSocketError( listFileInfo.get(i), -1);
						break;
					}
				} catch (IOException e) {
					processSocketError( listFileInfo.get(i), -1);
					processThreadExit();
					return;
				}
				continue;
			} else if(nResult == RESULT_PROCESS1_SUCCESS){
				Log.d("KHY", "RESULT_PROCESS1_SUCCESS -S ");
				long[] lResult;
				
				try {
					// Returns {receiver offset, skip code}; a malformed reply comes back as {0,0}
					// and is treated as a fresh send.
					lResult = processStep2Receive(bis);
				} catch (SocketTimeoutException e1) {
					e1.printStackTrace();
					socketTimeOutError();
					return;
				}
				long nFilePointer = lResult[0];
				long nFileFinalSize = listFileInfo.get(i).length();
				FileItem mFileItem = listFileInfo.get(i);
				
				// Resumes the exact file where an auto-send session stopped, if the jump flag is
				// off, a send index is saved and the receiver holds part of it. For example, 400
				// bytes of a 1000-byte file gives a request at 400, and the remaining 600 bytes
				// are sent.
				if(isAutuSending && i == mFileReceiveIdx && !AutoSendingUtil.getInstance().getSendJump(service, mac) && AutoSendingUtil.getInstance().getSendIdx(service, mac) != -1
						&& nFilePointer > 0 && nFileFinalSize > nFilePointer) 
				{
					processStepAppendRequest(bos, nFilePointer);
					AutoSendingUtil.getInstance().putSendJump(service, mac, false);
				} else if(nFilePointer > 0 && nFileFinalSize > nFilePointer) {
					if(service.getMobileTabModelListener() != null) {
						service.getMobileTabModelListener().onFileAppendSend(service, this, mFileItem, nFilePointer, mFileReceiveIdx > 0);
					} else {
						processStepAppendRequest(bos, 0);
						AutoSendingUtil.getInstance().putSendJump(service, mac, false);
					}
				} else if(nFilePointer > 0 && nFileFinalSize == nFilePointer){
					if(lResult[1] == Config.EDuplication.JUMP.ordinal()){
						processStepAppendRequest(bos, nFileFinalSize);
						if(FileProgressDialog.instance != null) {
							if(mFileItem != null && mFileItem.getPath()!=null){
								FileProgressDialog.instance.addJumpCnt(mFileItem.getPath());
							}
						}
						
						Log.d("KHY", "RESULT_PROCESS1_SUCCESS jump: " + nFilePointer);
						AutoSendingUtil.getInstance().putSendJump(service, mac, false);
					}else {
						processStepAppendRequest(bos, 0);
						AutoSendingUtil.getInstance().putSendJump(service, mac, false);
					}
				} else {
					processStepAppendRequest(bos, 0);
					AutoSendingUtil.getInstance().putSendJump(service, mac, false);
				}

				// Status 1 sends the body and 0 (also any read failure) stops the loop. Status 2
				// is reported, which triggers the storage-full callback in processSocketError.
				// Statuses 3 and 4 move to the next item, and 5 (also a read timeout) reconnects.
				// Other values fall through to the end of the iteration.
				int nStatus = processStepAppendResponse(bis);
				
				Log.d("KHY", "RESULT_PROCESS1_SUCCESS nStatus: "+nStatus);

				if (nStatus == 0) {
					isFaile = true;
					processSocketError( listFileInfo.get(i), nStatus);
					Log.d("KHY", "[processSocketError] function");
					break;
				} else if (nStatus == 1) {
					try {
						// The file is opened only after the peer accepts, so a missing file ends
						// the whole job through the catch below.
						fis = new FileInputStream(listFileInfo.get(i).getAbsolutePath());

						try {
							// m_TempFilePointer is the resume offset set by processStepAppendRequest
							if (m_TempFilePointer > 0) {
								// Moves the stream to the accepted offset and adds those bytes to
								// the dialog's progress so the bar starts at the resume point.
								fis.skip(m_TempFilePointer);

								if(FileProgressDialog.instance != null && FileProgressDialog.instance.isCanceled() == false) {
									FileProgressDialog.instance.setDownLoadingCountValue(m_TempFilePointer);
								}
							}
						} catch(SocketTimeoutException e) {
							socketTimeOutError();
						} catch (Exception e) { 
						}

						boolean result = false;
						
						try {
							// The wrapper lets setFileInputStream replace the stream while
							// sendFile is reading from it.
							fisWrapper = new FileInputWrapper();
							fisWrapper.setFis(fis);
							// The crypt mode is read again from preferences here instead of
							// reusing isCrypt from the handshake.
							boolean cryptMode = SharedPreferenceUtil.getInstance().getCrypt(service);
							result = sendFile(i, listFileInfo.get(i).getAbsolutePath(), fisWrapper, socket, bos, true, m_TempFilePointer, cryptMode);
							Log.d("KHY", "isSendFile: "+result);
							// A failed body send is reported for this item and the loop moves on,
							// skipping the version 2 bookkeeping below for it.
							if(!result) {
								sendFileIOError(service, bos, listFileInfo.get(i));
								continue;
							}
						} catch (SocketTimeoutException e) {
							socketTimeOutError();
							return;
						} catch (IOException e) {
							LogOuter.getInstance().output("FileTransfer.txt","[FileSendJobRequestMobile] Exception_005 : " + e.getLocalizedMessage());
							processSocketError( listFileInfo.get(i), -1);
							processThreadExit();
							return;
						}

						// Success bookkeeping runs only while the dialog exists and is not
						// canceled.
						if (FileProgressDialog.instance != null && !FileProgressDialog.instance.isCanceled()) {
							
							try {
								String fileFolderName = listFileInfo.get(i).getName();
								if (Normalizer.isNormalized(fileFolderName, Form.NFD)) {
									fileFolderName = Normalizer.normalize(fileFolderName, Form.NFC);
								}
								listFileInfo.get(i).setAutoSkip(true);
								FileProgressDialog.instance.setSuccessedCountValue(fileFolderName);
								
								if(service.getSessionInformation().getUdpVersion() >= 2) {
									// In sync mode, paths are collected backwards from i while
									// lastModified equals this file's, each followed by "|". For
									// example, times 10,20,20 with i=2 give "p2|p1|". That list
									// and the timestamp are saved under the agent address.
									if(service.getSessionInformation().isSyncSending() || AutoSendingUtil.getInstance().getSendSync(service, service.getSelectedAgentInfo().getStrMac())) {
										long lastModify = listFileInfo.get(i).lastModified();
										String list = "";
										int bindex = i;
										
										while (bindex >= 0 && lastModify == listFileInfo.get(bindex).lastModified()) {
											list += listFileInfo.get(bindex).getAbsolutePath() + "|";
											bindex--;
										}
										if(service.getSelectedAgentInfo().getStrMac()!=null){
											SharedPreferenceUtil.getInstance().setWithPCSyncroList(service, service.getSelectedAgentInfo().getStrMac(), list);
											SharedPreferenceUtil.getInstance().setWithPCSyncro(service, service.getSelectedAgentInfo().getStrMac(), lastModify);
										}
									}
								}
								
								// The last item clears the saved send list, meaning the session is
								// complete; any other item saves i as the last index sent.
								if(service.getSessionInformation().getUdpVersion() >= 2) {
									if(i == listFileInfo.size() - 1) {
										AutoSendingUtil.getInstance().setSendList(service, mac, null);
									} else {
										AutoSendingUtil.getInstance().putSendIdx(service, mac, i);
									}
								}
							} catch (Exception e) {
								LogOuter.getInstance().output("FileTransfer.txt","[FileSendJobRequestMobile] Exception_006 : " + e.getLocalizedMessage());
								LogOuter.getInstance().output("FileTransfer.txt","[FileSendJobRequestMobile] Exception_006 : " + e.toString());
								// The dialog still counts a success, with no name, if this
								// bookkeeping throws.
								FileProgressDialog.instance.setSuccessedCountValue(null);
							}
						}
					} catch (FileNotFoundException e) {
						LogOuter.getInstance().output("FileTransfer.txt","[FileSendJobRequestMobile] Exception_007 : " + e.getLocalizedMessage());
						LogOuter.getInstance().output("FileTransfer.txt","[FileSendJobRequestMobile] Exception_007 : " + e.toString());
						processSocketError( listFileInfo.get(i), -1);
						processThreadExit();
						return;
					}
					
				} else if (nStatus == 2) {
					processSocketError( listFileInfo.get(i), nStatus);
					break;
				} else if (nStatus == 3 || nStatus == 4) {
					continue;
				}
				else if (nStatus == 5) {
					socketTimeOutError();
					return;
				}
			} else {
				isFaile = true;
				processSocketError( listFileInfo.get(i), -1);
				Log.d("KHY", "[processSocketError] function");
				break;
			}
			
			// Reached only by iterations that did not continue; after the last item the saved
			// receive list is cleared.
			if(service.getSessionInformation().getUdpVersion() >= 2) {
				if(i == listFileInfo.size() - 1) {
					if(service.getSelectedAgentInfo().getStrMac() != null) {
						AutoSendingUtil.getInstance().setReceiveList(service, service.getSelectedAgentInfo().getStrMac(), null);
					}
				}
			}
		}
		Log.e("KHY", "FileSendJobRequestMobile() Loof탈출하자");
		// Finishes the dialog unless the user canceled it; the loop also ends here after a break.
		if(FileProgressDialog.instance != null && FileProgressDialog.instance.isCanceled() == false) {
			FileProgressDialog.instance.setFinishCountValue();
		}
		
		// In STUN mode, a single 0x00 byte on an open RUDP stream ends the transfer for the peer;
		// this check reads the mode from the service, not from param.
		if(service.isServerRelay() == UDP.M_SERVER_STUN) {
			if(service.getRudpSocket() != null) {
				if(service.getRudpSocket().isClosed() == false) {
					byte b[] = new byte[1];
					b[0] = (byte)0x00;
					try {
						if(bos != null) {
							bos.write(b, 0, b.length);
							bos.flush();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		if (param.isServerRelay() != UDP.M_SERVER_STUN) {
			service.closeTCPSocket(mSessionName);
		}
		
		Log.d("KHY", "[run] 쓰레드 종료");
		// The normal exit runs the same cleanup as the error paths.
		processThreadExit();
	}
	
	/**
	 * Clears the running flag, closes both streams and the TCP socket, resets the dialog and asks
	 * the service to reconnect. No cancel dialog is shown, and callers return right after it
	 * without calling processThreadExit.
	 */
	private void socketTimeOutError() {
		FileTransferUtil.getInstance().setRunning(false);
			
			if(bos != null) {
				try {
					bos.close();
					Log.d("KHY", "[processSocketError] bos close");
				} catch (IOException e) {
					e.printStackTrace();
					Log.d("KHY", "[processSocketError] bos close IOException");
				}
				bos = null;
			}
			
			if(bis != null) {
				try {
					bis.close();
					Log.d("KHY", "[processSocketError] bis close");
				} catch (IOException e) {
					e.printStackTrace();
					Log.d("KHY", "[processSocketError] bis close IOException");
				}
				bis = null;
			}
			
		if (param.isServerRelay() != UDP.M_SERVER_STUN) {
			service.closeTCPSocket(mSessionName);
		}
		Log.i("FileTransfer.txt", "[processSocketError] 파일전송 수행중 플래그 변경 시도 : FileSendJobRequestMobile.processSocketError()" + isFaile + ",");
		
		if(FileProgressDialog.instance != null) {
			FileProgressDialog.instance.setAutoReady(service);
		}
		service.reConnect();
	}
	
	/**
	 * Header layout: a type byte (0xbe for a folder, 0x98 for a file), the name length field, the
	 * UTF-8 name and, for files only, the size field. The buffer is sized from these arrays so it
	 * fits exactly.
	 */
	public int processStep1Send( BufferedOutputStream bos, FileItem item){
		Log.d("KHY", "[processStep1Send] function");
		byte[] byType = null;
		int nSize = 0;
		if(item.isDirectory() == true) {
			byType = new byte[1];
			byType[0] = (byte)0xbe;
			nSize = byType.length;
		} else {
			byType = new byte[1];
			byType[0] = (byte)0x98;
			nSize = byType.length;		
		}
		String strFileName;
		if(service != null) {
			// Sync mode sends "<sync folder title>/<account>/<name>", ignoring strCurrentPath.
			if((service.getSessionInformation() != null && service.getSessionInformation().isSyncSending())
					||service.getSelectedAgentInfo() != null && AutoSendingUtil.getInstance().getSendSync(service, service.getSelectedAgentInfo().getStrMac())) {
				strFileName = service.getString(R.string.opt_title_syncro_folder) +"/" + SharedPreferenceUtil.getInstance().getAccount(service) +"/" + item.getName();
			} else if(strCurrentPath == null) {
				strFileName = item.getName();
			} else {
				// The base prefix and a leading separator are removed. For example, base
				// "/sdcard/DCIM" and item "/sdcard/DCIM/Camera/a.jpg" give "Camera/a.jpg". A path
				// shorter than the base keeps its full form, because the substring exception is
				// swallowed.
				strFileName = item.getAbsolutePath();
				try {
					strFileName = strFileName.substring(strCurrentPath.length());
				} catch(Exception e) {
				}
				
				if(strFileName.startsWith(File.separator)){
					strFileName = strFileName.substring(File.separator.length());
				}
				strFileName.replaceAll("/", "\\\\");
			}
		} else {
			if(strCurrentPath == null) {
				strFileName = item.getName();
			} else {
				strFileName = item.getAbsolutePath();
				try {
					strFileName = strFileName.substring(strCurrentPath.length());
				} catch(Exception e) {
					
				}
				if(strFileName.startsWith(File.separator)){
					strFileName = strFileName.substring(File.separator.length());
				}
				strFileName.replaceAll("/", "\\\\");
			}
		}
		
		if (Normalizer.isNormalized(strFileName, Form.NFD)) {
			strFileName = Normalizer.normalize(strFileName, Form.NFC);
		}
		
		// An .apk replaces the whole computed name, including any folder or sync prefix, with its
		// label plus ".apk".
		if(item.getAbsolutePath().toLowerCase().endsWith(".apk") == true) {
			PackageManager pm = service.getPackageManager();
			PackageInfo pi = pm.getPackageArchiveInfo(item.getAbsolutePath(), PackageManager.GET_ACTIVITIES);
			if (pi != null) {
				final ApplicationInfo aInfo = pi.applicationInfo;  
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					aInfo.sourceDir = item.getAbsolutePath();   
					aInfo.publicSourceDir = item.getAbsolutePath(); 
				}
				String apkName = pi.applicationInfo.loadLabel(pm).toString().replace("\n", "");
				strFileName = apkName + ".apk";
			}
		}
		byte[] byFileName = null;
		try {
			// The length field counts UTF-8 bytes, not characters, so multi-byte names get a
			// larger length; the platform default charset is used only if UTF-8 is unavailable.
			byFileName = strFileName.getBytes("utf-8");
		} catch (UnsupportedEncodingException e) {
			byFileName = strFileName.getBytes();
		}
		
		nSize += byFileName.length;
		
		LogOuter.getInstance().output("FileTransfer_FileInfo.txt","[processStep1Send] 파일이름 : " + strFileName);
		byte[] byFileNameSize = UnitTransfer.getInstance().intToByteArray(byFileName.length);
		nSize += byFileNameSize.length;
		LogOuter.getInstance().output("FileTransfer_FileInfo.txt","[processStep1Send] 파일이름 길이 : " + byFileName.length);
		byte[] byFileSize = null;
		if(!item.isDirectory()) {
			long fileSize = item.length();
			LogOuter.getInstance().output("FileTransfer_FileInfo.txt","[processStep1Send] 파일사이즈 : " + fileSize);
			byFileSize = UnitTransfer.getInstance().longtoByteArray(fileSize);
			nSize += byFileSize.length;
		}
		ByteBuffer writeBuffer = ByteBuffer.allocate(nSize);
		if (byType != null) {
			writeBuffer.put(byType);
		}

		if (byFileNameSize != null) {
			writeBuffer.put(byFileNameSize);
		}

		if (byFileName != null) {
			writeBuffer.put(byFileName);
		}

		if ((byFileSize != null) && (!item.isDirectory())) {
			writeBuffer.put(byFileSize);
		}
		// The header is written and flushed before the type and size checks, so even a folder or
		// an empty file has its header on the wire when the method returns.
		try {
			bos.write(writeBuffer.array(), 0, writeBuffer.array().length);
			bos.flush();
			if(item.isDirectory()) {
				return RESULT_PROCESS1_FOLDER;
			}
			// A file whose size is 0 at this point is reported so run skips the reply exchange for
			// it.
			long lCheckFileSize = item.length();
			if(lCheckFileSize == 0){
				return RESULT_PROCESS1_FILESIZE_0;
			}
		} catch (Exception e){
			e.printStackTrace();
			Log.e("processStep1Send"+e.toString());
			return RESULT_PROCESS1_SOCKETERROR;
		}
		return RESULT_PROCESS1_SUCCESS;
	}
	
	/**
	 * Reads the receiver's reply: a type byte that must be 0x99, an 8-byte offset and a skip byte.
	 * Bytes are read signed and shifted into 0–255, so -103 becomes 153 (0x99). Any wrong type or
	 * short read returns {0,0}, while a timeout is rethrown for run to handle.
	 */
	public long[] processStep2Receive(BufferedInputStream bis) throws SocketTimeoutException{
		long result[] = new long[2];
		
		long nFilePointer = 0;
		int nType = 0;
		int nSkip = 0;
		byte[] byType = new byte[1];
		byte[] byFilePointer = new byte[8];
		byte[] bySkip = new byte[1];
		
		try {
			Log.d("KHY", "processStep2Receive()1 -S ");
			bTcpRes = new TcpUtil().recv(byType.length,bis, byType);
			Log.d("KHY", "processStep2Receive()1 -E "+bTcpRes);
			if (!bTcpRes) {
				throw new IOException();
			}
			nType = byType[0];
			if (nType < 0) {
				nType += 256;
			}
			Log.d("KHY", "processStep2Receive()1 nType: "+nType);
			if (nType != 0x99) {
				throw new IOException();
			}
			
			Log.d("KHY", "processStep2Receive()2 -S ");
			bTcpRes = new TcpUtil().recv(byFilePointer.length, bis, byFilePointer);
			Log.d("KHY", "processStep2Receive()2 -E "+bTcpRes);
			if (!bTcpRes) {
				throw new IOException();
			}
			nFilePointer = UnitTransfer.getInstance().byteArraytoLong(byFilePointer);
			
			Log.d("KHY", "processStep2Receive()3-S ");
			bTcpRes = new TcpUtil().recv(bySkip.length,bis, bySkip);
			Log.d("KHY", "processStep2Receive()3-E "+bTcpRes);
			if (!bTcpRes) {
				throw new IOException();
			}
			nSkip = bySkip[0];
			if (nSkip < 0) {
				nSkip += 256;
			}
			
			result[0] = nFilePointer;
			result[1] = nSkip;
			
			Log.d("KHY", "processStep2Receive()1 nSkip: " + nSkip +", nFilePointer " + nFilePointer);
		} catch(SocketTimeoutException e) {
			throw new SocketTimeoutException();
		}  catch (IOException e) {
			Log.d("KHY", "[processStep2Receive] IOException msg zz: " + e.getMessage());
			
			result[0] = 0;
			result[1] = 0;
			
		}
		
		return result;
	}
	
	/**
	 * Writes 0x9a and an 8-byte offset, and records the offset in m_TempFilePointer before the
	 * write, so it is set even if the write fails. It also starts the saved send index at 0 if
	 * none exists and clears the jump flag. The return code (1, 2, or 5 on timeout) is not read by
	 * run.
	 */
	public int processStepAppendRequest(BufferedOutputStream bos, long nFilePointer) {

		byte[] byType = new byte[1];
		if(service.getSelectedAgentInfo() != null && service.getSelectedAgentInfo().getStrMac() != null) {
			if(AutoSendingUtil.getInstance().getSendIdx(service, service.getSelectedAgentInfo().getStrMac()) == -1) {
				AutoSendingUtil.getInstance().putSendIdx(service, service.getSelectedAgentInfo().getStrMac(), 0);
			}
			AutoSendingUtil.getInstance().putSendJump(service, service.getSelectedAgentInfo().getStrMac(), false);
		}
		
		byType[0] = (byte)0x9a;
		byte[] byFilePointer = UnitTransfer.getInstance().longtoByteArray(nFilePointer);
		
		ByteBuffer writeBuffer = ByteBuffer.allocate(byType.length + byFilePointer.length);
		if (byType != null) {
			writeBuffer.put(byType);
		}

		if (byFilePointer != null) {
			writeBuffer.put(byFilePointer);
		}
		
		m_TempFilePointer = nFilePointer;
		

		try {
			bos.write(writeBuffer.array(), 0, writeBuffer.array().length);
			bos.flush();
		}catch(SocketTimeoutException e) {
			return 5;
		} catch (Exception e) {
			e.printStackTrace();
			return 2;
		}
		
		return 1;
	}

	/**
	 * Reads a 0x9b type byte and a status byte. The status is returned signed and as-is, so a peer
	 * status of 5 looks the same as a local timeout. A wrong type or a short read gives 0.
	 */
	public int processStepAppendResponse(BufferedInputStream bis) {
		int result = 0;

		byte[] byType = new byte[1];
		byte[] byStatus = new byte[1];
		int nType = 0;
		int nStatus = 0;
		
		try {
			Log.d("KHY", "processStepAppendResponse1 -S");
			bTcpRes = new TcpUtil().recv(byType.length,bis, byType);
			Log.d("KHY", "processStepAppendResponse1 -E");
			if (!bTcpRes) {
				throw new IOException();
			}

			nType = byType[0];
			if (nType < 0) {
				nType += 256;
			}

			Log.d("KHY", "processStepAppendResponse nType: "+nType);
			if (nType != 0x9b) {
				throw new IOException();
			}

			bTcpRes = new TcpUtil().recv(byStatus.length, bis, byStatus);
			if (!bTcpRes) {
				throw new IOException();
			}

			nStatus = byStatus[0];
			result = nStatus;
		} catch(SocketTimeoutException e) {
			result = 5;
		} catch (IOException e) {
			result = 0;
			Log.d("KHY", "[processStep2Receive] IOException msg : " + e.getMessage());
		}

		return result;
	}
	
	public long getnCurrentData() {
		return nCurrentData;
	}

	public void setnCurrentData(long nCurrentData) {
		this.nCurrentData = nCurrentData;
	}

	public long getnMaxData() {
		return nMaxData;
	}

	public void setnMaxData(long nMaxData) {
		this.nMaxData = nMaxData;
	}
	
	public long getnCurrentTotalData() {
		return nCurrentTotalData;
	}

	public void setnCurrentTotalData(long nCurrentTotalData) {
		this.nCurrentTotalData = nCurrentTotalData;
	}

	public long getnMaxTotalData() {
		return nMaxTotalData;
	}

	public void setnMaxTotalData(long nMaxTotalData) {
		this.nMaxTotalData = nMaxTotalData;
	}
	
	/**
	 * Closes the streams and the TCP socket, then shows the cancel dialog if the dialog was
	 * canceled or nChk is a real status (not -1). By operator precedence, nChk alone is enough
	 * even with no dialog.
	 */
	public void processSocketError(FileItem item, int nChk) {
		FileTransferUtil.getInstance().setRunning(false);
		Log.d("KHY", "[processSocketError] function"+item);
		if (bos != null) {
			try {
				bos.close();
				Log.d("KHY", "[processSocketError] bos close");
			} catch (IOException e) {
				e.printStackTrace();
				Log.d("KHY", "[processSocketError] bos close IOException");
			}
			bos = null;
		}

		if (bis != null) {
			try {
				bis.close();
				Log.d("KHY", "[processSocketError] bis close");
			} catch (IOException e) {
				e.printStackTrace();
				Log.d("KHY", "[processSocketError] bis close IOException");
			}
			bis = null;
		}
		if (param.isServerRelay() != UDP.M_SERVER_STUN) {
			service.closeTCPSocket(mSessionName);
		}

		Log.i("FileTransfer.txt", "[processSocketError] 파일전송 수행중 플래그 변경 시도 : FileSendJobRequestMobile.processSocketError()" + isFaile + ",");
		if (FileProgressDialog.instance != null && FileProgressDialog.instance.isCancel() || nChk != -1) {
			FileItemList<FileItem> list = new FileItemList<FileItem>();
			// The cancel dialog lists every item from the dialog's success count onward, e.g. 5
			// items with 2 successes lists items 2, 3 and 4; with no dialog, all items are listed.
			for(int nSuccessNum = FileProgressDialog.instance != null ? FileProgressDialog.instance.getnSuccessedFileNumber() : 0; nSuccessNum<getListFileInfo().size() && nSuccessNum<getListFileInfo().size(); nSuccessNum++){
				list.add(getListFileInfo().get(nSuccessNum));
			}
			setDialogFileSendCancel(service, service.getString(R.string.FileDownloadDialog_FailReason_NoNetwork), list, item);

			// Status 2 from processStepAppendResponse also fires the storage-full callback.
			if(nChk == 2) {
				service.getWitPCFragmentListener().onPCStorageFull();
			}
		} else {
			// Errors reported with nChk -1 and no cancellation only return the dialog to its
			// auto-ready state.
			if(FileProgressDialog.instance != null) {
				FileProgressDialog.instance.setAutoReady(service);
			}
		}
	}
	
	/**
	 * Can run after processSocketError on the same path, so each close is guarded by a null check
	 * and the closes and resets can safely run twice.
	 */
	public void processThreadExit() {
		FileTransferUtil.getInstance().setRunning(false);
		// The finish callback fires only when the dialog reports success.
		if (service != null && service.getWitPCFragmentListener() != null && FileProgressDialog.instance != null && FileProgressDialog.instance.isSuccess()) {
			service.getWitPCFragmentListener().onFinishFileUploadOnMobile(true);
		}
		// In STUN mode only the streams are closed; the RUDP socket stays with the service.
		if (param.isServerRelay() != UDP.M_SERVER_STUN) {
			service.closeTCPSocket(mSessionName);
		} else {

			try {
				if (bos != null) {
					bos.close();
					bos = null;
				}
				if (bis != null) {
					bis.close();
					bis = null;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Clears the path list published at the start of run.
		DeleteJob.m_FileSendingItemList = null;
	}
}
