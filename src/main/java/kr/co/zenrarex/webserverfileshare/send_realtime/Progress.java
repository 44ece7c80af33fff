package kr.co.zenrarex.webserverfileshare.send_realtime;

/**
 * One progress update of SendTask: the kind (flag), the file index, the bytes done and the total
 * bytes, and the name of the file being sent (target).
 */
public class Progress {

	private int flag;
	private int idx;
	private long progress;
	private long total;
	private String target;

	public int getFlag() {
		return flag;
	}

	public void setFlag(int flag) {
		this.flag = flag;
	}

	public int getIdx() {
		return idx;
	}

	public void setIdx(int idx) {
		this.idx = idx;
	}

	public long getProgress() {
		return progress;
	}

	public void setProgress(long progress) {
		this.progress = progress;
	}

	public long getTotal() {
		return total;
	}

	public void setTotal(long total) {
		this.total = total;
	}

	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}
}
