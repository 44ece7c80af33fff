/*
 * Shows the progress of a FileSwipeJob that runs on its own thread. initDeleteJob builds the job,
 * registers a progress callback and starts the thread. The callback only posts Bundle messages
 * tagged with a "flag" int to DialogHandler, which updates the bars and texts on the thread that
 * created the dialog. Cancel closes the job's stream, sets the cancel flag and swaps the Cancel
 * button for Close. Close dismisses the dialog and then calls the OnCloseListener. cancel()
 * expects initDeleteJob to have run, because it reads deleteJob.
 */
package kr.co.zenrarex.flyingfile.component.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;

import kr.co.zenrarex.flyingfile.R;
import kr.co.zenrarex.flyingfile.callback.FileSwipeCompleteCallback;
import kr.co.zenrarex.flyingfile.callback.FileSwipeProgressCallback;
import kr.co.zenrarex.flyingfile.domain.FileItem;
import kr.co.zenrarex.flyingfile.job.FileSwipeJob;
import kr.co.zenrarex.flyingfile.util.Log;

@SuppressLint("HandlerLeak")
public class FileSwipeDialog extends Dialog implements android.view.View.OnClickListener {
    private Context context = null;
    private DialogHandler handler = null;

    private FileSwipeJob deleteJob = null;

    private ProgressBar pBar_CurrentFile;//각 삭제 항목 비율
    private ProgressBar pBar_TotalFile;//전체 삭제 항목 비율
    private ProgressBar pBar_TotalFile2;//전체 항목 비율 (Stack progress)

    private TextView tv_CurrentFileName;
    private TextView tv_TotalFileCount;
    private TextView tv_CurrentPercentage;

    private Button btn_Cancel;

    private Button btn_Close;
    /**
     * Set from the job right after the callback is registered, and again when onInit reports a
     * size.
     */
    private long nTotalFileSize = 0;
    /**
     * Size of the list given to initDeleteJob; each file start adds 100 divided by this count to
     * the total bar.
     */
    private int nFileCnt = 0;
    /**
     * Running total-bar percentage built up per file start: with 4 files it goes 25, 50, 75, 100,
     * and the cast truncates it.
     */
    private double nTotalPercentage = 0;
    private OnCloseListener closeListener = null;

    public interface OnCloseListener {
        public void onClose();
    }

    public FileSwipeDialog(Context context) {
        super(context, R.style.CustomDialog);

        this.context = context;
        // The Handler is made without an explicit Looper, so it delivers messages on the Looper of
        // the thread that builds the dialog.
        handler = new DialogHandler(this.context);
    }

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        // The views exist only after setContentView; until then the handler's null checks make it
        // skip view updates.
        super.setContentView(R.layout.view_filedelete_dialog);
        pBar_CurrentFile = (ProgressBar) findViewById(R.id.ProgressBar_DeleteProgress);
        pBar_TotalFile = (ProgressBar) findViewById(R.id.ProgressBar_TotalProgress);
        pBar_TotalFile2 = (ProgressBar) findViewById(R.id.ProgressBar_TotalProgress2);
        tv_CurrentFileName = (TextView) findViewById(R.id.TextView_CurrentFileName);
        tv_TotalFileCount = (TextView) findViewById(R.id.TextView_TotalFileCount);
        btn_Cancel = (Button) findViewById(R.id.Button_Cancel);
        btn_Close = (Button) findViewById(R.id.Button_Close);
        tv_CurrentPercentage = (TextView) findViewById(R.id.TextView_Percentage);
        pBar_CurrentFile.setMax(100);
        pBar_CurrentFile.setProgress(0);
        pBar_TotalFile.setMax(100);
        pBar_TotalFile.setProgress(0);
        pBar_TotalFile2.setMax(100);
        pBar_TotalFile2.setProgress(0);
        btn_Cancel.setOnClickListener(this);
        btn_Close.setOnClickListener(this);
        // Close stays hidden until the job finishes or is cancelled, and setCancelable(false)
        // below stops the back key from dismissing the dialog, so the buttons are the only way
        // out.
        btn_Close.setVisibility(View.GONE);
        setCancelable(false);

        super.onCreate(savedInstanceState);
    }

    public void setOnCloseListener( OnCloseListener closeListener ) {
        this.closeListener = closeListener;
    }

    /**
     * 삭제 Job을 생성하고 실행한다.
     *
     * @param list
     * @param callback
     */
    public void initDeleteJob( final List<FileItem> list, FileSwipeCompleteCallback callback ) {
        // The count is stored before the job starts, so a FLAG_CURRENTFILE_NAME message already
        // has its divisor.
        this.nFileCnt = list.size();

        deleteJob = new FileSwipeJob(getContext(), list, callback);
        // These callbacks run on the job thread, so every UI change goes through the handler
        // instead of touching views directly.
        deleteJob.setOnDeleteProgressListener(new FileSwipeProgressCallback() {
            @Override
            public void onTerminate() {
                Log.d("aa", "aa");
                handler.sendMsgFinish();
            }

            @Override
            public void onStart( int index, String fileName, long fileSize ) {
                Log.d("aa", "aa");
                handler.sendMsgCurrentFileName(fileName);
                handler.sendMsgCurrentFileProgress(0);
            }

            @Override
            public void onProgress( int index, String fileName, long fileSize, int progress ) {
                Log.d("aa", "aa");
                handler.sendMsgCurrentFileProgress(progress);
            }

            @Override
            public void onInit( long fileSize ) {
                Log.d("aa", "aa");
                // Resets the size-based total bar to 0 and the counter to "[ 1 / n ]", because the
                // handler adds 1 to the index it receives.
                nTotalFileSize = fileSize;
                handler.sendMsgTotalFileProgress(nTotalFileSize, 0);
                handler.sendMsgTotalFileNumber(0, list.size());
            }

            @Override
            public void onFinish( int index, String fileName, long fileSize ) {
                Log.d("aa", "aa");
                // Sends index + 1 and the handler adds 1 again, with the result capped at the
                // total. With 3 files, index 0 shows "[ 2 / 3 ]", and index 2 sends 3, becomes 4
                // and is shown as "[ 3 / 3 ]".
                handler.sendMsgTotalFileNumber(index + 1, list.size());
            }

            @Override
            public void onWriteFile( long nTransfer, long nTotalFileSize ) {//성공된 Size 처리
                Log.d("aa", "aa");
                handler.sendMsgTotalProgress(nTransfer, nTotalFileSize);
            }
        });
        nTotalFileSize = deleteJob.getnTotalFileSize();
        // The job runs on a plain new thread, so this method returns at once and progress arrives
        // only through the callback.
        new Thread(deleteJob).start();
    }

    @Override
    public void cancel() {
        // The job's stream, if any, is closed before the cancel flag is set, and an IOException
        // from close is ignored. The buttons swap at once, without waiting for the job thread to
        // stop.
        if(deleteJob.getFos() != null) {
            try {
                deleteJob.getFos().close();
            } catch(IOException e) {

            }
        }
        deleteJob.setCancel();
        btn_Cancel.setVisibility(View.GONE);
        btn_Close.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick( View v ) {
        switch(v.getId()){
            case R.id.Button_Cancel:
                cancel();
                break;
            case R.id.Button_Close:
                // The dialog is dismissed before the close listener runs, so the listener sees a
                // dialog that is already gone.
                dismiss();
                if(this.closeListener != null){
                    this.closeListener.onClose();
                }
                break;
        }
    }

    /**
     * Non-static inner handler, so it reaches the dialog's view fields and counters directly; each
     * message carries its kind in the Bundle key "flag".
     */
    class DialogHandler extends Handler {
        public static final int FLAG_CURRENTFILE_PROGRESS = 1;
        public static final int FLAG_TOTALFILE_PROGRESS = 2;

        public static final int FLAG_CURRENTFILE_NAME = 3;
        public static final int FLAG_TOTALFILE_NUMBER = 4;

        public static final int FLAG_FINISH = 5;
        public static final int FLAG_TOTALPROGRESS = 6;
        /**
         * Context held through a WeakReference.
         */
        private WeakReference<Context> context = null;

        public DialogHandler( Context context ) {
            this.context = new WeakReference<Context>(context);
        }

        @Override
        @SuppressLint("DefaultLocale")
        public void handleMessage( Message msg ) {
            if(context == null){
                return;
            }

            Bundle bundle = msg.getData();
            // Flags with no matching case fall to the default branch and change nothing.
            switch(bundle.getInt("flag")){

                case FLAG_CURRENTFILE_PROGRESS:
                    int nPercentCurrent = bundle.getInt("progress", 0);
                    if(pBar_CurrentFile != null){
                        pBar_CurrentFile.setProgress(nPercentCurrent);
                    }
                    break;
                case FLAG_TOTALFILE_PROGRESS:
                    long nTotalSize = bundle.getLong("total", 0);
                    // Percent is success divided by total, times 100, truncated: 30 of 120 gives
                    // 25. onInit sends success 0, so this resets the bar to 0.
                    int nPercentTotal = (int) (((double) bundle.getLong("success", 0) / nTotalSize) * 100);
                    if(pBar_TotalFile != null){
                        pBar_TotalFile.setProgress(nPercentTotal);
                    }
                    break;
                case FLAG_FINISH:
                    // Finish swaps the buttons and forces both bars to 100, whatever they showed
                    // before.
                    if(btn_Cancel != null){
                        btn_Cancel.setVisibility(View.GONE);
                    }
                    if(btn_Close != null){
                        btn_Close.setVisibility(View.VISIBLE);
                    }
                    if(pBar_TotalFile != null){
                        pBar_TotalFile.setProgress(100);
                    }
                    if(pBar_CurrentFile != null){
                        pBar_CurrentFile.setProgress(100);
                    }
                    String percent = String.format("%d%%", 100);
                    break;
                case FLAG_TOTALPROGRESS:
                    long nCurrent = bundle.getLong("ncurrent");
                    long nTotal = bundle.getLong("ntotal");
                    // Equal values print exactly 100%. Otherwise the ratio is truncated, so 999 of
                    // 1000 shows 99%.
                    if(nCurrent == nTotal){
                        if(pBar_TotalFile2 != null){
                            pBar_TotalFile2.setProgress(100);
                        }
                        String percentage1 = String.format("%d%%", 100);
                        if(tv_CurrentPercentage != null){
                            tv_CurrentPercentage.setText(percentage1);
                        }
                    }else{
                        int p = (int) (((double) nCurrent / (double) nTotal) * 100);

                        if(pBar_TotalFile2 != null){
                            pBar_TotalFile2.setProgress(p);
                        }

                        String percentage = String.format("%d%%", p);
                        if(tv_CurrentPercentage != null){
                            tv_CurrentPercentage.setText(percentage);
                        }
                    }
                    break;
                case FLAG_CURRENTFILE_NAME:
                    String sCurrent = bundle.getString("filename");
                    if(tv_CurrentFileName != null){
                        tv_CurrentFileName.setText(sCurrent);
                    }
                    // pBar_TotalFile is also set by FLAG_TOTALFILE_PROGRESS and FLAG_FINISH, so
                    // this per-file running percentage shares the bar with those updates.
                    nTotalPercentage += 100.0 / (double) nFileCnt;
                    if(pBar_TotalFile != null){
                        pBar_TotalFile.setProgress((int) nTotalPercentage);
                    }
                    break;


                case FLAG_TOTALFILE_NUMBER:
                    int curIndex = bundle.getInt("ncurindex");
                    int totalIndex = bundle.getInt("ntotalindex");
                    curIndex += 1;
                    // The shown number is the received index plus one, capped at the total, so the
                    // counter never goes past "[ n / n ]".
                    int cur = (curIndex > totalIndex) ? totalIndex : curIndex;
                    String text = String.format("[ %d / %d ]", cur, totalIndex);
                    if(tv_TotalFileCount != null){
                        tv_TotalFileCount.setText(text);
                    }
                    break;

                default:
                    break;
            }

            super.handleMessage(msg);
        }

        /**
         * Every sendMsg method builds a new Message whose Bundle uses the same keys that
         * handleMessage reads back for its flag.
         */
        public void sendMsgFinish() {
            Message message = new Message();
            Bundle bundle = new Bundle();
            bundle.putInt("flag", FileSwipeDialog.DialogHandler.FLAG_FINISH);
            message.setData(bundle);
            sendMessage(message);
        }

        public void sendMsgCurrentFileProgress( int progress ) {
            Message message = new Message();
            Bundle bundle = new Bundle();
            bundle.putInt("flag", FileSwipeDialog.DialogHandler.FLAG_CURRENTFILE_PROGRESS);
            bundle.putInt("progress", progress);
            message.setData(bundle);
            sendMessage(message);
        }

        public void sendMsgTotalFileProgress( long total, long success ) {
            Message message = new Message();
            Bundle bundle = new Bundle();
            bundle.putInt("flag", FileSwipeDialog.DialogHandler.FLAG_TOTALFILE_PROGRESS);
            bundle.putLong("total", total);

            bundle.putLong("success", success);

            message.setData(bundle);
            sendMessage(message);
        }

        public void sendMsgCurrentFileName( String fileName ) {
            Message message = new Message();
            Bundle bundle = new Bundle();
            bundle.putInt("flag", FileSwipeDialog.DialogHandler.FLAG_CURRENTFILE_NAME);
            bundle.putString("filename", fileName);
            message.setData(bundle);
            sendMessage(message);
        }

        public void sendMsgTotalFileNumber( int curFileNumber, int totalFileNumber ) {
            Message message = new Message();
            Bundle bundle = new Bundle();
            bundle.putInt("flag", FileSwipeDialog.DialogHandler.FLAG_TOTALFILE_NUMBER);
            bundle.putInt("ncurindex", curFileNumber);
            bundle.putInt("ntotalindex", totalFileNumber);
            message.setData(bundle);
            sendMessage(message);
        }

        public void sendMsgTotalProgress( long nCurrent, long nTotal ) {
            Message message = new Message();
            Bundle bundle = new Bundle();
            bundle.putInt("flag", FileSwipeDialog.DialogHandler.FLAG_TOTALPROGRESS);
            bundle.putLong("ncurrent", nCurrent);
            bundle.putLong("ntotal", nTotal);
            message.setData(bundle);
            sendMessage(message);
        }
    }

}
