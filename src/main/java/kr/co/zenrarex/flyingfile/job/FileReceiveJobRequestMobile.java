/*
 * Receives a batch of files and folders from a PC peer onto the device, running on a worker
 * thread. run() opens a relay TCP, direct TCP or RUDP stream, reads an encryption flag, then
 * drains the static qFileInfo queue. Folder entries are expanded by asking the peer for their file
 * lists, and plain files go straight into listPCItem. Each file is then negotiated through
 * processStep1Send, which picks a resume or fresh save path and sends a status, and is read by the
 * inherited receiveFile while FileProgressDialog and AutoSendingUtil resume state are updated. The
 * error handlers and processThreadExit share the bis/bos fields and nListIdx with run().
 */
package kr.co.zenrarex.flyingfile.job;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

import kr.co.zenrarex.flyingfile.FlyingFileApplication;
import kr.co.zenrarex.flyingfile.R;
import kr.co.zenrarex.flyingfile.callback.FileReceiveJobCallback;
import kr.co.zenrarex.flyingfile.common.dialog.CustomDialog;
import kr.co.zenrarex.flyingfile.common.util.Config;
import kr.co.zenrarex.flyingfile.common.util.SDMemoryChecker;
import kr.co.zenrarex.flyingfile.component.dialog.FileProgressDialog;
import kr.co.zenrarex.flyingfile.component.service.BackgroundService;
import kr.co.zenrarex.flyingfile.domain.DomainFileInfo;
import kr.co.zenrarex.flyingfile.domain.FileInfoItem_PC;
import kr.co.zenrarex.flyingfile.domain.TcpConnectDomain;
import kr.co.zenrarex.flyingfile.filetransfer.FileTransfer;
import kr.co.zenrarex.flyingfile.task.FileTransferLogAsyncTask;
import kr.co.zenrarex.flyingfile.udp.UDP;
import kr.co.zenrarex.flyingfile.util.FileTransferUtil;
import kr.co.zenrarex.flyingfile.util.Log;
import kr.co.zenrarex.flyingfile.util.ProductionUtil;
import kr.co.zenrarex.flyingfile.util.TcpConnectUtil;
import kr.co.zenrarex.util.AutoSendingUtil;
import kr.co.zenrarex.util.DocumentUtil;
import kr.co.zenrarex.util.FileManager;
import kr.co.zenrarex.util.LogOuter;
import kr.co.zenrarex.util.PermissionUtil;
import kr.co.zenrarex.util.SharedPreferenceUtil;
import kr.co.zenrarex.util.TcpUtil;
import kr.co.zenrarex.util.UnitTransfer;

/**
 * PC로부터 모바일로 파일을 수신하는 작업
 * 각종 정보 획득 -> 폴더 생성 -> 파일 수신
 */
@SuppressLint("NewApi")
public class FileReceiveJobRequestMobile extends FileTransfer implements Runnable {

	/**
	 * Static, so it is shared by every instance: each constructor replaces it with a fresh copy,
	 * run() polls it until empty, and the end of run() only reports the batch finished when it is
	 * still empty.
	 */
	private static Queue<FileInfoItem_PC> qFileInfo;

	/**
	 * Set from the first byte the peer sends (1 means encrypted) and passed to receiveFile for
	 * every file.
	 */
	private boolean isCrypt = false; // 암호화/복호화 유무
	private FlyingFileApplication app = null;
	/**
	 * Holds the result of the most recent TcpUtil.recv call; every receive step, including
	 * processStep2Receive, overwrites it.
	 */
	private boolean bTcpRes = false;
	/**
	 * Files to receive, in order; nListIdx indexes into it, and the error handlers use that index
	 * to mark the current file or the remaining files.
	 */
	private List<FileInfoItem_PC> listPCItem = null; // PC주소와 파일크기 및 파일경로가 담겨있는 객체
	private HashMap<String, String> folderRenameMap = null;
	/**
	 * PC-side base folder, joined with a backslash to each relative path to build the absolute
	 * path the peer understands.
	 */
	private String strCurrentPath = null;
	/**
	 * Start time of the current step, used only for the elapsed-time log lines.
	 */
	private long nSaveTime = 0; //시간확인 변수
	/**
	 * Index of the file being received. run() advances it, the resume replay sets it, and
	 * processSocketError advances it while cancelling the remaining entries.
	 */
	private int nListIdx = 0;

	/**
	 * MAC address of the selected agent, used as the key for the AutoSendingUtil resume records.
	 */
	private String mac;
	private String revEmail; // 메시지를 수신한 이메일 주소
	/**
	 * True only when the session reports UDP version 2 or higher and auto-sending; it switches
	 * run() to the stored resume list.
	 */
	private boolean isForceJump = false;

	/**
	 * Static save path last chosen by processStep1Send; after a successful receive it is broadcast
	 * for media scanning.
	 */
	public static String strFilePathResult;
	private BackgroundService service = null;

	/**
	 * Key under which the socket is registered with the service and later closed via
	 * closeTCPSocket.
	 */
	private String mSessionName = null;
	private TcpConnectDomain param = null;

	/**
	 * Created only for relay and direct modes; in RUDP mode the streams come from the service's
	 * RUDP socket and this stays null.
	 */
	private Socket socket = null;

    /**
     * Set by every error path and reported as 1 or 0 in the traffic record sent by
     * processThreadExit.
     */
    private boolean isCancled = false;

	private FileOutputStream fos = null;

	/**
	 * Replaced with a new wrapper for each file before its save stream is opened.
	 */
	private FileOutputWrapper fosWrapper = null;

	/**
	 * Both streams use 256 KiB buffers; the error handlers close them and set them back to null.
	 */
	private BufferedInputStream bis = null;
	private BufferedOutputStream bos = null;

	/**
	 * Copies the caller's queue into a new LinkedList held in the static field, and zeroes the
	 * transfer counters so the traffic reported at exit covers only this job.
	 */
	public FileReceiveJobRequestMobile(BackgroundService service, final TcpConnectDomain param, Queue<FileInfoItem_PC> qFileInfo, String strCurrentPath) {
		super(service);
		this.service = service;
		this.param = param;
		this.strCurrentPath = strCurrentPath;
		FileReceiveJobRequestMobile.setqFileInfo(new LinkedList<FileInfoItem_PC>());
		FileReceiveJobRequestMobile.getqFileInfo().addAll(qFileInfo);
		Log.d("KHY","[FileReceiveJobRequestMobile]생성자 초기화");
		app = (FlyingFileApplication)service.getApplicationContext();
		setTransferData(0);
		setTransferTotalData(0);
        isCancled = false;
	}

	public static Queue<FileInfoItem_PC> getQueueFileInfo() {
		return FileReceiveJobRequestMobile.getqFileInfo();
	}

	/**
	 * Has no effect until run() has created the wrapper for the current file.
	 */
	public void setFileOutputStream(OutputStream os) {
		if(fosWrapper != null)fosWrapper.setFos(os);
	}


	public FileOutputWrapper getFosWrapper() {
		return fosWrapper;
	}

	@Override
	public void run() {

		// Without a session name from the caller, a random UUID with its dashes removed becomes
		// the key, e.g. 32 hex characters.
		if(param.getStrSessionName() == null) {
			this.mSessionName = UUID.randomUUID().toString();
			this.mSessionName = this.mSessionName.replace("-", "");
		}
		else mSessionName = param.getStrSessionName();
		if(service.getWitPCFragmentListener() != null)
			service.getWitPCFragmentListener().onStartFileDownloadOnMobile();

		// The download dialog is a view, so it is created through the UI-thread handler while this
		// thread continues with the connection.
		FileTransferUtil.getInstance().getHandler().runOnUiThread(new Runnable() {
			public void run() {
				FileTransferUtil.getInstance().showPCFileDownloadDialog(FileTransferUtil.getInstance().getContext(), service, mSessionName, service.getSelectedAgentInfo().getStrMac());
			}
		});

		// 371: P2P(RUDP) 연결, 372: 서버 릴레이, 370: 직접 연결
		if(param.isServerRelay() != UDP.M_SERVER_STUN){
			// 소켓 접속
			socket = new Socket();
			// Registering the socket lets service.closeTCPSocket(mSessionName) close it from the
			// error and exit paths.
			service.putSocketMap(mSessionName, socket);
		}

		// Relay mode connects to the relay host on port 8080 with a 120 s connect timeout, then
		// findSession must match this session on the relay before any file data flows.
		if(param.isServerRelay() == UDP.M_SERVER_RELAY) {
			InetSocketAddress hostname = new InetSocketAddress(UDP.VALUE_OF_RELAYSERVER_HOST, 8080);	// 릴레이 서버 IP주소 입니다.
			try {
				socket.connect(hostname, 120000);
				bos = new BufferedOutputStream(socket.getOutputStream(), 256*1024);
				bis = new BufferedInputStream(socket.getInputStream(), 256*1024);
			}
			catch(SocketTimeoutException e){
				// A timeout goes to socketTimeOutError, which asks the service to reconnect
				// instead of running processThreadExit.
				this.socketTimeOutError();
				return;
			}
			catch (Exception e) {
				// Any other connect failure closes the streams, clears the running flag and closes
				// the registered socket.
				processSocketError();
				processThreadExit();
				service.closeTCPSocket(mSessionName);
				return;
			}
			if( !TcpConnectUtil.getInstance().findSession(bis, bos, param.getSessionName())) {
				processSocketError();
				processThreadExit();
				service.closeTCPSocket(mSessionName);
				return;
			}

		}
		else if(param.isServerRelay() == UDP.M_SERVER_DIRECT){
			try {
				// Direct mode connects straight to the host and port supplied in param.
				InetSocketAddress hostname = new InetSocketAddress(param.getHost(), param.getPort());
				socket.connect(hostname, 120000);
				bos = new BufferedOutputStream(socket.getOutputStream(), 256*1024);
				bis = new BufferedInputStream(socket.getInputStream(), 256*1024);
			}
			catch(SocketTimeoutException e){
				this.socketTimeOutError();
				return;
			}
			catch (Exception e) {
				processSocketError();
				processThreadExit();
				service.closeTCPSocket(mSessionName);
				return;
			}
		}else{
			// RUDP mode takes its streams from the service's RUDP socket; when the service has
			// none, bis and bos stay null.
			try {
				if(service.getRudpSocket() != null) {
					service.getRudpSocket().init();
					service.getRudpSocket().initStream();

					bos = new BufferedOutputStream(service.getRudpSocket().getOutputStream(), 256*1024);
					bis = new BufferedInputStream(service.getRudpSocket().getInputStream(), 256*1024);
				}
			} catch (Exception e) {
				processSocketError();
				processThreadExit();
				return;
			}
		}

		if(param.isServerRelay() != UDP.M_SERVER_STUN){
			try {
				// A 120 s read timeout, so a silent peer causes a SocketTimeoutException in the
				// blocking reads below.
				socket.setSoTimeout(120000);
			}
			catch (Exception e) {
				processSocketError();
				processThreadExit();
				service.closeTCPSocket(mSessionName);
				return;
			}
		}


		// UDP 버전 2 이상이면 강제점프(자동 이어받기) 여부 확인
		if(service.getSessionInformation().getUdpVersion()>=2){
			// Older UDP versions keep isForceJump false, so the stored resume list is ignored.
			isForceJump = service.getSessionInformation().isAutoSending();
		}

		mac = service.getSelectedAgentInfo().getStrMac();
		revEmail =service.getSessionInformation().getEmail();

		listPCItem = new ArrayList<FileInfoItem_PC>();

		// PC정보 획득
		StringBuffer sb = new StringBuffer();

		// The first byte from the peer tells whether file data is encrypted.
		try {
			// 1단계 :  암호 여부 획득
			byte[] bCryptByte = new byte[1];

			bTcpRes = new TcpUtil().recv(bCryptByte.length, bis, bCryptByte);
			isCrypt = bCryptByte[0] == 1 ? true : false;

			// A failed receive ends the job before any file list is requested.
			if (!bTcpRes)
				throw new Exception();

		}  catch (Exception e1) {
			processSocketError();
			processThreadExit();
            return;
		}

		Log.d("KHY", "[FileReceiveJobRequestMobile] isCrypt : " + isCrypt);

		// File count and byte totals are summed over every folder reply and every plain file, and
		// drive the progress dialog and the transfer log.
		long nPcFileSize = 0;
		int nPcFileCount = 0;

		// Queue 데이터 처리 부분
		while (true) {
			// Entries are taken in queue order until the queue is empty.
			FileInfoItem_PC pcItem = FileReceiveJobRequestMobile.getqFileInfo().poll();
			if (pcItem == null) {
				break;
			} else {

				// A folder is expanded by a request/reply exchange: this side sends a type byte, a
				// 4-byte length and the UTF-8 path; the peer answers with a type byte, a 4-byte
				// count, an 8-byte total size and then the list in chunks.
				if (pcItem.isDirectory()) {

					// 폴더인 경우 하위 파일 리스트를 PC에 요청한다.
					try {

						byte[] bFileInfoType = new byte[1]; // 정보획득 타입

						byte[] bFileInfoTotalCnt = new byte[4]; // 전체 카운트
						byte[] bFileInfoTotalSize = new byte[8]; // 전체 사이즈
						byte[] bFileInfoBinDataLen = new byte[4]; // bin array 길이

						// 전송 중 파일 리스트 요청 타입
						bFileInfoType[0] = -113;

						// Each part is flushed at once so the peer receives the request before
						// this side blocks on the reply.
						bos.write(bFileInfoType, 0, bFileInfoType.length);
						bos.flush();

						Log.d("FolderTransfer",
								"[send] TYPE_REQ_FILELIST_DATA_IN_TRANSFER "
										+ "byte : " + bFileInfoType.length);
						// The length sent is that of the UTF-8 bytes, not of the characters; a
						// Hangul character takes three bytes.
						byte[] bFileInfoit = pcItem.getStr_FileAbsolutePath().getBytes("utf-8");
						int bFileInfoBinDataLenit = bFileInfoit.length;
						bFileInfoBinDataLen = UnitTransfer.getInstance().intToByteArray(bFileInfoBinDataLenit);// 디렉토리 경로 길이를 array 형태로 처리

						bos.write(bFileInfoBinDataLen, 0, bFileInfoBinDataLen.length);
						bos.flush();
						Log.d("FolderTransfer",
								"[send] bFileInfoBinDataLen "
										+ "byte : " + bFileInfoBinDataLen.length);
						bos.write(bFileInfoit, 0, bFileInfoit.length);
						bos.flush();

						Log.d("FolderTransfer",
								"[send] bFileInfoBinData " + "byte : "
										+ bFileInfoit.length);

						// 파일 정보 타입 획득
						bFileInfoType = new byte[1];
						// The reply type byte is read to keep the stream aligned, but its value is
						// not checked.
						bTcpRes = new TcpUtil().recv(bFileInfoType.length,
								bis, bFileInfoType);

						if (!bTcpRes)
							throw new Exception();

						Log.d("FolderTransfer",
								"[read] bFileInfoType byte : "
										+ bFileInfoType.length);

						// 정보 획득 카운트 획득
						bTcpRes = new TcpUtil().recv(
								bFileInfoTotalCnt.length, bis,
								bFileInfoTotalCnt);
						int nFileInfoTotalCnt = 0;
						if (!bTcpRes)
							throw new Exception();

						// The entry count is big-endian and is added to the running file count
						// before any entries are parsed.
						nFileInfoTotalCnt = UnitTransfer
								.getInstance()
								.byteArrayToInt(
										bFileInfoTotalCnt,
										ByteOrder.BIG_ENDIAN);
						nPcFileCount +=nFileInfoTotalCnt;

						Log.d("FolderTransfer",
								"[read] bFileInfoTotalCnt byte : "
										+ bFileInfoTotalCnt.length);
						Log.d("FolderTransfer", "[read] nFileInfoTotalCnt : "
								+ nFileInfoTotalCnt);

						// 정보 획득 사이즈 획득 -> 리스트의 전송데이터 사이즈
						bTcpRes = new TcpUtil().recv(
								bFileInfoTotalSize.length, bis,
								bFileInfoTotalSize);
						long nFileInfoTotalSize = 0;
						if (!bTcpRes)
							throw new Exception();

						nFileInfoTotalSize = UnitTransfer
								.getInstance()
								.byteArraytoLong(
										bFileInfoTotalSize);

						// The folder's total size from the peer is added directly; the size of
						// each entry is parsed later.
						nPcFileSize += nFileInfoTotalSize;

						Log.d("FolderTransfer", "[read] bFileInfoTotalSize byte : "
								+ bFileInfoTotalSize.length);
						Log.d("FolderTransfer", "[read] nFileInfoTotalSize : "
								+ nFileInfoTotalSize);

						// 빈 폴더만 있는 경우에도 리스트를 한 번은 수신하도록 한다.
						if(nFileInfoTotalCnt == 0){
							// With a count of 0 the loop would read no chunk, so forcing 1
							// consumes the single chunk the peer still sends for an empty folder.
							nFileInfoTotalCnt = 1;
						}

						// 파일 리스트는 100개 단위로 나뉘어 수신된다.
						int nLoopCount = nFileInfoTotalCnt / 100;

						// Ceiling division by 100: 250 entries give 2 + 1 = 3 chunks, and 200 give
						// exactly 2.
						if(nFileInfoTotalCnt %100 > 0){
							nLoopCount += 1;
						}


						// Each chunk is a 4-byte big-endian length followed by that many bytes of
						// UTF-8 text; a zero length carries no text.
						for (int i = 0; i < nLoopCount; i++) {

							bFileInfoBinDataLen = new byte[4];
							bTcpRes = new TcpUtil().recv(
									bFileInfoBinDataLen.length, bis,
									bFileInfoBinDataLen);
							int nFileInfoBinDataLen = 0;
							if (!bTcpRes)
								throw new Exception();
							nFileInfoBinDataLen = UnitTransfer
									.getInstance().byteArrayToInt(
											bFileInfoBinDataLen,
											ByteOrder.BIG_ENDIAN);

							Log.d("FolderTransfer", "[read] bFileInfoBinDataLen "
									+ "byte : "
									+ bFileInfoBinDataLen.length);
							Log.d("FolderTransfer", "[read] nFileInfoBinDataLen : "
									+ nFileInfoBinDataLen);


							if(nFileInfoBinDataLen >0){

								byte[] bFileInfoBinData = new byte[nFileInfoBinDataLen];
								bTcpRes = new TcpUtil().recv(
										bFileInfoBinData.length, bis,
										bFileInfoBinData);
								if (!bTcpRes)
									throw new Exception();

								String bFileInfoBinddataString = new String(bFileInfoBinData, "utf-8");


								Log.d("FolderTransfer", "[read] bFileInfoBinData "
										+ "byte : "
										+ bFileInfoBinData.length);

								// Chunks are concatenated as raw text and split into lines only
								// after the whole queue is drained.
								sb.append(bFileInfoBinddataString);

							}

						}//for
					} catch (SocketTimeoutException e) {
						// A timeout during folder listing takes the reconnect path and leaves the
						// rest of the queue unprocessed.
						this.socketTimeOutError();
						return;
					} catch (Exception e) {
						processSocketError();
						processThreadExit();
                        return;
					}

				} else {
					// In resume mode the queued item is kept as it is, since the stored resume
					// list later supplies the totals.
					if(isForceJump){
						listPCItem.add(pcItem);
					}else{
						// 파일인경우
						FileInfoItem_PC item = new FileInfoItem_PC();

						// 모든 하위 경로를 PC의 경로 백슬래시 -> 모바일의 경로 슬래시(/ )로 변환 처리 함.
						String str = pcItem.getFileName().replaceAll("\\\\", "/");

						item.setRelativePath(str);
						item.setFileName(pcItem.getFileName());
						// The absolute path is joined with a backslash, e.g. base "C:\\docs" and
						// "a/b.txt" give "C:\\docs\\a/b.txt".
						item.setStr_FileAbsolutePath(strCurrentPath+"\\"+item.getRelativePath());
						item.setStr_FileSize(pcItem.getStr_FileSize());
						item.setCheck(true);
						item.setDirectory(false);
						item.setFileName(pcItem.getFileName());

						// Paths that would resolve outside the receive folder are dropped and add
						// no size, though the file count below still counts them.
						if (isInsideReceivedStorage(str)) {
							listPCItem.add(item);
							nPcFileSize +=item.get_Integer_FileSize();
						}
					}

					nPcFileCount +=1;
				}

			}
		}

		List<FileInfoItem_PC> sendList = null;

		// In resume mode the stored receive list replaces both totals, e.g. three stored files of
		// 10, 20 and 30 bytes give a count of 3 and a size of 60.
		if((service.getSessionInformation().getUdpVersion()>=2) && isForceJump ){
			sendList = AutoSendingUtil.getInstance().getReceiveList(service, service.getSelectedAgentInfo().getStrMac());

			if(sendList != null){
				nPcFileSize = 0;
				for(int i = 0; i < sendList.size(); i++){
					nPcFileSize +=sendList.get(i).get_Integer_FileSize();
				}
				nPcFileCount =sendList.size();
            }
		}

		final int finalFileCnt = nPcFileCount;
		final long finalTotalSize = nPcFileSize;

		// Called on this thread (it only queues a message to the dialog's handler), so that the
		// reset is queued before the file messages below and does not clear a skipped file's row.
		if (FileProgressDialog.instance != null && FileProgressDialog.instance.isShowing()) {
			FileProgressDialog.instance.setInitCountValue(finalFileCnt, finalTotalSize, app.getReceivedStorage(service), isForceJump);
		}

		// Records the planned transfer; the last two flags are 1 for resume mode and 0 only for a
		// direct connection.
		FileTransferLogAsyncTask transferLogTask = new FileTransferLogAsyncTask(service, nPcFileSize, nPcFileCount, 3, isForceJump?1:0,param.isServerRelay() ==UDP.M_SERVER_DIRECT?0:1);
		transferLogTask.execute();
		// With nothing to receive the job stops here: the progress dialog is replaced by an
		// empty-folder notice, the streams and socket are closed, and processThreadExit is not
		// called.
		if(nPcFileCount == 0){
			FileTransferUtil.getInstance().getHandler().runOnUiThread(new Runnable() {
				public void run() {
					// 여기서 빈폴더 처리
					if (FileProgressDialog.instance != null && FileProgressDialog.instance.isShowing()) {
						FileProgressDialog.instance.dismiss();
					}
					// Pressing OK dismisses the notice and clears the running flag, because this
					// path never reaches processThreadExit.
					View.OnClickListener dlg_okListener = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (FileTransferUtil.getInstance().getDlg_Custom() != null)
								FileTransferUtil.getInstance().getDlg_Custom().dismiss();

							FileTransferUtil.getInstance().setRunning(false);
						}
					};

					CustomDialog customDialog = new CustomDialog(FileTransferUtil.getInstance().getContext(), 
							service.getString(R.string.dialog_title_file_send), 
							service.getString(R.string.Dialog_Fileview_EmptyFolderRequest), 
							service.getString(R.string.Caption_Button_Ok), 
							dlg_okListener);
					// Any notice already showing is dismissed first, so only the new one remains
					// and is stored as the current dialog.
					if (FileTransferUtil.getInstance().getDlg_Custom() != null) {
						if (FileTransferUtil.getInstance().getDlg_Custom().isShowing())
							FileTransferUtil.getInstance().getDlg_Custom().dismiss();
					}

					customDialog.show();
					FileTransferUtil.getInstance().setDlg_Custom(customDialog);

				}
			});
			processSocketcancel();
			service.closeTCPSocket(mSessionName);
			return;
		}

		long nSaveTimeTemp = System.currentTimeMillis();

		// 수신한 파일 리스트를 분리하여 파일은 리스트에 추가하고 폴더는 생성한다.
		Log.d("FolderTransfer", "[job] filelist split START");
		// Each non-empty line with exactly two '|' fields is a file "path|size"; any other line is
		// taken as a folder path, e.g. "sub\\a.txt|1024" is a file and "sub\\dir" a folder.
		if (nPcFileCount > 0) {
			String filelistTemp[] = sb.toString().split("\n");
			int value = 0; // "\n" 으로 스플릿 처리한 데이터양
			value = filelistTemp.length;
			for (int i = 0; i < value; i++) {

				if(filelistTemp[i].length() != 0){
					String[] splitTemp = filelistTemp[i].split("\\|");
					if(splitTemp.length == 2){
						// 파일: "경로|사이즈"
						FileInfoItem_PC item =new FileInfoItem_PC();

						String str = splitTemp[0].replaceAll("\\\\", "/");
						// The same containment check as for plain files keeps listed entries
						// inside the receive folder.
						if (!isInsideReceivedStorage(str)) {
							continue;
						}
						
						item.setRelativePath(str);
						// Without a PC base folder, the relative path itself serves as the
						// absolute path.
						if(strCurrentPath != null) {
							item.setStr_FileAbsolutePath(strCurrentPath + "\\" + item.getRelativePath());
						}
						else {
							item.setStr_FileAbsolutePath(item.getRelativePath());
						}
						item.setCheck(true);
						item.setDirectory(false);
						item.setStr_FileSize(splitTemp[1]);
	
						listPCItem.add(item);
					}else{
						// 폴더: 수신 저장소 아래에 생성
						if (!isInsideReceivedStorage(filelistTemp[i].replaceAll("\\\\", "/"))) {
							continue;
						}
						// The folder is created under the receive storage, with backslashes turned
						// into '/' after joining, e.g. storage "/R" and "sub\\dir" give
						// "/R/sub/dir".
						String fullPath =  (app.getReceivedStorage(service)+File.separator+(filelistTemp[i])).replaceAll("\\\\", "/");

						File createFolder = new File(fullPath);
						if(!createFolder.exists()){
							mkdirs(service, createFolder);
						}
					}
				}
			}
		}
		Log.d("FolderTransfer", "[job] filelist split FINISH : " + (System.currentTimeMillis()-nSaveTimeTemp) +" ms");

		// 파일 전송 창이 뜨기 전에는 dialog cancel 이 없기 때문에 listener 를 통해서 막자.
		FileTransferUtil.getInstance().setFileReceiveJobCallback(new FileReceiveJobCallback() {

			@Override
			public void cancelFileRecv() {
				processSocketcancel();
			}
		});

		if(service.getSessionInformation().getUdpVersion()>=2) {
			// Files before the stored index are replayed into the dialog as already done. nListIdx
			// equals i when checked, so an index is marked failed when it equals the head of the
			// ascending fail list.
			if (listPCItem.size() > 0 && isForceJump && sendList != null) {
				// 이미 받은 파일들은 진행 창에 성공/실패로 반영한다.
				int currentIdx = AutoSendingUtil.getInstance().getReceiveIdx(service, service.getSelectedAgentInfo().getStrMac());
				List<Integer> receiveFailList = AutoSendingUtil.getInstance().getReceiveFailIdx(service, mac);
				for (int i = 0; i < currentIdx && i < sendList.size(); i++) {
					FileInfoItem_PC item = sendList.get(i);
					if (FileProgressDialog.instance != null) {
						if (!FileProgressDialog.instance.isCanceled()) {
							boolean isFail = false;
							if (receiveFailList != null && receiveFailList.size() > 0) {
								if (nListIdx == receiveFailList.get(0)) {
									isFail = true;
									receiveFailList.remove(0);
								}
							}
							// After the replay nListIdx equals currentIdx, provided the dialog
							// existed and was not cancelled, so the main loop resumes at the
							// interrupted file.
							nListIdx = i + 1;

							FileProgressDialog.instance.setStartCountValue(service.getString(R.string.Cloud_Upload_Running));
							if (!isFail) {
								FileProgressDialog.instance.setSuccessedCountValue(item.getFileName());
								FileProgressDialog.instance.setDownLoadingCountValue(Long.parseLong(item.getStr_FileSize()));
							} else {
								FileProgressDialog.instance.setFailedCountValue(item.getRelativePath(), service.getString(R.string.FileDialog_FileWriteFail));
							}
						}
					}
				}
			}

			// The old send list and PC index are cleared and the current list is stored as the
			// receive list, so a later session can resume from it.
			AutoSendingUtil.getInstance().setSendList(service, mac, null);
			AutoSendingUtil.getInstance().removePCReceiveIdx(service, mac);
			AutoSendingUtil.getInstance().setReceiveList(service, mac, listPCItem);
		}
		// Read after the updates above and compared with nListIdx to recognise the file that was
		// interrupted.
		int currentIdx = AutoSendingUtil.getInstance().getReceiveIdx(service, service.getSelectedAgentInfo().getStrMac());

        // Receives files one at a time; every error path returns, so the loop only ends normally
        // when the list is exhausted.
        while (nListIdx < listPCItem.size()) {

			FileInfoItem_PC fileInfoPC = listPCItem.get(nListIdx);

			Log.d("KHY", "[run] fileInfoPC.getFileName()" + fileInfoPC.getFileName());

			if (FileProgressDialog.instance != null) {
				if (!FileProgressDialog.instance.isCanceled()) {
					// The dialog shows only the last '/' segment of the name, e.g. "dir/a.txt"
					// shows "a.txt".
					String temp[] = fileInfoPC.getFileName().split("/");
					String fileNameTemp;
					if (temp.length > 1) {
						fileNameTemp = temp[temp.length - 1];
					} else {
						fileNameTemp = fileInfoPC.getFileName();
					}

					FileProgressDialog.instance.setStartCountValue(fileNameTemp);

					Log.d("KHY", "[run] DownloadDialog.instance setStartCountValue");
				}
			} else {
				Log.d("KHY", "[run] DownloadDialog.instance is null");
			}

			//////////////////////////////////////////////////////////
			// 타입 200번 모바일 리시브
			//////////////////////////////////////////////////////////
			fosWrapper = new FileTransfer.FileOutputWrapper();
			try {

				nSaveTime = System.currentTimeMillis();

				fileInfoPC.getStr_FileAbsolutePath();

				fileInfoPC.get_Integer_FileSize();
				String strrelativePath = fileInfoPC.getRelativePath();
				String strResult = app.getReceivedStorage(service);
				// Default save path: receive storage + "/" + relative path.
				String strMobileSavePath = strResult + "/" + strrelativePath + "";

				// A save path stored for this PC path by an earlier attempt replaces the default,
				// so a resumed file continues in the same file.
				if((service.getSessionInformation().getUdpVersion()>=2) && AutoSendingUtil.getInstance().getRecvJump(service, service.getSelectedAgentInfo().getStrMac(), fileInfoPC.getStr_FileAbsolutePath()) != null){
					strMobileSavePath = AutoSendingUtil.getInstance().getRecvJump(service, service.getSelectedAgentInfo().getStrMac(), fileInfoPC.getStr_FileAbsolutePath());
				}

				File saveFile = new File(strMobileSavePath);
				long nFilePointer =0;
				// File.length() is 0 for a missing file, so nFilePointer is 0 for a fresh
				// download.
				nFilePointer = saveFile.length();


				if(!saveFile.getParentFile().exists()){
					DocumentUtil.mkdirs(service, saveFile.getParentFile());
				}

				// Resume case: only the file at the stored index, with a stored path and a shorter
				// partial file, continues from its current length.
				if(isForceJump && currentIdx == nListIdx && AutoSendingUtil.getInstance().getRecvJump(service, service.getSelectedAgentInfo().getStrMac(), fileInfoPC.getStr_FileAbsolutePath()) != null
						&& saveFile.exists() && nFilePointer< fileInfoPC.get_Integer_FileSize()){
					// 마지막으로 받던 파일이 일부 있으면 받은 위치부터 이어받는다.
					saveFile = processStep1Send(bos, fileInfoPC, strMobileSavePath, saveFile.length()).getFile();
					// The stream opener depends on whether the receive storage is an external URI
					// location.
					if(!FileManager.getInstance().isExternelURI(service)){
						fosWrapper.setFos(DocumentUtil.getOutputStream(saveFile,false));
					}else{
						fosWrapper.setFos(DocumentUtil.getOutputStream(service,saveFile,false));
					}
				}else if(saveFile.exists() && nFilePointer !=0 && nFilePointer< fileInfoPC.get_Integer_FileSize()){

					// A partial file outside resume mode is handed to the PC tab listener when one
					// is registered; otherwise it is requested from pointer 0 and the save path is
					// stored for later resume on version 2 or higher.
					if(service.getPCTabFragmentListener()!= null){

						service.getPCTabFragmentListener().onFileAppendReceive(service, this, bos, saveFile, fileInfoPC, isForceJump);

					}else{

						saveFile = processStep1Send(bos, fileInfoPC, strMobileSavePath, 0).getFile();
						if(!FileManager.getInstance().isExternelURI(service)){
							fosWrapper.setFos(DocumentUtil.getOutputStream(saveFile,true));
						}else{
							fosWrapper.setFos(DocumentUtil.getOutputStream(service,saveFile,true));
						}

						if(service.getSessionInformation().getUdpVersion()>=2){
							AutoSendingUtil.getInstance().putRecvJump(service, service.getSelectedAgentInfo().getStrMac(), fileInfoPC.getStr_FileAbsolutePath(), saveFile.getAbsolutePath());
						}
					}
				}else if (saveFile.exists() && fileInfoPC.get_Integer_FileSize() == nFilePointer && SharedPreferenceUtil.getInstance().getDuplication(FileTransferUtil.getInstance().getContext()) == Config.EDuplication.JUMP.ordinal()) {
					// 같은 크기의 파일이 있고 중복 설정이 건너뛰기인 경우
					saveFile = processStep1Send(bos, fileInfoPC, strMobileSavePath, saveFile.length()).getFile();
					if (!FileManager.getInstance().isExternelURI(service)) {
						fosWrapper.setFos(DocumentUtil.getOutputStream(saveFile, false));
					} else {
						fosWrapper.setFos(DocumentUtil.getOutputStream(service, saveFile, false));
					}
					if (FileProgressDialog.instance != null)
						FileProgressDialog.instance.addJumpCnt(saveFile.getPath());
				}
				else{
					// Otherwise it is a fresh download from 0, and processStep1Send picks the
					// renamed save path.
					saveFile = processStep1Send(bos, fileInfoPC, strMobileSavePath, 0).getFile();

					if (!FileManager.getInstance().isExternelURI(service)) {
						fosWrapper.setFos(DocumentUtil.getOutputStream(saveFile, false));
					} else {
						fosWrapper.setFos(DocumentUtil.getOutputStream(service, saveFile, false));
					}
				}


				Log.d("KHY", "[run] 200번 타입 성공" + " : " + (System.currentTimeMillis() - nSaveTime) + "ms");

			} catch (SocketTimeoutException e) {
				this.socketTimeOutError();
				return;
			} catch (Exception e) {
				LogOuter.getInstance().output("FileTransfer.txt", "IOException_004 : " + e.getLocalizedMessage());
				LogOuter.getInstance().output("FileTransfer.txt", "IOException_004 : " + e.toString());
				Log.d("KHY", "[run] 200번 타입 실패");
				processSocketError();
				processThreadExit();
                return;
			}

			int totalFileCnt = 1;
			try {
				Log.d("KHY", "[run] 파일 전송 시작");
				nSaveTime = System.currentTimeMillis();	
				
				// In relay mode the per-file counter restarts, while the total counter keeps
				// accumulating for the exit report.
				if (service.isServerRelay() == UDP.M_SERVER_RELAY) {
					// 서버릴레이에서는 파일 하나당 데이터패킷 값을 초기화한다.
					setTransferData(0);
					Log.d("KHY", "[run] 파일 하나당 전송 패킷 량 초기화 : getTransferData() : " + getTransferData());
					Log.d("KHY", "[run] 파일 하나당 전송 패킷 량 초기화 : getTransferTotalData() : " + getTransferTotalData());
				}
				
				// receiveFile's result selects the handling below: 1 and 4 are write errors, 2 is
				// a failed file that is recorded, and 3 is success.
				totalFileCnt = receiveFile(nListIdx, fosWrapper, bis, true, isCrypt);
				Log.d("KHY", "[run] receiveHoleFile: " + totalFileCnt);
	
				Log.d("KHY", "[run] 파일 전송 끝" + " : " + (System.currentTimeMillis() - nSaveTime) + "ms");

				// 파일 수신 stream close
				if (fosWrapper.getFos() != null) {
					fosWrapper.getFos().close();
				}

			} catch (SocketTimeoutException e) {
				this.socketTimeOutError();
				return;
			} catch (Exception e) {
				LogOuter.getInstance().output("FileTransfer.txt", "IOException_006 : " + e.getLocalizedMessage());
				LogOuter.getInstance().output("FileTransfer.txt", "IOException_006 : " + e.toString());
	            Log.d("KHY","[run] 파일 전송중 소켓 에러");
	            try{
	            	// Closing here may fail when no stream was opened; that failure is only
	            	// printed.
	            	fosWrapper.getFos().close();
	            }catch(Exception exception){
	            	exception.printStackTrace();
	            }
				processSocketError();
				processThreadExit();
				return;
			}

			// A write error closes the streams and marks the current file cancelled, then the loop
			// advances to the next index.
			if (totalFileCnt ==1) {
				processFileWriteError();
			}else if(totalFileCnt ==2){
				if (FileProgressDialog.instance != null &&  listPCItem.get(nListIdx) != null) {
					File file = new File(listPCItem.get(nListIdx).getStr_FileAbsolutePath());
					FileProgressDialog.instance.setFailedCountValue(file.getAbsolutePath(), null);
				}
				if(service.getSessionInformation().getUdpVersion()>=2){
					// Failed indexes are stored so that a later resume can replay this file as
					// failed.
					AutoSendingUtil.getInstance().putReceiveFailIdx(service, mac, nListIdx);
				}
			}else if(totalFileCnt ==4) {
                processFileWriteError();
            }else if(totalFileCnt ==3){
				fileInfoPC.getStr_FileAbsolutePath();
				if (strFilePathResult != null) {
					// Broadcasts a media scan for the path chosen by processStep1Send for this
					// file.
					Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + strFilePathResult));
					service.sendBroadcast(mediaScanIntent);
				}

				if (FileProgressDialog.instance != null && !FileProgressDialog.instance.isCanceled()) {
					try {
						if (service.getSessionInformation().getUdpVersion() >= 2) {
							FileProgressDialog.instance.setSuccessedCountValue(listPCItem.get(nListIdx).getFileName());
							// Once the last file succeeds the stored receive list is cleared;
							// otherwise the next index is stored so a resume starts after this
							// file.
							if (nListIdx == listPCItem.size() - 1) {
								AutoSendingUtil.getInstance().setReceiveList(service, mac, null);
							} else {
								AutoSendingUtil.getInstance().putReceiveIdx(service, mac, nListIdx + 1);
							}
						}
					} catch (Exception e) {
						LogOuter.getInstance().output("FileTransfer.txt", "IOException_007 : "+e.getLocalizedMessage());
						LogOuter.getInstance().output("FileTransfer.txt", "IOException_007 : "+e.toString());
						FileProgressDialog.instance.setSuccessedCountValue(null);
					}
				}
			}

			nListIdx++;
		}

		Log.e("KHY", "[FileReceiveJobRequestMobile]Loof를 탈출하자");
		// The batch is reported finished only if no other job has refilled the shared queue.
		if (FileProgressDialog.instance != null && !FileProgressDialog.instance.isCanceled()) {
			if(FileReceiveJobRequestMobile.getqFileInfo().isEmpty())
				FileProgressDialog.instance.setFinishCountValue();
		}
		
		// Over RUDP a single zero byte marks the end of the transfer, since there is no TCP socket
		// to close.
		if (service.isServerRelay() == UDP.M_SERVER_STUN) {
			if (bos != null) {
				// 전송 종료 알림
				byte[] bTrasferEndByte = new byte[1];
				bTrasferEndByte[0] = 0;
				
				try {
					bos.write(bTrasferEndByte, 0, bTrasferEndByte.length);
					bos.flush();
				}catch(SocketTimeoutException e){
					this.socketTimeOutError();
					return;
				}catch (IOException e) {
					e.printStackTrace();
				}
			}
		}


		// Closing the registered socket ends the TCP modes; processThreadExit then clears the
		// running flag and reports the traffic.
		service.closeTCPSocket(mSessionName);

        processThreadExit();

		Log.i("FileTransfer.txt","[run_002] 파일전송 수행중 플래그 변경 시도 : FileReceiveJobRequestMobile.run()");

	}
	
	/**
	 * Resolves both paths canonically so ".." segments and symbolic links cannot escape, e.g. base
	 * "/R" accepts "a/b.txt", rejects "../x", and accepts the base itself. The
	 * separator-terminated prefix stops "/R2" from matching "/R"; an IOException counts as
	 * outside.
	 */
	private boolean isInsideReceivedStorage(String strRelativePath) {
		try {
			File base = new File(app.getReceivedStorage(service)).getCanonicalFile();
			File target = new File(base, strRelativePath).getCanonicalFile();
			String basePath = base.getPath();
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return target.getPath().equals(basePath) || target.getPath().startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Marks the job cancelled, closes the current save stream and the network streams, then asks
	 * the service to reconnect; processThreadExit is not called here.
	 */
	private void socketTimeOutError(){

		isCancled = true;
		try{
			// fosWrapper may be null or hold no stream if the timeout came before any file was
			// opened; that failure is only printed.
			fosWrapper.getFos().close();
		}catch (Exception e) {
			e.printStackTrace();
		}

		this.processSocketError();
		service.reConnect();
	}

	/**
	 * 파일전송중 장애가 나타났을시 소켓을 닫아주고 필요한 내용을 수행하는 곳
     * 파일전송중 소켓 도중에 에러가 난경우
	 */
	public void processSocketError() {
		// Marks the job cancelled, closes both streams and the TCP socket, and clears the running
		// flag.
		isCancled = true;
		if (bos != null) {
			try {
				bos.close();
				Log.d("KHY", "[processSocketError] bos close");
			} catch (IOException e) {
				Log.e("FileTransfer.txt", "IOException_009 : "+e.getLocalizedMessage());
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
				LogOuter.getInstance().output("FileTransfer.txt", "IOException_010 : "+e.getLocalizedMessage());
				e.printStackTrace();
			}
			bis = null;
		}
		
		if(param.isServerRelay() != UDP.M_SERVER_STUN){
			service.closeTCPSocket(mSessionName);	
		}
		

		FileTransferUtil.getInstance().setRunning(false);
		Log.e("FileTransfer.txt","[processSocketError] 파일전송 수행중 플래그 변경 시도 5: FileReceiveJobRequestMobile.processSocketError()");

		// 사용자 취소일 때와 연결이 끊어졌을 때를 구분하여 처리
		try {
			// If the user cancelled, every file from nListIdx to the end is marked cancelled with
			// the no-network reason; otherwise the dialog is set up for an automatic retry. A null
			// dialog throws here and is swallowed.
			if (FileProgressDialog.instance.isCanceled()) {

				while (nListIdx < listPCItem.size()) {
					setDialogFileTransferCancel(FileTransferUtil.getInstance().getContext(), service, service.getString(R.string.FileDownloadDialog_FailReason_NoNetwork), listPCItem.get(nListIdx), true);
					nListIdx++;
				}
			} else {
				// 자동재시도 세팅하기
				FileProgressDialog.instance.setAutoReady(service);
			}
		}catch(Exception e){

		}
	}

	/**
	 * Only closes and nulls the two streams; it leaves the socket, the running flag and the dialog
	 * to its callers, e.g. the empty-folder path closes the socket itself.
	 */
	public void processSocketcancel() {
        Log.d("KHY","[processSocketError] function");
		if (bos != null) {
			try {
                bos.close();
				Log.d("KHY","[processSocketError] bos close");
			} catch (IOException e) {
				LogOuter.getInstance().output("FileTransfer.txt", "IOException_009 : "+e.getLocalizedMessage());
				LogOuter.getInstance().output("FileTransfer.txt", "IOException_009 : "+e.toString());
				e.printStackTrace();
				Log.d("KHY","[processSocketError] bos close IOException");
			}
			bos = null;
		}

		if (bis != null) {
			try {
                bis.close();
				Log.d("KHY","[processSocketError] bis close");
			} catch (IOException e) {
				LogOuter.getInstance().output("FileTransfer.txt", "IOException_010 : "+e.getLocalizedMessage());
				LogOuter.getInstance().output("FileTransfer.txt", "IOException_010 : "+e.toString());
				e.printStackTrace();
				Log.d("KHY","[processSocketError] bis close IOException");
			}
			bis = null;
		}

	}
	/**
	 * 파일전송 진행중 파일 쓰기 실패가 난 경우 스트림을 닫고 전송을 취소 처리한다.
	 */
	public void processFileWriteError() {
		Log.d("KHY","[processFileWriteError] function");

		if (bos != null) {
			Log.d("KHY","[processFileWriteError] bos is not null");
			try {
				bos.close();
				Log.d("KHY","[processFileWriteError] bos close");
			} catch (IOException e) {
				LogOuter.getInstance().output("FileTransfer.txt", "IOException_012 : "+e.getLocalizedMessage());
				LogOuter.getInstance().output("FileTransfer.txt", "IOException_012 : "+e.toString());
				Log.d("KHY","[processFileWriteError] bos close IOException");
			}
			bos = null;
		}else{
			Log.d("KHY","[processFileWriteError] bos is null");
		}

		if (bis != null) {
			Log.d("KHY","[processFileWriteError] bis is not null");
			try {
				bis.close();
				Log.d("KHY","[processFileWriteError] bis close");
			} catch (IOException e) {
				Log.d("KHY","[processFileWriteError] bis close IOException");
				LogOuter.getInstance().output("FileTransfer.txt", "IOException_013 : "+e.getLocalizedMessage());
				LogOuter.getInstance().output("FileTransfer.txt", "IOException_013 : "+e.toString());
			}
			bis = null;
		}else{
			Log.d("KHY","[processFileWriteError] bis is null");
		}

		if(param.isServerRelay() != UDP.M_SERVER_STUN){
			service.closeTCPSocket(mSessionName);
		}

		FileTransferUtil.getInstance().setRunning(false);
		LogOuter.getInstance().output("FileTransfer.txt", "[processFileWriteError] 파일전송 수행중 플래그 변경 시도 : FileReceiveJobRequestMobile.processFileWriteError()");
		// 파일쓰기 실패에 대한 처리
		setDialogFileTransferCancel(FileTransferUtil.getInstance().getContext(), service, service.getString(R.string.FileDialog_FileWriteFail), listPCItem.get(nListIdx), true);

	}

	/**
	 * 파일 저장하기 전에 파일의 원본사이즈와 저장 가능한 메모리 사이즈를 비교한다.
	 * 1단계 실행 -> 파일 사이즈, 파일패스 처리 후 상태를 PC에 전송한다.
	 * @param outer : BufferedOutputStream
	 * @param fileInfo : FileInfoItem_PC
	 * @param strPath : MobileSavePath
	 * @param nFilePointer : 이어받기 시작 위치
	 * @throws IOException
	 */
	public DomainFileInfo processStep1Send(BufferedOutputStream outer, FileInfoItem_PC fileInfo, String strPath, long nFilePointer) throws IOException {

		Log.d("KHY", "[processStep1Send] function" + ", nFilePointer:" + nFilePointer + ", !false");
		DomainFileInfo fileInfoDomain = new DomainFileInfo();

		fileInfo.getRelativePath();

		// mac에서 NFD로 분해되어 넘어온 경로를 NFC로 조합한다.
		if (Normalizer.isNormalized(strPath, Normalizer.Form.NFD)) {
			strPath = Normalizer.normalize(strPath, Normalizer.Form.NFC);
		}

		fileInfoDomain.setStrFileSavePath(strPath);
		fileInfoDomain.setnFileSize(fileInfo.get_Integer_FileSize());
		Log.d("KHY", "[processStep1Send] strMobileSavePath : " + strPath);
		Log.d("KHY", "[processStep1Send] fileInfoPC.get_Integer_FileSize() : " + fileInfo.get_Integer_FileSize());
		fileInfoDomain.setnFilePointer(nFilePointer);

		long nStorage = 0;

		// 이어받기면 기존 경로, 새로 받으면 이름이 변경된 경로에 저장한다.
		String strFileSavePath;
		// A resume (pointer > 0) writes to the existing path; a fresh download uses the renamed
		// path from DomainFileInfo.
		if (nFilePointer > 0) {
			strFileSavePath = fileInfoDomain.getStrFileSavePath();
		} else {
			strFileSavePath = fileInfoDomain.getRenameFileSavePath();
		}

		if (service != null && service.getSelectedAgentInfo() != null
				&& service.getSelectedAgentInfo().getStrMac() != null) {
			// The chosen path is stored for resume before the status is known, so it is recorded
			// even when the status is a failure.
			AutoSendingUtil.getInstance().putRecvJump(service, service.getSelectedAgentInfo().getStrMac(), fileInfo.getStr_FileAbsolutePath(), strFileSavePath);
		}

		// On resume the progress dialog is credited with the bytes already on disk.
		if (FileProgressDialog.instance != null && nFilePointer > 0 && !FileProgressDialog.instance.isCanceled()) {
			FileProgressDialog.instance.setDownLoadingCountValue(nFilePointer);
		}

		strFilePathResult = strFileSavePath;

		Log.d("KHY", "[processStep1Send] strMobileRenameSavePath" + " : " + strFileSavePath);
		File file = new File(strFileSavePath);
		String strPathTemp = file.getParent();

		// Missing parent folders are created before the free-space and permission checks.
		if(!file.getParentFile().exists()){
			mkdirs(service, file.getParentFile());
		}

		// 저장 위치의 사용 가능한 용량 확인
		try {
			// Free space is read from external or internal storage according to where the save
			// folder lies.
			if (SDMemoryChecker.getInstance().isExternalStorage(service, strPathTemp))
				nStorage = SDMemoryChecker.getInstance().getExternalFreeMemory(service);
			else
				nStorage = SDMemoryChecker.getInstance().getInternalFreeMemory(service);

		} catch (Exception e) {
			// If the lookup fails nStorage stays 0, so any file with bytes left to receive gets
			// status 2.
			LogOuter.getInstance().output("FileTransfer.txt", "IOException_015 : " + e.getLocalizedMessage());
			LogOuter.getInstance().output("FileTransfer.txt", "IOException_015 : " + e.toString());
		}

		Log.d("KHY", "[processStep1Send] availMemory : " + nStorage);

		// 상태 값 - 1: 성공, 2: 용량 부족, 3: 저장 불가, 4: 알 수 없는 오류
		int nStatus;
		// Only the remaining bytes must fit, e.g. a 100 MB file with 40 MB on disk needs 60 MB, so
		// 50 MB free gives status 2.
		if ((fileInfoDomain.getnFileSize() - nFilePointer) > nStorage) {
			nStatus = 2;
		} else if (!PermissionUtil.getInstance().isFileWritePermission(fileInfoDomain.getStrFileSavePath())) {
			nStatus = 3;
		} else {
			try {
				// The current download path is only updated when one is already set.
				if (getStrCurrentDownloadFilePath() != null) {
					setStrCurrentDownloadFilePath(file.getAbsolutePath());
					Log.d("KHY", "[processStep1Send] will execute for save ExecutePath");
				}
				fileInfoDomain.setFile(file);
				nStatus = 1;
			} catch (Exception e) {
				Log.d("KHY", "[processStep1Send] Unknown Error");
				nStatus = 4;
			}
		}

		byte[] status = new byte[1];
		int packetCounter = 0;

		// 1. type (200번)
		byte[] type = new byte[1];
		// The signed byte -56 is how type 200 fits in a Java byte (-56 + 256 = 200).
		type[0] = -56;

		packetCounter += type.length;

		// 2. status
		status[0] = (byte) nStatus;
		packetCounter += status.length;

		Log.d("KHY", "[processStep1Send] nStatus" + nStatus);

        // 성공일 때만 파일 포인터와 파일 경로를 함께 전송한다.
		if (nStatus == 1) {
			String nPacketCounterFilePath = fileInfo.getStr_FileAbsolutePath();

			byte[] stringNameLength = nPacketCounterFilePath.getBytes("utf-8");
			byte[] packetCounterFileName = stringNameLength;

			packetCounter += UnitTransfer.getInstance().intToByteArray(stringNameLength.length).length;
			packetCounter += packetCounterFileName.length;

			byte[] DirectPointer = UnitTransfer.getInstance().longtoByteArray(nFilePointer);
			packetCounter += DirectPointer.length;

			// Layout on success: type, status, file pointer, path length, UTF-8 PC path;
			// packetCounter holds the sum of these lengths, so the buffer is filled exactly.
			ByteBuffer bb = ByteBuffer.allocate(packetCounter);
			bb.put(type);
			bb.put(status);
			bb.put(DirectPointer);
			bb.put(UnitTransfer.getInstance().intToByteArray(stringNameLength.length));
			bb.put(packetCounterFileName);

			Log.d("KHY", "[processStep1Send] type : " + (int) type[0] + ", send Packet : " + packetCounter + ", nFilePointer length" + DirectPointer.length);

			outer.write(bb.array(), 0, packetCounter);
			outer.flush();

			Log.d("KHY", "[processStep1Send] return");
			return fileInfoDomain;

		} else {
			// A failure packet carries only the type and status bytes.
			ByteBuffer bb = ByteBuffer.allocate(packetCounter);
			bb.put(type);
			bb.put(status);
			Log.d("KHY", "[processStep1Send] type : " + (int) type[0] + ", send Packet : " + packetCounter);

			outer.write(bb.array(), 0, packetCounter);

			outer.flush();

			Log.d("KHY", "[processStep1Send] return null");
			return null;
		}

	}

	/**
	 * PC로부터 데이터 사이즈와 타입정보를 획득한다.
	 *
	 * @param in : BufferedInputStream
	 * @param fileInfo : FileInfoItem_PC
	 * @return 201번 타입이면 암호화 파일 사이즈, 255번 타입이면 -1, 그 외에는 0
	 * @throws IOException
	 */
	public long processStep2Receive(BufferedInputStream in, FileInfoItem_PC fileInfo) throws IOException {
		Log.d("KHY", "[processStep2Receive] function");

		int nType = 0;
		long nFileCryptSize = 0;

		byte[] bTypeInfo = new byte[1];
		byte[] Bfilesize = new byte[8];

		// 파일 전송 앱의 사이즈 및 타입 정보 획득
		bTcpRes = new TcpUtil().recv(bTypeInfo.length, in, bTypeInfo);
		if(!bTcpRes)return 0L;


		if (bTypeInfo[0] < 0) {
			// Converts the signed byte to 0–255, e.g. -1 becomes 255 and -55 becomes 201.
			nType = (int) bTypeInfo[0] + 256;
		} else {
			nType = (int) bTypeInfo[0];
		}

		if (nType == 255) {
			return -1;
		}

		bTcpRes = new TcpUtil().recv(Bfilesize.length, in, Bfilesize);
		if(!bTcpRes)return 0L;

		Log.d("KHY", "[processStep2Receive] nType : " + nType);

		if (nType == 201) {// 201번타입
			nFileCryptSize = UnitTransfer.getInstance().byteArraytoLong(Bfilesize);

			Log.d("KHY", "[processStep2Receive] nFileCryptSize : " + nFileCryptSize);
			Log.d("KHY", "[processStep2Receive] return");

		} else { // 다른값이 들어 왔을 때는 0을 리턴한다.
			return 0;

		}

		return nFileCryptSize;
	}

	/**
	 * Thread 가 종료될 경우의 처리
	 */
	private void processThreadExit() {
        // Clears the running flag, reports success to the PC fragment listener and sets the first
        // tutorial flag; any exception here is swallowed.
        try {
            FileTransferUtil.getInstance().setRunning(false);
            if (service.getWitPCFragmentListener() != null && FileProgressDialog.instance != null)
                service.getWitPCFragmentListener().onFinishFileDownloadOnMobile(FileProgressDialog.instance.isSuccess());

			SharedPreferenceUtil.getInstance().setTutorialView1(service, true);
            Log.d("KHY", "[processThreadExit] function");

            // 전송 데이터량을 서버에 기록한다.
            if (service != null && service.getSessionInformation() != null
                    && service.getSessionInformation().getMessageParam() != null) {
                // The traffic record is sent on its own thread: relay reports the total counter
                // and every other mode the per-file counter, together with the connection kind and
                // the cancel flag.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ProductionUtil.getInstance().addDataPacket(service, SharedPreferenceUtil.getInstance().getAccount(service),
                                SharedPreferenceUtil.getInstance().getPassword(service),
                                service.isServerRelay() == UDP.M_SERVER_RELAY ? getTransferTotalData() : getTransferData(),
                                service.isServerRelay() == UDP.M_SERVER_RELAY ? ProductionUtil.USER_CONNET.PC_RELAY.value : ProductionUtil.USER_CONNET.PC_DIRECT.value,
                                0, isCancled?1:0);
                    }
                }).start();

            }
        } catch(Exception exception){

        }
	}

	public static Queue<FileInfoItem_PC> getqFileInfo() {
		return qFileInfo;
	}

	/**
	 * Replaces the shared queue for every instance, including a job whose run() is still polling
	 * it.
	 */
	public static void setqFileInfo(Queue<FileInfoItem_PC> qFileInfo) {
		FileReceiveJobRequestMobile.qFileInfo = qFileInfo;
	}

}
