/*
 * Shows a modal progress dialog for a multi-file transfer: file counts, byte progress, the current
 * file name, and a list of failed or skipped files. When the transfer finishes it may open the
 * received file and then close itself. Public setters can be called from transfer threads. Each
 * one packs a Bundle whose type key selects a case and sends it to the handler. The handler runs
 * on the thread that built the dialog and is the only place that changes counters and views during
 * a transfer. The expected order is setInitCountValue, then START, DOWNLOADING deltas and SUCCESS,
 * ERROR or JUMP for each file, then FINISH. The static instance field points at the most recently
 * constructed dialog.
 */
package kr.co.zenrarex.flyingfile.component.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.text.Normalizer;
import java.util.ArrayList;

import kr.co.zenrarex.flyingfile.R;
import kr.co.zenrarex.flyingfile.adapter.FileProgressDialogAdapter;
import kr.co.zenrarex.flyingfile.component.activity.TabMainActivity;
import kr.co.zenrarex.flyingfile.filetransfer.FileTransfer;
import kr.co.zenrarex.flyingfile.util.AppReviewUtil;
import kr.co.zenrarex.util.FileManager;
import kr.co.zenrarex.util.FileUtil;
import kr.co.zenrarex.util.SharedPreferenceUtil;
import kr.co.zenrarex.util.UnitTransfer;

@SuppressLint({ "DefaultLocale", "HandlerLeak", "NewApi" })
public class FileProgressDialog extends Dialog implements View.OnClickListener
{
    // Bundle keys for the messages sent to the handler. Every message carries
    // PROGRESS_VALUE_KEY_TYPE, and the other keys are read only by the case that value selects.
    public static final String PROGRESS_VALUE_KEY_TYPE = "type";
    public static final String PROGRESS_VALUE_KEY_TOTALFILENUMBER = "total";
    public static final String PROGRESS_VALUE_KEY_SIZE = "size";
    public static final String PROGRESS_VALUE_KEY_FILENAME = "filename";
    public static final String PROGRESS_VALUE_KEY_DOWNLOADPATH = "path";
    public static final String PROGRESS_VALUE_KEY_INFORMATION = "info";
    public static final String PROGRESS_VALUE_KEY_FAILREASON = "failreason";
    public static final String PROGRESS_VALUE_KEY_ISAUTOSENDING = "autosending";

    // Message type values switched on in handleMessage. A bundle without a type key reads as 0,
    // which matches no case and is ignored.
    public static final int PROGRESS_TYPE_FILE_START = 100;
    public static final int PROGRESS_TYPE_FILE_DOWNLOADING = 101;
    public static final int PROGRESS_TYPE_FILE_FINISH = 102;
    public static final int PROGRESS_TYPE_FILE_ERROR = 103;
    public static final int PROGRESS_TYPE_FILE_SUCCESS = 104;
    public static final int PROGRESS_TYPE_FILE_INIT = 105;
    public static final int PROGRESS_TYPE_WAIT = 106;
    public static final int PROGRESS_TYPE_PATH = 107;
    public static final int PROGRESS_TYPE_FILE_JUMP = 108;

    // Set by the constructor and cleared by dismiss and by the FINISH auto-close paths, so it is
    // null while no dialog from this class is live.
    public static FileProgressDialog instance = null;
    
    // Totals are written directly by setInitCountValue on the caller's thread, and written again
    // from the INIT message on the handler's thread.
    private int nTotalFileNumber;
    private long nTotalFileSize;
    private boolean isAutoSending;

    private String strDownloadPath;

    private ProgressBar pBar_Progress;
    private TextView tv_DefaultPath, tv_CurrentFileName, tv_Percentage, tv_Title;
    private Button btn_Cancel;
    private LinearLayout ll_MainLayout;
    private FileProgressDialogAdapter adapter_DialogAdapter;
    private ListView lv_ResultList;
    private ArrayList<String> arr_DialogAdapter = null;

    // Incremented once per START message, so it counts files begun, not files completed; FINISH
    // and isSuccess compare it with nTotalFileNumber.
    private int nCurrentFileNumber = 0;
    // Running byte count built from DOWNLOADING deltas and clamped to nTotalFileSize.
    private long nCurrentFileSize;
    // Counted on each ERROR message; the on-screen fail figure is computed as total minus
    // successes instead.
    private int nFailedFileNumber;
    private int nSuccessedFileNumber;
    private boolean isForceJump;

    // strExecuteTarget is reset to null in the constructor and after a finished transfer that had
    // a recorded download path.
    private String strCurrentFileName, strExecuteTarget;

    private View.OnClickListener listener;

    // Auto-close preference, loaded in onCreate and toggled by the check button; when true, FINISH
    // dismisses the dialog if no failed or skipped rows are listed.
    boolean isCheck = false;

    private ImageButton ib_Check;

    private Bitmap bitmap_Check, bitmap_Uncheck;

    // Reset to false by setInitCountValue and set true by FINISH once every file has started;
    // volatile because transfer threads read it while the handler thread writes it.
    private volatile boolean isCanceled;

    // Set from outside; when true, the FINISH and ERROR summaries use the cancel wording instead
    // of the fail wording.
    private volatile boolean isCancel = false;

    // Static totals kept apart from any dialog instance; setInitTempCountValue updates only the
    // values passed as non-zero or non-null.
    private static int nTempTotalFileNumber;
    private static long nTempTotalFileSize;
    private static String strTempDownloadPath;

    // Hidden or shown by the layout, then made visible on every setTitle call.
    private TextView tv_low_wifi_description;

    public View.OnClickListener getListener()
    {
        return listener;
    }

    public boolean isAutoSending()
    {
        return isAutoSending;
    }

    public void setAutoSending(boolean isAutoSending)
    {
        this.isAutoSending = isAutoSending;
    }

    public int getnTotalFileNumber()
    {
        return nTotalFileNumber;
    }

    public void setnTotalFileNumber(int nTotalFileNumber)
    {
        this.nTotalFileNumber = nTotalFileNumber;
    }

    public long getnTotalFileSize()
    {
        return nTotalFileSize;
    }

    public void setnTotalFileSize(long nTotalFileSize)
    {
        this.nTotalFileSize = nTotalFileSize;
    }

    public int getnCurrentFileNumber()
    {
        return nCurrentFileNumber;
    }

    public void setnCurrentFileNumber(int nCurrentFileNumber)
    {
        this.nCurrentFileNumber = nCurrentFileNumber;
    }

    public long getnCurrentFileSize()
    {
        return nCurrentFileSize;
    }

    public void setnCurrentFileSize(long nCurrentFileSize)
    {
        this.nCurrentFileSize = nCurrentFileSize;
    }

    public String getStrCurrentFileName()
    {
        return strCurrentFileName;
    }

    public void setStrCurrentFileName(String strCurrentFileName)
    {
        this.strCurrentFileName = strCurrentFileName;
    }

    public void setnSuccessedFileNumber(int nSuccessedFileNumber)
    {
        this.nSuccessedFileNumber = nSuccessedFileNumber;
    }

    public int getnFailedFileNumber()
    {
        return nFailedFileNumber;
    }

    public void setnFailedFileNumber(int nFailedFileNumber)
    {
        this.nFailedFileNumber = nFailedFileNumber;
    }

    public String getStrDownloadPath()
    {
        return strDownloadPath;
    }

    public void setStrDownloadPath(String strDownloadPath)
    {
        this.strDownloadPath = strDownloadPath;
    }

    public int getnSuccessedFileNumber()
    {
        return nSuccessedFileNumber;
    }

    // True once the number of started files equals the total, e.g. 3 of 3 started, even if some
    // failed; also true for 0 of 0.
    public boolean isSuccess()
    {
        return (nCurrentFileNumber == nTotalFileNumber) ? true : false;
    }

    // Clears the static instance and the recorded download path before the window goes away, so a
    // FINISH message handled later finds no path to open.
    @Override
    public void dismiss()
    {
        instance = null;
        FileTransfer.setStrCurrentDownloadFilePath(null);
        super.dismiss();
    }

    public String getStrExecuteTarget()
    {
        return strExecuteTarget;
    }

    public void setStrExecuteTarget(String strExecuteTarget)
    {
        this.strExecuteTarget = strExecuteTarget;
    }

    @Override
    public void setTitle(final CharSequence title)
    {
        // Posted to the handler because callers may be on a worker thread; the title view is
        // touched only on the handler's thread.
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                tv_Title.setText(title);
                tv_low_wifi_description.setVisibility(View.VISIBLE);
            }
        });
    }

    // visible is passed straight to setVisibility, so it must be View.VISIBLE, INVISIBLE or GONE;
    // the lint suppression covers passing a plain int.
    public void setServerConnect(final int visible)
    {
        handler.post(new Runnable()
        {
            @SuppressWarnings("ResourceType")
            @Override
            public void run()
            {
                findViewById(R.id.tv_server_description).setVisibility(visible);
            }
        });
    }

    public TextView getTv_Title()
    {
        return tv_Title;
    }

    // Replaces the title with the auto-reconnect text and tints it a fixed color; setAutoReady
    // below does the same with the waiting text.
    public void setAutoText(final Context context)
    {
        handler.post(new Runnable()
        {

            @SuppressWarnings("static-access")
            @Override
            public void run()
            {
                tv_Title.setText(context.getString(R.string.auto_reconnect_dialog_title));
                tv_Title.setTextColor(Color.parseColor("#FAED7D"));
            }
        });
    }

    public void setAutoReady(final Context context)
    {
        handler.post(new Runnable()
        {

            @SuppressWarnings("static-access")
            @Override
            public void run()
            {
                tv_Title.setText(context.getString(R.string.Cloud_Dialog_Init_Ment2));
                tv_Title.setTextColor(Color.parseColor("#FAED7D"));

            }
        });
    }

    // This overload takes a View.OnClickListener, so it sets the cancel button's click handler,
    // not the Dialog's own cancel callback. The listener is also kept for getListener.
    public void setOnCancelListener(final View.OnClickListener listener)
    {
        this.listener = listener;

        handler.post(new Runnable()
        {

            @Override
            public void run()
            {
                btn_Cancel.setOnClickListener(listener);

            }
        });
    }

    public View getCancelButton()
    {
        return btn_Cancel;
    }

    // Posted, so the caption is applied after any view updates already queued on the handler.
    public void setCancelBtnText(final String strCaption)
    {
        handler.post(new Runnable()
        {

            @Override
            public void run()
            {
                btn_Cancel.setText(strCaption);
            }
        });
    }

    // Uses a translucent theme without a title bar and registers itself as the static instance at
    // once, before onCreate has inflated any views.
    public FileProgressDialog(Context context)
    {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);

        instance = this;
        strExecuteTarget = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The bitmaps and the auto-close flag are loaded before setLayout, which picks the check
        // icon from isCheck.
        super.onCreate(savedInstanceState);

        bitmap_Check = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.fileview_check);
        bitmap_Uncheck = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.fileview_uncheck);
        isCheck = SharedPreferenceUtil.getInstance().getFileTransferDialogAutoClose(getContext());

        // A fresh LayoutParams replaces the window attributes, keeping only dim-behind at half
        // strength.
        WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
        lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lpWindow.dimAmount = 0.5f;
        getWindow().setAttributes(lpWindow);

        // setContentView must run before setLayout, because every findViewById there needs the
        // inflated layout.
        setContentView(R.layout.view_dialog_download_theme);
        setLayout();
    }

    public boolean isCancel()
    {
        return isCancel;
    }

    public void setCancel(boolean isCancel)
    {
        this.isCancel = isCancel;
    }

    public boolean isCanceled()
    {
        return isCanceled;
    }

    public void setCanceled(boolean isCanceled)
    {
        this.isCanceled = isCanceled;
    }

    public boolean isForceJump()
    {
        return isForceJump;
    }

    public void setForceJump(boolean isForceJump)
    {
        this.isForceJump = isForceJump;
    }

    /***
     * 전송할 파일 개수, 크기, 경로를 초기화하고 화면 갱신 메시지를 보낸다.
     */
    public void setInitCountValue(int nTotalFileNumber, long nTotalFileSize, String strDownloadPath, boolean isAutoSending)
    {
        // Counters reset here immediately on the caller's thread; the INIT message then clears the
        // result list and redraws. Call this before the first setStartCountValue, or started files
        // are counted against stale totals.
        this.nTotalFileNumber = nTotalFileNumber;
        this.nTotalFileSize = nTotalFileSize;
        this.nCurrentFileNumber = 0;
        this.nCurrentFileSize = 0;
        this.nSuccessedFileNumber = 0;
        this.nFailedFileNumber = 0;
        this.strDownloadPath = strDownloadPath;
        this.isAutoSending = isAutoSending;
        this.isCanceled = false;

        Bundle valueBundle = new Bundle();
        valueBundle.putInt(PROGRESS_VALUE_KEY_TYPE, PROGRESS_TYPE_FILE_INIT);
        valueBundle.putInt(PROGRESS_VALUE_KEY_TOTALFILENUMBER, this.nTotalFileNumber);
        valueBundle.putLong(PROGRESS_VALUE_KEY_SIZE, nTotalFileSize);
        valueBundle.putString(PROGRESS_VALUE_KEY_DOWNLOADPATH, this.strDownloadPath);
        valueBundle.putBoolean(PROGRESS_VALUE_KEY_ISAUTOSENDING, isAutoSending);
        Message fileStartMessage = new Message();
        fileStartMessage.setData(valueBundle);
        handler.sendMessage(fileStartMessage);

    }

    // Zero or null arguments keep the previous static value, e.g. (0, 2048, null) updates only the
    // size.
    public static void setInitTempCountValue(int nTotalFileNumber, long nTotalFileSize, String strDownloadPath)
    {
        if (nTotalFileNumber != 0)
        {
            FileProgressDialog.nTempTotalFileNumber = nTotalFileNumber;
        }
        if (nTotalFileSize != 0)
        {
            FileProgressDialog.nTempTotalFileSize = nTotalFileSize;
        }
        if (strDownloadPath != null)
        {
            FileProgressDialog.strTempDownloadPath = strDownloadPath;
        }
    }

    // The handler increments the started count and shows "[ n / total ] name", e.g. "[ 2 / 5 ]
    // a.jpg".
    public void setStartCountValue(String fileName)
    {
        Bundle valueBundle = new Bundle();
        valueBundle.putInt(PROGRESS_VALUE_KEY_TYPE, PROGRESS_TYPE_FILE_START);
        valueBundle.putString(PROGRESS_VALUE_KEY_FILENAME, fileName);
        Message fileStartMessage = new Message();
        fileStartMessage.setData(valueBundle);
        handler.sendMessage(fileStartMessage);
    }

    // Changes only the displayed path; strDownloadPath keeps the value given at init.
    public void setTargetPath(String path)
    {
        Bundle valueBundle = new Bundle();
        valueBundle.putInt(PROGRESS_VALUE_KEY_TYPE, PROGRESS_TYPE_PATH);
        valueBundle.putString(PROGRESS_VALUE_KEY_DOWNLOADPATH, path);
        Message fileStartMessage = new Message();
        fileStartMessage.setData(valueBundle);
        handler.sendMessage(fileStartMessage);
    }

    // Adds a skipped-file row to the result list; no counter changes.
    public void addJumpCnt(String fileName)
    {
        Bundle valueBundle = new Bundle();
        valueBundle.putInt(PROGRESS_VALUE_KEY_TYPE, PROGRESS_TYPE_FILE_JUMP);
        valueBundle.putString(PROGRESS_VALUE_KEY_FILENAME, fileName);
        Message fileStartMessage = new Message();
        fileStartMessage.setData(valueBundle);
        handler.sendMessage(fileStartMessage);
    }

    // size is a delta added to the running byte count, not an absolute position: with a total of
    // 1000, deltas of 400, 400 and 400 give 400, 800, then 1200 clamped to 1000.
    public void setDownLoadingCountValue(long size)
    {
        Bundle valueBundle = new Bundle();
        valueBundle.putInt(PROGRESS_VALUE_KEY_TYPE, PROGRESS_TYPE_FILE_DOWNLOADING);
        valueBundle.putLong(PROGRESS_VALUE_KEY_SIZE, size);
        Message fileDownloadingMessage = new Message();
        fileDownloadingMessage.setData(valueBundle);
        handler.sendMessage(fileDownloadingMessage);
    }

    // The lock only covers building and sending the message; the failure is counted later on the
    // handler's thread.
    synchronized public void setFailedCountValue(String fileName, String failReason)
    {
        Bundle valueBundle = new Bundle();
        valueBundle.putInt(PROGRESS_VALUE_KEY_TYPE, PROGRESS_TYPE_FILE_ERROR);
        valueBundle.putString(PROGRESS_VALUE_KEY_FILENAME, fileName);
        valueBundle.putString(PROGRESS_VALUE_KEY_FAILREASON, failReason);
        Message fileErrorMessage = new Message();
        fileErrorMessage.setData(valueBundle);
        handler.sendMessage(fileErrorMessage);
    }

    // Only increments the success count, with no view change; FINISH reads it to choose the
    // summary wording.
    public void setSuccessedCountValue(String fileName)
    {
        Bundle valueBundle = new Bundle();
        valueBundle.putInt(PROGRESS_VALUE_KEY_TYPE, PROGRESS_TYPE_FILE_SUCCESS);
        valueBundle.putString(PROGRESS_VALUE_KEY_FILENAME, fileName);
        Message fileSuccessedMessage = new Message();
        fileSuccessedMessage.setData(valueBundle);
        handler.sendMessage(fileSuccessedMessage);
    }

    public void setFinishCountValue()
    {
        Bundle valueBundle = new Bundle();
        valueBundle.putInt(PROGRESS_VALUE_KEY_TYPE, PROGRESS_TYPE_FILE_FINISH);
        Message fileFinishMessage = new Message();
        fileFinishMessage.setData(valueBundle);
        handler.sendMessage(fileFinishMessage);
    }

    /**
     * 내부적으로 사용하는 함수로써 Layout을 설정한다. 다른 클라스에서는 사용할 수 없다.
     */

    private void setLayout()
    {
        // Views are resolved once here and reused by every handler case, so the handler must not
        // receive view updates before onCreate has run.
        tv_DefaultPath = (TextView) findViewById(R.id.TextView_DefaultPath);
        tv_CurrentFileName = (TextView) findViewById(R.id.TextView_CurrentFileName);
        tv_Percentage = (TextView) findViewById(R.id.TextView_Percentage);
        tv_Title = (TextView) findViewById(R.id.TextView_Title);
        pBar_Progress = (ProgressBar) findViewById(R.id.ProgressBar_Progress);

        // The result list stays hidden until the first ERROR or JUMP row is added, and INIT hides
        // it again.
        lv_ResultList = (ListView) findViewById(R.id.ListView_FailList);
        lv_ResultList.setVisibility(View.GONE);
        btn_Cancel = (Button) findViewById(R.id.Button_Cancel);
        ib_Check = (ImageButton) findViewById(R.id.ImageButton_Check);
        tv_low_wifi_description = (TextView) findViewById(R.id.tv_low_wifi_description);

        if (isCheck == true)
        {
            ib_Check.setImageBitmap(bitmap_Check);
        }
        else
        {
            ib_Check.setImageBitmap(bitmap_Uncheck);
        }

        ll_MainLayout = (LinearLayout) findViewById(R.id.LinearLayout_DialogMain);
        ll_MainLayout.setVisibility(View.VISIBLE);

        // The adapter holds display strings, and arr_DialogAdapter holds the matching absolute
        // paths; the paths are checked to avoid adding the same file twice.
        adapter_DialogAdapter = new FileProgressDialogAdapter(getContext(), R.layout.view_dialog_download_fail_item);
        arr_DialogAdapter = new ArrayList<String>();

        /** ListView와 Adapter의 바인딩 */
        lv_ResultList.setAdapter(adapter_DialogAdapter);

        /** 진행 정보를 표시하는 TextView의 초기값 설정 */
        tv_DefaultPath.setText(null);
        // Placeholder text shown until INIT or START replaces it.
        String strWaitText = getContext().getString(R.string.FileTransferWait);
        tv_CurrentFileName.setText(strWaitText);
        tv_Percentage.setText(null);
        tv_Title.setText(null);
        // Text is cleared now, and the real caption arrives later through the posted runnable from
        // setCancelBtnText.
        btn_Cancel.setText(null);
        setCancelBtnText(getContext().getString(R.string.Caption_Button_Cancel));
        // The bar's range is 0 to 100, and DOWNLOADING sets it from tempStruct.per.
        pBar_Progress.setMax(100);
        ib_Check.setOnClickListener(this);
    }

    @Override
    public void onClick(View v)
    {

        int id = v.getId();
        switch (id)
        {
        // Flips the auto-close flag and saves it to the same preference that onCreate reads, so
        // the choice carries over to later dialogs.
        case R.id.ImageButton_Check: // 다이얼로그 자동으로 닫기 아이콘
            if (isCheck)
            {
                isCheck = false;
                SharedPreferenceUtil.getInstance().setFileTransferDialogAutoClose(getContext(), isCheck);
            }
            else
            {
                isCheck = true;
                SharedPreferenceUtil.getInstance().setFileTransferDialogAutoClose(getContext(), isCheck);
            }

            // The icon is redrawn from the new flag value.
            if (isCheck)
            {
                ib_Check.setImageBitmap(bitmap_Check);
            }
            else
            {
                ib_Check.setImageBitmap(bitmap_Uncheck);
            }

            break;
        }

    }

    // Created without an explicit Looper, so it binds to the looper of the thread that constructs
    // the dialog. Every counter and view change below runs there in message order. handleMessage
    // is synchronized on the handler object.
    private Handler handler = new Handler()
    {
        @Override
        synchronized public void handleMessage(Message msg)
        {
            Bundle bundle = msg.getData();
            String strTargetName;
            switch (bundle.getInt(PROGRESS_VALUE_KEY_TYPE))
            {
            case PROGRESS_TYPE_FILE_START:
                // The file name is kept because later DOWNLOADING messages redraw the same line
                // with it.
                nCurrentFileNumber++;
                strCurrentFileName = bundle.getString(PROGRESS_VALUE_KEY_FILENAME);
                tv_CurrentFileName.setText(String.format("[ %d / %d ] %s", nCurrentFileNumber, nTotalFileNumber, strCurrentFileName));
                break;
            case PROGRESS_TYPE_FILE_DOWNLOADING:
                nCurrentFileSize += bundle.getLong(PROGRESS_VALUE_KEY_SIZE);
                // The clamp keeps the displayed progress from passing the total when the reported
                // deltas add up to more than the total.
                if (nCurrentFileSize > nTotalFileSize)
                    nCurrentFileSize = nTotalFileSize;
                // progressConverse turns the byte pair into display text and the bar value.
                UnitTransfer.ProgressStruct tempStruct = UnitTransfer.getInstance().progressConverse(nCurrentFileSize, nTotalFileSize);
                tv_Percentage.setText(tempStruct.progress);
                tv_Percentage.invalidate();

                pBar_Progress.setProgress(tempStruct.per);
                tv_CurrentFileName.setText(String.format("[ %d / %d ] %s", nCurrentFileNumber, nTotalFileNumber, strCurrentFileName));
                tv_CurrentFileName.invalidate();
                break;
            case PROGRESS_TYPE_FILE_FINISH:
                // The summary, Close caption and file opening run only when the started count
                // equals the total. With 2 of 3 started, the text stays unchanged, but the review
                // and auto-close steps after this block still run.
                if (nCurrentFileNumber == nTotalFileNumber)
                {
                    // The wording is chosen in this order: all succeeded, then cancel flag set,
                    // then failure. The fail figure is total minus successes, so skipped files
                    // count as failures: with 5 total and 3 successes it shows 2.
                    if (nSuccessedFileNumber == nTotalFileNumber)
                    {
                        tv_CurrentFileName.setText(String.format("%s : %s %d ( %s %d / %s %d )", getContext().getString(R.string.FileDownloadDialog_FileTransSuccess), getContext()
                                .getString(R.string.FileDownloadDialog_All), nTotalFileNumber, getContext().getString(R.string.FileDownloadDialog_Success), nSuccessedFileNumber, getContext().getString(R.string.FileDownloadDialog_Fail), (nTotalFileNumber - nSuccessedFileNumber)));

                    }
                    else if (isCancel())
                    {
                        tv_CurrentFileName.setText(String.format("%s : %s %d ( %s %d / %s %d )", getContext().getString(R.string.FileDownloadDialog_FileTransCancel), getContext()
                                .getString(R.string.FileDownloadDialog_All), nTotalFileNumber, getContext().getString(R.string.FileDownloadDialog_Success), nSuccessedFileNumber, getContext().getString(R.string.FileDownloadDialog_Fail), (nTotalFileNumber - nSuccessedFileNumber)));
                    }
                    else
                    {
                        tv_CurrentFileName.setText(String.format("%s : %s %d ( %s %d / %s %d )", getContext().getString(R.string.FileDownloadDialog_FileTransFail), getContext()
                                .getString(R.string.FileDownloadDialog_All), nTotalFileNumber, getContext().getString(R.string.FileDownloadDialog_Success), nSuccessedFileNumber, getContext().getString(R.string.FileDownloadDialog_Fail), (nTotalFileNumber - nSuccessedFileNumber)));
                    }
                    tv_CurrentFileName.invalidate();
                    // Marks the transfer as over; the button reads Close but keeps the click
                    // listener from setOnCancelListener.
                    setCanceled(true);
                    btn_Cancel.setText(getContext().getString(R.string.Caption_Button_Close));
                    btn_Cancel.invalidate();
                    // A received file is opened only when FileTransfer has recorded a path and the
                    // main activity is in the foreground.
                    if (FileTransfer.getStrCurrentDownloadFilePath() != null)
                    {
                        if (TabMainActivity.isForeground)
                        {
                            final String strFilePath = FileTransfer.getStrCurrentDownloadFilePath();
                            final File f = new File(strFilePath);
                            @SuppressWarnings("static-access")
                            MimeTypeMap mime = MimeTypeMap.getSingleton();
                            final String name = f.getName();
                            String mimeType;
                            // Names in decomposed (NFD) form are recomposed to NFC before the
                            // extension is looked up, so the lookup sees composed characters.
                            if (Normalizer.isNormalized(name, Normalizer.Form.NFD))
                                mimeType = FileUtil.getMimeTypeFromExtension((Normalizer.normalize(name, Normalizer.Form.NFC)));
                            else
                                mimeType = FileUtil.getMimeTypeFromExtension(name);

                            // With no known MIME type, no viewer intent is sent, but the
                            // auto-close check below still runs.
                            if (mimeType != null)
                            {
                                Intent intent = new Intent();
                                intent.setAction(android.content.Intent.ACTION_VIEW);
                                Uri selectedUri = null;
                                if (Build.VERSION.SDK_INT >= 24 && !FileManager.getInstance().isExternelURI(getContext(), f))
                                {
                                    intent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    try
                                    {
                                        String AUTHORITY = getContext().getPackageName() + ".fileprovider";
                                        selectedUri = FileUtil.getContentUriFromFilePath(getContext(), strFilePath);
                                        if (selectedUri == null)
                                            selectedUri = FileProvider.getUriForFile(getContext(), AUTHORITY, f);
                                    }
                                    catch (Exception e)
                                    {
                                        e.printStackTrace();
                                    }
                                }
                                else
                                {
                                    selectedUri = Uri.fromFile(f);
                                }
                                intent.setDataAndType(selectedUri, mimeType);
                                // A missing viewer app is ignored, and the dialog logic continues.
                                try
                                {
                                    getContext().startActivity(intent);
                                }
                                catch (ActivityNotFoundException e)
                                {
                                    // 파일을 열 수 있는 앱이 없으면 무시한다.
                                }

                            }
                            // Closes right after launching the viewer when no failed or skipped
                            // rows are listed; instance is the static field, normally this dialog.
                            if (adapter_DialogAdapter.getCount() == 0 && instance != null)
                            {
                                instance.dismiss();
                                instance = null;
                            }
                        }
                        // Clearing the target and the recorded path means a second FINISH will not
                        // open the same file again.
                        if (getStrExecuteTarget() != null)
                        {
                            setStrExecuteTarget(null);
                        }
                        FileTransfer.setStrCurrentDownloadFilePath(null);
                    }
                }

                // 평점과 리뷰 요청
                if (!AppReviewUtil.getInstance().isHaveReview(getContext()))
                {
                    // Reports a finished transfer to AppReviewUtil unless a review is already
                    // recorded.
                    AppReviewUtil.getInstance().setUpSuccessTransfer(getContext());
                }
                // Auto-close when the check option is on and the list is empty; the instance null
                // test skips a dialog already dismissed a few lines above.
                if (isCheck && instance != null && adapter_DialogAdapter.getCount() == 0)
                {
                    instance.dismiss();
                    instance = null;
                }
                adapter_DialogAdapter.notifyDataSetChanged();
                break;
            case PROGRESS_TYPE_FILE_ERROR:
                strTargetName = bundle.getString(PROGRESS_VALUE_KEY_FILENAME);
                // The summary line is rewritten on each failure, using the same wording as FINISH,
                // so it shows partial totals while the transfer continues.
                nFailedFileNumber++;
                if (isCancel())
                {
                    tv_CurrentFileName.setText(String.format("%s : %s %d ( %s %d / %s %d )", getContext().getString(R.string.FileDownloadDialog_FileTransCancel), getContext().getString(R.string.FileDownloadDialog_All), nTotalFileNumber, getContext()
                            .getString(R.string.FileDownloadDialog_Success), nSuccessedFileNumber, getContext().getString(R.string.FileDownloadDialog_Fail), (nTotalFileNumber - nSuccessedFileNumber)));
                }
                else
                {
                    tv_CurrentFileName.setText(String.format("%s : %s %d ( %s %d / %s %d )", getContext().getString(R.string.FileDownloadDialog_FileTransFail), getContext().getString(R.string.FileDownloadDialog_All), nTotalFileNumber, getContext()
                            .getString(R.string.FileDownloadDialog_Success), nSuccessedFileNumber, getContext().getString(R.string.FileDownloadDialog_Fail), (nTotalFileNumber - nSuccessedFileNumber)));
                }

                // File.getName splits only on '/', so a second split on backslash keeps the last
                // part of Windows-style names, e.g. "C:\dir\a.txt" becomes "a.txt".
                File file = new File(strTargetName);
                String fileName = file.getName();

                String[] fileN = fileName.split("\\\\");

                if (fileN.length > 1)
                {
                    fileName = fileN[fileN.length - 1];
                }

                String tempString = String.format("[%s] %s ", getContext().getString(R.string.FileDownloadDialog_Fail),
                        fileName);
                try
                {
                    // The check uses the absolute path, so a file that fails twice is listed once;
                    // the empty catch swallows any exception from adding the row.
                    if (!arr_DialogAdapter.contains(file.getAbsolutePath()))
                    {
                        arr_DialogAdapter.add(file.getAbsolutePath());
                        adapter_DialogAdapter.add(tempString);
                        if (lv_ResultList != null && lv_ResultList.getVisibility() == View.GONE)
                        {
                            lv_ResultList.setVisibility(View.VISIBLE);
                        }
                    }
                }
                catch (Exception e)
                {

                }
                adapter_DialogAdapter.notifyDataSetChanged();
                break;

            case PROGRESS_TYPE_FILE_SUCCESS:
                // Only counted here; the summary wording reflects it at the next ERROR or FINISH.
                nSuccessedFileNumber++;
                break;
            case PROGRESS_TYPE_FILE_INIT:
                // Takes the totals from the bundle, which hold the values setInitCountValue
                // already stored; the autosending flag in the bundle is not read here.
                nTotalFileNumber = bundle.getInt(PROGRESS_VALUE_KEY_TOTALFILENUMBER);
                nTotalFileSize = bundle.getLong(PROGRESS_VALUE_KEY_SIZE);
                strDownloadPath = bundle.getString(PROGRESS_VALUE_KEY_DOWNLOADPATH);
                // Both parallel lists are emptied together so the duplicate check matches the rows
                // shown.
                if (arr_DialogAdapter != null)
                {
                    arr_DialogAdapter.clear();
                }
                if (adapter_DialogAdapter != null)
                {
                    adapter_DialogAdapter.clear();
                }
                if (lv_ResultList != null && lv_ResultList.getVisibility() == View.VISIBLE)
                {
                    lv_ResultList.setVisibility(View.GONE);
                }
                adapter_DialogAdapter.notifyDataSetChanged();
                // Shows "[ 0 / total ]" with an empty name until the first START arrives.
                tv_CurrentFileName.setText(String.format("[ %d / %d ] %s", nCurrentFileNumber, nTotalFileNumber, ""));
                tv_CurrentFileName.invalidate();
                tv_DefaultPath.setText(strDownloadPath);
                tv_DefaultPath.invalidate();
                // Progress text starts from zero bytes of the new total; the bar itself is not
                // reset here.
                UnitTransfer.ProgressStruct initStruct = UnitTransfer.getInstance().progressConverse(0L, nTotalFileSize);
                tv_Percentage.setText(initStruct.progress);
                tv_Percentage.invalidate();

                break;
            case PROGRESS_TYPE_PATH:
                // Updates only the displayed path.
                String str = bundle.getString(PROGRESS_VALUE_KEY_DOWNLOADPATH);
                tv_DefaultPath.setText(str);
                break;
            case PROGRESS_TYPE_FILE_JUMP :
                // Uses the same name extraction and duplicate check as ERROR but labels the row as
                // skipped. Because the path list is shared, a file already listed as failed is not
                // listed again as skipped.
                strTargetName = bundle.getString(PROGRESS_VALUE_KEY_FILENAME);

                File jumpFile = new File(strTargetName);

                String[] fName = jumpFile.getName().split("\\\\");

                String strJumptFileName;

                if (fName.length > 1)
                {
                    strJumptFileName = fName[fName.length - 1];
                }
                else
                {
                    strJumptFileName = jumpFile.getName();
                }

                String jumpString = String.format("[%s] %s ", getContext().getString(R.string.file_different_jump), strJumptFileName);

                if (!arr_DialogAdapter.contains(jumpFile.getAbsolutePath()))
                {
                    arr_DialogAdapter.add(jumpFile.getAbsolutePath());
                    adapter_DialogAdapter.add(jumpString);
                    if (lv_ResultList != null && lv_ResultList.getVisibility() == View.GONE)
                    {
                        lv_ResultList.setVisibility(View.VISIBLE);
                    }
                }

                adapter_DialogAdapter.notifyDataSetChanged();

                break;

            case PROGRESS_TYPE_WAIT:
                // Shows the information text and clears the percentage, then falls through to the
                // default break.
                strTargetName = bundle.getString(PROGRESS_VALUE_KEY_INFORMATION);
                tv_CurrentFileName.setText(strTargetName);
                tv_Percentage.setText("");
            default:
                break;
            }

            // Passes the message on to the base Handler after the case has run.
            super.handleMessage(msg);
        }
    };

}
