/*
 * Full-screen translucent dialog with a dimmed backdrop; pressing its OK button stores today's
 * date in shared preferences as a "yyyy-MM-dd" string and closes the dialog.
 */
package kr.co.zenrarex.flyingfile.common.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import java.text.SimpleDateFormat;
import java.util.Date;

import kr.co.zenrarex.flyingfile.R;
import kr.co.zenrarex.util.SharedPreferenceUtil;

public class TerminateDialog extends Dialog {
    public TerminateDialog(Context context) {
        // The translucent no-title theme lets the layout fill the screen, while the window flags
        // set in onCreate dim whatever lies behind it.
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
    }

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
        lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lpWindow.dimAmount = 0.5f;
        getWindow().setAttributes(lpWindow);
        setContentView( R.layout.view_dialog_terminate );


        findViewById( R.id.Button_T_Ok ).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                Date ddd = new Date(System.currentTimeMillis());
                // Uses the device's default time zone, so the stored text is the local calendar
                // day at the moment of the click.
                SimpleDateFormat Format = new SimpleDateFormat("yyyy-MM-dd");

                String today = Format.format(ddd);

                SharedPreferenceUtil.getInstance().setTerminateDate(getContext(),today);
                TerminateDialog.this.dismiss();
            }
        } );
    }
}
