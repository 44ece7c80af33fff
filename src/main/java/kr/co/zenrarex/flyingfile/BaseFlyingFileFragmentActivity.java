/*
 * Gives its screens shared foreground tracking, runtime permission checks, and the logout and exit
 * flows. checkPermission reports the first missing permission group. The request methods ask for a
 * group, and onRequestPermissionsResult maps each answer back to a PERMISSION_RESULT_NEED_* code
 * for the subclass's onPermissionResult. Logout and exit first ask BackgroundService whether a
 * file transfer is running and show a confirm dialog if so. They then bind to the service when it
 * runs, hand it to ProcessExitUtil only while its session is connected, and unbind inside the same
 * callback. The context field is set in onCreate, so every flow here needs onCreate to have run
 * first.
 */
package kr.co.zenrarex.flyingfile;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import kr.co.zenrarex.flyingfile.common.dialog.CustomDialogListAdapter;
import kr.co.zenrarex.flyingfile.common.dialog.CustomDialogListItem;
import kr.co.zenrarex.flyingfile.common.dialog.DialogOneButton;
import kr.co.zenrarex.flyingfile.common.dialog.DialogTwoButton;
import kr.co.zenrarex.flyingfile.common.dialog.listener.CustomAdapterDialogImpl;
import kr.co.zenrarex.flyingfile.component.activity.TabMainActivity;
import kr.co.zenrarex.flyingfile.component.service.BackgroundService;
import kr.co.zenrarex.flyingfile.component.service.backgroundservice.BackgroundServiceBinder;
import kr.co.zenrarex.flyingfile.component.service.backgroundservice.BackgroundServiceConnection;
import kr.co.zenrarex.flyingfile.component.service.backgroundservice.FileTransferMonitor;
import kr.co.zenrarex.flyingfile.util.AppReviewUtil;
import kr.co.zenrarex.flyingfile.util.Common;
import kr.co.zenrarex.flyingfile.util.ProcessExitUtil;
import kr.co.zenrarex.flyingfile.util.dialog.DialogTwoButtonUtil;
import kr.co.zenrarex.flyingfile.util.dialog.TwoButtonDialogOKCallback;
import kr.co.zenrarex.util.AutoSendingUtil;
import kr.co.zenrarex.util.SharedPreferenceUtil;

@SuppressLint("NewApi")
public abstract class BaseFlyingFileFragmentActivity extends FragmentActivity {
	/**
	 * Set to this activity in onCreate and used by the dialog, service-binding and exit helpers,
	 * so it stays null before onCreate.
	 */
	private Context context = null;
	/**
	 * True only between onResume and onPause, so callers can tell whether this screen is the one
	 * in front.
	 */
	private boolean isForeground = false;
	
	/**
	 * Codes that name which permission is missing. checkPermission returns 0, 1 or 3, and
	 * onPermissionResult gets 1, 2 or 3 as its nId.
	 */
	public static final int PERMISSION_RESULT_SUCCESS = 0;
	public static final int PERMISSION_RESULT_NEED_STORAGE = 1;
	public static final int PERMISSION_RESULT_NEED_PHONE = 2;
	public static final int PERMISSION_RESULT_NEED_LOCATION = 3;
	
	/**
	 * Request codes passed to the permission requests and matched again in
	 * onRequestPermissionsResult to tell the answers apart.
	 */
	public static final int REQUEST_PERMISSION_STORAGE = 10;
	public static final int REQUEST_PERMISSION_PHONESTATE = 20;
	public static final int REQUEST_PERMISSION_ACCESS_COARSE_LOCATION = 40;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		context = this;
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onResume() {
		isForeground = true;
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		isForeground = false;
		super.onPause();
	}
	
	@TargetApi (Build.VERSION_CODES.M)
	protected void requestStoragePermission() {
		// Both storage permissions go in one request, so the result handler expects exactly two
		// grant entries for code 10.
		ActivityCompat.requestPermissions(
				this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE }, REQUEST_PERMISSION_STORAGE
		);
	}
	
	@TargetApi (Build.VERSION_CODES.M)
	protected void requestLocation() {
		// A single permission is requested, matching the handler's check for exactly one grant
		// entry under code 40.
		requestPermissions(
				new String[] { Manifest.permission.ACCESS_COARSE_LOCATION }
				, REQUEST_PERMISSION_ACCESS_COARSE_LOCATION
		);

	}
	
	protected int checkPermission() 
	{
		// Below API 23 permissions are granted at install time, so there is nothing to check at
		// runtime.
		if (Build.VERSION.SDK_INT < 23) {
			return PERMISSION_RESULT_SUCCESS;
		}
		else 
		{
			//CASE1 스토리지 권한이 없다.
			if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
					|| ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
			{
				// 권한 없음
				return PERMISSION_RESULT_NEED_STORAGE;
			}
			else 
			{
				//CASE2 권한이 있는데위치정보 권한이 없다
				if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) 
				{
					// Location is only checked once storage is granted, so a device missing both
					// first reports storage. The caller has to check again after storage is
					// granted to learn about location.
					return PERMISSION_RESULT_NEED_LOCATION;
				}
				
			}
		
			return PERMISSION_RESULT_SUCCESS;
		}
	}
		
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// A group counts as granted only when the result array has the expected length and every
		// entry is granted. An empty array from a cancelled request therefore reports false.
		// Unknown request codes fall through to super only.
		if (requestCode == REQUEST_PERMISSION_STORAGE) {
			// 요청한 퍼미션개수만큼 수신되고 모두 허용되었다면 성공
			if ( grantResults != null && grantResults.length == 2 && grantResults[0]==PackageManager.PERMISSION_GRANTED
					&& grantResults[1]==PackageManager.PERMISSION_GRANTED)
			{
				// 권한 획득!
				onPermissionResult( PERMISSION_RESULT_NEED_STORAGE, true );
				
			}else{
				onPermissionResult( PERMISSION_RESULT_NEED_STORAGE, false );
			}
		} else if (requestCode == REQUEST_PERMISSION_ACCESS_COARSE_LOCATION) {
			if ( grantResults != null && grantResults.length == 1 && grantResults[0]==PackageManager.PERMISSION_GRANTED)
			{
				// 권한 획득!
				onPermissionResult( PERMISSION_RESULT_NEED_LOCATION, true );
				
			}else{
				onPermissionResult( PERMISSION_RESULT_NEED_LOCATION, false );
			}
		} else if (requestCode == REQUEST_PERMISSION_PHONESTATE) {

			if ( grantResults != null && grantResults.length == 1 && grantResults[0]==PackageManager.PERMISSION_GRANTED)
			{
				// 권한 획득!
				onPermissionResult( PERMISSION_RESULT_NEED_PHONE, true );

			}else{
				onPermissionResult( PERMISSION_RESULT_NEED_PHONE, false );
			}
		}
		
		// The parent implementation still runs after the subclass callback, for every request
		// code.
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
	
	/**
	 * Subclasses receive the PERMISSION_RESULT_NEED_* code of the group that was asked for, plus
	 * whether the user granted all of it.
	 */
	protected abstract void onPermissionResult(int nId, boolean is_granted);

	
	public boolean isForeground() {
		return isForeground;
	}
	
	protected void functionLogOutDialogWhenFileTransferring() {
		TwoButtonDialogOKCallback cb = new TwoButtonDialogOKCallback() {

			@Override
			public void onOK(DialogTwoButton dialog) {
				functionLogOut();

			}
		};
		// Confirming this dialog runs the normal logout, with isRunMtoM false.
		DialogTwoButtonUtil.getInstance().showLogoutFileTransferring(context, cb, null, null);
	}

	protected void functionLogOut() {
		functionLogOut(false);
	}
	
	/**
	 * When the service runs, the selected agent's auto-send and receive lists are cleared before
	 * logout. The service is passed on only if its session is connected. Otherwise logout runs
	 * with a null service.
	 */
	protected void functionLogOut(final boolean isRunMtoM) {
		if (Common.getInstance().isRunningService(context, BackgroundService.class.getName()) == true) {
			BackgroundService.bindService(context, TabMainActivity.class.getName(), new BackgroundServiceConnection() {
				@Override
				public void onConnected(ComponentName name, BackgroundServiceBinder binder) {
					BackgroundService service = binder.getService();
					if (service != null && service.getSelectedAgentInfo() != null && service.getSelectedAgentInfo().getStrMac() != null)
					{
						try{
							String strSelectedAgentMAC = service.getSelectedAgentInfo().getStrMac();
							
							AutoSendingUtil.getInstance().removePCReceiveIdx(service, strSelectedAgentMAC);
							AutoSendingUtil.getInstance().setSendList(service, strSelectedAgentMAC, null);
							AutoSendingUtil.getInstance().setReceiveList(service, strSelectedAgentMAC, null);
						}catch (Exception e){
							
						}
					}
					
					if (service.getSessionInformation().isConnect() == true)
					{
						ProcessExitUtil.getInstance().processLogout(context, service, isRunMtoM, true, 0);
					}
					else
					{
						ProcessExitUtil.getInstance().processLogout(context, null, isRunMtoM, true, 0);
					}
					// Passing this releases the very connection that was bound above, once logout
					// has been started.
					BackgroundService.unBindService(context, TabMainActivity.class.getName(), this);
				}
			});
		} else {
			ProcessExitUtil.getInstance().processLogout(context, null, isRunMtoM, true, 0);
		}
	}

	protected void functionLogOutWhenLoggedIn() {
		// The transfer check answers through a callback. A running transfer leads to the confirm
		// dialog, and an idle one logs out directly.
		BackgroundService.isFileTransferring(context, TabMainActivity.class, new FileTransferMonitor() {

			@Override
			public void onFileTransferring(boolean transferring) {
				if (transferring) {
					functionLogOutDialogWhenFileTransferring();
				} else {
					functionLogOut();
				}
			}

		});
	}
	
	
	/**
	 * Same bind, decide, unbind shape as functionLogOut, but without clearing any auto-send state.
	 * isRemoveGCM is handed through to processExit unchanged.
	 */
	protected void functionExit(final boolean isRemoveGCM)
	{
		if ( Common.getInstance().isRunningService(context, BackgroundService.class.getName()) == true ){
			BackgroundService.bindService(context, TabMainActivity.class.getName(), new BackgroundServiceConnection() {
				@Override
				public void onConnected(ComponentName name,  BackgroundServiceBinder binder) {
							BackgroundService service = binder.getService();
							if (service.getSessionInformation().isConnect() == true)
							{
								ProcessExitUtil.getInstance().processExit(context, service, isRemoveGCM);
							}
							else
							{
								ProcessExitUtil.getInstance().processExit(context, null, isRemoveGCM);
							}
							BackgroundService.unBindService(context, TabMainActivity.class.getName(), this);
				}
			});
		} else {
			ProcessExitUtil.getInstance().processExit(context, null, isRemoveGCM);
		}
	}
	
	protected void functionExitDialogWhenFileTransferring() {
		TwoButtonDialogOKCallback cb = new TwoButtonDialogOKCallback() {

			@Override
			public void onOK(DialogTwoButton dialog) {
				// Exiting from the transfer-in-progress dialog always passes true for isRemoveGCM.
				functionExit( true );

			}
		};
		DialogTwoButtonUtil.getInstance().showExitFileTransferring(context, cb, null, null);
	}
	
	protected void functionExitWhenLoggedIn()
	{
		
		// An idle transfer leads to exit(), which may show the store view instead of closing the
		// app.
		BackgroundService.isFileTransferring(context, TabMainActivity.class, new FileTransferMonitor() {

			@Override
			public void onFileTransferring(boolean transferring)
			{
				if (transferring)
				{
					functionExitDialogWhenFileTransferring();
				}
				else
				{
					exit();
				}
			}

		});
		
		
	}
	protected void functionExitWhenLoggedInNot()
	{
		
		BackgroundService.isFileTransferring(context, TabMainActivity.class, new FileTransferMonitor() {

			@Override
			public void onFileTransferring(boolean transferring)
			{
				if (transferring)
				{
					functionExitDialogWhenFileTransferring();
				}
				else
				{
					exit();
				}
			}

		});
		
		
	}
	
	/**
	 * If no review is recorded and at least one transfer has succeeded, the layout's
	 * view_playstore view is shown instead of exiting. Subclass layouts that reach this path need
	 * a view with that id.
	 */
	public void exit(){
    	
		if ( AppReviewUtil.getInstance().isHaveReview(getBaseContext()) == false && AppReviewUtil.getInstance().getSuccessTransfer(getBaseContext()) > 0 )
		{
			findViewById(R.id.view_playstore).setVisibility(View.VISIBLE);
		}else{
			Common.functionExit(BaseFlyingFileFragmentActivity.this, true);
		}
	}
	
	protected void functionExitMenuDialog() {
		// The logout and exit menu is only offered while the background service runs. Otherwise
		// exit goes straight through the transfer check.
		if (Common.getInstance().isRunningService(context, BackgroundService.class.getName()) == true)
		{
			
			String title = context.getResources().getString(R.string.Dialog_Password_Title);
			
			// The dialog is shown first, and its close button and item list are attached
			// afterwards.
			final DialogOneButton dlg = new DialogOneButton(context, title, null, 3, false, 1);
			
			dlg.show();
			
			dlg.setOnOkListener(getString(R.string.Caption_Button_Close), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dlg.dismiss();
				}
			});
			

			CustomDialogListAdapter adapter = new CustomDialogListAdapter(this, R.layout.view_dialog_item_ineed_theme, new CustomAdapterDialogImpl() {

				@Override
				public void setOnClick(int position) {
					// The positions match the order of the two adapter.add calls below, so
					// reordering those items requires changing these cases too.
					switch (position) {
					case 0: {	//로그아웃
						
						dlg.dismiss();
						
						//로그아웃하였을 경우 자동 로그인 되지 않도록 설정을 off 시킨다.
						SharedPreferenceUtil.getInstance().setAutoLogin(context, false);
						functionLogOutWhenLoggedIn();
					}
							break;
					case 1: {	//종료
						
						dlg.dismiss();
						
						functionExitWhenLoggedIn();
					}
							break;
					default: {

					}
							break;
					}
				}
			});

			// Position 0 is logout and position 1 is exit, as the click switch above expects.
			adapter.add(new CustomDialogListItem(getString(R.string.Caption_Exit_Menu_Logout)));
			adapter.add(new CustomDialogListItem(getString(R.string.Caption_Exit_Menu_Exit)));

			dlg.setAdapter(adapter, null);
			
		}
		else
		{
			functionExitWhenLoggedInNot();
		}
	}
}
