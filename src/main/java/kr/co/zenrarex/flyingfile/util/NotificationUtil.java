/*
 * Builds the ongoing notification that opens StartActivity, and registers the app's notification
 * channels on Android 8.0 and later. initNotification registers the PC-connection channel and
 * attaches it when the API level allows, then builds the notification. allCreateChannel registers
 * all three channel IDs. createChannel makes the file-ID channel high importance with sound,
 * vibration and a green light, and makes any other ID low importance with lights and vibration
 * off. On each run it also removes the older "fileid" channel if it exists.
 */
package kr.co.zenrarex.flyingfile.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;

import kr.co.zenrarex.flyingfile.R;
import kr.co.zenrarex.flyingfile.component.activity.StartActivity;

public class NotificationUtil {
	public static final String channel_fileid = "fileid2";
	public static final String channel_noti = "noti";
	public static final String channel_pc = "pc_connection";
	
	private Context context;
	/**
	 * The context is kept for the object's life and is used for strings, resources and the system
	 * notification service.
	 */
	public NotificationUtil(Context context) {
		this.context = context;
	}

	public Context getContext() { return context; }

	@SuppressLint("NewApi")
	public Notification initNotification(boolean isFirst) {
		NotificationCompat.Builder notiBuilder = new NotificationCompat.Builder(this.context);
		notiBuilder.setContentTitle(this.context.getString(R.string.app_name_FlyingFile));// 제목
		//Noti Channel
		if(Build.VERSION.SDK_INT >= 26) {
			String channelId = NotificationUtil.this.createChannel(channel_pc);
			notiBuilder.setChannelId(channelId);
		}
		notiBuilder.setContentText(this.context.getString(R.string.Notification_Running)); // 내용

		//SmallIcon
		if(Build.VERSION.SDK_INT > 24) {
			notiBuilder.setSmallIcon(R.drawable.noti_icon);
		} else {
			notiBuilder.setSmallIcon(R.drawable.ic_launcher);
		}

		//액티비티 시작 설정
		Intent intent = new Intent(this.context, StartActivity.class);
		intent.setAction("android.intent.action.MAIN");
		intent.addCategory("android.intent.category.LAUNCHER");
		intent.setFlags(16777216);
		intent.putExtra("isFirst", false);

		// Request code 0, immutable (required from Android 12): a later call with an equal intent
		// gets the existing PendingIntent back, keeping its first extras.
		notiBuilder.setContentIntent(PendingIntent.getActivity(this.context, 0, intent, PendingIntent.FLAG_IMMUTABLE));
		return notiBuilder.build();
	}
	

	
	/**
	 * createChannel uses NotificationChannel, which exists only from API 26, so callers must check
	 * the API level before calling this.
	 */
	public void allCreateChannel(){
			createChannel(channel_pc);
			createChannel(channel_noti);
			createChannel(channel_fileid);

	}

	/**
	 * Synchronized so that concurrent callers do not interleave creating channels with deleting
	 * the old one. Returns the ID unchanged, so the caller can pass the result straight to
	 * setChannelId.
	 */
	@TargetApi(Build.VERSION_CODES.O)
	private synchronized @NonNull String createChannel(String channel_id) {
		NotificationManager mNotificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationChannel mChannel;
		// Any ID other than the file-ID one, including an unknown ID, goes to the low-importance
		// branch and uses the ID itself as the visible channel name.
		if(channel_id.equals(channel_fileid)) {
			mChannel = new NotificationChannel(channel_id, "파일ID 수신알림", NotificationManager.IMPORTANCE_HIGH);
			// Configure the notification channel.
			mChannel.setLightColor(Color.GREEN);

			AudioAttributes audioAttributes = new AudioAttributes.Builder()
					.setUsage(AudioAttributes.USAGE_NOTIFICATION)
					.setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
					.build();
			mChannel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), audioAttributes);
			mChannel.enableVibration(true);
			// The values alternate off and on durations in milliseconds: 100 off, 500 on, 100 off,
			// 500 on.
			mChannel.setVibrationPattern(new long[]{100, 500, 100, 500});//진동
			mChannel.setImportance(NotificationManager.IMPORTANCE_HIGH);
		} else {
			mChannel = new NotificationChannel(channel_id, channel_id, NotificationManager.IMPORTANCE_LOW);
			mChannel.enableLights(false);
			mChannel.enableVibration(false);
			mChannel.setImportance(NotificationManager.IMPORTANCE_LOW);

		}
		// Registering an ID that already exists creates no duplicate channel, so repeated calls
		// from initNotification and allCreateChannel do not pile up.
		if (mNotificationManager != null) {
			mNotificationManager.createNotificationChannel(mChannel);
			// 이전 "fileid" 채널은 삭제한다.
			if(mNotificationManager.getNotificationChannel("fileid") != null){
				mNotificationManager.deleteNotificationChannel("fileid");
			}
		}


		return channel_id;
	}
}
