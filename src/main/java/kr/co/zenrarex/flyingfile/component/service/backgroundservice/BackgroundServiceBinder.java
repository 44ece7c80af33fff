package kr.co.zenrarex.flyingfile.component.service.backgroundservice;

import android.os.Binder;

import kr.co.zenrarex.flyingfile.component.service.BackgroundService;

/**
 * Local binder of {@link BackgroundService}: the service and its clients live in one process, so
 * a client that binds gets this object back and reaches the service through getService().
 */
public class BackgroundServiceBinder extends Binder {

	private final BackgroundService mService;

	public BackgroundServiceBinder(BackgroundService service) {
		mService = service;
	}

	public BackgroundService getService() {
		return mService;
	}
}
