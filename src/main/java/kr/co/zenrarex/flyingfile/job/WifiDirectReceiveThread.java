package kr.co.zenrarex.flyingfile.job;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.Socket;

import ir.Crypt;
import kr.co.zenrarex.flyingfile.FlyingFileApplication;
import kr.co.zenrarex.flyingfile.callback.WifiDirectReceiveThreadCallback;
import kr.co.zenrarex.flyingfile.common.util.Config;
import kr.co.zenrarex.flyingfile.component.handler.WifiDirectFileExplorerHandler;
import kr.co.zenrarex.flyingfile.util.Log;
import kr.co.zenrarex.flyingfile.wifidirect.WifiDirect;
import kr.co.zenrarex.flyingfile.wifidirect.WifiDirectFileSender;
import kr.co.zenrarex.flyingfile.wifidirect.WifiDirectSocket;
import kr.co.zenrarex.util.SharedPreferenceUtil;

/**
 * Reads everything the peer writes on the shared WifiDirectSocket (format: see
 * WifiDirectFileSender).
 * <ul>
 * <li>Files the peer sends are saved under the received-files folder, with the folder structure
 * the sender gives, resuming or renaming by the duplicate rule. Progress goes to the static
 * handler.</li>
 * <li>Answers meant for this phone's own send (resume position, cancel request) and the peer's
 * exit go to the callback, that is the file explorer screen.</li>
 * </ul>
 * Only one reader may use the socket. Starting a second thread while one is alive hands the new
 * screen (context and callback) over to the running one instead. When the socket is replaced (a
 * reconnect), reading goes on with the new one; when no socket is there for 15 seconds, the
 * thread ends.
 */
public class WifiDirectReceiveThread extends Thread {

    private static final String TAG = "WifiDirectReceiveThread";

    /**
     * True while the peer is sending files to this phone. This phone does not start a send then.
     */
    public static volatile boolean isReceiving = false;

    private static volatile WifiDirectFileExplorerHandler handler = null;

    private static WifiDirectReceiveThread running = null;

    private static final long SOCKET_WAIT_TIMEOUT = 15000;
    private static final long PROGRESS_INTERVAL = 200;
    private static final int MAX_STRING_LEN = 64 * 1024;
    private static final int MAX_FRAME_LEN = 16 * 1024 * 1024;

    private volatile Context context;
    private volatile WifiDirectReceiveThreadCallback callback;
    private boolean isStop = false;
    private boolean isHandedOver = false;

    // The socket being read, and one that must not be read again (after exit or failure).
    private Socket current = null;
    private Socket deadSocket = null;

    // State of the send being received.
    private volatile boolean isBatch = false;
    private volatile boolean isBatchCancelled = false;
    private volatile int nTotalCount = 0;
    private volatile int nFileIndex = 0;
    private volatile long nTotalSize = 0;
    private volatile long nReceivedSize = 0;
    private volatile int nReceivedCount = 0;
    private int nListSize = 0;
    private int nHandled = 0;
    private int nJumpCount = 0;
    private String strFileName = "";
    private File pendingFile = null;
    private long pendingExisting = 0;
    private int pendingDuplication = 0;
    private long lastReport = 0;

    public WifiDirectReceiveThread(Context context, WifiDirectReceiveThreadCallback callback) {
        super("WifiDirectReceiveThread");
        this.context = context;
        this.callback = callback;
    }

    /**
     * Progress of received files is shown through this handler; the newest screen sets it.
     */
    public static void setHandler(WifiDirectFileExplorerHandler h) {
        handler = h;
    }

    /**
     * Called when the receiving user cancels: the peer is asked to stop, the rest of its send is
     * read and dropped, and the receive is reported as cancelled at once.
     */
    public static void cancelReceive() {
        WifiDirectReceiveThread t;
        synchronized (WifiDirectReceiveThread.class) {
            t = running;
        }
        if (t != null) {
            t.cancelBatch(false);
        } else {
            isReceiving = false;
        }
    }

    @Override
    public synchronized void start() {
        synchronized (WifiDirectReceiveThread.class) {
            if (running != null && running != this && running.isAlive() && !running.isStop) {
                // Hand the new screen to the reader already running on the socket.
                running.context = this.context;
                running.callback = this.callback;
                running.isHandedOver = true;
                return;
            }
            running = this;
        }
        super.start();
    }

    @Override
    public void run() {
        long waitStart = System.currentTimeMillis();
        DataInputStream dis = null;

        while (true) {
            Socket socket = WifiDirectSocket.getInstance().getSocket();
            if (socket == null || socket.isClosed() || socket == deadSocket) {
                if (System.currentTimeMillis() - waitStart > SOCKET_WAIT_TIMEOUT) {
                    if (shouldExit()) {
                        break;
                    }
                    waitStart = System.currentTimeMillis();
                }
                sleepQuietly(200);
                continue;
            }
            if (socket != current) {
                try {
                    dis = new DataInputStream(new BufferedInputStream(socket.getInputStream(), 64 * 1024));
                    current = socket;
                } catch (IOException e) {
                    deadSocket = socket;
                    continue;
                }
            }

            try {
                int nType = dis.read();
                if (nType < 0) {
                    throw new EOFException("peer closed");
                }
                handleMessage(nType, dis, socket);
            } catch (IOException e) {
                Log.d(TAG, "read failed : " + e.toString());
                onSocketFailed(socket);
            }
            waitStart = System.currentTimeMillis();
        }
        Log.d(TAG, "receive thread end");
    }

    private boolean shouldExit() {
        synchronized (WifiDirectReceiveThread.class) {
            if (isHandedOver) {
                isHandedOver = false;
                return false;
            }
            if (running == this) {
                running = null;
            }
            isStop = true;
            return true;
        }
    }

    private void handleMessage(int nType, DataInputStream dis, Socket socket) throws IOException {
        switch (nType) {
            case WifiDirectFileSender.TYPE_DEVICE_NAME:
                WifiDirect.setStrOtherDeviceName(readString(dis));
                break;

            case WifiDirectFileSender.TYPE_FILE_TOTAL: {
                int nCount = dis.readInt();
                int nList = dis.readInt();
                long nSize = dis.readLong();
                startBatch(nCount, nList, nSize);
                break;
            }

            case WifiDirectFileSender.TYPE_FILE_INFO:
                onFileInfo(readString(dis), socket.getOutputStream());
                break;

            case WifiDirectFileSender.TYPE_FILE_APPEND:
                receiveFile(dis, dis.readLong());
                break;

            case WifiDirectFileSender.TYPE_FILE_NEED_APPEND: {
                long nRemotePos = dis.readLong();
                int nDuplication = dis.readInt();
                WifiDirectReceiveThreadCallback cb = callback;
                if (cb != null) {
                    try {
                        cb.onNeedFileAppend(nRemotePos, nDuplication);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            }

            case WifiDirectFileSender.TYPE_CANCEL_REQUEST: {
                WifiDirectReceiveThreadCallback cb = callback;
                if (cb != null) {
                    try {
                        cb.onError(nType, true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            }

            case WifiDirectFileSender.TYPE_CANCEL:
                // The sender stopped between two messages.
                if (isBatch) {
                    finishBatch(true);
                }
                break;

            case WifiDirectFileSender.TYPE_EXIT: {
                // The peer ends the session; this socket is not read again, and its closing is not
                // reported as an error.
                deadSocket = socket;
                if (isBatch) {
                    finishBatch(true);
                }
                WifiDirectReceiveThreadCallback cb = callback;
                if (cb != null) {
                    try {
                        cb.onExit();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            }

            default:
                throw new IOException("unknown message type : " + nType);
        }
    }

    /**
     * The socket being read broke. If it is still the shared one, the peer is gone: it is closed
     * and cleared, and the screen is told (the side that is not group owner then reconnects). If
     * it was already closed or replaced by this app, nothing is reported.
     */
    private void onSocketFailed(Socket socket) {
        deadSocket = socket;
        if (isBatch) {
            finishBatch(true);
        }
        boolean isShared = false;
        synchronized (WifiDirectSocket.getInstance()) {
            if (WifiDirectSocket.getInstance().getSocket() == socket) {
                WifiDirectSocket.getInstance().setSocket(null);
                isShared = true;
            }
        }
        try {
            socket.close();
        } catch (Exception e) {
        }
        if (isShared) {
            WifiDirectReceiveThreadCallback cb = callback;
            if (cb != null) {
                try {
                    cb.onError(-1, false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void startBatch(int nCount, int nList, long nSize) {
        isBatch = true;
        isBatchCancelled = false;
        isReceiving = true;
        nTotalCount = nCount;
        nListSize = nList;
        nTotalSize = nSize;
        nHandled = 0;
        nFileIndex = 0;
        nReceivedCount = 0;
        nReceivedSize = 0;
        nJumpCount = 0;
        strFileName = "";
        pendingFile = null;
        lastReport = 0;

        WifiDirectFileExplorerHandler h = handler;
        if (h != null) {
            h.sendMsgFileTransferDialogShow(false);
            h.sendMsgFileTransferDialogChangeInfo(strFileName, 0, nTotalCount, 0, nTotalSize, false);
        }
        if (nListSize <= 0) {
            finishBatch(false);
        }
    }

    private void finishBatch(boolean isCancel) {
        if (!isBatch) {
            return;
        }
        isBatch = false;
        isReceiving = false;
        pendingFile = null;
        WifiDirectFileExplorerHandler h = handler;
        if (!isBatchCancelled && h != null) {
            h.sendMsgFileTransferFinish(nReceivedCount, nTotalCount, isCancel, false);
        }
    }

    /**
     * Ends the current receive from this side. With isWriteFailed the reason is a local write
     * failure, which is shown instead of a plain cancel.
     */
    private void cancelBatch(final boolean isWriteFailed) {
        if (!isBatch || isBatchCancelled) {
            isReceiving = false;
            return;
        }
        isBatchCancelled = true;
        isReceiving = false;
        WifiDirectFileExplorerHandler h = handler;
        if (h != null) {
            if (isWriteFailed) {
                h.sendMsgFileWriteFail();
            }
            h.sendMsgFileTransferFinish(nReceivedCount, nTotalCount, true, false);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    WifiDirectFileSender.getInstance().sendCancelRequest(
                            WifiDirectSocket.getInstance().getSocket().getOutputStream());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private void onFileInfo(String strRawName, OutputStream os) throws IOException {
        if (isBatchCancelled) {
            // The send was cancelled here; the sender stops and gets no answer.
            return;
        }
        String strName = sanitize(strRawName);
        File base = new File(getReceivedStorage());

        if (strRawName.endsWith("/") || strRawName.endsWith("\\")) {
            File dir = new File(base, strName);
            if (!dir.exists() && !dir.mkdirs()) {
                Log.d(TAG, "mkdirs failed : " + dir.getAbsolutePath());
            }
            nHandled++;
            checkBatchEnd();
            return;
        }

        nFileIndex++;
        File target = new File(base, strName);
        File parent = target.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        pendingFile = target;
        pendingExisting = target.isFile() ? target.length() : 0;
        pendingDuplication = getDuplication();
        strFileName = target.getName();

        reportProgress(true);

        if (WifiDirectFileSender.getInstance().sendFileNeedAppend(os, pendingExisting, pendingDuplication) < 0) {
            throw new IOException("answer to file info failed");
        }
    }

    /**
     * Reads the content of the pending file, which starts at nPointer, and stores it. The stream
     * is always read to the end of the file data, even when writing locally fails or the receive
     * was cancelled here.
     */
    private void receiveFile(DataInputStream dis, long nPointer) throws IOException {
        File target = pendingFile;
        pendingFile = null;
        boolean isDiscard = isBatchCancelled || target == null;
        boolean isWriteOk = true;
        RandomAccessFile raf = null;

        if (!isDiscard) {
            try {
                if (nPointer > 0 && target.isFile() && target.length() >= nPointer) {
                    // Resume: keep the first nPointer bytes and append after them.
                    raf = new RandomAccessFile(target, "rw");
                    raf.setLength(nPointer);
                    raf.seek(nPointer);
                } else {
                    nPointer = 0;
                    if (target.exists() && pendingDuplication != Config.EDuplication.RENAME.ordinal()
                            && pendingDuplication != Config.EDuplication.JUMP.ordinal()) {
                        // Overwrite rule: the old copy is replaced.
                        raf = new RandomAccessFile(target, "rw");
                        raf.setLength(0);
                    } else {
                        if (target.exists()) {
                            target = getRenameFile(target);
                        }
                        raf = new RandomAccessFile(target, "rw");
                        raf.setLength(0);
                    }
                    strFileName = target.getName();
                }
            } catch (IOException e) {
                Log.d(TAG, "open failed : " + target.getAbsolutePath());
                isWriteOk = false;
                closeQuietly(raf);
                raf = null;
            }
        }

        if (!isDiscard) {
            nReceivedSize += nPointer;
        }

        boolean isCrypt = false;
        long nWritten = 0;
        int nResult; // 0 end, 1 sender read error, 2 cancel
        byte[] buf = new byte[WifiDirectFileSender.BUFFSIZE];

        try {
            while (true) {
                int nType = dis.readUnsignedByte();
                if (nType == WifiDirectFileSender.TYPE_FILE_CRYPT_HEADER) {
                    isCrypt = dis.readUnsignedByte() != 0;
                    continue;
                }
                if (nType == WifiDirectFileSender.TYPE_FILE_DATA || nType == WifiDirectFileSender.TYPE_FILE_DATA_END) {
                    int nLen = dis.readInt();
                    if (nLen < 0 || nLen > MAX_FRAME_LEN) {
                        throw new IOException("frame length invalid : " + nLen);
                    }
                    if (buf.length < nLen) {
                        buf = new byte[nLen];
                    }
                    dis.readFully(buf, 0, nLen);
                    if (nLen > 0) {
                        byte[] data = buf;
                        if (isCrypt) {
                            byte[] enc = new byte[nLen];
                            System.arraycopy(buf, 0, enc, 0, nLen);
                            data = new Crypt().decrypt(enc);
                        }
                        if (raf != null && isWriteOk) {
                            try {
                                raf.write(data, 0, nLen);
                            } catch (IOException e) {
                                Log.d(TAG, "write failed : " + e.toString());
                                isWriteOk = false;
                            }
                        }
                        nWritten += nLen;
                        if (!isDiscard) {
                            nReceivedSize += nLen;
                            reportProgress(false);
                        }
                    }
                    if (nType == WifiDirectFileSender.TYPE_FILE_DATA_END) {
                        nResult = 0;
                        break;
                    }
                    continue;
                }
                if (nType == WifiDirectFileSender.TYPE_FILE_DATA_READ_ERROR) {
                    nResult = 1;
                    break;
                }
                if (nType == WifiDirectFileSender.TYPE_CANCEL) {
                    nResult = 2;
                    break;
                }
                throw new IOException("unknown data type : " + nType);
            }
        } finally {
            closeQuietly(raf);
        }

        if (isDiscard) {
            if (nResult == 2 && isBatch) {
                finishBatch(true);
            }
            return;
        }

        if (nResult == 2) {
            finishBatch(true);
            return;
        }

        if (nResult == 0 && isWriteOk && raf != null) {
            nReceivedCount++;
            if (nPointer > 0 && nWritten == 0 && nPointer == pendingExisting
                    && pendingDuplication == Config.EDuplication.JUMP.ordinal()) {
                // The whole file was already here and the rule is to skip it.
                nJumpCount++;
                WifiDirectFileExplorerHandler h = handler;
                if (h != null) {
                    h.sendJumpAdd(nJumpCount, false);
                }
            } else {
                scanFile(target);
            }
        }
        reportProgress(true);
        nHandled++;

        if (!isWriteOk) {
            // Nothing more can be stored (for example a full memory): the rest is not wanted.
            cancelBatch(true);
            return;
        }
        checkBatchEnd();
    }

    private void checkBatchEnd() {
        if (isBatch && nHandled >= nListSize) {
            finishBatch(false);
        }
    }

    private void reportProgress(boolean isForce) {
        WifiDirectFileExplorerHandler h = handler;
        long now = System.currentTimeMillis();
        if (h != null && !isBatchCancelled && (isForce || now - lastReport >= PROGRESS_INTERVAL)) {
            lastReport = now;
            h.sendMsgFileTransferDialogChangeInfo(strFileName, nFileIndex, nTotalCount,
                    nReceivedSize, nTotalSize, false);
        }
    }

    private void scanFile(File file) {
        try {
            Context c = context;
            if (c != null) {
                MediaScannerConnection.scanFile(c.getApplicationContext(),
                        new String[]{file.getAbsolutePath()}, null, null);
            }
        } catch (Exception e) {
        }
    }

    private String getReceivedStorage() {
        Context c = context;
        if (c != null && c.getApplicationContext() instanceof FlyingFileApplication) {
            return ((FlyingFileApplication) c.getApplicationContext()).getReceivedStorage(c);
        }
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/FlyingFile";
    }

    private int getDuplication() {
        Context c = context;
        if (c == null) {
            return Config.EDuplication.RENAME.ordinal();
        }
        return SharedPreferenceUtil.getInstance().getDuplication(c);
    }

    /**
     * A relative path from the peer, with empty, "." and ".." parts removed so that nothing is
     * written outside the received-files folder. "a\\b/../c.txt" becomes "a/b/c.txt".
     */
    static String sanitize(String strName) {
        String[] parts = strName.replace('\\', '/').split("/");
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (part.length() == 0 || part.equals(".") || part.equals("..")) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append('/');
            }
            sb.append(part);
        }
        return sb.length() > 0 ? sb.toString() : "noname";
    }

    /**
     * First free name of the form "name (n).ext" next to the given file.
     */
    static File getRenameFile(File file) {
        String strName = file.getName();
        String strBase = strName;
        String strExt = "";
        int nDot = strName.lastIndexOf('.');
        if (nDot > 0) {
            strBase = strName.substring(0, nDot);
            strExt = strName.substring(nDot);
        }
        File parent = file.getParentFile();
        for (int i = 1; ; i++) {
            File candidate = new File(parent, strBase + " (" + i + ")" + strExt);
            if (!candidate.exists()) {
                return candidate;
            }
        }
    }

    private static String readString(DataInputStream dis) throws IOException {
        int nLen = dis.readInt();
        if (nLen < 0 || nLen > MAX_STRING_LEN) {
            throw new IOException("string length invalid : " + nLen);
        }
        byte[] b = new byte[nLen];
        dis.readFully(b);
        return new String(b, "UTF-8");
    }

    private static void closeQuietly(RandomAccessFile raf) {
        if (raf != null) {
            try {
                raf.close();
            } catch (Exception e) {
            }
        }
    }

    private static void sleepQuietly(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }
}
