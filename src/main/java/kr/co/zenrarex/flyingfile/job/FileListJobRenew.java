/*
 * Connects to a peer over the chosen transport (relay server over TCP, the service's RUDP socket,
 * or a direct TCP connection), gathers a list of files for one category, and streams it as framed
 * text chunks, ending with a one-byte finish marker. run opens the streams, fills stringBuffer
 * through addDataFormat, and calls sendData whenever the running count reaches a multiple of 100.
 * After the switch it sends one closing chunk. nFileCnt, nFileListCountStart and stringBuffer are
 * shared between that loop and the search callbacks of the document and recent cases. Every write
 * is watched by a one-minute timer whose task closes the output stream if the write stalls.
 */
package kr.co.zenrarex.flyingfile.job;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import kr.co.zenrarex.flyingfile.FlyingFileApplication;
import kr.co.zenrarex.flyingfile.callback.FileListReceiveJobCallback;
import kr.co.zenrarex.flyingfile.callback.WithAgentFragmentCallback;
import kr.co.zenrarex.flyingfile.component.service.BackgroundService;
import kr.co.zenrarex.flyingfile.domain.FileItem;
import kr.co.zenrarex.flyingfile.domain.TcpConnectDomain;
import kr.co.zenrarex.flyingfile.rudp.stun.StunClient;
import kr.co.zenrarex.flyingfile.udp.UDP;
import kr.co.zenrarex.flyingfile.util.Common;
import kr.co.zenrarex.flyingfile.util.DialogUtil;
import kr.co.zenrarex.flyingfile.util.FileFilterUtil;
import kr.co.zenrarex.flyingfile.util.Log;
import kr.co.zenrarex.flyingfile.util.TcpConnectUtil;
import kr.co.zenrarex.util.FileTypeUtil;
import kr.co.zenrarex.util.LogOuter;
import kr.co.zenrarex.util.UnitTransfer;
import kr.co.zenrarex.util.WakeLockUtil;

// This version not use UDP response
// just use bytestream

public class FileListJobRenew implements Runnable {
	public static final int FLAG_POLICY_SWITCH = 1;
	
	/**
	 * First byte of each frame: 100 starts a data frame with type, length and text; 101 and 103
	 * are sent alone as single-byte frames.
	 */
	public static final int FILELIST_TYPE_LIST_DATA = 100;
	public static final int FILELIST_TYPE_PATH_NOT_EXIST = 101;
	public static final int FILELIST_TYPE_LIST_FINISH = 103;

	/**
	 * Messages of exceptions thrown inside run; run catches them itself, so they only reach the
	 * log and the finish byte still follows.
	 */
	public static final String EXCEPTION_MSG_NOT_EXIST_PATH = "EXCEPTION_MSG_NOT_EXIST_PATH";
	public static final String EXCEPTION_MSG_ROOTPATH_NULL = "EXCEPTION_MSG_ROOTPATH_NULL";
	public static final String EXCEPTION_MSG_MEDIA_SHARED = "EXCEPTION_MSG_MEDIA_SHARED";
	public static final String EXCEPTION_MSG_FINDSESSION_ERROR = "TcpConnectUtil.getInstance().findSession";
	
	/**
	 * Chunk size: a data frame goes out each time the running count hits a multiple of this, and
	 * the document and recent searches flush their batch when it holds exactly this many items.
	 */
	public static final int FILELIST_MAXIMUM_ITEM_COUNT = 100;

	public static final int FILELIST_FLAG_RESPONSE_SUCCESS = 101;
	public static final int FILELIST_FLAG_RESPONSE_FAIL = 102;
	
	/**
	 * Supplies the fragment listener, the socket map, the RUDP socket, the datagram socket and the
	 * application context used throughout the job.
	 */
	private BackgroundService service = null;
	private TcpConnectDomain param = null;
	/**
	 * Key under which the TCP socket is registered in the service map; the same key is used to
	 * close it at the end of run.
	 */
	private String mSessionName = null;
	private Socket socket = null;
	
	/**
	 * Chosen in run according to the connection mode; every send method writes here, and the
	 * timeout task closes it.
	 */
	private OutputStream bos = null;
	private BufferedInputStream bis = null;

	private StunClient client = null;
	
	/**
	 * Running total of entries appended so far; together with nFileListCountStart it forms the
	 * chunk header "start|end". For example, 250 entries give frames 0|100, 100|200 and then
	 * 200|250.
	 */
	private int nFileCnt = 0;
    /**
     * Value of nFileCnt when the current chunk began; it is set to nFileCnt after each send.
     */
    private int nFileListCountStart = 0;
    /**
     * Text of the current chunk, one line per entry; it is cleared after each send and also filled
     * from inside the search callbacks.
     */
    private StringBuilder stringBuffer = null;

	private FileTypeUtil fileTypeUtil = new FileTypeUtil();
	@SuppressLint("SimpleDateFormat")
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

	/**
	 * Category code picked by the switch in run (10, 20, 30, 40, 50, 60, 70); it is also written
	 * into the header of every data frame.
	 */
	private int listType;
	/**
	 * Only read by case 70; the value "root" is replaced in place by the parent of the external
	 * storage directory.
	 */
	private String rootPath;
	private boolean isExpand;
	
	// 중지 요청 시 list 발송중지 되도록
	private volatile boolean isStopList = false;
	
	/**
	 * Builds a job that does not expand ancestor paths, so case 70 lists only rootPath itself.
	 */
	public FileListJobRenew(BackgroundService service, TcpConnectDomain param, int type, String rootPath) {
		this.service = service;
		this.param = param;
		this.listType = type;
		this.rootPath = rootPath;
		this.isExpand = false;
	}

	/**
	 * With isExpand true, case 70 also lists the contents of every ancestor directory of rootPath,
	 * from the top down.
	 */
	public FileListJobRenew(BackgroundService service, TcpConnectDomain param, int type, String rootPath, boolean isExpand) {
		this.service = service;
		this.param = param;
		this.listType = type;
		this.rootPath = rootPath;
		this.isExpand = isExpand;
	}

	@Override
	public void run() {
		// Captured once so the same listener receives both the start and the finish notification,
		// even if the service's listener changes while the job runs.
		WithAgentFragmentCallback witPCFragmentListener = service.getWitPCFragmentListener();
		if(witPCFragmentListener != null){
			witPCFragmentListener.onStartFilelistSend();
		}
		
		try {
        	// Any exception from here to the end of the listing is logged and then swallowed, so
        	// the wake-lock change, the finish byte and the socket close below still run.
        	LogOuter.getInstance().outputFileList("FilelistLog", "FileListJobRenew 쓰레드 시작");
			
			// 371: RUDP 연결
			if(param.isServerRelay() != UDP.M_SERVER_STUN){
				// Only the TCP modes create a socket; it is registered under the given session
				// name, or under a random UUID with its hyphens removed (32 hex characters).
				socket = new Socket();
				if(param.getStrSessionName() == null) {
					mSessionName = UUID.randomUUID().toString();
					mSessionName = mSessionName.replace("-", "");
				} else{
					mSessionName = param.getStrSessionName();
				}
				
				// Add socket to BackgroundService map
				service.putSocketMap(mSessionName, socket);
			}
			
			// 서버경유 connect_type 세팅(relay)
			if(param.isServerRelay() == UDP.M_SERVER_RELAY) {
				// Relay mode: connects to the relay host on port 8080 with a 30-second connect
				// timeout, then runs the findSession handshake over the same streams; a false
				// result aborts before any data is sent.
				InetSocketAddress socketAddress = new InetSocketAddress(UDP.VALUE_OF_RELAYSERVER_HOST, 8080);
				socket.connect(socketAddress, 30000);
				
				bos = socket.getOutputStream();
				bis = new BufferedInputStream(socket.getInputStream(), 1024 * 256);
				
				boolean str_Result = TcpConnectUtil.getInstance().findSession(bis, bos, param.getSessionName());
				if (!str_Result) {
					throw new Exception(EXCEPTION_MSG_FINDSESSION_ERROR);
				}
				LogOuter.getInstance().outputFileList("FilelistLog", "서버경유 소켓 연결 성공 session name : " + param.getSessionName());
			}
			else if(param.isServerRelay() == UDP.M_SERVER_STUN){
				// STUN mode reuses the service's RUDP socket and reinitialises its streams; if
				// that socket is null, bos stays null and the first write throws, which ends the
				// job through the catch blocks.
				if(service.getRudpSocket() != null){
					service.getRudpSocket().init();
					service.getRudpSocket().initStream();
					bos = service.getRudpSocket().getOutputStream();
					bis = new BufferedInputStream(service.getRudpSocket().getInputStream(), 1024 * 256);
				}
			}
			else {
				// 직접 연결시...
				InetSocketAddress socketAddress = new InetSocketAddress(param.getHost(), param.getPort());
				socket.connect(socketAddress, 30000);
				LogOuter.getInstance().outputFileList("FilelistLog", "직접 소켓 연결 성공");
				
				bos = socket.getOutputStream();
				bis = new BufferedInputStream(socket.getInputStream(), 1024 * 256);
			}
			
			// Sets a 30-second read timeout on the TCP sockets only; the RUDP streams keep their
			// own behaviour.
			if(param.isServerRelay() != UDP.M_SERVER_STUN) socket.setSoTimeout(1000 * 30);

			FlyingFileApplication application = (FlyingFileApplication)service.getApplicationContext();

			stringBuffer = new StringBuilder();
			
			Log.net("UDP", listType);
			switch(listType){
				// Each case follows the same pattern: append an entry, count it, and flush a full
				// chunk every 100 entries; any remainder is sent after the switch.
				case 20:
					LogOuter.getInstance().outputFileList("FilelistLog", "사진");
					List<File> list = Common.getInstance().functionPictureFileItemList(service);				
					for(int i=0; i<list.size(); i++){
						addDataFormat(stringBuffer, list.get(i));
						nFileCnt++;

						// On the 100th picture this sends "0|100\n" followed by 100 entry lines,
						// empties the buffer and sets the start to 100.
						if (nFileCnt % FILELIST_MAXIMUM_ITEM_COUNT == 0) {
							sendData(nFileListCountStart + "|" + nFileCnt + "\n" + stringBuffer.toString());							;
							stringBuffer.setLength(0);
		                    nFileListCountStart = nFileCnt;
						}
					}
					break;

				case 30:
					LogOuter.getInstance().outputFileList("FilelistLog", "영상");
					List<FileItem> videoList = Common.getInstance().functionSearchVideoFileItemList(service, false, 40);				
					for (int i = 0; i < videoList.size(); i++) {
						FileItem item = videoList.get(i);
						addDataFormat(stringBuffer, item);
						nFileCnt++;
						if (nFileCnt % FILELIST_MAXIMUM_ITEM_COUNT == 0) {
							sendData(nFileListCountStart + "|" + nFileCnt + "\n" + stringBuffer.toString());							;
							stringBuffer.setLength(0);
		                    nFileListCountStart = nFileCnt;
						}
					}
					break;

				case 40:
					LogOuter.getInstance().outputFileList("FilelistLog", "음악");
					List<FileItem> audioList = Common.getInstance().functionSearchAudioFileItemList(service, false, 40);
					for(int i=0; i<audioList.size(); i++){
						FileItem item = audioList.get(i);
						addDataFormat(stringBuffer, item);
						nFileCnt++;
						
						if (nFileCnt % FILELIST_MAXIMUM_ITEM_COUNT == 0) {
							sendData(nFileListCountStart + "|" + nFileCnt + "\n" + stringBuffer.toString());							;
							stringBuffer.setLength(0);
		                    nFileListCountStart = nFileCnt;
						}
					}
					break;

				case 50:
					LogOuter.getInstance().outputFileList("FilelistLog", "문서");
					Log.e("KHY", "TYPE_LIST_DOCUMENT: ");

					// The cancel callback only sets isStopList; the flag is read only by
					// onAbleListSend, and only in STUN mode.
					DialogUtil.getInstance().setFileListReceiveJobCallback(new FileListReceiveJobCallback() {
						@Override
						public void cancelFileListRecv() {
							Log.e("KHY", "TYPE_LIST_DOCUMENT " + "cancelFileList()");
							isStopList = true;
						}
					});

					
					FileFilter fileFilter = FileFilterUtil.getInstance().getDocumentFileOrFolderFilter();
					File sRootDir = Environment.getExternalStorageDirectory();
					// Search of the whole external storage; the callback receives the batch built
					// so far and, once it holds exactly 100 items, sends it as one chunk and
					// clears it so the search refills an empty batch.
					List<FileItem> documentList = Common.getInstance().functionSearchAllFileItemList(service, sRootDir.getAbsolutePath(), fileFilter, new Common.DocumentSearchListener() {
						@Override
						public boolean onSearchDocument(List<FileItem> items) {
							if(items.size() == FILELIST_MAXIMUM_ITEM_COUNT) {;

								for (int i = 0; i < items.size(); i++) {
									FileItem item = items.get(i);
									addDataFormat(stringBuffer, item);
									nFileCnt++;
								}

								String listInfo = nFileListCountStart + "|" + nFileCnt + "\n" + stringBuffer.toString();

								try {
									sendData(listInfo);
								} catch (Exception e) {
									e.printStackTrace();
									LogOuter.getInstance().outputFileList("FilelistLog", "Exception(1) msg : " + e.getLocalizedMessage());
									// A failed send returns false instead of throwing, because the
									// exception cannot leave the callback.
									return false;
								}
								
								stringBuffer.setLength(0);
								nFileListCountStart = nFileCnt;
								items.clear();
							}
							
							return true;
						}

						@Override
						public boolean onAbleListSend() {
							if(param.isServerRelay() != UDP.M_SERVER_STUN){
								return Common.getInstance().isSocketClosed(socket) ? false : true;
							}
							else {
								if(isStopList) {
									isStopList = false;
									return false; 
								} else {
									return true;
								}
							}
						}
					});

					// Whatever the search returns is appended after the batches the callback
					// already sent, continuing the same running count so the chunk headers stay
					// contiguous.
					if(documentList!=null){
						Log.e("KHY", "TYPE_LIST_DOCUMENT: list != null");

						for (int i = 0; i < documentList.size(); i++) {
							FileItem item = documentList.get(i);
							addDataFormat(stringBuffer, item);
							nFileCnt++;

							if (nFileCnt % FILELIST_MAXIMUM_ITEM_COUNT == 0) {
								sendData(nFileListCountStart + "|" + nFileCnt + "\n" + stringBuffer.toString());							;
								stringBuffer.setLength(0);
								nFileListCountStart = nFileCnt;
							}
						}

					};
					break;

				case 10:
					LogOuter.getInstance().outputFileList("FilelistLog", "받은파일함");
					// Received-files box: lists the application's receive storage; the header is
					// built in a separate builder, but the frame has the same format as in the
					// other cases.
					File dir = new File(application.getReceivedStorage(service));

					List<FileItem> downloadList = Common.getInstance().functionSearchAllFileItemList(dir, FileFilterUtil.getInstance().getBaseFileFilter());

						StringBuilder data = new StringBuilder();
		                for(int i=0; i<downloadList.size(); i++){
		                	FileItem item = downloadList.get(i);
		                	addDataFormat(stringBuffer, item);
		            		
							nFileCnt++;
							if (nFileCnt % FILELIST_MAXIMUM_ITEM_COUNT == 0) {
								data.append(nFileListCountStart);
								data.append("|");
								data.append(nFileCnt);
								data.append("\n");
								data.append(stringBuffer.toString());
								sendData(data.toString());
		                    	stringBuffer.setLength(0);
		                    	data.delete(0, data.length());
			                    nFileListCountStart = nFileCnt;
							}
		                }
					break;

				case 70:
					Log.e("KHY", "TYPE_LIST_EXPLORER rootPath: "+ rootPath);

					// A missing path aborts before any data frame, so the peer receives only the
					// finish byte.
					if(rootPath == null) {
						String exceptionMsg = EXCEPTION_MSG_ROOTPATH_NULL;
						throw new Exception(exceptionMsg);
					}

					// The "root" alias resolves to the parent of external storage; for example,
					// /storage/emulated/0 becomes /storage/emulated.
					if(rootPath.equals("root")) {
						File externalstorage = Environment.getExternalStorageDirectory();
						rootPath = externalstorage.getParentFile().getAbsolutePath();
					}

					String state = Environment.getExternalStorageState();

					Log.e("KHY", "TYPE_LIST_EXPLORER state: "+ state);

					// Storage shared with a host over USB cannot be listed, so the job aborts with
					// its own message.
					if(Environment.MEDIA_SHARED.equals(state)){
						String exceptionMsg = EXCEPTION_MSG_MEDIA_SHARED;
						throw new Exception(exceptionMsg);
					}

					List<FileItem> fileList = null;
					Log.e("KHY", "TYPE_LIST_EXPLORER isExpand: "+ isExpand);

					if(isExpand){

						// For "/storage/emulated/0" this lists the contents of /storage,
						// /storage/emulated and /storage/emulated/0 in that order and joins them
						// into one list.
						List<String> dirPath = getExpandPath(rootPath, "/");
						fileList = new ArrayList<>();


						for (int i = 0; i < dirPath.size(); i++) {
							fileList.addAll(Common.getInstance().functionSearchFileItemList(dirPath.get(i).toString(), FileFilterUtil.getInstance().getBaseFileFilter()));
						}

					}else{

						fileList = Common.getInstance().functionSearchFileItemList(rootPath, FileFilterUtil.getInstance().getBaseFileFilter());
					}

					// Only the non-expanded search can yield null here, because the expanded
					// branch always builds a list; the peer gets the 101 byte, then the finish
					// byte once the exception is caught.
					if(fileList == null){
						Log.e("KHY", "!!!!!!!!!!!!!!!!!!!!!!!! TYPE_LIST_EXPLORER list == null !!!!!!!!!!!!!!!!!!!!!!!!");
						//파일 전송하지 않음을 전달
						sendNotExistPath();

						String exceptionMsg = EXCEPTION_MSG_NOT_EXIST_PATH;
						throw new Exception(exceptionMsg);
					}

					for(int i=0; i<fileList.size(); i++){
						FileItem item = fileList.get(i);
						addDataFormat(stringBuffer, item);

						nFileCnt++;
						if (nFileCnt % FILELIST_MAXIMUM_ITEM_COUNT == 0) {

							// Explorer chunks carry rootPath as a third header field, so the peer
							// can tell which directory the entries belong to.
							String str_ListData11 = (nFileListCountStart + "|" + nFileCnt + "|" + rootPath + "\n" + stringBuffer.toString());
							Log.d("KHY", "TYPE_LIST_EXPLORER str_ListData11: "+ str_ListData11);

							sendData(str_ListData11);
							stringBuffer.setLength(0);
							nFileListCountStart = nFileCnt;
						}
					}
					break;

				case 60:
					LogOuter.getInstance().outputFileList("FilelistLog", "최근파일");

					// Same flow as the document case, with a recent-file filter in place of the
					// document filter.
					DialogUtil.getInstance().setFileListReceiveJobCallback(new FileListReceiveJobCallback() {
						@Override
						public void cancelFileListRecv() {
							Log.e("KHY", "TYPE_LIST_RECENT " + "cancelFileList()");
							isStopList = true;
						}
					});

					List<FileItem> recentList = Common.getInstance().functionSearchAllFileItemList(service, Environment.getExternalStorageDirectory().getAbsolutePath(), FileFilterUtil.getInstance().getFolderOrRecentFileFilter(7), new Common.DocumentSearchListener() {
						@Override
						public boolean onSearchDocument(List<FileItem> items) {
							if(items.size() == FILELIST_MAXIMUM_ITEM_COUNT) {

								for (int i = 0; i < items.size(); i++) {
									FileItem item = items.get(i);
									addDataFormat(stringBuffer, item);
									nFileCnt++;
								}

								String listInfo = nFileListCountStart + "|" + nFileCnt + "\n" + stringBuffer.toString();

								try {
									sendData(listInfo);
								} catch (Exception e) {
									LogOuter.getInstance().outputFileList("FilelistLog", "Exception(2) msg : " + e.getLocalizedMessage());
									return false;
								}

								stringBuffer.setLength(0);
								nFileListCountStart = nFileCnt;
								items.clear();
							}

							return true;
						}

						@Override
						public boolean onAbleListSend() {
							if(param.isServerRelay() != UDP.M_SERVER_STUN){
								return Common.getInstance().isSocketClosed(socket) ? false : true;
							}
							else {
								if(isStopList) {
									isStopList = false;
									return false;
								} else {
									return true;
								}
							}

						}
					});
					if(recentList != null) {

						for (int i = 0; i < recentList.size(); i++) {
							FileItem item = recentList.get(i);
							addDataFormat(stringBuffer, item);
							nFileCnt++;

							if (nFileCnt % FILELIST_MAXIMUM_ITEM_COUNT == 0) {
								sendData(nFileListCountStart + "|" + nFileCnt + "\n" + stringBuffer.toString());							;
								stringBuffer.setLength(0);
								nFileListCountStart = nFileCnt;
							}
						}
					}

					break;
					
				// An unknown type lists nothing, so nFileCnt stays 0 and only the empty closing
				// frame is sent.
				default:
					LogOuter.getInstance().outputFileList("FilelistLog", "정의되지 않은 타입");
					break;
			}
			
			// Closing frame: with no entries it is the header alone, with no "||||" terminator.
			if(nFileCnt == 0){
				Log.e("KHY", "nFileCnt == 0");
				
				LogOuter.getInstance().outputFileList("FilelistLog", "보낸 파일리스트가 0개임");
				
				String str_ListData = null;
				if(listType == 70){
					str_ListData = (nFileListCountStart + "|" + nFileCnt + "|" + rootPath + "\n");
				} else {
					str_ListData = (nFileListCountStart + "|" + nFileCnt + "\n");
				}
				
				sendData(str_ListData);
				stringBuffer.setLength(0);
				nFileListCountStart = nFileCnt;
			} 
			else if(stringBuffer.length() > 0){
				String str_ListData = null;
				if(listType == 70){
					str_ListData = (nFileListCountStart + "|" + nFileCnt + "|" + rootPath + "\n" + stringBuffer.toString() + "||||");
				} else {
					str_ListData = (nFileListCountStart + "|" + nFileCnt + "\n" + stringBuffer.toString() + "||||");
				}
				
				sendData(str_ListData);
				stringBuffer.setLength(0);
				nFileListCountStart = nFileCnt;
			} 
			else if (stringBuffer.length() == 0) {
				String str_ListData = null;
				if(listType == 70){
					str_ListData = (nFileListCountStart + "|" + nFileCnt + "|" + rootPath + "\n" + stringBuffer.toString() + "||||");	
				} else {
					str_ListData = (nFileListCountStart + "|" + nFileCnt + "\n" + stringBuffer.toString() + "||||");	
				}

				sendData(str_ListData);
				stringBuffer.setLength(0);
				nFileListCountStart = nFileCnt;
			}
		} catch (Exception e) {
			LogOuter.getInstance().outputFileList("FilelistLog", "Exception msg : " + e.getLocalizedMessage());
			e.printStackTrace();
		}

		// Runs after both success and failure, because the catch above does not rethrow.
		WakeLockUtil.getInstance().changeToNonWakeMode(service);
		Log.d("KHY","[FileListJobRenew]루프를 종료함");

		// Send FINISH to client
		try{
			// The finish byte is attempted even after a failure; if it fails, that is only logged.
			sendFinish();
		}catch(Exception e){
			LogOuter.getInstance().outputFileList("FilelistLog", "Exception msg : " + e.getLocalizedMessage());
		}

		// Only the TCP socket registered under mSessionName is closed here; the RUDP socket is
		// left to the service.
		if(param.isServerRelay() != UDP.M_SERVER_STUN) service.closeTCPSocket(mSessionName); 
		
		if(witPCFragmentListener != null){
			witPCFragmentListener.onFinishFilelistSend();
		}
		
    	LogOuter.getInstance().outputFileList("FilelistLog", "FileListJobRenew 쓰레드 종료");
	}

	/**
	 * Returns every ancestor path of path, including path itself, from the shortest to the
	 * longest. Empty segments from leading, trailing or doubled slashes are skipped, and a
	 * trailing slash is removed. For example, "/a//b/" gives "/a" and "/a/b", and "/" gives an
	 * empty list. The split always uses "/"; delimiter is only compared with the assembled string.
	 */
	private List<String> getExpandPath(String path, String delimiter) {

		List<String> result = new ArrayList<>();
		String[] pathArray = path.split("/");
		for (int i = 0; i < pathArray.length; i++) {
			if (pathArray[i] == null || pathArray[i].length() == 0) {
				continue;
			}
			StringBuffer sb = new StringBuffer();
			sb.append("/");
			for (int j = 0; j <= i; j++) {
				if (pathArray[j] == null || pathArray[j].length() == 0) {
					continue;
				}
				sb.append(pathArray[j]);
				sb.append("/");
			}
			String rootPath = "";
			if (!sb.toString().equals(delimiter)) {
				rootPath = sb.toString();
				if(rootPath.endsWith("/")) { 
					rootPath = rootPath.substring(0, rootPath.length()-1); 
				}
				result.add(rootPath);
			}
		}

		return result;
	}
	
	/**
	 * Appends one entry line. A directory line reads "path|0|type|yyyy-MM-dd HH:mm", with "|1"
	 * added when it has children; a file line reads "path|size|type|date". Directories whose
	 * parent is a root directory are left out when they are unreadable, cannot be listed or are
	 * empty; nothing is appended for them, not even the newline.
	 */
	private void addDataFormat(StringBuilder stringBuffer, File file) {
		//폴더 파일정보 형식 (경로|0|타입|최종수정날짜[|1: 하위 항목 있음])
		if (stringBuffer != null && file.isDirectory()) {
			FlyingFileApplication application = (FlyingFileApplication) service.getApplicationContext();
			File pathByFile = file;
			String path = pathByFile.getParent();

			if (pathByFile.isDirectory() && application.isRootDirectory(path)) {
				int fileCount;
				try {
					// From Android M on, /storage/emulated usually cannot be listed, so a null
					// listing there counts as one child and the directory is kept.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && pathByFile.getAbsolutePath().equals("/storage/emulated")) {
						// 목록을 읽을 수 없어도 비어있지 않은 것으로 간주
						File[] fileArray = pathByFile.listFiles();
						fileCount = fileArray == null ? 1 : fileArray.length;
					} else {
						if (!pathByFile.canRead()) {
							return;
						}
						File[] fileArray = pathByFile.listFiles();
						if (fileArray == null) {
							return;
						}
						fileCount = fileArray.length;
					}
				} catch (Exception e) {
					return;
				}

				if (fileCount == 0) {
					return;
				}
			}
			
			stringBuffer.append(file.getAbsolutePath());
			stringBuffer.append("|");
			stringBuffer.append(0);
			stringBuffer.append("|");
			stringBuffer.append(fileTypeUtil.getStrFileType(file));
			stringBuffer.append("|");
			stringBuffer.append(dateFormat.format(file.lastModified()));

			// The "|1" marker is added only when the child search returns a non-empty list.
			List<FileItem> childList = Common.getInstance().functionSearchFileItemList(file);
			if(childList != null && childList.size() > 0) {
				stringBuffer.append("|");
				stringBuffer.append("1");
			}
				
		} 
		//일반 파일 파일정보 형식 (경로|파일사이즈|타입|최종수정날짜)
		else {
			stringBuffer.append(file.getAbsolutePath());
			stringBuffer.append("|");
			stringBuffer.append(file.length());
			stringBuffer.append("|");
			stringBuffer.append(fileTypeUtil.getStrFileType(file));
			stringBuffer.append("|");
			stringBuffer.append(dateFormat.format(file.lastModified()));
		}
		stringBuffer.append("\n");
	}
	
	/**
	 * Writes one data frame: flag byte 100, the list type and the payload length as converted by
	 * UnitTransfer, then the UTF-8 text. A 20 ms pause precedes each frame. A 60-second timer
	 * closes bos if the writes and flush have not finished, so a stalled write fails and the
	 * exception reaches the caller.
	 */
	private void sendData(String data) throws Exception{
		Thread.sleep(20);
		
		Timer timer = new Timer();
		
		// The length field counts UTF-8 bytes, not characters, so a name with Korean characters
		// adds three bytes per character.
		byte[] str_GetBytes = data.getBytes("utf-8");
		int listLength = str_GetBytes.length;
		
		byte[] bl_Length = UnitTransfer.getInstance().intToByteArray(listLength);
		byte[] flag = new byte[1];
		// UDPTCP Response type 100
		flag[0] = FILELIST_TYPE_LIST_DATA;
		// ListType 넣어서 보내기
		byte[] listType = UnitTransfer.getInstance().intToByteArray(this.listType);

		FileListJobRenew.FileListTimeoutTask tt = new FileListJobRenew.FileListTimeoutTask(service.getDatagramSocket());
		timer.schedule(tt, 1000 * 60);

		bos.write(flag, 0, flag.length);
		bos.write(listType, 0, listType.length);
		bos.write(bl_Length, 0, bl_Length.length);
		bos.write(str_GetBytes, 0, str_GetBytes.length);
		bos.flush();
		timer.cancel();

		int sendSize = flag.length + listType.length + bl_Length.length + str_GetBytes.length;
		LogOuter.getInstance().outputFileList("FilelistLog", "보낸 데이터 " + sendSize + " bytes");
	}
	
	/**
	 * Sends the finish marker as a single byte with no type or length; the peer reads it as the
	 * end of the list.
	 */
	private void sendFinish() throws Exception{
		Timer timer = new Timer();
		
		byte[] flag = new byte[1];
		flag[0] = FILELIST_TYPE_LIST_FINISH;
		
		FileListJobRenew.FileListTimeoutTask tt = new FileListJobRenew.FileListTimeoutTask(service.getDatagramSocket());
		timer.schedule(tt, 1000 * 60);
		
		bos.write(flag, 0, flag.length);
		bos.flush(); 
		timer.cancel();
		
		LogOuter.getInstance().outputFileList("FilelistLog", "보낸 데이터 " + flag.length + " bytes");
	}

	/**
	 * Sends byte 101 alone to tell the peer that the requested path could not be listed; case 70
	 * follows it with an exception, so finish comes after.
	 */
	private void sendNotExistPath() throws Exception{
		Timer timer = new Timer();

		byte[] flag = new byte[1];
		flag[0] = FILELIST_TYPE_PATH_NOT_EXIST;

		FileListJobRenew.FileListTimeoutTask tt = new FileListJobRenew.FileListTimeoutTask(service.getDatagramSocket());
		timer.schedule(tt, 1000 * 60);

		bos.write(flag, 0, flag.length);
		bos.flush();
		timer.cancel();

		LogOuter.getInstance().outputFileList("FilelistLog", "보낸 데이터 " + flag.length + " bytes");
	}


	/**
	 * Watchdog for a single write: as an inner class it can reach the job's bos, and closing it
	 * makes a blocked write throw. It is cancelled once the flush returns.
	 */
	class FileListTimeoutTask extends TimerTask {
		private DatagramSocket datagramSocket = null;
		
		public FileListTimeoutTask(DatagramSocket datagramSocket) {
			this.datagramSocket = datagramSocket;
		}
		
		@Override
		public void run() {
			// 타임아웃이 발생할 경우 소켓 정리
			if(bos != null) {
				try {
					bos.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
}
