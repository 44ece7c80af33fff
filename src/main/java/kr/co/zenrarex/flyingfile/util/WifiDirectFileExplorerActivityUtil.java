package kr.co.zenrarex.flyingfile.util;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.p2p.WifiP2pInfo;

import kr.co.zenrarex.flyingfile.component.activity.WifiDirectFileExplorerActivity;
import kr.co.zenrarex.flyingfile.wifidirect.WifiDirect;

/**
 * Opens the phone-to-phone file explorer, or brings it back to the front when it already runs.
 * The group info is passed as "info".
 */
public class WifiDirectFileExplorerActivityUtil {

    public static void run(Context context) {
        Intent intent = new Intent(context, WifiDirectFileExplorerActivity.class);
        WifiP2pInfo info = WifiDirect.getP2pInfo();
        if (info != null) {
            intent.putExtra("info", info);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (WifiDirectFileExplorerActivity.isRunning) {
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        }
        context.startActivity(intent);
    }
}
