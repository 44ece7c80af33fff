/*
 * Lets the user choose internal or external storage as the save location for received files, and
 * shows free space and the saved path for each. onResume calls initData, which reads and, when
 * needed, resets the paths kept in SharedPreferenceUtil. A click opens FolderSettingDialog,
 * sometimes after a system storage access request (request 77) or SdCardGuidActivity (request
 * 779); onActivityResult continues that flow. Choosing a folder saves it, removes the fragment and
 * calls refresh on the hosting ConfActivity.
 */
package kr.co.zenrarex.flyingfile.component.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.File;

import kr.co.zenrarex.flyingfile.FlyingFileApplication;
import kr.co.zenrarex.flyingfile.R;
import kr.co.zenrarex.flyingfile.common.dialog.FolderSettingDialog;
import kr.co.zenrarex.flyingfile.common.dialog.SdCardGuidActivity;
import kr.co.zenrarex.flyingfile.common.dialog.listener.FolderSettingDialogListener;
import kr.co.zenrarex.flyingfile.common.util.SDMemoryChecker;
import kr.co.zenrarex.flyingfile.udp.UDPCommonUtil;
import kr.co.zenrarex.flyingfile.util.Log;
import kr.co.zenrarex.storage.Constants;
import kr.co.zenrarex.util.FileManager;
import kr.co.zenrarex.util.SharedPreferenceUtil;
import kr.co.zenrarex.util.UnitTransfer;

public class SaveLocationFragment extends Fragment implements View.OnClickListener{
    private CheckBox iv_extenal, iv_intenal;
    private TextView tv_internal_path, tv_external_path, tv_internal_title, tv_external_title;
    private View FrameLayout1;
    /**
     * The dialog now showing, if any; showExplorerDialog dismisses it before it opens a new one.
     */
    private FolderSettingDialog dialog;
    /**
     * getInstance creates the fragment only once and returns that same object on every later call.
     */
    private static SaveLocationFragment instance;
    public static SaveLocationFragment getInstance() {
        if (instance == null) {
            instance = new SaveLocationFragment();
        }
        return instance;
    }

    public View getFrameLayout1() {
        return FrameLayout1;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_save_location, container, false);
        initView(view);
        return view;
    }

    /**
     * finish is true when called from onResume and false when called after the folder dialog
     * closes. With no external free memory, the first case opens the internal folder dialog
     * straight away and the second removes the fragment; so closing that dialog leaves the screen.
     */
    private void initData(boolean finish) {
        long inerMemory = SDMemoryChecker.getInstance().getInternalFreeMemory(getActivity());
        long exterMemory = SDMemoryChecker.getInstance().getExternalFreeMemory(getActivity());
        String inerMemStr = UnitTransfer.getInstance().memoryConverse2(inerMemory);
        tv_internal_title.setText(getString(R.string.save_location_change_inmemory) + String.format(getResources().getString(R.string.save_location_change_remain), inerMemStr));
        String mInternalStoragePath = SharedPreferenceUtil.getInstance().getInternalPath(getActivity());
        // With no saved internal path, it defaults to "/FlyingFile" under the primary external
        // storage directory and is saved at once.
        if (mInternalStoragePath == null) {
            mInternalStoragePath = Environment.getExternalStorageDirectory().
                    getAbsolutePath()+"/FlyingFile";
            SharedPreferenceUtil.getInstance().setInternalPath(getActivity(), mInternalStoragePath);
        }
        tv_internal_path.setText(mInternalStoragePath);
        // The external row is filled in and shown only when the external free memory is above
        // zero.
        if (exterMemory > 0) {
            String exterMemStr = UnitTransfer.getInstance().memoryConverse2(exterMemory);
            tv_external_title.setText(getString(R.string.save_location_change_exmemory) + String.format(getResources().getString(R.string.save_location_change_remain), exterMemStr));
            String mExternalStoragePath = SharedPreferenceUtil.getInstance().getExternalPath(getActivity());
            Log.i("@@@@@@@@"+mExternalStoragePath);

            if (mExternalStoragePath == null) {
                // On API 19 the default external path comes from FileManager's secondary package
                // path; other versions use the external storage root plus "/FlyingFile".
                if (Build.VERSION.SDK_INT == 19) {
                    mExternalStoragePath = FileManager.getInstance().getSecondaryPackagePath(getContext()).getAbsolutePath();
                } else
                    mExternalStoragePath = SDMemoryChecker.getExternalStorages(getActivity()) + "/FlyingFile";

                Log.i("@@@@@@@@qqqwe"+mExternalStoragePath);
                SharedPreferenceUtil.getInstance().setExternalPath(getActivity(), mExternalStoragePath);
            }else {
                String efstorage = SDMemoryChecker.getExternalStorages(getActivity());
                Log.i("@@@@@@@@qqqweqrre"+efstorage);
                if(efstorage != null) {
                    // A saved external path is reset to the default when it no longer contains the
                    // current external root, or when that root directory no longer exists.
                    if (!mExternalStoragePath.contains(efstorage) || !new File(efstorage).exists()) {
                        mExternalStoragePath = SDMemoryChecker.getExternalStorages(getActivity()) + "/FlyingFile";
                        SharedPreferenceUtil.getInstance().setExternalPath(getActivity(), mExternalStoragePath);
                        Log.i("@@@@@@@@qqqweqrre Q@@@@@@@@@@@"+efstorage);
                    }
                }
            }
            tv_external_path.setText(mExternalStoragePath);
            FrameLayout1.setVisibility(View.VISIBLE);
        } else {
            FrameLayout1.setVisibility(View.GONE);
            if (finish)
                showExplorerDialog(SharedPreferenceUtil.getInstance().getInternalPath(getActivity()), true);
            else
                finish();
        }
        String receiveStorage = ((FlyingFileApplication) getActivity().getApplicationContext()).getReceivedStorage(getActivity());
        // Internal is checked when the current receive folder lies under the primary external
        // storage directory; any other location checks external.
        if (receiveStorage.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath())) {
            iv_intenal.setChecked(true);
            iv_extenal.setChecked(false);
        } else {
            iv_intenal.setChecked(false);
            iv_extenal.setChecked(true);
        }
    }

    private void initView(View view) {
        view.findViewById(R.id.ImageButton_Back).setOnClickListener(this);
        view.findViewById(R.id.fl_btn_extenal).setOnClickListener(this);
        view.findViewById(R.id.fl_btn_intenal).setOnClickListener(this);

        view.findViewById(R.id.back_touch).setOnClickListener(this);
        iv_intenal = (CheckBox) view.findViewById(R.id.iv_intenal);
        iv_extenal = (CheckBox) view.findViewById(R.id.iv_extenal);
        tv_internal_path = (TextView) view.findViewById(R.id.tv_internal_path);
        tv_external_path = (TextView) view.findViewById(R.id.tv_external_path);
        tv_internal_title = (TextView) view.findViewById(R.id.tv_internal_title);
        tv_external_title = (TextView) view.findViewById(R.id.tv_external_title);
        FrameLayout1 = view.findViewById(R.id.FrameLayout1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // The guide activity returned OK, so the external folder dialog is opened.
            case 779: {
                if (resultCode == Activity.RESULT_OK) {
                    showExplorerDialog(SharedPreferenceUtil.getInstance().getExternalPath(getActivity()), true);
                }
            }
            break;
            case 77: {
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null && data.getData() != null) {
                        int takeFlags = data.getFlags();
                        // Keeps only the read and write bits of the returned flags, since
                        // takePersistableUriPermission accepts just those.
                        takeFlags &= Intent.FLAG_GRANT_READ_URI_PERMISSION
                                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
                        if (Build.VERSION.SDK_INT >= 19)
                            getActivity().getContentResolver().takePersistableUriPermission(data.getData(), takeFlags);
                        SharedPreferenceUtil.getInstance().setMobileDefaultUri(getActivity(), data.getData().toString());
                    }
                    showExplorerDialog(SharedPreferenceUtil.getInstance().getExternalPath(getActivity()), true);
                } else if (resultCode == Activity.RESULT_CANCELED && Constants.external_activeTime + 100 > System.currentTimeMillis()) {
                    // cancelled right away: show the SD card guide instead
                    Intent intent = new Intent(getActivity(), SdCardGuidActivity.class);
                    intent.putExtra("path", SharedPreferenceUtil.getInstance().getExternalPath(getActivity()));
                    startActivityForResult(intent, 779);
                }
            }
            break;
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the paths, free space and check state are re-read whenever the
        // screen comes back, for example after the system access screen.
        initData(true);
    }

    @Override
    public void onClick(final View view) {
        // Disables the clicked view for 300 ms so that a fast double tap cannot start two dialogs
        // or activities.
        view.setEnabled(false);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setEnabled(true);
            }
        },300);
        Intent intent;
        switch (view.getId()) {
            case R.id.ImageButton_Back:
                finish();
                break;
            case R.id.fl_btn_extenal:
                iv_intenal.setChecked(false);
                iv_extenal.setChecked(true);

                String exerstarPath = SharedPreferenceUtil.getInstance().getExternalPath(getActivity());
                // On API 24 and up, access to the volume is requested when the external root is
                // known and either no URI is stored or the stored URI lacks the root's last path
                // segment: for the root "/storage/ABCD-1234" it checks for "/ABCD-1234". Otherwise
                // the folder dialog opens directly.
                if (Build.VERSION.SDK_INT >= 24) {
                    String mobileDefaultUri = SharedPreferenceUtil.getInstance().getMobileDefaultUri(getActivity());
                    String mEfPath = SDMemoryChecker.getExternalStorages(getActivity());
                    if (mEfPath != null && (mobileDefaultUri == null || (mEfPath.lastIndexOf("/") > 0 && !mobileDefaultUri.contains(mEfPath.substring(mEfPath.lastIndexOf("/"), mEfPath.length()))))) {
                        StorageManager mSManager = (StorageManager) getActivity().getSystemService(Context.STORAGE_SERVICE);
                        // Takes the second volume in the list returned by getStorageVolumes;
                        // createAccessIntent(null) asks for the whole volume.
                        StorageVolume storageVolume = mSManager.getStorageVolumes().get(1);
                        intent = storageVolume.createAccessIntent(null);
                        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivityForResult(intent, 77);
                    } else
                        showExplorerDialog(exerstarPath, true);
                    // Recorded for both branches; onActivityResult compares against it to tell an
                    // instant cancel from a user cancel.
                    Constants.external_activeTime = System.currentTimeMillis();
                } else {
                    // API 20 to 23 go through the guide activity first, while API 19 and below
                    // open the folder dialog directly.
                    if (Build.VERSION.SDK_INT > 19) {
                        Intent intent1 = new Intent(getActivity(), SdCardGuidActivity.class);
                        intent1.putExtra("path", exerstarPath);
                        startActivityForResult(intent1, 779);
                    } else
                        showExplorerDialog(exerstarPath, true);
                }
                break;
            case R.id.fl_btn_intenal:
                iv_intenal.setChecked(true);
                iv_extenal.setChecked(false);
                showExplorerDialog(SharedPreferenceUtil.getInstance().getInternalPath(getActivity()), true);
                break;
        }
    }

    /**
     * Only one folder dialog is kept at a time. On selection, the folder becomes the receive
     * storage, is sent through UDPCommonUtil, and is stored as the internal or external path
     * depending on whether it lies under the primary storage root.
     */
    public void showExplorerDialog(String path, boolean isChange) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = new FolderSettingDialog(getActivity(),
                getString(R.string.Option_Change_Path_Dialog_Title), path, tv_internal_path, isChange, new FolderSettingDialogListener() {
            @Override
            public void onSetDefaultFolder(Dialog folderDialog, String folderPath) {
                ((FlyingFileApplication) getActivity().getApplicationContext()).setReceivedStorage(getActivity(), folderPath);
                UDPCommonUtil.getInstance().sendMobileDefuilatUri(getActivity(), folderPath);
                if (((FlyingFileApplication) getActivity().getApplicationContext()).getReceivedStorage(getActivity()).
                        startsWith(Environment.getExternalStorageDirectory().getAbsolutePath())) {
                    SharedPreferenceUtil.getInstance().setInternalPath(getActivity(), folderPath);
                } else {
                    SharedPreferenceUtil.getInstance().setExternalPath(getActivity(), folderPath);
                }
                folderDialog.dismiss();
                SaveLocationFragment.this.finish();
            }

            @Override
            public void onClose(Dialog folderDialog) {
                // Closing without choosing refreshes the views; if no external storage is present,
                // initData(false) removes the fragment.
                initData(false);
            }
        });
        dialog.show();
    }

    /**
     * Removes this fragment with commitAllowingStateLoss, so that the call still works after the
     * activity's state has been saved, and then refreshes the host. Any exception, including a
     * failing cast when the host is not a ConfActivity, is caught and printed.
     */
    public void finish() {
        try {
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            ((ConfActivity) getActivity()).refresh();
            if (dialog != null)
                dialog = null;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
