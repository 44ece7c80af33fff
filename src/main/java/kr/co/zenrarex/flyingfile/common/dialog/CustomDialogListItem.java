/*
 * Holds a caption and an optional icon resource id for one dialog list row, where 0 means no icon
 * and the adapter hides the icon view.
 */
package kr.co.zenrarex.flyingfile.common.dialog;

/**
 * One row of a CustomDialogListAdapter: a caption and an optional icon resource (0 = no icon).
 */
public class CustomDialogListItem {

    private String strText;
    private int nIconRes;

    public CustomDialogListItem(String strText) {
        this(strText, 0);
    }

    public CustomDialogListItem(String strText, int nIconRes) {
        this.strText = strText;
        this.nIconRes = nIconRes;
    }

    public String getText() {
        return strText;
    }

    public void setText(String strText) {
        this.strText = strText;
    }

    public int getIconRes() {
        return nIconRes;
    }

    public void setIconRes(int nIconRes) {
        this.nIconRes = nIconRes;
    }

    /**
     * Returns the caption, so a plain ArrayAdapter rendering of this item also shows it; it is
     * null if the caption is null.
     */
    @Override
    public String toString() {
        return strText;
    }
}
