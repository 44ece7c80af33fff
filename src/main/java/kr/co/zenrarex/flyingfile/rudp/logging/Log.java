/*
 * A process-wide logger reached through getInstance, which creates the single instance on first
 * use. Both print methods put the current time, as hours and minutes, in front of the message.
 * print1 passes it to the registered LogCallback only when canPrint is true. print picks console
 * or callback by a level code. With no callback set, callback output is dropped.
 */
package kr.co.zenrarex.flyingfile.rudp.logging;

import java.text.SimpleDateFormat;

public class Log {

	private static Log instance = null;
	LogCallback logInstance = null;

	public static Log getInstance() {
		if(instance == null) {
			instance = new Log();
		}
		return instance;
	}
	
	public void setLogInstance(LogCallback logInstance) {
		this.logInstance = logInstance;
	}
	
	public LogCallback getLogInstance() {
		return logInstance;
	}
	
	public void print1(String message, boolean canPrint) {
		// Both a registered callback and canPrint are needed; calls passing false print nothing.
		if(getLogInstance() != null && canPrint) {
			SimpleDateFormat simpleDate = new SimpleDateFormat("HH:mm");
			String text = String.format("[%s] %s", simpleDate.format(System.currentTimeMillis()), message);
			getLogInstance().onLog(text);
		}
	}
	
	// 10: print to console, 11: forward to the log callback
	public void print(String message, int logLevle) {
		if(logLevle == 10) {
			SimpleDateFormat simpleDate = new SimpleDateFormat("HH:mm");
			String text = String.format("[%s] %s", simpleDate.format(System.currentTimeMillis()), message);
			System.out.println(text);
		} else if(logLevle == 11) {
			if(getLogInstance() != null) {
				SimpleDateFormat simpleDate = new SimpleDateFormat("HH:mm");
				String text = String.format("[%s] %s", simpleDate.format(System.currentTimeMillis()), message);
				getLogInstance().onLog(text);
			}
		}
	}
}
