/*
 * Securely deletes files by overwriting each file's bytes seven times and then deleting it.
 * processAllStart, run directly or through run on a worker thread, walks the list in order and
 * applies seven passes: fixed-byte fills, a single random byte repeated, and fresh random blocks
 * per block. Each pass reopens the file, rewrites it block by block and updates shared counters
 * that drive the progress callbacks. A cancel flag or a failed pass stops the walk, but the
 * termination and completion callbacks still fire.
 */
package kr.co.zenrarex.flyingfile.job;

import android.annotation.SuppressLint;
import android.content.Context;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import kr.co.zenrarex.flyingfile.callback.FileSwipeCompleteCallback;
import kr.co.zenrarex.flyingfile.callback.FileSwipeProgressCallback;
import kr.co.zenrarex.flyingfile.domain.FileItem;

/**
 * 파일을 삭제할 때, 실제 데이터를 기존 파일에 지정한 값 또는 랜덤값으로 여러 번 덮어쓴 후 삭제한다.
 */
@SuppressLint("NewApi")
public class FileSwipeJob implements Runnable{
    /**
     * Write block size of 262144 bytes; progress is counted in these blocks, with a shorter tail
     * counting as one block.
     */
    private static final int BUFFSIZE = 256 * 1024;

    /**
     * Reassigned by every pass, so it only ever holds the stream of the latest pass, which is
     * closed once that pass ends.
     */
    private FileOutputStream fos;
    private List<FileItem> files = null;

    /**
     * Running byte count across all files and all seven passes, reported through onWriteFile.
     * processAllStart never resets it, so a second run continues from the previous total.
     */
    private long nCurrentFileSize = 0;
    /**
     * Constructors sum every entry's length, directories included; it is only exposed by its
     * getter, while progress totals use nTotalFileLength instead.
     */
    private long nTotalFileSize = 0;

    /**
     * Counts deletes that returned SUCCESS; the final retry after the loop can add one more, and
     * the sum goes to onDeleteComplete.
     */
    private int nDeleteCnt = 0;
    /**
     * Volatile so that setCancel called from another thread is seen by the worker; it is checked
     * only between passes, never inside a block loop.
     */
    private volatile boolean isCancel = false;

    private Context context = null;
    private FileSwipeCompleteCallback completeListener = null;
    private FileSwipeProgressCallback onDeleteProgressListener = null;

    /**
     * Constructor for FileSwipeJob.
     *
     * @param context Android Context
     * @param deletePath 삭제할 파일의 경로.
     */
    public FileSwipeJob(Context context, String deletePath){
        // This constructor and the single-item one leave completeListener null, so only the
        // progress listener hears about the result.
        files = new ArrayList<>();

        FileItem temp = new FileItem(deletePath);
        files.add(temp);
        nTotalFileSize = temp.length();

        this.completeListener = null;
        this.isCancel = false;
        this.context = context;
    }

    /**
     * Constructor for FileSwipeJob.
     *
     * @param context Android Context
     * @param files 삭제할 파일 목록.
     * @param completeListener 삭제 완료 리스너.
     */
    public FileSwipeJob(Context context, List<FileItem> files, FileSwipeCompleteCallback completeListener) {
        this.files = new ArrayList<>();

        this.nTotalFileSize = 0;
        // Items are copied into a new list, so later changes to the caller's list do not alter the
        // job, and their lengths are summed into nTotalFileSize.
        for (int i = 0; i < files.size(); i++) {
            this.nTotalFileSize += files.get(i).length();
            this.files.add(files.get(i));
        }

        this.completeListener = completeListener;
        this.isCancel = false;
        this.context = context;
    }

    /**
     * Constructor for FileSwipeJob.
     *
     * @param context Android Context
     * @param single 삭제할 단일 파일.
     */
    public FileSwipeJob(Context context, final FileItem single){
        this.files = new ArrayList<>();
        this.files.add(single);
        this.nTotalFileSize = single.length();

        this.completeListener = null;
        this.isCancel = false;
        this.context = context;
    }

    /**
     * Get the FileOutputStream.
     *
     * @return FileOutputStream.
     */
    public FileOutputStream getFos() {
        return fos;
    }

    /**
     * Set cancel event.
     */
    public void setCancel(){
        // Takes effect only after the pass in progress finishes writing the whole file.
        this.isCancel = true;
    }

    /**
     * Set the delete progress listener.
     *
     * @param listener The delete progress listener.
     */
    public void setOnDeleteProgressListener(FileSwipeProgressCallback listener) {
        this.onDeleteProgressListener = listener;
    }

    @Override
    public void run() {
        processAllStart();
    }

    /**
     * Get the total file size.
     *
     * @return The total file size.
     */
    public long getnTotalFileSize() {
        return nTotalFileSize;
    }

    /**
     * nTotalFileLength is the byte total of non-directory entries; nWillRoofCnt is the block count
     * of the current file times seven; nCurrentRoofCnt is how many of those blocks have been
     * written so far.
     */
    long nTotalFileLength = 0;
    long nWillRoofCnt = 0;
    long nCurrentRoofCnt = 0;

    public void processAllStart() {
        this.nTotalFileLength = 0;

        for(int i=0; i < files.size(); i++){
            final long length = files.get(i).length();

            // Directories count as zero bytes here and are skipped by every pass, but are still
            // deleted in the main loop.
            if(files.get(i).isDirectory()) {
                this.nTotalFileLength += 0;
            } else {
                this.nTotalFileLength += length;
            }
        }

        if(this.onDeleteProgressListener != null) {
            this.onDeleteProgressListener.onInit(this.nTotalFileLength);
        }

        if(this.onDeleteProgressListener != null) {
            // The total is seven times the byte count because each byte is written once per pass.
            this.onDeleteProgressListener.onWriteFile(0, this.nTotalFileLength * 7);
        }

        FileItem f = null;
        for(int i=0; i< files.size(); i++){
            f = files.get(i);

            long length = 0;

            if(f.isDirectory()) {
                length = 0;
            } else {
                length = f.length();
            }

            nCurrentRoofCnt = 0;
            // Example: a 614400-byte file needs ceil(614400 / 262144) = 3 blocks per pass, so 21
            // blocks in all; after the seventh pass nCurrentRoofCnt reaches 21 and the percentage
            // hits 100.
            nWillRoofCnt = ((int) Math.ceil(((double) length / (double) BUFFSIZE))) * 7;

            if(this.onDeleteProgressListener != null) {
                String fileName = f.getName();

                // Names in decomposed form are recomposed before being reported; the same
                // conversion repeats before every callback that carries a name.
                if (Normalizer.isNormalized(fileName, Normalizer.Form.NFD)) {
                    fileName = Normalizer.normalize(fileName, Normalizer.Form.NFC);
                }

                this.onDeleteProgressListener.onStart(i, fileName, length);
                // Reports 0% before any pass starts; for an empty file nWillRoofCnt is 0 and
                // getPercentage still yields 0.
                this.onDeleteProgressListener.onProgress(i, fileName, length, getPercentage(nCurrentRoofCnt));
            }

            // The seven passes run in a fixed order; if any pass fails or a cancel has been
            // requested, the whole walk stops and later files are left untouched.
            if(!processWrite1Byte(i, f, (byte) 0xd3, length)){
                break;
            } else if (isCancel) {
                break;
            }

            if(!processWrite1Byte(i, f, (byte) 0x2c, length)){
                break;
            } else if (isCancel) {
                break;
            }

            if(!processWriteRandom(i, f, length)){
                break;
            } else if (isCancel) {
                break;
            }

            if(!processWriteRandom1Byte(i, f, length)){
                break;
            } else if (isCancel) {
                break;
            }

            if(!processWrite1Byte(i, f, (byte) 0x95, length)){
                break;
            } else if (isCancel) {
                break;
            }

            if(!processWrite1Byte(i, f, (byte) 0x6a, length)){
                break;
            } else if (isCancel) {
                break;
            }

            if(!processWriteRandom(i, f, length)){
                break;
            } else if (isCancel) {
                break;
            }

            if(this.onDeleteProgressListener != null) {
                String fileName = f.getName();

                if (Normalizer.isNormalized(fileName, Normalizer.Form.NFD)) {
                    fileName = Normalizer.normalize(fileName, Normalizer.Form.NFC);
                }

                this.onDeleteProgressListener.onFinish(i, fileName, length);
            }

            // A file is deleted only after all seven passes succeeded without a cancel.
            if(f.delete(this.context) == FileItem.DELETE.SUCCESS.ordinal()){
                nDeleteCnt++;
            }
        }

        // f is the last file reached: after a cancel or failed pass it is the partly overwritten
        // one, otherwise the last file, whose delete is retried once if it still exists.
        if(f != null && f.exists()) {
            if(f.delete(this.context) == FileItem.DELETE.SUCCESS.ordinal()){
                nDeleteCnt++;
            }
        }

        // Both end callbacks run on every path out of the loop, including cancel and failure.
        if(this.onDeleteProgressListener != null) {
            this.onDeleteProgressListener.onTerminate();
        }

        if(this.completeListener != null) {
            this.completeListener.onDeleteComplete(nDeleteCnt);
        }
    }

    /**
     * 실제 파일의 데이터를 지정한 "blank" 값으로 원래 크기만큼 덮어쓴다.
     *
     * @param index
     *            : 파일 목록 내 순번
     * @param filename
     *            : 대상 파일
     * @param blank
     *            : 덮어쓸 값
     * @param nFileSize
     *            : 덮어쓸 크기
     *
     * @return : <code>true</code>: 덮어쓰기 성공 (디렉터리는 건너뜀)
     * <code>false</code>: 덮어쓰기 실패
     */
    public boolean processWrite1Byte(final int index, final File filename, final byte blank, final long nFileSize) {
        // Directories are reported as success so the pass sequence moves on to their deletion.
        if(filename.isDirectory()) {
            return true;
        }

        try {
            // Opening without append truncates the file, so each pass rewrites it from offset zero
            // up to its original length.
            this.fos = new FileOutputStream(filename);
        } catch (FileNotFoundException e) {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException ee) {
                ee.printStackTrace();
            }

            return false;
        }

        byte[] writebuff = new byte[BUFFSIZE];
        Arrays.fill(writebuff, blank);

        // Example: 614400 bytes gives nRoof = 2 full blocks and nRest = 90112 bytes written in a
        // final partial block.
        int nRoof = (int) (nFileSize / (long) BUFFSIZE);
        int nRest = (int) (nFileSize % (long) BUFFSIZE);

        for (int i = 0; i < nRoof; i++) {
            try {
                fos.write(writebuff, 0x00, BUFFSIZE);
                fos.flush();

                // Block and byte counters are shared with the other passes, which is how per-file
                // percentage and overall byte progress span all seven passes.
                nCurrentRoofCnt++;

                if(this.onDeleteProgressListener != null) {
                    String fileName = filename.getName();

                    if(Normalizer.isNormalized(fileName, Normalizer.Form.NFD)) {
                        fileName = Normalizer.normalize(fileName, Normalizer.Form.NFC);
                    }

                    this.onDeleteProgressListener.onProgress(index, fileName, nFileSize, getPercentage(nCurrentRoofCnt));
                }

                nCurrentFileSize += BUFFSIZE;

                if(this.onDeleteProgressListener != null) {
                    this.onDeleteProgressListener.onWriteFile(nCurrentFileSize, this.nTotalFileLength * 7);
                }
            } catch (Exception e) {
                try {
                    fos.close();
                } catch (IOException ee) {
                    ee.printStackTrace();
                }

                return false;
            }
        }

        // A zero remainder adds no extra block, matching the ceil used for nWillRoofCnt.
        if (nRest > 0) {
            try {
                fos.write(writebuff, 0x00, nRest);
                fos.flush();

                nCurrentRoofCnt++;

                if(this.onDeleteProgressListener != null) {
                    String fileName = filename.getName();

                    if(Normalizer.isNormalized(fileName, Normalizer.Form.NFD)) {
                        fileName = Normalizer.normalize(fileName, Normalizer.Form.NFC);
                    }

                    this.onDeleteProgressListener.onProgress(index, fileName, nFileSize, getPercentage(nCurrentRoofCnt));
                }

                nCurrentFileSize += nRest;

                if(this.onDeleteProgressListener != null) {
                    this.onDeleteProgressListener.onWriteFile(nCurrentFileSize, this.nTotalFileLength * 7);
                }
            } catch (Exception e) {
                try {
                    fos.close();
                } catch (IOException ee) {
                    ee.printStackTrace();
                }

                return false;
            }
        }

        // A close failure is only logged; the pass still counts as successful.
        try {
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * 실제 파일의 데이터를 블럭마다 새로 만든 랜덤값으로 원래 크기만큼 덮어쓴다.
     *
     * @param index
     *            : 파일 목록 내 순번
     * @param filename
     *            : 대상 파일
     * @param nFileSize
     *            : 덮어쓸 크기
     *
     * @return : <code>true</code>: 덮어쓰기 성공 (디렉터리는 건너뜀)
     * <code>false</code>: 덮어쓰기 실패
     */
    public boolean processWriteRandom(final int index, final File filename, final long nFileSize) {
        // Same block and progress logic as processWrite1Byte, but each block is filled with new
        // random bytes.
        if(filename.isDirectory()) {
            return true;
        }

        try {
            fos = new FileOutputStream(filename);
        } catch (FileNotFoundException e) {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException ee) {
                ee.printStackTrace();
            }

            return false;
        }

        byte[] writebuff = new byte[BUFFSIZE];
        Random sr = new Random();

        int nRoof = (int) (nFileSize / (long) BUFFSIZE);
        int nRest = (int) (nFileSize % (long) BUFFSIZE);

        for (int i = 0; i < nRoof; i++) {
            try {
                // Refilled for every block, and the partial tail takes the first nRest bytes of a
                // fresh buffer.
                sr.nextBytes(writebuff);

                fos.write(writebuff, 0x00, BUFFSIZE);
                fos.flush();

                nCurrentRoofCnt++;

                if(this.onDeleteProgressListener != null) {
                    String fileName = filename.getName();

                    if(Normalizer.isNormalized(fileName, Normalizer.Form.NFD)) {
                        fileName = Normalizer.normalize(fileName, Normalizer.Form.NFC);
                    }

                    this.onDeleteProgressListener.onProgress(index, fileName, nFileSize, getPercentage(nCurrentRoofCnt));
                }

                nCurrentFileSize += BUFFSIZE;

                if(this.onDeleteProgressListener != null) {
                    this.onDeleteProgressListener.onWriteFile(nCurrentFileSize, this.nTotalFileLength * 7);
                }
            } catch (Exception e) {
                try {
                    fos.close();
                } catch (IOException ee) {
                    ee.printStackTrace();
                }

                return false;
            }
        }

        if (nRest > 0) {
            try {
                sr.nextBytes(writebuff);

                fos.write(writebuff, 0x00, nRest);
                fos.flush();

                nCurrentRoofCnt++;

                if(this.onDeleteProgressListener != null) {
                    String fileName = filename.getName();

                    if(Normalizer.isNormalized(fileName, Normalizer.Form.NFD)) {
                        fileName = Normalizer.normalize(fileName, Normalizer.Form.NFC);
                    }

                    this.onDeleteProgressListener.onProgress(index, fileName, nFileSize, getPercentage(nCurrentRoofCnt));
                }

                nCurrentFileSize += nRest;

                if(this.onDeleteProgressListener != null) {
                    this.onDeleteProgressListener.onWriteFile(nCurrentFileSize, this.nTotalFileLength * 7);
                }
            } catch (Exception e) {
                try {
                    fos.close();
                } catch (IOException ee) {
                    ee.printStackTrace();
                }

                return false;
            }
        }

        try {
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * 랜덤으로 고른 1byte 값 하나로 실제 파일의 데이터를 원래 크기만큼 덮어쓴다.
     *
     * @param index
     *            : 파일 목록 내 순번
     * @param filename
     *            : 대상 파일
     * @param nFileSize
     *            : 덮어쓸 크기
     *
     * @return : <code>true</code>: 덮어쓰기 성공 (디렉터리는 건너뜀)
     * <code>false</code>: 덮어쓰기 실패
     */
    public boolean processWriteRandom1Byte(final int index, final File filename, final long nFileSize) {
        // Same block logic again, except that one random byte is drawn per pass and repeated
        // through the whole file.
        if(filename.isDirectory()) {
            return true;
        }

        try {
            fos = new FileOutputStream(filename);
        } catch (FileNotFoundException e) {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException ee) {
                ee.printStackTrace();
            }

            return false;
        }

        byte[] writebuff = new byte[BUFFSIZE];

        byte[] randombuf = new byte[1];

        Random sr = new Random();
        // Only the first byte is randomized; the buffer is then filled with it, so the entire pass
        // uses a single value.
        sr.nextBytes(randombuf);

        Arrays.fill(writebuff, randombuf[0x00]);

        int nRoof = (int) (nFileSize / (long) BUFFSIZE);
        int nRest = (int) (nFileSize % (long) BUFFSIZE);

        for (int i = 0; i < nRoof; i++) {
            try {
                fos.write(writebuff, 0x00, BUFFSIZE);
                fos.flush();

                nCurrentRoofCnt++;

                if(this.onDeleteProgressListener != null) {
                    String fileName = filename.getName();

                    if(Normalizer.isNormalized(fileName, Normalizer.Form.NFD)) {
                        fileName = Normalizer.normalize(fileName, Normalizer.Form.NFC);
                    }

                    this.onDeleteProgressListener.onProgress(index, fileName, nFileSize, getPercentage(nCurrentRoofCnt));
                }

                nCurrentFileSize += BUFFSIZE;

                if(this.onDeleteProgressListener != null) {
                    this.onDeleteProgressListener.onWriteFile(nCurrentFileSize, this.nTotalFileLength * 7);
                }
            } catch (Exception e) {
                try {
                    fos.close();
                } catch (IOException ee) {
                    ee.printStackTrace();
                }

                return false;
            }
        }

        if (nRest > 0) {
            try {
                fos.write(writebuff, 0x00, nRest);
                fos.flush();

                nCurrentRoofCnt++;

                if(this.onDeleteProgressListener != null) {
                    String fileName = filename.getName();

                    if(Normalizer.isNormalized(fileName, Normalizer.Form.NFD)) {
                        fileName = Normalizer.normalize(fileName, Normalizer.Form.NFC);
                    }

                    this.onDeleteProgressListener.onProgress(index, fileName, nFileSize, getPercentage(nCurrentRoofCnt));
                }

                nCurrentFileSize += nRest;

                if(this.onDeleteProgressListener != null) {
                    this.onDeleteProgressListener.onWriteFile(nCurrentFileSize, this.nTotalFileLength * 7);
                }
            } catch (Exception e) {
                try {
                    fos.close();
                } catch (IOException ee) {
                    ee.printStackTrace();
                }

                return false;
            }
        }

        try {
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * Calculate a percentage.
     *
     * @param nValue The current value.
     *
     * @return The percentage.
     */
    public int getPercentage(long nValue) {
        // Double division avoids an exception when nWillRoofCnt is 0: 0 / 0 gives NaN and the int
        // cast turns it into 0. Example: 7 of 21 blocks gives 33.
        return (int) ((double) nValue / nWillRoofCnt * 100.0);
    }

}
