package kr.co.zenrarex.flyingfile.common.dialog;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import kr.co.zenrarex.flyingfile.R;

/**
 * A see-through activity that only hosts a dialog, so a dialog can be put up from code that has
 * no window of its own (Wi-Fi Direct callbacks, services). Which dialog is chosen by the int extra
 * "flag":
 * <ul>
 * <li>FLAG_WIFIDIRECT_CONNECTING (2): the Wi-Fi Direct group is formed; a waiting dialog stays up
 * while the socket is set up and the file explorer opens (at most WAIT_TIMEOUT_MS).</li>
 * <li>FLAG_WIFIDIRECT_CONNECTED (3): the file explorer is open; closes the waiting dialog and
 * finishes at once.</li>
 * </ul>
 * Any other flag finishes at once. The manifest entry needs a translucent, title-less theme.
 */
public class FakeDialogActivity extends Activity {

    public static final String EXTRA_FLAG = "flag";
    public static final int FLAG_WIFIDIRECT_CONNECTING = 2;
    public static final int FLAG_WIFIDIRECT_CONNECTED = 3;

    /** Longest time the waiting dialog stays up without the explorer opening. */
    public static final long WAIT_TIMEOUT_MS = 20 * 1000;

    /** The activity showing the waiting dialog, if any. */
    private static FakeDialogActivity waitingInstance = null;

    private ProgressDialog waitDialog = null;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleFlag(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleFlag(intent);
    }

    private void handleFlag(Intent intent) {
        int flag = intent == null ? 0 : intent.getIntExtra(EXTRA_FLAG, 0);
        switch (flag) {
            case FLAG_WIFIDIRECT_CONNECTING:
                showWaiting();
                break;
            case FLAG_WIFIDIRECT_CONNECTED:
                closeWaiting();
                if (waitingInstance != this) {
                    finish();
                }
                break;
            default:
                finish();
                break;
        }
    }

    private void showWaiting() {
        if (waitingInstance != null && waitingInstance != this) {
            // One waiting dialog is enough.
            finish();
            return;
        }
        waitingInstance = this;
        if (waitDialog == null) {
            waitDialog = new ProgressDialog(this);
            waitDialog.setMessage(getString(R.string.dlg_connecting_wifidirect));
            waitDialog.setIndeterminate(true);
            waitDialog.setCanceledOnTouchOutside(false);
            waitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    finish();
                }
            });
        }
        if (!waitDialog.isShowing()) {
            waitDialog.show();
        }
        handler.removeCallbacks(timeout);
        handler.postDelayed(timeout, WAIT_TIMEOUT_MS);
    }

    /** Finishes the activity that shows the waiting dialog, if there is one. */
    public static void closeWaiting() {
        FakeDialogActivity waiting = waitingInstance;
        if (waiting != null) {
            waiting.finish();
        }
    }

    @Override
    public void finish() {
        handler.removeCallbacks(timeout);
        if (waitDialog != null && waitDialog.isShowing()) {
            try {
                waitDialog.dismiss();
            } catch (Exception e) {
                // The window is already gone.
            }
        }
        if (waitingInstance == this) {
            waitingInstance = null;
        }
        super.finish();
    }

    @Override
    protected void onDestroy() {
        if (waitingInstance == this) {
            waitingInstance = null;
        }
        handler.removeCallbacks(timeout);
        super.onDestroy();
    }
}
