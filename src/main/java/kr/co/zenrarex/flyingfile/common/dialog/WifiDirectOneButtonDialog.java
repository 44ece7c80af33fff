/*
 * One-button dialog that shows a title and a message. Optional parts of its layout (a checkbox
 * row, a list and extra text fields) start hidden, and the caller can reveal them. The view fields
 * are assigned only in onCreate, so setAdapter, getCheckImageButton and setContentsGravity must be
 * called after the dialog has been shown. When a listener is supplied, every dismissal is reported
 * to it through onOneClose.
 */
package kr.co.zenrarex.flyingfile.common.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import kr.co.zenrarex.flyingfile.R;
import kr.co.zenrarex.flyingfile.common.dialog.listener.WifiDirectOneButtonDialogListner;

public class WifiDirectOneButtonDialog extends FlyingFileDialog implements View.OnClickListener
{
    public static boolean isUsing = false;

    private TextView tv_Title;
    private TextView tv_Contents;
    private LinearLayout ll_Check;
    private ImageButton ib_Check;
    private TextView tv_CheckContents;
    private Button btn_Ok;
    private ListView lv_DialogList;
    private TextView tv_Contents_Left;
    private TextView tv_GroupName;

    /**
     * Stays null when the three-argument constructor is used; then no dismiss listener is
     * installed and closing reports nothing.
     */
    private WifiDirectOneButtonDialogListner listener = null;

    private String strTitle;
    private String strContents;

    public WifiDirectOneButtonDialog(Context context, String strTitle, String strContents)
    {
        super(context, R.style.CustomDialog );
        this.strTitle = strTitle;
        this.strContents = strContents;
    }



    public WifiDirectOneButtonDialog(Context context, String strTitle, String strContents, WifiDirectOneButtonDialogListner listener)
    {
        super(context, R.style.CustomDialog);
        this.strTitle = strTitle;
        this.strContents = strContents;
        this.listener = listener;
    }

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        setContentView(R.layout.view_dialog_onebutton_blue);

        tv_Title = (TextView)findViewById(R.id.TextView_Title);
        tv_Contents = (TextView)findViewById( R.id.TextView_Contents );
        btn_Ok = (Button)findViewById(R.id.Button_Ok);
        lv_DialogList = (ListView)findViewById(R.id.ListView_DialogList);
        ll_Check = (LinearLayout)findViewById(R.id.LinearLayout_Check);
        ib_Check = (ImageButton)findViewById(R.id.ImageButton_Check);
        tv_CheckContents = (TextView)findViewById(R.id.TextView_CheckContents);
        tv_Contents_Left = (TextView) findViewById(R.id.TextView_Contents_Left);
        tv_GroupName = (TextView) findViewById(R.id.TextView_GroupName);
        // The second group-name view is hidden here but never kept, so nothing can show it again
        // later.
        findViewById(R.id.TextView_GroupName2).setVisibility(View.GONE);

        tv_Contents_Left.setVisibility(View.GONE);
        tv_GroupName.setVisibility(View.GONE);

        tv_Title.setText(strTitle);
        tv_Contents.setText(strContents);

        // These two views are checked for null before use, so a layout without them does not
        // crash; getCheckImageButton and setAdapter make no such check.
        if(ll_Check != null) {
            ll_Check.setVisibility(View.GONE);
        }

        if(lv_DialogList != null) {
            lv_DialogList.setVisibility(View.GONE);
        }

        btn_Ok.setOnClickListener(this);

        // Told when the dialog closes, by OK or by back.
        if(listener != null)
            setOnDismissListener(new OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    listener.onOneClose();
                }
            });

        // The base onCreate runs after the views are set up and the listeners attached.
        super.onCreate( savedInstanceState );
    }

    /**
     * Shows the hidden list and attaches the given adapter and item-click handler. The parameter
     * hides the dismiss-listener field, so that field is left unchanged.
     */
    public void setAdapter(ArrayAdapter<?> adapter, AdapterView.OnItemClickListener listener){
        lv_DialogList.setVisibility(View.VISIBLE);
        lv_DialogList.setAdapter(adapter);
        lv_DialogList.setOnItemClickListener(listener);
    }


    /**
     * Shows the check row, and its margin row when the layout has one, sets the row's label and
     * returns the check button. The dialog itself keeps no checked state, so the caller must
     * attach its own click handling to the returned button.
     */
    public ImageButton getCheckImageButton(String strCheckContens){
        LinearLayout ll = (LinearLayout)findViewById(R.id.LinearLayout_CheckMargin);
        if(ll != null){
            ll.setVisibility(View.VISIBLE);
        }
        ll_Check.setVisibility(View.VISIBLE);
        tv_CheckContents.setText(strCheckContens);
        return ib_Check;
    }

    /**
     * Takes a Gravity constant and applies it to the message text only; the title keeps its layout
     * gravity.
     */
    public void setContentsGravity(int gravity){
        tv_Contents.setGravity(gravity);
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            // Only OK is handled. It dismisses the dialog, which tells the listener.
            case R.id.Button_Ok :
                dismiss();
                break;
        }
    }

}
