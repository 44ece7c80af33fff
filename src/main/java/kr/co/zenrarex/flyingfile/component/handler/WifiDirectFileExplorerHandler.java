/*
 * Queues screen updates from worker threads as messages whose Bundle carries an int "flag" plus
 * its payload, and applies them on the main looper in handleMessage. Transfer progress lives in
 * two progress dialogs, one per direction, picked by the boolean "send" in each bundle. A dialog
 * is created on its first show or progress message, and a finish message closes it and toasts a
 * summary that includes the skip count from sendJumpAdd. A direction's skip count is reset to zero
 * when its dialog is created, so skips must be reported after the dialog exists. Each dialog's
 * cancel button leads to cancelSend or WifiDirectReceiveThread.cancelReceive.
 */
package kr.co.zenrarex.flyingfile.component.handler;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.TextView;
import android.widget.Toast;

import kr.co.zenrarex.flyingfile.R;
import kr.co.zenrarex.flyingfile.component.activity.WifiDirectFileExplorerActivity;
import kr.co.zenrarex.flyingfile.job.WifiDirectReceiveThread;
import kr.co.zenrarex.flyingfile.wifidirect.WifiDirectFileSender;
import kr.co.zenrarex.flyingfile.wifidirect.WifiDirectSocket;
import kr.co.zenrarex.util.UnitTransfer;

/**
 * UI of the phone-to-phone screen driven from worker threads: the selection counter, the loading
 * indicator, and one progress dialog for this phone's send and one for the peer's send to this
 * phone. The sendMsg methods may be called from any thread; handling runs on the main thread.
 */
public class WifiDirectFileExplorerHandler extends Handler {

    /**
     * Values stored under the "flag" key of each message's Bundle; handleMessage switches on them,
     * so each must stay distinct.
     */
    private static final int FLAG_FILE_CHECK_CNT = 1;
    private static final int FLAG_LOADING_SHOW = 2;
    private static final int FLAG_LOADING_DISMISS = 3;
    private static final int FLAG_TRANSFER_DIALOG_SHOW = 4;
    private static final int FLAG_TRANSFER_DIALOG_CHANGE_INFO = 5;
    private static final int FLAG_TRANSFER_FINISH = 6;
    private static final int FLAG_TRANSFER_JUMP = 7;
    private static final int FLAG_TRANSFER_DIALOG_DISMISS = 8;
    private static final int FLAG_FILE_WRITE_FAIL = 9;

    /**
     * Owner of every dialog and toast; isAlive checks it before a new window is opened.
     */
    private final WifiDirectFileExplorerActivity activity;
    /**
     * Stays null until setTv_Cnt is called, and while null the counter messages are dropped.
     */
    private TextView tv_Cnt = null;
    private ProgressDialog dlg_Loading = null;
    /**
     * One dialog per direction, so a send and a receive can each show progress at once; set back
     * to null by a finish or dismiss message.
     */
    private ProgressDialog dlg_Send = null;
    private ProgressDialog dlg_Receive = null;
    /**
     * Skip counts per direction, overwritten by sendJumpAdd messages, read by onFinish and reset
     * when that direction's dialog is created.
     */
    private int nSendJumpCount = 0;
    private int nReceiveJumpCount = 0;

    public WifiDirectFileExplorerHandler(WifiDirectFileExplorerActivity activity) {
        // Bound to the main looper, so handleMessage runs on the UI thread whichever thread builds
        // this object or posts to it.
        super(Looper.getMainLooper());
        this.activity = activity;
    }

    public void setTv_Cnt(TextView tv_Cnt) {
        this.tv_Cnt = tv_Cnt;
    }

    /**
     * obtainMessage targets this handler, so the message returns to handleMessage, which reads the
     * flag from the same Bundle.
     */
    private void send(int nFlag, Bundle b) {
        b.putInt("flag", nFlag);
        Message msg = obtainMessage();
        msg.setData(b);
        sendMessage(msg);
    }

    /**
     * Selection counter: number of checked items and their total size.
     */
    public void sendMsgFileCheckCnt(int nCheckedCnt, int nTotalCnt, long nCheckedSize) {
        Bundle b = new Bundle();
        b.putInt("checked", nCheckedCnt);
        b.putInt("total", nTotalCnt);
        b.putLong("size", nCheckedSize);
        send(FLAG_FILE_CHECK_CNT, b);
    }

    public void sendMsgLoadingShow() {
        send(FLAG_LOADING_SHOW, new Bundle());
    }

    public void sendMsgLoadingDismiss() {
        send(FLAG_LOADING_DISMISS, new Bundle());
    }

    /**
     * Opens the progress dialog: isSend true for this phone's send, false for a receive.
     */
    public void sendMsgFileTransferDialogShow(boolean isSend) {
        Bundle b = new Bundle();
        b.putBoolean("send", isSend);
        send(FLAG_TRANSFER_DIALOG_SHOW, b);
    }

    /**
     * Progress from this overload always goes to the send dialog.
     */
    public void sendMsgFileTransferDialogChangeInfo(String strFileName, int nCurrentCount, int nTotalCount,
                                                    long nCurrentSize, long nTotalSize) {
        sendMsgFileTransferDialogChangeInfo(strFileName, nCurrentCount, nTotalCount, nCurrentSize, nTotalSize, true);
    }

    public void sendMsgFileTransferDialogChangeInfo(String strFileName, int nCurrentCount, int nTotalCount,
                                                    long nCurrentSize, long nTotalSize, boolean isSend) {
        Bundle b = new Bundle();
        b.putBoolean("send", isSend);
        b.putString("name", strFileName);
        b.putInt("current", nCurrentCount);
        b.putInt("total", nTotalCount);
        b.putLong("currentSize", nCurrentSize);
        b.putLong("totalSize", nTotalSize);
        send(FLAG_TRANSFER_DIALOG_CHANGE_INFO, b);
    }

    /**
     * Reports a completed, not cancelled, send of this phone.
     */
    public void sendMsgFileTransferFinish(int nCurrentCount, int nTotalCount) {
        sendMsgFileTransferFinish(nCurrentCount, nTotalCount, false, true);
    }

    public void sendMsgFileTransferFinish(int nCurrentCount, int nTotalCount, boolean isCancel) {
        sendMsgFileTransferFinish(nCurrentCount, nTotalCount, isCancel, true);
    }

    /**
     * Closes a progress dialog and shows the result. A negative count means nothing was started.
     */
    public void sendMsgFileTransferFinish(int nCurrentCount, int nTotalCount, boolean isCancel, boolean isSend) {
        Bundle b = new Bundle();
        b.putBoolean("send", isSend);
        b.putInt("current", nCurrentCount);
        b.putInt("total", nTotalCount);
        b.putBoolean("cancel", isCancel);
        send(FLAG_TRANSFER_FINISH, b);
    }

    /**
     * Number of files skipped so far because the other side already had them.
     */
    public void sendJumpAdd(int nJumpCount) {
        sendJumpAdd(nJumpCount, true);
    }

    /**
     * handleMessage stores the value as the new count rather than adding it, so callers pass the
     * running total.
     */
    public void sendJumpAdd(int nJumpCount, boolean isSend) {
        Bundle b = new Bundle();
        b.putBoolean("send", isSend);
        b.putInt("jump", nJumpCount);
        send(FLAG_TRANSFER_JUMP, b);
    }

    public void sendMsgFileWriteFail() {
        send(FLAG_FILE_WRITE_FAIL, new Bundle());
    }

    public void sendMsgFileTransferDialogDismiss() {
        send(FLAG_TRANSFER_DIALOG_DISMISS, new Bundle());
    }

    @Override
    public void handleMessage(Message msg) {
        // Every message comes from send(), so "flag" is present; a Bundle without it reads 0 and
        // matches no case.
        Bundle b = msg.getData();
        try {
            switch (b.getInt("flag")) {
                case FLAG_FILE_CHECK_CNT:
                    if (tv_Cnt != null) {
                        String strFormat = activity.getString(R.string.FileList_Format_FileCount);
                        String strSize = UnitTransfer.getInstance().memoryConverse2(b.getLong("size"));
                        // Only the checked count and the formatted size go into the text.
                        tv_Cnt.setText(String.format(strFormat, b.getInt("checked"), strSize));
                    }
                    break;

                case FLAG_LOADING_SHOW:
                    // Opens a loading dialog only when none is showing and the screen is not
                    // finishing; it is indeterminate and cancelable by the user.
                    if (isAlive() && (dlg_Loading == null || !dlg_Loading.isShowing())) {
                        dlg_Loading = ProgressDialog.show(activity, null,
                                activity.getString(R.string.Dialog_Loading_Message), true, true);
                    }
                    break;

                case FLAG_LOADING_DISMISS:
                    dismiss(dlg_Loading);
                    dlg_Loading = null;
                    break;

                case FLAG_TRANSFER_DIALOG_SHOW:
                    // The returned dialog is not needed here; the call only makes sure one is
                    // shown.
                    getTransferDialog(b.getBoolean("send"));
                    break;

                case FLAG_TRANSFER_DIALOG_CHANGE_INFO: {
                    // A progress message also opens the dialog when none is showing, so an earlier
                    // show message is not required; null while the screen is finishing.
                    ProgressDialog dlg = getTransferDialog(b.getBoolean("send"));
                    if (dlg != null) {
                        int nTotal = b.getInt("total");
                        String strName = b.getString("name");
                        UnitTransfer.ProgressStruct ps = UnitTransfer.getInstance()
                                .progressConverse(b.getLong("currentSize"), b.getLong("totalSize"));
                        StringBuilder sb = new StringBuilder();
                        // The current count is capped at the total, e.g. current 4 and total 3
                        // print "[ 3 / 3 ]".
                        sb.append("[ ").append(Math.min(b.getInt("current"), nTotal)).append(" / ").append(nTotal).append(" ] ");
                        if (strName == null || strName.length() == 0) {
                            sb.append(activity.getString(R.string.FileTransferWait));
                        } else {
                            sb.append(strName);
                        }
                        sb.append('\n').append(ps.progress);
                        dlg.setMessage(sb.toString());
                        // Negative percentages show as 0 on the bar, whose maximum
                        // getTransferDialog sets to 100.
                        dlg.setProgress(Math.max(0, ps.per));
                    }
                    break;
                }

                case FLAG_TRANSFER_JUMP:
                    if (b.getBoolean("send")) {
                        nSendJumpCount = b.getInt("jump");
                    } else {
                        nReceiveJumpCount = b.getInt("jump");
                    }
                    break;

                case FLAG_TRANSFER_FINISH:
                    onFinish(b.getBoolean("send"), b.getInt("current"), b.getInt("total"), b.getBoolean("cancel"));
                    break;

                case FLAG_FILE_WRITE_FAIL:
                    Toast.makeText(activity, R.string.FileDialog_FileWriteFail, Toast.LENGTH_LONG).show();
                    break;

                case FLAG_TRANSFER_DIALOG_DISMISS:
                    // Closes the loading dialog and both transfer dialogs; the skip counters are
                    // left and only reset when a new dialog is created.
                    dismiss(dlg_Loading);
                    dismiss(dlg_Send);
                    dismiss(dlg_Receive);
                    dlg_Loading = null;
                    dlg_Send = null;
                    dlg_Receive = null;
                    break;
            }
        } catch (Exception e) {
            // A screen that is already gone cannot show dialogs; the message is dropped.
            e.printStackTrace();
        }
        // Runs after the switch, even when a case threw.
        super.handleMessage(msg);
    }

    private boolean isAlive() {
        return activity != null && !activity.isFinishing();
    }

    /**
     * Exceptions from dismiss are swallowed, so a window that is already gone does not stop the
     * caller.
     */
    private void dismiss(ProgressDialog dlg) {
        try {
            if (dlg != null && dlg.isShowing()) {
                dlg.dismiss();
            }
        } catch (Exception e) {
        }
    }

    /**
     * The progress dialog of one direction, created and shown when missing. Its cancel button
     * stops this phone's send, or asks the peer to stop sending.
     */
    private ProgressDialog getTransferDialog(final boolean isSend) {
        ProgressDialog dlg = isSend ? dlg_Send : dlg_Receive;
        // A dialog is reused only while showing; one dismissed earlier is replaced by a new one.
        if (dlg != null && dlg.isShowing()) {
            return dlg;
        }
        if (!isAlive()) {
            return null;
        }
        dlg = new ProgressDialog(activity);
        dlg.setTitle(isSend ? R.string.file_sending : R.string.Dialog_FileDownloading);
        dlg.setMessage(activity.getString(R.string.FileTransferWait));
        dlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dlg.setMax(100);
        // The back key cannot close it; only the cancel button or a finish or dismiss message
        // does.
        dlg.setCancelable(false);
        // isSend is captured when the dialog is built, so each button always cancels its own
        // direction.
        dlg.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.Caption_Button_Cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (isSend) {
                            cancelSend();
                        } else {
                            WifiDirectReceiveThread.cancelReceive();
                        }
                    }
                });
        dlg.show();
        // The dialog is stored only after show(); resetting the counter here makes a new transfer
        // count skips from zero.
        if (isSend) {
            dlg_Send = dlg;
            nSendJumpCount = 0;
        } else {
            dlg_Receive = dlg;
            nReceiveJumpCount = 0;
        }
        return dlg;
    }

    /**
     * Marks this phone's send as cancelled and tells the receiver, which may be waiting for the
     * next message. The screen's onError shows the result.
     */
    private void cancelSend() {
        // Runs on the main thread from the cancel button, so the socket write below goes to a new
        // thread; Android does not allow network I/O on the main thread.
        activity.onError(-1, true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // When no socket is stored, the NullPointerException lands in the catch and is
                    // only printed.
                    WifiDirectFileSender.getInstance().sendCancel(
                            WifiDirectSocket.getInstance().getSocket().getOutputStream());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private void onFinish(boolean isSend, int nCurrentCount, int nTotalCount, boolean isCancel) {
        ProgressDialog dlg = isSend ? dlg_Send : dlg_Receive;
        // True when a dialog reference existed, even one no longer showing.
        boolean wasShown = dlg != null;
        dismiss(dlg);
        if (isSend) {
            dlg_Send = null;
        } else {
            dlg_Receive = null;
        }
        // Only a cancel without a dialog returns early; a successful finish still toasts.
        if (!wasShown && isCancel) {
            // Already closed (for example a second cancel report of the same send).
            return;
        }

        int nJump = isSend ? nSendJumpCount : nReceiveJumpCount;
        String strResult;
        if (isCancel) {
            strResult = activity.getString(R.string.FileDownloadDialog_FileTransCancel);
        } else {
            strResult = activity.getString(R.string.FileDownloadDialog_FileTransSuccess);
        }
        // A negative total leaves out the count, and a negative current prints as 0, e.g. -1 of 5
        // gives "[ 0 / 5 ]".
        if (nTotalCount >= 0) {
            strResult += " [ " + Math.max(0, nCurrentCount) + " / " + nTotalCount + " ]";
        }
        // The skip count is added only when at least one file was skipped.
        if (nJump > 0) {
            strResult += " (" + activity.getString(R.string.file_different_jump) + " " + nJump + ")";
        }
        if (isAlive()) {
            Toast.makeText(activity, strResult, Toast.LENGTH_LONG).show();
        }

        if (!isSend && isAlive()) {
            // Received files appear in the list at once.
            activity.refreshRcvFileList();
        }
    }
}
