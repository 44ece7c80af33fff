/*
 * Runs a Wi-Fi Direct session screen: it lists local files by category, lets the user check them,
 * and streams them to the peer over the socket held by WifiDirectSocket. ExplorerTask fills
 * BaseFileAdapter, and onStartLoadFilelist/onFinishLoadFilelist bracket each load; view mode,
 * sort, tab and album are stored per tab in SharedPreferenceUtil. Sending is a chain of
 * ThreadFileSend threads: each step writes one message and gives the next step number to onEvent,
 * which starts a new thread, while onNeedFileAppend resumes a paused file. Loss of the connection
 * is detected by a broadcast receiver, a ping test and a polling handler, all ending in finish().
 */
package kr.co.zenrarex.flyingfile.component.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.Socket;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import kr.co.zenrarex.flyingfile.BaseFlyingFileActivity;
import kr.co.zenrarex.flyingfile.FlyingFileApplication;
import kr.co.zenrarex.flyingfile.R;
import kr.co.zenrarex.flyingfile.adapter.AlbumAdapter;
import kr.co.zenrarex.flyingfile.adapter.BaseFileAdapter;
import kr.co.zenrarex.flyingfile.adapter.FileItemCompare;
import kr.co.zenrarex.flyingfile.adapter.callback.FileListCheckedChangeCallback;
import kr.co.zenrarex.flyingfile.adapter.callback.FilelistSetCallback;
import kr.co.zenrarex.flyingfile.callback.DeleteCallback;
import kr.co.zenrarex.flyingfile.callback.WifiDirectReceiveThreadCallback;
import kr.co.zenrarex.flyingfile.common.StorageListener;
import kr.co.zenrarex.flyingfile.common.dialog.DialogOneButton;
import kr.co.zenrarex.flyingfile.common.dialog.DialogTwoButton;
import kr.co.zenrarex.flyingfile.common.dialog.FakeDialogActivity;
import kr.co.zenrarex.flyingfile.common.dialog.FolderSettingDialog;
import kr.co.zenrarex.flyingfile.common.dialog.SdCardGuidActivity;
import kr.co.zenrarex.flyingfile.common.util.Config;
import kr.co.zenrarex.flyingfile.component.broadcastreceiver.StorageReceiver;
import kr.co.zenrarex.flyingfile.component.fragment.CategoryTabFragment;
import kr.co.zenrarex.flyingfile.component.handler.WifiDirectFileExplorerHandler;
import kr.co.zenrarex.flyingfile.component.service.SocketClientService;
import kr.co.zenrarex.flyingfile.component.service.wifidirect.WifiDirectServiceManager;
import kr.co.zenrarex.flyingfile.custom.SortConfLayout;
import kr.co.zenrarex.flyingfile.domain.AlbumItem;
import kr.co.zenrarex.flyingfile.domain.FileItem;
import kr.co.zenrarex.flyingfile.domain.WifiDirectFileSendDomain;
import kr.co.zenrarex.flyingfile.job.WifiDirectReceiveThread;
import kr.co.zenrarex.flyingfile.task.ExplorerTask;
import kr.co.zenrarex.flyingfile.task.FileTransferLogAsyncTask;
import kr.co.zenrarex.flyingfile.util.Common;
import kr.co.zenrarex.flyingfile.util.Log;
import kr.co.zenrarex.flyingfile.util.dialog.DialogOneButtonUtil;
import kr.co.zenrarex.flyingfile.util.dialog.DialogTwoButtonUtil;
import kr.co.zenrarex.flyingfile.util.dialog.TwoButtonDialogCancelCallback;
import kr.co.zenrarex.flyingfile.util.dialog.TwoButtonDialogCheckboxCallback;
import kr.co.zenrarex.flyingfile.util.dialog.TwoButtonDialogOKCallback;
import kr.co.zenrarex.flyingfile.view.listener.CustomScrollListener;
import kr.co.zenrarex.flyingfile.view.listener.OnSortConfListener;
import kr.co.zenrarex.flyingfile.wifidirect.WifiDirect;
import kr.co.zenrarex.flyingfile.wifidirect.WifiDirectFileSender;
import kr.co.zenrarex.flyingfile.wifidirect.WifiDirectFileTransferStatus;
import kr.co.zenrarex.flyingfile.wifidirect.WifiDirectSocket;
import kr.co.zenrarex.storage.Constants;
import kr.co.zenrarex.util.DocumentUtil;
import kr.co.zenrarex.util.FileItemStringList;
import kr.co.zenrarex.util.FileManager;
import kr.co.zenrarex.util.FileTypeUtil;
import kr.co.zenrarex.util.FileUtil;
import kr.co.zenrarex.util.NetworkPingTest;
import kr.co.zenrarex.util.PermissionUtil;
import kr.co.zenrarex.util.SharedPreferenceUtil;

/**
 * The activity is its own adapter, sort, search, check-count, storage, path and file-list
 * listener, and the callback for the receive thread and every send thread, so most UI and transfer
 * events come back into methods of this class.
 */
@SuppressLint({"NewApi", "HandlerLeak"})
public class WifiDirectFileExplorerActivity extends BaseFlyingFileActivity
        implements BaseFileAdapter.OnItemClickListener,
        View.OnClickListener, OnSortConfListener, TextWatcher, AbsListView.OnScrollListener,
        FileListCheckedChangeCallback, OnChangePathListener, StorageListener, WifiDirectReceiveThreadCallback, FilelistSetCallback {

    // Bundle key read by onRestoreInstanceState for pauseOnScroll.
    protected static final String STATE_PAUSE_ON_SCROLL = "STATE_PAUSE_ON_SCROLL";
    // Bundle key read by onRestoreInstanceState for pauseOnFling.
    protected static final String STATE_PAUSE_ON_FLING = "STATE_PAUSE_ON_FLING";
    // Guard shared by every ThreadFileSend. run() sets it to true and returns at once if it is
    // already true. onEvent, onError, onNeedFileAppend and the all-files-sent branch clear it, so
    // each step can start the next one. It also stops a second Send click from starting a new
    // transfer while one is in progress.
    public static boolean isFileSendRunning = false;
    // Set to true in beforeResume and set back to false only in onDestroy, so it stays true while
    // the screen is paused.
    public static boolean isRunning = false;

    protected boolean pauseOnScroll = false;
    protected boolean pauseOnFling = true;
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // A missing key reads as true for both flags, although the field initializer for
        // pauseOnScroll is false.
        pauseOnScroll = savedInstanceState.getBoolean(STATE_PAUSE_ON_SCROLL, true);
        pauseOnFling = savedInstanceState.getBoolean(STATE_PAUSE_ON_FLING, true);
    }

    private CustomScrollListener customScrollListener = null;

    // The CustomScrollListener is added only once, because it is kept in a field. The anonymous
    // listener set through setOnScrollListener is installed again on every resume and replaces the
    // previous one.
    private void applyScrollListener() {
        if (customScrollListener == null) {
            customScrollListener = new CustomScrollListener(getBaseContext());
            recycle_upload.addOnScrollListener(customScrollListener);
        }
        recycle_upload.setOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // When the user starts dragging the list, an open sort panel is toggled shut and
                // the file-manager popup is closed, so neither stays over the scrolling list.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    if (ll_SortConfLayout != null && ll_SortConfLayout.getVisibility() == View.VISIBLE) {
                        ll_SortConfLayout.toggleShow(null, nCurrentTab);
                    }
                    FileUtil.getInstance().closePopup();
                }
                super.onScrollStateChanged(recyclerView, newState);
            }
        });
    }

    private Context context;
    private FrameLayout fl_listmode;
    private FrameLayout fl_sortmode;
    private ImageButton ib_SortMode;
    private ImageButton ib_ListMode;
    private EditText et_Search;
    private ImageButton ib_CheckAll;
    private Button btn_Close;
    private RecyclerView recycle_upload = null;
    private Bitmap bitmap_Uncheck;
    private Bitmap bitmap_Check;
    private WifiDirectFileExplorerHandler handler;
    private LinearLayout ll_Menu;
    private Button btn_Send;
    private LinearLayout ll_explorer_search;
    private BaseFileAdapter adapter = null;
    private SortConfLayout ll_SortConfLayout;
    private TextView tv_Path;
    private Button btn_ReceivedPath;
    private List<FileItem> contentData = null;
    private int nCurrentTab = 0;
    private int nCurrentListModeFlag = 0;
    private TextView tv_CheckCnt = null;
    private ImageButton ib_SearchDelete = null;
    private BroadcastReceiver receiver = null;
    public static WifiP2pInfo p2pInfo;
    // Number of one-second socket checks left for handler_WifiDirectSocketSeeker; it restarts at
    // 10 in onCreate and after each full run.
    private int nSeekCnt = 10;
    // Folder listed on tab 0. It is null until setCategory first reads the received-storage path,
    // and it is overwritten by every onFinishLoadFilelist. Step 150 of a send uses it as the root
    // when it builds relative names.
    private String strCurrentPath = null;
    // Ensures finish() asks WifiP2pManager to stop peer discovery at most once per instance.
    private boolean isStopDiscovery = false;

    // True between onCreate and onDestroy. onUpdateMounted uses it to choose between showing the
    // path-change dialog at once and saving a flag that the next onCreate reads.
    private boolean isCreate = false;

    private Button button_album;

    private AlbumAdapter albumAdapter;

    private CategoryTabFragment categoryTabFragment;

    // Polls the shared socket after a disconnect report. While the socket is open it re-posts
    // itself every second for up to 10 rounds and then resets the counter and stops. As soon as
    // the socket is null or closed (for example, after sendMessagePacket's ping fails), it
    // finishes the activity.
    public Handler handler_WifiDirectSocketSeeker = new Handler() {
        public void handleMessage(Message msg) {
            Log.d("FileExplorerActivity", "handler_WifiDirectSocketSeeker");
            if (WifiDirectSocket.getInstance().getSocket() != null && !WifiDirectSocket.getInstance().getSocket().isClosed()) {
                // Starting from 10, ten delayed messages are posted (about ten seconds of checks)
                // before the counter is reset to 10 and polling stops.
                if (nSeekCnt > 0) {
                    this.sendEmptyMessageDelayed(0, 1000);
                    nSeekCnt--;
                } else {
                    nSeekCnt = 10;
                }
            } else {
                Log.d("FileExplorerActivity", "handler_WifiDirectSocketSeeker - Socket is Closed");
                finish();
            }
            super.handleMessage(msg);
        }
    };
    // Background reader for incoming data. onCreate passes this activity to its constructor twice,
    // and the class also gets the UI handler statically through setHandler.
    WifiDirectReceiveThread receiveThread = null;

    // Tab click handler given to CategoryTabFragment. The clicked view's id is stored directly as
    // nCurrentTab and passed to setCategory, whose switch handles only 0 to 5, so the tab views'
    // ids act as category indexes.
    View.OnClickListener tabClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Any click other than the sort button closes an open sort panel first.
            if (v.getId() != R.id.ImageButton_SortMode && ll_SortConfLayout.getVisibility() == View.VISIBLE) {
                ll_SortConfLayout.toggleShow(new SortConfLayout.ToggleLisener() {
                    @Override
                    public void onToggle(boolean isShow) {
                    }
                }, nCurrentTab);
            }
            // Clicking the tab that is already selected does nothing else, so the list is not
            // reloaded and the checks are kept.
            if (nCurrentTab == v.getId()) {
                return;
            }
            nCurrentTab = v.getId();
            if (categoryTabFragment != null) {
                categoryTabFragment.setTabState(nCurrentTab);
            }
            setCategory(nCurrentTab);
            adapter.clearCheck();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The receive thread is created and started before the layout or the handler exist. The
        // handler is attached to WifiDirectReceiveThread later in this method.
        if (receiveThread == null || !receiveThread.isAlive()) {
            receiveThread = new WifiDirectReceiveThread(this, this);
            receiveThread.start();
        }
        StartActivity.actList.remove(this);
        context = this;

        FlyingFileApplication app = (FlyingFileApplication) getApplicationContext();
        // This flag is set by onUpdateMounted when storage was unmounted while no instance was
        // created. It is consumed here: the flag is cleared and the forced path-change dialog is
        // shown once.
        if (SharedPreferenceUtil.getInstance().getDefaultPathChange(this)) {
            SharedPreferenceUtil.getInstance().getMobileDefaultUri(this);
            SharedPreferenceUtil.getInstance().setDefaultPathChange(this, false);
            DialogOneButtonUtil.getInstance().showReceivedPathForceChange(this, app.getDefaultStorage(), null, null);
        }
        ((FlyingFileApplication) getBaseContext().getApplicationContext())
                .trackerScreen("\uc640\uc774\ud30c\uc774 \ub2e4\uc774\ub809\ud2b8");
        (GoogleAnalytics.getInstance(getBaseContext())).dispatchLocalHits();


        // From here until onDestroy, mount changes show their dialog immediately instead of
        // setting the deferred flag.
        isCreate = true;
        nSeekCnt = 10;
        setContentView(R.layout.activity_file_explorer);

        {
            // Starts FakeDialogActivity in a new task with the extra "flag" set to 3 before the
            // views are wired.
            Intent intent = new Intent(this, FakeDialogActivity.class);
            intent.putExtra("flag", 3);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
        try {
            // p2pInfo is static. If the "info" extra is missing or the cast fails, the exception
            // is swallowed and the value from an earlier instance (or null) remains. onError reads
            // it when it reconnects as a client.
            p2pInfo = (WifiP2pInfo) getIntent().getExtras().get("info");
        } catch (Exception e) {

        }

        recycle_upload = (RecyclerView) findViewById(R.id.recycle_upload);
        ib_ListMode = (ImageButton) findViewById(R.id.ImageButton_ListMode);
        fl_sortmode = (FrameLayout) findViewById(R.id.fl_sortmode);
        fl_listmode = (FrameLayout) findViewById(R.id.fl_listmode);
        et_Search = (EditText) findViewById(R.id.EditText_Search);
        ib_CheckAll = (ImageButton) findViewById(R.id.ImageButton_CheckAll);
        btn_Close = (Button) findViewById(R.id.Button_Close);
        ll_Menu = (LinearLayout) findViewById(R.id.LinearLayout_Menu);
        ll_explorer_search = (LinearLayout) findViewById(R.id.ll_explorer_search);
        button_album = (Button) findViewById(R.id.button_album);

        // contentData is the list handed to BaseFileAdapter. onFinishLoadFilelist snapshots it,
        // createAlbumListDialog refills it, and the APK-mode and album code sort or filter it.
        contentData = new ArrayList<FileItem>();
        adapter = new BaseFileAdapter(getBaseContext(), this,
                contentData, ib_CheckAll, BaseFileAdapter.THEME.LIME.ordinal());
        recycle_upload.setAdapter(adapter);
        adapter.setCheckChangeCallback(this);
        adapter.setOnItemClickListener(this);

        button_album.setOnClickListener(this);
        tv_Path = (TextView) findViewById(R.id.TextView_Path);
        btn_ReceivedPath = (Button) findViewById(R.id.Button_ReceivedPath);
        btn_Send = (Button) findViewById(R.id.Button_Send);
        tv_CheckCnt = (TextView) findViewById(R.id.TextView_SelectedFileCount);
        ib_SearchDelete = (ImageButton) findViewById(R.id.ImageButton_SearchDelete);

        SwipeRefreshLayout swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swiperefresh);
        swipeLayout.setColorSchemeResources(R.color.notice_title_color);
        // Pull-to-refresh clears the search text, hides the spinner immediately, and reloads the
        // current tab.
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                et_Search.setText("");
                ((SwipeRefreshLayout) findViewById(R.id.swiperefresh)).setRefreshing(false);

                setCategory(nCurrentTab);
            }
        });
        // After a file-manager operation completes, the list is reloaded with the same steps as a
        // pull-to-refresh, but only after a 500 ms delay on the main looper.
        FileUtil.getInstance().initFileManager(this, this, adapter, LayoutInflater.from(this),
                findViewById(R.id.btnFileManager),
                new FileUtil.FileManagerListener() {

                    @Override
                    public void onComplate(FolderSettingDialog.eFile eFile) {
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                et_Search.setText("");
                                ((SwipeRefreshLayout) findViewById(R.id.swiperefresh)).setRefreshing(false);

                                setCategory(nCurrentTab);
                            }
                        }, 500);
                    }
                });

        findViewById(R.id.btnFileManager).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The file-manager button passes every item in the adapter, not just the checked
                // ones, to the listener that initFileManager set up.
                FileUtil.getInstance().listener.onClick(adapter.getAll());
            }
        });

        ib_SortMode = (ImageButton) findViewById(R.id.ImageButton_SortMode);
        ll_SortConfLayout = (SortConfLayout) findViewById(R.id.SortConfLayout_SortConfLayout);

        // The sort panel starts hidden. toggleShow opens and closes it from then on.
        ll_SortConfLayout.setThemeColor(-1);
        ll_SortConfLayout.setVisibility(View.GONE);

        bitmap_Check = BitmapFactory.decodeResource(getResources(), R.drawable.fileview_check_lime);
        bitmap_Uncheck = BitmapFactory.decodeResource(getResources(), R.drawable.fileview_uncheck_lime);

        // The tag is set to true so that the toggle on the next line flips it to false, leaving
        // the check-all button unchecked with the uncheck bitmap.
        ib_CheckAll.setTag(true);
        setImageCheckStatus();

        // One handler instance receives messages both from this activity and, through the static
        // setHandler, from WifiDirectReceiveThread.
        handler = new WifiDirectFileExplorerHandler(this);
        WifiDirectReceiveThread.setHandler(handler);

        btn_Send.setOnClickListener(this);
        btn_Close.setOnClickListener(this);
        ib_ListMode.setOnClickListener(this);
        ib_CheckAll.setOnClickListener(this);
        et_Search.addTextChangedListener(this);
        ib_SearchDelete.setOnClickListener(this);
        btn_ReceivedPath.setOnClickListener(this);
        findViewById(R.id.ImageView_SortMode).setOnClickListener(this);
        findViewById(R.id.ImageView_ListMode).setOnClickListener(this);
        ib_SortMode.setOnClickListener(this);
        ll_SortConfLayout.setOnSortConfListener(this);

        // Reacts only to Wi-Fi P2P connection changes. A disconnect, or any exception while
        // reading the NetworkInfo extra, starts a ping test on the current socket and then starts
        // the one-second socket poll.
        receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                String action = intent.getAction();

                // The first test is always true whenever the second is, so in effect only
                // WIFI_P2P_CONNECTION_CHANGED_ACTION is handled; the filter below registers only
                // that action.
                if (!action.equals(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION)
                        && action.equals(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)) {
                    Log.d("FileExplorerActivity", "WIFI_P2P_CONNECTION_CHANGED_ACTION");
                    NetworkInfo networkInfo = (NetworkInfo) intent
                            .getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
                    try {
                        // Only a NetworkInfo of type 13 is examined. Any other type is ignored,
                        // and a connect is only logged.
                        if (networkInfo.getType() == 13) {
                            if (networkInfo.isConnected()) {
                                Log.d("FileExplorerActivity", "WIFI_P2P_CONNECTION_CHANGED_ACTION - isConnected");
                            } else {
                                Log.d("FileExplorerActivity", "WIFI_P2P_CONNECTION_CHANGED_ACTION - isDisConnected");
                                // The ping thread may clear the shared socket. The seeker message
                                // sent right after then finds it null or closed on one of its
                                // checks and finishes the screen.
                                sendMessagePacket();
                                handler_WifiDirectSocketSeeker.sendEmptyMessage(0);
                            }
                        }
                    } catch (Exception e) {
                        // A missing NetworkInfo extra makes getType throw, and it ends up here,
                        // treated the same as a disconnect.
                        Log.d("FileExplorerActivity", "WIFI_P2P_CONNECTION_CHANGED_ACTION - isParseException");
                        sendMessagePacket();
                        handler_WifiDirectSocketSeeker.sendEmptyMessage(0);
                    }
                }
            }
        };

        IntentFilter iFilter = new IntentFilter();

        iFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        // This registration is undone either in finish(), which also sets receiver to null, or in
        // onDestroy when receiver is still non-null.
        registerReceiver(receiver, iFilter);

        categoryTabFragment = new CategoryTabFragment();
        categoryTabFragment.setColorMode(false);
        categoryTabFragment.setCreateListener(tabClick);
        // The fragment gets the last saved Wi-Fi Direct tab and tabClick as its click listener. It
        // is placed into LinearLayout_Category only after super.onCreate.
        categoryTabFragment.setTab(SharedPreferenceUtil.getInstance()
                .getTabWiFiDirect(getBaseContext()));

        // init reads the saved tab, sets the sort panel and list mode, and triggers the first
        // load, all before super.onCreate is called.
        init();

        handler.setTv_Cnt(tv_CheckCnt);
        // Sends the initial selection counts to the handler: zero checked, plus whatever the
        // adapter currently holds.
        handler.sendMsgFileCheckCnt(0, adapter.getCount(), adapter.getList_Checked().size());

        // Static hook that StorageReceiver uses to deliver mount changes to onUpdateMounted.
        // onDestroy clears it only if it still points at this instance.
        StorageReceiver.storageListener = this;

        super.onCreate(savedInstanceState);

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.LinearLayout_Category, categoryTabFragment);
        fragmentTransaction.commit();

        // The APK guide banner is shown until it is tapped once; the tap stores the preference
        // that keeps it hidden.
        if (!SharedPreferenceUtil.getInstance().isAPKGuild(this.getBaseContext())) {
            findViewById(R.id.ll_guild_apk).setVisibility(View.VISIBLE);

            findViewById(R.id.ll_guild_apk).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    findViewById(R.id.ll_guild_apk).setVisibility(View.GONE);
                    SharedPreferenceUtil.getInstance().setApkGuild(getBaseContext(), true);
                }
            });
        }

        // Sets the Wi-Fi Direct disconnect preference to true every time the screen is created.
        SharedPreferenceUtil.getInstance().setWiFiDirectDisConnect(this.context, true);
    }

    private void init() {
        // Restores the last tab. Its stored sort mode and list mode are then applied to the sort
        // panel and list before setCategory loads data.
        nCurrentTab = SharedPreferenceUtil.getInstance().getTabWiFiDirect(getBaseContext());

        int nSortMode = SharedPreferenceUtil.getInstance().getSort(this, nCurrentTab);

        ll_SortConfLayout.setTab(nCurrentTab);
        ll_SortConfLayout.initSortConf(nSortMode, nCurrentTab,
                SharedPreferenceUtil.getInstance().getTab(this, nCurrentTab), false);

        nCurrentListModeFlag = SharedPreferenceUtil.getInstance().getTab(this, nCurrentTab);
        setListMode(nCurrentListModeFlag);

        setCategory(nCurrentTab);

        // The tab highlight is applied after a 100 ms delay. By then onCreate has returned and the
        // fragment replace has been committed.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (categoryTabFragment != null) {
                    categoryTabFragment.setTabState(nCurrentTab);
                }
            }
        }, 100);
    }

    // Flips the Boolean tag of the check-all button and swaps its bitmap, returning the new state.
    // For example, tag true becomes false with the uncheck image. A missing tag would make the
    // cast throw.
    private boolean setImageCheckStatus() {
        boolean status = false;
        if ((Boolean) ib_CheckAll.getTag()) {
            ib_CheckAll.setTag(false);
            ib_CheckAll.setImageBitmap(bitmap_Uncheck);
            status = false;
        } else {
            ib_CheckAll.setTag(true);
            ib_CheckAll.setImageBitmap(bitmap_Check);
            status = true;
        }
        return status;
    }

    // Shows a single-choice list of parent folders built in onFinishLoadFilelist. Picking one
    // clears all file checks, restores the full list from tempList, saves the chosen folder for
    // the current tab, narrows the list through adapter.albumClass unless position 0 was picked,
    // then rebuilds sections and closes the dialog.
    public void createAlbumListDialog() {
        AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    final int position, long id) {
                // Only the tapped album stays marked, so the radio state matches the selection
                // when the dialog is opened again.
                for (AlbumItem item : albumAdapter.getAll()) {
                    item.setCheck(false);
                }
                albumAdapter.getItem(position).setCheck(true);

                adapter.clearCheck();
                adapter.isAllCheck();
                // contentData is refilled from the snapshot of the last full load, so each pick
                // filters the complete list instead of an already filtered one.
                contentData.clear();
                contentData.addAll(tempList);

                AlbumItem item = albumAdapter.getItem(position);
                // Tab 1 saves through setAlbumPicture, tab 3 through setAlbumMovie and tab 2
                // through setAlbumMusic. Other tabs save no choice.
                if (nCurrentTab == 1) {
                    SharedPreferenceUtil.getInstance().setAlbumPicture(
                            WifiDirectFileExplorerActivity.this, item.getPullPath());
                } else if (nCurrentTab == 3) {
                    SharedPreferenceUtil.getInstance().setAlbumMovie(
                            WifiDirectFileExplorerActivity.this, item.getPullPath());
                } else if (nCurrentTab == 2) {
                    SharedPreferenceUtil.getInstance().setAlbumMusic(
                            WifiDirectFileExplorerActivity.this, item.getPullPath());
                }
                // Position 0 is the entry inserted first in onFinishLoadFilelist with the size of
                // the whole list, so picking it leaves the restored list unfiltered.
                if (position != 0) {
                    adapter.albumClass(WifiDirectFileExplorerActivity.this,
                            albumAdapter, contentData, nCurrentTab);
                }

                // In SECTION mode this rebuilds the section headers from the new contents; in
                // other modes it does nothing.
                preSorting();
                adapter.notifyDataSetChanged();
                dlg_AgentChoice.dismiss();
            }
        };


        // Any album dialog that is still showing is cancelled first, so only one is open at a
        // time.
        if (dlg_AgentChoice != null && dlg_AgentChoice.isShowing()) {
            dlg_AgentChoice.cancel();
        }

        dlg_AgentChoice = DialogOneButtonUtil.getInstance().showAlbumDialog(this, albumAdapter,
                listener, null, null, getString(R.string.dialog_title_alum), 2);

    }

    // The album dialog currently shown; the item listener dismisses it after a pick.
    DialogOneButton dlg_AgentChoice;

    // All shutdown work runs on a new background thread, and Activity.finish is called only at its
    // end. The steps are: send the exit message on the shared socket, clear the peer name, stop
    // peer discovery once, stop the Wi-Fi Direct services, and unregister the receiver. A failure
    // in any step is caught so the following steps still run.
    @Override
    public void finish() {
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // A null or closed socket makes this throw. The exception is only printed, so
                    // finishing goes on without telling the peer.
                    WifiDirectFileSender.getInstance().
                            sendExit(new BufferedOutputStream(WifiDirectSocket.getInstance().getSocket().getOutputStream()));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                WifiDirect.setStrOtherDeviceName(null);
                if (!isStopDiscovery) {
                    WifiP2pManager manager = (WifiP2pManager) getSystemService(Context.WIFI_P2P_SERVICE);
                    // stopPeerDiscovery is called only above API 15 and only when the service
                    // exists. Its result callbacks are empty, and a thrown exception is ignored.
                    if (Build.VERSION.SDK_INT > 15 && manager != null) {
                        try {
                            manager.stopPeerDiscovery(WifiDirect.getP2pChannel(),
                                    new WifiP2pManager.ActionListener() {

                                        @Override
                                        public void onSuccess() {

                                        }

                                        @Override
                                        public void onFailure(int reason) {

                                        }
                                    });
                        } catch (Exception e) {

                        }
                    }
                    // Set even when the call was skipped or failed, so a second finish() does not
                    // try again.
                    isStopDiscovery = true;
                }

                WifiDirectServiceManager.getInstance().finishAllService(WifiDirectFileExplorerActivity.this);
                try {
                    // Setting receiver to null prevents onDestroy from unregistering the same
                    // receiver a second time.
                    if (receiver != null) {
                        unregisterReceiver(receiver);
                        receiver = null;
                    }
                } catch (Exception e) {

                }
                WifiDirectFileExplorerActivity.super.finish();
            }
        });
        thread.start();
    }

    // Back asks for confirmation with the peer's name instead of leaving at once. Only the OK
    // button calls finish().
    @Override
    public void onBackPressed() {
        String str_OtherDeviceName = WifiDirect.getStrOtherDeviceName();
        TwoButtonDialogOKCallback btn_click = new TwoButtonDialogOKCallback() {
            @Override
            public void onOK(DialogTwoButton dlg) {
                finish();
            }
        };

        DialogTwoButtonUtil.getInstance().showFinishWifiDirect(this, str_OtherDeviceName, btn_click,
                null, null);
    }

    // Applies one of four layouts and stores it as the tab's mode. GRIDVIEW and SECTION use a
    // 4-column grid; LISTVIEW and APK use a single column. SECTION and APK also build section data
    // and disable search. Each call clears the search text, re-attaches the adapter and updates
    // the mode button icon.
    private void setListMode(int nModeFlag) {
        et_Search.setEnabled(true);
        et_Search.setHint(context.getString(R.string.MtoM_SearchHint));

        if (et_Search != null) {
            et_Search.setText("");
        }

        fl_listmode.setVisibility(View.VISIBLE);

        if (nModeFlag == BaseFileAdapter.MODE.GRIDVIEW.ordinal()) {
            GridLayoutManager gridLayoutManager = new GridLayoutManager(getBaseContext(), 4);
            adapter.setMode(BaseFileAdapter.MODE.GRIDVIEW.ordinal());
            recycle_upload.setLayoutManager(gridLayoutManager);
            adapter.setLayoutManager(gridLayoutManager);
            fl_sortmode.setVisibility(View.VISIBLE);
        } else if (nModeFlag == BaseFileAdapter.MODE.LISTVIEW.ordinal()) {
            GridLayoutManager gridLayoutManager = new GridLayoutManager(getBaseContext(), 1);
            // When switching from SECTION to LISTVIEW, the tab's stored sort is read again and
            // applied to contentData, so the flat list follows the saved order.
            if (nCurrentListModeFlag == BaseFileAdapter.MODE.SECTION.ordinal()) {
                int nSortMode = SharedPreferenceUtil.getInstance().getSort(this, nCurrentTab);
                ll_SortConfLayout.initSortConf(nSortMode, nCurrentTab,
                        SharedPreferenceUtil.getInstance().getTab(this, nCurrentTab), false);
                Common.getInstance().setSort(adapter, contentData, nSortMode);
            }
            adapter.setMode(BaseFileAdapter.MODE.LISTVIEW.ordinal());
            recycle_upload.setLayoutManager(gridLayoutManager);
            adapter.setLayoutManager(gridLayoutManager);
            fl_sortmode.setVisibility(View.VISIBLE);

        } else if (nModeFlag == BaseFileAdapter.MODE.SECTION.ordinal()) {
            GridLayoutManager gridLayoutManager = new GridLayoutManager(getBaseContext(), 4);
            // Section headers are built from the adapter's current data for this tab.
            // isSelectionCheck then runs against the new sections.
            adapter.setSectionData(adapter.setSection(getBaseContext(), nCurrentTab, nModeFlag));

            adapter.isSelectionCheck();

            adapter.setMode(BaseFileAdapter.MODE.SECTION.ordinal());
            recycle_upload.setLayoutManager(gridLayoutManager);
            adapter.setLayoutManager(gridLayoutManager);
            fl_sortmode.setVisibility(View.VISIBLE);

            et_Search.setEnabled(false);
            et_Search.setHint(context.getString(R.string.search_view_non_support));

        } else if (nModeFlag == BaseFileAdapter.MODE.APK.ordinal()) {
            GridLayoutManager gridLayoutManager = new GridLayoutManager(getBaseContext(), 1);

            // APK mode always sorts by last-modified ascending before it groups, whatever sort is
            // stored for the tab. The sort and list-mode controls are hidden, because this mode
            // has neither.
            Collections.sort(contentData, FileItemCompare.lastModifiedAsc);
            adapter.setSectionData(adapter.setAPKSection(getBaseContext(), contentData));

            adapter.setMode(BaseFileAdapter.MODE.APK.ordinal());
            adapter.isSelectionCheck();
            recycle_upload.setLayoutManager(gridLayoutManager);
            adapter.setLayoutManager(gridLayoutManager);
            fl_sortmode.setVisibility(View.GONE);
            fl_listmode.setVisibility(View.GONE);

            et_Search.setEnabled(false);
            et_Search.setHint(context.getString(R.string.search_view_non_support2));
        }
        // Setting the adapter again after changing the layout manager rebinds every row in the new
        // layout.
        recycle_upload.setAdapter(adapter);
        nCurrentListModeFlag = nModeFlag;

        // The mode is saved under the current tab, so setCategory and init restore it per tab.
        SharedPreferenceUtil.getInstance().setTab(getBaseContext(), nCurrentTab, nCurrentListModeFlag);
        setListModeButtonState(nCurrentListModeFlag);
    }

    // Grid and section modes show the list-mode icon, and list and APK show the grid icon, so the
    // button shows the layout a tap will lead toward.
    private void setListModeButtonState(int nModeFlag) {
        if ((BaseFileAdapter.MODE.GRIDVIEW.ordinal() == nModeFlag)
                || (BaseFileAdapter.MODE.SECTION.ordinal() == nModeFlag)) {
            ib_ListMode.setImageResource(R.drawable.btn_selector_listmode);
        } else {
            ib_ListMode.setImageResource(R.drawable.btn_selector_gridmode);
        }
    }

    // Updates the check-all bitmap from its Boolean tag on the UI thread, so it can be called from
    // worker threads. A missing or non-Boolean tag is treated as unchecked.
    public void setCheckAllState() {
        boolean isCheckAll = false;
        try {
            isCheckAll = (Boolean) ib_CheckAll.getTag();
        } catch (Exception e) {

        }

        final boolean finalIsCheckAll = isCheckAll;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (finalIsCheckAll) {
                    ib_CheckAll.setImageBitmap(bitmap_Check);
                } else {
                    ib_CheckAll.setImageBitmap(bitmap_Uncheck);
                }
            }
        });
    }

    // Switches to a category and reloads it. It clears the search and the check-all state, applies
    // the tab's stored list mode (always APK mode on tab 5), saves the tab, and starts a folder
    // listing for tab 0 or a category query for tabs 1 to 5. Indexes outside 0 to 5 change the
    // mode but load nothing.
    private void setCategory(int nCategoryIndex) {
        et_Search.setText("");

        ib_CheckAll.setTag(false);
        setCheckAllState();

        nCurrentTab = nCategoryIndex;
        int nSortMode = SharedPreferenceUtil.getInstance().getSort(this, nCurrentTab);
        // The file-manager button is hidden only on tab 5.
        findViewById(R.id.btnFileManager).setVisibility(nCurrentTab == 5 ? View.GONE : View.VISIBLE);
        nCurrentListModeFlag = SharedPreferenceUtil.getInstance().getTab(this, nCategoryIndex);
        if (nCurrentTab == 5) {
            nCurrentListModeFlag = BaseFileAdapter.MODE.APK.ordinal();
            setListMode(nCurrentListModeFlag);
        } else {
            setListMode(nCurrentListModeFlag);
        }

        SharedPreferenceUtil.getInstance().setTabWiFiDirect(getBaseContext(), nCurrentTab);
        switch (nCategoryIndex) {
            case 0:
                FlyingFileApplication app = (FlyingFileApplication) getApplicationContext();
                // The folder tab starts at the received-storage path only the first time. Later
                // visits reopen whatever folder strCurrentPath last held.
                if (strCurrentPath == null) {
                    strCurrentPath = app.getReceivedStorage(this);
                }
                getExplorerFileList(strCurrentPath, nSortMode);

                break;
            case 1:
                getFileList(1, nSortMode, false);
                break;
            case 2:
                getFileList(2, nSortMode, false);
                break;
            case 3:
                getFileList(3, nSortMode, false);
                break;
            case 4:
                getFileList(4, nSortMode, false);
                break;
            case 5:
                getFileList(5, nSortMode, false);
                break;

            default:
                break;
        }

        // The album button is shown only on tabs 1, 2 and 3; tabs 0, 4 and 5 hide it.
        if (button_album != null) {
            button_album.setVisibility(nCategoryIndex == 0
                    || nCategoryIndex == 5
                    || nCategoryIndex == 4 ? View.GONE : View.VISIBLE);
        }
    }

    // Empties the adapter and its checks, then runs ExplorerTask for a category with a null path.
    // On API 11 and above it runs on the thread pool; on older releases it uses the default
    // execute.
    private void getFileList(int nCategoryIndex, final int nSortMode, boolean isAsyncTask) {
        adapter.clear();
        adapter.clearCheck();
        if (Build.VERSION.SDK_INT >= 11) {
            new ExplorerTask(getBaseContext(), adapter, null,
                    nCategoryIndex, nSortMode, isAsyncTask).executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
        } else {
            new ExplorerTask(getBaseContext(), adapter, null,
                    nCategoryIndex, nSortMode, isAsyncTask).execute(new Void[]{});
        }
    }

    // Same as getFileList but for a folder: category 0, the given path, the activity itself as
    // context, and the last flag set to true. onFinishLoadFilelist later stores this path as
    // strCurrentPath.
    private void getExplorerFileList(String strPath, final int nSortMode) {
        adapter.clear();
        adapter.clearCheck();
        if (Build.VERSION.SDK_INT >= 11) {
            new ExplorerTask(this, adapter, strPath,
                    0, nSortMode, true).executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
        } else {
            new ExplorerTask(this, adapter, strPath,
                    0, nSortMode, true).execute(new Void[]{});
        }
    }

    public void onClick(final View v) {
        // Any button other than the sort button first closes an open sort panel.
        if (v.getId() != R.id.ImageButton_SortMode) {
            if (ll_SortConfLayout.getVisibility() == View.VISIBLE) {
                ll_SortConfLayout.toggleShow(null, nCurrentTab);
            }
        }
        // Clicks are ignored completely while the adapter reports isRunningSec, and the view is
        // not disabled in that case.
        if (adapter != null && adapter.isRunningSec()) {
            return;
        }
        // Disable the clicked view for 500ms to ignore repeated clicks
        v.setEnabled(false);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                v.setEnabled(true);
            }
        }, 500);

        switch (v.getId()) {
            // Jumps back to the received-storage folder using tab 0's stored sort, whatever tab is
            // current.
            case R.id.Button_ReceivedPath:
                setListMode(nCurrentListModeFlag);
                adapter.clear();
                FlyingFileApplication app = (FlyingFileApplication) getApplicationContext();
                int nSortMode = SharedPreferenceUtil.getInstance().getSort(this, 0);
                getExplorerFileList(app.getReceivedStorage(this), nSortMode);
                break;
            case R.id.ImageButton_SortMode:
            case R.id.ImageView_SortMode:
                ll_SortConfLayout.toggleShow(null, nCurrentTab);
                break;

        }


        switch (v.getId()) {
            case R.id.Button_Close:
                String str_OtherDeviceName = WifiDirect.getStrOtherDeviceName();
                TwoButtonDialogOKCallback btn_click = new TwoButtonDialogOKCallback() {
                    @Override
                    public void onOK(DialogTwoButton dlg) {
                        finish();
                    }
                };

                DialogTwoButtonUtil.getInstance().showFinishWifiDirect(this, str_OtherDeviceName, btn_click,
                        null, null);
                break;
            // Flips the Boolean tag, redraws the icon, and checks or unchecks every item through
            // the adapter. A missing tag counts as unchecked, so the first tap checks all.
            case R.id.ImageButton_CheckAll:
                boolean isCheck = false;
                try {
                    isCheck = (Boolean) ib_CheckAll.getTag();
                } catch (Exception ex) {

                }
                if (isCheck) {
                    isCheck = false;
                    ib_CheckAll.setTag(false);
                } else {
                    isCheck = true;
                    ib_CheckAll.setTag(true);
                }

                setCheckAllState();
                adapter.setCheckAll(isCheck);
                break;
            case R.id.ImageButton_ListMode:
            case R.id.ImageView_ListMode:
                // Cycle: GRIDVIEW or SECTION go to LISTVIEW. LISTVIEW goes to SECTION on tabs 1
                // and 3 and to GRIDVIEW on the others. APK mode has no next step here.
                if (nCurrentListModeFlag == BaseFileAdapter.MODE.GRIDVIEW.ordinal()
                        || nCurrentListModeFlag == BaseFileAdapter.MODE.SECTION.ordinal()) {
                    setListMode(BaseFileAdapter.MODE.LISTVIEW.ordinal());
                } else if (nCurrentListModeFlag == BaseFileAdapter.MODE.LISTVIEW.ordinal()) {
                    if (nCurrentTab == 1 || nCurrentTab == 3) {
                        setListMode(BaseFileAdapter.MODE.SECTION.ordinal());
                    } else {
                        setListMode(BaseFileAdapter.MODE.GRIDVIEW.ordinal());
                    }
                }
                break;


            case R.id.ImageButton_SearchDelete:
                et_Search.setText(null);
                break;

            case R.id.Button_Delete:

                List<String> list_Checked = adapter.getList_Checked();
                boolean isSecondaryStorage = false;
                for (int i = 0; i < list_Checked.size(); i++) {
                    File file = new File(list_Checked.get(i));
                    isSecondaryStorage = PermissionUtil.getInstance().isSecondaryStorage(this, file.getAbsolutePath());
                }
                boolean isWritePath = PermissionUtil.getInstance().isAbleFileWritePath(strCurrentPath);
                // When FileManager reports an external URI, the delete confirmation is shown right
                // away, skipping the write-path and empty-selection checks below.
                if (FileManager.getInstance().isExternelURI(this)) {
                    TwoButtonDialogOKCallback btn_clickYes = new TwoButtonDialogOKCallback() {
                        @Override
                        public void onOK(DialogTwoButton dlg) {
                            DeleteTask asyncTask = new DeleteTask();
                            if (Build.VERSION.SDK_INT >= 11) {
                                asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
                            } else {
                                asyncTask.execute(new Void[]{});
                            }
                        }
                    };

                    DialogTwoButtonUtil.getInstance().showFileDelete(this, btn_clickYes, null, null);
                    return;
                }
                // The restriction dialog appears only when the current folder is not writable and
                // isSecondaryStorage is true after the loop over checked paths.
                if (!isWritePath && isSecondaryStorage) {
                    DialogOneButtonUtil.getInstance().showFileWriteAccessRestrict(this, R.string.File_Delete, null, null);
                    return;
                }

                if (adapter.getList_Checked().size() != 0) {
                    TwoButtonDialogOKCallback btn_clickYes = new TwoButtonDialogOKCallback() {
                        @Override
                        public void onOK(DialogTwoButton dlg) {
                            DeleteTask asyncTask = new DeleteTask();
                            if (Build.VERSION.SDK_INT >= 11) {
                                asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
                            } else {
                                asyncTask.execute(new Void[]{});
                            }
                        }
                    };

                    DialogTwoButtonUtil.getInstance().showFileDelete(this, btn_clickYes, null, null);
                } else {
                    DialogOneButtonUtil.getInstance().showNoSelectFiles(this, null,
                            null);
                }
                break;
            // Builds the list of files to send and starts step 0 of the send chain. Checked
            // folders are expanded recursively through searchRecursiveAllPath, and a failed
            // expansion is skipped silently. Nothing is sent while
            // WifiDirectReceiveThread.isReceiving is true.
            case R.id.Button_Send:
                if (adapter.getList_Checked().size() == 0) {
                    DialogOneButtonUtil.getInstance().showNoSelectFiles(this, null,
                            null);
                    return;
                }

                // Resets the "apply to all" choice of the resume dialog, so each new send asks
                // about partial files again.
                isFileAppendCheck = false;
                if (!WifiDirectReceiveThread.isReceiving) {
                    List<String> list_Checkeds = adapter.getList_Checked();
                    FileItemStringList<String> list = new FileItemStringList<String>();
                    File file = null;
                    for (int i = 0; i < list_Checkeds.size(); i++) {
                        file = new File(list_Checkeds.get(i));
                        if (file.isDirectory()) {
                            try {
                                FileManager.getInstance().searchRecursiveAllPath(list, file.getAbsolutePath());
                            } catch (Exception ex) {

                            }
                        } else {
                            list.add(file.getAbsolutePath());
                        }
                    }
                    // A total size of zero, for example when only empty folders or empty files
                    // were checked, gives the empty-folder dialog even though the list has
                    // entries.
                    if (list.getTotalsize() == 0) {
                        DialogOneButtonUtil.getInstance().showFileTransferNoSupportEmptyFolder(this, null, null);
                    } else if (list.size() != 0) {
                        WifiDirectFileSendDomain dto = new WifiDirectFileSendDomain();
                        dto.setList_FileList(list);
                        // If a transfer is already running, this click does nothing more. No log
                        // is written and no thread is started.
                        if (!isFileSendRunning) {
                            new FileTransferLogAsyncTask(this, list.getTotalsize(),
                                    list.size(), 6, -1, -1).execute(new Void[]{});

                            // Step 0 creates a new WifiDirectFileTransferStatus, and the later
                            // steps reuse it. The null status passed here is therefore ignored.
                            new ThreadFileSend(0, dto, handler, this, null).start();
                            SharedPreferenceUtil.getInstance().setTutorialView2(getBaseContext(), true);
                        }

                    } else {
                        DialogOneButtonUtil.getInstance().showNoSelectFiles(this, null,
                                null);
                    }
                }
                break;

            case R.id.button_album:
                createAlbumListDialog();
                break;
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1 is the gallery started from onItemClick. The adapter's checked paths and
        // checked total size are rebuilt from each item's isCheck flag, so they match the checks
        // the gallery may have changed.
        if (requestCode == 1) {
            if (nCurrentTab == 1 || nCurrentTab == 3) {
                List<FileItem> list = adapter.getAll();
                List<Integer> list_check = new ArrayList<Integer>();
                // Indexes are collected before clearCheck, because clearCheck empties the checked
                // list and total size that are re-added below.
                for (int i = 0; i < list.size(); i++) {
                    if (list.get(i).isCheck()) {
                        list_check.add(i);
                    }
                }
                adapter.clearCheck();
                for (int i = 0; i < list_check.size(); i++) {
                    FileItem item = adapter.getItem(list_check.get(i));
                    item.setCheck(true);
                    adapter.getList_Checked().add(item.getAbsolutePath());
                    adapter.addCheckedTotalSize(item.length());
                }
                adapter.isAllCheck();
                adapter.isAllCheck();
            } else {

                List<FileItem> list = adapter.getAll();
                List<Integer> list_check = new ArrayList<Integer>();
                for (int i = 0; i < list.size(); i++) {
                    if (list.get(i).isCheck()) {
                        list_check.add(i);
                    }
                }

                adapter.clearCheck();
                for (int i = 0; i < list_check.size(); i++) {
                    FileItem item = adapter.getItem(list_check.get(i));
                    item.setCheck(true);
                    adapter.getList_Checked().add(item.getAbsolutePath());
                    adapter.addCheckedTotalSize(item.length());
                }
            }

            adapter.notifiCheckedTotalSize();
            adapter.notifyDataSetChanged();

        } else if (requestCode == 78) {
            // Request 78 stores the granted document URI. A cancel within 100 ms of
            // Constants.external_activeTime opens SdCardGuidActivity with the saved external path,
            // using request code 779.
            if (resultCode == RESULT_OK) {
                SharedPreferenceUtil.getInstance().setMobileDefaultUri(context, data.getData().toString());

            } else if (resultCode == RESULT_CANCELED) {
                if (Constants.external_activeTime + 100 > System.currentTimeMillis()) {
                    Intent guidIntent = new Intent(context, SdCardGuidActivity.class);
                    guidIntent.putExtra("path", SharedPreferenceUtil.getInstance().getExternalPath(context));
                    startActivityForResult(guidIntent, 779);
                }
            }
        } else if (requestCode == 77) {
            // Request 77 stores the returned URI only if both the intent and its data are present.
            if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                SharedPreferenceUtil.getInstance().setMobileDefaultUri(this, data.getData().toString());
            }
        }

    }

    // The next four fields hold the state of the send in progress. onEvent copies the parameters
    // of each step here. onNeedFileAppend and onError use these copies, because their callbacks do
    // not receive the send state as arguments.
    private WifiDirectFileSendDomain tempFileTransferParam = null;
    private WifiDirectFileExplorerHandler tempFileTransferHandler = null;
    private WifiDirectFileTransferStatus tempFileTransferStatus = null;
    // Copy of the complete file list from the last load, used to undo album filtering.
    private List<FileItem> tempList = new ArrayList<>();

    // Advances the send chain. It clears the running guard so the next thread can pass its check,
    // saves the step's parameters, and starts a thread for nNextType. A negative nNextType stops
    // the chain after step 150 has sent a file's info, until onNeedFileAppend continues it.
    @Override
    public synchronized void onEvent(int nType, int nNextType,
                                     WifiDirectFileSendDomain fileTransferDto, WifiDirectFileExplorerHandler fileTransferHandler,
                                     WifiDirectFileTransferStatus fileTransferStatus) {
        isFileSendRunning = false;
        if (nNextType >= 0) {
            tempFileTransferParam = fileTransferDto;
            tempFileTransferHandler = fileTransferHandler;
            tempFileTransferStatus = fileTransferStatus;
            new ThreadFileSend(nNextType, fileTransferDto, fileTransferHandler, this, fileTransferStatus)
                    .start();
        }

    }

    // Ends a send. For a cancel, the shared parameters are marked cancelled and the handler gets a
    // finish message with the current counts, or -1 and -1 if no status was saved yet. For a
    // failure on the client side of the group, the socket is closed and cleared and
    // SocketClientService is started with the group owner's host address. The group owner only
    // clears the guard.
    @Override
    public synchronized void onError(final int nType, boolean isCancel) {
        if (isCancel) {
            if (tempFileTransferParam != null) {
                tempFileTransferParam.setCancel(true);
            }
            try {
                if (tempFileTransferStatus != null) {
                    handler.sendMsgFileTransferFinish(tempFileTransferStatus.getnCurrentSendCount(),
                            tempFileTransferStatus.getnTotalSendCount(), true);
                } else {
                    handler.sendMsgFileTransferFinish(-1, -1, true);
                }
            } catch (Exception ex) {

            }

            isFileSendRunning = false;
        } else {
            isFileSendRunning = false;

            // p2pInfo is the static value read from the launching intent in onCreate.
            if (!p2pInfo.isGroupOwner) {
                Intent intent = new Intent(this, SocketClientService.class);
                intent.setAction("kr.co.zenrarex.flyingfile.wifi_direct.FILE_CLIENT");
                intent.putExtra("file_path", "");
                intent.putExtra("go_host",
                        p2pInfo.groupOwnerAddress.getHostAddress());

                try {
                    WifiDirectSocket.getInstance().getSocket().close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                WifiDirectSocket.getInstance().setSocket(null);
                // The service returned by startService is saved in WifiDirectServiceManager, and
                // finish() later stops it through finishAllService.
                WifiDirectServiceManager.setServiceClient(startService(intent));
            }
        }
    }

    // isFileAppendCheck holds the "apply to all" checkbox of the resume dialog. isForceFileAppend
    // remembers whether the answer given with that box checked was resume. getIsJump keeps the
    // last isJump value so step 250 can count skipped files.
    boolean isFileAppendCheck = false;
    boolean isForceFileAppend = false;
    int getIsJump = Config.EDuplication.RENAME.ordinal();

    // Chooses where the current file starts, then starts step 152. Example with a 1000-byte file:
    // a remote position of 0 starts from 0. A position of 400 asks the user, or reuses the stored
    // answer. A position of 1000 with JUMP starts at 1000, so nothing is sent. A position of 1200,
    // or 1000 without JUMP, starts from 0.
    @Override
    public synchronized void onNeedFileAppend(long nRemotePos, int isJump) {
        boolean isAppend = false, isAppendPoint = false;

        isFileSendRunning = false;
        getIsJump = isJump;
        try {
            // When the screen is not in the foreground, no dialog can be shown, so isAppend stays
            // false and the file is sent again from 0. An exception while reading the list also
            // resets both flags, giving the same result.
            if (isForeground()) {
                int nIndex = tempFileTransferParam.getIndex();
                FileItemStringList<String> list_FileList = tempFileTransferParam.getList_FileList();

                File file = new File(list_FileList.get(nIndex));
                if (nRemotePos <= 0) {
                    isAppend = false;
                } else if (nRemotePos < file.length()) {
                    isAppendPoint = false;
                    isAppend = true;
                } else if (nRemotePos == file.length() && isJump == Config.EDuplication.JUMP.ordinal()) {
                    isAppendPoint = true;
                    isAppend = true;
                }
            }
        } catch (Exception ex) {
            isAppend = false;
            isAppendPoint = false;
        }

        if (isAppend) {
            if (isAppendPoint) {
                tempFileTransferParam.setFilePointer(nRemotePos);
                new ThreadFileSend(152,
                        tempFileTransferParam, tempFileTransferHandler, this, tempFileTransferStatus)
                        .start();
            } else {
                // After the user ticked the box, later partial files follow the stored answer
                // without asking: resume from nRemotePos, or start again from 0.
                if (isFileAppendCheck) {
                    if (isForceFileAppend) {
                        tempFileTransferParam.setFilePointer(nRemotePos);
                    } else {
                        tempFileTransferParam.setFilePointer(0L);
                    }

                    new ThreadFileSend(152,
                            tempFileTransferParam, tempFileTransferHandler, this, tempFileTransferStatus)
                            .start();
                } else {
                    // The dialog has to be built on the UI thread. Step 152 starts only when one
                    // of its buttons is pressed, so the chain waits for the user.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            TwoButtonDialogOKCallback btn_clickYes = new TwoButtonDialogOKCallback() {
                                @Override
                                public void onOK(DialogTwoButton dlg) {
                                    // The checkbox callback may have changed isFileAppendCheck
                                    // while the dialog was open. The answer is remembered only
                                    // when it was ticked at the moment of pressing.
                                    if (isFileAppendCheck) {
                                        isForceFileAppend = true;
                                    }

                                    tempFileTransferParam.setFilePointer(nRemotePos);
                                    new ThreadFileSend(152,
                                            tempFileTransferParam, tempFileTransferHandler, WifiDirectFileExplorerActivity.this, tempFileTransferStatus)
                                            .start();
                                }
                            };

                            TwoButtonDialogCancelCallback btn_clickNo = new TwoButtonDialogCancelCallback() {
                                @Override
                                public void onCancel(DialogTwoButton dlg) {
                                    if (isFileAppendCheck) {
                                        isForceFileAppend = false;
                                    }


                                    tempFileTransferParam.setFilePointer(0L);
                                    new ThreadFileSend(152,
                                            tempFileTransferParam, tempFileTransferHandler, WifiDirectFileExplorerActivity.this, tempFileTransferStatus)
                                            .start();
                                }
                            };

                            TwoButtonDialogCheckboxCallback btn_clickCheck = new TwoButtonDialogCheckboxCallback() {
                                @Override
                                public void onCheck(DialogTwoButton dlg, boolean isCheck) {
                                    isFileAppendCheck = isCheck;
                                }
                            };

                            DialogTwoButtonUtil.getInstance().showFileAppendSend(WifiDirectFileExplorerActivity.this,
                                    tempFileTransferStatus.getStrFileName(), btn_clickYes, btn_clickNo, btn_clickCheck, null);
                        }
                    });

                }
            }
        } else {
            // Every case where isAppend is false restarts the file from byte 0.
            tempFileTransferParam.setFilePointer(0L);
            new ThreadFileSend(152,
                    tempFileTransferParam, tempFileTransferHandler, this, tempFileTransferStatus)
                    .start();
        }
    }

    // One step of the send protocol, run on its own thread and chosen by nType. 0 opens the stream
    // and reports totals to the UI. 100 sends counts and size. 150 sends the next entry's name or
    // finishes. 152 sends the start offset. 250 sends the data. Each step checks for cancel first,
    // and each reports through callback.onEvent or onError.
    class ThreadFileSend extends Thread {
        private WifiDirectFileSendDomain param = null;
        private WifiDirectFileExplorerHandler handler = null;
        private WifiDirectFileTransferStatus status = null;
        private WifiDirectReceiveThreadCallback callback = null;
        private int nType = 0;

        public ThreadFileSend(int nType, WifiDirectFileSendDomain param,
                              WifiDirectFileExplorerHandler handler, WifiDirectReceiveThreadCallback callback,
                              WifiDirectFileTransferStatus status) {
            this.nType = nType;
            this.param = param;
            this.handler = handler;
            this.callback = callback;

            // Only step 0 creates a new status. Every later step shares the status passed along
            // the chain, so counts and sizes add up over the whole transfer.
            if (nType == 0) {
                this.status = new WifiDirectFileTransferStatus();
            } else {
                this.status = status;
            }
        }

        @Override
        public synchronized void run() {
            // If another send step still holds the guard, this thread exits without sending
            // anything and without calling any callback.
            if (WifiDirectFileExplorerActivity.isFileSendRunning) {
                return;
            }
            WifiDirectFileExplorerActivity.isFileSendRunning = true;
            switch (nType) {
                case 0:
                    // Start: compute totals and open the output stream
                    if (param.isCancel()) {
                        callback.onError(nType, true);
                        return;
                    }

                    handler.sendMsgFileTransferDialogShow(true);
                    // Index 0 is the first entry of the list; steps 150 and 250 move it forward.
                    param.setIndex(0);
                    FileItemStringList<String> list_FileList = param
                            .getList_FileList();
                    // The progress count leaves out folders, while the list itself may include
                    // folder entries added by the recursive search.
                    int nTotalSendCount = list_FileList
                            .getnTotalCntNotFolder();
                    long nTotalSendSize = list_FileList.getTotalsize();

                    status.setnTotalSendCount(nTotalSendCount);
                    status.setnTotalSendSize(nTotalSendSize);
                    status.setStrFileName("");
                    handler.sendMsgFileTransferDialogChangeInfo(status.getStrFileName(),
                            status.getnCurrentSendCount(),
                            status.getnTotalSendCount(),
                            status.getnCurrentSendSize(),
                            status.getnTotalSendSize());

                    // The 8 KB buffered stream is stored in the shared parameters, and every later
                    // step writes through this same stream.
                    try {
                        BufferedOutputStream bos = new BufferedOutputStream(WifiDirectSocket.getInstance()
                                .getSocket().getOutputStream(), 8192);

                        param.setBos(bos);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        callback.onError(nType, false);
                        return;
                    }

                    callback.onEvent(nType, 100, param,
                            handler, status);
                    break;

                case 100:
                    // Send total count and size
                    if (param.isCancel()) {
                        callback.onError(nType, true);
                        return;
                    }

                    BufferedOutputStream bos = param.getBos();
                    // The locals with "Current" in their names hold the totals from status: file
                    // count without folders, entry count of the list, and total size in bytes.
                    int nCurrentSendCount = status.getnTotalSendCount();
                    FileItemStringList<String> list_FileList1 = param
                            .getList_FileList();
                    long nCurrentSendSize = status.getnTotalSendSize();

                    // A negative return from sendFileTotal is treated as a failed write, which
                    // leads to onError with isCancel false.
                    if (WifiDirectFileSender.getInstance().sendFileTotal(bos,
                            nCurrentSendCount, list_FileList1.size(),
                            nCurrentSendSize) < 0) {
                        callback.onError(nType, false);
                        return;
                    }

                    callback.onEvent(nType, 150, param,
                            handler, status);
                    break;

                case 150:
                    // Send info of the next file, or finish when all are sent
                    if (param.isCancel()) {
                        callback.onError(nType, true);
                        return;
                    }


                    int nIndex = param.getIndex();
                    FileItemStringList<String> list_FileList2 = param
                            .getList_FileList();

                    // Once the index passes the last entry, the finish message goes out with the
                    // final counts, the guard is released, and the current tab is reloaded on the
                    // UI thread.
                    if (nIndex >= list_FileList2.size()) {
                        handler.sendMsgFileTransferFinish(
                                status.getnCurrentSendCount(),
                                status.getnTotalSendCount());

                        isFileSendRunning = false;

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setCategory(nCurrentTab);
                            }
                        });


                        return;
                    }

                    String strLocalPath = list_FileList2.get(nIndex);
                    File file = new File(strLocalPath);

                    String strFileName = file.getName();
                    String strSignAPK = "";
                    BufferedOutputStream bos2 = param.getBos();

                    // Convert decomposed (NFD) file names to NFC
                    if (Normalizer.isNormalized(strFileName, Normalizer.Form.NFD)) {
                        strFileName = Normalizer.normalize(strFileName, Normalizer.Form.NFC);
                    }

                    // For a .apk path, the name sent is the package label with newlines removed
                    // plus ".apk" when the archive can be parsed. Otherwise the file name is kept.
                    if (strLocalPath.toLowerCase().endsWith(".apk")) {
                        PackageInfo packageInfo = context.getPackageManager().
                                getPackageArchiveInfo(strLocalPath, PackageManager.GET_ACTIVITIES);
                        if (packageInfo != null) {
                            final ApplicationInfo appInfo = packageInfo.applicationInfo;
                            // The source paths are set on the ApplicationInfo so that loadLabel
                            // can read the label from the archive file.
                            if (Build.VERSION.SDK_INT >= 8) {
                                appInfo.sourceDir = strLocalPath;
                                appInfo.publicSourceDir = strLocalPath;
                            }
                            strSignAPK = packageInfo.applicationInfo.loadLabel(context.getPackageManager()).toString().replace("\n", "");
                            strFileName = strSignAPK + ".apk";
                        }
                    }

                    // Only real files increase the sent count and update the dialog. Folder
                    // entries are counted in neither place.
                    if (!file.isDirectory()) {
                        status.setStrFileName(strFileName);
                        int nCount = status.getnCurrentSendCount();
                        nCount++;
                        status.setnCurrentSendCount(nCount);

                        handler
                                .sendMsgFileTransferDialogChangeInfo(status.getStrFileName(),
                                        status.getnCurrentSendCount(),
                                        status.getnTotalSendCount(),
                                        status.getnCurrentSendSize(),
                                        status.getnTotalSendSize());
                    }

                    // On the folder tab, the name sent is the path relative to strCurrentPath, and
                    // folders get a trailing slash. For example, with the root /sdcard/Download,
                    // the entry /sdcard/Download/pics/a.jpg becomes pics/a.jpg, and the folder
                    // entry pics becomes pics/. On this tab that replaces any APK label chosen
                    // above.
                    if (nCurrentTab == 0) {
                        strFileName = strLocalPath.substring(
                                strCurrentPath.length(), strLocalPath.length());
                        if (strFileName.length() > 0 && strFileName.startsWith("/")) {
                            strFileName = strFileName.substring(1, strFileName.length());
                        }
                        if (file.isDirectory()) {
                            strFileName += "/";
                        }
                    }

                    if (WifiDirectFileSender.getInstance().sendFileInfo(bos2, strFileName) < 0) {
                        callback.onError(nType, false);
                        return;
                    }

                    // A folder needs only its info message, so the chain moves straight to the
                    // next entry. A file passes -1, which stops the chain until onNeedFileAppend
                    // supplies the offset.
                    if (file.isDirectory()) {
                        param.setIndex(++nIndex);
                        callback.onEvent(nType, 150,
                                param, handler, status);
                    } else {
                        // Wait for the receiver's append request
                        callback.onEvent(nType, -1,
                                param, handler, status);
                    }

                    break;

                case 152:
                    // Send the append position
                    if (param.isCancel()) {
                        callback.onError(nType, true);
                        return;
                    }

                    long nFilePointer = param.getFilePointer();
                    BufferedOutputStream bos3 = param.getBos();
                    // The skipped bytes count as already sent. For example, with 5000 bytes sent
                    // so far and an offset of 400, progress shows 5400.
                    long nCurrentSendSize3 = status.getnCurrentSendSize();
                    nCurrentSendSize3 += nFilePointer;
                    status.setnCurrentSendSize(nCurrentSendSize3);
                    handler.sendMsgFileTransferDialogChangeInfo(status.getStrFileName(),
                            status.getnCurrentSendCount(),
                            status.getnTotalSendCount(),
                            status.getnCurrentSendSize(),
                            status.getnTotalSendSize());
                    if (WifiDirectFileSender.getInstance().sendFileAppend(bos3,
                            nFilePointer) < 0) {
                        callback.onError(nType, false);
                        return;
                    }

                    callback.onEvent(nType, 250,
                            param, handler, status);
                    break;

                case 250:
                    // Send the file content from the append position
                    if (param.isCancel()) {
                        callback.onError(nType, true);
                        return;
                    }

                    int nIndex2 = param.getIndex();
                    FileItemStringList<String> list_FileList3 = param
                            .getList_FileList();
                    String strLocalPath2 = list_FileList3.get(nIndex2);
                    File file2 = new File(strLocalPath2);
                    long nFilePointer3 = param.getFilePointer();

                    try {
                        FileInputStream fis = new FileInputStream(file2);
                        BufferedOutputStream bos4 = param.getBos();

                        // The input is advanced past the offset, so only the rest of the file is
                        // sent. An offset equal to the file length under JUMP counts the file as
                        // skipped and reports the new skip count.
                        if (nFilePointer3 > 0) {
                            fis.skip(nFilePointer3);

                            if (nFilePointer3 == file2.length() && getIsJump == Config.EDuplication.JUMP.ordinal()) {
                                status.setnJumpSendCount(status.getnJumpSendCount() + 1);
                                handler.sendJumpAdd(status.getnJumpSendCount());
                            }
                        }

                        int result = WifiDirectFileSender.getInstance().sendFile(WifiDirectFileExplorerActivity.this,
                                param, handler, status,
                                nIndex2, fis, bos4, strLocalPath2, SharedPreferenceUtil.getInstance().getCrypt(context));
                        // sendFile returning -1 is thrown and caught below as a failure. Returning
                        // -2 is treated as a cancel.
                        if (result == -1) {
                            throw new Exception();
                        }
                        if (result == -2) {
                            callback.onError(nType, true);
                            return;
                        }
                    } catch (Exception e) {
                        callback.onError(nType, false);
                        return;
                    }

                    // After a file is sent, the index moves to the next entry and step 150 runs
                    // again for it.
                    nIndex2++;
                    param.setIndex(nIndex2);

                    callback.onEvent(nType, 150, param,
                            handler, status);
                    break;
                default:
                    break;
            }
            super.run();
        }
    }


    // Called back when the peer asks to end the session; finish() is started on the UI thread.
    @Override
    public void onExit() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });
    }

    // Kept so that repeated resumes do not stack another USB-storage dialog while one is showing.
    private DialogOneButton dlg_OneBtn = null;

    private void beforeResume() {
        // "shared" is the external-storage state reported while the storage is exported over USB.
        // A notice is shown but the screen keeps running.
        if ("shared".equals(Environment.getExternalStorageState())) {
            if (dlg_OneBtn == null || !dlg_OneBtn.isShowing()) {
                dlg_OneBtn = DialogOneButtonUtil.getInstance().showUseUSBStorage(this, null, null);
            }
        }

        isRunning = true;

        Log.d("fileexplorerscroll", "SCROLL_STATE_FLING : " + RecyclerView.SCROLL_STATE_SETTLING);
        Log.d("fileexplorerscroll", "SCROLL_STATE_IDLE : " + RecyclerView.SCROLL_STATE_IDLE);
        Log.d("fileexplorerscroll", "SCROLL_STATE_TOUCH_SCROLL : " + RecyclerView.SCROLL_STATE_DRAGGING);
        applyScrollListener();
    }

    @Override
    protected void onResume() {
        // A non-zero result from checkPermission finishes the screen instead of resuming it.
        // super.onResume runs in both cases.
        if (checkPermission() == 0) {
            beforeResume();
        } else {
            finish();
        }
        super.onResume();
    }

    // Reloads the current tab. On tab 0 the stored list mode is applied first and the folder tab
    // is reloaded.
    public void refreshRcvFileList() {
        if (nCurrentTab == 0) {
            setListMode(nCurrentListModeFlag);
            setCategory(0);
        } else {
            setCategory(nCurrentTab);
        }
        SharedPreferenceUtil.getInstance().setTutorialView2(getBaseContext(), true);
    }

    // Opens the tapped entry. A parent entry goes up from strCurrentPath. A missing file shows a
    // toast. A folder is opened in place. Files of type code 26 are read as package archives and
    // launched as their installed package. Pictures go to the gallery. Anything else is opened
    // through FileManager.executeFile.
    @Override
    public void onItemClick(final int nPostion) {
        FileItem item = adapter.getItem(nPostion);
        int nSortMode = SharedPreferenceUtil.getInstance().getSort(this, nCurrentTab);
        if (item.isDot()) {
            setListMode(nCurrentListModeFlag);
            getExplorerFileList(new File(strCurrentPath).getParent(), nSortMode);
        } else if (item.exists() == false) {
            Toast.makeText(getBaseContext(), getBaseContext().getString(
                    R.string.non_alive_file), Toast.LENGTH_SHORT).show();
        } else if (item.isDirectory()) {
            setListMode(nCurrentListModeFlag);
            getExplorerFileList(item.getAbsolutePath(), nSortMode);
        } else {
            int nFileCode = new FileTypeUtil().getFilyType(adapter.getItem(nPostion));
            if (nFileCode == 26) {
                try {
                    PackageManager pm = getBaseContext().getPackageManager();
                    PackageInfo info = pm.getPackageArchiveInfo(adapter.getItem(nPostion).getAbsolutePath(),
                            PackageManager.GET_ACTIVITIES);
                    if (info != null) {
                        ApplicationInfo appInfo = info.applicationInfo;
                        // When the package is not installed, getLaunchIntentForPackage returns
                        // null and addFlags throws. The catch below then opens the archive file
                        // itself.
                        Intent intent = getBaseContext().getPackageManager().getLaunchIntentForPackage(appInfo.packageName);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                } catch (Exception ex) {
                    ex.getStackTrace();
                    try {
                        FileManager.getInstance().executeFile(this,
                                adapter.getItem(nPostion).getAbsolutePath(), getString(
                                        R.string.FileView_FileExecute_Error));
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                }
            } else if (nCurrentTab == 1 ||
                    (nCurrentTab == 0
                            && nFileCode == 21)) {
                // The gallery gets the whole list through a static field and the start position.
                // Request 1 brings it back to onActivityResult, which resyncs the checks.
                DetailGalleryActivity.data = adapter.getAll();
                Intent intent = new Intent(getBaseContext(), DetailGalleryActivity.class);
                intent.putExtra("position", nPostion);
                startActivityForResult(intent, 1);
            } else {
                String path = adapter.getItem(nPostion).getAbsolutePath();
                FileManager.getInstance().executeFile(this, path, getString(R.string.FileView_FileExecute_Error));
            }
        }
        adapter.isAllCheck();
    }

    // Updates the path caption and the "received path" button. The button is shown only on tab 0
    // while another folder than received storage is open. Tab 0 shows the raw path, and tabs 1 to
    // 5 fill the caption format with the category name.
    @Override
    public void onChangePath(String strPath) {
        FlyingFileApplication app = (FlyingFileApplication) getApplicationContext();
        if (nCurrentTab == 0) {
            if (app.getReceivedStorage(this).equals(strPath)) {
                btn_ReceivedPath.setVisibility(View.INVISIBLE);
            } else {
                btn_ReceivedPath.setVisibility(View.VISIBLE);
            }
        } else {
            btn_ReceivedPath.setVisibility(View.INVISIBLE);
        }
        String _strPath = getString(R.string.FileView_Category_Caption);
        switch (nCurrentTab) {
            case 0:
                _strPath = strPath;
                break;
            case 1:
                _strPath = String.format(_strPath, getString(R.string.MtoM_Tab_Caption_Picture));
                break;
            case 2:
                _strPath = String.format(_strPath, getString(R.string.MtoM_Tab_Caption_Music));
                break;
            case 3:
                _strPath = String.format(_strPath, getString(R.string.MtoM_Tab_Caption_Video));
                break;
            case 4:
                _strPath = String.format(_strPath, getString(R.string.MtoM_Tab_Caption_Document));
                break;
            case 5:
                _strPath = String.format(_strPath, getString(R.string.MtoM_Tab_Caption_APK));
                break;
        }
        tv_Path.setText(_strPath);
    }

    // On unmount, a received-storage path that no longer exists falls back to default storage. The
    // dialog is shown now if the screen exists, otherwise a flag saves it for the next onCreate.
    // On unmount or mount, a current folder that is a storage root, or one that is missing on
    // unmount, reloads tab 0.
    @Override
    public void onUpdateMounted(Intent intent, boolean isMounted) {
        if (!isMounted) {
            FlyingFileApplication app = (FlyingFileApplication) getApplicationContext();
            String receivedStorage = app.getReceivedStorage(this);
            if (!PermissionUtil.getInstance().isExistPath(receivedStorage)) {
                app.setReceivedStorage(this, app.getDefaultStorage());
                if (!isCreate) {
                    SharedPreferenceUtil.getInstance().setDefaultPathChange(this, true);
                } else {
                    DialogOneButtonUtil.getInstance().showReceivedPathForceChange(this, app.getDefaultStorage(), null, null);
                }

            }
            if (app.isRootDirectory(strCurrentPath)) {
                if (nCurrentTab == 0) {
                    setListMode(nCurrentListModeFlag);
                    setCategory(0);
                }
            } else if (!PermissionUtil.getInstance().isExistPath(strCurrentPath)) {
                app.setStrCurrentMobilePath(app.getDefaultStorage());
                strCurrentPath = app.getDefaultStorage();
                if (nCurrentTab == 0) {
                    setListMode(nCurrentListModeFlag);
                    setCategory(0);
                }
            }
        } else {
            FlyingFileApplication app = (FlyingFileApplication) getApplicationContext();
            if (app.isRootDirectory(strCurrentPath)) {
                if (nCurrentTab == 0) {
                    setListMode(nCurrentListModeFlag);
                    setCategory(0);
                }
            }
        }

    }

    // Clears the static state this instance set up, and closes any transfer dialog through the
    // handler.
    @Override
    protected void onDestroy() {
        isCreate = false;
        isRunning = false;
        // receiver is non-null here only if finish() did not reach its unregister step.
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
        handler.sendMsgFileTransferDialogDismiss();
        StartActivity.actList.remove(this);
        // The listener is cleared only if it still points at this instance, so a newer instance
        // that registered later stays hooked.
        if (StorageReceiver.storageListener == this) {
            StorageReceiver.storageListener = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    // A refused permission closes the screen.
    @Override
    protected void onPermissionResult(int requestCode, boolean result) {
        if (!result) {
            finish();
        }
    }

    // Every text change is queued for filtering. When characters were inserted, all checks are
    // cleared and the check-all button is reset, because the filtered set has changed.
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        runFiltering(s.toString());

        if (count > 0) {
            ib_CheckAll.setTag(true);
            setImageCheckStatus();
            adapter.clearCheck();
        }
    }

    // Search terms waiting to be filtered, in typing order.
    private Queue<String> qFilter = new LinkedList<String>();
    boolean isFilterRunning = false;

    // Runs adapter filters one at a time. A new term is queued, and a filter starts only if none
    // is running. Each completion calls again with null to take the next queued term. For example,
    // quickly typing a, ab, abc filters "a", then "ab", then "abc", and the last result matches
    // the final text.
    public synchronized void runFiltering(String strWord) {
        if (strWord != null) {
            qFilter.add(strWord);
        }
        // A null word comes only from the completion callback, so it skips the busy check and
        // continues draining the queue.
        if (!isFilterRunning || strWord == null) {
            isFilterRunning = true;

            String strQ = qFilter.poll();
            adapter.getFilter().filter(strQ, new Filter.FilterListener() {
                @Override
                public void onFilterComplete(int i) {
                    if (qFilter.size() > 0) {
                        runFiltering(null);
                    } else {
                        isFilterRunning = false;
                    }
                }
            });
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {

    }

    // Passes selection counts to the handler. On tab 0 with an empty search, the total reported is
    // one less than the adapter's count; for example, 12 rows report 11.
    @Override
    public void onCheckedChange(int nCheckedCnt, int nTotalCount,
                                long checkedTotalSize) {
        if (nCurrentTab == 0) {
            if (et_Search.getText().length() > 0) {
                handler.sendMsgFileCheckCnt(nCheckedCnt, nTotalCount, checkedTotalSize);
            } else {
                handler.sendMsgFileCheckCnt(nCheckedCnt, nTotalCount - 1, checkedTotalSize);
            }
        } else {
            handler.sendMsgFileCheckCnt(nCheckedCnt, nTotalCount, checkedTotalSize);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {


    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {

    }

    // Name sort toggles the panel shut and redraws. Unlike the date and taken sorts, it does not
    // rebuild sections.
    @Override
    public void onSortNameConf(boolean isAsc) {
        adapter.sortLikeWindowsFileName(isAsc);
        adapter.notifyDataSetChanged();
        ll_SortConfLayout.toggleShow(null, nCurrentTab);
    }

    @Override
    public void onSortDateConf(boolean isAsc) {
        adapter.sortDate(isAsc);

        // In SECTION mode the headers are rebuilt after the date sort so that they match the new
        // order.
        if (nCurrentListModeFlag == BaseFileAdapter.MODE.SECTION.ordinal()) {
            preSorting();
        }
        adapter.notifyDataSetChanged();
        ll_SortConfLayout.toggleShow(null, nCurrentTab);
    }

    // Size sort closes the panel before redrawing and, like the name sort, does not rebuild
    // sections.
    @Override
    public void onSortSizeConf(boolean isAsc) {
        adapter.sortFileSize(isAsc);
        ll_SortConfLayout.toggleShow(null, nCurrentTab);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onSortTakenConf(boolean isAsc) {
        adapter.sortTaken(isAsc);
        if (nCurrentListModeFlag == BaseFileAdapter.MODE.SECTION.ordinal()) {
            preSorting();
        }
        ll_SortConfLayout.toggleShow(null, nCurrentTab);
        adapter.notifyDataSetChanged();
    }

    // Acts only in SECTION mode: it rebuilds the section data for the current tab and installs a
    // new 4-column layout manager. In other modes it does nothing.
    public void preSorting() {
        if (nCurrentListModeFlag == BaseFileAdapter.MODE.SECTION.ordinal()) {
            GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 4);
            adapter.setSectionData(adapter.setSection(getBaseContext(), nCurrentTab, nCurrentListModeFlag));
            adapter.setMode(BaseFileAdapter.MODE.SECTION.ordinal());

            adapter.isSelectionCheck();

            recycle_upload.setLayoutManager(gridLayoutManager);
            adapter.setLayoutManager(gridLayoutManager);
        }
    }

    @Override
    public void onFinishLoadFilelist(String path, int sortMode) {
        // 로드 완료 시 항상 현재 path 변경
        this.strCurrentPath = path;
        handler.sendMsgLoadingDismiss();
        adapter.notifyDataSetChanged();

        onChangePath(path);
        // After a load, section data is rebuilt for SECTION mode, or APK sections for APK mode,
        // and the adapter is re-attached so the new groups are drawn.
        if (nCurrentListModeFlag == BaseFileAdapter.MODE.SECTION.ordinal()) {
            adapter.setSectionData(adapter.setSection(this, nCurrentTab, nCurrentListModeFlag));
            recycle_upload.setAdapter(adapter);
        } else if (nCurrentListModeFlag == BaseFileAdapter.MODE.APK.ordinal()) {
            adapter.setSectionData(adapter.setAPKSection(getBaseContext(), contentData));
            recycle_upload.setAdapter(adapter);
        }

        // The snapshot is taken before any album filter is applied, so the album dialog can
        // restore the full list later.
        tempList.clear();
        tempList.addAll(contentData);
        // Tabs 1 to 5 build an album list from the parent folders of the loaded files. The folder
        // tab builds none.
        if (nCurrentTab != 0) {
            List<AlbumItem> list = new ArrayList<AlbumItem>();
            albumAdapter = new AlbumAdapter(this,
                    android.R.layout.select_dialog_singlechoice, list, 2);

            for (int i = 0; i < contentData.size(); i++) {
                String pullPath = contentData.get(i).getParent();
                if (pullPath != null) {
                    AlbumItem item = new AlbumItem(pullPath);
                    boolean isContains = false;
                    // Each loaded file either increments the count of an existing album for its
                    // folder or adds a new one, so every folder appears once.
                    for (int j = 0; j < list.size(); j++) {
                        if (list.get(j).getPullPath().equals(pullPath)) {
                            list.get(j).addCnt();
                            isContains = true;
                        }
                    }
                    if (!isContains) {
                        list.add(item);
                    }
                }
            }

            // Albums are ordered by folder path, case-insensitively, in descending order.
            Collections.sort(list, new Comparator<AlbumItem>() {
                @Override
                public int compare(AlbumItem object1, AlbumItem object2) {
                    return String.valueOf(object1.getPullPath().toLowerCase())
                            .compareTo(object2.getPullPath().toLowerCase()) * -1;
                }
            });

            // The "All" entry is inserted at index 0 with the number of files, which is why
            // position 0 in the album dialog means no filter.
            list.add(0, new AlbumItem(getString(R.string.FileDownloadDialog_All)));
            list.get(0).setCnt(contentData.size());

            albumAdapter.notifyDataSetChanged();

            // Applies the stored album for this tab through albumClass. When that returns true,
            // the sections are rebuilt for the narrowed list.
            if (adapter.albumClass(this,
                    albumAdapter, contentData, nCurrentTab)) {
                preSorting();
            }
        }
    }


    // Before each load starts, the received-storage folder is created if it is missing, and the
    // loading indicator is shown.
    @Override
    public void onStartLoadFilelist() {
        FlyingFileApplication app = (FlyingFileApplication) getApplicationContext();
        File dir = new File(app.getReceivedStorage(this));
        if (!dir.exists()) {
            DocumentUtil.mkdirs(this.getBaseContext(), dir);
        }

        handler.sendMsgLoadingShow();
    }

    // Shared between DeleteTask's UI steps and its progress callback. It is null when no delete is
    // in progress.
    private ProgressDialog dlg_DeleteProgress = null;

    // Deletes the checked files in the background with a progress dialog. deleteAll gets every
    // adapter item and this task as its progress callback, and returns one result per item.
    // onPostExecute removes the successful ones and shows at most one restriction or
    // non-empty-folder notice.
    class DeleteTask extends AsyncTask<Void, String, List<FileItem.DELETE>> implements DeleteCallback {
        DeleteCallback deleteCallback;

        @Override
        protected void onPreExecute() {
            dlg_DeleteProgress = ProgressDialog.show(WifiDirectFileExplorerActivity.this, null, getString(R.string.WD_Delete_Progress_Message));
            deleteCallback = this;
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(List<FileItem.DELETE> result) {
            if (dlg_DeleteProgress != null) {
                dlg_DeleteProgress.dismiss();
                dlg_DeleteProgress = null;
            }
            if (result != null && result.size() > 0) {
                boolean isNonEmpty = false;
                // The loop walks from the last result to the first, so removing index i does not
                // shift the indexes still to be visited.
                for (int i = result.size() - 1; i >= 0; i--) {
                    if (result.get(i) == FileItem.DELETE.SUCCESS) {
                        adapter.remove(i);
                    }
                    // Only the first restriction or non-empty-folder result met during the reverse
                    // walk shows a dialog. Later ones are skipped.
                    if (!isNonEmpty) {
                        if (result.get(i) == FileItem.DELETE.RESTRICTION || result.get(i).equals(FileItem.DELETE.RESTRICTION)) {
                            DialogOneButtonUtil.getInstance().showFileWriteAccessRestrict(context, R.string.File_Delete, null, null);
                            isNonEmpty = true;
                        } else if (result.get(i) == FileItem.DELETE.NONEMPTY || result.get(i).equals(FileItem.DELETE.NONEMPTY)) {
                            DialogOneButtonUtil.getInstance().showFileDeleteNotEmptyFolder(context, null, null);
                            isNonEmpty = true;
                        }
                    }
                }
                if (nCurrentListModeFlag == BaseFileAdapter.MODE.SECTION.ordinal()) {
                    adapter.setSectionData(adapter.setSection(getBaseContext(), nCurrentTab, nCurrentListModeFlag));
                }
                adapter.notifyDataSetChanged();
                adapter.clearCheck();
            }
            // The check-all button is reset even when nothing was deleted or the result was empty.
            ib_CheckAll.setTag(false);
            ib_CheckAll.setImageBitmap(bitmap_Uncheck);
            super.onPostExecute(result);
        }


        @Override
        protected List<FileItem.DELETE> doInBackground(Void... params) {
            return FileUtil.getInstance().deleteAll(getBaseContext(), adapter.getAll(), deleteCallback);
        }

        /**
         * Runs on the worker thread and posts the message update to the UI thread. The denominator
         * is the number of checked paths at the time of the update.
         */
        @Override
        public void onProgressDelete(final int progress) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dlg_DeleteProgress.setMessage(getString(R.string.WD_Delete_Progress_Message) + "  " + progress + "/" + adapter.getList_Checked().size());
                }
            });
        }
    }

    // Tests in the background whether the peer behind the shared socket can still be reached. When
    // the ping fails, or anything throws (including a null socket), the socket is closed and
    // cleared, and the seeker handler then detects that.
    private void sendMessagePacket() {
        // The socket is read once, on the calling thread, so the check and the close act on that
        // instance even if the shared one changes.
        final Socket socket = WifiDirectSocket.getInstance().getSocket();
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    if (!NetworkPingTest.getInstance().isConnected(socket.getInetAddress())) {
                        Log.d("FileExplorerActivity", "NetworkPingTest is Closed");
                        try {
                            socket.close();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        WifiDirectSocket.getInstance().setSocket(null);
                    }

                } catch (Exception e) {
                    try {
                        socket.close();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    WifiDirectSocket.getInstance().setSocket(null);
                }
            }
        });
        thread.start();
    }
}
