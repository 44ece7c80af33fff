/*
 * Shows a dimmed guide screen with two tutorial images and no transition animations, then asks the
 * user to pick a storage tree through the system document picker. OK launches the picker and
 * Cancel closes the screen. The picker's answer arrives in onActivityResult, which accepts only a
 * root selection, takes persistent read/write access to it and saves the URI in shared
 * preferences. When the activity was started without a "mode" extra, it also saves the caller's
 * "path" extra and sends it through the UDP helper, then reports RESULT_OK.
 */
package kr.co.zenrarex.flyingfile.common.dialog;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import kr.co.zenrarex.flyingfile.R;
import kr.co.zenrarex.flyingfile.udp.UDPCommonUtil;
import kr.co.zenrarex.flyingfile.util.Log;
import kr.co.zenrarex.flyingfile.util.dialog.DialogTwoButtonUtil;
import kr.co.zenrarex.flyingfile.util.dialog.TwoButtonDialogCancelCallback;
import kr.co.zenrarex.flyingfile.util.dialog.TwoButtonDialogOKCallback;
import kr.co.zenrarex.util.SharedPreferenceUtil;

public class SdCardGuidActivity extends Activity {

    /**
     * Stays -1 when the starting intent has no "mode" extra; only in that case are the path saved
     * and sent after a successful pick.
     */
    private int mode = -1;
    /**
     * Matches the picker's reply in onActivityResult to the request made in goPermission.
     */
    private int PERMISSION_REQUEST_CODE = 100;

    private Button Button_Cancel;
    private Button Button_Ok;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Passing 0 for both animations removes the transition; finish and onBackPressed do the
        // same so the screen also closes without animation.
        overridePendingTransition(0, 0);
        WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
        lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lpWindow.dimAmount = 0.5f;
        getWindow().setAttributes(lpWindow);
        setContentView(R.layout.view_dialog_sdcard_guide);

        Button_Ok = (Button)findViewById(R.id.Button_Ok);
        Button_Cancel = (Button)findViewById(R.id.Button_Cancel);

        Button_Cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        Button_Ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goPermission();
            }
        });

        ((ImageView)findViewById(R.id.iv_view_dialog1)).setImageResource(R.drawable.sdcard_tutorial_top);
        ((ImageView)findViewById(R.id.iv_view_dialog2)).setImageResource(R.drawable.sdcard_tutorial_bottom);

        mode = getIntent().getIntExtra("mode",-1);
    }

    public void goPermission(){
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        startActivityForResult(intent, PERMISSION_REQUEST_CODE);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.KITKAT)
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // A cancelled picker or any other request code leaves this screen open and sets no result.
        if (requestCode == PERMISSION_REQUEST_CODE && resultCode == RESULT_OK) {
            if(intent == null){
                return;
            }

            Uri treeUri = intent.getData();

            // only the storage root ("...%3A") is accepted
            if(!treeUri.toString().endsWith("%3A")){
                // A non-root choice brings up a two-button dialog: OK reopens the picker for
                // another try, Cancel closes the screen without setting a result.
                DialogTwoButtonUtil.getInstance().showSdcardNoTopSelect(this, new TwoButtonDialogOKCallback() {
                    @Override
                    public void onOK(DialogTwoButton dialog) {
                        dialog.dismiss();
                        goPermission();
                    }
                }, new TwoButtonDialogCancelCallback() {
                    @Override
                    public void onCancel(DialogTwoButton dialog) {
                        dialog.dismiss();
                        finish();
                    }
                });
                return;
            }


            String path = getIntent().getStringExtra("path");
            Log.i("SdCardGuild", "uri 저장 : " + treeUri.toString() + ", path 저장 " + path);

            try {
                // Keeps only the read and write grant bits from the returned flags, because
                // takePersistableUriPermission accepts only those; if taking the grant throws, the
                // URI is still saved below.
                int takeFlags = intent.getFlags();
                takeFlags &= (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                this.getBaseContext().getContentResolver().takePersistableUriPermission(treeUri, takeFlags);
            }catch (Exception e){

            }
            SharedPreferenceUtil.getInstance().setMobileDefaultUri(this.getBaseContext(), treeUri.toString());

            if(mode == -1){
                UDPCommonUtil.getInstance().sendMobileDefuilatUri(this.getBaseContext(), path);
                SharedPreferenceUtil.getInstance().setMobileDefaultPath(this.getBaseContext(), path);
            }

            // This is the only place a result is set.
            setResult(Activity.RESULT_OK);
            finish();

        }
    }

    @Override
    public void finish() {
        overridePendingTransition(0, 0);
        super.finish();
    }

    @Override
    public void onBackPressed() {
        overridePendingTransition(0, 0);
        super.onBackPressed();
    }


}
