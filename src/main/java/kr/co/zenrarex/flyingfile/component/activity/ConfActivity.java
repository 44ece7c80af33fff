package kr.co.zenrarex.flyingfile.component.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import kr.co.zenrarex.flyingfile.BaseFlyingFileFragmentActivity;
import kr.co.zenrarex.flyingfile.R;
import kr.co.zenrarex.flyingfile.component.fragment.ConfFragment;

/**
 * Settings screen, opened from the side menus of StartActivity, TabMainActivity and
 * WifiDirectActivity. It hosts ConfFragment and, laid over it on demand (commitSaveLocation), the
 * save-location picker SaveLocationFragment, which removes itself and calls refresh() when done.
 */
public class ConfActivity extends BaseFlyingFileFragmentActivity {

	private static final String TAG_CONF = "conf";
	private static final String TAG_SAVE_LOCATION = "save_location";

	private ConfFragment confFragment = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_conf);

		FragmentManager fm = getSupportFragmentManager();
		Fragment existing = fm.findFragmentByTag(TAG_CONF);
		if (existing instanceof ConfFragment) {
			confFragment = (ConfFragment) existing;
		} else {
			confFragment = new ConfFragment();
			fm.beginTransaction().replace(R.id.FrameLayout_Conf_Container, confFragment, TAG_CONF).commit();
		}
	}

	/** Shows the stored values each time the screen comes up (nothing else draws them at first). */
	@Override
	protected void onResume() {
		super.onResume();
		refresh();
	}

	@Override
	protected void onPermissionResult(int nId, boolean is_granted) {
	}

	/**
	 * Shows the save-location picker over the settings. Does nothing when it is already shown.
	 */
	public void commitSaveLocation() {
		SaveLocationFragment fragment = getSaveLocationFragment();
		if (fragment.isAdded()) {
			return;
		}
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.FrameLayout_SaveLocation_Container, fragment, TAG_SAVE_LOCATION)
				.commitAllowingStateLoss();
	}

	public SaveLocationFragment getSaveLocationFragment() {
		return SaveLocationFragment.getInstance();
	}

	/**
	 * Redraws the settings after the picker closed, so the save folder shown is the new one.
	 */
	public void refresh() {
		if (confFragment != null) {
			confFragment.drawSettingValue();
		}
	}

	/**
	 * Back closes the picker first, then the screen.
	 */
	@Override
	public void onBackPressed() {
		SaveLocationFragment fragment = getSaveLocationFragment();
		if (fragment.isAdded()) {
			fragment.finish();
			return;
		}
		super.onBackPressed();
	}
}
