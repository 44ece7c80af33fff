/*
 * Service whose onBind returns null, so no client can bind to it and it does no work of its own.
 */
package kr.co.zenrarex.flyingfile;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

public class FlyingChooserTargetService extends Service {

    public FlyingChooserTargetService() {
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
