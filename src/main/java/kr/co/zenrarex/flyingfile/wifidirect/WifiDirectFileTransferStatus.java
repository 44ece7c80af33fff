/*
 * Plain mutable counters with no locking. WifiDirectFileSender.sendFile adds each written block's
 * length to the current size, then passes the file name, both counts and both sizes to the
 * handler's progress message.
 */
package kr.co.zenrarex.flyingfile.wifidirect;

/**
 * Progress counters of one phone-to-phone send, carried from step to step of the send chain.
 * Sizes are in bytes. The current size includes the bytes skipped by a resume.
 */
public class WifiDirectFileTransferStatus {

    /**
     * Goes with nCurrentSendCount into every progress message, and sendFile never changes either
     * count, so the caller must set them.
     */
    private int nTotalSendCount = 0;
    private int nCurrentSendCount = 0;
    private int nJumpSendCount = 0;
    private long nTotalSendSize = 0;
    /**
     * Grows by each data frame's length; a progress report goes out at most every 200 ms and once
     * more when a file ends.
     */
    private long nCurrentSendSize = 0;
    /**
     * Starts non-null so a report made before setStrFileName still passes a string.
     */
    private String strFileName = "";

    public int getnTotalSendCount() {
        return nTotalSendCount;
    }

    public void setnTotalSendCount(int nTotalSendCount) {
        this.nTotalSendCount = nTotalSendCount;
    }

    public int getnCurrentSendCount() {
        return nCurrentSendCount;
    }

    public void setnCurrentSendCount(int nCurrentSendCount) {
        this.nCurrentSendCount = nCurrentSendCount;
    }

    public int getnJumpSendCount() {
        return nJumpSendCount;
    }

    public void setnJumpSendCount(int nJumpSendCount) {
        this.nJumpSendCount = nJumpSendCount;
    }

    public long getnTotalSendSize() {
        return nTotalSendSize;
    }

    public void setnTotalSendSize(long nTotalSendSize) {
        this.nTotalSendSize = nTotalSendSize;
    }

    public long getnCurrentSendSize() {
        return nCurrentSendSize;
    }

    public void setnCurrentSendSize(long nCurrentSendSize) {
        this.nCurrentSendSize = nCurrentSendSize;
    }

    public String getStrFileName() {
        return strFileName;
    }

    public void setStrFileName(String strFileName) {
        this.strFileName = strFileName;
    }
}
