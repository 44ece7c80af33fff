/*
 * Timeout for one sequence number: when the timer fires, any callback still registered under that
 * number is taken out of the shared map and told onStatus(false).
 */
package kr.co.zenrarex.flyingfile.task;

import java.util.TimerTask;
import java.util.concurrent.ConcurrentMap;

import kr.co.zenrarex.flyingfile.callback.SequenceMonitorCallback;

public class SequenceMonitorTimerTask extends TimerTask {
	
	private int sequnece = 0;
	private ConcurrentMap<Integer, SequenceMonitorCallback> mSequenceCallbackMap = null;

	public SequenceMonitorTimerTask(int sequnece,
			ConcurrentMap<Integer, SequenceMonitorCallback> mSequenceCallbackMap) {
		this.sequnece = sequnece;
		this.mSequenceCallbackMap = mSequenceCallbackMap;
	}
	
	@Override
	public void run() {
		if(mSequenceCallbackMap != null){
			// remove on a ConcurrentMap is atomic, so if another thread already removed this
			// entry, the callback is not called here.
			SequenceMonitorCallback callback = mSequenceCallbackMap.remove(sequnece);
			if(callback != null){
				callback.onStatus(false); 
			}
		}
	}
}
