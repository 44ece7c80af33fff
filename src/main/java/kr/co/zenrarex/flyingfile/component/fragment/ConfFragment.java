/*
 * Shows and edits the app's settings screen. The fragment inflates the option layout.
 * drawSettingValue fills each toggle and spinner from SharedPreferenceUtil, and click and
 * spinner-selection handlers write changes back. Each toggle handler reads the stored flag, stores
 * its opposite and swaps the check or uncheck bitmap, so the preference store decides what the
 * image shows. Some settings go through BackgroundService: the sync flag is read and toggled
 * inside a short bind and unbind, and a Wi-Fi transfer change is also sent as a UDP message when
 * the service is running and its session is connected. While attached, the fragment sits in a
 * static StorageReceiver field and updates the save-location views through onUpdateMounted when
 * storage mount state changes.
 */
package kr.co.zenrarex.flyingfile.component.fragment;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;

import java.net.DatagramPacket;

import kr.co.zenrarex.flyingfile.FlyingFileApplication;
import kr.co.zenrarex.flyingfile.R;
import kr.co.zenrarex.flyingfile.adapter.SpinnerAdapter;
import kr.co.zenrarex.flyingfile.common.StorageListener;
import kr.co.zenrarex.flyingfile.common.dialog.DialogTwoButton;
import kr.co.zenrarex.flyingfile.common.util.SDMemoryChecker;
import kr.co.zenrarex.flyingfile.component.activity.ConfActivity;
import kr.co.zenrarex.flyingfile.component.broadcastreceiver.StorageReceiver;
import kr.co.zenrarex.flyingfile.component.service.BackgroundService;
import kr.co.zenrarex.flyingfile.component.service.backgroundservice.BackgroundServiceBinder;
import kr.co.zenrarex.flyingfile.component.service.backgroundservice.BackgroundServiceConnection;
import kr.co.zenrarex.flyingfile.udp.UDPMessageDomain;
import kr.co.zenrarex.flyingfile.udp.UDPMessageRequestFactory;
import kr.co.zenrarex.flyingfile.util.Common;
import kr.co.zenrarex.flyingfile.util.PackageUtil;
import kr.co.zenrarex.flyingfile.util.ShareUtil;
import kr.co.zenrarex.flyingfile.util.dialog.DialogTwoButtonUtil;
import kr.co.zenrarex.flyingfile.util.dialog.TwoButtonDialogCancelCallback;
import kr.co.zenrarex.flyingfile.util.dialog.TwoButtonDialogOKCallback;
import kr.co.zenrarex.util.HashUtil;
import kr.co.zenrarex.util.PermissionUtil;
import kr.co.zenrarex.util.SharedPreferenceUtil;

/**
 * Implements View.OnClickListener so one onClick dispatches every row and check button, and
 * StorageListener so onUpdateMounted can react to storage being mounted or removed. Every view
 * field stays null until onCreateView runs, so drawSettingValue and the handlers depend on that
 * call having happened first.
 */
public class ConfFragment extends Fragment implements View.OnClickListener, StorageListener
{
	/**App 객체*/
	private FlyingFileApplication app					= null;
	
	/**상단 레이아웃*/
	private FrameLayout fl_ConfTop						= null;
	/**자동실행*/
	private LinearLayout ll_AutoRun						= null;
	/**자동로그인*/
	private LinearLayout ll_AutoLogin					= null;
	/**다운로드시 비밀번호체크*/
	private LinearLayout ll_FilePassword				= null;
	/**변경*/
	private FrameLayout	fl_ChangeFolder					= null;
	/**종료하기*/
	private LinearLayout ll_Shutdown					= null;
	/**추천하기*/
	private LinearLayout ll_Recommendation				= null;
	
	/**종료하기 버튼*/
	private ImageButton ib_Shutdown						= null;
	/**저장폴더 변경 버튼*/
	private ImageButton	ib_FolderSetting				= null;
	
	/**시큐어옵션*/
	private Spinner spinner_Secure						= null;
	/**파일 중복 처리*/
	private Spinner spinner_file_duplication            = null;
	/**버전*/
	private TextView tv_Version							= null;
	/**디폴트 폴더 텍스트*/
	private TextView tv_DefaultFolder					= null;
	/**인증*/
	private LinearLayout ll_LinearLayout_Auth			= null;
	
	
	/**모바일망 이용하여 PC와 파일 전송*/
	private LinearLayout ll_MobileNetworkFileTransfer	= null;
	
	/**
	 * Label in the save-location frame. It is set to the internal-memory or external-memory string
	 * depending on where the receive folder lies.
	 */
	private TextView tv_frameLayout_Graf				= null;
	
	/**
	 * Icon made visible when external storages are found or one is mounted. onUpdateMounted hides
	 * it again when storage is removed.
	 */
	private ImageView iv_frameLayout_Graf				= null;
	
	/**체크 버튼들*/
	private ImageButton ib_Check_AutoRun				= null;
	private ImageButton ib_Check_AutoLogin				= null;
	private ImageButton ib_Check_FileDownloadPassword	= null;
	private ImageButton ib_MobileNetworkFileTransfer_Checkbox=	null;
	/**
	 * Check button for PC sync. Its row ll_Sync is hidden in onCreateView, but both still get
	 * click listeners.
	 */
	private ImageButton ib_Check_Sync                   = null;
	/**
	 * Check button for the crypt flag, toggled in functionCrypt and drawn in drawSettingValue.
	 */
	private ImageButton ib_Check_Crypt                  = null;
	
	private LinearLayout ll_Sync                        = null;
	private LinearLayout ll_Crypt                       = null;
	
	/**비트맵 체크된것 안된거*/
	private	Bitmap bitmap_Check,bitmap_Uncheck;
	
	/**
	 * Reports the screen start to Google Analytics before the fragment's own start; onStop reports
	 * the matching stop.
	 */
	@Override
	public void onStart()
	{
		GoogleAnalytics.getInstance(this.getActivity()).reportActivityStart(this.getActivity());
		
		super.onStart();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Publishes this fragment in StorageReceiver's static field for as long as it is attached,
		// so mount changes can reach onUpdateMounted.
		StorageReceiver.storageListener_conf = this;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Clearing the field on detach keeps the static reference from holding a fragment whose
		// activity is gone.
		StorageReceiver.storageListener_conf = null;
	}

	@Override
	public void onStop()
	{
		GoogleAnalytics.getInstance(this.getActivity()).reportActivityStop(this.getActivity());
		super.onStop();
	}
	
	/**
	 * 초기에 셋팅값을 그린다.
	 * 적용된 설정값을 가져오는 함수
	 * */
	public void drawSettingValue()
	{
		// Returns early when the fragment is not attached, because every step below needs
		// getActivity() and getString(). It also relies on onCreateView having assigned the view
		// fields. Each stored value picks the widget state: an int picks a spinner position, and a
		// boolean picks the check or uncheck bitmap.
		if(!isAdded())return;
		
		// The stored secure option is used directly as a spinner position, so it must be 0 or 1 to
		// match the two captions added in onCreateView. Setting the selection can fire the
		// spinner's listener, which writes the same position back.
		int secureO = SharedPreferenceUtil.getInstance().getFileidSecureOption(getActivity());
		
		//시큐어 옵션 디폴트 설정
		spinner_Secure.setSelection(secureO);

		//목적지폴더의 TextView 초기화하고 값을 셋팅한다.
		tv_DefaultFolder.setText(app.getReceivedStorage(getActivity()));
		
		//버전정보
		String versionName = PackageUtil.getInstance().getCurrentVersionName(getActivity());
		
		// A null version name shows a fixed fallback text instead of the "caption : version" form.
		if(versionName!=null){
			tv_Version.setText(getString(R.string.Option_Version_Description)+" : " + versionName);
		}else{
			tv_Version.setText("버전정보 없음");
		}
		
		//부팅시 자동실행
		final boolean pu = SharedPreferenceUtil.getInstance().getStartWhenDeviceBoot(getActivity());
		
		if(pu){
			this.ib_Check_AutoRun.setImageBitmap(this.bitmap_Check);
		}else{
			this.ib_Check_AutoRun.setImageBitmap(this.bitmap_Uncheck);
		}
		
		final boolean pu2 = SharedPreferenceUtil.getInstance().getAutoLogin(getActivity());
		
		if(pu2){
			this.ib_Check_AutoLogin.setImageBitmap(this.bitmap_Check);
		}else{
			this.ib_Check_AutoLogin.setImageBitmap(this.bitmap_Uncheck);
		}
		
		final boolean pu3 = SharedPreferenceUtil.getInstance().getFileReceivePassword(getActivity());
		
		if(pu3){
			this.ib_Check_FileDownloadPassword.setImageBitmap(this.bitmap_Check);
		}else{
			this.ib_Check_FileDownloadPassword.setImageBitmap(this.bitmap_Uncheck);
		}
		
		//PC와 모바일간 같은 Wifi 대역 통신여부
		final boolean pu4 = SharedPreferenceUtil.getInstance().getFileTransferInWifi(getActivity());
		
		if(pu4){
			this.ib_MobileNetworkFileTransfer_Checkbox.setImageBitmap(this.bitmap_Check);
		}else{
			this.ib_MobileNetworkFileTransfer_Checkbox.setImageBitmap(this.bitmap_Uncheck);
		}
		
		//PC sync bind_service
		BackgroundService.bindService(getActivity(), ConfFragment.class.getName(), new BackgroundServiceConnection()
		{
			@Override
			public void onConnected(ComponentName componentName, BackgroundServiceBinder binderService)
			{
				// The sync check image is set only once the service connection is up, so it can
				// appear after the rest of the screen. If the binding never connects, the image
				// keeps its layout default.
				final boolean pbSync = SharedPreferenceUtil.getInstance().getWithPCSync(getActivity());
				if(pbSync)
				{
					ib_Check_Sync.setImageBitmap(bitmap_Check);
				}
				else
				{
					ib_Check_Sync.setImageBitmap(bitmap_Uncheck);
				}
				
				// Unbinds with the same tag and this same connection object used for binding, so
				// each drawSettingValue call makes one short-lived binding.
				BackgroundService.unBindService(getActivity(), ConfFragment.class.getName(), this);
			}
		});
		
		//Crypt 설정
		if(SharedPreferenceUtil.getInstance().getCrypt(getActivity()))
		{
			ib_Check_Crypt.setImageBitmap(this.bitmap_Check);
		}
		else
		{
			ib_Check_Crypt.setImageBitmap(this.bitmap_Uncheck);
		}
		
		// Same rule as the secure option: the stored duplication value is a position in the
		// two-item adapter, 0 for the file_different_rename caption and 1 for file_different_jump.
		int duplicatedOption = SharedPreferenceUtil.getInstance().getDuplication(getActivity());
		
		spinner_file_duplication.setSelection(duplicatedOption);
		
		// A receive folder under the primary external storage directory counts as internal memory.
		// For example, /storage/emulated/0/FlyingFile starts with /storage/emulated/0 and gets the
		// in-memory text, while any other path gets the external-memory text.
		if(app.getReceivedStorage(getActivity()).startsWith(Environment.getExternalStorageDirectory().getAbsolutePath()))
		{
			tv_frameLayout_Graf.setText(getString(R.string.save_location_change_inmemory));
		}
		else
		{
			tv_frameLayout_Graf.setText(getString(R.string.save_location_change_exmemory));
		}
		
		// Only shows the icon when SDMemoryChecker returns a non-null result. A null result leaves
		// whatever visibility the layout or an earlier onUpdateMounted set.
		if(SDMemoryChecker.getExternalStorages(getActivity())!=null)
		{
			iv_frameLayout_Graf.setVisibility(ImageView.VISIBLE);
		}
	}
	
	/**
	 * Inflates the option layout, decodes the two check bitmaps, binds every widget field and
	 * fills both spinners. It also hides the rows that need the service and registers this
	 * fragment as the click listener. It does not read the stored toggle values; drawSettingValue
	 * does that and must run after this method.
	 */
	@Override
	public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		// Caches the application object first, because drawSettingValue and onUpdateMounted read
		// and change the receive folder through it.
		this.app = (FlyingFileApplication)this.getActivity().getApplicationContext();
		
		//Google Analytic
		((FlyingFileApplication)this.getActivity().getApplicationContext()).trackerScreen("설정 화면");
		// Sends queued analytics hits right after tracking this screen.
		GoogleAnalytics.getInstance(this.getActivity()).dispatchLocalHits();
				
		View view = inflater.inflate(R.layout.tab_option, container, false);
		//체크와 체크아님
		bitmap_Check = BitmapFactory.decodeResource(getResources(),R.drawable.fileview_check);
		bitmap_Uncheck = BitmapFactory.decodeResource(getResources(),R.drawable.fileview_uncheck);
		
		ib_Check_AutoRun = (ImageButton)view.findViewById(R.id.ImageButton_Check_AutoRun);
		ib_Check_AutoLogin = (ImageButton)view.findViewById(R.id.ImageButton_Check_AutoLogin);
		ib_Check_FileDownloadPassword = (ImageButton)view.findViewById(R.id.ImageButton_Check_FileDownloadPassword);
		
		ll_AutoLogin = (LinearLayout)view.findViewById(R.id.LinearLayout_AutoLogin);
		ll_AutoRun =  (LinearLayout)view.findViewById(R.id.LinearLayout_AutoRun);
		ll_FilePassword = (LinearLayout)view.findViewById(R.id.LinearLayout_FilePassword);
		
		ll_LinearLayout_Auth = (LinearLayout)view.findViewById(R.id.LinearLayout_Auth);
		
		fl_ChangeFolder = (FrameLayout)view.findViewById(R.id.FrameLayout_ChangeFolder);
		ll_Shutdown =  (LinearLayout)view.findViewById(R.id.LinearLayout_ShutDown);
		ll_Recommendation = (LinearLayout)view.findViewById(R.id.LinearLayout_Recommendation);
		
		ib_Shutdown = (ImageButton)view.findViewById(R.id.ImageButton_Shutdown);
		ib_FolderSetting = (ImageButton)view.findViewById(R.id.ImageButton_FolderChange);
	
		
		this.spinner_Secure = (Spinner)view.findViewById(R.id.Spinner_Secure);
		
		this.fl_ConfTop =  (FrameLayout)view.findViewById(R.id.FrameLayout_Conf_Top);
		
		this.tv_DefaultFolder = (TextView)view.findViewById(R.id.TextView_DefaultFolder);
		this.tv_Version = (TextView)view.findViewById(R.id.TextView_Version);
		
		this.ll_MobileNetworkFileTransfer	= (LinearLayout)view.findViewById(R.id.LinearLayout_MobileNetworkFileTransfer);
		this.ib_MobileNetworkFileTransfer_Checkbox	= (ImageButton)view.findViewById(R.id.ImageButton_MobileNetworkFileTransfer_Checkbox);
		
		this.tv_frameLayout_Graf						= (TextView)view.findViewById(R.id.tv_frameLayout_Graf);
		this.iv_frameLayout_Graf						= (ImageView)view.findViewById(R.id.iv_frameLayout_Graf);
		
		ib_Check_Sync   = (ImageButton)view.findViewById(R.id.ImageButton_Check_Sync);
		ll_Sync         = (LinearLayout)view.findViewById(R.id.LinearLayout_Sync);
		
		ib_Check_Crypt = (ImageButton) view.findViewById(R.id.ImageButton_Check_crypt);
		ll_Crypt = (LinearLayout) view.findViewById(R.id.LinearLayout_crypt);

		spinner_file_duplication = (Spinner) view.findViewById(R.id.spinner_file_duplication);
		
		// The sync row is hidden whatever the stored state. Its listeners are still attached
		// below, and drawSettingValue still updates its check button.
		ll_Sync.setVisibility(View.GONE);

		// The order of the add() calls fixes the meaning of each position, and
		// setFileidSecureOption stores that position. Reordering these captions would change how
		// saved values are read back.
		final SpinnerAdapter secureSpinnerSecure = new SpinnerAdapter(this.getActivity());
		secureSpinnerSecure.add(getString(R.string.Cloud_Upload_Caption_Secure1));
		secureSpinnerSecure.add(getString(R.string.Cloud_Upload_Caption_Secure2));
		spinner_Secure.setAdapter(secureSpinnerSecure);
		spinner_Secure.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				// Stores the position on every selection, including selections caused by
				// setSelection in drawSettingValue.
				SharedPreferenceUtil.getInstance().setFileidSecureOption(getActivity(), position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{

			}
		});

		// Two choices, stored by index through setDuplication: 0 for the file_different_rename
		// caption and 1 for file_different_jump.
		final SpinnerAdapter duplicatedAdapter = new SpinnerAdapter(this.getActivity());
		duplicatedAdapter.add(getString(R.string.file_different_rename));
		duplicatedAdapter.add(getString(R.string.file_different_jump));
		spinner_file_duplication.setAdapter(duplicatedAdapter);
		spinner_file_duplication.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				SharedPreferenceUtil.getInstance().setDuplication(getActivity(),position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		//백그라운드 서비스가 실행중이 아니면 비밀번호 다운과 인증 비활성화
		if(!Common.getInstance().isRunningService(getContext(), BackgroundService.class.getName()))
		{
			// Without a running BackgroundService, the password and auth rows are removed from the
			// layout. The check runs only at view creation, so starting the service later does not
			// bring them back while this view exists.
			this.ll_FilePassword.setVisibility(View.GONE);
			this.ll_LinearLayout_Auth.setVisibility(View.GONE);
		}
		
		
		//이동하기 누른경우
		this.ib_FolderSetting.setOnClickListener(this);
		
		// Each setting has two click targets, the whole row and its check button. onClick sends
		// both to the same handler, so a tap on either toggles the setting.
		this.ll_AutoLogin.setOnClickListener(this);
		this.ll_AutoRun.setOnClickListener(this);
		this.ll_FilePassword.setOnClickListener(this);
		this.fl_ChangeFolder.setOnClickListener(this);
		this.ll_Shutdown.setOnClickListener(this);
		this.ll_Recommendation.setOnClickListener(this);
		
		this.ib_Check_AutoRun.setOnClickListener(this);
		this.ib_Check_AutoLogin.setOnClickListener(this);
		this.ib_Check_FileDownloadPassword.setOnClickListener(this);
		this.ib_Shutdown.setOnClickListener(this);
		
		this.fl_ConfTop.setOnClickListener(this);
		this.ll_MobileNetworkFileTransfer.setOnClickListener(this);
		this.ib_MobileNetworkFileTransfer_Checkbox.setOnClickListener(this);
		
		
		this.ll_Sync.setOnClickListener(this);
		this.ib_Check_Sync.setOnClickListener(this);
		this.ll_Crypt.setOnClickListener(this);
		this.ib_Check_Crypt.setOnClickListener(this);
		
		return view;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * 위젯이나 화면등에 이벤트 처리가 될 경우를 처리하는 함수
	 * */
	@Override
	public void onClick(final View v)
	{
		// Dispatches by view id, and row and check-button ids share a case. The folder case casts
		// the host to ConfActivity, so this fragment must be hosted by ConfActivity or that click
		// throws ClassCastException.
		switch (v.getId())
		{
			//다운로드 비밀번호
			case R.id.ImageButton_Check_FileDownloadPassword:
			case R.id.LinearLayout_FilePassword:
				this.functionFileTransferPassword();
				break;
				
			//자동로그인
			case R.id.ImageButton_Check_AutoLogin:
			case R.id.LinearLayout_AutoLogin:
				this.functionAutoLogin();
				break;
				
			//자동실행
			case R.id.ImageButton_Check_AutoRun:
			case R.id.LinearLayout_AutoRun:
				this.functionAutoRun();
				break;
			
			//저장폴더 변경
			case R.id.FrameLayout_ChangeFolder:
			case R.id.ImageButton_FolderChange:
				((ConfActivity)this.getActivity()).commitSaveLocation();
				break;
				
			//추천하기
			case R.id.LinearLayout_Recommendation:
				this.functionRecommend();
				break;

			//Sync
			case R.id.ImageButton_Check_Sync:
			case R.id.LinearLayout_Sync:
				this.functionSync();
				break;

			//Crypt
			case R.id.ImageButton_Check_crypt:
			case R.id.LinearLayout_crypt:
				this.functionCrypt();
				break;
				
			//모바일 망 파일 전송
			case R.id.ImageButton_MobileNetworkFileTransfer_Checkbox:
			case R.id.LinearLayout_MobileNetworkFileTransfer:
				this.functionMobileNetworkFileTransfer();
				break;
				
			default:
				break;
		}
	}

	/**크립트 설정*/
	private void functionCrypt()
	{
		// Toggle pattern shared by the simple settings: read the stored flag, store its negation,
		// then show the bitmap for the new value. This keeps the image in step with what was just
		// written.
		if(SharedPreferenceUtil.getInstance().getCrypt(getActivity()))
		{
			SharedPreferenceUtil.getInstance().setCrypt(getActivity(), false);
			this.ib_Check_Crypt.setImageBitmap(this.bitmap_Uncheck);
		}
		else
		{
			SharedPreferenceUtil.getInstance().setCrypt(getActivity(), true);
			this.ib_Check_Crypt.setImageBitmap(this.bitmap_Check);
		}
	}

	/**PC와 같이 Sync*/
	private void functionSync()
	{
		// The sync flag is read and flipped only after BackgroundService connects, and the
		// connection unbinds itself when done. If the binding never connects, neither the flag nor
		// the image changes.
		BackgroundService.bindService(getActivity(), ConfFragment.class.getName(), new BackgroundServiceConnection()
		{
			@Override
			public void onConnected(ComponentName componentName, BackgroundServiceBinder binderService)
			{
				binderService.getService();
				
				if(SharedPreferenceUtil.getInstance().getWithPCSync(getActivity()))
				{
					SharedPreferenceUtil.getInstance().setWithPCSync(getActivity(), false);
					ib_Check_Sync.setImageBitmap(bitmap_Uncheck);
				}
				else
				{
					((FlyingFileApplication)getActivity().getApplicationContext()).trackerEvent("설정 화면", "자동동기화 설정", "자동실행 true");
					// Only turning sync on is reported to analytics; turning it off sends no
					// event.
					SharedPreferenceUtil.getInstance().setWithPCSync(getActivity(), true);
					ib_Check_Sync.setImageBitmap(bitmap_Check);
				}
				
				BackgroundService.unBindService(getActivity(), ConfFragment.class.getName(), this);
			}
		});
	}

	/**자동로그인 설정*/
	private void functionAutoLogin()
	{
		//체크되어 있으면 그 값을 false 로 바꿔준다.
		if(SharedPreferenceUtil.getInstance().getAutoLogin(getActivity()))
		{
			((FlyingFileApplication)getActivity().getApplicationContext()).trackerEvent("설정 화면", "자동로그인 설정", "자동로그인 체크 false");
			SharedPreferenceUtil.getInstance().setAutoLogin(getActivity(), false);
			this.ib_Check_AutoLogin.setImageBitmap(this.bitmap_Uncheck);
		}
		else
		{
			((FlyingFileApplication)getActivity().getApplicationContext()).trackerEvent("설정 화면", "자동로그인 설정", "자동로그인 체크 true");
			SharedPreferenceUtil.getInstance().setAutoLogin(getActivity(), true);
			this.ib_Check_AutoLogin.setImageBitmap(this.bitmap_Check);
		}
	}

	/**부팅시 자동실행*/
	private void functionAutoRun()
	{
		// Each branch logs the new value to analytics before writing it, then swaps the check
		// image. drawSettingValue reads this stored flag the next time the screen is drawn.
		if(SharedPreferenceUtil.getInstance().getStartWhenDeviceBoot(getActivity()))
		{
			((FlyingFileApplication)getActivity().getApplicationContext()).trackerEvent("설정 화면", "자동실행 설정", "자동실행 false");
			SharedPreferenceUtil.getInstance().setStartWhenDeviceBoot(getActivity(), false);
			this.ib_Check_AutoRun.setImageBitmap(this.bitmap_Uncheck);
		}
		else
		{
			((FlyingFileApplication)getActivity().getApplicationContext()).trackerEvent("설정 화면", "자동실행 설정", "자동실행 true");
			SharedPreferenceUtil.getInstance().setStartWhenDeviceBoot(getActivity(), true);
			this.ib_Check_AutoRun.setImageBitmap(this.bitmap_Check);
		}
	}

	/**파일 수신시 비밀번호*/
	private void functionFileTransferPassword()
	{
		//이전에 체크가 되어있으면 비밀번호를 입력받고 입력받은후 체크해제
		if(SharedPreferenceUtil.getInstance().getFileReceivePassword(getActivity()))
		{
			// Turning the password requirement off needs the current password. The OK callback
			// hashes the typed text and compares it with the stored hash, while cancel keeps the
			// requirement on. Turning it on needs no password.
			TwoButtonDialogOKCallback ok = new TwoButtonDialogOKCallback()
			{
				@Override
				public void onOK(DialogTwoButton dialog)
				{
					try
					{
						//입력값
						String firstInput = dialog.getEditText().getText().toString();
						//저장된 비밀번호(Sha256)
						String passwordValueSha256 = SharedPreferenceUtil.getInstance().getPassword(getActivity());
		
						//입력값을 Sha256 하여 비교
						if(HashUtil.getInstance().testSHA256(firstInput).equals(passwordValueSha256))
						{
							((FlyingFileApplication)getActivity().getApplicationContext()).trackerEvent("설정 화면", "비밀번호 묻기", "비밀번호 묻기 false");
							// On a match, typing the right password gives the same SHA-256 string
							// that SharedPreferenceUtil holds. The requirement is then cleared and
							// the box unchecked.
							SharedPreferenceUtil.getInstance().setFileReceivePassword(getActivity(), false);
							ib_Check_FileDownloadPassword.setImageBitmap(bitmap_Uncheck);
						}
						else
						{
							((FlyingFileApplication)getActivity().getApplicationContext()).trackerEvent("설정 화면", "비밀번호 묻기", "비밀번호 묻기 true");
							//키보드 숨기기
							InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(dialog.getEditText().getApplicationWindowToken(), 0);
							//Toast 메세지
							Toast.makeText(getActivity(), getString(R.string.Toast_Message_Password_Error), Toast.LENGTH_SHORT).show();
							// On a wrong password, the flag is written as true again and the box
							// stays checked, so a failed attempt never lowers the setting.
							SharedPreferenceUtil.getInstance().setFileReceivePassword(getActivity(), true);
							ib_Check_FileDownloadPassword.setImageBitmap(bitmap_Check);
						}
						
						//키보드 숨기기
						InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						// Hides the keyboard on both outcomes. In the mismatch case this is a
						// second call, after the one made before the toast.
						imm.hideSoftInputFromWindow(dialog.getEditText().getApplicationWindowToken(), 0);
					}
					catch (Exception e)
					{
					
					}
				}
			};
			
			TwoButtonDialogCancelCallback cancel = new TwoButtonDialogCancelCallback()
			{
				@Override
				public void onCancel(DialogTwoButton dialog)
				{
					((FlyingFileApplication)getActivity().getApplicationContext()).trackerEvent("설정 화면", "비밀번호 묻기", "비밀번호 묻기 true");
					//키보드 숨기기
					InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(dialog.getEditText().getApplicationWindowToken(), 0);
					
					// Cancel writes true explicitly and re-checks the box, leaving the requirement
					// on.
					SharedPreferenceUtil.getInstance().setFileReceivePassword(getActivity(), true);
					ib_Check_FileDownloadPassword.setImageBitmap(bitmap_Check);
				}
			};
			
			// Nothing is written when the dialog opens. The flag changes only inside the OK or
			// cancel callback.
			DialogTwoButtonUtil.getInstance().showInputPassword(getActivity(), ok, cancel, true, null);
		}
		
		//그렇지 않으면 체크만 한다.
		else 
		{
			((FlyingFileApplication)getActivity().getApplicationContext()).trackerEvent("설정 화면", "비밀번호 묻기", "비밀번호 묻기 true");
			// Enabling needs no check: the flag is set and the box checked at once.
			SharedPreferenceUtil.getInstance().setFileReceivePassword(getActivity(), true);
			this.ib_Check_FileDownloadPassword.setImageBitmap(this.bitmap_Check);
		}
	}

	/**추천하기*/
	private void functionRecommend()
	{
		((FlyingFileApplication)getActivity().getApplicationContext()).trackerEvent("설정 화면","추천하기","추천하기");
		// Opens the share dialog. The recommend text is first passed through Common.changeJpURL,
		// and the title and button strings come from resources.
		ShareUtil.getInstance().showRecommendDialog(
				getActivity(),
				Common.getInstance().changeJpURL(getString(R.string.Recommend_Contents)),
				getString(R.string.Recommend_Title),
				getString(R.string.Recommend));
	}
	
	/**Wifi 통신*/
	private void functionMobileNetworkFileTransfer()
	{
		// Requests the opposite of the stored value through setFileTransferInWifi, whose callback
		// receives that value. If BackgroundService is running, the callback binds to it. When the
		// service session is connected, it sends the value in a UDP packet built by
		// buildWifiTransfer. The checkbox image is swapped right after the setter call, without
		// waiting for the message.
		if(SharedPreferenceUtil.getInstance().getFileTransferInWifi(getActivity()))
		{
			SharedPreferenceUtil.getInstance().setFileTransferInWifi(getActivity(), false,new SharedPreferenceUtil.OnFileTransferInWifiConfiguration()
			{
				@Override
				public void onOption(final boolean fileTransferInWifi)
				{
					// When the service is not running, the setter has still been called but no
					// message goes out.
					if(Common.getInstance().isRunningService(ConfFragment.this.getActivity(), BackgroundService.class.getName()))
					{
						// Binds with FileIDDownloadFragment's class name as the tag; the unbind
						// below uses the same tag so the pair matches.
						BackgroundService.bindService(getActivity(), FileIDDownloadFragment.class.getName(), new BackgroundServiceConnection()
						{
							@Override
							public void onConnected(ComponentName componentName, BackgroundServiceBinder binderService)
							{
								final BackgroundService backgroundService = binderService.getService();
								
								// The session check and the send run off the main thread, since
								// Android rejects network I/O on it. The outer thread only checks
								// isConnect() and starts the inner one.
								new Thread(new Runnable()
								{
									@Override
									public void run()
									{
										if(backgroundService.getSessionInformation().isConnect())
										{
											//Wifi 전송 설정 메세지 요청
											new Thread(new Runnable()
											{
												@Override
												public void run()
												{
													try
													{
														UDPMessageDomain messageParam = backgroundService.getSessionInformation().getMessageParam();
														// A fresh sequence from the service labels this
														// packet. callSendJob gets the same value, so its
														// callbacks report which send they concern.
														char sequence = backgroundService.getSequence();
														String email = backgroundService.getSessionInformation().getEmail();
														//Send 메세지
														DatagramPacket sendPacket = UDPMessageRequestFactory.getInstance().buildWifiTransfer(messageParam,sequence, email,fileTransferInWifi, backgroundService);
														//전송
														UDPMessageRequestFactory.getInstance().callSendJob(backgroundService, sendPacket, sequence, new UDPMessageRequestFactory.MessageSendJobCallback()
														{
															@Override
															public void onFailed(char sequence)
															{
																// A failed send makes the service reconnect; success
																// needs no action.
																backgroundService.reConnect();
															}
															@Override
															public void onSuccess(char sequence){}
														});
													}
													catch(Exception e)
													{
														e.printStackTrace();
													}
												}
											}).start();
										}
									}
								}).start();
								
								// Unbinds as soon as the outer thread is started. The threads keep
								// their own reference to backgroundService, so the send does not
								// wait on the binding.
								BackgroundService.unBindService(getActivity(), FileIDDownloadFragment.class.getName(), this);
							}
						});
					}
				}
			});
			
			ib_MobileNetworkFileTransfer_Checkbox.setImageBitmap(bitmap_Uncheck);
			
			
			
		}
		else
		{
			// Same flow as the branch above, with true as the requested value and the check bitmap
			// shown afterward.
			SharedPreferenceUtil.getInstance().setFileTransferInWifi(getActivity(), true,new SharedPreferenceUtil.OnFileTransferInWifiConfiguration()
			{
				@Override
				public void onOption(final boolean fileTransferInWifi)
				{
					if(Common.getInstance().isRunningService(ConfFragment.this.getActivity(), BackgroundService.class.getName()))
					{
						BackgroundService.bindService(getActivity(), FileIDDownloadFragment.class.getName(), new BackgroundServiceConnection()
						{
							@Override
							public void onConnected(ComponentName componentName, BackgroundServiceBinder binderService)
							{
								final BackgroundService backgroundService = binderService.getService();
								
								new Thread(new Runnable()
								{
									@Override
									public void run()
									{
										if(backgroundService.getSessionInformation().isConnect())
										{
											//Wifi 전송 설정 메세지 요청
											new Thread(new Runnable()
											{
												@Override
												public void run()
												{
													try
													{
														UDPMessageDomain messageParam = backgroundService.getSessionInformation().getMessageParam();
														char sequence = backgroundService.getSequence();
														String email = backgroundService.getSessionInformation().getEmail();
														//Send 메세지
														DatagramPacket sendPacket = UDPMessageRequestFactory.getInstance().buildWifiTransfer(messageParam,sequence, email,fileTransferInWifi, backgroundService);
														//전송
														UDPMessageRequestFactory.getInstance().callSendJob(backgroundService, sendPacket, sequence, new UDPMessageRequestFactory.MessageSendJobCallback()
														{
															@Override
															public void onFailed(char sequence)
															{
																backgroundService.reConnect();
															}
															@Override
															public void onSuccess(char sequence){}
														});
													}
													catch(Exception e)
													{
														e.printStackTrace();
													}
												}
											}).start();
										}
									}
								}).start();
								
								BackgroundService.unBindService(getActivity(), FileIDDownloadFragment.class.getName(), this);
							}
						});
					}
				}
			});
			
			ib_MobileNetworkFileTransfer_Checkbox.setImageBitmap(bitmap_Check);
		}
	}

	/**
	 * When storage is mounted, this only reveals the storage icon. When it is removed and the
	 * saved receive folder no longer exists, the folder is reset to the app's default storage and
	 * the default-path-change flag is set. In either removal case the views then show the default
	 * storage as an in-memory location, and the save-location screen is closed.
	 */
	@Override
	public void onUpdateMounted(Intent intent, boolean isMounted)
	{
		if(isMounted){
			this.iv_frameLayout_Graf.setVisibility(ImageView.VISIBLE);
		}
		else{
			final String receivedStorageLocation = app.getReceivedStorage(getActivity());
			
			// The reset happens only when the path is gone, for example a folder on removed
			// storage. A folder that still exists is kept, though the text below still shows the
			// default storage.
			if(!PermissionUtil.getInstance().isExistPath(receivedStorageLocation))
			{
				this.app.setReceivedStorage(getActivity(),this.app.getDefaultStorage());
				SharedPreferenceUtil.getInstance().setDefaultPathChange(getActivity(),true);
			}
			
			this.tv_DefaultFolder.setText(this.app.getDefaultStorage());
			this.tv_frameLayout_Graf.setText(getString(R.string.save_location_change_inmemory));
			this.iv_frameLayout_Graf.setVisibility(ImageView.GONE);
			
			//저장위치 설정 화면 종료
			((ConfActivity)getActivity()).getSaveLocationFragment().finish();
			
			// Tells the user the save location switched because storage was unmounted. This step
			// and the finish() call above both need the fragment attached to a ConfActivity.
			Toast.makeText(getActivity(),getString(R.string.save_location_unmount),Toast.LENGTH_SHORT).show();
		}
	}
}
