/*
 * Builds a message dialog on the blue one-button layout and hides the rows of that layout it does
 * not use. It fills in the title and a centred message, and sets the button caption. A tap on the
 * button goes to the caller's listener, or dismisses the dialog when no listener was given.
 * Touches outside the dialog do not close it.
 */
package kr.co.zenrarex.flyingfile.common.dialog;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import kr.co.zenrarex.flyingfile.R;

/**
 * Plain message dialog with a single button whose caption and click handler the caller gives.
 * The handler decides whether to dismiss; without a handler the button just dismisses.
 */
public class CustomDialog extends FlyingFileDialog {

    /**
     * Read at click time. When it is set, it replaces the dismissal, so it must call dismiss
     * itself if the dialog should close.
     */
    private final View.OnClickListener buttonListener;

    public CustomDialog(Context context, String strTitle, String strContents, String strButton, View.OnClickListener listener) {
        super(context, R.style.CustomDialog);
        this.buttonListener = listener;

        setContentView(R.layout.view_dialog_onebutton_blue);

        TextView tv_Title = (TextView) findViewById(R.id.TextView_Title);
        TextView tv_Contents = (TextView) findViewById(R.id.TextView_Contents);
        Button btn_Ok = (Button) findViewById(R.id.Button_Ok);

        // Ids that this layout lacks come back null from findViewById and are skipped.
        int[] unused = {R.id.TextView_GroupName, R.id.TextView_GroupName2, R.id.TextView_Contents_Left,
                R.id.ListView_DialogList, R.id.LinearLayout_CheckMargin, R.id.LinearLayout_Check};
        for (int id : unused) {
            View v = findViewById(id);
            if (v != null) {
                v.setVisibility(View.GONE);
            }
        }

        tv_Title.setText(strTitle);
        // Only null hides the title; an empty string leaves an empty but visible row.
        tv_Title.setVisibility(strTitle == null ? View.GONE : View.VISIBLE);
        tv_Contents.setText(strContents);
        tv_Contents.setGravity(Gravity.CENTER);
        // A null caption keeps the button text from the layout.
        if (strButton != null) {
            btn_Ok.setText(strButton);
        }
        btn_Ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (buttonListener != null) {
                    buttonListener.onClick(v);
                } else {
                    dismiss();
                }
            }
        });

        setCanceledOnTouchOutside(false);
    }
}
