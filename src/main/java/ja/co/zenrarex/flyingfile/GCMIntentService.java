/*
 * Receives GCM push messages, copies the intent extras into a JSON object and acts on its numeric
 * "type" field. An agent-login push binds to BackgroundService and either reconnects to the pushed
 * PC or reports that another agent logged in. The account-change pushes force a logout, each with
 * its own code. Notice pushes are deduplicated, filtered by country and shown as a notification,
 * and any other push may be forwarded as a file-transfer touch. Registration saves the GCM key
 * locally, reports it to the server and records whether that send succeeded.
 */
package ja.co.zenrarex.flyingfile;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import kr.co.zenrarex.flyingfile.FlyingFileApplication;
import kr.co.zenrarex.flyingfile.GCMListener;
import kr.co.zenrarex.flyingfile.R;
import kr.co.zenrarex.flyingfile.callback.BackgroundServiceConnectCallback;
import kr.co.zenrarex.flyingfile.component.activity.NoticeActivity;
import kr.co.zenrarex.flyingfile.component.activity.StartActivity;
import kr.co.zenrarex.flyingfile.component.service.BackgroundService;
import kr.co.zenrarex.flyingfile.component.service.backgroundservice.BackgroundServiceBinder;
import kr.co.zenrarex.flyingfile.component.service.backgroundservice.BackgroundServiceConnection;
import kr.co.zenrarex.flyingfile.component.service.backgroundservice.LogWrapper;
import kr.co.zenrarex.flyingfile.udp.UDPMessageDomain;
import kr.co.zenrarex.flyingfile.util.ProcessExitUtil;
import kr.co.zenrarex.flyingfile.util.ServerConnectUtil;
import kr.co.zenrarex.util.DeviceUtill;
import kr.co.zenrarex.util.SharedPreferenceUtil;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

@SuppressLint("InlinedApi")
public class GCMIntentService extends GCMBaseIntentService {
	
	/**
	 * Push type codes matched against the parsed "type" extra in onMessage; 100 and 101 are used
	 * only inside this class, while the rest are public.
	 */
	private final static int PUSH_TYPE_NEW_AGENT = 100;
	private final static int PUSH_TYPE_REQUEST_LOGOUT = 101;
	
	public final static int PUSH_TYPE_REQUEST_PASSWORD_CHANGE = 102;
	public final static int PUSH_TYPE_REQUEST_EMAIL_CHANGE = 103;
	public final static int PUSH_TYPE_REQUEST_DROP_ACCOUNT = 104;
	
	public final static int PUSH_TYPE_NOTICE = 200;
	
	public GCMIntentService() {
		super("YOUR_GCM_SENDER_ID");
	}

	@Override
	protected void onError(Context context, String errorID) {
		Log.d("GCMIntentService", "pushError" + errorID);
	}
	
	@SuppressLint({ "Recycle", "DefaultLocale" })
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	protected void onMessage(Context context, Intent intent) {
		// Every extra is copied into one JSONObject so the later lookups all read from a single
		// map; a put that throws skips only that key, which then reads as null.
		Bundle bundle = intent.getExtras();
		JSONObject json = new JSONObject();
		Set<String> keys = bundle.keySet();
		for (String key : keys) {
			try {
				json.put(key, bundle.get(key));
			} catch (Exception e) {
			}
		}
		
		String strType = (String) json.get("type");
		int nType = -1;

		// A missing or non-numeric "type" leaves nType at -1, which matches no case, so the
		// message reaches the default branch and is only checked for file-transfer mode. For
		// example "101" gives a logout, while "abc" gives -1.
		try {
			if (strType == null) {
				throw new Exception();
			}

			nType = Integer.parseInt(strType);
		} catch (Exception e) {
		}
		
		Log.e("GCMIntentService", "ja onMessage nType: " + nType + "!!!!!!!!!!!!!" + json.toJSONString());
		
		switch (nType) {
		case PUSH_TYPE_NEW_AGENT:
		{
			try {
				// The "uuid" extra is itself a JSON string, and the PC UUID is the value under key
				// "0", so {"0":"A1"} yields "A1". A parse failure or a non-object value throws and
				// is only printed, so no login handling runs.
				String strPCUUID = (String) json.get("uuid");
				JSONParser parser = new JSONParser();

				JSONObject jsonTmp = (JSONObject) parser.parse(strPCUUID);
				strPCUUID = (String) jsonTmp.get("0");
				
				functionAgentLogin(context, strPCUUID);

			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		break;
		case PUSH_TYPE_REQUEST_LOGOUT:
		{
			functionLogout(context);
		}
		break;
		case PUSH_TYPE_REQUEST_PASSWORD_CHANGE:
		{
			functionChangePassword(context);
		}
		break;
		case PUSH_TYPE_REQUEST_EMAIL_CHANGE:
		{
			functionChangeEmail(context);
		}
		break;
		case PUSH_TYPE_REQUEST_DROP_ACCOUNT:
		{
			functionDropAccount(context);
		}
		break;
		case PUSH_TYPE_NOTICE:
		{
			try {
				String strNoticeLocation = (String) json.get("notice_location");
				String strNoticeSubject = (String) json.get("notice_subject");
				String strNoticeContents = (String) json.get("notice_contents");
				String strNoticeIdx = (String) json.get("notice_idx");

				// The stored record holds the last notice's index and the lengths of its subject
				// and contents as strings. A notice is skipped only when all three match, e.g. a
				// stored {"7","5","12"} against notice 7 with a 5-character subject and
				// 12-character contents. A missing subject or contents makes the length calls
				// throw, which is printed, and nothing is stored or shown.
				String[] result = SharedPreferenceUtil.getInstance().getDuplicationNotice(context);
				
				// the same notice was already received: skip it
				if(result != null && result.length == 3 && strNoticeIdx.equals(result[0]) && String.valueOf(strNoticeSubject.length()).equals(result[1]) && String.valueOf(strNoticeContents.length()).equals(result[2])) {
					
				} else {
					// The record is written before functionNotice runs, so it is updated even when
					// the country filter then decides not to show the notice.
					SharedPreferenceUtil.getInstance().setDuplicationNotice(context, strNoticeIdx, strNoticeSubject.length(), strNoticeContents.length());
					functionNotice(context, strNoticeLocation, strNoticeSubject, strNoticeContents, strNoticeIdx);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		break;
		default:
		{
			// Only pushes whose mode is "filetransfer" act here, passing host and fileid to the
			// touch listener if one is registered; other unknown pushes are ignored.
			String mode = (String) json.get("mode");
			if (mode != null && mode.equals("filetransfer")) {
				String host = (String) json.get("host");
				String fileid = (String) json.get("fileid");
				if (GCMListener.getTouchListener() != null)
					GCMListener.getTouchListener().onTouch(host, fileid);
			}
		}
		break;
		}
	}
	
	@Override
	protected void onRegistered(Context context, String regID) {
		Log.d("push", "regID : " + regID);
		
		// The key is saved locally before the server call, so it is kept even when the send fails.
		SharedPreferenceUtil.getInstance().setGCMKey(context, regID);//gcm key 임시저장!!
		
		boolean isSuccess = false;
		// jpMode selects between two sendGcmKey overloads that take their arguments in different
		// orders; the first also passes a fixed 1.
		if (FlyingFileApplication.jpMode) {
			isSuccess = ServerConnectUtil.getInstance().sendGcmKey(regID, 1, DeviceUtill.getAndroidID(context),  DeviceUtill.getLocal(context));
		} else {
			isSuccess = ServerConnectUtil.getInstance().sendGcmKey(DeviceUtill.getAndroidID(context), regID,  DeviceUtill.getLocal(context));
		}
		
		// The stored flag records whether the server accepted the key.
		SharedPreferenceUtil.getInstance().setStoredGCM(context, isSuccess);
	}

	@Override
	protected void onUnregistered(Context context, String regID) {
		Log.d("push", "[E]regID : " + regID);
	}
	
	@SuppressLint("NewApi")
	private void showNoticeNotification(Context context, String strNoticeSubject, String strNoticeContents, String strNoticeIdx, String strNoticeLocation){
		NotificationCompat.Builder   mBuilder = new NotificationCompat.Builder(this);
		
		// BigTextStyle shows the full contents when the notification is expanded, with the notice
		// title resource as its summary line.
		NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle(mBuilder);
		bigStyle.setSummaryText(getString(R.string.Notification_Notice_Title));
		bigStyle.setBigContentTitle(strNoticeSubject);
		bigStyle.bigText(strNoticeContents);
		
		mBuilder.setContentTitle(strNoticeSubject);
		mBuilder.setContentText(strNoticeContents);
		mBuilder.setTicker(strNoticeSubject);
		
		if (FlyingFileApplication.jpMode)
			mBuilder.setSmallIcon(R.drawable.ic_launcher_jp);
		else
			mBuilder.setSmallIcon(R.drawable.ic_launcher);
		
		mBuilder.setStyle(bigStyle);
		
		Intent resultIntent;
		PendingIntent resultPendingIntent;
		
		// check whether this app's activity is currently on top
		boolean isRunning = false;
		// Checks whether the top activity of the most recent task belongs to this package, using a
		// substring match on its class name. An entry that throws is skipped and leaves isRunning
		// false.
		String myPackage = this.getPackageName();
		ActivityManager activitymanager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> runningtaskinfo = activitymanager.getRunningTasks(1);
		for(int i =0; i < runningtaskinfo.size(); i++){
			try{
			    if(runningtaskinfo.get(i).topActivity.getClassName().contains(myPackage)){
			    	isRunning=true;
			        break;
			    }
			}catch(Exception e){
			}
		}
		
		// When the app is on top, a tap opens NoticeActivity directly; otherwise it opens
		// StartActivity with flag 10000 plus the same notice id and location. The index is parsed
		// as a long, so a non-numeric index throws here, functionNotice swallows it, and nothing
		// is shown.
		if (isRunning) {
			resultIntent = new Intent(context, NoticeActivity.class);
			long notice_id = Long.parseLong(strNoticeIdx);
			resultIntent.putExtra("notice_id", notice_id);
			resultIntent.putExtra("location", strNoticeLocation);
			// Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier pending intent, so the
			// extras always belong to the latest notice.
			resultPendingIntent = PendingIntent.getActivity(
					this,
					0,
					resultIntent,
					PendingIntent.FLAG_CANCEL_CURRENT
					);
		} else {
			resultIntent = new Intent(context, StartActivity.class);
			long notice_id = Long.parseLong(strNoticeIdx);
			resultIntent.putExtra("notice_id", notice_id);
			resultIntent.putExtra("flag", 10000);
			resultIntent.putExtra("location", strNoticeLocation);
			resultPendingIntent = PendingIntent.getActivity(
					this,
					0,
					resultIntent,
					PendingIntent.FLAG_CANCEL_CURRENT
					);
		}
		
		mBuilder.setContentIntent(resultPendingIntent);

		Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		mBuilder.setSound(uri);

		// Pattern: wait 0 ms, vibrate 100 ms, then pause 1000 ms.
		mBuilder.setVibrate(new long[] { 0, 100, 1000 });
		mBuilder.setPriority(Notification.PRIORITY_DEFAULT);

		// Assigning flags replaces any flags the builder set, leaving only auto-cancel so the
		// notification clears when tapped. It is posted under the fixed id 999, so each new notice
		// replaces the previous one.
		Notification note = mBuilder.build();
		note.flags = Notification.FLAG_AUTO_CANCEL;

		// Gets an instance of the NotificationManager service
		NotificationManager mNotificationManager =
			(NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		// Builds the notification and issues it.
		mNotificationManager.notify(999, note);
	}
	
	/**
	 * 다른 에이전트 로그인
	 * @param context
	 * @param strPCUUID
	 */
	private void functionAgentLogin(final Context context, String strPCUUID){
		// Binds to BackgroundService, keyed by this class's name, and handles the push inside the
		// connection callback.
		LogWrapper.getInstance().print("PUSH_TYPE_NEW_AGENT");
		final String uuid = strPCUUID;
		LogWrapper.getInstance().print("uuid : " + uuid);
		
		BackgroundService.bindService(context, GCMIntentService.class.getName(), new BackgroundServiceConnection() {
			@Override
			public void onConnected(ComponentName name, BackgroundServiceBinder binder) {
				LogWrapper.getInstance().print("리커넥트 바인드 수행");
				final BackgroundService backgroundService = binder.getService();
				backgroundService.setOperationWithPC(true);
				// A connected session whose target UUID equals the pushed one is reconnected to
				// that PC. A connected session with a different target passes the UUID to the
				// connect callback as another agent's login. With a null uuid or no connected
				// session, the agent network information for the stored account is requested
				// instead.
				if (uuid != null && backgroundService != null && backgroundService.getSessionInformation() != null && backgroundService.getSessionInformation().isConnect()) {
					UDPMessageDomain param = backgroundService.getSessionInformation().getMessageParam();
					if (param.getTargetUUID().equals(uuid)) {
						Log.d("aa", "aa");
						LogWrapper.getInstance().print("리커넥트");
						backgroundService.reConnect(uuid);
					} else {
						BackgroundServiceConnectCallback callback = backgroundService.getConnectCallback();
						if (callback != null) {
							callback.onOtherAgentLogin(uuid);
						}
					}
				} else {
					// The request runs on a new thread rather than inside the binder callback.
					new Thread(new Runnable() {
						@Override
						public void run() {
							backgroundService.requestAgentNetworkInformation(SharedPreferenceUtil.getInstance().getAccount(context), null);
						}
					}).start();
				}
				// Unbinding right after starting the work releases this binding; the started
				// thread keeps its own reference to backgroundService.
				BackgroundService.unBindService(context, GCMIntentService.class.getName(), this);
			}
		});
	}
	
	/**
	 * 서버에서의 로그아웃
	 * @param context
	 */
	private void functionLogout(final Context context){
		// Each account push becomes a logout with its own code: 0 for a server logout, 17 for a
		// password change, 19 for an email change and 21 for a dropped account.
		ProcessExitUtil.getInstance().processLogout(context, 0);
	}

	/**
	 * 패스워드 변경
	 * @param context
	 */
	private void functionChangePassword(final Context context){
		ProcessExitUtil.getInstance().processLogout(context, 17);
	}
	
	/**
	 * Email 변경
	 * @param context
	 */
	private void functionChangeEmail(final Context context){
		ProcessExitUtil.getInstance().processLogout(context, 19);
	}

	/**
	 * drop account
	 * @param context
	 */
	private void functionDropAccount(final Context context){
		ProcessExitUtil.getInstance().processLogout(context, 21);
	}
	
	/**
	 * 공지 Input
	 * @param context
	 * @param strNoticeLocation
	 * @param strNoticeSubject
	 * @param strNoticeContents
	 * @param strNoticeIdx
	 */
	@SuppressLint("DefaultLocale")
	private void functionNotice(
			Context context, String strNoticeLocation, String strNoticeSubject,
			String strNoticeContents, String strNoticeIdx) {
		try {
			
			Locale locale = context.getResources().getConfiguration().locale;
			// The device's country and the notice location are both lowercased before comparing,
			// so "JP" and "jp" match.
			String strLocale = locale.getCountry();
			
			strNoticeLocation = strNoticeLocation.toLowerCase();
			strLocale = strLocale.toLowerCase();
			
			List<String> definedLocale = new ArrayList<String>();
			definedLocale.add("jp");
			
			// In jpMode, a device in "jp" shows only notices located "jp", and any other device
			// shows notices whose location is not "jp". Otherwise, devices in "kr" or "jp" show
			// only notices for their own country, and other devices show any notice not located
			// "kr" or "jp", e.g. a "us" device shows a "us" notice but not a "kr" one. Any
			// exception, including a null location, is swallowed and no notification appears.
			if (FlyingFileApplication.jpMode) {
				if (strLocale.equals("jp")) {
					if (strNoticeLocation.equals("jp")) {
						showNoticeNotification(context, strNoticeSubject, strNoticeContents, strNoticeIdx, strNoticeLocation);
					}
				} else {
					if (!definedLocale.contains(strNoticeLocation)) {
						showNoticeNotification(context, strNoticeSubject, strNoticeContents, strNoticeIdx, strNoticeLocation);
					}
				}
			} else {
				//	로컬이 한국 또는 일본일 경우
				if (strLocale.equals("kr") || strLocale.equals("jp")) {
					//	noticeLocation이 로컬과 일치하는 인식
					if (strLocale.equals(strNoticeLocation)) {
						showNoticeNotification(context, strNoticeSubject, strNoticeContents, strNoticeIdx, strNoticeLocation);
					}
				} else {
					if (!strNoticeLocation.equals("kr") && !strNoticeLocation.equals("jp")) {
						showNoticeNotification(context, strNoticeSubject, strNoticeContents, strNoticeIdx, strNoticeLocation);
					}
				}
			}
		} catch (Exception ex) {
		}
	}
}
