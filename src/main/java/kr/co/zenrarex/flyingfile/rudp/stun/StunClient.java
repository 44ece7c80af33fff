package kr.co.zenrarex.flyingfile.rudp.stun;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.Timer;

import kr.co.zenrarex.flyingfile.rudp.RUDPSocket;
import kr.co.zenrarex.flyingfile.util.Log;

/**
 * Stun Client
 * public UDP 소켓으로 본 클라이언트 Key와 연결할 상대방 Key를 STUN 서버에 보내고,
 * Hole Punching 으로 연결된 퍼블릭 Socket을 반환한다
 *
 */

public class StunClient implements IStunClient,StunSocketListener {
	
	/** 연결 없음 **/
	public static final int MODE_UNCONNECTED = 0;
	
	/** Direct 연결 **/
	public static final int MODE_DIRECT = 1;
	
	/** Hole Punching 연결 **/
	public static final int MODE_HOLEPUNCHING = 2;
	
	/** 본 클라이언트 KEY **/
	private String key = null;
	
	/** 소켓 **/
	private StunSocket publicSocket = null;
	
	/**
	 * Set by onConn or onConnACK. A non-null value after the wait means hole punching succeeded.
	 */
	private StunSocket resultSocket = null;
	/** 더미패킷과 연결 요청 패킷을 주기적으로 보내는 타이머 객체 **/
	private Timer timer = null;
	
	/**
	 * A separate Timer is needed because onConn cancels timer and schedules the repeated CONN
	 * here. A cancelled Timer rejects new tasks.
	 */
	private Timer pollingTime = null;
	
	private ConnSendTask connPubTask = null;
	
	/**
	 * 연결 요청후 Hole Puching 한 Public UDP소켓 연결의 Blocking 을 풀기위한 Timeout 값
	 **/
	private int timeout = 0;
	
	private PublicEndPoint endPoint = null;
	
	private int connectMode = MODE_UNCONNECTED;
	private String TAG = "";
	public PublicEndPoint getEndPoint() {
		return endPoint;
	}
	public int getConnectMode() {
		return connectMode;
	}
	/** 현재 클라이언트가 접속 상태임을 확인하기 위해 주기적으로 STUN서버에 더미패킷을 보낸다 **/
	public void sendPolling(){
		DummySendTask task = new DummySendTask(this);
		// Starts at once and repeats every 3 s on the shared timer, so cancelTimer stops it too.
		timer.schedule(task, 0, 3 * 1000);
	}
	
	//상대방과 연결을 위해 STUN 서버에 연결 요청 패킷을 주기적으로 보낸다
	private void connect(String targetKey){ 
		ConnectStunSendTask task = new ConnectStunSendTask(this,targetKey);
		// Repeats every 2 s until cancelTimer runs.
		timer.schedule(task, 0, 2 * 1000);
	}


	/**
	 * Both timers live for the whole instance. Once a connect fails and cancels them, a later
	 * connect on the same instance throws when scheduling.
	 */
	public StunClient(String key) throws SocketException{
		timer = new Timer();
		pollingTime = new Timer();
		this.key = key;
	}

	public StunClient(String key, int timeout) throws SocketException{
		timer = new Timer();
		pollingTime = new Timer();
		this.key = key;
		this.timeout = timeout;
	}

	private void initSocket() throws SocketException{
		publicSocket = new StunSocket(this,this.TAG);
		new Thread(publicSocket).start();
	}

	public RUDPSocket connectRUDP() throws IOException{
		return connectRUDP(null);
	}

	public DatagramSocket connectUDP() throws IOException{
	    return connectUDP(null);
	}

	@Override
	public synchronized RUDPSocket connectRUDP(String targetKey) throws IOException {
		TAG = "RUDPSocket";
	    initSocket();

	    //STUN 서버에 나의 정보를 주기적으로 보낸다
	    sendPolling();

	    if(targetKey != null) {
	    	//상대방과 통신을 위해 포트매핑을 유발한다
	    	connect(targetKey);
	    }

	    //hole punching 대기
	    try {
	    	// wait can return on notifyAll, on timeout or spuriously, so only resultSocket decides
	    	// success.
	    	if(timeout > 0){ //타임아웃 설정
	    		wait(timeout);
	    	}else{
	    		// With timeout 0 this blocks until onConn, onConnACK or close calls notifyAll.
	    		wait(); //타임아웃 미설정
	    	}
	    } catch (InterruptedException e) {
	    	e.printStackTrace();
	    }

	    //holepunching 성공
	    if(resultSocket != null){
	        InetAddress address = resultSocket.getTargetAddr();
	        int port = resultSocket.getTargetPort();
	        RUDPSocket rs = new RUDPSocket(address.getHostAddress(), port,resultSocket, true);

	        connectMode = MODE_HOLEPUNCHING;

	        return rs;
	    }

	    // On failure both timers stop and the socket is closed, so this instance cannot be reused.
	    cancelTimer();
	    cancelPollingTimer();
	    
	    try {
	    	Log.d("StunClient","publicSocket.close(): ");
	    	publicSocket.close();
	    }catch(Exception e){
	      e.printStackTrace();
	    }
	    //holepunching 실패... 타임아웃 발생 => null 반환
	    return null;
	}


	@Override
	public synchronized DatagramSocket connectUDP(String targetKey) throws SocketException{

	  Log.d("StunClient","connectUDP()");
	  initSocket();
	  
	  //STUN 서버에 나의 정보를 주기적으로 보낸다
	  sendPolling();

	  if(targetKey != null){
	    //상대방과 통신을 위해 포트매핑을 유발한다
	    connect(targetKey);
	  }

	  //hole punching 대기
	  try {
	    if(timeout > 0){ //타임아웃 설정
	      wait(timeout);
	    }else{
	      wait(); //타임아웃 미설정
	    }
	  } catch (InterruptedException e) {
	    e.printStackTrace();
	  }

	  //holepunching 성공
	  if(resultSocket != null){
	    connectMode = MODE_HOLEPUNCHING;
	    publicSocket.setIsReceived(false);
		return resultSocket;
		
	  }
	  
	  cancelTimer();
	  cancelPollingTimer();
	  try {
	  	Log.d("StunClient","publicSocket.close(2): ");
	  	publicSocket.close();
	  }catch(Exception e){
	  	e.printStackTrace();
	  }
		publicSocket.setIsReceived(false);
	  //holepunching 실패... 타임아웃 발생 => null 반환
	  return null;

	}

	@Override
	public String getKey() {
		return key;
	}

	@Override
	public DatagramSocket getPublicSocket() {
		return publicSocket;
	}

	@Override
	public int getTimeout() {
		return timeout;
	}

	private void cancelTimer(){
		try {
			timer.cancel();
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	private void cancelPollingTimer(){
		try {
			pollingTime.cancel();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Stops both the STUN and CONN timers. Neither can be scheduled again afterwards.
	 */
	public void cancelStunPoiiing(){
		cancelPollingTimer();
		cancelTimer();
	}
	
	@Override
	public void onStunResponse(PublicEndPoint point) {
		endPoint = point;
		
		Log.d("StunClient",TAG+"onStunResponse endPoint getPubAddr: " + point.getPubAddr().toString() + " endPoint getPubPort" + endPoint.getPubPort());
		// Points the socket at the peer's public endpoint before polling starts.
		publicSocket.setTarget(point.getPubAddr(), point.getPubPort());
		connStunPolling polling = new connStunPolling(publicSocket);
		new Thread(polling).start();
	}

	@Override
	public void onConn(PublicEndPoint point) {
		//connect back 성공
		cancelTimer();
		ConnAckSendJob job = new ConnAckSendJob(publicSocket);
		new Thread(job).start();
		// Must be set before notifyAll so the woken connect call sees success.
		resultSocket = publicSocket;
		connPubTask = new ConnSendTask(resultSocket);
		pollingTime.schedule(connPubTask, 0, 3 * 1000);
		notifyAll();
	}

	@Override
	public void onConnACK(PublicEndPoint point) {
		cancelTimer();
		//ACK 성공
		resultSocket = publicSocket;
		notifyAll();

	}
	@Override
	public synchronized void close(){
		Log.d("StunClient","publicSocket.close(): ");
		cancelPollingTimer();
		publicSocket.close();
		// Wakes a blocked connect call, which returns null unless a result was already set.
		notifyAll();
	}
}
