package kr.co.zenrarex.flyingfile.common.dialog;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import kr.co.zenrarex.flyingfile.R;
import kr.co.zenrarex.flyingfile.component.bottomsheet.BottomItem;
import kr.co.zenrarex.util.SharedPreferenceUtil;
import kr.co.zenrarex.util.UnitTransfer;

/**
 * Progress window of a file-id transfer, for the sender (FileIDUploadFragment: shows the new id
 * with Copy and Share buttons while waiting for the receiver) and for the receiver
 * (DownloadHelper: Cancel, then Close and, for a resumable download, Continue).
 * <p>
 * The buttons keep the ids R.id.Button_Cancel, R.id.Button_Close and R.id.Button_Continue, and
 * their listeners receive the button itself, so one listener can tell them apart by id. Every
 * setter may be called from any thread; the views are updated on the main thread. After
 * setFinish, progress updates are ignored.
 */
public class FileTransferDialog extends FlyingFileDialog implements View.OnClickListener {

	private final Handler uiHandler = new Handler(Looper.getMainLooper());

	private final boolean isDownload;
	/** True when the transfer cannot be resumed, so Continue is never offered. */
	private final boolean isCancelMode;
	private final String strPrefName;

	private int nTotalCount;
	private int nSuccessedCnt = 0;
	private int nJumpCnt = 0;
	private int nCurrentIndex = 0;
	private boolean isRealTime = false;
	private boolean isServerConnect = false;
	private volatile boolean isFinish = false;
	private boolean isFail = false;
	private boolean isCanceled = false;
	private boolean isCheck = false;
	private String strFileID = null;

	private TextView tv_Title;
	private TextView tv_ServerDescription;
	private LinearLayout ll_FileID;
	private TextView tv_FileID;
	private Button btn_Copy;
	private TextView tv_Target;
	private TextView tv_CurrentFileName;
	private ProgressBar pBar_Progress;
	private TextView tv_Count;
	private TextView tv_Percentage;
	private TextView tv_DefaultPath;
	private CheckBox cb_AutoClose;
	private Button btn_Share;
	private Button btn_Continue;
	private Button btn_Cancel;
	private Button btn_Close;

	private View.OnClickListener cancelListener = null;
	private View.OnClickListener closeListener = null;
	private View.OnClickListener continueListener = null;
	private View.OnClickListener shareListener = null;
	private View.OnClickListener copyListener = null;

	/**
	 * @param nTotalCount number of files (0 when not known yet; see setnTotalCount)
	 * @param isDownload  true on the receiving side
	 * @param isCancel    true when the transfer cannot be continued later (no Continue button)
	 * @param strPrefName preference name of the resume cache ("FLYINGFILE")
	 */
	public FileTransferDialog(Context context, int nTotalCount, boolean isDownload, boolean isCancel, String strPrefName) {
		super(context, R.style.CustomDialog);
		this.nTotalCount = nTotalCount;
		this.isDownload = isDownload;
		this.isCancelMode = isCancel;
		this.strPrefName = strPrefName;

		setContentView(R.layout.view_dialog_filetransfer);
		setCancelable(false);

		tv_Title = (TextView) findViewById(R.id.TextView_Title);
		tv_ServerDescription = (TextView) findViewById(R.id.tv_server_description);
		ll_FileID = (LinearLayout) findViewById(R.id.LinearLayout_FileTransferFileID);
		tv_FileID = (TextView) findViewById(R.id.TextView_FileTransferFileID);
		btn_Copy = (Button) findViewById(R.id.Button_FileTransferCopy);
		tv_Target = (TextView) findViewById(R.id.TextView_FileTransferTarget);
		tv_CurrentFileName = (TextView) findViewById(R.id.TextView_CurrentFileName);
		pBar_Progress = (ProgressBar) findViewById(R.id.ProgressBar_Progress);
		tv_Count = (TextView) findViewById(R.id.TextView_FileTransferCount);
		tv_Percentage = (TextView) findViewById(R.id.TextView_Percentage);
		tv_DefaultPath = (TextView) findViewById(R.id.TextView_DefaultPath);
		cb_AutoClose = (CheckBox) findViewById(R.id.CheckBox_FileTransferAutoClose);
		btn_Share = (Button) findViewById(R.id.Button_FileTransferShare);
		btn_Continue = (Button) findViewById(R.id.Button_Continue);
		btn_Cancel = (Button) findViewById(R.id.Button_Cancel);
		btn_Close = (Button) findViewById(R.id.Button_Close);

		btn_Copy.setOnClickListener(this);
		btn_Share.setOnClickListener(this);
		btn_Continue.setOnClickListener(this);
		btn_Cancel.setOnClickListener(this);
		btn_Close.setOnClickListener(this);

		isCheck = SharedPreferenceUtil.getInstance().getFileTransferDialogAutoClose(context);
		cb_AutoClose.setChecked(isCheck);
		cb_AutoClose.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				isCheck = isChecked;
				SharedPreferenceUtil.getInstance().setFileTransferDialogAutoClose(getContext(), isChecked);
			}
		});

		tv_Title.setText(getContext().getString(isDownload ? R.string.Dialog_FileDownloading : R.string.Dialog_FileUpLoad));
		tv_CurrentFileName.setText(getContext().getString(R.string.FileTransferWait));
		pBar_Progress.setMax(1000);
		pBar_Progress.setProgress(0);
		showCount();
	}

	private void runOnUi(Runnable r) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			r.run();
		} else {
			uiHandler.post(r);
		}
	}

	@Override
	public void onClick(View v) {
		View.OnClickListener target = null;
		int id = v.getId();
		if (id == R.id.Button_Cancel) {
			target = cancelListener;
		} else if (id == R.id.Button_Close) {
			target = closeListener;
			if (target == null) {
				dismiss();
				return;
			}
		} else if (id == R.id.Button_Continue) {
			target = continueListener;
		} else if (id == R.id.Button_FileTransferShare) {
			target = shareListener;
		} else if (id == R.id.Button_FileTransferCopy) {
			target = copyListener;
		}
		if (target != null) {
			target.onClick(v);
		}
	}

	/* ---------------------------------------------------------------- titles and captions */

	@Override
	public void setTitle(final CharSequence title) {
		runOnUi(new Runnable() {
			@Override
			public void run() {
				tv_Title.setText(title);
			}
		});
	}

	/**
	 * Shows or hides the note that the files go through the relay server.
	 */
	public void setServerConnect(final boolean isServer) {
		this.isServerConnect = isServer;
		runOnUi(new Runnable() {
			@Override
			public void run() {
				tv_ServerDescription.setVisibility(isServer ? View.VISIBLE : View.GONE);
			}
		});
	}

	public boolean isServerConnect() {
		return isServerConnect;
	}

	/**
	 * Shows the favourite device the files are sent to.
	 */
	public void setSelectDirect(final BottomItem item) {
		runOnUi(new Runnable() {
			@Override
			public void run() {
				if (item == null) {
					tv_Target.setVisibility(View.GONE);
				} else {
					tv_Target.setText(getContext().getString(R.string.fileid_dialog_target, item.getDeviceName()));
					tv_Target.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	/**
	 * Shows the file id the receiver has to type in, with a Copy button calling copyListener.
	 *
	 * @param isDirect true when the id was pushed straight to a chosen device
	 */
	public void setFileID(final String fileid, final boolean isDirect, View.OnClickListener copyListener) {
		this.strFileID = fileid;
		this.copyListener = copyListener;
		runOnUi(new Runnable() {
			@Override
			public void run() {
				tv_FileID.setText(fileid);
				ll_FileID.setVisibility(fileid != null ? View.VISIBLE : View.GONE);
			}
		});
	}

	public String getFileID() {
		return strFileID;
	}

	public void setDownloadPath(final String path) {
		runOnUi(new Runnable() {
			@Override
			public void run() {
				if (path == null) {
					tv_DefaultPath.setVisibility(View.GONE);
				} else {
					tv_DefaultPath.setText(getContext().getString(R.string.fileid_dialog_path, path));
					tv_DefaultPath.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	/* ---------------------------------------------------------------- buttons */

	public void setOnCancelListener(final String caption, View.OnClickListener listener) {
		this.cancelListener = listener;
		runOnUi(new Runnable() {
			@Override
			public void run() {
				btn_Cancel.setText(caption);
				if (!isFinish) {
					btn_Cancel.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	public void setOnCloseListener(final String caption, View.OnClickListener listener) {
		this.closeListener = listener;
		runOnUi(new Runnable() {
			@Override
			public void run() {
				btn_Close.setText(caption);
			}
		});
	}

	/**
	 * Continue is offered after a cancel or a failure, unless the dialog was made in cancel mode.
	 */
	public void setOnContinueListener(final String caption, View.OnClickListener listener) {
		this.continueListener = listener;
		runOnUi(new Runnable() {
			@Override
			public void run() {
				btn_Continue.setText(caption);
				updateButtons();
			}
		});
	}

	/**
	 * Share button (send the id to a friend), shown until the transfer ends.
	 */
	public void setOnSendToFriendsListener(final String caption, View.OnClickListener listener) {
		this.shareListener = listener;
		runOnUi(new Runnable() {
			@Override
			public void run() {
				btn_Share.setText(caption);
				updateButtons();
			}
		});
	}

	private void updateButtons() {
		if (isFinish) {
			btn_Cancel.setVisibility(View.GONE);
			btn_Close.setVisibility(View.VISIBLE);
			btn_Share.setVisibility(View.GONE);
			boolean canContinue = continueListener != null && !isCancelMode && (isFail || isCanceled);
			btn_Continue.setVisibility(canContinue ? View.VISIBLE : View.GONE);
		} else {
			btn_Cancel.setVisibility(View.VISIBLE);
			btn_Close.setVisibility(View.GONE);
			btn_Continue.setVisibility(View.GONE);
			btn_Share.setVisibility(shareListener != null ? View.VISIBLE : View.GONE);
		}
	}

	/* ---------------------------------------------------------------- counts and progress */

	public void setnTotalCount(int nTotalCount) {
		this.nTotalCount = nTotalCount;
		runOnUi(new Runnable() {
			@Override
			public void run() {
				showCount();
			}
		});
	}

	public int getnTotalCount() {
		return nTotalCount;
	}

	public void setRealTime(boolean isRealTime) {
		this.isRealTime = isRealTime;
	}

	public boolean isRealTime() {
		return isRealTime;
	}

	public void setJumpCnt(int jumpCnt) {
		this.nJumpCnt = jumpCnt;
	}

	public int getJumpCnt() {
		return nJumpCnt;
	}

	/**
	 * Shows a message in place of the file name, with the file count "current / total".
	 */
	public void setProgressFileCnt(final int current, final int total, final String msg) {
		this.nCurrentIndex = current;
		this.nTotalCount = total;
		runOnUi(new Runnable() {
			@Override
			public void run() {
				if (msg != null) {
					tv_CurrentFileName.setText(msg);
				}
				tv_Count.setText(current + " / " + total);
			}
		});
	}

	/**
	 * @param name    file being transferred, or null at the start (shows the waiting text)
	 * @param index   index of that file (0-based)
	 * @param current bytes done over all files
	 * @param total   bytes of all files
	 * @param target  unused path of the file, kept for the callers' form
	 */
	public void setProgress(final String name, final int index, final long current, final long total, String target) {
		if (isFinish) {
			return;
		}
		this.nCurrentIndex = index;
		this.nSuccessedCnt = Math.max(this.nSuccessedCnt, index);
		runOnUi(new Runnable() {
			@Override
			public void run() {
				if (isFinish) {
					return;
				}
				if (name == null) {
					tv_CurrentFileName.setText(getContext().getString(R.string.FileTransferWait));
				} else {
					tv_CurrentFileName.setText(name);
				}
				int permil = 0;
				if (total > 0) {
					long c = Math.max(0, Math.min(current, total));
					permil = (int) (c * 1000 / total);
				}
				pBar_Progress.setProgress(permil);
				String size = UnitTransfer.getInstance().memoryConverse2(Math.max(0, current)) + " / "
						+ UnitTransfer.getInstance().memoryConverse2(Math.max(0, total));
				tv_Percentage.setText(size + "  " + (permil / 10) + "%");
				showCount();
			}
		});
	}

	private void showCount() {
		if (nTotalCount > 0) {
			int shown = Math.min(nCurrentIndex + 1, nTotalCount);
			tv_Count.setText(shown + " / " + nTotalCount);
		} else {
			tv_Count.setText("");
		}
	}

	/* ---------------------------------------------------------------- end of the transfer */

	/**
	 * Ends the transfer with every file counted as done on success, or with the last known count
	 * otherwise.
	 */
	public void setFinish(boolean isFail, boolean isCancel) {
		setFinish(isFail, isCancel, (isFail || isCancel) ? nSuccessedCnt : nTotalCount);
	}

	/**
	 * Ends the transfer: shows the outcome and the counts, hides Cancel and Share, shows Close
	 * (and Continue where allowed).
	 *
	 * @param isFail        the transfer broke off
	 * @param isCancel      the user cancelled it
	 * @param nSuccessedCnt files that arrived completely
	 */
	public void setFinish(final boolean isFail, final boolean isCancel, int nSuccessedCnt) {
		this.isFinish = true;
		this.isFail = isFail;
		this.isCanceled = isCancel;
		this.nSuccessedCnt = Math.max(0, nTotalCount > 0 ? Math.min(nSuccessedCnt, nTotalCount) : nSuccessedCnt);
		runOnUi(new Runnable() {
			@Override
			public void run() {
				Context c = getContext();
				int kind = isCancel ? R.string.FileDownloadDialog_FileTransCancel
						: (isFail ? R.string.FileDownloadDialog_FileTransFail : R.string.FileDownloadDialog_FileTransSuccess);
				int success = FileTransferDialog.this.nSuccessedCnt;
				String text = String.format("%s : %s %d ( %s %d / %s %d )", c.getString(kind),
						c.getString(R.string.FileDownloadDialog_All), nTotalCount,
						c.getString(R.string.FileDownloadDialog_Success), success,
						c.getString(R.string.FileDownloadDialog_Fail), Math.max(0, nTotalCount - success));
				if (nJumpCnt > 0) {
					text = text + "\n" + String.format("[%s] %d", c.getString(R.string.file_different_jump), nJumpCnt);
				}
				tv_CurrentFileName.setText(text);
				if (!isFail && !isCancel) {
					pBar_Progress.setProgress(1000);
					tv_Percentage.setText("100%");
				}
				updateButtons();
			}
		});
	}

	public boolean isFinish() {
		return isFinish;
	}

	/**
	 * True once the transfer ended without failure or cancel.
	 */
	public boolean isSuccess() {
		return isFinish && !isFail && !isCanceled;
	}

	public boolean isCanceled() {
		return isCanceled;
	}

	public int getnSuccessedCnt() {
		return nSuccessedCnt;
	}

	/**
	 * Whether the user asked for this window to close by itself when the transfer is done.
	 */
	public boolean isCheck() {
		return isCheck;
	}

	public boolean isDownload() {
		return isDownload;
	}

	public String getStrPrefName() {
		return strPrefName;
	}
}
