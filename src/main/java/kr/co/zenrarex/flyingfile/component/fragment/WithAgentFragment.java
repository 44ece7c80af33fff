/*
 * Hosts the three-page tab screen (home, PC files, mobile files) used while the phone works with a
 * PC agent, and passes events from the bound BackgroundService on to those child pages and to
 * dialogs. onCreateView starts the service binding and builds the pager. When onServiceConnected
 * fires, this fragment, its mobile tab model and the two file pages are registered as the
 * service's listeners, so later connection, transfer and file-change callbacks arrive here and
 * reach views through handler or runOnUiThread. mTabState records the visible tab and decides
 * which callbacks refresh or re-initialize a page. The class also builds photo and video backup
 * lists from a stored sync point per agent MAC, and resumes automatic transfers still pending for
 * that MAC after login or after a file-list send ends.
 */
package kr.co.zenrarex.flyingfile.component.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;

import java.io.File;
import java.net.DatagramPacket;
import java.util.List;

import kr.co.zenrarex.flyingfile.BaseFlyingFileFragment;
import kr.co.zenrarex.flyingfile.FlyingFileApplication;
import kr.co.zenrarex.flyingfile.R;
import kr.co.zenrarex.flyingfile.callback.BackgroundServiceConnectCallback;
import kr.co.zenrarex.flyingfile.callback.WithAgentFragmentCallback;
import kr.co.zenrarex.flyingfile.common.dialog.CustomDialogListAdapter;
import kr.co.zenrarex.flyingfile.common.dialog.CustomDialogListItem;
import kr.co.zenrarex.flyingfile.common.dialog.DialogOneButton;
import kr.co.zenrarex.flyingfile.common.dialog.DialogThreeButton;
import kr.co.zenrarex.flyingfile.common.dialog.DialogTwoButton;
import kr.co.zenrarex.flyingfile.common.dialog.WifiChangeDialog;
import kr.co.zenrarex.flyingfile.common.dialog.listener.CustomAdapterDialogImpl;
import kr.co.zenrarex.flyingfile.common.util.NetworkUtil;
import kr.co.zenrarex.flyingfile.component.activity.StartActivity;
import kr.co.zenrarex.flyingfile.component.activity.Tutorial2Activity;
import kr.co.zenrarex.flyingfile.component.dialog.FileProgressDialog;
import kr.co.zenrarex.flyingfile.component.service.BackgroundService;
import kr.co.zenrarex.flyingfile.component.service.backgroundservice.BackgroundServiceBinder;
import kr.co.zenrarex.flyingfile.component.service.backgroundservice.FileTransferMonitor;
import kr.co.zenrarex.flyingfile.domain.BackgroundServiceSessionInfoDomain;
import kr.co.zenrarex.flyingfile.domain.FileInfoItem_PC;
import kr.co.zenrarex.flyingfile.domain.FileItem;
import kr.co.zenrarex.flyingfile.domain.PCAgentNetworkInfoDomain;
import kr.co.zenrarex.flyingfile.task.FileTransferLogAsyncTask;
import kr.co.zenrarex.flyingfile.udp.UDPMessageDomain;
import kr.co.zenrarex.flyingfile.udp.UDPMessageRequestFactory;
import kr.co.zenrarex.flyingfile.util.Common;
import kr.co.zenrarex.flyingfile.util.DialogUtil;
import kr.co.zenrarex.flyingfile.util.Log;
import kr.co.zenrarex.flyingfile.util.ProcessExitUtil;
import kr.co.zenrarex.flyingfile.util.dialog.DialogOneButtonUtil;
import kr.co.zenrarex.flyingfile.util.dialog.DialogTwoButtonUtil;
import kr.co.zenrarex.flyingfile.util.dialog.TwoButtonDialogCancelCallback;
import kr.co.zenrarex.flyingfile.util.dialog.TwoButtonDialogOKCallback;
import kr.co.zenrarex.util.AutoSendingUtil;
import kr.co.zenrarex.util.SharedPreferenceUtil;

/**
 * Implements the tab button, pager, service-connection and two callback interfaces itself, so one
 * object is handed to the service for both fragment events and connection events.
 */
public class WithAgentFragment extends BaseFlyingFileFragment implements View.OnClickListener, ViewPager.OnPageChangeListener, WithAgentFragmentCallback, BackgroundServiceConnectCallback, ServiceConnection
{
	// 메인 영역 탭
	public static final int TAB_STATE_HOME = 1;
	/**
	 * Tab states start at 1 while pager positions start at 0; onPageSelected matches position p
	 * with the cases TAB_STATE_X - 1, so position 1 is the PC tab and state 2.
	 */
	public static final int TAB_STATE_PCFILEVIEW = 2;
	public static final int TAB_STATE_MOBILEFILEVIEW = 3;
	
	// 상단 탭 버튼
	ImageButton ib_Tab_Home;
	/**
	 * functionTabState disables the button of the tab being shown and enables the other two, so
	 * the current tab cannot be pressed again.
	 */
	ImageButton ib_Tab_PCFileView;
	ImageButton ib_Tab_MobileFileView;
	
	// 탭내용 
	ViewPager vf_Contents;
	
	/** Handler */
	Handler handler;
	/** Application 객체*/
	FlyingFileApplication app;
	
	/** 홈화면 */
	WithAgentHomeFragment fragmentHome;
	/** PC파일 */
	WithAgentPCTabFragment fragmentPCFileView;
	/** 모바일파일 */
	WithAgentMobileTabFragment fragmentMobileFileView;
	/** 모바일 모델 */
	WithAgentMobileTabModel withAgentMobileTabModel;
	
	/** 탭상태 Value */
	int mTabState = 0;
	/** 탭 어댑터 */
	WithAgentContentsAdapter adapter = null;
	
	/** PC 선택 좀선 다이얼로그 */
	DialogOneButton dlg_AgentChoice = null;
	
	/** PC연결 실패 다이얼로그 */
	DialogOneButton dlg_PCNotConnected = null;
	
	/** 백그라운드서비스 */
	BackgroundService backgroundService = null;
	
	/** PC 재연결 에러 다이얼로그 */
	DialogTwoButton dlg_RetryDialog = null;
	/**
	 * Spinner shown while the mobile file list goes to the PC; a new start dismisses the old one
	 * before showing another, and the finish callback dismisses it and sets it to null.
	 */
	ProgressDialog pDlg;
	
	/** 다른 PC와 연결 다이얼로그 */
	DialogTwoButton dlg_OtherConnectDialog = null;

	/**
	 * True between onStartFilelistSend and onFinishFilelistSend; while true, moving to the PC page
	 * shows a notice instead of initializing the PC tab.
	 */
	private boolean isFilelistSend = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		// Binding completes later, so backgroundService stays null until onServiceConnected runs;
		// many methods below check it for null or wrap its use in try blocks.
		BackgroundService.bindService(getActivity(), WithAgentFragment.class.getName(), this);
		 
		// Created on the thread running onCreateView, so every Runnable posted to it runs on the
		// UI thread and may touch views.
		handler = new Handler();

		((FlyingFileApplication) getActivity().getApplicationContext()).trackerScreen("PC와 연결 화면");
		GoogleAnalytics.getInstance(getActivity()).dispatchLocalHits();
		
		app = ((FlyingFileApplication) getActivity().getApplicationContext());

		// The three pages and the model are created once per view, and the same instances are
		// handed to the service as listeners in onServiceConnected.
		fragmentHome = new WithAgentHomeFragment();
		fragmentPCFileView = new WithAgentPCTabFragment();
		fragmentMobileFileView = new WithAgentMobileTabFragment();
		withAgentMobileTabModel = new WithAgentMobileTabModel(getActivity(), this);
		
		View withpc = inflater.inflate(R.layout.fragment_withpc, container, false);
		
		ib_Tab_Home = (ImageButton) withpc.findViewById(R.id.ImageButton_Tab_Home);
		ib_Tab_PCFileView = (ImageButton) withpc.findViewById(R.id.ImageButton_Tab_PCFileView);
		ib_Tab_MobileFileView = (ImageButton) withpc.findViewById(R.id.ImageButton_Tab_MobileFileView);
		vf_Contents = (ViewPager) withpc.findViewById(R.id.ViewPager_Contents);
		// The child fragment manager ties the pages' lifecycle to this fragment rather than to the
		// activity.
		adapter = new WithAgentContentsAdapter(this.getChildFragmentManager());
		// Pager 에 홈/PC FileView/ 모바일FileView 화면 제어 클래스 객체를 넘김.
		adapter.setFragmentHome(fragmentHome);
		adapter.setFragmentPCFileView(fragmentPCFileView);
		adapter.setFragmentMobileFileView(fragmentMobileFileView);
		vf_Contents.setAdapter(adapter);
		vf_Contents.addOnPageChangeListener(this);
		
		ib_Tab_Home.setOnClickListener(this);
		ib_Tab_PCFileView.setOnClickListener(this);
		ib_Tab_MobileFileView.setOnClickListener(this);
		
		// Starting state before any page callback; setHomeTab only posts the button update and the
		// page move.
		mTabState = TAB_STATE_HOME;
		// 홈화면 노출
		setHomeTab();
		
		// 튜토리얼화면 노출
		if(!SharedPreferenceUtil.getInstance().getTutorialView1(getActivity()) && !FlyingFileApplication.DebugEnable)
		{
			// The tutorial keeps appearing until setTutorialView1(true) is stored, which this
			// class does after a finished download on the agent or a finished upload on mobile;
			// debug builds skip it.
			Intent intent = new Intent(getActivity(), Tutorial2Activity.class);
			intent.putExtra("page", 1);
			startActivity(intent);
		}

		// A progress dialog still alive from an earlier screen is rebuilt against this activity:
		// its counters, cancel flags, cancel listener and title text are copied into a new
		// instance that replaces the static one.
		if (FileProgressDialog.instance != null) {
			BackgroundService.isFileTransferring(getActivity(), StartActivity.class, new FileTransferMonitor() {
				@Override
				public void onFileTransferring(boolean transferring) {


					int totalFileNumber = FileProgressDialog.instance.getnTotalFileNumber();
					long totalFileSize = FileProgressDialog.instance.getnTotalFileSize();
					boolean autoSending = FileProgressDialog.instance.isAutoSending();
					String downloadPath = FileProgressDialog.instance.getStrDownloadPath();
					String currentFileName = FileProgressDialog.instance.getStrCurrentFileName();
					int currentFileNumber = FileProgressDialog.instance.getnCurrentFileNumber() - 1;
					long currentFileSize = FileProgressDialog.instance.getnCurrentFileSize();
					int successedFileNumber = FileProgressDialog.instance.getnSuccessedFileNumber();
					int failedFileNumber = FileProgressDialog.instance.getnFailedFileNumber();
					TextView tv_Title = FileProgressDialog.instance.getTv_Title();
					boolean isCancel = FileProgressDialog.instance.isCancel();
					boolean isCanceled = FileProgressDialog.instance.isCanceled();
					boolean isForceJump = FileProgressDialog.instance.isForceJump();
					View.OnClickListener onCancelListener = FileProgressDialog.instance.getListener();

					// Every value is read first because this assignment overwrites the only static
					// reference to the old dialog.
					FileProgressDialog.instance = new FileProgressDialog(getActivity());
					FileProgressDialog.instance.setInitCountValue(totalFileNumber, totalFileSize, downloadPath, autoSending);
					FileProgressDialog.instance.setStartCountValue(currentFileName);
					FileProgressDialog.instance.setCancelable(false);
					// Byte progress for the current file restarts at zero, while the success,
					// failure and file counts carry over from the old dialog.
					FileProgressDialog.instance.setDownLoadingCountValue(0L);
					FileProgressDialog.instance.setnSuccessedFileNumber(successedFileNumber);
					FileProgressDialog.instance.setnCurrentFileNumber(currentFileNumber);

					if (successedFileNumber > 0) {
						FileProgressDialog.instance.setSuccessedCountValue(currentFileName);
					}
					if (failedFileNumber > 0) {
						FileProgressDialog.instance.setnFailedFileNumber(failedFileNumber);
					}
					FileProgressDialog.instance.setnCurrentFileSize(currentFileSize);
					FileProgressDialog.instance.setnFailedFileNumber(failedFileNumber);
					FileProgressDialog.instance.setCancel(isCancel);
					FileProgressDialog.instance.setCanceled(isCanceled);
					FileProgressDialog.instance.setForceJump(isForceJump);

					FileProgressDialog.instance.setOnCancelListener(onCancelListener);
					FileProgressDialog.instance.show();
					// Titles equal to either of these two string resources get the fixed highlight
					// color; the title text itself is copied on the next line in every case.
					if(tv_Title.getText().toString().equals(getActivity().getString(R.string.auto_reconnect_dialog_title))
							|| tv_Title.getText().toString().equals(getActivity().getString(R.string.Cloud_Dialog_Init_Ment2))) {
						FileProgressDialog.instance.getTv_Title().setTextColor(Color.parseColor("#FAED7D"));
					}
					FileProgressDialog.instance.getTv_Title().setText(tv_Title.getText());
				}
			});
		}
		
		return withpc;
	}
	
	@Override
    public void onStart() {
        // Get an Analytics tracker to report app starts & uncaught exceptions
        // etc.
        GoogleAnalytics.getInstance(getActivity()).reportActivityStart(getActivity());
        super.onStart();
    }

    @Override
    public void onStop() {
        // Stop tracking when the user leaves the app.
        GoogleAnalytics.getInstance(getActivity()).reportActivityStop(getActivity());
        super.onStop();
    }
    
    @Override
    public void onDestroy()
    {
    	// Uses the same key string as the bind call in onCreateView.
    	BackgroundService.unBindService(getActivity(), WithAgentFragment.class.getName(), this);
    	super.onDestroy();
    }

	@Override
	public void onClick(View v) {
		// Each branch only posts a page change; mTabState is updated afterwards by onPageSelected.
		switch(v.getId())
		{
		case R.id.ImageButton_Tab_Home:
			// HOME 선택
			setHomeTab();
			break;
			// PCFileView 선택
		case R.id.ImageButton_Tab_PCFileView:
			setPCFileViewTab();
			break;
			// MobileFileView 선택
		case R.id.ImageButton_Tab_MobileFileView:
			setMobileFileViewTab();
			break;
		default:
			break;
		}
		
	}

	/**
	 * When the message socket closes, the PC tab falls back to home while other tabs stay; the
	 * mobile page's dialogs are dismissed whatever tab is showing.
	 */
	@Override
	public void onCloseMessageSocket() {
		// PC 탭이면 홈화면으로 전환
		if(mTabState == TAB_STATE_PCFILEVIEW)
		{
			handler.post(new Runnable(){
				public void run() {
					// HOME화면 요청
					setHomeTab();
				}
			});
		}
	
		// 모바일뷰 모든 다이얼로그 제거
		if(fragmentMobileFileView != null)
			fragmentMobileFileView.dissmissAllDialog();
	}

	@Override
	public void onConnected() {
		// Acts only while the PC tab is visible: clears the not-connected notice and reloads the
		// PC listing now that a session exists.
		if(mTabState == TAB_STATE_PCFILEVIEW)
		{
			handler.post(new Runnable(){
				public void run() {
					if(dlg_PCNotConnected != null && dlg_PCNotConnected.isShowing())
					{
						dlg_PCNotConnected.dismiss();
						dlg_PCNotConnected = null;
					}

					fragmentPCFileView.init();
				}
			});
		}
	}
	

	@Override
	public void onStartFileDownloadOnAgent() {
		// Any earlier downloading dialog is dismissed first so only one is shown. isDownLoad is
		// set true here and false in onStartFileUploadOnPC before the shared dialog helper runs.
		// Exceptions, such as from a service not yet bound, are dropped.
		handler.post(new Runnable(){
			@Override
			public void run() {
				try{
					DialogUtil.getInstance().dismissFileDownloadingDialog(backgroundService, getActivity(), false);	
				}
				catch(Exception e){}
				
				try {
					backgroundService.isDownLoad = true;
					DialogUtil.getInstance().showFileDownloadingDialog(backgroundService, getActivity());
				} catch (Exception e) {   }
			}
		});
	}

	@Override
	public void onFinishFileDownloadOnAgent() {
		Log.i("WithAgentFragment", "onFinishFileDownloadOnAgent");
		handler.post(new Runnable(){
			@Override
			public void run() {
				try{
					DialogUtil.getInstance().dismissFileDownloadingDialog(backgroundService, getActivity(), false);
				}
				catch(Exception e){}
			}
		});

		// 모바일 Refresh
		if(mTabState == TAB_STATE_MOBILEFILEVIEW && fragmentMobileFileView.isAdded()){
			try {
				File pcFolderList = new File(app.getStrRemotePCExplorerPath());
	            if (pcFolderList.exists())
	            	fragmentMobileFileView.refresh(app.getStrRemotePCExplorerPath());
			} catch (Exception e) {
				fragmentMobileFileView.refresh(null);
			}
		}
		// Marks the first tutorial as seen, which stops onCreateView from launching it again.
		SharedPreferenceUtil.getInstance().setTutorialView1(getActivity(), true);
	}

	@Override
	public void onFinishFileDownloadOnMobile(boolean isSuccess) {
		// Selections in the PC tab are cleared only on success; after a failure the checks stay as
		// they were.
		if(isSuccess)
			fragmentPCFileView.clearCheck();
		Log.i("WithAgentFragment", "onFinishFileDownloadOnMobile");
	}

	@Override
	public void onStartFileUploadOnPC() {
		// Runs 1000 ms after the call, while onFinishFileUploadOnPC dismisses after 500 ms; the
		// handler runs posts in order of when they fall due, not in the order they were made.
		handler.postDelayed(new Runnable(){
			@Override
			public void run() {
				try{
					DialogUtil.getInstance().dismissFileUploadingDialog(backgroundService, getActivity(), false);
				}
				catch(Exception e){}
				
				try {
					backgroundService.isDownLoad = false;
					DialogUtil.getInstance().showFileUploadingDialog(backgroundService, getActivity());
				} catch (Exception e) {  }
			}
		}, 1000);
	}

	@Override
	public void onFinishFileUploadOnPC() {
		Log.i("WithAgentFragment", "onFinishFileUploadOnPC");
		
		handler.postDelayed(new Runnable(){
			public void run() {
				try {
					DialogUtil.getInstance().dismissFileUploadingDialog(backgroundService, getActivity(), true);
				} catch (Exception e) { }
			}
		}, 500);

	}

	@Override
	public void onStartFileListUploadOnPC() {
		// Posts to the main looper directly rather than through the handler field, and skips
		// showing the spinner when the fragment has no activity.
		new Handler(Looper.getMainLooper()).post(new Runnable(){
			public void run() {
				if(pDlg != null && pDlg.isShowing())
				{
					pDlg.dismiss();
					pDlg = null;
				}
				
				if(getActivity() != null)
					pDlg = ProgressDialog.show(getActivity(), null, getActivity().getString(R.string.FileView_ThumbnailList_Load_Mobile));
			}
		});
	}

	@Override
	public void onFinishFileListUploadOnPC() {
		Log.i("WithAgentFragment", "onFinishFileListUploadOnPC");
		new Handler(Looper.getMainLooper()).post(new Runnable(){
			public void run() {
				if(pDlg != null && pDlg.isShowing())
				{
					pDlg.dismiss();
					pDlg = null;
				}
			}
		});
	}

	@Override
	public void onStartFileUploadOnMobile() {
		withAgentMobileTabModel.onStartFileUploadOnMobile();
	}

	@Override
	public void onFinishFileUploadOnMobile(boolean isSuccess) {
		Log.i("WithAgentFragment", "onFinishFileUploadOnMobile");
		SharedPreferenceUtil.getInstance().setTutorialView1(getActivity(), true);
		if(isSuccess)
			fragmentMobileFileView.clearAllCheck();
	}

	public boolean isFilelistSend()
	{
		return isFilelistSend;
	}

	@Override
	public void onStartFilelistSend() {
		isFilelistSend = true;
	}

	@Override
	public void onFinishFilelistSend() {
		isFilelistSend = false;
		// Resumption here needs UDP version 2 or higher and explorer flag 1; onConnectSuccess
		// handles flag 0, so each session type resumes pending lists at a different moment.
		try
		{
			// 파일리스트 송신 완료 후 남아있는 자동전송 목록이 있으면 재전송 처리
			if(backgroundService != null
					&& backgroundService.getSessionInformation() != null
					&& backgroundService.getSessionInformation().getUdpVersion() >= 2
					&& backgroundService.getSessionInformation().getExplorer() == 1)
			{
				String strMac = backgroundService.getSelectedAgentInfo().getStrMac();
				if(AutoSendingUtil.getInstance().isReceiveList(getActivity(), strMac) ||
						AutoSendingUtil.getInstance().isSendList(getActivity(), strMac))
				{
					// Called only when a receive or send list is still stored for this agent's
					// MAC.
					forceSending();
				}
			}
		}
		catch (Exception e){ }
	}

	@Override
	public void onPCStorageFull()
	{
		// Posted so the dialog is created on the UI thread whatever thread reported the full
		// storage.
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				DialogOneButtonUtil.getInstance().showPcStorageFull(getActivity());
			}
		});
	}

	@Override
	public void onStartFileDownloadOnMobile() {
	}
	
	/** 동기화 백업 */
	public void synchroSending()
	{
		// Writes a transfer log record when no session message parameters exist, then carries on
		// to the agent check below.
		if(backgroundService == null || backgroundService.getSessionInformation() == null || backgroundService.getSessionInformation().getMessageParam() == null)
			new FileTransferLogAsyncTask(backgroundService, 0.0, 0, 7, 0, -1).execute();
		
		// With no selected agent MAC there is no key for the stored sync point, so any open
		// not-connected notice is replaced by a new one and the method stops.
		if(backgroundService == null || backgroundService.getSelectedAgentInfo() == null || backgroundService.getSelectedAgentInfo().getStrMac() == null)
		{
			handler.post(new Runnable(){
				public void run() {
					if(dlg_PCNotConnected != null && dlg_PCNotConnected.isShowing())
					{
						dlg_PCNotConnected.dismiss();
						dlg_PCNotConnected = null;
					}
					dlg_PCNotConnected = DialogOneButtonUtil.getInstance().showPCTabError2(getActivity(), null, null);
				}
			});
			return;
		}

		if(backgroundService != null && backgroundService.getSessionInformation() != null)
		{
			// Both automatic and sync flags are cleared, so a send started from the dialog stays a
			// plain one until mobileToPCSync2 sets sync to true.
			backgroundService.getSessionInformation().setAutoSending(0);
			backgroundService.getSessionInformation().setSyncSending(false);
		}
		
		// 유지되어있는 동기화 정보를 받아온다. 업데이트 대상 Item의 기준점을 잡아주기 위해 사용.
		final long syncValue	=	SharedPreferenceUtil.getInstance().getWithPCSyncro(getActivity(), backgroundService.getSelectedAgentInfo().getStrMac());
		// backupValue is the wall-clock time stored by mobileToPCSync2 when the last sync began
		// and is only shown in the dialogs; syncValue, the file time of that sync's first item, is
		// the cutoff used to pick items.
		final long backupValue	=	SharedPreferenceUtil.getInstance().getWithPCSyncroTitle(getActivity(), backgroundService.getSelectedAgentInfo().getStrMac());
		// ProgressDialog.show already displays the dialog; onPreExecute calls show again on the
		// same instance.
		ProgressDialog progressDialog = ProgressDialog.show(
				getActivity(), null, getActivity().getString(R.string.Cloud_Upload_Running));

		// The scan runs in doInBackground off the UI thread; onPostExecute is already on the UI
		// thread, so the runOnUiThread calls inside it run their Runnables at once.
		new AsyncTask<Void, Void, List<FileItem>>()
		{

			@Override
			protected void onPreExecute()
			{
				super.onPreExecute();
				progressDialog.show();
			}

			@Override
			protected void onPostExecute(final List<FileItem> finalList)
			{
				super.onPostExecute(finalList);
				progressDialog.dismiss();

				// The result is passed to whichever dialog is shown below.
				final String[] stringArr = Common.getInstance().functionSearchAllCount(getActivity());
				if (finalList != null && finalList.size() > 0)
				{
					// 백업 가능한문서가 존재습니다
					getActivity().runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							DialogTwoButtonUtil.getInstance().showSyncCheck(getContext(), new DialogTwoButtonUtil.ButtonCallback2()
							{
								@Override
								public void onButtonClick(DialogTwoButton dialogTwoButton)
								{
									ImageButton checkBox = dialogTwoButton.getCheckBox();
									// The checkbox keeps its checked state as a Boolean tag.
									// Checked means a full rescan from time 0 through
									// synchroSendingAll; unchecked sends only the list already
									// found for syncValue.
									if(checkBox != null && checkBox.getTag() != null && (Boolean)checkBox.getTag())
									{
										synchroSendingAll();
									}
									else {
										// Send Action with SharedPreference data
										mobileToPCSync2(finalList);
									}
								}
							}, backupValue, finalList, stringArr);
						}
					});
				}
				else
				{
					// 선택된 타입의 백업 가능한 항목이 존재하지 않습니다
					getActivity().runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							DialogOneButtonUtil.getInstance().showNoneBackup(getActivity(),
									new DialogOneButtonUtil.ButtonCallback2()
									{
										@Override
										public void onButtonClick(DialogOneButton dialogOneButton)
										{
											ImageButton checkImageButton = dialogOneButton.getCheckImageButton();
											// Even when nothing new was found, a checked box
											// starts a full rescan; unchecked, the button just
											// closes the dialog.
											if(checkImageButton != null && checkImageButton.getTag() != null && (Boolean)checkImageButton.getTag())
											{
												synchroSendingAll();
											}
										}
									}, backupValue, stringArr);
						}
					});
				}
			}

			@Override
			protected List<FileItem> doInBackground(Void... voids)
			{
				// 백업한 시점으로부터 백업대상 추출
				return getbackupList(syncValue);
			}
		}.execute();
	}
	
	/**
	 * Collects photos and videos from the two search helpers for the selected agent's MAC and
	 * cutoff, merges them by lastModified and marks every item checked; synchroSendingAll passes 0
	 * as the cutoff.
	 */
	private List<FileItem> getbackupList(long syncValue) {
		String strMac	=	null;
		if(backgroundService != null && backgroundService.getSelectedAgentInfo() != null && backgroundService.getSelectedAgentInfo().getStrMac() != null)
			strMac = backgroundService.getSelectedAgentInfo().getStrMac();
		
		List<FileItem> finalList = Common.getInstance().functionSearchPictureFileItemList(getActivity(),  strMac,  syncValue, 40);//	모든 이미지 탐색하면서 마지막 동기화 시간을 기준
		List<FileItem> videoList = Common.getInstance().functionSearchVideoFileItemList(getActivity(),  strMac,  syncValue);
		
		// 사진/동영상 목록을 수정시간 순으로 병합
		if(finalList == null && videoList != null)
		{
			finalList = videoList;
		}
		else if(finalList != null && videoList != null)
		{
			for(int j = videoList.size() - 1 ; j >= 0 ; j --)
			{
				long video_time_Item = videoList.get(j).lastModified();
				
				for(int k = 0 ; k < finalList.size() ; k ++)
				{
					long picture_time_Item = finalList.get(k).lastModified();

					if(video_time_Item >= picture_time_Item)
					{
						continue;
					}
					else
					{
						finalList.add(k, videoList.get(j));
						// Removing index j while j counts down leaves the indices of the videos
						// still to visit unchanged.
						videoList.remove(j);
						break;
					}
				}
			}
		}
		// When finalList is the video list itself the append is skipped; otherwise videos newer
		// than every photo are added at the end.
		if(finalList != videoList && videoList.size() > 0)
			finalList.addAll(videoList);
		
		for(int i = 0 ; i < finalList.size() ; i++) { finalList.get(i).setCheck(true); }
		
		return finalList;
	}
	
	/**
	 * Same flow as the unchecked path of synchroSending, but with cutoff 0 and no confirming
	 * dialog; the result goes straight to mobileToPCSync2.
	 */
	public void synchroSendingAll()
	{
		ProgressDialog progressDialog = ProgressDialog.show(
				getActivity(), null, getActivity().getString(R.string.Cloud_Upload_Running));

		new AsyncTask<Void, Void, List<FileItem>>()
		{

			@Override
			protected void onPreExecute()
			{
				super.onPreExecute();
				progressDialog.show();
			}

			@Override
			protected void onPostExecute(final List<FileItem> finalList)
			{
				super.onPostExecute(finalList);
				progressDialog.dismiss();

				mobileToPCSync2(finalList);
			}

			@Override
			protected List<FileItem> doInBackground(Void... voids)
			{
				return getbackupList(0);
			}
		}.execute();
	}
	
	/**
	 * Sends only when the sync preference is on and the stored sync point is not negative; a null
	 * or empty list, or no selected agent, does nothing.
	 */
	private void mobileToPCSync2(List<FileItem> finalList)
	{
		if(backgroundService == null || backgroundService.getSelectedAgentInfo() == null || backgroundService.getSelectedAgentInfo().getStrMac() == null)
			return;

		long syncValue	=	SharedPreferenceUtil.getInstance().getWithPCSyncro(getActivity(), backgroundService.getSelectedAgentInfo().getStrMac());

		if(SharedPreferenceUtil.getInstance().getWithPCSync(getActivity()) && syncValue >= 0)
		{
			if(finalList != null && finalList.size() > 0)
			{
				// 전송시작시 리스트 변경 -> 예약 리스트 비우기
				SharedPreferenceUtil.getInstance().setWithPCSyncroList(backgroundService, backgroundService.getSelectedAgentInfo().getStrMac(), null);
				// 전송시작시 시간 변경
				SharedPreferenceUtil.getInstance().setWithPCSyncro(backgroundService, backgroundService.getSelectedAgentInfo().getStrMac(), finalList.get(0).lastModified());

				// 동기화에 사용되는 시점저장, 홈화면 동기화 활용시간
				SharedPreferenceUtil.getInstance().setWithPCSyncroTitle(getActivity(), backgroundService.getSelectedAgentInfo().getStrMac(), System.currentTimeMillis());
				// The home page rereads the wall-clock time just stored so its backup text shows
				// it.
				fragmentHome.setBackupText();
				
				// The sync flag is set on the session and stored under this MAC before the send
				// begins, unlike send(), which clears it.
				backgroundService.getSessionInformation().setSyncSending(true);
				AutoSendingUtil.getInstance().putSendSync(getActivity(), backgroundService.getSelectedAgentInfo().getStrMac(), backgroundService.getSessionInformation().isSyncSending());
				// 동기화 시작요청
				withAgentMobileTabModel.send(finalList, false);
			}
		}
	}

	/**
	 * Plain send: clears the sync flag first, so backgroundService must already be bound when this
	 * is called.
	 */
	public void send(List<FileItem> list ) {
		backgroundService.getSessionInformation().setSyncSending(false);
		withAgentMobileTabModel.send(list, false);
	}
	
	/**
	 * Resumes pending automatic lists for the selected agent. It returns unless the session has
	 * UDP version 2 or higher and is not already auto sending. For network mode 2000 it asks the
	 * user to resume, stop or discard; for mode 1000, or once resume was chosen, it resends at
	 * once.
	 */
	private void forceSending()
	{
		int ntype = NetworkUtil.getInstance().getNetworkMode(getActivity());
		final String oriMac = backgroundService.getSelectedAgentInfo().getStrMac();
		if(backgroundService.getSelectedAgentInfo() != null && oriMac != null)
		{
			if(!(backgroundService != null
					&& backgroundService.getSessionInformation() != null
					&& backgroundService.getSessionInformation().getUdpVersion() >= 2
					&& !backgroundService.getSessionInformation().isAutoSending()))
			{
				return;
			}

			// Each WifiChangeDialog clause is true when no instance exists or its static flag is
			// off, so an earlier choice of resume or stop keeps the prompt from appearing again.
			if(ntype == 2000 &&
					(AutoSendingUtil.getInstance().isReceiveList(getActivity(), oriMac) ||
							AutoSendingUtil.getInstance().isSendList(getActivity(), oriMac)) &&
					(WifiChangeDialog.instance == null || (WifiChangeDialog.instance != null && !WifiChangeDialog.isAutoSending)) &&
					(WifiChangeDialog.instance == null || (WifiChangeDialog.instance != null && !WifiChangeDialog.isSendingStop)) &&
					(WifiChangeDialog.instance == null || (WifiChangeDialog.instance != null && !WifiChangeDialog.instance.isShowing())))
			{

				getActivity().runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						final WifiChangeDialog wifiChangeDialog = new WifiChangeDialog(getActivity());
						wifiChangeDialog.setOnBtn1Listener(new View.OnClickListener()
						{
							@Override
							public void onClick(View view)
							{
								// Resume: the static flag also sends later calls straight to the
								// resend branch below.
								wifiChangeDialog.dismiss();
								WifiChangeDialog.isAutoSending = true;
								reSendFile();
							}
						});
						wifiChangeDialog.setOnBtn2Listener(new View.OnClickListener()
						{
							@Override
							public void onClick(View view)
							{
								wifiChangeDialog.dismiss();
								// Stop: the lists are kept but an auto-send progress dialog is
								// shown; pressing its cancel clears both stored lists for this MAC
								// and drops the static dialog.
								WifiChangeDialog.isSendingStop = true;
								
								if(FileProgressDialog.instance == null)
								{
									FileProgressDialog.instance = new FileProgressDialog(getActivity());
									FileProgressDialog.instance.setAutoText(getActivity());
									FileProgressDialog.instance.setOnCancelListener(new View.OnClickListener()
									{
										@Override
										public void onClick(View v)
										{
											AutoSendingUtil.getInstance().setReceiveList(getActivity(), oriMac, null);
											AutoSendingUtil.getInstance().setSendList(getActivity(), oriMac, null);
											FileProgressDialog.instance.dismiss();
											FileProgressDialog.instance = null;
										}
									});
									FileProgressDialog.instance.show();
								}
							}
						});
						wifiChangeDialog.setOnBtn3Listener(new View.OnClickListener()
						{
							@Override
							public void onClick(View view)
							{
								// Discard: clears both stored lists, then clicks the running
								// progress dialog's cancel button so its own cancel handling runs
								// before the dialog closes.
								wifiChangeDialog.dismiss();

								if(backgroundService.getSelectedAgentInfo() != null && oriMac != null)
								{
									AutoSendingUtil.getInstance().setSendList(getActivity(), oriMac, null);
									AutoSendingUtil.getInstance().setReceiveList(getActivity(), oriMac, null);
								}

								if(FileProgressDialog.instance != null && FileProgressDialog.instance.getCancelButton() != null)
								{

									try
									{
										FileProgressDialog.instance.getCancelButton().performClick();
										FileProgressDialog.instance.dismiss();
									} catch (Exception e) { }
								}
							}
						});
						wifiChangeDialog.show();
					}
				});
			}
			else if((ntype == 1000 || (WifiChangeDialog.instance != null && WifiChangeDialog.isAutoSending)) &&
					(AutoSendingUtil.getInstance().isReceiveList(getActivity(), oriMac) ||
							AutoSendingUtil.getInstance().isSendList(getActivity(), oriMac)))
			{
				// An open prompt is closed before resending so it cannot be answered for a
				// transfer already restarted.
				if(WifiChangeDialog.instance != null && WifiChangeDialog.instance.isShowing())
				{
					WifiChangeDialog.instance.dismiss();
				}
				reSendFile();
			}
		}
	}
	
	/** 파일 재전송 */
	private void reSendFile()
	{
		// Clearing the stop flag lets forceSending show its prompt again later. A stored receive
		// list is resent before a send list; only one of them runs per call.
		WifiChangeDialog.isSendingStop = false;
		if(backgroundService != null && backgroundService.getSelectedAgentInfo() != null)
		{
			if(AutoSendingUtil.getInstance().isReceiveList(getActivity(), backgroundService.getSelectedAgentInfo().getStrMac()))
			{
				List<FileInfoItem_PC> fileInfoItemPCList = AutoSendingUtil.getInstance().getReceiveList(getActivity(), backgroundService.getSelectedAgentInfo().getStrMac());

				// Auto-sending is set to 1 before the download starts, which also makes
				// forceSending return early while it runs.
				backgroundService.getSessionInformation().setAutoSending(1);
				fragmentPCFileView.download(fileInfoItemPCList, true);
			}
			else if(AutoSendingUtil.getInstance().isSendList(getActivity(), backgroundService.getSelectedAgentInfo().getStrMac()))
			{
				List<FileItem> sendlist = AutoSendingUtil.getInstance().getSendList(getActivity(), backgroundService.getSelectedAgentInfo().getStrMac());

				int uploadSuccessIdx = AutoSendingUtil.getInstance().getSendIdx(getActivity(), backgroundService.getSelectedAgentInfo().getStrMac());

				// With a stored index of 3, items 0 to 2 get autoSkip and the resend starts from
				// the fourth item.
				for(int j = 0 ; j < uploadSuccessIdx ; j++)
				{
					// 성공한 영역까지는 모두 자동전송 스킵 처리를 한다.
					sendlist.get(j).setAutoSkip(true);
				}
				backgroundService.getSessionInformation().setAutoSending(1);
				withAgentMobileTabModel.reSendFile(this, sendlist);
			}
			else
				Log.i("force send", "재전송 파일이 없습니다.");
		}
	}

	@Override
	public void onDeleteFromPC(String fileName) {
		// fileName is a local path: the listing is refreshed at that path only while the mobile
		// tab shows, its parent folder still exists and the page is attached.
		if(mTabState == TAB_STATE_MOBILEFILEVIEW && new File(fileName).getParentFile().exists() && fragmentMobileFileView.isAdded()){
			fragmentMobileFileView.refresh(fileName);
		}
	}
	
	@Override
    public void onCreateFolderFromPC(String strPCDirPath)
    {
		// Refreshes the folder that holds the new folder, and only when the folder exists on the
		// device.
		if(mTabState == TAB_STATE_MOBILEFILEVIEW){
			File rf = new File(strPCDirPath);
	    	if(rf.exists() && fragmentMobileFileView.isAdded()){
	    		fragmentMobileFileView.refresh(rf.getParent());
	    	}
		}
		
    }

	@Override
	public void onRenameFileFromPC(String strOldPCFileName, String strNewNewPCFileName)
	{
		// The old name is not used; the listing of the folder holding the new name is refreshed.
		if(mTabState == TAB_STATE_MOBILEFILEVIEW)
		{
			File rf = new File(strNewNewPCFileName);
			if(rf.exists() && fragmentMobileFileView.isAdded()){
				fragmentMobileFileView.refresh(rf.getParent());
			}
		}
	}
	
	@Override
	public void onFileTransferringPC(final String strMsg)
	{
		// The PC's message is shown only when no transfer is running on this side; during a
		// transfer it is dropped.
		if(!backgroundService.isFileTransferring())
		{
			handler.post(new Runnable(){
				public void run() {
					String strTitle = getString(R.string.dialog_title_file_send);
					DialogOneButtonUtil.getInstance().showDialog(getActivity(), strTitle, strMsg, null, null);
				}
			});
		}
	}
	
	@Override
    public void onPageScrollStateChanged(int state) { }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

	public int getTabState()
	{
		return mTabState;
	}

	/**
	 * Adds removals to the caller's transaction without committing it; pages not yet added are
	 * skipped.
	 */
	public void removeAllFragment(FragmentTransaction transaction)
	{
		if(fragmentHome.isAdded())
			transaction.remove(fragmentHome);
		if(fragmentPCFileView.isAdded())
			transaction.remove(fragmentPCFileView);
		if(fragmentMobileFileView.isAdded())
			transaction.remove(fragmentMobileFileView);
	}
	
	/** 홈탭 요청 */
	public void setHomeTab()
	{
		// Posted, so the button update and page move run after the current message; mTabState
		// follows through onPageSelected.
		handler.post(new Runnable(){
			public void run() {
				functionTabState(TAB_STATE_HOME);
				vf_Contents.setCurrentItem(0);
			}
		});
	}
	
	/** PC탭 요청 */
	public void setPCFileViewTab()
	{
		handler.post(new Runnable(){
			public void run() {
				functionTabState(TAB_STATE_PCFILEVIEW);
				vf_Contents.setCurrentItem(1);
			}
		});
	}
	
	/** 모바일탭 요청 */
	public void setMobileFileViewTab()
	{
		handler.post(new Runnable(){
			public void run() {
				functionTabState(TAB_STATE_MOBILEFILEVIEW);
				vf_Contents.setCurrentItem(2);

				// APK 가이드 표기 여부
				if(!SharedPreferenceUtil.getInstance().isAPKGuild(getActivity()))
				{
					getActivity().findViewById(R.id.ll_guild_apk).setVisibility(View.VISIBLE);
					getActivity().findViewById(R.id.ll_guild_apk).setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							getActivity().findViewById(R.id.ll_guild_apk).setVisibility(View.GONE);
							SharedPreferenceUtil.getInstance().setApkGuild(getActivity(), true);
						}
					});
				}
			}
		});
	}
	
	/** 현재 탭상태에 따라 버튼 Enabled/Disabled */
	/** 1 :Home, 2 : PC, 3 : Mobile */
	public void functionTabState(int tab)
	{
		// Any other value, including the initial 0, enables all three buttons.
		switch(tab)
		{
			case TAB_STATE_HOME:
				ib_Tab_Home.setEnabled(false);
				ib_Tab_MobileFileView.setEnabled(true);
				ib_Tab_PCFileView.setEnabled(true);
				break;
			case TAB_STATE_PCFILEVIEW:
				ib_Tab_Home.setEnabled(true);
				ib_Tab_MobileFileView.setEnabled(true);
				ib_Tab_PCFileView.setEnabled(false);
				break;
			case TAB_STATE_MOBILEFILEVIEW:
				ib_Tab_Home.setEnabled(true);
				ib_Tab_MobileFileView.setEnabled(false);
				ib_Tab_PCFileView.setEnabled(true);
				break;
			default:
				ib_Tab_Home.setEnabled(true);
				ib_Tab_MobileFileView.setEnabled(true);
				ib_Tab_PCFileView.setEnabled(true);
				break;
		}
	}
	
	public void refreshMobileTabFragment(String strFilePath)
	{
		// Ignored unless the mobile page is the current tab.
		if(mTabState == TAB_STATE_MOBILEFILEVIEW)
		{
			fragmentMobileFileView.refresh(strFilePath);
		}
	}
	
	public void setPathMobileTabFragment(String strPath)
	{
		if(mTabState == TAB_STATE_MOBILEFILEVIEW)
		{
			fragmentMobileFileView.setPath(strPath);
		}
	}
	
	/** PC 연결 재시도/PC변경 다이얼로그 */
	private void showRetryDialog(final PCAgentNetworkInfoDomain info)
	{
		// Replaces any open retry dialog. OK reconnects to the same agent through setSelectInfo;
		// cancel offers the agent chooser only when more than one agent is known and otherwise
		// just closes.
		if(dlg_RetryDialog != null && dlg_RetryDialog.isShowing())
		{
			dlg_RetryDialog.dismiss();
			dlg_RetryDialog = null;
		}
		
		TwoButtonDialogOKCallback okCallback = new TwoButtonDialogOKCallback()
		{
			
			@Override
			public void onOK(DialogTwoButton dialog)
			{
				// 재접속 요청
				backgroundService.setSelectInfo(info);
				dlg_RetryDialog = null;
			}
		};
		
		TwoButtonDialogCancelCallback cancelCallback = new TwoButtonDialogCancelCallback()
		{
			
			@Override
			public void onCancel(DialogTwoButton dialog)
			{
				// PC 변경 요청
				dlg_RetryDialog = null;
				if(backgroundService.getAgentInfoList().size() > 1)
					showAgentChoiceDialog(backgroundService.getAgentInfoList());
			}
		};
		
		dlg_RetryDialog = DialogTwoButtonUtil.getInstance().showConnectRetry(getActivity(), okCallback, cancelCallback, null);
	}

	/**
	 * synchronized guards only the scheduling of the Runnable; the dialog itself is built later on
	 * the UI thread.
	 */
	private synchronized void showAgentChoiceDialog(final List<PCAgentNetworkInfoDomain> agentList)
	{
		final Activity activity = getActivity();
		if(activity != null)
			activity.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					final CustomDialogListAdapter adapter;
					try {
						adapter = new CustomDialogListAdapter(activity, R.layout.view_dialog_item_ineed_theme, new CustomAdapterDialogImpl()
						{
							
							@Override
							public void setOnClick(int position)
							{
								final int pos = position;
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										// The chosen agent becomes the service's selection, which
										// starts a connection to it, and the chooser closes.
										backgroundService.setSelectInfo(agentList.get(pos));
										dlg_AgentChoice.dismiss();
									}
								});
							}
						});
						
						// One row per agent, in list order, so the clicked position indexes
						// agentList directly.
						for (int i = 0; i < agentList.size(); i++)
							adapter.add(new CustomDialogListItem(agentList.get(i).getStrPCName(), R.drawable.c_ic));
						adapter.notifyDataSetChanged();
					} catch (Exception e) { return; }
					
					// An open chooser receives the new adapter in place, so repeated agent lists
					// update one dialog instead of stacking new ones.
					if(dlg_AgentChoice != null && dlg_AgentChoice.isShowing())
					{
						dlg_AgentChoice.setAdapter(adapter, null);
					}
					else
					{
						try{
							dlg_AgentChoice = new DialogOneButton(getActivity(), getActivity().getString(R.string.dialog_title_multi_pc),null ,Gravity.CENTER, 1);
							//Cancel 리스너 세팅
							dlg_AgentChoice.setCancelable(false);
							dlg_AgentChoice.show();

							// The close button only dismisses; the callback built inside it is
							// never passed anywhere.
							dlg_AgentChoice.setOnOkListener(getActivity().getString(R.string.Caption_Button_Close), new View.OnClickListener()
							{
								@Override
								public void onClick(View v)
								{
									DialogOneButtonUtil.ButtonCallback cancelcallback = new DialogOneButtonUtil.ButtonCallback()
									{
										@Override
										public void onButtonClick()
										{
											fragmentHome.onConnectFail(null);
										}
									};
									dlg_AgentChoice.dismiss();

								}
							});
							dlg_AgentChoice.setAdapter(adapter, null);
						} catch (Exception e) { }
					}
				}
			});
	}
	
	@Override
	public void onPageSelected(int position)
	{
		// Home state is set in a posted Runnable, while fragmentHome.initInformation runs at once
		// in this call.
		switch(position)
		{
			case TAB_STATE_HOME - 1:
				handler.post(new Runnable(){
					public void run() {
						functionTabState(TAB_STATE_HOME);
						mTabState = TAB_STATE_HOME;
					}
				});
				if(fragmentHome != null)
					fragmentHome.initInformation();
				break;
			case TAB_STATE_PCFILEVIEW - 1:
				// Without a connected session the error notice is posted, but the page still
				// changes and the PC handling below still runs.
				if(backgroundService == null || backgroundService.getSessionInformation() == null || !backgroundService.getSessionInformation().isConnect())
				{
					handler.post(new Runnable(){
						public void run() {
							
							if(dlg_PCNotConnected != null && dlg_PCNotConnected.isShowing())
							{
								dlg_PCNotConnected.dismiss();
								dlg_PCNotConnected = null;
							}
							
							dlg_PCNotConnected = DialogOneButtonUtil.getInstance().showPCTabError2(getActivity(), null, null);
						}
					});
				}
				
				handler.post(new Runnable(){
					public void run() {
						functionTabState(TAB_STATE_PCFILEVIEW);

						// During a file-list send mTabState keeps the previous tab, and the
						// notice's button moves the pager back to home or mobile; for any other
						// state it does nothing.
						if(isFilelistSend()){
							DialogOneButtonUtil.ButtonCallback buttonCallback = new DialogOneButtonUtil.ButtonCallback()
							{
								@Override
								public void onButtonClick() {
									switch(mTabState)
									{
										case TAB_STATE_HOME:
											setHomeTab();
											break;
										case TAB_STATE_MOBILEFILEVIEW:
											setMobileFileViewTab();
											break;
										default:
											break;
									}
								}
							};
							DialogOneButtonUtil.getInstance().showFilelistSending(getActivity(), buttonCallback, null);
						}else {
							mTabState = TAB_STATE_PCFILEVIEW;
							fragmentPCFileView.init();
						}
					}
				});
				break;
			case TAB_STATE_MOBILEFILEVIEW - 1:
				handler.post(new Runnable(){
					public void run() {
						functionTabState(TAB_STATE_MOBILEFILEVIEW);
						mTabState = TAB_STATE_MOBILEFILEVIEW;
						fragmentMobileFileView.init();
					}
				});
				break;
		}
		// Leaving the PC page in any direction closes its progress dialog.
		if(position != 1){
			fragmentPCFileView.dismissProgressDialog();
		}
	}

	@Override
	public void onInit()
	{
		// A fresh start clears any retry prompt left from an earlier failed connection.
		if(fragmentHome != null)
			fragmentHome.onInit();
		
		if(dlg_RetryDialog != null && dlg_RetryDialog.isShowing())
		{
			try {
				dlg_RetryDialog.dismiss();
				dlg_RetryDialog = null;
			} catch (Exception e) { }
		}
	}

	@Override
	public void onConnectDirect() {
		// Once a direct connection is made, the retry and agent choice dialogs are closed on the
		// UI thread; errors, including a missing activity, are caught and dropped.
		if(fragmentHome != null)
			fragmentHome.onConnectDirect();
		try
		{
			getActivity().runOnUiThread(new Runnable()
			{
				public void run()
				{
					if (dlg_RetryDialog != null && dlg_RetryDialog.isShowing())
					{
						try
						{
							dlg_RetryDialog.dismiss();
							dlg_RetryDialog = null;
						} catch (Exception e)
						{
						}
					}

					if (dlg_AgentChoice != null && dlg_AgentChoice.isShowing())
					{
						try
						{
							dlg_AgentChoice.dismiss();
							dlg_AgentChoice = null;
						} catch (Exception e)
						{
						}
					}
				}
			});
		}
		catch(Exception e) {  }
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Closes every dialog this screen may own plus the shared static one-, two- and
		// three-button instances, so none outlives the view's window; the fields are not reset to
		// null here.
		if(WifiChangeDialog.instance != null)
			WifiChangeDialog.instance.dismiss();
		
		if(pDlg != null)
			pDlg.dismiss();
		if(dlg_AgentChoice != null)
    		dlg_AgentChoice.dismiss();
    	if(dlg_PCNotConnected != null)
    		dlg_PCNotConnected.dismiss();
    	if(dlg_RetryDialog != null)
			dlg_RetryDialog.dismiss();
    	if(dlg_OtherConnectDialog != null)
		{
    		dlg_OtherConnectDialog.dismiss();
		}
    	if(DialogOneButton.instance != null)
    		DialogOneButton.instance.dismiss();
    	if(DialogTwoButton.instance != null)
    		DialogTwoButton.instance.dismiss();
    	if(DialogThreeButton.instance != null)
    		DialogThreeButton.instance.dismiss();
	}

	@Override
	public void onConnectServerRelay() {
		// Same dialog clean-up as onConnectDirect, for a relayed connection.
		if(fragmentHome != null)
			fragmentHome.onConnectServerRelay();
		try
		{
			getActivity().runOnUiThread(new Runnable()
			{
				public void run()
				{
            	if(dlg_RetryDialog != null && dlg_RetryDialog.isShowing())
            	{
            		dlg_RetryDialog.dismiss();
            		dlg_RetryDialog = null;
            	}
            	
            	if(dlg_AgentChoice != null && dlg_AgentChoice.isShowing())
            	{
            		dlg_AgentChoice.dismiss();
            		dlg_AgentChoice = null;
            	}
				}
			});
		}
		catch(Exception e) {  }
	}

	@Override
	public void onConnectStun() {
		// Same dialog clean-up as onConnectDirect, for a connection made through STUN.
		if(fragmentHome != null)
			fragmentHome.onConnectStun();
		
		try
		{
			getActivity().runOnUiThread(new Runnable()
			{
				public void run()
				{
					if (dlg_RetryDialog != null && dlg_RetryDialog.isShowing())
					{
						try
						{
							dlg_RetryDialog.dismiss();
							dlg_RetryDialog = null;
						} catch (Exception e)
						{
						}
					}

					if (dlg_AgentChoice != null && dlg_AgentChoice.isShowing())
					{
						try
						{
							dlg_AgentChoice.dismiss();
							dlg_AgentChoice = null;
						} catch (Exception e)
						{
						}
					}
				}
			});
		}
		catch(Exception e) {  }
	}

	@Override
	public void onConnectReady() {
		// Same dialog clean-up once the connection reports ready.
		if(fragmentHome != null)
			fragmentHome.onConnectReady();
		try
		{
			getActivity().runOnUiThread(new Runnable()
			{
				public void run()
				{
					if(dlg_RetryDialog != null && dlg_RetryDialog.isShowing())
					{
						try {
							dlg_RetryDialog.dismiss();
							dlg_RetryDialog = null;
						} catch (Exception e) { }
					}

					if(dlg_AgentChoice != null && dlg_AgentChoice.isShowing())
					{
						try {
							dlg_AgentChoice.dismiss();
							dlg_AgentChoice = null;
						} catch (Exception e) { }
					}
				}
			});
		}
		catch(Exception e) {  }
	}

	@Override
	public void onConnectSuccess(BackgroundServiceSessionInfoDomain domain, final int connectType) {
		if(fragmentHome != null)
			fragmentHome.onConnectSuccess(domain, connectType);
		
		// The PC page is reloaded only if it is the visible tab; other tabs initialize it when it
		// is selected.
		if(mTabState == TAB_STATE_PCFILEVIEW)
		{
			try
			{
				getActivity().runOnUiThread(new Runnable()
				{
					public void run()
					{
						if(dlg_PCNotConnected != null && dlg_PCNotConnected.isShowing())
						{
							dlg_PCNotConnected.dismiss();
							dlg_PCNotConnected = null;
						}
					}
				});
			} catch (Exception e) { }
			
			if(fragmentPCFileView != null)
				fragmentPCFileView.init();
		}
		
		// 파일탐색기 송신 -> 로그인 이후 강제송신 처리.
		if(backgroundService != null
				&& backgroundService.getSessionInformation() != null
				&& backgroundService.getSessionInformation().getUdpVersion() >= 2
				&& backgroundService.getSessionInformation().getExplorer() == 0)
		{
			
			String strMac = backgroundService.getSelectedAgentInfo().getStrMac();
			if(AutoSendingUtil.getInstance().isReceiveList(getActivity(), strMac) ||
					AutoSendingUtil.getInstance().isSendList(getActivity(), strMac))
			{
				forceSending();
			}
			
			
		}
	}

	@Override
	public void onConnectDeny() {
		if(fragmentHome != null)
			fragmentHome.onConnectDeny();
	}

	@Override
	public void onConnectFail(final PCAgentNetworkInfoDomain info)
	{
		// The retry dialog is built on the UI thread while the home page is told of the failure
		// right away on the calling thread.
		try
		{
			getActivity().runOnUiThread(new Runnable()
			{
				public void run()
				{
					showRetryDialog(info);
				}
			});
		} catch (Exception e) { }
		
		if(fragmentHome != null)
			fragmentHome.onConnectFail(info);
	}

	@Override
	public void onConnectClose() {
		try
		{
			getActivity().runOnUiThread(new Runnable()
			{
				public void run()
				{
					// The PC page's pending request spinner is closed and forgotten before the
					// screen leaves the PC tab.
					if(fragmentPCFileView != null && fragmentPCFileView.getFileRequestProgressDialog() != null && fragmentPCFileView.getFileRequestProgressDialog().isShowing())
					{
						fragmentPCFileView.getFileRequestProgressDialog().dismiss();
						fragmentPCFileView.setFileRequestProgressDialog(null);
					}
					
					if(mTabState == TAB_STATE_PCFILEVIEW)
						setHomeTab();
				}
			});
		} catch (Exception e) { }
	}

	@Override
	public void onAgentNetworkInformationEvent(int arg) {
		if(fragmentHome != null)
			fragmentHome.onAgentNetworkInformationEvent(arg);
	}

	@Override
	public void onChangeAgentList(List<PCAgentNetworkInfoDomain> list) {
		if(fragmentHome != null)
			fragmentHome.onChangeAgentList(list);
	}

	@Override
	public void onMultipleAgentList(final List<PCAgentNetworkInfoDomain> list) {
		// Posted through handler, and showAgentChoiceDialog posts once more with runOnUiThread
		// before building the dialog.
		handler.post(new Runnable(){
			public void run() {
				if(list != null)
					showAgentChoiceDialog(list);
			}
		});
		if(fragmentHome != null)
			fragmentHome.onMultipleAgentList(list);
	}

	@Override
	public void onChangePassword() {
		// Passes the service to the logout helper only while a session is connected; the last
		// argument differs per event: 17 here, 19 for email change, 21 for account drop.
		if(backgroundService != null && backgroundService.getSessionInformation() != null && backgroundService.getSessionInformation().isConnect())
			ProcessExitUtil.getInstance().processLogout(getActivity(), backgroundService, false, false, 17);
		else
			ProcessExitUtil.getInstance().processLogout(getActivity(), null, false, false, 17);
	}

	@Override
	public void onChangeEmail() 
	{
		if(backgroundService != null && backgroundService.getSessionInformation() != null && backgroundService.getSessionInformation().isConnect())
    		ProcessExitUtil.getInstance().processLogout(getActivity(), backgroundService, false, false, 19);
		else
			ProcessExitUtil.getInstance().processLogout(getActivity(), null, false, false, 19);
	}

	@Override
	public void onDropAccount() {
		if(backgroundService != null && backgroundService.getSessionInformation() != null && backgroundService.getSessionInformation().isConnect())
    		ProcessExitUtil.getInstance().processLogout(getActivity(), backgroundService, false, false, 21);
		else
			ProcessExitUtil.getInstance().processLogout(getActivity(), null, false, false, 21);
	}

	@Override
	public void onOtherAgentLogin(final String strUUID)
	{
		// Ignored while a transfer is running; otherwise any open prompt of this kind is replaced.
		if(!backgroundService.isFileTransferring())
		{
			try {
				if(dlg_OtherConnectDialog != null && dlg_OtherConnectDialog.isShowing())
				{
					dlg_OtherConnectDialog.dismiss();
					dlg_OtherConnectDialog = null;
				}
			} catch (Exception e) { }

			TwoButtonDialogOKCallback callback = new TwoButtonDialogOKCallback()
			{
				@Override
				public void onOK(DialogTwoButton dialog)
				{
					// 다른 폰과 연결중 -> 현재 로그인 처리
					new Thread(new Runnable(){
						@Override
						public void run() {
							try
							{
								BackgroundServiceSessionInfoDomain sessionInfo = backgroundService.getSessionInformation();
								UDPMessageDomain udpMessageDomain = sessionInfo.getMessageParam();
								char nSequence = backgroundService.getSequence();
								String strEmail = sessionInfo.getEmail();
								final DatagramPacket packet = UDPMessageRequestFactory.getInstance().buildLogout(udpMessageDomain, nSequence, strEmail, backgroundService);
								UDPMessageRequestFactory.getInstance().callSendJob(backgroundService, packet, nSequence, new UDPMessageRequestFactory.MessageSendJobCallback() {
									@Override
									public void onSuccess(char sequence) {
										backgroundService.reConnect(strUUID);
									}

									@Override
									public void onFailed(char sequence) {
										backgroundService.reConnect(strUUID);
									}
								});
							} catch (Exception e) {
								backgroundService.reConnect(strUUID);
							}
						}
					}).start();
				}
			};
			dlg_OtherConnectDialog = DialogTwoButtonUtil.getInstance().showOtherAgentLogin(getActivity(), callback, null, null);
		}
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		// Listeners are set before setOperationWithPC and decisionAgentInfo run, so they are in
		// place for whatever those calls report.
		backgroundService = ((BackgroundServiceBinder) binder).getService();
		withAgentMobileTabModel.setBackgroundService(backgroundService);
		backgroundService.setOnWithPCFragmentListener(this);
		backgroundService.setOnConnectCallback(this);
		backgroundService.setOnMobileTabModelListener(withAgentMobileTabModel);
		backgroundService.setOnMobileTabFragmentListener(fragmentMobileFileView);
		backgroundService.setOnPCTabFragmentListener(fragmentPCFileView);
		
		backgroundService.setOperationWithPC(true);
		backgroundService.decisionAgentInfo();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) { }
}
