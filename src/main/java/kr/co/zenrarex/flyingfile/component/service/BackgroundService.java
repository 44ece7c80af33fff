/*
 * Runs as a background service that holds the shared state of a UDP-driven session with a PC
 * agent: two cached thread pools, a timer for reply timeouts, a map of pending reply callbacks
 * keyed by sequence, and a map of TCP sockets keyed by host. Static helpers start, stop, bind and
 * unbind the service, and record each binding in a static map under a caller-chosen key so
 * stopService can release them. The base class drives the session and calls the
 * UDPMessageRequestFactoryCallback methods here, most of which forward to the registered connect
 * callback. initObj builds the state from the constructor, clearConnection resets it, and
 * onDestroy tears it down.
 */
package kr.co.zenrarex.flyingfile.component.service;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Socket;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kr.co.zenrarex.flyingfile.callback.BackgroundServiceConnectCallback;
import kr.co.zenrarex.flyingfile.callback.SequenceMonitorCallback;
import kr.co.zenrarex.flyingfile.callback.UDPMessageRequestFactoryCallback;
import kr.co.zenrarex.flyingfile.callback.WithAgentFragmentCallback;
import kr.co.zenrarex.flyingfile.callback.WithAgentHomeFragmentCallback;
import kr.co.zenrarex.flyingfile.callback.WithAgentMobileTabFragmentCallback;
import kr.co.zenrarex.flyingfile.callback.WithAgentMobileTabModelCallback;
import kr.co.zenrarex.flyingfile.callback.WithAgentPCTabFragmentCallback;
import kr.co.zenrarex.flyingfile.component.service.backgroundservice.BackgroundServiceBinder;
import kr.co.zenrarex.flyingfile.component.service.backgroundservice.BackgroundServiceConnection;
import kr.co.zenrarex.flyingfile.component.service.backgroundservice.DefaultMessageReceiver;
import kr.co.zenrarex.flyingfile.component.service.backgroundservice.FileTransferMonitor;
import kr.co.zenrarex.flyingfile.domain.PCAgentNetworkInfoDomain;
import kr.co.zenrarex.flyingfile.rudp.RUDPSocket;
import kr.co.zenrarex.flyingfile.task.SequenceMonitorTimerTask;
import kr.co.zenrarex.flyingfile.udp.UDPMessageReceiver;
import kr.co.zenrarex.flyingfile.udp.UDPMessageRequestFactory;
import kr.co.zenrarex.flyingfile.util.Common;
import kr.co.zenrarex.flyingfile.util.FileTransferUtil;
import kr.co.zenrarex.flyingfile.util.Log;
import kr.co.zenrarex.util.WakeLockUtil;
import kr.co.zenrarex.webserverfileshare.send_realtime.SendTask;
import kr.co.zenrarex.flyingfile.udp.UDP;

public class BackgroundService extends BaseBackgroundService implements
		UDPMessageRequestFactoryCallback {

	protected static final String CLASSNAME = "AgentInfoMonitoringService";
	/**
	 * Set by onStartService and cleared by onFinishService; while it is true, both startService
	 * overloads send no intent.
	 */
	protected static boolean isRunning = false;
	/**
	 * Static, so it is shared by every binding from every context; each key maps to the connection
	 * most recently bound under it, for example the calling class name used by isFileTransferring.
	 */
	private static ConcurrentMap<String, ServiceConnection> mBindMap = new ConcurrentHashMap<>();
	public boolean isDownLoad = false;

	private UDPMessageReceiver mMessageReceiver = new DefaultMessageReceiver(
			this);
	private IBinder mBinder = new BackgroundServiceBinder(this);
	/**
	 * A char is an unsigned 16-bit value, so onRequestPacketSend wraps it from 65535 back to 0;
	 * onDestroy resets it to 0.
	 */
	private char mSequence = 0;
	private BackgroundServiceConnectCallback mConnectCallback = null;
	private WithAgentMobileTabFragmentCallback mMobileTabFragmentListener = null;
	private WithAgentMobileTabModelCallback mobileTabModelCallback = null;
	private WithAgentPCTabFragmentCallback mPCTabFragmentListener = null;
	private WithAgentFragmentCallback mWithPCFragmentListener = null;
	private WithAgentHomeFragmentCallback mHomeFragmentListener = null;

	private ExecutorService mExecutorService = null;
	/**
	 * isFileTransferring reads this pool's termination state; a shut-down pool rejects new tasks,
	 * so running a transfer needs a fresh pool installed through setExecutorFileThread.
	 */
	private ExecutorService mExecutorFileThread = null;
	private Timer mTimer = null;
	/**
	 * Entries are added by setSequenceMonitorCallback and removed by responseSequenceFilter; the
	 * timer task scheduled for a sequence receives this same map.
	 */
	private ConcurrentMap<Integer, SequenceMonitorCallback> mSequenceCallbackMap = null;
	private ConcurrentMap<String, Socket> mSocketMap = null;
	private ConcurrentMap<String, RUDPSocket> mRUDPSocketMap = null;
	private SendTask sendTask = null;

	/**
	 * initObj runs here, so the pools, timer and maps exist before any intent is handled.
	 */
	public BackgroundService() {
		super(CLASSNAME);

		initObj();
	}

	public UDPMessageReceiver getMessageReceiver() {
		return mMessageReceiver;
	}

	public IBinder getBinder() {
		return mBinder;
	}

	public void setBinder(IBinder mBinder) {
		this.mBinder = mBinder;
	}

	public char getSequence() {
		return mSequence;
	}

	public void setSequence(char s) {
		mSequence = s;
	}

	public void setOnConnectCallback(BackgroundServiceConnectCallback callback) {
		mConnectCallback = callback;
	}

	public BackgroundServiceConnectCallback getConnectCallback() {
		return mConnectCallback;
	}

	public void setOnMobileTabFragmentListener(
			WithAgentMobileTabFragmentCallback l) {
		mMobileTabFragmentListener = l;
	}

	public WithAgentMobileTabFragmentCallback getMobileTabFragmentListener() {
		return mMobileTabFragmentListener;
	}

	public void setOnMobileTabModelListener(WithAgentMobileTabModelCallback l) {
		mobileTabModelCallback = l;
	}

	public WithAgentMobileTabModelCallback getMobileTabModelListener() {
		return mobileTabModelCallback;
	}

	public void setOnPCTabFragmentListener(WithAgentPCTabFragmentCallback l) {
		mPCTabFragmentListener = l;
	}

	public WithAgentPCTabFragmentCallback getPCTabFragmentListener() {
		return mPCTabFragmentListener;
	}

	public void setOnWithPCFragmentListener(WithAgentFragmentCallback l) {
		mWithPCFragmentListener = l;
	}

	public WithAgentFragmentCallback getWitPCFragmentListener() {
		return mWithPCFragmentListener;
	}

	public void setOnHomeFragmentListener(WithAgentHomeFragmentCallback l) {
		mHomeFragmentListener = l;
	}

	public WithAgentHomeFragmentCallback getHomeFragmentListener() {
		return mHomeFragmentListener;
	}

	public ExecutorService getExecutorService() {
		return mExecutorService;
	}

	public void setExecutorService(ExecutorService s) {
		mExecutorService = s;
	}

	public ExecutorService getExecutorFileThread() {
		return mExecutorFileThread;
	}

	public void setExecutorFileThread(ExecutorService s) {
		mExecutorFileThread = s;
	}

	public Timer getTimer() {
		return mTimer;
	}

	public void setTimer(Timer t) {
		mTimer = t;
	}

	public ConcurrentMap<Integer, SequenceMonitorCallback> getSequenceCallbackMap() {
		return mSequenceCallbackMap;
	}

	public void setSequenceCallbackMap(
			ConcurrentMap<Integer, SequenceMonitorCallback> m) {
		mSequenceCallbackMap = m;
	}

	public ConcurrentMap<String, Socket> getSocketMap() {
		return mSocketMap;
	}

	public void setSocketMap(ConcurrentMap<String, Socket> m) {
		mSocketMap = m;
	}

	public ConcurrentMap<String, RUDPSocket> getRUDPSocketMap() {
		return mRUDPSocketMap;
	}

	public void setRUDPSocketMap(ConcurrentMap<String, RUDPSocket> mRUDPSocketMap) {
		this.mRUDPSocketMap = mRUDPSocketMap;
	}

	protected static ConcurrentMap<String, ServiceConnection> getBindMap() {
		return mBindMap;
	}

	public SendTask getSendTask() {
		return sendTask;
	}

	public void setSendTask(SendTask sendTask) {
		this.sendTask = sendTask;
	}

	/**
	 * Run by responseSequenceFilter only when a response matched a still-pending sequence.
	 */
	public interface ResponseActionJob {
		void todo();
	}

	/**
	 * peekService neither starts nor binds the service, so an instance is reachable here only if
	 * some client already holds a binding; the binder is cast to BackgroundServiceBinder to get
	 * the instance.
	 */
	public static BackgroundService peekService(BroadcastReceiver r, Context c) {
		IBinder b = r.peekService(c,
				new Intent(c, BackgroundService.class));
		BackgroundServiceBinder binder = (BackgroundServiceBinder) b;

		return binder.getService();
	}

	/**
	 * Marks the start as not operating with a PC; otherwise the same as the three-argument
	 * overload.
	 */
	public synchronized static void startService(Context c, String email1) {
		if (!isRunning) {
			Intent service = new Intent(c, BackgroundService.class);
			service.putExtra("email", email1);
			service.putExtra("isoperationwithpc", false);
			c.startService(service);
		}
	}

	public synchronized static void startService(Context c, String email1,
			boolean isoperationwithpc) {
		if (!isRunning) {
			Intent service = new Intent(c, BackgroundService.class);
			service.putExtra("email", email1);
			service.putExtra("isoperationwithpc", isoperationwithpc);
			c.startService(service);
		}
	}

	/**
	 * Unbinds every recorded connection and ignores errors from connections that are already
	 * unbound or were bound through another context, then stops the service. Map entries are left
	 * in place.
	 */
	public static void stopService(Context c) {
		Iterator<String> it = mBindMap.keySet().iterator();

		while (it.hasNext()) {
			String key = (String) it.next();
			ServiceConnection sc = mBindMap.get(key);
			if (sc == null) continue; // unbound meanwhile on the main thread

			try {
				c.unbindService(sc);
			} catch (Exception e) {
			}
		}

		Intent service = new Intent(c, BackgroundService.class);
		c.stopService(service);
	}

	/**
	 * Reports false at once, without binding, when the service is not running. Otherwise it binds
	 * under the class name of tc, asks the instance, reports the answer and unbinds inside
	 * onConnected, so the answer arrives asynchronously. A null callback is allowed.
	 */
	public static void isFileTransferring(final Context context,
			final Class tc, final FileTransferMonitor callback) {
		boolean isRunning = Common.getInstance().isRunningService(context,
				BackgroundService.class.getName());

		if (isRunning) {
			bindService(context, tc.getName(),
					new BackgroundServiceConnection() {

						@Override
						public void onConnected(ComponentName name,
								BackgroundServiceBinder binder) {
							BackgroundService service = binder.getService();
							if (service.isFileTransferring()) {
								if (callback != null)
									callback.onFileTransferring(true);
							} else {
								if (callback != null)
									callback.onFileTransferring(false);
							}

							BackgroundService.unBindService(context, tc.getName(), this);
						}
					});
		} else {
			if (callback != null)
				callback.onFileTransferring(false);
		}
	}

	/**
	 * Removes any connection recorded under the key and tries an unbind, then binds with
	 * BIND_AUTO_CREATE, which creates the service if it is not running. The new connection is
	 * recorded so unBindService or stopService can release it; unbind errors such as an
	 * unregistered connection are ignored.
	 */
	public static void bindService(Context c, String key, ServiceConnection sc) {
		ServiceConnection sc1 = mBindMap.remove(key);

		if (sc1 != null) {
			try {
				c.unbindService(sc);
			} catch (Exception e) {
			}
		}

		c.bindService(new Intent(c, BackgroundService.class), sc,
				Context.BIND_AUTO_CREATE);
		mBindMap.put(key, sc);
	}

	/**
	 * Overload chosen for BackgroundServiceConnection arguments; it returns without binding when
	 * the context is null.
	 */
	public static void bindService(Context c, String key,
			final BackgroundServiceConnection sc) {
		if (c == null)
			return;

		ServiceConnection sc1 = mBindMap.remove(key);

		if (sc1 != null) {
			try {
				c.unbindService(sc);
			} catch (Exception e) {
			}
		}

		c.bindService(new Intent(c, BackgroundService.class), sc,
				Context.BIND_AUTO_CREATE);
		mBindMap.put(key, sc);
	}

	/**
	 * Drops the key first, so the entry is gone even if the unbind throws and the error is
	 * ignored.
	 */
	public static void unBindService(Context c, String key, ServiceConnection sc) {
		mBindMap.remove(key);

		try {
			c.unbindService(sc);
		} catch (Exception e) {
		}

	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * shutdownNow interrupts running pool tasks. The sequence map is nulled before
	 * clearConnection, so clearConnection does not build a fresh map, and
	 * setSequenceMonitorCallback and responseSequenceFilter become no-ops. The wake lock is
	 * released and super.onDestroy runs last.
	 */
	@Override
	public void onDestroy() {
		if (mExecutorService != null) {
			mExecutorService.shutdownNow();
			mExecutorService = null;
		}

		if (mExecutorFileThread != null) {
			mExecutorFileThread.shutdownNow();
			mExecutorFileThread = null;
		}

		mSequence = 0;

		if (mTimer != null) {
			try {
				mTimer.cancel();
			} catch (Exception e) {
				e.printStackTrace();
			}

			mTimer = null;
		}

		if (mSequenceCallbackMap != null) {
			mSequenceCallbackMap.clear();
			mSequenceCallbackMap = null;
		}

		clearConnection();

		try {
			WakeLockUtil.getInstance().changeToNonWakeMode(
					getApplicationContext());
		} catch (Exception e) {
		}

		super.onDestroy();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);

	}

	/**
	 * Nulls the timer and replaces the sequence map with an empty one. setSequenceMonitorCallback
	 * needs both to be present, so it registers nothing until initObj creates a new Timer. It also
	 * marks file transfer as stopped and closes every TCP socket.
	 */
	@Override
	public void clearConnection() {
		super.clearConnection();

		if (getTimer() != null) {
			try {
				getTimer().cancel();
			} catch (Exception e) {
				e.printStackTrace();
			}

			setTimer(null);
		}

		if (getSequenceCallbackMap() != null) {
			getSequenceCallbackMap().clear();
			setSequenceCallbackMap(new ConcurrentHashMap<Integer, SequenceMonitorCallback>());
		}

		FileTransferUtil.getInstance().setRunning(false);
		closeAllTCPSocket();
	}

	/**
	 * Removes each socket from the map before closing it. ConcurrentHashMap iterators are weakly
	 * consistent, so removing entries during the loop does not throw, and sockets added at the
	 * same time may or may not be visited. Close errors are ignored.
	 */
	public void closeAllTCPSocket() {
		if (getSocketMap() != null) {
			Iterator<String> keys = getSocketMap().keySet().iterator();

			while (keys.hasNext()) {
				String key = (String) keys.next();
				Socket socket = getSocketMap().remove(key);

				if (socket != null) {
					try {
						socket.close();
					} catch (Exception e) {
					}
				}
			}
		}
	}

	/**
	 * Old pools are shut down before being replaced, so their threads do not outlive the
	 * references to them.
	 */
	@Override
	public void initObj() {

		if (getExecutorService() != null) {
			getExecutorService().shutdownNow();
		}

		setExecutorService(Executors.newCachedThreadPool());

		if (getExecutorFileThread() != null) {
			getExecutorFileThread().shutdownNow();
		}

		setExecutorFileThread(Executors.newCachedThreadPool());

		// Start in the shut-down state so that isFileTransferring() reports false until a transfer is set up
		getExecutorFileThread().shutdown();

		try {
			if (getTimer() != null) {
				getTimer().cancel();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A cancelled Timer cannot schedule new tasks, so a new one is always created.
		setTimer(new Timer());

		// Sockets are closed before the map is replaced, so none stay open after they can no
		// longer be reached.
		closeAllTCPSocket();
		setSocketMap(new ConcurrentHashMap<String, Socket>());

		// The old map is cleared before being dropped, so timer tasks that still hold it find no
		// callbacks.
		if (getSequenceCallbackMap() != null) {
			try {
				getSequenceCallbackMap().clear();
			} catch (Exception e) {
			}

			try {
				setSequenceCallbackMap(null);
			} catch (Exception e) {
			}
		}

		setSequenceCallbackMap(new ConcurrentHashMap<Integer, SequenceMonitorCallback>());

		super.initObj();
	}

	/**
	 * isTerminated is true only after shutdown and once all tasks have finished. Example: right
	 * after initObj the pool is shut down with no tasks, so this returns false; while a submitted
	 * task runs on a shut-down pool, it returns true.
	 */
	public boolean isFileTransferring() {
		if (getExecutorFileThread() == null) {
			return false;
		}

		return !getExecutorFileThread().isTerminated();
	}

	public void putSocketMap(String host, Socket socket) {
		getSocketMap().put(host, socket);
	}

	/**
	 * Does nothing when isServerRelay() returns UDP.M_SERVER_STUN; otherwise it removes the host's
	 * socket and closes it, ignoring errors.
	 */
	public void closeTCPSocket(String host) {
		if (isServerRelay() == UDP.M_SERVER_STUN)
			return;

		if (getSocketMap() != null) {
			Socket socket = getSocketMap().remove(host);

			if (socket != null) {
				try {
					socket.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Registers the callback, then schedules a one-shot SequenceMonitorTimerTask that shares the
	 * same map. Nothing is registered after clearConnection or onDestroy, because the timer or the
	 * map is null then. A char sequence widens to int unchanged, for example 65535 stays 65535.
	 */
	public void setSequenceMonitorCallback(int sequence,
			SequenceMonitorCallback callback) {
		if (getTimer() != null && getSequenceCallbackMap()!= null) {
			getSequenceCallbackMap().put(sequence, callback);
			SequenceMonitorTimerTask sequenceMonitor = new SequenceMonitorTimerTask(
					sequence, getSequenceCallbackMap());

			// One-shot delay of 10 * 1000 = 10,000 ms; it does not repeat.
			getTimer().schedule(sequenceMonitor, 10 * 1000);
		}
	}

	/**
	 * Asks Common whether a service with this class name is running, using the application
	 * context.
	 */
	@Override
	public boolean isRunningServiceCallback() {
		return Common.getInstance().isRunningService(getApplicationContext(),
				BackgroundService.class.getName());
	}

	/**
	 * This and the forwarders below drop the event when no connect callback is registered.
	 */
	@Override
	public void onInitConnectCallback() {
		if (getConnectCallback() != null)
			getConnectCallback().onInit();
	}

	@Override
	public void onAgentNetworkInfoCount(int count) {
		if (getConnectCallback() != null)
			getConnectCallback().onAgentNetworkInformationEvent(count);
	}

	@Override
	public void onAgentNetworkInfo(
			List<PCAgentNetworkInfoDomain> pcAgentNetworkInfoDomainList) {
		if (getConnectCallback() != null)
			getConnectCallback()
					.onMultipleAgentList(pcAgentNetworkInfoDomainList);
	}

	@Override
	public void onConnectDirect() {
		if (getConnectCallback() != null)
			getConnectCallback().onConnectDirect();
	}

	@Override
	public void onConnectServerRelay() {
		if (getConnectCallback() != null)
			getConnectCallback().onConnectServerRelay();
	}

	@Override
	public void onConnectStun() {
		if (getConnectCallback() != null)
			getConnectCallback().onConnectStun();
	}

	@Override
	public void onConnectReady() {
		if (getConnectCallback() != null)
			getConnectCallback().onConnectReady();
	}

	@Override
	public void onConnectDeny() {
		if (getConnectCallback() != null)
			getConnectCallback().onConnectDeny();
	}

	@Override
	public void onConnectFail(PCAgentNetworkInfoDomain t) {
		if (getConnectCallback() != null)
			getConnectCallback().onConnectFail(t);
	}

	/**
	 * Passes the datagram, its socket and the count to DefaultMessageReceiver together with this
	 * service.
	 */
	@Override
	public void onReceiveWait(DatagramSocket dgs, DatagramPacket dgp, int count) {
		getMessageReceiver().receive(this, dgs, dgp, count);
	}

	/**
	 * Reads the sequence once, so the mobile-information packet and the send job carry the same
	 * value. The packet also carries the session's message parameter, the email and the
	 * same-network flag. If the send job fails, the service reconnects.
	 */
	@Override
	public void onConnectSuccessDirectOrRelay() {
		char sequence = getSequence();
		DatagramPacket packet = UDPMessageRequestFactory.getInstance()
				.buildMobileInformation(this,
						getSessionInformation().getMessageParam(), sequence,
						getEmail(),
						getSessionInformation().isSameNetwork(), this);

		UDPMessageRequestFactory.getInstance().callSendJob(this, packet,
				sequence, new UDPMessageRequestFactory.MessageSendJobCallback() {

					@Override
					public void onSuccess(char s) {
						Log.d("aa","aa");

					}

					@Override
					public void onFailed(char s) {
						Log.d("DEV","onConnectSuccessDirectOrRelay onFailed()");
						BackgroundService.this.reConnect();
					}

				});
	}

	@Override
	public void onConnectClose() {
		if (getConnectCallback() != null)
			getConnectCallback().onConnectClose();
	}

	/**
	 * These two hooks keep the static isRunning flag in step with the service lifecycle that the
	 * base class drives.
	 */
	@Override
	public void onStartService() {
		isRunning = true;
	}

	@Override
	public void onFinishService() {
		isRunning = false;
	}

	/**
	 * Char arithmetic wraps, so 65535 becomes 0.
	 */
	@Override
	public void onRequestPacketSend() {
		mSequence++;
	}

	/**
	 * The service's own email is lowercased, but the session information keeps the original case.
	 * A missing extra makes toLowerCase throw; that exception is caught, the earlier email stays,
	 * and super.onHandleIntent still runs.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		try {
			String email11 = intent.getStringExtra("email");

			setEmail(email11.toLowerCase());
			getSessionInformation().setEmail(email11);
		} catch (Exception e) {
		}
		super.onHandleIntent(intent);
	}

	/**
	 * remove is atomic, so only one caller can claim the callback for a given sequence. A
	 * duplicate or late response finds nothing, and its task does not run. The callback is told
	 * true before the task runs.
	 */
	public void responseSequenceFilter(int responseSequence,
			ResponseActionJob task) {
		if (getSequenceCallbackMap() != null) {
			SequenceMonitorCallback callback = getSequenceCallbackMap().remove(
					responseSequence);

			if (callback != null) {
				callback.onStatus(true);

				if (task != null) {
					task.todo();
				}
			}
		}
	}

}
