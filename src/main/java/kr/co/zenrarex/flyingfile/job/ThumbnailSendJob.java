/*
 * Serves thumbnail requests from a peer over one stream connection. run opens a TCP socket, either
 * through the relay or directly, or takes the service's RUDP streams, and then serves batches in a
 * loop. readRequestThumbnailCount reads a one-byte batch size, readRequestThumbnailPath reads that
 * many length-prefixed UTF-8 paths, and sendThumbnail answers each path with a framed JPEG. run
 * stops when any of these reports a failed or short result. The two read counters are shared
 * instance state, and a cancel hook registered with DialogUtil sets isStopList, which
 * sendThumbnail checks between items.
 */
package kr.co.zenrarex.flyingfile.job;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;

import kr.co.zenrarex.flyingfile.callback.FileListReceiveJobCallback;
import kr.co.zenrarex.flyingfile.common.util.ImageUtil;
import kr.co.zenrarex.flyingfile.component.service.BackgroundService;
import kr.co.zenrarex.flyingfile.domain.TcpConnectDomain;
import kr.co.zenrarex.flyingfile.rudp.RUDPSocket;
import kr.co.zenrarex.flyingfile.udp.UDP;
import kr.co.zenrarex.flyingfile.util.DialogUtil;
import kr.co.zenrarex.flyingfile.util.Log;
import kr.co.zenrarex.flyingfile.util.TcpConnectUtil;
import kr.co.zenrarex.thumbnail.ThumbnailGetter;
import kr.co.zenrarex.util.FileTypeUtil;
import kr.co.zenrarex.util.TcpUtil;
import kr.co.zenrarex.util.UnitTransfer;
import kr.co.zenrarex.util.WakeLockUtil;

/**
 * Runnable used once per connection; the socket and session name live in fields so threadExit can
 * close them from any method.
 */
public class ThumbnailSendJob implements Runnable {
    public static int FILE_THUMBNAIL_REQUEST = 160;
    /**
     * First byte of every reply frame; cast to a byte it is sent as unsigned 161, which reads as
     * signed -95.
     */
    public static int FILE_THUMBNAIL_RESPONSE = 161;
    /**
     * Bytes still missing in the current read; after a read loop it is zero on success and
     * positive when the stream ended early.
     */
    private int mNNeedCnt;
    /**
     * Size of the chunk that read last returned; a value of zero or less ends the read loops.
     */
    private int mNReadCnt;
    private BackgroundService service = null;
    private TcpConnectDomain param = null;
    /**
     * Key under which tcpSocket is registered in the service; closeTCPSocket looks the socket up
     * by it.
     */
    private String mSessionName = null;
    /**
     * Stays null in STUN mode, where the streams come from the service's RUDP socket instead.
     */
    private Socket tcpSocket = null;
    /**
     * Written by the cancel hook on another thread, hence volatile; sendThumbnail clears it once
     * it acts on it.
     */
    private volatile boolean isStopList = false;
    private FileTypeUtil fileTypeUtil = new FileTypeUtil();
    @SuppressLint("SimpleDateFormat")
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    /**
     * Keeps only the service and the connection parameters; nothing is opened until run.
     */
    public ThumbnailSendJob(BackgroundService service, TcpConnectDomain param, int nListUDP, String uuid) {
        this.service = service;
        this.param = param;
    }

    /**
     * Returns the batch size from 0 to 255 from a single byte, or -1 after a read failure or
     * timeout, by which point threadExit has already run.
     */
    public int readRequestThumbnailCount(BufferedInputStream readBis) {
        int nCnt = -1;

        byte[] bufCnt = new byte[1];
        try {
            if (!new TcpUtil().recv(bufCnt.length, readBis, bufCnt)) { throw new IOException(); }
            // The shifted zeros add nothing, so this is the signed byte; the next step makes it
            // unsigned, e.g. byte 0xC8 reads as -56 and becomes 256 - 56 = 200.
            nCnt = 0x00 << 24 | 0x00 << 16 | 0x00 << 8 | bufCnt[0];
            if (nCnt < 0) {
                nCnt = 256 + nCnt;
            }
            Log.d("KHY", "[run]!!!!!!! request count : " + nCnt);
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            threadExit();
            return -1;
        } catch (IOException e) {
            e.printStackTrace();
            threadExit();
            return -1;
        }

        return nCnt;
    }

    /**
     * Reads nCnt entries, each a 4-byte length decoded by UnitTransfer followed by that many UTF-8
     * bytes, and returns the paths in arrival order. Any short read, bad length or exception calls
     * threadExit and returns null. It is synchronized because the read counters are instance
     * fields.
     */
    public synchronized ArrayList<String> readRequestThumbnailPath(BufferedInputStream readBis, int nCnt) {
        ArrayList<String> requestedFileList = new ArrayList<String>();

        for (int i = 0; i < nCnt; i++) {
            byte[] filePathLenByte = new byte[4];
            int filePathlen = 0;

            try {
                mNNeedCnt = filePathLenByte.length;
                ByteBuffer filePathByteBuffer = ByteBuffer.allocate(mNNeedCnt);
                // Each chunk is read into the start of the scratch array and appended to the
                // buffer. Once mNNeedCnt reaches zero, read is asked for 0 bytes and returns 0,
                // which ends the loop; end of stream returns -1 and leaves mNNeedCnt positive.
                while ((mNReadCnt = readBis.read(filePathLenByte, 0, mNNeedCnt)) > 0) {
                    filePathByteBuffer.put(filePathLenByte, 0, mNReadCnt);
                    mNNeedCnt -= mNReadCnt;
                }
                if (mNNeedCnt > 0) {
                    throw new IOException();
                }
                byte[] LenSrcArr = filePathByteBuffer.array();
                filePathlen = UnitTransfer.getInstance().byteArrayToInt(LenSrcArr);

            } catch (SocketTimeoutException e) {
                e.printStackTrace();
                threadExit();
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                threadExit();
                return null;
            }
            Log.d("ThumbnailSendJob_PC_Request", "[run] filepath length : " + filePathlen + "\n");

            try {
                // A length outside 0 to 1000 is treated as a broken stream; a length of 0 yields
                // an empty path.
                if ((filePathlen > 1000) || (filePathlen < 0)) {
                    throw new IOException();
                } else {
                    byte[] filePathBuf = new byte[filePathlen];

                    mNNeedCnt = filePathBuf.length;
                    ByteBuffer filePathByteBuffer = ByteBuffer.allocate(mNNeedCnt);
                    while ((mNReadCnt = readBis.read(filePathBuf, 0, mNNeedCnt)) > 0) {
                        filePathByteBuffer.put(filePathBuf, 0, mNReadCnt);
                        mNNeedCnt -= mNReadCnt;
                    }
                    if (mNNeedCnt > 0) {
                        throw new IOException();
                    }
                    byte[] LenSrcArr = filePathByteBuffer.array();
                    // UTF-8 matches the encoding sendThumbnail uses when it echoes the path back.
                    String filePath = new String(LenSrcArr, "utf-8");
                    Log.d("ThumbnailSendJob_PC_Request", "[run] filepath : " + filePath + "\n");
                    requestedFileList.add(filePath);
                }
            } catch (SocketTimeoutException e) {
                e.printStackTrace();
                threadExit();
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                threadExit();
                return null;
            } catch (Exception e) {
                e.printStackTrace();
                threadExit();
                return null;
            }
        }

        return requestedFileList;
    }

    /**
     * Answers the requested paths in order and returns how many were handled, which run compares
     * with nCnt. A skipped item, an item whose stored thumbnail fails to decode and a sent item
     * each count once. It returns -100 on cancel, -1 if copying image bytes fails, and the count
     * so far after an earlier write failure, calling threadExit in both failure cases. map holds
     * stored thumbnail paths keyed by requested path and may be null.
     */
    public int sendThumbnail(BufferedOutputStream writeBos, int nCnt, ArrayList<String> requestedFileList, Map<String, String> map) {
        int nSendCnt = 0;

        Log.d("KHY", "requestedFileList: " + requestedFileList.size());
        for (int index = 0; index < requestedFileList.size(); index++) {
            String strTargetFile = requestedFileList.get(index);
            int nFileType = fileTypeUtil.getStrFileTypeNum(new File(strTargetFile));

            if (nFileType != 21 && nFileType != 22) {
                nSendCnt++;    // not a picture or video: handled, no answer
                continue;
            }

            // Send thumbnail
            if (isStopList) {
                // Cancel is checked only before media items. Clearing the flag means it is acted
                // on once, and -100 never equals a positive nCnt, so run stops.
                Log.d("KHY", "isStopList");
                isStopList = false;
                return -100;
            }

            byte[] responseSign = new byte[1];
            byte[] responseType = new byte[1];
            ByteArrayInputStream bais = null;

            responseSign[0] = (byte) FILE_THUMBNAIL_RESPONSE;
            responseType[0] = (byte) nFileType;
            String strThumbPath = null;
            if(map != null) {
                strThumbPath = map.get(strTargetFile);
            }

            if (strThumbPath == null) {
                Log.d("KHY", "strThumbPath ==  null");
            }

            byte[] filePathSrc;
            try {
                filePathSrc = strTargetFile.getBytes("utf-8");
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
                threadExit();
                return nSendCnt;
            }
            Log.d("KHY", "[run] Send FilePathLen : " + filePathSrc.length + "\n");
            Log.d("KHY", strTargetFile);
            // Frame order written below: reply byte, 4-byte path length, path bytes, 4-byte image
            // length, then the image bytes.
            byte[] filePathLen = UnitTransfer.getInstance().intToByteArray(filePathSrc.length);
            byte[] fileByte = null;
            File thumbFile = null;

            if (strThumbPath != null) {
                thumbFile = new File(strThumbPath);
            }

            Bitmap bmp = null;
            // With no stored thumbnail path, a video frame is tried first, for pictures too. If
            // that yields nothing, bmp stays null and, because strThumbPath is null, control falls
            // to the last branch.
            if (thumbFile == null) {
                bmp = ThumbnailGetter.getInstance().getVideoThumbnail(service, strTargetFile);
                bmp = ImageUtil.cropSquare(bmp);
            }
            if (bmp != null) {
                ByteArrayOutputStream bmpstream = new ByteArrayOutputStream();
                // Encodes a quality-100 JPEG. fileByte is then replaced by the 4-byte length,
                // while bais keeps the image bytes for the final write.
                bmp.compress(Bitmap.CompressFormat.JPEG, 100, bmpstream);
                fileByte = bmpstream.toByteArray();
                bais = new ByteArrayInputStream(fileByte);
                bmp.recycle();

                int fileLen = fileByte.length;

                fileByte = UnitTransfer.getInstance().intToByteArray(fileLen);
            } else if ((strThumbPath != null) && ((thumbFile == null) || (thumbFile.exists() == true))) {
                Log.d("KHY", "저장된 썸네일이 있다");
                // 저장된 썸네일이 있다.
                BitmapFactory.Options option = new BitmapFactory.Options();
                // inSampleSize 2 halves each side, e.g. a 320x240 file decodes to 160x120.
                option.inSampleSize = 2;
                bmp = BitmapFactory.decodeFile(strThumbPath, option);

                // Rotation comes from the EXIF of the original file, not from the stored
                // thumbnail.
                int ori = ImageUtil.GetExifOrientation(strTargetFile);
                bmp = ImageUtil.GetRotatedBitmap(bmp, ori);
                bmp = ImageUtil.cropSquare(bmp);
                // The item still counts as handled although no frame is written for it, so run
                // does not stop on it.
                if (bmp == null) {    // 그래도 없으면 오류
                    nSendCnt++;
                    continue;
                }
                ByteArrayOutputStream aos = new ByteArrayOutputStream();
                bmp.compress(Bitmap.CompressFormat.JPEG, 100, aos);
                fileByte = aos.toByteArray();
                bais = new ByteArrayInputStream(fileByte);
                bmp.recycle();

                int fileLen = fileByte.length;

                fileByte = UnitTransfer.getInstance().intToByteArray(fileLen);

                if (aos != null) {
                    try {
                        aos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            } else { // 파일은 있지만, 썸네일이 없는 경우
                Log.d("KHY", "저장된 썸네일이 없다");
                bmp = null;
                try {
                    // The embedded EXIF thumbnail is preferred. Failing that,
                    // ImageUtil.getResizeAndRotateBitmap decodes the original at 120 by 120, and
                    // any exception leaves bmp null.
                    ExifInterface exif = null;
                    try {
                        exif = new ExifInterface(strTargetFile);
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                    byte[] imageData = null;
                    int ori = 0;
                    if (exif != null) {
                        imageData = exif.getThumbnail(); // 내장 썸네일을 가져옴
                    }
                    if (imageData != null) {
                        bmp = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
                        ori = ImageUtil.GetExifOrientation(strTargetFile);
                        bmp = ImageUtil.GetRotatedBitmap(bmp, ori);
                        bmp = ImageUtil.cropSquare(bmp);
                    }
                    if (bmp == null) {
                        bmp = ImageUtil.getResizeAndRotateBitmap(strTargetFile, 120, 120);
                        bmp = ImageUtil.cropSquare(bmp);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    bmp = null;
                }

                // When bmp is null, bais stays null, so only the path and a zero length are
                // written for this item.
                if (bmp != null) {
                    ByteArrayOutputStream aos = new ByteArrayOutputStream();
                    bmp.compress(Bitmap.CompressFormat.JPEG, 100, aos);
                    fileByte = aos.toByteArray();
                    bais = new ByteArrayInputStream(fileByte);
                    bmp.recycle();

                    int fileLen = fileByte.length;

                    fileByte = UnitTransfer.getInstance().intToByteArray(fileLen);
                } else {
                    // 저장된 썸네일이 없으면 fileLen == 0x00000000
                    fileByte = UnitTransfer.getInstance().intToByteArray(0x00000000);
                }
            }

            if (strThumbPath == null) {
                Log.d("KHY", "strThumbPath == null");
            }

            try {
                // Each field is flushed on its own; a failed write ends the batch with a short
                // count, so run stops.
                writeBos.write(responseSign, 0, responseSign.length);
                writeBos.flush();
            } catch (Exception e) {
                e.printStackTrace();
                threadExit();
                return nSendCnt;
            }

            try {
                writeBos.write(filePathLen, 0, filePathLen.length);
                writeBos.flush();
            } catch (Exception e) {
                e.printStackTrace();
                threadExit();
                Log.d("aa", "aa");
                return nSendCnt;
            }

            try {
                writeBos.write(filePathSrc, 0, filePathSrc.length);
                writeBos.flush();
            } catch (Exception e) {
                e.printStackTrace();
                threadExit();
                Log.d("aa", "aa");
                return nSendCnt;
            }

            try {
                writeBos.write(fileByte, 0, fileByte.length);
                writeBos.flush();
            } catch (Exception e) {
                e.printStackTrace();
                threadExit();
                Log.d("aa", "aa");
                return nSendCnt;
            }

            if (bais != null) {
                try {
                    // Copies the in-memory JPEG in 256 KiB chunks, so a thumbnail smaller than
                    // that goes out in a single write.
                    byte[] data = new byte[256 * 1024];
                    int len = 0;
                    while ((len = bais.read(data, 0, data.length)) > 0) {
                        writeBos.write(data, 0, len);
                        writeBos.flush();
                    }

                    if (bais != null) {
                        bais.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    threadExit();
                    return -1;
                }
            }

            // Reached only after a full frame has been written.
            nSendCnt++;
        }

        return nSendCnt;
    }

    /**
     * Sets up streams according to param.isServerRelay. Relay mode connects to the relay host on
     * port 8080 and pairs by session name through findSession, direct mode connects to param's
     * host and port, and any other mode uses the service's RUDP streams. It then serves batches
     * until a zero count, a failed read or a short send, and ends with threadExit.
     */
    @Override
    public synchronized void run() {
        Log.d("KHY", "[run]ThumbnailSendJob thread start ");
        BufferedInputStream readBis = null;        // 읽기 스트림
        BufferedOutputStream writeBos = null;    // 쓰기 스트림

        // A socket and session name exist only outside STUN mode; a missing session name is
        // replaced by a random UUID without hyphens, 32 hex characters long.
        if (param.isServerRelay() != UDP.M_SERVER_STUN) {
            tcpSocket = new Socket();
            if(param.getStrSessionName() == null) {
                mSessionName = UUID.randomUUID().toString();
                mSessionName = mSessionName.replace("-", "");
            } else {
                mSessionName = param.getStrSessionName();
            }
            // Registered before connecting so that the closeTCPSocket calls in the failure paths
            // below can find it.
            service.putSocketMap(mSessionName, tcpSocket);
        }

        // TCP 접속
        if (param.isServerRelay() == UDP.M_SERVER_RELAY) {
            InetSocketAddress socketAddress = new InetSocketAddress(UDP.VALUE_OF_RELAYSERVER_HOST, 8080);
            try {
                // The connect waits up to 120000 ms, which is two minutes.
                tcpSocket.connect(socketAddress, 120000);
                writeBos = new BufferedOutputStream(tcpSocket.getOutputStream(), 256 * 1024);
                readBis = new BufferedInputStream(tcpSocket.getInputStream(), 256 * 1024);
            } catch (Exception e) {
                e.printStackTrace();
                service.closeTCPSocket(mSessionName);
                threadExit();
                return;
            }

            // Over the relay, the peer is matched by session name; with no match, the socket is
            // closed and the job ends.
            boolean bFind = TcpConnectUtil.getInstance().findSession(readBis, writeBos, param.getSessionName());
            if (!bFind) {
                service.closeTCPSocket(mSessionName);
                threadExit();
                return;
            }
        }else if(param.isServerRelay() == UDP.M_SERVER_DIRECT) {
            try {
                InetSocketAddress socketAddress = new InetSocketAddress(param.getHost(), param.getPort());
                tcpSocket.connect(socketAddress, 120000);
                writeBos = new BufferedOutputStream(tcpSocket.getOutputStream(), 256 * 1024);
                readBis = new BufferedInputStream(tcpSocket.getInputStream(), 256 * 1024);
            } catch (Exception e) {
                e.printStackTrace();
                service.closeTCPSocket(mSessionName);
                threadExit();
                return;
            }
        } else {
            try {
                RUDPSocket rudpSocket = service.getRudpSocket();
                if (rudpSocket != null) {
                    if (service.getWitPCFragmentListener() != null) {
                        service.getWitPCFragmentListener().onStartFileListUploadOnPC();
                    }

                    writeBos = new BufferedOutputStream(service.getRudpSocket().getOutputStream(), 256 * 1024);
                    readBis = new BufferedInputStream(service.getRudpSocket().getInputStream(), 256 * 1024);
                }
            } catch (Exception e) {
                e.printStackTrace();
                threadExit();
                return;
            }
        }
        Log.d("KHY", "[run] Thumbnail Socket connect");

        try {
            if (tcpSocket != null) {
                // Each blocking read then fails after 120 s of silence, and the read methods turn
                // that into threadExit and a stop.
                tcpSocket.setSoTimeout(120000);
            }
        } catch (Exception e) {
            e.printStackTrace();
            service.closeTCPSocket(mSessionName);
            threadExit();
            return;
        }

        // Registers the cancel hook; it runs on another thread and only sets isStopList.
        DialogUtil.getInstance().setFileListReceiveJobCallback(new FileListReceiveJobCallback() {
            @Override
            public void cancelFileListRecv() {
                Log.e("KHY", "ThumbnailSendJob cancelFileList()");
                isStopList = true;
            }
        });
        int nCnt;
        int nSendCnt;
        while (true) {
            nCnt = readRequestThumbnailCount(readBis);    /* Request Count */

            // A zero count from the peer is the normal end; -1 means the read already failed and
            // threadExit has run.
            if (nCnt <= 0) {
                Log.e("KHY", "nCnt <= 0 Break;");
                break;
            }

            Log.d("KHY", "[run] Request Count : " + nCnt + "\n");

            ArrayList<String> requestedFileList = readRequestThumbnailPath(readBis, nCnt);

            if (requestedFileList == null) {
                Log.e("KHY", "requestedFileList == null Break;");
                break;
            }

            // Stored thumbnail paths for the whole batch are looked up first and passed in as the
            // map.
            nSendCnt = sendThumbnail(writeBos, nCnt, requestedFileList,
                    ThumbnailGetter.getInstance().getImageThumbnailMap(service, requestedFileList));

            if (nSendCnt != nCnt) {
                Log.e("KHY", "nSendCnt != nCnt Break;");
                break;
            }
        }

        threadExit();
    }

    /**
     * Closes the registered socket outside STUN mode and leaves wake mode, ignoring any error from
     * that step. It can run more than once per job, because the read methods call it and run calls
     * it again after the loop.
     */
    public void threadExit() {
        Log.e("KHY", "threadExit()");
        if (param.isServerRelay() != UDP.M_SERVER_STUN) {
            service.closeTCPSocket(mSessionName);
        }
        try {
            WakeLockUtil.getInstance().changeToNonWakeMode(service);
        } catch (Exception re) {

        }
    }
}
