/*
 * Renames a file or folder at a PC's request and answers over UDP with a numeric result and, on
 * success, a detail string. run() picks its rename path from the target: a plain java.io rename
 * when the target is not an external-storage location, a DocumentFile rename when it is. After
 * renaming, it notifies the optional PC fragment callback and, for a successful rename, updates
 * MediaStore rows and asks the media scanner to rescan. It then builds the reply with
 * UDPMessageResponseFactory and sends it on the service's datagram socket.
 */
package kr.co.zenrarex.flyingfile.job;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.provider.DocumentFile;

import java.io.File;
import java.net.DatagramPacket;
import java.text.SimpleDateFormat;

import kr.co.zenrarex.flyingfile.callback.WithAgentFragmentCallback;
import kr.co.zenrarex.flyingfile.component.service.BackgroundService;
import kr.co.zenrarex.flyingfile.udp.UDPMessageDomain;
import kr.co.zenrarex.flyingfile.udp.UDPMessageResponseFactory;
import kr.co.zenrarex.flyingfile.util.Log;
import kr.co.zenrarex.util.DocumentUtil;
import kr.co.zenrarex.util.FileManager;
import kr.co.zenrarex.util.FileTypeUtil;
import kr.co.zenrarex.util.PermissionUtil;

@SuppressLint("SimpleDateFormat")
public class FileRenameJob implements Runnable{

	private BackgroundService service;
	
	private UDPMessageDomain param;
	//이름 변경 작업 관련
	private char sequence = 0;
	private String str_OriginPath;
	private String str_NewPath;
	
	private WithAgentFragmentCallback mWithPCFragmentListener = null;
	
	/**
	 * The param and sequence values go back unchanged into the response so the reply can be
	 * matched to its request; newName is used as a full path, not a bare name.
	 */
	public FileRenameJob(BackgroundService service, UDPMessageDomain param, char sequence, String origin, String newName, WithAgentFragmentCallback mWithPCFragmentListener) {
        this.service = service;
        this.param = param;
        this.sequence = sequence;
        this.str_OriginPath = origin;
        this.str_NewPath = newName;
        this.mWithPCFragmentListener = mWithPCFragmentListener;//PC와 연결 정보
    }
	
	
	@Override
	public void run() {
		// Result starts at 2 and keeps that value only when both source and target exist and the
		// source is a plain file, unless the permission check below replaces it.
		int result = 2;
		File file = new File(str_OriginPath);
		File fileNew = new File(str_NewPath);
		
		boolean isDirectory = false;	
		//원본 파일 폴더 여부 체크
		isDirectory = file.isDirectory();
		// The choice between the two paths is made from the target file alone.
		boolean bisExternelURI = FileManager.getInstance().isExternelURI(service, fileNew);
		
		if(!bisExternelURI) {
			//하부경로상의 파일이름변경
			if(fileNew.exists() && fileNew.length() == 0) {    
            	fileNew.delete();
				
            }
			
			//원본이 있으면 
			if (file.exists()) {
	        	//변경 파일명이 이미 존재할 경우
	            if (fileNew.exists()) {
	            	if(isDirectory) {
	            		result = 3;
	            	}
	            } else {
				    //변경될 파일명이 존재하지 않을경우 파일이름 변경 수행
	    			if (file.renameTo(fileNew)) {
	    				result = 1;
	    			} else {
	    				// A failed rename yields 5 for a plain file and 0 for a directory; the
	    				// same split is used below when the source is missing.
	    				if(!file.isDirectory()) {
	    					result = 5;
	    				}else {
	    					result = 0;
	    				}
	    	    	}
	            }				
	        } else {
	        	if(!file.isDirectory()) {
					result = 5;
				}else {
					result = 0;
				}
			}
			
			//권한이 없으면 실패
			PermissionUtil permissionUtil = PermissionUtil.getInstance();
            // This check runs after the rename and replaces any earlier result with 4, including a
            // successful 1.
            boolean bRet = permissionUtil.isFileWritePermission(file.getAbsolutePath());
            
            if(!bRet) {
            	result = 4;
            }
            
		}else {
			//외부 저장소는 DocumentFile로 이름 변경
			DocumentFile documentFile = DocumentUtil.getDocumentFile(service, str_OriginPath);
			DocumentFile documentFileNew = DocumentUtil.getDocumentFile(service, str_NewPath);
			
			if(fileNew.exists() && fileNew.length() == 0 && documentFileNew != null) {
				documentFileNew.delete();
			}
			
			if (file.exists()) {
				if (documentFileNew != null && documentFileNew.exists()) {
					if(isDirectory) {
						result = 3;
					}
				} else if (documentFile == null || fileNew == null) {
					result = 5;
				} else if (documentFile.renameTo(fileNew.getName())) {
					result = 1;
				} else {
					if(!file.isDirectory()) {
						result = 5;
					}else {
						result = 0;
					}
				}
			} else {
				if(!file.isDirectory()) {
					result = 5;
				}else {
					result = 0;
				}
			}
		}
       
		
		Log.i("result"+result);
		
		// The callback fires for every outcome, not only for success.
		if(mWithPCFragmentListener != null) {
			mWithPCFragmentListener.onRenameFileFromPC(str_OriginPath, str_NewPath);
		}
		
		String str_Result = null;
        if(result == 1) {
	            File fileaPath = new File(str_NewPath);
	            String str_EqualPath = fileaPath.getAbsolutePath();
	            
	            //File type
	            FileTypeUtil fileUtil = new FileTypeUtil();
	            String str_filetype = fileUtil.getStrFileType(fileaPath);
	            
	            //동영상 경우 
		        if (fileUtil.getFilyType(fileaPath) == 22) {
		        	ContentResolver resolver = service.getContentResolver();
		        	
		        	try {
		        		// Single quotes in the path are doubled so the quoted SQL literal in the
		        		// selection stays well formed; for example, it's.mp4 becomes it''s.mp4.
		        		// Failures are swallowed so the reply is still sent.
		        		String str_Where = MediaStore.MediaColumns.DATA + "=" + "'" + str_OriginPath.replace("'", "''") + "'"; 
		        		ContentValues values = new ContentValues();
		        		values.put(MediaStore.MediaColumns.DATA, str_NewPath);
		        		resolver.update(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values, str_Where, null);
		        		}catch (Exception e) {
		        	}
		        }
		        
		        //이미지 경우 
		        if (fileUtil.getFilyType(fileaPath) == 21) {
		        	ContentResolver resolver = service.getContentResolver();
		        	
		        	try {
		        		String str_Where = MediaStore.MediaColumns.DATA + "=" + "'" + str_OriginPath.replace("'", "''") + "'"; 
		        		ContentValues values = new ContentValues();
		        		values.put(MediaStore.MediaColumns.DATA, str_NewPath);
		        		resolver.update(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values, str_Where, null);
		        		}catch (Exception e) {
		        	}
                }
		        
		        //전체미디어 데이터 갱신 방송
		        service.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + str_OriginPath)));
		        // Scanning both paths lets the media scanner drop the entry for the old path and
		        // index the new one.
		        service.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + str_NewPath)));
		        
		        Log.i("\"file://\"+str_OriginPath"+"file://" + str_OriginPath);
		        		        
		        //응답 문자열 구성 (원본경로|변경경로|파일크기|파일타입|수정시각|End)
				long lng_filesize = fileaPath.length();
				
				long lng = fileaPath.lastModified();
				SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd HH:mm");
				String str_time = date.format(lng);
				
				// Example for a 1024-byte file: origin path|absolute new path|1024|type
				// string|formatted time|End.
				str_Result = str_OriginPath+"|"+str_EqualPath + "|" + lng_filesize + "|" + str_filetype + "|" + str_time + "|"+"End";
				
				Log.i("+str_Result"+str_Result);
        }
        
		// str_Result stays null for any result other than 1. A send failure is only printed, so
		// the PC gets no reply in that case.
		DatagramPacket packet = UDPMessageResponseFactory.getInstance().buildResponseRenameFile(param, sequence, result, str_Result);
		
		try {
			service.getDatagramSocket().send(packet);
		    
		} catch (Exception e) {
			e.printStackTrace();
		}
		return;
	}
	
}
