/*
 * Handles GCM push messages and registration for the app. onMessage copies the intent extras into
 * a JSON object, parses its "type" field and dispatches it. Agent-login pushes go through a bound
 * BackgroundService, account pushes end in a logout with a type-specific code, and notice pushes
 * are de-duplicated, filtered by locale and shown as a notification. Untyped pushes with mode
 * "filetransfer" are forwarded to the GCMListener touch listener. onRegistered stores the
 * registration ID, sends it to the server and records whether that succeeded.
 */
package kr.co.zenrarex.flyingfile;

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
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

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
public class GCMIntentService extends GCMBaseIntentService 
{
	/**
	 * Push type codes matched against the parsed "type" extra: 100 to 104 are agent and account
	 * events, 200 is a notice.
	 */
	private static final int PUSH_TYPE_NEW_AGENT = 100;
	private static final int PUSH_TYPE_REQUEST_LOGOUT = 101;
	 public static final int PUSH_TYPE_REQUEST_PASSWORD_CHANGE = 102;
	 public static final int PUSH_TYPE_REQUEST_EMAIL_CHANGE = 103;
	 public static final int PUSH_TYPE_REQUEST_DROP_ACCOUNT = 104;
	public static final int PUSH_TYPE_NOTICE = 200;
	
	/**
	 * The project ID is handed to GCMBaseIntentService as the sender ID used for registration.
	 */
	public GCMIntentService()
	{		
		super(FlyingFileApplication.GCM_PROJECT_ID);		
	}
	
	@Override
	protected void onError(Context context, String errorId)
	{
		Log.d("GCMIntentService", "pushError" + errorId);
	}


	@SuppressLint("DefaultLocale")
	@TargetApi(16)
	@Override
	protected void onMessage(Context context, Intent intent) 
	{
		Bundle b = intent.getExtras();

        // Each extra is copied under its own key, and an extra that fails to copy is skipped.
        JSONObject jsonPush = new JSONObject();
        Set<String> keys = b.keySet();
        for (String key : keys) 
        {
            try 
            {
                // json에 데이터 추가
                jsonPush.put(key, b.get(key));
            } 

            catch(Exception e1) {}
        }
        
        String strType = (String)jsonPush.get("type");
        // nType stays -1 when "type" is absent or not an integer, which falls through to the
        // default branch; for example "200" selects the notice case and "abc" goes to default.
        int nType = -1;
        
        try 
        {
        	if (strType == null) 
        	{
        		throw new Exception();
        	}
        	
        	nType = Integer.parseInt(strType);
        }
            
        catch(Exception e1) {}
		
		Log.e("GCMIntentService", "onMessage nType: " + nType+ "!!!!!!!!!!!!!"+jsonPush.toJSONString());
		switch (nType) 
		{
			case PUSH_TYPE_NEW_AGENT :
				try
				{
					// The "uuid" extra is itself a JSON object string, and the agent UUID is read
					// from its key "0"; any parse or cast failure is printed and no login is
					// attempted.
					String strPCUUID = (String)jsonPush.get("uuid");
					
					JSONParser parser = new JSONParser();
					String uuid = (String)((JSONObject)parser.parse(strPCUUID)).get("0");
					functionAgentLogin(context, uuid);
				} 
				
				catch (Exception e) 
				{
					e.printStackTrace();
				}
				
			
				break;
				
			case PUSH_TYPE_REQUEST_LOGOUT :
				functionLogout(context);
				break;
				
			case PUSH_TYPE_REQUEST_PASSWORD_CHANGE :
				functionChangePassword(context);
				break;
				
			case PUSH_TYPE_REQUEST_EMAIL_CHANGE :
				functionChangeEmail(context);
				break;
				
			case PUSH_TYPE_REQUEST_DROP_ACCOUNT :
				functionDropAccount(context);
				break;
				
			case PUSH_TYPE_NOTICE :
				try 
				{
					// A null subject or contents throws a NullPointerException inside the
					// duplicate check; the catch below swallows it, so the notice is dropped.
					String strNoticeLocation = (String)jsonPush.get("notice_location");
					String strNoticeSubject = (String)jsonPush.get("notice_subject");
					String strNoticeContents = (String)jsonPush.get("notice_contents");
					String strNoticeIdx = (String)jsonPush.get("notice_idx");
					
					// 푸시 기록 검사
					String[] result = SharedPreferenceUtil.getInstance().getDuplicationNotice(context);
					
					// 푸시를 받은적이 없을 경우
					if (result == null 
						// 사용자가 푸시로 받은 공지가 아닐경우
						|| result.length != 3 
						// 이전에 받았던 공지와 이번에 받은 공지의 인번호가 다를 경우
						|| strNoticeIdx.equals(result[0]) == false 
						// 이전에 받았던 공지와 이번에 받은 공지의 제목의 길이가 다를 경우
						|| String.valueOf(strNoticeSubject.length()).equals(result[1]) == false 
						// 이전에 받았던 공지와 이번에 받은 공지의 내용의 길이가 다를 경우
						|| String.valueOf(strNoticeContents.length()).equals(result[2]) == false) 
					{
						// 푸시를 받은 기록을 남김
						SharedPreferenceUtil.getInstance().setDuplicationNotice(context, strNoticeIdx, strNoticeSubject.length(), strNoticeContents.length());
						// The record is written before locale filtering, so a notice that
						// functionNotice hides still counts as received. A repeat with the same
						// index, subject length and contents length (stored as, say, "5", "12",
						// "40") is skipped.
						functionNotice(context, strNoticeLocation, strNoticeSubject, strNoticeContents, strNoticeIdx);
					}
				} 
				
				catch (Exception e) 
				{
					e.printStackTrace();
				}
				
				break;
	
			default : 
			{
				// Pushes with an unrecognised type are forwarded only when mode is "filetransfer"
				// and a touch listener is set; otherwise they are ignored.
				String mode = (String)jsonPush.get("mode");
				
				if (mode != null)
				{
					if (mode.equals("filetransfer"))
					{
						String host = (String)jsonPush.get("host");
						String fileid = (String)jsonPush.get("fileid");
						
						if (GCMListener.getTouchListener() != null)
							GCMListener.getTouchListener().onTouch(host, fileid);
					}
				}
				
				break;
			}
		}
	}


	@Override
	protected void onRegistered(Context context, String regId)
	{
		 Log.d("push", "regID : " + regId);
		 
		 SharedPreferenceUtil.getInstance().setGCMKey(context, regId);
		 // The two sendGcmKey overloads take their arguments in a different order, so each mode
		 // needs its own call; the result is stored so a failed upload stays visible in
		 // preferences.
		 boolean isSuccess = false;
		 
		 //jpMode에 따라 서버 호출을 별도로 한다.
		 if(FlyingFileApplication.jpMode)
		 {
			 isSuccess = ServerConnectUtil.getInstance().sendGcmKey(regId, 1, DeviceUtill.getAndroidID(context), DeviceUtill.getLocal(context));
		 }
		 else
		 {
			 isSuccess = ServerConnectUtil.getInstance().sendGcmKey(DeviceUtill.getAndroidID(context), regId, DeviceUtill.getLocal(context));
		 }
		 
		 SharedPreferenceUtil.getInstance().setStoredGCM(context, isSuccess);
	}


	@Override
	protected void onUnregistered(Context context, String regId)
	{
		 Log.d("push", "[E]regID : " + regId);
	}
		
	private void showNoticeNotification(Context context, String strNoticeSubject, String strNoticeContents, String strNoticeIdx, String strNoticeLocation) 
	{
		// Builds a big-text notification whose tap target depends on whether the app's activity is
		// on top.
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
		
		// BigText Style 선언
		NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle(mBuilder);
		// BigText 모드시 요약 문구 삽입
		style.setSummaryText(getString(R.string.Notification_Notice_Title));
		
		// BigText 모드시 Content Title(큰 문구) 삽입
		style.setBigContentTitle(strNoticeSubject);
		// BigText 모드시 Text(큰 문구) 삽입
		style.bigText(strNoticeContents);
		
		// Title (짧은 문구) 삽입 
		mBuilder.setContentTitle(strNoticeSubject);
		// Content (짧은 문구) 삽입
		mBuilder.setContentText(strNoticeContents);
		// 푸시로 인한 소리가 울리는 타이밍에 나오는 한줄 타이틀 삽입
		mBuilder.setTicker(strNoticeSubject);
		
		// 드로어 아이콘 설정
		if (FlyingFileApplication.jpMode)
			mBuilder.setSmallIcon(R.drawable.ic_launcher_jp);
		
		else
			mBuilder.setSmallIcon(R.drawable.ic_launcher);
		
		
		// Style 설정(Big Text)
		mBuilder.setStyle(style);
		
		// 이미 실행중이면 액티비티 오픈하도록...
		boolean isRunning = false;
		
		// 프로그램 패키지 명
		String myPackage = getPackageName();
		
		// 활성 엑티비티 매니저
		ActivityManager activitymanager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		
		// 최상위 태스크 1개 정보
		List<ActivityManager.RunningTaskInfo> runningtaskinfo = activitymanager.getRunningTasks(1);
		
		// getRunningTasks(1) returns at most the top task. The app counts as running when that
		// task's top activity class name contains the package name, and any failure reading an
		// entry is ignored.
		for(int i = 0; i<runningtaskinfo.size(); i++) 
		{
			try
			{
				// 최상위 엑티비티 Class명에 프로그램 패키지명이 포함되는지 체크
				if (runningtaskinfo.get(i).topActivity.getClassName().contains(myPackage))
				{  
					// 앱이 포그라운드 상태이고 실행중인 상태이면
		  			isRunning = true;
		  			break;
		  		}
			} 
			
			catch (Exception e) {}
		}
		
		PendingIntent resultPendingIntent;
		
		// 앱이 켜져 있을 경우
		if (isRunning)
		{
			// strNoticeIdx must parse as a long; a NumberFormatException leaves this method before
			// anything is posted and is swallowed by functionNotice.
			Intent noticeIntent = new Intent(context, NoticeActivity.class);
			long notice_id = Long.parseLong(strNoticeIdx);
			noticeIntent.putExtra("notice_id", notice_id);
			noticeIntent.putExtra("location", strNoticeLocation);
			
			// Request code 0 with FLAG_CANCEL_CURRENT cancels the previous pending intent, so only
			// the newest notice's tap target stays valid.
			resultPendingIntent = PendingIntent.getActivity(this, 0, noticeIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		}
		
		// 앱이 켜져 있지 않을 경우
		else
		{
			// When the app is not in front, StartActivity receives the notice ID along with flag
			// 10000.
			Intent startIntent = new Intent(context, StartActivity.class);
			long notice_id = Long.parseLong(strNoticeIdx);
			startIntent.putExtra("notice_id", notice_id);
			startIntent.putExtra("flag", 10000);
			startIntent.putExtra("location", strNoticeLocation);
			
			resultPendingIntent = PendingIntent.getActivity(this, 0, startIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		}

		// Pending Intent 설정
		mBuilder.setContentIntent(resultPendingIntent);
		
		// 푸시 수신시 알림 소리 설정
		Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		mBuilder.setSound(uri);
		// 푸시 수신시 진동 설정
		mBuilder.setVibrate(new long[] { 0, 100, 1000});
		
		// 알림 우선순위 설정
		mBuilder.setPriority(Notification.PRIORITY_DEFAULT);

		// 설정한대로 수신시 알림을 표시
		Notification note = mBuilder.build();
		// Assignment replaces any flags the builder set; auto-cancel removes the notification once
		// it is tapped.
		note.flags = Notification.FLAG_AUTO_CANCEL;
		
		// 푸시를 수신하였음을 표시하는 실제 푸시 화면을 띄우는 부분
		NotificationManager mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// Fixed ID 999 makes each new notice replace the one already shown.
		mNotificationManager.notify(999, note);
	}
	
	private void functionAgentLogin(final Context context, String strPCUUID)
	{
		LogWrapper.getInstance().print("PUSH_TYPE_NEW_AGENT");
		final String uuid = strPCUUID; 
		LogWrapper.getInstance().print("uuid : " + uuid);
		
		// Binds the background service only for the duration of this callback. The connection
		// unbinds itself once it has dispatched the login.
		BackgroundService.bindService(context, GCMIntentService.class.getName(), new BackgroundServiceConnection() {
			
			@Override
			public void onConnected(ComponentName name, BackgroundServiceBinder binder) 
			{
				LogWrapper.getInstance().print("리커넥트 바인드 수행");
				
				final BackgroundService backgroundService = binder.getService();
				backgroundService.setOperationWithPC(true);
				
				// If the session is connected and the PC UUID matches the current target, it
				// reconnects; a different UUID is reported through onOtherAgentLogin. A null UUID
				// or no connection leads to a fresh agent lookup.
				if (uuid != null && backgroundService.getSessionInformation().isConnect() == true)
				{
					UDPMessageDomain param = backgroundService.getSessionInformation().getMessageParam();
			
					if (param.getTargetUUID().equals(uuid))
					{
						Log.d("aa","aa");
				    	LogWrapper.getInstance().print("리커넥트");
				    	backgroundService.reConnect(uuid);	
					}
					
					else
					{
						BackgroundServiceConnectCallback callback = backgroundService.getConnectCallback();
				    	
				    	if (callback != null)
				    	{
				    		callback.onOtherAgentLogin(uuid);
				    	}
					}
				}
				
				else
				{
					// The network-information request runs on its own thread so onConnected
					// returns and unbinds without waiting; the thread keeps its own reference to
					// backgroundService.
					new Thread(new Runnable() {
						
						@Override
						public void run() 
						{
							backgroundService.setSelectedBeforeAgentInfo(null);
							backgroundService.requestAgentNetworkInformation(SharedPreferenceUtil.getInstance().getAccount(context), null);
						}
					}).start();
				}
				
				BackgroundService.unBindService(context, GCMIntentService.class.getName(), this);
			}
		});
	}
	
	/**
	 * Each of the four account pushes ends in processLogout, and only the code differs: 0 for
	 * logout, 17 for a password change, 19 for an email change and 21 for a dropped account.
	 */
	private void functionLogout(Context context)
	{
		ProcessExitUtil.getInstance().processLogout(context, 0);
	}
	
	private void functionChangePassword(Context context)
	{
		ProcessExitUtil.getInstance().processLogout(context, 17);
	}
	
	private void functionChangeEmail(Context context)
	{
		ProcessExitUtil.getInstance().processLogout(context, 19);
	}
	
	private void functionDropAccount(Context context)
	{
		ProcessExitUtil.getInstance().processLogout(context, 21);
	}
	
	/**
	 * Decides from the device country and the notice location whether to show a notice. Both are
	 * lower-cased, so the country "JP" matches the location "jp". Any exception, such as a null
	 * location, is swallowed and nothing is shown.
	 */
	@SuppressLint("DefaultLocale")
	private void functionNotice(Context context, String strNoticeLocation, String strNoticeSubject, String strNoticeContents, String strNoticeIdx)
	{
		try
		{
			//현재 로케일 확인.
			Locale locale = context.getResources().getConfiguration().locale;
			String strLocale = locale.getCountry();
			strNoticeLocation = strNoticeLocation.toLowerCase();
			strLocale = strLocale.toLowerCase();
			
			// definedLocale holds only "jp", so the contains check below is the same as testing
			// for "jp".
			List<String> definedLocale = new ArrayList<String>();
			definedLocale.add("jp");
			
			//일본 버전이면 일본 버전으로 가는 공지사항만 보여준다.
			if(FlyingFileApplication.jpMode)
			{
				//로케일 정보가 jp이면, 로케이션이 jp인 공지사항만 보여준다.
				if(strLocale.equals("jp"))
				{
					// In Japanese mode a device in Japan shows only "jp" notices, and any other
					// device shows every location except "jp".
					if(strNoticeLocation.equals("jp"))
					{
						showNoticeNotification(context, strNoticeSubject, strNoticeContents, strNoticeIdx, strNoticeLocation);
					}
				}
				else
				{
					//로케이션이 jp가 아니면 보여준다. 예를들어 en인 경우도 보여준다.
					if(!definedLocale.contains(strNoticeLocation))
					{
						showNoticeNotification(context, strNoticeSubject, strNoticeContents, strNoticeIdx, strNoticeLocation);
					}
				}
			}
			//일본버전이 아닐 경우 
			else
			{
				//지역 정보가 kr이거나 jp 인 경우
				if(strLocale.equals("kr")||strLocale.equals("jp"))
				{
					if(strLocale.equals(strNoticeLocation))
					{
						showNoticeNotification(context, strNoticeSubject, strNoticeContents, strNoticeIdx, strNoticeLocation);
					}
				}
				else
				{
					//지역 정보가 kr이나 jp가 아닐 경우, 로케이션에 kr이나 jp인 정보가 없다면, 지역에 관계 없이 공지 사항을 보여준다. 
					if(!strNoticeLocation.equals("kr") && !strNoticeLocation.equals("jp"))
					{
						showNoticeNotification(context, strNoticeSubject, strNoticeContents, strNoticeIdx, strNoticeLocation);
					}
				}
			}
		}
		catch(Exception e)
		{
			
		}
		
	}
	
}
