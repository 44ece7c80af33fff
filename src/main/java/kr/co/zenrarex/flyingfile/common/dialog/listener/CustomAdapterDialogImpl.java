package kr.co.zenrarex.flyingfile.common.dialog.listener;

/**
 * Row tap of a CustomDialogListAdapter. position is the index of the tapped item in the adapter,
 * in the order the items were added.
 */
public interface CustomAdapterDialogImpl {
	void setOnClick(int position);
}
