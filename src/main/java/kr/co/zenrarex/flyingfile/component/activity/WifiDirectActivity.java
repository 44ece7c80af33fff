/*
 * Drives a Wi-Fi Direct peer screen. onCreate builds the views and filters, opens a P2P channel
 * kept in WifiDirect, and registers mWifiP2PReceiver, whose broadcasts feed peer lists, connection
 * info and the local device name back into this activity. Discovery goes through
 * discoverPeerOnThread, a background loop that calls discoverPeers every 3 seconds until a success
 * callback sets isDiscoverSuccess. Tapping an available peer starts a push-button connect; once a
 * group forms, onConnectionInfoAvailable starts SocketServerService on the group owner or
 * SocketClientService on the other device, passing the owner's host address. The Wi-Fi state seen
 * at startup is saved in isWifiEnabled and put back in finish, which also cancels connects,
 * removes the group and stops discovery.
 */
package kr.co.zenrarex.flyingfile.component.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Iterator;

import kr.co.zenrarex.flyingfile.FlyingFileApplication;
import kr.co.zenrarex.flyingfile.R;
import kr.co.zenrarex.flyingfile.SideMenuActivity;
import kr.co.zenrarex.flyingfile.adapter.WifiDirectActivityDeviceAdapter;
import kr.co.zenrarex.flyingfile.common.dialog.DialogTwoButton;
import kr.co.zenrarex.flyingfile.common.dialog.FakeDialogActivity;
import kr.co.zenrarex.flyingfile.component.service.SocketClientService;
import kr.co.zenrarex.flyingfile.component.service.SocketServerService;
import kr.co.zenrarex.flyingfile.component.service.wifidirect.WifiDirectServiceManager;
import kr.co.zenrarex.flyingfile.util.Log;
import kr.co.zenrarex.flyingfile.util.ScanWifiUtil;
import kr.co.zenrarex.flyingfile.util.WifiDirectFileExplorerActivityUtil;
import kr.co.zenrarex.flyingfile.util.dialog.DialogTwoButtonUtil;
import kr.co.zenrarex.flyingfile.util.dialog.TwoButtonDialogCancelCallback;
import kr.co.zenrarex.flyingfile.util.dialog.TwoButtonDialogOKCallback;
import kr.co.zenrarex.flyingfile.wifidirect.WifiDirect;
import kr.co.zenrarex.flyingfile.wifidirect.WifiDirectSocket;
import kr.co.zenrarex.util.SharedPreferenceUtil;

@SuppressLint("NewApi")
public class WifiDirectActivity extends SideMenuActivity
        implements WifiP2pManager.PeerListListener, WifiP2pManager.ConnectionInfoListener, AdapterView.OnItemClickListener, View.OnClickListener, WifiP2pManager.ActionListener, WifiP2pManager.ChannelListener {
    /**
     * Location prompt from onLocation, kept so that a second dialog is not opened while this one
     * is still showing.
     */
    DialogTwoButton gpsDialog;

    /**
     * Gate checked before every call to discoverPeerOnThread; it starts true and nothing in this
     * class changes it.
     */
    boolean isAllowDiscoverPeers = true;


    private WifiP2pManager mWifiP2pManager = null;
    private IntentFilter mWifiP2PIntentFilter = null;
    private IntentFilter mWifiIntentFilter = null;
    private ListView lv_Peers = null;
    private TextView tv_MyName = null; //내장 기기명 표시
    private WifiDirectActivityDeviceAdapter mAdapter = null;
    private Button btn_Refresh = null;
    private LinearLayout ll_WaitDevice = null;

    /**
     * Wi-Fi enabled state captured in initSystemConfiguration before Wi-Fi may be switched on;
     * finish restores it and returns it as the "iswifi" result extra.
     */
    private boolean isWifiEnabled = false;


    private ImageButton ib_SideMenu = null;
    /**
     * Set in onResume when the stored Wi-Fi Direct disconnect flag is false, meaning a peer was
     * tapped earlier; finish then cycles Wi-Fi off and back on.
     */
    boolean isDisConnectWifi = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.view_mtom2);
        StartActivity.actList.add(this);
        TabMainActivity.isForeground = true;

        // Order matters: initInstance creates the filters and views, initIntentFilter fills the
        // filters, and initEvent attaches listeners to views that must already exist.
        initInstance();
        initIntentFilter();
        initEvent();

        // The channel's disconnect callback is this activity's onChannelDisconnected; storing the
        // channel statically in WifiDirect lets every later P2P call and other classes use the
        // same channel.
        WifiDirect.setP2pChannel(mWifiP2pManager.initialize(this, getMainLooper(), this));
        lv_Peers.setAdapter(mAdapter);

        // Runs after the channel is stored because on API 14 and 15 enableP2p passes that channel
        // by reflection.
        initSystemConfiguration();
        // The P2P receiver is registered once here for the whole activity life; finish and
        // onDestroy both try to unregister it.
        this.registerReceiver(mWifiP2PReceiver, mWifiP2PIntentFilter);

        super.onCreate(savedInstanceState);

        // 튜토리얼
        if (!SharedPreferenceUtil.getInstance().getTutorialView2(getBaseContext())) {
            // The tutorial opens at page 2 only when its preference says it has not been viewed
            // and the debug flag is off.
            if(!FlyingFileApplication.DebugEnable) { //건너 뛰기 및 디버깅 옵션
                Intent tutorialintent = new Intent(getBaseContext(), Tutorial2Activity.class);
                tutorialintent.putExtra("page", 2);
                startActivity(tutorialintent);
            }
        }
        // Resets the Wi-Fi Direct disconnect flag to true for the new session; onItemClick sets it
        // to false when a connect is attempted, and onResume reads it.
        SharedPreferenceUtil.getInstance().setWiFiDirectDisConnect(WifiDirectActivity.this,true);

    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    /**
     * 시스템 설정을 바꾼다.
     */
    public void initSystemConfiguration() {
        WifiManager m_WifiMgr = (WifiManager)this.getApplicationContext().getSystemService(WIFI_SERVICE);
        // Saved before any change so that finish can put Wi-Fi back to this state.
        isWifiEnabled = m_WifiMgr.isWifiEnabled();

        /**
         * 와이파이를 연결하고 있지 않다면 SSID가 없다.
         * 처음 앱 설치후 즉시 사용하려고 할때 SSID를 받을 수 없는경우가 생긴다.
         * */

        WifiInfo wifiInfo = m_WifiMgr.getConnectionInfo();
        String ssid = wifiInfo.getSSID();

        // Stores the current SSID in ScanWifiUtil whenever getSSID returns a non-null value.
        if(ssid != null){ //연결되어있을 경우.
            ScanWifiUtil.setStrBeforeSSID(ssid);
        }



        //APIversion 별 P2p 지원가능 처리.
        int currentapiVersion = Build.VERSION.SDK_INT;
        // On API 14 and 15, P2P is switched on through the hidden method. On API 16 and above,
        // Wi-Fi itself is turned on if it is off, because Wi-Fi Direct runs on the Wi-Fi radio.
        if (currentapiVersion == Build.VERSION_CODES.ICE_CREAM_SANDWICH || currentapiVersion == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            enableP2p();
        } else if (currentapiVersion > 15) {
            if (m_WifiMgr.isWifiEnabled() == false) {
                m_WifiMgr.setWifiEnabled(true);
            }
        }

    }

    @Override
    protected void onResume() {
        // Discovery restarts on every resume. If a socket connection is already in progress, the
        // file explorer is opened straight away.
        if(isAllowDiscoverPeers) discoverPeerOnThread();

        if(WifiDirectSocket.getInstance().isConnecting()){
            WifiDirectFileExplorerActivityUtil.run(this);
        }

        // Below KitKat the Wi-Fi state receiver is always registered. On KitKat and above it is
        // registered only after a peer tap has cleared the disconnect flag.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT){
            startReiver();
        }

        if(!SharedPreferenceUtil.getInstance().getWiFiDirectDisConnect(WifiDirectActivity.this)){
            startReiver();
            isDisConnectWifi = true;
        }

        // Checks the location setting each time the screen resumes.
        onLocation();
        super.onResume();
    }

    /**
     * Registers mWifiStateReceiver for Wi-Fi state and network state changes; any exception from
     * registration is ignored. onPause and finish undo it.
     */
    private void startReiver(){
        try {
            if (mWifiStateReceiver != null) {
                registerReceiver(mWifiStateReceiver, mWifiIntentFilter);
            }
        }catch(Exception e){
        }

    }

    @Override
    protected void onPause() {
        // unregisterReceiver throws when the receiver was never registered, for example on KitKat
        // and above while the flag is still true. The catch ignores that.
        try{
            if (mWifiStateReceiver != null) {
                unregisterReceiver(mWifiStateReceiver);
            }
        }catch(Exception e){
        }

        super.onPause();
    }





    public void onLocation(){
        // Only on API 26 and above. A null or empty LOCATION_PROVIDERS_ALLOWED value means no
        // location provider is on, and a two-button dialog offers to open the location settings
        // screen.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            String provider = Settings.Secure.getString(getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            if(provider == null  || provider.length()<= 0 ) {
                if(gpsDialog == null || !gpsDialog.isShowing()) {
                    gpsDialog = DialogTwoButtonUtil.getInstance().showWiFiDirectGPSProvider(this, new TwoButtonDialogOKCallback() {
                        @Override
                        public void onOK(DialogTwoButton dialog) {
                            startActivity(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"));
                            dialog.dismiss();
                        }
                    }, new TwoButtonDialogCancelCallback() {
                        @Override
                        public void onCancel(DialogTwoButton dialog) {
                            dialog.dismiss();
                        }
                    },null);

                }
            }
        }

    }



    @Override
    public void finish() {
        // Each receiver is unregistered in its own try block, so an unregistered state receiver
        // does not stop the rest of the teardown.
        try {
            this.unregisterReceiver(mWifiP2PReceiver);
        }catch(Exception e){

        }
        try{
            this.unregisterReceiver(mWifiStateReceiver);
        }catch(Exception e){

        }
        // Cancels a pending connect, removes any formed group and stops discovery; their results
        // go to this activity's onSuccess and onFailure, which only log.
        mWifiP2pManager.cancelConnect(WifiDirect.getP2pChannel(), this);
        mWifiP2pManager.removeGroup(WifiDirect.getP2pChannel(), this);
        if (Build.VERSION.SDK_INT > 15) {
            if (mWifiP2pManager != null) {
                mWifiP2pManager.stopPeerDiscovery(WifiDirect.getP2pChannel(), this);
            }
        }

        WifiManager m_WifiMgr = (WifiManager)this.getApplicationContext().getSystemService(WIFI_SERVICE);
        // Puts Wi-Fi back to the state saved in initSystemConfiguration; on API 14 and 15 the
        // hidden disableP2p mirrors the earlier enableP2p.
        m_WifiMgr.setWifiEnabled(isWifiEnabled);
        if(Build.VERSION.SDK_INT==Build.VERSION_CODES.ICE_CREAM_SANDWICH || Build.VERSION.SDK_INT==Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1){
            disableP2p();
        }

        Intent i = new Intent();
        i.putExtra("iswifi", isWifiEnabled);
        setResult(RESULT_OK, i);
        // Runs when Wi-Fi was on at startup, and either the API is below KitKat or a peer was
        // tapped (isDisConnectWifi) on KitKat and above. Example: on API 21 with Wi-Fi on at start
        // and a peer tapped earlier, Wi-Fi is switched off here, and the receiver below turns it
        // on again.
        if((isWifiEnabled && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)||(isWifiEnabled && isDisConnectWifi && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)){
            IntentFilter filter = new IntentFilter();
            filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);

            // One-shot receiver: on the first broadcast it gets, it turns Wi-Fi on if the action
            // is WIFI_STATE_CHANGED, and then unregisters itself.
            BroadcastReceiver b = new BroadcastReceiver(){
                @Override
                public void onReceive(Context context, Intent intent) {
                    if(intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {

                        WifiManager m_WifiMgr = (WifiManager)WifiDirectActivity.this.getApplicationContext().getSystemService(WIFI_SERVICE);
                        m_WifiMgr.setWifiEnabled(true);
                    }
                    WifiDirectActivity.this.unregisterReceiver(this);
                }
            };
            this.registerReceiver(b, filter);
            m_WifiMgr.setWifiEnabled(false);
        }

        super.finish();
    }

    /**
     * 본 Activity내 Instance를 초기화한다.
     */
    public void initInstance() {
        // Looks up the views, creates the adapter and gets the P2P manager. The two filters are
        // created empty here and filled by initIntentFilter, so this method must run first.
        lv_Peers = (ListView) this.findViewById(R.id.ListView_Available_Device);
        tv_MyName = (TextView) this.findViewById(R.id.TextView_MyDevice);
        mAdapter = new WifiDirectActivityDeviceAdapter(this, R.layout.view_wifidirect_item);
        btn_Refresh = (Button) this.findViewById(R.id.Button_Refresh);
        mWifiP2pManager = (WifiP2pManager) getSystemService(Context.WIFI_P2P_SERVICE);

        mWifiP2PIntentFilter = new IntentFilter();
        mWifiIntentFilter = new IntentFilter();
        ll_WaitDevice = (LinearLayout) this.findViewById(R.id.LinearLayout_WaitDevice);
        ib_SideMenu = (ImageButton) this.findViewById(R.id.ImageButton_SideMenu);


        View headerButton = findViewById(R.id.ImageButton_home);
        // The header home button acts like the back key, so it reaches StartActivity and finish.
        headerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WifiDirectActivity.this.onBackPressed();
            }
        });


    }

    /**
     * 본 Activity내 IntentFilter를 설정한다.
     */
    public void initIntentFilter() {
        // WiFi p2p related actions
        mWifiP2PIntentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
        // All five P2P actions in this filter are handled in mWifiP2PReceiver.
        mWifiP2PIntentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
        mWifiP2PIntentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        mWifiP2PIntentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
        mWifiP2PIntentFilter.addAction(WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION);

        // WiFiController actions
        mWifiIntentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        // This filter is used only by mWifiStateReceiver, registered through startReiver.
        mWifiIntentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
    }

    /**
     * 본 Activity내 Event를 Handling한다.
     */
    public void initEvent() {
        // The activity itself handles list taps and clicks on the refresh and side menu buttons;
        // onClick sorts clicks by view id.
        lv_Peers.setOnItemClickListener(this);
        btn_Refresh.setOnClickListener(this);
        ib_SideMenu.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.Button_Refresh:
                // Refresh checks location, stops any discovery in progress, and starts a single
                // discoverPeers call. It then shows the waiting view, clears the list and starts
                // the retry loop. The loop resets isDiscoverSuccess, so a success from the single
                // call that arrives later also ends the loop.
                onLocation();
                if (Build.VERSION.SDK_INT > 15) {
                    if (mWifiP2pManager != null) {
                        mWifiP2pManager.stopPeerDiscovery(WifiDirect.getP2pChannel(), this);
                    }
                }
                mWifiP2pManager.discoverPeers(WifiDirect.getP2pChannel(), new WifiP2pManager.ActionListener() {
                    @Override
                    public void onSuccess() {
                        isDiscoverSuccess = true;
                        Log.d("discoverPeerOnThread","discover Success");
                    }

                    @Override
                    public void onFailure(int i) {
                        Log.d("discoverPeerOnThread","discover Fail");
                    }
                });
                ll_WaitDevice.setVisibility(View.VISIBLE);
                mAdapter.clear();

                Log.d("dicoverPeers","onclick");
                if(isAllowDiscoverPeers) discoverPeerOnThread();
                break;
            // Help and Exit are matched here but no listener is attached to them in this class;
            // Help does nothing.
            case R.id.ImageButton_Help:
                break;
            case R.id.ImageButton_Exit:
                this.finish();
                break;
            case R.id.ImageButton_SideMenu:
                showSideMenu();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Clears the foreground flag, opens StartActivity with isFirst set to false, and finishes,
        // so the full teardown in finish runs.
        TabMainActivity.isForeground = false;
        Intent newIntent = new Intent(this, StartActivity.class);
        newIntent.putExtra("isFirst", false);
        startActivity(newIntent);
        this.finish();
    }


    @Override
    protected void onDestroy() {
        TabMainActivity.isForeground = false;
        // Unregistering again here is harmless because the exception is ignored if finish already
        // did it. Setting isDiscoverSuccess stops a running discovery loop after its current
        // sleep.
        StartActivity.actList.remove(this);
        try {
            this.unregisterReceiver(mWifiP2PReceiver);
        }catch(Exception e){

        }
        isDiscoverSuccess = true;
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        switch (parent.getId()) {
            case R.id.ListView_Available_Device:
                WifiP2pDevice device = (WifiP2pDevice) mAdapter.getItem(position);
                // Only peers with AVAILABLE status are connected; taps on invited, connected,
                // failed or unavailable peers are ignored. Clearing the disconnect flag makes the
                // next onResume register the state receiver and lets finish cycle Wi-Fi.
                if (device.status == WifiP2pDevice.AVAILABLE) {
                    connect(device.deviceAddress);
                    SharedPreferenceUtil.getInstance().setWiFiDirectDisConnect(WifiDirectActivity.this,false);
                }
                break;
        }
    }


    public void connect(String deviceAdress) {
        // Connects to the peer's MAC address with push-button WPS. The listener only logs; the
        // real outcome arrives later as WIFI_P2P_CONNECTION_CHANGED_ACTION and then
        // onConnectionInfoAvailable.
        WifiP2pConfig wifiP2pConfig = new WifiP2pConfig();
        wifiP2pConfig.deviceAddress = deviceAdress;
        wifiP2pConfig.wps.setup = WpsInfo.PBC;
        mWifiP2pManager.connect(WifiDirect.getP2pChannel(), wifiP2pConfig, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                Log.d("aa", "aa");
            }

            @Override
            public void onFailure(int i) {
                Log.d("aa", "aa");
            }
        });
    }


    @Override
    public void onConnectionInfoAvailable(final WifiP2pInfo p2pInfo) {
        //현재 Activity에서 WifiP2pInfo를 통해 role(client, group owner)를 결정한다.

        if (p2pInfo.groupFormed) {
            // Nothing happens until a group is formed. The info is stored in WifiDirect for other
            // classes, and FakeDialogActivity is started with flag 2 in a new task.
            WifiDirect.setP2pInfo(p2pInfo);

            Intent intent = new Intent(this, FakeDialogActivity.class);
            intent.putExtra("flag",2);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);

            // group owner로 결정.
            if (p2pInfo.isGroupOwner) {
                // The static isRunning flag stops a second server start when connection info
                // arrives again. The intent carries the server action, an empty file path and the
                // owner's IP in "go_host", and the returned component is stored in
                // WifiDirectServiceManager.
                if (SocketServerService.isRunning == false) {

                    final Intent intent2 = new Intent(this, SocketServerService.class);

                    intent2.setAction("kr.co.zenrarex.flyingfile.wifi_direct.FILE_SERVER");
                    intent2.putExtra("file_path", "");
                    intent2.putExtra("go_host", p2pInfo.groupOwnerAddress.getHostAddress());

                    ComponentName mComponentName = this.startService(intent2);
                    WifiDirectServiceManager.setServiceServer(mComponentName);
                    Log.d("MTOM", "group owner server run!");
                }
            }

            // group owner는 이미 설정되었다고 보고 client로 설정한다.
            else if (p2pInfo.groupFormed) {
                // The enclosing groupFormed check is always true at this point, so this is simply
                // the branch for the device that is not the owner.
                if(SocketClientService.isRunning == false) {
                    final Intent intent2 = new Intent(this, SocketClientService.class);

                    intent2.setAction("kr.co.zenrarex.flyingfile.wifi_direct.FILE_CLIENT");
                    intent2.putExtra("file_path", "");
                    intent2.putExtra("go_host", p2pInfo.groupOwnerAddress.getHostAddress());
                    try {
                        // This callback runs on the main looper passed to initialize, so the
                        // one-second sleep blocks the UI thread before the client service starts.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    ComponentName mComponentName = this.startService(intent2);
                    WifiDirectServiceManager.setServiceClient(mComponentName);

                    Log.d("MTOM", "group client run!");
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPeersAvailable(WifiP2pDeviceList peers) {
        // Replaces the whole list with the latest peer set each time. The waiting view is hidden
        // even when the set is empty.
        mAdapter.clear();
        Iterator I = peers.getDeviceList().iterator();
        while (I.hasNext()) {
            WifiP2pDevice o = (WifiP2pDevice) I.next();
            mAdapter.add(o);
        }
        ll_WaitDevice.setVisibility(View.GONE);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Keeps the device off any access point while it stays on for P2P. When Wi-Fi reaches ENABLED,
     * or the network reports connected (except on one model matched by Build.MODEL), it calls
     * disconnect. The two literal actions equal WIFI_STATE_CHANGED_ACTION and
     * NETWORK_STATE_CHANGED_ACTION.
     */
    private BroadcastReceiver mWifiStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action.equals("android.net.wifi.WIFI_STATE_CHANGED")){
                WifiManager wifiManager = (WifiManager) context.getSystemService(WIFI_SERVICE);
                if(wifiManager !=null){
                    if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
                        Log.d("peerlistactivity","Wifi_Enabled");
                        wifiManager.disconnect();
                    }
                    else
                    if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_DISABLED) {
                        Log.d("peerlistactivity","Wifi_Disabled");
                    }
                    else
                    if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_UNKNOWN) {
                        Log.d("peerlistactivity","Wifi_Unknown");
                    }
                }
            }else if(action.equals("android.net.wifi.STATE_CHANGE")) {

                NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                boolean isconnected =	info.isConnected();
                if(isconnected && !Build.MODEL.contains("TG-L800")){
                    WifiManager wm = (WifiManager) context.getSystemService(WIFI_SERVICE);
                    wm.disconnect();
                }
            }

        }
    };


    private BroadcastReceiver mWifiP2PReceiver = new BroadcastReceiver() {
        @Override
        public synchronized void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (action.equals(WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION)) {
                // The default value -1 matches no case, so a broadcast without the extra is
                // ignored.
                int state = intent.getIntExtra(WifiP2pManager.EXTRA_DISCOVERY_STATE, -1);
                switch (state) {
                    case WifiP2pManager.WIFI_P2P_DISCOVERY_STOPPED:
                        Log.d("WifiDirectActivity", "[onReceive] WIFI_P2P_DISCOVERY_STOPPED");
                        Log.d("dicoverPeers", "WIFI_P2P_DISCOVERY_STOPPED");
                        break;
                    case WifiP2pManager.WIFI_P2P_DISCOVERY_STARTED: //Discovery가 시작했을 때는 아무것도 여기서 수행할 필요는 없다.
                        Log.d("WifiDirectActivity", "[onReceive] WIFI_P2P_DISCOVERY_STARTED");
                        break;
                }
            } else if (action.equals(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)) {
                // Determine if Wifi P2P mode is enabled or not, alert
                // the Activity.
                int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
                switch (state) {
                    case WifiP2pManager.WIFI_P2P_STATE_DISABLED:
                        Log.d("WifiDirectActivity", "[onReceive] WIFI_P2P_STATE_DISABLED");
                        break;
                    case WifiP2pManager.WIFI_P2P_STATE_ENABLED:
                        Log.d("WifiDirectActivity", "[onReceive] WIFI_P2P_STATE_ENABLED");
                        Log.d("dicoverPeers", "WIFI_P2P_STATE_CHANGED_ACTION");
                        // Discovery starts once P2P becomes enabled, which follows the Wi-Fi
                        // switch-on in initSystemConfiguration.
                        if(isAllowDiscoverPeers) discoverPeerOnThread();
                        break;
                }
            } else if (action.equals(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION)) {
                // A peer change triggers requestPeers, which calls back into onPeersAvailable with
                // this activity as the listener.
                mWifiP2pManager.requestPeers(WifiDirect.getP2pChannel(), WifiDirectActivity.this);
                Log.d("WifiDirectActivity", "[onReceive] WIFI_P2P_PEERS_CHANGED_ACTION");
            } else if (action.equals(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)) {
                Log.d("WifiDirectActivity", "[onReceive] WIFI_P2P_CONNECTION_CHANGED_ACTION");
                NetworkInfo networkInfo = (NetworkInfo) intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
                // Only P2P network info is handled. When connected, requestConnectionInfo leads to
                // onConnectionInfoAvailable; when disconnected, discovery restarts so new peers
                // can be found.
                if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI_P2P) {
                    if (networkInfo.isConnected()) {
                        mWifiP2pManager.requestConnectionInfo(WifiDirect.getP2pChannel(), WifiDirectActivity.this);
                    } else { //연결 해제시. P2P WIFI가 Broadcast를 날린다.
                        Log.d("dicoverPeers", "WIFI_P2P_CONNECTION_CHANGED_ACTION");
                        if(isAllowDiscoverPeers) discoverPeerOnThread();
                    }
                }
            } else if (action.equals(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION)) {
                // Respond to this device's wifi state changing
                WifiP2pDevice device = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);

                final String deviceName = device.deviceName; //내장 기기명 표시
                // The name is set through post so the label changes on the view's UI thread. The
                // device object is also stored in WifiDirect.
                tv_MyName.post(new Runnable() {
                    @Override
                    public void run() {
                        tv_MyName.setEllipsize(TextUtils.TruncateAt.END);
                        tv_MyName.setLines(2);
                        tv_MyName.setText(deviceName);
                    }
                });
                WifiDirect.setP2pDev(device);
                Log.d("WifiDirectActivity", "WIFI_P2P_THIS_DEVICE_CHANGED_ACTION");
            }
        }
    };

    @Override
    public void onSuccess() {
        Log.d("WifiDirectActivity", "[onSuccess] function");
    }

    @Override
    public void onFailure(int reason) {

        Log.d("WifiDirectActivity", "[onFailure] function reason : " + reason);

        // Each case just breaks, so the log line above is the only effect of a failure.
        switch (reason) {
            case 0:
                break;
            case 1:
                break;
            case 2:
                break;
            case 3:
                break;
            case 4:
                break;
            case 5:
                break;
            case 6:
                break;
        }
    }


    @Override
    public void onChannelDisconnected() {
        Log.d("WifiDirectActivity", "[onChannelDisconnected] function");
    }

    /**
     * @return void
     * @brief 숨겨진 enableP2p 메소드를 리플렉션으로 호출한다.
     */
    public void enableP2p() {
        try {
            // Looks up the method by name with a single Channel parameter. Any failure, such as
            // the method not existing, is swallowed, so nothing happens where it is missing.
            java.lang.reflect.Method generatedMethod = mWifiP2pManager.getClass().getMethod("enableP2p", new Class[]{WifiP2pManager.Channel.class});
            generatedMethod.invoke(mWifiP2pManager, WifiDirect.getP2pChannel());
        } catch (Exception e) {

        }
    }

    /**
     * @return void
     * @brief 숨겨진 disableP2p 메소드를 리플렉션으로 호출한다.
     */
    public void disableP2p() {
        try {
            // Same reflective lookup as enableP2p; failures are ignored.
            java.lang.reflect.Method generatedMethod = mWifiP2pManager.getClass().getMethod("disableP2p", new Class[]{WifiP2pManager.Channel.class});
            generatedMethod.invoke(mWifiP2pManager, WifiDirect.getP2pChannel());
        } catch (Exception e) {
        }
    }

    /**
     * @return void
     * @brief Callback을 생성한다.
     */
    public WifiP2pManager.ActionListener setFailedDiscoveryListener() {
        // Builds a discovery listener whose only active case is busy (2), which retries through
        // the discovery loop; the other failure codes do nothing.
        return new WifiP2pManager.ActionListener() {
            /**
             * @return void
             * @brief Discovery를 시작하는데 성공했을 때는 로그만 남긴다.
             */
            @Override
            public void onSuccess() {
                Log.d("WifiDirectActivity", "setDiscoveryListener onSuccess");
            }

            @Override
            public void onFailure(int reason) {
                switch (reason) {
                    case 0: //실패
                        break;
                    case 1: //p2p not supported
                        break;
                    case 2: //busy:다른 작업 진행중
                        Log.d("dicoverPeers","setFailedDiscoveryListener");
                        if(isAllowDiscoverPeers) discoverPeerOnThread();
                        break;
                }
            }
        };
    }

    /**
     * Volatile because callbacks on the main looper write these flags while the discovery thread
     * reads them.
     */
    private volatile boolean isDiscoverSuccess = false;
    private volatile boolean isRunningDiscoverThread = false;
    /**
     * @return void
     * @brief Discovery를 onSuccess가 나오질 않으면 계속 반복 시키기 위한 메소드
     */
    public synchronized void discoverPeerOnThread() {
        // Each call resets the success flag. A new thread starts only when isRunningDiscoverThread
        // is false; otherwise the running loop sees the reset flag and keeps retrying. Example:
        // the first discoverPeers fails and the loop sleeps 3 seconds; the second succeeds, its
        // callback sets the flag, and the loop exits after its next sleep.
        isDiscoverSuccess = false;
        Thread t = new Thread(new Runnable() {
            public synchronized void run() {
                isRunningDiscoverThread = true;
                while(!isDiscoverSuccess) {
                    WifiP2pManager.Channel channel = WifiDirect.getP2pChannel();
                    // When no channel is stored yet, the call is skipped, but the loop still
                    // sleeps and checks again.
                    if(channel != null) {
                        mWifiP2pManager.discoverPeers(channel, new WifiP2pManager.ActionListener() {
                            @Override
                            public void onSuccess() {
                                isDiscoverSuccess = true;
                                Log.d("discoverPeerOnThread", "discover Success");
                            }

                            @Override
                            public void onFailure(int i) {
                                Log.d("discoverPeerOnThread", "discover Fail");
                            }
                        });
                    }
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                isRunningDiscoverThread = false;
            }
        });
        if(!isRunningDiscoverThread) {
            // Set before start so that a second call made before run begins does not launch
            // another thread.
            isRunningDiscoverThread = true;
            t.start();
        }
    }

    @Override
    public void onClickConfiguration(){ //Preference Activity 설정 바로가기.
        // Opens ConfActivity and then runs the side menu's own configuration handling.
        Intent ConfigurationIntent = new Intent(this, ConfActivity.class);
        startActivity(ConfigurationIntent);
        super.onClickConfiguration();
    }




}
