/*
 * Deletes device files that the PC lists and reports back which entries were not deleted. run
 * opens a stream through the relay server, the service's RUDP socket or a direct TCP socket. It
 * reads a 4-byte length and a newline-separated UTF-8 path list, then deletes each path. When a
 * default storage URI is saved, entries on external storage are deferred to a second pass that
 * deletes through document URIs. It then writes a flag byte, plus the indexes of undeleted entries
 * unless all succeeded, broadcasts BROADCAST_PCDOWN and closes the session socket.
 */
package kr.co.zenrarex.flyingfile.job;

import android.content.Intent;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import kr.co.zenrarex.flyingfile.FlyingFileApplication;
import kr.co.zenrarex.flyingfile.callback.WithAgentFragmentCallback;
import kr.co.zenrarex.flyingfile.component.service.BackgroundService;
import kr.co.zenrarex.flyingfile.domain.DeleteJobDomain;
import kr.co.zenrarex.flyingfile.domain.FileItem;
import kr.co.zenrarex.flyingfile.domain.TcpConnectDomain;
import kr.co.zenrarex.flyingfile.udp.UDP;
import kr.co.zenrarex.flyingfile.util.Log;
import kr.co.zenrarex.flyingfile.util.TcpConnectUtil;
import kr.co.zenrarex.util.DocumentUtil;
import kr.co.zenrarex.util.FileManager;
import kr.co.zenrarex.util.SharedPreferenceUtil;
import kr.co.zenrarex.util.TcpUtil;
import kr.co.zenrarex.util.UnitTransfer;

public class DeleteJob implements Runnable {
	/**
	 * Any path found in this list is reported as not deleted without touching the file.
	 */
	public static ArrayList <String> m_FileSendingItemList;
	/**
	 * Reply flag byte: UNKNOWN when any deletion failed, PERMISSION_DENY when only restricted
	 * entries remain, SUCCESS_ALL otherwise.
	 */
	public static final int DELETE_FLAG_UNKNOWN = 0;
	public static final int DELETE_FLAG_SUCCESS_ALL = 1;
	public static final int DELETE_FLAG_PERMISSION_DENY = 2;

	private WithAgentFragmentCallback mWithPCFragmentListener = null;
	private Socket socket = null;
	private BackgroundService service = null;
	private TcpConnectDomain param = null;
	private String mSessionName = null;
	
	public DeleteJob(BackgroundService service, TcpConnectDomain param, WithAgentFragmentCallback mDocumentFragmentListener) {
		this.service = service;
		this.param = param;
		this.mWithPCFragmentListener = mDocumentFragmentListener;
	}

	/**
	 * Absolute path of the last entry looked at, passed to onDeleteFromPC.
	 */
	String strLastFilePath;

	/**
	 * Synchronized on this instance, so two threads calling run on the same job take turns.
	 */
	public synchronized void run() {
		socket = new Socket();
		// 371: RUDP mode, 372: relay server mode
		if (param.isServerRelay() != UDP.M_SERVER_STUN) {
			// Without a given session name a random UUID with its hyphens stripped is used;
			// registering the socket under it lets closeTCPSocket find and close it on every exit
			// path.
			if (param.getStrSessionName() == null) {
				mSessionName = UUID.randomUUID().toString();
				mSessionName = mSessionName.replace("-", "");
			} else {
				mSessionName = param.getStrSessionName();
			}
			service.putSocketMap(mSessionName, socket);
		}
		BufferedOutputStream bos = null;
		BufferedInputStream bis = null;
		if (param.isServerRelay() == UDP.M_SERVER_RELAY) {
			InetSocketAddress address = new InetSocketAddress(UDP.VALUE_OF_RELAYSERVER_HOST, 8080);
			// Connect to Relay Server.
			boolean bConnect;
			try {
				// 30-second connect timeout to the relay host on port 8080; streams use
				// 262144-byte (256 KiB) buffers.
				socket.connect(address, 30000);
				bos = new BufferedOutputStream(socket.getOutputStream(), 262144);
				bis = new BufferedInputStream(socket.getInputStream(), 262144);
			} catch (Exception e) {
				service.closeTCPSocket(mSessionName);
				return;
			}
			// Pairs this connection with the PC's session on the relay; a false result closes the
			// socket and ends the job.
			bConnect = TcpConnectUtil.getInstance().findSession(bis, bos, param.getSessionName());
			if (socket == null || bConnect != true) {
				service.closeTCPSocket(mSessionName);
				return;
			}
		} else if (param.isServerRelay() == UDP.M_SERVER_STUN) {
			// RUDPSocket
			try {
				// Streams are taken only from an open RUDP socket, after init and initStream; this
				// mode never registers or closes a socket in the map, since the RUDP socket comes
				// from the service.
				if (service.getRudpSocket() != null && !service.getRudpSocket().isClosed()) {
					service.getRudpSocket().init();
					service.getRudpSocket().initStream();
					bos = new BufferedOutputStream(service.getRudpSocket().getOutputStream(), 262144);
					bis = new BufferedInputStream(service.getRudpSocket().getInputStream(), 262144);
				}
			} catch (Exception e) {
				return;
			}
		} else {
			try {
				// Direct mode replaces the socket made at the top with a fresh one and registers
				// it under the same session name.
				socket = new Socket();
				service.putSocketMap(mSessionName, socket);
				InetSocketAddress address = new InetSocketAddress(param.getHost(), param.getPort());
				socket.connect(address, 30000);
				bos = new BufferedOutputStream(socket.getOutputStream(), 262144);
				bis = new BufferedInputStream(socket.getInputStream(), 262144);
			} catch (IOException e) {
				service.closeTCPSocket(mSessionName);
				return;
			}
		}
		
		
		if (param.isServerRelay() != UDP.M_SERVER_STUN) {
			try {
				// The 30-second read timeout applies only to TCP sockets; a stalled PC then ends
				// the job through the receive error path.
				socket.setSoTimeout(30000);
			} catch (Exception e) {
				if (param.isServerRelay() != UDP.M_SERVER_STUN) {
					service.closeTCPSocket(mSessionName);
				}
				return;
			}
		}
		Log.d("KHY", "DeleteJob -Start");
		byte[] byteFilelistLen = new byte[4];

		int nFilelistLen = 0;
		String strFilelist = "";

		//////recv filelist length

		try {
			Log.d("KHY", "DeleteJob Recv -S");
			// The list is prefixed by a 4-byte length decoded by UnitTransfer.byteArrayToInt; a
			// short read or a negative length ends the job.
			if (new TcpUtil().recv(byteFilelistLen.length, bis, byteFilelistLen) == false)
				throw new Exception();

			nFilelistLen = UnitTransfer.getInstance().byteArrayToInt(byteFilelistLen);
			Log.d("KHY", "nFilelistLen: " + nFilelistLen);
			if (nFilelistLen < 0)
				throw new Exception();
		} catch (Exception e) {
			if (param.isServerRelay() != UDP.M_SERVER_STUN) {
				service.closeTCPSocket(mSessionName);
			}
			return;
		}

		//////recv filelist

		try {
			ByteArrayOutputStream filelistStream = new ByteArrayOutputStream();
			// The buffer is capped at 65536 bytes so a large declared length is read in pieces,
			// e.g. 150000 arrives as 65536, 65536 and 18928; a length of 0 skips the loop and
			// leaves an empty list string.
			byte[] byteChunk = new byte[Math.min(nFilelistLen, 65536)];
			int nRemaining = nFilelistLen;
			while (nRemaining > 0) {
				int nChunkLen = Math.min(nRemaining, byteChunk.length);
				if (new TcpUtil().recv(nChunkLen, bis, byteChunk) == false)
					throw new Exception();
				filelistStream.write(byteChunk, 0, nChunkLen);
				nRemaining -= nChunkLen;
			}
			byte[] byteFilelist = filelistStream.toByteArray();

			strFilelist = new String(byteFilelist, "utf-8");

			Log.d("KHY", "strFilelist: " + strFilelist);
		} catch (Exception e) {
			if (param.isServerRelay() != UDP.M_SERVER_STUN) {
				service.closeTCPSocket(mSessionName);
			}
			return;
		}
		
		// An empty string still splits into one entry with an empty path at index 0.
		ArrayList <DeleteJobDomain> deleteList = stringToFileListStringArray2(strFilelist);

		int nRestrictCount= 0;
		int nFailCount = 0;
		// indexes of entries that could not be deleted, reported back to the PC
		StringBuffer stringBuffer = new StringBuffer();
		
		// entries on external storage, deleted later through the document URI
		List<DeleteJobDomain> lstRestriction = new ArrayList<DeleteJobDomain>();
		
		// Indexes of entries not deleted are joined with newlines; the last list entry gets no
		// newline, so the string ends with one when the last entry is not reported.
		for (int i = 0; i < deleteList.size(); i++) {
			String strPath = deleteList.get(i).getStrPath();
			FileItem file = new FileItem(strPath);
			strLastFilePath = file.getAbsolutePath();

			if(m_FileSendingItemList != null && m_FileSendingItemList.contains(strPath)){
				if(deleteList.size()-1 == i){
					stringBuffer.append("" + deleteList.get(i).getnIdx());
				} else{			        
					stringBuffer.append(deleteList.get(i).getnIdx() + "\n");
				}
			} else {
				try {			
					// An entry whose file does not exist appends nothing, so it counts as deleted.
					if (file.exists()) {
						int nResult;
						if (file.isDirectory()) {
							// A directory is deleted directly only when
							// DocumentUtil.getDeleteFolderSize gives 0; one on an external URI
							// becomes RESTRICTION, and any other becomes NONEMPTY, which counts as
							// a failure.
							long size = DocumentUtil.getDeleteFolderSize (file);
							if (FileManager.getInstance().isExternelURI(service, file)) {
								nResult = FileItem.DELETE.RESTRICTION.ordinal();
							} else if(size == 0){
								if(file.delete() == false && (file == null || file.exists() == true)){
									nResult = FileItem.DELETE.FAIL.ordinal();
								} else {
									nResult = FileItem.DELETE.SUCCESS.ordinal();
								}
							} else {
								nResult = FileItem.DELETE.NONEMPTY.ordinal();
							}
						} else {
							// Files delegate to FileItem.delete, whose result is compared with the
							// DELETE ordinals.
							nResult = file.delete(service);
						}
						// 1: deleted, 0: not deleted, -1: deferred to the document URI
						int nState;
						if (nResult == FileItem.DELETE.SUCCESS.ordinal()) {
							nState = 1;
						} else if (nResult == FileItem.DELETE.RESTRICTION.ordinal()) {
							// Restricted entries are deferred only when a default storage URI is
							// saved; otherwise they count toward nRestrictCount.
							if(SharedPreferenceUtil.getInstance().getMobileDefaultUri(service) != null){
								lstRestriction.add(deleteList.get(i));
								nState = -1;
							} else {
								nRestrictCount ++;
								nState = 0;
							}
						} else {
							nFailCount ++;
							nState = 0;
						}
						if (nState == 1) {
							// Even a reported success is listed as undeleted if the file still
							// exists afterwards.
							if (file.exists()) {
								if(deleteList.size()-1 == i){
									stringBuffer.append("" + deleteList.get(i).getnIdx());
								}else{			        	
									stringBuffer.append(deleteList.get(i).getnIdx() + "\n");
								}
							}
						} else if (nState == 0) {
							if(deleteList.size()-1 == i){
								stringBuffer.append("" + deleteList.get(i).getnIdx());
							}else{			        	
								stringBuffer.append(deleteList.get(i).getnIdx() + "\n");
							}
						}
					}
				} catch (Exception e) {
					// Any exception while deleting reports the entry and moves on to the next one.
					if(deleteList.size()-1 == i){
						stringBuffer.append("" + deleteList.get(i).getnIdx());
					}else{			        	
						stringBuffer.append(deleteList.get(i).getnIdx() + "\n");
					}
					continue;
				}
			}
		}
		
		// Second pass: distinct parent folders are collected as map keys, e.g. /a/b/c.txt gives
		// /a/b. Child URIs of each parent, with its external SD card prefix removed, are gathered
		// into one map, and each deferred entry is then deleted through documentDelete.
		if (SharedPreferenceUtil.getInstance().getMobileDefaultUri(service) != null) {
			HashMap<String, String> delChildLent = new HashMap<String, String>();
			for(int ReIt=0; ReIt<lstRestriction.size(); ReIt++){
				String strPathRF = lstRestriction.get(ReIt).getStrPath();						
				String strParent = strPathRF.substring(0, strPathRF.lastIndexOf("/"));
				delChildLent.put(strParent, strParent);				
			}
			HashMap<String, Uri> map = new HashMap<String, Uri>();
			String strExterneslUrl = null;
			for (String strParent : delChildLent.values()) {
				strExterneslUrl = DocumentUtil.getExtSdCardFolder(service, strParent);
				if(strExterneslUrl != null){
					DocumentUtil.getChildAllUri(service, strParent.replace(strExterneslUrl, ""), map);
				}
			}

			for(int ReIt=0; ReIt<lstRestriction.size(); ReIt++){
				FileItem delFile  = new FileItem(lstRestriction.get(ReIt).getStrPath());
				FileItem.DELETE delDel = DocumentUtil.documentDelete(service, delFile, map);
				boolean bDel;
				// A null result counts as restricted and any other non-success as a failure; both
				// report the entry's index.
				if(delDel != null && delDel == FileItem.DELETE.SUCCESS){
					bDel = true;
				}else{
					if(delDel!=null){
						nFailCount++;
					}else{
						nRestrictCount ++;
					}
					bDel = false;
				}
				try {
					if (bDel) {
						if (delFile.exists()) {
							if(lstRestriction.size()-1 == ReIt){
								stringBuffer.append("" + lstRestriction.get(ReIt).getnIdx());
							}else{			        	
								stringBuffer.append(lstRestriction.get(ReIt).getnIdx() + "\n");
							}
						}
					} else {
						if(lstRestriction.size()-1 == ReIt){
							stringBuffer.append("" + lstRestriction.get(ReIt).getnIdx());
						}else{			        	
							stringBuffer.append(lstRestriction.get(ReIt).getnIdx() + "\n");
						}
					}
				} catch (Exception e) {
					if(lstRestriction.size()-1 == ReIt){
						stringBuffer.append("" + lstRestriction.get(ReIt).getnIdx());
					}else{			        	
						stringBuffer.append(lstRestriction.get(ReIt).getnIdx() + "\n");
					}
					continue;
				}
			}
		}
		
		if(mWithPCFragmentListener != null){
			try{
				// Listener exceptions are swallowed so the reply is still sent.
				mWithPCFragmentListener.onDeleteFromPC(strLastFilePath);
			}catch(Exception e){}
		}
		if(stringBuffer.length() == 0){
			stringBuffer.append("");
		}
		try{			
			byte[] byteSendFilelist = stringBuffer.toString().getBytes("utf-8");

			byte[] byteSendFilelistLen = UnitTransfer.getInstance().intToByteArray(byteSendFilelist.length);
			byte[] byteNullLen = new byte[1];
			// Failure outranks restriction: one failed entry gives UNKNOWN even if others were
			// restricted.
			if(nFailCount > 0){
				byteNullLen[0] = DELETE_FLAG_UNKNOWN;
			}else if(nRestrictCount > 0 ){
				byteNullLen[0] = DELETE_FLAG_PERMISSION_DENY;
			}else{
				byteNullLen[0] = DELETE_FLAG_SUCCESS_ALL;
			}

			ByteBuffer buffer;
			// Full success replies with the flag byte alone; otherwise flag, 4-byte length and
			// UTF-8 indexes follow, e.g. entries 0 and 2 of 3 failing send "0\n2" in 1+4+3 = 8
			// bytes.
			if(byteNullLen[0] == DELETE_FLAG_SUCCESS_ALL){
				buffer = ByteBuffer.allocate(1);
				buffer.put(byteNullLen);
			} else {
				buffer = ByteBuffer.allocate(byteSendFilelist.length+byteSendFilelistLen.length+byteNullLen.length);
				buffer.put(byteNullLen);
				buffer.put(byteSendFilelistLen);
				buffer.put(byteSendFilelist);
			}
			bos.write(buffer.array(), 0, buffer.array().length);
			bos.flush();
			if(service != null){
				// Broadcast only after the reply has been flushed; a write failure skips it
				// silently.
				Intent intent = new Intent(FlyingFileApplication.BROADCAST_PCDOWN);
				service.sendBroadcast(intent);
			}
		}catch(Exception e) {}
		service.closeTCPSocket(mSessionName);
	}
	
	
	/**
	 * Each line's position becomes its index, which is the number reported back to the PC.
	 */
	public ArrayList <DeleteJobDomain> stringToFileListStringArray2(String strList){
		ArrayList<DeleteJobDomain> listFileList = new ArrayList<DeleteJobDomain>();
		
		String [] strFilelistArr = strList.split("\n");
		for(int i=0 ; i<strFilelistArr.length ; i++){
			DeleteJobDomain paramDel = new DeleteJobDomain();
			paramDel.setnIdx(i);
			paramDel.setStrPath(strFilelistArr[i]);
			listFileList.add(paramDel);
		}
		return listFileList;
	}
}
