/*
 * Holds the request path and the background service for FileListGetRequestAsyncTask. Its
 * doInBackground overwrites the path in place through setStrPath, so after it runs this object
 * holds the normalized path.
 */
package kr.co.zenrarex.flyingfile.task;

import kr.co.zenrarex.flyingfile.component.service.BackgroundService;

public class FileListGetRequestAsyncTaskParams {

	private String strPath = null;
	private BackgroundService service = null;

	public FileListGetRequestAsyncTaskParams(String strPath, BackgroundService service
	) {
		this.strPath = strPath;
		this.service = service;
	}

	public String getStrPath() {
		return strPath;
	}

	public BackgroundService getService() {
		return service;
	}

	public void setService(BackgroundService service) {
		this.service = service;
	}

	public void setStrPath(String strPath) {
		this.strPath = strPath;
	}

}
