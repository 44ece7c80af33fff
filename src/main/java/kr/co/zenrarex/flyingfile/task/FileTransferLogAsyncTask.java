/*
 * Sends one file-transfer log record on a background thread by passing the values captured at
 * construction to ServerConnectUtil.sendFileLog. Any exception is printed and dropped, and the
 * task returns null with no result to report.
 */
package kr.co.zenrarex.flyingfile.task;

import android.content.Context;
import android.os.AsyncTask;

import kr.co.zenrarex.flyingfile.util.ServerConnectUtil;

/**
 * 파일 전송 로그 전송
 *
 */

public class FileTransferLogAsyncTask extends AsyncTask<Void, Void, Void> {
	private Context mContext;
	private double fileSize;
	private int fileCount;
	private int transfer_type;
	private int retry;
	private int conection;
	
	public FileTransferLogAsyncTask(Context _context, double _fileSize, int _fileCount, int _transfer_type, int _retry, int _conection) {
		mContext = _context;
		fileSize = _fileSize;
		fileCount = _fileCount;
		transfer_type = _transfer_type;
		retry = _retry;
		conection = _conection;
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			ServerConnectUtil.getInstance().sendFileLog(mContext, fileSize, fileCount, transfer_type, retry, conection);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

}
