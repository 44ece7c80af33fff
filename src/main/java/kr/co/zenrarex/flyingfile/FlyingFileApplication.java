/*
 * Holds app-wide constants and mutable static settings, such as server page names, timeouts,
 * buffer and storage sizes, and analytics screen names. onCreate fills the runtime server
 * addresses and the initial network mode before the framework's own startup. Instance state keeps
 * the current PC and mobile paths, the current tab and whether file lists may be sent. The receive
 * folder is read from SharedPreferenceUtil and falls back to a FlyingFile folder on external
 * storage. Analytics trackers are created lazily and cached, and system memory pressure is
 * forwarded to Glide's image cache.
 */
package kr.co.zenrarex.flyingfile;

import android.content.Context;
import android.os.Environment;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

import kr.co.zenrarex.flyingfile.common.util.NetworkUtil;
import kr.co.zenrarex.flyingfile.component.broadcastreceiver.NetworkChangeReceiver;
import kr.co.zenrarex.flyingfile.udp.UDP;
import kr.co.zenrarex.flyingfile.util.DebugUtil;
import kr.co.zenrarex.util.SharedPreferenceUtil;
import kr.co.zenrarex.webserverfileshare.Constants;

public class FlyingFileApplication extends MultiDexApplication
{
	public static final String ACTIVITY_NAME_STARTACTIVITY2 = "메인 선택 화면";
	public static int UDP_VERSION = 1;
	public static long m_nServerIdx = 0;
	
	public static boolean isOneStore = false;		//원스토어 버전 판별 true:원스토어 false:구글플레이
	public static boolean DebugEnable = false;
	
	
	public static String BROADCAST_PCDOWN = "kr.co.zenrarex.PCDOWN";
	public static String STRING_WEBSERVER_JP_BANNER = "ad_banner/ad_japan_banner.php";
	/** Sender id of the older GCM push path (GCMIntentService); this build registers through Firebase. */
	public static final String GCM_PROJECT_ID = "";
	/** The older push path's Japanese-server mode; this build talks to one server. */
	public static boolean jpMode = false;
	public static int MAIN_TAB_CURRENT_MODE = -1;
	
    public static boolean MAIN_TAB_DIALOG_SITE = false;
    public static boolean MAIN_TAB_DIALOG_FILEVIEW = false;

    /**
     * Stays null until onCreate assigns CHECKOUT, so anything read before application startup sees
     * null.
     */
    public static String STRING_CHECKOUT_ADDRESS = null;
    public static final String STRING_CHECKOUT_ADDRESS_GET_VERSION_INFO = "versioncheck_android.php";
    public static final String STRING_CHECKOUT_ADDRESS_VERSION_INFO_UPDATE = "request_userversion_set_android.php";

    /**
     * Null until onCreate assigns WEBSERVER to it.
     */
    public static String STRING_WEBSERVER_ADDRESS = null;
    public static String STRING_WEBSERVER_ADDRESS_LOGIN = "mobile_login.php";
    public static String STRING_WEBSERVER_ADDRESS_JOIN = "join_page_json.php";
    public static final String STRING_WEBSERVER_ADDRESS_USERINFO= "user_info.php";
    public static final String STRING_WEBSERVER_ADDRESS_USERINFO_UPDATE= "user_info_update.php";
    public static String STRING_WEBSERVER_ADDRESS_GET_NOTICE = "get_notice.php";
    public static final String STRING_WEBSERVER_ADDRESS_FILE_TRANSFER_LOG = "file_transfer_log.php";
    
    public static String STRING_WEBSERVER_ADDRESS_GET_VERSION_INFO = "version_info_get.php";
    public static final String STRING_WEBSERVER_ADDRESS_VERSION_INFO_UPDATE = "version_user_info_update.php";
    public static final String STRING_WEBSERVER_ADDRESS_GET_VERSION_INFO_ONESTORE = "version_info_one.php";
    // 강제 업데이트 버전
    public static int FORCE_VERSION = 2;
    
    public static String IOS_LINK = "http://down.vendor.example/down_ios.php";


	public static final String WEBSERVER = "https://checkout.vendor.example/";
	
	public static final int LOGIN_TOAST_FLAG_REMOTE_LOGOUT = 1000;
	
	public static final String FRAGMENT_NAME_HOMEFRAGMENT = "홈 탭";

	public static final String FRAGMENT_NAME_FILEFRAGMENT = "PC와 연결 화면";
	public static final String FRAGMENT_NAME_MOBILEFILEVIEWFRAGMENT = "Mobile 탭";
	public static final String FRAGMENT_NAME_PCFILEVIEWFRAGMENT = "PC 탭";

	public static final String FRAGMENT_NAME_CLOUDDOWNLOADFRAGMENT = "Fileid 받기 탭";
	public static final String FRAGMENT_NAME_CLOUDUPLOADFRAGMENT = "Fileid 보내기 탭";

	public static final String FRAGMENT_NAME_WIFIDIRECT = "와이파이 다이렉트";
	public static final String FRAGMENT_NAME_CONFFRAGMENT = "설정 화면";

	public static final String ACTIVITY_NAME_NEWLOGINACTIVITY = "로그인 화면";

	public static final String SERVICE_NAME_CONNECTMODE = "연결 Network Mode";
	
	public static final int COLORMODE_LIME = 1;
	public static final int COLORMODE_BLUE = 2;



	public static final String CHECKOUT = "https://checkoutnew.vendor.example/";


	public static final boolean USE_FACEBOOK_TRACKER = true;

	/**
	 * 262144 bytes is 256 × 1024, or 256 KiB.
	 */
	public static final int BUFFSIZE = 262144;

	/**
	 * Going by the two-minute note below, these values are milliseconds: 120000 is 2 minutes,
	 * 30000 is 30 seconds and 10000 is 10 seconds.
	 */
	public static final int HTTP_TIMEOUT = 10000;
	public static final int TCP_TIMEOUT = 120000;
	public static final int TCP_FILELIST_TIMEOUT = 30000;



	public static final int TCP_CONNECT_TIMEOUT = 120000;			//2분
	public static final int TCP_FILELIST_CONNECT_TIMEOUT = 30000;

	public static final int FILE_LIST_RECEIVE_PC_TO_MOBILE_RESPONSE = 153;
	/**
	 * Derived from the response code so the two stay adjacent: 153 + 1 = 154.
	 */
	public static final int FILE_LIST_RECEIVE_PC_TO_MOBILE_FINISH = FILE_LIST_RECEIVE_PC_TO_MOBILE_RESPONSE + 1;


	public static final int ACTIVITY_REQUEST_CODE_EXIT_DIALOG = 20;
	public static final int ACTIVITY_REQUEST_CODE_LOGOUT_DIALOG = 30;

	
	public static final int STUN_FILELIST_TIMER = 20000;

	public static final int NOTIFICATION_INDEX_DEFAULT = 1;

	public static final int INTEGER_THUMBNAIL_SIZE_WITDH = 120;
	public static final int INTEGER_THUMBNAIL_SIZE_HEIGHT = 120;

	public static final int HOLEPUNCHING_TIMEOUT = 60000;

	public static final int TCP_MESSAGESOCKET_CONNECT_TIMEOUT = 5000;


	public static final String PROPERTY_ID = "UA-XXXXXXXX-X";
	


	public static final String PREFERENCE_NAME = "FLYINGFILE";
	

	public static final String MASTER_KEY = "YOUR_MASTER_KEY";

	/**
	 * 200 × 1024 × 1024 = 209,715,200 bytes, computed in int, which still fits, and then widened
	 * to long.
	 */
	public static final long DEF_MAX_STORAGE = 200 * 1024 * 1024;
	
	/**
	 * Starts true, and only setFileListSendable changes it.
	 */
	private boolean fileListSendable = true;

	
	private String strCurrentPCPathForFileTransfer = null;
	private String strCurrentMobilePath = null;

	@Override
	public void onCreate(){
		
		
		// Every assignment here runs before super.onCreate, so the addresses and flags are set by
		// the time the framework continues startup.
		DebugEnable = DebugUtil.getInstance().isDebug( this );
		
		
		STRING_WEBSERVER_ADDRESS = WEBSERVER;
		UDP.VALUE_OF_RELAYSERVER_HOST = "relayseoul.vendor.example";
		Constants.URL_SSL_DOMAIN = Constants.URL_SSL_DOMAIN_REAL;
		STRING_CHECKOUT_ADDRESS = CHECKOUT;

		// Seeds the receiver's last known network mode with the mode at launch.
		NetworkChangeReceiver.BEFORE_NETWORK_MODE = NetworkUtil.getInstance().getNetworkMode( getApplicationContext() );
		
		// Only when isOneStore is true is the version-info page swapped for the OneStore page.
		if ( isOneStore )
			STRING_WEBSERVER_ADDRESS_GET_VERSION_INFO = STRING_WEBSERVER_ADDRESS_GET_VERSION_INFO_ONESTORE;
		super.onCreate();
	}
	
	@Override
	public void onTerminate(){
		super.onTerminate();
	}
	
	public boolean isFileListSendable() {
		return fileListSendable;
	}

	public void setFileListSendable(boolean fileListSendable) {
		this.fileListSendable = fileListSendable;
	}
	
	

	/**
	 * Writes a separate URI setting through setMobileDefaultUri. getReceivedStorage reads only the
	 * path setting, so this value does not change what it returns.
	 */
	public void setReceivedStorageUri(Context context, String strStorage) {
		Log.d("ReceivePath", "setReceivedStorageUri" + strStorage);
		SharedPreferenceUtil.getInstance().setMobileDefaultUri(context, strStorage);
	}
	
	
	/**
	 * Returns the saved receive path. With none saved it builds the default, so an external root
	 * of /storage/emulated/0 gives /storage/emulated/0/FlyingFile.
	 */
	synchronized public String getReceivedStorage(Context context) {
		String strStorage = SharedPreferenceUtil.getInstance().getMobileDefaultPath(context);
		Log.d("ReceivePath", "getReceivedStorage strDefaultPath : " + strStorage);
		if ( strStorage == null ){
			strStorage = Environment.getExternalStorageDirectory().getAbsolutePath() + "/FlyingFile";
			Log.d("ReceivePath", "getReceivedStorage path : " + strStorage);
		}
		return strStorage;
	}
	
	synchronized public String getDefaultStorage() {
		// Always the external-storage default, whatever path the user has saved.
		String strStorage = Environment.getExternalStorageDirectory().getAbsolutePath() + "/FlyingFile";
		Log.d("ReceivePath", "getDefaultStorage" + strStorage);
		return strStorage;
	}
	
	public void setReceivedStorage(Context context, String strStorage) {
		Log.d("ReceivePath", "setReceivedStorage" + strStorage);
		SharedPreferenceUtil.getInstance().setMobileDefaultPath(context, strStorage);
	}

	public String getStrCurrentPCPathForFileTransfer() {
		return strCurrentPCPathForFileTransfer;
	}



	public void setStrCurrentPCPathForFileTransfer(String strCurrentPCPathForFileTransfer) {
		this.strCurrentPCPathForFileTransfer = strCurrentPCPathForFileTransfer;
	}

	public String getStrCurrentMobilePath() {
		// With no current path set, or after setting null, this falls back to the receive folder
		// from getReceivedStorage.
		if (strCurrentMobilePath == null) {
			return getReceivedStorage(this);
		}
		return strCurrentMobilePath;
	}

	public void setStrCurrentMobilePath(String strCurrentMobilePath) {
		this.strCurrentMobilePath = strCurrentMobilePath;
	}
	
	// 경로에 '/'가 정확히 하나일 때 루트 디렉터리로 판단
	public boolean isRootDirectory( String szDirectory ){
	    
		// A null path is never treated as a root.
		if ( szDirectory == null ){
			return false;
		}
		
		// Each indexOf starts one past the last hit, so every slash is counted once. "/sdcard"
		// gives 1 and returns true, "/sdcard/Download" gives 2 and returns false, and "sdcard"
		// gives 0 and returns false.
		int i = -1;
		int nSlashCount = 0;
		do{
			i = szDirectory.indexOf("/", i + 1);
			if ( i != -1 ){
				nSlashCount++;
			}
		}while( i != -1 );
		
		return nSlashCount == 1 ? true : false;
	}
	
	/** 분석 기능을 위한 부분 */
	public enum TrackerName {
		APP_TRACKER, GLOBAL_TRACKER, ECOMMERCE_TRACKER,
	}

	HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

	/**
	 * Synchronized and cached per TrackerName, so each kind is created once and later calls return
	 * the same instance. APP_TRACKER is built from PROPERTY_ID and the other two from their XML
	 * configs.
	 */
	synchronized public Tracker getTracker(TrackerName trackerId) {
		if (!mTrackers.containsKey(trackerId)) {
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			analytics.getLogger().setLogLevel(0);
			Tracker t;
			if (trackerId == TrackerName.APP_TRACKER) {
				t = analytics.newTracker(PROPERTY_ID);
			} else if (trackerId == TrackerName.GLOBAL_TRACKER) {
				t = analytics.newTracker(R.xml.global_tracker);
			} else {
				t = analytics.newTracker(R.xml.ecommerce_tracker);
			}

			//ADID를 수집
			t.enableAdvertisingIdCollection(true);
			// Only newly built trackers reach this put, so advertising-ID collection is enabled
			// once per tracker.
			mTrackers.put(trackerId, t);

		}
		return mTrackers.get(trackerId);
	}
	
	public void trackerScreen(String szScreenName) {
		// Both tracker methods return early when the analytics constant below is false.
		if (USE_ANALYTICS == false)
			return;

		Tracker t = getTracker(TrackerName.APP_TRACKER);
		t.setScreenName(szScreenName);
		// Sends a screen-view hit under the given name through the cached app tracker.
		t.send(new HitBuilders.AppViewBuilder().build());
		
	}



	public void trackerEvent(String szCategory, String szAction, String szLabel) {
		if (USE_ANALYTICS == false)
			return;
		// The event hit carries the category, action and label exactly as passed.
		getTracker(TrackerName.APP_TRACKER)
				.send(new HitBuilders.EventBuilder().setCategory(szCategory).setAction(szAction).setLabel(szLabel).build());
	}

	public static final boolean USE_ANALYTICS = true;
	/** 분석 기능을 위한 부분 */

	public static final int MAIN_TAB_VIEW_ID_HOME = 0;
	public static final int MAIN_TAB_VIEW_ID_FILEVIEW = 1;
	public static final int MAIN_TAB_VIEW_ID_CLOUD = 3;


	private int nCurrentMobileTab = 0;
	public void setCurrentMobileTab(int nCurrentMobileTab) {
		this.nCurrentMobileTab = nCurrentMobileTab;
	}
	
	public int getCurrentMobileTab() {
		return nCurrentMobileTab;
	}
	
	private String strRemotePCExplorerPath = null;
	public String getStrRemotePCExplorerPath() {
		return strRemotePCExplorerPath;
	}
	public void setStrRemotePCExplorerPath(String strRemotePCExplorerPath) {
		this.strRemotePCExplorerPath = strRemotePCExplorerPath;
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		// Drops Glide's in-memory image cache when the system reports low memory.
		Glide.get(this).clearMemory();
    }

	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
		// Passes the system's trim level to Glide, which decides how much of its cache to release.
		Glide.get(this).trimMemory(level);
	}
}
