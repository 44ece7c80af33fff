/*
 * Builds a base activity whose side menu lives in a DrawerLayout. onCreate finds the views and
 * hides the external storage rows before handing off to the superclass. When checkPermission
 * returns 0, onResume fills the drawer header with the device model, network and storage details
 * and rebuilds the menu list. A menu tap only records a flag and closes the drawer; the
 * drawer-closed listener then acts on that flag and resets it. Remote PC shutdown binds to
 * BackgroundService to check the session, asks for confirmation, then sends a UDP packet on a
 * worker thread.
 */
package kr.co.zenrarex.flyingfile;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.net.DatagramPacket;

import kr.co.zenrarex.flyingfile.adapter.SideMenuAdapter;
import kr.co.zenrarex.flyingfile.callback.SideMenuActivityCallback;
import kr.co.zenrarex.flyingfile.common.dialog.DialogTwoButton;
import kr.co.zenrarex.flyingfile.common.util.NetworkUtil;
import kr.co.zenrarex.flyingfile.common.util.SDMemoryChecker;
import kr.co.zenrarex.flyingfile.component.activity.NoticeActivity;
import kr.co.zenrarex.flyingfile.component.activity.TutorialActivity;
import kr.co.zenrarex.flyingfile.component.fragment.ConfFragment;
import kr.co.zenrarex.flyingfile.component.service.BackgroundService;
import kr.co.zenrarex.flyingfile.component.service.backgroundservice.BackgroundServiceBinder;
import kr.co.zenrarex.flyingfile.component.service.backgroundservice.BackgroundServiceConnection;
import kr.co.zenrarex.flyingfile.domain.BackgroundServiceSessionInfoDomain;
import kr.co.zenrarex.flyingfile.domain.SideMenuDomain;
import kr.co.zenrarex.flyingfile.udp.UDPMessageRequestFactory;
import kr.co.zenrarex.flyingfile.util.Common;
import kr.co.zenrarex.flyingfile.util.LocalNetworkInfoUtil;
import kr.co.zenrarex.flyingfile.util.Log;
import kr.co.zenrarex.flyingfile.util.PackageUtil;
import kr.co.zenrarex.flyingfile.util.ProcessExitUtil;
import kr.co.zenrarex.flyingfile.util.ShareUtil;
import kr.co.zenrarex.flyingfile.util.dialog.DialogOneButtonUtil;
import kr.co.zenrarex.flyingfile.util.dialog.DialogTwoButtonUtil;
import kr.co.zenrarex.flyingfile.util.dialog.TwoButtonDialogOKCallback;
import kr.co.zenrarex.util.SharedPreferenceUtil;
import kr.co.zenrarex.util.UnitTransfer;

/**
 * 사이드 메뉴를 제공하는 액티비티의 기반 클래스.
 *
 */

public class SideMenuFragmentActivity extends BaseFlyingFileFragmentActivity implements SideMenuActivityCallback {

    /** 액티비티 */
    private Context context = null;

    /** 리스트 뷰 객체 */
    private ListView lv_SideList = null;

    /** 리스트 어댑터 */
    private SideMenuAdapter adapter_SideList = null;

    /** 레이아웃 */
    private DrawerLayout dl_Layout = null;

    /** 내부 스토리지 액션 */
    private TextView tv_LocalStorage = null;

    /** 외부 스토리지 레이아웃 */
    private LinearLayout ll_ExternalCaption = null;
    /**
     * Shown together with ll_ExternalCaption only when initTop finds an external storage total
     * above zero.
     */
    private LinearLayout ll_External = null;

    /** 외부 스토리지 액션 */
    private TextView tv_ExternalStorage = null;

    /** 단말기 모델명 */
    private TextView tv_Model = null;

    /** 접속 지점 텍스트 뷰 */
    private TextView tv_AccessPoint = null;

    /** IP 텍스트 뷰 */
    private TextView tv_IP = null;

    /** 버전 텍스트 뷰 */
    private TextView tv_Version = null;

    /** 클릭된 메뉴 항목 */
    private int mClickMenuFlag = -1;

    /**
     * All view lookups and the version text run before super.onCreate. ll_External,
     * ll_ExternalCaption and the text views are used without null checks, while dl_Layout and
     * lv_SideList are checked everywhere they are used.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Kept so that listeners, service connections and dialogs created later can use this
        // activity as their Context.
        context = this;

        lv_SideList = (ListView) findViewById(R.id.ListView_SideList);
        dl_Layout = (DrawerLayout) findViewById(R.id.drawer_layout);

        tv_LocalStorage = (TextView) findViewById(R.id.TextView_LocalStorage);
        tv_ExternalStorage = (TextView) findViewById(R.id.TextView_ExternalStorage);

        tv_Model = (TextView) findViewById(R.id.TextView_Model);
        tv_AccessPoint = (TextView) findViewById(R.id.TextView_AceessPoint);
        tv_IP = (TextView) findViewById(R.id.TextView_IP);
        tv_Version = (TextView) findViewById(R.id.TextView_Version);

        ll_External = (LinearLayout) findViewById(R.id.LinearLayout_SidemenuExternal);
        ll_ExternalCaption = (LinearLayout) findViewById(R.id.LinearLayout_SidemenuExternalCaption);

        // 외부 스토리지 초기화
        ll_External.setVisibility(View.GONE);
        // Both external rows start hidden, so a device without external storage never shows them,
        // even before initTop runs.
        ll_ExternalCaption.setVisibility(View.GONE);

        // 버전 텍스트 뷰 처리.
        String tempVersion = PackageUtil.getInstance().getCurrentVersionName(this);
        // getCurrentVersionName may yield null; in that case the fixed VersionInfoNull text is
        // shown instead of the formatted version string.
        if (tempVersion != null) {
            tempVersion = String.format(getString(R.string.SideMenu_VersionFormat), tempVersion);
            tv_Version.setText(tempVersion);
        } else {
            tv_Version.setText(getString(R.string.VersionInfoNull));
        }

        /** 부모 클래스 호출 */
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        // Header and menu setup happen only when checkPermission returns 0; otherwise they are
        // skipped, but super.onResume still runs. Each passing resume calls onInitSideMenu again,
        // which builds a fresh adapter, so menu items are not duplicated.
        if ( checkPermission() == 0 ) {
            initTop();
            // 사이드 메뉴
            onInitSideMenu();

            // The stored flag opens the drawer on a single resume and is then cleared, so later
            // resumes leave the drawer closed.
            if (SharedPreferenceUtil.getInstance().getInitSideMenu(context)) {
                showSideMenu();
                SharedPreferenceUtil.getInstance().setInitSideMenu(context, false);
            }
        }

        super.onResume();
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open start-side drawer; only when no drawer is open, or there is no
        // layout, does the default back handling run.
        if (dl_Layout != null && dl_Layout.isDrawerOpen(Gravity.START)) {
            closeSideMenu();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * 사이드 메뉴 열기 여부를 반환한다.</pre>
     *
     * @return true/false
     */
    public boolean isShowSideMenu() {
        // With no drawer layout this reports false instead of failing.
        boolean rc = false;

        if (dl_Layout != null) {
            rc = dl_Layout.isDrawerOpen(Gravity.START);
        }

        return rc;
    }

    /**
     * 사이드 메뉴를 오픈 한다.</pre>
     */
    public void showSideMenu() {
        if (dl_Layout != null) {
            dl_Layout.openDrawer(Gravity.START);
        }
    }

    /**
     * 사이드 메뉴를 닫는다.</pre>
     */
    public void closeSideMenu() {
        if (dl_Layout != null) {
            // closeDrawers closes every drawer in the layout, not only the start-side one.
            dl_Layout.closeDrawers();
        }
    }

    @Override
    public void onClickNotice() {

    }

    @Override
    public void onClickRecommend() {

    }

    /**
     * The drawer-closed handler calls this for flag 3. It is empty here, so that menu item only
     * closes the drawer unless a subclass overrides it.
     */
    @Override
    public void onClickConfiguration() {

    }

    @Override
    public void onClickHelp() {

    }

    /**
     * 원격 PC를 종료시킨다.</pre>
     */
    private void functionPCShutdownDialog() {

        // 실행 중인 서비스가 있다면
        if (Common.getInstance().isRunningService(context, BackgroundService.class.getName())) {
            // Binds only when the service is already running and uses SideMenuActivity's name as
            // the binding key. The session check happens inside onConnected, once the binder is
            // available.
            BackgroundService.bindService(context, SideMenuActivity.class.getName(), new BackgroundServiceConnection() {

                @Override
                public void onConnected(ComponentName name, BackgroundServiceBinder binder) {

                    BackgroundService back = binder.getService();

                    BackgroundServiceSessionInfoDomain session = back.getSessionInformation();

                    // A connected session leads to the confirmation dialog, showing the session's
                    // PC name. A disconnected session gets the same error dialog as a service that
                    // is not running.
                    if (session.isConnect()) {
                        functionPCShutdown(back.getSessionInformation().getPcName());
                    } else {
                        DialogOneButtonUtil.getInstance().showPCTabError2(context, false, null, null);
                    }

                    // Unbinds with the same key and the same connection object used to bind, right
                    // after the session has been read.
                    BackgroundService.unBindService(context, SideMenuActivity.class.getName(), this);
                }
            });
        }
        // 실행 중인 서비스가 없으면
        else {
            DialogOneButtonUtil.getInstance().showPCTabError2(context, false, null, null);
        }
    }

    /**
     * 원격 PC를 종료시킨다.</pre>
     *
     * @param pcname PC 이름.
     */
    private void functionPCShutdown(String pcname) {

        ((FlyingFileApplication) getApplicationContext()).trackerEvent("설정 화면", "원격 PC 종료", "원격 PC 종료");

        // The packet is sent only when the user confirms. OK binds again, this time under
        // ConfFragment's name, and re-reads the session because it may have changed while the
        // dialog was open.
        TwoButtonDialogOKCallback okCallback = new TwoButtonDialogOKCallback() {
            @Override
            public void onOK(DialogTwoButton dialog) {
                BackgroundService.bindService(context, ConfFragment.class.getName(), new BackgroundServiceConnection() {
                    @Override
                    public void onConnected(ComponentName name, BackgroundServiceBinder binder) {
                        final BackgroundService back = binder.getService();

                        final BackgroundServiceSessionInfoDomain session = back.getSessionInformation();

                        // A missing or disconnected session shows the error dialog, releases the
                        // binding and returns before any packet is built.
                        if (session == null || session.isConnect() == false) {
                            DialogOneButtonUtil.getInstance().showPCTabError2(context, null, null);
                            BackgroundService.unBindService(context, ConfFragment.class.getName(), this);
                            return;
                        }

                        // Building and sending the packet runs on a new thread, off the
                        // service-connected callback. The binding is released right after the
                        // thread starts, without waiting for it; the thread keeps its own
                        // reference to the service.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {

                                // The same sequence value is passed both to the packet builder and
                                // to callSendJob, so the send job and its callbacks refer to the
                                // same message.
                                char count = back.getSequence();

                                // The session's email is passed in the pubkey argument of
                                // buildShutdownPC.
                                String pubkey = back.getSessionInformation().getEmail();

                                DatagramPacket sendPacket = UDPMessageRequestFactory.getInstance().buildShutdownPC(session.getMessageParam(), count, pubkey, back);

                                UDPMessageRequestFactory.getInstance().callSendJob(back, sendPacket, count, new UDPMessageRequestFactory.MessageSendJobCallback() {
                                    @Override
                                    public void onSuccess(char sequence) {
                                    }

                                    // A failed send asks the service to reconnect; a successful
                                    // send needs no further action here.
                                    @Override
                                    public void onFailed(char sequence) {
                                        // 전송 실패 시 재접속
                                        back.reConnect();
                                    }
                                });
                            }
                        }).start();

                        BackgroundService.unBindService(context, ConfFragment.class.getName(), this);
                    }
                });
            }
        };

        // Shows the PC name with okCallback on the confirm button; no callback is given for the
        // other button.
        DialogTwoButtonUtil.getInstance().showAgentShutdown(context, pcname, okCallback, null, null);
    }

    /**
     * <pre>
     * 상단 텍스트 뷰 초기화
     * </pre>
     */
    private void initTop() {

        // 모델
        String model = String.format(getString(R.string.SideMenu_ModelFormat), Build.MODEL);
        // The model line is rebuilt every time this runs, using Build.MODEL in the
        // SideMenu_ModelFormat template.
        tv_Model.setText(model);

        //ssid 및 IP 출력
        String tempNetName = getString(R.string.SideMenu_AccessPoint);
        String tempAceessPoint = "";
        String tempIP = getString(R.string.SideMenu_IP);
        String callIP = "";
        // As the case labels mark, 0 means no connection, 1000 Wi-Fi, 2000 mobile and 3000
        // Ethernet. Any other value matches no case and leaves the access point and IP views
        // unchanged.
        int network = NetworkUtil.getInstance().getNetworkMode(context);

        switch (network) {
            //no_connect
            case 0:
                callIP= getString(R.string.Home_NoNetwork);
                // With no network, the no-network text fills both the access point and IP
                // templates.
                tempAceessPoint = String.format(tempNetName, callIP);
                tempIP = String.format(tempIP, callIP);
                tv_AccessPoint.setText(tempAceessPoint);
                tv_IP.setText(tempIP);
                break;

            //wifi
            case 1000:
                // On Wi-Fi, the IP comes from LocalNetworkInfoUtil's network info rather than from
                // the WifiInfo read below.
                callIP = LocalNetworkInfoUtil.getInstance().getNetworkInfo(context).getIpAddress();
                String ssid = "";
                // Any exception while reading Wi-Fi info is swallowed and leaves ssid empty.
                // Quotes are stripped, so a reported "\"Office\"" becomes Office.
                try {
                    WifiManager wifi = (WifiManager) getSystemService(WIFI_SERVICE);
                    WifiInfo wifiinfo  = wifi.getConnectionInfo();

                    if(wifiinfo != null){
                        ssid = wifiinfo.getSSID();
                        ssid = ssid.replace("\"", "");
                    }
                }catch (Exception e){
                }


                tempAceessPoint = String.format(tempNetName, ssid);
                tempIP = String.format(tempIP, callIP);
                tv_AccessPoint.setText(tempAceessPoint);
                tv_IP.setText(tempIP);
                break;

            //mobile
            case 2000:
                // Mobile data shows the local IP address with a fixed "3G/LTE" access point label.
                callIP = LocalNetworkInfoUtil.getInstance().getLocalIpAddress();
                tempAceessPoint = String.format(tempNetName, "3G/LTE");
                tempIP = String.format(tempIP, callIP);
                tv_AccessPoint.setText(tempAceessPoint);
                tv_IP.setText(tempIP);
                break;

            //enthernet
            case 3000:
                // Ethernet shows the Ethernet label in both lines instead of an address.
                callIP = getString(R.string.Home_Network_Ethernet);
                tempAceessPoint = String.format(tempNetName, callIP);
                tempIP = String.format(tempIP, callIP);
                tv_AccessPoint.setText(tempAceessPoint);
                tv_IP.setText(tempIP);
                break;
        }

        // 내부 스토리지
        long local = SDMemoryChecker.getInstance().getInternalFreeMemory(context);
        // Only the external total decides whether the external rows are visible; the external free
        // amount is what gets displayed.
        long external = SDMemoryChecker.getInstance().getExternalTotalMemory(context);
        long externalFree = SDMemoryChecker.getInstance().getExternalFreeMemory(context);

        // The internal free amount is turned into display text and placed into the internal
        // storage template.
        String tempLocalStorage = UnitTransfer.getInstance().memoryConverse2(local);
        tempLocalStorage = String.format(getString(R.string.SideMenu_InternalStorageSizeFormat), tempLocalStorage);
        tv_LocalStorage.setText(tempLocalStorage);
        // 외부 스토리지
        tempNetName = getString(R.string.SideMenu_ExternalStorageSizeNull);
        // tempAceessPoint is reused here to hold the external storage template.
        tempAceessPoint = getString(R.string.SideMenu_ExternalStorageSizeFormat);
        // A total above zero shows both external rows with the free amount; zero or a negative
        // total hides them again, undoing any earlier display.
        if (external > 0) {

            // 외부 스토리지 사용량
            tempAceessPoint = String.format(tempAceessPoint, UnitTransfer.getInstance().memoryConverse2(externalFree));
            tv_ExternalStorage.setText(tempAceessPoint);

            ll_External.setVisibility(View.VISIBLE);
            ll_ExternalCaption.setVisibility(View.VISIBLE);
        } else {
            ll_External.setVisibility(View.GONE);
            ll_ExternalCaption.setVisibility(View.GONE);
        }
    }

    /**
     * 사이드 메뉴 처리</pre>
     *
     */
    public void onInitSideMenu() {

        // 사이드 메뉴 버튼
        if (dl_Layout != null) {

            // 레이아웃 이벤트 리스너 등록
            dl_Layout.setDrawerListener(new DrawerLayout.DrawerListener() {
                @Override
                public void onDrawerSlide(View drawerView, float slideOffset) {
                    /* Nothing */
                }

                @Override
                public void onDrawerStateChanged(int newState) {
                    Log.d("setDrawerListener", "onDrawerStateChanged");
                }

                @Override
                public void onDrawerOpened(View drawerView) {
                    // The header is refreshed on every open, so network and storage details are
                    // current each time the drawer is shown.
                    initTop();
                }

                @Override
                public void onDrawerClosed(View drawerView) {

                    // mClickMenuFlag is set by the item click listener, so the chosen action only
                    // runs once the drawer has fully closed. Flag 6 has no case here and is just
                    // reset.
                    switch (mClickMenuFlag) {
                        // 공지사항
                        case 1:
                            Intent intent = new Intent(context, NoticeActivity.class);
                            startActivity(intent);
                            closeSideMenu();
                            break;

                        // 추천
                        case 2:
                            ShareUtil.getInstance().showRecommendDialog(context,
                                    Common.getInstance().changeJpURL(getString(R.string.Recommend_Contents)),
                                    getString(R.string.Recommend_Title),
                                    getString(R.string.Recommend));
                            closeSideMenu();
                            break;

                        // 원격 PC종료
                        case 5:
                            // No closeSideMenu call is made here; the drawer is already closed
                            // when this handler runs.
                            functionPCShutdownDialog();
                            break;

                        // 설정
                        case 3:
                            onClickConfiguration();
                            closeSideMenu();
                            break;

                        // 도움말
                        case 4:
                            Intent mTutorialInent = new Intent(context, TutorialActivity.class);
                            startActivity(mTutorialInent);
                            closeSideMenu();
                            break;
                    }

                    // Resetting to -1 means a later close by swipe or back runs no action and does
                    // not repeat the last one.
                    mClickMenuFlag = -1;
                }
            });
        }

        // 리스트가 있으면.
        if (lv_SideList != null) {
            // 리스트 뷰 어댑터 설정
            adapter_SideList = new SideMenuAdapter(this, R.layout.view_sidemenuitem);
            // A new adapter is made on each call. Items are added in the order 1, 2, 5, 3, 4, so
            // list positions 0 to 4 do not follow flag order, and the flags, not the positions,
            // select actions.
            lv_SideList.setAdapter(adapter_SideList);

            // 목록을 구성한다.

            // 알림
            SideMenuDomain notice = new SideMenuDomain();
            notice.flag = 1;
            notice.name = getString(R.string.Notification_Notice_Title);
            notice.resource = R.drawable.conf_ic_notice;
            adapter_SideList.add(notice);

            // 추천 후기
            SideMenuDomain recommend = new SideMenuDomain();
            recommend.flag = 2;
            recommend.name = getString(R.string.Option_Button_Recommendation);
            recommend.resource = R.drawable.conf_ic_recommend;
            adapter_SideList.add(recommend);

            // 원격 PC종료
            SideMenuDomain shutdown = new SideMenuDomain();
            shutdown.flag = 5;
            shutdown.name = getString(R.string.Option_Button_Shutdown);
            shutdown.resource = R.drawable.conf_ic_shutdownpc;
            adapter_SideList.add(shutdown);

            // 설정
            SideMenuDomain configuration = new SideMenuDomain();
            configuration.flag = 3;
            configuration.name = getString(R.string.WD_Conf_Title);
            configuration.resource = R.drawable.conf_ic_conf;
            adapter_SideList.add(configuration);

            // 도움말
            SideMenuDomain help= new SideMenuDomain();
            help.flag = 4;
            help.name = getString(R.string.Help);
            help.resource = R.drawable.conf_ic_help;
            adapter_SideList.add(help);

            // The list is refreshed once, after all five items have been added.
            adapter_SideList.notifyDataSetChanged();

            // 리스너 추가
            lv_SideList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // 선택된 항목을 얻어드림.
                    SideMenuDomain domain = (SideMenuDomain) adapter_SideList.getItem(position);
                    // A null item returns early, before closeSideMenu, so the drawer stays open.
                    if (domain == null) {
                        return;
                    }

                    // 플래그에 따라 분기 처리.
                    switch (domain.flag) {
                        // 원격 PC종료
                        case 5:
                            // Every case only stores the flag; the work is deferred to
                            // onDrawerClosed. A flag with no case still reaches closeSideMenu, so
                            // the drawer closes with no action.
                            mClickMenuFlag = domain.flag;
                            break;

                        // 설정
                        case 3:
                            mClickMenuFlag = domain.flag;
                            break;

                        // 추천
                        case 2:
                            mClickMenuFlag = domain.flag;
                            break;

                        // 공지사항
                        case 1:
                            mClickMenuFlag = domain.flag;
                            break;

                        // 이름에 '('가 없으면 무시한다.
                        case 6:
                            // A flag-6 item whose name lacks "(" returns early and leaves the
                            // drawer open; a null name is not rejected and is accepted.
                            if (domain.name != null && domain.name.contains("(") == false) {
                                return;
                            }
                            mClickMenuFlag = domain.flag;
                            break;

                        // 도움말
                        case 4:
                            mClickMenuFlag = domain.flag;
                            break;

                    }
                    // 메뉴를 닫는다.
                    closeSideMenu();
                }
            });
        }
    }

    @Override
    protected void onPermissionResult(int requestType, boolean result) {
        // A denied permission ends the process through ProcessExitUtil; a granted result does
        // nothing further here.
        if (result == false) {
            ProcessExitUtil.getInstance().processExit(context, true);
        }
    }
}
