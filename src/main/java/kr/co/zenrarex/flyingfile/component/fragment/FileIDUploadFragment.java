/*
 * Lets the user browse local files by folder or media category, pick some, and send them through a
 * file-ID exchange. Each list load is queued as a CloudUploadFragmentHandler message that starts
 * an ExplorerTask, and its results come back in onFinishLoadFilelist. A send starts in startUpload
 * or showShare, which fill realtimeFilelist and m_nTotalFileSize and call sendFileId2 to request
 * an ID. onCreateResponse then creates the SendTask, opens a listening socket on the returned port
 * and waits for a push; onTouch either connects straight to the receiver or uses the relay path,
 * and both routes end in startSendOnPush. The socket fields, isTcpConnect and transferDialog are
 * shared by worker threads, push callbacks and the UI thread.
 */
package kr.co.zenrarex.flyingfile.component.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import kr.co.zenrarex.flyingfile.BaseFlyingFileFragment;
import kr.co.zenrarex.flyingfile.FlyingFileApplication;
import kr.co.zenrarex.flyingfile.GCMListener;
import kr.co.zenrarex.flyingfile.R;
import kr.co.zenrarex.flyingfile.adapter.AlbumAdapter;
import kr.co.zenrarex.flyingfile.adapter.BaseFileAdapter;
import kr.co.zenrarex.flyingfile.adapter.FileItemCompare;
import kr.co.zenrarex.flyingfile.adapter.callback.FileListCheckedChangeCallback;
import kr.co.zenrarex.flyingfile.adapter.callback.FilelistSetCallback;
import kr.co.zenrarex.flyingfile.callback.FileIDTcpConnectCallback;
import kr.co.zenrarex.flyingfile.common.dialog.DialogOneButton;
import kr.co.zenrarex.flyingfile.common.dialog.DialogTwoButton;
import kr.co.zenrarex.flyingfile.common.dialog.FileTransferDialog;
import kr.co.zenrarex.flyingfile.common.dialog.FolderSettingDialog;
import kr.co.zenrarex.flyingfile.common.dialog.SdCardGuidActivity;
import kr.co.zenrarex.flyingfile.common.util.NetworkUtil;
import kr.co.zenrarex.flyingfile.component.activity.DetailGalleryActivity;
import kr.co.zenrarex.flyingfile.component.bottomsheet.BottomItem;
import kr.co.zenrarex.flyingfile.component.bottomsheet.BottomSheet;
import kr.co.zenrarex.flyingfile.component.broadcastreceiver.NetworkChangeReceiver;
import kr.co.zenrarex.flyingfile.component.broadcastreceiver.networkchangereceiver.NetworkChangeListener;
import kr.co.zenrarex.flyingfile.component.service.BackgroundService;
import kr.co.zenrarex.flyingfile.component.service.backgroundservice.BackgroundServiceBinder;
import kr.co.zenrarex.flyingfile.component.service.backgroundservice.BackgroundServiceConnection;
import kr.co.zenrarex.flyingfile.component.service.backgroundservice.FileTransferMonitor;
import kr.co.zenrarex.flyingfile.custom.SortConfLayout;
import kr.co.zenrarex.flyingfile.domain.AlbumItem;
import kr.co.zenrarex.flyingfile.domain.FFFile;
import kr.co.zenrarex.flyingfile.domain.FileItem;
import kr.co.zenrarex.flyingfile.task.ExplorerTask;
import kr.co.zenrarex.flyingfile.task.FileTransferLogAsyncTask;
import kr.co.zenrarex.flyingfile.util.AppReviewUtil;
import kr.co.zenrarex.flyingfile.util.Common;
import kr.co.zenrarex.flyingfile.util.Log;
import kr.co.zenrarex.flyingfile.util.ProcessExitUtil;
import kr.co.zenrarex.flyingfile.util.ProductionUtil;
import kr.co.zenrarex.flyingfile.util.ShareUtil;
import kr.co.zenrarex.flyingfile.util.dialog.DialogOneButtonUtil;
import kr.co.zenrarex.flyingfile.util.dialog.DialogTwoButtonUtil;
import kr.co.zenrarex.flyingfile.util.dialog.TwoButtonDialogOKCallback;
import kr.co.zenrarex.flyingfile.view.listener.CustomScrollListener;
import kr.co.zenrarex.flyingfile.view.listener.OnSortConfListener;
import kr.co.zenrarex.storage.Constants;
import kr.co.zenrarex.util.FileManager;
import kr.co.zenrarex.util.FileTypeUtil;
import kr.co.zenrarex.util.FileUtil;
import kr.co.zenrarex.util.SharedPreferenceUtil;
import kr.co.zenrarex.util.TcpUtil;
import kr.co.zenrarex.util.UnitTransfer;
import kr.co.zenrarex.webserverfileshare.cancel.CancelTask;
import kr.co.zenrarex.webserverfileshare.cancel.CancelTaskParams;
import kr.co.zenrarex.webserverfileshare.fileid_realtime.FileidRealtimeTask;
import kr.co.zenrarex.webserverfileshare.fileid_realtime.FileidRealtimeTaskListener;
import kr.co.zenrarex.webserverfileshare.fileid_realtime.ParamFileInfo;
import kr.co.zenrarex.webserverfileshare.fileid_realtime.Params;
import kr.co.zenrarex.webserverfileshare.fileid_realtime.Result;
import kr.co.zenrarex.webserverfileshare.fileiddel_realtime.FileidDel_RealtimeTask;
import kr.co.zenrarex.webserverfileshare.fileiddel_realtime.FileidDel_RealtimeTaskParams;
import kr.co.zenrarex.webserverfileshare.send_realtime.SendTask;
import kr.co.zenrarex.webserverfileshare.send_realtime.SendTaskListener;
import kr.co.zenrarex.webserverfileshare.skiplist.SkipListTask;
import kr.co.zenrarex.webserverfileshare.skiplist.SkipListTaskListener;
import kr.co.zenrarex.webserverfileshare.skiplist.SkipListTaskParams;
import kr.co.zenrarex.webserverfileshare.skiplist.SkipListTaskResult;
import kr.co.zenrarex.webserverfileshare.status_realtime.StatusRealtimeTaskListener;
import kr.co.zenrarex.webserverfileshare.status_realtime.StatusRealtimeTaskResult;
import kr.co.zenrarex.webserverfileshare.touch.TouchPushListener;
import kr.co.zenrarex.webserverfileshare.util.lang.Language;
import kr.co.zenrarex.webserverfileshare.util.lang.LanguageUtil;

/**
 * HandlerLeak is suppressed because CloudUploadFragmentHandler is a non-static inner Handler that
 * reads this fragment's fields directly.
 */
@SuppressLint({"NewApi", "HandlerLeak"})
public class FileIDUploadFragment extends BaseFlyingFileFragment implements View.OnClickListener, OnSortConfListener,
	BaseFileAdapter.OnItemClickListener, FileListCheckedChangeCallback, FilelistSetCallback, StatusRealtimeTaskListener,
	FileidRealtimeTaskListener, SendTaskListener, NetworkChangeListener {

	// Sent as the append option with each ID request. When true, the relay path also retitles the
	// transfer dialog as server mode. Nothing here assigns it again, so both always happen.
	private boolean isUseAppend = true;
	public long nStartTime = 0;
	private RecyclerView recycle_upload = null;
	private Button btn_Upload = null;
	private BaseFileAdapter adapter = null;
	private TextView tv_Path = null;
	private ImageButton ib_CheckAll = null;
	private TextView tv_FileInformation = null;
	private Button btn_ReceivedFile = null;
	private ProgressDialog pDlg = null;
	private Activity mActivity;
	private int nSelectedFileCount = 0;
	// Created in onCreateView on the main thread, so its messages are handled on the main looper.
	// Every list reload in this fragment is queued through it.
	private CloudUploadFragmentHandler handler = null;
	private SwipeRefreshLayout swiperefresh;
	private FlyingFileApplication app;
	private FrameLayout fl_sortmode;
	private FrameLayout fl_listmode;
	public long mMiliSecond = 0;
	ImageButton ib_Listmode;
	public boolean isSended = false;
	private int nCurrentListModeFlag;
	private int nCurrentTab = 0;
	private SortConfLayout ll_SortConfLayout;

	private LinearLayout ll_MobileButton;

	// Snapshot of contentData taken after each load. The album dialog copies it back before
	// filtering, so choosing another album always starts from the full list.
	private List<FileItem> tempList = new ArrayList<FileItem>();

	DialogOneButton dlg_AgentChoice;
	private AlbumAdapter albumAdapter;
	private LayoutInflater mainInflater;

	private boolean isTransferring = false;
	// FileTranser 관련 변수
	private FileTransferDialog transferDialog;  // 진행상황창

	// Files of the current send. sendFileid, showShare and onStatusRealtimeResult rebuild it, and
	// startSendOnPush hands it to the SendTask. Its size also sets the file counts shown in the
	// transfer dialog.
	private List<FFFile> realtimeFilelist = null;
	// The same list object is given to BaseFileAdapter, so clearing or refilling it here changes
	// what the adapter shows.
	private List<FileItem> contentData = null;
	// Byte total of realtimeFilelist. It is checked against the size limits and passed to the send
	// parameters and the transfer log.
	long m_nTotalFileSize = 0l;
	// Number of files finished in the current send. It is reset on request and on finish, raised
	// per completed file, and shown when the dialog ends by cancel or error.
	private int nSuccessedCnt = 0;
	private BottomSheet bottomSheet;
	private Bitmap bitmap_Check;
	private Bitmap bitmap_Uncheck;
	private LinearLayout btn_bottom_receive;
	private TextView tv_bottom_receive;

	// The sender in use. onCreateResponse shuts the old one down before replacing it and registers
	// the new one with BackgroundService.
	private SendTask sendTask = null;
	private View btnFileManager;

	private CategoryTabFragment categoryTabFragment;
	private TextView button_album;
	private ImageButton ib_SortMode;
	// True only while the list settles after a fling, because any other scroll state overwrites
	// it. Tab clicks are ignored while it is true.
	boolean isScrolling = false;
	// Listening socket for a direct connection from the receiver. It is swapped and closed from
	// several threads; see isConnectServer and closeSocket.
	private ServerSocket svrsocket = null;
	// Peer socket, either accepted by the listener or dialled out to the receiver. The TCP connect
	// callback hands it to sendTask.
	private Socket socket = null;
	// Set in onCreateResponse before any socket thread starts. getTCPFileList and the listener
	// thread report the handshake outcome through it.
	private FileIDTcpConnectCallback fileIDTcpConnectCallback = null;

	public FileIDTcpConnectCallback getFileIDTcpConnectCallback() {
		return fileIDTcpConnectCallback;
	}

	public void setFileIDTcpConnectCallback(FileIDTcpConnectCallback fileIDTcpConnectCallback) {
		this.fileIDTcpConnectCallback = fileIDTcpConnectCallback;
	}

	// Whether the current send goes over a direct socket. It selects 0 or 1 for the transfer log,
	// and closeSocket(true) clears it.
	boolean isTcpConnect = false;

	@Override
	public void onStart() {
		GoogleAnalytics.getInstance(mActivity).reportActivityStart(mActivity);
		super.onStart();
	}

	@Override
	public void onStop() {
		GoogleAnalytics.getInstance(mActivity).reportActivityStop(mActivity);
		super.onStop();
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// mActivity is assigned in onAttach, which runs before onCreateView, so it is set here.
		app = (FlyingFileApplication) mActivity.getApplicationContext();

		((FlyingFileApplication) mActivity.getApplicationContext()).trackerScreen("Fileid 보내기 탭");
		GoogleAnalytics.getInstance(mActivity).dispatchLocalHits();

		// Both icons are decoded once and reused by every check-all redraw.
		bitmap_Check = BitmapFactory.decodeResource(getResources(), R.drawable.fileview_check);
		bitmap_Uncheck = BitmapFactory.decodeResource(getResources(), R.drawable.fileview_uncheck);

		handler = new CloudUploadFragmentHandler();
		View v = inflater.inflate(R.layout.fragment_cloud_upload, container, false);
		recycle_upload = (RecyclerView) v.findViewById(R.id.recycle_upload);
		btn_Upload = (Button) v.findViewById(R.id.Button_Upload);
		tv_Path = (TextView) v.findViewById(R.id.TextView_Path);
		ib_CheckAll = (ImageButton) v.findViewById(R.id.ImageButton_CheckAll);
		tv_FileInformation = (TextView) v.findViewById(R.id.TextView_FileInformation);
		btn_ReceivedFile = (Button) v.findViewById(R.id.Button_ReceivedPath);
		ib_Listmode = (ImageButton) v.findViewById(R.id.ImageButton_ListMode);
		fl_sortmode = (FrameLayout) v.findViewById(R.id.fl_sortmode);
		fl_listmode = (FrameLayout) v.findViewById(R.id.fl_listmode);
		btn_bottom_receive = (LinearLayout) v.findViewById(R.id.btn_bottom_receive);
		tv_bottom_receive = (TextView) v.findViewById(R.id.tv_bottom_receive);
		button_album = (TextView) v.findViewById(R.id.button_album);

		ll_MobileButton = (LinearLayout) v.findViewById(R.id.LinearLayout_MobileListButton);

		tv_Status = (TextView) v.findViewById(R.id.TextView_Status);
		ll_filePath = (LinearLayout) v.findViewById(R.id.LinearLayout_filePath);
		ib_SortMode = (ImageButton) v.findViewById(R.id.ImageButton_SortMode);
		ll_SortConfLayout = (SortConfLayout) v.findViewById(R.id.SortConfLayout_SortConfLayout);
		ll_SortConfLayout.setThemeColor(Color.BLUE);
		ll_SortConfLayout.setVisibility(View.GONE);
		// The list is created before the adapter because the adapter keeps this same reference;
		// later loads fill it in place.
		contentData = new ArrayList<FileItem>();
		adapter = new BaseFileAdapter(mActivity, this, contentData, ib_CheckAll, BaseFileAdapter.THEME.BLUE.ordinal());
		recycle_upload.setAdapter(adapter);
		setCheckAllState();

		swiperefresh = (SwipeRefreshLayout) v.findViewById(R.id.swiperefresh);
		swiperefresh.setColorSchemeResources(R.color.notice_title_color);
		swiperefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			                                  @Override
			                                  public void onRefresh() {
				                                  // The swipe spinner stops at once. The current tab
				                                  // is then reloaded and its selection cleared.
				                                  swiperefresh.setRefreshing(false);
				                                  setCategory(nCurrentTab);
				                                  adapter.clearCheck();
			                                  }
		                                  }

		);
		btn_Upload.setOnClickListener(this);
		adapter.setOnItemClickListener(this);
		adapter.setCheckChangeCallback(this);
		ib_CheckAll.setOnClickListener(this);
		btn_ReceivedFile.setOnClickListener(this);
		ib_Listmode.setOnClickListener(this);

		btn_bottom_receive.setOnClickListener(this);
		button_album.setOnClickListener(this);
		v.findViewById(R.id.ImageView_SortMode).setOnClickListener(this);
		v.findViewById(R.id.ImageView_ListMode).setOnClickListener(this);

		mainInflater = inflater;
		btnFileManager = v.findViewById(R.id.btnFileManager);
		btnFileManager.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passes every item in the adapter, checked or not, to the shared FileUtil
				// listener.
				FileUtil.getInstance().listener.onClick(adapter.getAll());
			}
		});
		// setCategory registers the file manager again on every tab change with the same listener.
		FileUtil.getInstance().initFileManager(getActivity(), getContext()
			, adapter, inflater, v.findViewById(R.id.btnFileManager), fileManagerListener);

		// 정렬 레이아웃 이벤트 설정
		ll_SortConfLayout.setOnSortConfListener(this);
		ib_SortMode.setOnClickListener(this);
		recycle_upload.addOnScrollListener(new CustomScrollListener(mActivity));
		// setOnScrollListener adds this listener next to the CustomScrollListener added above, and
		// both receive events. A drag closes an open sort panel and the file-manager popup.
		recycle_upload.setOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
				Log.e("KHY", "onScrollStateChanged: " + newState);
				if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
					if (ll_SortConfLayout != null && ll_SortConfLayout.getVisibility() == View.VISIBLE)
						ll_SortConfLayout.toggleShow(new SortConfLayout.ToggleLisener() {
							@Override
							public void onToggle(boolean bToggle) {

							}
						}, nCurrentTab);

					FileUtil.getInstance().closePopup();
				} else {
					// Every state other than dragging overwrites the flag, so it stays true only
					// during SCROLL_STATE_SETTLING and clears on IDLE.
					isScrolling = newState == RecyclerView.SCROLL_STATE_SETTLING;
				}
			}

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
			}
		});

		bottomSheet = new BottomSheet(getActivity());

		categoryTabFragment = new CategoryTabFragment();
		categoryTabFragment.setCreateListener(tabClick);
		// The saved tab is given to the category fragment before the transaction below attaches
		// it.
		categoryTabFragment.setTab(SharedPreferenceUtil.getInstance().getTabFileId(mActivity));

		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		transaction.replace(R.id.LinearLayout_Category, categoryTabFragment);
		transaction.commit();

		//Set File list
		Bundle b = getArguments();
		// Files passed in under "file_list" are sent at once. The key is then removed, so a later
		// onCreateView with the same arguments does not send them a second time.
		if (b != null) {
			ArrayList<FFFile> temp = b.getParcelableArrayList("file_list");
			if (temp != null) {
				showShare(temp);
			}
			b.remove("file_list");
		}

		// The quick-receive button appears only when at least one favourite device is stored.
		if (SharedPreferenceUtil.getFavorite(getContext()).size() > 0) {
			btn_bottom_receive.setVisibility(View.VISIBLE);
		}
		return v;
	}


	// Reloads the current tab. The list mode changes only if the saved mode differs.
	public void refresh() {
		setCategory(nCurrentTab);
	}

	// Shows the albums built in onFinishLoadFilelist. albumAdapter is created there only for tabs
	// other than 0.
	public void createAlbumListDialog() {
		AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Single choice: every album is unchecked before the picked one is marked.
				for (AlbumItem a : albumAdapter.getAll()) {
					a.setCheck(false);
				}

				albumAdapter.getItem(position).setCheck(true);
				adapter.clearCheck();
				adapter.isAllCheck();
				// The list is restored from tempList first, so filtering always starts from the
				// full load and not from an earlier album's subset.
				contentData.clear();
				contentData.addAll(tempList);
				AlbumItem item = albumAdapter.getItem(position);

				// The chosen album path is saved per tab: 1 for pictures, 3 for video and 2 for
				// music, matching the captions set in setCategory.
				if (nCurrentTab == 1) {
					SharedPreferenceUtil.getInstance().setAlbumPicture(getActivity(), item.getPullPath());
				} else if (nCurrentTab == 3) {
					SharedPreferenceUtil.getInstance().setAlbumMovie(getActivity(), item.getPullPath());

				} else if (nCurrentTab == 2) {
					SharedPreferenceUtil.getInstance().setAlbumMusic(getActivity(), item.getPullPath());
				}

				// Position 0 is the All entry inserted in onFinishLoadFilelist. It keeps the full
				// list and skips albumClass filtering.
				if (position != 0)
					adapter.albumClass(getActivity(), albumAdapter, contentData, nCurrentTab);

				// After the list changes, section mode needs its section data rebuilt.
				preSorting();

				adapter.notifyDataSetChanged();
				dlg_AgentChoice.dismiss();
			}
		};

		// An open album dialog is cancelled before the reference is replaced by the new one.
		if (dlg_AgentChoice != null) {
			if (dlg_AgentChoice.isShowing()) {
				dlg_AgentChoice.cancel();
			}
		}

		dlg_AgentChoice = DialogOneButtonUtil.getInstance().showAlbumDialog(getActivity(), albumAdapter, listener, null, null, getActivity().getString(R.string.dialog_title_alum), 1);

	}

	// Restores this screen's saved tab, list mode and sort, then reloads the list. An open sort
	// panel and the soft keyboard are closed first.
	public void init() {
		if (ll_SortConfLayout != null && ll_SortConfLayout.getVisibility() == View.VISIBLE) {
			ll_SortConfLayout.setVisibility(View.GONE);
		}

		if (mActivity != null) {
			if (ll_SortConfLayout != null) {
				InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(ll_SortConfLayout.getWindowToken(), 0);
			}

			nCurrentTab = SharedPreferenceUtil.getInstance().getTabFileId(mActivity);

			// List mode is stored per tab, so it must be read after nCurrentTab is restored.
			nCurrentListModeFlag = SharedPreferenceUtil.getInstance().getTab(mActivity, nCurrentTab);

			setListMode(nCurrentListModeFlag);

			int sort = SharedPreferenceUtil.getInstance().getSort(mActivity, nCurrentTab);

			if (ll_SortConfLayout != null) {
				ll_SortConfLayout.setTab(nCurrentTab);
				ll_SortConfLayout.initSortConf(sort, nCurrentTab, SharedPreferenceUtil.getInstance().getTab(getActivity(), nCurrentTab), false);
			}


			if (categoryTabFragment != null) {
				categoryTabFragment.setTabState(nCurrentTab);
			}
		}

		setCategory(nCurrentTab);
	}

	// Changes the view only when the requested visibility differs from the current one.
	public void setMobileBtnState(int state) {
		if (ll_MobileButton != null && ll_MobileButton.getVisibility() != state) {
			ll_MobileButton.setVisibility(state);
		}
	}

	// The tag is unboxed from a Boolean. A missing tag fails the unboxing and is treated as
	// unchecked.
	public void setCheckAllState() {
		boolean state;
		try {
			state = (boolean) ib_CheckAll.getTag();
		} catch (Exception e) {
			state = false;
		}

		if (state) {
			ib_CheckAll.setImageBitmap(bitmap_Check);
		} else {
			ib_CheckAll.setImageBitmap(bitmap_Uncheck);
		}

	}

	@Override
	public void onClick(final View v) {
		// A click on anything except the sort button first closes an open sort panel.
		if (v.getId() != R.id.ImageButton_SortMode)
			if (ll_SortConfLayout.getVisibility() == View.VISIBLE) {
				ll_SortConfLayout.toggleShow(new SortConfLayout.ToggleLisener() {
					@Override
					public void onToggle(boolean bToggle) {

					}
				}, nCurrentTab);
			}

		// While the adapter reports isRunningSec, clicks are dropped.
		if (adapter != null && adapter.isRunningSec()) {
			return;
		}

		// Disables the clicked view for 500 ms so a double tap cannot start the same action twice.
		v.setEnabled(false);

		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				v.setEnabled(true);
			}
		}, 500);

		boolean state;

		switch (v.getId()) {
			case R.id.Button_ReceivedPath:
				((FlyingFileApplication) mActivity.getApplicationContext()).trackerEvent("Fileid 보내기 탭", "받은파일함 버튼", "받은파일함 버튼");

				try {
					state = (boolean) ib_CheckAll.getTag();
				} catch (Exception e) {
					state = false;
				}
				// Check-all is reset before jumping to the received-files folder, because that
				// listing replaces the current items.
				if (state) {
					ib_CheckAll.setTag(false);
					ib_CheckAll.setImageBitmap(bitmap_Uncheck);
				}

				String strReceivedStorage = app.getReceivedStorage(mActivity);
				handler.sendMSGUpdateFilelist(strReceivedStorage);
				break;
			case R.id.Button_Upload:
				// With no network, the upload button is re-enabled only when the user closes the
				// dialog.
				if (!Common.getInstance().isAvailableNetwork(mActivity)) {
					DialogOneButtonUtil.ButtonCallback cancelCallback = new DialogOneButtonUtil.ButtonCallback() {
						@Override
						public void onButtonClick() {
							btn_Upload.setEnabled(true);
						}
					};
					DialogOneButtonUtil.getInstance().showNoNetwork(mActivity, cancelCallback, null);

					return;
				}
				// When the network mode reports 2000 and the wifi-only transfer preference is on,
				// the upload waits for the user to confirm.
				if (NetworkUtil.getInstance().getNetworkMode(mActivity) == 2000 && SharedPreferenceUtil.getInstance().getFileTransferInWifi(mActivity)) {
					TwoButtonDialogOKCallback okCallback = new TwoButtonDialogOKCallback() {
						@Override
						public void onOK(DialogTwoButton dlg) {
							startUpload();
						}
					};
					DialogTwoButtonUtil.getInstance().showMobileNetworkFileTransfer(mActivity, okCallback, null, null);
				} else {
					startUpload();
				}

				break;
			case R.id.ImageButton_CheckAll:
				try {
					state = (boolean) ib_CheckAll.getTag();
				} catch (Exception e) {
					state = false;
				}

				// Flips the tag, redraws the icon, then applies the new state to every item.
				if (state) {
					state = false;
					ib_CheckAll.setTag(state);
				} else {
					state = true;
					ib_CheckAll.setTag(state);
				}
				setCheckAllState();

				adapter.setCheckAll(state);
				break;
			case R.id.ImageView_ListMode:
			case R.id.ImageButton_ListMode:
				// Grid and section modes switch to list. List switches to section on tabs 1 and 3
				// and to grid on other tabs.
				if (nCurrentListModeFlag == BaseFileAdapter.MODE.GRIDVIEW.ordinal() || nCurrentListModeFlag == BaseFileAdapter.MODE.SECTION.ordinal()) {
					((FlyingFileApplication) mActivity.getApplicationContext()).trackerEvent("Fileid 보내기 탭", "리스트 모드", "리스트 모드 - 리스트뷰");
					setListMode(BaseFileAdapter.MODE.LISTVIEW.ordinal());
				}

				else if (nCurrentListModeFlag == BaseFileAdapter.MODE.LISTVIEW.ordinal()) {
					((FlyingFileApplication) mActivity.getApplicationContext()).trackerEvent("Fileid 보내기 탭", "리스트 모드", "리스트 모드 - 그리드뷰");

					if (nCurrentTab == 1 || nCurrentTab == 3) {
						setListMode(BaseFileAdapter.MODE.SECTION.ordinal());
					} else {
						setListMode(BaseFileAdapter.MODE.GRIDVIEW.ordinal());
					}
				}
				break;
			case R.id.ImageView_SortMode:

			case R.id.ImageButton_SortMode:
				ll_SortConfLayout.toggleShow(new SortConfLayout.ToggleLisener() {
					@Override
					public void onToggle(boolean bToggle) {

					}
				}, nCurrentTab);
				break;
			case R.id.btn_bottom_receive:
				bottomSheet.refresh();
				bottomSheet.show();
				// After the sheet closes, the label reads "reselect" when a device with a UUID is
				// chosen. The button hides if no favourites remain.
				bottomSheet.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						BottomItem item = bottomSheet.getSelectItem();
						tv_bottom_receive.setText(getResources().getString(item != null && item.getDeviceUUID() != null ? R.string.bottom_default_reselect : R.string.bottom_default_select));
						btn_bottom_receive.setVisibility(SharedPreferenceUtil.getFavorite(getContext()).size() > 0 ? View.VISIBLE : View.GONE);
					}
				});
				break;
			case R.id.button_album:
				createAlbumListDialog();
				break;
		}
	}


	// When a file-manager operation completes, the tab reloads and the selection is cleared so
	// changed items do not stay checked.
	FileUtil.FileManagerListener fileManagerListener = new FileUtil.FileManagerListener() {

		@Override
		public void onComplate(FolderSettingDialog.eFile eFile) {
			setCategory(nCurrentTab);
			adapter.clearCheck();
		}
	};

	// Switches to tab currentIndex. It resets the selection and check-all, clears the adapter,
	// applies the tab's list mode and caption, then queues a reload. Tab 0 loads the last folder
	// path; the other tabs load by category. Tab 5 always uses APK mode. Other tabs take their
	// saved mode only when it differs from the current one, so the layout is not rebuilt for
	// nothing. Exceptions are logged, and the album button's visibility is still updated after
	// them.
	public void setCategory(int currentIndex) {
		try {
			btnFileManager.setVisibility(currentIndex == 5 ? View.GONE : View.VISIBLE);
			FileUtil.getInstance().initFileManager(getActivity(), getContext()
				, adapter, mainInflater, btnFileManager, fileManagerListener);
			btnFileManager.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					FileUtil.getInstance().listener.onClick(adapter.getAll());
				}
			});

			boolean state;
			adapter.clearCheck();

			state = false;
			ib_CheckAll.setTag(state);
			setCheckAllState();

			nCurrentTab = currentIndex;
			adapter.clear();

			int temp = SharedPreferenceUtil.getInstance().getTab(mActivity, nCurrentTab);

			if (nCurrentTab == 5) {
				nCurrentListModeFlag = BaseFileAdapter.MODE.APK.ordinal();
				setListMode(nCurrentListModeFlag);
			} else if (nCurrentListModeFlag != temp) {
				nCurrentListModeFlag = temp;
				setListMode(nCurrentListModeFlag);
			}

			if (categoryTabFragment != null) {
				categoryTabFragment.setTabState(nCurrentTab);
			}
			//***********탭메뉴 이름

			switch (currentIndex) {
				case 0:
					String path = app.getStrCurrentMobilePath();
					handler.sendMSGUpdateFilelist(path);
					tv_Path.setText(path);
					ll_filePath.setVisibility(View.VISIBLE);
					break;
				case 1:
					String pictureCaption = String.format(getString(R.string.FileView_Category_Caption), getString(R.string.MtoM_Tab_Caption_Picture));
					tv_Path.setText(pictureCaption);
					ll_filePath.setVisibility(View.GONE);
					break;
				case 2:

					String musicCaption = String.format(getString(R.string.FileView_Category_Caption), getString(R.string.MtoM_Tab_Caption_Music));
					tv_Path.setText(musicCaption);
					ll_filePath.setVisibility(View.GONE);
					break;
				case 3:
					String movieCaption = String.format(getString(R.string.FileView_Category_Caption), getString(R.string.MtoM_Tab_Caption_Video));
					tv_Path.setText(movieCaption);
					ll_filePath.setVisibility(View.GONE);
					break;
				case 4:
					String docu = String.format(getString(R.string.FileView_Category_Caption), getString(R.string.MtoM_Tab_Caption_Document));
					tv_Path.setText(docu);
					ll_filePath.setVisibility(View.GONE);
					break;

				case 5: // apk
					String apk = String.format(getString(R.string.FileView_Category_Caption), getString(R.string.MtoM_Tab_Caption_APK));
					tv_Path.setText(apk);
					ll_filePath.setVisibility(View.GONE);
					break;
			}

			// Category tabs queue their reload here; tab 0 already queued its path in the switch
			// above. Section mode asks for sort 40, and other modes send 0, which the handler
			// replaces with the saved sort.
			if (nCurrentTab != 0) {
				if (nCurrentListModeFlag == BaseFileAdapter.MODE.SECTION.ordinal()) {
					handler.sendMSGUpdateFilelist(currentIndex, 40);
				} else {
					handler.sendMSGUpdateFilelist(currentIndex, 0);
				}
			}

		} catch (Exception e) {
			e.getLocalizedMessage();
			Log.e("FileId" + e.toString());
		}

		// Album filtering is offered only on tabs 1 to 3.
		if (button_album != null)
			button_album.setVisibility(currentIndex == 0 || currentIndex == 5 || currentIndex == 4 ? View.GONE : View.VISIBLE);
	}

	// Tab views use the tab index as their id, so v.getId() is the new tab. Clicks during a fling
	// or on the current tab are ignored; otherwise the tab is saved and loaded.
	View.OnClickListener tabClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() != R.id.ImageButton_SortMode)
				if (ll_SortConfLayout.getVisibility() == View.VISIBLE)
					ll_SortConfLayout.toggleShow(new SortConfLayout.ToggleLisener() {
						@Override
						public void onToggle(boolean bToggle) {

						}
					}, nCurrentTab);

			if (isScrolling) return;

			if (nCurrentTab == v.getId()) return;
			nCurrentTab = v.getId();

			if (categoryTabFragment != null) {
				categoryTabFragment.setTabState(nCurrentTab);
			}
			SharedPreferenceUtil.getInstance().setTabFileId(mActivity, nCurrentTab);
			setCategory(nCurrentTab);
			adapter.clearCheck();
		}
	};

	TextView tv_Status;
	LinearLayout ll_filePath;


	// Request 1 is the gallery opened from onItemClick. It works on the adapter's own item
	// objects, so their check flags may have changed while it was open.
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1) {
			// Indexes of checked items are collected before clearCheck. Each one is then marked
			// again, and its path and length are added back to the adapter's checked list and size
			// total.
			List<FileItem> con = adapter.getAll();
			List<Integer> nL = new ArrayList<Integer>();
			for (int i = 0; i < con.size(); i++) {
				if (con.get(i).isCheck()) {
					nL.add(i);
				}
			}

			adapter.clearCheck();
			for (int i = 0; i < nL.size(); i++) {
				FileItem item = adapter.getItem(nL.get(i));
				item.setCheck(true);
				adapter.getList_Checked().add(item.getAbsolutePath());
				adapter.addCheckedTotalSize(item.length());
			}
			// The picture and video tabs also refresh their per-day and overall check states.
			if (nCurrentTab == 1 || nCurrentTab == 3) {
				adapter.isAllDayCheck();
				adapter.isAllCheck();
			}

			adapter.notifiCheckedTotalSize();
			adapter.notifyDataSetChanged();
		} else if (requestCode == 78) {
			if (resultCode == Activity.RESULT_OK) {
				SharedPreferenceUtil.getInstance().setMobileDefaultUri(getActivity(), data.getData().toString());
			} else if (resultCode == Activity.RESULT_CANCELED) {
				if (Constants.external_activeTime + 100 > System.currentTimeMillis()) {
					Intent intent = new Intent(getActivity(), SdCardGuidActivity.class);
					intent.putExtra("path", SharedPreferenceUtil.getInstance().getExternalPath(getActivity()));
					startActivityForResult(intent, 779);
				}
			}
		}  else if (requestCode == 77) {
			// Only a non-null returned URI is stored.
			if (resultCode == Activity.RESULT_OK) {
				if (data != null && data.getData() != null) {
					SharedPreferenceUtil.getInstance().setMobileDefaultUri(getActivity(), data.getData().toString());
				}
			}
		}
	}


	/**
	 * 리스트 모드 설정
	 *
	 * @param nFlag 모드 플래그 값
	 */
	private void setListMode(int nFlag) {
		// ib_SortMode is assigned in onCreateView, so before the view exists this call does
		// nothing.
		if (ib_SortMode == null) {
			return;
		}

		fl_sortmode.setVisibility(View.VISIBLE);
		fl_listmode.setVisibility(View.VISIBLE);

		// Grid uses four columns. List and APK use one column, and section uses four.
		if (nFlag == BaseFileAdapter.MODE.GRIDVIEW.ordinal()) {
			final GridLayoutManager layoutManager = new GridLayoutManager(mActivity, 4);
			adapter.setMode(BaseFileAdapter.MODE.GRIDVIEW.ordinal());
			recycle_upload.setLayoutManager(layoutManager);
			adapter.setLayoutManager(layoutManager);

			fl_sortmode.setVisibility(View.VISIBLE);

		} else if (nFlag == BaseFileAdapter.MODE.LISTVIEW.ordinal()) {
			final GridLayoutManager layoutManager = new GridLayoutManager(mActivity, 1);
			// When leaving section mode, the saved sort is applied to contentData again before the
			// list layout is used.
			if (nCurrentListModeFlag == BaseFileAdapter.MODE.SECTION.ordinal()) {
				int sort = SharedPreferenceUtil.getInstance().getSort(mActivity, nCurrentTab);

				ll_SortConfLayout.initSortConf(sort, nCurrentTab, SharedPreferenceUtil.getInstance().getTab(getActivity(), nCurrentTab), false);
				Common.getInstance().setSort(adapter, contentData, sort);
			}
			adapter.setMode(BaseFileAdapter.MODE.LISTVIEW.ordinal());
			recycle_upload.setLayoutManager(layoutManager);
			adapter.setLayoutManager(layoutManager);
			fl_sortmode.setVisibility(View.VISIBLE);

		} else if (nFlag == BaseFileAdapter.MODE.SECTION.ordinal()) {
			final GridLayoutManager layoutManager = new GridLayoutManager(mActivity, 4);
			// Section headers are computed from the current list for this tab.
			adapter.setSectionData(adapter.setSection(getActivity(), nCurrentTab, nFlag));
			adapter.setMode(BaseFileAdapter.MODE.SECTION.ordinal());
			adapter.isSelectionCheck();
			recycle_upload.setLayoutManager(layoutManager);
			adapter.setLayoutManager(layoutManager);

			fl_sortmode.setVisibility(View.VISIBLE);
		} else if (nFlag == BaseFileAdapter.MODE.APK.ordinal()) {
			final GridLayoutManager layoutManager = new GridLayoutManager(mActivity, 1);
			// APK mode sorts by ascending modification time and hides both the sort and mode
			// buttons.
			Collections.sort(contentData, FileItemCompare.lastModifiedAsc);
			adapter.setSectionData(adapter.setAPKSection(mActivity, contentData));
			adapter.setMode(BaseFileAdapter.MODE.APK.ordinal());
			adapter.isSelectionCheck();
			recycle_upload.setLayoutManager(layoutManager);
			adapter.setLayoutManager(layoutManager);
			fl_sortmode.setVisibility(View.GONE);
			fl_listmode.setVisibility(View.GONE);
		}
		// The adapter is set again so the RecyclerView rebinds with the new layout manager.
		recycle_upload.setAdapter(adapter);
		nCurrentListModeFlag = nFlag;
		// The final mode is saved for the current tab; init and setCategory read it back.
		SharedPreferenceUtil.getInstance().setTab(mActivity, nCurrentTab, nCurrentListModeFlag);

		setListModeButtonState(nCurrentListModeFlag);
	}

	/**
	 * 리스트 모드 버튼 설정
	 *
	 * @param nMode 모드 값
	 */
	private void setListModeButtonState(int nMode) {
		// The button shows the mode it will switch to: the list icon in grid and section modes,
		// the grid icon otherwise.
		if (BaseFileAdapter.MODE.GRIDVIEW.ordinal() == nMode || BaseFileAdapter.MODE.SECTION.ordinal() == nMode) {
			ib_Listmode.setImageResource(R.drawable.btn_selector_listmode_blue);
		} else {
			ib_Listmode.setImageResource(R.drawable.btn_selector_gridmode_blue);
		}
	}

	/**
	 * 업로드 시작 전 예외 체크
	 */
	private void startUpload() {
		// Asks BackgroundService whether another transfer is running. Only when none is running
		// does it check for folders, show progress and call sendFileid.
		BackgroundService.isFileTransferring(mActivity, FileIDUploadFragment.class, new FileTransferMonitor() {
			@Override
			public void onFileTransferring(boolean bTransfer) {
				if (bTransfer == false) {
					isSended = false;
					boolean bHasFold = false;

					// Folders cannot be sent by file ID, so a single checked folder stops the
					// upload with a dialog.
					for (int i = 0; i < adapter.getCount(); i++) {
						FileItem item = adapter.getItem(i);

						if (item.isCheck() && item.isDirectory()) {
							bHasFold = true;
							break;
						}
					}

					if (bHasFold) {
						DialogOneButtonUtil.getInstance().showFileIDNoSupportFolder(mActivity, null, null);
					} else {

						// Any earlier progress dialog is dismissed so only one is ever shown.
						if (pDlg != null && pDlg.isShowing()) {
							pDlg.dismiss();
							pDlg = null;
						}

						pDlg = ProgressDialog.show(mActivity, null, getString(R.string.Cloud_Upload_Running));

						btn_Upload.setEnabled(false);

						Log.d("mode", "realtime");
						sendFileid();

						((FlyingFileApplication) mActivity.getApplicationContext()).trackerEvent("Fileid 보내기 탭", "파일보내기", "파일보내기");
					}
				} else {
					DialogOneButtonUtil.getInstance().showAlreadyFileTransfer(mActivity, null, null);
				}
			}
		});


	}


	@Override
	public void onItemClick(int position) {

		// A dot item moves up one folder, a missing file shows a toast, a folder is entered, and a
		// file is opened according to its type. Every folder change clears the selection.
		if (adapter == null || adapter.getItem(position) == null) {
			return;
		}

		if (adapter.getItem(position).isDot()) {
			adapter.clearCheck();
			// The adapter's parent file is the folder being shown, so its parent is one level up.
			// For example, /sdcard/A/B becomes /sdcard/A.
			adapter.setParentFile(adapter.getParentFile().getParentFile());
			String strPath = adapter.getParentFile().getAbsolutePath();
			handler.sendMSGUpdateFilelist(strPath);

		} else if (adapter.getItem(position).exists() == false) {
			Toast.makeText(mActivity, mActivity.getString(R.string.non_alive_file), Toast.LENGTH_SHORT).show();

		} else if (adapter.getItem(position).isDirectory()) {
			adapter.clearCheck();
			adapter.setParentFile(adapter.getItem(position));
			handler.sendMSGUpdateFilelist(adapter.getItem(position).getAbsolutePath());

		} else {

			int type = new FileTypeUtil().getFilyType(adapter.getItem(position));

			// 26: apk
			if (type == 26) {
				// For an APK, the package named in the archive is launched. Any failure, such as a
				// null launch intent for a package that is not installed, falls back to
				// executeFile.
				try {
					PackageManager pm = mActivity.getPackageManager();
					PackageInfo packageInfo = pm.getPackageArchiveInfo(adapter.getItem(position).getAbsolutePath(), PackageManager.GET_ACTIVITIES);
					if (packageInfo != null) {
						ApplicationInfo appInfo = packageInfo.applicationInfo;
						Intent intent = pm.getLaunchIntentForPackage(appInfo.packageName);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					}
				} catch (Exception e) {
					e.getStackTrace();
					try {
						FileManager.getInstance().executeFile(mActivity, adapter.getItem(position).getAbsolutePath(), getString(R.string.FileView_FileExecute_Error));
					} catch (Exception ex) {
						ex.getStackTrace();
					}
				}

			// 21: picture
			} else if (nCurrentTab == 1 || (nCurrentTab == 0 && type == 21)) {
				// The gallery receives the adapter's own list through a static field and returns
				// with request 1, which onActivityResult handles.
				DetailGalleryActivity.data = adapter.getAll();
				Intent intent = new Intent(mActivity, DetailGalleryActivity.class);
				intent.putExtra("position", position);
				startActivityForResult(intent, 1);

			} else {
				// file
				FileManager.getInstance().executeFile(mActivity, adapter.getItem(position).getAbsolutePath(), getString(R.string.FileView_FileExecute_Error));
			}
		}

		adapter.isAllCheck();

	}

	// Sends FFFile entries passed in from outside through the same path as sendFileid, but without
	// the folder check or APK renaming. The cap is strict: a total of exactly 10737418240 bytes
	// (10 × 1024³) gets the storage dialog instead of an ID request.
	public void showShare(ArrayList<FFFile> temp) {
		//Check File TRansfer
		BackgroundService.isFileTransferring(mActivity, FileIDUploadFragment.class, new FileTransferMonitor() {
			@Override
			public void onFileTransferring(boolean bTransfer) {
				if (bTransfer) {
					DialogOneButtonUtil.getInstance().showAlreadyFileTransfer(mActivity, null, null);
				} else {
					isSended = false;
					if (pDlg != null && pDlg.isShowing()) {
						pDlg.dismiss();
						pDlg = null;
					}
					// The fragment may have detached while the service check was pending.
					if (mActivity == null) return;

					pDlg = ProgressDialog.show(mActivity, null, getString(R.string.Cloud_Upload_Running));
					btn_Upload.setEnabled(false);

					m_nTotalFileSize = 0;
					realtimeFilelist = new ArrayList<FFFile>(); // fileid 보내기에서 실제 파일 리스트
					try {
						// The secure option applies only when it is on, BackgroundService is
						// running, and no device with a UUID is chosen in the bottom sheet.
						boolean isSecure = SharedPreferenceUtil.getInstance().getFileidSecureOption(mActivity) != 0
							&& Common.getInstance().isRunningService(mActivity, BackgroundService.class.getName())
							&& (bottomSheet.getSelectItem() == null || bottomSheet.getSelectItem().getDeviceUUID() == null);
						ParamFileInfo fileNames = new ParamFileInfo();
						ParamFileInfo fileSizes = new ParamFileInfo();

						for (int i = 0; i < temp.size(); i++) {
							realtimeFilelist.add(temp.get(i));
							m_nTotalFileSize += temp.get(i).getSize();

							fileNames.addString(temp.get(i).getName());
							fileSizes.addLong(temp.get(i).getSize());
						}
						boolean isSend = 10737418240L > m_nTotalFileSize;
						if (isSend) {
							sendFileId2(isSecure, fileNames, fileSizes);
						} else {
							if (transferDialog != null && transferDialog.isShowing())
								transferDialog.dismiss();

							if (pDlg != null && pDlg.isShowing()) {
								pDlg.dismiss();
								pDlg = null;
							}
							btn_Upload.setEnabled(true);
							long max = SharedPreferenceUtil.getInstance().getMaxStorage(mActivity);
							DialogOneButtonUtil.getInstance().showLackOfStorageSize(mActivity, max, null, null);
						}
					} catch (Exception e) {
					}
				}
			}
		});
	}

	@Override
	public void onStartLoadFilelist() {
		// Replaces any progress dialog already showing. show can throw when the activity is gone;
		// that error is ignored.
		if (pDlg != null && pDlg.isShowing()) {
			pDlg.dismiss();
			pDlg = null;
		}

		try {
			pDlg = ProgressDialog.show(mActivity, null, getString(R.string.FileView_FileList_Load_Mobile));
		} catch (Exception e) {

		}
	}

	@Override
	public void onFinishLoadFilelist(String szPath, int i) {
		// Tab 0 remembers the folder just shown so setCategory can reopen it later.
		if (nCurrentTab == 0) {
			tv_Path.setText(szPath);
			app.setStrCurrentMobilePath(szPath);
		}

		// Section and APK modes rebuild their section data from the new list and reset the
		// adapter.
		if (nCurrentListModeFlag == BaseFileAdapter.MODE.SECTION.ordinal()) {
			adapter.setSectionData(adapter.setSection(getActivity(), nCurrentTab, nCurrentListModeFlag));
			recycle_upload.setAdapter(adapter);

		} else if (nCurrentListModeFlag == BaseFileAdapter.MODE.APK.ordinal()) {
			adapter.setSectionData(adapter.setAPKSection(mActivity, contentData));
			recycle_upload.setAdapter(adapter);
		}

		// Snapshot used later by the album dialog to restore the unfiltered list.
		tempList.clear();
		tempList.addAll(contentData);

		handler.sendMSGButtonState(szPath);
		try {
			if (pDlg != null && pDlg.isShowing()) {
				pDlg.dismiss();
				pDlg = null;
			}
		} catch (Exception e) {

		}

		if (SharedPreferenceUtil.getFavorite(getContext()).size() > 0) {
			btn_bottom_receive.setVisibility(View.VISIBLE);
		}

		if (nCurrentTab != 0) {
			// Groups items by parent path and counts them. For example, /a/x.jpg, /a/y.jpg and
			// /b/z.jpg give /a with 2 and /b with 1.
			List<AlbumItem> albumItemList = new ArrayList<AlbumItem>();
			albumAdapter = new AlbumAdapter(getActivity(), android.R.layout.select_dialog_singlechoice, albumItemList, 1);

			for (int idx = 0; idx < contentData.size(); idx++) {
				String strPath = contentData.get(idx).getParent();
				AlbumItem album = new AlbumItem(strPath);
				boolean bExist = false;

				for (int j = 0; j < albumItemList.size(); j++) {
					if (albumItemList.get(j).getPullPath().equals(strPath)) {
						albumItemList.get(j).addCnt();
						bExist = true;
					}
				}

				if (bExist == false) {
					albumItemList.add(album);
				}
			}

			// Sorted by lower-cased path in descending order because of the * -1, so /b comes
			// before /a.
			Collections.sort(albumItemList, new Comparator<AlbumItem>() {
				@Override
				public int compare(AlbumItem item, AlbumItem item2) {
					return item.getPullPath().toLowerCase().compareTo(item2.getPullPath().toLowerCase()) * -1;
				}
			});

			// The All entry goes on top with the full item count. createAlbumListDialog relies on
			// it being at position 0.
			albumItemList.add(0, new AlbumItem(getString(R.string.FileDownloadDialog_All)));
			albumItemList.get(0).setCnt(contentData.size());
			// When albumClass returns true, the section data is rebuilt for the filtered list.
			if (adapter.albumClass(getActivity(), albumAdapter, contentData, nCurrentTab)) {
				preSorting();
			}
			albumAdapter.notifyDataSetChanged();
		}

	}

	@Override
	public void onCheckedChange(int position, int total, long size) {
		handler.sendMSGCheckState(position, total, size);
		if (position > 0) {
			setMobileBtnState(View.VISIBLE);
		} else {
			setMobileBtnState(View.GONE);
		}

		if (position > 0) {
			setMobileBtnState(View.VISIBLE);
		} else {
			setMobileBtnState(View.GONE);
		}

		if (FileUtil.getInstance().getPopupWindow() != null
			&& position == 0) {
			FileUtil.getInstance().getPopupWindow().dismiss();
		}
	}

	// Builds the send list from checked non-folder items and totals their sizes. When the total is
	// under the cap it requests an ID; otherwise it closes the dialogs, re-enables upload and
	// shows the storage limit.
	public void sendFileid() {
		m_nTotalFileSize = 0;
		realtimeFilelist = new ArrayList<FFFile>(); // fileid 보내기에서 실제 파일 리스트
		try {
			boolean isSecure = SharedPreferenceUtil.getInstance().getFileidSecureOption(mActivity) != 0
				&& Common.getInstance().isRunningService(mActivity, BackgroundService.class.getName())
				&& (bottomSheet.getSelectItem() == null || bottomSheet.getSelectItem().getDeviceUUID() == null);
			ParamFileInfo fileNames = new ParamFileInfo();
			ParamFileInfo fileSizes = new ParamFileInfo();
			for (int i = 0; i < adapter.getCount(); i++) {

				FileItem item = adapter.getItem(i);

				if (item.isCheck() && item.isDirectory() == false) {


					FFFile send = new FFFile(item.getName(), item.getAbsolutePath(), item.length());

					// An APK is sent under its app label, for example Foo.apk, with line breaks
					// removed. Pointing sourceDir and publicSourceDir at the archive lets
					// loadLabel read the label from a file that is not installed. When the archive
					// cannot be parsed, the file name is kept.
					if (item.getName().toLowerCase().endsWith(".apk")) {
						PackageManager pm = mActivity.getPackageManager();
						PackageInfo packageInfo = pm.getPackageArchiveInfo(item.getAbsolutePath(), PackageManager.GET_ACTIVITIES);
						if (packageInfo != null) {
							ApplicationInfo appInfo = packageInfo.applicationInfo;
							appInfo.sourceDir = item.getAbsolutePath();
							appInfo.publicSourceDir = item.getAbsolutePath();
							String appName = appInfo.loadLabel(pm).toString().replace("\n", "");
							send.setName(appName + ".apk");
						}
					}

					m_nTotalFileSize += send.getSize();
					fileNames.addString(send.getName());
					fileSizes.addLong(send.getSize());
					realtimeFilelist.add(send);
				}
			}

			// The comparison is strict: a total of exactly 10737418240 bytes is refused.
			boolean isSend = 10737418240L > m_nTotalFileSize;
			if (isSend) {
				sendFileId2(isSecure, fileNames, fileSizes);
			} else {
				if (transferDialog != null && transferDialog.isShowing())
					transferDialog.dismiss();

				if (pDlg != null && pDlg.isShowing()) {
					pDlg.dismiss();
					pDlg = null;
				}

				btn_Upload.setEnabled(true);
				long max = SharedPreferenceUtil.getInstance().getMaxStorage(mActivity);
				DialogOneButtonUtil.getInstance().showLackOfStorageSize(mActivity, max, null, null);
			}
		} catch (Exception e) {

		}
	}

	// Requests a file ID using a free port and this device's IP; the answer arrives in
	// onCreateResponse. Device UUID, type and name are taken from the bottom-sheet choice only
	// when it has a UUID. Otherwise UUID and name are null and type is empty.
	private void sendFileId2(boolean isSecure, ParamFileInfo fileNames, ParamFileInfo fileSizes) {
		String strGCMKey = SharedPreferenceUtil.getInstance().getGCMKey(mActivity);

		int radomPort = Common.getInstance().findFreePort();
		kr.co.zenrarex.webserverfileshare.fileid_realtime.Params p = new kr.co.zenrarex.webserverfileshare.fileid_realtime.Params(LanguageUtil.getInstance().getLanguage(mActivity),
			SharedPreferenceUtil.getInstance().getAccount(mActivity),
			strGCMKey,
			isSecure, fileNames, fileSizes, bottomSheet.getSelectItem() != null && bottomSheet.getSelectItem().getDeviceUUID() != null ? bottomSheet.getSelectItem().getDeviceUUID() : null
			, bottomSheet.getSelectItem() != null && bottomSheet.getSelectItem().getDeviceUUID() != null ? String.valueOf(bottomSheet.getSelectItem().getDeviceType()) : "", bottomSheet.getSelectItem() != null && bottomSheet.getSelectItem().getDeviceUUID() != null ? String.valueOf(bottomSheet.getSelectItem().getDeviceName()) : null);

		p.setAppend(isUseAppend);
		// 256 KiB, the buffer size used by every task and socket stream in this fragment.
		p.setnBufsize(256 * 1024);

		FileidRealtimeTask task = new FileidRealtimeTask(getContext(), this, Common.getInstance().getMobileIp(mActivity), radomPort, FlyingFileApplication.FORCE_VERSION);
		// The pooled executor lets this task run alongside other AsyncTasks instead of queueing
		// behind them on the serial executor.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, p);
		} else {
			task.execute(p);
		}
	}

	@Override
	public void onStatusRealtimeRequest() {

	}

	@Override
	public void onStatusRealtimeResult(StatusRealtimeTaskResult result) {
		if (result == null) {
			if (pDlg != null && pDlg.isShowing()) {
				pDlg.dismiss();
				pDlg = null;
			}
			DialogOneButtonUtil.ButtonCallback cancelCallback = new DialogOneButtonUtil.ButtonCallback() {
				@Override
				public void onButtonClick() {
					btn_Upload.setEnabled(true);
				}
			};
			DialogOneButtonUtil.getInstance().showNoNetwork(mActivity, cancelCallback, null);

			return;
		}
		if (!result.isSuccess()) {
			if (pDlg != null && pDlg.isShowing()) {
				pDlg.dismiss();
				pDlg = null;
			}

			String msg = result.getMsg();

			DialogOneButtonUtil.ButtonCallback buttonCallback = new DialogOneButtonUtil.ButtonCallback() {
				@Override
				public void onButtonClick() {
					// Logout receives the bound service only when its session is connected. The
					// binding is released right after.
					if (Common.getInstance().isRunningService(mActivity, BackgroundService.class.getName())) {
						BackgroundService.bindService(mActivity, FileIDUploadFragment.class.getName(), new BackgroundServiceConnection() {
							@Override
							public void onConnected(ComponentName name, BackgroundServiceBinder service) {
								BackgroundService bs = service.getService();
								if (bs.getSessionInformation().isConnect()) {
									ProcessExitUtil.getInstance().processLogout(mActivity, bs, false, false, 0);
								} else {
									ProcessExitUtil.getInstance().processLogout(mActivity, null, false, false, 0);
								}
								BackgroundService.unBindService(mActivity, FileIDUploadFragment.class.getName(), this);
							}
						});
					} else {
						ProcessExitUtil.getInstance().processLogout(mActivity, null, false, false, 0);
					}
				}
			};

			String title = getString(R.string.dialog_title_file_send);
			DialogOneButtonUtil.getInstance().showDialog(mActivity, title, msg, buttonCallback, null);

			return;
		}

		m_nTotalFileSize = 0l;
		realtimeFilelist = new ArrayList<FFFile>(); // fileid 보내기에서 실제 파일 리스트

		if (SharedPreferenceUtil.getFavorite(getContext()).size() > 0) {
			btn_bottom_receive.setVisibility(View.VISIBLE);
		}

		if (result != null) {
			try {
				long nUsed = result.getUsed();
				long nMax = result.getMax();
				long nRemaing = nMax - nUsed;

				boolean isSecure = SharedPreferenceUtil.getInstance().getFileidSecureOption(mActivity) != 0
					&& Common.getInstance().isRunningService(mActivity, BackgroundService.class.getName())
					&& (bottomSheet.getSelectItem() == null || bottomSheet.getSelectItem().getDeviceUUID() == null);
				ParamFileInfo fileNames = new ParamFileInfo();
				ParamFileInfo fileSizes = new ParamFileInfo();
				for (int i = 0; i < adapter.getCount(); i++) {

					FileItem item = adapter.getItem(i);

					if (item.isCheck() && item.isDirectory() == false) {
						FFFile send = new FFFile(item.getName(), item.getAbsolutePath(), item.length());

						m_nTotalFileSize += send.getSize();
						fileNames.addString(send.getName());
						fileSizes.addLong(send.getSize());
						realtimeFilelist.add(send);
					}
				}

				boolean isSend = nRemaing > m_nTotalFileSize;
				if (isSend) {
					sendFileId2(isSecure, fileNames, fileSizes);
				} else {
					if (transferDialog != null && transferDialog.isShowing())
						transferDialog.dismiss();

					if (pDlg != null && pDlg.isShowing()) {
						pDlg.dismiss();
						pDlg = null;
					}

					btn_Upload.setEnabled(true);
					long max = SharedPreferenceUtil.getInstance().getMaxStorage(mActivity);
					DialogOneButtonUtil.getInstance().showLackOfStorageSize(mActivity, max, null, null);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		bottomSheet.refresh();

	}

	@Override
	public void onCreateRequest() {
		// The upload button is re-enabled one second after the ID request starts.
		btn_Upload.postDelayed(new Runnable() {
			@Override
			public void run() {
				btn_Upload.setEnabled(true);
			}
		}, 1000);
	}

	@Override
	public void onCreateResponse(Result result) {
		try {
			Log.e("KHY", "onCreateResponse()");
			// The activity may be gone by the time the server answers; nothing is shown then.
			if (mActivity == null) return;

			if (pDlg != null && pDlg.isShowing()) {
				pDlg.dismiss();
				pDlg = null;
			}

			// A null result means the server could not be reached; a failed result shows the
			// server's own message.
			if (result == null || !result.isSuccess()) {
				if (transferDialog != null && transferDialog.isShowing()) {
					transferDialog.dismiss();
					transferDialog = null;
				}
				String title = getString(R.string.dialog_title_file_send);

				if (result == null) {
					DialogOneButtonUtil.getInstance().showDialog(mActivity, title, getString(R.string.fileid_server_notconnect), null, null);
				} else {
					DialogOneButtonUtil.getInstance().showDialog(mActivity, title, result.getMsg(), null, null);
				}
			} else {

				final String fileid = result.getFileid();
				try {
					// The previous session is shut down before it is replaced, and any error from
					// that is ignored.
					if (sendTask != null) {
						sendTask.shutdownSession();
					}
				} catch (Exception e) {
				}

				sendTask = new SendTask(getContext(), this, mActivity.getPackageManager());
				sendTask.setFileid(fileid);

				// The service keeps a reference to the new task. The binding is released once the
				// task is handed over.
				BackgroundService.bindService(mActivity, FileIDUploadFragment.class.getName(), new BackgroundServiceConnection() {
					@Override
					public void onConnected(ComponentName name, BackgroundServiceBinder service) {
						BackgroundService bs = service.getService();
						bs.setSendTask(sendTask);
						BackgroundService.unBindService(mActivity, FileIDUploadFragment.class.getName(), this);
					}
				});

				// The callback is set before isConnectServer starts the listener thread, because
				// getTCPFileList calls it from that thread.
				setFileIDTcpConnectCallback(new FileIDTcpConnectCallback() {
					@Override
					public void onConnectTcp(boolean isSuccess) {
						Log.d("KHY", "isSuccess Callback: " + isSuccess);
						// The socket is handed to the task whatever the outcome; only success
						// continues to the skip-list request.
						sendTask.setSocket(socket);
						isTcpConnect = isSuccess;
						if (isSuccess) {

							// This callback runs on a worker thread, so the dialog title change is
							// posted to the main looper.
							Handler handler = new Handler(Looper.getMainLooper()); // To Main Thread
							handler.post(new Runnable() {
								@Override
								public void run() {
									if (transferDialog != null) {
										try {
											transferDialog.setTitle(getString(R.string.HomeView_ConnectingMode_Direct_TransferMode));
										} catch (Exception e) {
										}
									}
								}
							});

							SkipListTaskParams params = new SkipListTaskParams();
							params.setBufsize(256 * 1024);
							params.setFileid(fileid);
							params.setLang(LanguageUtil.getInstance().getLanguage(mActivity));

							SkipListTask task = new SkipListTask(mActivity, new SkipListTaskListener() {
								@Override
								public void onSkipListRequest() {

								}

								@Override
								public void onSkipListResult(SkipListTaskResult result) {
									bottomSheet.setSelectItem(null);
									tv_bottom_receive.setText(getResources().getString(R.string.bottom_default_select));
									if (SharedPreferenceUtil.getFavorite(getContext()).size() > 0) {
										btn_bottom_receive.setVisibility(View.VISIBLE);
									}
									result.getItemList();

									// The direct path starts with an empty sender and no skip map.
									// The receiver's skip list already reached sendTask through
									// setSkipfileList in getTCPFileList.
									startSendOnPush(sendTask, "", fileid, null);
								}
							});

							if (Build.VERSION.SDK_INT >= 11) {
								task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
							} else {
								task.execute(params);
							}
						}
					}
				});

				Log.e("KHY", "result.getPort(): " + result.getPort());

				// The listener thread starts before the dialog is built. The callback therefore
				// checks transferDialog for null.
				isConnectServer(result.getPort(), sendTask);

				if (transferDialog != null && transferDialog.isShowing())
					transferDialog.dismiss();

				transferDialog = new FileTransferDialog(mActivity, 0, false, true, "FLYINGFILE");
				transferDialog.show();

				if (bottomSheet.getSelectItem() != null && bottomSheet.getSelectItem().getDeviceUUID() != null) {
					transferDialog.setSelectDirect(bottomSheet.getSelectItem());
				}
				transferDialog.setTitle(getString(R.string.Dialog_FileDownload_Title));

				String progressMsg = getString(R.string.Cloud_Dialog_Init_Ment);

				// 전체 파일 개수 설정
				if (transferDialog != null) {
					transferDialog.setProgressFileCnt(0, realtimeFilelist.size(), progressMsg);
				}

				NetworkChangeReceiver.setChangeListener(this);

				if (transferDialog != null) {
					transferDialog.setnTotalCount(realtimeFilelist.size());
					transferDialog.setRealTime(true);
				}
				// The copy button puts the file ID on the clipboard, choosing the clipboard API by
				// SDK level.
				transferDialog.setFileID(result.getFileid(), bottomSheet.getSelectItem() != null && bottomSheet.getSelectItem().getDeviceUUID() != null, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (Build.VERSION.SDK_INT > 11) {
							try {
								ClipboardManager clipboard = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
								clipboard.setPrimaryClip(ClipData.newPlainText("LABEL", fileid));
								Toast.makeText(mActivity, "클립보드에 저장하였습니다.", Toast.LENGTH_SHORT).show();
							} catch (Exception e) {
							}

						} else {
							android.text.ClipboardManager clip = (android.text.ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
							clip.setText(fileid);
							Toast.makeText(mActivity, "클립보드에 저장하였습니다.", Toast.LENGTH_SHORT).show();
						}

					}
				});

				// Cancel before sending begins: the session is shut down off the main thread, the
				// sockets are closed with the flags kept, and the server is told to cancel and
				// delete the ID. startSendOnPush replaces this listener once sending starts.
				transferDialog.setOnCancelListener(getString(R.string.Caption_Button_Cancel), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						new Thread(new Runnable() {
							@Override
							public void run() {
								sendTask.shutdownSession();
							}
						}).start();

						Log.e("KHY", "Oncancel3 isTcpConnect: " + isTcpConnect);
						transferDialog.setFinish(true, true);
						transferDialog.dismiss();
						transferDialog = null;
						GCMListener.setTouchListener(null);

						//서버 소켓 종료
						closeSocket(false);

						CancelTaskParams cp = new CancelTaskParams();
						cp.setFileid(fileid);
						cp.setLang(LanguageUtil.getInstance().getLanguage(mActivity));
						CancelTask cTask = new CancelTask(null);
						if (Build.VERSION.SDK_INT >= 11) {
							cTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, cp);
						} else {
							cTask.execute(cp);
						}

						Language lang = LanguageUtil.getInstance().getLanguage(mActivity);
						kr.co.zenrarex.webserverfileshare.fileiddel_realtime.FileidDel_RealtimeTaskParams params = new FileidDel_RealtimeTaskParams(fileid, lang);
						params.setnBufsize(256 * 1024);
						FileidDel_RealtimeTask delTask = new FileidDel_RealtimeTask(null);

						if (Build.VERSION.SDK_INT >= 11) {
							delTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
						} else {
							delTask.execute(params);
						}
					}
				});

				transferDialog.setOnCloseListener(getString(R.string.Caption_Button_Close), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						transferDialog.dismiss();
						transferDialog = null;
					}
				});
				// Sharing with friends is offered only when no device with a UUID was chosen.
				if (bottomSheet.getSelectItem() == null || bottomSheet.getSelectItem().getDeviceUUID() == null)
					transferDialog.setOnSendToFriendsListener(getString(R.string.Cloud_SendToFriendFileID), new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							boolean isSecure = SharedPreferenceUtil.getInstance().getFileidSecureOption(mActivity) != 0
								&& Common.getInstance().isRunningService(mActivity, BackgroundService.class.getName())
								&& (bottomSheet.getSelectItem() == null || bottomSheet.getSelectItem().getDeviceUUID() == null);
							ShareUtil.getInstance().showFileidShare(mActivity, fileid, SharedPreferenceUtil.getInstance().getAccount(mActivity), getString(R.string.Cloud_SendToFriendFileID),
								isSecure, Common.getInstance().isRunningService(mActivity, BackgroundService.class.getName()));
						}
					});

				Log.e("KHY", "onTouch() isTcpConnect222: " + isTcpConnect);

				// A push picks the route: relay when it is flagged as server or the address is
				// incomplete, direct otherwise. synchronized stops two pushes from running this at
				// the same time.
				GCMListener.setTouchListener(new TouchPushListener() {
					@Override
					public synchronized void onTouch(String sender, String fileid, String receiver_ip, String port, boolean isServer) {

						Log.e("KHY", "isSuccess 2: " + isUseAppend + "isServer" + isServer + "receiver_ip" + receiver_ip + "port" + port);

						if (isServer || receiver_ip == null || port == null) {
							// closeSocket(true) drops the listener and clears isTcpConnect, so the
							// send is logged as relay.
							closeSocket(true);
							// isServer == true 이면 서버경유
							Log.e("KHY", "onTouch() isUseAppend: 서버경유 " + isUseAppend);
							connectionServer(fileid, sender);
						} else {
							// isTcpConnect is set before closeSocket(false), which leaves it
							// alone, so the send is logged as direct.
							isTcpConnect = true;
							closeSocket(false);
							isConnectServer(fileid, receiver_ip, sender, port, sendTask);
						}
					}
				});
			}
		} catch (Exception e) {
		}
	}

	// Relay path: asks the server for the skip list, then starts the send with that list and the
	// sender. It is called from onTouch and from a failed direct dial, possibly off the main
	// thread, so the title update is posted to the main looper.
	private void connectionServer(final String fileid, final String sender) {
		if (isUseAppend) {
			Handler handler = new Handler(Looper.getMainLooper()); // To Main Thread
			handler.post(new Runnable() {
				@Override
				public void run() {
					try {
						if (transferDialog != null) {
							transferDialog.setTitle(getString(R.string.HomeView_ConnectingMode_Server_TransferMode));
							transferDialog.setServerConnect(true);
						}
					} catch (Exception e) {
					}
				}
			});
		}

		SkipListTaskParams params = new SkipListTaskParams();
		params.setBufsize(256 * 1024);
		params.setFileid(fileid);
		params.setLang(LanguageUtil.getInstance().getLanguage(mActivity));

		SkipListTask task = new SkipListTask(mActivity, new SkipListTaskListener() {
			@Override
			public void onSkipListRequest() {

			}

			@Override
			public void onSkipListResult(SkipListTaskResult result) {
				bottomSheet.setSelectItem(null);
				tv_bottom_receive.setText(getResources().getString(R.string.bottom_default_select));
				if (SharedPreferenceUtil.getFavorite(getContext()).size() > 0) {
					btn_bottom_receive.setVisibility(View.VISIBLE);
				}
				// Unlike the direct path, the server's skip map and the push sender are passed on
				// to the send.
				Map<Integer, Long> skipList = result.getItemList();

				startSendOnPush(sendTask, sender, fileid, skipList);
			}
		});

		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
	}

	// Starts the SendTask for realtimeFilelist and switches the dialog's cancel and dismiss
	// handling to the sending phase. It returns at once when the dialog is gone, that is, when the
	// user cancelled or closed it before routing finished.
	private void startSendOnPush(final SendTask task, String sender, final String strFileid, Map<Integer, Long> skipList) {
		if (transferDialog == null) {
			return;
		}
		kr.co.zenrarex.webserverfileshare.send_realtime.Params p = new kr.co.zenrarex.webserverfileshare.send_realtime.Params(
			LanguageUtil.getInstance().getLanguage(mActivity),
			SharedPreferenceUtil.getInstance().getAccount(mActivity),
			strFileid,
			realtimeFilelist,
			sender,
			m_nTotalFileSize);

		p.setnBufsize(256 * 1024);

		p.setSkipList(skipList);
		// The transfer log receives the total size, the file count, and 0 for direct or 1 for
		// relay, taken from isTcpConnect.
		FileTransferLogAsyncTask logTask = new FileTransferLogAsyncTask(mActivity, m_nTotalFileSize, realtimeFilelist.size(), 4, -1, isTcpConnect ? 0 : 1);
		logTask.execute();

		if (Build.VERSION.SDK_INT >= 11) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, p);
		} else {
			task.execute(p);
		}
		// The touch listener is cleared so later pushes for this ID cannot start a second send.
		GCMListener.setTouchListener(null);

		// Cancel during sending: the task is stopped off the main thread and detached from the
		// service, the sockets are dropped with the flags cleared, the server is told to cancel,
		// and the dialog shows how many files finished.
		transferDialog.setOnCancelListener(getString(R.string.Caption_Button_Cancel), new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				new Thread(new Runnable() {
					@Override
					public void run() {
						task.shutdownSession();
					}
				}).start();

				BackgroundService.bindService(mActivity, FileIDUploadFragment.class.getName(), new BackgroundServiceConnection() {
					@Override
					public void onConnected(ComponentName name, BackgroundServiceBinder service) {
						BackgroundService bs = service.getService();
						bs.setSendTask(null);
						BackgroundService.unBindService(mActivity, FileIDUploadFragment.class.getName(), this);
					}
				});

                Log.e("KHY", "Oncancel1 isTcpConnect: " + isTcpConnect);
				closeSocket(true);
				Language lang = LanguageUtil.getInstance().getLanguage(mActivity);
				CancelTaskParams cp = new CancelTaskParams();
				cp.setFileid(strFileid);
				cp.setLang(lang);
				CancelTask cTask = new CancelTask(null);
				if (Build.VERSION.SDK_INT >= 11) {
					cTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, cp);
				} else {
					cTask.execute(cp);
				}

				Log.d("CloudUploadFragment", "onClick - nSuccessedCnt : " + nSuccessedCnt);
				transferDialog.setFinish(true, true, nSuccessedCnt);
				GCMListener.setTouchListener(null);
			}
		});

		// Any dismissal of the dialog deletes the file ID on the server.
		transferDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				DialogTwoButton.instance = null;

				Language lang = LanguageUtil.getInstance().getLanguage(mActivity);
				kr.co.zenrarex.webserverfileshare.fileiddel_realtime.FileidDel_RealtimeTaskParams params = new FileidDel_RealtimeTaskParams(strFileid, lang);
				params.setnBufsize(256 * 1024);
				FileidDel_RealtimeTask delTask = new FileidDel_RealtimeTask(null);

				if (Build.VERSION.SDK_INT >= 11) {
					delTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
				} else {
					delTask.execute(params);
				}
			}
		});
	}

	// Waits on a worker thread for the receiver to connect to port, then runs the handshake. The
	// new listener is stored in svrsocket before the old one is closed. The catch compares the
	// two: if svrsocket no longer points at this listener, something else closed or replaced it,
	// and the failure is ignored.
	private void isConnectServer(final int port, final SendTask task) {
		new Thread(new Runnable() {
			@Override

			public void run() {
				ServerSocket listener = null;
				try {
					ServerSocket previous = svrsocket;
					listener = new ServerSocket();
					svrsocket = listener;
					if (previous != null) {
						try {
							previous.close();
						} catch (IOException ignored) {
						}
					}
					listener.bind(new InetSocketAddress(port));
					// Blocks until a receiver connects or the listener is closed from another
					// thread.
					socket = listener.accept();
					socket.setKeepAlive(true);
					getTCPFileList(task);
					Log.e("KHY", "이야 소캣 들어 온다~~!");
				} catch (Exception e) {
					e.printStackTrace();
					// For example, when onTouch chooses relay, closeSocket(true) nulls svrsocket
					// and accept throws. svrsocket no longer equals listener, so no failure
					// callback interrupts the relay.
					if (listener != null && svrsocket != listener) {
						// 다른 경로에서 이미 대기 소켓을 닫은 경우 현재 연결 상태를 유지
						return;
					}
					if (fileIDTcpConnectCallback != null) {
						fileIDTcpConnectCallback.onConnectTcp(false);
					}
					closeSocket(true);
				}
			}
		}).start();
	}

	// Dials the receiver's address from the push with a 2-second timeout. Any failure, including a
	// non-numeric port, falls back to the relay path with the same fileid and sender.
	private void isConnectServer(final String fileid, final String receiver_ip, final String sender, final String port, final SendTask task) {

		new Thread(new Runnable() {
			@Override

			public void run() {
				try {
					socket = new Socket();
					SocketAddress socketAddress = new InetSocketAddress(receiver_ip, Integer.parseInt(port));
					socket.connect(socketAddress, 2000); //2초 후 타임아웃
					getTCPFileList(task);
					Log.e("KHY", "이야 소캣 들어 온다~~!");
				} catch (Exception e) {
					e.printStackTrace();
					closeSocket(false);
					Log.e("isUseAppend: 서버경유isUseAppend: 서버경유");
					connectionServer(fileid, sender);
				}

				Log.e("KHY", "socket end ");
			}
		}).start();
	}

	// Receiver handshake. It reads a 4-byte big-endian count and, when the count is positive, a
	// 4-byte length followed by that many bytes of UTF-8 skip list. Next it reads one peer byte
	// and replies with one crypt byte. Any short read, negative value or write error reports false
	// and closes the sockets.
	private void getTCPFileList(SendTask task) {

		try {
			byte[] buffer4size = new byte[4];
			byte[] buffer4length = new byte[4];

			BufferedInputStream bis = new BufferedInputStream(socket.getInputStream(), 256 * 1024);
			BufferedOutputStream bos = new BufferedOutputStream(socket.getOutputStream(), 256 * 1024);
			TcpUtil tcpUtil = new TcpUtil();
			int start = 0;
			int end = buffer4size.length;

			if (!tcpUtil.recv(end - start, bis, buffer4size)) {
				throw new IOException("ECONNRESET");
			}
			// A negative count aborts. A count of zero skips the skip-list block and goes straight
			// to the peer byte.
			int where = UnitTransfer.getInstance().byteArrayToInt(buffer4size, ByteOrder.BIG_ENDIAN);
			Log.e("KHY", "fileCnt: " + where);

			if (where < 0)
				throw new IOException("ECONNRESET");
			if (where > 0) {
				start = 0;
				end = buffer4length.length;

				if (!tcpUtil.recv(end - start, bis, buffer4length)) {
					throw new IOException("ECONNRESET");
				}
				where = UnitTransfer.getInstance().byteArrayToInt(buffer4length, ByteOrder.BIG_ENDIAN);
				Log.e("KHY", "fileListLength: " + where);

				if (where < 0)
					throw new IOException("ECONNRESET");

				// The list is read in chunks of at most 256 KiB. For example, a length of 600000
				// reads 262144, 262144 and then 75712 bytes.
				int chunkSize = Math.min(where, 256 * 1024);
				ByteArrayOutputStream received = new ByteArrayOutputStream(chunkSize);
				byte[] chunk = new byte[chunkSize];
				int remaining = where;

				while (remaining > 0) {
					int len = Math.min(remaining, chunk.length);
					if (!tcpUtil.recv(len, bis, chunk)) {
						throw new IOException("ECONNRESET");
					}
					received.write(chunk, 0, len);
					remaining -= len;
				}

				byte[] data = received.toByteArray();

				String fileList = new String(data, StandardCharsets.UTF_8);
				Log.e("KHY", "SkipfileList: " + fileList);
				task.setSkipfileList(fileList);
			}


			buffer4size = new byte[1];
			start = 0;
			end = buffer4size.length;

			if (!tcpUtil.recv(end - start, bis, buffer4size)) {
				throw new IOException("ECONNRESET");
			}
			// One byte from the peer; the value 2 forces encryption off below.
			byte intOsType = buffer4size[0];

			boolean isCrypt = SharedPreferenceUtil.getInstance().getCrypt(getContext().getApplicationContext());

			byte[] buf = new byte[1];
			// Reply 1 when the crypt preference is on and the peer byte is not 2, else 0. The
			// field sendTask gets the same setting.
			buf[0] = (byte) (isCrypt ? 1 : 0);
			if (intOsType == 2) {
				buf[0] = (byte) 0;
			}
			sendTask.setCrypt(buf[0] == 1);

			Log.d("KHY", "[FileID Send] isCrypt : " + isCrypt + " intOsType : " + intOsType);

			try {
				ByteBuffer bb = ByteBuffer.allocate(buf.length);

				bb.put(buf);

				bos.write(bb.array(), 0, bb.array().length);
				bos.flush();
			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			}

			// Success is reported only after the reply byte has been flushed.
			if (fileIDTcpConnectCallback != null) {
				fileIDTcpConnectCallback.onConnectTcp(true);
			}

		} catch (Exception e) {
			e.printStackTrace();
			// A failure reports false first, then closes the sockets with the transfer flags
			// cleared.
			if (fileIDTcpConnectCallback != null) {
				fileIDTcpConnectCallback.onConnectTcp(false);
			}
			closeSocket(true);
		}
	}

	@Override
	public void onSendRequest(long totalSize) {
		// Marks a transfer as started, resets the finished count and zeroes the dialog's progress
		// against totalSize.
		FileIDFragment.isTransfer = true;

		nSuccessedCnt = 0;
		if (transferDialog != null && transferDialog.isShowing()) {
			transferDialog.setProgress(null, 0, 0l, totalSize, null);
		}

		isTransferring = true;
	}

	@Override
	public void onServerLog(final boolean isDirect, final long totalSize) {
		// The usage record is sent on a worker thread, tagged direct or relay by isDirect.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					ProductionUtil.getInstance().addDataPacket(mActivity, SharedPreferenceUtil.getInstance().getAccount(mActivity), SharedPreferenceUtil.getInstance().getPassword(mActivity), totalSize, (isDirect ? ProductionUtil.USER_CONNET.ID_DIRECT.ordinal() : ProductionUtil.USER_CONNET.ID_RELAY.ordinal()), 2, 0);
				} catch (Exception e) {
				}
			}
		}).start();
	}

	@Override
	public void onSendFinish(int jumpCnt) {
		try {
			// Closes the sockets and clears the transfer flags before any UI work, so the close
			// still happens if the activity is gone.
			closeSocket(true);
			ProcessExitUtil.getInstance().setTempSendTask(null);

			if (mActivity == null) return;

			if (transferDialog != null && transferDialog.isShowing()) {
				transferDialog.setJumpCnt(jumpCnt);
				transferDialog.setFinish(false, false);
				// isCheck on the dialog decides whether it closes right after finishing.
				if (transferDialog.isCheck()) {
					transferDialog.dismiss();
				}

				if (AppReviewUtil.getInstance().isHaveReview(mActivity) == false) {
					AppReviewUtil.getInstance().setUpSuccessTransfer(mActivity);
				}
			}
			// A completed send clears check-all and every selection.
			boolean state = (boolean) ib_CheckAll.getTag();
			if (state) {
				ib_CheckAll.setTag(false);
				ib_CheckAll.setImageBitmap(bitmap_Uncheck);
			}

			adapter.clearCheck();
			adapter.notifyDataSetChanged();

			nSuccessedCnt = 0;
			SharedPreferenceUtil.getInstance().setTutorialView3(mActivity, true);

			isTransferring = false;
			// The network listener is removed so later network changes do not touch a finished
			// transfer.
			NetworkChangeReceiver.setChangeListener(null);
		} catch (Exception e) {
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// mActivity is kept for the rest of the fragment; onDetach sets it to null.
		this.mActivity = activity;
	}

	@Override
	public void onDetach() {
		// Closing the listener unblocks a pending accept. Because svrsocket is nulled, that thread
		// exits without reporting a failure.
		super.onDetach();
		this.mActivity = null;
		if (svrsocket != null) {
			try {
				svrsocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			svrsocket = null;
		}
	}

	@Override
	public void onSendError(int jumpCnt) {
		// On error the sockets close with the flags cleared, and the dialog shows the jump count
		// and the number of files finished.
		closeSocket(true);
		Log.d("CloudUploadFragment", "onSendError() - nSuccessedCnt : " + nSuccessedCnt);
		if (transferDialog != null && transferDialog.isShowing()) {
			transferDialog.setJumpCnt(jumpCnt);
			transferDialog.setFinish(true, false, nSuccessedCnt);
		}

		isTransferring = false;
		NetworkChangeReceiver.setChangeListener(null);

	}

	@Override
	public void onSendProgress(int index, long totalSize, long fileSize, final String name) {
		// A negative index is clamped to 0 so the finished count never goes below zero.
		if (transferDialog != null && transferDialog.isShowing()) {
			transferDialog.setProgress(name, index, totalSize, fileSize, null);
			nSuccessedCnt = index;

			if (nSuccessedCnt < 0) {
				nSuccessedCnt = 0;
			}
		}
	}

	@Override
	public void onOneFileComplete(int index, long totalSize, long fileSize, final String name) {
		// Counts one more finished file; the count is shown if the send is cancelled or fails.
		FileIDFragment.isTransfer = false;
		if (transferDialog != null && transferDialog.isShowing()) {
			transferDialog.setProgress(name, index, totalSize, fileSize, null);
		}

		Log.d("CloudUploadFragment", "onOneFileComplete - nSuccessedCnt : " + nSuccessedCnt);
		nSuccessedCnt++;
	}

	@Override
	public void onChangeNetwork(int newType) {
		// 333: 파일 전송 중 네트워크 변경
		if (newType == 333) {
			// The listener is removed first so the same change is handled only once.
			NetworkChangeReceiver.setChangeListener(null);

			// Acts only while the dialog is open and not finished. During sending, the task is
			// stopped off the main thread, detached from the service and marked failed. Before
			// sending, an error dialog replaces the transfer dialog.
			if (transferDialog != null && transferDialog.isShowing() && transferDialog.isFinish() == false) {
				if (isTransferring) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							if (sendTask != null)
								sendTask.shutdownSession();
						}
					}).start();

					BackgroundService.bindService(mActivity, FileIDUploadFragment.class.getName(), new BackgroundServiceConnection() {
						@Override
						public void onConnected(ComponentName name, BackgroundServiceBinder service) {
							BackgroundService bs = service.getService();
							bs.setSendTask(null);
							BackgroundService.unBindService(mActivity, FileIDUploadFragment.class.getName(), this);
						}
					});
					transferDialog.setFinish(true, false);
					GCMListener.setTouchListener(null);
				} else {
					DialogOneButtonUtil.getInstance().showFileIDNetworkError(mActivity, null, null);
					transferDialog.setFinish(true, false);
					transferDialog.dismiss();
					transferDialog = null;
					GCMListener.setTouchListener(null);
				}
			}
		}
	}

	public void closeSocket(boolean isNull) {

		// isNull true also clears the transfer flags. false keeps isTcpConnect, as the direct
		// route in onTouch needs.
		if (isNull) {
			FileIDFragment.isTransfer = false;
			isTcpConnect = false;
		}

		try {
			// The peer socket is closed only when it reports connected; the listener is closed
			// whenever it is set.
			if (socket != null && socket.isConnected()) {
				socket.close();
				socket = null;
			}

			if (svrsocket != null) {
				svrsocket.close();
				svrsocket = null;
			}
		} catch (Exception e) {

		}
	}

	@Override
	public void onSortNameConf(boolean isAsc) {
		// Name and size sorts only refresh the list. Date and taken sorts also call preSorting.
		// Each sort closes the panel afterwards.
		adapter.sortLikeWindowsFileName(isAsc);
		adapter.notifyDataSetChanged();
		ll_SortConfLayout.toggleShow(new SortConfLayout.ToggleLisener() {
			@Override
			public void onToggle(boolean bToggle) {

			}
		}, nCurrentTab);
	}

	@Override
	public void onSortDateConf(boolean isAsc) {
		adapter.sortDate(isAsc);
		// After a date sort, section data is rebuilt from the new order.
		preSorting();
		adapter.notifyDataSetChanged();
		ll_SortConfLayout.toggleShow(new SortConfLayout.ToggleLisener() {
			@Override
			public void onToggle(boolean bToggle) {

			}
		}, nCurrentTab);
	}

	@Override
	public void onSortSizeConf(boolean isAsc) {
		adapter.sortFileSize(isAsc);
		adapter.notifyDataSetChanged();
		ll_SortConfLayout.toggleShow(new SortConfLayout.ToggleLisener() {
			@Override
			public void onToggle(boolean bToggle) {

			}
		}, nCurrentTab);
	}

	@Override
	public void onSortTakenConf(boolean isAsc) {
		adapter.sortTaken(isAsc);
		// After a taken sort, section data is rebuilt from the new order.
		preSorting();
		adapter.notifyDataSetChanged();
		ll_SortConfLayout.toggleShow(new SortConfLayout.ToggleLisener() {
			@Override
			public void onToggle(boolean bToggle) {

			}
		}, nCurrentTab);
	}

	// Acts only in section mode: it recomputes sections from the current order and resets a
	// four-column layout. Other modes rely on notifyDataSetChanged alone.
	public void preSorting() {
		if (nCurrentListModeFlag == BaseFileAdapter.MODE.SECTION.ordinal()) {
			final GridLayoutManager layoutManager = new GridLayoutManager(mActivity, 4);
			adapter.setSectionData(adapter.setSection(getActivity(), nCurrentTab, nCurrentListModeFlag));
			adapter.setMode(BaseFileAdapter.MODE.SECTION.ordinal());
			adapter.isSelectionCheck();
			recycle_upload.setLayoutManager(layoutManager);
			adapter.setLayoutManager(layoutManager);
		}
	}

	/**
	 * Cloud UI 변경 및 init 핸들러 class
	 */
	public class CloudUploadFragmentHandler extends Handler {
		/**
		 * Each message carries one of these values under "flag" in its Bundle.
		 * FLAG_PROGRESS_DIALOG_SHOW has no case in handleMessage and falls to default.
		 */
		public static final int FLAG_UPDATE_FILELIST = 1;
		public static final int FLAG_PROGRESS_DIALOG_SHOW = 2;
		public static final int FLAG_UPDATE_CHECK_STATE = 4;
		public static final int TYPE_UI_CHANGE_FILEVIEW_BUTTONSTATE = 5;

		/**
		 * 카테고리 파일 리스트 갱신 알림 메시지 전송
		 *
		 * @param category 갱신할 카테고리
		 * @param sort     정렬 값
		 */
		public void sendMSGUpdateFilelist(int category, int sort) {
			// No path is added, so handleMessage loads by category.
			Bundle b = new Bundle();
			b.putInt("flag", FLAG_UPDATE_FILELIST);
			b.putInt("category", category);
			b.putInt("sort", sort);

			Message msg = new Message();
			msg.setData(b);
			sendMessage(msg);
		}

		/**
		 * 파일 리스트 갱신 알림 메시지 전송
		 *
		 * @param strPath 갱신할 파일리스트 경로
		 */
		public void sendMSGUpdateFilelist(String strPath) {
			Bundle b = new Bundle();
			b.putInt("flag", FLAG_UPDATE_FILELIST);
			b.putString("path", strPath);
			// Category 0 tells handleMessage to load from the path instead of a category.
			b.putInt("category", 0);

			Message msg = new Message();
			msg.setData(b);
			sendMessage(msg);
		}

		/**
		 * 프로그래스 표시 알림 메시지 전송
		 */
		public void sendMSGShowProgressDialog() {
			Bundle b = new Bundle();
			b.putInt("flag", FLAG_PROGRESS_DIALOG_SHOW);

			Message msg = new Message();
			msg.setData(b);
			sendMessage(msg);
		}

		/**
		 * 선택 상태 갱신 메시지 전송
		 */
		public void sendMSGCheckState(int check, int totalCount, long totalSize) {
			// handleMessage reads only "selected" and "size"; "total" is carried but not used
			// there.
			Bundle b = new Bundle();
			b.putInt("flag", FLAG_UPDATE_CHECK_STATE);
			b.putInt("selected", check);
			b.putInt("total", totalCount);
			b.putLong("size", totalSize);

			Message msg = new Message();
			msg.setData(b);
			sendMessage(msg);
		}

		/**
		 * 버튼 상태 설정 메시지 전송
		 *
		 * @param strPath 버튼 상태를 갱신할 경로
		 */
		public void sendMSGButtonState(String strPath) {
			Bundle b = new Bundle();
			b.putInt("flag", TYPE_UI_CHANGE_FILEVIEW_BUTTONSTATE);
			b.putString("path", strPath);

			Message msg = new Message();
			msg.setData(b);
			sendMessage(msg);
		}

		/**
		 * 핸들러 메시지 처리
		 *
		 * @param msg 메시지 객체
		 */
		@Override
		public void handleMessage(Message msg) {

			try {
				// Missing keys read as 0, so path messages get sort 0 and fall back to the saved
				// sort.
				Bundle b = msg.getData();
				int nFlag = b.getInt("flag");
				int index = b.getInt("category");
				int sort = b.getInt("sort");

				switch (nFlag) {
					case FLAG_UPDATE_FILELIST:
						if (sort == 0)
							sort = SharedPreferenceUtil.getInstance().getSort(mActivity, nCurrentTab);

						if (index == 0) {
							String path = b.getString("path");
							File check = new File(path);

							// Walks up to the nearest folder that exists. For example, a deleted
							// /sdcard/A/B loads /sdcard/A.
							while (true) {
								if (check.exists()) {
									break;
								} else {
									check = check.getParentFile();
								}
							}
							path = check.getAbsolutePath();
							// Folder loads pass the path and true; category loads pass a null path
							// and false.
							ExplorerTask explorerTask = new ExplorerTask(mActivity, adapter, path, index, sort, true);
							explorerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						} else {
							ExplorerTask explorerTask = new ExplorerTask(mActivity, adapter, null, index, sort, false);
							explorerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						}
						break;
					case FLAG_UPDATE_CHECK_STATE:
						int selected = b.getInt("selected");
						long totalSize = b.getLong("size");

						nSelectedFileCount = selected;

						if (selected > 0) {
							tv_FileInformation.setVisibility(View.VISIBLE);

							String strFormat = getString(R.string.FileList_Format_FileCount);
							String strTotalSize = UnitTransfer.getInstance().memoryConverse2(totalSize);
							// For example, three selected files give a count of 3 and a size
							// string from memoryConverse2.
							String strDesc = String.format(strFormat, nSelectedFileCount, strTotalSize);

							tv_FileInformation.setText(strDesc);
						} else {
							tv_FileInformation.setVisibility(View.GONE);
						}

						break;
					case TYPE_UI_CHANGE_FILEVIEW_BUTTONSTATE:
						setMobileBtnState(View.GONE);


						btn_ReceivedFile.setVisibility(View.GONE);

						FlyingFileApplication app = (FlyingFileApplication) mActivity.getApplicationContext();
						String strPath = b.getString("path");

						// The received-files button shows only outside tabs 1 to 4 and when not
						// already in the received folder.
						if (strPath != null
							&& !strPath.equals(app.getReceivedStorage(mActivity))
							&& nCurrentTab != 4
							&& nCurrentTab != 1
							&& nCurrentTab != 2
							&& nCurrentTab != 3

							)
							btn_ReceivedFile.setVisibility(View.VISIBLE);
						else
							btn_ReceivedFile.setVisibility(View.GONE);


						// After a reload, the mobile button follows whichever checked paths remain
						// in the adapter.
						if (adapter != null) {
							if (adapter.getList_Checked().size() > 0) {
								setMobileBtnState(View.VISIBLE);
							} else {
								setMobileBtnState(View.GONE);
							}

						}
						break;
					default:
						break;
				} // end switch
			} catch (Exception e) {
				e.printStackTrace();
			}
			// super.handleMessage runs for every message, after the switch and even after an
			// exception.
			super.handleMessage(msg);
		} // end handleMessage
	}


}
