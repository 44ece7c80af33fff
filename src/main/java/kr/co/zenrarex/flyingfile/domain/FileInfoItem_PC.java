/*
 * Describes one file entry whose absolute path uses backslash separators, along with a date, a
 * size as a numeric string, a type string, and check, dot and relative-path fields. The file name
 * and parent folder are derived from the path on demand, and directory status comes from the type
 * string.
 */
package kr.co.zenrarex.flyingfile.domain;

import java.io.Serializable;

import kr.co.zenrarex.util.FileTypeUtil;

/**
 * PC 상의 파일 정보를 담는 Domain Class
 */
public class FileInfoItem_PC implements Serializable {
    private String str_FileAbsolutePath;
    private String FileName;
    private String str_FileDate;
    private String str_FileSize; // 파일 사이즈 (숫자 문자열)
    private String str_FileType;
    private boolean isDirectory;
    private boolean isCheck;
    private String relativePath;
    private boolean isDot;

    /**
     * 파일 정보 Import Constructor
     *
     * @param str_FileAbsolutePath PC 상의 파일의 ABS 경로
     * @param str_FileDate         파일 날짜
     * @param str_FileSize         파일 사이즈
     * @param str_FileType         파일 Type
     * @param isDir                파일 타입 Directory 여부
     */
    public FileInfoItem_PC(String str_FileAbsolutePath, String str_FileDate, String str_FileSize,
                           String str_FileType, boolean isDir) {
        this.str_FileAbsolutePath = str_FileAbsolutePath;
        this.str_FileDate = str_FileDate;
        this.str_FileSize = str_FileSize;
        this.str_FileType = str_FileType;
        this.isDirectory = isDir;
        this.isCheck = false;
    }

    public String getRelativePath()
    {
        return relativePath;
    }

    public void setRelativePath(String relativePath)
    {
        this.relativePath = relativePath;
    }

    public boolean isDot() {
        return isDot;
    }

    public void setDot(boolean dot) {
        isDot = dot;
    }

    public FileInfoItem_PC() {

    }

    public String getStr_FileAbsolutePath() {
        return str_FileAbsolutePath;
    }

    public void setStr_FileAbsolutePath(String str_FileAbsolutePath) {
        this.str_FileAbsolutePath = str_FileAbsolutePath;
    }

    public String getStr_FileDate() {
        return str_FileDate;
    }

    public void setStr_FileDate(String str_FileDate) {
        this.str_FileDate = str_FileDate;
    }

    public String getStr_FileSize() {
        return str_FileSize;
    }

    public void setStr_FileSize(String str_FileSize) {
        this.str_FileSize = str_FileSize;
    }

    public String getStr_FileType() {
        return str_FileType;
    }

    public void setStr_FileType(String str_FileType) {
        this.str_FileType = str_FileType;
    }

    // Directory 여부는 파일 Type 문자열로 판단
    public boolean isDirectory() {
        new FileTypeUtil();
        // The isDirectory field from the constructor or setDirectory is not read; only the exact,
        // case-sensitive type "Folder" returns true, and a null type returns false.
        if (this.getStr_FileType() != null && this.getStr_FileType().equals("Folder"))
            return true;
        else
            return false;
    }

    public void setDirectory(boolean isDirectory) {
        this.isDirectory = isDirectory;
    }

    public String getFileName() {
        // Without an explicit name, the last backslash-separated segment is returned, e.g.
        // "C:\docs\report.txt" gives "report.txt"; a path with no backslash is returned whole.
        if (FileName == null) {
            String[] arr = this.str_FileAbsolutePath.split("\\\\");
            return arr[arr.length - 1];
        }
        return FileName;
    }

    public void setFileName(String fileName) {
        FileName = fileName;
    }

    public long get_Integer_FileSize() {

        // Long.parseLong throws NumberFormatException when the size string is null or not a plain
        // decimal number, such as "1.5" or "12 KB".
        return Long.parseLong(getStr_FileSize());
    }

    public boolean isCheck() {
        return isCheck;
    }

    public void setCheck(boolean isCheck) {
        this.isCheck = isCheck;
    }

    public String getParent() {
        String path = getStr_FileAbsolutePath();
        // E.g. "C:\docs\report.txt" gives "C:\docs"; a path with no backslash has no parent and
        // yields "root".
        int split_idx = path.lastIndexOf("\\");

        if (split_idx < 0)
            return "root";

        return path.substring(0, split_idx);
    }

    /**
     * A fixed serialVersionUID keeps serialized instances readable after compatible changes to the
     * class.
     */
    private static final long serialVersionUID = -2508478104936714824L;

}
