/*
 * Starts PC-to-phone downloads and phone-to-PC sends, and wires the cancel button of the shared
 * progress dialog. One lazily created singleton holds the current Activity, Context, a running
 * flag and the callbacks used on cancel. Each start method first runs, on the caller's thread, a
 * mobile-data confirmation, an already-transferring check and the running-flag guard, then creates
 * FileProgressDialog.instance. A new thread then fills the static selection in FileTransfer,
 * checks the relay quota (and free space for downloads) and sends a UDP request through
 * UDPMessageRequestFactory. The two show methods need that progress dialog to exist already; they
 * set its title and install a cancel listener that notifies the peer, stops the file executor and
 * marks the transfer cancelled.
 */
package kr.co.zenrarex.flyingfile.util;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import java.net.DatagramPacket;
import java.util.List;
import java.util.concurrent.Executors;

import kr.co.zenrarex.flyingfile.FlyingFileApplication;
import kr.co.zenrarex.flyingfile.R;
import kr.co.zenrarex.flyingfile.callback.FileReceiveJobCallback;
import kr.co.zenrarex.flyingfile.callback.FileReceiveJobCancelCallback;
import kr.co.zenrarex.flyingfile.callback.FileSendJobCallback;
import kr.co.zenrarex.flyingfile.common.dialog.CustomDialog;
import kr.co.zenrarex.flyingfile.common.dialog.DialogTwoButton;
import kr.co.zenrarex.flyingfile.common.util.NetworkUtil;
import kr.co.zenrarex.flyingfile.common.util.SDMemoryChecker;
import kr.co.zenrarex.flyingfile.component.dialog.FileProgressDialog;
import kr.co.zenrarex.flyingfile.component.service.BackgroundService;
import kr.co.zenrarex.flyingfile.domain.FileInfoItem_PC;
import kr.co.zenrarex.flyingfile.domain.FileItem;
import kr.co.zenrarex.flyingfile.filetransfer.FileTransfer;
import kr.co.zenrarex.flyingfile.udp.UDPMessageRequestFactory;
import kr.co.zenrarex.flyingfile.util.dialog.DialogOneButtonUtil;
import kr.co.zenrarex.flyingfile.util.dialog.DialogTwoButtonUtil;
import kr.co.zenrarex.flyingfile.util.dialog.TwoButtonDialogCancelCallback;
import kr.co.zenrarex.flyingfile.util.dialog.TwoButtonDialogOKCallback;
import kr.co.zenrarex.util.AutoSendingUtil;
import kr.co.zenrarex.util.FileItemList;
import kr.co.zenrarex.util.FileManager;
import kr.co.zenrarex.util.HashUtil;
import kr.co.zenrarex.util.LogOuter;
import kr.co.zenrarex.util.SharedPreferenceUtil;
import kr.co.zenrarex.util.UnitTransfer;
import kr.co.zenrarex.flyingfile.udp.UDP;

/**
 * One shared object serves every screen, so the dialog, running flag and callbacks stored here
 * belong to whichever transfer was started last.
 */
public class FileTransferUtil {

    /**
     * Each start method calls this right after launching its worker thread, before the checks and
     * the request on that thread have finished. It is reached only after the busy and running
     * guards pass. The list download and the mobile send call it only when it is non-null.
     */
    public interface forceStartListener {
        void onForceStart();
    }


    /**
     * Created on the first getInstance call. Every later caller gets the same object, and so
     * shares its fields.
     */
    private static FileTransferUtil instance;
    /**
     * Holds the most recent warning or error dialog built here. The OK listeners dismiss whatever
     * this field holds at click time, so building a newer dialog changes which one an older
     * listener closes.
     */
    private CustomDialog dlg_Custom = null;

    /**
     * Guards against starting a second job while one is being prepared. The start methods set it
     * to true before their worker thread runs. Early-return paths and cancel paths clear it. After
     * a request has been sent, it stays set as far as this class is concerned.
     */
    private boolean isRunning = false;

    /**
     * Activity of the last started transfer. The list download's quota dialog posts its UI work
     * through this stored value rather than through the parameter.
     */
    private Activity handler = null;
    private Context context = null;

    /**
     * Receive-side callback. The download cancel listener calls cancelFileRecv on it only in STUN
     * mode.
     */
    private FileReceiveJobCallback fileRecvCallbakc = null;
    /**
     * Send-side callback. The send cancel listener calls cancelFilesend on it only in STUN mode.
     */
    private FileSendJobCallback fileSendJobCallback = null;

    /**
     * Used by the download cancel path to stop the receive timer before the file executor is
     * replaced.
     */
    private FileReceiveJobCancelCallback fileReceiveJobCancelCallback = null;

    /**
     * Creates the singleton on first use without any locking and returns the same object
     * afterwards.
     */
    public static FileTransferUtil getInstance() {
        if(instance == null) {
            instance = new FileTransferUtil();
        }
        return instance;
    }

    public CustomDialog getDlg_Custom() {
        return dlg_Custom;
    }

    public void setDlg_Custom(CustomDialog dlg_Custom) {
        this.dlg_Custom = dlg_Custom;
    }

    public boolean isRunning() {
        return isRunning;
    }

    /**
     * Plain field write. It is called from the calling thread, from worker threads and from dialog
     * callbacks alike.
     */
    public void setRunning(boolean running) {
        this.isRunning = running;
        Log.d("aa", "aa");
    }

    public Activity getHandler() {
        return handler;
    }

    /**
     * Stored so that the worker thread can reach the Activity later through getHandler().
     */
    public void setHandler(Activity handler) {
        this.handler = handler;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }


    /**
     * PC의 파일을 다운로드하기 위한 함수
     */
    public synchronized void startPCFileDownload(final Context _context, final BackgroundService _service, final Activity _handler,
                                                 final List<FileInfoItem_PC> dataList,
                                                 final UDPMessageRequestFactory.MessageSendJobCallback _messageSendjobCallback,
                                                 final forceStartListener forceStartListener,
                                                 final boolean isConfirmed,
                                                 final boolean isAutoSend) {
        // Steps run in this order: mobile-data prompt, already-transferring warning, running
        // guard, progress dialog creation, then the worker thread. The method is synchronized on
        // the singleton. The lock is held only until the thread has been started and the listener
        // has been called, so everything inside the worker runs unlocked.
        LogOuter.getInstance().output("FileTransfer.txt", "[startPCFileDownload_001] PC파일 다운로드 함수 시작");

        // Read once per call. A call re-entered from the prompt reads it again but skips the
        // prompt because isConfirmed is true.
        int networkMode = NetworkUtil.getInstance().getNetworkMode(_context);

        /**
         * 3G/4G 환경 및 사용자가 설정한 항목에 따른 파일전송 진행 여부 확인
         */
        if(!isConfirmed && networkMode == 2000 && !isAutoSend) {
            // This block is reached only when the caller has not confirmed, auto-send is off and
            // the mode equals 2000 (the case the block comment above ties to 3G/4G). If the
            // wifi-only preference is set, the user is asked first. With the preference off, the
            // transfer goes ahead without asking.
            if(SharedPreferenceUtil.getInstance().getFileTransferInWifi(_context)) {
                _handler.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // Pressing OK re-enters this method with isConfirmed set to true, so the
                        // second pass skips this whole block. Before re-entering, it makes sure a
                        // progress dialog exists: a showing instance is kept, and a hidden or
                        // missing one is replaced with a new one bound to _context.
                        TwoButtonDialogOKCallback okCallback = new TwoButtonDialogOKCallback() {
                            @Override
                            public void onOK(DialogTwoButton dialog) {
                                if(FileProgressDialog.instance != null) {
                                    if(!FileProgressDialog.instance.isShowing()) {
                                        FileProgressDialog.instance = new FileProgressDialog(_context);
                                    }
                                }
                                else {
                                    FileProgressDialog.instance = new FileProgressDialog(_context);
                                }

                                startPCFileDownload(_context, _service, _handler, dataList, _messageSendjobCallback,
                                        forceStartListener, true, isAutoSend);
                            }
                        };

                        // The cancel callback is null, so declining only closes the prompt. The
                        // running flag was never set on this path, so nothing needs resetting.
                        DialogTwoButtonUtil.getInstance().showMobileNetworkFileTransfer(_context, okCallback, null, null);
                    }
                });

                // Returns without touching the running flag or the selection queue. The work
                // resumes only if okCallback re-enters the method.
                return;
            }
        }

        // Checked before this object's own running flag. A service that reports a transfer in
        // progress therefore always produces the warning dialog, even when the flag here is false.
        if(_service.isFileTransferring()) {
            LogOuter.getInstance().output("FileTransfer.txt", "[startPCFileDownload_002] PC파일 다운로드 수행중");

            /**
             * WARNING 이미 파일전송중
             */
            View.OnClickListener okListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(dlg_Custom != null) {
                        dlg_Custom.dismiss();
                    }
                }
            };

            // Built and shown directly on the calling thread, not posted through runOnUiThread.
            // Android dialogs need a thread with a Looper, normally the UI thread.
            dlg_Custom = new CustomDialog(_context,
                    _context.getString(R.string.dialog_title_file_send),
                    _context.getString(R.string.Dialog_AlreadyFileTransfer),
                    _context.getString(R.string.Caption_Button_Ok),
                    okListener);

            if (dlg_Custom != null && dlg_Custom.isShowing()) {
                dlg_Custom.dismiss();
            }

            dlg_Custom.show();

            // Clears the flag on the busy path. Of the three start methods, only this one does so;
            // the other two leave the flag as it was.
            setRunning(false);
            return;
        }

        // A job is already being prepared by an earlier call. This call returns silently, with no
        // dialog and without calling forceStartListener.
        if(isRunning()) {
            return;
        }

        // Set while the method's lock is still held. A second synchronized call entering
        // afterwards sees the flag and stops at the check above.
        setRunning(true);

        // These values are stored for the worker thread. The quota dialog below posts through
        // getHandler(), which returns this Activity unless another start call has replaced it in
        // the meantime.
        setHandler(_handler);
        setContext(_context);

        // The cast requires the application object to be a FlyingFileApplication. That object
        // supplies the receive storage path used for the progress counters and for the free-space
        // check.
        final FlyingFileApplication app = (FlyingFileApplication)_context.getApplicationContext();

        // Keeps a dialog that is already showing and otherwise creates a fresh one. The show
        // methods return early when this instance is null, so it has to exist before they run.
        if(FileProgressDialog.instance != null) {
            if(!FileProgressDialog.instance.isShowing()) {
                FileProgressDialog.instance = new FileProgressDialog(_context);
            }
        }
        else {
            FileProgressDialog.instance = new FileProgressDialog(_context);
        }

        /**
         * 파일다운로드 실시
         */
        new Thread(new Runnable() {
            @Override
            public void run() {

                // Rebuilds the static queue of PC files that FileTransfer reads. Clearing it first
                // drops entries left over from an earlier job.
                FileTransfer.STATIC_qSelectedPCFile.clear();
                long totalSize = 0;

                // Only checked entries are queued. Directories are queued and counted but add
                // nothing to totalSize. Example: a checked 10 MB file, a checked 20 MB file and a
                // checked folder give selectedCount 3 and totalSize 30 MB. Unchecked rows are
                // skipped entirely.
                int size = dataList.size();
                int selectedCount = 0;

                for(int i = 0; i < size; i++){
                    if(dataList.get(i).isCheck()) {
                        FileInfoItem_PC file = dataList.get(i);

                        if(!file.isDirectory()) {
                            totalSize += file.get_Integer_FileSize();
                        }

                        FileTransfer.STATIC_qSelectedPCFile.add(file);
                        selectedCount++;
                    }
                }
                // Any exception from the progress dialog, including one caused by a null instance,
                // is swallowed so that the job continues.
                try {
                    FileProgressDialog.instance.setStrExecuteTarget(null);
                }
                catch(Exception e) {}
                // Resets the shared current-download path to null before the new job starts. The
                // single-item variant uses an empty string here instead.
                FileTransfer.setStrCurrentDownloadFilePath(null);

                // Seeds the dialog's counters with the queued count, the byte total computed above
                // and the receive storage path.
                FileProgressDialog.setInitTempCountValue(selectedCount, totalSize, app.getReceivedStorage(_context));

                /**
                 * 무통신 상용화 버전시 아래 검사 추가 진행
                 */
                if(_service.getSessionInformation().getMessageParam().isServerrelay() == UDP.M_SERVER_RELAY &&    // 무통신이면
                        !ProductionUtil.getInstance().isAbleFileTransfer(
                                SharedPreferenceUtil.getInstance().getAccount(_context),
                                SharedPreferenceUtil.getInstance().getPassword(_context),
                                totalSize)) {

                    // The quota check blocks the job only in relay mode, when isServerrelay equals
                    // UDP.M_SERVER_RELAY and ProductionUtil rejects the stored account, the stored
                    // password and totalSize. In direct or other modes the check is skipped. The
                    // error dialog is posted through the Activity that setHandler stored.
                    getHandler().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            View.OnClickListener okListener = new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Closes both the error dialog and the progress dialog, then
                                    // nulls the shared instance. After that, the show methods
                                    // return early instead of using the closed dialog.
                                    if(dlg_Custom != null) {
                                        dlg_Custom.dismiss();
                                    }

                                    if(FileProgressDialog.instance != null) {
                                        FileProgressDialog.instance.dismiss();
                                        FileProgressDialog.instance = null;
                                    }
                                }
                            };

                            // A stored limit of 0 is treated as unset and replaced with 200 * 1024
                            // * 1024 = 209,715,200 bytes. The product fits in an int before it is
                            // widened to long.
                            long maxStorage = SharedPreferenceUtil.getInstance().getMaxStorage(_context);
                            if(maxStorage == 0) {
                                maxStorage = 200 * 1024 * 1024;  // 200MB Fail Safe
                            }

                            // The limit is turned into a megabyte string by UnitTransfer and
                            // placed into the capacity-over format string for the message.
                            String maxString = UnitTransfer.getInstance().memoryConverseToMB(maxStorage);
                            String strError = String.format(_context.getString(R.string.FileDialog_CapacityOver), maxString);

                            dlg_Custom = new CustomDialog(_context,
                                    _context.getString(R.string.dialog_title_file_send),
                                    strError,
                                    _context.getString(R.string.Caption_Button_Ok),
                                    okListener);

                            if (dlg_Custom != null && dlg_Custom.isShowing()) {
                                dlg_Custom.dismiss();
                            }

                            dlg_Custom.show();
                        }
                    });

                    // Cleared on the worker thread right after the dialog is posted, before the
                    // user has read it. A new start is therefore allowed while the dialog is still
                    // open.
                    setRunning(false);
                    return;
                }

                /**
                 * 수신받을 공간보다 파일크기가 큰 경우 전송 중지
                 */
                String receivedStorage = app.getReceivedStorage(_context);
                // Chooses external or internal free space depending on where the receive folder
                // lives. Example: a totalSize of 500 MB against 400 MB free shows the no-memory
                // dialog and stops. Equal sizes pass, because the test is strictly greater-than.
                long freeMemory = SDMemoryChecker.getInstance().isExternalStorage(_context, receivedStorage) ?
                        SDMemoryChecker.getInstance().getExternalFreeMemory(_context) :
                        SDMemoryChecker.getInstance().getInternalFreeMemory(_context);

                if(totalSize > freeMemory) {
                    _handler.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            View.OnClickListener okListener = new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if(dlg_Custom != null) {
                                        dlg_Custom.dismiss();
                                    }

                                    if(FileProgressDialog.instance != null) {
                                        FileProgressDialog.instance.dismiss();
                                        FileProgressDialog.instance = null;
                                    }
                                }
                            };

                            // Uses the password dialog title string together with the no-memory
                            // message.
                            dlg_Custom = new CustomDialog(_context,
                                    _context.getString(R.string.Dialog_Password_Title),
                                    _context.getString(R.string.Dialog_Fileview_NoMemoryAvailable),
                                    _context.getString(R.string.Caption_Button_Ok),
                                    okListener);

                            if (dlg_Custom != null && dlg_Custom.isShowing()) {
                                dlg_Custom.dismiss();
                            }

                            dlg_Custom.show();
                        }
                    });

                    setRunning(false);
                    return;
                }

                /**
                 * 다른 네트워크이면서 파일 수신 비밀번호를 설정한 경우 입력을 받는 다이얼로그를 표시함
                 */
                if( !(_service.getSessionInformation().isSameNetwork()) && !(_service.getSessionInformation().isAutoSending())) {

                    // The password prompt applies only when the PC is on a different network and
                    // the session is not auto-sending, and only if the receive-password preference
                    // is on. In every other case the download request is built and sent directly
                    // from this worker thread.
                    if(SharedPreferenceUtil.getInstance().getFileReceivePassword(_context)) {
                        _handler.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                TwoButtonDialogOKCallback okCallback = new TwoButtonDialogOKCallback() {
                                    @Override
                                    public void onOK(DialogTwoButton dialog) {
                                        // The whole check is inside a try block. Any exception,
                                        // such as a missing edit text, is swallowed, and the
                                        // dialog stays as it is.
                                        try {
                                            String inputPassword = dialog.getEditText().getText().toString();

                                            // The result of testSHA256 for the typed text is
                                            // compared with the stored password preference. The
                                            // same stored value is given to the quota check as the
                                            // account password.
                                            if(HashUtil.getInstance().testSHA256(inputPassword).equals(SharedPreferenceUtil.getInstance().getPassword(_context))) {
                                                // The request is built and sent on a new thread, so
                                                // this work stays off the UI thread where onOK runs.
                                                new Thread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // Each request takes a fresh sequence number from
                                                        // the service. The same value is passed to
                                                        // callSendJob along with the caller's callback.
                                                        char seq = _service.getSequence();
                                                        String sessionName = _service.getSessionInformation().getEmail();

                                                        DatagramPacket packet = UDPMessageRequestFactory.getInstance().buildRequestPCFileDownload(
                                                                _service.getSessionInformation().getMessageParam(), seq, sessionName, _service);

                                                        UDPMessageRequestFactory.getInstance().callSendJob(_service, packet, seq, _messageSendjobCallback);
                                                    }
                                                }).start();

                                                // The dialog closes only when the password matches.
                                                dialog.dismiss();
                                            }
                                            else {
                                                // A wrong password keeps the flag set, and the dialog
                                                // stays open with the text selected. Pressing OK
                                                // again with the right password still sends the
                                                // request.
                                                Toast.makeText(_context, _context.getString(R.string.Toast_Message_Password_Error), Toast.LENGTH_SHORT).show();
                                                dialog.getEditText().selectAll();
                                            }
                                        }
                                        catch(Exception e) {}
                                    }
                                };

                                // Cancelling clears the running flag, closes a progress dialog
                                // that is showing, and hides the soft keyboard opened for the
                                // password field. A progress dialog that is not showing is left in
                                // place and not nulled.
                                TwoButtonDialogCancelCallback cancelCallback = new TwoButtonDialogCancelCallback() {
                                    @Override
                                    public void onCancel(DialogTwoButton dialog) {
                                        setRunning(false);

                                        if(FileProgressDialog.instance != null) {
                                            if(FileProgressDialog.instance.isShowing()) {
                                                FileProgressDialog.instance.dismiss();
                                                FileProgressDialog.instance = null;
                                            }
                                        }

                                        // hideSoftInputFromWindow needs the window token of the
                                        // edit text, so the field must still be attached to a
                                        // window when this runs.
                                        InputMethodManager imm = (InputMethodManager) _context.getSystemService(Context.INPUT_METHOD_SERVICE);
                                        imm.hideSoftInputFromWindow(dialog.getEditText().getWindowToken(), 0);
                                    }
                                };

                                DialogTwoButtonUtil.getInstance().showInputPassword(_context, okCallback, cancelCallback, false, null);
                            }
                        });
                    }
                    else {
                        // No password is required, so the request goes out from the worker thread
                        // right away.
                        char seq = _service.getSequence();
                        String sessionName = _service.getSessionInformation().getEmail();

                        DatagramPacket packet = UDPMessageRequestFactory.getInstance().buildRequestPCFileDownload(
                                _service.getSessionInformation().getMessageParam(), seq, sessionName, _service);

                        UDPMessageRequestFactory.getInstance().callSendJob(_service, packet, seq, _messageSendjobCallback);
                    }
                }
                else {
                    // Same network or auto-sending: no prompt, so the request goes out directly.
                    char seq = _service.getSequence();
                    String sessionName = _service.getSessionInformation().getEmail();

                    DatagramPacket packet = UDPMessageRequestFactory.getInstance().buildRequestPCFileDownload(
                            _service.getSessionInformation().getMessageParam(), seq, sessionName, _service);

                    UDPMessageRequestFactory.getInstance().callSendJob(_service, packet, seq, _messageSendjobCallback);
                }
            }
        }).start();

        // Runs as soon as the worker thread has started, while its capacity, storage and password
        // steps may still fail. The listener therefore signals that the job was launched, not that
        // the request was sent.
        if(forceStartListener != null) {
            forceStartListener.onForceStart();
        }
    }

    public synchronized void startPCFileDownload(final Context _context, final BackgroundService _service, final Activity _handler,
                                                 final FileInfoItem_PC fileInfo_PC,
                                                 final UDPMessageRequestFactory.MessageSendJobCallback _messageSendjobCallback,
                                                 final forceStartListener forceStartListener,
                                                 final boolean isConfirmed,
                                                 final boolean isAutoSend) {
        // Single-item variant of the list download above. It runs the same checks in the same
        // order, with these differences: the busy warning is posted through runOnUiThread, the
        // flag is not cleared on that path, and the item is queued without looking at a check
        // mark.
        Log.d("KHY", "startPCFileDownload()");

        int networkMode = NetworkUtil.getInstance().getNetworkMode(_context);

        /**
         * 3G/4G 환경 및 사용자가 설정한 항목에 따른 파일전송 진행 여부 확인
         */
        if(!isConfirmed && networkMode == 2000 && !isAutoSend) {
            if(SharedPreferenceUtil.getInstance().getFileTransferInWifi(_context)) {
                _handler.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        TwoButtonDialogOKCallback okCallback = new TwoButtonDialogOKCallback() {
                            @Override
                            public void onOK(DialogTwoButton dialog) {
                                if(FileProgressDialog.instance != null) {
                                    if(!FileProgressDialog.instance.isShowing()) {
                                        FileProgressDialog.instance = new FileProgressDialog(_context);
                                    }
                                }
                                else {
                                    FileProgressDialog.instance = new FileProgressDialog(_context);
                                }

                                startPCFileDownload(_context, _service, _handler, fileInfo_PC, _messageSendjobCallback,
                                        forceStartListener, true, isAutoSend);
                            }
                        };

                        DialogTwoButtonUtil.getInstance().showMobileNetworkFileTransfer(_context, okCallback, null, null);
                    }
                });

                return;
            }
        }

        if(_service.isFileTransferring()) {
            /**
             * WARNING 이미 파일전송중
             */
            View.OnClickListener okListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(dlg_Custom != null) {
                        dlg_Custom.dismiss();
                    }
                }
            };

            // The dialog is built inside the posted Runnable. Only the OK listener is created on
            // the calling thread.
            _handler.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dlg_Custom = new CustomDialog(_context,
                            _context.getString(R.string.dialog_title_file_send),
                            _context.getString(R.string.Dialog_AlreadyFileTransfer),
                            _context.getString(R.string.Caption_Button_Ok),
                            okListener);

                    if (dlg_Custom != null && dlg_Custom.isShowing()) {
                        dlg_Custom.dismiss();
                    }

                    dlg_Custom.show();
                }
            });

            return;
        }

        // Same guard as in the list version: an earlier call is still preparing, so this one
        // returns without calling the listener.
        if(isRunning()) {
            return;
        }

        setRunning(true);

        setHandler(_handler);
        setContext(_context);

        final FlyingFileApplication app = (FlyingFileApplication)_context.getApplicationContext();

        if(FileProgressDialog.instance != null) {
            if(!FileProgressDialog.instance.isShowing()) {
                FileProgressDialog.instance = new FileProgressDialog(_context);
            }
        }
        else {
            FileProgressDialog.instance = new FileProgressDialog(_context);
        }

        new Thread(new Runnable() {
            @Override
            public void run() {

                FileTransfer.STATIC_qSelectedPCFile.clear();
                long totalSize = 0;

                // A directory keeps totalSize at 0 for the quota and free-space checks below.
                if(!fileInfo_PC.isDirectory()) {
                    totalSize = fileInfo_PC.get_Integer_FileSize();
                }

                FileTransfer.STATIC_qSelectedPCFile.add(fileInfo_PC);

                try {
                    // Uses an empty string here, where the list version uses null. The
                    // current-download path below gets the same treatment.
                    FileProgressDialog.instance.setStrExecuteTarget("");
                }
                catch(Exception e) {}
                FileTransfer.setStrCurrentDownloadFilePath("");

                // Taken from the item even when it is a directory. The progress counters can
                // therefore receive a non-zero total while totalSize stays 0.
                long nFinalTotalFileSize = fileInfo_PC.get_Integer_FileSize();
                Log.d("FileTransferUtil", "[startPCFileDownload] nFinalTotalFileSize : " + nFinalTotalFileSize);

                // The queue was just cleared and given exactly one item, so the count passed here
                // is 1.
                FileProgressDialog.setInitTempCountValue(FileTransfer.STATIC_qSelectedPCFile.size(), nFinalTotalFileSize, app.getReceivedStorage(_context));

                /**
                 * 무통신 상용화 버전시 아래 검사 추가 진행
                 */
                if(_service.getSessionInformation().getMessageParam().isServerrelay() == UDP.M_SERVER_RELAY &&
                        !ProductionUtil.getInstance().isAbleFileTransfer(
                                SharedPreferenceUtil.getInstance().getAccount(_context),
                                SharedPreferenceUtil.getInstance().getPassword(_context),
                                totalSize)) {

                    // Built on the worker thread and captured by the posted Runnable. Unlike the
                    // list version, its OK also clears the running flag, which the worker clears
                    // as well right after posting.
                    View.OnClickListener okListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(dlg_Custom != null) {
                                dlg_Custom.dismiss();
                            }

                            if(FileProgressDialog.instance != null) {
                                FileProgressDialog.instance.dismiss();
                                FileProgressDialog.instance = null;
                            }

                            setRunning(false);
                        }
                    };

                    _handler.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            long maxStorage = SharedPreferenceUtil.getInstance().getMaxStorage(_context);
                            if(maxStorage == 0) {
                                maxStorage = 200 * 1024 * 1024;  // 200MB Fail Safe
                            }

                            String maxString = UnitTransfer.getInstance().memoryConverseToMB(maxStorage);
                            String strError = String.format(_context.getString(R.string.FileDialog_CapacityOver), maxString);

                            dlg_Custom = new CustomDialog(_context,
                                    _context.getString(R.string.dialog_title_file_send),
                                    strError,
                                    _context.getString(R.string.Caption_Button_Ok),
                                    okListener);

                            if (dlg_Custom != null && dlg_Custom.isShowing()) {
                                dlg_Custom.dismiss();
                            }

                            dlg_Custom.show();
                        }
                    });

                    setRunning(false);
                    return;
                }

                /**
                 * 수신받을 공간보다 파일크기가 큰 경우 전송 중지
                 */

                String receivedStorage = app.getReceivedStorage(_context);
                long freeMemory = SDMemoryChecker.getInstance().isExternalStorage(_context, receivedStorage) ?
                        SDMemoryChecker.getInstance().getExternalFreeMemory(_context) :
                        SDMemoryChecker.getInstance().getInternalFreeMemory(_context);

                // Unlike the list version, the worker returns here without clearing the running
                // flag. The flag is cleared only when the user presses OK in this dialog.
                if(totalSize > freeMemory) {
                    _handler.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            View.OnClickListener okListener = new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if(dlg_Custom != null) {
                                        dlg_Custom.dismiss();
                                    }

                                    if(FileProgressDialog.instance != null) {
                                        FileProgressDialog.instance.dismiss();
                                        FileProgressDialog.instance = null;
                                    }

                                    // This listener is the only place the flag is released on the
                                    // no-memory path of this variant.
                                    setRunning(false);
                                }
                            };

                            dlg_Custom = new CustomDialog(_context,
                                    _context.getString(R.string.Dialog_Password_Title),
                                    _context.getString(R.string.Dialog_Fileview_NoMemoryAvailable),
                                    _context.getString(R.string.Caption_Button_Ok),
                                    okListener);

                            if (dlg_Custom != null && dlg_Custom.isShowing()) {
                                dlg_Custom.dismiss();
                            }

                            dlg_Custom.show();
                        }
                    });

                    return;
                }

                /**
                 * 다른 네트워크이면서 파일 수신 비밀번호를 설정한 경우 입력을 받는 다이얼로그를 표시함
                 */
                if( !(_service.getSessionInformation().isSameNetwork()) && !(_service.getSessionInformation().isAutoSending())) {

                    // Same conditions as in the list version: a different network, no
                    // auto-sending, and the receive-password preference on.
                    if(SharedPreferenceUtil.getInstance().getFileReceivePassword(_context)) {
                        _handler.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                TwoButtonDialogOKCallback okCallback = new TwoButtonDialogOKCallback() {
                                    @Override
                                    public void onOK(DialogTwoButton dialog) {
                                        try {
                                            String inputPassword = dialog.getEditText().getText().toString();

                                            // A mismatch shows a toast and selects the typed text.
                                            // The dialog stays open for another try, and the
                                            // running flag stays set.
                                            if(HashUtil.getInstance().testSHA256(inputPassword).equals(SharedPreferenceUtil.getInstance().getPassword(_context))) {
                                                new Thread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        char seq = _service.getSequence();
                                                        String sessionName = _service.getSessionInformation().getEmail();

                                                        DatagramPacket packet = UDPMessageRequestFactory.getInstance().buildRequestPCFileDownload(
                                                                _service.getSessionInformation().getMessageParam(), seq, sessionName, _service);

                                                        UDPMessageRequestFactory.getInstance().callSendJob(_service, packet, seq, _messageSendjobCallback);
                                                    }
                                                }).start();

                                                dialog.dismiss();
                                            }
                                            else {
                                                Toast.makeText(_context, _context.getString(R.string.Toast_Message_Password_Error), Toast.LENGTH_SHORT).show();
                                                dialog.getEditText().selectAll();
                                            }
                                        }
                                        catch(Exception e) {}
                                    }
                                };

                                // Same cleanup as the list version's cancel, except that the flag
                                // is cleared last, after the keyboard is hidden.
                                TwoButtonDialogCancelCallback cancelCallback = new TwoButtonDialogCancelCallback() {
                                    @Override
                                    public void onCancel(DialogTwoButton dialog) {
                                        if(FileProgressDialog.instance != null) {
                                            if(FileProgressDialog.instance.isShowing()) {
                                                FileProgressDialog.instance.dismiss();
                                                FileProgressDialog.instance = null;
                                            }
                                        }

                                        InputMethodManager imm = (InputMethodManager) _context.getSystemService(Context.INPUT_METHOD_SERVICE);
                                        imm.hideSoftInputFromWindow(dialog.getEditText().getWindowToken(), 0);

                                        setRunning(false);
                                    }
                                };

                                DialogTwoButtonUtil.getInstance().showInputPassword(_context, okCallback, cancelCallback, false, null);
                            }
                        });
                    }
                    else {
                        // No password prompt needed, so the request is sent from the worker
                        // thread.
                        char seq = _service.getSequence();
                        String sessionName = _service.getSessionInformation().getEmail();

                        DatagramPacket packet = UDPMessageRequestFactory.getInstance().buildRequestPCFileDownload(
                                _service.getSessionInformation().getMessageParam(), seq, sessionName, _service);

                        UDPMessageRequestFactory.getInstance().callSendJob(_service, packet, seq, _messageSendjobCallback);
                    }
                }
                else {
                    char seq = _service.getSequence();
                    String sessionName = _service.getSessionInformation().getEmail();

                    DatagramPacket packet = UDPMessageRequestFactory.getInstance().buildRequestPCFileDownload(
                            _service.getSessionInformation().getMessageParam(), seq, sessionName, _service);

                    UDPMessageRequestFactory.getInstance().callSendJob(_service, packet, seq, _messageSendjobCallback);
                }

                _service.getSessionInformation().getMessageParam().isServerrelay();
            }
        }).start();

        forceStartListener.onForceStart();
    }

    /**
     * FileReceiveJob Callback 설정
     */
    public void setFileReceiveJobCallback(FileReceiveJobCallback callback) {
        this.fileRecvCallbakc = callback;
    }

    public FileSendJobCallback getFileSendJobCallback() {
        return fileSendJobCallback;
    }

    public void setFileSendJobCallback(FileSendJobCallback fileSendJobCallback) {
        this.fileSendJobCallback = fileSendJobCallback;
    }

    public FileReceiveJobCancelCallback getFileReceiveJobCancelCallback() {
        return fileReceiveJobCancelCallback;
    }

    public void setFileReceiveJobCancelCallback(FileReceiveJobCancelCallback fileReceiveJobCancelCallback) {
        this.fileReceiveJobCancelCallback = fileReceiveJobCancelCallback;
    }

    /**
     * PC의 파일을 다운로드 하는 파일진행 다이얼로그 표시
     * @param _context  컨텍스트
     * @param _service  서비스
     * @param _sessionName 세션네임
     */
    public void showPCFileDownloadDialog(Context _context, BackgroundService _service, String _sessionName, final String mac) {
        // Configures the progress dialog that a start method created and shows it if it is hidden.
        // It returns at once when the instance is null, which happens when an OK or cancel path
        // dismissed and nulled it before this call. The mac value picks the auto-sending receive
        // list that a cancel marks as failed.
        Log.d("KHY", "showPCFileDownloadDialog()");

        //다이얼로그가 나오기 전에 파일전송이 끝났을 때 생기는 instance NULL 오류
        if(FileProgressDialog.instance == null) return;

        // Back-press cancelling is turned off, so the listener set below is the only cancel route.
        FileProgressDialog.instance.setCancelable(false);

        // Direct and relay modes each get a mode value and a title. Any other value, such as STUN,
        // leaves both as they were.
        if(_service.isServerRelay() == UDP.M_SERVER_DIRECT) {
            FileProgressDialog.instance.setServerConnect(8);

            // While auto-sending, the auto text is shown instead of the mode title.
            if(_service.getSessionInformation().isAutoSending()) {
                FileProgressDialog.instance.setAutoText(_context);
            }
            else {
                FileProgressDialog.instance.setTitle(_context.getString(R.string.HomeView_ConnectingMode_Direct_TransferMode));
            }
        }
        else if(_service.isServerRelay() == UDP.M_SERVER_RELAY) {
            FileProgressDialog.instance.setServerConnect(0);

            if(_service.getSessionInformation().isAutoSending()) {
                FileProgressDialog.instance.setAutoText(_context);
            }
            else {
                FileProgressDialog.instance.setTitle(_context.getString(R.string.HomeView_ConnectingMode_Server_TransferMode));
            }
        }

        /**
         * 사용자 취소 리스너 설정
         */
        FileProgressDialog.instance.setOnCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same click handler serves two states. On the first click setCancel(true) has
                // not yet run, so the full cancel happens. On a later click isCanceled is true and
                // the dialog is only dismissed.
                Log.d("KHY", "showPCFileDownloadDialog() onClick");

                //HOME 키로 취소했을 때 instance가 중간에 null값이 될 수 있음
                if(FileProgressDialog.instance == null) return;

                // Refreshes the auto text first, on every click, before the branch below.
                if(_service.getSessionInformation() != null && _service.getSessionInformation().isAutoSending()) {
                    FileProgressDialog.instance.setAutoText(_context);
                }

                if(FileProgressDialog.instance.isCanceled()) {
                    FileProgressDialog.instance.dismiss();
                }
                else {
                    /// udp v2 를 위해 자동공유에서 취소버튼 클릭
                    if(_service.getSessionInformation() != null && _service.getSessionInformation().getUdpVersion() >= 2) {
                        // From UDP version 2 on, every entry from the current receive index to the
                        // end of the auto-send list is marked failed, and then the list is
                        // cleared. Example: an idx of 2 in a five-item list marks items 2, 3 and
                        // 4.
                        int idx = AutoSendingUtil.getInstance().getReceiveIdx(_service, mac);
                        List<FileInfoItem_PC> recvList = AutoSendingUtil.getInstance().getReceiveList(_service, mac);
                        if(recvList != null) {
                            for(int i = idx; i < recvList.size(); i++) {
                                FileInfoItem_PC item = recvList.get(i);
                                FileProgressDialog.instance.setFailedCountValue(item.getStr_FileAbsolutePath(), null);
                            }
                        }

                        // Drops the stored receive list for this mac, so later reads of it see
                        // null.
                        AutoSendingUtil.getInstance().setReceiveList(_service, mac, null);
                    }

                    // STUN is the only mode that stops the receive timer, replaces the executor,
                    // sends a cancel request and finishes the socket from getRudpSocket here.
                    // Other modes rely on closing the TCP socket further down.
                    if(_service.isServerRelay() == UDP.M_SERVER_STUN) {
                        if(fileReceiveJobCancelCallback != null) {
                            fileReceiveJobCancelCallback.cancelTimerFileRecv();
                        }

                        if(_service.getExecutorFileThread() != null) {
                            if(_service.getExecutorFileThread() != null) {
                                // shutdownNow interrupts file tasks that are running. The
                                // replacement cached pool is shut down immediately, so it refuses
                                // new tasks until something installs another executor.
                                _service.getExecutorFileThread().shutdownNow();
                                _service.setExecutorFileThread(Executors.newCachedThreadPool());
                                _service.getExecutorFileThread().shutdown();
                            }

                            // The running flag is cleared only when an executor existed.
                            setRunning(false);
                        }

                        // Empty callback: the cancel request is sent without acting on either
                        // success or failure.
                        UDPMessageRequestFactory.MessageSendJobCallback _MessageSendjobCallback = new UDPMessageRequestFactory.MessageSendJobCallback() {
                            @Override
                            public void onSuccess(char id) {
                            }

                            @Override
                            public void onFailed(char id) {
                            }
                        };

                        char seq = _service.getSequence();

                        // Builds the cancel request with a fresh sequence number and the session's
                        // message parameters.
                        DatagramPacket packet = UDPMessageRequestFactory.getInstance().buildRequestRudpSendFileCancle(
                                _service.getSessionInformation().getMessageParam(), seq, _service);

                        UDPMessageRequestFactory.getInstance().callSendJob(_service, packet, seq, _MessageSendjobCallback);

                        // finish is called only on a socket that exists and is not already closed.
                        if(_service.getRudpSocket() != null) {
                            if(!_service.getRudpSocket().isClosed()) {
                                _service.getRudpSocket().finish();
                            }
                        }

                        // The receive callback is told last, after the executor and socket have
                        // been stopped.
                        if(fileRecvCallbakc != null) {
                            fileRecvCallbakc.cancelFileRecv();
                        }
                    }

                    // Marks the dialog as cancelled before the shared cancel handling runs. A
                    // second tap then takes the dismiss-only branch.
                    FileProgressDialog.instance.setCancel(true);

                    // For modes other than STUN, the transfer is ended by closing the TCP socket
                    // for this session name. A null session name, or missing session information,
                    // skips this step.
                    if(_sessionName != null) {
                        if(_service.getSessionInformation() != null && _service.getSessionInformation().getMessageParam() != null &&
                                _service.getSessionInformation().getMessageParam().isServerrelay() != UDP.M_SERVER_STUN) {
                            _service.closeTCPSocket(_sessionName);
                        }
                    }

                    Log.i( "FileTransfer.txt", "[showPCFileDownloadDialog] 파일전송 수행중 플래그 변경 시도 : FileTransferUtil.showPCFileDownloadDialog()" );
                    // Records the cancel reason string through FileTransfer. The trailing true is
                    // passed on as given.
                    FileTransfer.setDialogFileTransferCancel(_context, _service,
                            _context.getString(R.string.FileDownloadDialog_FailReason_Cancel), null, true);

                    // Dismisses right away only when the dialog reports a forced jump. Otherwise
                    // it stays open until a later dismiss, such as the second tap.
                    if(FileProgressDialog.instance.isForceJump()) {
                        FileProgressDialog.instance.dismiss();
                    }

                }

            }
        });

        // show is skipped when the dialog is already visible, so calling this method again does
        // not show it a second time.
        if(!FileProgressDialog.instance.isShowing()) {
            FileProgressDialog.instance.show();
        }
    }

    /**
     * 모바일의 파일을 보낼 때 표시되는 파일전송 다이얼로그
     * @param _context  컨텍스트
     * @param _service  서비스
     * @param _sessionName PC와 연결된 세션네임(=sessionid)
     */
    public void showPCFileSendDialog(final Context _context, BackgroundService _service, final String _sessionName, final String mac) {
        // Send-side counterpart of the download dialog setup, with the same titles and mode
        // values. Its cancel first sends a cancel-button request to the peer on a new thread, and
        // its failed-marking starts one position past the send index.
        if(FileProgressDialog.instance == null) {
            Log.d("KHY", "showPCFileSendDialog() instance == null");
            return;
        }

        FileProgressDialog.instance.setCancelable(false);

        if(_service.isServerRelay() == UDP.M_SERVER_DIRECT) {
            FileProgressDialog.instance.setServerConnect(8);

            if(_service.getSessionInformation().isAutoSending()) {
                FileProgressDialog.instance.setAutoText(_context);
            }
            else {
                FileProgressDialog.instance.setTitle(_context.getString(R.string.HomeView_ConnectingMode_Direct_TransferMode));
            }
        }
        else if(_service.isServerRelay() == UDP.M_SERVER_RELAY) {
            FileProgressDialog.instance.setServerConnect(0);

            if(_service.getSessionInformation().isAutoSending()) {
                FileProgressDialog.instance.setAutoText(_context);
            }
            else {
                FileProgressDialog.instance.setTitle(_context.getString(R.string.HomeView_ConnectingMode_Server_TransferMode));
            }
        }

        /**
         * 사용자 취소 리스너 설정
         */
        FileProgressDialog.instance.setOnCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The instance can be nulled by an OK or cancel path before the button is pressed.
                // That case is logged and ignored.
                if(FileProgressDialog.instance == null) {
                    Log.d("KHY", "showPCFileSendDialog() instance == null");
                    return;
                }

                if(_service.getSessionInformation() != null && _service.getSessionInformation().isAutoSending()) {
                    FileProgressDialog.instance.setAutoText(_context);
                }

                Log.d("KHY", "showPCFileSendDialog() isCanceled: " + FileProgressDialog.instance.isCanceled());
                // A second tap, after setCancel(true), only dismisses the dialog.
                if(FileProgressDialog.instance.isCanceled()) {
                    FileProgressDialog.instance.dismiss();
                }
                else {
                    /// udp v2 를 위해 자동공유에서 취소버튼 클릭
                    if(_service.getSessionInformation() != null && _service.getSessionInformation().getUdpVersion() >= 2) {
                        // From UDP version 2 on, pending auto-send entries are marked failed and
                        // the stored send list for this mac is cleared.
                        int idx = AutoSendingUtil.getInstance().getSendIdx(_service, mac);
                        List<FileItem> sendList = AutoSendingUtil.getInstance().getSendList(_service, mac);
                        if(sendList != null) {
                            // Starts at idx + 1, so the entry at the send index itself is not
                            // marked here. Example: an idx of 1 in a four-item list marks items 2
                            // and 3.
                            for(int i = idx+1; i < sendList.size(); i++) {
                                FileItem item = sendList.get(i);
                                FileProgressDialog.instance.setFailedCountValue(item.getAbsolutePath(), null);
                            }
                        }

                        AutoSendingUtil.getInstance().setSendList(_service, mac, null);
                    }

                    // The cancel-button request goes out on its own thread, with an empty
                    // callback, in every connection mode, before the dialog is marked cancelled.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            char seq = _service.getSequence(); DatagramPacket packet = UDPMessageRequestFactory.getInstance().buildRequestCancleBtn(
                                    _service.getSessionInformation().getMessageParam(), seq, _service);

                            UDPMessageRequestFactory.getInstance().callSendJob(_service, packet, seq, new UDPMessageRequestFactory.MessageSendJobCallback() {
                                @Override
                                public void onSuccess(char id) {
                                }

                                @Override
                                public void onFailed(char id) {
                                }
                            });
                        }
                    }).start();

                    // Marked cancelled right after the request thread starts, so the next tap
                    // dismisses.
                    FileProgressDialog.instance.setCancel(true);

                    // In STUN mode the send callback is cancelled first, then the executor is
                    // replaced and the cancel request is sent.
                    if(_service.isServerRelay() == UDP.M_SERVER_STUN) {
                        if(fileSendJobCallback != null) {
                            fileSendJobCallback.cancelFilesend();
                        }

                        if(_service.getExecutorFileThread() != null) {
                            _service.getExecutorFileThread().shutdownNow();
                            _service.setExecutorFileThread(Executors.newCachedThreadPool());
                            _service.getExecutorFileThread().shutdown();

                            setRunning(false);
                            // The static isSendStop flag in FileTransfer is set together with the
                            // flag reset, and only when an executor existed.
                            FileTransfer.isSendStop = true;
                            Log.d("KHY", "showPCFileSendDialog() Thread Not null");

                            UDPMessageRequestFactory.MessageSendJobCallback _MessageSendjobCallback = new UDPMessageRequestFactory.MessageSendJobCallback() {
                                @Override
                                public void onSuccess(char id) {
                                }

                                @Override
                                public void onFailed(char id) {
                                }
                            };

                            // A second sequence number is taken for this cancel request, separate
                            // from the cancel-button request above.
                            char seq = _service.getSequence();

                            DatagramPacket packet = UDPMessageRequestFactory.getInstance().buildRequestRudpSendFileCancle(
                                    _service.getSessionInformation().getMessageParam(), seq, _service);

                            UDPMessageRequestFactory.getInstance().callSendJob(_service, packet, seq, _MessageSendjobCallback);

                            // The socket is finished only when it exists and is still open.
                            if(_service.getRudpSocket() != null) {
                                if(!_service.getRudpSocket().isClosed()) {
                                    _service.getRudpSocket().finish();
                                }
                            }
                        }
                    }

                    if(_sessionName != null) {
                        // As in the download dialog, session information is null-checked here
                        // before its message parameters are read.
                        if(_service.getSessionInformation() != null && _service.getSessionInformation().getMessageParam() != null &&
                                _service.getSessionInformation().getMessageParam().isServerrelay() != UDP.M_SERVER_STUN) {
                            _service.closeTCPSocket(_sessionName);
                        }
                    }

                    // This log goes through LogOuter to the transfer log file, where the download
                    // dialog uses Log.i.
                    LogOuter.getInstance().output( "FileTransfer.txt", "[showPCFileSendDialog] 파일전송 수행중 플래그 변경 시도 : FileTransferUtil.showPCFileSendDialog()" );
                    // Passes the static mobile selection along with the cancel reason, taken from
                    // the service's resources.
                    FileTransfer.setDialogFileSendCancel(_service, _service.getString(R.string.FileDownloadDialog_FailReason_Cancel),
                            FileTransfer.STATIC_listSelectedMobileFile, null);

                    // The dialog is closed right away only on a forced jump, as in the download
                    // dialog.
                    if(FileProgressDialog.instance.isForceJump()) {
                        FileProgressDialog.instance.dismiss();
                    }
                }
            }
        });

        if(!FileProgressDialog.instance.isShowing()) {
            FileProgressDialog.instance.show();
        }
    }

    /**
     * 모바일의 파일을 보내는 함수
     * @param _context  컨텍스트
     * @param _service  서비스
     * @param _handler  핸들러
     * @param alFileItem 파일정보리스트
     * @param _messageSendJobCallback 메시지 전송 잡 콜백
     * @param forceStartListener 강제 시작 리스너
     */
    public synchronized void startMobileFileSend(final Context _context, final BackgroundService _service, final Activity _handler,
                                                 final List<FileItem> alFileItem,
                                                 final UDPMessageRequestFactory.MessageSendJobCallback _messageSendJobCallback,
                                                 final forceStartListener forceStartListener,
                                                 final boolean isConfirmed,
                                                 final boolean isAutoSend) {
        // Phone-to-PC counterpart of the list download. It runs only when the service has a
        // connected session; otherwise a PC tab error is shown and nothing else happens. It
        // expands checked folders into files, rejects selections made only of empty folders, runs
        // the relay quota check and sends an upload request. It has no free-space or password
        // step.
        Log.d("KHY", "startMobileFileSend()");

        int networkMode = NetworkUtil.getInstance().getNetworkMode(_context);

        /**
         * 3G/4G 환경 및 사용자가 설정한 항목에 따른 파일전송 진행 여부 확인
         */
        if(!isConfirmed && networkMode == 2000 && !isAutoSend) {
            // Same mobile-data prompt as in the downloads. OK creates or keeps the progress dialog
            // and re-enters this method with isConfirmed set to true.
            if(SharedPreferenceUtil.getInstance().getFileTransferInWifi(_context)) {
                _handler.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        TwoButtonDialogOKCallback okCallback = new TwoButtonDialogOKCallback() {
                            @Override
                            public void onOK(DialogTwoButton dialog) {
                                if(FileProgressDialog.instance != null) {
                                    if(!FileProgressDialog.instance.isShowing()) {
                                        FileProgressDialog.instance = new FileProgressDialog(_context);
                                    }
                                }
                                else {
                                    FileProgressDialog.instance = new FileProgressDialog(_context);
                                }

                                startMobileFileSend(_context, _service, _handler, alFileItem, _messageSendJobCallback,
                                        forceStartListener, true, isAutoSend);
                            }
                        };

                        DialogTwoButtonUtil.getInstance().showMobileNetworkFileTransfer(_context, okCallback, null, null);
                    }
                });
                // Logged right after the prompt is posted, before the user answers.
                Log.d("KHY", "startMobileFileSend() handler In");

                return;
            }
        }


        LogOuter.getInstance().output("FileTransfer.txt", "[startMobileFileSend_001] 보내기 함수 시작 : startMobileFileSend");

        // The session must exist and be connected. The mobile-data prompt above runs before this
        // check, so a disconnected session can still be asked about mobile data first.
        if(_service.getSessionInformation() != null && _service.getSessionInformation().isConnect()) {
            // A busy service gets the warning dialog, and the running flag is left as it was.
            if(_service.isFileTransferring()) {

                LogOuter.getInstance().output( "FileTransfer.txt", "[startMobileFileSend_003] 이미 파일 전송중 : isFileTransferRunning is true" );

                /**
                 * WARNING 이미 파일전송중
                 */
                View.OnClickListener leftListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(dlg_Custom != null) {
                            dlg_Custom.dismiss();
                        }
                    }
                };

                _handler.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dlg_Custom = new CustomDialog(_context,
                                _context.getString(R.string.dialog_title_file_send),
                                _context.getString(R.string.Dialog_AlreadyFileTransfer),
                                _context.getString(R.string.Caption_Button_Ok),
                                leftListener);

                        if (dlg_Custom != null && dlg_Custom.isShowing()) {
                            dlg_Custom.dismiss();
                        }

                        dlg_Custom.show();
                    }
                });

                Log.d("KHY", "startMobileFileSend() isFileTransferring");
                return;
            }

            // A job already being prepared makes this call return without a dialog or a listener
            // call.
            if(isRunning()) {
                Log.d("KHY", "startMobileFileSend() isRunning");
                LogOuter.getInstance().output( "FileTransfer.txt", "[startMobileFileSend_003] 이미 파일 전송중 : isRunning is true" );
                return;
            }

            LogOuter.getInstance().output( "FileTransfer.txt", "[startMobileFileSend_004] 다이얼로그 실행중이라는 플래그를 true로 바꿈" );
            // Set before the worker starts. The empty-folder and quota paths below clear it again.
            setRunning(true);

            setHandler(_handler);
            setContext(_context);

            // Keeps a dialog that is already showing and otherwise creates a new one, for the send
            // dialog setup to use.
            if(FileProgressDialog.instance != null) {
                if(!FileProgressDialog.instance.isShowing()) {
                    FileProgressDialog.instance = new FileProgressDialog(_context);
                }
            }
            else {
                FileProgressDialog.instance = new FileProgressDialog(_context);
            }

            new Thread(new Runnable() {
                @Override
                public void run() {

                    // Clears the static mobile selection, which the send cancel path also passes
                    // to FileTransfer.
                    FileTransfer.STATIC_listSelectedMobileFile.clear();

                    // Collects the files to send. Its totals and folder count decide the
                    // empty-folder check below.
                    FileItemList listFileItem = new FileItemList();

                    /**
                     * 선택한 파일 중 디렉토리 처리 및 재귀적으로 다음 디렉토리 )
                     */
                    for(int i = 0; i < alFileItem.size(); i++) {
                        FileItem item = alFileItem.get(i);
                        if(item.isCheck()) {
                            if(item.isDirectory()) {
                                try {
                                    FileManager.getInstance().searchRecursiveAllPath(listFileItem, item);
                                }
                                catch(Exception e) {
                                }
                            }
                            else {
                                listFileItem.add(item);
                            }
                        }
                    }

                    // The expanded list, not the caller's list, becomes the static selection.
                    FileTransfer.STATIC_listSelectedMobileFile.addAll(listFileItem);

                    long totalsize = listFileItem.getTotalsize();

                    try {
                        FileProgressDialog.instance.setStrExecuteTarget(null);

                    }
                    catch(Exception e) {}
                    FileTransfer.setStrCurrentDownloadFilePath(null);

                    // A total of 0 bytes with getFolderCnt above 0 is rejected with the
                    // empty-folder message. Example: one checked empty folder gives 0 bytes and a
                    // folder count of 1, so the job stops here. A total of 0 bytes with no folders
                    // continues.
                    if(totalsize == 0 && listFileItem.getFolderCnt() > 0) {
                        View.OnClickListener leftListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if(dlg_Custom != null) {
                                    dlg_Custom.dismiss();
                                }

                                // Closes the progress dialog as well and nulls the shared
                                // instance, since no send will follow.
                                if(FileProgressDialog.instance != null) {
                                    FileProgressDialog.instance.dismiss();
                                    FileProgressDialog.instance = null;
                                }
                            }
                        };


                        _handler.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                dlg_Custom = new CustomDialog(_context,
                                        _context.getString(R.string.dialog_title_file_send),
                                        _context.getString(R.string.Dialog_Fileview_EmptyFolderRequest),
                                        _context.getString(R.string.Caption_Button_Ok),
                                        leftListener);

                                if (dlg_Custom != null && dlg_Custom.isShowing()) {
                                    dlg_Custom.dismiss();
                                }

                                dlg_Custom.show();
                            }
                        });

                        // Cleared right after posting, while the dialog may still be open.
                        setRunning(false);
                        return;
                    }

                    // Count 0 and an empty storage path are passed for sending. The downloads
                    // instead pass the queued count and the receive folder.
                    FileProgressDialog.setInitTempCountValue(0, totalsize, "");

                    /**
                     * 무통신 상용화 버전시 아래 검사 추가 진행
                     */
                    if(_service.getSessionInformation().getMessageParam().isServerrelay() == UDP.M_SERVER_RELAY &&
                            !ProductionUtil.getInstance().isAbleFileTransfer(
                                    SharedPreferenceUtil.getInstance().getAccount(_context),
                                    SharedPreferenceUtil.getInstance().getPassword(_context),
                                    totalsize)) {

                        // The relay quota check uses the same rule as the downloads, with the
                        // total of the expanded files.
                        _handler.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                View.OnClickListener okListener = new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if(dlg_Custom != null) {
                                            dlg_Custom.dismiss();
                                        }

                                        if(FileProgressDialog.instance != null) {
                                            FileProgressDialog.instance.dismiss();
                                            FileProgressDialog.instance = null;
                                        }
                                    }
                                };

                                // The same fallback of 209,715,200 bytes applies when the stored
                                // limit is 0.
                                long maxStorage = SharedPreferenceUtil.getInstance().getMaxStorage(_context);
                                if(maxStorage == 0) {
                                    maxStorage = 200 * 1024 * 1024;  // 200MB Fail Safe
                                }

                                String maxString = UnitTransfer.getInstance().memoryConverseToMB(maxStorage);
                                String strError = String.format(_context.getString(R.string.FileDialog_CapacityOver), maxString);

                                dlg_Custom = new CustomDialog(_context,
                                        _context.getString(R.string.dialog_title_file_send),
                                        strError,
                                        _context.getString(R.string.Caption_Button_Ok),
                                        okListener);

                                if (dlg_Custom != null && dlg_Custom.isShowing()) {
                                    dlg_Custom.dismiss();
                                }

                                dlg_Custom.show();
                            }
                        });

                        // The flag is released, and the upload request is not sent.
                        setRunning(false);
                        return;
                    }

                    // The sequence is logged as an int, because a char would print as a character.
                    char seq = _service.getSequence();
                    Log.e("KHY", "File Send Sequence : " + (int)seq);
                    String sessionName = _service.getSessionInformation().getEmail();

                    // Only the session parameters, the sequence and the session email go into the
                    // packet builder. The file list is not an argument; the static list filled
                    // above holds it.
                    DatagramPacket packet = UDPMessageRequestFactory.getInstance().buildRequestPCFileUpload(
                            _service.getSessionInformation().getMessageParam(), seq, sessionName, _service);

                    UDPMessageRequestFactory.getInstance().callSendJob(_service, packet, seq, _messageSendJobCallback);
                }
            }).start();

            // Called once the worker has been launched, before the quota check on that thread has
            // finished.
            if(forceStartListener != null) {
                forceStartListener.onForceStart();
            }

        }
        else {
            Log.d("KHY", "startMobileFileSend() 메세지 소켓이 없음 : 실패");
            LogOuter.getInstance().output( "FileTransfer.txt", "[startMobileFileSend_002] 메세지 소켓이 없음 : 실패" );

            // With no connected session, only this error dialog is shown. The running flag and the
            // selection are left untouched.
            DialogOneButtonUtil.getInstance().showPCTabError(_context, null, null);
        }
    }
}
