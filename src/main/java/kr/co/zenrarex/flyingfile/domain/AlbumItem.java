/*
 * Stores a path, a folder name taken from its last segment, a count that starts at 1 and rises by
 * one per addCnt call, and a check flag.
 */
package kr.co.zenrarex.flyingfile.domain;

import java.io.Serializable;

/**
 * 단말기 앨범 공용 Domain Class
 */
public class AlbumItem implements Serializable {
    String pullPath;
    String folderName;

    int cnt = 1;

    boolean isCheck = false;

    public AlbumItem() {
    }

    /**
     * The name is the text after the last "/", e.g. "/sdcard/DCIM/Camera" gives "Camera"; with no
     * "/", substring(-1) throws and the whole path is used.
     */
    public AlbumItem(String pullPath) {
        String folderName;
        try {
            folderName = pullPath.substring(pullPath.lastIndexOf("/"), pullPath.length());
        } catch (Exception e) {
            folderName = pullPath;
        }
        this.folderName = folderName.replace("/", "");
        this.pullPath = pullPath;
    }

    public void addCnt() {
        cnt++;
    }

    public String getPullPath() {
        return pullPath;
    }

    public String getFolderName() {
        return folderName;
    }

    public int getCnt() {
        return cnt;
    }

    public void setCnt(final int cnt) {
        this.cnt = cnt;
    }

    public boolean isCheck() {
        return isCheck;
    }

    public void setCheck(final boolean check) {
        isCheck = check;
    }
}
