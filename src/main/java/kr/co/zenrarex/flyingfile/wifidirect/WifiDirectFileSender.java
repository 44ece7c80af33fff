package kr.co.zenrarex.flyingfile.wifidirect;

import android.content.Context;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import ir.Crypt;
import kr.co.zenrarex.flyingfile.component.handler.WifiDirectFileExplorerHandler;
import kr.co.zenrarex.flyingfile.domain.WifiDirectFileSendDomain;
import kr.co.zenrarex.flyingfile.util.Log;

/**
 * Writes every message of the phone-to-phone protocol. Both ends are this app: what is written
 * here is read by WifiDirectReceiveThread on the other phone.
 *
 * Every message starts with one type byte; numbers are big-endian, strings are UTF-8 with a 4-byte
 * length in front.
 * <pre>
 * sender -> receiver
 *   100 TOTAL        [100][file count int4][list size int4][total size long8]
 *   150 FILE_INFO    [150][name len int4][name]      name ending in "/" is a folder
 *   152 APPEND       [152][position long8]           answer to 151, data follows
 *       data         [249][crypt 0|1] then [250][len int4][data]... then [253][len int4][data]
 *                    [255] instead of a frame: the sender could not read the file
 *   254 CANCEL       [254]   the send is cancelled (inside the data or between messages)
 * receiver -> sender
 *   151 NEED_APPEND  [151][bytes already there long8][duplicate rule int4]
 *   160 CANCEL_REQ   [160]   the receiving user cancelled
 * both ways
 *     1 DEVICE_NAME  [1][name len int4][name]        sent once right after connecting
 *   200 EXIT         [200]   the session ends
 * </pre>
 * The receiver counts list entries (folders and files) and ends the batch when all of them are
 * handled. Data blocks are RC4 (ir.Crypt) with a fresh key state per block when crypt is 1.
 *
 * Methods return 0 on success and -1 when writing to the peer failed. All writes are made under
 * this object's lock and flushed, so messages from different threads never interleave.
 */
public class WifiDirectFileSender {

    public static final int TYPE_DEVICE_NAME = 1;
    public static final int TYPE_FILE_TOTAL = 100;
    public static final int TYPE_FILE_INFO = 150;
    public static final int TYPE_FILE_NEED_APPEND = 151;
    public static final int TYPE_FILE_APPEND = 152;
    public static final int TYPE_CANCEL_REQUEST = 160;
    public static final int TYPE_EXIT = 200;
    public static final int TYPE_FILE_CRYPT_HEADER = 249;
    public static final int TYPE_FILE_DATA = 250;
    public static final int TYPE_FILE_DATA_END = 253;
    public static final int TYPE_CANCEL = 254;
    public static final int TYPE_FILE_DATA_READ_ERROR = 255;

    /**
     * Largest data block of one frame.
     */
    public static final int BUFFSIZE = 64 * 1024;

    /**
     * Progress is reported to the screen at most this often (ms) while a file is sent.
     */
    private static final long PROGRESS_INTERVAL = 200;

    private static WifiDirectFileSender instance = null;

    public static synchronized WifiDirectFileSender getInstance() {
        if (instance == null) {
            instance = new WifiDirectFileSender();
        }
        return instance;
    }

    private WifiDirectFileSender() {
    }

    /**
     * Writes one complete message and flushes it, under the lock.
     */
    private synchronized int write(OutputStream os, byte[] packet) {
        if (os == null) {
            return -1;
        }
        try {
            os.write(packet, 0, packet.length);
            os.flush();
            return 0;
        } catch (Exception e) {
            Log.d("WifiDirectFileSender", "write failed : " + e.toString());
            return -1;
        }
    }

    private static byte[] utf8(String str) {
        try {
            return (str == null ? "" : str).getBytes("UTF-8");
        } catch (Exception e) {
            return new byte[0];
        }
    }

    private static byte[] typeOnly(int nType) {
        return new byte[]{(byte) nType};
    }

    private static byte[] typeAndString(int nType, String str) {
        byte[] bStr = utf8(str);
        ByteBuffer bb = ByteBuffer.allocate(1 + 4 + bStr.length).order(ByteOrder.BIG_ENDIAN);
        bb.put((byte) nType);
        bb.putInt(bStr.length);
        bb.put(bStr);
        return bb.array();
    }

    /**
     * Tells the peer this device's name.
     */
    public int sendDeviceName(OutputStream os, String strName) {
        return write(os, typeAndString(TYPE_DEVICE_NAME, strName));
    }

    /**
     * Tells the peer the session ends.
     */
    public int sendExit(BufferedOutputStream bos) {
        return write(bos, typeOnly(TYPE_EXIT));
    }

    /**
     * Opens a send: the number of files (folders excluded), the number of list entries (folders
     * included) and the total size of the files.
     */
    public int sendFileTotal(BufferedOutputStream bos, int nTotalFileCount, int nListSize, long nTotalSize) {
        ByteBuffer bb = ByteBuffer.allocate(1 + 4 + 4 + 8).order(ByteOrder.BIG_ENDIAN);
        bb.put((byte) TYPE_FILE_TOTAL);
        bb.putInt(nTotalFileCount);
        bb.putInt(nListSize);
        bb.putLong(nTotalSize);
        return write(bos, bb.array());
    }

    /**
     * Name of the next entry, relative to the receiver's save folder. A folder ends with "/".
     */
    public int sendFileInfo(BufferedOutputStream bos, String strFileName) {
        return write(bos, typeAndString(TYPE_FILE_INFO, strFileName));
    }

    /**
     * Receiver's answer to a file info: how many bytes of that file it already has, and its
     * duplicate rule (Config.EDuplication ordinal).
     */
    public int sendFileNeedAppend(OutputStream os, long nRemotePos, int nDuplication) {
        ByteBuffer bb = ByteBuffer.allocate(1 + 8 + 4).order(ByteOrder.BIG_ENDIAN);
        bb.put((byte) TYPE_FILE_NEED_APPEND);
        bb.putLong(nRemotePos);
        bb.putInt(nDuplication);
        return write(os, bb.array());
    }

    /**
     * Position the file content that follows starts from. 0 means the whole file.
     */
    public int sendFileAppend(BufferedOutputStream bos, long nFilePointer) {
        ByteBuffer bb = ByteBuffer.allocate(1 + 8).order(ByteOrder.BIG_ENDIAN);
        bb.put((byte) TYPE_FILE_APPEND);
        bb.putLong(nFilePointer);
        return write(bos, bb.array());
    }

    /**
     * Ends the current send on the receiver (also valid in the middle of file data).
     */
    public int sendCancel(OutputStream os) {
        return write(os, typeOnly(TYPE_CANCEL));
    }

    /**
     * Asks the sending peer to stop, from the receiving side.
     */
    public int sendCancelRequest(OutputStream os) {
        return write(os, typeOnly(TYPE_CANCEL_REQUEST));
    }

    /**
     * Sends the content of one file from param.getFilePointer() to its end. fis must already be
     * positioned there; it is closed here.
     *
     * @return 0 when the file was sent (or could not be read, which the receiver is told), -1 when
     * writing to the peer failed, -2 when the send was cancelled.
     */
    public int sendFile(Context context, WifiDirectFileSendDomain param, WifiDirectFileExplorerHandler handler,
                        WifiDirectFileTransferStatus status, int nIndex, FileInputStream fis,
                        BufferedOutputStream bos, String strLocalPath, boolean isCrypt) {
        try {
            if (write(bos, new byte[]{(byte) TYPE_FILE_CRYPT_HEADER, (byte) (isCrypt ? 1 : 0)}) < 0) {
                return -1;
            }

            long nRemain = new File(strLocalPath).length() - param.getFilePointer();
            byte[] buf = new byte[BUFFSIZE];
            long lastReport = 0;

            while (nRemain > 0) {
                if (param.isCancel()) {
                    sendCancel(bos);
                    return -2;
                }

                int nRead;
                try {
                    nRead = fis.read(buf, 0, (int) Math.min(buf.length, nRemain));
                } catch (IOException e) {
                    // The receiver drops this file; the send goes on with the next one.
                    Log.d("WifiDirectFileSender", "read failed : " + strLocalPath);
                    return write(bos, typeOnly(TYPE_FILE_DATA_READ_ERROR));
                }
                if (nRead < 0) {
                    // The file got shorter while being sent; what was read is all there is.
                    break;
                }
                if (nRead == 0) {
                    continue;
                }

                if (write(bos, frame(TYPE_FILE_DATA, buf, nRead, isCrypt)) < 0) {
                    return -1;
                }
                nRemain -= nRead;

                if (status != null) {
                    status.setnCurrentSendSize(status.getnCurrentSendSize() + nRead);
                    long now = System.currentTimeMillis();
                    if (handler != null && (now - lastReport >= PROGRESS_INTERVAL || nRemain <= 0)) {
                        lastReport = now;
                        handler.sendMsgFileTransferDialogChangeInfo(status.getStrFileName(),
                                status.getnCurrentSendCount(), status.getnTotalSendCount(),
                                status.getnCurrentSendSize(), status.getnTotalSendSize());
                    }
                }
            }

            if (param.isCancel()) {
                sendCancel(bos);
                return -2;
            }
            if (write(bos, frame(TYPE_FILE_DATA_END, buf, 0, isCrypt)) < 0) {
                return -1;
            }
            if (status != null && handler != null) {
                handler.sendMsgFileTransferDialogChangeInfo(status.getStrFileName(),
                        status.getnCurrentSendCount(), status.getnTotalSendCount(),
                        status.getnCurrentSendSize(), status.getnTotalSendSize());
            }
            return 0;
        } finally {
            try {
                fis.close();
            } catch (Exception e) {
            }
        }
    }

    private static byte[] frame(int nType, byte[] buf, int nLen, boolean isCrypt) {
        byte[] data = new byte[nLen];
        System.arraycopy(buf, 0, data, 0, nLen);
        if (isCrypt && nLen > 0) {
            data = new Crypt().encrypt(data);
        }
        ByteBuffer bb = ByteBuffer.allocate(1 + 4 + nLen).order(ByteOrder.BIG_ENDIAN);
        bb.put((byte) nType);
        bb.putInt(nLen);
        bb.put(data);
        return bb.array();
    }
}
