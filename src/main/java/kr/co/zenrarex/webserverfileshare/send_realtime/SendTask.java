/*
 * Sends a list of files on a background thread, either straight over an already connected socket
 * or as one multipart HTTPS POST to a relay host, and reports progress to a SendTaskListener.
 * doInBackground picks the path by whether the host is blank. On the direct path, a
 * ProgressOutputStream is given this task as its listener and calls transferred() and started().
 * On the relay path, an entity wrapper callback maps byte counts to a file index and calls
 * onRead(). Both paths share the byte counters and emit Progress objects, whose flag
 * onProgressUpdate turns into listener calls on the UI thread; the socket, skip string and crypt
 * flag must be set before execute.
 */
package kr.co.zenrarex.webserverfileshare.send_realtime;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import ir.Crypt;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kr.co.zenrarex.flyingfile.domain.FFFile;
import kr.co.zenrarex.flyingfile.util.Log;
import kr.co.zenrarex.util.HttpClientHelper;
import kr.co.zenrarex.webserverfileshare.FileStorageTransfer;
import kr.co.zenrarex.webserverfileshare.fileiddel_realtime.FileidDel_RealtimeTask;
import kr.co.zenrarex.webserverfileshare.fileiddel_realtime.FileidDel_RealtimeTaskParams;
import kr.co.zenrarex.webserverfileshare.util.lang.Language;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Acts as a CustomFileBody.ProgressListener, so the direct-path output stream can push byte counts
 * into transferred() and file boundaries into started().
 */
@SuppressLint("NewApi")
public class SendTask extends AsyncTask<Params, Progress, Result> implements CustomFileBody.ProgressListener {
    /**
     * Flag values carried by each Progress and switched on in onProgressUpdate; FLAG_LOG has no
     * case there.
     */
    private static final int FLAG_PROGRESS = 100;
    private static final int FLAG_FINISH = 200;
    private static final int FLAG_ERROR = 300;
    private static final int FLAG_START = 50;
    private static final int FLAG_ONEFILE_COMPLETE = 400;
    public static final int FLAG_LOG = 500;


    /**
     * Number of files whose resume offset equals their whole size, so no bytes of them are sent;
     * handed to onSendFinish and onSendError.
     */
    private int jumpCnt =0;
    private SendTaskListener listener = null;

    /**
     * Sum of the finished files' byte counts, folded in by started() and used by transferred() on
     * the relay path.
     */
    private long m_SentSize = 0;

    /**
     * Latest byte count given to transferred(); it replaces the previous value rather than adding
     * to it.
     */
    private long m_TempSentSize = 0;

    /**
     * Running progress value in bytes; transferred(), onStart() and onRead() each build it
     * differently.
     */
    private long m_ProgressSize = 0;
    //스킵처리된 파일 사이즈
    private long jumpSize = 0 ;

    private String m_CurrentSendFile = null;
    private int m_idx = 0;

    private long m_TotalSize = 0;
    private List<FFFile> filelist = null;

    private DefaultHttpClient client = null;


    /**
     * Resume offsets by file index for the relay path, taken from Params; an absent index is read
     * as 0 through the caught unboxing exception.
     */
    private Map<Integer, Long> skipList = null;
    private String fileid = null;

    private Socket socket = null;
    private boolean isDirect = false;
    private boolean isTcpConnect = false;
    /**
     * Direct-path resume offsets parsed from SkipfileList; stays null when that string is blank.
     */
    private Map<Integer, Long> tcpSkipList = null;
    private PackageManager packageManager;
    private Context context = null;
    /**
     * Sum of direct-path offsets up to the current file, used only for the event of a fully
     * skipped file.
     */
    private long showFilePointer = 0;


    public SendTask(Context context, SendTaskListener listener, PackageManager packageManager) {
        this.context = context;
        this.listener = listener;
        this.packageManager = packageManager;
    }

    public String getFileid() {
        return fileid;
    }

    public void setFileid(String fileid) {
        this.fileid = fileid;
    }

    public void setSocket(Socket socket) {
        this.socket = socket;
    }

    /**
     * Index the relay callback currently charges bytes to; it only moves forward. sendingData is
     * the total of all bytes reported so far.
     */
    private int sendingPosition = 0;
    private long sendingData = 0;


    public String getSkipfileList() {
        return SkipfileList;
    }

    public void setSkipfileList(String skipfileList) {
        SkipfileList = skipfileList;
    }

    /**
     * Bytes written on either path, reported through onServerLog when the task ends.
     */
    private long logData = 0;

    /**
     * Direct-path resume list in the form "index:offset|index:offset"; the empty default means
     * every file is sent from byte 0.
     */
    private String SkipfileList = "";

    /**
     * Runs on the UI thread after doInBackground returns, including the null-result error paths.
     */
    @Override
    protected void onPostExecute(Result result) {
        listener.onServerLog(isDirect, logData);
        super.onPostExecute(result);
    }

    @Override
    protected void onProgressUpdate(Progress... values) {
        // Each publishProgress call in this class passes exactly one Progress, so only the first
        // element is read.
        Progress progress = values[0];
        int flag = progress.getFlag();
        if (listener != null) {
            switch (flag) {
                case FLAG_PROGRESS:
                    listener.onSendProgress(progress.getIdx(), progress.getProgress(), progress.getTotal(), progress.getTarget());
                    break;
                case FLAG_ONEFILE_COMPLETE:
                    listener.onOneFileComplete(progress.getIdx(), progress.getProgress(), progress.getTotal(), progress.getTarget());
                    break;
                case FLAG_ERROR:
                    listener.onSendError(jumpCnt);
                    // Both the error and finish flags clear the shared in-use flag that
                    // doInBackground set on entry.
                    FileStorageTransfer.getInstance().setUseFileTransfer(false);
                    break;
                case FLAG_FINISH:
                    listener.onSendFinish(jumpCnt);
                    FileStorageTransfer.getInstance().setUseFileTransfer(false);
                    break;
                case FLAG_START:
                    listener.onSendRequest(progress.getTotal());
            }
        }

        super.onProgressUpdate(values);

    }

    /**
     * Starts the delete task on the thread pool and does not wait for it, so the direct send
     * begins while it is still running.
     */
    private void clearFileID(Language lang, String fileid) {
        FileidDel_RealtimeTaskParams filedelParam = new FileidDel_RealtimeTaskParams(fileid, lang);
        filedelParam.setnBufsize(1024 * 256);
        FileidDel_RealtimeTask delTask = new FileidDel_RealtimeTask(null);
        delTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, filedelParam);
    }


    private boolean isCrypt = false;
    private boolean isDel = false;

    public void setCrypt(boolean crypt) {
        isCrypt = crypt;
    }

    /**
     * Takes effect only after the relay path has stored its client in the field; shutting down the
     * manager closes the connections in use by that client.
     */
    public void shutdownSession() {
        if (client != null) {
            ClientConnectionManager manager = client.getConnectionManager();
            manager.shutdown();
        }
    }

    /**
     * finalIdx starts at -1 so the first onRead call counts as a change of file. preTime holds the
     * last 100 ms tick. filePointer is the sum of the skip offsets of files 0..finalIdx.
     */
    public int finalIdx = -1;
    public int preTime = 0;
    long filePointer = 0;

    @Override
    protected Result doInBackground(Params... params) {
        Result result = null;
        // Marks the shared transfer as in use; FLAG_FINISH and FLAG_ERROR in onProgressUpdate
        // clear it again.
        FileStorageTransfer.getInstance().setUseFileTransfer(true);
        fileid = params[0].getFileid();
        Language lang = params[0].getLang();
        filelist = params[0].getFilelist();
        String host = params[0].getHost();
        m_TotalSize = params[0].getTotalsize();
        int nBufSize = params[0].getnBufsize();
        skipList = params[0].getSkipList();
        Log.d("KHY", "SendTask host: " + host);

        //중계서버를 거치지 않는 파일전송의 경우
        if (isNullorEmpty(host)) {
            //상대방에 fileid를 정리해준다.
            clearFileID(lang, fileid);
            isDirect = true;
            // Makes transferred() compute progress as jumpSize plus the current count instead of
            // the relay formula.
            isTcpConnect = true;
            // 직접연결
            if (socket == null) {
                // Returning here publishes an error first, so the shared in-use flag is cleared.
                Log.d("KHY","ㅜㅜ 소캣이 널이다 ㅜㅜ");
                Progress errProgress = new Progress();
                errProgress.setFlag(SendTask.FLAG_ERROR);
                publishProgress(errProgress);
                return null;
            }
            int uploadFileCount = 0;
            Progress tagProgress = new Progress();
            tagProgress.setFlag(FLAG_START);
            tagProgress.setTotal(m_TotalSize);
            // The start event carries the full total, including bytes that resume offsets will
            // skip.
            this.publishProgress(tagProgress);
            try {
                ProgressOutputStream out = new ProgressOutputStream(socket.getOutputStream(), this);
                // Parsing happens inside the try, so a malformed skip string ends in the error
                // event below.
                if(!isNullorEmpty(SkipfileList)){
                    tcpSkipList = getSkipIndex(SkipfileList);
                }

                for (uploadFileCount = 0; uploadFileCount < filelist.size(); uploadFileCount++) {
                    Log.e("KHY","루프 진입...: ");
                    out.setFile(filelist.get(uploadFileCount));
                    // The 256 KiB chunk size here must match the read and comparison sizes used in
                    // the loop below.
                    byte[] tempBuffer = new byte[1024*256];
                    long tcpFilePointer = 0;
                    try {
                        if (tcpSkipList != null && tcpSkipList.get(uploadFileCount) != null) {
                            tcpFilePointer = tcpSkipList.get(uploadFileCount);
                            showFilePointer += tcpFilePointer;
                        }
                        Log.e("KHY","tcpFilePointer: " + tcpFilePointer);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    InputStream in = null;
                    if (filelist.get(uploadFileCount).getUri() != null) {
                        in = context.getContentResolver().openInputStream(filelist.get(uploadFileCount).getUri());
                    } else {
                        File file = new File(filelist.get(uploadFileCount).getPath());
                        in = new FileInputStream(file);
                    }
                    // Example: sizes 100 and 200 with SkipfileList "0:100|1:50". File 0 is fully
                    // skipped, so jumpCnt becomes 1 and showFilePointer becomes 100. File 1 is
                    // read from byte 50, and jumpSize ends at 150.
                    if (tcpFilePointer > 0) {
                        in.skip(tcpFilePointer);
                        if (filelist.get(uploadFileCount).getSize() == tcpFilePointer) {
                            jumpCnt++;
                            Progress temp = new Progress();
                            temp.setFlag(SendTask.FLAG_ONEFILE_COMPLETE);
                            temp.setIdx(m_idx);
                            temp.setTarget(m_CurrentSendFile);
                            temp.setTotal(m_TotalSize);
                            temp.setProgress(showFilePointer + m_TempSentSize);
                            publishProgress(temp);
                        }
                        jumpSize += tcpFilePointer;
                    }
                    m_CurrentSendFile = filelist.get(uploadFileCount).getName();
                    // For an APK that the package manager can parse, the shown name becomes the
                    // app label plus ".apk", with newlines removed. The source paths are set so
                    // loadLabel can read resources from the archive.
                    if (filelist.get(uploadFileCount).getPath().toLowerCase().endsWith(".apk")) {
                        PackageInfo packageInfo = packageManager.getPackageArchiveInfo(filelist.get(uploadFileCount).getPath(), PackageManager.GET_ACTIVITIES);
                        if (packageInfo != null) {
                            ApplicationInfo appInfo = packageInfo.applicationInfo;
                            appInfo.sourceDir = filelist.get(uploadFileCount).getPath();
                            appInfo.publicSourceDir = filelist.get(uploadFileCount).getPath();
                            m_CurrentSendFile = packageInfo.applicationInfo.loadLabel(packageManager).toString().replace("\n", "") + ".apk";
                        }
                    }

                    int nReadCnt = 0;

                    try {
                        do {
                            nReadCnt = in.read(tempBuffer, 0, 1024 * 256);
                            if (nReadCnt < 0) {
                                break;
                            }
                            // A short read is topped up, so every chunk but the last fills the
                            // buffer and lines up with the receiver's 256 KiB blocks.
                            int nMore;
                            while (nReadCnt < 1024 * 256 && (nMore = in.read(tempBuffer, nReadCnt, 1024 * 256 - nReadCnt)) > 0) {
                                nReadCnt += nMore;
                            }

                            // When encryption is on, the whole buffer is encrypted, but only the
                            // first nReadCnt bytes of the result are written.
                            if (isCrypt) {
                                Crypt crypt = new Crypt();
                                out.write(crypt.encrypt(tempBuffer), 0, nReadCnt);
                            } else {
                                out.write(tempBuffer, 0, nReadCnt);
                            }
                            // Flushing after each chunk pushes it onto the socket before the next
                            // read.
                            out.flush();
                            logData += nReadCnt;
                            // 버퍼보다 적게 읽히면 파일의 마지막 조각으로 본다
                            if (nReadCnt < (1024 * 256)) {
                                break;
                            }
                        } while (nReadCnt > 0);
                    } finally {
                        in.close();
                    }
                    // Advances for every file, including fully skipped ones, so m_idx matches the
                    // loop index.
                    m_idx++;
                }
                Log.e("KHY", "루프를 탈출했다...: " +m_ProgressSize + " totalSize = "+m_TotalSize);
                // Published only after every file has been written without an exception; progress
                // is the last value computed by transferred().
                Progress temp = new Progress();
                temp.setFlag(SendTask.FLAG_FINISH);
                temp.setIdx(m_idx);
                temp.setTarget(m_CurrentSendFile);
                temp.setTotal(m_TotalSize);
                temp.setProgress(m_ProgressSize);
                publishProgress(temp);
            } catch (Exception e) {
                e.printStackTrace();
                Progress temp = new Progress();
                temp.setFlag(SendTask.FLAG_ERROR);
                publishProgress(temp);
                return  null;
            }


        } else {
            // 중계서버 거쳐서
            isDirect = false;
            String deliverySendUrl = String.format("https://%s/send/%s", host, fileid);
            HttpClientHelper logic = new HttpClientHelper();
            // Kept in a field so shutdownSession can close it from another thread during execute.
            client = logic.getSSLClient(nBufSize);
            final HttpPost postRequest = logic.getPostRequest(deliverySendUrl, lang);
            Progress tag = new Progress();
            tag.setFlag(FLAG_START);
            tag.setTotal(m_TotalSize);
            this.publishProgress(tag);
            try {
                MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();
                // Cumulative bytes to send up to and including each file, used as boundaries by
                // the callback. Example: sizes 100, 200 and 300 with skips 0:100 and 1:50 give the
                // boundaries 0, 150 and 450.
                List<Long> fileSize = new ArrayList<>();
                long skipFileTotalSize = 0;
                for (int i = 0; i < filelist.size(); i++) {
                    FFFile ff = filelist.get(i);
                    long skipSize = 0;
                    try {
                        skipSize = skipList.get(i);
                    } catch (Exception e) {
                    }
                    skipFileTotalSize += ff.getSize() - skipSize;
                    InputStream inputStream = null;
                    if (filelist.get(i).getUri() != null) {
                        inputStream = context.getContentResolver().openInputStream(filelist.get(i).getUri());
                    } else {
                        File file = new File(filelist.get(i).getPath());
                        inputStream = new FileInputStream(file);
                    }

                    // A fully skipped file only raises jumpCnt; its stream is not advanced.
                    if (skipSize != 0) {
                        jumpSize += skipSize;
                        if (skipSize == ff.getSize()) {
                            jumpCnt++;
                        } else {
                            inputStream.skip(skipSize);
                        }
                    }

                    // Every part uses the name "file" and is added in list order, so part order is
                    // the only link to the file index.
                    multipartEntityBuilder.addBinaryBody("file", inputStream);
                    fileSize.add(skipFileTotalSize);
                }
                // Example with boundaries 0, 150 and 450: when sendingData reaches 120, boundary 0
                // is not above it and 150 is, so sendingPosition becomes 1. Files with an empty
                // share are passed over. The extra increment moves past a fully skipped file
                // unless it is the last one.
                ProgressHttpEntityWrapper.ProgressCallback progressCallback = new ProgressHttpEntityWrapper.ProgressCallback() {
                    @Override
                    public void progress(long progress) {
                        sendingData += progress;
                        for (int i = sendingPosition; i < fileSize.size(); i++) {
                            try {
                                Long skipSize = skipList.get(i);
                                if ((skipList != null && skipSize != null)
                                        && filelist.get(i).getSize() == skipSize && sendingPosition < fileSize.size() - 1) {
                                    sendingPosition++;
                                }
                            } catch (Exception e) {
                            }
                            if (sendingData < fileSize.get(i)) {
                                sendingPosition = i;
                                break;
                            }
                        }
                        FFFile ff = filelist.get(sendingPosition);
                        onRead(ff, sendingPosition, progress);
                    }
                };
                postRequest.setEntity(new ProgressHttpEntityWrapper(multipartEntityBuilder.build(), progressCallback));
                // Blocks until the whole body is uploaded and the response headers arrive; the
                // progress callback runs on this thread meanwhile.
                HttpResponse response = client.execute(postRequest);
                HttpEntity resEntity = response.getEntity();
                String output = null;
                output = EntityUtils.toString(resEntity);

                JSONParser jsonParser = new JSONParser();
                // A response that is not a JSON object fails the cast and falls into the general
                // catch as an error.
                JSONObject postResultJson = (JSONObject) jsonParser.parse(output);

                // The connection is shut down as soon as the response body has been read, and any
                // failure in doing so is ignored.
                try {
                    if (client != null) {
                        ClientConnectionManager manager = client.getConnectionManager();
                        manager.shutdown();
                    }
                } catch (Exception e) {
                }

                boolean isSuccess = false;
                try {
                    // Success requires the "Result" value to be exactly "Success"; a missing or
                    // non-string value leaves isSuccess false.
                    String resultStr = (String) postResultJson.get("Result");
                    if (resultStr.equals("Success")) {
                        isSuccess = true;
                    }
                } catch (Exception e) {
                }
                if (isSuccess) {
                    Progress temp = new Progress();
                    temp.setFlag(SendTask.FLAG_FINISH);
                    temp.setIdx(m_idx);
                    temp.setTarget(m_CurrentSendFile);
                    // Total is set equal to progress, so the listener sees the finish event as 100
                    // percent.
                    temp.setTotal(m_ProgressSize);
                    temp.setProgress(m_ProgressSize);
                    publishProgress(temp);
                } else {
                    Progress temp = new Progress();
                    temp.setFlag(SendTask.FLAG_ERROR);
                    publishProgress(temp);
                }
                // The parsed response is returned even when it reported failure.
                result = new Result(postResultJson);
            } catch (SocketTimeoutException e) {
                Progress temp = new Progress();
                temp.setFlag(SendTask.FLAG_ERROR);
                publishProgress(temp);
                try {
                    if (client != null) {
                        ClientConnectionManager manager = client.getConnectionManager();
                        manager.shutdown();
                    }

                } catch (Exception ee) {
                }
                return null;
            } catch (Exception e) {
                StringWriter printWriter = new StringWriter();
                e.printStackTrace(new PrintWriter(printWriter));
                Log.i("@@@@", "Exception eee" + e.getMessage() + "\nprint write : " + printWriter.toString());
                Progress temp = new Progress();
                temp.setFlag(SendTask.FLAG_ERROR);
                publishProgress(temp);
                try {
                    if (client != null) {
                        ClientConnectionManager manager = client.getConnectionManager();
                        manager.shutdown();
                    }

                } catch (Exception ee) {
                }
                return null;
            }

        }

        return result;
    }


    @Override
    public void transferred(long num) {
        m_TempSentSize = num;

        if (isTcpConnect) {
            m_ProgressSize = jumpSize + m_TempSentSize;
        } else {
            m_ProgressSize = m_TempSentSize + m_SentSize;
        }

        Progress temp = new Progress();
        temp.setFlag(SendTask.FLAG_PROGRESS);
        temp.setIdx(m_idx);
        temp.setProgress(m_ProgressSize);
        temp.setTarget(m_CurrentSendFile);
        temp.setTotal(m_TotalSize);

        try {
            this.publishProgress(temp);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void started() {
        if (m_CurrentSendFile != null) {
            this.m_SentSize += m_TempSentSize;
            if (m_idx < filelist.size()) {
                m_idx++;
            }
            if (m_idx != filelist.size()) {
                Progress temp = new Progress();
                temp.setFlag(SendTask.FLAG_ONEFILE_COMPLETE);
                temp.setIdx(m_idx);
                temp.setTarget(m_CurrentSendFile);
                temp.setTotal(m_TotalSize);
                temp.setProgress(m_ProgressSize);
                publishProgress(temp);
            } else {
                Progress temp = new Progress();
                temp.setFlag(SendTask.FLAG_FINISH);
                temp.setIdx(m_idx);
                temp.setTarget(m_CurrentSendFile);
                temp.setTotal(m_TotalSize);
                temp.setProgress(m_ProgressSize);
            }
        }
    }

    /**
     * Adds the byte count and that index's skip offset to m_ProgressSize on every call, then
     * publishes a progress event for the index.
     */
    public void onStart(String path, int index, long readCnt) {
        long skipSize = 0;
        try {
            skipSize = skipList.get(index);
        }catch (Exception e){}

        m_ProgressSize += readCnt+skipSize;
        Log.e("KHY","nReadCnt: " + readCnt);
        Log.e("KHY","index: " + index);
        Log.e("KHY","m_ProgressSize: " + m_ProgressSize);

        Progress temp = new Progress();
        temp.setFlag(SendTask.FLAG_PROGRESS);
        temp.setIdx(index);
        temp.setProgress(m_ProgressSize);
        temp.setTarget(m_CurrentSendFile);
        temp.setTotal(m_TotalSize);

        try {
            this.publishProgress(temp);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * m_ProgressSize counts only bytes sent, while filePointer adds the skipped bytes of files up
     * to the current one. Example: skips 100 and 50 give 150 at index 1; with 300 bytes sent the
     * reported value is 450, capped at the total.
     */
    public void onRead(FFFile file, int index, long readCnt) {
        // Only a change of index re-resolves the shown name and recomputes filePointer; otherwise
        // each call just adds bytes.
        if (finalIdx != index) {
            filePointer = 0;
            m_CurrentSendFile = file.getName();
            finalIdx = index;
            if (filelist.get(finalIdx).getPath().toLowerCase().endsWith(".apk")) {
                PackageInfo packageInfo = packageManager.getPackageArchiveInfo(filelist.get(finalIdx).getPath(), PackageManager.GET_ACTIVITIES);
                if (packageInfo != null) {
                    ApplicationInfo appInfo = packageInfo.applicationInfo;
                    appInfo.sourceDir = filelist.get(finalIdx).getPath();
                    appInfo.publicSourceDir = filelist.get(finalIdx).getPath();
                    m_CurrentSendFile = packageInfo.applicationInfo.loadLabel(packageManager).toString().replace("\n", "") + ".apk";
                }
            }
            for (int i = 0; i <= finalIdx; i++) {
                long skipSize = 0;
                try {
                    skipSize = skipList.get(i);
                } catch (Exception e) {
                }
                filePointer += skipSize;
            }
        }
        m_ProgressSize += readCnt;
        logData += readCnt;
        // 100ms 단위로 한 번씩만 진행 상황을 알린다 (마지막은 항상 알림)
        if (preTime != (int) (System.currentTimeMillis() / 100) || m_ProgressSize + filePointer >= m_TotalSize) {
            Progress temp = new Progress();
            temp.setFlag(SendTask.FLAG_PROGRESS);
            temp.setIdx(finalIdx);
            temp.setProgress(m_ProgressSize + filePointer > m_TotalSize ? m_TotalSize : m_ProgressSize + filePointer);
            temp.setTarget(m_CurrentSendFile);
            temp.setTotal(m_TotalSize);

            try {
                this.publishProgress(temp);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Updated on every call, so the first call in each new 100 ms tick publishes.
        preTime = (int) (System.currentTimeMillis() / 100);
    }


    /**
     * For any file before the last, publishes a one-file-complete event carrying the current
     * progress.
     */
    public void onFinish(String path, int fileCount, long diff, long progress) {
        Log.i("onRead", String.format("[%s] finish", path));

        if (fileCount + 1 == filelist.size()) {
            Progress temp = new Progress();
            temp.setFlag(SendTask.FLAG_FINISH);
            temp.setIdx(fileCount);
            temp.setTarget(m_CurrentSendFile);
            temp.setTotal(m_TotalSize);
            temp.setProgress(m_ProgressSize);
        } else {
            Progress temp = new Progress();
            temp.setFlag(SendTask.FLAG_ONEFILE_COMPLETE);
            temp.setIdx(fileCount);
            temp.setTarget(m_CurrentSendFile);
            temp.setTotal(m_TotalSize);
            temp.setProgress(m_ProgressSize);
            this.publishProgress(temp);
        }
    }

    /**
     * After trimming, the literal text "null" also counts as empty, along with null and blank
     * strings.
     */
    private boolean isNullorEmpty(String data) {
        return data == null || data.trim().equals("") || data.trim().equals("null");
    }

    // "index:size|index:size|..." 형식의 문자열을 파싱한다
    private Map<Integer, Long> getSkipIndex(String data) {
        if (isNullorEmpty(data)) {
            return null;
        }
        Map<Integer, Long> result = new HashMap<Integer, Long>();
        String[] arry = data.split("\\|");
        for (int i = 0; i < arry.length; i++) {
            String[] fileInfoStr = arry[i].split(":");
            int fileIndex = Integer.parseInt(fileInfoStr[0]);
            long fileSize = Long.parseLong(fileInfoStr[1]);
            result.put(fileIndex, fileSize);
        }
        return result;
    }


}
