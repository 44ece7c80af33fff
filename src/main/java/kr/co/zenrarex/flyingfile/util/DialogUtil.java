/*
 * Holds the file-send and file-list callbacks and the download and upload progress dialogs in one
 * shared instance, and shows the file-sync help dialog. The progress dialogs cannot be cancelled
 * by the back key. Their Cancel buttons, and the dismiss methods called with isCancel true, stop
 * an in-flight transfer when the service reports M_SERVER_STUN. Stopping means cancelling the
 * registered job callback, resetting the service's file executor, setting FileTransfer.isSendStop
 * and finishing the RUDP socket. Callbacks must be registered through the setters before a cancel
 * for that cancel to reach them.
 */
package kr.co.zenrarex.flyingfile.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;

import java.net.DatagramPacket;
import java.util.concurrent.Executors;

import kr.co.zenrarex.flyingfile.R;
import kr.co.zenrarex.flyingfile.callback.FileListReceiveJobCallback;
import kr.co.zenrarex.flyingfile.callback.FileSendJobCallback;
import kr.co.zenrarex.flyingfile.common.dialog.DialogOneButton;
import kr.co.zenrarex.flyingfile.component.service.BackgroundService;
import kr.co.zenrarex.flyingfile.filetransfer.FileTransfer;
import kr.co.zenrarex.flyingfile.udp.UDPMessageRequestFactory;
import kr.co.zenrarex.util.SharedPreferenceUtil;
import kr.co.zenrarex.flyingfile.udp.UDP;

public class DialogUtil {

    private static DialogUtil instance = null;
    /**
     * Set through setFileSendJobCallback; the upload cancel paths call cancelFilesend on it only
     * when it is non-null.
     */
    private FileSendJobCallback fileSendJobCallback = null;
    /**
     * Public as well as reachable through its accessors; cancelFileList uses it only when it is
     * non-null.
     */
    public FileListReceiveJobCallback fileListReceiveJobCallback = null;
    /**
     * Non-null only while a dialog opened by showFileDownloadingDialog has not yet been cancelled
     * or dismissed.
     */
    private ProgressDialog progressDialog_FileDownload = null;
    /**
     * Non-null only while a dialog opened by showFileUploadingDialog has not yet been cancelled or
     * dismissed.
     */
    private ProgressDialog progressDialog_FileUpload = null;

    public static DialogUtil getInstance() {
        if (instance == null) instance = new DialogUtil();

        return instance;
    }

    /**
     * Shows a one-button help dialog with a checkbox-style image button that mirrors the
     * FileTransferHelpDialog preference. Each tap flips both the image and the stored value.
     */
    public void showFileSyncDescriptionDialog(final Context context) {
        final Bitmap bitmap_Check = BitmapFactory.decodeResource(context.getResources(), R.drawable.fileview_check);
        final Bitmap bitmap_Uncheck = BitmapFactory.decodeResource(context.getResources(), R.drawable.fileview_uncheck);

        String Title = context.getString(R.string.Dialog_Password_Title);
        String Message = context.getString(R.string.Dialog_FileView_Description_Message);
        String OkString = context.getString(R.string.Caption_Button_Close);
        String strFileView_CheckText = context.getString(R.string.Dialog_Description_Checkbox);

        final DialogOneButton dialog = new DialogOneButton(context, Title, Message, 3, 1);

        dialog.show();

        dialog.setOnOkListener(OkString, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        final ImageButton ib_Check = dialog.getCheckImageButton(strFileView_CheckText);

        // The initial image comes from the stored preference, so reopening the dialog shows the
        // last choice.
        if (SharedPreferenceUtil.getInstance().getFileTransferHelpDialog(context) == true)
            ib_Check.setImageBitmap(bitmap_Check);
        else
            ib_Check.setImageBitmap(bitmap_Uncheck);

        ib_Check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The stored value, not the current image, decides which way the toggle goes.
                if (SharedPreferenceUtil.getInstance().getFileTransferHelpDialog(context) == true) {
                    ib_Check.setImageBitmap(bitmap_Uncheck);
                    SharedPreferenceUtil.getInstance().setFileTransferHelpDialog(context, false);
                } else {
                    ib_Check.setImageBitmap(bitmap_Check);
                    SharedPreferenceUtil.getInstance().setFileTransferHelpDialog(context, true);
                }
            }
        });

        dialog.setContentsGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
    }

    public FileSendJobCallback getFileSendJobCallback() {

        return fileSendJobCallback;
    }

    public void setFileSendJobCallback(FileSendJobCallback fileSendJobCallback) {

        this.fileSendJobCallback = fileSendJobCallback;
    }


    public FileListReceiveJobCallback getFileListReceiveJobCallback() {
        return fileListReceiveJobCallback;
    }

    public void setFileListReceiveJobCallback(FileListReceiveJobCallback fileListReceiveJobCallback) {
        this.fileListReceiveJobCallback = fileListReceiveJobCallback;
    }


    /**
     * Does nothing when no file-list callback is registered.
     */
    public void cancelFileList(BackgroundService service, Context context) {
        Log.e("JDO", "cancelFileList()");
        if (fileListReceiveJobCallback != null) {
            Log.e("JDO", "cancelFileList() fileListReceiveJobCallback != null");
            fileListReceiveJobCallback.cancelFileListRecv();
        }
    }

    /**
     * Each call replaces the stored reference with a new dialog; a previous dialog that is still
     * showing is not dismissed here.
     */
    public void showFileDownloadingDialog(final BackgroundService service, final Context context) {
        progressDialog_FileDownload = new ProgressDialog(context);
        progressDialog_FileDownload.setCancelable(false);
        progressDialog_FileDownload.setMessage(context.getString(R.string.Dialog_FileDownloading));
        progressDialog_FileDownload.setButton(context.getString(R.string.Caption_Button_Cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cleared first, so a later dismissFileDownloadingDialog takes its no-dialog
                // branch.
                progressDialog_FileDownload = null;
                // Outside M_SERVER_STUN mode the button only closes the dialog; nothing is stopped
                // and no cancel request is sent.
                if (service.isServerRelay() == UDP.M_SERVER_STUN) {
                    if (FileTransferUtil.getInstance().getFileReceiveJobCancelCallback() != null) {
                        FileTransferUtil.getInstance().getFileReceiveJobCancelCallback().cancelTimerFileRecv();
                    }
                    if (service.getExecutorFileThread() != null) {

                        // shutdownNow interrupts running tasks. The replacement cached pool is
                        // shut down at once, so getExecutorFileThread stays non-null but the
                        // executor it returns rejects new tasks.
                        service.getExecutorFileThread().shutdownNow();
                        service.setExecutorFileThread(Executors.newCachedThreadPool());
                        service.getExecutorFileThread().shutdown();
                    }
                    Log.e("JDO", "FileTransfer.isSendStop1");
                    service.getRudpSocket().finish();
                    // The result of the cancel request is ignored, since both callbacks are empty.
                    UDPMessageRequestFactory.MessageSendJobCallback callback = new UDPMessageRequestFactory.MessageSendJobCallback() {
                        @Override
                        public void onSuccess(char sequence) {}
                        @Override
                        public void onFailed(char sequence) {}
                    };

                    // The same sequence value is used both to build the cancel packet and to track
                    // its send job.
                    char sequence = service.getSequence();

                    DatagramPacket packet = UDPMessageRequestFactory.getInstance().buildRequestRudpSendFileCancle(service.getSessionInformation().getMessageParam(), sequence, service);

                    UDPMessageRequestFactory.getInstance().callSendJob(service, packet, sequence, callback);

                    // The socket is finished again after the request is handed to callSendJob, but
                    // only if it exists and is still open.
                    if (service.getRudpSocket() != null && !service.getRudpSocket().isClosed() ) {
                        service.getRudpSocket().finish();
                    }
                }
            }
        });
        // Also clears the field when the dialog closes by any other route, such as a dismiss from
        // dismissFileDownloadingDialog.
        progressDialog_FileDownload.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                progressDialog_FileDownload = null;
            }
        });
        progressDialog_FileDownload.show();
    }

    /**
     * Unlike the download dialog, cancelling here also sets FileTransfer.isSendStop. It also sends
     * the cancel request in every relay mode, not only M_SERVER_STUN.
     */
    public void showFileUploadingDialog(final BackgroundService service, final Context context) {

        progressDialog_FileUpload = new ProgressDialog(context);
        progressDialog_FileUpload.setCancelable(false);
        progressDialog_FileUpload.setMessage(context.getString(R.string.Dialog_FileUpLoad));
        progressDialog_FileUpload.setButton(context.getString(R.string.Caption_Button_Cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                progressDialog_FileUpload = null;
                if (service.isServerRelay() == UDP.M_SERVER_STUN) {
                    if (fileSendJobCallback != null) {
                        fileSendJobCallback.cancelFilesend();
                    }
                    if (service.getExecutorFileThread() != null) {
                        service.getExecutorFileThread().shutdownNow();
                        service.setExecutorFileThread(Executors.newCachedThreadPool());
                        service.getExecutorFileThread().shutdown();
                    }
                    FileTransfer.isSendStop = true;
                    Log.e("JDO", "FileTransfer.isSendStop2");
                    service.getRudpSocket().finish();
                }

                // This part runs whatever isServerRelay returns.
                UDPMessageRequestFactory.MessageSendJobCallback callback = new UDPMessageRequestFactory.MessageSendJobCallback() {
                    @Override
                    public void onSuccess(char sequence) {}
                    @Override
                    public void onFailed(char sequence) {}
                };

                char sequence = service.getSequence();

                DatagramPacket packet = UDPMessageRequestFactory.getInstance().buildRequestRudpSendFileCancle(service.getSessionInformation().getMessageParam(), sequence, service);

                UDPMessageRequestFactory.getInstance().callSendJob(service, packet, sequence, callback);

                if (service.getRudpSocket() != null && !service.getRudpSocket().isClosed()) {
                    service.getRudpSocket().finish();
                }
            }
        });
        progressDialog_FileUpload.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                progressDialog_FileUpload = null;
            }
        });
        progressDialog_FileUpload.show();
    }

    /**
     * Dismisses the download dialog if it is showing. With isCancel true in M_SERVER_STUN mode it
     * also stops the receive: it cancels the receive timer callback, resets the executor, sets
     * FileTransfer.isSendStop and finishes the RUDP socket. A null service skips the stop.
     */
    public void dismissFileDownloadingDialog(BackgroundService service, Context context, boolean isCancel) {
        if (progressDialog_FileDownload != null) {
            if (progressDialog_FileDownload.isShowing()) {
                progressDialog_FileDownload.dismiss();
            }
            if (service != null && service.isServerRelay() == UDP.M_SERVER_STUN && isCancel) {
                if (FileTransferUtil.getInstance().getFileReceiveJobCancelCallback() != null) {
                    FileTransferUtil.getInstance().getFileReceiveJobCancelCallback().cancelTimerFileRecv();
                }
                if (service.getExecutorFileThread() != null) {
                    service.getExecutorFileThread().shutdownNow();
                    service.setExecutorFileThread(Executors.newCachedThreadPool());
                    service.getExecutorFileThread().shutdown();
                }
                Log.e("JDO", "FileTransfer.isSendStop3");
                FileTransfer.isSendStop = true;
                service.getRudpSocket().finish();
            }
        } else if (service != null && service.isServerRelay() == UDP.M_SERVER_STUN && isCancel) {
            if (service.getExecutorFileThread() != null) {
                service.getExecutorFileThread().shutdownNow();
                service.setExecutorFileThread(Executors.newCachedThreadPool());
                service.getExecutorFileThread().shutdown();
            }
            Log.e("JDO", "FileTransfer.isSendStop2");
            FileTransfer.isSendStop = true;
            service.getRudpSocket().finish();
        }
        // Cleared here as well because, when the dialog was not showing, dismiss is skipped and
        // the dismiss listener never runs.
        progressDialog_FileDownload = null;
    }

    /**
     * Works like the download variant, but cancels the send job callback instead of the receive
     * timer. It does nothing when no upload dialog is stored. It also leaves the field for the
     * dismiss listener to clear, so a stored dialog that is not showing keeps its reference.
     */
    public void dismissFileUploadingDialog(BackgroundService service, Context context, boolean isCancel) {
        if (progressDialog_FileUpload != null) {
            if (progressDialog_FileUpload.isShowing()) {
                progressDialog_FileUpload.dismiss();
            }
            if (service != null && service.isServerRelay() == UDP.M_SERVER_STUN && isCancel) {
                if (fileSendJobCallback != null) {
                    fileSendJobCallback.cancelFilesend();
                }
                if (service.getExecutorFileThread() != null) {
                    service.getExecutorFileThread().shutdownNow();
                    service.setExecutorFileThread(Executors.newCachedThreadPool());
                    service.getExecutorFileThread().shutdown();
                }
                Log.e("JDO", "FileTransfer.isSendStop4");
                FileTransfer.isSendStop = true;
                service.getRudpSocket().finish();
            }
        }
    }
}
