package kr.co.zenrarex.flyingfile.common.dialog;

import android.content.Context;
import android.graphics.Color;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import kr.co.zenrarex.flyingfile.R;

/**
 * Message dialog with OK and Cancel, optionally with an input field (setEditText) and a check row
 * (getCheckImageButton). The views are built in the constructor, so every setter works before and
 * after show(). A button without a listener just dismisses the dialog. The back key, while the
 * dialog is cancelable, acts as the Cancel button.
 */
public class DialogTwoButton extends FlyingFileDialog implements View.OnClickListener {

    /** Input mode of setEditText: plain text. */
    public static final int EDIT_TEXT = 0;
    /** Input mode of setEditText: hidden password characters. */
    public static final int EDIT_PASSWORD = 1;

    /**
     * The dialog created last, so that a screen that goes away can close it. Cleared when that
     * dialog is dismissed.
     */
    public static DialogTwoButton instance = null;

    private TextView tv_Title;
    private TextView tv_Contents;
    private EditText et_Input;
    private LinearLayout ll_Check;
    private ImageButton ib_Check;
    private TextView tv_CheckContents;
    private Button btn_Ok;
    private Button btn_Cancel;

    private View.OnClickListener okListener = null;
    private View.OnClickListener cancelListener = null;
    private boolean cancelable = true;
    private final int type;

    public DialogTwoButton(Context context, String strTitle, String strContents, int type) {
        super(context, R.style.CustomDialog);
        this.type = type;

        setContentView(R.layout.view_dialog_twobutton);

        tv_Title = (TextView) findViewById(R.id.TextView_Title);
        tv_Contents = (TextView) findViewById(R.id.TextView_Contents);
        et_Input = (EditText) findViewById(R.id.EditText_Data);
        ll_Check = (LinearLayout) findViewById(R.id.LinearLayout_Check);
        ib_Check = (ImageButton) findViewById(R.id.ImageButton_Check);
        tv_CheckContents = (TextView) findViewById(R.id.TextView_CheckContents);
        btn_Ok = (Button) findViewById(R.id.Button_Ok);
        btn_Cancel = (Button) findViewById(R.id.Button_Cancel);

        setTitleText(strTitle);
        setContentsText(strContents);
        if (type == DialogOneButton.TYPE_WARNING) {
            tv_Title.setTextColor(Color.rgb(0xE0, 0x40, 0x30));
        }

        btn_Ok.setOnClickListener(this);
        btn_Cancel.setOnClickListener(this);

        instance = this;
    }

    public DialogTwoButton(Context context, String strTitle, String strContents, int gravity, int type) {
        this(context, strTitle, strContents, type);
        setContentsGravity(gravity);
    }

    public int getType() {
        return type;
    }

    public void setTitleText(String strTitle) {
        tv_Title.setText(strTitle);
        tv_Title.setVisibility(strTitle == null || strTitle.length() == 0 ? View.GONE : View.VISIBLE);
    }

    public void setContentsText(CharSequence strContents) {
        tv_Contents.setText(strContents);
        tv_Contents.setVisibility(strContents == null ? View.GONE : View.VISIBLE);
    }

    public void setContentsGravity(int gravity) {
        tv_Contents.setGravity(gravity);
    }

    public void setOnOkListener(View.OnClickListener listener) {
        this.okListener = listener;
    }

    public void setOnOkListener(String caption, View.OnClickListener listener) {
        if (caption != null) {
            btn_Ok.setText(caption);
        }
        this.okListener = listener;
    }

    public void setOnCancelListener(View.OnClickListener listener) {
        this.cancelListener = listener;
    }

    public void setOnCancelListener(String caption, View.OnClickListener listener) {
        if (caption != null) {
            btn_Cancel.setText(caption);
        }
        this.cancelListener = listener;
    }

    public void setOkText(String caption) {
        btn_Ok.setText(caption);
    }

    public void setCancelText(String caption) {
        btn_Cancel.setText(caption);
    }

    public Button getOkButton() {
        return btn_Ok;
    }

    public Button getCancelButton() {
        return btn_Cancel;
    }

    /**
     * Shows the input field. mode EDIT_PASSWORD hides the typed characters; any other value is
     * plain text. The field gets the focus.
     */
    public void setEditText(int mode) {
        et_Input.setVisibility(View.VISIBLE);
        if (mode == EDIT_PASSWORD) {
            et_Input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        } else {
            et_Input.setInputType(InputType.TYPE_CLASS_TEXT);
        }
        et_Input.requestFocus();
    }

    public EditText getEditText() {
        return et_Input;
    }

    /**
     * Shows the check row with this text and returns its button, which starts unchecked with a
     * Boolean false tag.
     */
    public ImageButton getCheckImageButton(String strCheckContents) {
        ll_Check.setVisibility(View.VISIBLE);
        tv_CheckContents.setText(strCheckContents);
        if (ib_Check.getTag() == null) {
            ib_Check.setTag(false);
            ib_Check.setImageResource(R.drawable.fileview_uncheck);
        }
        return ib_Check;
    }

    /**
     * The check button, or null while the check row is hidden. Its Boolean tag holds the state.
     */
    public ImageButton getCheckBox() {
        if (ll_Check.getVisibility() != View.VISIBLE) {
            return null;
        }
        return ib_Check;
    }

    /** True when the check row is shown and ticked. */
    public boolean isChecked() {
        ImageButton cb = getCheckBox();
        return cb != null && cb.getTag() instanceof Boolean && (Boolean) cb.getTag();
    }

    @Override
    public void setCancelable(boolean flag) {
        this.cancelable = flag;
        super.setCancelable(flag);
    }

    @Override
    public void onBackPressed() {
        if (!cancelable) {
            return;
        }
        if (cancelListener != null) {
            cancelListener.onClick(btn_Cancel);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.Button_Ok) {
            if (okListener != null) {
                okListener.onClick(v);
            } else {
                dismiss();
            }
        } else if (id == R.id.Button_Cancel) {
            if (cancelListener != null) {
                cancelListener.onClick(v);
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
