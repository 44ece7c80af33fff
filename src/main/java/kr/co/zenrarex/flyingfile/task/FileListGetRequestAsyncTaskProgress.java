package kr.co.zenrarex.flyingfile.task;

/**
 * Progress of FileListGetRequestAsyncTask: the event (0 error, 1 start, 2 the path being
 * requested) and, for event 2, that path.
 */
public class FileListGetRequestAsyncTaskProgress {
	private int event;
	private String path;

	public int getEvent() {
		return event;
	}

	public void setEvent(int event) {
		this.event = event;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}
}
