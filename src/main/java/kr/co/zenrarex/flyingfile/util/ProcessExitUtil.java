/*
 * Tears down a session for app exit or logout. It resets app state, closes the main activities or
 * relaunches StartActivity, optionally asks the server to drop the push key, and stops
 * BackgroundService after trying to send a UDP logout message. The entry points that take only a
 * context check whether the service is running and, if so, bind to it. They pass the service
 * object to the full variant when the session is live, or null otherwise, then unbind. The server
 * call and the logout send each run on a new thread. The service is stopped whether the send
 * succeeds, fails or throws.
 */
package kr.co.zenrarex.flyingfile.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import java.net.DatagramPacket;

import kr.co.zenrarex.flyingfile.FlyingFileApplication;
import kr.co.zenrarex.flyingfile.MyFirebaseMessagingService;
import kr.co.zenrarex.flyingfile.component.activity.StartActivity;
import kr.co.zenrarex.flyingfile.component.activity.TabMainActivity;
import kr.co.zenrarex.flyingfile.component.service.BackgroundService;
import kr.co.zenrarex.flyingfile.component.service.backgroundservice.BackgroundServiceBinder;
import kr.co.zenrarex.flyingfile.component.service.backgroundservice.BackgroundServiceConnection;
import kr.co.zenrarex.flyingfile.domain.BackgroundServiceSessionInfoDomain;
import kr.co.zenrarex.flyingfile.udp.UDPMessageDomain;
import kr.co.zenrarex.flyingfile.udp.UDPMessageRequestFactory;
import kr.co.zenrarex.util.SharedPreferenceUtil;
import kr.co.zenrarex.webserverfileshare.multidownload.MultidownloadTask;
import kr.co.zenrarex.webserverfileshare.send_realtime.SendTask;

public class ProcessExitUtil {
	
	/**
	 * Other code stores a download task and a send task here; this class only keeps and returns
	 * them.
	 */
	private MultidownloadTask tempDownloadTask = null;
	private SendTask tempSendTask = null;
		
	/**
	 * @return the tempDownloadTask
	 */
	public MultidownloadTask getTempDownloadTask() {
		return tempDownloadTask;
	}

	/**
	 * @param tempDownloadTask the tempDownloadTask to set
	 */
	public void setTempDownloadTask(MultidownloadTask tempDownloadTask) {
		this.tempDownloadTask = tempDownloadTask;
	}
	
	/**
	 * @return the tempSendTask
	 */
	public SendTask getTempSendTask() {
		return tempSendTask;
	}

	/**
	 * @param tempSendTask the tempSendTask to set
	 */
	public void setTempSendTask(SendTask tempSendTask) {
		this.tempSendTask = tempSendTask;
	}
	/**
	 * instance
	 */
	private static ProcessExitUtil instance;
	
	/**
	 * ProcessExitUtil 의 싱글톤 instance를 반환
	 * @return ProcessExitUtil 의 싱글톤 instance
	 */
	public static ProcessExitUtil getInstance() {
		// Created lazily; later calls return the same object, so the two task fields are shared by
		// every caller.
		if(instance == null) {
			instance = new ProcessExitUtil();
		}
		return instance;
	}
	

	/**
	 * 로그아웃 후 종료
	 * @param context
	 */		
	public void processExit(final Context context, final boolean isRemoveGCM) {
		
		Common common = Common.getInstance();
		// When the service is not running there is nothing to bind to, so the full variant gets
		// null and only stops the service.
		if(common.isRunningService(context, BackgroundService.class.getName())){
			BackgroundService.bindService(context,
					"ProcessExitUtil",
					new BackgroundServiceConnection() {

						@Override
						public void onConnected(ComponentName name, BackgroundServiceBinder binder) {
							BackgroundService processObj = binder.getService();
							// Only a service that reports it is connecting gets a logout message.
							// With null, the full variant skips the message and stops the service
							// directly.
							if(processObj.isConnecting()) {
								ProcessExitUtil.getInstance().processExit(context, processObj, isRemoveGCM);
							} else {
								ProcessExitUtil.getInstance().processExit(context, null, isRemoveGCM);
							}
							
							// Unbinds with the same name and connection object used to bind. The
							// exit has already been started on its own threads, which keep running
							// after this.
							BackgroundService.unBindService(context,
												"ProcessExitUtil",
												this);
							
						}
					});
		}else {
			getInstance().processExit(context, null, isRemoveGCM);
		}
		
	}

	public void processExit(final Context context, final BackgroundService processObj, final boolean isRemoveGCM) {
		// Removing the push key is a network call, so it runs on its own thread; any exception
		// there is ignored and not reported.
		if(isRemoveGCM) {
			Thread thread = new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						ServerConnectUtil.getInstance().requestRemoveGCMKey(
								SharedPreferenceUtil.getInstance().getAccount(context),
								SharedPreferenceUtil.getInstance().getGCMKey(context));
					}catch(Exception e) {}
				}
			});
			thread.start();
		}
		FlyingFileApplication app = (FlyingFileApplication) context.getApplicationContext();
		app.setStrCurrentPCPathForFileTransfer(null);
		// Clears the PC transfer path and resets the mobile path to the received-files storage, so
		// the next session starts from these defaults.
		app.setStrCurrentMobilePath(app.getReceivedStorage(context));
		FlyingFileApplication.MAIN_TAB_CURRENT_MODE = -1;

		// Each activity is reached through its static instance field and is finished only when
		// that field is not null.
		if(TabMainActivity.instance != null) {
			TabMainActivity.instance.finish();
		}
        if(StartActivity.instance != null){
            StartActivity.instance.finish();
        }

		SharedPreferenceUtil.getInstance().setMaxStorage(context, 0l);
		FlyingFileApplication.m_nServerIdx = 0;

		TabMainActivity.isForeground = false;
		
		// 로그아웃 메시지를 보낸 뒤 서비스를 종료한다.
		Thread thread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				// With a null service object no logout packet is built, and the service is stopped
				// at once.
				if(processObj != null){
					try {
						
						// Get Message Param
						UDPMessageDomain messageParam = processObj.getSessionInformation().getMessageParam();
						
						// 세션 아아디 
						String sessionID = processObj.getSessionInformation().getEmail();
						
						// The same sequence number is used to build the packet and to track its
						// send job, and the callbacks receive it back.
						char seq = processObj.getSequence();
		
						// make logout message
						DatagramPacket logout = UDPMessageRequestFactory.getInstance().buildLogout(messageParam, seq, sessionID, processObj);
						
						// send logout message
						UDPMessageRequestFactory.getInstance().callSendJob(processObj, logout, seq, 
								new UDPMessageRequestFactory.MessageSendJobCallback() {
									
									@Override
									public void onSuccess(char sequence) {
										BackgroundService.stopService(context);
									}
									
									@Override
									public void onFailed(char sequence) {
										BackgroundService.stopService(context);
									}
								});
					}catch(Exception e) {
						BackgroundService.stopService(context);
					}
				}else {
					BackgroundService.stopService(context);
				}
			}
		});
		thread.start();
	}

	/**
	 * Shorthand for a logout that is not mtom and does not remove the push key; the flag is passed
	 * through unchanged.
	 */
	public void processLogout(final Context context, final BackgroundService processObj, int flag) {
		processLogout(context, processObj, false, false, flag);
	}

	/**
	 * 로그아웃 후 종료
	 * @param context
	 */		
	public void processLogout(final Context context, final BackgroundService processObj, final boolean isMtom, final boolean isRemoveGCM, int flag) {

		Log.d("processLogout", "1");
		FlyingFileApplication app = null;

		try {
			// If the application object is not a FlyingFileApplication the cast throws, app stays
			// null, and both path resets below are skipped.
			app = (FlyingFileApplication) context.getApplicationContext();
		}catch(Exception e) {
            app = null;
		}

		if(app != null) {
            app.setStrCurrentMobilePath(app.getReceivedStorage(context));
        }

		Log.d("processLogout", "5");
		
		if(app != null) {
			app.setStrCurrentMobilePath(app.getReceivedStorage(context));
		}
		
		Intent intent = new Intent(context, StartActivity.class);

		// The "logout" extra is the opposite of isMtom: an mtom call sends logout=false and
		// mtom=true, and any other call sends logout=true and mtom=false.
		if(isMtom) {
			intent.putExtra("logout", false);
		}else {
			intent.putExtra("logout", true);
		}
		intent.putExtra("mtom", isMtom);
		intent.putExtra("isFirst", false);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // a push service's context has no task of its own
		// A flag of 0 adds no "flag" extra at all, so the activity cannot tell a zero flag from no
		// flag.
		if(flag != 0) {
			intent.putExtra("flag", flag);
		}

		FlyingFileApplication.MAIN_TAB_CURRENT_MODE = -1;

		Log.d("processLogout", "6");

		if(isRemoveGCM) {
			Thread thread = new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						ServerConnectUtil.getInstance().requestRemoveGCMKey(
								SharedPreferenceUtil.getInstance().getAccount(context),
								SharedPreferenceUtil.getInstance().getGCMKey(context));
                        // The server index is reset only after the removal call returns without
                        // throwing.
                        FlyingFileApplication.m_nServerIdx = 0;
                        Log.d("processLogout", "7");
					}catch(Exception e) {}
				}
			});
			thread.start();
		}

		try {
			Log.d("processLogout", "8");

			// TabMainActivity is finished only while it is marked foreground, whereas processExit
			// finishes it whenever the instance exists.
			if(TabMainActivity.isForeground) {
				if(TabMainActivity.instance != null){
                    TabMainActivity.instance.finish();
                }
			}
			// Any exception from starting the activity is ignored, so the storage reset and the
			// service shutdown below still run.
			context.startActivity(intent);

		}catch(Exception e) {
		}


        Log.d("processLogout", "9");

            
		SharedPreferenceUtil.getInstance().setMaxStorage(context, 0l);
		
		TabMainActivity.isForeground = false;
		
		// 로그아웃 메시지를 보낸 뒤 서비스를 종료한다.
		Thread thread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				// Same shutdown path as in processExit: without a service object there is no
				// logout message, and every outcome of the send ends in stopService.
				if(processObj != null){
					try {
						
						// Get Message Param
						UDPMessageDomain messageParam = processObj.getSessionInformation().getMessageParam();
						
						char seq = processObj.getSequence();
						
						// 세션 아아디 
						String sessionID = processObj.getSessionInformation().getEmail();
		
						// make logout message
						DatagramPacket logout = UDPMessageRequestFactory.getInstance().buildLogout(messageParam, seq, sessionID, processObj);
						
						// send logout message
						UDPMessageRequestFactory.getInstance().callSendJob(processObj, logout, seq, new UDPMessageRequestFactory.MessageSendJobCallback() {
									@Override
									public void onSuccess(char sequence) {
										BackgroundService.stopService(context);
									}
								
									@Override
									public void onFailed(char sequence) {
										BackgroundService.stopService(context);
									}
								});
					}catch(Exception e) {
						e.printStackTrace();
						BackgroundService.stopService(context);
					}
				}else {
					BackgroundService.stopService(context);
				}
				
			}
		});
		thread.start();
	}

	/**
	 * Works like processExit(Context, boolean) but judges liveness from the session info: the
	 * service object is passed on only when the session exists and reports connected. It binds and
	 * unbinds under the messaging service's class name. It never removes the push key and never
	 * sets mtom.
	 */
	public void processLogout(final Context context, final int flag) {

		Common common = Common.getInstance();
		if (common.isRunningService(context, BackgroundService.class.getName())) {
			BackgroundService.bindService(context,
					MyFirebaseMessagingService.class.getName(),
					new BackgroundServiceConnection() {

						@Override
						public void onConnected(ComponentName name, BackgroundServiceBinder binder) {

							BackgroundService processObj = binder.getService();

							BackgroundServiceSessionInfoDomain sessionInfo = processObj.getSessionInformation();
							if (sessionInfo != null && sessionInfo.isConnect()) {
								ProcessExitUtil.getInstance().processLogout(context, processObj, flag);
							} else {
								ProcessExitUtil.getInstance().processLogout(context, null, flag);
							}

							BackgroundService.unBindService(context,
									MyFirebaseMessagingService.class.getName(),
									this);

						}
					});
		} else {
			getInstance().processLogout(context, null, flag);
		}

	}
}
