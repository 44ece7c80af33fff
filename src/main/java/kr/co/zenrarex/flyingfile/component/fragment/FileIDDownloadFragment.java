/*
 * Looks up a remote file list for a token the user types or receives through fragment arguments,
 * downloads those files, and also browses the local receive folder in the same list. A look-up
 * runs FileListTask with this fragment as listener: onRequest shows a progress dialog, and
 * onResponse stores the file list, host, flags and peer address. It then either connects to that
 * address on a worker thread or goes straight to beforeDownload, which may ask before using mobile
 * data and then calls startDownload to hand the stored state to DownloadHelper. Download callbacks
 * update DownloadHelper's dialog, register and clear the network change listener, and close the
 * sockets. Before each look-up isConnectClient opens a server socket on a free port, sends that
 * port with the look-up, and stores the connection it accepts in the shared socket field, while
 * local browsing runs one ExplorerTask at a time into the shared adapter.
 */
package kr.co.zenrarex.flyingfile.component.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kr.co.zenrarex.flyingfile.BaseFlyingFileFragment;
import kr.co.zenrarex.flyingfile.FlyingFileApplication;
import kr.co.zenrarex.flyingfile.R;
import kr.co.zenrarex.flyingfile.adapter.BaseFileAdapter;
import kr.co.zenrarex.flyingfile.adapter.callback.FileListCheckedChangeCallback;
import kr.co.zenrarex.flyingfile.adapter.callback.FilelistSetCallback;
import kr.co.zenrarex.flyingfile.common.dialog.DialogTwoButton;
import kr.co.zenrarex.flyingfile.common.dialog.FolderSettingDialog;
import kr.co.zenrarex.flyingfile.common.dialog.SdCardGuidActivity;
import kr.co.zenrarex.flyingfile.common.util.NetworkUtil;
import kr.co.zenrarex.flyingfile.component.activity.DetailGalleryActivity;
import kr.co.zenrarex.flyingfile.component.broadcastreceiver.NetworkChangeReceiver;
import kr.co.zenrarex.flyingfile.component.broadcastreceiver.networkchangereceiver.NetworkChangeListener;
import kr.co.zenrarex.flyingfile.component.service.BackgroundService;
import kr.co.zenrarex.flyingfile.component.service.backgroundservice.FileTransferMonitor;
import kr.co.zenrarex.flyingfile.custom.SortConfLayout;
import kr.co.zenrarex.flyingfile.domain.FileItem;
import kr.co.zenrarex.flyingfile.task.ExplorerTask;
import kr.co.zenrarex.flyingfile.util.AppReviewUtil;
import kr.co.zenrarex.flyingfile.util.Common;
import kr.co.zenrarex.flyingfile.util.Log;
import kr.co.zenrarex.flyingfile.util.ProcessExitUtil;
import kr.co.zenrarex.flyingfile.util.dialog.DialogOneButtonUtil;
import kr.co.zenrarex.flyingfile.util.dialog.DialogTwoButtonUtil;
import kr.co.zenrarex.flyingfile.util.dialog.TwoButtonDialogCancelCallback;
import kr.co.zenrarex.flyingfile.util.dialog.TwoButtonDialogOKCallback;
import kr.co.zenrarex.flyingfile.view.listener.CustomScrollListener;
import kr.co.zenrarex.flyingfile.view.listener.OnSortConfListener;
import kr.co.zenrarex.storage.Constants;
import kr.co.zenrarex.util.FileManager;
import kr.co.zenrarex.util.FileTypeUtil;
import kr.co.zenrarex.util.FileUtil;
import kr.co.zenrarex.util.SharedPreferenceUtil;
import kr.co.zenrarex.util.UnitTransfer;
import kr.co.zenrarex.webserverfileshare.filelist.FileListTask;
import kr.co.zenrarex.webserverfileshare.filelist.FileListTaskItem;
import kr.co.zenrarex.webserverfileshare.filelist.FileListTaskListener;
import kr.co.zenrarex.webserverfileshare.filelist.FileListTaskParams;
import kr.co.zenrarex.webserverfileshare.filelist.FileListTaskResult;
import kr.co.zenrarex.webserverfileshare.multidownload.MultidownloadCacheUtil;
import kr.co.zenrarex.webserverfileshare.multidownload.MultidownloadTaskListener;
import kr.co.zenrarex.webserverfileshare.notify.FileNotifyTask;
import kr.co.zenrarex.webserverfileshare.util.lang.Language;
import kr.co.zenrarex.webserverfileshare.util.lang.LanguageUtil;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * One instance is the callback target for the look-up task, the download task, the adapter's
 * clicks and check changes, the sort panel and the network change receiver, so all of their
 * callbacks read and write the same fields below.
 */
@SuppressLint({ "NewApi", "DefaultLocale", "Recycle" })
public class FileIDDownloadFragment extends BaseFlyingFileFragment implements View.OnClickListener, OnSortConfListener, FileListTaskListener, MultidownloadTaskListener,
        FilelistSetCallback, BaseFileAdapter.OnItemClickListener, FileListCheckedChangeCallback, NetworkChangeListener
{

    // Reset to false before each download attempt and passed as the cancel flag when the error
    // path finishes DownloadHelper's dialog.
    boolean isCancel = false;
    // Set when a download starts; the finish callback subtracts it from the current time to get
    // the elapsed milliseconds.
    public long nStartTime = 0;
    public static final int TAB_FLAG_FILEID = 0;
    public static final int TAB_FLAG_RECEIVEDPATH = 1;
    // Static, so it is shared by every instance. It is true while a look-up result carried a peer
    // address, and socketClose or a failed outgoing connect set it back to false.
    public static boolean isServerConn;
    // init() dispatches on this value, and initReceivedTab always sets it to
    // TAB_FLAG_RECEIVEDPATH.
    private int nTabFlag = TAB_FLAG_FILEID;
    // Holds a BaseFileAdapter.MODE ordinal, not the enum itself; changeMode stores the new value
    // after it swaps the layout manager.
    private int nCurrentListModeFlag = BaseFileAdapter.MODE.LISTVIEW.ordinal();
    // Toggled by the check-all button and forced back to false by every initReceivedTab, so each
    // new listing starts with nothing checked.
    private boolean isCheckAll = false;

    // Copied from the look-up result. When true, startDownload skips the cached resume offset and
    // always starts from zero.
    private boolean isRealTime = false;
    // Copied from the look-up result and read through isUseAppend(); isAbleFileAppend answers
    // false whenever it is off.
    private boolean isUseAppend = false;

    // Sender device type reported by the look-up result; it is only exposed through its getter.
    private int nSenderDeviceType = 0;

    private ImageButton ib_SortMode;
    private SortConfLayout ll_SortConfLayout;

    /*************** Background 변수 **************/
    private String strCurrentPath = null;

    /************* UI 변수 *************/
    private EditText et_Token = null;
    private Button btn_Token = null;
    private TextView tv_FileInfo = null;

    private RecyclerView recycle_upload = null;
    private BaseFileAdapter adapter = null;
    public ProgressDialog pDlg = null;
    private FlyingFileApplication app = null;

    // File id as echoed back by the look-up result. DownloadHelper receives this value, while the
    // resume cache lookup uses the text in the token field.
    private String strStoredToken = null;
    // Remote files from the last successful look-up; its size becomes nTotalFileCnt and the list
    // itself goes to DownloadHelper.
    private List<FileListTaskItem> selectedFileList = null;

    private String strHost = null;
    private String ip = null;
    // Holds the local listening port after isConnectClient, which is the value FileListTask
    // receives, and the peer's port once onResponse has read the result.
    private String port = null;

    private EditText et_Email = null;
    private Button btn_Email = null;
    private LinearLayout ll_Email = null;
    private Button btn_Fileid = null;
    private Button btn_ReceivedPath = null;
    private Button btn_Download = null;
    private LinearLayout ll_UnderBar = null;
    private LinearLayout ll_UnderBar_ReceivedPath = null;
    private LinearLayout ll_NoFiles = null;
    private LinearLayout ll_NoFiles2 = null;
    private SwipeRefreshLayout swiperefresh;

    // Number of remote files in the last successful look-up, passed unchanged to
    // DownloadHelper.startDownload.
    public int nTotalFileCnt = 0;
    private ImageButton ib_Check = null;
    private ImageButton ib_Listmode = null;
    private Bitmap bitmap_Check = null;
    private Bitmap bitmap_Uncheck = null;
    private LinearLayout ll_FilelistTop = null;

    private FrameLayout fl_Filelist = null;

    private TextView tv_FileInformation = null;

    private TextView tv_MovieLink = null;
    private LinearLayout ll_MovieLink = null;
    private Activity mActivity = null;

    // Connection handed to DownloadHelper. The accept thread in isConnectClient or the outgoing
    // connect in isConnectServer writes it from a worker thread, and it stays null when neither
    // has succeeded.
    private Socket socket = null;
    // Listening socket from isConnectClient; socketClose, onDetach and the next isConnectClient
    // close it and set it to null.
    private ServerSocket svrsocket = null;


    /* [START 폴더설정 기능 관련 변수 설정] */
    private View btnFileManager;

    // When the folder-setting dialog completes, the path currently shown in the label is listed
    // again so the view reflects the change.
    FileUtil.FileManagerListener fileManagerListener = new FileUtil.FileManagerListener() {
        @Override
        public void onComplate(FolderSettingDialog.eFile file) {
            initReceivedTab(tv_FileInfo.getText().toString());
        }
    };

    private LayoutInflater mainInflater;

    // Backing list given to the adapter at construction, so the adapter and ExplorerTask fill the
    // same list that is shown.
    private ArrayList<FileItem> contentData;
    // Updated by each progress callback and reset to zero at download start; the error path passes
    // it to the dialog as the number of files already received.
    public int nSuccessedFileCnt = 0;

    // Kept so that initReceivedTab can refuse to start a second listing while one is still
    // running.
    private ExplorerTask explorerTask;

    /* [END 폴더설정 기능 관련 변수 설정] */

    public boolean isUseAppend() {
        return isUseAppend;
    }

    public int getnSenderDeviceType() {
        return nSenderDeviceType;
    }

    public int getnTabFlag() {
        return nTabFlag;
    }

    // mActivity is set in onAttach, which comes before onStart, so the analytics call has an
    // activity here.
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
    public void onResume() {
        // The receive folder is read again on every resume. The label keeps the listed path while
        // it lies inside that folder, and otherwise follows changes made while paused.
        if (app != null && tv_FileInfo != null) {
            String strDownloadPath = app.getReceivedStorage(mActivity);
            // Example: if /sd/Recv/a was listed and the folder is still /sd/Recv, the label keeps
            // /sd/Recv/a, and if the folder setting changed to /sd/New it shows /sd/New. The test
            // is a plain string prefix, so /sd/Recv2 also counts as inside /sd/Recv.
            tv_FileInfo.setText(strCurrentPath != null && strDownloadPath != null && strCurrentPath.startsWith(strDownloadPath) ? strCurrentPath : strDownloadPath);
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        // Hides the keyboard through the email field's window token. et_Email is assigned in
        // onCreateView, so this relies on the view having been created.
        InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(et_Email.getApplicationWindowToken(), 0);
        super.onPause();
    }

    // Builds and wires the view, starts listing the receive folder, and, when the arguments carry
    // a "file_id", starts a look-up for it right away.
    public View onCreateView(LayoutInflater mainInflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // ApplicationContext 가져오기
        app = (FlyingFileApplication) mActivity.getApplicationContext();

        // Both check-all images are decoded once here, and later code only swaps them into
        // ib_Check.
        bitmap_Check = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.fileview_check);
        bitmap_Uncheck = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.fileview_uncheck);

        ((FlyingFileApplication) mActivity.getApplicationContext()).trackerScreen("Fileid 받기 탭");
        GoogleAnalytics.getInstance(mActivity).dispatchLocalHits();

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = mainInflater.inflate(R.layout.fragment_cloud_download, container, false);


        contentData = new ArrayList<FileItem>();

        // [START] ui 변수 생성
        et_Token = (EditText) view.findViewById(R.id.EditText_Token);
        btn_Token = (Button) view.findViewById(R.id.Button_Token);
        tv_FileInfo = (TextView) view.findViewById(R.id.TextView_FileInformation);
        recycle_upload = (RecyclerView) view.findViewById(R.id.recycle_upload);
        et_Email = (EditText) view.findViewById(R.id.EditText_Email);
        btn_Email = (Button) view.findViewById(R.id.Button_Email);
        ll_Email = (LinearLayout) view.findViewById(R.id.LinearLayout_Email);
        btn_Fileid = (Button) view.findViewById(R.id.Button_Fileid);
        btn_ReceivedPath = (Button) view.findViewById(R.id.Button_ReceivedPath);
        ib_Listmode = (ImageButton) view.findViewById(R.id.ImageButton_ListMode);
        ib_Check = (ImageButton) view.findViewById(R.id.ImageButton_CheckAll);
        ll_FilelistTop = (LinearLayout) view.findViewById(R.id.LinearLayout_FilelistTop);
        // The list header, the empty-list panel and both under-bars start hidden; initReceivedTab,
        // onFinishLoadFilelist and onCheckedChange show them later.
        ll_FilelistTop.setVisibility(View.GONE);

        fl_Filelist = (FrameLayout) view.findViewById(R.id.FrameLayout_FileList);

        tv_FileInformation = (TextView) view.findViewById(R.id.TextView_LocalFileInformation);
        ll_NoFiles = (LinearLayout) view.findViewById(R.id.LinearLayout_NoFiles);
        ll_NoFiles2 = (LinearLayout) view.findViewById(R.id.LinearLayout_NoFiles2);
        ll_NoFiles.setVisibility(View.GONE);

        btn_Download = (Button) view.findViewById(R.id.Button_Download);
        ll_UnderBar = (LinearLayout) view.findViewById(R.id.LinearLayout_UnderBar);
        ll_UnderBar.setVisibility(View.GONE);
        ll_UnderBar_ReceivedPath = (LinearLayout) view.findViewById(R.id.LinearLayout_UnderBar_ReceivedPath);
        ll_UnderBar_ReceivedPath.setVisibility(View.GONE);

        tv_MovieLink = (TextView) view.findViewById(R.id.TextView_MovieLink);
        ll_MovieLink = (LinearLayout) view.findViewById(R.id.LinearLayout_FileIDMovieLink);

        // [END] ui 변수 생성

        adapter = new BaseFileAdapter(mActivity, this, contentData, ib_Check, BaseFileAdapter.THEME.BLUE.ordinal());
        adapter.setOnItemClickListener(this);
        adapter.setCheckChangeCallback(this);
        recycle_upload.setAdapter(adapter);


        String strMovie = getString(R.string.Movie_FileID);

        tv_MovieLink.setText(Html.fromHtml(strMovie));
        tv_MovieLink.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                try {
                    // A locale code of 1042 picks the URL with the ko language parameter; every
                    // other locale gets the plain URL.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Common.getInstance().functionGetLocale(mActivity) == 1042 ? "https://www.transferapp.example/movie2?lang=ko" : "https://www.transferapp.example/movie2"));
                    startActivity(intent);
                } catch (ActivityNotFoundException anfe) {

                }
            }
        });

        swiperefresh = (SwipeRefreshLayout) view.findViewById(R.id.swiperefresh);
        swiperefresh.setColorSchemeResources(R.color.notice_title_color);
        swiperefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The swipe indicator is cleared at once, and the path shown in the label is
                // listed again.
                swiperefresh.setRefreshing(false);
                initReceivedTab(tv_FileInfo.getText().toString());
            }
        });


        ib_SortMode = (ImageButton) view.findViewById(R.id.ImageButton_SortMode);
        ll_SortConfLayout = (SortConfLayout) view.findViewById(R.id.SortConfLayout_SortConfLayout);
        ll_SortConfLayout.setThemeColor(Color.BLUE);
        ll_SortConfLayout.setVisibility(View.GONE);
        // The saved sort type and the saved tab preference set up the sort panel before it is
        // first shown.
        int nSorteType = SharedPreferenceUtil.getInstance().getSort(mActivity, 0);
        ll_SortConfLayout.initSortConf(nSorteType, 0, SharedPreferenceUtil.getInstance().getTab(getActivity(), 0), false);

        btn_Token.setOnClickListener(this);
        btn_Download.setOnClickListener(this);
        btn_Email.setOnClickListener(this);
        btn_Fileid.setOnClickListener(this);
        btn_ReceivedPath.setOnClickListener(this);
        ib_Listmode.setOnClickListener(this);
        ib_Check.setOnClickListener(this);
        et_Token.setOnClickListener(this);
        // The image views reuse the button ids as click targets, and onClick's switch handles each
        // image view and its button as one case.
        view.findViewById(R.id.ImageView_ListMode).setOnClickListener(this);
        view.findViewById(R.id.ImageView_SortMode).setOnClickListener(this);
        ib_SortMode.setOnClickListener(this);
        ll_SortConfLayout.setOnSortConfListener(this);

        // [START 폴더설정관련 선언]

        ll_Email.setVisibility(View.GONE);
        btnFileManager = view.findViewById(R.id.btnFileManager);

        this.mainInflater = mainInflater;

        // File-manager wiring is set up here once and again by every initReceivedTab call, each
        // time with the same adapter and listener.
        FileUtil.getInstance().initFileManager(getActivity(), getContext(), adapter, mainInflater, btnFileManager, fileManagerListener);
        // A null path lists the receive folder; initFileIDCaption(null) shows the caption with an
        // empty id.
        initReceivedTab(null);
        initFileIDCaption(null);

        // [END 폴더설정관련 선언]


        recycle_upload.addOnScrollListener(new CustomScrollListener(mActivity));
        // The added CustomScrollListener and this one both receive events, because the older
        // setter keeps its listener apart from the added ones. When dragging starts, this one
        // closes the sort panel and the file-manager popup.
        recycle_upload.setOnScrollListener(new RecyclerView.OnScrollListener() {

            public void onScrollStateChanged(RecyclerView view, int scrollState) {

                super.onScrollStateChanged(view, scrollState);
                if (scrollState == RecyclerView.SCROLL_STATE_DRAGGING) {

                    if (ll_SortConfLayout != null && ll_SortConfLayout.getVisibility() == View.VISIBLE) {
                        ll_SortConfLayout.toggleShow(null, 0);
                    }
                    FileUtil.getInstance().closePopup();
                }
            }
        });

        // 완료 키 입력 시 조회 버튼을 누릅니다.
        et_Token.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Pressing Done in the token field runs the same look-up as tapping the button.
                // Returning false lets the editor still do its default Done handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    btn_Token.performClick();
                }
                return false;
            }
        });

        // 완료 키 입력 시 이메일 버튼을 누릅니다.
        et_Email.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Pressing Done in the email field runs the email button's look-up, which sends
                // the email along with the token.
                if (actionId == EditorInfo.IME_ACTION_DONE) {

                    btn_Email.performClick();
                }
                return false;
            }
        });

        Bundle bundle = getArguments();
        if (bundle != null) {
            String token = bundle.getString("file_id");
            if (token != null) {
                // An incoming id is looked up right away. The key is then removed so that reading
                // the same arguments again does not repeat the look-up.
                showScheme(token);
            }
            bundle.remove("file_id");
        }
        return view;

    }


    // Lists the path shown in the label again, which is the current folder or the receive folder.
    public void refresh() {
        initReceivedTab(tv_FileInfo.getText().toString());
    }


    /**
     * @param str
     * @Description 파일아이디 타이틀 생성하는 함수
     */
    public void initFileIDCaption(String str) {
        try {

            // Only a six-character id gets highlighted. The span range 4 to 10 covers six
            // characters and assumes the formatted caption puts the id at index 4; if the caption
            // is too short, setSpan throws and the catch leaves the button text unchanged.
            if (str != null && str.length() == 6) {
                String customer = String.format(getString(R.string.Cloud_Caption_ID), str);
                SpannableStringBuilder spannable = new SpannableStringBuilder(customer);
                spannable.setSpan(new StyleSpan(Typeface.BOLD), 4, 10, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(new ForegroundColorSpan(Color.parseColor("#0b87c3")), 4, 10, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // The text is cleared and the spannable appended, so the bold and colour spans
                // survive on the button.
                btn_Fileid.setText("");
                btn_Fileid.append(spannable);
            } else {

                // Any other id, null included, gives the caption formatted with a single space in
                // place of the id.
                String customer = String.format(getString(R.string.Cloud_Caption_ID), " ");
                btn_Fileid.setText(customer);
            }
        } catch (Exception e) {
        }
    }

    public void init() {
        // Hides the sort panel and lists again for the current tab. Both branches end in
        // initReceivedTab(null), because initFileIDTab only delegates to it.
        if (ll_SortConfLayout != null && ll_SortConfLayout.getVisibility() == View.VISIBLE) {
            ll_SortConfLayout.setVisibility(View.GONE);
        }
        switch (nTabFlag) {
            case TAB_FLAG_FILEID:
                initFileIDTab();
                break;
            case TAB_FLAG_RECEIVEDPATH:
                initReceivedTab(null);
                break;
        }
        InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(et_Email.getWindowToken(), 0);

    }

    /**
     * @Description Fileid 받기 Tab 하는 함수
     */
    public void initFileIDTab() {
        // The file-id tab has no list of its own here; it shows the receive folder, the same as
        // the received-files tab.
        initReceivedTab(null);
    }

    /**
     * @Description Fileid 받기 Tab 해체하는 함수
     */
    public void clearFileidTab() {
        et_Email.setText(null);
        et_Token.setText(null);
        adapter.clear();

        initFileIDCaption(null);

        try {
            InputMethodManager inputManager = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(et_Token.getApplicationWindowToken(), 0);
        } catch (Exception e) {
        }

        initFileIDTab();
        // The under-bar follows the adapter's item count at this moment, right after the listing
        // task has been started.
        if (adapter.getCount() > 0) {
            ll_UnderBar.setVisibility(View.VISIBLE);
        } else {
            ll_UnderBar.setVisibility(View.GONE);
        }
    }

    /**
     * @param strPath
     * @Description Received Tab 초기화 하는 함수
     */
    public void initReceivedTab(String strPath) {
        /* [[START] 폴더설정 관련 선언] */
        FileUtil.getInstance().initFileManager(getActivity(), getContext(), adapter, mainInflater, btnFileManager, fileManagerListener);

        // The button's listener is replaced on every call so it hands the file manager the
        // adapter's items at the time of the click.
        btnFileManager.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FileUtil.getInstance().listener.onClick(adapter.getAll());
            }
        });

        /* [[END] 폴더설정 관련 선언] */

        if (mActivity == null) {
            return;
        }
        // While a listing is still running, a new request is dropped whole: the label, the flags
        // and strCurrentPath stay as they were.
        if (explorerTask != null && explorerTask.getStatus() != AsyncTask.Status.FINISHED) {
            return;
        }
        String strDownloadPath = app.getReceivedStorage(mActivity);

        boolean isNavi = false;
        // Example: with receive folder /sd/Recv, null or /sd/Recv lists /sd/Recv with isNavi
        // false, and /sd/Recv/a lists that path with isNavi true. The flag is passed on to
        // ExplorerTask.
        if (strPath == null || strPath.equals(strDownloadPath)) {
            strPath = strDownloadPath;
        } else {
            isNavi = true;
        }
        tv_FileInfo.setText(strPath);

        ll_NoFiles.setVisibility(View.GONE);
        // Every listing puts the fragment on the received-path tab, whichever tab started it.
        nTabFlag = TAB_FLAG_RECEIVEDPATH;
        isCheckAll = false;
        fl_Filelist.setVisibility(View.VISIBLE);
        // isCheckAll was just set to false, so the unchecked image is the one applied.
        if (isCheckAll) {
            ib_Check.setImageBitmap(bitmap_Check);
        } else {
            ib_Check.setImageBitmap(bitmap_Uncheck);
        }
        // Reapplies the current mode, which also sets the adapter again on the RecyclerView before
        // the new listing fills it.
        changeMode(nCurrentListModeFlag);
        if (nCurrentListModeFlag == BaseFileAdapter.MODE.LISTVIEW.ordinal()) {

            ll_UnderBar.setVisibility(View.GONE);
            ll_FilelistTop.setVisibility(View.VISIBLE);
            // 썸네일 리스트 모드
            ib_Listmode.setImageResource(R.drawable.btn_selector_gridmode_blue);
        } else if (nCurrentListModeFlag == BaseFileAdapter.MODE.GRIDVIEW.ordinal()) {
            ll_UnderBar.setVisibility(View.GONE);
            ll_FilelistTop.setVisibility(View.VISIBLE);
            // 그리드 리스트 모드
            ib_Listmode.setImageResource(R.drawable.btn_selector_listmode_blue);
        }
        btn_Fileid.setEnabled(true);
        btn_ReceivedPath.setEnabled(false);
        btn_Fileid.setTextColor(Color.BLACK);
        btn_ReceivedPath.setTextColor(Color.BLACK);

        int sort = SharedPreferenceUtil.getInstance().getSort(mActivity, 0);

        // An AsyncTask can run only once, so each listing creates a new ExplorerTask on the thread
        // pool.
        if (explorerTask == null || explorerTask.getStatus() == AsyncTask.Status.FINISHED) {
            explorerTask = new ExplorerTask(mActivity, adapter, strPath, 0, sort, isNavi);
            explorerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        // Recorded after the task has started; onItemClick relies on it to find the parent for the
        // ".." entry.
        strCurrentPath = strPath;
    }

    /**
     * @param nMode
     * @Description 리스트 모드 변경하는 함수
     */
    private void changeMode(int nMode) {

        if (nMode == BaseFileAdapter.MODE.GRIDVIEW.ordinal()) {
            // Grid View
            GridLayoutManager mLayoutManager = new GridLayoutManager(mActivity, 4); //SPAN_COUNT : 4
            adapter.setMode(BaseFileAdapter.MODE.GRIDVIEW.ordinal());
            recycle_upload.setLayoutManager(mLayoutManager);
            adapter.setLayoutManager(mLayoutManager);
            ib_SortMode.setVisibility(View.VISIBLE);
        } else if (nMode == BaseFileAdapter.MODE.LISTVIEW.ordinal()) {

            GridLayoutManager mLayoutManager = new GridLayoutManager(mActivity, 1); //SPAN_COUNT : 1
            adapter.setMode(BaseFileAdapter.MODE.LISTVIEW.ordinal());
            recycle_upload.setLayoutManager(mLayoutManager);
            adapter.setLayoutManager(mLayoutManager);
            ib_SortMode.setVisibility(View.VISIBLE);
        }
        // Setting the adapter again makes the RecyclerView rebind every item view for the new
        // layout.
        recycle_upload.setAdapter(adapter);

        nCurrentListModeFlag = nMode;
    }

    @Override
    public void onItemClick(int position) {
        FileItem info = adapter.getItem(position);
        if (info.isDot()) // parent 폴더 일 경우
        {
            // Example: with /sd/Recv/a listed, ".." lists /sd/Recv, which equals the receive
            // folder and so is not treated as navigation.
            initReceivedTab(new File(strCurrentPath).getParent());
        }
        else {
            if (!info.exists()) {
                Toast.makeText(mActivity, mActivity.getString(R.string.non_alive_file), Toast.LENGTH_SHORT).show();
            } else if (info.isDirectory()) {
                initReceivedTab(info.getAbsolutePath());
            } else {
                FileTypeUtil fpu = new FileTypeUtil();

                int filetype = fpu.getFilyType(adapter.getItem(position).getName());
                // For type code 26 the file is read as a package archive and that package's launch
                // intent is started. If nothing launches for that package, addFlags throws on the
                // null intent and the catch opens the file with executeFile instead.
                if (filetype == 26) {
                    try {
                        PackageManager pm = mActivity.getPackageManager();
                        PackageInfo pInfo = pm.getPackageArchiveInfo(adapter.getItem(position).getAbsolutePath(), PackageManager.GET_ACTIVITIES);
                        ApplicationInfo appInfo;

                        // When the archive cannot be read, pInfo is null and the tap does nothing.
                        if (pInfo != null) {
                            appInfo = pInfo.applicationInfo;

                            Intent launchingIntent = pm.getLaunchIntentForPackage(appInfo.packageName);
                            launchingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(launchingIntent);
                        }
                    } catch (Exception e) {
                        e.getStackTrace();

                        try {

                            FileManager.getInstance().executeFile(mActivity, adapter.getItem(position).getAbsolutePath(), getString(R.string.FileView_FileExecute_Error));
                        } catch (Exception ex) {
                            ex.getStackTrace();
                        }
                    }

                } else if (filetype == 21) {
                    // The gallery reads the adapter's list through a static field. Request code 1
                    // makes onActivityResult rebuild the check state afterwards.
                    DetailGalleryActivity.data = adapter.getAll();
                    Intent it = new Intent(mActivity, DetailGalleryActivity.class);
                    it.putExtra("position", position);
                    startActivityForResult(it, 1);
                } else {

                    // Any other type goes to FileManager, which gets the error string to show if
                    // the file cannot be opened.
                    FileManager.getInstance().executeFile(mActivity, adapter.getItem(position).getAbsolutePath(), getString(R.string.FileView_FileExecute_Error));
                }

            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1 comes back from the gallery. The indices of checked items are collected before
        // clearCheck, then each is checked again so the checked-path list and the size total are
        // rebuilt. Example: items 0 and 3 checked gives ids [0, 3], and their two lengths are
        // summed.
        if (requestCode == 1) {

            List<FileItem> items2 = adapter.getAll();
            List<Integer> ids = new ArrayList<Integer>();

            for (int i = 0; i < items2.size(); i++) {

                FileItem item2 = items2.get(i);
                if(item2.isCheck())
                {
                    ids.add(i);
                }
            }

            adapter.clearCheck();

            for (int i = 0; i < ids.size(); i++) {
                int nPos = ids.get(i);
                FileItem item2 = adapter.getItem(nPos);
                item2.setCheck(true);
                adapter.getList_Checked().add(item2.getAbsolutePath());
                adapter.addCheckedTotalSize(item2.length());
            }
            // The size total is announced once after the loop, and then the list is redrawn.
            adapter.notifiCheckedTotalSize();

            adapter.notifyDataSetChanged();

        } else if (requestCode == 78) {

            // Request 78 stores the returned tree URI on success. On cancel, the guide activity
            // opens with request 779 only while the current time is below
            // Constants.external_activeTime plus 100 ms.
            if (resultCode == Activity.RESULT_OK) {
                SharedPreferenceUtil.getInstance().setMobileDefaultUri(getActivity(), data.getData().toString());
            } else if (resultCode == Activity.RESULT_CANCELED) {
                long com = Constants.external_activeTime + 100;
                if (com > System.currentTimeMillis()) {
                    Intent intent = new Intent(getActivity(), SdCardGuidActivity.class);
                    intent.putExtra("path", SharedPreferenceUtil.getInstance().getExternalPath(getActivity()));
                    startActivityForResult(intent, 779);
                }

            }
        } else if (requestCode == 77) {
            // Request 77 stores the URI only when the result is OK and carries data.
            if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
                SharedPreferenceUtil.getInstance().setMobileDefaultUri(getActivity(), data.getData().toString());
            }
        }
    }

    // True only when the last look-up allowed appending and nType is 1, 2 or 3. Example: nType 2
    // with append on gives true, and nType 4 gives false.
    public boolean isAbleFileAppend(int nType) {
        if (isUseAppend()) {
            boolean isAppend = false;
            isAppend |= nType == 1;
            isAppend |= nType == 2;
            isAppend |= nType == 3;
            return isAppend;
        } else {
            return false;
        }
    }

    @Override
    public void onRequest() {
        if (pDlg != null && pDlg.isShowing()) {
            pDlg.dismiss();
        }
        pDlg = ProgressDialog.show(mActivity, null, getString(R.string.Cloud_Upload_receiving));

    }

    @Override
    public void onResponse(FileListTaskResult result) {
        try {
            if (result.isSuccess()) {
                if (pDlg != null && pDlg.isShowing()) {
                    pDlg.dismiss();
                }
                selectedFileList = result.getInfo();
                strHost = result.getHost();
                isRealTime = result.isRealtime();
                isUseAppend = result.isAppend();
                nSenderDeviceType = result.getSenderdevicetype();
                ip = result.getIp();
                port = result.getPort();
                nTotalFileCnt = selectedFileList.size();
                strStoredToken = result.getFileId();

                InputMethodManager inputManager = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(et_Token.getApplicationWindowToken(), 0);

                FileNotifyTask fileNotifyTask = new FileNotifyTask(mActivity, result.getFileId());
                fileNotifyTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);


                // Without a peer address the download goes straight to beforeDownload. With one,
                // an outgoing connection is tried first when the result says isServer is false;
                // when it says true, no download step starts from here.
                if (Common.isNullorEmpty(ip) || Common.isNullorEmpty(port)) {
                    isServerConn = false;
                    beforeDownload();
                } else {
                    isServerConn = true;
                    if (!result.isServer()) {
                        isConnectServer(ip, port);
                    }
                }


            } else {
                if (pDlg != null && pDlg.isShowing()) {
                    pDlg.dismiss();
                }
                // A secure result shows the email row so the user can retry with an email through
                // the email button. Otherwise the whole tab is cleared.
                if (result.isSecure()) {
                    ll_Email.setVisibility(View.VISIBLE);
                } else {
                    clearFileidTab();
                    ll_Email.setVisibility(View.GONE);
                }
                ll_UnderBar.setVisibility(View.GONE);
                DialogOneButtonUtil.ButtonCallback callback = new DialogOneButtonUtil.ButtonCallback() {
                    @Override
                    public void onButtonClick() {
                        // After the message is dismissed, a tap on the email field is faked 200 ms
                        // later (down then up at point 0,0) to focus it and bring up the keyboard.
                        if (ll_Email.getVisibility() == View.VISIBLE)

                        {
                            et_Email.postDelayed(new Runnable() {
                                @Override
                                public void run() {

                                    et_Email.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
                                    et_Email.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));

                                }
                            }, 200);
                        }

                    }

                };
                String strMessage = result.getMsg();
                String title = getString(R.string.dialog_title_file_send);
                DialogOneButtonUtil.getInstance().showDialog(mActivity, title, strMessage, callback, null);
            }
        } catch (Exception e) {
            if (pDlg != null && pDlg.isShowing()) {
                pDlg.dismiss();
            }
            ll_UnderBar.setVisibility(View.GONE);
            DialogOneButtonUtil.getInstance().showNoNetwork(mActivity, null, null);
        }
    }


    // 파일리스트 로딩 시작시
    @Override
    public void onStartLoadFilelist() {
        Log.d("aa", "aa");
        if (pDlg != null && pDlg.isShowing()) {
            pDlg.dismiss();
            pDlg = null;
        }
        // A detached fragment gets no dialog; the old one is still dismissed and the field
        // cleared.
        if (mActivity != null) {
            pDlg = ProgressDialog.show(mActivity, null, getString(R.string.FileView_FileList_Load_Mobile));
            pDlg.show();
        }
    }

    // 파일리스트 로딩 완료시
    @Override
    public void onFinishLoadFilelist(String Host, int nFileCnt) {

        if (pDlg != null && pDlg.isShowing()) {
            pDlg.dismiss();
            pDlg = null;
        }
        // An empty listing hides the under-bar and shows the no-files panel. The second panel
        // appears only when the default locale's language is English.
        if (nFileCnt == 0) {
            ll_UnderBar_ReceivedPath.setVisibility(View.GONE);
            ll_NoFiles.setVisibility(View.VISIBLE);
            if (Locale.getDefault().getLanguage().contentEquals("en")) {
                ll_NoFiles2.setVisibility(View.VISIBLE);
            } else {
                ll_NoFiles2.setVisibility(View.GONE);
            }

        } else {
            ll_NoFiles.setVisibility(View.GONE);
        }
        if (adapter != null) {
            // Checks are cleared after every listing, so nothing checked carries over to a new
            // folder.
            adapter.clearCheck();
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onCheckedChange(int chececkedCnt, int noncheckedCnt, long nCheckedTotalSize) {

        // Shows the checked count and the total size formatted by UnitTransfer. The under-bar is
        // visible only while something is checked, and the file-manager popup closes when the
        // count falls to zero.
        if (chececkedCnt > 0) {
            tv_FileInformation.setVisibility(View.VISIBLE);
            String strInfo = getString(R.string.FileList_Format_FileCount);
            String strSize = UnitTransfer.getInstance().memoryConverse2(nCheckedTotalSize);

            String strFileInfo = String.format(strInfo, chececkedCnt, strSize);
            tv_FileInformation.setText(strFileInfo);
        } else {
            tv_FileInformation.setVisibility(View.GONE);
        }


        if (chececkedCnt > 0) {
            ll_UnderBar_ReceivedPath.setVisibility(View.VISIBLE);
        } else {
            ll_UnderBar_ReceivedPath.setVisibility(View.GONE);
        }
        if (FileUtil.getInstance().getPopupWindow() != null) {
            if (chececkedCnt == 0) {
                FileUtil.getInstance().getPopupWindow().dismiss();
            }
        }

    }

    @Override
    public void onClick(final View v) {
        // Any click except the sort button closes the sort panel, and the sort button itself
        // toggles it further down.
        if (v.getId() != R.id.ImageButton_SortMode) {
            if (ll_SortConfLayout.getVisibility() == View.VISIBLE) {
                ll_SortConfLayout.toggleShow(null, 0);
            }
        }

        // Every clicked view except the token field is disabled for 500 ms to drop double taps.
        // The Handler belongs to the main thread because onClick runs there.
        if (v.getId() != R.id.EditText_Token) {
            v.setEnabled(false);
            Handler h = new Handler();
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    v.setEnabled(true);
                }
            }, 500);
        }
        DialogOneButtonUtil.ButtonCallback callback = new DialogOneButtonUtil.ButtonCallback() {
            @Override
            public void onButtonClick() {
            }
        };
        switch (v.getId()) {
            case R.id.Button_Download:

                // Without a network the no-network dialog is shown and the download does not
                // start.
                if (!Common.getInstance().isAvailableNetwork(mActivity)) {
                    DialogOneButtonUtil.getInstance().showNoNetwork(mActivity, callback, null);
                    return;
                }

                isCancel = false;
                int nowifi = NetworkUtil.getInstance().getNetworkMode(mActivity);
                // On network mode 2000 with the mobile-data preference set, a confirmation is
                // shown first. Unlike beforeDownload, its OK here does not change the preference.
                if (nowifi == 2000 && SharedPreferenceUtil.getInstance().getFileTransferInWifi(mActivity)) {

                    TwoButtonDialogOKCallback kcallback = new TwoButtonDialogOKCallback() {

                        @Override
                        public void onOK(DialogTwoButton dialog) {

                            startDownload();
                        }
                    };
                    DialogTwoButtonUtil.getInstance().showMobileNetworkFileTransfer(mActivity, kcallback, null, null);
                } else {
                    startDownload();
                }
                break;

            case R.id.Button_Email:
            case R.id.Button_Token:
                // The token button hides the email row so no email is sent. The email button
                // leaves the row visible, so its text goes with the token.
                if (v.getId() == R.id.Button_Token)
                    ll_Email.setVisibility(View.GONE);
                // An empty token shows the missing-id dialog and hides the under-bar; nothing is
                // sent.
                if (et_Token.getText().toString().length() == 0) {
                    DialogOneButtonUtil.getInstance().showFileIDNull(mActivity, null, null);
                    ll_UnderBar.setVisibility(View.GONE);
                } else {
                    adapter.clear();
                    adapter.notifyDataSetChanged();
                    initFileIDCaption(null);

                    String strEmail = null;
                    if (ll_Email.getVisibility() == View.VISIBLE) {
                        strEmail = et_Email.getText().toString();
                    }
                    Language language = LanguageUtil.getInstance().getLanguage(mActivity);
                    String strUserEmail = SharedPreferenceUtil.getInstance().getAccount(mActivity);
                    String token = et_Token.getText().toString();

                    FileListTaskParams params = new FileListTaskParams(strEmail, strUserEmail, token, language);
                    params.setnBufsize(262144);

                    // Must run before the task is created: it binds the local server socket and
                    // stores its port in the field that FileListTask receives.
                    isConnectClient();
                    FileListTask task = new FileListTask(this, mActivity, port);
                    // Versions from 11 on run the task on the thread pool executor, and older ones
                    // use execute.
                    if (android.os.Build.VERSION.SDK_INT >= 11) {
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
                    } else {
                        task.execute(params);
                    }
                }
                break;
            case R.id.Button_Fileid:

                ((FlyingFileApplication) mActivity.getApplicationContext()).trackerEvent("Fileid 받기 탭", "Fileid 탭", "Fileid 탭");
                initFileIDTab();
                break;
            case R.id.Button_ReceivedPath:
                ((FlyingFileApplication) mActivity.getApplicationContext()).trackerEvent("Fileid 받기 탭", "받은파일함 탭", "받은파일함 탭");
                initReceivedTab(null);
                break;
            case R.id.EditText_Token:
                // A tap on the token field only shows its cursor and is not debounced.
                et_Token.setCursorVisible(true);
                break;
            case R.id.ImageButton_CheckAll:
                // Each tap flips the flag, applies it to every item in the adapter and swaps the
                // check image.
                isCheckAll = !isCheckAll;
                adapter.setCheckAll(isCheckAll);
                if (isCheckAll) {
                    ib_Check.setImageBitmap(bitmap_Check);
                } else {
                    ib_Check.setImageBitmap(bitmap_Uncheck);
                }

                break;

            case R.id.ImageButton_ListMode:
            case R.id.ImageView_ListMode:

                // Toggles between grid and list through changeMode; the tracker call records the
                // mode being switched to.
                if (nCurrentListModeFlag == BaseFileAdapter.MODE.GRIDVIEW.ordinal()) {
                    // 리스트뷰로 변경
                    ((FlyingFileApplication) mActivity.getApplicationContext()).trackerEvent("Fileid 보내기 탭", "리스트 모드", "리스트 모드 - 리스트뷰");
                    changeMode(BaseFileAdapter.MODE.LISTVIEW.ordinal());

                } else if (nCurrentListModeFlag == BaseFileAdapter.MODE.LISTVIEW.ordinal()) {
                    // 그리드뷰로 변경
                    ((FlyingFileApplication) mActivity.getApplicationContext()).trackerEvent("Fileid 보내기 탭", "리스트 모드", "리스트 모드 - 그리드뷰");
                    changeMode(BaseFileAdapter.MODE.GRIDVIEW.ordinal());
                }

                break;

            case R.id.ImageView_SortMode:
            case R.id.ImageButton_SortMode:
                // The sort button and its image both toggle the sort panel.
                ll_SortConfLayout.toggleShow(null, 0);
                break;
        }
    }

    @Override
    public void onMultiDownloadFileComplete(String strPath) {
        FileIDFragment.isTransfer = false;
        try {

            mActivity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + strPath)));
        } catch (Exception e) {
        }
    }

    // Download 오류시
    @Override
    public void onMultiDownloadError(String strCode, boolean isSuccess, String strPath, int nJumpFileCnt) {

        // Resets the tab and closes the sockets, then maps the error code to a message. Known
        // string codes come first; anything else is parsed as JSON and its "code" number is used.
        FileIDFragment.isTransfer = false;
        clearFileidTab();
        ll_Email.setVisibility(View.GONE);
        socketClose();
        try {
            String strMsg = "";
            if (strCode != null && strCode.equals("PROGRESS_ERROR_UNKNOWNHOST")) {
                strMsg = getString(R.string.Cloud_Download_Error_Network);
            } else if (strCode != null && strCode.equals("PROGRESS_ERROR_TIMEOUT")) {
                // A timeout throws here, so no message dialog is shown and control goes to the
                // catch and then to the shared finish step below.
                throw new Exception();
            } else if (strCode != null && strCode.equals("PROGRESS_ERROR_LOCALMEMORYLOW")) {
                strMsg = getString(R.string.Cloud_Download_Error_LocalMemoryLow);
            } else {
                JSONParser parser = new JSONParser();
                // A null code or one that is not valid JSON fails here and goes to the catch, the
                // same as a timeout. Example: {"code":300} gives the message "(300)".
                JSONObject object = (JSONObject) parser.parse(strCode);
                long error = (Long) object.get("code");

                // Codes 250, 255 and 256 have their own messages; any other number is shown in
                // parentheses.
                if (error == 250L) {
                    strMsg = getString(R.string.Cloud_Download_Error_250);
                } else if (error == 255L || error == 256L) {
                    strMsg = getString(R.string.Cloud_Download_Error_255);
                } else {
                    strMsg = "(" + error + ")";
                }
            }

            String title = getString(R.string.dialog_title_file_send);
            DialogOneButtonUtil.getInstance().showDialog(mActivity, title, strMsg, null, null);
            // Records the skipped-file count and the number of files received so far, then closes
            // the progress dialog.
            if (DownloadHelper.getInstance().getDialog() != null && DownloadHelper.getInstance().getDialog().isShowing()) {
                DownloadHelper.getInstance().getDialog().setJumpCnt(nJumpFileCnt);
                DownloadHelper.getInstance().getDialog().setFinish(false, false, nSuccessedFileCnt);
                DownloadHelper.getInstance().getDialog().dismiss();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        // This runs on every path. After the dismiss above the dialog is no longer showing, so
        // only the timeout and exception paths reach setFinish(true, ...); a download the user
        // cancelled (which ends here too) stays shown as cancelled.
        if (DownloadHelper.getInstance().getDialog() != null && DownloadHelper.getInstance().getDialog().isShowing()) {
            DownloadHelper.getInstance().getDialog().setFinish(true, isCancel, nSuccessedFileCnt);
        }

        // Removes the listener registered in onMultiDownloadStart, so later network changes no
        // longer stop a task.
        NetworkChangeReceiver.setChangeListener(null);

    }

    @Override
    public void onMultiDownloadFinish(String strPath, int nSuccessFileCnt, int jumpFileCnt, long nTotalTransferSize, long nCurrentTransferSize, int nJumpFileCnt) {
        socketClose();
        try {
            ProcessExitUtil.getInstance().setTempDownloadTask(null);
            clearFileidTab();
            ll_Email.setVisibility(View.GONE);
            if (DownloadHelper.getInstance().getDialog() != null && DownloadHelper.getInstance().getDialog().isShowing()) {
                DownloadHelper.getInstance().getDialog().setJumpCnt(nJumpFileCnt);
                DownloadHelper.getInstance().getDialog().setFinish(false, false);
                if (DownloadHelper.getInstance().getDialog().isCheck()) {
                    if (DownloadHelper.getInstance().getDialog().isSuccess()) {
                        initReceivedTab(null);
                    }
                    DownloadHelper.getInstance().getDialog().dismiss();
                }
            }

            // The successful transfer is recorded for the review prompt only while no review is
            // stored.
            if (!AppReviewUtil.getInstance().isHaveReview(mActivity)) {
                AppReviewUtil.getInstance().setUpSuccessTransfer(mActivity);
            }

            AlertDialog.Builder aaa = new AlertDialog.Builder(mActivity);
            aaa.setMessage(System.currentTimeMillis() - nStartTime + "ms");

            // Removes the network listener and marks the third tutorial as viewed.
            NetworkChangeReceiver.setChangeListener(null);
            SharedPreferenceUtil.getInstance().setTutorialView3(mActivity, true);
        } catch (Exception e) {

        }

    }

    private void socketClose() {
        try {
            // Also marks that no transfer is running. One try covers both closes, so an exception
            // from the server socket skips closing the client socket.
            FileIDFragment.isTransfer = false;

            // The listening server socket and any open connection are closed.
            isServerConn = false;
            if (svrsocket != null) {
                svrsocket.close();
                svrsocket = null;
            }
            if (socket != null) {
                socket.close();
                socket = null;
            }
        } catch (Exception e) {
        }
    }


    // Download 중간 처리
    public void onMultiDownloadProgress(String strFileName, int nSuccessCnt, int nTotalFileCnt, long nCurrentTransferSize,
                                        long nTotalTransferSize) {
        if (DownloadHelper.getInstance().getDialog() != null && DownloadHelper.getInstance().getDialog().isShowing()) {
            DownloadHelper.getInstance().getDialog().setProgress(strFileName, nSuccessCnt, nCurrentTransferSize, nTotalTransferSize, strFileName);
        }
        nSuccessedFileCnt = nSuccessCnt;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;

    }

    @Override
    public void onDetach() {
        super.onDetach();
        mActivity = null;
        if (pDlg != null && pDlg.isShowing()) {
            pDlg.dismiss();
            pDlg = null;
        }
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
    public void onMultiDownloadStart(long nTotalTransferSize) {
        FileIDFragment.isTransfer = true;
        nStartTime = System.currentTimeMillis();
        nSuccessedFileCnt = 0;
        if (DownloadHelper.getInstance().getDialog() != null && DownloadHelper.getInstance().getDialog().isShowing()) {
            DownloadHelper.getInstance().getDialog().setProgress(null, 0, 0, nTotalTransferSize, null);
            DownloadHelper.getInstance().getDialog().setDownloadPath(app.getReceivedStorage(mActivity));
        }

        NetworkChangeReceiver.setChangeListener(this);
    }

    @Override
    public void onChangeNetwork(int networkMode) {
        // On network mode 333 the running download task is shut down; an exception, for example
        // when no task exists, is only printed.
        if (networkMode == 333) {
            try {
                DownloadHelper.getInstance().getTask().shutdown();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    // Called after a look-up, either directly or once the peer connection attempt ends. With mode
    // 2000 and the preference set, its OK turns the preference off before starting; Cancel starts
    // nothing.
    private void beforeDownload() {
        Log.i("startDownload startDownload");
        isCancel = false;
        int nowifi = NetworkUtil.getInstance().getNetworkMode(mActivity);


        if (nowifi == 2000 && SharedPreferenceUtil.getInstance().getFileTransferInWifi(mActivity)) {
            TwoButtonDialogOKCallback callback = new TwoButtonDialogOKCallback() {

                @Override
                public void onOK(DialogTwoButton dialog) {
                    SharedPreferenceUtil.getInstance().setFileTransferInWifi(mActivity, false, null);
                    startDownload();
                }
            };
            DialogTwoButtonUtil.getInstance().showMobileNetworkFileTransfer(mActivity, callback, null, null);
        } else {
            startDownload();
        }

    }


    // Runs the same look-up as the token button for a token passed in from outside, but it does
    // not hide the email row or clear the list first. Before onCreateView has run, et_Token is
    // null and nothing happens.
    public void showScheme(String token) {
        if (et_Token != null) {
            et_Token.setText(token);

            String strEmail = null;
            if (ll_Email.getVisibility() == View.VISIBLE) {
                strEmail = et_Email.getText().toString();
            }
            Language language = LanguageUtil.getInstance().getLanguage(mActivity);
            String strUserEmail = SharedPreferenceUtil.getInstance().getAccount(mActivity);
            // The token is read back from the field, so the value sent is the text the field now
            // holds.
            token = et_Token.getText().toString();

            FileListTaskParams params = new FileListTaskParams(strEmail, strUserEmail, token, language);
            params.setnBufsize(262144);
            isConnectClient();
            FileListTask task = new FileListTask(this, mActivity, port);
            if (Build.VERSION.SDK_INT >= 11) {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
            } else {
                task.execute(params);
            }
        }
    }


    private void startDownload() {

        Log.i("startDownload startDownload ");
        // The download starts only after BackgroundService answers that no transfer is running;
        // otherwise the already-transferring dialog is shown.
        BackgroundService.isFileTransferring(mActivity, FileIDDownloadFragment.class, new FileTransferMonitor() {

            @Override
            public void onFileTransferring(boolean isMonitor) {
                if (isMonitor) {
                    DialogOneButtonUtil.getInstance().showAlreadyFileTransfer(mActivity, null, null);
                    return;
                }

                if (et_Token.getText().length() == 0) {
                    DialogOneButtonUtil.getInstance().showFileIDNull(mActivity, null, null);
                } else {
                    String strAccount = "FLYINGFILE";
                    long nOffset = 0;
                    // For a transfer that is not real-time, a cached header for the account
                    // "FLYINGFILE" and the typed token supplies the resume offset. A missing
                    // header or an offset that is not a Long gives 0.
                    if (!isRealTime) {
                        JSONObject headerObj = MultidownloadCacheUtil.getInstance().getPrefFileidHeader(mActivity, strAccount, et_Token.getText().toString());
                        try {
                            nOffset = (Long) headerObj.get("offset");
                        } catch (Exception e) {
                            nOffset = 0;
                        }
                    }

                    // With a saved offset the user chooses: OK resumes from it and Cancel starts
                    // from 0. Example: offset 5000 gives startDownload with 5000 on OK and 0L on
                    // Cancel.
                    if (nOffset > 0) {
                        final long fi_Offset = nOffset;
                        TwoButtonDialogOKCallback callback = new TwoButtonDialogOKCallback() {
                            @Override
                            public void onOK(DialogTwoButton dialog) {
                                DownloadHelper.getInstance().startDownload(mActivity, FileIDDownloadFragment.this, nTotalFileCnt, strStoredToken, selectedFileList,
                                        fi_Offset, isRealTime, strHost, socket);
                            }
                        };

                        TwoButtonDialogCancelCallback cancelcallback = new TwoButtonDialogCancelCallback() {
                            @Override
                            public void onCancel(DialogTwoButton dialog) {
                                DownloadHelper.getInstance().startDownload(mActivity, FileIDDownloadFragment.this, nTotalFileCnt, strStoredToken, selectedFileList, 0L, isRealTime, strHost, socket);
                            }
                        };
                        DialogTwoButtonUtil.getInstance().showFileIDAppend(mActivity, callback, cancelcallback, null);
                    } else {

                        Log.d("DEV", "nTotalFileCnt: " + nTotalFileCnt);

                        // Without an offset the download starts at 0 right away, but only while
                        // the fragment is still attached.
                        if (mActivity != null) {

                            if (mActivity.getApplicationContext() != null) {
                                ((FlyingFileApplication) mActivity.getApplicationContext()).trackerEvent("Fileid 받기 탭", "파일 받기", "파일 받기");
                            }
                            DownloadHelper.getInstance().startDownload(mActivity, FileIDDownloadFragment.this, nTotalFileCnt, strStoredToken, selectedFileList, 0L, isRealTime, strHost, socket);


                        }

                    }
                }
            }
        });
    }


    @Override
    public void onSortNameConf(boolean ascending) {
        adapter.sortLikeWindowsFileName(ascending);
        adapter.notifyDataSetChanged();
        ll_SortConfLayout.toggleShow(null, 0);
    }


    @Override
    public void onSortDateConf(boolean ascending) {
        adapter.sortDate(ascending);
        adapter.notifyDataSetChanged();
        ll_SortConfLayout.toggleShow(null, 0);
    }

    @Override
    public void onSortSizeConf(boolean ascending) {
        adapter.sortFileSize(ascending);
        ll_SortConfLayout.toggleShow(null, 0);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onSortTakenConf(boolean ascending) {
        adapter.sortTaken(ascending);
        ll_SortConfLayout.toggleShow(null, 0);
        adapter.notifyDataSetChanged();
    }

    // On a worker thread, closes any old socket and connects to the peer with a 2000 ms timeout.
    // Success or failure both post beforeDownload to the main thread, and a failure also clears
    // isServerConn and the socket.
    private void isConnectServer(final String ip, final String port) {

        new Thread(new Runnable() {

            @Override
            public void run() {

                if (socket != null) {
                    try {
                        socket.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                    socket = null;
                }
                socket = new Socket();

                // parseInt runs before the try, so a port that is not a number ends the thread
                // without calling beforeDownload.
                SocketAddress socketAddress = new InetSocketAddress(ip, Integer.parseInt(port));
                try {
                    Log.e("DEV", "커넥트 시작" + socketAddress);
                    socket.connect(socketAddress, 2000);
                    Log.e("DEV", "커넥트 됐다~~!");
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        public void run() {
                            Log.i("beforeDownload beforeDownload");
                            beforeDownload();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();

                    try {
                        if (socket != null) {
                            socket.close();
                            socket = null;
                        }
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        public void run() {
                            Log.i("beforeDownload beforeDownload");
                            isServerConn = false;
                            beforeDownload();

                        }
                    });
                }
            }
        }).start();
    }


    private void isConnectClient() {

        // This local port hides the field of the same name, which is why the last step writes
        // through FileIDDownloadFragment.this.
        int port = Common.getInstance().findFreePort();

        if (socket != null) {
            try {
                socket.close();
                socket = null;
            } catch (Exception ex2) {
                ex2.printStackTrace();
            }
        }

        if (svrsocket != null) {
            try {
                svrsocket.close();
                svrsocket = null;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // Any previous client socket and server socket are closed first, then a new server socket
        // binds to a free port. accept() waits, on its own thread (the port must first go out with
        // the look-up), for one incoming connection, and that connection becomes this.socket with
        // keep-alive on. If binding fails, both sockets are closed and set to null.
        try {
            svrsocket = new ServerSocket();
            // Binds on every local address at the chosen port.
            svrsocket.bind(new InetSocketAddress(port));
            // Any exception on the accept thread is swallowed. Closing svrsocket, as socketClose
            // and onDetach do, makes a waiting accept throw and so ends the thread.
            new Thread(new Runnable() { public void run() { try {
            socket = svrsocket.accept();
            socket.setKeepAlive(true);
            } catch (Exception e) { } } }).start();

        } catch (Exception e) {
            if (svrsocket != null) {
                try {
                    svrsocket.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            svrsocket = null;

            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                socket = null;
            }
        }

        // The port is stored even when binding failed, and the look-up then sends it the same way.
        FileIDDownloadFragment.this.port = String.valueOf(port);
    }
}
