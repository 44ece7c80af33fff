/*
 * Activity that only shows a one-button connection-failure dialog and finishes itself as soon as
 * that dialog is dismissed.
 */
package kr.co.zenrarex.flyingfile.common.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import kr.co.zenrarex.flyingfile.R;

public class WifiDirectConnectFailActivity extends Activity
{
    private CustomDialog dlg_Custom;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        //Dialog 제작
        View.OnClickListener successListner = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Dismissing here triggers the dismiss listener below, which finishes the
                // activity.
                if(dlg_Custom != null)
                    dlg_Custom.dismiss();

            }
        };
        dlg_Custom = new CustomDialog(this,
                getString(R.string.dialog_title_non_connect),
                getString(R.string.MtoM_ConnectingFail),
                getString(R.string.Caption_Button_Ok),
                successListner);
        if(dlg_Custom != null && dlg_Custom.isShowing() == true )
        {
            dlg_Custom.dismiss();
        }
        // Every dismissal, whether by OK or by Back, ends the activity so no empty screen is left
        // behind.
        dlg_Custom.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
        dlg_Custom.show();

        super.onCreate(savedInstanceState);
    }

}
