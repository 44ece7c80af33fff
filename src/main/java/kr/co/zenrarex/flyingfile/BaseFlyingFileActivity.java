/*
 * Base activity that tracks whether it is in the foreground and wraps runtime permission requests.
 * It routes their results to the subclass's onPermissionResult as PERMISSION_RESULT_* codes rather
 * than request codes. The logout and exit helpers first ask BackgroundService whether a file
 * transfer is running and, if so, show a confirmation dialog before calling ProcessExitUtil or
 * Common.functionExit. The exit menu offers a choice of logout or exit only while the background
 * service is running.
 */
package kr.co.zenrarex.flyingfile;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.View;

import kr.co.zenrarex.flyingfile.common.dialog.CustomDialogListAdapter;
import kr.co.zenrarex.flyingfile.common.dialog.CustomDialogListItem;
import kr.co.zenrarex.flyingfile.common.dialog.DialogOneButton;
import kr.co.zenrarex.flyingfile.common.dialog.DialogTwoButton;
import kr.co.zenrarex.flyingfile.common.dialog.listener.CustomAdapterDialogImpl;
import kr.co.zenrarex.flyingfile.component.activity.TabMainActivity;
import kr.co.zenrarex.flyingfile.component.service.BackgroundService;
import kr.co.zenrarex.flyingfile.component.service.backgroundservice.BackgroundServiceBinder;
import kr.co.zenrarex.flyingfile.component.service.backgroundservice.BackgroundServiceConnection;
import kr.co.zenrarex.flyingfile.component.service.backgroundservice.FileTransferMonitor;
import kr.co.zenrarex.flyingfile.util.Common;
import kr.co.zenrarex.flyingfile.util.ProcessExitUtil;
import kr.co.zenrarex.flyingfile.util.dialog.DialogTwoButtonUtil;
import kr.co.zenrarex.flyingfile.util.dialog.TwoButtonDialogOKCallback;

public abstract class BaseFlyingFileActivity extends FragmentActivity {
    public final static int REQUEST_PERMISSION_STORAGE = 10;
    public final static int REQUEST_PERMISSION_PHONESTATE = 20;
    public final static int REQUEST_PERMISSION_ACCESS_COARSE_LOCATION = 40;

    public final static int PERMISSION_RESULT_SUCCESS = 0;
    public final static int PERMISSION_RESULT_NEED_STORAGE = 1;
    public final static int PERMISSION_RESULT_NEED_PHONE = 2;
    public final static int PERMISSION_RESULT_NEED_LOCATION = 3;

    /**
     * Set to this activity in onCreate. The dialog and service helpers and the anonymous callbacks
     * all use it, so none of them may run before onCreate.
     */
    private Context context = null;
    /**
     * True only between onResume and onPause.
     */
    private boolean isForeground = false;

    /**
     * Receives a PERMISSION_RESULT_NEED_* code naming which permission was asked for, not the
     * request code, together with whether it was granted.
     */
    protected abstract void onPermissionResult(int requestCode, boolean granted);


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        context = this;

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        isForeground = true;

        super.onResume();
    }

    @Override
    protected void onPause() {
        isForeground = false;

        super.onPause();
    }

    @TargetApi(Build.VERSION_CODES.M)
    protected void requestStoragePermission() {
        // Asks for write and read storage in one request; onRequestPermissionsResult expects
        // exactly two results, in this order, for this request code.
        String[] perm = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE };
        ActivityCompat.requestPermissions(this, perm, REQUEST_PERMISSION_STORAGE);
    }

    @TargetApi(Build.VERSION_CODES.M)
    protected void requestLocation() {
        String[] perm = new String[] { Manifest.permission.ACCESS_COARSE_LOCATION };
        // Calls the framework requestPermissions directly, which exists only from API 23 on.
        requestPermissions(perm, REQUEST_PERMISSION_ACCESS_COARSE_LOCATION);
    }

    /**
     * Runtime permissions only exist from Marshmallow on; storage is checked before location.
     */
    protected int checkPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return PERMISSION_RESULT_SUCCESS;
        }

        // If storage is missing, the method returns NEED_STORAGE without checking location, so a
        // caller learns of one missing permission at a time. For example, storage granted and
        // location denied gives NEED_LOCATION.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return PERMISSION_RESULT_NEED_LOCATION;
            }
            return PERMISSION_RESULT_SUCCESS;
        }

        return PERMISSION_RESULT_NEED_STORAGE;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Each branch maps the request code to its PERMISSION_RESULT_NEED_* code. A cancelled
        // request arrives with an empty grantResults and is reported as denied.
        if (requestCode == REQUEST_PERMISSION_STORAGE)
        {
            // Both storage permissions must be granted; a partial grant is reported as denied.
            if (grantResults != null && grantResults.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED)
                this.onPermissionResult(PERMISSION_RESULT_NEED_STORAGE, true);
            else
                this.onPermissionResult(PERMISSION_RESULT_NEED_STORAGE, false);

        }
        else if (requestCode == REQUEST_PERMISSION_ACCESS_COARSE_LOCATION){
            if (grantResults != null && grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                this.onPermissionResult(PERMISSION_RESULT_NEED_LOCATION, true);
            else
                this.onPermissionResult(PERMISSION_RESULT_NEED_LOCATION, false);

        }
        else if (requestCode == REQUEST_PERMISSION_PHONESTATE){
            if (grantResults != null && grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                this.onPermissionResult(PERMISSION_RESULT_NEED_PHONE, true);
            else
                this.onPermissionResult(PERMISSION_RESULT_NEED_PHONE, false);
        }

        // Runs for every request code, including those handled above, so the superclass still
        // receives each result.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public boolean isForeground() {
        return isForeground;
    }


    /**
     * Asks the user to confirm logging out while a transfer is running; only the OK callback is
     * supplied, and it leads to functionLogOut.
     */
    protected void functionLogOutDialogWhenFileTransferring() {
        TwoButtonDialogOKCallback okCallback = new TwoButtonDialogOKCallback() {
            @Override
            public void onOK(DialogTwoButton dialogTwoButton) {
                functionLogOut();
            }
        };

        DialogTwoButtonUtil.getInstance().showLogoutFileTransferring(context, okCallback, null, null);
    }

    protected void functionLogOut() {
        functionLogOut(false);
    }

    /**
     * When the background service is running, binds to it and passes the live service to
     * processLogout if its session is connected, and null if not. Without the service, logout goes
     * ahead with null at once. isRunMtoM is passed through unchanged.
     */
    protected void functionLogOut(boolean isRunMtoM) {
        if (Common.getInstance().isRunningService(context, BackgroundService.class.getName())) {
            BackgroundService.bindService(context, TabMainActivity.class.getName(), new BackgroundServiceConnection() {
                @Override
                public void onConnected(ComponentName name, BackgroundServiceBinder binder) {
                    BackgroundService service = binder.getService();

                    if (service.getSessionInformation().isConnect()) {
                        ProcessExitUtil.getInstance().processLogout(context, service, isRunMtoM, true, 0);
                    } else {
                        ProcessExitUtil.getInstance().processLogout(context, null, isRunMtoM, true, 0);
                    }

                    // Unbinds inside the callback so the temporary connection made for logout is
                    // released as soon as it has been used.
                    BackgroundService.unBindService(context, TabMainActivity.class.getName(), this);
                }
            });
        } else {
            ProcessExitUtil.getInstance().processLogout(context, null, isRunMtoM, true, 0);
        }
    }

    /**
     * The transfer check reports back through a callback, and its answer chooses between the
     * confirmation dialog and an immediate logout.
     */
    protected void functionLogOutWhenLoggedIn() {
        BackgroundService.isFileTransferring(context, TabMainActivity.class, new FileTransferMonitor() {
            @Override
            public void onFileTransferring(boolean isTransferring) {
                if (isTransferring){
                    functionLogOutDialogWhenFileTransferring();
                } else {
                    functionLogOut();
                }
            }
        });
    }

    /**
     * Exit confirmation shown while a transfer is running; OK calls Common.functionExit.
     */
    protected void functionExitDialogWhenFileTransferring() {
        TwoButtonDialogOKCallback okCallback = new TwoButtonDialogOKCallback() {
            @Override
            public void onOK(DialogTwoButton dialogTwoButton) {
                Common.functionExit(context, true);
            }
        };

        DialogTwoButtonUtil.getInstance().showExitFileTransferring(context, okCallback, null, null);
    }

    /**
     * Same pattern as functionLogOutWhenLoggedIn, but exits without asking when nothing is being
     * transferred.
     */
    protected void functionExitWhenLoggedIn() {
        BackgroundService.isFileTransferring(context, TabMainActivity.class, new FileTransferMonitor() {
            @Override
            public void onFileTransferring(boolean isTransferring) {
                if (isTransferring){
                    functionExitDialogWhenFileTransferring();
                } else {
                    Common.functionExit(context, true);
                }
            }
        });
    }

    /**
     * Plain exit confirmation, used when nothing is being transferred.
     */
    protected void functionExitDialog() {
        TwoButtonDialogOKCallback okCallback = new TwoButtonDialogOKCallback() {
            @Override
            public void onOK(DialogTwoButton dialogTwoButton) {
                Common.functionExit(context, true);
            }
        };

        DialogTwoButtonUtil.getInstance().showExit(context, okCallback, null, null);
    }

    /**
     * Unlike functionExitWhenLoggedIn, this always asks before exiting: it shows the transfer
     * warning while a transfer runs and the plain exit dialog otherwise.
     */
    protected void functionExitWhenLoggedInNot() {
        BackgroundService.isFileTransferring(context, TabMainActivity.class, new FileTransferMonitor() {
            @Override
            public void onFileTransferring(boolean isTransferring) {
                if (isTransferring){
                    functionExitDialogWhenFileTransferring();
                } else {
                    functionExitDialog();
                }
            }
        });
    }

    /**
     * While the background service is running, shows a list dialog with a logout item and an exit
     * item; otherwise it falls back to functionExitWhenLoggedInNot.
     */
    protected void functionExitMenuDialog() {
        if (Common.getInstance().isRunningService(context, BackgroundService.class.getName())) {
            final DialogOneButton dialog = new DialogOneButton(context, context.getResources().getString(R.string.Dialog_Password_Title), null, Gravity.LEFT, false, 1);
            dialog.show();
            dialog.setOnOkListener(getString(R.string.Caption_Button_Close), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            CustomDialogListAdapter adapter = new CustomDialogListAdapter(this, R.layout.view_dialog_item_ineed_theme, new CustomAdapterDialogImpl() {
                @Override
                public void setOnClick(int index) {
                    // Indexes follow the order in which items are added below: 0 is logout and 1
                    // is exit. Each case dismisses the menu before starting its flow.
                    switch (index) {
                        case 0: dialog.dismiss(); functionLogOutWhenLoggedIn(); break;
                        case 1: dialog.dismiss(); functionExitWhenLoggedIn();   break;
                        default: break;
                    }
                }
            });

            // The order of these adds fixes the indexes that setOnClick uses, so reordering them
            // swaps the actions.
            adapter.add(new CustomDialogListItem(getString(R.string.Caption_Exit_Menu_Logout)));
            adapter.add(new CustomDialogListItem(getString(R.string.Caption_Exit_Menu_Exit)));
            dialog.setAdapter(adapter, null);
        }
        else {
            functionExitWhenLoggedInNot();
        }
    }
}
