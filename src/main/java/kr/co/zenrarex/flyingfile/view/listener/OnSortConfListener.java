package kr.co.zenrarex.flyingfile.view.listener;

/**
 * Told by SortConfLayout which order the user picked. The choice is already saved for the tab
 * (SharedPreferenceUtil.setSort) when these are called.
 */
public interface OnSortConfListener {

	/** by name (sort 10 ascending, 20 descending) */
	void onSortNameConf(boolean isAsc);

	/** by last modified date (30 oldest first, 40 newest first) */
	void onSortDateConf(boolean isAsc);

	/** by size (50 smallest first, 60 largest first) */
	void onSortSizeConf(boolean isAsc);

	/** by date taken (70 oldest first, 80 newest first) */
	void onSortTakenConf(boolean isAsc);
}
