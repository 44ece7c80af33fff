package kr.co.zenrarex.flyingfile.component.fragment;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.util.List;

import kr.co.zenrarex.flyingfile.R;
import kr.co.zenrarex.flyingfile.callback.WithAgentMobileTabModelCallback;
import kr.co.zenrarex.flyingfile.component.dialog.FileProgressDialog;
import kr.co.zenrarex.flyingfile.component.service.BackgroundService;
import kr.co.zenrarex.flyingfile.domain.FileItem;
import kr.co.zenrarex.flyingfile.job.FileSendJobRequestMobile;
import kr.co.zenrarex.flyingfile.udp.UDPMessageRequestFactory;
import kr.co.zenrarex.flyingfile.util.FileTransferUtil;
import kr.co.zenrarex.flyingfile.util.Log;
import kr.co.zenrarex.flyingfile.util.dialog.DialogOneButtonUtil;
import kr.co.zenrarex.util.AutoSendingUtil;

/**
 * Sending the phone's files to the PC, for the "with PC" screen (the mobile tab's send, the
 * sync backup and the automatic resend). A send goes through FileTransferUtil.startMobileFileSend
 * (UDP 107); the agent's reply (108) starts FileSendJobRequestMobile, whose events come back here
 * because WithAgentFragment registers this model as the service's mobile-tab-model listener.
 */
public class WithAgentMobileTabModel implements WithAgentMobileTabModelCallback {

	private static final String TAG = "WithAgentMobileTabModel";
	/** How long a job thread waits for the user's resume answer before resending the file. */

	private final Activity activity;
	private final WithAgentFragment withAgentFragment;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private BackgroundService backgroundService = null;

	/** "Apply to all" answer of the resume question, kept for the rest of one send. */
	private boolean isAppendAnswerKept = false;
	private boolean keptAppendAnswer = false;

	public WithAgentMobileTabModel(Activity activity, WithAgentFragment withAgentFragment) {
		this.activity = activity;
		this.withAgentFragment = withAgentFragment;
	}

	public void setBackgroundService(BackgroundService backgroundService) {
		this.backgroundService = backgroundService;
	}

	/**
	 * Sends the checked files and folders of the list to the PC.
	 */
	public void send(List<FileItem> list, boolean isAutoSend) {
		if (backgroundService == null || list == null || list.isEmpty()) {
			Log.d(TAG, "send: nothing to do (service or list missing)");
			return;
		}

		isAppendAnswerKept = false;

		FileTransferUtil.getInstance().startMobileFileSend(activity, backgroundService, activity, list,
				new UDPMessageRequestFactory.MessageSendJobCallback() {
					@Override
					public void onSuccess(char sequence) {
						Log.d(TAG, "send request answered " + (int) sequence);
					}

					@Override
					public void onFailed(char sequence) {
						Log.d(TAG, "send request failed " + (int) sequence);
						FileTransferUtil.getInstance().setRunning(false);
						closeProgressDialog();
						handler.post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(activity, activity.getString(R.string.pctab_transfer_request_failed),
										Toast.LENGTH_SHORT).show();
							}
						});
					}
				}, null, false, isAutoSend);
	}

	/**
	 * Automatic resend of a send that was cut off: every entry of the saved list goes again, the
	 * ones already sent being marked to skip by the caller.
	 */
	public void reSendFile(WithAgentFragment fragment, List<FileItem> sendlist) {
		if (sendlist == null || sendlist.isEmpty()) {
			return;
		}
		for (FileItem item : sendlist) {
			item.setCheck(true);
		}
		send(sendlist, true);
	}

	private void closeProgressDialog() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (FileProgressDialog.instance != null) {
					try {
						FileProgressDialog.instance.dismiss();
					} catch (Exception e) {
					}
					FileProgressDialog.instance = null;
				}
			}
		});
	}

	// ------------------------------------------------------------------ WithAgentMobileTabModelCallback

	/**
	 * The PC refused because it is already transferring (UDP 109/110).
	 */
	@Override
	public void onAlreadyFileTransfer() {
		FileTransferUtil.getInstance().setRunning(false);
		closeProgressDialog();
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (!activity.isFinishing()) {
					DialogOneButtonUtil.getInstance().showAlreadyFileTransfer(activity, null, null);
				}
			}
		});
	}

	/**
	 * The send job has started (it shows its own progress dialog); a new send starts with a fresh
	 * resume answer.
	 */
	@Override
	public void onStartFileUploadOnMobile() {
		isAppendAnswerKept = false;
	}

	/**
	 * Called on the send job's thread when the PC already holds the first appendLength bytes of
	 * the file. Asks whether to resume, then tells the PC where the data starts.
	 */
	@Override
	public void onFileAppendSend(BackgroundService backgroundService, FileSendJobRequestMobile sendJob, FileItem item,
			long appendLength, boolean isFinish) {
		boolean resume = askResume(item == null ? "" : item.getName());

		sendJob.processStepAppendRequest(sendJob.getBos(), resume ? appendLength : 0);

		if (backgroundService.getSelectedAgentInfo() != null) {
			AutoSendingUtil.getInstance().putSendJump(backgroundService, backgroundService.getSelectedAgentInfo().getStrMac(), false);
		}
	}

	/**
	 * Blocks the calling (job) thread until the user answers. Without a screen to ask on, or when
	 * no answer comes in time, the file is sent again from the start.
	 */
	private boolean askResume(final String fileName) {
		if (isAppendAnswerKept) {
			return keptAppendAnswer;
		}
		if (activity == null || activity.isFinishing() || withAgentFragment == null || !withAgentFragment.isAdded()) {
			return false;
		}

		boolean[] answer = WithAgentPCTabFragment.askAppend(activity, fileName);
		boolean[] applyAll = {answer[1]};
		if (applyAll[0]) {
			isAppendAnswerKept = true;
			keptAppendAnswer = answer[0];
		}
		return answer[0];
	}
}
