/*
 * Creates a folder the PC asked for and answers with a result code over the service's UDP socket.
 * run checks whether the path exists, creates it through DocumentUtil.mkdirs, and lets a failed
 * write-permission check override the outcome. It then notifies the fragment callback and sends
 * the reply that UDPMessageResponseFactory builds with the request's sequence.
 */
package kr.co.zenrarex.flyingfile.job;

import android.annotation.SuppressLint;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.text.SimpleDateFormat;

import kr.co.zenrarex.flyingfile.callback.WithAgentFragmentCallback;
import kr.co.zenrarex.flyingfile.component.service.BackgroundService;
import kr.co.zenrarex.flyingfile.udp.UDPMessageDomain;
import kr.co.zenrarex.flyingfile.udp.UDPMessageResponseFactory;
import kr.co.zenrarex.util.DocumentUtil;
import kr.co.zenrarex.util.PermissionUtil;

/**
 * Silences the lint warning about SimpleDateFormat using the default locale for the date in the
 * reply.
 */
@SuppressLint("SimpleDateFormat")
public class CreateFolderJob implements Runnable {
	private BackgroundService service = null;
	private UDPMessageDomain param = null;

	private WithAgentFragmentCallback mWithPCFragmentListener = null;

	private char sequence = 0x000;
	private String str_FolderPath;

	public CreateFolderJob(final BackgroundService service, UDPMessageDomain param, char sequence, String folderPath, WithAgentFragmentCallback mDocumentFragmentListener) {
		this.service = service;
		str_FolderPath = folderPath;
		this.sequence = sequence;
		this.mWithPCFragmentListener = mDocumentFragmentListener;
		this.param = param;
	}

	public void run() {
		// 0: fail, 1: created, 2: already exists, 3: no write permission
		int nResult = 0;
		File file = new File(str_FolderPath);

		if (file.exists()) {
			nResult = 2;
		} else if (DocumentUtil.mkdirs(service, file)) {
			nResult = 1;
		} else {
			nResult = 0;
		}

		// Checked after creation, so a folder that was just created or already existed is still
		// reported as 3 when its path is not writable.
		if (!PermissionUtil.getInstance().isFileWritePermission(str_FolderPath)) {
			nResult = 3;
		}
		
		// The callback runs for every result code, with the requested path.
		if(mWithPCFragmentListener != null){
			mWithPCFragmentListener.onCreateFolderFromPC(str_FolderPath);
		}
				
		String strFolderInfo = null;
		// Only a newly created folder gets an info string, absolute path|0|Folder|yyyy-MM-dd
		// HH:mm|End with its modification time; every other code sends null info.
		if (nResult == 1) {
			file = new File(str_FolderPath);
			String strPath = file.getAbsolutePath();
			long lastmodify = file.lastModified();
			SimpleDateFormat dayTime = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			String date = dayTime.format(lastmodify);
			strFolderInfo = strPath + "|" + 0 + "|" + "Folder" + "|" + date+ "|" + "End";
		}
		DatagramPacket p = UDPMessageResponseFactory.getInstance().buildResponseCreateFolder(param, sequence, nResult, strFolderInfo);
		try {
			// A failed send is only printed, so the PC gets no reply for that request.
			service.getDatagramSocket().send(p);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	
}
