/*
 * Reacts to storage mount and unmount broadcasts by notifying two static StorageListener slots
 * and, when the BackgroundService is running with a connected session, sending a mount or unmount
 * UDP message from a new thread. Send failures call service.reConnect() and successes are ignored.
 * On an unmount of a default path outside the primary external storage directory with no main
 * listener registered, it repairs the saved received-files path and the in-memory current path by
 * falling back to app.getDefaultStorage() when they no longer exist. Nothing happens once
 * BootReceiver.IS_SHUTDOWN is set.
 */
package kr.co.zenrarex.flyingfile.component.broadcastreceiver;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;

import java.net.DatagramPacket;

import kr.co.zenrarex.flyingfile.FlyingFileApplication;
import kr.co.zenrarex.flyingfile.common.StorageListener;
import kr.co.zenrarex.flyingfile.component.activity.TabMainActivity;
import kr.co.zenrarex.flyingfile.component.service.BackgroundService;
import kr.co.zenrarex.flyingfile.domain.BackgroundServiceSessionInfoDomain;
import kr.co.zenrarex.flyingfile.udp.UDPMessageRequestFactory;
import kr.co.zenrarex.flyingfile.udp.UDPMessageRequestFactory.MessageSendJobCallback;
import kr.co.zenrarex.flyingfile.util.Common;
import kr.co.zenrarex.flyingfile.util.Log;
import kr.co.zenrarex.util.PermissionUtil;
import kr.co.zenrarex.util.SharedPreferenceUtil;

public class StorageReceiver extends BroadcastReceiver {
	/**
	 * Main listener, assigned from outside. It gets mount events always and unmount events only
	 * for non-primary paths while USE_LISTENER is true; while it is null, the receiver repairs
	 * storage paths itself.
	 */
	public static StorageListener storageListener = null;
	/**
	 * Second listener, notified on every unmount before the path check and on every mount,
	 * whatever USE_LISTENER holds.
	 */
	public static StorageListener storageListener_conf = null;
	private boolean USE_LISTENER = true;//주석처리시 사용하지 않음.
	
	@SuppressLint("NewApi")
	@Override
	public void onReceive(final Context context, Intent intent) {
		if(intent != null){
			Log.d("StorageReceiver", BootReceiver.IS_SHUTDOWN + "action"+ intent.getAction());
		}
		
		// Once shutdown is flagged, every broadcast is dropped before any listener call, service
		// lookup or path change.
		if(BootReceiver.IS_SHUTDOWN)
			return;
		
		final FlyingFileApplication app = (FlyingFileApplication) context.getApplicationContext();

		//유효한 해당경로가 있는지 체크
		String localPath = SharedPreferenceUtil.getInstance().getMobileDefaultPath(context);

		// This notification runs for any unmount, so the second listener also hears about
		// primary-storage unmounts, which the block below skips.
		if(intent.getAction().equals(Intent.ACTION_MEDIA_UNMOUNTED)){
			if(StorageReceiver.storageListener_conf!=null){
				StorageReceiver.storageListener_conf.onUpdateMounted(intent, false);
			}
		}
			
		//SD카드 마운트 해제
		if(intent.getAction().equals(Intent.ACTION_MEDIA_UNMOUNTED) && localPath!=null && !localPath.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath())){
			// Reached only when the saved default path does not start with the primary external
			// storage path, for example a path under a removable card's mount point.
			Log.d("StorageReceiver","ACTION_MEDIA_UNMOUNTED");
			
			// The service message needs, in turn, a running service, a non-null peeked service, a
			// non-null session and session.isConnect(); any exception in this lookup is swallowed.
			if(Common.getInstance().isRunningService(context, BackgroundService.class.getName())){
				try{
					final BackgroundService service = BackgroundService.peekService(this, context);
					if(service != null){
						final BackgroundServiceSessionInfoDomain info =  service.getSessionInformation(); 
						if(info != null && info.isConnect()){
							// The UDP send runs on a new thread because onReceive runs on the main
							// thread, where Android forbids network I/O.
							new Thread(new Runnable() {
								@Override
								public void run() {
									try{
										// The same sequence char goes to both the packet builder
										// and callSendJob, so the callbacks report the sequence of
										// this message.
										char cSequence = service.getSequence();
										String email = service.getSessionInformation().getEmail();
										
										DatagramPacket packet =
												UDPMessageRequestFactory.getInstance().buildUnmountSDCard(info.getMessageParam(),
														cSequence, email, service);
										
										UDPMessageRequestFactory.getInstance().callSendJob(service, packet, cSequence, 
												new MessageSendJobCallback() {
													@Override
													public void onSuccess( char cSequence ) {
													}
													
													// A failed send is treated as a UDP socket error and
													// restarts the service connection; a successful send
													// needs no action.
													@Override
													public void onFailed( char cSequence ) {
														//UDP Socket 에러, 서비스 재시작
														service.reConnect();
													}
												});
									}catch(Exception e){
										e.printStackTrace();
									}
								}
							}).start();
						}
					}
				}catch(Exception e){}
			}
			// With a main listener registered, the listener handles the unmount and the fallback
			// below does not run; with USE_LISTENER false, nothing at all happens here.
			if(StorageReceiver.storageListener != null){
				if(USE_LISTENER){
					StorageReceiver.storageListener.onUpdateMounted(intent, false);
				}
			} else {
				// With no listener to react, the receiver itself checks whether the saved
				// received-files path still exists.
				String sMobilePath = app.getReceivedStorage(context);

				if(!PermissionUtil.getInstance().isExistPath(sMobilePath)){
					
					// On KitKat and later, only the received storage is reset and the peer is told
					// the new received path. Older versions also reset the internal path and send
					// an unmount message instead.
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
						app.setReceivedStorage(context, app.getDefaultStorage());
						
						if(Common.getInstance().isRunningService(context, BackgroundService.class.getName())){
							try{
								final BackgroundService service = BackgroundService.peekService(this, context);
								if(service != null){
									final BackgroundServiceSessionInfoDomain info =  service.getSessionInformation(); 
									if(info != null && info.isConnect()){
										new Thread(new Runnable() {
											@Override
											public void run() {
												// This thread tells the connected peer that the
												// received path is now the default storage.
												char cSequence = service.getSequence();
												String email = service.getSessionInformation().getEmail();
												
												DatagramPacket packet =
														UDPMessageRequestFactory.getInstance().buildMobileReceivedPath(info.getMessageParam(),
																cSequence, email, app.getDefaultStorage(), service);
												
												UDPMessageRequestFactory.getInstance().callSendJob(service, packet, cSequence, 
														new MessageSendJobCallback() {
															@Override
															public void onSuccess( char cSequence ) {
															}
															
															@Override
															public void onFailed( char cSequence ) {
																//UDP Socket 에러, 서비스 재시작
																service.reConnect();
															}
														});
											}
										}).start();
									}
								}
							}catch(Exception e){}
						}
						
						// The default-path-changed flag is stored only while the main tab activity
						// is not in the foreground.
						if(!TabMainActivity.isForeground){
							SharedPreferenceUtil.getInstance().setDefaultPathChange(context, true);
						}
						
					} else{
						// Before KitKat, the internal path and the received storage both move to
						// the default storage.
						SharedPreferenceUtil.getInstance().setInternalPath(context, app.getDefaultStorage());
						app.setReceivedStorage(context, app.getDefaultStorage());
						
						if(Common.getInstance().isRunningService(context, BackgroundService.class.getName())){
							try{
								final BackgroundService service = BackgroundService.peekService(this, context);
								if(service != null){
									final BackgroundServiceSessionInfoDomain info =  service.getSessionInformation(); 
									if(info != null && info.isConnect()){
										new Thread(new Runnable() {
											@Override
											public void run() {
												try{
													char cSequence = service.getSequence();
													String email = service.getSessionInformation().getEmail();
													
													DatagramPacket packet =
															UDPMessageRequestFactory.getInstance().buildUnmountSDCard(info.getMessageParam(),
																	cSequence, email, service);
													
													UDPMessageRequestFactory.getInstance().callSendJob(service, packet, cSequence, 
															new MessageSendJobCallback() {
																@Override
																public void onSuccess( char cSequence ) {
																}
																
																@Override
																public void onFailed( char cSequence ) {
																	//UDP Socket 에러, 서비스 재시작
																	service.reConnect();
																}
															});
												}catch(Exception e){
													e.printStackTrace();
												}
											}
										}).start();
									}
								}
							}catch(Exception e){}
						}
						if(!TabMainActivity.isForeground){
							SharedPreferenceUtil.getInstance().setDefaultPathChange(context, true);
						}
					}
				}
				
				// The current browsing path is checked apart from the received path; both SDK
				// branches set it to the default storage.
				String sMobile = app.getStrCurrentMobilePath();
				
				if(!PermissionUtil.getInstance().isExistPath(sMobile)){
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
						app.setStrCurrentMobilePath(app.getDefaultStorage());
					} else {
						app.setStrCurrentMobilePath(app.getDefaultStorage());
					}
				}
				
			}
		}
		//SD카드 마운트
		else if(intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED)){
			// On mount, both listeners receive true, and a connected session also gets a mount
			// message.
			Log.d("StorageReceiver","ACTION_MEDIA_MOUNTED");
			if(USE_LISTENER && StorageReceiver.storageListener != null) {
				StorageReceiver.storageListener.onUpdateMounted(intent, true);
			}
			if(StorageReceiver.storageListener_conf!=null){
				StorageReceiver.storageListener_conf.onUpdateMounted(intent, true);
			}
			
			if(Common.getInstance().isRunningService(context, BackgroundService.class.getName())){
				try{
					final BackgroundService service = BackgroundService.peekService(this, context);
					if(service != null){
						final BackgroundServiceSessionInfoDomain info =  service.getSessionInformation(); 
						//현재 연결되어 있는 채널이라면 SD카드 마운트 정보를 전달한다.
						if(info != null && info.isConnect()){
							new Thread(new Runnable() {
								@Override
								public void run() {
									char cSequence = service.getSequence();
									String email = service.getSessionInformation().getEmail();
									
									DatagramPacket packet =
											UDPMessageRequestFactory.getInstance().buildMountSDCard(context, info.getMessageParam(),
													cSequence, 29, email, service);
									
									UDPMessageRequestFactory.getInstance().callSendJob(service, packet, cSequence, 
											new MessageSendJobCallback() {
												@Override
												public void onSuccess( char cSequence ) {
												}
												
												@Override
												public void onFailed( char cSequence ) {
													//UDP Socket 에러, 서비스 재시작
													service.reConnect();
												}
											});
								}
							}).start();
						}
					}
				}catch(Exception e){}
			}
		}
	}
}
