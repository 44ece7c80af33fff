/*
 * Receives Firebase Cloud Messaging data messages, reads the "type" field and dispatches on it.
 * Agent-login messages bind the background service to reconnect or look up agent info.
 * Logout-style messages pass a reason code to the logout routine. Notice messages are
 * deduplicated, filtered by country and shown as notifications. Any other type is handled by its
 * "mode": a "direct" message stores a receiver address in static fields, and a later
 * "filetransfer" message either hands that address to the registered touch listener and clears it,
 * or, if it carries sender info, rejects the file when a transfer is busy or posts a download
 * notification, so "direct" must arrive before "filetransfer" for the address to reach the
 * listener.
 */
package kr.co.zenrarex.flyingfile;

import android.annotation.SuppressLint;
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
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.List;
import java.util.Map;
import java.util.Random;

import kr.co.zenrarex.flyingfile.callback.BackgroundServiceConnectCallback;
import kr.co.zenrarex.flyingfile.component.activity.NoticeActivity;
import kr.co.zenrarex.flyingfile.component.activity.StartActivity;
import kr.co.zenrarex.flyingfile.component.activity.WifiDirectFileExplorerActivity;
import kr.co.zenrarex.flyingfile.component.fragment.FileIDFragment;
import kr.co.zenrarex.flyingfile.component.service.BackgroundService;
import kr.co.zenrarex.flyingfile.component.service.backgroundservice.BackgroundServiceBinder;
import kr.co.zenrarex.flyingfile.component.service.backgroundservice.BackgroundServiceConnection;
import kr.co.zenrarex.flyingfile.component.service.backgroundservice.LogWrapper;
import kr.co.zenrarex.flyingfile.util.FileTransferUtil;
import kr.co.zenrarex.flyingfile.util.Log;
import kr.co.zenrarex.flyingfile.util.ProcessExitUtil;
import kr.co.zenrarex.util.SharedPreferenceUtil;
import kr.co.zenrarex.webserverfileshare.FileStorageTransfer;
import kr.co.zenrarex.webserverfileshare.fileid_realtime.FileidFileRejectTask;
import kr.co.zenrarex.webserverfileshare.fileid_realtime.Params;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "MyFirebaseMsgService";

    /**
     * Values of the payload's "type" field that init switches on; any other value, including a
     * missing or non-numeric type, falls to the mode-based file-ID handling.
     */
    private static final int PUSH_TYPE_NEW_AGENT = 100 ;
    private static final int PUSH_TYPE_REQUEST_LOGOUT = 101 ;
    public static final int PUSH_TYPE_REQUEST_PASSWORD_CHANGE = 102 ;
    public static final int PUSH_TYPE_REQUEST_EMAIL_CHANGE = 103 ;
    public static final int PUSH_TYPE_REQUEST_DROP_ACCOUNT = 104 ;

    public static final int PUSH_TYPE_NOTICE = 200;

    /**
     * Receiver address saved by a "direct" message and consumed by the next "filetransfer" message
     * that has no sender info, which passes it to the touch listener and then resets it to null,
     * null and false.
     */
    public static String file_id_port;
    public static String file_id_ip;
    public static boolean file_id_isServer;

    /**
     * Called when message is received.
     *
     * @param message Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage message) {
        Log.d(TAG, "From: " + message);

        // A null message is ignored; below, any exception while converting or dispatching the
        // payload is swallowed, so a malformed message produces no notification and no error.
        if (message == null) return;

        try {
            Map<String, String> mData = message.getData();
            if (mData == null) return;

            // Copies the data map into a JSON object so init can read fields with get; an empty
            // payload still reaches init, where its type ends up as -1.
            JSONObject obj = new JSONObject(mData);
            if (obj == null) return;

            Log.e("JSON_OBJECT" , obj.toString());

            init(obj);
        } catch (Exception e) {
        }

        return;
    }

    private void init(JSONObject data) {
        // Stays -1 if parsing fails, which routes the message to the default branch. Example: a
        // payload without "type" gives String.valueOf(null), which is "null", parseInt throws, and
        // nType remains -1.
        int nType = -1;
        try {
            String strType = String.valueOf(data.get("type"));
            Log.i("GCMIntentService", "parse nType: " + nType);
            if (strType == null) throw new Exception();


            nType = Integer.parseInt(strType);

        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.e("GCMIntentService", "onMessage nType: " + nType + "!!!!!!!!!!!!!" + data);

        switch (nType) {
            case PUSH_TYPE_NEW_AGENT:
                try {
                    // A missing uuid becomes the text "null" rather than null, because
                    // String.valueOf turns a null value into that string.
                    final String uuid = String.valueOf(data.get("uuid"));
                    functionAgentLogin(getBaseContext(), uuid);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case PUSH_TYPE_REQUEST_LOGOUT:
                functionLogout(getBaseContext());
                break;
            case PUSH_TYPE_NOTICE:
                try {
                    String location = String.valueOf(data.get("notice_location"));
                    String subject = String.valueOf(data.get("notice_subject"));
                    String contents = String.valueOf(data.get("notice_contents"));
                    String notice_id = String.valueOf(data.get("notice_idx"));

                    // Reads the previous notice record; anything other than a three-element array
                    // counts as no record, so the new notice is saved and shown.
                    String[] notice_info = SharedPreferenceUtil.getInstance().getDuplicationNotice(getBaseContext());
                    if(notice_info!=null && notice_info.length==3){
                        String notice_id_prev = notice_info[0];
                        String subject_len_prev = notice_info[1];
                        String contents_len_prev = notice_info[2];

                        // The last notice is remembered as its id plus the lengths of subject and
                        // contents. Example: id "5", subject "Hello" and 12-character contents are
                        // stored as "5", "5", "12"; a later push with the same id and lengths
                        // returns here without showing anything.
                        if(notice_id.equals(notice_id_prev) && String.valueOf(subject.length()).equals(subject_len_prev) && String.valueOf(contents.length()).equals(contents_len_prev)){
                            return ;
                        } else {
                            // The record is overwritten before showing, so only the most recent
                            // notice is remembered; an earlier notice resent after a different one
                            // is shown again.
                            SharedPreferenceUtil.getInstance().setDuplicationNotice(getBaseContext(), notice_id, subject.length(), contents.length());
                        }
                    } else {
                        SharedPreferenceUtil.getInstance().setDuplicationNotice(getBaseContext(), notice_id, subject.length(), contents.length());
                    }

                    functionNotice(getBaseContext(), location, subject, contents, notice_id);
                } catch(Exception e) {
                    e.printStackTrace();
                }
                break;
            case PUSH_TYPE_REQUEST_PASSWORD_CHANGE:
                functionChangePassword(getBaseContext());
                break;
            case PUSH_TYPE_REQUEST_EMAIL_CHANGE:
                functionChangeEmail(getBaseContext());
                break;
            case PUSH_TYPE_REQUEST_DROP_ACCOUNT:
                functionDropAccount(getBaseContext());
                break;

            default:

                // Every other type, including -1, is handled by mode; a missing field becomes the
                // text "null", which matches neither mode, so the message is ignored.
                String strMode = String.valueOf(data.get("mode"));
                String strFileID = String.valueOf(data.get("fileid"));
                String strHost = String.valueOf(data.get("host"));

                if (strMode != null && strMode.equals("direct")) {
                    try {
                        String fileIDInfo = String.valueOf(data.get("fileidinfo"));

                        JSONParser jsonParser = new JSONParser();
                        // The fileidinfo field is itself a JSON string parsed here; if parsing
                        // fails or does not yield an object, the exception is caught and the
                        // stored address fields keep their previous values.
                        JSONObject jsonFileIDObject = (JSONObject) jsonParser.parse(fileIDInfo);

                        String is_server = String.valueOf(jsonFileIDObject.get("is_server"));
                        file_id_port = String.valueOf(jsonFileIDObject.get("receiver_port"));
                        file_id_ip = String.valueOf(jsonFileIDObject.get("receiver_ip"));
                        // Only the exact value "T" marks this side as the server; any other value,
                        // including a missing key, gives false.
                        file_id_isServer = is_server.equals("T");

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (strMode != null && strMode.equals("filetransfer")) {

                    JSONObject jsonInfo = null;
                    try {
                        // A missing or unparsable info field leaves jsonInfo null, which is
                        // handled the same as an empty object.
                        String strInfo = String.valueOf(data.get("info"));

                        JSONParser jsonParser = new JSONParser();
                        jsonInfo = (JSONObject) jsonParser.parse(strInfo);
                    } catch (Exception e) {}

                    // With no sender info, the message goes to the touch listener together with
                    // the address stored by the earlier direct message, and that address is then
                    // cleared so it is used once. With no listener registered and no info, nothing
                    // happens.
                    if (GCMListener.getTouchListener() != null && (jsonInfo == null || jsonInfo.isEmpty())) {
                        GCMListener.getTouchListener().onTouch(strHost, strFileID, file_id_ip, file_id_port, file_id_isServer);
                        file_id_ip = null;
                        file_id_port = null;
                        file_id_isServer = false;
                    } else if (jsonInfo != null && !jsonInfo.isEmpty()){
                        try {
                            String deviceName = String.valueOf(jsonInfo.get("name"));
                            String deviceModel = String.valueOf(jsonInfo.get("model"));
                            String deviceID = String.valueOf(jsonInfo.get("uuid"));
                            String sender_type = String.valueOf(jsonInfo.get("sender_type"));

                            // A transfer is already in progress: reject the incoming file
                            if (FileIDFragment.isTransfer || FileTransferUtil.getInstance().isRunning() || FileStorageTransfer.getInstance().isUseFileTransfer() || WifiDirectFileExplorerActivity.isRunning) {
                                // Starts the reject task with the file id and the sender's device
                                // id and type, then returns before any notification is built.
                                new FileidFileRejectTask(getBaseContext(), strFileID, deviceID, sender_type).execute(new Params[0]);
                                return;
                            }

                            // The deep link carries only the file id; tapping the notification
                            // opens whichever activity handles this view intent.
                            String strUrl = "flying://download?file_id=" + strFileID;

                            Intent notifyIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(strUrl));
                            notifyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            PendingIntent appIntent = PendingIntent.getActivity(this, 0, notifyIntent, PendingIntent.FLAG_IMMUTABLE);

                            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
                            // A channel id is set only on Android O and later, where notifications
                            // belong to channels; file-ID pushes use "fileid2".
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                mBuilder.setChannelId("fileid2");
                            }

                            mBuilder.setContentTitle(getString(R.string.bottom_default_sender) + " : " + deviceName);
                            mBuilder.setContentText(getString(R.string.notice_fileid_content));
                            mBuilder.setTicker(getString(R.string.notice_fileid_tick));

                            // SDK_INT above 24 means API 25 and up get the dedicated notification
                            // icon; older releases use the launcher icon.
                            if (Build.VERSION.SDK_INT > 24) {
                                mBuilder.setSmallIcon(R.drawable.noti_icon);
                            } else {
                                mBuilder.setSmallIcon(R.drawable.ic_launcher);
                            }
                            mBuilder.setContentIntent(appIntent);
                            mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                            // Vibration pattern: no initial delay, vibrate 100 ms, then pause 1000
                            // ms.
                            mBuilder.setVibrate(new long[]{0, 100, 1000});
                            mBuilder.setPriority(Notification.PRIORITY_DEFAULT);
                            Notification notification = mBuilder.build();
                            // Setting auto-cancel makes the notification disappear once the user
                            // taps it.
                            notification.flags = Notification.FLAG_AUTO_CANCEL;

                            // A random id from 0 to 9999 lets several download notifications stay
                            // visible side by side; two pushes that draw the same id replace each
                            // other.
                            Random r = new Random(System.currentTimeMillis());
                            NotificationManager mNotifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                            mNotifyMgr.notify(r.nextInt(10000), notification);
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }
                }

                break;
        }
    }

    /**
     * Builds an expandable notice notification and picks its tap target by whether this app's
     * activity is on top of the current task: NoticeActivity when it is, StartActivity otherwise.
     * Notice notifications always use id 999, so a new notice replaces one still on screen.
     */
    private void showNoticeNotification(Context context, String subject, String contents, String notice_id, String location) {
        // Notification 생성.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);

        // Big-text style lets long contents expand beyond the single collapsed line set below.
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle(builder);
        style.setSummaryText(getString(R.string.Notification_Notice_Title));
        style.setBigContentTitle(subject);
        style.bigText(contents);

        builder.setContentTitle(subject);
        builder.setContentText(contents);
        builder.setTicker(subject);

        if(Build.VERSION.SDK_INT > 24) {
            builder.setSmallIcon(R.drawable.noti_icon);
        } else {
            builder.setSmallIcon(R.drawable.ic_launcher);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId("noti");
        }

        builder.setStyle(style);

        String _packname = getPackageName();

        PendingIntent appIntent = null;
        ActivityManager actyvityManager = (ActivityManager) context.getSystemService( ACTIVITY_SERVICE );
        // Only the single most recent task is inspected; a top activity whose class name contains
        // the package name counts as this app being in front.
        List<ActivityManager.RunningTaskInfo> tasks = actyvityManager.getRunningTasks( 1 );
        ActivityManager.RunningTaskInfo runningTaskInfo;

        // Whether this app is currently in the foreground
        boolean isGoot = false ;
        for( int i = 0; i < tasks.size();i++ ){
            runningTaskInfo =   tasks.get( i );
            try	{
                String compname = runningTaskInfo.topActivity.getClassName();
                if( compname.contains(_packname) ){
                    isGoot = true ;
                    break ;
                }
            }catch(Exception ex){
            }
        }

        if(isGoot) {
            Intent notifyIntent = new Intent(context, NoticeActivity.class);
            // A non-numeric notice id throws NumberFormatException here, which functionNotice
            // catches, so no notification appears.
            notifyIntent.putExtra("notice_id", Long.parseLong(notice_id));
            notifyIntent.putExtra("location", location);
            notifyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            appIntent = PendingIntent.getActivity(this, 0, notifyIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            Intent notifyIntent = new Intent(context, StartActivity.class);
            notifyIntent.putExtra("notice_id", Long.parseLong(notice_id));
            // Unlike the foreground path, StartActivity also receives "flag" set to 10000; both
            // paths pass the notice id as a long.
            notifyIntent.putExtra("flag" , 10000);
            notifyIntent.putExtra("location", location);
            notifyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            appIntent = PendingIntent.getActivity(this, 0, notifyIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        }
        
        builder.setContentIntent(appIntent);
        builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        builder.setVibrate(new long[] { 0, 100, 1000 });
        builder.setPriority(Notification.PRIORITY_DEFAULT);

        Notification notification = builder.build();
        notification.flags = Notification.FLAG_AUTO_CANCEL;


        NotificationManager mNotifyMgr =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        mNotifyMgr.notify(999, notification);
    }

    /**
     * Handles a new-agent push by binding BackgroundService, acting on its session once connected,
     * then unbinding at the end of onConnected. A connected session whose target matches the uuid
     * reconnects; one with another target notifies the connect callback if one is set; with no
     * connected session, the remembered agent is cleared and agent network information is
     * requested for the saved account.
     */
    private void functionAgentLogin(final Context context, final String uuid) {
        LogWrapper.getInstance().print("PUSH_TYPE_NEW_AGENT") ;
        LogWrapper.getInstance().print("uuid : " + uuid) ;

        BackgroundService.bindService(context, MyFirebaseMessagingService.class.getName(), new BackgroundServiceConnection() {
            @Override
            public void onConnected(ComponentName componentName, BackgroundServiceBinder binder) {
                LogWrapper.getInstance().print("리커넥트 바인드 수행") ;
                final BackgroundService backgroundService = binder.getService() ;
                backgroundService.setOperationWithPC(true);

                if(uuid != null && backgroundService.getSessionInformation().isConnect()) {
                    if(backgroundService.getSessionInformation().getMessageParam().getTargetUUID().equals(uuid)) {
                        Log.d("aa", "aa");
                        LogWrapper.getInstance().print("리커넥트") ;
                        backgroundService.reConnect(uuid) ;
                    } else {
                        BackgroundServiceConnectCallback connectCallback = backgroundService.getConnectCallback() ;
                        if(connectCallback != null)
                            connectCallback.onOtherAgentLogin(uuid);
                    }
                } else {
                    // The request runs on a new thread, off the thread running onConnected, and
                    // keeps its own reference to the service after the unbind below.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            backgroundService.setSelectedBeforeAgentInfo(null);

                            String account = SharedPreferenceUtil.getInstance().getAccount(context);

                            backgroundService.requestAgentNetworkInformation(account, null);
                        }
                    }).start();
                }

                // Unbinds right after dispatching, so the binding lasts only for this callback;
                // the started thread is not waited for.
                BackgroundService.unBindService(context, MyFirebaseMessagingService.class.getName(), this) ;
            }
        }) ;
    }

    /**
     * Each logout-type push passes its own reason code to processLogout: 0 for logout, 17 for a
     * password change, 19 for an email change and 21 for a dropped account.
     */
    private void functionLogout(Context context) {
        ProcessExitUtil.getInstance().processLogout(context, 0);
    }

    private void functionChangePassword(Context context) {
        ProcessExitUtil.getInstance().processLogout(context, 17);
    }

    private void functionChangeEmail(Context context) {
        ProcessExitUtil.getInstance().processLogout(context, 19);
    }

    private void functionDropAccount(Context context) {
        ProcessExitUtil.getInstance().processLogout(context, 21);
    }

    @SuppressLint("DefaultLocale")
    private void functionNotice(Context context, String location, String subject, String contents, String noticeID) {
        try {
            String country = context.getResources().getConfiguration().locale.getCountry();
            location = location.toLowerCase();
            country = country.toLowerCase();

            if (country.equals("kr") || country.equals("jp")) {
                if (country.equals(location)) {
                    showNoticeNotification(context, subject, contents, noticeID, location);
                }
            } else if (location.equals("kr") || location.equals("jp")) {

            } else {
                showNoticeNotification(context, subject, contents, noticeID, location);
            }
        } catch (Exception e) {

        }
    }
}
