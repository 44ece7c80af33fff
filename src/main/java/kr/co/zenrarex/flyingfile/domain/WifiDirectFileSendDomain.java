package kr.co.zenrarex.flyingfile.domain;

import java.io.BufferedOutputStream;

import kr.co.zenrarex.util.FileItemStringList;

/**
 * One phone-to-phone send: the expanded list of local paths (folders included), the index of the
 * path being sent, the position the current file is sent from, the stream to the peer and the
 * cancel flag every step of the send chain checks.
 */
public class WifiDirectFileSendDomain {

    private FileItemStringList<String> list_FileList = null;
    private int index = 0;
    private long filePointer = 0L;
    private volatile boolean isCancel = false;
    private BufferedOutputStream bos = null;

    public FileItemStringList<String> getList_FileList() {
        return list_FileList;
    }

    public void setList_FileList(FileItemStringList<String> list_FileList) {
        this.list_FileList = list_FileList;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public long getFilePointer() {
        return filePointer;
    }

    public void setFilePointer(long filePointer) {
        this.filePointer = filePointer;
    }

    public boolean isCancel() {
        return isCancel;
    }

    public void setCancel(boolean isCancel) {
        this.isCancel = isCancel;
    }

    public BufferedOutputStream getBos() {
        return bos;
    }

    public void setBos(BufferedOutputStream bos) {
        this.bos = bos;
    }
}
