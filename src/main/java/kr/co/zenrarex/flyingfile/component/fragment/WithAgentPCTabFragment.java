/*
 * Lets the user browse the connected PC's folders, download the checked entries and decide whether
 * a partly transferred file resumes. Folder lists come back through the callback methods on worker
 * threads, and runOnMain moves each UI change onto the main thread. The path shown is taken only
 * from onChangedPath, so a tap only asks for a folder and the agent's reply sets the path.
 * download clears the kept "apply to all" answer, and onFileAppendReceive then asks through
 * askResume and askAppend, which block the job thread. WithAgentMobileTabModel asks its resume
 * question through the same static askAppend.
 */
package kr.co.zenrarex.flyingfile.component.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kr.co.zenrarex.flyingfile.R;
import kr.co.zenrarex.flyingfile.adapter.PCFilelistAdapter;
import kr.co.zenrarex.flyingfile.callback.WithAgentPCTabFragmentCallback;
import kr.co.zenrarex.flyingfile.common.dialog.DialogTwoButton;
import kr.co.zenrarex.flyingfile.component.dialog.FileProgressDialog;
import kr.co.zenrarex.flyingfile.component.service.BackgroundService;
import kr.co.zenrarex.flyingfile.domain.DomainFileInfo;
import kr.co.zenrarex.flyingfile.domain.FileInfoItem_PC;
import kr.co.zenrarex.flyingfile.FlyingFileApplication;
import kr.co.zenrarex.flyingfile.job.FileReceiveJobRequestMobile;
import kr.co.zenrarex.flyingfile.task.FileListGetRequestAsyncTask;
import kr.co.zenrarex.flyingfile.task.FileListGetRequestAsyncTaskParams;
import kr.co.zenrarex.flyingfile.udp.UDPMessageRequestFactory;
import kr.co.zenrarex.flyingfile.util.FileTransferUtil;
import kr.co.zenrarex.flyingfile.util.Log;
import kr.co.zenrarex.flyingfile.util.dialog.DialogTwoButtonUtil;
import kr.co.zenrarex.flyingfile.util.dialog.TwoButtonDialogCancelCallback;
import kr.co.zenrarex.flyingfile.util.dialog.TwoButtonDialogCheckboxCallback;
import kr.co.zenrarex.flyingfile.util.dialog.TwoButtonDialogOKCallback;
import kr.co.zenrarex.util.AutoSendingUtil;
import kr.co.zenrarex.util.DocumentUtil;
import kr.co.zenrarex.util.FileManager;
import kr.co.zenrarex.util.UnitTransfer;

/**
 * PC tab of the "with PC" screen: browses the connected PC's folders and downloads the checked
 * files to the phone.
 *
 * A list is asked for with FileListGetRequestAsyncTask (UDP 123); the agent's reply (124) makes
 * the service run FileListGetAsyncTask, which reads the list over TCP and reports back here,
 * because WithAgentFragment registers this fragment as the service's PC-tab listener. A download
 * goes through FileTransferUtil.startPCFileDownload (UDP 105); the reply (106) starts
 * FileReceiveJobRequestMobile.
 */
public class WithAgentPCTabFragment extends Fragment implements WithAgentPCTabFragmentCallback,
		View.OnClickListener, PCFilelistAdapter.OnItemClickListener {

	private static final String TAG = "WithAgentPCTabFragment";
	/** The agent's name for the list of drives. */
	private static final String PATH_ROOT = "root";
	/** How long a job thread waits for the user's resume answer before restarting the file. */
	private static final long APPEND_ANSWER_TIMEOUT_SEC = 60;

	/**
	 * Tied to the main looper so that work posted from job and task threads reaches the UI thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * These view references are set to null in onDestroyView, and every UI callback checks them
	 * because service callbacks can still arrive after the view is gone.
	 */
	private RecyclerView rv_FileList = null;
	private TextView tv_Path = null;
	private TextView tv_SelectedState = null;
	private TextView tv_TotalState = null;
	private ImageButton ib_SelectAll = null;
	private View ll_NoFiles = null;

	/**
	 * Kept in the fragment rather than the view, so it outlives a recreated view and goes to the
	 * new adapter in onCreateView.
	 */
	private final ArrayList<FileInfoItem_PC> listPCFile = new ArrayList<FileInfoItem_PC>();
	private PCFilelistAdapter adapter = null;
	/**
	 * Reset to false whenever a new list arrives or clearCheck runs, so that the select-all icon
	 * matches the rows.
	 */
	private boolean isSelectAll = false;

	/** Folder on the PC that is shown; null means the PC's received-files folder. */
	private String strCurrentPath = null;
	/** init() was asked for before the view existed. */
	private boolean isInitPending = false;

	/**
	 * Shown by onFileRequestStart and dismissed on finish, error, timeout, a failed request or
	 * destruction of the view; it can also be read or replaced through the getter and setter
	 * below.
	 */
	private ProgressDialog fileRequestProgressDialog = null;

	/** "Apply to all" answer of the resume question, kept for the rest of one download. */
	private boolean isAppendAnswerKept = false;
	/**
	 * Only meaningful while isAppendAnswerKept is true; download clears the flag, so each download
	 * asks afresh.
	 */
	private boolean keptAppendAnswer = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_with_agent_pc_tab, container, false);

		rv_FileList = (RecyclerView) view.findViewById(R.id.RecyclerView_PCFileList);
		tv_Path = (TextView) view.findViewById(R.id.TextView_Path);
		tv_SelectedState = (TextView) view.findViewById(R.id.TextView_SelectedState);
		tv_TotalState = (TextView) view.findViewById(R.id.TextView_TotalFileCount);
		ib_SelectAll = (ImageButton) view.findViewById(R.id.ImageButton_SelectAll);
		ll_NoFiles = view.findViewById(R.id.LinearLayout_NoFiles);
		ImageButton ib_Up = (ImageButton) view.findViewById(R.id.ImageButton_Back);
		Button btn_Refresh = (Button) view.findViewById(R.id.Button_Refresh);
		Button btn_Download = (Button) view.findViewById(R.id.Button_Download);

		adapter = new PCFilelistAdapter(getActivity(), R.layout.view_filelist_item, this, listPCFile);
		adapter.setOnItemClickListener(this);
		rv_FileList.setLayoutManager(new LinearLayoutManager(getActivity()));
		rv_FileList.setAdapter(adapter);

		ib_SelectAll.setOnClickListener(this);
		ib_Up.setOnClickListener(this);
		btn_Refresh.setOnClickListener(this);
		btn_Download.setOnClickListener(this);

		// Draws the path and a zero selection before any list arrives; the totals come from the
		// adapter, which may already hold entries from an earlier view.
		showPath();
		onChangedFileListSelectedState(0, 0);
		onChangedFileListTotalState();

		// init() was asked for before this view existed. Posting it runs requestFileList after
		// onCreateView returns, so its callbacks find the views in place.
		if (isInitPending) {
			isInitPending = false;
			handler.post(new Runnable() {
				@Override
				public void run() {
					init();
				}
			});
		}
		return view;
	}

	@Override
	public void onDestroyView() {
		// Dismissed before the references are cleared, so the loading dialog does not outlive the
		// window it belongs to.
		dismissProgressDialog();
		rv_FileList = null;
		tv_Path = null;
		tv_SelectedState = null;
		tv_TotalState = null;
		ib_SelectAll = null;
		ll_NoFiles = null;
		super.onDestroyView();
	}

	private BackgroundService getBackgroundService() {
		// The service is read from the parent WithAgentFragment; under any other parent this
		// returns null, and download and requestFileList then do nothing.
		Fragment parent = getParentFragment();
		if (parent instanceof WithAgentFragment) {
			return ((WithAgentFragment) parent).backgroundService;
		}
		return null;
	}

	private void runOnMain(Runnable r) {
		// Runs inline on the main thread, which keeps the caller's order, and posts otherwise; a
		// worker-thread caller cannot assume the work is done when this returns.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			r.run();
		} else {
			handler.post(r);
		}
	}

	private void toast(final int resId) {
		runOnMain(new Runnable() {
			@Override
			public void run() {
				// The activity is looked up when the toast runs, not when it is queued, because
				// the fragment may have detached in between.
				Activity activity = getActivity();
				if (activity != null) {
					Toast.makeText(activity, activity.getString(resId), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	// ------------------------------------------------------------------ calls from WithAgentFragment

	/**
	 * (Re)loads the folder that is shown, when the PC is connected. Called when the tab is entered
	 * and after a (re)connection.
	 */
	public void init() {
		// Without a view the request is only marked as pending, and onCreateView replays it.
		if (getView() == null) {
			isInitPending = true;
			return;
		}
		// A null path is passed on as it is; by the field's rule it stands for the PC's
		// received-files folder.
		requestFileList(strCurrentPath);
	}

	public void clearCheck() {
		runOnMain(new Runnable() {
			@Override
			public void run() {
				isSelectAll = false;
				if (ib_SelectAll != null) {
					ib_SelectAll.setImageResource(R.drawable.fileview_uncheck);
				}
				if (adapter != null) {
					adapter.clearCheck();
				}
			}
		});
	}

	/**
	 * Downloads the checked entries of the list (files and whole folders) into the phone's
	 * received-files folder. An automatic resend passes the list saved for it and every entry of it
	 * is taken.
	 */
	public void download(List<FileInfoItem_PC> list, boolean isAutoSend) {
		// A missing service, activity or list, or an empty list, ends the call after a log line,
		// with no message to the user.
		final BackgroundService service = getBackgroundService();
		final Activity activity = getActivity();
		if (service == null || activity == null || list == null || list.isEmpty()) {
			Log.d(TAG, "download: nothing to do (service/activity/list missing)");
			return;
		}

		// A saved resend list can hold entries that are not checked; checking every one makes the
		// whole list go.
		if (isAutoSend) {
			for (FileInfoItem_PC item : list) {
				item.setCheck(true);
			}
		}

		// The receive job rebuilds PC paths of folder contents from this folder.
		if (strCurrentPath != null && !PATH_ROOT.equals(strCurrentPath)) {
			((FlyingFileApplication) activity.getApplicationContext()).setStrCurrentPCPathForFileTransfer(strCurrentPath);
		} else if (!list.isEmpty() && list.get(0).getStr_FileAbsolutePath() != null) {
			((FlyingFileApplication) activity.getApplicationContext()).setStrCurrentPCPathForFileTransfer(list.get(0).getParent());
		}

		// Clears the previous download's "apply to all" answer before the job thread can ask its
		// first question for this download.
		isAppendAnswerKept = false;

		// onSuccess only logs; the download itself starts when the agent answers, through
		// FileReceiveJobRequestMobile.
		FileTransferUtil.getInstance().startPCFileDownload(activity, service, activity, list,
				new UDPMessageRequestFactory.MessageSendJobCallback() {
					@Override
					public void onSuccess(char sequence) {
						Log.d(TAG, "download request answered " + (int) sequence);
					}

					@Override
					public void onFailed(char sequence) {
						Log.d(TAG, "download request failed " + (int) sequence);
						// Clears the running flag so that a new transfer can start after the
						// request failed.
						FileTransferUtil.getInstance().setRunning(false);
						runOnMain(new Runnable() {
							@Override
							public void run() {
								// Exceptions from dismiss are swallowed so that the static
								// reference is still cleared.
								if (FileProgressDialog.instance != null) {
									try {
										FileProgressDialog.instance.dismiss();
									} catch (Exception e) {
									}
									FileProgressDialog.instance = null;
								}
							}
						});
						toast(R.string.pctab_transfer_request_failed);
					}
				}, null, false, isAutoSend);
	}

	/**
	 * Can be called any number of times: after the first call the field is null and later calls do
	 * nothing.
	 */
	public void dismissProgressDialog() {
		runOnMain(new Runnable() {
			@Override
			public void run() {
				if (fileRequestProgressDialog != null) {
					try {
						fileRequestProgressDialog.dismiss();
					} catch (Exception e) {
					}
					fileRequestProgressDialog = null;
				}
			}
		});
	}

	/**
	 * Lets code outside the fragment read or install the list-loading dialog that
	 * onFileRequestStart and dismissProgressDialog manage.
	 */
	public ProgressDialog getFileRequestProgressDialog() {
		return fileRequestProgressDialog;
	}

	public void setFileRequestProgressDialog(ProgressDialog dialog) {
		this.fileRequestProgressDialog = dialog;
	}

	// ------------------------------------------------------------------ browsing

	private void requestFileList(String path) {
		final BackgroundService service = getBackgroundService();
		// Without a connected session nothing is requested and nothing is shown to the user.
		if (service == null || service.getSessionInformation() == null
				|| !service.getSessionInformation().isConnect()) {
			Log.d(TAG, "requestFileList: not connected");
			return;
		}

		// The task gets this fragment along with a callback; onSuccess is empty because the list
		// arrives later through the callbacks, while a failed UDP request closes the loading
		// dialog and shows the list error.
		FileListGetRequestAsyncTask task = new FileListGetRequestAsyncTask(service, this,
				new UDPMessageRequestFactory.MessageSendJobCallback() {
					@Override
					public void onSuccess(char sequence) {
					}

					@Override
					public void onFailed(char sequence) {
						dismissProgressDialog();
						toast(R.string.pctab_list_error);
					}
				});
		task.execute(new FileListGetRequestAsyncTaskParams(path, service));
	}

	/** The folder above a PC folder, "root" above a drive. Both '\' and '/' count as separators. */
	static String getParentPath(String path) {
		// Null, empty and "root" all go up to "root", the top of the PC.
		if (path == null || path.length() == 0 || PATH_ROOT.equals(path)) {
			return PATH_ROOT;
		}
		// Worked trace: "C:\Users\a\" loses its trailing '\', the last separator is at index 8,
		// and the result is "C:\Users"; from "C:\Users" the result is "C:\"; from "C:\" it is
		// "root".
		String p = path;
		// Trailing separators are stripped, but at least one character stays, so a lone "/" is not
		// emptied.
		while (p.length() > 1 && (p.endsWith("\\") || p.endsWith("/"))) {
			p = p.substring(0, p.length() - 1);
		}
		// Takes whichever separator comes last, so mixed paths such as "C:\a/b" still give "C:\a".
		int idx = Math.max(p.lastIndexOf('\\'), p.lastIndexOf('/'));
		// No separator left, as with "C:" after "C:\" was stripped, means a drive, whose parent is
		// the drive list; a lone "/" also goes to "root".
		if (idx < 0 || p.equals("/")) {
			return PATH_ROOT;
		}
		String parent = p.substring(0, idx);
		// "/home" gives an empty parent, which becomes "/"; "\x" gives "root".
		if (parent.length() == 0) {
			return p.startsWith("/") ? "/" : PATH_ROOT;
		}
		// "C:" is a drive; its folder is "C:\".
		if (parent.endsWith(":")) {
			// The drive keeps the path's own separator: "C:/x" gives "C:/".
			parent = parent + p.charAt(idx);
		}
		return parent;
	}

	private void showPath() {
		if (tv_Path != null) {
			tv_Path.setText(strCurrentPath == null ? "" : strCurrentPath);
		}
	}

	@Override
	public void onItemClick(int position) {
		// Stale or out-of-range positions from the list are ignored.
		if (adapter == null || position < 0 || position >= adapter.getSize()) {
			return;
		}
		FileInfoItem_PC item = adapter.getItem(position);
		// The dot entry goes up a folder and a folder opens its own path; a tap on a file does
		// nothing here. strCurrentPath only changes once the agent reports the new path through
		// onChangedPath.
		if (item.isDot()) {
			requestFileList(getParentPath(strCurrentPath));
		} else if (item.isDirectory()) {
			requestFileList(item.getStr_FileAbsolutePath());
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.ImageButton_SelectAll) {
			if (adapter != null) {
				// Toggles every row, redraws them and recounts the selection from the adapter.
				isSelectAll = !isSelectAll;
				adapter.selectAll(isSelectAll);
				adapter.notifyDataSetChanged();
				ib_SelectAll.setImageResource(isSelectAll ? R.drawable.fileview_check : R.drawable.fileview_uncheck);
				onChangedFileListSelectedState(adapter.getCurrentSelectedItemCnt(), adapter.getCurrentSelectedItemSize());
			}
		} else if (id == R.id.ImageButton_Back) {
			// At the top ("root"), or before any path is known (null), Back does nothing.
			if (strCurrentPath != null && !PATH_ROOT.equals(strCurrentPath)) {
				requestFileList(getParentPath(strCurrentPath));
			}
		} else if (id == R.id.Button_Refresh) {
			requestFileList(strCurrentPath);
		} else if (id == R.id.Button_Download) {
			// Only the adapter's checked entries are sent; with none checked, a message is shown
			// and nothing is requested.
			List<FileInfoItem_PC> checked = adapter == null ? null : adapter.getCheckAll();
			if (checked == null || checked.isEmpty()) {
				toast(R.string.Cloud_FileDownload_NoList);
				return;
			}
			download(checked, false);
		}
	}

	// ------------------------------------------------------------------ WithAgentPCTabFragmentCallback

	@Override
	public void onFileRequestStart() {
		runOnMain(new Runnable() {
			@Override
			public void run() {
				Activity activity = getActivity();
				// Nothing is shown while the activity is finishing, and a second start is ignored
				// while a dialog is up, so dialogs never stack.
				if (activity == null || activity.isFinishing()) {
					return;
				}
				if (fileRequestProgressDialog != null && fileRequestProgressDialog.isShowing()) {
					return;
				}
				try {
					// Indeterminate and cancelable, so the user can close it; if showing throws,
					// the field stays null.
					fileRequestProgressDialog = ProgressDialog.show(activity, null,
							activity.getString(R.string.pctab_list_loading), true, true);
				} catch (Exception e) {
					fileRequestProgressDialog = null;
				}
			}
		});
	}

	@Override
	public void onFileRequestError() {
		// Error and timeout end the same way: the dialog closes and the list error is shown.
		dismissProgressDialog();
		toast(R.string.pctab_list_error);
	}

	@Override
	public void onFileRequestProgress(final int progressByte) {
		runOnMain(new Runnable() {
			@Override
			public void run() {
				Activity activity = getActivity();
				if (activity != null && fileRequestProgressDialog != null && fileRequestProgressDialog.isShowing()) {
					// Updates the text only while the dialog is still showing; after dismissal the
					// count is dropped.
					fileRequestProgressDialog.setMessage(activity.getString(R.string.pctab_list_loading_count, progressByte));
				}
			}
		});
	}

	@Override
	public void onFileRequestInformation(String information) {
		// The information string is taken as the PC's current path.
		onChangedPath(information);
	}

	@Override
	public void onFileRequestFinish() {
		dismissProgressDialog();
	}

	@Override
	public void onFileRequestChunk(final List<FileInfoItem_PC> list) {
		runOnMain(new Runnable() {
			@Override
			public void run() {
				if (adapter == null) {
					return;
				}
				// Each chunk replaces the whole list (clear, then addAll), so a later chunk
				// supersedes an earlier one; the checks and select-all state are reset and the
				// list scrolls to the top.
				adapter.clear();
				if (list != null) {
					adapter.addAll(list);
				}
				isSelectAll = false;
				if (ib_SelectAll != null) {
					ib_SelectAll.setImageResource(R.drawable.fileview_uncheck);
				}
				adapter.clearCheck();
				if (rv_FileList != null) {
					rv_FileList.scrollToPosition(0);
				}
				if (ll_NoFiles != null) {
					// A list holding only the dot entry counts as empty, so an empty folder shows
					// the "no files" view even though one row exists.
					boolean empty = list == null || list.isEmpty()
							|| (list.size() == 1 && list.get(0).isDot());
					ll_NoFiles.setVisibility(empty ? View.VISIBLE : View.GONE);
				}
				onChangedFileListTotalState();
			}
		});
	}

	@Override
	public void onFileRequestTimeout() {
		dismissProgressDialog();
		toast(R.string.pctab_list_error);
	}

	@Override
	public void onFilelistRequestAbleCancel(char value) {
		// The PC tab has no category filter, so there is nothing to cancel here.
	}

	@Override
	public void onChangedFileListSelectedState(final int fileSessionCount, final long fileSessionFileSize) {
		runOnMain(new Runnable() {
			@Override
			public void run() {
				if (tv_SelectedState != null && getActivity() != null) {
					// The size is turned into readable units by memoryConverse2 before it goes
					// into the string resource.
					tv_SelectedState.setText(getActivity().getString(R.string.pctab_selected_state,
							fileSessionCount, UnitTransfer.getInstance().memoryConverse2(fileSessionFileSize)));
				}
			}
		});
	}

	@Override
	public void onChangedFileListTotalState(final int totalCnt, final long totalFileSize) {
		runOnMain(new Runnable() {
			@Override
			public void run() {
				if (tv_TotalState != null && getActivity() != null) {
					tv_TotalState.setText(getActivity().getString(R.string.pctab_total_state,
							totalCnt, UnitTransfer.getInstance().memoryConverse2(totalFileSize)));
				}
			}
		});
	}

	@Override
	public void onChangedFileListTotalState() {
		// Totals always come from the adapter, so they match whatever rows it holds.
		if (adapter != null) {
			onChangedFileListTotalState(adapter.getTotalItemCnt(), adapter.getTotalItemSize());
		}
	}

	@Override
	public void onChangedPath(final String currentPath) {
		runOnMain(new Runnable() {
			@Override
			public void run() {
				// A null path keeps the current one and only redraws it.
				if (currentPath != null) {
					strCurrentPath = currentPath;
				}
				showPath();
			}
		});
	}

	/**
	 * Called on the receive job's thread when part of a file is already on the phone. Asks whether
	 * to resume it (once per download when "apply to all" is ticked), then answers the agent with
	 * the chosen file pointer and opens the output the job writes to.
	 */
	@Override
	public void onFileAppendReceive(BackgroundService backgroundService, FileReceiveJobRequestMobile receiveJob,
			BufferedOutputStream outputStream, File destFile, FileInfoItem_PC fileItem, boolean isFinish) {
		// Resuming starts at the bytes already on the phone: a 4096-byte partial file gives
		// pointer 4096, and a "no" gives 0.
		boolean resume = askResume(destFile.getName());
		long nFilePointer = resume ? destFile.length() : 0;

		try {
			// Sends the chosen pointer to the agent and gets back the file to write; a null file
			// leaves the job without a new output stream.
			DomainFileInfo info = receiveJob.processStep1Send(outputStream, fileItem, destFile.getAbsolutePath(), nFilePointer);
			File saveFile = info.getFile();
			if (saveFile == null) {
				return;
			}

			// The overload that takes the service is used when FileManager reports an external
			// URI; both receive the negated resume flag.
			if (!FileManager.getInstance().isExternelURI(backgroundService)) {
				receiveJob.setFileOutputStream(DocumentUtil.getOutputStream(saveFile, !resume));
			} else {
				receiveJob.setFileOutputStream(DocumentUtil.getOutputStream(backgroundService, saveFile, !resume));
			}

			// The resume point is recorded only for UDP version 2 or later and when an agent is
			// selected.
			if (backgroundService.getSessionInformation().getUdpVersion() >= 2
					&& backgroundService.getSelectedAgentInfo() != null) {
				AutoSendingUtil.getInstance().putRecvJump(backgroundService, backgroundService.getSelectedAgentInfo().getStrMac(),
						fileItem.getStr_FileAbsolutePath(), saveFile.getAbsolutePath());
			}
		} catch (Exception e) {
			// Any failure here is only logged; the job goes on with whatever output state it has.
			Log.d(TAG, "onFileAppendReceive: " + e.toString());
		}
	}

	/**
	 * Blocks the calling (job) thread until the user answers. Without a screen to ask on, or when
	 * no answer comes in time, the file is received again from the start.
	 */
	private boolean askResume(final String fileName) {
		// A kept "apply to all" answer is reused without showing anything.
		if (isAppendAnswerKept) {
			return keptAppendAnswer;
		}
		final Activity activity = getActivity();
		// With no screen to ask on, the answer is "no", so the file starts from zero.
		if (activity == null || activity.isFinishing() || !isAdded()) {
			return false;
		}

		boolean[] answer = askAppend(activity, fileName);
		// "Apply to all" keeps whichever answer came with it, including a "no" caused by the
		// timeout.
		boolean[] applyAll = {answer[1]};
		if (applyAll[0]) {
			isAppendAnswerKept = true;
			keptAppendAnswer = answer[0];
		}
		return answer[0];
	}

	/**
	 * Asks on the screen whether a file partly at the other end goes on from there, and blocks the
	 * calling (job) thread until the user answers: {resume, apply to all}. No answer in time is no.
	 */
	static boolean[] askAppend(final Activity activity, final String fileName) {
		// Released by OK or Cancel, by a failure to show, or when showing returns null, so the
		// wait only runs its full length when the user does not answer. Must not be called on the
		// main thread: the wait would block the clicks it waits for and always end in the timeout.
		final CountDownLatch latch = new CountDownLatch(1);
		// One-element arrays let the inner callbacks write results that the waiting thread reads
		// after the latch opens.
		final boolean[] answer = {false};
		final boolean[] applyAll = {false};
		final DialogTwoButton[] shown = {null};

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					shown[0] = DialogTwoButtonUtil.getInstance().showFileAppendSend(activity, fileName,
							new TwoButtonDialogOKCallback() {
								@Override
								public void onOK(DialogTwoButton dialog) {
									answer[0] = true;
									latch.countDown();
								}
							},
							new TwoButtonDialogCancelCallback() {
								@Override
								public void onCancel(DialogTwoButton dialog) {
									answer[0] = false;
									latch.countDown();
								}
							},
							new TwoButtonDialogCheckboxCallback() {
								@Override
								public void onCheck(DialogTwoButton dialog, boolean isCheck) {
									// The checkbox only records its state; only OK or Cancel opens
									// the latch.
									applyAll[0] = isCheck;
								}
							}, null);
				} catch (Exception e) {
					latch.countDown();
				}
				// No dialog to answer, so the latch opens at once and the answer stays "no".
				if (shown[0] == null) {
					latch.countDown();
				}
			}
		});

		try {
			// Waits up to 60 seconds. On timeout the answer is "no" and the dialog is closed on
			// the UI thread, so a late tap only changes arrays that are no longer read.
			if (!latch.await(APPEND_ANSWER_TIMEOUT_SEC, TimeUnit.SECONDS)) {
				answer[0] = false;
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (shown[0] != null && shown[0].isShowing()) {
							shown[0].dismiss();
						}
					}
				});
			}
		} catch (InterruptedException e) {
			// Restores the interrupt flag for the job thread and answers "no".
			Thread.currentThread().interrupt();
			answer[0] = false;
		}

		// Example: the box is ticked but no button is pressed in time, which gives {false, true},
		// and askResume then keeps "no" for the rest of the download.
		return new boolean[] {answer[0], applyAll[0]};
	}
}
