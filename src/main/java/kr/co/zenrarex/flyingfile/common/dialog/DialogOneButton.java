package kr.co.zenrarex.flyingfile.common.dialog;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import kr.co.zenrarex.flyingfile.R;

/**
 * Message dialog with one button on the blue layout. It can also carry a list (setAdapter) and a
 * check row (getCheckImageButton). The views are built in the constructor, so every setter works
 * before and after show(). The OK button does nothing until setOnOkListener is called; the
 * listener may be attached after show().
 */
public class DialogOneButton extends FlyingFileDialog implements View.OnClickListener {

    /** Type 1: normal dialog. */
    public static final int TYPE_NORMAL = 1;
    /** Type 2: warning dialog, its title is drawn in the warning colour. */
    public static final int TYPE_WARNING = 2;

    /**
     * The dialog created last, so that a screen that goes away can close it. Cleared when that
     * dialog is dismissed.
     */
    public static DialogOneButton instance = null;

    private TextView tv_Title;
    private TextView tv_Contents;
    private ListView lv_DialogList;
    private LinearLayout ll_Check;
    private View ll_CheckMargin;
    private ImageButton ib_Check;
    private TextView tv_CheckContents;
    private Button btn_Ok;

    private View.OnClickListener okListener = null;
    private final int type;

    public DialogOneButton(Context context, String strTitle, String strContents, int gravity, int type) {
        this(context, strTitle, strContents, gravity, true, type);
    }

    public DialogOneButton(Context context, String strTitle, String strContents, int gravity, boolean cancelable, int type) {
        super(context, R.style.CustomDialog);
        this.type = type;

        setContentView(R.layout.view_dialog_onebutton_blue);

        tv_Title = (TextView) findViewById(R.id.TextView_Title);
        tv_Contents = (TextView) findViewById(R.id.TextView_Contents);
        lv_DialogList = (ListView) findViewById(R.id.ListView_DialogList);
        ll_Check = (LinearLayout) findViewById(R.id.LinearLayout_Check);
        ll_CheckMargin = findViewById(R.id.LinearLayout_CheckMargin);
        ib_Check = (ImageButton) findViewById(R.id.ImageButton_Check);
        tv_CheckContents = (TextView) findViewById(R.id.TextView_CheckContents);
        btn_Ok = (Button) findViewById(R.id.Button_Ok);

        hide(R.id.TextView_GroupName);
        hide(R.id.TextView_GroupName2);
        hide(R.id.TextView_Contents_Left);

        setTitleText(strTitle);
        setContentsText(strContents);
        if (tv_Contents != null) {
            tv_Contents.setGravity(gravity);
        }
        if (type == TYPE_WARNING && tv_Title != null) {
            tv_Title.setTextColor(Color.rgb(0xE0, 0x40, 0x30));
        }

        if (lv_DialogList != null) {
            lv_DialogList.setVisibility(View.GONE);
        }
        if (ll_Check != null) {
            ll_Check.setVisibility(View.GONE);
        }
        if (ll_CheckMargin != null) {
            ll_CheckMargin.setVisibility(View.GONE);
        }
        if (btn_Ok != null) {
            btn_Ok.setOnClickListener(this);
        }

        setCancelable(cancelable);
        setCanceledOnTouchOutside(cancelable);

        instance = this;
    }

    private void hide(int id) {
        View v = findViewById(id);
        if (v != null) {
            v.setVisibility(View.GONE);
        }
    }

    public int getType() {
        return type;
    }

    /** A null or empty title hides the title row. */
    public void setTitleText(String strTitle) {
        if (tv_Title == null) return;
        tv_Title.setText(strTitle);
        tv_Title.setVisibility(strTitle == null || strTitle.length() == 0 ? View.GONE : View.VISIBLE);
    }

    /** A null message hides the message row (used by list dialogs). */
    public void setContentsText(CharSequence strContents) {
        if (tv_Contents == null) return;
        tv_Contents.setText(strContents);
        tv_Contents.setVisibility(strContents == null ? View.GONE : View.VISIBLE);
    }

    public void setContentsGravity(int gravity) {
        if (tv_Contents != null) {
            tv_Contents.setGravity(gravity);
        }
    }

    public TextView getContentsTextView() {
        return tv_Contents;
    }

    public Button getOkButton() {
        return btn_Ok;
    }

    public void setOnOkListener(View.OnClickListener listener) {
        this.okListener = listener;
    }

    /** Same as setOnOkListener(listener), with the button relabelled to caption. */
    public void setOnOkListener(String caption, View.OnClickListener listener) {
        if (btn_Ok != null && caption != null) {
            btn_Ok.setText(caption);
        }
        this.okListener = listener;
    }

    /**
     * Shows the list with this adapter. listener may be null, e.g. for a CustomDialogListAdapter,
     * whose rows handle their own taps.
     */
    public void setAdapter(ListAdapter adapter, AdapterView.OnItemClickListener listener) {
        if (lv_DialogList == null) return;
        lv_DialogList.setVisibility(View.VISIBLE);
        lv_DialogList.setAdapter(adapter);
        lv_DialogList.setOnItemClickListener(listener);
    }

    public ListView getListView() {
        return lv_DialogList;
    }

    /**
     * Shows the check row with this text and returns its button; the caller keeps the state
     * (usually as a Boolean tag) and the image.
     */
    public ImageButton getCheckImageButton(String strCheckContents) {
        if (ll_CheckMargin != null) {
            ll_CheckMargin.setVisibility(View.VISIBLE);
        }
        if (ll_Check != null) {
            ll_Check.setVisibility(View.VISIBLE);
        }
        if (tv_CheckContents != null) {
            tv_CheckContents.setText(strCheckContents);
        }
        return ib_Check;
    }

    /**
     * The check button as it is, or null while the check row has not been asked for.
     */
    public ImageButton getCheckImageButton() {
        if (ll_Check == null || ll_Check.getVisibility() != View.VISIBLE) {
            return null;
        }
        return ib_Check;
    }

    /** Hides the check row and its margin, leaving the list and the button. */
    public void bottomGone() {
        if (ll_Check != null) {
            ll_Check.setVisibility(View.GONE);
        }
        if (ll_CheckMargin != null) {
            ll_CheckMargin.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.Button_Ok) {
            if (okListener != null) {
                okListener.onClick(v);
            } else {
                dismiss();
            }
        }
    }

    @Override
    public void dismiss() {
        if (instance == this) {
            instance = null;
        }
        super.dismiss();
    }
}
