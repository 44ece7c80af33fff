package kr.co.zenrarex.flyingfile.component.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import kr.co.zenrarex.flyingfile.BaseFlyingFileFragment;
import kr.co.zenrarex.flyingfile.FlyingFileApplication;
import kr.co.zenrarex.flyingfile.R;
import kr.co.zenrarex.flyingfile.adapter.AlbumAdapter;
import kr.co.zenrarex.flyingfile.adapter.BaseFileAdapter;
import kr.co.zenrarex.flyingfile.adapter.BaseFileAdapter.MODE;
import kr.co.zenrarex.flyingfile.adapter.BaseFileAdapter.OnItemClickListener;
import kr.co.zenrarex.flyingfile.adapter.BaseFileAdapter.THEME;
import kr.co.zenrarex.flyingfile.adapter.FileItemCompare;
import kr.co.zenrarex.flyingfile.adapter.callback.FileListCheckedChangeCallback;
import kr.co.zenrarex.flyingfile.adapter.callback.FilelistSetCallback;
import kr.co.zenrarex.flyingfile.callback.DeleteCallback;
import kr.co.zenrarex.flyingfile.callback.WithAgentMobileTabFragmentCallback;
import kr.co.zenrarex.flyingfile.common.dialog.DialogOneButton;
import kr.co.zenrarex.flyingfile.common.dialog.DialogThreeButton;
import kr.co.zenrarex.flyingfile.common.dialog.DialogTwoButton;
import kr.co.zenrarex.flyingfile.common.dialog.FolderSettingDialog;
import kr.co.zenrarex.flyingfile.common.dialog.WifiChangeDialog;
import kr.co.zenrarex.flyingfile.component.activity.DetailGalleryActivity;
import kr.co.zenrarex.flyingfile.component.service.BackgroundService;
import kr.co.zenrarex.flyingfile.custom.SortConfLayout;
import kr.co.zenrarex.flyingfile.custom.SortConfLayout.ToggleLisener;
import kr.co.zenrarex.flyingfile.domain.AlbumItem;
import kr.co.zenrarex.flyingfile.domain.FileItem;
import kr.co.zenrarex.flyingfile.task.ExplorerTask;
import kr.co.zenrarex.flyingfile.task.FileTransferLogAsyncTask;
import kr.co.zenrarex.flyingfile.util.Common;
import kr.co.zenrarex.flyingfile.util.Log;
import kr.co.zenrarex.flyingfile.util.dialog.DialogOneButtonUtil;
import kr.co.zenrarex.flyingfile.util.dialog.DialogTwoButtonUtil;
import kr.co.zenrarex.flyingfile.util.dialog.TwoButtonDialogOKCallback;
import kr.co.zenrarex.flyingfile.view.listener.CustomScrollListener;
import kr.co.zenrarex.flyingfile.view.listener.OnSortConfListener;
import kr.co.zenrarex.util.AutoSendingUtil;
import kr.co.zenrarex.util.FileManager;
import kr.co.zenrarex.util.FileTypeUtil;
import kr.co.zenrarex.util.FileUtil;
import kr.co.zenrarex.util.PermissionUtil;
import kr.co.zenrarex.util.SharedPreferenceUtil;
import kr.co.zenrarex.util.UnitTransfer;

/**
 * Mobile탭 프래그먼트
 */
@SuppressLint({ "NewApi", "WrongViewCast" })
public class WithAgentMobileTabFragment extends BaseFlyingFileFragment
        implements OnClickListener, OnItemClickListener, WithAgentMobileTabFragmentCallback, FilelistSetCallback, FileListCheckedChangeCallback, OnSortConfListener {
    // Starting value for nCurrentListModeFlag only; after setListMode runs, the flag holds a
    // BaseFileAdapter.MODE ordinal and every comparison in this class is made against those
    // ordinals.
    static final int FLAG_LISTMODE_LIST = 0;

    // Set in onAttach and cleared in onDetach, so the public entry points that can be called from
    // outside (clearAllCheck, refresh) check it for null before touching the views.
    private Activity mActivity;
    // Progress dialog for list loading: onStartLoadFilelist replaces any dialog still showing,
    // while onFinishLoadFilelist and onDestroyView dismiss it. DeleteTask keeps its own separate
    // dialog under the same name.
    private ProgressDialog pDlg = null;      // progress dialog

    private ImageButton ib_SortMode;
    private ImageButton ib_ListMode;
    private Button btn_ReceivedPath;
    private Button btn_Send;
    private Button btnFileManager;
    // Holds the album-choice dialog built in createAlbumListDialog so that the item listener
    // created in the same method can dismiss it once an album is picked.
    DialogOneButton dlg_AgentChoice;
    private Button button_album;
    private ImageButton ib_SelectAll;
    // Rebuilt on every onFinishLoadFilelist for a category tab; its entries group contentData by
    // parent folder, with an extra "all" entry at index 0.
    private AlbumAdapter albumAdapter;

    // Sort options panel; most clicks, drag scrolls and each sort choice close it through
    // toggleShow when it is visible.
    private SortConfLayout ll_SortConfLayout;

    private FrameLayout fl_listmode ;
    private FrameLayout fl_sortmode;

    private TextView tv_Path;
    // The list mode currently applied, as a BaseFileAdapter.MODE ordinal; setListMode writes it
    // and also saves it per tab, and the load methods compare it with the saved value to skip
    // rebuilding an unchanged layout.
    private int nCurrentListModeFlag = FLAG_LISTMODE_LIST;
    // Set only in onChangedPath, and null when that received a null path; the parent-folder item,
    // refresh, delete's write check and the file-manager callback read it on tab 0.
    private FileItem mCurrentPath;              // 현재 보고 있는 폴더정보

    // 0 is the folder explorer, 1 to 4 are the categories listed on loadCategoryList, and 5 is
    // always shown in APK mode. tabClick stores the clicked view's id here directly.
    private int nCurrentTab = 0;        // 현재 탭정보

    // 스크롤 관련
    private boolean isScrolling = false;
    private RecyclerView recycle_upload = null;
    // One adapter serves every mode; setListMode swaps layout managers and section data around
    // this same instance instead of creating a new adapter.
    private BaseFileAdapter adapter = null;

    // Created in onCreateView on the main thread, so runnables posted here update views on that
    // thread; init returns early while it is still null.
    private Handler handler;        // Main context handler

    private FlyingFileApplication app;
    private SwipeRefreshLayout swiperefresh;
    // The list given to the adapter at creation. This class also reads it directly for the
    // tempList snapshot, album grouping, APK sections and re-sorting when leaving section mode.
    private List<FileItem> contentData = null;

    private LinearLayout ll_filePath;

    private TextView tv_SelectedState;

    private ImageButton ib_CategorySelect;
    private ImageButton ib_Category;
    private LinearLayout ll_Category;

    // Child fragment showing the category tabs; it receives tabClick as its listener and is told
    // the active tab after every switch so its highlight follows nCurrentTab.
    private CategoryTabFragment categoryTabFragment;
    // Shown while at least one item is checked and hidden during a drag scroll; it is restored
    // when scrolling stops if a selection still exists.
    private LinearLayout ll_FunctionButton;         // floating action menu

    // Listener handed to the category tab fragment. It closes an open sort panel, ignores clicks
    // during a fling or on the tab already shown, stores the view id as the new tab, and loads
    // either the received-storage folder (id 0) or that category.
    View.OnClickListener tabClick = new OnClickListener() {

        @Override
        public void onClick(View v) {

            if (v.getId() == R.id.ImageButton_SortMode) {

            } else {
                if (ll_SortConfLayout.getVisibility() == View.VISIBLE) {
                    ll_SortConfLayout.toggleShow(new ToggleLisener() {

                        @Override
                        public void onToggle(boolean v) {

                        }
                    }, nCurrentTab);
                }
            }

            if (isScrolling) {
                return;
            }

            // Re-clicking the active tab returns here, so its list, scroll position and selection
            // are kept.
            if (nCurrentTab == v.getId()) {
                return;
            }

            nCurrentTab = v.getId();
            if (categoryTabFragment != null) {
                categoryTabFragment.setTabState(nCurrentTab);
            }

            // Tab 0 reopens the received-files storage folder, not the last visited path.
            if (nCurrentTab == 0) {
                loadExplorerList(app.getReceivedStorage(mActivity));
            } else {
                loadCategoryList(nCurrentTab);
            }

            // Clears the selection after the load has been started, so nothing stays checked from
            // the previous tab.
            adapter.clearCheck();
        }
    };


    // Inflates the layout, binds views and listeners, restores the saved sort and list mode,
    // attaches the category fragment and wires pull-to-refresh and the file-manager button. No
    // list is loaded here; the first load comes from init or a tab click. Requires mActivity from
    // onAttach, since it is used from the first line on.
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        ((FlyingFileApplication) mActivity.getApplicationContext()).trackerScreen("Mobile 탭");
        GoogleAnalytics.getInstance(mActivity).dispatchLocalHits();

        // 애플리케이션 정보
        app = (FlyingFileApplication) mActivity.getApplicationContext();

        // Bound to the main thread's looper because onCreateView runs there; all later
        // handler.post calls rely on this.
        handler = new Handler();

        // init layout
        View view = inflater.inflate(R.layout.fragment_mobilefilelist, container, false);
        // list
        recycle_upload = (RecyclerView) view.findViewById(R.id.recycle_upload);
        // Path
        tv_Path = (TextView) view.findViewById(R.id.TextView_Path);
        btn_ReceivedPath = (Button) view.findViewById(R.id.Button_ReceivedPath);
        // 전체선택
        ib_SelectAll = (ImageButton) view.findViewById(R.id.ImageButton_SelectAll);
        ib_ListMode = (ImageButton)
                view.findViewById(R.id.ImageButton_ListMode);

        fl_sortmode = (FrameLayout) view.findViewById(R.id.fl_sortmode);
        fl_listmode = (FrameLayout) view.findViewById(R.id.fl_listmode);


        ib_CategorySelect = (ImageButton) view.findViewById(R.id.ImageButton_Category_Select);

        // 카테고리
        ib_Category = (ImageButton) view.findViewById(R.id.ImageButton_Category);
        // 선택 파일 정보
        tv_SelectedState = (TextView) view.findViewById(R.id.TextView_SelectedState);
        // 카테고리 탭
        ll_Category = (LinearLayout) view.findViewById(R.id.LinearLayout_Category);

        button_album = (Button) view.findViewById(R.id.button_album);

        ll_FunctionButton = (LinearLayout) view.findViewById(R.id.LinearLayout_MobileListButton);

        btn_Send = (Button) view.findViewById(R.id.Button_Send);

        ll_filePath = (LinearLayout) view.findViewById(R.id.LinearLayout_filePath);

        btnFileManager = (Button)view.findViewById(R.id.btnFileManager);

        ib_SortMode = (ImageButton) view.findViewById(R.id.ImageButton_SortMode);

        // 소트
        ll_SortConfLayout =  (SortConfLayout) view.findViewById(R.id.SortConfLayout_SortConfLayout);
        ll_SortConfLayout.setThemeColor(Color.BLUE);
        ll_SortConfLayout.setVisibility(View.GONE);

        // The sort mode comes from the saved tab, while the list-mode argument to initSortConf is
        // read for nCurrentTab, which is still 0 at this point.
        int nSortMode = SharedPreferenceUtil.getInstance().getSort(mActivity, SharedPreferenceUtil.getInstance().getTabWithAgent(mActivity));
        ll_SortConfLayout.setTab(SharedPreferenceUtil.getInstance().getTabWithAgent(mActivity));
        ll_SortConfLayout.initSortConf(nSortMode, nCurrentTab, SharedPreferenceUtil.getInstance().getTab(mActivity, nCurrentTab), false);

        // set adapter
        contentData = new ArrayList<FileItem>();
        // The adapter receives this fragment as its callback, contentData as its backing list and
        // the select-all button, plus the blue theme ordinal.
        adapter = new BaseFileAdapter(mActivity, this, contentData, ib_SelectAll, THEME.BLUE.ordinal());

        recycle_upload.setAdapter(adapter);

        // Button
        btn_ReceivedPath.setOnClickListener(this);
        adapter.setCheckChangeCallback(this);
        ib_SelectAll.setOnClickListener(this);

        ib_ListMode.setOnClickListener(this);
        ib_Category.setOnClickListener(this);
        ib_CategorySelect.setOnClickListener(this);

        btn_Send.setOnClickListener(this);
        adapter.setOnItemClickListener(this);
        button_album.setOnClickListener(this);
        view.findViewById(R.id.ImageView_SortMode).setOnClickListener(this);
        view.findViewById(R.id.ImageView_ListMode).setOnClickListener(this);

        // Category
        categoryTabFragment = new CategoryTabFragment();
        categoryTabFragment.setCreateListener(tabClick);
        categoryTabFragment.setTab(SharedPreferenceUtil.getInstance().getTabWithAgent(mActivity));

        // The category fragment is placed into LinearLayout_Category with a fresh instance each
        // time the view is created; the commit is asynchronous, so categoryTabFragment is only
        // null-checked, never assumed attached.
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.LinearLayout_Category, categoryTabFragment);
        ft.commit();

        ib_SortMode.setOnClickListener(this);

        ll_SortConfLayout.setOnSortConfListener(this);



        // nCurrentTab is 0 here, so this applies the explorer tab's saved list mode until init or
        // a tab switch picks another tab.
        setListMode(SharedPreferenceUtil.getInstance().getTab(mActivity, nCurrentTab));

        // Nothing is checked yet, so the floating menu starts hidden.
        dismissFloatingActionMenu();

        swiperefresh = (SwipeRefreshLayout) view.findViewById(R.id.swiperefresh);
        swiperefresh.setColorSchemeResources(R.color.notice_title_color);
        swiperefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // The spinner is stopped at once; the reload itself runs in the ExplorerTask
                // started by the load methods.
                swiperefresh.setRefreshing(false);

                // Reloads the current folder on tab 0 when one is known, otherwise reloads through
                // loadCategoryList with the current tab.
                if (nCurrentTab == 0 && mCurrentPath != null) {
                    loadExplorerList(mCurrentPath.getAbsolutePath());
                } else {
                    loadCategoryList(nCurrentTab);
                }
            }
        });

        // Binds the shared file-manager popup to this adapter and button; when a file operation
        // completes, the current folder or category is reloaded so the list shows its result.
        FileUtil.getInstance().initFileManager(getActivity(), getActivity(), adapter,
                LayoutInflater.from(mActivity), btnFileManager, new FileUtil.FileManagerListener() {
                    @Override
                    public void onComplate(FolderSettingDialog.eFile file) {
                        if (nCurrentTab == 0) {
                            loadExplorerList(mCurrentPath.getAbsolutePath());
                        } else {
                            loadCategoryList(nCurrentTab);
                        }
                    }
                });

        btnFileManager.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // The popup receives every adapter item, not only checked ones; it works out the
                // selection itself.
                FileUtil.getInstance().listener.onClick(adapter.getAll());
            }
        });

        // Must follow setAdapter above, because the listener reads the adapter and the floating
        // menu on each scroll state change.
        applyScrollListener();

        return view;
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // getActivity is used instead of the parameter; by the time onAttach runs, the host
        // activity is already set.
        mActivity = getActivity();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that clearAllCheck and refresh stop once the fragment has left its activity.
        mActivity = null;
    }

    /**
     * 폴더 다이얼로그 생성
     */
    public void createAlbumListDialog() {

        // Picking an album marks only that entry checked and clears the file selection, then
        // refills contentData with the full unfiltered list from tempList. It saves the chosen
        // folder for the picture (1), video (3) or music (2) tab, lets adapter.albumClass filter
        // unless the "all" entry was picked, rebuilds sections, refreshes and closes the dialog.
        android.widget.AdapterView.OnItemClickListener listener = new android.widget.AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                for (AlbumItem a : albumAdapter.getAll()) {
                    a.setCheck(false);
                }
                albumAdapter.getItem(position).setCheck(true);

                adapter.clearCheck();
                adapter.isAllCheck();

                // Refilling from tempList, the snapshot taken at the end of the last load, means
                // each pick filters the whole list, not the subset left by the previous album.
                contentData.clear();


                contentData.addAll(tempList);

                AlbumItem a = albumAdapter.getItem(position);

                if (nCurrentTab == 1) {
                    SharedPreferenceUtil.getInstance().setAlbumPicture(mActivity, a.getPullPath());
                } else if (nCurrentTab == 3) {
                    SharedPreferenceUtil.getInstance().setAlbumMovie(mActivity, a.getPullPath());
                } else if (nCurrentTab == 2) {
                    SharedPreferenceUtil.getInstance().setAlbumMusic(mActivity, a.getPullPath());
                }


                // Position 0 is the "all" entry added in onFinishLoadFilelist, so the full list is
                // kept without filtering.
                if (position != 0)
                    adapter.albumClass(mActivity, albumAdapter, contentData, nCurrentTab);

                preSorting();
                adapter.notifyDataSetChanged();
                dlg_AgentChoice.dismiss();

                return;
            }
        };

        // The returned dialog is stored so the listener above can dismiss it after a pick.
        dlg_AgentChoice = DialogOneButtonUtil.getInstance().showAlbumDialog(mActivity, albumAdapter, listener, null, null,
                mActivity.getString(R.string.dialog_title_alum), 1);


    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The progress dialog and the static one-, two- and three-button dialog instances are
        // dismissed so none stay on screen once this view is gone.
        if (pDlg != null) {
            pDlg.dismiss();
        }
        if (DialogOneButton.instance != null) {
            DialogOneButton.instance.dismiss();
        }
        if (DialogTwoButton.instance != null) {
            DialogTwoButton.instance.dismiss();
        }
        if (DialogThreeButton.instance != null) {
            DialogThreeButton.instance.dismiss();
        }
    }

    // Central click dispatcher. Every click except the sort button first closes an open sort
    // panel, clicks are then dropped while adapter.isRunningSec() is true, and the clicked view is
    // disabled for 500 ms to absorb double taps before dispatching by view id.
    @Override
    public void onClick(final View v) {

        // The sort button is left out here because its case below toggles the panel; closing it
        // here first would make that toggle reopen it.
        if (v.getId() == R.id.ImageButton_SortMode) {

        } else {
            if (ll_SortConfLayout.getVisibility() == View.VISIBLE) {
                ll_SortConfLayout.toggleShow(new ToggleLisener() {

                    @Override
                    public void onToggle(boolean v) {

                    }
                }, nCurrentTab);
            }
        }


        if (null != adapter && adapter.isRunningSec()) {
            return;
        }
        // Re-enabled by a fresh Handler on the main thread after 500 ms; a second tap within that
        // time reaches no listener.
        v.setEnabled(false);
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {

                v.setEnabled(true);
            }
        }, 500);
        switch (v.getId()) {
            // The button's tag holds the current select-all state; it is flipped, the icon is
            // redrawn from the new tag, and the adapter checks or unchecks every item to match.
            case R.id.ImageButton_SelectAll:
                boolean isCheckAll = false;
                try {
                    // A missing tag throws on unboxing and is caught, leaving isCheckAll false, so
                    // the first tap selects everything.
                    isCheckAll = (Boolean) ib_SelectAll.getTag();
                } catch (Exception e) {
                }

                if (isCheckAll) {
                    ib_SelectAll.setTag(false);
                    isCheckAll = false;
                } else {
                    ib_SelectAll.setTag(true);
                    isCheckAll = true;
                }

                toggleSelectAll();

                adapter.setCheckAll(isCheckAll);

                break;

            // Each category button is ignored during a fling and posts its load to the handler, so
            // the load runs after this click handler returns: received files open the storage
            // folder, document loads 4, video 3, music 2 and picture 1.
            case R.id.LinearLayout_Tab_ReceiveFile:
            case R.id.ImageButton_ReceiveFile:
                if (isScrolling) {
                    return;
                }

                handler.post(new Runnable() {

                    @Override
                    public void run() {


                        loadExplorerList((app.getReceivedStorage(mActivity)));

                    }
                });
                break;


            case R.id.ImageButton_Document:
            case R.id.LinearLayout_Tab_Document:
                if (isScrolling) {
                    return;
                }

                handler.post(new Runnable() {

                    @Override
                    public void run() {


                        loadCategoryList(4);

                    }
                });

                break;

            case R.id.ImageButton_Video:
            case R.id.LinearLayout_Tab_Movie:
                if (isScrolling) {
                    return;
                }

                handler.post(new Runnable() {

                    @Override
                    public void run() {

                        loadCategoryList(3);
                    }
                });

                break;
            case R.id.ImageButton_Music:
            case R.id.LinearLayout_Tab_Music:
                if (isScrolling) {
                    return;
                }
                handler.post(new Runnable() {

                    @Override
                    public void run() {

                        loadCategoryList(2);
                    }
                });

                break;
            case R.id.ImageButton_Picture:
            case R.id.LinearLayout_Tab_Picture:

                if (isScrolling) {
                    return;
                }
                handler.post(new Runnable() {

                    @Override
                    public void run() {

                        loadCategoryList(1);
                    }
                });

                break;

            // Checks for a running transfer and write access before asking to confirm; see delete.
            case R.id.Button_Delete:    // 삭제하기 버튼
                ((FlyingFileApplication) mActivity.getApplicationContext()).trackerEvent("PC와 연결 화면", "삭제 버튼", "삭제 버튼");
                delete();

                break;

            case R.id.ImageButton_ListMode:
            case R.id.ImageView_ListMode:

                // Grid and section mode switch to list; list switches to section on the picture
                // and video tabs (1 and 3) and to grid elsewhere. Any other mode, such as APK,
                // leaves the mode unchanged.
                if (nCurrentListModeFlag == MODE.GRIDVIEW.ordinal() || nCurrentListModeFlag == MODE.SECTION.ordinal()) {


                    ((FlyingFileApplication) mActivity.getApplicationContext()).trackerEvent("Fileid 보내기 탭", "리스트 모드", "리스트 모드 - 리스트뷰");
                    setListMode(MODE.LISTVIEW.ordinal());

                } else if (nCurrentListModeFlag == MODE.LISTVIEW.ordinal()) {

                    ((FlyingFileApplication) mActivity.getApplicationContext()).trackerEvent("Fileid 보내기 탭", "리스트 모드", "리스트 모드 - 그리드뷰");
                    if (nCurrentTab == 1 || nCurrentTab == 3) {
                        setListMode(MODE.SECTION.ordinal());
                    } else {
                        setListMode(MODE.GRIDVIEW.ordinal());
                    }
                }
                break;
            // Jumps back to the received-files storage folder from any folder or category.
            case R.id.Button_ReceivedPath:
                handler.post(new Runnable() {

                    @Override
                    public void run() {

                        loadExplorerList((app.getReceivedStorage(mActivity)));

                    }
                });
                break;
            case R.id.Button_Send:  // 파일 보내기 버튼
                ((FlyingFileApplication) mActivity.getApplicationContext()).trackerEvent("PC와 연결 화면", "파일 보내기", "파일 보내기");
                onSendButtonClick();
                break;

            // The album list comes from albumAdapter as built by the last onFinishLoadFilelist.
            case R.id.button_album:
                createAlbumListDialog();


                break;

            // The only click path that opens the sort panel; the same toggle closes it when
            // already visible.
            case R.id.ImageView_SortMode:
            case R.id.ImageButton_SortMode:
                if (ll_SortConfLayout != null) {
                    ll_SortConfLayout.toggleShow(new ToggleLisener() {

                        @Override
                        public void onToggle(boolean v) {


                        }
                    }, nCurrentTab);
                }

                break;


        }
    }

    // Snapshot of contentData copied at the end of each load; album picks refill contentData from
    // it so filters never compound.
    private final List<FileItem> tempList = new ArrayList<>();

    // Request code 1 comes from the gallery started in onItemClick. Indices of checked items are
    // captured first because clearCheck runs before they are re-applied; each is then re-flagged
    // and its path and length added back. For example, with items 2 and 5 checked, both are
    // re-marked, both paths are listed and their lengths are summed into the adapter's total
    // before it is announced.
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            List<FileItem> listfile = adapter.getAll();
            List<Integer> list_lastChecked = new ArrayList<>();

            for (int i = 0; i < listfile.size(); i++) {
                FileItem fileItem = listfile.get(i);
                if (fileItem.isCheck()) {
                    list_lastChecked.add(i);
                }
            }

            adapter.clearCheck();

            FileItem fileItem2 = null;
            for (int j = 0; j < list_lastChecked.size(); j++) {
                fileItem2 = adapter.getItem(list_lastChecked.get(j));

                fileItem2.setCheck(true);

                adapter.getList_Checked().add(fileItem2.getAbsolutePath());
                adapter.addCheckedTotalSize(fileItem2.length());
            }
            // On the picture and video tabs the adapter's all-check and isAllDayCheck states are
            // also re-evaluated for the re-applied selection.
            if (nCurrentTab == 1 || nCurrentTab == 3) {
            adapter.isAllCheck();
            adapter.isAllDayCheck();
            }
            adapter.notifiCheckedTotalSize();
            adapter.notifyDataSetChanged();

        }
    }

    /**
     * 전송버튼의 OnClick 메소드
     */
    private void onSendButtonClick() {
        // The parent must be a WithAgentFragment, since the cast here and the send call below both
        // depend on it; its service may be null.
        BackgroundService backgroundService = ((WithAgentFragment) getParentFragment()).backgroundService;

        // When there is no service, session or message parameter, a FileTransferLogAsyncTask is
        // started with fixed arguments; the send below still proceeds.
        if (null == backgroundService || null == backgroundService.getSessionInformation()
                || null == backgroundService.getSessionInformation().getMessageParam()) {
            new FileTransferLogAsyncTask(backgroundService, 0.0, 0, 7, 0, -1).execute();
        }

        // For sessions with UDP version 2 or later, auto and sync sending are turned off, and the
        // selected agent's send list is given null when its MAC is known.
        if (backgroundService != null && backgroundService.getSessionInformation() != null
                && backgroundService.getSessionInformation().getUdpVersion() >= 2) {
            backgroundService.getSessionInformation().setAutoSending(0);
            backgroundService.getSessionInformation().setSyncSending(false);

            if (backgroundService.getSelectedAgentInfo() != null && backgroundService.getSelectedAgentInfo().getStrMac() != null) {
                AutoSendingUtil.getInstance().setSendList(backgroundService, backgroundService.getSelectedAgentInfo().getStrMac(), null);
            }
        }

        // Collects the checked items in adapter order, so the parent receives them as listed on
        // screen.
        ArrayList<FileItem> listfile = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            FileItem fileItem = adapter.getItem(i);
            if (fileItem.isCheck()) {
                listfile.add(fileItem);
            }
        }
        // The static auto-sending flag is cleared before the list is handed to the parent's send.
        WifiChangeDialog.isAutoSending = false;

        ((WithAgentFragment) getParentFragment()).send(listfile);

    }

    /**
     * 파일리스트를 탐색기형태로 불러오기
     *
     * @param strPath 경로
     */
    private void loadExplorerList(final String strPath) {
        // Switches to explorer tab 0. It closes the file-manager popup, empties the adapter and
        // selection, shows the path bar, saves tab 0, applies its saved list mode if different and
        // starts an ExplorerTask for strPath with the tab's saved sort. onChangedPath then records
        // strPath as mCurrentPath before the task finishes, and the album button is hidden because
        // albums are built only for categories.
        FileUtil.getInstance().closePopup();
        adapter.clear();
        nCurrentTab = 0;
        app.setCurrentMobileTab(nCurrentTab);
        ib_SelectAll.setTag(false);
        adapter.clearCheck();
        ll_filePath.setVisibility(View.VISIBLE);
        SharedPreferenceUtil.getInstance().setTabWithAgent(mActivity, nCurrentTab);
        toggleSelectAll();
        int currentMode = SharedPreferenceUtil.getInstance().getTab(mActivity, nCurrentTab);
        // The layout is rebuilt only when the saved mode differs, so reopening folders in the same
        // mode keeps the current layout manager.
        if (nCurrentListModeFlag != currentMode) {
            nCurrentListModeFlag = currentMode;
            setListMode(currentMode);
        }

        if (categoryTabFragment != null) {
            categoryTabFragment.setTabState(nCurrentTab);
        }

        // nCurrentTab was set to 0 above, so on this path the file-manager button is shown.
        btnFileManager.setVisibility(nCurrentTab == 5 ?  View.GONE : View.VISIBLE);

        // The task is created and started on the main thread, as AsyncTask requires; on API 11 and
        // later it runs on the thread pool so it is not queued behind other AsyncTasks on the
        // default serial executor.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int nSortMode = SharedPreferenceUtil.getInstance().getSort(mActivity, nCurrentTab);
                if (Build.VERSION.SDK_INT >= 11) {
                    new ExplorerTask(mActivity, adapter, strPath, nCurrentTab, nSortMode, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    new ExplorerTask(mActivity, adapter, strPath, nCurrentTab, nSortMode, true).execute();
                }
            }
        });

        // Called right after the task starts, not when it ends, so mCurrentPath and the path text
        // change before the new list arrives.
        onChangedPath(strPath);
        // Tab 0 leaves the received-path button as onChangedPath set it; this call mainly clears
        // the selection again.
        setTabState(0);

        if(button_album != null) {
            button_album.setVisibility(View.GONE);
        }
    }

    /**
     * 리스트 표시 방식 설정
     *
     * @param mode 목록 표시 모드(BaseFileAdapter.MODE)
     */
    private void setListMode(final int mode) {
        // Applies a MODE ordinal: grid uses 4 columns, list 1, section 4 with section data built
        // for the current tab, and APK 1 with contentData sorted by ascending lastModified and
        // grouped into APK sections. Each branch gives the same new GridLayoutManager to the
        // RecyclerView and the adapter. The mode is then stored and saved for the current tab, and
        // the toggle icon updated; an unknown value still gets stored and saved but changes no
        // layout.
        fl_listmode.setVisibility(View.VISIBLE);
        if (mode == MODE.GRIDVIEW.ordinal()) {
            GridLayoutManager mLayoutManager = new GridLayoutManager(mActivity, 4);

            adapter.setMode(MODE.GRIDVIEW.ordinal());

            recycle_upload.setLayoutManager(mLayoutManager);
            adapter.setLayoutManager(mLayoutManager);
            fl_sortmode.setVisibility(View.VISIBLE);

        } else if (mode == MODE.LISTVIEW.ordinal()) {
            GridLayoutManager mLayoutManager = new GridLayoutManager(mActivity, 1);


            // Leaving section mode for list re-initialises the sort panel and re-sorts contentData
            // with the tab's saved sort mode before the list is shown.
            if (nCurrentListModeFlag == MODE.SECTION.ordinal()) {
                int nSortMode = SharedPreferenceUtil.getInstance().getSort(mActivity, nCurrentTab);
                ll_SortConfLayout.initSortConf(nSortMode, nCurrentTab, SharedPreferenceUtil.getInstance().getTab(mActivity, nCurrentTab), false);
                Common.getInstance().setSort(adapter, contentData, nSortMode);
            }

            adapter.setMode(MODE.LISTVIEW.ordinal());

            recycle_upload.setLayoutManager(mLayoutManager);
            adapter.setLayoutManager(mLayoutManager);
            fl_sortmode.setVisibility(View.VISIBLE);

        } else if (mode == MODE.SECTION.ordinal()) {
            GridLayoutManager mLayoutManager = new GridLayoutManager(mActivity, 4);

            // Section data is built from the adapter's current items for this tab, and the section
            // check states are refreshed to match the selection.
            adapter.setSectionData(adapter.setSection(mActivity, nCurrentTab, mode));
            adapter.isSelectionCheck();

            adapter.setMode(MODE.SECTION.ordinal());

            recycle_upload.setLayoutManager(mLayoutManager);
            adapter.setLayoutManager(mLayoutManager);
            fl_sortmode.setVisibility(View.VISIBLE);


        } else if (mode == MODE.APK.ordinal()) {
            GridLayoutManager mLayoutManager = new GridLayoutManager(mActivity, 1);

            Collections.sort(contentData, FileItemCompare.lastModifiedAsc);


            adapter.setSectionData(adapter.setAPKSection(mActivity, contentData));

            adapter.setMode(MODE.APK.ordinal());
            adapter.isSelectionCheck();
            recycle_upload.setLayoutManager(mLayoutManager);
            adapter.setLayoutManager(mLayoutManager);
            // APK mode hides both the sort and the list-mode buttons, so the toggle in onClick
            // cannot be reached while it is shown.
            fl_sortmode.setVisibility(View.GONE);
            fl_listmode.setVisibility(View.GONE);
        }

        // Setting the adapter again after the layout manager change makes the RecyclerView rebind
        // every row in the new layout.
        recycle_upload.setAdapter(adapter);

        nCurrentListModeFlag = mode;

        SharedPreferenceUtil.getInstance().setTab(mActivity, nCurrentTab, nCurrentListModeFlag);
        setListModeButtonState(nCurrentListModeFlag);
    }

    /**
     * 리스트 모드 버튼 상태 변경
     *
     * @param flag
     */
    private void setListModeButtonState(final int flag) {

        // In grid or section mode the button shows the list-mode icon, otherwise the grid-mode
        // icon, matching where the toggle in onClick goes next; both updates are posted to the
        // handler.
        if (MODE.GRIDVIEW.ordinal() == flag || MODE.SECTION.ordinal() == flag) {
            handler.post(new Runnable() {
                public void run() {
                    ib_ListMode.setImageResource(R.drawable.btn_selector_listmode_blue);
                }
            });

        } else {
            handler.post(new Runnable() {
                public void run() {
                    ib_ListMode.setImageResource(R.drawable.btn_selector_gridmode_blue);
                }
            });
        }
    }

    /**
     * 카테고리의 파일목록 불러오기
     *
     * @param nCategory 카테고리 번호(1:사진 2:음악 3:영화 4:문서)
     */
    private void loadCategoryList(final int nCategory) {
        // Switches to a category tab. It empties the adapter and selection, hides the path bar,
        // saves the tab, forces APK mode for tab 5 or applies the saved mode when it differs, and
        // starts an ExplorerTask with a null path and a false final flag (the explorer passes
        // true). mCurrentPath is left unchanged; the header text comes from onChagnedCategory.
        adapter.clear();
        nCurrentTab = nCategory;
        app.setCurrentMobileTab(nCurrentTab);
        ib_SelectAll.setTag(false);
        ll_filePath.setVisibility(View.GONE);

        toggleSelectAll();
        adapter.clearCheck();

        btnFileManager.setVisibility(nCurrentTab == 5 ?  View.GONE : View.VISIBLE);

        SharedPreferenceUtil.getInstance().setTabWithAgent(mActivity, nCurrentTab);
        int currentMode = SharedPreferenceUtil.getInstance().getTab(mActivity, nCurrentTab);

        // Tab 5 always uses APK mode whatever was saved, and setListMode then saves APK as tab 5's
        // mode.
        if (nCurrentTab == 5) {
            setListMode(MODE.APK.ordinal());
        } else if (nCurrentListModeFlag != currentMode) {
            nCurrentListModeFlag = currentMode;
            setListMode(currentMode);
        }

        if (categoryTabFragment != null) {
            categoryTabFragment.setTabState(nCurrentTab);
        }
        int nSortMode = SharedPreferenceUtil.getInstance().getSort(mActivity, nCurrentTab);
        // Unlike loadExplorerList, the task is started directly here, so callers must already be
        // on the main thread; every caller in this class is a click, a handler post or a
        // runOnUiThread runnable.
        if (Build.VERSION.SDK_INT >= 11) {
            new ExplorerTask(mActivity, adapter, null, nCurrentTab, nSortMode, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            new ExplorerTask(mActivity, adapter, null, nCurrentTab, nSortMode, false).execute();
        }

        // For any category the received-path button is made visible, giving a way back to the
        // folder view; the selection is cleared again.
        setTabState(nCategory);
        onChagnedCategory(nCategory);

        if(button_album != null) {
            // Albums are offered for categories 1 to 3 only; documents (4) and tab 5 hide the
            // button.
            button_album.setVisibility(nCurrentTab == 5 || nCurrentTab == 4 ? View.GONE : View.VISIBLE);
        }

    }

    // Asks for confirmation and then deletes the checked items. A running transfer blocks it; on
    // tab 0 the current folder's write access is checked unless an external URI permission is set.
    // With no restriction, a two-button confirm appears when something is checked, otherwise a
    // no-selection notice.
    private void delete() {
        BackgroundService service = ((WithAgentFragment) getParentFragment()).backgroundService;

        // A running file transfer blocks deletion entirely and shows a one-button notice instead.
        if(service.isFileTransferring()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    DialogOneButtonUtil.getInstance().showAlreadyFileTransfer(mActivity, null, null);
                }
            });

            return;
        }

        boolean isRestrict = false;

        // 현재 경로의 쓰기 권한 검사
        if (nCurrentTab == 0 && mCurrentPath != null) {
            String checkPath  = mCurrentPath.getAbsolutePath();
            boolean isAble = PermissionUtil.getInstance().isAbleFileWritePath( checkPath);
            boolean isSecondaryStorage = PermissionUtil.getInstance().isSecondaryStorage(mActivity, checkPath);

            boolean isExternelUri = FileManager.getInstance().isExternelURI(mActivity);
            // uri 설정 되어 있는 경우는 분명히 권한을 가지고 있음.
            if(!isExternelUri) {
                // Secondary storage without write access gets the restriction dialog naming the
                // delete action; any other unwritable folder gets the generic denied-path dialog.
                // Either way no confirm dialog follows.
                if (!isAble && isSecondaryStorage) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            DialogOneButtonUtil.getInstance().showFileWriteAccessRestrict(mActivity, R.string.File_Delete, null, null);
                        }
                    });

                    isRestrict = true;
                } else if (!isAble) {
                   handler.post(new Runnable() {
                       @Override
                       public void run() {
                           DialogOneButtonUtil.getInstance().showPermissionDenyPath(mActivity, null, null);
                       }
                   });

                   isRestrict = true;
               }
            }
        }

        if (!isRestrict) {
            // Only the OK button of the confirm dialog starts delete_normal; cancelling leaves the
            // selection as it was.
            if (adapter.getList_Checked().size() > 0) {
                handler.post(new Runnable() {
                    public void run() {
                        TwoButtonDialogOKCallback callback = new TwoButtonDialogOKCallback() {

                            @Override
                            public void onOK(DialogTwoButton dlg) {
                                delete_normal();
                            }
                        };
                        DialogTwoButtonUtil.getInstance().showFileDeleteChoice(mActivity, callback, null, null);
                    }


                });
            } else {
                handler.post(new Runnable() {
                    public void run() {
                        DialogOneButtonUtil.getInstance().showNoSelectFiles(mActivity, null, null);

                    }
                });
            }
        }
    }

    /**
     * 전체선택 버튼 상태 변경
     */
    private void toggleSelectAll() {
        // Redraws the select-all icon from the button's Boolean tag; a missing tag fails on
        // unboxing and is treated as unchecked.
        boolean isCheckAll = false;
        try {
            isCheckAll = (Boolean) ib_SelectAll.getTag();
        } catch (Exception e) {
        }

        if (isCheckAll) {
            ib_SelectAll.setImageResource(R.drawable.fileview_check);
        } else {
            ib_SelectAll.setImageResource(R.drawable.fileview_uncheck);
        }
    }

    /**
     * 탭 상태 변경
     *
     * @param nCategory
     */
    private void setTabState(final int nCategory) {
        // Only shows the received-path button for non-zero categories; hiding it on tab 0 is left
        // to onChangedPath. The selection is cleared immediately, not in the posted runnable.
        handler.post(new Runnable() {
            public void run() {

                if (nCategory != 0) {
                    btn_ReceivedPath.setVisibility(View.VISIBLE);
                }
            }
        });

        adapter.clearCheck();
    }

    /**
     * 선택 파일 삭제
     */
    private void delete_normal() {

        // Runs DeleteTask on the thread pool from API 11 onward, matching how the list loads are
        // started.
        if (Build.VERSION.SDK_INT >= 11) {
            new DeleteTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            new DeleteTask().execute();
        }
    }

    // Called from outside the fragment, possibly after detach, hence the mActivity check; the
    // reset runs on the UI thread because it touches views.
    public void clearAllCheck() {
        if (mActivity == null) {
            return;
        }

        mActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                ib_SelectAll.setTag(false);
                toggleSelectAll();

                adapter.clearCheck();
                adapter.notifyDataSetChanged();
            }
        });

    }

    /**
     * 리스트 새로고침
     *
     * @param strPath
     */
    public void refresh(final String strPath) {
        // On tab 0 it reloads only when strPath is null, is the current folder, or sits directly
        // inside it: with the current folder /a, strPath /a/b.txt reloads /a while /c/d.txt does
        // nothing. On tab 0 with no known folder it does nothing; category tabs always reload.
        if (mActivity == null) {
            return;
        }

        mActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                if (nCurrentTab == 0) {
                    if (mCurrentPath == null) {
                        return;
                    }
                    if (strPath == null) {
                        loadExplorerList(mCurrentPath.getAbsolutePath());
                    } else {
                        File checkFile = new File(strPath);
                        String currentParentPath = mCurrentPath.getAbsolutePath();
                        String checkParentPath = checkFile.getParentFile().getAbsolutePath();
                        if (currentParentPath.equals(checkParentPath) || strPath.equals(currentParentPath)) {
                            loadExplorerList(currentParentPath);
                        }
                    }
                } else {
                    loadCategoryList(nCurrentTab);
                }
            }
        });
    }

    /**
     * 경로 설정
     *
     * @param strPath
     */
    public void setPath(String strPath) {
        // Applies only on the explorer tab and only for a path that exists; otherwise the call is
        // ignored.
        if (strPath == null) {
            return;
        }

        if (nCurrentTab == 0) {
            File file = new File(strPath);
            if (file.exists()) {
                loadExplorerList(strPath);
            }
        }
    }

    /**
     * 초기화
     */
    public void init() {

        // A null handler means onCreateView has not run yet, so there are no views to restore.
        if (null == handler) {
            return;
        }
        handler.post(new Runnable() {
            public void run() {
                // Restores the saved tab, its sort panel state and its list mode, closes the
                // panel, loads the list (tab 0 opens app.getStrCurrentMobilePath()), syncs the
                // category tabs and hides the floating menu.
                nCurrentTab = SharedPreferenceUtil.getInstance().getTabWithAgent(mActivity);
                int nSortMode = SharedPreferenceUtil.getInstance().getSort(mActivity, nCurrentTab);
                ll_SortConfLayout.setTab(nCurrentTab);
                ll_SortConfLayout.initSortConf(nSortMode, nCurrentTab, SharedPreferenceUtil.getInstance().getTab(mActivity, nCurrentTab), false);
                if (ll_SortConfLayout != null && ll_SortConfLayout.getVisibility() == View.VISIBLE) {
                    ll_SortConfLayout.setVisibility(View.GONE);
                }

                nCurrentListModeFlag = SharedPreferenceUtil.getInstance().getTab(mActivity, nCurrentTab);
                setListMode(nCurrentListModeFlag);

                if (nCurrentTab == 0) {
                    loadExplorerList(app.getStrCurrentMobilePath());
                } else {
                    loadCategoryList(nCurrentTab);
                }

                if (categoryTabFragment != null) {
                    categoryTabFragment.setTabState(nCurrentTab);
                }

                dismissFloatingActionMenu();

                adapter.isAllCheck();

            }
        });
    }

    /**
     * 파일 선택 이벤트 콜백.
     *
     * @param nTotalSelectedFileCount
     * @param nTotalFileCount
     * @param nSelectedFileSize
     */
    @Override
    public void onCheckedChange(final int nTotalSelectedFileCount, int nTotalFileCount, final long nSelectedFileSize) {
        // Posted to the handler, so it can be called from any thread. A selection shows the status
        // text and floating menu: with 3 files selected, the format string is filled with 3 and
        // the size string from memoryConverse2. A count of 0 hides both.
        handler.post(new Runnable() {
            public void run() {
                if (nTotalSelectedFileCount > 0) {
                    tv_SelectedState.setVisibility(View.VISIBLE);
                    showFloatingActionMenu();

                    String msg = getString(R.string.FileList_Format_FileCount);

                    // 용량 변환
                    String strSize = UnitTransfer.getInstance().memoryConverse2(nSelectedFileSize);
                    msg = String.format(msg, nTotalSelectedFileCount, strSize);

                    tv_SelectedState.setText(msg);
                } else {
                    tv_SelectedState.setVisibility(View.GONE);
                    dismissFloatingActionMenu();
                }
            }
        });
    }

    @Override
    public void onStartLoadFilelist() {
        // An existing dialog still showing is dismissed before a new one is created; failures
        // while dismissing or showing are ignored so loading continues without a dialog.
        if (null != pDlg) {
            if (pDlg.isShowing()) {
                try {
                    pDlg.dismiss();
                    pDlg = null;
                } catch (Exception e) {

                }
            }
        }

        try {
            pDlg = ProgressDialog.show(mActivity, null, getString(R.string.FileView_FileList_Load_Mobile));
        } catch (Exception e) {
        }
    }

    // Dismisses the progress dialog and, in section or APK mode, rebuilds section data on the UI
    // thread. It then snapshots contentData into tempList on the calling thread and, for category
    // tabs, groups items into albums by parent folder. The albums are sorted by path in descending
    // case-insensitive order, an "all" entry counting every item is placed first, and preSorting
    // runs when adapter.albumClass returns true.
    @Override
    public void onFinishLoadFilelist(String strPath, int nResultTotalFileCount) {
        try {
            // A null mActivity makes this call throw, and the catch swallows it; the later block
            // checks for null instead.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (null != pDlg) {
                        if (pDlg.isShowing()) {
                            try {
                                pDlg.dismiss();
                                pDlg = null;
                            } catch (Exception e) {

                            }
                        }
                    }
                }
            });
        } catch (Exception e) {

        }

        if (mActivity != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (nCurrentListModeFlag == MODE.SECTION.ordinal()) {

                        adapter.setSectionData(adapter.setSection(mActivity, nCurrentTab, nCurrentListModeFlag));
                        recycle_upload.setAdapter(adapter);
                    } else if (nCurrentListModeFlag == MODE.APK.ordinal()) {
                        adapter.setSectionData(adapter.setAPKSection(mActivity, contentData));
                        recycle_upload.setAdapter(adapter);

                    }
                }
            });
        }
        tempList.clear();
        tempList.addAll(contentData);


        // The explorer tab needs no albums; albumAdapter keeps whatever the last category load
        // built.
        if (nCurrentTab == 0) {

        } else {
            final List<AlbumItem> a = new ArrayList<>();
            if (mActivity == null) {
                return;
            }
            albumAdapter = new AlbumAdapter(mActivity, android.R.layout.select_dialog_singlechoice, a, 1);
            if (contentData == null) {
                return;
            }

            // Each item's parent folder becomes one album: a second item under /x calls addCnt on
            // the existing /x entry instead of adding another, so each folder appears once.
            for (int i = 0; i < contentData.size(); i++) {
                FileItem fi = contentData.get(i);

                // 앨범리스트
                AlbumItem albumItem = new AlbumItem(fi.getParent());
                boolean addCheck = false;
                for (int j = 0; j < a.size(); j++) {
                    String check = a.get(j).getPullPath();
                    if (check.equals(fi.getParent())) {
                        a.get(j).addCnt();
                        addCheck = true;
                    }
                }
                if (addCheck == false) {
                    a.add(albumItem);
                }
            }
            Collections.sort(a, new Comparator<AlbumItem>() {

                @Override
                public int compare(AlbumItem lhs, AlbumItem rhs) {

                    // The comparison is negated, so paths sort descending after lowercasing:
                    // "b/pics" comes before "a/pics".
                    return String.valueOf(lhs.getPullPath().toLowerCase()).compareTo(rhs.getPullPath().toLowerCase())
                            * -1;
                }
            });

            // Inserted after sorting so it always stays first; createAlbumListDialog treats
            // position 0 as "no filter".
            a.add(0, new AlbumItem(getString(R.string.FileDownloadDialog_All)));
            a.get(0).setCnt(contentData.size());
            albumAdapter.notifyDataSetChanged();
            if (adapter.albumClass(mActivity, albumAdapter, contentData, nCurrentTab)) {
                preSorting();
            }
        }
    }

    /**
     * 스크롤 이벤트 설정
     */
    private void applyScrollListener() {

        // Adds a CustomScrollListener, then sets a second listener that reacts to scroll-state
        // changes.
        recycle_upload.addOnScrollListener(new CustomScrollListener(mActivity));

        recycle_upload.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // A drag closes the file popup, the sort panel and the floating menu. Idle clears
                // isScrolling and brings the menu back if items are still checked. Settling, the
                // fling after a drag, sets isScrolling, so tab switches are ignored only while a
                // fling runs.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    FileUtil.getInstance().closePopup();
                    if (ll_SortConfLayout != null && ll_SortConfLayout.getVisibility() == View.VISIBLE) {
                        ll_SortConfLayout.toggleShow(new ToggleLisener() {

                            @Override
                            public void onToggle(boolean v) {

                            }
                        }, nCurrentTab);
                    }


                    if (ll_FunctionButton.getVisibility() == View.VISIBLE) {
                        dismissFloatingActionMenu();
                    }
                } else if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    if (adapter.getList_Checked().size() > 0 && ll_FunctionButton.getVisibility() == View.GONE) {
                        showFloatingActionMenu();
                    }

                    isScrolling = false;
                } else if (newState == RecyclerView.SCROLL_STATE_SETTLING) {
                    isScrolling = true;
                }
                Log.d("aa", "scrollstate : " + newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });
    }

    /**
     * 파일이름 순
     *
     * @param value
     */
    @Override
    public void onSortNameConf(boolean value) {
        // Sorts by name in the given order and closes the panel; unlike the other sort handlers,
        // no section rebuild or refresh is done here.
        adapter.sortLikeWindowsFileName(value);

        ll_SortConfLayout.toggleShow(new ToggleLisener() {

            @Override
            public void onToggle(boolean v) {

            }
        }, nCurrentTab);
    }

    /**
     * 날짜 순
     *
     * @param value
     */
    @Override
    public void onSortDateConf(boolean value) {
        // After a date sort, section mode rebuilds its sections through preSorting before the list
        // is refreshed, and the panel is closed.
        adapter.sortDate(value);

        if (nCurrentListModeFlag == MODE.SECTION.ordinal()) {
            preSorting();
        }
        adapter.notifyDataSetChanged();
        ll_SortConfLayout.toggleShow(new ToggleLisener() {

            @Override
            public void onToggle(boolean v) {

            }
        }, nCurrentTab);
    }

    /**
     * 크기 순
     *
     * @param value
     */
    @Override
    public void onSortSizeConf(boolean value) {
        // Sorts by size and refreshes without rebuilding sections, then closes the panel.
        adapter.sortFileSize(value);
        adapter.notifyDataSetChanged();

        ll_SortConfLayout.toggleShow(new ToggleLisener() {

            @Override
            public void onToggle(boolean v) {

            }
        }, nCurrentTab);
    }

    /**
     * 찍은시간 순
     *
     * @param value
     */
    @Override
    public void onSortTakenConf(boolean value) {
        // Same flow as the date sort, using the taken-time order.
        adapter.sortTaken(value);

        if (nCurrentListModeFlag == MODE.SECTION.ordinal()) {
            preSorting();
        }
        adapter.notifyDataSetChanged();

        ll_SortConfLayout.toggleShow(new ToggleLisener() {

            @Override
            public void onToggle(boolean v) {

            }
        }, nCurrentTab);
    }

    /**
     * 소팅 전 준비 작업(섹션모드일 때만 사용)
     */
    public void preSorting() {
        // Does nothing outside section mode. Otherwise it rebuilds section data for the current
        // tab, reapplies section mode and check states, and installs a new 4-column layout
        // manager, so callers must sort or filter first.
        if (nCurrentListModeFlag == MODE.SECTION.ordinal()) {

            GridLayoutManager mLayoutManager = new GridLayoutManager(mActivity, 4);
            adapter.setSectionData(adapter.setSection(mActivity, nCurrentTab, nCurrentListModeFlag));
            adapter.setMode(MODE.SECTION.ordinal());
            adapter.isSelectionCheck();
            recycle_upload.setLayoutManager(mLayoutManager);
            adapter.setLayoutManager(mLayoutManager);
        }
    }

    // The parent-folder entry opens mCurrentPath's parent, a missing file shows a toast, and a
    // folder opens in the explorer. File type 26 tries to launch the app its package archive
    // names, while other files open in the gallery or through FileManager.executeFile. The
    // all-check state is re-evaluated afterwards in every case.
    @Override
    public void onItemClick(int position) {
        if (adapter.getItem(position).isDot()) {
            loadExplorerList((mCurrentPath.getParent()));
        } else if (!adapter.getItem(position).exists()) {
            Toast.makeText(mActivity, mActivity.getString(R.string.non_alive_file), Toast.LENGTH_SHORT).show();
        } else if (adapter.getItem(position).isDirectory()) {
            String strPath = adapter.getItem(position).getAbsolutePath();
            loadExplorerList((strPath));
        } else {
            int type = new FileTypeUtil().getFilyType(adapter.getItem(position));

            if (type == 26) {

                try {
                    PackageManager pm = mActivity.getPackageManager();
                    String filePath = adapter.getItem(position).getAbsolutePath();

                    // Package info is read from the file itself; when no app with that package is
                    // installed, getLaunchIntentForPackage returns null, addFlags throws, and the
                    // catch falls back to executeFile.
                    PackageInfo packageInfo = pm.getPackageArchiveInfo(filePath, PackageManager.GET_ACTIVITIES);
                    if (packageInfo != null) {
                        final ApplicationInfo applicationInfo = packageInfo.applicationInfo;
                        Intent intent = mActivity.getPackageManager().getLaunchIntentForPackage(applicationInfo.packageName);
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
            } else {
                // The picture tab, or a type 21 file in the explorer, opens the gallery;
                // DetailGalleryActivity.data receives the adapter's list and request code 1 is
                // matched in onActivityResult.
                if (nCurrentTab == 1 || (nCurrentTab == 0 && type == 21)) {
                    DetailGalleryActivity.data = adapter.getAll();
                    Intent intent = new Intent(mActivity, DetailGalleryActivity.class);
                    intent.putExtra("position", position);
                    startActivityForResult(intent, 1);
                } else {
                    FileManager.getInstance().executeFile(mActivity, adapter.getItem(position).getAbsolutePath(), getString(R.string.FileView_FileExecute_Error));

                }
            }
        }
        adapter.isAllCheck();
    }

    /**
     * FloatingActionMenu 보여주기
     */
    private void showFloatingActionMenu() {
        // Visibility is changed only when needed; callers run it on the main thread.
        if (ll_FunctionButton.getVisibility() == View.GONE) {
            ll_FunctionButton.setVisibility(View.VISIBLE);
        }


    }

    /**
     * FloatingActionMenu 감추기
     */
    private void dismissFloatingActionMenu() {
        // Also closes the file-manager popup, so hiding the menu never leaves that popup open.
        if (ll_FunctionButton.getVisibility() == View.VISIBLE) {
            ll_FunctionButton.setVisibility(View.GONE);
        }
        FileUtil.getInstance().closePopup();
    }

    // A null path clears mCurrentPath and leaves the view alone. Otherwise mCurrentPath becomes a
    // FileItem for strPath, and a posted update hides the received-path button when strPath equals
    // the received storage folder and shows the path text.
    @Override
    public void onChangedPath(final String strPath) {

        if (strPath == null) {
            mCurrentPath = null;
        } else {

            mCurrentPath = new FileItem(strPath);

            handler.post(new Runnable() {
                public void run() {
                    if (app.getReceivedStorage(mActivity).equals(strPath)) {
                        btn_ReceivedPath.setVisibility(View.GONE);
                    } else {
                        btn_ReceivedPath.setVisibility(View.VISIBLE);
                    }

                    tv_Path.setText(strPath);
                }
            });
        }
    }

    @Override
    public void onChagnedCategory(int nCategory) {
        // Sets the header for categories 1 to 4 from the category caption format; any other
        // number, such as 5, leaves the previous text in place.
        switch (nCategory) {
            case 1:
                handler.post(new Runnable() {
                    public void run() {
                        String path = String.format(getString(R.string.FileView_Category_Caption), getString(R.string.MtoM_Tab_Caption_Picture));
                        tv_Path.setText(path);
                    }
                });
                break;
            case 2:
                handler.post(new Runnable() {
                    public void run() {
                        String path = String.format(getString(R.string.FileView_Category_Caption), getString(R.string.MtoM_Tab_Caption_Music));
                        tv_Path.setText(path);
                    }
                });
                break;
            case 3:
                handler.post(new Runnable() {
                    public void run() {
                        String path = String.format(getString(R.string.FileView_Category_Caption), getString(R.string.MtoM_Tab_Caption_Video));
                        tv_Path.setText(path);
                    }
                });
                break;
            case 4:
                handler.post(new Runnable() {
                    public void run() {
                        String path = String.format(getString(R.string.FileView_Category_Caption), getString(R.string.MtoM_Tab_Caption_Document));
                        tv_Path.setText(path);
                    }
                });
                break;
        }
    }

    @Override
    public void dissmissAllDialog() {

    }

    // Deletes the checked items on a worker thread behind a progress dialog, reporting progress
    // through DeleteCallback. onPostExecute walks the results from last to first, removing adapter
    // item i for each SUCCESS so later removals do not shift indices still to be visited. The
    // first RESTRICTION or NONEMPTY result shows one dialog, and then sections, refresh and
    // selection are reset.
    class DeleteTask extends AsyncTask<Void, String, List<FileItem.DELETE>> implements DeleteCallback {

        /**
         * Shadows the fragment's pDlg, so the delete dialog and a list-load dialog are tracked
         * separately.
         */
        ProgressDialog pDlg = null;

        @Override
        protected void onPreExecute() {

            try {
                pDlg = ProgressDialog.show(mActivity, null, mActivity.getString(R.string.WD_Delete_Progress_Message));
            } catch (Exception e) {

            }

            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(List<FileItem.DELETE> result) {

            if (pDlg != null) {
                pDlg.dismiss();
                pDlg = null;
            }

            if (result != null && result.size() > 0) {

                boolean isShowMsg = false;
                // Walking backwards means removing index i does not change the indices of entries
                // still to be checked.
                for (int i = result.size() - 1; i >= 0; i--) {
                    if (result.get(i) == FileItem.DELETE.SUCCESS) {
                        adapter.remove(i);
                    }

                    if (!isShowMsg) {
                        if (result.get(i) == FileItem.DELETE.RESTRICTION) {
                            isShowMsg = true;
                            DialogOneButtonUtil.getInstance().showFileWriteAccessRestrict(mActivity, R.string.File_Delete, null, null);
                        } else if (result.get(i) == FileItem.DELETE.NONEMPTY) {
                            isShowMsg = true;
                            DialogOneButtonUtil.getInstance().showFileDeleteNotEmptyFolder(mActivity, null, null);
                        }
                    }
                }

                // Section data is rebuilt after removals because the sections were built from the
                // items present before deleting.
                if (nCurrentListModeFlag == MODE.SECTION.ordinal()) {
                    adapter.setSectionData(adapter.setSection(mActivity, nCurrentTab, nCurrentListModeFlag));
                }
                adapter.notifyDataSetChanged();

                adapter.clearCheck();
                ib_SelectAll.setTag(false);
                ib_SelectAll.setImageResource(R.drawable.fileview_uncheck);

            }


            super.onPostExecute(result);
        }

        @Override
        protected List<FileItem.DELETE> doInBackground(Void... params) {

            // Runs on the worker thread; the whole adapter list is passed, and the delete routine
            // works out which entries are checked.
            return FileUtil.getInstance().deleteAll(mActivity, adapter.getAll(), this);

        }

        @Override
        public void onProgressDelete(final int progres) {
            mActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    pDlg.setMessage(getString(R.string.WD_Delete_Progress_Message) + "  " + progres + "/" + adapter.getList_Checked().size());
                }
            });
        }

    }
}
