package kr.co.zenrarex.flyingfile.custom;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import kr.co.zenrarex.flyingfile.R;
import kr.co.zenrarex.flyingfile.adapter.BaseFileAdapter;
import kr.co.zenrarex.flyingfile.view.listener.OnSortConfListener;
import kr.co.zenrarex.util.SharedPreferenceUtil;

/**
 * Sort options panel of the file lists. One row per order (name, date modified, size, date
 * taken), each with an ascending and a descending choice; the current order is marked. A tap
 * saves the order for the current category tab (SharedPreferenceUtil.setSort, codes 10/20 name,
 * 30/40 date, 50/60 size, 70/80 date taken, the lower one ascending) and tells the
 * OnSortConfListener, which re-sorts the list and closes the panel with toggleShow.
 *
 * Name and size are not offered in the dated section mode (sections group by day), and date
 * taken only on the picture (1) and video (3) tabs, where the media store knows it.
 * The panel is built in code; layouts only place it (id SortConfLayout_SortConfLayout).
 */
public class SortConfLayout extends LinearLayout implements View.OnClickListener {

	/**
	 * Told after toggleShow with the new state: true when the panel is now shown.
	 */
	public interface ToggleLisener {
		void onToggle(boolean isShow);
	}

	private static final int[] SORT_CODES = {10, 20, 30, 40, 50, 60, 70, 80};
	private static final int TAB_PICTURE = 1;
	private static final int TAB_MOVIE = 3;

	private OnSortConfListener listener = null;
	private int nTab = 0;
	private int nSort = 40;
	private int nListMode = BaseFileAdapter.MODE.LISTVIEW.ordinal();
	private int themeColor = -1;

	private final TextView[] options = new TextView[SORT_CODES.length];
	private final LinearLayout[] rows = new LinearLayout[4];

	public SortConfLayout(Context context) {
		super(context);
		init();
	}

	public SortConfLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SortConfLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	private int dp(int value) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
	}

	private void init() {
		setOrientation(VERTICAL);
		setBackgroundColor(Color.WHITE);
		setClickable(true);
		setPadding(dp(12), dp(6), dp(12), dp(6));

		int[] labels = {R.string.filebrowser_sort_name, R.string.filebrowser_sort_date, R.string.filebrowser_sort_size, R.string.filebrowser_sort_taken};
		int[] choices = {R.string.filebrowser_sort_name_asc, R.string.filebrowser_sort_name_desc,
				R.string.filebrowser_sort_date_asc, R.string.filebrowser_sort_date_desc,
				R.string.filebrowser_sort_size_asc, R.string.filebrowser_sort_size_desc,
				R.string.filebrowser_sort_date_asc, R.string.filebrowser_sort_date_desc};

		for (int row = 0; row < rows.length; row++) {
			LinearLayout line = new LinearLayout(getContext());
			line.setOrientation(HORIZONTAL);
			line.setGravity(Gravity.CENTER_VERTICAL);
			line.setMinimumHeight(dp(44));

			TextView label = new TextView(getContext());
			label.setText(labels[row]);
			label.setTextColor(getResources().getColor(R.color.dialog_content_textcolor));
			label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
			line.addView(label, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

			for (int k = 0; k < 2; k++) {
				int index = row * 2 + k;
				TextView option = new TextView(getContext());
				option.setText(choices[index]);
				option.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
				option.setGravity(Gravity.CENTER_VERTICAL);
				option.setCompoundDrawablePadding(dp(4));
				option.setPadding(dp(8), dp(8), dp(8), dp(8));
				option.setTag(SORT_CODES[index]);
				option.setOnClickListener(this);
				options[index] = option;
				line.addView(option, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
			}
			rows[row] = line;
			addView(line, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		refresh();
	}

	public void setOnSortConfListener(OnSortConfListener listener) {
		this.listener = listener;
	}

	/**
	 * -1 gives the lime theme (phone-to-phone screen), any other value the blue one.
	 */
	public void setThemeColor(int color) {
		this.themeColor = color;
		refresh();
	}

	/**
	 * Category tab whose order is shown and saved.
	 */
	public void setTab(int tab) {
		this.nTab = tab;
		refresh();
	}

	/**
	 * Sets the marked order, the tab and its list mode (BaseFileAdapter.MODE ordinal); isShow
	 * true also opens the panel.
	 */
	public void initSortConf(int sort, int tab, int listMode, boolean isShow) {
		this.nSort = sort;
		this.nTab = tab;
		this.nListMode = listMode;
		refresh();
		if (isShow) {
			setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Opens or closes the panel for tab. Opening re-reads the tab's saved order and list mode.
	 */
	public void toggleShow(ToggleLisener toggleLisener, int tab) {
		this.nTab = tab;
		boolean show = getVisibility() != View.VISIBLE;
		if (show) {
			try {
				nSort = SharedPreferenceUtil.getInstance().getSort(getContext(), tab);
				nListMode = SharedPreferenceUtil.getInstance().getTab(getContext(), tab);
			} catch (Exception e) {
				// keep the values given by initSortConf
			}
			refresh();
			setVisibility(View.VISIBLE);
			bringToFront();
		} else {
			setVisibility(View.GONE);
		}
		if (toggleLisener != null) {
			toggleLisener.onToggle(show);
		}
	}

	private void refresh() {
		if (rows[0] == null) {
			return;
		}
		boolean section = nListMode == BaseFileAdapter.MODE.SECTION.ordinal();
		boolean taken = nTab == TAB_PICTURE || nTab == TAB_MOVIE;
		rows[0].setVisibility(section ? View.GONE : View.VISIBLE);
		rows[1].setVisibility(View.VISIBLE);
		rows[2].setVisibility(section ? View.GONE : View.VISIBLE);
		rows[3].setVisibility(taken ? View.VISIBLE : View.GONE);

		int checked = themeColor == -1 ? R.drawable.radio_check : R.drawable.radio_check_blue;
		int selectedColor = themeColor == -1 ? Color.parseColor("#7CB342") : getResources().getColor(R.color.notice_title_color);
		for (int i = 0; i < options.length; i++) {
			boolean selected = SORT_CODES[i] == nSort;
			options[i].setCompoundDrawablesWithIntrinsicBounds(selected ? checked : R.drawable.radio_uncheck, 0, 0, 0);
			options[i].setTextColor(selected ? selectedColor : getResources().getColor(R.color.notice_title_color2));
		}
	}

	@Override
	public void onClick(View v) {
		Object tag = v.getTag();
		if (!(tag instanceof Integer)) {
			return;
		}
		int sort = (Integer) tag;
		nSort = sort;
		SharedPreferenceUtil.getInstance().setSort(getContext(), nTab, sort);
		refresh();

		if (listener == null) {
			return;
		}
		// The lower code of each pair is the ascending one.
		boolean isAsc = (sort / 10) % 2 == 1;
		switch (sort) {
			case 10:
			case 20:
				listener.onSortNameConf(isAsc);
				break;
			case 30:
			case 40:
				listener.onSortDateConf(isAsc);
				break;
			case 50:
			case 60:
				listener.onSortSizeConf(isAsc);
				break;
			case 70:
			case 80:
				listener.onSortTakenConf(isAsc);
				break;
		}
	}
}
