/*
 * Receives a batch of files and folders from a remote sender over a relay TCP connection, a direct
 * TCP connection or the service's getRudpSocket object, and writes them to device or SD-card
 * storage. run is the whole job: it connects, exchanges a short handshake (encryption flag,
 * auto-send flag and resume count, file count), then loops reading one entry header per iteration
 * with processStep1Read. For each file it either negotiates a resume offset with processStep2Send
 * and processStep3Receive or skips that exchange, then asks processStep4Send (and, for tree-URI
 * storage, processStep5Send) to open the output and answer the sender, and passes the stream to
 * the inherited receiveFile. The field strFilePathResult carries the chosen save path from
 * processStep4Send to processStep5Send and to the media-scan broadcast, while bis, bos and socket
 * are shared with processSocketError, which closes them. Each exit from run goes through
 * processThreadExit, which notifies the UI and posts a usage report.
 */
package kr.co.zenrarex.flyingfile.job;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.provider.DocumentFile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.UUID;

import kr.co.zenrarex.flyingfile.FlyingFileApplication;
import kr.co.zenrarex.flyingfile.common.util.Config;
import kr.co.zenrarex.flyingfile.common.util.SDMemoryChecker;
import kr.co.zenrarex.flyingfile.component.dialog.FileProgressDialog;
import kr.co.zenrarex.flyingfile.component.service.BackgroundService;
import kr.co.zenrarex.flyingfile.component.service.backgroundservice.LogWrapper;
import kr.co.zenrarex.flyingfile.domain.DomainFileInfo;
import kr.co.zenrarex.flyingfile.domain.TcpConnectDomain;
import kr.co.zenrarex.flyingfile.filetransfer.FileTransfer;
import kr.co.zenrarex.flyingfile.udp.UDP;
import kr.co.zenrarex.flyingfile.util.AppReviewUtil;
import kr.co.zenrarex.flyingfile.util.Log;
import kr.co.zenrarex.flyingfile.util.ProductionUtil;
import kr.co.zenrarex.flyingfile.util.TcpConnectUtil;
import kr.co.zenrarex.util.AutoSendingUtil;
import kr.co.zenrarex.util.DocumentUtil;
import kr.co.zenrarex.util.FileManager;
import kr.co.zenrarex.util.FileTypeUtil;
import kr.co.zenrarex.util.FileUtil;
import kr.co.zenrarex.util.LogOuter;
import kr.co.zenrarex.util.PermissionUtil;
import kr.co.zenrarex.util.SharedPreferenceUtil;
import kr.co.zenrarex.util.TcpUtil;
import kr.co.zenrarex.util.UnitTransfer;
import kr.co.zenrarex.webserverfileshare.FileStorageTransfer;

/**
 * Runs as a Runnable on its own thread and keeps all connection and per-file state in fields
 * shared by run and the step methods; the transfer byte counters it inherits from FileTransfer
 * feed the usage report sent when the job ends.
 */
@SuppressLint({"SimpleDateFormat", "NewApi"})
public class FileReceiveJobRequestPC extends FileTransfer implements Runnable {
    // Set from the single byte the sender returns after the opening handshake, where a value of 1
    // turns it on; it is then passed to receiveFile for every file in the session.
    private boolean isCrypt = false;

    // Entry-type codes read by processStep1Read: 100 carries a save path used as sent, 101 carries
    // a name placed under the app's received-files folder, and both are followed by an 8-byte file
    // size.
    public static final int TYPE_FILESOCKET_REQUESTFROM_AGENT__REQUEST_FILEINFO_FILEPATH_RECVFILE = 100;
    public static final int TYPE_FILESOCKET_REQUESTFROM_AGENT__REQUEST_FILEINFO_FILENAME_RECVFILE = 101;

    // Set to true by processSocketError and read by the usage report thread in processThreadExit,
    // where true is sent as 1 and false as 0.
    private boolean isCancel = false;

    private BackgroundService service = null;

    // Connection details: its isServerRelay value chooses between the relay, direct and
    // getRudpSocket paths, and it supplies the host, port and session names.
    private TcpConnectDomain param = null;

    boolean bTcpRes = false;

    private FlyingFileApplication app = null;

    // Path the current file is actually written to, chosen by processStep4Send; processStep5Send
    // takes the new document's name from it and run broadcasts it for media scanning after a
    // success.
    private String strFilePathResult;

    // Start time for the per-step timing logs; it is reset before each timed step.
    private long nTempMSecond = 0L;

    public FileReceiveJobRequestPC(BackgroundService service, TcpConnectDomain param) {
        super(service);

        this.service = service;
        this.param = param;
        app = (FlyingFileApplication)service.getApplicationContext();

        // Zeroing both counters keeps the usage report in processThreadExit limited to bytes
        // received by this job.
        setTransferData(0L);
        setTransferTotalData(0L);

        isCancel = false;
    }

    private HashMap<String, String> folderRenameMap = null;

    // Only created outside M_SERVER_STUN mode; in that mode it stays null and isClientConnect and
    // the closing code use the getRudpSocket object instead.
    private Socket socket = null;

    // Key under which the socket is registered with the service, so closeTCPSocket can find and
    // close it from any error path.
    private String mSessionName = null;

    // Number of files already received in an earlier auto-send session, as stored per agent MAC;
    // it is sent to the sender during the handshake and added to the loop index when progress is
    // saved.
    private int nRevIndex = 0;

    // Read during the handshake for UDP version 2 or later; jump paths recorded by earlier
    // sessions are only used when it is true.
    boolean isAutoSend;

    // Both are buffered to 256 KiB over whichever transport is in use; processSocketError closes
    // them and sets them to null.
    private BufferedInputStream bis = null;
    private BufferedOutputStream bos = null;

    @Override
    public void run() {

        LogWrapper.getInstance().print("파일 받기 쓰레드 시작");

        // Only the M_SERVER_STUN path notifies the listener at start, while the finish
        // notification in processThreadExit is posted for every mode.
        if (service.getWitPCFragmentListener() != null && param.isServerRelay() == UDP.M_SERVER_STUN) {
            LogWrapper.getInstance().print("파일 받기 쓰레드 시작 이벤트 전송");
            service.getWitPCFragmentListener().onStartFileDownloadOnAgent();
        }

        // A progress dialog left open is closed first; any failure while dismissing it is ignored
        // so the receive still starts.
        if (FileProgressDialog.instance != null && FileProgressDialog.instance.isShowing()) {
            try {
                FileProgressDialog.instance.dismiss();
            } catch (Exception e) {}
        }

        if (param.isServerRelay() != UDP.M_SERVER_STUN) {
            socket = new Socket();
            // Without a session name from param, a random UUID with its dashes stripped gives a
            // 32-character key for this job.
            if (param.getStrSessionName() == null) {
                mSessionName = UUID.randomUUID().toString();
                mSessionName  = mSessionName.replace("-", "");
            } else {
                mSessionName = param.getStrSessionName();
            }
            // Registering before connecting lets closeTCPSocket in each error path below close the
            // socket even when connect fails.
            service.putSocketMap(mSessionName, socket);
        }

        if (param.isServerRelay() == UDP.M_SERVER_RELAY) {

            // Relay mode always connects to the relay host on port 8080 with a 120-second connect
            // timeout, and must then be paired by findSession before any handshake bytes are sent.
            InetSocketAddress address = new InetSocketAddress(UDP.VALUE_OF_RELAYSERVER_HOST, 8080);

            try
            {
                socket.connect(address, 120000);
                bis = new BufferedInputStream(socket.getInputStream(), 262144);
                bos = new BufferedOutputStream(socket.getOutputStream(), 262144);

            }
            catch (Exception e)
            {
                // Each failure path closes the streams, runs the exit notifications, drops the
                // registered socket and returns; the same order recurs at every failure point
                // below.
                processSocketError(e);
                processThreadExit();
                service.closeTCPSocket(mSessionName);
                e.printStackTrace();
                return;
            }

            // findSession works over the fresh streams using param's session name; a false result
            // ends the job before the handshake is sent.
            boolean resFindMatchingSession = TcpConnectUtil.getInstance().findSession(bis, bos, param.getSessionName());
            if (socket == null || !resFindMatchingSession) {
                processSocketError(null);
                processThreadExit();
                service.closeTCPSocket(mSessionName);
                return;
            }

            LogWrapper.getInstance().print("서버경유 소켓 커넥트 성공");
        } else if (param.isServerRelay() == UDP.M_SERVER_DIRECT){
            try {
                InetSocketAddress address = new InetSocketAddress(param.getHost(), param.getPort());
                socket.connect(address, 120000);
                bis = new BufferedInputStream(socket.getInputStream(), 262144);
                bos = new BufferedOutputStream(socket.getOutputStream(), 262144);

            } catch(Exception e) {
                processSocketError(e);
                processThreadExit();
                service.closeTCPSocket(mSessionName);
                e.printStackTrace();
                return;
            }
            LogWrapper.getInstance().print("직접연결 소켓 커넥트 성공");
        } else {
            // When getRudpSocket returns null, bis and bos stay null and the handshake write below
            // throws, which sends the job through its error path.
            try {
                if (service.getRudpSocket() != null) {
                    service.getRudpSocket().init();
                    service.getRudpSocket().initStream();
                    bis = new BufferedInputStream(service.getRudpSocket().getInputStream(), 262144);
                    bos = new BufferedOutputStream(service.getRudpSocket().getOutputStream(), 262144);
                }
            } catch(Exception e) {
                processSocketError(e);
                processThreadExit();
                e.printStackTrace();
                return;
            }
            LogWrapper.getInstance().print("직접연결 소켓 커넥트 성공");
        }

        // A 120-second read timeout makes a stalled TCP peer raise an exception in a blocking read
        // instead of holding the thread forever; no such timeout is set on the getRudpSocket
        // transport here.
        if (param.isServerRelay() != UDP.M_SERVER_STUN) {
            try {
                socket.setSoTimeout(120000);
            } catch (Exception e) {
                processSocketError(e);
                processThreadExit();
                service.closeTCPSocket(mSessionName);
                e.printStackTrace();
                return;
            }
        }

        // The opening handshake is two bytes, 0x78 followed by a byte chosen by isUsingFileid; the
        // sender answers with one byte whose value 1 turns encryption on for receiveFile.
        boolean isUsingFileid = FileStorageTransfer.getInstance().isUseFileTransfer();

        byte[] nType = {(byte)0x78};
        byte[] type = new byte[1];
        Log.d("KHY", "FileReceiveJobRequestPC isUsingFileid: " + isUsingFileid);
        type[0] = isUsingFileid ? (byte)0x54 : (byte)0x46;

        try {
            ByteBuffer bb = ByteBuffer.allocate(nType.length + type.length);
            bb.put(nType);
            bb.put(type);
            bos.write(bb.array(), 0, bb.array().length);
            bos.flush();

            byte[] strCrypt = new byte[1];
            TcpUtil aTcpUtil = new TcpUtil();
            // A false result from recv is turned into an exception so it shares the catch block's
            // teardown.
            bTcpRes = aTcpUtil.recv(strCrypt.length, bis, strCrypt);
            if (!bTcpRes) {
                throw new Exception();
            }
            isCrypt = strCrypt[0] == 1;

            Log.d("KHY", "[FileReceiveJobRequestPC] isCrypt : "+isCrypt);
        } catch (Exception e) {
            processSocketError(e);
            processThreadExit();
            if (param.isServerRelay() != UDP.M_SERVER_STUN) {
                service.closeTCPSocket(mSessionName);
            }
            e.printStackTrace();
            return;
        }

        // When isUsingFileid is true the job tears down right after the handshake through
        // processSocketError, so no file data is read in that mode.
        if (isUsingFileid) {
            processSocketError(null);
            processThreadExit();
            if (param.isServerRelay() != UDP.M_SERVER_STUN) {
                service.closeTCPSocket(mSessionName);
            }
            return;
        }

        try {

            // Senders at UDP version 2 or later add an auto-send flag byte; the stored count for
            // this agent is cleared first when auto-send is off, then the value from
            // getPCReceiveFailIdx is written back.
            if (this.service.getSessionInformation().getUdpVersion() >= 2) {
                byte[] autoIndex = new byte[1];
                TcpUtil aTcpUtil = new TcpUtil();
                bTcpRes = aTcpUtil.recv(autoIndex.length, bis, autoIndex);
                if (!bTcpRes) {
                    throw new Exception();
                }
                isAutoSend = autoIndex[0] == 1 ? true : false;

                if (service != null && service.getSelectedAgentInfo() != null && service.getSelectedAgentInfo().getStrMac() != null) {
                    if (!isAutoSend) {
                        AutoSendingUtil.getInstance().removePCReceiveIdx(service, service.getSelectedAgentInfo().getStrMac());
                    }
                    nRevIndex = AutoSendingUtil.getInstance().getPCReceiveFailIdx(service, service.getSelectedAgentInfo().getStrMac());
                }
                Log.i("시스템으로 보낸 index : " + nRevIndex + "," + isAutoSend);

                // intToByteArray gives the 4-byte form; the count is written even when nRevIndex
                // stays 0 because no agent MAC is known.
                byte[] arrReceiveFileIndex = UnitTransfer.getInstance().intToByteArray(nRevIndex);
                bos.write(arrReceiveFileIndex, 0, arrReceiveFileIndex.length);
                bos.flush();
            }
        } catch (Exception e) {
            processSocketError(e);
            processThreadExit();
            if (param.isServerRelay() != UDP.M_SERVER_STUN) {
                service.closeTCPSocket(mSessionName);
            }
            e.printStackTrace();
            return;
        }

        // The send and receive lists kept for this agent are reset to null before the batch
        // starts.
        if (service != null && service.getSelectedAgentInfo() != null && service.getSelectedAgentInfo().getStrMac() != null) {
            AutoSendingUtil.getInstance().setSendList(service, service.getSelectedAgentInfo().getStrMac(), null);
            AutoSendingUtil.getInstance().setReceiveList(service, service.getSelectedAgentInfo().getStrMac(), null);
        }

        byte[] arrTotalFileCount = new byte[4];
        try {
            TcpUtil aTcpUtil = new TcpUtil();
            bTcpRes = aTcpUtil.recv(arrTotalFileCount.length, bis, arrTotalFileCount);
            if (!bTcpRes) {
                throw new Exception();
            }

        } catch (Exception e) {
            processSocketError(e);
            processThreadExit();
            if (param.isServerRelay() != UDP.M_SERVER_STUN) {
                service.closeTCPSocket(mSessionName);
            }
            e.printStackTrace();
            return;
        }
        // The file count arrives as a 4-byte big-endian int and is used only to spot the last file
        // (i == nFileCnt - 1) and for the progress callback; the loop itself runs until the
        // connection closes, not until the count is reached.
        int nFileCnt = UnitTransfer.getInstance().byteArrayToInt(arrTotalFileCount, ByteOrder.BIG_ENDIAN);
        Log.d("KHY", "FileReceiveJobRequestPC nFileCnt: " + nFileCnt);
        // i starts at -1 so the first increment yields index 0; directory entries undo their
        // increment, so i counts files only.
        int i = -1;

        while (isClientConnect())
        {
            i++;
            Log.d("KHY", "FileReceiveJobRequestPC i: " + i);
            DomainFileInfo fileInfo = null;
            try {
                nTempMSecond = System.currentTimeMillis();
                fileInfo = processStep1Read(bis);
                Log.d("KHY", "[run] processStep1Read : "+(System.currentTimeMillis() - nTempMSecond) + "ms");
            } catch (Exception e) {
                e.printStackTrace();
                Log.d("KHY", "processSocketError 수행시키는 구간");
                Log.d("KHY", "ExceptionMsg_005 : "+e.getLocalizedMessage());
                Log.d("KHY", "ExceptionMsg_001 : "+e.toString());
                processSocketError(e);
                // Resetting isCancel, which processSocketError has just set, makes the usage
                // report send 0 after a failed header read, while the other failure paths send 1.
                isCancel = false;
                processThreadExit();
                service.closeTCPSocket(mSessionName);
                e.printStackTrace();
                return;
            }

            // Directory entries are created locally and answered with 0xBF plus a status byte, 1
            // if the folder exists or mkdirs succeeded and 0 otherwise; no file data follows, so
            // the loop reads the next header.
            if (fileInfo.isDirectory()) {
                String sPath = fileInfo.getStrFileSavePath();
                File f = new File(sPath);

                byte[] nType2 = {(byte)0xbf};
                byte[] status2 = new byte[1];

                if (!f.exists()) {
                    if (mkdirs(service, f)) {
                        status2[0] = 1;
                    } else {
                        status2[0] = 0;
                    }
                } else {
                    status2[0] = 1;
                }

                try {
                    ByteBuffer bb = ByteBuffer.allocate(nType2.length + status2.length);
                    bb.put(nType2);
                    bb.put(status2);
                    bos.write(bb.array(), 0, bb.array().length);
                    bos.flush();

                    i--;
                    continue;
                } catch (Exception e) {
                    processSocketError(e);
                    processThreadExit();
                    if (param.isServerRelay() != UDP.M_SERVER_STUN) {
                        service.closeTCPSocket(mSessionName);
                    }
                    e.printStackTrace();
                    return;
                }
            }

            String sSPath = fileInfo.getStrFileSavePath();
            File f = new File(sSPath);
            File parent = f.getParentFile();
            // If the parent path is taken by an empty regular file, that file is deleted so mkdirs
            // can create the folder; a non-empty file in the way is left as it is.
            if (parent != null) {
                if (parent.exists() && !parent.isDirectory()) {
                    if (parent.length() == 0) {
                        parent.delete();
                    }
                }
                if (!parent.exists()) {
                    mkdirs(service, parent);
                }
            }

            String filePath = fileInfo.getStrFileSavePath();
            File writeFile = new File(filePath);

            FileOutputWrapper fow = new FileOutputWrapper();

            // File.length returns 0 for a missing file, so nFilePointer is 0 for a new download
            // and the current size for a partly received one.
            long nFilePointer = writeFile.length();
            long nFileLen = fileInfo.getnFileSize();

            String strJumpFilePath = null;
            // In UDP version 2+ auto-send sessions, a path recorded by putPCRecvJump for this save
            // path replaces the target, so the file is continued at the path an earlier session
            // actually wrote.
            if (this.service.getSessionInformation().getUdpVersion() >= 2) {
                if (service != null && service.getSelectedAgentInfo() != null && service.getSelectedAgentInfo().getStrMac() != null && AutoSendingUtil.getInstance().getPCRecvJump(service, service.getSelectedAgentInfo().getStrMac(), fileInfo.getStrFileSavePath()) != null && isAutoSend) {
                    strJumpFilePath = AutoSendingUtil.getInstance().getPCRecvJump(service, service.getSelectedAgentInfo().getStrMac(), fileInfo.getStrFileSavePath());
                    nFilePointer = new File(strJumpFilePath).length();
                    writeFile = new File(strJumpFilePath);
                }
            }

            // The conditional binds looser than &&, so this reads: local size >= announced size
            // and not (sizes equal with the JUMP duplication setting). Announced 1000 with local
            // 1200, or local 1000 without JUMP, writes from 0; local 1000 under JUMP sends pointer
            // 1000; local 400 resumes at the offset step 3 returns.
            if(nFileLen <= writeFile.length() && (nFileLen == writeFile.length() && SharedPreferenceUtil.getInstance().getDuplication(app) == Config.EDuplication.JUMP.ordinal() ? false : true)) {
                //***********************************************
                //put step4, step5
                //***********************************************
                //if file is already downloaded
                try {
                    nTempMSecond = System.currentTimeMillis();
                    // Pointer 0 and no jump path make processStep4Send choose
                    // getRenameFileSavePath; a null stream means it opened none, so
                    // processStep5Send gets a chance to open a tree-URI stream.
                    FileOutputStream fos = processStep4Send(service, bos, fileInfo, 0, null);
                    if (fos != null) {
                        fow.setFos(fos);
                    } else {
                        OutputStream os = processStep5Send(fileInfo, 0);
                        if (os != null) {
                            fow.setFos(os);
                        }
                    }
                    Log.d("KHY", "[run] processStep4send : "+(System.currentTimeMillis() - nTempMSecond) + "ms");
                } catch (IOException e) {
                    LogOuter.getInstance().output("FileTransfer.txt", "processSocketError 수행시키는 구간");
                    LogOuter.getInstance().output("FileTransfer.txt", "ExceptionMsg_010 : "+e.getLocalizedMessage());
                    LogOuter.getInstance().output("FileTransfer.txt", "ExceptionMsg_001 : "+e.toString());
                    processSocketError(e);
                    processThreadExit();
                    if (param.isServerRelay() != UDP.M_SERVER_STUN) {
                        service.closeTCPSocket(mSessionName);
                    }
                    e.printStackTrace();
                    return;
                }
            } else {
                //***********************************************
                //get step2, step3
                //***********************************************
                //step2
                try {

                    nTempMSecond = System.currentTimeMillis();
                    Log.d("KHY", "FileReceiveJobRequestPC nFileLen: " + isUsingFileid + ", nFileLen"+ nFilePointer);
                    // Step 2 sends the local byte count, and step 3 reads back the offset to
                    // continue from, which is 0 whenever the reply type is not 110.
                    processStep2Send(bos, nFilePointer);
                    Log.d("KHY", "[run] processStep2Send : "+(System.currentTimeMillis() - nTempMSecond) + "ms");
                } catch (IOException e) {
                    LogOuter.getInstance().output("FileTransfer.txt", "processSocketError 수행시키는 구간");
                    LogOuter.getInstance().output("FileTransfer.txt", "ExceptionMsg_007 : "+e.getLocalizedMessage());
                    LogOuter.getInstance().output("FileTransfer.txt", "ExceptionMsg_001 : "+e.toString());
                    processSocketError(e);
                    processThreadExit();
                    if (param.isServerRelay() != UDP.M_SERVER_STUN) {
                        service.closeTCPSocket(mSessionName);
                    }
                    e.printStackTrace();
                    return;
                }
                //step3
                try {
                    nTempMSecond = System.currentTimeMillis();
                    nFilePointer = processStep3Receive(bis);
                    Log.d("KHY", "[run] processStep3Read : "+(System.currentTimeMillis() - nTempMSecond) + "ms");
                    // The agreed offset is stored on fileInfo and also decides in processStep4Send
                    // whether the file is opened for append.
                    fileInfo.setnFilePointer(nFilePointer);
                } catch (IOException e) {
                    LogOuter.getInstance().output("FileTransfer.txt", "processSocketError 수행시키는 구간");
                    LogOuter.getInstance().output("FileTransfer.txt", "ExceptionMsg_008 : "+e.getLocalizedMessage());
                    LogOuter.getInstance().output("FileTransfer.txt", "ExceptionMsg_001 : "+e.toString());
                    processSocketError(e);
                    processThreadExit();
                    if (param.isServerRelay() != UDP.M_SERVER_STUN) {
                        service.closeTCPSocket(mSessionName);
                    }
                    e.printStackTrace();
                    return;
                }
                //step4
                try {
                    nTempMSecond = System.currentTimeMillis();
					// Passing strJumpFilePath makes processStep4Send write to the recorded path
					// instead of choosing one from fileInfo.
					FileOutputStream fos = processStep4Send(service, bos, fileInfo, nFilePointer, strJumpFilePath);
                    if (fos != null) {
                        fow.setFos(fos);
                    } else {
                        OutputStream os = processStep5Send(fileInfo, nFilePointer);
                        if (os != null) {
                            fow.setFos(os);
                        }
                    }
                    Log.d("KHY", "[run] processStep4Send : "+(System.currentTimeMillis() - nTempMSecond) + "ms");
                } catch (IOException e) {
                    LogOuter.getInstance().output("FileTransfer.txt", "processSocketError 수행시키는 구간");
                    LogOuter.getInstance().output("FileTransfer.txt", "ExceptionMsg_009 : "+e.getLocalizedMessage());
                    LogOuter.getInstance().output("FileTransfer.txt", "ExceptionMsg_001 : "+e.toString());
                    processSocketError(e);
                    processThreadExit();
                    if (param.isServerRelay() != UDP.M_SERVER_STUN) {
                        service.closeTCPSocket(mSessionName);
                    }
                    e.printStackTrace();
                    return;
                }
            }

            // Nothing is received when neither step 4 nor step 5 produced a stream; the sender has
            // already been sent the status, and the loop reads the next header.
            if(fow.getFos() != null)
            {
                int receiveResult = 0;
                try {
                    nTempMSecond = System.currentTimeMillis();
                    // In relay mode the per-file counter restarts at 0 for each file; the usage
                    // report then takes getTransferTotalData for relay and getTransferData
                    // otherwise.
                    if(service.getSessionInformation().getMessageParam().isServerrelay() == UDP.M_SERVER_RELAY)
                    {
                        setTransferData(0);
                        Log.d("KHY", "[run] 파일 하나당 전송 패킷 량 초기화 : getTransferData() : " + getTransferData());
                        Log.d("KHY", "[run] 파일 하나당 전송 패킷 량 초기화 : getTransferTotalData() : " + getTransferTotalData());
                    }
                    LogOuter.getInstance().output("FileTransfer.txt",
                            "[FileReceiveJobRequestPC.run_001] 파일경로 : " + fileInfo.getStrFileSavePath());
                    // The inherited receiveFile streams the file body from bis into fow and
                    // returns a code, which the log lines below name: 1 local I/O error, 2 remote
                    // I/O error, 3 success, 4 unknown error.
                    receiveResult =  receiveFile(i, fow, bis, true, isCrypt);
                    Log.d("KHY", "[run] receiveFile : "+(System.currentTimeMillis() - nTempMSecond) + "ms");

                } catch (Exception e) {
                    LogWrapper.getInstance().print("TCP 소켓 Exception : "+e.getMessage());
                    e.printStackTrace();

                    Log.d("KHY", "파일경로 : "+strFilePathResult);
                    // Both branches close the output stream; a connection-reset message is only
                    // logged as an explicit cancel, and either way the job then ends through
                    // processSocketError and processThreadExit.
                    if ((e.getMessage() != null && e.getMessage().contains("ECONNRESET")) || (e.getMessage() != null && e.getMessage().equals("Connection reset by peer"))) {
                        Log.d("KHY", "취소");
                        try {
                            fow.getFos().close();
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                        Log.e("명시적 취소.");
                    } else {
                        Log.d("KHY", "소켓 에러");
                        try {
                            fow.getFos().close();
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }
                    Log.d("KHY", "[run] e.getMessage() : "+e.getMessage());

                    LogOuter.getInstance().output("FileTransfer.txt", "ExceptionMsg_011 : "+e.getLocalizedMessage());
                    LogOuter.getInstance().output("FileTransfer.txt", "ExceptionMsg_001 : "+e.toString());
                    processSocketError(e);
                    processThreadExit();
                    if (param.isServerRelay() != UDP.M_SERVER_STUN) {
                        service.closeTCPSocket(mSessionName);
                    }
                    return;
                }

                LogWrapper.getInstance().print("receiveFile 종료");

                // Codes 1 and 4 report the file as failed but keep the loop running; code 2 is
                // only logged.
                if (receiveResult == 1) {
                    LogWrapper.getInstance().print("RECV_ERROR_LOCAL_IO_ERROR");

                    Log.d("KHY", "[run] receiveFile is fail");
                    callbackFileTransferFail(fileInfo.getRenameFileSavePath());

                } else if (receiveResult == 2) {
                    LogWrapper.getInstance().print("RECV_ERROR_REMOTE_IO_ERORR");

                } else if (receiveResult == 4) {
                    LogWrapper.getInstance().print("RECV_ERROR_UNKNOWN");

                    Log.d("KHY", "[run] receiveFile is fail");
                    callbackFileTransferFail(fileInfo.getRenameFileSavePath());

                } else {
                    // Only code 3 counts as success; every code other than 1, 2 and 4 still
                    // reaches the last-file cleanup below.
                    if (receiveResult == 3) {
                        LogWrapper.getInstance().print("RECV_SUCCESS" + i);

                        if (this.service.getSessionInformation().getUdpVersion() >= 2 && service != null && service.getSelectedAgentInfo() != null && service.getSelectedAgentInfo().getStrMac() != null) {
                            // Progress is saved as an absolute count: with nRevIndex 3 and i 0 the
                            // value 4 is stored, which a later session sends back in its
                            // handshake.
                            AutoSendingUtil.getInstance().putPCReceiveFailIdx(service,  service.getSelectedAgentInfo().getStrMac(), i + 1 + nRevIndex);
                        }
                        callbackFileTransferInfo(i, nFileCnt,0,0, fileInfo.getRenameFileSavePath());
                        // The media scanner is given the path actually written, which differs from
                        // the announced path when a rename or jump path was used.
                        service.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + strFilePathResult)));

                        // After the last file of the batch succeeds, the app-review setup runs
                        // unless a review is already recorded.
                        if (i == nFileCnt - 1 && !AppReviewUtil.getInstance().isHaveReview(service)) {
                            AppReviewUtil.getInstance().setUpSuccessTransfer(service);
                        }

                    }

                    // Once the last index is reached with a code other than 1, 2 or 4, the stored
                    // resume count for this agent is removed.
                    if(this.service.getSessionInformation().getUdpVersion() >= 2 && i == nFileCnt - 1 && service != null && service.getSelectedAgentInfo() != null && service.getSelectedAgentInfo().getStrMac() != null) {
                        AutoSendingUtil.getInstance().removePCReceiveIdx(service, service.getSelectedAgentInfo().getStrMac());
                    }
                }
            }
        }

        Log.e("KHY", "[FileReceiveJobRequestPC] 루프를 탈출했다..");

        try {
            LogOuter.getInstance().output("FileTransfer.txt", "{FileReceiveJobRequestPC.run_002} FileSocket.Close() 수행 시키는 구간");
            // The loop exits once the connection is closed; the TCP socket or the getRudpSocket
            // object is closed here before cleanup, with the mode taken from the service rather
            // than param.
            if (service.isServerRelay() != UDP.M_SERVER_STUN) {
                socket.close();
            } else {
                service.getRudpSocket().finish();
            }
            Log.d("KHY", "[run] FileSocket close");
        } catch (IOException e) {
            e.printStackTrace();
            Log.d("KHY", "[run] FileSocket close IOException");
        }

        Log.d("KHY", "[run] 쓰레드 종료");
        LogOuter.getInstance().output("FileTransfer.txt", "[run_002] 파일전송 수행중 플래그 변경 시도 : FileReceiveJobRequestPC.run()");

        // The stored resume count is also removed when the loop ends normally, whether or not
        // every file arrived.
        if(this.service.getSessionInformation().getUdpVersion() >= 2 && service != null && service.getSelectedAgentInfo() != null && service.getSelectedAgentInfo().getStrMac() != null) {
            AutoSendingUtil.getInstance().removePCReceiveIdx(service, service.getSelectedAgentInfo().getStrMac());
        }

        processThreadExit();
        service.closeTCPSocket(mSessionName);
    }

    // True while the transport in use is open: the getRudpSocket object in M_SERVER_STUN mode,
    // otherwise the TCP socket, which processSocketError closes by closing its streams.
    private boolean isClientConnect() {
        if (param.isServerRelay() == UDP.M_SERVER_STUN) {
            return !service.getRudpSocket().isClosed();
        }
        return !socket.isClosed();
    }

    // Called on each exit of run, after success or failure. UI work is posted to the main thread
    // with a 500 ms delay, the usage report runs on a new thread so the call does not block the
    // caller, and in M_SERVER_STUN mode the getRudpSocket object is finished.
    private void processThreadExit() {

        Log.d("KHY", "[processThreadExit] function");
        //pc에서 파일을 모두 수신한 경우
        //pc에서 전송되는 파일을 모두 수신 성공한 경우
        //pc에서 전송되는 파일을 모두 수신 실패한 경우
        //pc에서 통신이 끊어진 경우(에이전트에서 소켓예외가 발생한 경우 등)

        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs on the main thread after 500 ms: the listener is told the download finished
                // and BROADCAST_PCDOWN is sent to any registered receivers.
                if (null != service.getWitPCFragmentListener()) {
                    service.getWitPCFragmentListener().onFinishFileDownloadOnAgent();
                }

                if( service != null ) {
                    Intent broadcastIntent = new Intent(FlyingFileApplication.BROADCAST_PCDOWN);
                    service.sendBroadcast(broadcastIntent);
                }
            }
        }, 500);

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Relay sessions report getTransferTotalData and other modes getTransferData;
                // isCancel is sent as 1 or 0, so it must be set before this method is called.
                ProductionUtil.getInstance().addDataPacket(
                        service,
                        SharedPreferenceUtil.getInstance().getAccount(service),
                        SharedPreferenceUtil.getInstance().getPassword(service),
                        service.isServerRelay() == UDP.M_SERVER_RELAY ? getTransferTotalData() : getTransferData(),
                        service.isServerRelay() == UDP.M_SERVER_RELAY ? ProductionUtil.USER_CONNET.PC_RELAY.ordinal() : ProductionUtil.USER_CONNET.PC_DIRECT.ordinal(),
                        0,
                        isCancel ? 1 : 0);
            }
        }).start();

        SharedPreferenceUtil.getInstance().setTutorialView1(service, true);

        // The getRudpSocket object is finished here only in M_SERVER_STUN mode and only when the
        // service still holds one.
        if (service.isServerRelay() == UDP.M_SERVER_STUN) {
            if (service.getRudpSocket() != null) {
                service.getRudpSocket().finish();
            }
        }
    }

    /**
     * 소켓에러가 발생했을 때 소켓닫기 및 스트림닫기를 진행
     */
    public void processSocketError(Exception e)
    {
        // Marks the session as cancelled for the usage report; processThreadExit reads this flag,
        // so this method runs before it on every error path in run.
        isCancel = true;

        if ((e != null && e.getMessage() != null && e.getMessage().contains("ECONNRESET")) || (e != null && e.getMessage() != null && e.getMessage().equals("Connection reset by peer"))) {
            Log.e("명시적 취소.");
        }

        Log.d("KHY", "[processSocketError] function");
        // For TCP, closing a socket stream also closes the socket, so isClientConnect turns false
        // afterwards; the streams are set to null so a second call skips them.
        if (bos != null) {
            Log.d("KHY", "[processSocketError] bos is not null");
            try {
                bos.close();
                Log.d("KHY", "[processSocketError] bos close");
            } catch (IOException e1) {
                Log.d("KHY", "[processSocketError] bos close IOException");
            }
            bos = null;
        } else {
            Log.d("KHY", "[processSocketError] bos is null");
        }

        if (bis != null) {
            Log.d("KHY", "[processSocketError] bis is not null");
            try {
                bis.close();
                Log.d("KHY", "[processSocketError] bis close");
            } catch (IOException e1) {
                Log.d("KHY", "[processSocketError] bis close IOException");
            }
            bis = null;
        } else {
            Log.d("KHY", "[processSocketError] bis is null");
        }


        // Outside M_SERVER_STUN mode the service also closes the socket registered under
        // mSessionName.
        if (param.isServerRelay() != UDP.M_SERVER_STUN) {
            service.closeTCPSocket(mSessionName);
        }



    }

    /**
     * Step1. 파일의 정보를 받기
     */
    public DomainFileInfo processStep1Read(BufferedInputStream os) throws IOException
    {

        // Reads one entry header: a type byte, a 4-byte path length, the UTF-8 path, and for file
        // types an 8-byte size; the result holds the save path, the size (0 for directories) and
        // the directory flag.
        Log.d("KHY", "[processStep1Read] function");

        DomainFileInfo fileInfo = new DomainFileInfo();

        byte[] nType = new byte[1];
        byte[] nMobileSavePathLen = new byte[4];
        byte[]aNeedSpaceSize = new byte[8];

        int nType2 = 0;
        long nNeedSpaceSize = 0;
        boolean bTcpRes;

        Log.d("KHY", "bTcpRes: -S");
        TcpUtil aTcpUtil = new TcpUtil();
        bTcpRes = aTcpUtil.recv(nType.length, os, nType);
        if( !bTcpRes )
            throw new IOException();

        // Java bytes are signed, so types above 127 arrive negative and adding 256 restores the
        // unsigned value: 0xBE reads as -66 and becomes 190.
        if(nType[0] < 0) {
            nType2 += 256;
        }

        nType2 += nType[0];

        String nMobileSavePathLenValue ="0";
        // Types 100 and 101 decode the length with byteArrayToInt's default byte order, while type
        // 190 marks a directory and decodes it explicitly as big-endian.
        if(nType2 == TYPE_FILESOCKET_REQUESTFROM_AGENT__REQUEST_FILEINFO_FILEPATH_RECVFILE) {
            aTcpUtil = new TcpUtil();
            bTcpRes = aTcpUtil.recv(nMobileSavePathLen.length, os, nMobileSavePathLen);
            if( !bTcpRes )
                throw new IOException();

            int nNum = UnitTransfer.getInstance().byteArrayToInt(nMobileSavePathLen);
            nMobileSavePathLenValue = ""+nNum;

            fileInfo.setDirectory(false);
        } else if(nType2 == TYPE_FILESOCKET_REQUESTFROM_AGENT__REQUEST_FILEINFO_FILENAME_RECVFILE) {
            aTcpUtil = new TcpUtil();
            bTcpRes = aTcpUtil.recv(nMobileSavePathLen.length, os, nMobileSavePathLen);
            if( !bTcpRes )
                throw new IOException();

            int nNum = UnitTransfer.getInstance().byteArrayToInt(nMobileSavePathLen);
            nMobileSavePathLenValue = ""+nNum;

            fileInfo.setDirectory(false);
        }else if(nType2 == 190) {
            aTcpUtil = new TcpUtil();
            bTcpRes = aTcpUtil.recv(nMobileSavePathLen.length, os, nMobileSavePathLen);
            if( !bTcpRes )
                throw new IOException();

            int nNum = UnitTransfer.getInstance().byteArrayToInt(nMobileSavePathLen, ByteOrder.BIG_ENDIAN);
            nMobileSavePathLenValue = ""+nNum;

            fileInfo.setDirectory(true);
        }

        // An unrecognised type leaves the length at 0, so an empty path and size 0 are returned; a
        // negative length makes ByteBuffer.allocate throw IllegalArgumentException, which run's
        // catch handles like a read failure.
        Log.d("KHY", "nType : " + nType2 + " [processStep1Read] nMobileSavePathLen : "+nMobileSavePathLenValue);

        ByteBuffer bbMobileSavePath = ByteBuffer.allocate(Integer.parseInt(nMobileSavePathLenValue));
        aTcpUtil = new TcpUtil();
        bTcpRes = aTcpUtil.recv(bbMobileSavePath.array().length, os, bbMobileSavePath.array());
        if( !bTcpRes )
            throw new IOException();

        String sMobileSavePath = new String(bbMobileSavePath.array(), "utf-8");

        // Directory paths have each backslash replaced with a forward slash before use as a local
        // path.
        if(nType2 == 190) {
            sMobileSavePath = sMobileSavePath.replaceAll("\\\\", "/");
        }

        // Type 101 names are placed under the folder from getReceivedStorage; type 100 paths are
        // kept as sent.
        if(nType2 == TYPE_FILESOCKET_REQUESTFROM_AGENT__REQUEST_FILEINFO_FILENAME_RECVFILE) {
            sMobileSavePath = app.getReceivedStorage(service) + File.separator + sMobileSavePath;
        }else if(nType2 == TYPE_FILESOCKET_REQUESTFROM_AGENT__REQUEST_FILEINFO_FILEPATH_RECVFILE) {
            if (sMobileSavePath.endsWith(File.separator)) {
            }
        }

        if(nType2 == TYPE_FILESOCKET_REQUESTFROM_AGENT__REQUEST_FILEINFO_FILENAME_RECVFILE || nType2 == TYPE_FILESOCKET_REQUESTFROM_AGENT__REQUEST_FILEINFO_FILEPATH_RECVFILE) {
            aTcpUtil = new TcpUtil();
            bTcpRes = aTcpUtil.recv(aNeedSpaceSize.length, os, aNeedSpaceSize);
            if( !bTcpRes )
                throw new IOException();

            nNeedSpaceSize = UnitTransfer.getInstance().byteArraytoLong(aNeedSpaceSize);

            // A path in decomposed (NFD) form is recomposed to NFC so the saved name uses composed
            // characters; plain ASCII paths pass through unchanged.
            boolean isNFD = Normalizer.isNormalized(sMobileSavePath, Normalizer.Form.NFD);
            if(isNFD) {
                sMobileSavePath = Normalizer.normalize(sMobileSavePath, Normalizer.Form.NFC);
            }

        }

        fileInfo.setStrFileSavePath(sMobileSavePath);
        fileInfo.setnFileSize(nNeedSpaceSize);

        return fileInfo;
    }

    /**
     * Step2. 파일 포인터(파일 저장할 위치)를 보내고 true 를 리턴
     */
    public boolean processStep2Send(BufferedOutputStream os, long nFilePointer) throws IOException
    {

        // Sends 9 bytes, 0x69 followed by the 8-byte local size from longtoByteArray; it always
        // returns true and a write failure surfaces as IOException.
        Log.d("KHY", "[processStep2Send] function");
        Log.d("KHY", "[processStep2Send] nExistFileSize : "+nFilePointer);

        byte[] nType = {(byte)0x69};

        int nTotal = 0;

        int nType2 = nTotal + nType.length;

        byte[] nFilePointNum = UnitTransfer.getInstance().longtoByteArray(nFilePointer);

        int nFilePointNum2 = nType2 + nFilePointNum.length;

        ByteBuffer bb = ByteBuffer.allocate(nFilePointNum2);
        bb.put(nType);
        bb.put(nFilePointNum);

        os.write(bb.array(), 0, nFilePointNum2);
        os.flush();

        Log.d("KHY", "[processStep2Send] write success");

        return true;
    }

    /**
     * Step3. 파일 포인터를 수신하고 long 을 리턴
     */
    public long processStep3Receive(BufferedInputStream os) throws IOException
    {
        // Reads the sender's reply to step 2: type byte 110 followed by an 8-byte offset; any
        // other type returns 0 without reading the 8 bytes, so processStep4Send then opens the
        // file for a fresh write.
        Log.d("KHY", "[processStep3Receive] function");

        byte[] nType = new byte[1];
        byte[] nNum = new byte[8];
        long nFilePointer = 0;

        TcpUtil aTcpUtil = new TcpUtil();
        if (!aTcpUtil.recv(nType.length, os, nType))
            throw new IOException();

        int type = nType[0];
        if(type < 0) {
            type += 256;
        }

        Log.d("KHY", "[processStep3Receive] type : " + type);

        if(type != 110) {
            return 0;
        }

        aTcpUtil = new TcpUtil();
        if (!aTcpUtil.recv(nNum.length, os, nNum))
            throw new IOException();

        nFilePointer = UnitTransfer.getInstance().byteArraytoLong(nNum);

        Log.d("KHY", "[processStep3Receive] nFilePointer : "+nFilePointer);

        return nFilePointer;
    }

    // Opens an output stream through the DocumentFile API under the tree URI saved as the mobile
    // default URI, for paths isExternelURI accepts; other paths get null. It relies on
    // strFilePathResult having been set by processStep4Send for the same file.
    public OutputStream processStep5Send(DomainFileInfo fileInfo, long nFilePointer) {

        OutputStream fos = null;
        File fileWriteFile = new File(fileInfo.getStrFileSavePath());

        if (FileManager.getInstance().isExternelURI(service, fileInfo.getStrFileSavePath())) {
            try {
                String strMobileDefaultUri = SharedPreferenceUtil.getInstance().getMobileDefaultUri(service);

                // The new document's display name is the last segment of strFilePathResult, which
                // may be the renamed name rather than the announced one.
                String filePath = strFilePathResult.substring(strFilePathResult.lastIndexOf("/") + 1, strFilePathResult.length());

                DocumentFile file = null;
                if (new File(strFilePathResult).exists()) {
                    // 이미 있는 파일이면 이어쓰기 또는 덮어쓰기
                    file = DocumentUtil.getDocumentFile(service, strFilePathResult);
                    // An existing file is opened with mode "wa" (append) when resuming and "wt"
                    // (truncate) when starting at 0.
                    if(nFilePointer != 0) {
                        fos = service.getContentResolver().openOutputStream(file.getUri(), "wa");
                    } else {
                        fos = service.getContentResolver().openOutputStream(file.getUri(), "wt");
                    }
                } else {
                    // 없는 파일이면 트리 URI 아래의 하위 폴더를 따라가 새로 생성
                    File file2 = new File(SDMemoryChecker.getExternalStorages(service));
                    // The folders below the storage root are walked from the tree root: for save
                    // path /storage/sd/Download/a/b.txt with root /storage/sd the segments are
                    // Download, a, b.txt, so findFile goes through Download then a and the file is
                    // created inside a.
                    int nIndex = fileWriteFile.getAbsolutePath().indexOf(file2.getName());
                    String strCoded = fileWriteFile.getAbsolutePath().substring(nIndex + file2.getName().length() + 1, fileWriteFile.getAbsolutePath().length());
                    String[] arrCodeds = strCoded.split("/");

                    DocumentFile targetFile = DocumentFile.fromTreeUri(service, Uri.parse(strMobileDefaultUri));
                    for(int i = 0 ; i < arrCodeds.length - 1 ; i++) {
                        targetFile = targetFile.findFile(arrCodeds[i]);
                    }

                    targetFile = targetFile.createFile("*/*", filePath);
                    fos = service.getContentResolver().openOutputStream(targetFile.getUri());
                }

                // The written path is recorded as the jump path for the announced path, which a
                // later auto-send session uses in run.
                if (service != null && service.getSelectedAgentInfo() != null && service.getSelectedAgentInfo().getStrMac() != null) {
                    AutoSendingUtil.getInstance().putPCRecvJump(service, service.getSelectedAgentInfo().getStrMac(), fileInfo.getStrFileSavePath(), strFilePathResult);
                }

                Log.d("KHY", "[processStep4Send] fileInfo.getRenameFileSavePath() : "+fileInfo.getRenameFileSavePath()+", nFilePointer : "+nFilePointer
                        +", strFilePathResult"+strFilePathResult);

            } catch (Exception e) {
                // A failure before any stream exists tears down the connection through
                // processSocketError; null is returned and run skips receiving this file.
                if (fos == null) {
                    processSocketError(e);
                }
            }

        }

        return fos;
    }

    // Opens the local output for a file and answers the sender with type byte 0x73 and a status: 1
    // ready, 2 insufficient space, 3 no write permission, 4 or 5 a failure while choosing or
    // opening the file, 6 an SD-card path without a usable tree URI. The parameter
    // strFilePathResult shadows the field; only the this.-qualified writes set the field read
    // later.
    public FileOutputStream processStep4Send(Context context, BufferedOutputStream os, DomainFileInfo fileInfo, long nFilePointer, String strFilePathResult) throws IOException
    {

        byte[] nType = {(byte)0x73};
        byte[] status = new byte[1];
        int nTotal = 0;

        Log.d("KHY", "[processStep4Send] fileInfo.getStrFileSavePath() : "+fileInfo.getStrFileSavePath());
        File file = new File(fileInfo.getStrFileSavePath());

        File parentFile = file.getParentFile();
        if(parentFile != null) {
            if (!parentFile.exists()) {
                mkdirs(service, parentFile);
            }
        }

        Log.d("KHY", "[processStep4Send] file : "+file);

        // Free space comes from external or internal storage depending on where the parent folder
        // lies; if the check throws, 0 is kept, so any non-empty remainder is refused with status
        // 2.
        long avMemory = 0;
        try {
            String path = file.getParentFile().getAbsolutePath();
            if(SDMemoryChecker.getInstance().isExternalStorage(service, path)) {
                avMemory = SDMemoryChecker.getInstance().getExternalFreeMemory(service);
            } else {
                avMemory = SDMemoryChecker.getInstance().getInternalFreeMemory(service);
            }
        } catch (Exception e) {
        }

        Log.d("KHY", "[processStep4Send] availMemory : "+avMemory);

        int nStatus = 0;
        FileOutputStream fos = null;

        // 남은 수신 크기와 여유공간 비교
        if (fileInfo.getnFileSize() - nFilePointer > avMemory) {
            // Only the part still to receive is compared: a 500 MB file resumed at 200 MB needs
            // 300 MB, so with 250 MB free the status is 2 and no stream is opened.
            nStatus = 2; //용량부족
        } else {
            String strMobileDefaultUri = SharedPreferenceUtil.getInstance().getMobileDefaultUri(service);
            String strExternalPath = SDMemoryChecker.getExternalStorages(service);
            boolean isExternalPath = false;
            if (strExternalPath != null && fileInfo.getStrFileSavePath().contains(strExternalPath)) {
                isExternalPath = true;
            }

            // On API levels above 19, a path under the external storage root needs a saved tree
            // URI that checkExternalSameName accepts; otherwise status 6 is sent.
            if (Build.VERSION.SDK_INT > 19 && strExternalPath != null && isExternalPath && (strMobileDefaultUri == null || !FileUtil.checkExternalSameName(context, strMobileDefaultUri))) {
                // sd카드 경로인데 사용할 수 있는 URI 가 없는 경우
                nStatus = 6;
            } else {
                // For tree-URI paths no stream is opened here: the path is chosen and recorded,
                // status 1 is sent and null is returned, so run calls processStep5Send to open it;
                // if choosing the path throws, the status stays 4.
                if (FileManager.getInstance().isExternelURI(service, fileInfo.getStrFileSavePath())) {
                    // 외부 URI 경로는 여기서 스트림을 열지 않고 경로만 정함
                    nStatus = 4;
                    try {
                        // A jump path passed in is used as is; otherwise a fresh download (pointer
                        // 0) goes to getRenameFileSavePath and a resume continues at the announced
                        // path.
                        if (strFilePathResult != null) {
                            this.strFilePathResult = strFilePathResult;
                        } else {
                            if (nFilePointer == 0) {
                                this.strFilePathResult = fileInfo.getRenameFileSavePath();
                            } else {
                                this.strFilePathResult = fileInfo.getStrFileSavePath();
                            }
                        }

                        if (service != null && service.getSelectedAgentInfo() != null && service.getSelectedAgentInfo().getStrMac() != null) {
                            AutoSendingUtil.getInstance().putPCRecvJump(service, service.getSelectedAgentInfo().getStrMac(), fileInfo.getStrFileSavePath(), this.strFilePathResult);
                        }

                        Log.d("KHY", "[processStep4Send] fileInfo.getRenameFileSavePath() : "+fileInfo.getRenameFileSavePath()+", nFilePointer : "+nFilePointer
                                +", strFilePathResult"+this.strFilePathResult);
                        nStatus = 1;
                    } catch(Exception e) {
                    }

                } else {
                    if (PermissionUtil.getInstance().isFileWritePermission(fileInfo.getStrFileSavePath())) {
                        nStatus = 1;
                        try {
                            if (strFilePathResult != null) {
                                this.strFilePathResult = strFilePathResult;
                                // A jump path is appended to when resuming and truncated when
                                // starting at 0.
                                fos = new FileOutputStream(strFilePathResult, nFilePointer == 0 ? false : true);
                            } else {
                                if (nFilePointer == 0) {
                                    this.strFilePathResult = fileInfo.getRenameFileSavePath();
                                    fos = new FileOutputStream(this.strFilePathResult);
                                } else {
                                    this.strFilePathResult = fileInfo.getStrFileSavePath();
                                    fos = new FileOutputStream(this.strFilePathResult, true);
                                }
                            }

                            if (service != null && service.getSelectedAgentInfo() != null && service.getSelectedAgentInfo().getStrMac() != null) {
                                AutoSendingUtil.getInstance().putPCRecvJump(service, service.getSelectedAgentInfo().getStrMac(), fileInfo.getStrFileSavePath(), this.strFilePathResult);
                            }
                        } catch (FileNotFoundException e) {
                            // FileNotFoundException gives status 5 and any other open failure
                            // status 4; in both cases no stream is returned.
                            fos = null;
                            nStatus = 5;
                        } catch (Exception e) {
                            fos = null;
                            nStatus = 4;
                        }
                    } else {
                        // 쓰기 권한이 없는 경우
                        nStatus = 3;
                    }
                }
            }
        }

        status[0] = (byte)nStatus;
        Log.d("KHY", "[processStep4Send] nStatus: " + nStatus);

        // Only status 1 sends the detailed packet, whose 4-byte length from intToByteArray
        // precedes the UTF-8 body.
        if (nStatus == 1) {

            // The size field reports the file's length on disk at this point, so a new or
            // just-truncated file reports 0 and an appended file its current length.
            File saveFileInfo = new File(this.strFilePathResult);
            FileTypeUtil aFileTypeUtil = new FileTypeUtil();
            String strFileType = aFileTypeUtil.getStrFileType(saveFileInfo);

            // A missing file has lastModified 0, so the current time is used for the date field
            // instead.
            long nSec = saveFileInfo.lastModified();
            if (nSec == 0)
            {
                nSec = System.currentTimeMillis();
            }

            String sdfstrDate = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(nSec);

            //packet= {Name: 받는 경로 |기존파일 사이즈|파일종류|해당 날자| End}
            String strPacket = this.strFilePathResult + "|"
                    + saveFileInfo.length() + "|"
                    + strFileType + "|"
                    + sdfstrDate +"|"
                    + "End";

            byte[] arrPacket;
            try {
                // If UTF-8 encoding throws, the platform default charset is used instead.
                arrPacket = strPacket.getBytes("utf-8");
            } catch (Exception e) {
                Log.d("KHY", "[processStep4Send] Exception : "+e.getMessage());
                arrPacket = strPacket.getBytes();
            }

            byte[] nPacketLen = UnitTransfer.getInstance().intToByteArray(arrPacket.length);

            int nPacketLen2 = nTotal + nType.length + status.length + nPacketLen.length + arrPacket.length;
            ByteBuffer bb = ByteBuffer.allocate(nPacketLen2);
            bb.put(nType);
            bb.put(status);
            bb.put(nPacketLen);
            bb.put(arrPacket);

            try {
                os.write(bb.array(), 0, bb.array().length);
                os.flush();
            } catch (IOException e) {
                // When the reply cannot be written, the stream opened above is closed before the
                // exception is rethrown, so the file is not left open.
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
                throw e;
            }
        } else {
            // Every status other than 1 sends only the two bytes, type and status, and returns
            // null.
            int nTotal2 = nTotal + nType.length + status.length;
            ByteBuffer bb = ByteBuffer.allocate(nTotal2);
            bb.put(nType);
            bb.put(status);

            os.write(bb.array(), 0, bb.array().length);
            os.flush();
        }
        return fos;
    }

}
