package kr.co.zenrarex.flyingfile;

import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric's host-side Application (found by its "Test" name): before the app's own
 * FlyingFileApplication.onCreate runs whole, it gives the installed package the signing
 * certificate every installed Android app has (a release one here), and afterwards it points the
 * app's server settings at this machine (-Dserver, see AppStart).
 */
public class TestFlyingFileApplication extends FlyingFileApplication {

	@Override
	public void onCreate() {
		PackageInfo info = shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName());
		info.signatures = new Signature[] { new Signature(new byte[] { 0x30, 0x00 }) };
		super.onCreate();
		AppStart.pointServers(System.getProperty("server", AppStart.DEFAULT_SERVER));
	}
}
