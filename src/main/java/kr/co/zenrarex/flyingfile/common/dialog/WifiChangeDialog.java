/*
 * Three-button dialog whose buttons do whatever the caller attaches through the three setters.
 * Touching outside does not close it and Back is ignored, so only those handlers can close it. A
 * static field holds the most recently built instance, and two static flags are exposed for other
 * code to read and set.
 */
package kr.co.zenrarex.flyingfile.common.dialog;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import kr.co.zenrarex.flyingfile.R;

public class WifiChangeDialog extends FlyingFileDialog {

    public static boolean isSendingStop = false;
    public static boolean isAutoSending = false;

    public static WifiChangeDialog instance = null;

    private Button dialog_wifi_btn1;
    private Button dialog_wifi_btn2;
    private Button dialog_wifi_btn3;

    public WifiChangeDialog(Context context) {
        super(context, R.style.CustomDialog);
        // The content view is set in the constructor, so the buttons exist and the setters can be
        // called before show().
        setContentView(R.layout.view_dialog_threebutton_wifi);

        // Each new dialog overwrites this field, so it always refers to the latest one built.
        instance = this;

        dialog_wifi_btn1 = (Button) findViewById(R.id.dialog_wifi_btn1);
        dialog_wifi_btn2 = (Button) findViewById(R.id.dialog_wifi_btn2);
        dialog_wifi_btn3 = (Button) findViewById(R.id.dialog_wifi_btn3);

        setCanceledOnTouchOutside(false);
    }


    public void setOnBtn1Listener(View.OnClickListener listener){
        dialog_wifi_btn1.setOnClickListener(listener);
    }
    public void setOnBtn2Listener(View.OnClickListener listener){
        dialog_wifi_btn2.setOnClickListener(listener);
    }
    public void setOnBtn3Listener(View.OnClickListener listener){
        dialog_wifi_btn3.setOnClickListener(listener);
    }

    @Override
    public void onBackPressed() {
        return;
    }
}
