/*
 * Starts a multi-file download for one file id and handles the buttons of its progress dialog.
 * startDownload stores the request in fields, opens a FileTransferDialog, builds the download URL,
 * converts decomposed file names to NFC, and checks the receive folder for files already present.
 * If any are partial, the user is asked whether to resume; otherwise MultidownloadTask starts at
 * once. One shared instance from getInstance is also the dialog's click listener, so onClick acts
 * on the fields the latest startDownload set: Cancel stops the task and sends a cancel request,
 * Close dismisses the dialog, and Continue restarts from the cached offset.
 */
package kr.co.zenrarex.flyingfile.component.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.text.Normalizer;
import java.util.List;

import kr.co.zenrarex.flyingfile.FlyingFileApplication;
import kr.co.zenrarex.flyingfile.R;
import kr.co.zenrarex.flyingfile.common.dialog.DialogTwoButton;
import kr.co.zenrarex.flyingfile.common.dialog.FileTransferDialog;
import kr.co.zenrarex.flyingfile.common.util.Config;
import kr.co.zenrarex.flyingfile.component.service.BackgroundService;
import kr.co.zenrarex.flyingfile.util.Common;
import kr.co.zenrarex.flyingfile.util.Log;
import kr.co.zenrarex.flyingfile.util.ProcessExitUtil;
import kr.co.zenrarex.flyingfile.util.dialog.DialogTwoButtonUtil;
import kr.co.zenrarex.flyingfile.util.dialog.TwoButtonDialogCancelCallback;
import kr.co.zenrarex.flyingfile.util.dialog.TwoButtonDialogOKCallback;
import kr.co.zenrarex.util.SharedPreferenceUtil;
import kr.co.zenrarex.webserverfileshare.Constants;
import kr.co.zenrarex.webserverfileshare.cancel.CancelTask;
import kr.co.zenrarex.webserverfileshare.cancel.CancelTaskParams;
import kr.co.zenrarex.webserverfileshare.filelist.FileListTaskItem;
import kr.co.zenrarex.webserverfileshare.multidownload.ExistFileItemParam;
import kr.co.zenrarex.webserverfileshare.multidownload.MultidownloadCacheUtil;
import kr.co.zenrarex.webserverfileshare.multidownload.MultidownloadTask;
import kr.co.zenrarex.webserverfileshare.multidownload.MultidownloadTaskParams;
import kr.co.zenrarex.webserverfileshare.util.lang.LanguageUtil;

import org.json.simple.JSONObject;

@SuppressLint("NewApi")
class DownloadHelper implements View.OnClickListener {
	private static DownloadHelper instance = null;
	/**
	 * Creates the shared instance on the first call and returns the same one afterwards.
	 */
	public static DownloadHelper getInstance(){
		if( instance == null){
			instance = new DownloadHelper();
		}

		return instance;	
	}
	
	private MultidownloadTask task = null;
	public MultidownloadTask getTask(){
		return task;	
	}

	FileTransferDialog dialog = null;
	public FileTransferDialog getDialog(){
		return dialog;	
	}

	private Activity mActivity;
	
	/**
	 * Fields are overwritten on every call, so onClick and the resume callbacks always see the
	 * most recent request.
	 */
	public void startDownload( final Activity activity, FileIDDownloadFragment fragment, int nTotalFileCnt, String fileid, final List<FileListTaskItem> selectedFileList, long startOffset, boolean isCancel, String strHost, Socket socket ){
		Log.e( "DownloadHelper", "startDownload isServerConn: " + FileIDDownloadFragment.isServerConn );
		
		mActivity = activity;
		this.selectedFileList = selectedFileList;
		this.fragment = fragment;
		this.nTotalFileCnt = nTotalFileCnt;
		this.strFileid = fileid;
		this.strHost = strHost;
		this.socket = socket;
		
		final FlyingFileApplication app = (FlyingFileApplication)activity.getApplicationContext();
		// The title depends on the static isServerConn flag, and setServerConnect receives the
		// inverse of that flag.
		dialog = new FileTransferDialog( activity, nTotalFileCnt, true, isCancel, "FLYINGFILE" );
		if(dialog != null) dialog.show();
		if(dialog != null) {
			
			if(FileIDDownloadFragment.isServerConn){
				dialog.setTitle(mActivity.getString(R.string.HomeView_ConnectingMode_Direct_TransferMode));
			}else{
				dialog.setTitle(mActivity.getString(R.string.HomeView_ConnectingMode_Server_TransferMode));
			}

			dialog.setServerConnect(!FileIDDownloadFragment.isServerConn);
		}
		
		// The account is sent only while BackgroundService is running; otherwise the task gets
		// null.
		String currentAccount = ( Common.getInstance().isRunningService( activity, BackgroundService.class.getName() ) ) ? SharedPreferenceUtil.getInstance().getAccount(activity) : null;
		final String strLoginAccount = currentAccount;
		final String f_strUrl;

		if( strHost != null ){
			f_strUrl = String.format( "https://%s/%s/%s", strHost, "multifiledownload", fileid );
		}else{
			f_strUrl = Constants.URL_SSL_DOMAIN + "multifiledownload/" + fileid;
		}

		// Names already in decomposed (NFD) form are rewritten in composed (NFC) form, so the
		// local paths built below use composed names.
		for(int i=0;i<selectedFileList.size();i++){
			if(Normalizer.isNormalized(selectedFileList.get(i).getName(), Normalizer.Form.NFD)){
				selectedFileList.get(i).setName(Normalizer.normalize(selectedFileList.get(i).getName(), Normalizer.Form.NFC));
				selectedFileList.get(i).getSize();
			}
		}
		// existFiles: partial files to resume plus complete ones to skip; duplicationExistFiles: only complete ones to skip
		final ExistFileItemParam existFiles = new ExistFileItemParam();
		final ExistFileItemParam duplicationExistFiles = new ExistFileItemParam();
		int existFileCnt = 0;
		String firstExistFileName = null;
		// Existing files are checked only when the sender's device type allows appending;
		// otherwise both lists stay empty and the download starts directly.
		if (fragment.isAbleFileAppend(fragment.getnSenderDeviceType())) {
			String strFilePath = app.getReceivedStorage(activity);

			String strBasePath = String.format("%s/", strFilePath);
			if(Normalizer.isNormalized(strBasePath, Normalizer.Form.NFD)){
				strBasePath = Normalizer.normalize(strBasePath, Normalizer.Form.NFC);
			}
			File baseDir = new File(strBasePath);

			for (int i=0; i<selectedFileList.size(); i++) {
				FileListTaskItem item = selectedFileList.get(i);
				
				String strPath = String.format("%s/%s", strFilePath, item.getName());
				
				if(Normalizer.isNormalized(strPath, Normalizer.Form.NFD)){
					strPath = Normalizer.normalize(strPath, Normalizer.Form.NFC);
				}

				File localFile = new File(strPath);
				// Names that resolve outside the receive folder, such as ones containing "..", are
				// skipped and never registered.
				if (!isInsideFolder(baseDir, localFile)) {
					continue;
				}
				// A shorter local file counts as partial: its current length becomes the resume
				// pointer, so a 400-byte file for a 1000-byte item registers 400, and it counts
				// toward the prompt.
				if(localFile.exists() &&  localFile.length() < item.getSize()) {
					existFiles.addFilePointer(item.getName(), i, localFile.length());
					existFiles.setResumDownload(true);
					existFileCnt++;
					if (firstExistFileName == null) {
						firstExistFileName = item.getName();
					}
				} else if (localFile.exists() &&  localFile.length() == item.getSize()) {
					// A complete file is registered in both lists only when the duplication
					// setting is JUMP, and it never counts toward the prompt.
					if (SharedPreferenceUtil.getInstance().getDuplication(activity) == Config.EDuplication.JUMP.ordinal()){
						existFiles.addFilePointer(item.getName(), i, localFile.length());
						duplicationExistFiles.addFilePointer(item.getName(), i, localFile.length());
					}
				}
			}
		}

		// The prompt appears only for partial files: OK passes the list that includes partial
		// files, Cancel passes the list holding only complete ones.
		if (existFileCnt > 0) {
			TwoButtonDialogOKCallback listener1 = new TwoButtonDialogOKCallback() {
				@Override
				public void onOK(DialogTwoButton dlg) {
					String strFilePath = app.getReceivedStorage(activity);
					functionMultiDownloadTaskStart( f_strUrl, strLoginAccount, strFilePath, existFiles );
				}
			};

			TwoButtonDialogCancelCallback listener2 = new TwoButtonDialogCancelCallback() {
				@Override
				public void onCancel(DialogTwoButton dlg) {
					String strFilePath = app.getReceivedStorage(activity);
					functionMultiDownloadTaskStart( f_strUrl, strLoginAccount, strFilePath, duplicationExistFiles );
				}
			};

			DialogTwoButtonUtil.getInstance().showFileAppendFileid( activity, firstExistFileName, existFileCnt,
					listener1, listener2, null);
		} else {
			String strFilePath = app.getReceivedStorage(activity);
			functionMultiDownloadTaskStart(f_strUrl, strLoginAccount, strFilePath, existFiles);
		}

		// The dialog's buttons are wired to this object, which is why onClick switches on the
		// button ids.
		dialog.setOnCancelListener(mActivity.getString(R.string.Caption_Button_Cancel), this );
		dialog.setOnCloseListener(mActivity.getString(R.string.Caption_Button_Close), this );
		
		// The Continue button is added only for downloads not started as cancellable ones.
		if(!isCancel){
			dialog.setOnContinueListener(mActivity.getString(R.string.Cloud_Caption_Continue), this );
		}
	}
	
	/**
	 * Canonical paths resolve ".." and symbolic links before comparing. The separator is appended
	 * so that a base of /data/recv does not also match /data/recv2/file. An IOException counts as
	 * outside.
	 */
	private static boolean isInsideFolder( File baseDir, File file ){
		try {
			String base = baseDir.getCanonicalPath();
			String target = file.getCanonicalPath();
			if (!base.endsWith(File.separator)) {
				base += File.separator;
			}
			return target.startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	private void functionMultiDownloadTaskStart( String f_strUrl, String strLoginAccount, String strFilePath, ExistFileItemParam existFiles ){
		// The start offset is always 0 here; files already on disk are described only by
		// existFiles.
		MultidownloadTaskParams params = new MultidownloadTaskParams(f_strUrl, 262144, strLoginAccount, selectedFileList, strFilePath, 0l, strFileid, LanguageUtil.getInstance().getLanguage( mActivity ), strHost, true, existFiles); 

		task = new MultidownloadTask(mActivity, "FLYINGFILE", fragment, FileIDDownloadFragment.isServerConn, socket );
		
		// The thread-pool executor lets the download run alongside other AsyncTasks rather than
		// queuing behind them.
		task.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR, params);

		// The running task is registered with ProcessExitUtil.
		ProcessExitUtil.getInstance().setTempDownloadTask( task );
		
	}

	
	private Socket socket;
	private int nTotalFileCnt;
	private String strFileid;
	private String strHost;
	
	private List<FileListTaskItem> selectedFileList = null; 
	private FileIDDownloadFragment fragment = null;

	@Override
	public void onClick( View v ) {
		switch( v.getId() ){
		case R.id.Button_Cancel:
			// shutdown runs on a separate thread so the click handler returns at once; any
			// exception it throws is discarded.
			new Thread( new Runnable() {
				@Override
				public void run() {
					try{
						if( task != null )
						task.shutdown();
					}catch( Exception e){
						
					}
				}
			}).start();

   			fragment.isCancel = true;

			CancelTaskParams ctParam = new CancelTaskParams();
			ctParam.setFileid( strFileid );
			ctParam.setLang(LanguageUtil.getInstance().getLanguage( mActivity ));
			CancelTask ct = new CancelTask( null );

			// executeOnExecutor exists only from Honeycomb on; older versions use the default
			// execute.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				ct.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR, ctParam);      
		    } else {
		    	ct.execute( ctParam );
		    }
			
			// Clearing the static flag means the next startDownload uses the server-mode title.
			if( FileIDDownloadFragment.isServerConn ){
				FileIDDownloadFragment.isServerConn = false;
			}

			try{
				if( socket != null )if(socket.isConnected()){
					socket.close();
					socket = null;
				}
			}catch( Exception e ){
			}

			// The dialog switches to its finished state and shows how many files the fragment has
			// completed.
			if( dialog != null ) dialog.setFinish( true, true , fragment.nSuccessedFileCnt );
			break;
		case R.id.Button_Close:
			{
				if(dialog != null){
					dialog.dismiss();
					dialog = null;
				}
			}
			
			break;
		case R.id.Button_Continue:
			// Continue closes the current dialog, reads the cached header for this file id, and
			// calls startDownload again with isCancel false, which opens a new dialog. A missing
			// or unreadable "offset" falls back to 0.
			if( dialog != null )if( dialog.isShowing() ){
				dialog.dismiss();
				dialog = null;
			}
			try {
				JSONObject jo = MultidownloadCacheUtil.getInstance().getPrefFileidHeader(mActivity, "FLYINGFILE", strFileid);
				
				long offset = 0l;
				
				try{
					offset = ((Long)jo.get("offset")).longValue();
				}catch( Exception e ){
					offset = 0l;
				}
				
				Log.i( "startDownload startDownload startDownload " );
				startDownload(mActivity, fragment, nTotalFileCnt, strFileid, selectedFileList, offset, false, strHost, socket);
		}catch(Exception e) {
			e.printStackTrace();
		}
		break;
	}
	}
}
