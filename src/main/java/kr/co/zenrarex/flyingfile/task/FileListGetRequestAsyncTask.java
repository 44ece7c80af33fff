/*
 * Sends a UDP request asking the remote PC for the file list of one path, after checking that the
 * session is connected and normalizing the path. Progress events carry an error or the normalized
 * path to the listener on the UI thread. The packet is built by UDPMessageRequestFactory and
 * handed to callSendJob with the caller's callback; this task reads no reply. doInBackground
 * returns null on every path, and onPostExecute only calls super.
 */
package kr.co.zenrarex.flyingfile.task;

import android.annotation.SuppressLint;
import android.os.AsyncTask;

import java.net.DatagramPacket;

import kr.co.zenrarex.flyingfile.callback.WithAgentPCTabFragmentCallback;
import kr.co.zenrarex.flyingfile.component.service.BackgroundService;
import kr.co.zenrarex.flyingfile.udp.UDPMessageRequestFactory;
import kr.co.zenrarex.flyingfile.util.Log;
import kr.co.zenrarex.flyingfile.udp.UDP;

public class FileListGetRequestAsyncTask extends AsyncTask<FileListGetRequestAsyncTaskParams, FileListGetRequestAsyncTaskProgress, FileListGetRequestAsyncTaskResult> {

	private static final int EVENT_ERROR = 0;
	private static final int EVENT_INIT = 1;
	private static final int EVENT_INFORMATION = 2;
	/**
	 * Static, so it is shared by all instances: the most recent normalized path requested, written
	 * from the background thread.
	 */
	public static String staticLastRequestPath;
	/**
	 * 뷰에 디스플레이할 변화 감지를 알려주는 객체
	 */
	private WithAgentPCTabFragmentCallback newListener = null;

	private UDPMessageRequestFactory.MessageSendJobCallback callback = null;
	
	public FileListGetRequestAsyncTask(BackgroundService backgroundService,
			WithAgentPCTabFragmentCallback newListener, UDPMessageRequestFactory.MessageSendJobCallback callback) {
		this.newListener = newListener;
		this.callback = callback;
	}

	@Override
	protected void onPreExecute() {
		if(this.newListener != null) {
			this.newListener.onFileRequestStart();
		}
		
		super.onPreExecute();
	}

	@Override
	protected void onProgressUpdate(FileListGetRequestAsyncTaskProgress... values) {
		if(this.newListener != null) {
			// The literal cases 0, 1 and 2 mirror EVENT_ERROR, EVENT_INIT and EVENT_INFORMATION.
			switch(values[0].getEvent()) {
			case 0:
				this.newListener.onFileRequestError();
				break;
			case 1:
				this.newListener.onFileRequestStart();
				break;
			case 2:
				this.newListener.onFileRequestInformation(values[0].getPath());
				break;
			default:
				break;
			}
		}
		super.onProgressUpdate(values);
	}
	
	@Override
	protected void onPostExecute(FileListGetRequestAsyncTaskResult result) {
		super.onPostExecute(result);
	}

	@SuppressLint("NewApi")
	@Override
	protected FileListGetRequestAsyncTaskResult doInBackground(FileListGetRequestAsyncTaskParams... params) {
		try {
			// Waits 500 ms before doing anything; an interruption is printed and the request
			// continues.
			Thread.sleep(500);	// 0.5초 대기
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}

		BackgroundService service = params[0].getService();
		try {
			

			// With no session, or a session that is not connected, an error event is published and
			// no packet is built.
			if (service.getSessionInformation() == null || !service.getSessionInformation().isConnect()) {
				FileListGetRequestAsyncTaskProgress progress = new FileListGetRequestAsyncTaskProgress();
				progress.setEvent(EVENT_ERROR);
				publishProgress(progress);
				return null;
			}
			
			// 인자로 받은 요청경로 처리
			if ( params[0].getStrPath() == null ) {
				params[0].setStrPath( service.getSessionInformation().getReceivedPath() );
			} else if ( params[0].getStrPath().equals("") ) {
				params[0].setStrPath( "root" );
			}
			FileListGetRequestAsyncTask.staticLastRequestPath = params[0].getStrPath();

			// 파일 리퀘스트 이벤트 처리
			FileListGetRequestAsyncTaskProgress progress = new FileListGetRequestAsyncTaskProgress();
			progress.setEvent(EVENT_INFORMATION);
			progress.setPath(params[0].getStrPath());
			publishProgress(progress);

			// 홀펀칭 소켓이 열려 있으면 소켓과 스트림을 초기화
			if(service.isServerRelay() == UDP.M_SERVER_STUN && service.getRudpSocket() != null){
				if(!service.getRudpSocket().isClosed()){
					service.getRudpSocket().init();
					service.getRudpSocket().initStream();
				}
			}
			
			// The same sequence value goes into the packet and into callSendJob.
			char sequence = service.getSequence();
			String email = service.getSessionInformation().getEmail();
			// 메시지팩토리를 이용하여 UDP송신요청 패킷을 구성 
			DatagramPacket sendSocketPacket = UDPMessageRequestFactory.getInstance().buildRequestPCFilelist(
					service.getSessionInformation().getMessageParam(), sequence, email, params[0].getStrPath(), service);

			// 구성해온 소켓객체를 UDP 소켓에 전달(셋팅) 
			UDPMessageRequestFactory.getInstance().callSendJob(service, sendSocketPacket, sequence, callback);

		} catch (Exception e) {
			Log.d("FileListGetTask", "예외 : " + e.toString());

			FileListGetRequestAsyncTaskProgress progress = new FileListGetRequestAsyncTaskProgress();
			progress.setEvent(EVENT_ERROR);
			publishProgress(progress);
		}
		return null;
	}
	
}
