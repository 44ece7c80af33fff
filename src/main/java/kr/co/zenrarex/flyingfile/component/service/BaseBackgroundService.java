/*
 * Runs as an IntentService that keeps finding a PC agent registered for the user's email, connects
 * to it over UDP either directly or through a relay host, and then hands the socket to a subclass
 * that receives messages until the session ends. onHandleIntent drives a loop.
 * requestAgentNetworkInformation fills the agent list, on a worker thread when no list is given.
 * decisionAgentInfo and connectAgent then choose the selected agent, and connect tries
 * connectDirect before connectRelay, returning one of the CONNECT_* codes. The selected agent,
 * socket, packet, session info and sequence counter are fields shared by the service thread and
 * the helper threads. Subclasses implement the abstract callbacks, which this class calls at fixed
 * points of each cycle, and isRunningServiceCallback decides when the loop stops.
 */
package kr.co.zenrarex.flyingfile.component.service;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Intent;
import android.os.Build;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.List;

import kr.co.zenrarex.flyingfile.callback.StunMessageRequestCallback;
import kr.co.zenrarex.flyingfile.callback.UDPMessageRequestFactoryCallback;
import kr.co.zenrarex.flyingfile.common.util.NetworkUtil;
import kr.co.zenrarex.flyingfile.component.service.backgroundservice.LogWrapper;
import kr.co.zenrarex.flyingfile.domain.BackgroundServiceSessionInfoDomain;
import kr.co.zenrarex.flyingfile.domain.PCAgentNetworkInfoDomain;
import kr.co.zenrarex.flyingfile.job.ConnectRequestJob;
import kr.co.zenrarex.flyingfile.rudp.RUDPSocket;
import kr.co.zenrarex.flyingfile.rudp.packet.RUDPPacket;
import kr.co.zenrarex.flyingfile.rudp.stun.PublicEndPoint;
import kr.co.zenrarex.flyingfile.rudp.stun.StunClient;
import kr.co.zenrarex.flyingfile.udp.UDP;
import kr.co.zenrarex.flyingfile.udp.UDPMessageDomain;
import kr.co.zenrarex.flyingfile.udp.UDPMessageHeaderParser;
import kr.co.zenrarex.flyingfile.udp.UDPMessageRequestFactory;
import kr.co.zenrarex.flyingfile.util.FileTransferUtil;
import kr.co.zenrarex.flyingfile.util.Installation;
import kr.co.zenrarex.flyingfile.util.Log;
import kr.co.zenrarex.flyingfile.util.NotificationUtil;
import kr.co.zenrarex.flyingfile.util.ServerConnectUtil;
import kr.co.zenrarex.util.AutoSendingUtil;
import kr.co.zenrarex.util.CheckNetwork;
import kr.co.zenrarex.util.HashUtil;

/**
 * Silences lint's default-locale warning, which the toLowerCase call on the email in
 * onHandleIntent would otherwise raise.
 */
@SuppressLint("DefaultLocale")
public abstract class BaseBackgroundService extends IntentService {

    public static boolean USE_TCP = false;
    /**
     * Sequence number placed in each connect request; buildConnect receives the current value, and
     * its onRequestPacketSend callback increments this field so the next request carries the next
     * number; as a char it wraps from 65535 back to 0.
     */
    private char tempSequence = 0;
    /**
     * Set true when connectDirect starts and set false again on each of its return paths.
     */
    private boolean isDirectConnecting = false;
    /**
     * Cleared by connectRelay on each of its exits.
     */
    private boolean isServerRelayConnecting = false;
    /**
     * Reset to false by initObj and by the loop's CONNECT_FAIL handling, together with
     * isStunFirstConnecting and isConnectedStun.
     */
    private boolean isStunConnecting = false;
    private boolean isStunFirstConnecting = false;
    /**
     * True from the start of onHandleIntent until the first connect attempt returns a result.
     */
    private boolean isInitializing = false;
    /**
     * Raised at the start of connect and lowered before most of its returns.
     */
    private boolean isConnecting = false;

    /**
     * Main UDP socket: connect requests are sent and answered on it, and after success it is
     * passed to onReceiveWait; initObj, reConnect and the loop replace it with a fresh socket.
     */
    private DatagramSocket mDatagramSocket = null;
    private DatagramSocket mDatagramStunSocket = null;
    /**
     * Holds the packet built by buildConnect; the connect methods also receive replies into it,
     * and the loop gives it a 60000-byte buffer before onReceiveWait.
     */
    private DatagramPacket mDatagramPacket = null;
    private DatagramPacket mStunDatagramPacket = null;
    private RUDPSocket mRudpSocket = null;
    private RUDPPacket mRudpPacket = null;

    /**
     * Agent the loop will connect to on its next pass; a null value makes the loop idle.
     */
    private PCAgentNetworkInfoDomain mSelectedAgentInfo = null;
    /**
     * Last agent the loop tried; decisionAgentInfo and connectAgent use its MAC to prefer the same
     * PC after a refresh.
     */
    private PCAgentNetworkInfoDomain mSelectedBeforeAgentInfo = null;
    private List<PCAgentNetworkInfoDomain> mAgentInfoList = null;

    /**
     * Created once by initObj and afterwards reset field by field instead of being replaced, so
     * the email stored by onHandleIntent survives each reset; onDestroy sets it to null.
     */
    private BackgroundServiceSessionInfoDomain mSessionInformation = null;

    /**
     * Read from the intent; the loop attempts a connection only while this is true.
     */
    private boolean isOperationWithPC = false;
    /**
     * Holds a UDP mode constant rather than a boolean. It is reset to direct at the top of each
     * loop pass, switched to relay by connectRelay, and overwritten after a successful connect.
     */
    private int isServerRelay = UDP.M_SERVER_DIRECT;
    /**
     * Set by reConnect(); when onReceiveWait returns with this true, the loop skips refetching the
     * agent list because the target was already chosen.
     */
    private boolean isReconnect = false;

    /**
     * Starts equal to CONNECT_STUN_READY (14); connect stores CONNECT_SUCCESS_DIRECT or
     * CONNECT_SUCCESS_SERVERRELAY here on its direct-path successes.
     */
    private int stunState = 14;
    /**
     * Starts equal to CONNECT_RUDP_ERROR (13).
     */
    private int rudpState = 13;

    /**
     * Each cleanup method cancels polling on both clients and then nulls them.
     */
    private StunClient holeClient;
    private StunClient rudpClient;

    private String mRudpTargetID = "";
    private String mStrKeyID = "";

    /**
     * Result codes from connect, connectDirect and connectRelay that the loop branches on;
     * connectAgent compares against the literal 2, which equals CONNECT_SUCCESS_SERVERRELAY.
     */
    protected static final int CONNECT_SUCCESS_DIRECT = 1;
    protected static final int CONNECT_SUCCESS_SERVERRELAY = 2;

    protected static final int CONNECT_FAIL = 3;
    protected static final int CONNECT_DENY = 4;
    protected static final int CONNECT_ERROR = 5;

    protected static final int CONNECT_SUCCESS_STUN = 6;
    protected static final int CONNECT_STUN_FAIL = 7;
    protected static final int CONNECT_STUN_DENY = 8;
    protected static final int CONNECT_STUN_ERROR = 9;

    protected static final int CONNECT_SUCCESS_RUDP = 10;
    protected static final int CONNECT_RUDP_FAIL = 11;
    protected static final int CONNECT_RUDP_DENY = 12;
    protected static final int CONNECT_RUDP_ERROR = 13;

    /**
     * Stun state that initObj and the loop's failure handling restore.
     */
    protected static final int CONNECT_STUN_READY = 14;
    protected static final int CONNECT_STUN_ING  = 15;
    protected static final int CONNECT_STUN_NOTWORK = 16;

    /**
     * After onHandleIntent this holds the lowercased email, because setEmail writes this same
     * field.
     */
    private String strEmail = null;
    /**
     * MAC of the agent being tried in the current pass. It is nulled at the end of each pass and
     * by each requestAgentNetworkInformation call, so the CONNECT_FAIL branch clears the selection
     * only when the tried agent is still the selected one.
     */
    private String strCurrentConnectingSerial = null;

    private PublicEndPoint sEndpoint = null;
    private StunMessageRequestCallback stunCallback = null;
    private boolean isConnectedStun = false;

    public boolean isDirectConnecting() {
        return isDirectConnecting;
    }

    public void setDirectConnecting(boolean isDirectConnecting) {
        this.isDirectConnecting = isDirectConnecting;
    }

    public boolean isServerRelayConnecting() {
        return isServerRelayConnecting;
    }

    public void setServerRelayConnecting(boolean isServerRelayConnecting) {
        this.isServerRelayConnecting = isServerRelayConnecting;
    }

    public boolean isStunConnecting() {
        return isStunConnecting;
    }

    public void setStunConnecting(boolean isStunConnecting) {
        this.isStunConnecting = isStunConnecting;
    }

    public boolean isStunFirstConnecting() {
        return isStunFirstConnecting;
    }

    public void setStunFirstConnecting(boolean isStunFirstConnecting) {
        this.isStunFirstConnecting = isStunFirstConnecting;
    }

    public boolean isInitializing() {
        return isInitializing;
    }

    public void setInitializing(boolean isInitializing) {
        this.isInitializing = isInitializing;
    }

    public boolean isConnecting() {
        return isConnecting;
    }

    public void setConnecting(boolean isConnecting) {
        this.isConnecting = isConnecting;
    }

    public DatagramSocket getDatagramSocket() {
        return mDatagramSocket;
    }

    private void setDatagramSocket(DatagramSocket mDatagramSocket) {
        this.mDatagramSocket = mDatagramSocket;
    }

    public DatagramSocket getDatagramStunSocket() {
        return mDatagramStunSocket;
    }

    private void setDatagramStunSocket(DatagramSocket mDatagramStunSocket) {
        // Cleanup paths pass null here on purpose, so this debug line is logged on each of those
        // calls.
        if (mDatagramStunSocket == null) Log.d("KHY", "Null이 들어온다");
        this.mDatagramStunSocket = mDatagramStunSocket;
    }

    public DatagramPacket getDatagramPacket() {
        return mDatagramPacket;
    }

    public void setDatagramPacket(DatagramPacket mDatagramPacket) {
        this.mDatagramPacket = mDatagramPacket;
    }

    public DatagramPacket getStunDatagramPacket() {
        return mStunDatagramPacket;
    }

    private void setStunDatagramPacket(DatagramPacket mStunDatagramPacket) {
        this.mStunDatagramPacket = mStunDatagramPacket;
    }

    public RUDPSocket getRudpSocket() {
        return mRudpSocket;
    }

    private void setRudpSocket(RUDPSocket mRudpSocket) {
        this.mRudpSocket = mRudpSocket;
    }

    public RUDPPacket getDatagramRudpPacket() {
        return mRudpPacket;
    }

    public PCAgentNetworkInfoDomain getSelectedAgentInfo() {
        return mSelectedAgentInfo;
    }

    public void setSelectedAgentInfo(PCAgentNetworkInfoDomain mSelectedAgentInfo) {
        this.mSelectedAgentInfo = mSelectedAgentInfo;
    }

    public void setSelectedBeforeAgentInfo(PCAgentNetworkInfoDomain mSelectedBeforeAgentInfo) {
        this.mSelectedBeforeAgentInfo = mSelectedBeforeAgentInfo;
    }

    public PCAgentNetworkInfoDomain getSelectedBeforeAgentInfo() {
        return mSelectedBeforeAgentInfo;
    }

    public void setAgentInfoList(List<PCAgentNetworkInfoDomain> mAgentInfoList) {
        this.mAgentInfoList = mAgentInfoList;
    }

    public List<PCAgentNetworkInfoDomain> getAgentInfoList() {
        return mAgentInfoList;
    }

    /**
     * Returns 0 for a null list instead of throwing.
     */
    public int getAgentInfoListCount() {
        return mAgentInfoList == null ? 0 : mAgentInfoList.size();
    }

    public void setSessionInformation(BackgroundServiceSessionInfoDomain mSessionInformation) {
        this.mSessionInformation = mSessionInformation;
    }

    public BackgroundServiceSessionInfoDomain getSessionInformation() {
        return mSessionInformation;
    }

    public boolean isOperationWithPC() {
        return isOperationWithPC;
    }

    public void setOperationWithPC(boolean isOperationWithPC) {
        this.isOperationWithPC = isOperationWithPC;
    }

    /**
     * Despite its name, this returns the int mode value (direct, relay or stun constant).
     */
    public int isServerRelay() {
        return isServerRelay;
    }

    public void setServerRelay(int isServerRelay) {
        this.isServerRelay = isServerRelay;
    }

    public boolean isReconnect() {
        return isReconnect;
    }

    private void setReconnect(boolean isReconnect) {
        this.isReconnect = isReconnect;
    }

    public int getStunState() {
        return stunState;
    }

    private void setStunState(int state) {
        this.stunState = state;
    }

    public int getrudpState() {
        return rudpState;
    }

    public String getRudpTarget() {
        return mRudpTargetID;
    }

    private void setRudpTarget(String mRudpTargetID) {
        this.mRudpTargetID = mRudpTargetID;
    }

    public String getStrKeyID() {
        return mStrKeyID;
    }

    private void setStrKeyID(String mStrKeyID) {
        this.mStrKeyID = mStrKeyID;
    }

    public StunClient getholeClient() {
        return holeClient;
    }

    private void setholeClient(StunClient holeClient) {
        this.holeClient = holeClient;
    }

    public StunClient getrudpClient() {
        return rudpClient;
    }

    private void setrudpClient(StunClient rudpClient) {
        this.rudpClient = rudpClient;
    }

    public String getEmail() {
        return strEmail;
    }

    public void setEmail(String email) {
        strEmail = email;
    }

    private String getCurrentConnectingSerial() {
        return strCurrentConnectingSerial;
    }

    public PublicEndPoint getsEndpoint() {
        return sEndpoint;
    }

    private void setsEndpoint(PublicEndPoint sEndpoint) {
        this.sEndpoint = sEndpoint;
    }

    /**
     * Calling initObj here creates the main socket and the session object before the first intent
     * arrives; the name is passed on to IntentService.
     */
    public BaseBackgroundService(String name) {
        super(name);

        initObj();
    }

    @Override
    @SuppressLint("NewApi")
    protected void onHandleIntent(Intent intent) {
        //init setting
        setInitializing(true);
        // The subclass start hook runs before the foreground notification, and the connection
        // callbacks are reset before any agent lookup begins.
        onStartService();
        // Promotes the service to the foreground with notification id 1.
        startForeground(1,new NotificationUtil(getApplicationContext()).initNotification(true));
        onInitConnectCallback();
        
        //첫실행 설정
        strEmail = intent.getStringExtra("email");
        // setEmail assigns the same strEmail field, so the session and the agent request below see
        // the lowercased address.
        setEmail(strEmail.toLowerCase()); //이메일은 소문자로 저장
        setOperationWithPC(intent.getBooleanExtra("isoperationwithpc",false));

        getSessionInformation().setEmail(strEmail);
        // The agent list is still null at this point, so the lookup runs on a new thread, and the
        // loop below may make several idle passes before an agent is selected.
        requestAgentNetworkInformation(strEmail, getAgentInfoList());

        // Each pass of this loop either attempts a connection or just sleeps for one second; the
        // loop ends once the subclass reports that the service should stop.
        while (isRunningServiceCallback()) {
            Log.d("KHY", "서비스 모니터링...");
            setServerRelay(UDP.M_SERVER_DIRECT);
            if (getSelectedAgentInfo()!=null && isOperationWithPC())  {
                // Remembers this agent so that a later list refresh prefers it again.
                setSelectedBeforeAgentInfo(getSelectedAgentInfo());
                try {
                    // Gives each attempt a fresh socket; the inner catch lets the new socket be
                    // created even if closing either old socket throws.
                    if (getDatagramSocket()!=null) {
                        try {
                            getDatagramSocket().close();
                            getDatagramStunSocket().close();
                        } catch (Exception ex) {

                        }
                        setDatagramSocket(new DatagramSocket());
                    }

                    // Marks the stun state as not working for the duration of the attempt; connect
                    // overwrites it on its direct-path successes.
                    setStunState(CONNECT_STUN_NOTWORK);
                    strCurrentConnectingSerial = getSelectedAgentInfo().getStrMac();

                    // Blocks until a result code arrives; each receive inside the connect methods
                    // times out after 5 seconds.
                    int nRes = connect(getSelectedAgentInfo());
                    Log.d("KHY", "nRes: " + nRes + strCurrentConnectingSerial);
                    setInitializing(false);
                    if (nRes == CONNECT_ERROR) LogWrapper.getInstance().print("커넥트 에러(5)");
                    // On error, the agent list is refetched and `continue` restarts the loop at
                    // once, skipping the serial reset and the one-second sleep.
                    if (nRes == CONNECT_ERROR) {
                        requestAgentNetworkInformation(getSessionInformation().getEmail(), null);
                        continue;
                    } else if (nRes == CONNECT_STUN_ING) {
                        LogWrapper.getInstance().print("커넥트 대기(6)");
                        continue;
                    } else if (nRes == CONNECT_SUCCESS_DIRECT) {
                        // A direct connection does not use hole punching, so the stun clients and
                        // stun socket are released.
                        initStun();
                        LogWrapper.getInstance().print("커넥트 성공(1)");
                        isServerRelay = UDP.M_SERVER_DIRECT;
                    } else if (nRes == CONNECT_SUCCESS_STUN) {
                        LogWrapper.getInstance().print("커넥트 성공(1)");
                        isServerRelay = UDP.M_SERVER_STUN;
                    } else if (nRes == CONNECT_SUCCESS_SERVERRELAY) {
                        LogWrapper.getInstance().print("커넥트 성공(2)");
                        isServerRelay = UDP.M_SERVER_RELAY;
                    } else if (nRes == CONNECT_DENY) {
                        LogWrapper.getInstance().print("커넥트 거부(4)");
                        onConnectDeny();
                        BackgroundService.stopService(getApplicationContext());
                    } else if (nRes == CONNECT_FAIL) {
                        LogWrapper.getInstance().print("커넥트 실패(3)");
                        // Clears the selection only when the failed serial still matches the
                        // selected agent; a different agent picked by another thread in the
                        // meantime is kept for the next pass.
                        if (getCurrentConnectingSerial()!=null && getSelectedAgentInfo()!=null) {
                            if (getCurrentConnectingSerial().equals(getSelectedAgentInfo().getStrMac())) {
                                onConnectFail(getSelectedAgentInfo());
                                setSelectedAgentInfo(null);
                                setStunConnecting(false);
                                setStunFirstConnecting(false);
                                isConnectedStun = false;
                                setStunState(CONNECT_STUN_READY);
                            }
                        }
                    }

                    // On any success, a timeout of 0 makes receives on the socket block without
                    // limit. onReceiveWait then holds the thread until the session ends, its mode
                    // argument taken from the message saved by the successful connect method.
                    if (nRes == CONNECT_SUCCESS_DIRECT || nRes == CONNECT_SUCCESS_SERVERRELAY || nRes == CONNECT_SUCCESS_STUN) {
                        getDatagramSocket().setSoTimeout(0);
                        onConnectSuccessDirectOrRelay();
                        getDatagramPacket().setData(new byte[60000]);
                        setReconnect(false);
                        onReceiveWait(getDatagramSocket(), getDatagramPacket(),getSessionInformation().getMessageParam().isServerrelay()); //블로킹
                        Log.d("KHY", "메세지 리시브 브레이크가 풀림");
                        // Closes and replaces the socket and resets session fields before the next
                        // pass.
                        initObj();
                        // A reConnect call has already chosen the target, so the list is refetched
                        // only for an ordinary session end.
                        if (!isReconnect()) {
                            requestAgentNetworkInformation(getSessionInformation().getEmail(), null);
                        }
                        onConnectClose();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Reached after every pass that does not `continue`, so a stale serial never carries
            // into the next attempt.
            strCurrentConnectingSerial = null;
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Runs once, after isRunningServiceCallback has returned false.
        onFinishService();
    }

    @Override
    public void onDestroy() {
        // Releases clients, sockets and lists in turn, then calls clearConnection; because session
        // info is nulled first, clearConnection does not start a new agent lookup.
        Log.d("KHY", "onDestroy()");
        if (getholeClient()!=null) {
            getholeClient().cancelStunPoiiing();
            setholeClient(null);
        }
        if (getrudpClient()!=null) {
            getrudpClient().cancelStunPoiiing();
            setrudpClient(null);
        }
        if (getDatagramSocket() != null) {
            getDatagramSocket().close();
            setDatagramSocket(null);
        }
        if (getDatagramStunSocket() != null) {
            getDatagramStunSocket().close();
            setDatagramStunSocket(null);
        }
        if (getRudpSocket() != null) {
            getRudpSocket().close();
            // Closes and then shuts down the reliable-UDP socket before dropping the reference.
            getRudpSocket().shutdown();
            setRudpSocket(null);
        }
        if (getSessionInformation()!=null) setSessionInformation(null);
        if (getAgentInfoList()!=null) {
            getAgentInfoList().clear();
            setAgentInfoList(null);
        }
        if (getSelectedAgentInfo()!=null) setSelectedAgentInfo(null);
        if (getDatagramPacket()!=null) setDatagramPacket(null);
        clearConnection();
        super.onDestroy();
    }

    /**
     * Object 초기화 시작
     */
    public void initObj() {
        // Tears down the stun clients and the sockets, opens a new main socket and resets every
        // session field except the email. This leaves the object ready for a fresh connect whether
        // it is called from the constructor or after a session ends.
        try {
            if (getholeClient()!=null) {
                getholeClient().cancelStunPoiiing();
                setholeClient(null);
            }
            if (getrudpClient()!=null) {
                getrudpClient().cancelStunPoiiing();
                setrudpClient(null);
            }
            // Closing only when the socket is still open lets this run repeatedly without double
            // closes.
            if (mDatagramSocket != null) {
                if (!mDatagramSocket.isClosed()) mDatagramSocket.close();
            }
            if (mDatagramStunSocket != null) {
                if (!mDatagramStunSocket.isClosed()) mDatagramStunSocket.close();
            }
            if (mRudpSocket != null) {
                if (!mRudpSocket.isClosed()) mRudpSocket.shutdown();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // If creating the socket fails, the old, closed socket stays in the field and the
            // error is only printed.
            mDatagramSocket = new DatagramSocket();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The session object is kept across resets, so the email set once in onHandleIntent
        // persists.
        if (mSessionInformation==null) {
            mSessionInformation = new BackgroundServiceSessionInfoDomain();
        }
        mSessionInformation.setConnect(false);
        mSessionInformation.setIpAddress(null);
        mSessionInformation.setMessageParam(null);
        mSessionInformation.setPcName(null);
        mSessionInformation.setReceivedPath(null);
        mSessionInformation.setCurrentPath(null);
        mSessionInformation.setSameNetwork(false);
        setStunConnecting(false);
        setStunFirstConnecting(false);
        isConnectedStun = false;
        // Returns the stun flags to the ready state so the next attempt starts from scratch.
        setStunState(CONNECT_STUN_READY);
    }

    public void initStun() {
        // Releases only the stun-related resources; the main socket stays open because the direct
        // session continues on it.
        if (getholeClient()!=null) {
            getholeClient().cancelStunPoiiing();
            setholeClient(null);
        }
        if (getrudpClient()!=null) {
            getrudpClient().cancelStunPoiiing();
            setrudpClient(null);
        }
        if (getDatagramStunSocket() != null) {
            getDatagramStunSocket().close();
            setDatagramStunSocket(null);
        }
    }

    public void clearConnection() {
        // Unlike onDestroy, this closes the main socket but keeps the reference, so the loop's
        // non-null check replaces it on the next attempt.
        onInitConnectCallback();
        if (getSelectedAgentInfo()!=null) {
            setSelectedAgentInfo(null);
        }
        if (getAgentInfoList()!=null) {
            getAgentInfoList().clear();
            setAgentInfoList(null);
        }
        if (getDatagramPacket()!=null) setDatagramPacket(null);
        if (getSessionInformation()!=null) {
            getSessionInformation().setConnect(false);
            getSessionInformation().setIpAddress(null);
            getSessionInformation().setPcName(null);
            getSessionInformation().setMessageParam(null);
            getSessionInformation().setReceivedPath(null);
            getSessionInformation().setCurrentPath(null);
            getSessionInformation().setSameNetwork(false);
        }
        if (getholeClient()!=null) {
            getholeClient().cancelStunPoiiing();
            setholeClient(null);
        }
        if (getrudpClient()!=null) {
            getrudpClient().cancelStunPoiiing();
            setrudpClient(null);
        }
        if (getDatagramSocket() != null) {
            getDatagramSocket().close();
        }
        if (getDatagramStunSocket() != null) {
            getDatagramStunSocket().close();
        }
        if (getRudpSocket() != null) {
            getRudpSocket().close();
            getRudpSocket().shutdown();
            setRudpSocket(null);
        }
        // Starts a fresh agent lookup only when an email is known; after onDestroy has nulled the
        // session, no lookup starts.
        if (getSessionInformation()!=null) {
            if (getSessionInformation().getEmail()!=null) {
                requestAgentNetworkInformation(getSessionInformation().getEmail(), null);
            }
        }
    }

    public void setAgentList(List<PCAgentNetworkInfoDomain> list) {
        setAgentInfoList(list);
        // Reports the new list's size to the subclass, so the list must not be null.
        onAgentNetworkInfoCount(list.size());
    }

    public void setSelectInfo(PCAgentNetworkInfoDomain info) {
        setSelectedAgentInfo(info);
    }

    public void requestAgentNetworkInformation(final String strEmail, List<PCAgentNetworkInfoDomain> infoList) {
        // Clearing the serial ensures that a CONNECT_FAIL arriving after a refresh no longer
        // matches and does not clear the newly chosen agent.
        strCurrentConnectingSerial = null;
        try {
            // With no list given, the lookup and the selection happen on a new thread and this
            // method returns at once, so callers see the selection change only later.
            if (infoList == null || infoList.size() == 0) {
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            List<PCAgentNetworkInfoDomain> infoList = ServerConnectUtil.getInstance().getAgentTcpInfo(strEmail);
                            setAgentInfoList(infoList);
                            decisionAgentInfo();
                            // Reports the size after the selection has been made; any exception in
                            // this thread is printed and the selection is left as it was.
                            onAgentNetworkInfoCount(getAgentInfoList().size());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            } else {
                // With a list given, selection runs synchronously on the caller's thread.
                setAgentInfoList(infoList);
                decisionAgentInfo();
                onAgentNetworkInfoCount(getAgentInfoList().size());
            }
        } catch (Exception e) {
        }
    }

    public void decisionAgentInfo() {
        // Two or more agents go through connectAgent, a single agent is selected directly, and an
        // empty or null list resets the connection callbacks.
        if (getSelectedBeforeAgentInfo()!=null) {
            if (getAgentInfoList()!=null && getAgentInfoList().size()>=2) {
                connectAgent();
            } else if (getAgentInfoList()!=null && getAgentInfoList().size()==1) {
                PCAgentNetworkInfoDomain domain = getAgentInfoList().get(0);
                // Both branches select the same entry, so a single agent is chosen whether or not
                // its MAC matches the previous agent.
                if (domain !=null && getSelectedBeforeAgentInfo().getStrMac().equals(domain.getStrMac())) {
                    setSelectedAgentInfo(domain);
                } else {
                    setSelectedAgentInfo(domain);
                }
            } else {
                onInitConnectCallback();
            }
        } else {
            if (getAgentInfoList()!=null && getAgentInfoList().size()>=2) {
                connectAgent();
            } else if (getAgentInfoList() != null && getAgentInfoList().size() == 1) {
                setSelectedAgentInfo(getAgentInfoList().get(0));
            } else {
                onInitConnectCallback();
            }
        }
    }

    /**
     * Picks an agent from a list of several. The previously used agent wins as soon as it is
     * reached; before that, each agent on the auto-send or auto-receive list is tried over the
     * relay. Example: with list [A, B], previous agent B and A on the auto list, A's relay attempt
     * runs first; if it returns 2, A is selected, otherwise B matches on the next step. If nothing
     * is chosen, the list goes to the subclass.
     */
    public void connectAgent() {
        boolean ok = false;
        int selectedIndex = -1;

        for (int i = 0; i < getAgentInfoList().size(); i++) {
            PCAgentNetworkInfoDomain info = getAgentInfoList().get(i);
            //직전에 연결되었던 Agent존재시
            if (getSelectedBeforeAgentInfo()!=null
                    && info.getStrMac()!=null
                    && info!=null
                    && getSelectedBeforeAgentInfo().getStrMac().equals(info.getStrMac())) {
                selectedIndex = i;
                ok = true;
                break;
            } else if (AutoSendingUtil.getInstance().isSendList(this, info.getStrMac())
                    || AutoSendingUtil.getInstance().isReceiveList(this, info.getStrMac())) {//자동전송 설정이 되어있는 PC Agent 연결 요청
                int nRes = -1;
                try {
                    // Runs a full relay handshake on the shared socket and packet, so this can
                    // block for the 5-second receive timeout per agent.
                    nRes = connectRelay(info);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // 2 equals CONNECT_SUCCESS_SERVERRELAY.
                if (2 == nRes) {
                    selectedIndex = i;
                    ok = true;
                    break;
                }
            }
        }

        if (ok) {
            setSelectedAgentInfo(mAgentInfoList.get(selectedIndex));
        } else {
            onAgentNetworkInfo(getAgentInfoList());
        }
    }

    /**
     * 접속 시도 (직접 연결 가능 시 직접 연결 후 서버 경유, 아니면 서버 경유)
     *
     * @param info
     * @throws Exception
     */
    @SuppressLint("NewApi")
    private int connect(PCAgentNetworkInfoDomain info) throws Exception {
        // The direct path tries connectDirect and falls back to connectRelay when the direct
        // attempt fails; otherwise only the relay is tried. Each outcome is mapped to a single
        // return code.
        setConnecting(true);

        // The local address comes from ServerConnectUtil and is compared against the agent's real
        // IP and subnet to set the session's same-network flag.
        String isLocalIP = ServerConnectUtil.getInstance().getConnectIP_JSON();
        String agentRealIP = info.getStrRealIP();
        String agentSubNet = info.getStrSubnet();
        boolean isSameNetwork = CheckNetwork.getInstance().isSameNetwork(isLocalIP, agentRealIP, agentSubNet);
        getSessionInformation().setSameNetwork(isSameNetwork);

        Log.d("KHY", "isAbleToDirectConnect: " + isAbleToDirectConnect(isLocalIP, info.getStrIP(), info.getStrRealIP()));

        int nRes;
        // Label prefix for the network analytics text, computed with the same test as
        // isAbleToDirectConnect.
        String logTxt = isAbleToDirectConnect2(isLocalIP, info.getStrIP(), info.getStrRealIP());

        if (isAbleToDirectConnect(isLocalIP, info.getStrIP(), info.getStrRealIP())) {
            nRes = connectDirect(info);
            Log.d("KHY", "connectDirect nRes: " + nRes);
            if (nRes == CONNECT_ERROR) {
                setConnecting(false);
                return CONNECT_ERROR;
            }
            // On a direct success the stun state takes the result code, and the hole-punching
            // resources are released before returning.
            if (nRes == CONNECT_SUCCESS_DIRECT) {
                addNetworkAnalytics(logTxt + "직접연결");
                setConnecting(false);
                setStunState(CONNECT_SUCCESS_DIRECT);
                closeHoleSocket();
                return CONNECT_SUCCESS_DIRECT;
            }
            if (nRes == CONNECT_DENY) {
                setConnecting(false);
                return CONNECT_DENY;
            }
            // Reached only when the direct attempt returned CONNECT_FAIL; the relay is then tried
            // on the same socket.
            nRes = connectRelay(info);
            if (nRes == CONNECT_ERROR) {
                setConnecting(false);
                return CONNECT_ERROR;
            }
            if (nRes == CONNECT_SUCCESS_SERVERRELAY) {
                addNetworkAnalytics(logTxt + "서버경유연결");
                setConnecting(false);
                setStunState(CONNECT_SUCCESS_SERVERRELAY);
                closeHoleSocket();
                return CONNECT_SUCCESS_SERVERRELAY;
            }

            if (nRes == CONNECT_DENY) {
                setConnecting(false);
                return CONNECT_DENY;
            }
            if (nRes == CONNECT_STUN_ING) {
                setConnecting(false);
                return CONNECT_STUN_ING;
            }
            setConnecting(false);
            return CONNECT_FAIL;
        } else {
            // Path for an agent that the NAT test rules out for direct connection.
            nRes = connectRelay(info);

            if (nRes == CONNECT_ERROR) {
                setConnecting(false);
                return CONNECT_ERROR;
            }

            if (nRes == CONNECT_SUCCESS_SERVERRELAY) {
                addNetworkAnalytics(logTxt + "서버경유연결");
                setConnecting(false);
                return CONNECT_SUCCESS_SERVERRELAY;
            }

            if (nRes == CONNECT_DENY) {
                setConnecting(false);
                return CONNECT_DENY;
            }

            if (nRes == CONNECT_STUN_ING) {
                return CONNECT_STUN_ING;
            }

            setConnecting(false);
            return CONNECT_FAIL;
        }
    }

    private boolean isAbleToDirectConnect(String myPublicIP, String agentPublicIP, String agentLocalIP) {
        // Returns true when CheckNetwork does not consider the agent address to be behind NAT.
        // Otherwise it returns true only when the agent's other address equals the local one.
        // Example: a NAT agent address with a matching real IP gives true, and with a different
        // real IP gives false.
        if (CheckNetwork.getInstance().isNAT(agentPublicIP)) {
            if (agentLocalIP.equals(myPublicIP)) {
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * @param info PC Agent 정보
     * @throws Exception
     */
    private int connectDirect(PCAgentNetworkInfoDomain info) throws Exception {
        // Sends a connect request straight to the agent's IP and port and waits for the reply on
        // the main socket. The returned code is CONNECT_SUCCESS_DIRECT, CONNECT_FAIL on a timeout
        // or a rejecting reply, or CONNECT_ERROR on any other exception.
        setDirectConnecting(true);
        onConnectDirect();

        String strAgentIP = info.getStrIP();         // Agent IP정보
        int nAgentPort = info.getnPort();            // Agent Port정보
        String strAgentMAC = info.getStrMac();       // Agent MAC정보

        UDPMessageDomain message = new UDPMessageDomain();

        message.setHost(strAgentIP);
        message.setPort(nAgentPort);
        //서버를 거쳐가지 않음을 의미
        message.setServerrelay(UDP.M_SERVER_DIRECT);

        //내고유번호
        String myID = Installation.id(getApplicationContext()).replace("-", "");

        // Identity sent to the agent: the installation id with its dashes removed, hashed through
        // HashUtil, paired with the agent MAC as target.
        String hashID = HashUtil.getInstance().testSHA256(myID);

        message.setMyUUID(hashID);
        message.setTargetUUID(strAgentMAC);

        Log.e("KHY", "strAgentIP: " + strAgentIP);
        Log.e("KHY", "nAgentPort: " + nAgentPort + "  tempSequence = " + (int) tempSequence);

        // Snapshot of the counter for this request; the factory callback increments the field, not
        // this copy.
        char sequence = tempSequence;

        setDatagramPacket(UDPMessageRequestFactory.getInstance().buildConnect(message,
                sequence, getSessionInformation().getEmail(), hashID, new UDPMessageRequestFactoryCallback() {

                    @Override
                    public void onRequestPacketSend() {
                        tempSequence++;
                    }
                }));

        Log.e("KHY", "여긴 직접이다 ," + "IP " + strAgentIP + ", port " + nAgentPort);
        // ConnectRequestJob sends the packet on its own thread; clearing its success flag first
        // and setting it on a reply lets the job know when an answer has arrived.
        ConnectRequestJob connectJob = new ConnectRequestJob(getDatagramSocket(),
                getDatagramPacket(), "connectDirect");
        connectJob.setSuccess(false);
        new Thread(connectJob).start();

        UDPMessageHeaderParser parser = UDPMessageHeaderParser.getInstance();
        int flag;

        try {
            while (true) {
                // On API levels above 22 the loop spins until the job reports that its send went
                // out before it starts receiving.
                if (Build.VERSION.SDK_INT > 22) {
                    if (!connectJob.isSendsuccess()) {
                        continue;
                    }
                }
                // Each receive waits at most 5 seconds; a timeout ends the attempt with
                // CONNECT_FAIL, but each ignored packet restarts the wait.
                getDatagramSocket().setSoTimeout(5000);
                getDatagramSocket().receive(getDatagramPacket());
                byte[] ret = parser.parse(UDP.M_SERVER_DIRECT, getDatagramPacket());
                // Packets the parser cannot use for this mode return null and are skipped.
                if (ret == null) {
                    continue;
                }
                // Converts the signed byte to 0..255, for example -12 becomes 244, before it is
                // compared with the reply flags.
                flag = ret[0];
                if (flag < 0) {
                    flag += 256;
                }
                Log.net("UDP connect return", flag);
                // A reply whose first byte is 12 counts as success; the message is stored in the
                // session so the loop later reads its relay mode.
                if (flag == 12) {
                    connectJob.setSuccess(true);
                    getSessionInformation().setMessageParam(message);
                    setDirectConnecting(false);
                    return CONNECT_SUCCESS_DIRECT;
                }

                if (flag == 10) {
                    setDirectConnecting(false);
                    return CONNECT_FAIL;
                }
            }
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            setDirectConnecting(false);
            return CONNECT_FAIL;
        } catch (Exception e) {
            setDirectConnecting(false);
            return CONNECT_ERROR;
        }
    }

    /**
     * 서버 경유 연결
     *
     * @param info
     * @return
     * @throws Exception
     */
    private int connectRelay(PCAgentNetworkInfoDomain info) throws Exception {
        //서버 경유를 사용하다. (Relay서버)
        setServerRelay(UDP.M_SERVER_RELAY);
        // Same handshake as connectDirect, except that the request goes to the relay host on port
        // 8080 with the relay mode, and success yields CONNECT_SUCCESS_SERVERRELAY.
        onConnectServerRelay();

        String strAgentMAC = info.getStrMac();       // Agent MAC정보
        UDPMessageDomain message = new UDPMessageDomain();

        message.setHost(UDP.VALUE_OF_RELAYSERVER_HOST);
        message.setPort(8080);
        message.setServerrelay(UDP.M_SERVER_RELAY);

        //내 UUID
        String myID = Installation.id(getApplicationContext()).replace("-", "");

        String hashID = HashUtil.getInstance().testSHA256(myID);

        message.setMyUUID(hashID);
        message.setTargetUUID(strAgentMAC);
        // Snapshot of the shared counter, incremented by the factory callback once the request is
        // sent.
        char sequence = tempSequence;
        setDatagramPacket(UDPMessageRequestFactory.getInstance().buildConnect(message,
                sequence, getSessionInformation().getEmail(),hashID , new UDPMessageRequestFactoryCallback() {

                    @Override
                    public void onRequestPacketSend() {
                        tempSequence++;
                    }
                }));

        Log.e("KHY", "여긴 서버경유다");
        ConnectRequestJob connectJob = new ConnectRequestJob(getDatagramSocket(),
                getDatagramPacket(), "connectRelay");
        new Thread(connectJob).start();
        UDPMessageHeaderParser parser = UDPMessageHeaderParser.getInstance();
        int flag;
        try {
            while (true) {
                // On API levels above 22 the loop spins until the job's send succeeds.
                if (Build.VERSION.SDK_INT > 22) {
                    if (!connectJob.isSendsuccess()) {
                        continue;
                    }
                }
                getDatagramSocket().setSoTimeout(5000);
                getDatagramSocket().receive(getDatagramPacket());
                // Parsed in relay mode; unparseable packets are skipped and the 5-second wait
                // starts again.
                byte[] ret = parser.parse(UDP.M_SERVER_RELAY, getDatagramPacket());
                if (ret == null) {
                    continue;
                }
                flag = ret[0];
                if (flag < 0) {
                    flag += 256;
                }
                Log.net("UDP", flag);
                // First byte 12 means success and 10 means failure; any other value keeps the loop
                // receiving.
                if (flag == 12) {
                    connectJob.setSuccess(true);
                    getSessionInformation().setMessageParam(message);
                    setServerRelayConnecting(false);
                    return CONNECT_SUCCESS_SERVERRELAY;
                } else if (flag == 10) {
                    setServerRelayConnecting(false);
                    return CONNECT_FAIL;
                }
            }
        } catch (SocketTimeoutException e) {
            setServerRelayConnecting(false);
            return CONNECT_FAIL;
        } catch (Exception e) {
            Log.e("Exception e" + e.toString());
            setServerRelayConnecting(false);
            return CONNECT_ERROR;
        }
    }

    private void closeHoleSocket() {
        // Releases both stun clients, the stun socket and the reliable-UDP socket, but leaves the
        // main socket open for the session just established.
        if (getholeClient()!=null) {
            getholeClient().cancelStunPoiiing();
            setholeClient(null);
        }
        if (getrudpClient()!=null) {
            getrudpClient().cancelStunPoiiing();
            setrudpClient(null);
        }
        if (getDatagramStunSocket() != null) {
            getDatagramStunSocket().close();
            setDatagramStunSocket(null);
        }
        if (getRudpSocket() != null) {
            getRudpSocket().close();
            getRudpSocket().shutdown();
            setRudpSocket(null);
        }
    }
    /**
     * Called when the service starts, from clearConnection, and whenever agent selection finds no
     * agents.
     */
    public abstract void onInitConnectCallback();
    public abstract void onStartService();
    /**
     * Receives the full list when connectAgent cannot pick an agent by itself, so the subclass can
     * choose one, for example through setSelectInfo.
     */
    public abstract void onAgentNetworkInfo(List<PCAgentNetworkInfoDomain> agentNetworkInfos);
    /**
     * Called with the list size after each list update.
     */
    public abstract void onAgentNetworkInfoCount(int count);
    public abstract void onConnectDeny();
    public abstract void onConnectDirect();
    public abstract void onConnectServerRelay();
    public abstract void onConnectStun();
    public abstract void onConnectFail(PCAgentNetworkInfoDomain infoDomain);
    public abstract void onConnectReady();
    public abstract void onConnectSuccessDirectOrRelay();
    /**
     * Must block for the whole session, because the loop resets everything as soon as it returns;
     * the mode is the message's relay setting.
     */
    public abstract void onReceiveWait(DatagramSocket socket, DatagramPacket packet, int Mode);
    public abstract void onConnectClose();
    public abstract void onFinishService();
    /**
     * Checked before every loop pass; returning false ends onHandleIntent.
     */
    public abstract boolean isRunningServiceCallback();

    public void reConnect() {
        // Marks the session end as a reconnect, then closes the main socket. A thread blocked in
        // receive on that socket gets a SocketException, which lets onReceiveWait return if it is
        // reading this socket.
        setReconnect(true);
        getDatagramSocket().close();
        try {
            setDatagramSocket(new DatagramSocket());
        } catch (SocketException e) {
            e.printStackTrace();
        }
        // Also marks any running file transfer as stopped through FileTransferUtil.
        FileTransferUtil.getInstance().setRunning(false);
    }

    public void reConnect(final String strUUID) {
        // Runs on a new thread. It refetches the agent list, selects the agent whose MAC equals
        // strUUID, or else falls back to the previous agent, and then calls reConnect. Example:
        // for list [A, B] and the UUID of B, B is selected; for an unknown UUID, the previous
        // agent is selected again. Nothing happens when no email is known.
        new Thread(new Runnable() {

            @Override
            public void run() {
                String strEmail = getSessionInformation().getEmail();
                if(strEmail != null) {
                    try {

                        setAgentInfoList(ServerConnectUtil.getInstance().getAgentTcpInfo(strEmail));
                        boolean isExist = false;
                        for(int index = 0; index < getAgentInfoList().size(); index ++) {
                            PCAgentNetworkInfoDomain tempAgent = getAgentInfoList().get(index);
                            String tempUUID = tempAgent.getStrMac();
                            if(tempUUID != null && tempUUID.equals(strUUID)) {
                                setSelectedAgentInfo(tempAgent);
                                reConnect();
                                isExist = true;
                                break;
                            }
                        }
                        if(!isExist) {
                            setSelectedAgentInfo(getSelectedBeforeAgentInfo());
                            reConnect();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();

    }

    private void addNetworkAnalytics(String text) {
        // Asks NetworkUtil for the current network mode.
        NetworkUtil.getInstance().getNetworkMode(getApplicationContext());
    }

    private String isAbleToDirectConnect2(String myPublicIP, String agentPublicIP, String agentLocalIP) {
        // Uses the same test as isAbleToDirectConnect but returns a text label for each of its
        // three outcomes: same NAT, different NAT, or public agent address.
        if (CheckNetwork.getInstance().isNAT(agentPublicIP)) {
            if (agentLocalIP.equals(myPublicIP)) {
                return "같은NAT ";
            } else {
                return "다른NAT ";
            }
        }

        return "Agent공인아이피 ";
    }

}
