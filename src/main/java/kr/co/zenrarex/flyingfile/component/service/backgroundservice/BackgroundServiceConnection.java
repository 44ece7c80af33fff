package kr.co.zenrarex.flyingfile.component.service.backgroundservice;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * A ServiceConnection to {@link kr.co.zenrarex.flyingfile.component.service.BackgroundService}
 * that hands its callers the service's local binder instead of a bare IBinder.
 */
public abstract class BackgroundServiceConnection implements ServiceConnection {

	/**
	 * Called on the main thread once the bind has completed.
	 */
	public abstract void onConnected(ComponentName name, BackgroundServiceBinder binder);

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		// Only the in-process BackgroundService answers with this binder; anything else is
		// ignored.
		if (service instanceof BackgroundServiceBinder) {
			onConnected(name, (BackgroundServiceBinder) service);
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
	}
}
