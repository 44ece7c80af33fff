/*
 * Shows a title, a message and three stacked buttons, all wired to one onClick. That handler picks
 * the listener stored for the tapped button's id, or dismisses the dialog when none was set. A
 * static field points at the most recently constructed dialog until that dialog is dismissed, so
 * other code can close it. Captions and listeners can be set before or after show.
 */
package kr.co.zenrarex.flyingfile.common.dialog;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import kr.co.zenrarex.flyingfile.R;

/**
 * Message dialog with three stacked buttons. The views are built in the constructor, so the
 * setters work before and after show(). A button without a listener just dismisses the dialog.
 */
public class DialogThreeButton extends FlyingFileDialog implements View.OnClickListener {

    /**
     * The dialog created last, so that a screen that goes away can close it. Cleared when that
     * dialog is dismissed.
     */
    public static DialogThreeButton instance = null;

    private TextView tv_Title;
    private TextView tv_Contents;
    private Button btn1;
    private Button btn2;
    private Button btn3;

    private View.OnClickListener listener1 = null;
    private View.OnClickListener listener2 = null;
    private View.OnClickListener listener3 = null;

    public DialogThreeButton(Context context, String strTitle, String strContents) {
        super(context, R.style.CustomDialog);
        setContentView(R.layout.view_dialog_threebutton);

        tv_Title = (TextView) findViewById(R.id.TextView_Title);
        tv_Contents = (TextView) findViewById(R.id.TextView_Contents);
        btn1 = (Button) findViewById(R.id.dialog_wifi_btn1);
        btn2 = (Button) findViewById(R.id.dialog_wifi_btn2);
        btn3 = (Button) findViewById(R.id.dialog_wifi_btn3);

        // Null hides the title or message row; an empty string keeps the row visible.
        tv_Title.setText(strTitle);
        tv_Title.setVisibility(strTitle == null ? View.GONE : View.VISIBLE);
        tv_Contents.setText(strContents);
        tv_Contents.setVisibility(strContents == null ? View.GONE : View.VISIBLE);

        btn1.setOnClickListener(this);
        btn2.setOnClickListener(this);
        btn3.setOnClickListener(this);

        // A newer dialog replaces this reference, and the older one stays open without being
        // reachable here.
        instance = this;
    }

    public DialogThreeButton(Context context, String strTitle, String strContents, int gravity) {
        this(context, strTitle, strContents);
        // Runs after the chained constructor has looked up tv_Contents; before that call the field
        // is still null.
        tv_Contents.setGravity(gravity);
    }

    /**
     * A null caption keeps the current text, and a null listener brings back plain dismissal for
     * this button.
     */
    public void setOnBtn1Listener(String caption, View.OnClickListener listener) {
        if (caption != null) btn1.setText(caption);
        listener1 = listener;
    }

    public void setOnBtn2Listener(String caption, View.OnClickListener listener) {
        if (caption != null) btn2.setText(caption);
        listener2 = listener;
    }

    public void setOnBtn3Listener(String caption, View.OnClickListener listener) {
        if (caption != null) btn3.setText(caption);
        listener3 = listener;
    }

    @Override
    public void onClick(View v) {
        View.OnClickListener l = null;
        int id = v.getId();
        if (id == R.id.dialog_wifi_btn1) {
            l = listener1;
        } else if (id == R.id.dialog_wifi_btn2) {
            l = listener2;
        } else if (id == R.id.dialog_wifi_btn3) {
            l = listener3;
        }
        // A listener replaces dismissal. For example, a tap on btn2 with listener2 set leaves the
        // dialog open unless listener2 dismisses it, while with listener2 null the dialog closes.
        if (l != null) {
            l.onClick(v);
        } else {
            dismiss();
        }
    }

    @Override
    public void dismiss() {
        // Cleared only when this is still the latest dialog, so dismissing an older one keeps the
        // reference to a newer one.
        if (instance == this) {
            instance = null;
        }
        super.dismiss();
    }
}
