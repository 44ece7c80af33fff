/*
 * Fetches a remote PC's file list over a relay-server TCP connection, the service's existing RUDP
 * socket, or a direct TCP connection, then reads typed frames from that stream until an end marker
 * arrives. Each type-153 frame carries a length-prefixed UTF-8 block whose first line is a header
 * and whose other lines describe entries. Folders and non-empty files build up in two lists, and
 * each frame publishes how many entries it added. A type-154 frame assembles the final list,
 * publishes it, and ends the loop. Each return from doInBackground comes after processExitTask, so
 * listeners always get a finish event before onPostExecute reports success or timeout.
 */
package kr.co.zenrarex.flyingfile.task;

import android.annotation.SuppressLint;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import kr.co.zenrarex.flyingfile.callback.WithAgentPCTabFragmentCallback;
import kr.co.zenrarex.flyingfile.component.service.BackgroundService;
import kr.co.zenrarex.flyingfile.component.service.backgroundservice.LogWrapper;
import kr.co.zenrarex.flyingfile.domain.FileInfoItem_PC;
import kr.co.zenrarex.flyingfile.udp.UDP;
import kr.co.zenrarex.flyingfile.util.Common;
import kr.co.zenrarex.flyingfile.util.Log;
import kr.co.zenrarex.flyingfile.util.TcpConnectUtil;
import kr.co.zenrarex.util.TcpUtil;
import kr.co.zenrarex.util.UnitTransfer;

@SuppressLint("NewApi")
public class FileListGetAsyncTask extends AsyncTask<FileListGetAsyncTaskParams, FileListGetAsyncTaskProgress, Boolean>{

	/**
	 * The arrays are filled only at the end frame, for a non-root path, so the lists can be sorted
	 * in place; the lists collect entries across all data frames.
	 */
	private FileInfoItem_PC[] arr_Folder = null;
	private FileInfoItem_PC[] arr_File = null;
	/**
	 * onPreExecute creates these lists, so it must run before doInBackground adds to them.
	 */
	private List<FileInfoItem_PC> list_Folder = null;
	private List<FileInfoItem_PC> list_File = null;
	private boolean isAddDot = false;
	
	private boolean bTcpRes = false;
	
	private char sequence = 0;

	private WithAgentPCTabFragmentCallback newListner = null;

	/**
	 * onProgressUpdate switches on the literal values 3, 4 and 5, so changing a constant's value
	 * also needs that switch changed.
	 */
	private static final int EVENT_ERROR = 0;
	private static final int EVENT_INIT = 1;
	private static final int EVENT_FILECOUNT = 3;
	private static final int EVENT_SETADAPTER = 4;
	private static final int EVENT_FINISH  = 5;
	
	/**
	 * Key under which the TCP socket is registered in the service, and which closeTCPSocket uses
	 * to close it.
	 */
	private String sessionName = null;
	private Socket tcpSocket = null;
	
	public FileListGetAsyncTask(char sequence, WithAgentPCTabFragmentCallback _newListner) {
		this.sequence = sequence;
		this.isAddDot = false;
		this.newListner = _newListner;
	}
	
	public void setFileFragmentListener(WithAgentPCTabFragmentCallback _newListner) {
		this.newListner = _newListner;
	}
	
	/**
	 * Publishes EVENT_FINISH so the listener's onFileRequestFinish runs on the UI thread;
	 * doInBackground calls it on both the failure and success paths.
	 */
	public void processExitTask() {
		Log.e("KHY", "[FileListGetTask]processExitTask()");
		
		FileListGetAsyncTaskProgress progress = new FileListGetAsyncTaskProgress();
		progress.setEvent(EVENT_FINISH);
		publishProgress(progress);
	}
	
	@Override
	protected void onPreExecute() { // 파일목록을 요청하는 중에 호출 됨
		this.list_Folder = new ArrayList<>();
		this.list_File = new ArrayList<>();
		
		this.isAddDot = false;
		
		super.onPreExecute();
	}
	
	@Override
	protected void onPostExecute(Boolean result) { // 파일목록을 모두 가져온 완료 됨
		// True means the end frame or an unknown type ended the loop normally; false means a
		// connect, session, timeout or read failure.
		if (result) {
			if (this.newListner != null) {
				this.newListner.onChangedFileListTotalState();
			}
		} else if (!result) {
			if (this.newListner != null) {
				this.newListner.onFileRequestTimeout();
			}
		}

		super.onPostExecute(result);
	}

	@Override
	protected void onProgressUpdate(FileListGetAsyncTaskProgress... values) { // 파일목록 요청 중에 변화 상황을 콜백함
		if(this.newListner != null) {
			// Only the first progress object is read, since each publishProgress call here passes
			// exactly one.
			switch (values[0].getEvent()) {
			case 3:
				this.newListner.onFileRequestProgress(values[0].getnAddCnt());
				break;
			case 4:
				this.newListner.onFileRequestChunk(values[0].getList());
				break;
			case 5:
				this.newListner.onFileRequestFinish();
				break;
			default:
				break;
			}
		}

		super.onProgressUpdate(values);
	}

	@Override
	protected Boolean doInBackground(FileListGetAsyncTaskParams... params) {
		// The local session key comes from the connection params; a missing one becomes a random
		// UUID with its hyphens removed, 32 hex characters.
		sessionName = params[0].getParam().getStrSessionName();
		BackgroundService service = params[0].getService();

		if (sessionName == null) {
			sessionName = UUID.randomUUID().toString();
			sessionName = sessionName.replace("-", "");
		}

		Log.i("FileListGet", sessionName + " port : " + params[0].getParam().getPort());
		BufferedInputStream in = null;
		BufferedOutputStream out = null;

		// Every non-RUDP route gets a fresh socket that is registered before connecting, so
		// closeTCPSocket(sessionName) can clean it up even when connect fails.
		if(params[0].getParam().isServerRelay() != UDP.M_SERVER_STUN){
			tcpSocket = new Socket();
			service.putSocketMap(sessionName, tcpSocket);
		}

		// 파일목록 가져오기 스트림 생성
		if (params[0].getParam().isServerRelay() == UDP.M_SERVER_RELAY) {		// 서버경유일 때
			LogWrapper.getInstance().print("서버경유로 연결");
			try {
				// The relay connect passes no timeout, unlike the direct route's 120000 ms.
				InetSocketAddress socketAddress = new InetSocketAddress(UDP.VALUE_OF_RELAYSERVER_HOST, 8080);
				tcpSocket.connect(socketAddress);
				in = new BufferedInputStream(tcpSocket.getInputStream(), 256 * 1024);
				out = new BufferedOutputStream(tcpSocket.getOutputStream(), 256 * 1024);
			} catch (Exception e) {
				// 소켓초기화 실패
				LogWrapper.getInstance().print("소켓 초기화 실패");
				service.closeTCPSocket(sessionName);
				this.processExitTask();
				return false;
			}

			// 세션 찾기
			if(!TcpConnectUtil.getInstance().findSession(in, out, params[0].getParam().getSessionName())){
				LogWrapper.getInstance().print("세션 찾기 실패");
				service.closeTCPSocket(sessionName);
				this.processExitTask();
				return false;
			}
		} else if (params[0].getParam().isServerRelay() == UDP.M_SERVER_STUN) {    // 홀펀칭일 때
			LogWrapper.getInstance().print("홀펀칭 연결");
			try {
				Log.e("KHY", "파일리스트 Stream 초기화");
				in = new BufferedInputStream(service.getRudpSocket().getInputStream(), 256 * 1024);
				out = new BufferedOutputStream(service.getRudpSocket().getOutputStream(), 256 * 1024);
			} catch (Exception e) {
				Log.d("KHY", "소켓 초기화 실패");
				e.printStackTrace();
				this.processExitTask();
				return false;
			}
		} else {		// 직접, 서버경유가 아닐때,
			LogWrapper.getInstance().print("직접연결");
			try {
				InetSocketAddress socketAddress = new InetSocketAddress(params[0].getParam().getHost(), params[0].getParam().getPort());
				// 2 * 60 * 1000 = 120000 ms connect timeout for the direct host and port.
				tcpSocket.connect(socketAddress, 2 * 60 * 1000);

				in = new BufferedInputStream(tcpSocket.getInputStream(), 256 * 1024);
				out = new BufferedOutputStream(tcpSocket.getOutputStream(), 256 * 1024);
			} catch (Exception e) { // 소켓열기 실패 예외처리
				Log.e("소켓 열기 실패", e.toString());
				service.closeTCPSocket(sessionName);
				this.processExitTask();
				return false;
			}
		}

		// Checks that the socket the streams came from is still open before reading starts.
		if (params[0].getParam().isServerRelay() == UDP.M_SERVER_STUN) {
			if (service.getRudpSocket() == null || service.getRudpSocket().isClosed()) {
				Log.d("KHY", "Rudp 소켓 에러");
				this.processExitTask();
				return false;
			}
		} else {
			if (tcpSocket == null || tcpSocket.isClosed()) {
				Log.d("KHY", "tcp 소켓 에러");
				service.closeTCPSocket(sessionName);
				this.processExitTask();
				return false;
			}
		}

		String strFolder = null;

		try {
			// The 120000 ms read timeout applies only to TCP; on the RUDP route tcpSocket is null
			// and no timeout is set here.
			if (tcpSocket != null) tcpSocket.setSoTimeout(2 * 60 * 1000);
		} catch (SocketException e1) {
			Log.d("KHY", "예외(3) 타임아웃 설정 에러 : " + e1.toString());
			LogWrapper.getInstance().print("타임아웃 설정 에러");
			service.closeTCPSocket(sessionName);
			this.processExitTask();
			return false;
		}

		while (true) {
			// 00번째 read : Type(TCP Header)
			byte[] receiveData = new byte[1];
			try {
				bTcpRes = new TcpUtil().recv(receiveData.length, in, receiveData);
				if (!bTcpRes) {
					throw new IOException("nRecvCnt is zero");
				}
			} catch (IOException e1) {
				Log.d("FileListGetTask", "예외(4) : " + e1.toString());
				LogWrapper.getInstance().print("타입 리시브 에러");
				service.closeTCPSocket(sessionName);
				this.processExitTask();
				return false;
			}
			
			int nTempType = 0;
			
			// Java bytes are signed, so 256 is added to negatives to get 0–255; for example a byte
			// of -103 becomes 153.
			if (receiveData[0] < 0) {
				nTempType = (int) (receiveData[0] + 256);
			} else {
				nTempType = (int) receiveData[0];
			}
			Log.d("FileListGetTask", "[FileListGetTask]첫번째 read 성공 type = " + nTempType);
			LogWrapper.getInstance().print("타입 : " + nTempType);

			if(nTempType == 153){    // 첫번째 read type 153 목록 데이터
				// 두번째 read : FileListDataLen(TCP Header)
				receiveData = new byte[4];
				try {
					bTcpRes = new TcpUtil().recv(receiveData.length, in, receiveData);
					if (!bTcpRes) {
						throw new IOException("nRecvCnt is zero");
					}
				} catch (IOException e1) {
					Log.d("FileListGetTask", "예외(5) : " + e1.toString());
					service.closeTCPSocket(sessionName);
					this.processExitTask();
					return false;
				}
				
				// 파일리스트 길이 확인
				int nListDataLen = (int) UnitTransfer.getInstance().byteArrayToInt(receiveData);
				Log.d("FileListGetTask", "[FileListGetTask]받은 데이터 길이 nListDataLen : " + nListDataLen);
				LogWrapper.getInstance().print("리스트 길이 : " + nListDataLen);

				// A negative length would make the array allocation below throw, so it ends the
				// task as a failure instead.
				if (nListDataLen < 0) {
					Log.d("FileListGetTask", "[FileListGetTask]잘못된 데이터 길이 : " + nListDataLen);
					service.closeTCPSocket(sessionName);
					this.processExitTask();
					return false;
				}
				
				// 파일리스트 받기
				byte[] arrTemp = new byte[nListDataLen];

				try {
					bTcpRes = new TcpUtil().recv(arrTemp.length, in, arrTemp);
					if (!bTcpRes) {
						throw new Exception();
					}
				} catch (Exception e) {
					Log.d("FileListGetTask", "예외(6) nTempReadData is error : " + e.toString());
					service.closeTCPSocket(sessionName);
					this.processExitTask();
					return false;
				}

				LogWrapper.getInstance().print("----------------------------- 222");
				String strTemp = null;

				try {
					// Decodes the payload as UTF-8 and falls back to the platform default charset.
					strTemp = new String(arrTemp, "utf-8");
				} catch (UnsupportedEncodingException e) {
					strTemp = new String(arrTemp);
				}

				
				String[] arrTempSplit = strTemp.split("\n");

				if (arrTempSplit[0] == null) {
					break;
				}
				
				// 인덱스 포인터 추출
				String[] arrSplit = arrTempSplit[0].split("\\|");
				
				int nStartIndex = Integer.parseInt(arrSplit[0]);
				int nEndIndex = Integer.parseInt(arrSplit[1]);
				strFolder = arrSplit[2];

				if (!strFolder.equals("root")) {
					if(!isAddDot) {
						isAddDot = true;
					}
				}
				
				LogWrapper.getInstance().print("----------------------------- ");
				
				int nAddCnt = 0;

				// Reads end minus start entry lines after the header, so the header values must
				// match the number of lines sent.
				for (int i = 1; i <= (nEndIndex - nStartIndex); i++) {
					// 파일 정보 구조화 처리
					if (arrTempSplit[i].contains("msvcp60.dll")) {
						Log.d("aaa", arrTempSplit[i]);
					}
					// Each entry is "path|size|type|date". Missing fields keep the defaults "",
					// "0", "etc" and "", because an out-of-range index is caught and ignored.
					String[] arrTempSplitFile = arrTempSplit[i].split("\\|");
					Log.d("aaavvvvvvvvvvvvv", i + "@@@@@@@@@@@@@@@" + arrTempSplit[i]);
					String fileAbsolutePath = "";
					try {
						fileAbsolutePath = arrTempSplitFile[0];
					} catch (Exception e) {
					}
					String fileSize = "0";
					try {
						fileSize = arrTempSplitFile[1];
					} catch (Exception e) {
					}
					String fileType = "etc";
					try {
						fileType = arrTempSplitFile[2];
					} catch (Exception e) {
					}
					String fileDate = "";
					try {
						fileDate = arrTempSplitFile[3];
					} catch (Exception e) {
					}
					
					FileInfoItem_PC tempItem = new FileInfoItem_PC();

					// At root, the display name keeps the full text and the path is the text
					// between the first "(" and the first ")"; for example "Local Disk (C:)" gives
					// the path "C:".
					if (strFolder.equals("root")) {
						tempItem.setFileName(fileAbsolutePath);
						int nStart = fileAbsolutePath.indexOf("(");
						int nLast = fileAbsolutePath.indexOf(")");
						fileAbsolutePath = fileAbsolutePath.substring(nStart + 1, nLast);
						tempItem.setStr_FileAbsolutePath(fileAbsolutePath);
					} else {
						tempItem.setStr_FileAbsolutePath(fileAbsolutePath);
					}
					tempItem.setStr_FileSize(fileSize);
					tempItem.setStr_FileType(fileType);
					tempItem.setStr_FileDate(fileDate);
					
					// Folders are always kept; files whose integer size is 0 are dropped and not
					// counted.
					if (tempItem.getStr_FileType().equals("Folder")) { // 디렉터리 일 경우
						this.list_Folder.add(tempItem);
						nAddCnt++; // 증가 횟수 카운트
					} else { // 파일 일 경우

						if (tempItem.get_Integer_FileSize() != 0) {
							this.list_File.add(tempItem);
							nAddCnt++; // 증가 횟수 카운트 
						} 
					}
				}
				LogWrapper.getInstance().print("----------------------------- cccccccccc");
				// Reports this frame's added count; the listener gets per-frame counts, not a
				// running total.
				FileListGetAsyncTaskProgress progress = new FileListGetAsyncTaskProgress();
				progress.setEvent(EVENT_FILECOUNT);
				progress.setnAddCnt(nAddCnt);
				publishProgress(progress);
			} else if(nTempType == 154){	// 첫번째 read type 154 목록 끝
				Log.d("KHY", "리스트 데이터가 끝남");
				Log.d("FileListGetTask", "[FileListGetTask]파일리스트 데이터가 끝남");
				
				if ((strFolder == null || !strFolder.equals("root")) && !isAddDot) {
					isAddDot = true;
				}
				
				List<FileInfoItem_PC> tempList = new ArrayList<FileInfoItem_PC>();
				
				// The decision uses the requested path, not the header folder. Root keeps folders
				// then files in the order received, unsorted and with no ".." entry.
				if (params[0].getStrPath().equals("root")) {
					tempList.addAll(this.list_Folder);
					tempList.addAll(this.list_File);
				} else {				
					this.arr_Folder = this.list_Folder.toArray(new FileInfoItem_PC[this.list_Folder.size()]);
					this.arr_File = this.list_File.toArray(new FileInfoItem_PC[this.list_File.size()]);
					
					Common.getInstance().sortNameLikeWindows(this.arr_Folder, true);
					Common.getInstance().sortNameLikeWindows(this.arr_File, true);
					
					// 상위 폴더 이동 항목
					FileInfoItem_PC dotTemp = new FileInfoItem_PC();
					dotTemp.setDirectory(true);
					dotTemp.setDot(true);
					dotTemp.setStr_FileType("Folder");
					dotTemp.setFileName("..");
					tempList.add(dotTemp);

					tempList.addAll(Arrays.asList(this.arr_Folder));
					tempList.addAll(Arrays.asList(this.arr_File));
				}

				// EVENT_SETADAPTER hands the whole assembled list to onFileRequestChunk in one
				// piece.
				FileListGetAsyncTaskProgress progress = new FileListGetAsyncTaskProgress();
				progress.setEvent(EVENT_SETADAPTER);
				progress.setList(tempList);
				publishProgress(progress);
				
				Log.d("FileListGetTask", "[FileListGetTask]루프를 종료함");
				break;
			} else {	// 알 수 없는 타입이면 수신 종료
				// An unknown type ends reading, but the task still closes the socket and returns
				// true.
				break;
			}
		}
		
		// Closes the registered TCP socket by key; on the RUDP route nothing was registered under
		// this key.
		service.closeTCPSocket(sessionName);
		this.processExitTask();
		return true;
	}
}
