/*
 * Shows a folder browser in a dialog and reports the chosen folder, either as a default folder
 * through FolderSettingDialogListener or as the target of a copy or move through
 * FileManagerDialogListener. setList rebuilds the inner FolderListAdapter from a folder: a '..'
 * row, the sorted subfolders and, on API 19, a shortcut row to the app's package folder on
 * secondary storage. onItemClick, the new-folder prompt and the mount callback call setList again,
 * so strPath and the path label always follow the folder being shown. The OK button runs
 * permission and storage-access checks on strPath; where external storage access is missing it
 * starts an access request instead of completing. Every close through dismiss notifies whichever
 * listener was supplied.
 */
package kr.co.zenrarex.flyingfile.common.dialog;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kr.co.zenrarex.flyingfile.FlyingFileApplication;
import kr.co.zenrarex.flyingfile.R;
import kr.co.zenrarex.flyingfile.adapter.BaseFileAdapter;
import kr.co.zenrarex.flyingfile.common.StorageListener;
import kr.co.zenrarex.flyingfile.common.dialog.listener.FileManagerDialogListener;
import kr.co.zenrarex.flyingfile.common.dialog.listener.FolderSettingDialogListener;
import kr.co.zenrarex.flyingfile.common.util.SDMemoryChecker;
import kr.co.zenrarex.flyingfile.domain.FileItem;
import kr.co.zenrarex.flyingfile.util.Common;
import kr.co.zenrarex.flyingfile.util.FileFilterUtil;
import kr.co.zenrarex.flyingfile.util.Log;
import kr.co.zenrarex.flyingfile.util.dialog.DialogOneButtonUtil;
import kr.co.zenrarex.storage.Constants;
import kr.co.zenrarex.util.DocumentUtil;
import kr.co.zenrarex.util.FileManager;
import kr.co.zenrarex.util.FileUtil;
import kr.co.zenrarex.util.PermissionUtil;
import kr.co.zenrarex.util.SharedPreferenceUtil;
import kr.co.zenrarex.util.StringUtil;

/**
 * Which constructor is used sets the mode. The first takes an eFile mode and the file-operation
 * objects and selects a copy or move target. The second leaves mode null, selects a default folder
 * and may write the result into a caller's TextView.
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
public class FolderSettingDialog extends Dialog implements View.OnClickListener, AdapterView.OnItemClickListener,StorageListener
{
    /**
     * Folder currently listed and the value reported on OK. Navigation, the secondary-storage jump
     * and the new-folder refresh all overwrite it.
     */
    private String strPath = null;
    private String strTitle = null;
    private FolderSettingDialogListener listener = null;
    private FileManagerDialogListener fileListener = null;
    /**
     * True when the last listing was a root or package shortcut folder shown without a '..' row.
     * onUpdateMounted relists only while it is set.
     */
    private boolean isExplorerRoot = false;
    private TextView tv_Title = null;
    private TextView tv_Path = null;
    private ListView lv_FolderList = null;
    private Button btn_Ok = null;
    private Button btn_Cancel = null;
    private Button btn_NewFolder = null;
    private FolderListAdapter adapter = null;
    private TextView tv_DefaultFolder = null;
    /**
     * Kept in a field so the root-selection error dialog's own OK listener can dismiss it.
     */
    private CustomDialog dlg_Custom;
    /**
     * Set by the second constructor. When true, shallow paths get no '..' row, the unwritable-path
     * refusal on OK is skipped and onItemClick never requests external access.
     */
    private boolean isInternal = false;
    private Activity activity;
    /**
     * This list, the adapter and the manager listener below are only handed unchanged to
     * FileManagerDialogListener.onComplate once a copy or move target is confirmed.
     */
    private List<FileItem> item;
    private BaseFileAdapter baseFileAdapter;
    /**
     * Null in default-folder mode. Several checks in onClick and onItemClick branch on that null.
     */
    private eFile mode;
    private FileUtil.FileManagerListener fileManager;

    /**
     * Copy or move constructor. It uses the given context for the theme, keeps the activity for
     * startActivityForResult, and leaves listener null, so only fileListener is told of completion
     * and closing.
     */
    public FolderSettingDialog(Activity activity, Context context, String strTitle, String strPath, List<FileItem> item , BaseFileAdapter baseFileAdapter, FileManagerDialogListener listener, eFile mode, FileUtil.FileManagerListener fileManager)
    {
        super(context, R.style.CustomDialog);
        this.activity= activity;
        this.strPath = strPath;
        this.strTitle = strTitle;
        this.item = item;
        this.fileListener = listener;
        this.baseFileAdapter =baseFileAdapter;
        this.mode = mode;
        this.fileManager = fileManager;
    }


    /**
     * Default-folder constructor. It uses the activity as context and leaves mode and fileListener
     * null, so OK calls onSetDefaultFolder instead of onComplate.
     */
    public FolderSettingDialog(Activity activity, String title, String path, TextView default_path_view, boolean flag, FolderSettingDialogListener listener)
    {
        super(activity, R.style.CustomDialog);
        this.activity= activity;
        this.strPath = path;
        this.strTitle = title;
        this.isInternal = flag;
        this.tv_DefaultFolder = default_path_view;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.view_defaultfoldersetting_blue);
        setCanceledOnTouchOutside(false);
        // The adapter is created before the list view is wired to it, so the first setList below
        // has a target to fill.
        adapter = new FolderListAdapter(getContext(), R.layout.view_defaultfolder_adapter);

        tv_Title = (TextView) findViewById(R.id.TextView_Dialog_Title);
        tv_Path = (TextView) findViewById(R.id.TextView_Path);
        lv_FolderList = (ListView) findViewById(R.id.ListView_Folder);
        // The dialog itself handles row taps; onItemClick navigates into the tapped folder.
        lv_FolderList.setOnItemClickListener(this);
        lv_FolderList.setAdapter(adapter);
        btn_Ok = (Button) findViewById(R.id.Button_Ok);
        btn_Cancel = (Button) findViewById(R.id.Button_Cancel);
        btn_NewFolder = (Button) findViewById(R.id.Button_NewFolder);
        btn_Ok.setOnClickListener(this);
        btn_Cancel.setOnClickListener(this);
        btn_NewFolder.setOnClickListener(this);

        // Only COPY and MOVE relabel the OK button. DEL, ETC and null keep the label from the
        // layout.
        if (mode != null && mode == eFile.COPY ) {
            btn_Ok.setText( getContext().getString(R.string.filemanager_copy));
        } else if (mode != null && mode == eFile.MOVE ) {
            btn_Ok.setText( getContext().getString(R.string.filemanager_move));
        }
        tv_Title.setText(strTitle);


        // If listing the starting path throws, the browser falls back to the top-level ancestor of
        // external storage.
        try {
            setList(new FileItem(strPath));

        } catch (Exception e) {
            // Walks up from the external storage directory until a path with exactly one slash
            // remains, then lists that. For example, /storage/emulated/0 becomes /storage/emulated
            // and then /storage, which is listed.
            String str_RootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
            while (true) {
                File explorerPath = new File(str_RootPath);
                if (str_RootPath == null)    // Root는 무조건 sdcard
                    break;
                if (StringUtil.getInstance().getCountChar(str_RootPath, '/') == 1) {
                    setList(new FileItem(str_RootPath));
                    break;
                }
                str_RootPath = explorerPath.getParentFile().getAbsolutePath();
            }
        }

		setCanceledOnTouchOutside(false);

        super.onCreate(savedInstanceState);
    }

    /**
     * Lists a folder without mount information, so whether the secondary shortcut appears depends
     * only on getExternalFilesDirs.
     */
    public void setList(FileItem path) {
        setList(path, null);
    }

    /**
     * Rebuilds the list for one folder and decides whether a '..' row and a secondary-storage
     * shortcut row appear. isMounted comes from mount events and may be null.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void setList(FileItem path, Boolean isMounted) {
        // 경로가 없을 때
        if (!path.exists()) {
            // A missing folder is created first, through the same DocumentUtil helper used for new
            // folders, so the listing below has something to read.
            DocumentUtil.mkdirs(getContext(), path);
        }
        // The label is set to the listed folder. onItemClick later reads it to find the parent for
        // '..'.
        tv_Path.setText(path.getAbsolutePath());
        // Old rows are cleared before rebuilding; the list view is refreshed once at the end.
        adapter.clear();

        String explorerPath = path.getAbsolutePath();
        Log.i("@@@@@@@@qqqweqrre!!!!!"+isMounted+"QQQQQQQQQQ"+explorerPath);

        boolean isRoot = ((FlyingFileApplication)getContext().getApplicationContext()).isRootDirectory(explorerPath);


        boolean isSD = false;
        // 경로에 따라 .. 처리여부
        if (isRoot || path.isPackageFolderShortCut()) {
            isExplorerRoot =true;
            // On API 19, a second non-null entry from getExternalFilesDirs counts as secondary
            // storage being present, which adds the shortcut row after the folders.
            if (Build.VERSION.SDK_INT == 19) {
                File[] dirs = getContext().getExternalFilesDirs(null);
                if(dirs.length >= 2 ) {
                    String external_path = null;
                    if(dirs[1]!=null) {
                        external_path = dirs[1].getAbsolutePath();
                        isSD =true;
                    }
                }
            }

            // A mount event that reports unmounted overrides that check, so the shortcut row is
            // dropped.
            if(isMounted != null) {
                if (!isMounted) {
                    isSD =false;
                }
            }
        } else {
            // Example: /storage/emulated splits into "", storage and emulated, three elements, so
            // internal mode shows no '..' there. /storage/emulated/0 has four elements and gets
            // one.
            String[] ele = path.getAbsolutePath().split("/");
            if(isInternal) {
                // In this shallow internal case isExplorerRoot keeps whatever value the previous
                // listing left.
                if (ele.length <= 3) {
                }else {
                    // The '..' row is a FileItem with an empty path flagged as dot. onItemClick
                    // turns it into the parent of the shown path.
                    FileItem dot = new FileItem("");
                    dot.setDot( true);
                    adapter.add(dot);
                    isExplorerRoot = false;
                }
            }
            else {
                FileItem dot = new FileItem("");
                dot.setDot( true);
                adapter.add(dot);
                isExplorerRoot = false;
            }

        }

        // Only folders pass the filter. They are sorted and then appended after any '..' row.
        List<FileItem> subfileList = Common.getInstance().functionSearchFileItemList(path.getAbsolutePath(), FileFilterUtil.getInstance().getFolderFileFilter());
        Common.getInstance().sortNameLikeWindows(subfileList,true);
        for(int count = 0; count < subfileList.size(); count++) {
            adapter.add(subfileList.get(count));
        }

        // 외부 컨텐츠저장소 소트컷 추가
        if(isSD) {
            // The shortcut points to the app's package folder on secondary storage and is added
            // only if that directory exists.
            FileItem secondaryPackage = new FileItem(FileManager.getInstance().getSecondaryPackagePath(getContext()).getAbsolutePath());
            secondaryPackage.setPackageFolderShortCut(true);
            if (new File(secondaryPackage.getAbsolutePath()).exists()) {
                adapter.add(secondaryPackage);
            }
        }
        adapter.notifyDataSetChanged();
    }
    // description : 버튼 클릭시.
    @Override
    public void onClick(View v) {
        // One handler serves the OK, Cancel and New Folder buttons, telling them apart by view id.
        int vId = v.getId();
        if(vId == R.id.Button_Ok) {
            // 경로 접근 읽기 권한 체크 에러
            if( !PermissionUtil.getInstance().isAbleFileWritePath(strPath) && mode == null && !isInternal){
                String title = getContext().getString(R.string.dialog_title_receive_setting);
                String msg =getContext().getString(R.string.UnAblePath);
                final DialogOneButton dialog = new DialogOneButton(getContext(),title,msg, Gravity.CENTER, false,1);
                dialog.show();
                dialog.setOnOkListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                return;
            }

            // 외부 다운로드 패키지 조건 포함
             if( PermissionUtil.getInstance().isSecondaryStorage(getContext(),strPath)  && Build.VERSION.SDK_INT == 19) {
                 String tStorageSecondaryPath = FileManager.getInstance().getSecondaryPackagePath(getContext()).getAbsolutePath();
                 if( !strPath.startsWith(tStorageSecondaryPath) ) {

                     String title = getContext().getString(R.string.dialog_title_file_delete);
                     String msg = String.format(getContext().getString(R.string.SecondaryPath), FileManager.getInstance().getSecondaryPackagePath(getContext()).getAbsolutePath());
                     final DialogTwoButton dialog = new DialogTwoButton(getContext(), title, msg, 1);
                     dialog.show();
                     dialog.setOnOkListener(new View.OnClickListener() {
                         @Override
                         public void onClick(View v) {
                             // Accepting only moves the browser to the package folder; the user
                             // must press OK again to confirm it.
                             FileItem secondaryPackage = new FileItem(FileManager.getInstance().getSecondaryPackagePath(getContext()).getAbsolutePath());
                             strPath = secondaryPackage.getAbsolutePath();
                             setList(secondaryPackage);
                             dialog.dismiss();
                         }
                     });
                     dialog.setOnCancelListener(new View.OnClickListener() {
                         @Override
                         public void onClick(View v) {
                             dialog.dismiss();
                         }
                     });
                     return;
                 }
            }
            // 지정 경로 체크
            String str_RootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
            View.OnClickListener lsn;
            while(true) {
                File explorerPath = new File(str_RootPath);
                if (str_RootPath == null)    // Root는 무조건 sdcard
                    break;

                if(StringUtil.getInstance().getCountChar(str_RootPath, '/') == 1) {
                    if(strPath.equals(str_RootPath)) {
                        // The error dialog's OK only closes that error; the browser stays open on
                        // the same folder.
                        lsn = new View.OnClickListener() {
                            @Override
                            public void onClick(View v)
                            {
                                if (dlg_Custom != null) {
                                    dlg_Custom.dismiss();
                                }
                            }
                        }; dlg_Custom = new CustomDialog(getContext(), getContext().getString(R.string.dialog_title_receive_setting), getContext().getString(R.string.Option_Change_Path_Error), getContext().getString(R.string.Caption_Button_Ok), lsn);

                        if (dlg_Custom != null && dlg_Custom.isShowing())
                            dlg_Custom.dismiss();
                        dlg_Custom.show();
                    }

                    else {
                        // The caller's label shows the chosen path before the listener is told.
                        if(tv_DefaultFolder != null)
                            tv_DefaultFolder.setText(strPath);
                        // Default-folder mode: this branch does not dismiss the dialog. The
                        // listener receives it as the first argument of onSetDefaultFolder.
                        if(listener != null){
                            // 설정
                            listener.onSetDefaultFolder(this, strPath);
                        }

                        if(fileListener != null){
                            String checkUri = SharedPreferenceUtil.getInstance().getMobileDefaultUri(getContext());

                            boolean isUriFlag =false;
                            String sdcard = SDMemoryChecker.getExternalStorages(getContext());
                            // The target counts as external when its path contains the external
                            // storage path reported by SDMemoryChecker.
                            if(sdcard != null && strPath.contains(sdcard)){
                                isUriFlag =true;
                            }

                            // 외장 저장소 접근 권한이 없으면 권한 요청
                            if(Build.VERSION.SDK_INT > 19 && sdcard != null && isUriFlag) {
                                if( checkUri == null || !FileUtil.checkExternalSameName(getContext(),checkUri)) {
                                    // API 24 and up asks for access to the second volume
                                    // StorageManager returns, using request code 78, so the result
                                    // arrives in the activity's onActivityResult. The request time
                                    // is stored in Constants.external_activeTime.
                                    if(Build.VERSION.SDK_INT >= 24) {
                                        StorageManager sm = (StorageManager) getContext().getSystemService(Context.STORAGE_SERVICE);
                                        StorageVolume volume = sm.getStorageVolumes().get(1);
                                        Intent intent = volume.createAccessIntent(null);
                                        activity.startActivityForResult(intent, 78);
                                        Constants.external_activeTime = System.currentTimeMillis();
                                    }else {
                                        // Older versions open SdCardGuidActivity with the storage
                                        // folder's name, its path and, when set, the mode ordinal.
                                        Intent intent = new Intent(getContext(), SdCardGuidActivity.class);
                                        intent.putExtra("prepix", new File(sdcard).getName());
                                        intent.putExtra("path", sdcard);
                                        if (mode != null)
                                            intent.putExtra("mode", mode.ordinal());
                                        getContext().startActivity(intent);
                                    }
                                    return;
                                }
                            } else if ( Build.VERSION.SDK_INT == 19 && sdcard != null &&strPath.contains(new File(sdcard).getName()) && !PermissionUtil.getInstance().isAbleFileWritePath(strPath)){
                                // 복사 이동
                                DialogOneButtonUtil.getInstance().showFileWriteAccessRestrict(getContext(), (eFile.COPY == mode? R.string.filemanager_copy : R.string.filemanager_move),null,null);
                                // On API 19, an unwritable external target gets a restriction
                                // notice labelled copy for COPY and move for any other mode, and
                                // the operation stops here.
                                return;
                            }

                            // All checks passed: the listener runs the operation on strPath. The
                            // dialog then closes, which also fires onClose through dismiss.
                            fileListener.onComplate(getContext(),baseFileAdapter,fileManager,item,mode,strPath);
                            dismiss();
                        }
                    }
                    return;
                }
                // Not yet down to one slash, so the loop steps to the parent and tests again.
                str_RootPath = explorerPath.getParentFile().getAbsolutePath();
            }

        } else if(vId == R.id.Button_Cancel) {
            // Cancel goes through the overridden dismiss, so the listener still gets onClose.
            dismiss();
        } else if(vId == R.id.Button_NewFolder) {

            String sdcard = SDMemoryChecker.getExternalStorages(getContext());
            String checkUri = SharedPreferenceUtil.getInstance().getMobileDefaultUri(getContext());

            // 접근읽기 권환 체크(다이얼로그)
            if(Build.VERSION.SDK_INT > 19 && sdcard != null && mode != null && strPath.contains(sdcard) && (checkUri == null || !FileUtil.checkExternalSameName(getContext(),checkUri))) {
                // Only in copy or move mode, on API above 19, inside external storage and with no
                // matching stored URI: no name prompt is shown, and access is requested the same
                // way as on OK, here passing the current path.
                if(Build.VERSION.SDK_INT >= 24) {
                    StorageManager sm = (StorageManager) getContext().getSystemService(Context.STORAGE_SERVICE);
                    StorageVolume volume = sm.getStorageVolumes().get(1);
                    Intent intent = volume.createAccessIntent(null);
                    activity.startActivityForResult(intent, 78);
                    Constants.external_activeTime = System.currentTimeMillis();
                }else {
                    Intent intent = new Intent(getContext(), SdCardGuidActivity.class);
                    intent.putExtra("path", strPath);
                    if (mode != null)
                        intent.putExtra("mode", mode.ordinal());
                    getContext().startActivity(intent);
                }
            }else if(sdcard != null && strPath.contains(sdcard) && Build.VERSION.SDK_INT == 19 && !PermissionUtil.getInstance().isAbleFileWritePath(strPath)){
                // 킷캣에서 외장 저장소에 쓰기 불가
                DialogOneButtonUtil.getInstance().showFileWriteAccessRestrict(getContext(), R.string.Option_Change_Path_NewFolder,null,null);
            } else {
                // Every other case opens the name prompt.
                real();
            }
        }
    }

    /**
     * Opens a two-button prompt with a text field for the folder name and filters each edit as it
     * is typed. On OK it creates the folder under strPath and relists the current folder so the
     * new entry shows.
     */
    private void real(){
        String title = getContext().getString(R.string.Option_Change_Path_NewFolder);
        String msg = getContext().getString(R.string.Option_Change_Path_NewFolder_Description);
        final DialogTwoButton dlg =  new DialogTwoButton(getContext(), title, msg, 1);
        dlg.show();
        // The prompt's text field is turned on with mode 0 before it is fetched below.
        dlg.setEditText(0);
        EditText et_Input = dlg.getEditText();
        et_Input.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Locates the text just typed. For example, with "ab" typing "?" gives
                // start=2, count=1, so the range [2,3) holds "?". The range is then checked and
                // its forbidden characters removed, leaving "ab".
                int startnum = start;
                int endnum = start + count;
                String txtEx = s.toString();
                int totalLength = txtEx.length();

                // When text was replaced or deleted and a single character remains, that whole
                // character is checked.
                if (before > 0) {
                    if (totalLength == 1) {
                        startnum = 0;
                        endnum = 1;
                    }
                }

                // If the computed range runs past the end, it is shifted one place left.
                if (endnum > totalLength) {
                    startnum = startnum - 1;
                    endnum = endnum - 1;
                }

                if (totalLength > 0) {
                    // If the range still runs past the end after the shift, this edit is ignored.
                    if(endnum > totalLength){
                        return;
                    }
                    String text = s.toString().substring(startnum, endnum);

                    // The typed text is checked for characters not allowed in file names: / \ : * ?
                    // " < > |.
                    Pattern ps = Pattern.compile("[/\\\\:*?\"<>|]"); // 특수 문자
                    Matcher ms = ps.matcher(text);
                    if (ms.find()) {
                        Log.d("a", "일치");
                        String strhead =  txtEx.substring(0, startnum);
                        String strtail= "";

                        // If the tail substring throws, the tail falls back to empty.
                        try {
                            strtail = txtEx.substring(endnum, totalLength);
                        } catch (Exception e) {
                            strtail= "";
                        }
                        String cleaned = ps.matcher(text).replaceAll("");
                        // The cursor goes left by the number of removed characters, because they
                        // sat before it.
                        int numLocation = et_Input.getSelectionStart() - (text.length() - cleaned.length());
                        // setText fires this watcher again over the whole rebuilt text. The
                        // cleaned name is therefore checked once more, including the 50-character
                        // limit.
                        et_Input.setText(strhead + cleaned + strtail);
                        et_Input.setSelection(numLocation);
                        Toast.makeText(getContext(), getContext().getString(R.string.Option_Change_Path_Special_Digit_Error), Toast.LENGTH_SHORT).show();
                    }else {
                        // Only when the typed text is allowed: names over 50 characters are
                        // cut to the first 50, with the cursor at index 49.
                        if (totalLength > 50) {
                            String strhead =  txtEx.substring(0, 50);
                            int Location = strhead.length()-1;
                            et_Input.setText(strhead);
                            et_Input.setSelection(Location);
                            Toast.makeText(getContext(), getContext().getString(R.string.Option_Change_Path_stringMax_Error), Toast.LENGTH_SHORT).show();
                        } else
                            Log.d("a", "불일치");
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Checks the name and creates the folder; every error shows its own one-button dialog.
        dlg.setOnOkListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String strInput = dlg.getEditText().getText().toString();
                // The new folder goes directly under the folder being shown.
                String strNewFolderPath = strPath + "/" + strInput.trim();
                File fNewPath = new File(strNewFolderPath);
                // An empty name gets a no-name error, and nothing is created.
                if (strInput == null || strInput.length() == 0) {
                    String strMsg = getContext().getString(R.string.Option_Chagne_Path_NewFolder_NoName);
                    String strTitle = getContext().getString(R.string.Dialog_Password_Title);
                    final DialogOneButton dlg_Error = new DialogOneButton(getContext(), strTitle, strMsg, Gravity.CENTER, false, 1);
                    dlg_Error.show();
                    dlg_Error.setOnOkListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            dlg_Error.dismiss();
                        }
                    });
                }
                else if (fNewPath.exists()) {
                    // A file or folder with that name already exists, so a duplicate error is
                    // shown.
                    String strMsg = getContext().getString(R.string.Option_Change_Path_NewFolder_Duplication);
                    String strTitle = getContext().getString(R.string.Dialog_Password_Title);
                    final DialogOneButton dlg_Error = new DialogOneButton(getContext(), strTitle, strMsg, Gravity.CENTER, false, 1);

                    dlg_Error.show();
                    dlg_Error.setOnOkListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            dlg_Error.dismiss();
                        }
                    });
                }
                else {
                    // Creation goes through DocumentUtil, which also serves setList for missing
                    // folders.
                    boolean isResult = DocumentUtil.mkdirs(getContext(), fNewPath);

                    if (isResult) {
                        try {
                            // On success the current folder is relisted so the new entry appears,
                            // with the usual top-level fallback if listing throws.
                            setList(new FileItem(strPath));
                        } catch (Exception e) {
                            String str_RootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
                            while (true) {
                                File explorerPath = new File(str_RootPath);
                                if (str_RootPath == null)    // Root는 무조건 sdcard
                                    break;
                                if (StringUtil.getInstance().getCountChar(str_RootPath, '/') == 1) {
                                    setList(new FileItem(str_RootPath));
                                    break;
                                }
                                str_RootPath = explorerPath.getParentFile().getAbsolutePath();
                            }
                        }
                    }
                    else {
                        // 접근 읽기 권한 체크
                        if(!PermissionUtil.getInstance().isFolderWritePermission(fNewPath.getAbsolutePath()) ) {
                            // On failure the message depends on whether the target path is
                            // writable: a write-restriction notice, or else a general creation
                            // error.
                            String strMsg = getContext().getString(R.string.FileWriteAccessRestrict_NewFolder);
                            String strTitle = getContext().getString(R.string.Dialog_Password_Title);
                            final DialogOneButton dlg_Error = new DialogOneButton(getContext(), strTitle, strMsg, Gravity.LEFT, false, 1);

                            dlg_Error.show();
                            dlg_Error.setOnOkListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    dlg_Error.dismiss();
                                }
                            });
                        }
                        else {
                            String strMsg = getContext().getString(R.string.Option_Change_Path_NewFolder_Error);
                            String strTitle = getContext().getString(R.string.Dialog_Password_Title);
                            final DialogOneButton dlg_Error = new DialogOneButton(getContext(), strTitle, strMsg, Gravity.LEFT, false, 1);

                            dlg_Error.show();
                            dlg_Error.setOnOkListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    dlg_Error.dismiss();
                                }
                            });
                        }
                    }
                }
                // The prompt closes after every outcome, including after an error dialog is shown.
                dlg.dismiss();
            }
        });
        dlg.setOnCancelListener(new View.OnClickListener()	{
            @Override
            public void onClick(View v) {
                dlg.dismiss();
            }
        });


    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // Only taps in the folder list navigate; other lists are ignored.
        if(parent.getId() == R.id.ListView_Folder) {
            FileItem item = adapter.getItem(position);
            String sdcard =  SDMemoryChecker.getExternalStorages(getContext());
            String checkUri = SharedPreferenceUtil.getInstance().getMobileDefaultUri(getContext());

            // 외장 경로의 하위 폴더 포함한 상위경로 접근
            if(!isInternal) {
                // Outside internal mode, navigation may first require external storage access.
                boolean isUriFlag =false;
                if(sdcard != null && strPath.contains(sdcard)){
                    isUriFlag =true;
                }
                Log.i(sdcard+"!!!!!!!!!!"+checkUri+"AAAAAA"+strPath+"SSASDF"+(!FileUtil.checkExternalSameName(getContext(),checkUri)));

                // The access check runs in default-folder mode, when there is no external storage,
                // or when the received-storage path does not contain it. In copy or move mode with
                // external storage inside the received storage, it is skipped.
                if( (mode == null || sdcard == null || !((FlyingFileApplication) getContext().getApplicationContext()).getReceivedStorage(getContext()).contains(sdcard) )){

                    // The external test uses the folder being shown, not the tapped row. A missing
                    // or non-matching stored URI starts the same access request as on OK and
                    // leaves the browser where it is.
                    if(Build.VERSION.SDK_INT > 19 && sdcard != null && isUriFlag) {
                        if( checkUri == null || !FileUtil.checkExternalSameName(getContext(),checkUri)) {
                            if(Build.VERSION.SDK_INT >= 24) {
                                StorageManager sm = (StorageManager) getContext().getSystemService(Context.STORAGE_SERVICE);
                                StorageVolume volume = sm.getStorageVolumes().get(1);
                                Intent intent = volume.createAccessIntent(null);

                                activity.startActivityForResult(intent, 78);
                                Constants.external_activeTime = System.currentTimeMillis();
                            }else {
                                Intent intent = new Intent(getContext(), SdCardGuidActivity.class);
                                // Older versions pass the tapped row's name and path to
                                // SdCardGuidActivity instead of the storage root.
                                intent.putExtra("prepix", item.getName());
                                intent.putExtra("path", item.getAbsolutePath());
                                if (mode != null)
                                    intent.putExtra("mode", mode.ordinal());
                                getContext().startActivity(intent);
                            }
                            return;
                        }
                    }
                }
            }

            // '..' goes to the parent of the path in the label, which setList keeps equal to the
            // listed folder.
            if(item.isDot()) {
                String strCurrentPath = tv_Path.getText().toString();
                File fParentDirectory = new File(strCurrentPath);
                strPath = fParentDirectory.getParentFile().getAbsolutePath();
            }
            else {
                // Any other row, including the package shortcut, becomes the new current folder.
                strPath = item.getAbsolutePath();
            }
            try {
                // Relisting uses the updated strPath, so a later OK reports the folder just
                // opened.
                setList(new FileItem(strPath));
            } catch (Exception e) {
                String str_RootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
                while (true) {
                    File explorerPath = new File(str_RootPath);
                    if (str_RootPath == null)    // Root는 무조건 sdcard
                        break;
                    if (StringUtil.getInstance().getCountChar(str_RootPath, '/') == 1) {
                        setList(new FileItem(str_RootPath));
                        break;
                    }
                    str_RootPath = explorerPath.getParentFile().getAbsolutePath();
                }
            }
        }
    }
    /**
     * The operation the dialog picks a target for. Its ordinal is sent as the mode extra, so
     * reordering the constants changes that value.
     */
    public enum eFile {
        COPY, MOVE, DEL, ETC
    }

    /**
     * Relists only while a root or shortcut folder is shown, since only those carry the secondary
     * shortcut. The mount flag is passed so that an unmounted card drops the shortcut row.
     */
    @Override
    public void onUpdateMounted(Intent intent,boolean mounted) {
        try {
            if (isExplorerRoot) {
                // The folder comes from the label, which matches the one currently listed.
                setList(new FileItem(tv_Path.getText().toString()), mounted);
            }
        } catch (Exception e) {
            String str_RootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
            while (true) {
                File explorerPath = new File(str_RootPath);
                if (str_RootPath == null)    // Root는 무조건 sdcard
                    break;
                if (StringUtil.getInstance().getCountChar(str_RootPath, '/') == 1) {
                    setList(new FileItem(str_RootPath));
                    break;
                }
                str_RootPath = explorerPath.getParentFile().getAbsolutePath();
            }
        }
    }

    /**
     * Row adapter for the browser. Each row is a '..' entry, the secondary-storage shortcut or a
     * plain folder, told apart by flags on FileItem.
     */
    class FolderListAdapter extends ArrayAdapter<FileItem> {
        private int nResource;
        private String list_Checked = null;
        public FolderListAdapter(Context context, int nResource)
        {
            super(context, nResource);
            this.nResource = nResource;
        }

        /**
         * 리스트 아이템 UI 함수
         */
        @SuppressLint("SimpleDateFormat")
        @SuppressWarnings("deprecation")
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Rows are recycled, so colour and icon are reset before each use.
            if (convertView == null) {
                convertView = View.inflate(getContext(), nResource, null);
            }

            TextView tv_FileName = (TextView) convertView.findViewById(R.id.TextView_FileName);
            ImageView iv_Icon = (ImageView) convertView.findViewById(R.id.ImageView_Icon);
            tv_FileName.setTextColor(Color.BLACK);
            iv_Icon.setImageBitmap(null);

            if (((FileItem) getItem(position)).isDot()) {
                tv_FileName.setText("..");
                iv_Icon.setImageResource(R.drawable.fileview_dotfolder_ic);
            } else if (((FileItem) getItem(position)).isPackageFolderShortCut()) {
                String fileName =  getContext().getString(R.string.ExternalStorage);
                iv_Icon.setImageResource(R.drawable.fileview_folder_ic);
                if(tv_FileName != null)
                    tv_FileName.setText(fileName);
                tv_FileName.setSingleLine( false);
                tv_FileName.setLines(2);
            } else {
                String strPath = ((FileItem) getItem(position)).getAbsolutePath();
                iv_Icon.setImageResource(R.drawable.fileview_folder_ic);

                // Line settings are reset because a recycled row may have been a two-line shortcut
                // row.
                tv_FileName.setSingleLine( true);
                tv_FileName.setLines(1);
                final File file = new File(strPath);

                if (tv_FileName != null) {
                    final String fileName = file.getName();

                    // Names in decomposed NFD form are shown in composed NFC form, so decomposed
                    // characters display as single composed ones.
                    if ( Normalizer.isNormalized(fileName, Normalizer.Form.NFD) ) {
                        tv_FileName.setText(Normalizer.normalize(fileName, Normalizer.Form.NFC));
                    } else {
                        tv_FileName.setText(fileName);
                    }
                }

                Date now = new Date(System.currentTimeMillis());

                SimpleDateFormat formatter = new SimpleDateFormat("yy/MM/dd");
                String strNow = formatter.format(now);
                Date modifiedDate = new Date(((FileItem) getItem(position)).lastModified());
                String strModifthen = formatter.format(modifiedDate);

                if (strNow.equals(strModifthen))
                    formatter = new SimpleDateFormat("HH:mm");
            }
            return convertView;
        }
        /**
         * 전체 선택 해제 함수
         */
        public void setUncheckAll() {
            // Clears the check flag on every row, then refreshes the list once.
            for (int i = 0; i < getCount(); i++) {
                getItem(i).setCheck(false);
            }
            notifyDataSetChanged();
        }

        /**
         * 선택 된 경로 get 메서드
         */
        public String getSelectedPath() {
            return list_Checked;
        }

    }

    /**
     * Every close through this method notifies the listener that was supplied before the window
     * goes. Cancel, a completed copy or move and outside callers all pass through here.
     */
    @Override
    public void dismiss() {
        if (listener != null)
            listener.onClose(this);
        if (fileListener != null)
            fileListener.onClose();
        super.dismiss();
    }
}
