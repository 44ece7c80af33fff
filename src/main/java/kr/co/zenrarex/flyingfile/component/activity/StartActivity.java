/*
 * Runs the entry screen, which offers three routes: connecting to a PC, connecting to another
 * Android device over Wi‑Fi Direct, or sending by file id. onCreate reads the "flag", "logout" and
 * "mtom" extras from the launch intent and does some one-time housekeeping. It also starts
 * background threads that upload the push key and, for Japanese locales, fetch banners, which may
 * replace the whole layout. The PC route first tries an automatic login with stored credentials
 * through loginAsyncTaskListener and otherwise falls back to NewLoginActivity. nSelectedTab
 * records the chosen route so that onActivityResult and autoMoveTab can decide whether to open
 * TabMainActivity. The public static instance is set in onResume and cleared in onPause, so it
 * points at this screen only while it is in front.
 */
package kr.co.zenrarex.flyingfile.component.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.gms.analytics.GoogleAnalytics;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kr.co.zenrarex.flyingfile.FlyingFileApplication;
import kr.co.zenrarex.flyingfile.R;
import kr.co.zenrarex.flyingfile.SideMenuActivity;
import kr.co.zenrarex.flyingfile.common.dialog.DialogTwoButton;
import kr.co.zenrarex.flyingfile.common.dialog.FakeDialogFLAG5DialogListener;
import kr.co.zenrarex.flyingfile.common.dialog.TerminateDialog;
import kr.co.zenrarex.flyingfile.component.bottomsheet.BottomItem;
import kr.co.zenrarex.flyingfile.component.service.BackgroundService;
import kr.co.zenrarex.flyingfile.component.service.backgroundservice.BackgroundServiceBinder;
import kr.co.zenrarex.flyingfile.component.service.backgroundservice.BackgroundServiceConnection;
import kr.co.zenrarex.flyingfile.component.service.backgroundservice.FileTransferMonitor;
import kr.co.zenrarex.flyingfile.domain.Banner;
import kr.co.zenrarex.flyingfile.task.LoginAsyncTask;
import kr.co.zenrarex.flyingfile.task.LoginAsyncTaskListener;
import kr.co.zenrarex.flyingfile.task.LoginAsyncTaskParams;
import kr.co.zenrarex.flyingfile.task.LoginAsyncTaskResult;
import kr.co.zenrarex.flyingfile.task.OtherLogoutAsyncTask;
import kr.co.zenrarex.flyingfile.task.OtherLogoutAsyncTaskListener;
import kr.co.zenrarex.flyingfile.task.OtherLogoutAsyncTaskParams;
import kr.co.zenrarex.flyingfile.task.OtherLogoutAsyncTaskResult;
import kr.co.zenrarex.flyingfile.util.AppReviewUtil;
import kr.co.zenrarex.flyingfile.util.Common;
import kr.co.zenrarex.flyingfile.util.DebugUtil;
import kr.co.zenrarex.flyingfile.util.NotificationUtil;
import kr.co.zenrarex.flyingfile.util.PackageUtil;
import kr.co.zenrarex.flyingfile.util.PreferanceStringSetUtil;
import kr.co.zenrarex.flyingfile.util.ServerConnectUtil;
import kr.co.zenrarex.flyingfile.util.WifiDirectFileExplorerActivityUtil;
import kr.co.zenrarex.flyingfile.util.dialog.DialogOneButtonUtil;
import kr.co.zenrarex.flyingfile.util.dialog.DialogTwoButtonUtil;
import kr.co.zenrarex.flyingfile.util.dialog.TwoButtonDialogCancelCallback;
import kr.co.zenrarex.flyingfile.util.dialog.TwoButtonDialogOKCallback;
import kr.co.zenrarex.flyingfile.wifidirect.WifiDirectSocket;
import kr.co.zenrarex.util.DeviceUtill;
import kr.co.zenrarex.util.SharedPreferenceUtil;
import kr.co.zenrarex.version.VersionCheckManager;
import kr.co.zenrarex.webserverfileshare.status_realtime.StatusRealtimeTask;
import kr.co.zenrarex.webserverfileshare.status_realtime.StatusRealtimeTaskListener;
import kr.co.zenrarex.webserverfileshare.status_realtime.StatusRealtimeTaskParams;
import kr.co.zenrarex.webserverfileshare.status_realtime.StatusRealtimeTaskResult;
import kr.co.zenrarex.webserverfileshare.util.lang.Language;
import kr.co.zenrarex.webserverfileshare.util.lang.LanguageUtil;

/**
 * Entry screen; the Wi‑Fi Direct, logout and exit helpers it calls (functionLogOut,
 * functionExitDialogWhenFileTransferring, showSideMenu) and the drawer dl_Layout come from
 * SideMenuActivity.
 */
@SuppressLint("NewApi")
public class StartActivity extends SideMenuActivity implements View.OnClickListener {

    /**
     * Value of the "flag" intent extra that makes onCreate open NoticeActivity with the passed
     * notice_id and location.
     */
    public static final int FLAG_FORCE_NOTICE = 10000;
    /**
     * Value of the "flag" intent extra that makes onCreate show the expired-license toast.
     */
    public static final int FLAG_LICENSE_EXPIRED = 20000;

    /**
     * Route markers stored in nSelectedTab; only TAB_WITH_PC makes autoMoveTab open the tab
     * screen.
     */
    public static final int TAB_WITH_PC = 10;
    public static final int TAB_WITH_ANDROID = 20;
    public static final int TAB_WITH_SERVER = 30;

    /**
     * Request code used when onCreate starts WebViewActivity for a result.
     */
    public static final int REQUEST_NOTICE = 1;

    /**
     * Request code goLogin passes to NewLoginActivity; onActivityResult opens TabMainActivity when
     * this request returns RESULT_OK.
     */
    public static final int ACTIVITY_REQUESTCODE_LOGIN = 5;

    /**
     * When a result for this request code is anything but RESULT_OK, onActivityResult exits the
     * app through Common.functionExit.
     */
    public static final int REQUEST_OPEN_DOCUMENT_TREE = 42;

    /**
     * Buttons bound in initUI; they are looked up again whenever the banner layout replaces the
     * content view.
     */
    private FrameLayout fl_Button_WithPC = null;
    private FrameLayout fl_Button_WithMobile = null;
    private FrameLayout fl_Button_Fileid = null;

    private ImageButton ib_Exit;
    private ImageButton ib_Tutorial;

    /**
     * Progress dialog shared by the login listener and the already-logged-in retry flow; each path
     * checks isShowing before dismissing it.
     */
    ProgressDialog pDlg;

    /**
     * Holds one of the TAB_WITH_* values once a route button is tapped; it stays 0 until then,
     * which autoMoveTab treats as "do nothing".
     */
    private int nSelectedTab = 0;

    /**
     * Set in onCreate from the "mtom" extra; when true onCreate jumps straight to
     * WifiDirectActivity.
     */
    private boolean isMtoM;
    /**
     * Set from the "logout" extra; when true the PC route skips automatic login and goLogin
     * forwards it to the login screen.
     */
    private boolean isLogout;
    private boolean isNotice;

    public static ArrayList<Activity> actList = new ArrayList<Activity>();

    /**
     * Written in onResume and set back to null in onPause, so it is non-null only while this
     * screen is resumed.
     */
    public static StartActivity instance;

    /**
     * onPause unregisters this receiver only when it is non-null.
     */
    BroadcastReceiver mReceiver;

    /**
     * Sets the layout and runs initUI before super.onCreate, then handles the launch flags,
     * one-time cleanup, redirects and the terminate-date dialog.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        setContentView(R.layout.activity_start3);

        // An empty VmPolicy builder enables no detections, so this replaces any VM-wide StrictMode
        // policy with one that reports nothing.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());

        // The two-letter language code of the current locale; only "ja" starts the banner fetch,
        // which later replaces the layout on the UI thread.
        String languageToLoad = getResources().getConfiguration().locale.getLanguage();

        if (languageToLoad != null && languageToLoad.equals("ja")) {
            // Returns at once; the network call runs on its own thread and may swap in the banner
            // layout after onCreate has finished.
            getJPBanner();
        }

        ((FlyingFileApplication) getApplication()).trackerScreen("메인 선택 화면");
        // Sends the queued analytics hits, including the screen view just recorded, without
        // waiting for the periodic dispatch.
        GoogleAnalytics.getInstance(this.getBaseContext()).dispatchLocalHits();

        // The default 0 matches no case below, so a plain launch shows no toast.
        int flag = getIntent().getIntExtra("flag", 0);

        switch (flag) {

            case 17:
                Toast.makeText(this, R.string.Toast_LoginActivity_Flag_Password_Change, Toast.LENGTH_LONG).show();
                break;

            case 19:
                Toast.makeText(this, R.string.Toast_LoginActivity_Flag_Email_Change, Toast.LENGTH_LONG).show();
                break;

            case 21:
                Toast.makeText(this, R.string.Toast_LoginActivity_Flag_Remove_Account, Toast.LENGTH_LONG).show();
                break;

             case 10:
                Toast.makeText(this, R.string.Dialog_Already_Connect_Message, Toast.LENGTH_LONG).show();
                break;

            // Forwards the notice id (0 when absent) and location to NoticeActivity; this screen
            // stays underneath it and keeps running the rest of onCreate.
            case FLAG_FORCE_NOTICE: {
                Intent intent = new Intent(this, NoticeActivity.class);

                long noticeId = getIntent().getLongExtra("notice_id", 0);
                String location = getIntent().getStringExtra("location");

                intent.putExtra("notice_id", noticeId);
                intent.putExtra("location", location);

                startActivity(intent);
            }
            break;
            case FLAG_LICENSE_EXPIRED:
                Toast.makeText(this, R.string.ExpireLicense_Toast, Toast.LENGTH_LONG).show();

                break;

            case 1000:
                Toast.makeText(this, R.string.Toast_LoginActivity_Flag_Remote_Logout, Toast.LENGTH_LONG).show();
                break;
        }
        // logout한 사람의 flag값 넣기
        isLogout = getIntent().getBooleanExtra("logout", false);
        // Wi‑Fi Direct shortcut flag read from the launch intent; false when the extra is missing.
        isMtoM = getIntent().getBooleanExtra("mtom", false);
        
        // With auto-login enabled, the first-alert preference is cleared on every launch.
        if(SharedPreferenceUtil.getInstance().getAutoLogin(this)){
    		SharedPreferenceUtil.getInstance().setFirstAlert(this, false);
    	}
        
        //현재 버전에 기억된 버전 비교하기
        int prevVersionCode = SharedPreferenceUtil.getInstance().getStoredVersionInfo(this);
        int nowVersionCode = PackageUtil.getInstance().getCurrentVersionCode(this);
        
        if(nowVersionCode == prevVersionCode) {
        	isNotice = false;
        } else {
        	isNotice = true;
        }
        isNotice = false;
        if(isNotice) {
        	startActivityForResult(new Intent(this, WebViewActivity.class), REQUEST_NOTICE);			
        }
        

        // Must run after setContentView so the findViewById lookups in initUI find the start
        // layout's views.
        initUI();

        // 저장된 PC 목록 일괄 제거
        if (!SharedPreferenceUtil.getInstance().getClearPCList(this)) {

            // One-time purge: every saved favorite whose device type is 1 is removed by UUID, then
            // the clear-PC-list preference is set to true so later launches skip this block.
            List<BottomItem> favoriteList = SharedPreferenceUtil.getFavorite(StartActivity.this);

            int size = favoriteList.size();
            // Walks from the last index down to 0; with an empty favorites list size is 0 and the
            // body never runs.
            for (int i = size - 1; i >= 0; i--) {
                if (favoriteList.get(i).getDeviceType() == 1)
                    SharedPreferenceUtil.removeFavorite(StartActivity.this, favoriteList.get(i).getDeviceUUID());
            }

            SharedPreferenceUtil.getInstance().setClearPCList(this, true);

        }

        // finish() does not end onCreate, so the checks, the key upload and super.onCreate below
        // still run before the activity closes.
        if (isMtoM) {
            Intent mtomIntent = new Intent(this, WifiDirectActivity.class);
            startActivity(mtomIntent);
            finish();
        }


        // TabMainActivity가 이미 앞에 떠 있으면 이 화면은 종료
        if(TabMainActivity.isForeground){
            // Closes this screen when TabMainActivity reports itself in front; as with the
            // shortcut above, the rest of onCreate still executes.
            finish();
        }
        
        //Server에 GCM Key 삼기
        if(!SharedPreferenceUtil.getInstance().getStoredGCM(StartActivity.this) &&
        		SharedPreferenceUtil.getInstance().getGCMKey(StartActivity.this) != null) {
        	// Runs only while the key is not yet recorded and a key exists; the server's boolean
        	// answer is stored, so a failed upload is tried again on the next launch.
        	Thread thread = new Thread(new Runnable() {
				
				@Override
				public void run() {
					String gcm_key = SharedPreferenceUtil.getInstance().getGCMKey(StartActivity.this);
					
					boolean isServerRecord = ServerConnectUtil.getInstance().sendGcmKey(DeviceUtill.getAndroidID(getBaseContext()), gcm_key, DeviceUtill.getLocal(getBaseContext()));
					SharedPreferenceUtil.getInstance().setStoredGCM(StartActivity.this, isServerRecord);
				}
			});
        	thread.start();
        }
        
        // Called after the launch handling above rather than first.
        super.onCreate(savedInstanceState);

        //종료기능개선
        String zk = SharedPreferenceUtil.getInstance().getTerminateDate(this);
        // Today is formatted as yyyy-MM-dd and parsed back, giving midnight of today, so the
        // comparison below works in whole days.
        Date currentTime = new Date(System.currentTimeMillis());
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        String fm = format.format(currentTime);
        // No stored terminate date shows the dialog directly; with a stored date D the dialog
        // appears only when today is after D: today equal to D shows nothing, D plus one day shows
        // it.
        if(!TextUtils.isEmpty(zk)){
            try {
                Date gz = format.parse(fm);
                Date zk_date = format.parse(zk);
                if(gz.after(zk_date)){
                    new TerminateDialog(this).show();
                }
            } catch (ParseException e) {
                // A stored date that does not parse in yyyy-MM-dd form only prints the stack
                // trace, and no dialog is shown.
                e.printStackTrace();
            }
        }else{
            new TerminateDialog(this).show();
        }
    }

    /**
     * Called from onCreate and again after the banner layout replaces the content view; every view
     * is looked up anew because setContentView creates new view instances.
     */
    private void initUI() {
        // Notification channels exist only from API 26, so older devices skip channel creation.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationUtil notificationUtil = new NotificationUtil(this);
            notificationUtil.allCreateChannel();
        }
        fl_Button_WithPC = (FrameLayout) this.findViewById(R.id.FrameLayout_Button_WithPC);
        fl_Button_WithMobile = (FrameLayout) findViewById(R.id.FrameLayout_Button_WithAndroid);
        fl_Button_Fileid = (FrameLayout) findViewById(R.id.FrameLayout_Button_Fileid);
        ib_Exit = (ImageButton) findViewById(R.id.ImageButton_Exit);
        ib_Tutorial = (ImageButton) findViewById(R.id.ImageButton_Tutorial);


        fl_Button_WithPC.setOnClickListener(this);
        fl_Button_WithMobile.setOnClickListener(this);
        fl_Button_Fileid.setOnClickListener(this);
        ib_Exit.setOnClickListener(this);
        ib_Tutorial.setOnClickListener(this);

        // Opens a help video page in a viewer app, passing the current locale's language code as
        // the lang query parameter.
        findViewById(R.id.button_help).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String languageToLoad = getResources().getConfiguration().locale.getLanguage();
                String url = "https://www.app-help.example/movie1?lang="+languageToLoad;
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(i);
            }
        });
        
        /** 사이드메뉴 초기화 설정 함수 호출 **/
        InitSide();
        // Side menu setup from the base class runs after the buttons are bound, on each call to
        // initUI.
        onInitSideMenu();
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
    }

    @Override
    protected void onStart() {
        // Paired with reportActivityStop in onStop so analytics counts this screen's visible time.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
        super.onStart();
    }

    @Override
    protected void onStop() {
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
        super.onStop();
    }

    /**
     * Fetches banners on a worker thread; when the list is non-null and non-empty, the UI thread
     * swaps to the banner layout, rebinds it through initUI and fills ad slots by count. 1 uses
     * slot 4; 2 uses 4 and 5; 3 uses 2 to 4; 4 uses 2 to 5; 5 uses 0 to 4; 6 uses 0 to 5. More
     * than six swaps the layout but fills no slot, and any exception is swallowed, so the original
     * layout stays.
     */
    private void getJPBanner() {
        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    final List<Banner> banners = ServerConnectUtil.getInstance().getBannerInfo(getApplicationContext());

                    if (banners != null && banners.size() > 0) {

                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                // Replacing the content view drops the views and listeners bound
                                // earlier, which is why initUI has to run again right after.
                                setContentView(R.layout.activity_start3_jp);
                                initUI();
                                if (banners.size() == 1) {
                                    findViewById(R.id.fl_ad4).setVisibility(View.VISIBLE);
                                    // Disk and memory caching are both turned off, so each banner
                                    // image is downloaded fresh every time it is shown.
                                    Glide.with(getApplicationContext()).load(banners.get(0).getImg_path()).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into((ImageView) findViewById(R.id.iv_ad4));
                                    findViewById(R.id.iv_ad4).setOnClickListener(click_banner(banners.get(0).getLink()));
                                }

                                if (banners.size() == 2) {
                                    findViewById(R.id.fl_ad4).setVisibility(View.VISIBLE);
                                    Glide.with(getApplicationContext()).load(banners.get(0).getImg_path()).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into((ImageView) findViewById(R.id.iv_ad4));
                                    findViewById(R.id.iv_ad4).setOnClickListener(click_banner(banners.get(0).getLink()));
                                    findViewById(R.id.fl_ad5).setVisibility(View.VISIBLE);
                                    Glide.with(getApplicationContext()).load(banners.get(1).getImg_path()).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into((ImageView) findViewById(R.id.iv_ad5));
                                    findViewById(R.id.iv_ad5).setOnClickListener(click_banner(banners.get(1).getLink()));
                                }

                                if (banners.size() == 3) {
                                    findViewById(R.id.fl_ad2).setVisibility(View.VISIBLE);
                                    Glide.with(getApplicationContext()).load(banners.get(0).getImg_path()).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into((ImageView) findViewById(R.id.iv_ad2));
                                    findViewById(R.id.iv_ad2).setOnClickListener(click_banner(banners.get(0).getLink()));
                                    findViewById(R.id.fl_ad3).setVisibility(View.VISIBLE);
                                    Glide.with(getApplicationContext()).load(banners.get(1).getImg_path()).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into((ImageView) findViewById(R.id.iv_ad3));
                                    findViewById(R.id.iv_ad3).setOnClickListener(click_banner(banners.get(1).getLink()));
                                    findViewById(R.id.fl_ad4).setVisibility(View.VISIBLE);
                                    Glide.with(getApplicationContext()).load(banners.get(2).getImg_path()).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into((ImageView) findViewById(R.id.iv_ad4));
                                    findViewById(R.id.iv_ad4).setOnClickListener(click_banner(banners.get(2).getLink()));
                                }

                                if (banners.size() == 4) {
                                    findViewById(R.id.fl_ad2).setVisibility(View.VISIBLE);
                                    Glide.with(getApplicationContext()).load(banners.get(0).getImg_path()).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into((ImageView) findViewById(R.id.iv_ad2));
                                    findViewById(R.id.iv_ad2).setOnClickListener(click_banner(banners.get(0).getLink()));
                                    findViewById(R.id.fl_ad3).setVisibility(View.VISIBLE);
                                    Glide.with(getApplicationContext()).load(banners.get(1).getImg_path()).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into((ImageView) findViewById(R.id.iv_ad3));
                                    findViewById(R.id.iv_ad3).setOnClickListener(click_banner(banners.get(1).getLink()));
                                    findViewById(R.id.fl_ad4).setVisibility(View.VISIBLE);
                                    Glide.with(getApplicationContext()).load(banners.get(2).getImg_path()).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into((ImageView) findViewById(R.id.iv_ad4));
                                    findViewById(R.id.iv_ad4).setOnClickListener(click_banner(banners.get(2).getLink()));
                                    findViewById(R.id.fl_ad5).setVisibility(View.VISIBLE);
                                    Glide.with(getApplicationContext()).load(banners.get(3).getImg_path()).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into((ImageView) findViewById(R.id.iv_ad5));
                                    findViewById(R.id.iv_ad5).setOnClickListener(click_banner(banners.get(3).getLink()));
                                }

                                if (banners.size() == 5) {
                                    findViewById(R.id.fl_ad0).setVisibility(View.VISIBLE);
                                    Glide.with(getApplicationContext()).load(banners.get(0).getImg_path()).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into((ImageView) findViewById(R.id.iv_ad0));
                                    findViewById(R.id.iv_ad0).setOnClickListener(click_banner(banners.get(0).getLink()));
                                    findViewById(R.id.fl_ad1).setVisibility(View.VISIBLE);
                                    Glide.with(getApplicationContext()).load(banners.get(1).getImg_path()).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into((ImageView) findViewById(R.id.iv_ad1));
                                    findViewById(R.id.iv_ad1).setOnClickListener(click_banner(banners.get(1).getLink()));
                                    findViewById(R.id.fl_ad2).setVisibility(View.VISIBLE);
                                    Glide.with(getApplicationContext()).load(banners.get(2).getImg_path()).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into((ImageView) findViewById(R.id.iv_ad2));
                                    findViewById(R.id.iv_ad2).setOnClickListener(click_banner(banners.get(2).getLink()));
                                    findViewById(R.id.fl_ad3).setVisibility(View.VISIBLE);
                                    Glide.with(getApplicationContext()).load(banners.get(3).getImg_path()).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into((ImageView) findViewById(R.id.iv_ad3));
                                    findViewById(R.id.iv_ad3).setOnClickListener(click_banner(banners.get(3).getLink()));
                                    findViewById(R.id.fl_ad4).setVisibility(View.VISIBLE);
                                    Glide.with(getApplicationContext()).load(banners.get(4).getImg_path()).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into((ImageView) findViewById(R.id.iv_ad4));
                                    findViewById(R.id.iv_ad4).setOnClickListener(click_banner(banners.get(4).getLink()));

                                }
                                if (banners.size() == 6) {
                                    findViewById(R.id.fl_ad0).setVisibility(View.VISIBLE);
                                    Glide.with(getApplicationContext()).load(banners.get(0).getImg_path()).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into((ImageView) findViewById(R.id.iv_ad0));
                                    findViewById(R.id.iv_ad0).setOnClickListener(click_banner(banners.get(0).getLink()));
                                    findViewById(R.id.fl_ad1).setVisibility(View.VISIBLE);
                                    Glide.with(getApplicationContext()).load(banners.get(1).getImg_path()).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into((ImageView) findViewById(R.id.iv_ad1));
                                    findViewById(R.id.iv_ad1).setOnClickListener(click_banner(banners.get(1).getLink()));
                                    findViewById(R.id.fl_ad2).setVisibility(View.VISIBLE);
                                    Glide.with(getApplicationContext()).load(banners.get(2).getImg_path()).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into((ImageView) findViewById(R.id.iv_ad2));
                                    findViewById(R.id.iv_ad2).setOnClickListener(click_banner(banners.get(2).getLink()));
                                    findViewById(R.id.fl_ad3).setVisibility(View.VISIBLE);
                                    Glide.with(getApplicationContext()).load(banners.get(3).getImg_path()).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into((ImageView) findViewById(R.id.iv_ad3));
                                    findViewById(R.id.iv_ad3).setOnClickListener(click_banner(banners.get(3).getLink()));
                                    findViewById(R.id.fl_ad4).setVisibility(View.VISIBLE);
                                    Glide.with(getApplicationContext()).load(banners.get(4).getImg_path()).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into((ImageView) findViewById(R.id.iv_ad4));
                                    findViewById(R.id.iv_ad4).setOnClickListener(click_banner(banners.get(4).getLink()));
                                    findViewById(R.id.fl_ad5).setVisibility(View.VISIBLE);
                                    Glide.with(getApplicationContext()).load(banners.get(5).getImg_path()).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into((ImageView) findViewById(R.id.iv_ad5));
                                    findViewById(R.id.iv_ad5).setOnClickListener(click_banner(banners.get(5).getLink()));

                                }

                            }

                        });

                    }


                } catch (Exception e) {
                }
            }
        });

        // The thread is not kept or joined; its UI work is posted through runOnUiThread, and the
        // layout may change after the user has already tapped something.
        t.start();

    }


    /**
     * Marks this screen as the live instance, jumps to the file explorer when a Wi‑Fi Direct
     * connection is in progress, and starts the version check on every resume.
     */
    @Override
    protected void onResume() {
        instance = this ;

        if(WifiDirectSocket.getInstance().isConnecting()) {
            WifiDirectFileExplorerActivityUtil.run(this);
        }
        // Final reference so the anonymous listener can pass this activity to Common.functionExit.
        final StartActivity context = this ;
        VersionCheckManager.getInstance().startVersionCheck(this, new FakeDialogFLAG5DialogListener() {

            @Override
            public void onUpdateDialogDismiss() {

                // Sends the user to the store page that matches the build's distribution flag,
                // then exits the app once the update dialog is dismissed.
                if(FlyingFileApplication.isOneStore) {

                    PackageUtil.getInstance().showOneStoreThisPackage(StartActivity.this, 3);

                }else {
                    PackageUtil.getInstance().showGooglePlayThisPackage(StartActivity.this);
                }
                Common.functionExit((Context) context, true);
            }
        }) ;

        super.onResume();
    }

    @Override
    protected void onPause() {
        // Cleared before super.onPause so other code stops seeing this screen as resumed.
        instance = null ;

		if(mReceiver != null) unregisterReceiver(mReceiver);

        super.onPause();
    }

    /**
     * Builds the banner click handler; a null link gives a listener that does nothing, so callers
     * can attach it without checking.
     */
    private View.OnClickListener click_banner(final String url) {

        if (url == null) {
            return new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                }
            };
        }

        return new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens the link in a viewer app, then records the URL itself as the screen name
                // and dispatches it immediately.
                Intent i = new Intent(
                        Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(i);
                ((FlyingFileApplication) getApplication()).trackerScreen(url);
                GoogleAnalytics.getInstance(StartActivity.this.getBaseContext()).dispatchLocalHits();
            }
        };
    }

    @Override
    public void onBackPressed() {

        // With the drawer closed, no review recorded yet and at least one successful transfer,
        // back shows the store-review prompt instead of leaving. Example: a success count of 0
        // fails the last test, so the app exits.
        if (!dl_Layout.isDrawerOpen(Gravity.LEFT) && !AppReviewUtil.getInstance().isHaveReview(this.getBaseContext()) &&
                AppReviewUtil.getInstance().getSuccessTransfer(this.getBaseContext()) > 0) {
            View view = findViewById(R.id.view_playstore);
            view.setVisibility(View.VISIBLE);
        } else {
            // functionExit runs before super.onBackPressed, so exit handling happens while the
            // activity is still alive.
            Common.functionExit(this, false);

            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // In debug mode, opening the options menu also opens GitLogActivity; the menu itself is
        // still built by the base class.
        if(DebugUtil.getInstance().isDebug(this)){
            Intent myintent = new Intent(StartActivity.this, GitLogActivity.class);
            startActivity(myintent);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @SuppressLint("InlinedApi")
    @Override
    public void onClick(View v) {

        // Routes each tap on the views bound in initUI by id.
        int view_id = v.getId();

        switch (view_id) {

            case R.id.ImageButton_Exit:
                // When the background service is running, the exit button asks it whether a
                // transfer is active: active shows the transferring exit dialog, idle falls back
                // to the same back-press path, including the review prompt check.
                if (Common.getInstance().isRunningService(getApplicationContext(), BackgroundService.class.getName())) {

                    BackgroundService.isFileTransferring(StartActivity.this, StartActivity.class, new FileTransferMonitor() {

                        @Override
                        public void onFileTransferring(boolean isTransferring) {

                            if (isTransferring) {
                                functionExitDialogWhenFileTransferring();
                            } else {
                                onBackPressed();
                            }
                        }
                    });

                } else {
                    onBackPressed();
                }
                break;

            case R.id.ImageButton_Tutorial:
            	// The tutorial button opens the side menu instead of a separate screen.
            	showSideMenu();
                break;

          case R.id.FrameLayout_Button_WithPC:
                ((FlyingFileApplication)getApplication()).trackerEvent("메인 선택 화면", "PC와 연결", "PC와 연결");
                // Records the analytics event first, then starts the PC route, which sets
                // nSelectedTab to TAB_WITH_PC.
                functionWithPC();
                break;
            // Wi-Fi Direct setup starts in both branches, but this screen closes only when no
            // transfer is running and the phone has Wi-Fi Direct (else it shows why it can't).
            case R.id.FrameLayout_Button_WithAndroid:
                ((FlyingFileApplication)getApplication()).trackerEvent("메인 선택 화면", "안드로이드와 연결", "안드로이드와 연결");


                BackgroundService.isFileTransferring(StartActivity.this, StartActivity.class, new FileTransferMonitor() {
                    @Override
                    public void onFileTransferring(boolean isTransferring) {
                        if (isTransferring) {
                            functionWiFiDirect();
                        } else {
                            functionWiFiDirect();
                            if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_WIFI_DIRECT)) finish();
                        }
                    }
                });
                break;
            case R.id.FrameLayout_Button_Fileid:
                ((FlyingFileApplication)getApplication()).trackerEvent("메인 선택 화면", "Fileid로 파일 전송", "Fileid로 파일 전송");
                // The file-id route needs no login step; functionFileID opens the tab screen in
                // mode 3 at once.
                functionFileID();
                break;

        }

    }

    /**
     * Opens TabMainActivity in mode 1 and closes this screen, but only when the PC route was
     * chosen; called after a successful login, both from onActivityResult and from the service
     * connection callback.
     */
    private void autoMoveTab() {
        if (nSelectedTab == TAB_WITH_PC) {
            Intent Intentintent = new Intent(StartActivity.this, kr.co.zenrarex.flyingfile.component.activity.TabMainActivity.class);
            FlyingFileApplication.MAIN_TAB_CURRENT_MODE = 1;
            startActivity(Intentintent);
            finish();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Handles the login screen and document-tree results and leaves other request codes to the
        // base class.
        switch(requestCode) {

            case ACTIVITY_REQUESTCODE_LOGIN:

                // Exactly one TabMainActivity start happens here: a direct start when the route is
                // not PC (for example nSelectedTab 0 or 20), or the one inside autoMoveTab when it
                // is 10.
                if (resultCode == RESULT_OK) {
                    Intent Intentintent = new Intent(StartActivity.this, kr.co.zenrarex.flyingfile.component.activity.TabMainActivity.class);

                    FlyingFileApplication.MAIN_TAB_CURRENT_MODE = 1;
                    if (nSelectedTab != TAB_WITH_PC) startActivity(Intentintent);
                    autoMoveTab();
                    finish();
                }

                break;

            case REQUEST_OPEN_DOCUMENT_TREE:

                // Any result other than RESULT_OK, including cancellation, exits the app.
                if(resultCode != RESULT_OK) {
                    Common.functionExit(this, true);
                }

                break;


        }

        // The base class sees every result after this screen's handling.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClickConfiguration() {
        // Opens the settings screen before the base class handles the configuration click.
        startActivity(new Intent(StartActivity.this, ConfActivity.class));
        super.onClickConfiguration();
    }

    /**
     * With the background service running, the PC route goes straight to the tab screen in mode 1.
     * Otherwise stored auto-login credentials start LoginAsyncTask, unless the screen came from a
     * remote logout, and every other case shows the login screen.
     */
    private void functionWithPC() {
        nSelectedTab = TAB_WITH_PC;

        //백그라운드 동작 중이면
        if (Common.getInstance().isRunningService(getApplicationContext(), BackgroundService.class.getName())) {
            Intent Intentintent = new Intent(StartActivity.this, kr.co.zenrarex.flyingfile.component.activity.TabMainActivity.class);

            FlyingFileApplication.MAIN_TAB_CURRENT_MODE = 1;
            startActivity(Intentintent);
            finish();
        } else {
            //자동로그인체크되어 있다면
            boolean isAutoLogin = SharedPreferenceUtil.getInstance().getAutoLogin(this);

            // Needs both the auto-login preference and a stored password; a null password always
            // leads to the login screen.
            if (isAutoLogin && SharedPreferenceUtil.getInstance().getPassword(this) != null) {

                LoginAsyncTaskParams params = new LoginAsyncTaskParams();
                params.setEmail(SharedPreferenceUtil.getInstance().getAccount(this));
                params.setPassword(SharedPreferenceUtil.getInstance().getPassword(this));
                params.setAutoLogin(isAutoLogin);
                params.setForceLogin(false);
                params.setLangID(Common.getInstance().functionGetLocale(this));

                LoginAsyncTask task = new LoginAsyncTask(StartActivity.this, loginAsyncTaskListener);

                // A remote logout forces manual login even with stored credentials; the task
                // created above is then never executed.
                if (isLogout) { //리모트 로그아웃으로 넘어온 경우 체크
                    goLogin();
                } else {
                    // From API 11 the task runs on the thread pool, so it is not queued behind
                    // other AsyncTasks on the default serial executor.
                    if (Build.VERSION.SDK_INT >= 11)
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
                    else
                        task.execute(params);
                }

            }
            //자동로그인체크되어 있지 않다면
            else {
                goLogin();
            }
        }


    }

    /**
     * The logout flag travels to the login screen, and the result returns under
     * ACTIVITY_REQUESTCODE_LOGIN.
     */
    private void goLogin() {
        Intent intent = new Intent(StartActivity.this, NewLoginActivity.class);
        intent.putExtra("logout", isLogout);
        startActivityForResult(intent, ACTIVITY_REQUESTCODE_LOGIN);
    }

    /**
     * Shows an explanation dialog below API 14 or when the device lacks Wi‑Fi Direct. Otherwise it
     * asks whether a transfer is running: if so a confirmation dialog calls functionLogOut(true)
     * on OK, and if not it calls functionLogOut(true) directly.
     */
    private void functionWiFiDirect() {

        nSelectedTab = TAB_WITH_ANDROID;
        boolean supportWifiDirect = getPackageManager().hasSystemFeature(PackageManager.FEATURE_WIFI_DIRECT);
        if (Build.VERSION.SDK_INT < 14) {
            DialogOneButtonUtil.getInstance().showWifiDirectSupportICS(this, null, null);
        } else if (!supportWifiDirect) {
            DialogOneButtonUtil.getInstance().showWifiDirectNotSupport(this, null, null);
        } else {

            BackgroundService.isFileTransferring(StartActivity.this, StartActivity.class, new FileTransferMonitor() {
    		    
    			@Override
    			public void onFileTransferring(boolean isTransferring) {
    		       	if (isTransferring) {
                        TwoButtonDialogOKCallback okCallback = new TwoButtonDialogOKCallback() {

                            @Override
                            public void onOK(DialogTwoButton dialog) {
                                functionLogOut(true);
                            }
                        };

                        // Cancelling this dialog does nothing further, so the running transfer and
                        // this screen stay as they are.
                        DialogTwoButtonUtil.getInstance().showWifiDirectFileTransferring(StartActivity.this, okCallback, null, null);
                    } else {

	                    functionLogOut(true);
		    		}
    			}
    		});	      	
            
        }
    }

    /**
     * Sets the tab screen to mode 3 through the shared static before starting it, and passes the
     * logout flag along.
     */
    private void functionFileID() {
        nSelectedTab = TAB_WITH_SERVER;

        FlyingFileApplication.MAIN_TAB_CURRENT_MODE = 3;

        Intent intent = new Intent(StartActivity.this, TabMainActivity.class);
        intent.putExtra("logout", isLogout);
        startActivity(intent);
        finish();
    }
    /**
     * One listener serves both the first automatic login and the forced retry after logging out
     * other sessions, because the retry builds its LoginAsyncTask with this same field.
     */
    LoginAsyncTaskListener loginAsyncTaskListener = new LoginAsyncTaskListener() {

        @Override
        public void onTaskStart() {

            try {
                // If the dialog cannot be shown, the exception is ignored and the login continues
                // without a progress indicator.
                pDlg = ProgressDialog.show(StartActivity.this, null, getString(R.string.Dialog_Loading_Message));
            } catch (Exception e) {

            }
        }

        @Override
        public void onTaskFinish(LoginAsyncTaskResult result) {

            // On success this saves the credentials, hands the agent list to the background
            // service through a temporary binding, and then asks the server for the storage quota.
            if (result.isSuccess()) {

                try {
                    if (pDlg != null && pDlg.isShowing())
                        pDlg.dismiss();
                } catch (Exception e) {

                }

                final String email = result.getEmail();
                final List agentlist = result.getResult();
                String password = result.getPassword();

                boolean isAutoLogin = result.isAutoLogin();

                // The email joins the stored list of used IDs and also becomes the current
                // account.
                PreferanceStringSetUtil.getInstance().putIDList(getBaseContext(), email);
                SharedPreferenceUtil.getInstance().setAccount(getBaseContext(), email);
                SharedPreferenceUtil.getInstance().setPassword(getBaseContext(), password);
                SharedPreferenceUtil.getInstance().setAutoLogin(getBaseContext(), isAutoLogin);


                // The binding is keyed by NewLoginActivity's class name, and the unbind below must
                // use the same name and the same connection object to release it.
                BackgroundService.bindService(getBaseContext(), NewLoginActivity.class.getName(), new BackgroundServiceConnection() {

                    @Override
                    public void onConnected(ComponentName name, BackgroundServiceBinder binder) {


                        // The agent list reaches the service before the tab screen opens and
                        // before the service is started for this email.
                        binder.getService().setAgentList(agentlist);

                        autoMoveTab();

                        BackgroundService.startService(getBaseContext(), email);

                        BackgroundService.unBindService(getBaseContext(), NewLoginActivity.class.getName(), this);
                    }
                });

                // Stores the quota returned by the server; a failed result or any exception stores
                // 0 instead.
                StatusRealtimeTask statusRealtimeTask = new StatusRealtimeTask(new StatusRealtimeTaskListener() {

                    @Override
                    public void onStatusRealtimeRequest() {

                    }

                    @Override
                    public void onStatusRealtimeResult(StatusRealtimeTaskResult result) {

                        try {

                            if (result.isSuccess()) {

                                SharedPreferenceUtil.getInstance().setMaxStorage(getBaseContext(), result.getMax());

                            } else {
                                SharedPreferenceUtil.getInstance().setMaxStorage(getBaseContext(), 0L);
                            }

                        } catch (Exception e) {

                            SharedPreferenceUtil.getInstance().setMaxStorage(getBaseContext(), 0L);
                        }

                    }

                });

                Language lang = LanguageUtil.getInstance().getLanguage(getBaseContext());
                // Uses plain execute, so this task goes to the default serial executor, unlike the
                // login tasks.
                statusRealtimeTask.execute(new StatusRealtimeTaskParams(email, lang));

            } else {

                try {
                    if (pDlg != null && pDlg.isShowing())
                        pDlg.dismiss();
                } catch (Exception e) {

                }

                // Flag 110 offers to log out the other session; 200, 300, 400 and any other flag
                // all open the login screen.
                switch (result.getFlag()) {

                    // Captured as finals so the dialog callbacks can rebuild the login with the
                    // same credentials and auto-login choice.
                    case 110:
                        final String strEmail = result.getEmail();
                        final String strPassword = result.getPassword();
                        final boolean isAutoLogin = result.isAutoLogin();

                        TwoButtonDialogOKCallback okCallback = new TwoButtonDialogOKCallback() {

                            @Override
                            public void onOK(DialogTwoButton dialog) {


                                // OK shows a progress dialog, logs out the other session, and on
                                // success repeats the login with forceLogin true through this same
                                // listener. On failure it only dismisses the dialog and shows no
                                // login screen.
                                pDlg = ProgressDialog.show(StartActivity.this, null, getString(R.string.Dialog_Loading_Message));
                                OtherLogoutAsyncTaskParams params = new OtherLogoutAsyncTaskParams(strEmail, strPassword);
                                OtherLogoutAsyncTask task = new OtherLogoutAsyncTask(new OtherLogoutAsyncTaskListener() {

                                    @Override
                                    public void onResult(OtherLogoutAsyncTaskResult result) {
                                        if (result.isSuccess()) {

                                            LoginAsyncTaskParams params = new LoginAsyncTaskParams();
                                            params.setEmail(strEmail);
                                            params.setPassword(strPassword);
                                            params.setAutoLogin(isAutoLogin);
                                            // The first automatic attempt uses forceLogin false;
                                            // only this retry after a successful logout of the
                                            // other session forces it.
                                            params.setForceLogin(true);
                                            params.setLangID(Common.getInstance().functionGetLocale(getBaseContext()));

                                            LoginAsyncTask task = new LoginAsyncTask(StartActivity.this, loginAsyncTaskListener);
                                            if (Build.VERSION.SDK_INT >= 11)
                                                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
                                            else
                                                task.execute(params);

                                        }

                                        if (pDlg != null && pDlg.isShowing())
                                            pDlg.dismiss();

                                    }
                                });

                                // The logout request also uses the thread pool from API 11 on,
                                // matching the login tasks.
                                if (Build.VERSION.SDK_INT >= 11)
                                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
                                else
                                    task.execute(params);

                            }
                        };

                        // Declining the forced login sends the user to the manual login screen
                        // with the current logout flag.
                        TwoButtonDialogCancelCallback cancelCallback = new TwoButtonDialogCancelCallback() {
                            @Override
                            public void onCancel(DialogTwoButton dialog) {

                                goLogin();
                            }
                        };

                        // The OK callback starts the logout and retry; the cancel callback opens
                        // the login screen.
                        DialogTwoButtonUtil.getInstance().showAlreadyLogin(StartActivity.this, okCallback, cancelCallback, null);
                        break;

                    case 200:
                        goLogin();
                        break;

                    case 300:
                        goLogin();
                        break;

                    case 400:
                        goLogin();
                        break;

                    default:
                        goLogin();
                        break;
                }
            }
        }

    };
}
