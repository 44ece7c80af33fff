/*
 * Shows the home tab for a phone paired with a PC agent: the phone model and IP address, the PC's
 * name and address, the current connection mode, data usage, storage space and the last sync date.
 * onCreateView looks up the views once and builds a HomeFragmentEventHandler. From then on, most
 * BackgroundService callbacks become one or more flagged Messages, and the handler applies them to
 * the views on the thread that created it. initInformation binds to the service once to read the
 * session state, registers this fragment as its home listener, then unbinds. The sync button and
 * the backup text cast the parent to WithAgentFragment, so this fragment must be hosted by one.
 */
package kr.co.zenrarex.flyingfile.component.fragment;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;

import java.text.SimpleDateFormat;
import java.util.List;

import kr.co.zenrarex.flyingfile.FlyingFileApplication;
import kr.co.zenrarex.flyingfile.R;
import kr.co.zenrarex.flyingfile.callback.BackgroundServiceConnectCallback;
import kr.co.zenrarex.flyingfile.callback.WithAgentHomeFragmentCallback;
import kr.co.zenrarex.flyingfile.common.dialog.DialogOneButton;
import kr.co.zenrarex.flyingfile.common.util.NetworkUtil;
import kr.co.zenrarex.flyingfile.common.util.SDMemoryChecker;
import kr.co.zenrarex.flyingfile.component.service.BackgroundService;
import kr.co.zenrarex.flyingfile.component.service.backgroundservice.BackgroundServiceBinder;
import kr.co.zenrarex.flyingfile.component.service.backgroundservice.BackgroundServiceConnection;
import kr.co.zenrarex.flyingfile.component.service.backgroundservice.LogWrapper;
import kr.co.zenrarex.flyingfile.domain.BackgroundServiceSessionInfoDomain;
import kr.co.zenrarex.flyingfile.domain.PCAgentNetworkInfoDomain;
import kr.co.zenrarex.flyingfile.domain.ProductionDomain;
import kr.co.zenrarex.flyingfile.util.LocalNetworkInfoUtil;
import kr.co.zenrarex.flyingfile.util.PackageUtil;
import kr.co.zenrarex.flyingfile.util.ProductionUtil;
import kr.co.zenrarex.util.SharedPreferenceUtil;
import kr.co.zenrarex.util.UnitTransfer;
import kr.co.zenrarex.flyingfile.udp.UDP;

/**
 * Implements both callback interfaces so BackgroundService can push connection and agent-list
 * events here after initInformation passes this fragment to setOnHomeFragmentListener.
 */
@SuppressLint("NewApi")
public class WithAgentHomeFragment extends Fragment implements BackgroundServiceConnectCallback, WithAgentHomeFragmentCallback
{
    /**
     * Views assigned in onCreateView and read by HomeFragmentEventHandler; they are null until the
     * layout has been inflated.
     */
    public TextView tv_PCInfo;
    public TextView tv_MobileInfo;
    public TextView tv_ConnectionInfo;
    public TextView tv_DataInfo;
    /**
     * Wraps tv_ConnectionInfo; every connection-state branch of the handler makes it VISIBLE, and
     * only the init flag hides it.
     */
    public LinearLayout ll_ConnectionInfo;
    /**
     * Its gravity is set by the handler before each connection text is shown.
     */
    public LinearLayout ll_ConnectionInfoWrapper;
    /**
     * Holds the data-usage line; every connection-state branch of the handler sets it GONE,
     * including the server-relay branch that fills tv_DataInfo.
     */
    public LinearLayout ll_DataInfo;
    public TextView tv_Mobile_Internal;
    public TextView tv_Mobile_External;
    /**
     * Starts with the sync warning text; setBackupText appends the last backup date once a stored
     * time exists for the selected agent.
     */
    public TextView tv_fragment_home_backup;

    /**
     * Starts a sync through the parent fragment; the click listener disables it briefly to absorb
     * repeated taps.
     */
    private Button btn_fragment_home_sync;

    // 핸들러 선언
    public HomeFragmentEventHandler handler;

    /**
     * Set in onCreateView by casting the application context, which requires the app's Application
     * class to be FlyingFileApplication.
     */
    FlyingFileApplication app;
    /**
     * Reports the host activity as started to Google Analytics before the fragment's own start
     * work runs.
     */
    @Override
    public void onStart() {
        GoogleAnalytics.getInstance(getActivity()).reportActivityStart(getActivity());
        super.onStart();
    }
    /**
     * Pairs with onStart so that Analytics sees a matching stop for the same activity.
     */
    @Override
    public void onStop() {
        GoogleAnalytics.getInstance(getActivity()).reportActivityStop(getActivity());
        super.onStop();
    }
    /**
     * Builds the view, fills the view fields and queues the first UI updates. The handler is
     * created here, so every callback that checks handler for null does nothing until this method
     * has run.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // The handler is created on the thread calling onCreateView, which is the main thread, so
        // its messages run where views may be touched.
        app = (FlyingFileApplication)getActivity().getApplicationContext();
        // 화면 갱신 이벤트를 처리할 핸들러 생성
        handler = new HomeFragmentEventHandler(this);

        // 구글 애널리틱스 추적 시작
        ((FlyingFileApplication) getActivity().getApplicationContext()).trackerScreen("홈 탭");
        // Pushes any Analytics hits still queued locally, including the screen hit recorded just
        // above.
        GoogleAnalytics.getInstance(getActivity()).dispatchLocalHits();

        //inflate layout for this fragment
        View view = inflater.inflate(R.layout.fragment_home, container, false);

        // Each lookup casts to the expected widget type; a layout without one of these ids leaves
        // that field null rather than failing here.
        this.tv_PCInfo = (TextView) view.findViewById(R.id.TextView_PC_Info);
        this.tv_MobileInfo = (TextView) view.findViewById(R.id.TextView_Mobile_Info);
        this.tv_ConnectionInfo = (TextView) view.findViewById(R.id.TextView_ConnectionInfo);
        this.tv_DataInfo = (TextView) view.findViewById(R.id.TextView_DataInfo);

        this.ll_ConnectionInfo = (LinearLayout) view.findViewById(R.id.LinearLayout_ConnectionInfo);
        this.ll_ConnectionInfoWrapper = (LinearLayout) view.findViewById(R.id.LinearLayout_InfoWrapper);
        this.ll_DataInfo = (LinearLayout) view.findViewById(R.id.LinearLayout_DataInfo);

        this.tv_Mobile_Internal = (TextView) view.findViewById(R.id.TextView_Mobile_Internal);
        this.tv_Mobile_External = (TextView) view.findViewById(R.id.TextView_Mobile_External);
        this.tv_fragment_home_backup = (TextView) view.findViewById(R.id.tv_fragment_home_backup);

        // Only queues a message; the mobile line is filled after onCreateView returns.
        // initInformation then binds the service asynchronously, while initStorege fills the
        // storage lines at once.
        this.handler.sendSetMobileInformation();
        initInformation();
        initStorege();


        // The sync button is wired after the initial updates are queued; this order does not
        // matter, since neither depends on the other.
        btn_fragment_home_sync= (Button) view.findViewById(R.id.btn_fragment_home_sync);
        btn_fragment_home_sync.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                // Disabling the clicked view before calling synchroSending stops a second tap from
                // starting another sync within the same second.
                v.setEnabled(false);
                ((WithAgentFragment)getParentFragment()).synchroSending();
                // A new Handler on the main thread re-enables the button 1000 ms later, whether or
                // not the sync has finished.
                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        v.setEnabled(true);
                    }
                }, 1000);
            }
        });


        return view;
    }
    @Override
    public void onResume()
    {
        super.onResume();
    }
    /**
     * Reads the service's current state once and replays it through the same callbacks the service
     * uses later. Without an activity it does nothing, so the screen keeps its initial messages.
     */
    public void initInformation()
    {
        // 에이전트와 연결여부를 가져옴, 연결모드는 직접연결, 서버연결로 나뉨 그래서 아래 파라미터를 사용
        if(getActivity() != null)
        {
            // The connection is keyed by this class name; the anonymous connection passes itself
            // to unBindService once it has read what it needs.
            BackgroundService.bindService(getActivity(), WithAgentHomeFragment.class.getName(), new BackgroundServiceConnection()
            {
                @Override
                public void onConnected(ComponentName name, BackgroundServiceBinder binder)
                {
                    // Everything below runs only when the bind succeeds; if it never does, the
                    // home screen is never registered as a listener.
                    BackgroundService backgroundService = binder.getService();

                    // backgroundService connect (372: 서버연결, 370: 직접연결, 371: STUN)
                    if (backgroundService.getSessionInformation() != null && backgroundService.getSessionInformation().isConnect())
                    {
                        // The session's relay value chooses the mode passed on. Relay and direct
                        // map to themselves, and any other value, including an unknown one, is
                        // treated as STUN.
                        if (backgroundService.getSessionInformation().getMessageParam().isServerrelay() == UDP.M_SERVER_RELAY)
                            onConnectSuccess(backgroundService.getSessionInformation() , UDP.M_SERVER_RELAY);
                        else if (backgroundService.getSessionInformation().getMessageParam().isServerrelay() == UDP.M_SERVER_DIRECT)
                            onConnectSuccess(backgroundService.getSessionInformation() , UDP.M_SERVER_DIRECT);
                        else
                            onConnectSuccess(backgroundService.getSessionInformation() , UDP.M_SERVER_STUN);
                    }
                    // backgroundService not connect
                    else
                    {
                        // onInit resets the screen first, then the first matching rule wins: no
                        // agents, then not initializing (treated as a failure), then direct,
                        // server-relay or STUN attempts in progress. STUN is shown through
                        // onConnectDirect, and anything else falls back to the init message.
                        onInit();
                        if (backgroundService.getAgentInfoListCount() == 0)
                            handler.sendSetConnInfoNoAgent();
                        else if (!backgroundService.isInitializing())
                            onConnectFail(null);
                        else if (backgroundService.isDirectConnecting())
                            onConnectDirect();
                        else if( backgroundService.isServerRelayConnecting())
                            onConnectServerRelay();
                        else if( backgroundService.isStunConnecting())
                            onConnectDirect();
                        else
                            handler.sendSetConnectionInfoInit();
                    }
                    // The listener must be set before unbinding so that later service events still
                    // reach this fragment once the connection is released.
                    backgroundService.setOnHomeFragmentListener(WithAgentHomeFragment.this);
                    BackgroundService.unBindService(getActivity(), WithAgentHomeFragment.class.getName(), this);
                }
            });
        }
    }
    /**
     * Fills the internal and external storage lines synchronously from SDMemoryChecker byte
     * counts, converted to text by UnitTransfer.
     */
    private void initStorege()
    {
        // 내부 메모리 크기 값을 가져옴(byte)
        long lInternalUsableMemory = SDMemoryChecker.getInstance().getInternalFreeMemory(getActivity().getApplicationContext());
        // 외부 메모리 크기 값을 가져옴(byte)
        long lExternalTotalMemory = SDMemoryChecker.getInstance().getExternalTotalMemory(getActivity().getApplicationContext());
        long lExternalUsableMemory = SDMemoryChecker.getInstance().getExternalFreeMemory(getActivity().getApplicationContext());

        // 내부 메모리 크기 안내 UI 설정
        String sInternalUsableMemory = UnitTransfer.getInstance().memoryConverse2(lInternalUsableMemory);
        // The caption and the format string are joined with a space first, and the single %s-style
        // slot is then filled with the converted free-space text.
        String sInternalStorageSize = String.format(getString(R.string.SideMenu_InternalStorageSizeCaption) + " " + getString(R.string.SideMenu_InternalStorageSizeFormat), sInternalUsableMemory);
        this.tv_Mobile_Internal.setText(sInternalStorageSize);

        // 외부 메모리 사용 여부에 따라 안내 UI 설정
        String sExternalStorageSize = getString(R.string.SideMenu_ExternalStorageSizeNull);
        String sExternalStorageSizeFormat = getString(R.string.SideMenu_ExternalStorageSizeCaption) + " " + getString(R.string.SideMenu_ExternalStorageSizeFormat);
        // A total of zero or less is taken to mean no external storage, so the line is hidden. The
        // SideMenu_ExternalStorageSizeNull text assigned above is never displayed.
        if(lExternalTotalMemory > 0)
        {
            String sExternalUsableMemory = UnitTransfer.getInstance().memoryConverse2(lExternalUsableMemory);
            sExternalStorageSize = String.format(sExternalStorageSizeFormat, sExternalUsableMemory);
            this.tv_Mobile_External.setText(sExternalStorageSize);
            this.tv_Mobile_External.setVisibility(View.VISIBLE);
        }else
        {
            this.tv_Mobile_External.setVisibility(View.GONE);
        }
    }
    // 초기상태
    @Override
    @SuppressWarnings("deprecation")
    public void onInit()
    {
        // Hides the soft keyboard using the decor view's window token. Any failure, such as a
        // detached activity, is swallowed so the reset below still runs.
        try {
            InputMethodManager jManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            jManager.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), 0);
        }catch (Exception e)
        {
        }
        // Queues three resets in order: the PC line shows the no-PC text because both values are
        // null, then the phone line is refreshed and the connection panel is hidden.
        if( this.handler != null ) {
            this.handler.sendSetPCInformation(null, null);
            this.handler.sendSetMobileInformation();
            this.handler.sendSetConnectionInfoInit();
        }
        // Reset outside the handler so the backup line drops any previously shown date even when
        // handler is null.
        try{
            if(this.tv_fragment_home_backup != null)
                this.tv_fragment_home_backup.setText(getResources().getString(R.string.syncro_warring3));
        }
        catch(Exception e)
        {

        }
    }
    // 상태(직접연결)
    @Override
    public void onConnectDirect()
    {
        // Shows the direct "connecting" text, refreshes the phone line and clears the PC line,
        // since no PC is known until the connection succeeds.
        if( this.handler != null ) {
            this.handler.sendSetConnInfoToDirect();
            this.handler.sendSetMobileInformation();
            this.handler.sendSetPCInformation(null, null);
        }
    }


    /**
     * Shows the last sync date for the agent the parent's service currently has selected. It needs
     * an attached activity, a WithAgentFragment parent and a selected agent; any exception on the
     * way is printed and the text stays as it was.
     */
    public void setBackupText()
    {
        try
        {
            if(getActivity() == null) return;
            // The stored value is looked up by the selected agent's MAC string, so each paired PC
            // keeps its own last sync time.
            final long time = SharedPreferenceUtil.getInstance().getWithPCSyncroTitle(getActivity(), ((WithAgentFragment) getParentFragment()).backgroundService.getSelectedAgentInfo().getStrMac());
            // Posted through the handler so that the text change runs on the main thread even when
            // this is called from a service callback.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // A stored time of 0 means no sync is recorded, and the backup line then keeps
                    // its current text.
                    if (time != 0) {
                        // The long is formatted as a date with the device's default time zone, for
                        // example as 2-digit month and day after a 4-digit year.
                        String date = new SimpleDateFormat("yyyy-MM-dd").format(time);
                        tv_fragment_home_backup.setText(getResources().getString(R.string.syncro_warring3) + "\n" + getResources().getString(R.string.backup_description) + date);
                    }
                }
            });
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    // 상태(서버연결)
    @Override
    public void onConnectServerRelay()
    {
        // Same three updates as onConnectDirect but with the server "connecting" text; any
        // exception is swallowed so a callback from the service cannot fail here.
        try
        {
            if( this.handler != null ) {
                this.handler.sendSetConnInfoToServer();
                this.handler.sendSetMobileInformation();
                this.handler.sendSetPCInformation(null, null);
            }
        }
        catch(Exception e)
        {

        }
    }
    // 상태(STUN연결)
    @Override
    public void onConnectStun()  {
        // Queues the STUN "connecting" text, which is the direct connecting string followed by
        // Home_ConnectMode2.
        if( this.handler != null ) {
            this.handler.sendSetConnInfoToStun();
            this.handler.sendSetMobileInformation();
            this.handler.sendSetPCInformation(null, null);
        }
    }
    // 상태(ready)
    @Override
    public void onConnectReady()  {
        // The ready state reuses the direct "connecting" string with no suffix, so on screen it
        // looks the same as a direct attempt.
        if( this.handler != null ) {
            this.handler.sendSetConnInfoToReady();
            this.handler.sendSetMobileInformation();
            this.handler.sendSetPCInformation(null, null);
        }
    }
    // 연결 성공함(번개모드인지 서버모드인지 파라미터를 통해 분리됨)
    @Override
    public void onConnectSuccess(BackgroundServiceSessionInfoDomain sessionInformation, int mode)
    {
        // Each mode queues its own connection-info flag, then the phone line, then the PC name and
        // IP. Any mode other than relay or direct falls into the STUN branch. sessionInformation
        // must not be null here.
        if( mode == UDP.M_SERVER_RELAY )
        {
            if( this.handler != null ) {
                this.handler.sendSetConnInfoServerRelay();
                this.handler.sendSetMobileInformation();
                this.handler.sendSetPCInformation(sessionInformation.getPcName(), sessionInformation.getIpAddress());
            }
        } else if( mode == UDP.M_SERVER_DIRECT )
        {
            if( this.handler != null ) {
                this.handler.sendSetConnInfoDirect();
                this.handler.sendSetMobileInformation();
                this.handler.sendSetPCInformation(sessionInformation.getPcName(), sessionInformation.getIpAddress());
            }
        }
        else
        {
            if( this.handler != null ) {
                this.handler.sendSetConnInfoStun();
                this.handler.sendSetMobileInformation();
                this.handler.sendSetPCInformation(sessionInformation.getPcName(), sessionInformation.getIpAddress());
            }
        }
        // Runs even when handler is null; setBackupText posts through handler, and the resulting
        // exception is caught and printed there.
        setBackupText();
    }
    // 연결 실패함..
    @Override
    public void onConnectFail(PCAgentNetworkInfoDomain connectingAgentInfo)
    {
        // The failed agent argument is ignored, and the PC line is left as it was rather than
        // cleared.
        if( this.handler != null ) {
            this.handler.sendSetConnInfoNoConn();
            this.handler.sendSetMobileInformation();
        }
    }
    //현재 등록된 PC에이전트의 갯수
    @Override
    public void onAgentNetworkInformationEvent(int pcAgentCount)
    {
        // Logs the count, then chooses between the no-agent text and the init state. It does not
        // check handler for null, so onCreateView must have run first.
        LogWrapper.getInstance().print("count : " + pcAgentCount);
        if( pcAgentCount == 0 )
        {
            this.handler.sendSetConnInfoNoAgent();
        } else
        {
            this.handler.sendSetConnectionInfoInit();
        }
    }
    // 새로운 에이전트 리스트 갱신됨
    @Override
    public void onChangeAgentList(List<PCAgentNetworkInfoDomain> pcAgentInfoList)
    {
        // Only an empty list changes the screen, switching it to the no-agent text; a non-empty
        // list leaves the current display alone.
        if(pcAgentInfoList.size() == 0)        {
            if(this.handler != null) {
                this.handler.sendSetConnInfoNoAgent();
                this.handler.sendSetMobileInformation();
            }
        } else {
            pcAgentInfoList.size();
        }
    }
    // pc에이전트가 여러명일 때 사용
    @Override
    public void onMultipleAgentList(List<PCAgentNetworkInfoDomain> pcAgentInfoList) { }
    @Override
    public void onChangeEmail(){ }
    @Override
    public void onChangePassword(){ }
    @Override
    public void onOtherAgentLogin(String macAddress){ }

    // 연결 종료
    @Override
    public void onConnectClose(){ }
    // connect deny
    @Override
    public void onConnectDeny() {

    }

    // pc에이전트 version 받았을때 처리 여기서는 FORCE_VERSION과 비교하여 업데이트 권장 다이얼로그를 띄워줌.
    @Override
    public void onConnectPCInformation(int pcAgentVersion)
    {
        // Compares the agent's version with FORCE_VERSION. A higher version shows the app-update
        // dialog, which opens the Play Store and closes the activity; a lower one shows the
        // PC-update notice; an equal version does nothing. getActivity must be non-null when this
        // is called.
        if(pcAgentVersion > FlyingFileApplication.FORCE_VERSION)
        {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String strTitle = getString(R.string.Dialog_Password_Title);
                    String strMessage = getString(R.string.Dialog_Update_Message);
                    // The two integer arguments are passed to DialogOneButton as they are; the
                    // title reuses the password dialog title string.
                    final DialogOneButton dlg_Alert = new DialogOneButton(getActivity(), strTitle, strMessage, 3, 1);
                    dlg_Alert.show();
                    dlg_Alert.setOnOkListener(getString(R.string.Caption_Button_Ok), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dlg_Alert.dismiss();
                        }
                    });

                    // Tied to dismissal, not to the OK button, so closing the dialog in any way
                    // leads to the Play Store page and finishing the activity.
                    dlg_Alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            PackageUtil.getInstance().showGooglePlayThisPackage(getActivity());
                            getActivity().finish();
                        }
                    });
                }
            });
        }
        else if (pcAgentVersion < FlyingFileApplication.FORCE_VERSION)
        {
            // This notice only dismisses, so the app keeps running with an older PC agent.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String strTitle = getString(R.string.Dialog_Password_Title);
                    String strMessage = getString(R.string.Dialog_PC_Update_Message);
                    final DialogOneButton dlg_Alert = new DialogOneButton(getActivity(), strTitle, strMessage, 3, 1);
                    dlg_Alert.show();
                    dlg_Alert.setOnOkListener(getString(R.string.Caption_Button_Ok), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dlg_Alert.dismiss();
                        }
                    });
                }
            });
        }
    }
    // 네트워크 상태변경에 따라 모바일 정보(ip주소 등)를 갱신
    @Override
    public void onNetworkStateChange()
    {
        // Only the phone line depends on the network, so nothing else is refreshed.
        if( this.handler != null )
            this.handler.sendSetMobileInformation();
    }
    // server drop account
    @Override
    public void onDropAccount()
    {

    }
    // 각종이벤트 및 변경사항을 처리하는 핸들러
    @SuppressLint("HandlerLeak")
    public class HomeFragmentEventHandler extends Handler
    {
        // 모바일 정보(ip주소 등) 업데이트를 할 때 사용되는 flag
        private static final int HANDLER_FLAG_MOBILEINFORMATION = 10;

        // pcAgent의 정보(이름, ip주소)
        private static final int HANDLER_FLAG_PCINFORMATION = 20;

        // pcAgent와 서버릴레이방식 으로 연결을 했다고 업데이트 할 때 사용되는 flag
        private static final int HANDLER_FLAG_RELAYCONNECTION_INFORMATION = 30;
        // pcAgent와 직접연결방식 으로 연결을 했다고 업데이트 할 때 사용되는 flag
        private static final int HANDLER_FLAG_DIRECTCONNECTION_INFORMATION = 40;

        // pcAgent가 없다고 업데이트 할 때 사용되는 flag
        private static final int HANDLER_FLAG_PCAGENT_NOT_INFO = 50;
        // pcAgent가 있지만 연결을 하지 않고 있다고 업데이트 할 때 사용되는 flag
        private static final int HANDLER_FLAG_PCAGENT_NO_CONNECTION = 60;

        // pcAgent가 연결을 시도하고 있다고 나온 상태 ("연결중")
        private static final int HANDLER_FLAG_CONNECTING_TO_DIRECT = 70;
        /**
         * The "connecting" flags for server relay, STUN and ready; each has its own case in
         * handleMessage.
         */
        private static final int HANDLER_FLAG_CONNECTING_TO_SERVER = 80;

        private static final int HANDLER_FLAG_CONNECTING_TO_STUN = 100;
        private static final int HANDLER_FLAG_CONNECTING_TO_READY = 101;

        // 연결 정보 초기화를 알리는 플래그
        private static final int HANDLER_FLAG_PCAGENT_CONNECTINFO_INIT = 90;

        /**
         * Set after a STUN session succeeds; kept apart from the STUN "connecting" flag, 100.
         */
        private static final int HANDLER_FLAG_STUNCONNECTION_INFORMATION = 110;

        /**
         * The fragment passed in at construction. onCreateView passes this, so it is the same
         * object whose fields handleMessage also reads without the homeFragment prefix.
         */
        private WithAgentHomeFragment homeFragment = null;

        // 생성자
        public HomeFragmentEventHandler(WithAgentHomeFragment homeFragment)
        {
            this.homeFragment = homeFragment;
        }
        // pc에이전트 연결 정보초기화
        public void sendSetConnectionInfoInit()
        {
            // Each send method wraps a single flag int under the "flag" key in a Bundle and queues
            // it. Calls from any thread are handled later, one at a time and in order, on this
            // handler's thread.
            Message msg = new Message();
            Bundle bundle = new Bundle();
            bundle.putInt("flag", HANDLER_FLAG_PCAGENT_CONNECTINFO_INIT);
            msg.setData(bundle);
            this.sendMessage(msg);
        }
        // 모바일 정보 업데이트
        public void sendSetMobileInformation()
        {
            Message msg = new Message();
            Bundle bundle = new Bundle();
            bundle.putInt("flag", HANDLER_FLAG_MOBILEINFORMATION);
            msg.setData(bundle);
            this.sendMessage(msg);
        }
        // pcServer 이름 및 ip주소 업데이트
        public void sendSetPCInformation(String serverName, String ipAddress)
        {
            // Name and IP travel in the same Bundle; if either is null, the handler shows the
            // no-PC text instead of the pair.
            Message msg = new Message();
            Bundle bundle = new Bundle();
            bundle.putInt("flag", HANDLER_FLAG_PCINFORMATION);
            bundle.putString("name", serverName);
            bundle.putString("ip", ipAddress);
            msg.setData(bundle);
            this.sendMessage(msg);
        }
        // pcServer와 서버릴레이 정보 업데이트
        public void sendSetConnInfoServerRelay()
        {
            Message msg = new Message();
            Bundle bundle = new Bundle();
            bundle.putInt("flag", HANDLER_FLAG_RELAYCONNECTION_INFORMATION);
            msg.setData(bundle);
            this.sendMessage(msg);
        }
        // pcServer와 직접연결(번개연결) 정보 업데이트
        public void sendSetConnInfoDirect()
        {
            Message msg = new Message();
            Bundle bundle = new Bundle();
            bundle.putInt("flag", HANDLER_FLAG_DIRECTCONNECTION_INFORMATION);
            msg.setData(bundle);
            this.sendMessage(msg);
        }
        // pcServer와 STUN 연결 정보 업데이트
        public void sendSetConnInfoStun()
        {
            Message msg = new Message();
            Bundle bundle = new Bundle();
            bundle.putInt("flag", HANDLER_FLAG_STUNCONNECTION_INFORMATION);
            msg.setData(bundle);
            this.sendMessage(msg);
        }

        // 클라이언트 단에 등록된 pcServer가 없음(자동연결 하지 않는 경우)을 업데이트
        public void sendSetConnInfoNoAgent()
        {
            // Logged before queueing, so the log shows when the request was made rather than when
            // the text changed.
            LogWrapper.getInstance().print("sendSetConnInfoNoAgent");
            Message msg = new Message();
            Bundle bundle = new Bundle();
            bundle.putInt("flag", HANDLER_FLAG_PCAGENT_NOT_INFO);
            msg.setData(bundle);
            this.sendMessage(msg);
        }
        // 클라이언트 단에 등록된 pcServer가 있지만 연결이 되지 않음을 업데이트(자동연결, 혹은 수동연결인 경우)
        public void sendSetConnInfoNoConn()
        {
            Message msg = new Message();
            Bundle bundle = new Bundle();
            bundle.putInt("flag", HANDLER_FLAG_PCAGENT_NO_CONNECTION);
            msg.setData(bundle);
            this.sendMessage(msg);
        }
        // 클라이언트 단에 등록된 pcServer와 직접연결(번개)로 연결을 시도하고 있음( "연결중" 텍스트 업데이트)
        public void sendSetConnInfoToDirect()
        {
            Message msg = new Message();
            Bundle bundle = new Bundle();
            bundle.putInt("flag", HANDLER_FLAG_CONNECTING_TO_DIRECT);
            msg.setData(bundle);
            this.sendMessage(msg);
        }
        // 클라이언트 단에 등록된 pcServer와 서버연결방식으로 연결을 시도하고 있음( "연결중" 텍스트 업데이트)
        public void sendSetConnInfoToServer()
        {
            Message msg = new Message();
            Bundle bundle = new Bundle();
            bundle.putInt("flag", HANDLER_FLAG_CONNECTING_TO_SERVER);
            msg.setData(bundle);
            this.sendMessage(msg);
        }
        // stun
        public void sendSetConnInfoToStun()
        {
            Message msg = new Message();
            Bundle bundle = new Bundle();
            bundle.putInt("flag", HANDLER_FLAG_CONNECTING_TO_STUN);
            msg.setData(bundle);
            this.sendMessage(msg);
        }
        // ready
        public void sendSetConnInfoToReady()
        {
            Message msg = new Message();
            Bundle bundle = new Bundle();
            bundle.putInt("flag", HANDLER_FLAG_CONNECTING_TO_READY);
            msg.setData(bundle);
            this.sendMessage(msg);
        }


        /**
         * Runs on the handler's thread and reads only the "flag" int to choose a view update. The
         * branches catch most exceptions themselves, so a detached activity or missing string
         * usually leaves a view unchanged instead of failing.
         */
        @SuppressLint("RtlHardcoded")
        @Override
        public void handleMessage(Message msg)
        {
            // Scratch values shared by the cases below and reset to null on every message; mac
            // also holds IP and label text despite its name.
            String text = null;
            WifiInfo wifiInfo = null;
            String wifiText = null;
            NetworkInfo levelxInfo = null;
            NetworkInfo wifiInfoResult = null;
            String mac = null;
            String strModeText = null;

            Bundle bundle = msg.getData();
            // A message without a "flag" entry reads as 0, which matches no case, so it changes
            // nothing.
            int flag = bundle.getInt("flag");

            switch (flag)
            {
                // 모바일 정보 갱신
                case HANDLER_FLAG_MOBILEINFORMATION:
                    try
                    {
                        // The phone line starts with the device model, for example "Pixel 5", and
                        // the address found below is added after it.
                        text = Build.MODEL;

                        // Mobile data is checked before WiFi, so with both connected the mobile
                        // local IP address is shown.
                        ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
                        if (connectivityManager != null)
                        {
                            levelxInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                            wifiInfoResult = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                            if (levelxInfo != null && levelxInfo.isConnected()) {
                                mac = LocalNetworkInfoUtil.getInstance().getLocalIpAddress();
                            } else if (wifiInfoResult != null && wifiInfoResult.isConnected()) {
                                // On WiFi the address comes from LocalNetworkInfoUtil's network
                                // info for the activity instead of the generic local-address
                                // lookup used for mobile.
                                mac = LocalNetworkInfoUtil.getInstance().getNetworkInfo(getActivity()).getIpAddress();
                            } else {
                                // 3000: 유선 LAN
                                if(NetworkUtil.getInstance().getNetworkMode(getActivity()) == 3000)
                                    mac = getString(R.string.Home_Network_Ethernet);
                                else
                                    mac = getActivity().getString(R.string.Home_NoNetwork);
                            }
                        }
                        // Two lines hold the model and the bracketed address; if the connectivity
                        // service were unavailable, mac stays null and is printed as "null".
                        homeFragment.tv_MobileInfo.setLines(2);
                        text = String.format("%s\n[ %s ]", text, mac);
                        homeFragment.tv_MobileInfo.setText(text);
                    }catch (Exception e)
                    {
                        e.printStackTrace();
                    }

                    break;
                // pc에이전트 정보 갱신
                case HANDLER_FLAG_PCINFORMATION:
                    // Both values come from sendSetPCInformation; the reset callbacks pass null
                    // for each, which selects the no-PC text.
                    String serverName = bundle.getString("name");
                    String ipAddress = bundle.getString("ip");

                    try {
                        // Either value being null is enough to show the no-PC text; the pair is
                        // shown only when both are present.
                        if(serverName == null || ipAddress == null)
                        {
                            text = getString(R.string.Home_NoPCInfo);
                            text = String.format("%s", text);
                        }
                        else
                            text = String.format("%s\n[ %s ]", serverName, ipAddress);
                    }
                    catch (Exception e){}

                    // Kept separate from the text building so that a failure there still sets
                    // whatever text was produced, possibly null.
                    try{homeFragment.tv_PCInfo.setText(text);}catch(Exception e){}
                    break;
                // 서버 릴레이 방식의 연결 정보 갱신
                case HANDLER_FLAG_RELAYCONNECTION_INFORMATION:
                    {
                        // Picks a mode label from NetworkUtil's code. Mobile data gets an orange
                        // HTML font tag, WiFi gets the SSID and any unknown code gets an empty
                        // label.
                        switch (NetworkUtil.getInstance().getNetworkMode(getActivity())) {
                            // 3G / LTE
                            case 2000: {
                                strModeText = "<font color = '#f58d04'>3G / LTE</font>";
                                break;
                            }
                            // WiFi
                            case 1000: {
                                try {
                                    // The SSID is usually reported in quotes, so they are
                                    // stripped; for example "\"Office\"" becomes Office and the
                                    // label reads "WiFi - Office".
                                    wifiInfo = ((WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
                                    if (wifiInfo != null)
                                        wifiText = wifiInfo.getSSID().replace("\"", "");
                                    else
                                        wifiText = null;
                                }catch(Exception e)
                                {
                                    // A failure leaves the inner switch with strModeText still
                                    // null, so the label below shows "[ null ]".
                                    break;
                                }
                                if(wifiText != null)
                                    try{
                                        strModeText = "WiFi - " + wifiText;
                                    }catch(Exception e)
                                    {
                                        strModeText = "WiFi";
                                    }else
                                    strModeText = "WiFi";

                                break;
                            }
                            // 유선 LAN
                            case 3000: {
                                strModeText = getString(R.string.Home_Network_Ethernet);
                                break;
                            }
                            // 연결 없음
                            case 0: {
                                strModeText = "UnConnected";
                                break;
                            }
                            default: {
                                strModeText = "";
                                break;
                            }
                        }

                        // The later setGravity call in this branch overrides this one before the
                        // frame is drawn, so the text ends up centred.
                        homeFragment.ll_ConnectionInfoWrapper.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                        try{
                            // The relay label comes from a string resource and is wrapped in the
                            // same orange font tag used for the mobile-data label.
                            mac = getActivity().getString(R.string.HomeView_ConnectingMode_ServerMode);
                        }catch(Exception e){}

                        text = "<font color = '#f58d04'>" + mac + "</font>";

                        try {
                            // The <br> and brackets are HTML because the whole text goes through
                            // Html.fromHtml, which also turns the font tags into colours.
                            text = String.format("%s<br>[ %s ]", text, strModeText);
                        }catch (Exception e){}

                        homeFragment.ll_ConnectionInfoWrapper.setGravity(Gravity.CENTER);
                        homeFragment.ll_DataInfo.setVisibility(View.GONE);

                        try{
                            homeFragment.tv_ConnectionInfo.setText(Html.fromHtml(text));
                            homeFragment.ll_ConnectionInfo.setVisibility(View.VISIBLE);
                        }catch(Exception e){}

                        (new Thread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                try
                                {
                                    // Runs on a new thread with the stored account and password,
                                    // so the user lookup does not block the main thread. Only view
                                    // changes are posted back.
                                    final ProductionDomain info =  ProductionUtil.getInstance().getUserInfo(SharedPreferenceUtil.getInstance().getAccount(getActivity()), SharedPreferenceUtil.getInstance().getPassword(getActivity()));
                                    if(homeFragment.tv_DataInfo != null)
                                    {
                                        // Posting to the view's queue brings the result back to
                                        // the main thread; the Runnable is skipped if tv_DataInfo
                                        // is null when the lookup ends.
                                        homeFragment.tv_DataInfo.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                // With no user info and a direct session, the data
                                                // line is cleared and hidden; with no info on any
                                                // other session it is left as it was.
                                                if (info == null) {
                                                    if(((WithAgentFragment)getParentFragment()).backgroundService.getSessionInformation().getMessageParam().isServerrelay() == UDP.M_SERVER_DIRECT)
                                                    {
                                                        homeFragment.tv_DataInfo.setText("");
                                                        homeFragment.ll_DataInfo.setVisibility(View.GONE);
                                                    }
                                                } else {
                                                    String dataInfo = null;
                                                    // Both raw values are divided by 1024 × 1024; for
                                                    // example 3,145,728 becomes 3.0 and 104,857,600
                                                    // becomes 100.0.
                                                    double currentData = (double) info.getdCurrentData() / ((double)1024 * (double)1024);
                                                    double capacity = (double) info.getdCapacity() / ((double)1024 * (double)1024);
                                                    // Usage within 1 of the capacity is shown as full.
                                                    // For example, capacity 100.0 with usage 99.5 is
                                                    // above 99.0, so it becomes 100.0; the (int) casts
                                                    // below then drop fractions.
                                                    if(currentData > capacity - 1.0f)
                                                    {
                                                        currentData = capacity;
                                                    }
                                                    try {
                                                        dataInfo = String.format(getActivity().getString(R.string.Home_Caption_DataInfo), (int) currentData, (int) capacity);
                                                    } catch (Exception e) {
                                                    }

                                                    // The text is set only while the parent's service
                                                    // reports server relay, so a result arriving after a
                                                    // switch to another mode is not shown.
                                                    if (((WithAgentFragment) getParentFragment()).backgroundService.isServerRelay() == UDP.M_SERVER_RELAY) {
                                                        try {
                                                            homeFragment.tv_DataInfo.setText(dataInfo);
                                                        } catch (Exception e) {
                                                        }
                                                        // The line count is known only after layout, so the
                                                        // size is checked 500 ms later and reduced to 13
                                                        // when the text wraps.
                                                        homeFragment.tv_DataInfo.postDelayed(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                if (homeFragment.tv_DataInfo.getLineCount() > 1) {
                                                                    try {
                                                                        homeFragment.tv_DataInfo.setTextSize(13.0f);
                                                                    } catch (Exception ee) {
                                                                    }
                                                                }
                                                            }
                                                        }, 500);
                                                    }
                                                }
                                                } catch (Exception e) {
                                                }
                                            }
                                        });
                                    }
                                }
                                catch(Exception e){}
                            }
                        })).start();

                        break;

                    }
                // 직접연결연결 정보 갱신
                case HANDLER_FLAG_DIRECTCONNECTION_INFORMATION:
                    // Same mode-label rules as the relay branch, but the direct label is shown
                    // without the orange tag around it.
                    switch (NetworkUtil.getInstance().getNetworkMode(getActivity())) {
                        // 3G / LTE
                        case 2000: {
                            strModeText = "<font color = '#f58d04'>3G / LTE</font>";
                            break;
                        }
                        // WiFi
                        case 1000: {
                            try {
                                wifiInfo = ((WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
                                if (wifiInfo != null)
                                    wifiText = wifiInfo.getSSID().replace("\"", "");
                                else
                                    wifiText = null;
                            }catch(Exception e)
                            {
                                // As in the relay branch, a WiFi lookup failure leaves the label
                                // null.
                                break;
                            }
                            if (wifiText != null)
                                try{
                                    strModeText = "WiFi - " + wifiText;
                                }catch(Exception e)
                                {
                                    strModeText = "WiFi";
                                }
                            else
                                strModeText = "WiFi";

                            break;
                        }
                        // 유선 LAN
                        case 3000: {
                            strModeText = getString(R.string.Home_Network_Ethernet);
                            break;
                        }
                        // 연결 없음
                        case 0: {
                            strModeText = "UnConnected";
                            break;
                        }
                        default: {
                            strModeText = "";
                            break;
                        }
                    }

                    // The direct mode string is the first part of the two-line HTML text built
                    // below.
                    try{
                        mac = getActivity().getString(R.string.HomeView_ConnectingMode_DirectMode);
                    }catch(Exception e){}
                    homeFragment.ll_ConnectionInfoWrapper.setGravity(Gravity.CENTER);

                    try {
                        // For example, the direct label with a WiFi SSID gives "label<br>[ WiFi -
                        // Home ]", which fromHtml shows as two lines.
                        text = String.format("%s<br>[ %s ]", mac, strModeText);
                    }catch (Exception e){}

                    homeFragment.ll_ConnectionInfoWrapper.setGravity(Gravity.CENTER);
                    homeFragment.ll_DataInfo.setVisibility(View.GONE);
                    try{
                        homeFragment.tv_ConnectionInfo.setText(Html.fromHtml(text));
                        homeFragment.ll_ConnectionInfo.setVisibility(View.VISIBLE);

                    }catch(Exception e){}
                    break;
                // 스턴연결 정보 갱신
                case HANDLER_FLAG_STUNCONNECTION_INFORMATION:
                    // Same label rules as the direct branch; only the heading text differs.
                    switch (NetworkUtil.getInstance().getNetworkMode(getActivity())) {
                        // 3G / LTE
                        case 2000: {
                            strModeText = "<font color = '#f58d04'>3G / LTE</font>";
                            break;
                        }
                        // WiFi
                        case 1000: {
                            try {
                                wifiInfo = ((WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
                                if (wifiInfo != null)
                                    wifiText = wifiInfo.getSSID().replace("\"", "");
                                else
                                    wifiText = null;
                            }catch(Exception e)
                            {
                                break;
                            }
                            if (wifiText != null)
                                try{
                                    strModeText = "WiFi - " + wifiText;
                                }catch(Exception e)
                                {
                                    strModeText = "WiFi";
                                }
                            else
                                strModeText = "WiFi";

                            break;
                        }
                        // 유선 LAN
                        case 3000: {
                            strModeText = getString(R.string.Home_Network_Ethernet);
                            break;
                        }
                        // 연결 없음
                        case 0: {
                            strModeText = "UnConnected";
                            break;
                        }
                        default: {
                            strModeText = "";
                            break;
                        }
                    }

                    try{
                        // The STUN heading is the direct mode string followed by
                        // Home_ConnectMode2, joined without a separator.
                        mac = getActivity().getString(R.string.HomeView_ConnectingMode_DirectMode)
                                + getActivity().getString(R.string.Home_ConnectMode2);
                    }catch(Exception e){}
                    homeFragment.ll_ConnectionInfoWrapper.setGravity(Gravity.CENTER);

                    try {
                        text = String.format("%s<br>[ %s ]", mac, strModeText);
                    }catch (Exception e){}

                    homeFragment.ll_ConnectionInfoWrapper.setGravity(Gravity.CENTER);
                    homeFragment.ll_DataInfo.setVisibility(View.GONE);
                    try{
                        homeFragment.tv_ConnectionInfo.setText(Html.fromHtml(text));
                        homeFragment.ll_ConnectionInfo.setVisibility(View.VISIBLE);

                    }catch(Exception e){}
                    break;
                // 클라이언트 단에 등록된 pcServer가 없음(자동연결 하지 않는 경우)
                case HANDLER_FLAG_PCAGENT_NOT_INFO:
                    // Shows the plain no-agent string, uncoloured; a failure setting it is logged
                    // with the exception message instead of being swallowed.
                    LogWrapper.getInstance().print("HANDLER_FLAG_PCAGENT_NOT_INFO");
                    strModeText = null;
                    try{
                        strModeText = getActivity().getString(R.string.Home_NoAgent);
                    }catch(Exception e){}
                    homeFragment.ll_ConnectionInfoWrapper.setGravity(Gravity.CENTER);
                    homeFragment.ll_DataInfo.setVisibility(View.GONE);
                    try{
                        homeFragment.tv_ConnectionInfo.setText(strModeText);
                        homeFragment.ll_ConnectionInfo.setVisibility(View.VISIBLE);
                    }catch(Exception e){
                        LogWrapper.getInstance().print("exception : " + e.getMessage());
                    }

                    break;
                // 클라이언트 단에 등록된 pcServer가 있지만 연결이 되지 않음(자동연결, 혹은 수동연결인 경우)
                case HANDLER_FLAG_PCAGENT_NO_CONNECTION:
                    strModeText = null;
                    try{
                        // If the string lookup fails, strModeText stays null, and
                        // strModeText.length() below throws inside the try, leaving the view
                        // unchanged.
                        strModeText = getActivity().getString(R.string.Home_NoConnectMode);
                    }catch(Exception e){}
                    homeFragment.ll_ConnectionInfoWrapper.setGravity(Gravity.CENTER);
                    homeFragment.ll_DataInfo.setVisibility(View.GONE);
                    try{
                        SpannableStringBuilder builder = new SpannableStringBuilder(strModeText);
                        // The orange span covers the whole string; setText("") followed by append
                        // ensures the view holds only this styled text.
                        builder.setSpan(new ForegroundColorSpan(Color.parseColor("#f58d04")), 0, strModeText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        homeFragment.tv_ConnectionInfo.setText("");
                        homeFragment.tv_ConnectionInfo.append(builder);
                        homeFragment.ll_ConnectionInfo.setVisibility(View.VISIBLE);
                    }catch(Exception e){}

                    break;
                // 클라이언트 단에 등록된 pcServer와 직접연결(번개)로 연결을 시도하고 있음( "연결중" 텍스트 업데이트)
                case HANDLER_FLAG_CONNECTING_TO_DIRECT:
                    strModeText = null;
                    try{
                        strModeText = getActivity().getString(R.string.Connecting_Direct);
                    }catch(Exception e){}
                    homeFragment.ll_ConnectionInfoWrapper.setGravity(Gravity.CENTER);
                    // Unqualified field access reaches the same fragment's ll_DataInfo, because
                    // the handler was built with this fragment.
                    ll_DataInfo.setVisibility(View.GONE);
                    try{
                        SpannableStringBuilder builder = new SpannableStringBuilder(strModeText);
                        builder.setSpan(new ForegroundColorSpan(Color.parseColor("#f58d04")), 0, strModeText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        homeFragment.tv_ConnectionInfo.setText("");
                        homeFragment.tv_ConnectionInfo.append(builder);
                        homeFragment.ll_ConnectionInfo.setVisibility(View.VISIBLE);
                    }catch(Exception e){}

                    break;
                case HANDLER_FLAG_CONNECTING_TO_SERVER:
                    strModeText = null;
                    try{
                        strModeText = getActivity().getString(R.string.Connecting_Server);
                    }catch(Exception e){}
                    homeFragment.ll_ConnectionInfoWrapper.setGravity(Gravity.CENTER);
                    ll_DataInfo.setVisibility(View.GONE);
                    try{
                        SpannableStringBuilder builder = new SpannableStringBuilder(strModeText);
                        builder.setSpan(new ForegroundColorSpan(Color.parseColor("#f58d04")), 0, strModeText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        // These unqualified fields are the enclosing fragment's, the same views
                        // the other branches reach through homeFragment.
                        tv_ConnectionInfo.setText("");
                        tv_ConnectionInfo.append(builder);
                        ll_ConnectionInfo.setVisibility(View.VISIBLE);
                    }catch(Exception e){}

                    break;
                case HANDLER_FLAG_CONNECTING_TO_STUN:
                    strModeText = null;
                    try{
                        // The STUN "connecting" text is the direct connecting string with
                        // Home_ConnectMode2 appended, matching how the STUN success heading is
                        // built.
                        strModeText = getActivity().getString(R.string.Connecting_Direct);
                        strModeText += getActivity().getString(R.string.Home_ConnectMode2);
                    }catch(Exception e){}
                    homeFragment.ll_ConnectionInfoWrapper.setGravity(Gravity.CENTER);
                    ll_DataInfo.setVisibility(View.GONE);
                    try{
                        SpannableStringBuilder builder = new SpannableStringBuilder(strModeText);
                        builder.setSpan(new ForegroundColorSpan(Color.parseColor("#f58d04")), 0, strModeText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        homeFragment.tv_ConnectionInfo.setText("");
                        homeFragment.tv_ConnectionInfo.append(builder);
                        homeFragment.ll_ConnectionInfo.setVisibility(View.VISIBLE);
                    }catch(Exception e){}
                    break;

                case HANDLER_FLAG_CONNECTING_TO_READY:
                    strModeText = null;
                    try{
                        // Ready shows the same orange direct "connecting" string as the direct
                        // case, with no suffix.
                        strModeText = getActivity().getString(R.string.Connecting_Direct);
                    }catch(Exception e){}
                    homeFragment.ll_ConnectionInfoWrapper.setGravity(Gravity.CENTER);
                    ll_DataInfo.setVisibility(View.GONE);
                    try{
                        SpannableStringBuilder builder = new SpannableStringBuilder(strModeText);
                        builder.setSpan(new ForegroundColorSpan(Color.parseColor("#f58d04")), 0, strModeText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        homeFragment.tv_ConnectionInfo.setText("");
                        homeFragment.tv_ConnectionInfo.append(builder);
                        homeFragment.ll_ConnectionInfo.setVisibility(View.VISIBLE);
                    }catch(Exception e){}
                    break;

                // pc에이전트 연결 정보 초기화
                case HANDLER_FLAG_PCAGENT_CONNECTINFO_INIT:
                    try
                    {
                        // Hides both panels and restores the sync warning text, dropping any
                        // backup date; any exception, such as the views not existing yet, is
                        // swallowed.
                        homeFragment.ll_DataInfo.setVisibility(View.GONE);
                        homeFragment.ll_ConnectionInfo.setVisibility(View.GONE);
                        homeFragment.tv_fragment_home_backup.setText(getResources().getString(R.string.syncro_warring3));
                    }
                    catch (Exception e)
                    {

                    }
                    break;
            }
            // Passed to the base Handler after handling; its default handleMessage does nothing.
            super.handleMessage(msg);
        }
    }

}
