/*
 * Bundles the request path, the connection description and the background service for
 * FileListGetAsyncTask, which reads only params[0]. The path decides whether the final list is
 * sorted and gets a ".." entry. The connection description supplies the route, host, port and
 * session names, and the service supplies the socket registry and the RUDP socket.
 */
package kr.co.zenrarex.flyingfile.task;

import kr.co.zenrarex.flyingfile.component.service.BackgroundService;
import kr.co.zenrarex.flyingfile.domain.TcpConnectDomain;

public class FileListGetAsyncTaskParams {

	private String strPath = null;
	private TcpConnectDomain param = null;
	private BackgroundService service = null;

	public FileListGetAsyncTaskParams(String strPath, TcpConnectDomain _param, BackgroundService _service) {
		this.strPath = strPath;
		this.param = _param;
		this.service = _service;
	}

	public String getStrPath() {
		return strPath;
	}

	public void setStrPath(String strPath) {
		this.strPath = strPath;
	}

	public TcpConnectDomain getParam() {
		return param;
	}

	public void setParam(TcpConnectDomain param) {
		this.param = param;
	}

	public BackgroundService getService() {
		return service;
	}

	public void setService(BackgroundService service) {
		this.service = service;
	}
	
	
	
}
