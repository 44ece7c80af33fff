/*
 * Handles the UDP messages from the PC agent that the UDPMessageReceiver base class dispatches,
 * acting on the BackgroundService given to the constructor. Replies to the app's own earlier
 * requests are passed to the service's responseSequenceFilter with their sequence and either null
 * or a follow-up job. Every request that carries an email is dropped unless that email equals the
 * logged-in session email; accepted requests usually get a reply datagram and a job such as a file
 * list, transfer, rename or delete. Host, port, relay flag and session name are copied from each
 * message into a fresh TcpConnectDomain for its job. Jobs and replies run on the service's
 * executors, which are replaced by a new cached thread pool whenever they are found shut down.
 */
package kr.co.zenrarex.flyingfile.component.service.backgroundservice;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;

import java.io.IOException;
import java.net.DatagramPacket;
import java.util.concurrent.Executors;

import kr.co.zenrarex.flyingfile.FlyingFileApplication;
import kr.co.zenrarex.flyingfile.callback.WithAgentMobileTabModelCallback;
import kr.co.zenrarex.flyingfile.common.util.NetworkUtil;
import kr.co.zenrarex.flyingfile.common.util.SDMemoryChecker;
import kr.co.zenrarex.flyingfile.component.service.BackgroundService;
import kr.co.zenrarex.flyingfile.domain.TcpConnectDomain;
import kr.co.zenrarex.flyingfile.filetransfer.FileTransfer;
import kr.co.zenrarex.flyingfile.job.CreateFolderJob;
import kr.co.zenrarex.flyingfile.job.DeleteJob;
import kr.co.zenrarex.flyingfile.job.FileListJobRenew;
import kr.co.zenrarex.flyingfile.job.FileReceiveJobRequestMobile;
import kr.co.zenrarex.flyingfile.job.FileReceiveJobRequestPC;
import kr.co.zenrarex.flyingfile.job.FileRenameJob;
import kr.co.zenrarex.flyingfile.job.FileSendJobRequestMobile;
import kr.co.zenrarex.flyingfile.job.FileSendJobRequestPC;
import kr.co.zenrarex.flyingfile.job.ThumbnailSendJob;
import kr.co.zenrarex.flyingfile.task.FileListGetAsyncTask;
import kr.co.zenrarex.flyingfile.task.FileListGetAsyncTaskParams;
import kr.co.zenrarex.flyingfile.task.FileListGetRequestAsyncTask;
import kr.co.zenrarex.flyingfile.task.HeartbeatTimerTask;
import kr.co.zenrarex.flyingfile.udp.UDPMessageDomain;
import kr.co.zenrarex.flyingfile.udp.UDPMessageReceiver;
import kr.co.zenrarex.flyingfile.udp.UDPMessageResponseFactory;
import kr.co.zenrarex.flyingfile.util.DialogUtil;
import kr.co.zenrarex.flyingfile.util.Log;
import kr.co.zenrarex.util.AutoSendingUtil;
import kr.co.zenrarex.util.LogOuter;
import kr.co.zenrarex.util.SharedPreferenceUtil;
import kr.co.zenrarex.util.UnitTransfer;
import kr.co.zenrarex.flyingfile.udp.UDP;

/**
 * NewApi lint checks are suppressed for the class; the one API-level-dependent call,
 * executeOnExecutor, is guarded by an explicit SDK_INT check.
 */
@SuppressLint("NewApi")
public class DefaultMessageReceiver extends UDPMessageReceiver {
    /**
     * Set once by the constructor. Every handler reads the service's sockets, executors, session
     * information and listeners through it, so the receiver holds no state of its own.
     */
    private BackgroundService service;

    public DefaultMessageReceiver(BackgroundService service) {
        this.service = service;
    }

    /**
     * Reply to an SD card unmount notice: only the sequence is passed to the filter, with null as
     * the job, so no follow-up action is attached.
     */
    @Override
    public void onResponseUnmountEvent(final UDPMessageDomain param, final char sequence) {
        LogWrapper.getInstance().print("sd카드 unmount이벤트에 대한 응답 32");
        service.responseSequenceFilter(sequence, null);
    }

    /**
     * Reply to a remote PC shutdown request; like the other plain replies, it hands the sequence
     * to the filter with no job.
     */
    @Override
    public void onResponsePCShutdown(final UDPMessageDomain param, final char sequence) {
        LogWrapper.getInstance().print("원격 PC종료 요청에 대한 응답 42");
        service.responseSequenceFilter(sequence, null);
    }

    /**
     * Reply to a PC file list request. The job given to the filter builds the connection details
     * from this message and starts a FileListGetAsyncTask for the path stored in
     * FileListGetRequestAsyncTask.staticLastRequestPath, reporting to the PC tab fragment
     * listener.
     */
    @Override
    public void onResponsePCFilelist(final UDPMessageDomain param, final char sequence, final char port, final String sessionName) {
        Log.d("DEV", "모바일에서 PC파일리스트 요청에 대한 응답 124, post " + (int) port + "," + sequence);
        service.responseSequenceFilter(sequence, new BackgroundService.ResponseActionJob() {
            public void todo() {
                TcpConnectDomain connectDomain = new TcpConnectDomain();


                connectDomain.setHost(param.getHost());
                connectDomain.setPort(port);
                // The session name is optional: when it is null, neither the byte form nor the
                // string form is set on the connection domain.
                if (sessionName != null)
                    connectDomain.setSessionName(UnitTransfer.getInstance().hexToByteArray(sessionName));
                connectDomain.setServerRelay(param.isServerrelay());
                if (sessionName != null)
                    connectDomain.setStrSessionName(sessionName);

                // The requested path is not in the reply, so the task reuses the static
                // last-requested path; that field must hold the path from the matching request.
                FileListGetAsyncTaskParams filetaskParams = new FileListGetAsyncTaskParams(FileListGetRequestAsyncTask.staticLastRequestPath, connectDomain, service);
                FileListGetAsyncTask fileListGetAsyncTask = new FileListGetAsyncTask(sequence, service.getPCTabFragmentListener());

                // From Honeycomb on, plain execute runs AsyncTasks one after another, so the
                // thread pool executor is used to let this list load run alongside other tasks;
                // older versions already run them in parallel.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    fileListGetAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, filetaskParams);
                } else {
                    fileListGetAsyncTask.execute(filetaskParams);
                }
            }
        });
    }

    /**
     * Reply to a mobile-to-PC upload request. The job sends the files in
     * FileTransfer.STATIC_listSelectedMobileFile to strPath on the PC through a
     * FileSendJobRequestMobile.
     */
    @Override
    public void onResponsePCFileUpload(final UDPMessageDomain param, final char sequence, final char port, final String sessionName, final String strPath) {
        LogWrapper.getInstance().print("PC로 파일 보내기 하는거에대한 응답 108" + (int) sequence);
        service.responseSequenceFilter(sequence, new BackgroundService.ResponseActionJob() {
            public void todo() {
                FlyingFileApplication application = (FlyingFileApplication) service.getApplicationContext();

                String targetFolder = null;
                // A target folder is only passed when mobile tab index 0 is showing, using that
                // tab's current path; on any other tab it stays null.
                if (application.getCurrentMobileTab() == 0) {
                    targetFolder = application.getStrCurrentMobilePath();
                }

                TcpConnectDomain connectDomain = new TcpConnectDomain();
                connectDomain.setHost(param.getHost());
                connectDomain.setPort(port);
                if (sessionName != null)
                    connectDomain.setSessionName(UnitTransfer.getInstance().hexToByteArray(sessionName));
                connectDomain.setServerRelay(param.isServerrelay());
                if (sessionName != null)
                    connectDomain.setStrSessionName(sessionName);

                FileSendJobRequestMobile sendRunnable = new FileSendJobRequestMobile(service, connectDomain, FileTransfer.STATIC_listSelectedMobileFile, strPath, targetFolder);
                // If the file executor is null the send job is never run. A shut-down pool is
                // swapped for a new cached pool before use, and shutdown right after execute lets
                // the submitted job finish while forcing the next transfer request to build a new
                // pool.
                if (service.getExecutorFileThread() != null) {
                    if (service.getExecutorFileThread().isShutdown()) {
                        service.setExecutorFileThread(Executors.newCachedThreadPool());
                    }
                    service.getExecutorFileThread().execute(sendRunnable);
                    service.getExecutorFileThread().shutdown();
                }
                // The shared selection is cleared after submission, and also when no executor
                // existed, so the next selection starts empty.
                FileTransfer.STATIC_listSelectedMobileFile.clear();
            }
        });
    }

    /**
     * Reply to a PC-to-mobile download request. The job downloads the files queued in
     * FileTransfer.STATIC_qSelectedPCFile using the application's current PC path for file
     * transfer.
     */
    @Override
    public void onResponsePCFileDownload(final UDPMessageDomain param, final char sequence, final char port, final String sessionName) {
        LogWrapper.getInstance().print("모바일에서 PC파일 다운로드 요청에 대한 응답 106");
        service.responseSequenceFilter(sequence, new BackgroundService.ResponseActionJob() {
            public void todo() {
                TcpConnectDomain connectDomain = new TcpConnectDomain();
                connectDomain.setHost(param.getHost());
                connectDomain.setPort(port);
                if (sessionName != null)
                    connectDomain.setSessionName(UnitTransfer.getInstance().hexToByteArray(sessionName));
                connectDomain.setServerRelay(param.isServerrelay());
                if (sessionName != null)
                    connectDomain.setStrSessionName(sessionName);

                FlyingFileApplication application = (FlyingFileApplication) service.getApplicationContext();
                FileReceiveJobRequestMobile receiveRunnable = new FileReceiveJobRequestMobile(service, connectDomain, FileTransfer.STATIC_qSelectedPCFile, application.getStrCurrentPCPathForFileTransfer());

                // Uses the same null, shut-down and shutdown-after-submit handling of the file
                // executor as the upload reply above.
                if (service.getExecutorFileThread() != null) {
                    if (service.getExecutorFileThread().isShutdown()) {
                        service.setExecutorFileThread(Executors.newCachedThreadPool());
                    }
                    service.getExecutorFileThread().execute(receiveRunnable);
                    service.getExecutorFileThread().shutdown();
                }
                // The shared PC selection queue is emptied once the job has been handed off,
                // whether or not an executor was present.
                FileTransfer.STATIC_qSelectedPCFile.clear();
            }
        });
    }

    /**
     * Reply to an SD card mount notice; the filter gets the sequence and no job.
     */
    @Override
    public void onResponseMountEvent(final UDPMessageDomain param, final char sequence) {
        LogWrapper.getInstance().print("SD카드 마운트 이벤트에 대한 응답 30");
        service.responseSequenceFilter(sequence, null);
    }

    /**
     * Reply to the app's notice that its received-files folder changed; the filter gets no job.
     */
    @Override
    public void onResponseMobileReceivedPathChange(final UDPMessageDomain param, final char sequence) {
        LogWrapper.getInstance().print("안드로이드 앱에서 받은파일함 변경되었다고 알려준거에 대한 응답 36");
        service.responseSequenceFilter(sequence, null);
    }

    /**
     * Reply to a heartbeat sent by HeartbeatTimerTask; only the sequence is passed on.
     */
    @Override
    public void onResponseHeartbeat(final UDPMessageDomain param, final char sequence) {
        LogWrapper.getInstance().print("Heartbeat 응답 24");
        service.responseSequenceFilter(sequence, null);
    }

    /**
     * PC request for thumbnails. After the email check it sends a reply datagram and runs a
     * ThumbnailSendJob for the given device and path on the general executor; nothing runs when
     * that executor is null.
     */
    @Override
    public void onRequestMobileThumbnail(final UDPMessageDomain param, final char sequence, String email, int device, String path, final char port, final String sessionName) {
        Log.d("DEV", "onRequestMobileThumbnail PC에서 썸네일 요청 141");
        // This socket reset runs before the email check, so with STUN relay an open RUDP socket is
        // reinitialised even when the request is then dropped.
        if (service.isServerRelay() == UDP.M_SERVER_STUN) {
            //릴레이일 경우 소켓이 열려 있으면 다시 초기화
            if (!service.getRudpSocket().isClosed()) {
                service.getRudpSocket().init();
                service.getRudpSocket().initStream();
            }
        }

        // The agent's email must be non-null and equal to the session email; otherwise the request
        // is ignored with no reply sent.
        if (email == null) {
            Log.d("DEV", "onRequestMobileThumbnail 에이전트가 보낸 이메일이 널임");
            return;
        } else if (!email.equals(service.getSessionInformation().getEmail())) {
            Log.d("DEV", "onRequestMobileThumbnail 에이전트가 보낸 이메일이 내가 로그인한 이메일과 같지 않음");
            return;
        }

        TcpConnectDomain connectDomain = new TcpConnectDomain();
        connectDomain.setHost(param.getHost());
        connectDomain.setPort(port);
        if (sessionName != null)
            connectDomain.setSessionName(UnitTransfer.getInstance().hexToByteArray(sessionName));
        connectDomain.setServerRelay(param.isServerrelay());
        if (sessionName != null)
            connectDomain.setStrSessionName(sessionName);

        ThumbnailSendJob thumbSender = new ThumbnailSendJob(service, connectDomain, device, path);
        if (service.getExecutorService() != null) {
            if (service.getExecutorService().isShutdown()) {
                service.setExecutorService(Executors.newCachedThreadPool());
            }
            // The reply datagram task is submitted before the thumbnail job, so the agent is
            // answered without waiting for thumbnails. A failed send is only printed and does not
            // stop the job.
            service.getExecutorService().execute(new Runnable() {
                public void run() {
                    DatagramPacket packet = UDPMessageResponseFactory.getInstance().buildResponseMobileThumbnail(param, sequence);
                    try {
                        service.getDatagramSocket().send(packet);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });
            service.getExecutorService().execute(thumbSender);
        }
    }
    /**
     * PC request to create a folder on the phone. The CreateFolderJob receives the message and
     * sequence itself, so no reply datagram is sent from here.
     */
    @Override
    public void onRequestMobileFolderCreate(final UDPMessageDomain param, final char sequence, String email, String strFolderName) {
        if (email == null) {
            LogWrapper.getInstance().print("에이전트가 보낸 이메일이 널임");
            return;
        } else if (!email.equals(service.getSessionInformation().getEmail())) {
            LogWrapper.getInstance().print("에이전트가 보낸 이메일과 내가 로그인한 이메일이 다름");
            return;
        }
        LogWrapper.getInstance().print("PC에서 모바일에 폴더 생성 요청 25");
        CreateFolderJob createFolderJob = new CreateFolderJob(service, param, sequence, strFolderName, service.getWitPCFragmentListener());
        if (service.getExecutorService() != null) {
            if (service.getExecutorService().isShutdown()) {
                service.setExecutorService(Executors.newCachedThreadPool());
            }
            service.getExecutorService().execute(createFolderJob);
        }
    }

    /**
     * PC request for a mobile file list. It marks the application as allowed to send file lists,
     * resolves the target folder, records the explorer path, then sends the reply and runs
     * FileListJobRenew on the general executor.
     */
    @Override
    public void onRequestMobileFilelist(final UDPMessageDomain param, final char sequence, String email, final char port, final String sessionName, int device, String path, boolean isHidden) {
        LogWrapper.getInstance().print("PC에서 모바일 파일리스트 요청 121");
        if (email == null) {
            LogWrapper.getInstance().print("에이전트에서 보낸 이메일이 널임");
            return;
        } else if (!email.equals(service.getSessionInformation().getEmail())) {
            LogWrapper.getInstance().print("에이전트에서 보낸 이메일이 로그인된 이메일과 다름");
            return;
        }

        FlyingFileApplication application = (FlyingFileApplication) service.getApplicationContext();
        application.setFileListSendable(true);

        TcpConnectDomain connectDomain = new TcpConnectDomain();
        connectDomain.setHost(param.getHost());
        connectDomain.setPort(port);
        if (sessionName != null)
            connectDomain.setSessionName(UnitTransfer.getInstance().hexToByteArray(sessionName));
        connectDomain.setServerRelay(param.isServerrelay());
        if (sessionName != null)
            connectDomain.setStrSessionName(sessionName);


        String targetFolder = path;
        // The special path "root" becomes the first segment of the external storage directory's
        // parent. For example "/storage/emulated" gives indexOf("/", 0) = 0 and indexOf("/", 1) =
        // 8, so the result is "/storage".
        if (path != null && path.equals("root")) {
            String root = Environment.getExternalStorageDirectory().getParentFile().getAbsolutePath();
            String rootPath = null;
            int startSlash = 0;
            int nextSlash = 1;
            try {
                rootPath = root.substring(root.indexOf("/", startSlash), root.indexOf("/", nextSlash));
            } catch (Exception e) {
                rootPath = root;
            }

            targetFolder = rootPath;
        }

        // Only when device is 70 does the remote explorer path follow the requested folder; for
        // any other device it is reset to the app's received-files storage.
        if(device == 70){
            application.setStrRemotePCExplorerPath(targetFolder);
        }else{
            application.setStrRemotePCExplorerPath(application.getReceivedStorage(service));
        }

        LogOuter.getInstance().outputFileList("FilelistLog", "파일리스트 요청 UDP 메세지 수신");

        FileListJobRenew fileListJob = new FileListJobRenew(service, connectDomain, device, targetFolder, isHidden);
        if (service.getExecutorService() != null) {
            if (service.getExecutorService().isShutdown()) {
                service.setExecutorService(Executors.newCachedThreadPool());
            }
            // The reply is queued before the list job. Both tasks are skipped when the general
            // executor is null, even though fileListSendable has already been set.
            service.getExecutorService().execute(new Runnable() {
                public void run() {
                    DatagramPacket packet = UDPMessageResponseFactory.getInstance().buildResponseMobileFilelist(param, sequence);
                    try {
                        service.getDatagramSocket().send(packet);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });
            service.getExecutorService().execute(fileListJob);
        }
    }

    /**
     * PC request to cancel a file transfer in progress. The filter job only logs. The service's
     * isDownLoad flag then picks which progress dialog to dismiss: the downloading one if true,
     * otherwise the uploading one.
     */
    @Override
    public void onRequestMobileSendCancle(final UDPMessageDomain param, final char sequence) {
        service.responseSequenceFilter(sequence, new BackgroundService.ResponseActionJob() {
            public void todo() {
                Log.d("DEV", "PC에서 모바일 파일전송 취소 요청");
            }
        });
        Log.e("DEV", "isDownLoad: " + service.isDownLoad);
        if (service.isDownLoad)
            DialogUtil.getInstance().dismissFileDownloadingDialog(service, service.getApplicationContext(), true);
        else
            DialogUtil.getInstance().dismissFileUploadingDialog(service, service.getApplicationContext(), true);

    }

    /**
     * PC request to stop sending a file list. The reply goes out on its own new thread, and
     * cancelFileList runs on the current thread without waiting for that send.
     */
    @Override
    public void onRequestMobileSendListCancle(final UDPMessageDomain param, final char sequence) {
        Log.d("DEV", "PC에서 모바일 파일리스트 전송 취소 요청");
        new Thread(new Runnable() {
            public void run() {
                DatagramPacket packet = UDPMessageResponseFactory.getInstance().buildResponseMobileFilelistCancel(param, sequence);
                try {
                    service.getDatagramSocket().send(packet);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
        DialogUtil.getInstance().cancelFileList(service, service.getApplicationContext());
    }

    /**
     * Reply to the app's own transfer cancel; the attached job only logs.
     */
    @Override
    public void onResponseMobileSendCancle(final UDPMessageDomain param, final char sequence) {
        service.responseSequenceFilter(sequence, new BackgroundService.ResponseActionJob() {
            public void todo() {
                Log.d("DEV", "132 PC에서 모바일 파일전송 취소 요청");
            }
        });
    }

    /**
     * PC request to upload files to the phone. Unlike the mobile-side replies, a null file
     * executor is replaced here as well, so the reply and the FileReceiveJobRequestPC always run.
     */
    @Override
    public void onRequestMobileFileUpload(final UDPMessageDomain param, String email, final char sequence, final char port, final String sessionName, boolean isHidden) {
        LogWrapper.getInstance().print("UDP 에이전트에서 파일 보냄 103");
        if (email == null) {
            LogWrapper.getInstance().print("에이전트가 보낸 이메일이 null임");
            return;
        } else if (!email.equals(service.getSessionInformation().getEmail())) {
            LogWrapper.getInstance().print("에이전트가 보낸 이메일이 내가 로그인한 이메일과 다르다");
            return;
        }

        TcpConnectDomain connectDomain = new TcpConnectDomain();
        connectDomain.setHost(param.getHost());
        connectDomain.setPort(port);
        if (sessionName != null)
            connectDomain.setSessionName(UnitTransfer.getInstance().hexToByteArray(sessionName));
        connectDomain.setServerRelay(param.isServerrelay());
        if (sessionName != null)
            connectDomain.setStrSessionName(sessionName);

        FileReceiveJobRequestPC receiveRunnable = new FileReceiveJobRequestPC(service, connectDomain);
        if (service.getExecutorFileThread() == null || service.getExecutorFileThread().isShutdown()) {
            service.setExecutorFileThread(Executors.newCachedThreadPool());
        }
        // Reply first, then the receive job; shutdown afterwards lets both finish and makes the
        // next transfer request create a new pool.
        service.getExecutorFileThread().execute(new Runnable() {
            public void run() {
                DatagramPacket packet = UDPMessageResponseFactory.getInstance().buildResponseMobileFileUpload(param, sequence);
                try {
                    service.getDatagramSocket().send(packet);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        service.getExecutorFileThread().execute(receiveRunnable);
        service.getExecutorFileThread().shutdown();
    }

    /**
     * PC request to rename a path on the phone. FileRenameJob gets the message and sequence and
     * notifies the PC fragment listener; no reply is sent from this method.
     */
    @Override
    public void onRequestMobileFileRename(final UDPMessageDomain param, final char sequence, String email, String sourcePath, String netPath) {
        LogWrapper.getInstance().print("에이전트에서 파일 이름 변경 요청 27");
        if (email == null) {
            LogWrapper.getInstance().print("에이전트에서 보낸 이메일이 널임");
            return;
        } else if (!email.equals(service.getSessionInformation().getEmail())) {
            LogWrapper.getInstance().print("에이전트에서 보낸 이메일과 내가 로그인한 이메일이 다름");
            return;
        }

        FileRenameJob fileRenameJob = new FileRenameJob(service, param, sequence, sourcePath, netPath, service.getWitPCFragmentListener());
        if (service.getExecutorService() != null) {
            if (service.getExecutorService().isShutdown()) {
                service.setExecutorService(Executors.newCachedThreadPool());
            }
            service.getExecutorService().execute(fileRenameJob);
        }
    }

    /**
     * PC request to download files from the phone, the counterpart of the upload request: reply
     * datagram, then FileSendJobRequestPC, on a file executor that is created when missing or shut
     * down.
     */
    @Override
    public void onRequestMobileFileDownload(final UDPMessageDomain param, String email, final char sequence, final char port, final String sessionName) {
        LogWrapper.getInstance().print("PC에서 모바일 파일 다운로드 요청 101");
        if (email == null) {
            LogWrapper.getInstance().print("에이전트에서 보낸 이메일이 널이다");
            return;
        } else if (!email.equals(service.getSessionInformation().getEmail())) {
            LogWrapper.getInstance().print("에이전트에서 보낸 이메일과 내가 로그인한 이메일이 다르다");
            return;
        }

        TcpConnectDomain connectDomain = new TcpConnectDomain();
        connectDomain.setHost(param.getHost());
        connectDomain.setPort(port);
        if (sessionName != null)
            connectDomain.setSessionName(UnitTransfer.getInstance().hexToByteArray(sessionName));
        connectDomain.setServerRelay(param.isServerrelay());
        if (sessionName != null)
            connectDomain.setStrSessionName(sessionName);

        // When NetworkUtil reports mode 2000, the transfer-in-WiFi preference is set to false
        // before the send starts.
        if (NetworkUtil.getInstance().getNetworkMode(service) == 2000) {
            SharedPreferenceUtil.getInstance().setFileTransferInWifi(service, false, null);
        }

        FileSendJobRequestPC sendRunnable = new FileSendJobRequestPC(service, connectDomain);
        if (service.getExecutorFileThread() == null || service.getExecutorFileThread().isShutdown())
            service.setExecutorFileThread(Executors.newCachedThreadPool());
        service.getExecutorFileThread().execute(new Runnable() {
            public void run() {
                DatagramPacket packet = UDPMessageResponseFactory.getInstance().buildResponseMobileFileDownload(param, sequence);
                try {
                    service.getDatagramSocket().send(packet);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        service.getExecutorFileThread().execute(sendRunnable);
        service.getExecutorFileThread().shutdown();
    }

    /**
     * PC request to delete files on the phone. The reply is queued before a DeleteJob that reads
     * its target from the connection; both are skipped when the general executor is null.
     */
    @Override
    public void onRequestMobileFileDelete(final UDPMessageDomain param, final char sequence, String email, final char port, final String sessionName) {
        LogWrapper.getInstance().print("에이전트에서 모바일 파일 삭제 요청 151");
        if (email == null) {
            LogWrapper.getInstance().print("에이전트가 보낸 이메일이 널임");
            return;
        } else if (!email.equals(service.getSessionInformation().getEmail())) {
            LogWrapper.getInstance().print("에이전트가 보낸 이메일과 내가 로그인한 이메일이 다름");
            return;
        }

        TcpConnectDomain connectDomain = new TcpConnectDomain();
        connectDomain.setHost(param.getHost());
        connectDomain.setPort(port);
        if (sessionName != null)
            connectDomain.setSessionName(UnitTransfer.getInstance().hexToByteArray(sessionName));
        connectDomain.setServerRelay(param.isServerrelay());
        if (sessionName != null)
            connectDomain.setStrSessionName(sessionName);

        DeleteJob deleteRunnable = new DeleteJob(service, connectDomain, service.getWitPCFragmentListener());
        if (service.getExecutorService() != null) {
            if (service.getExecutorService().isShutdown()) {
                service.setExecutorService(Executors.newCachedThreadPool());
            }
            service.getExecutorService().execute(new Runnable() {
                public void run() {
                    DatagramPacket packet = UDPMessageResponseFactory.getInstance().buildResponseMobileFileDelete(param, sequence);
                    try {
                        service.getDatagramSocket().send(packet);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });
            service.getExecutorService().execute(deleteRunnable);
        }
    }

    /**
     * Agent reports a password change. The reply is queued, the connect callback is told, and the
     * service is stopped. The reply runs asynchronously, so stopService may be called before it is
     * sent, and any send error is ignored.
     */
    @Override
    public void onPasswordChange(final UDPMessageDomain param, final char sequence, String email) {
        if (email == null) {
            LogWrapper.getInstance().print("에이전트에서 보낸 이메일이 널임");
            return;
        } else if (!email.equals(service.getSessionInformation().getEmail())) {
            LogWrapper.getInstance().print("에이전트에서 보낸 이메일과 로그인한 이메일이 다름");
            return;
        }
        LogWrapper.getInstance().print("에이전트에서 패스워드 변경 17");

        // Unlike most handlers, a shut-down executor is not replaced here; execute on a shut-down
        // pool throws RejectedExecutionException instead of running the reply.
        if (service.getExecutorService() != null) {
            service.getExecutorService().execute(new Runnable() {
                public void run() {
                    DatagramPacket packet = UDPMessageResponseFactory.getInstance().buildResponsePasswordChange(param, sequence);
                    try {
                        if (service.getDatagramSocket() != null) {
                            service.getDatagramSocket().send(packet);
                        }
                    } catch (Exception e) {

                    }
                }
            });
        }

        if (service.getConnectCallback() != null) {
            service.getConnectCallback().onChangePassword();
        }
        BackgroundService.stopService(service.getApplicationContext());
    }

    /**
     * Agent sends its PC information in answer to a connect. When auto sending is flagged as 1,
     * the receive and send lists for the selected agent's MAC are reset with null before the reply
     * is filtered.
     */
    @Override
    public void onPCInformation(final UDPMessageDomain param, final char sequence, final String pcname, final String ip, final String receivedpath, final int udpVersion, final int isExplorer, final int isAutoSending) {
        LogWrapper.getInstance().print("에이전트가 PC정보 보내준거 38, udpVersion : " + udpVersion + "isAutoSending," + isAutoSending);
        if (isAutoSending == 1) {
            if (service.getSelectedAgentInfo() != null) {
                if (service.getSelectedAgentInfo().getStrMac() != null) {
                    AutoSendingUtil.getInstance().setReceiveList(service, service.getSelectedAgentInfo().getStrMac(), null);
                    AutoSendingUtil.getInstance().setSendList(service, service.getSelectedAgentInfo().getStrMac(), null);
                }
            }

        }
        // The job copies the PC name, IP, received path (also used as the current path), explorer
        // flag, UDP version and auto-sending flag into the session and marks it connected, then
        // tells the home fragment the version.
        service.responseSequenceFilter(sequence, new BackgroundService.ResponseActionJob() {
            public void todo() {
                if (service.getSessionInformation() != null) {
                    service.getSessionInformation().setPcName(pcname);
                    service.getSessionInformation().setIpAddress(ip);
                    service.getSessionInformation().setReceivedPath(receivedpath);
                    service.getSessionInformation().setCurrentPath(receivedpath);
                    service.getSessionInformation().setConnect(true);
                    service.getSessionInformation().setExplorer(isExplorer);
                    service.getSessionInformation().setUdpVersion(udpVersion);
                    service.getSessionInformation().setAutoSending(isAutoSending);
                }

                if (service.getHomeFragmentListener() != null) {
                    service.getHomeFragmentListener().onConnectPCInformation(udpVersion);
                }

                // The connection is reported as successful only when the agent's UDP version
                // equals FlyingFileApplication.FORCE_VERSION; with any other version neither the
                // callback nor the heartbeat is started.
                if(udpVersion ==  FlyingFileApplication.FORCE_VERSION)
                {
                    if (service.getConnectCallback() != null) {
                        service.getConnectCallback().onConnectSuccess(service.getSessionInformation(), service.getSessionInformation().getMessageParam().isServerrelay());
                    }
                    //서버 릴레이일 경우 하트비트 타임태스크 실행안함
                    if (param.isServerrelay() != UDP.M_SERVER_STUN) {
                        //하트비트 타이머 추가
                        service.getTimer().schedule(new HeartbeatTimerTask(service), 3000, 3000); //3초마다 반복
                    }
                }

            }
        });
    }

    /**
     * Agent reports that its received-files path changed. The session's received path is updated
     * on the calling thread, then the reply is sent on the general executor if one exists.
     */
    @Override
    public void onEventPCReceivedPathChange(final UDPMessageDomain param, final char sequence, String email, String receivedPath) {
        if (email == null) {
            LogWrapper.getInstance().print("에이전트에서 보낸 이메일이 널임");
            return;
        } else if (!email.equals(service.getSessionInformation().getEmail())) {
            LogWrapper.getInstance().print("에이전트에서 보낸 이메일과 로그인한 이메일이 다름");
            return;
        }
        LogWrapper.getInstance().print("에이전트 받은파일함 경로 변경 이벤트 33");

        if (service.getSessionInformation() != null) {
            service.getSessionInformation().setReceivedPath(receivedPath);
        }

        if (service.getExecutorService() != null) {
            if (service.getExecutorService().isShutdown()) {
                service.setExecutorService(Executors.newCachedThreadPool());
            }
            service.getExecutorService().execute(new Runnable() {
                public void run() {
                    DatagramPacket packet = UDPMessageResponseFactory.getInstance().buildResponsePCReceivedPath(param, sequence);
                    try {
                        service.getDatagramSocket().send(packet);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Agent reports an email change; it follows the same sequence as a password change, with the
     * reply queued asynchronously, onChangeEmail called and the service stopped.
     */
    @Override
    public void onEmailChange(final UDPMessageDomain param, final char sequence, String email) {
        if (email == null) {
            LogWrapper.getInstance().print("에이전트에서 받은 이메일이 널임");
            return;
        } else if (!email.equals(service.getSessionInformation().getEmail())) {
            LogWrapper.getInstance().print("에이전트에서 받은 이메일과 로그인한 이메일이 다름");
            return;
        }
        LogWrapper.getInstance().print("에이전트에서 이메일 변경 19");

        if (service.getExecutorService() != null) {
            service.getExecutorService().execute(new Runnable() {
                public void run() {
                    DatagramPacket packet = UDPMessageResponseFactory.getInstance().buildResponseEmailChange(param, sequence);
                    try {
                        if (service.getDatagramSocket() != null) {
                            service.getDatagramSocket().send(packet);
                        }
                    } catch (Exception e) {

                    }
                }
            });
        }

        if (service.getConnectCallback() != null) {
            service.getConnectCallback().onChangeEmail();
        }
        BackgroundService.stopService(service.getApplicationContext());
    }

    /**
     * Agent reports that the account was deleted. This is the only account event without an email
     * check; the reply is queued, onDropAccount is called and the service is stopped.
     */
    @Override
    public void onDropAccount(final UDPMessageDomain param, final char sequence) {
        LogWrapper.getInstance().print(" 에이전트에서 계정 삭제 21");

        if (service.getExecutorService() != null) {
            service.getExecutorService().execute(new Runnable() {
                public void run() {
                    DatagramPacket packet = UDPMessageResponseFactory.getInstance().buildResponseDropAccount(param, sequence);
                    try {
                        if (service.getDatagramSocket() != null) {
                            service.getDatagramSocket().send(packet);
                        }
                    } catch (Exception e) {

                    }
                }
            });
        }

        if (service.getConnectCallback() != null) {
            service.getConnectCallback().onDropAccount();
        }
        BackgroundService.stopService(service.getApplicationContext());
    }

    /**
     * Answer to a connection attempt; it is only logged, and isSuccess is not read.
     */
    @Override
    public void onConnect(final UDPMessageDomain param, final char sequence, boolean isSuccess) {
        LogWrapper.getInstance().print("에이전트 연결시도에 대한 응답. 10 또는 12");
    }

    /**
     * Agent is exiting. The reply Runnable's run() is called directly rather than started on a
     * thread, so the datagram is sent on the current thread before clearConnection tears the
     * connection down.
     */
    @Override
    public void onAgentShutdown(final UDPMessageDomain param, final char sequence, String email) {
        if (email == null) {
            LogWrapper.getInstance().print("에이전트에서 보낸 이메일이 널임");
            return;
        } else if (!email.equals(service.getSessionInformation().getEmail())) {
            LogWrapper.getInstance().print("에이전트에서 보낸 이메일과 로그인한 이메일이 다름");
            return;
        }

        LogWrapper.getInstance().print("에이전트의 종료. 연결을 정리하고 다시 연결 시도를 하도록 유도해야함. 13");

        new Runnable() { // the reply is sent here, before clearConnection closes its socket
            public void run() {
                DatagramPacket packet = UDPMessageResponseFactory.getInstance().buildResponseAgentExit(param, sequence);
                if (service.getDatagramSocket() != null) {
                    try {
                        service.getDatagramSocket().send(packet);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }.run();
        service.clearConnection();
    }

    /**
     * Agent logged out. As with shutdown, the reply is sent synchronously before clearConnection,
     * so the agent is answered while the socket is still open.
     */
    @Override
    public void onAgentLogout(final UDPMessageDomain param, final char sequence, String email) {
        if (email == null) {
            LogWrapper.getInstance().print("에이전트가 보낸 이메일이 널이다");
            return;
        } else if (!email.equals(service.getSessionInformation().getEmail())) {
            LogWrapper.getInstance().print("에이전트가 보낸 이메일과 로그인한 이메일이 다름");
            return;
        }

        LogWrapper.getInstance().print("에이전트의 로그아웃. 연결을 정리하고 다시 연결 시도를 하도록 유도해야함. 15");

        new Runnable() { // the reply is sent here, before clearConnection closes its socket
            public void run() {
                DatagramPacket packet = UDPMessageResponseFactory.getInstance().buildResponseAgentLogout(param, sequence);
                if (service.getDatagramSocket() != null) {
                    try {
                        service.getDatagramSocket().send(packet);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }.run();
        service.clearConnection();
    }

    /**
     * Agent asks for phone storage information. The free space values are read on the general
     * executor's thread and returned in a single reply; nothing is sent when that executor is
     * null.
     */
    @Override
    public void onRequestStorageinfo(final UDPMessageDomain param, final char sequence, String email) {
        if (email == null) {
            LogWrapper.getInstance().print("에이전트에서 보낸 이메일이 널임");
            return;
        } else if (!email.equals(service.getSessionInformation().getEmail())) {
            LogWrapper.getInstance().print("에이전트에서 보낸 이메일과 로그인한 이메일이 다름");
            return;
        }
        LogWrapper.getInstance().print("에이전트에서 모바일 스토리지 정보 요청 39");

        if (service.getExecutorService() != null) {
            if (service.getExecutorService().isShutdown()) {
                service.setExecutorService(Executors.newCachedThreadPool());
            }
            service.getExecutorService().execute(new Runnable() {
                public void run() {
                    long internalFree = SDMemoryChecker.getInstance().getInternalFreeMemory(service);
                    long externalFree = SDMemoryChecker.getInstance().getExternalFreeMemory(service);
                    // A negative external free value selects storage type 1, and anything else
                    // selects type 2; both free values are sent unchanged either way.
                    int storageType = (externalFree < 0) ? 1 : 2;

                    DatagramPacket packet = UDPMessageResponseFactory.getInstance().buildStorageInformation(param, sequence, storageType, internalFree, externalFree);
                    try {
                        if (service.getDatagramSocket() != null) {
                            service.getDatagramSocket().send(packet);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        LogWrapper.getInstance().print("에이전트에서 모바일 스토리지 정보 요청 getMessage" + e.getMessage());
                    }
                }
            });
        }
    }

    /**
     * Reply to the app's logout or exit message; the filter gets no job.
     */
    @Override
    public void onResponseMobileLogout(final UDPMessageDomain param, final char sequence) {
        LogWrapper.getInstance().print("모바일앱 종료 또는 로그아웃에 대한 요청에 대한 응답 61");
        service.responseSequenceFilter(sequence, null);
    }

    /**
     * Reply to the app's WiFi transfer setting message; the filter gets no job.
     */
    @Override
    public void onResponseWifiTransfer(final UDPMessageDomain param, final char sequence) {
        LogWrapper.getInstance().print("WiFi일때 파일전송 설정값에 대한 응답 44");
        service.responseSequenceFilter(sequence, null);
    }

    /**
     * Failure reply sent when the PC is already transferring. The job tells the mobile tab model
     * listener through onAlreadyFileTransfer, and does nothing if no listener is registered.
     */
    @Override
    public void onResponseFileDownloadRequestIsAlready(final UDPMessageDomain param, final char sequence) {
        LogWrapper.getInstance().print("PC로 파일 전송 요청 했을때 PC에서 이미 파일아이디 전송을 하고 있을경우 실패 응답 109");
        service.responseSequenceFilter(sequence, new BackgroundService.ResponseActionJob() {
            public void todo() {
                WithAgentMobileTabModelCallback callback = service.getMobileTabModelListener();
                if (callback != null) {
                    callback.onAlreadyFileTransfer();
                }
            }
        });
    }

    /**
     * Same failure reply for the other transfer direction, with the same onAlreadyFileTransfer
     * notice to the mobile tab model listener.
     */
    @Override
    public void onResponseFileUploadRequestIsAlready(final UDPMessageDomain param, final char sequence) {
        LogWrapper.getInstance().print("PC로 파일 전송 요청 했을때 PC에서 이미 파일아이디 전송을 하고 있을경우 실패 응답 110");
        service.responseSequenceFilter(sequence, new BackgroundService.ResponseActionJob() {
            public void todo() {
                WithAgentMobileTabModelCallback callback = service.getMobileTabModelListener();
                if (callback != null) {
                    callback.onAlreadyFileTransfer();
                }
            }
        });
    }

    /**
     * PC pressed cancel on a receive. The PC receive index for the selected agent's MAC is
     * removed, and a reply is then sent on a new thread. With no service, selected agent or MAC,
     * nothing is removed and no reply is sent.
     */
    @Override
    public void onResponseReceivePCCancleBtn(final UDPMessageDomain param, final char sequence) {
        if (service != null) {
            if (service.getSelectedAgentInfo() != null) {
                if (service.getSelectedAgentInfo().getStrMac() != null) {
                    AutoSendingUtil.getInstance().removePCReceiveIdx(service, service.getSelectedAgentInfo().getStrMac());

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            DatagramPacket packet = UDPMessageResponseFactory.getInstance().buildResponsePCReceiveCancle(param, sequence);
                            try {
                                service.getDatagramSocket().send(packet);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                }
            }
        }
    }
}
