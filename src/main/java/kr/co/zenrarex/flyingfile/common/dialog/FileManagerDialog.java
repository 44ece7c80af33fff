/*
 * Builds, in code, a progress dialog for a local copy or move that the user cannot dismiss, and
 * refreshes it from changePro. The constructor fixes the title and totals. changePro stores the
 * file name, byte count and file count in fields and calls update, which does nothing until
 * onCreate has created the views. onCreate then calls update itself, so values given before the
 * dialog is shown still appear. The cancel button forwards to the listener from
 * setOnCancelListener and then disables itself.
 */
package kr.co.zenrarex.flyingfile.common.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import kr.co.zenrarex.flyingfile.R;
import kr.co.zenrarex.util.UnitTransfer;

/**
 * Progress of a local copy or move (FileUtil.FileManager): title, the file being written, a bar
 * over the total bytes, "files done / total" and "bytes done / total", and a cancel button. The
 * view is built in code.
 */
public class FileManagerDialog extends Dialog {

	private final String strTitle;
	private final int totalCnt;
	private final long totalSize;

	private TextView tv_Title;
	private TextView tv_FileName;
	private TextView tv_Count;
	private TextView tv_Size;
	private ProgressBar pb_Progress;
	private Button btn_Cancel;
	private View.OnClickListener cancelListener;

	// Values given before onCreate are shown once the views exist.
	private String curName = "";
	private long curSize = 0;
	private int curCnt = 0;

	public FileManagerDialog(Context context, String strTitle, int totalCnt, long totalSize) {
		super(context, R.style.CustomDialog);
		this.strTitle = strTitle;
		this.totalCnt = totalCnt;
		this.totalSize = totalSize;
	}

	/**
	 * Converts dip to pixels with the display density, truncating; at density 2.0, dp(20) gives
	 * 40.
	 */
	private int dp(int value) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getContext().getResources().getDisplayMetrics());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Neither the back key nor a touch outside closes the dialog, so only the cancel listener
		// can stop the operation it tracks.
		setCancelable(false);
		setCanceledOnTouchOutside(false);

		LinearLayout root = new LinearLayout(getContext());
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(Color.WHITE);
		root.setPadding(dp(20), dp(16), dp(20), dp(12));

		tv_Title = new TextView(getContext());
		tv_Title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		tv_Title.setTextColor(getContext().getResources().getColor(R.color.notice_title_color));
		tv_Title.setText(strTitle);
		root.addView(tv_Title);

		tv_FileName = new TextView(getContext());
		tv_FileName.setSingleLine(true);
		tv_FileName.setTextColor(getContext().getResources().getColor(R.color.dialog_content_textcolor));
		tv_FileName.setPadding(0, dp(12), 0, dp(6));
		root.addView(tv_FileName);

		pb_Progress = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
		// A maximum of 1000 gives per-mille resolution; update scales the byte count into 0..1000.
		pb_Progress.setMax(1000);
		root.addView(pb_Progress, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		LinearLayout info = new LinearLayout(getContext());
		info.setOrientation(LinearLayout.HORIZONTAL);
		tv_Count = new TextView(getContext());
		tv_Count.setTextColor(getContext().getResources().getColor(R.color.notice_title_color2));
		tv_Size = new TextView(getContext());
		tv_Size.setTextColor(getContext().getResources().getColor(R.color.notice_title_color2));
		tv_Size.setGravity(Gravity.END);
		info.addView(tv_Count, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		info.addView(tv_Size, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		root.addView(info);

		btn_Cancel = new Button(getContext());
		btn_Cancel.setText(R.string.Caption_Button_Cancel);
		btn_Cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (cancelListener != null) {
					cancelListener.onClick(v);
				}
				// Disabling after the listener call stops repeated taps from firing it again;
				// nothing in this class re-enables the button.
				btn_Cancel.setEnabled(false);
			}
		});
		LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		buttonParams.gravity = Gravity.END;
		buttonParams.topMargin = dp(8);
		root.addView(btn_Cancel, buttonParams);

		setContentView(root);
		if (getWindow() != null) {
			getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			// Sizes the window to 85% of the screen width, so a 1080 px wide screen gives 918 px.
			getWindow().setLayout((int) (getContext().getResources().getDisplayMetrics().widthPixels * 0.85), ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		// Shows any values that changePro stored before the views existed.
		update();
	}

	/**
	 * Cancel button. The copy stops after the chunk being written.
	 */
	public void setOnCancelListener(View.OnClickListener listener) {
		this.cancelListener = listener;
	}

	/**
	 * Shows the file being written, the bytes written so far and the number of files done.
	 */
	public void changePro(String name, long curSize, int curCnt) {
		this.curName = name == null ? "" : name;
		this.curSize = curSize;
		this.curCnt = curCnt;
		update();
	}

	private void update() {
		// The views are null until onCreate runs; the fields keep the latest values for that first
		// update.
		if (tv_FileName == null) {
			return;
		}
		tv_FileName.setText(curName);
		// Shows curCnt + 1 as the file in progress, capped at totalCnt, or at 1 when totalCnt is
		// 0. With curCnt 2 and totalCnt 5 this gives "3 / 5"; with curCnt 5 it stays at "5 / 5".
		int done = Math.min(curCnt + 1, Math.max(totalCnt, 1));
		tv_Count.setText(done + " / " + totalCnt);
		UnitTransfer unit = UnitTransfer.getInstance();
		// Caps the shown byte count at totalSize, so the left side never exceeds the right.
		tv_Size.setText(unit.memoryConverse2(Math.min(curSize, totalSize)) + " / " + unit.memoryConverse2(totalSize));
		// Per-mille of the total bytes, so 300 of 1200 bytes gives 250. A totalSize of 0 leaves
		// the bar at 0 instead of dividing by zero.
		int progress = totalSize > 0 ? (int) Math.min(1000, curSize * 1000 / totalSize) : 0;
		pb_Progress.setProgress(progress);
	}
}
