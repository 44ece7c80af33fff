/*
 * Pairs a long index with a path string; both can be given at construction or set later, and the
 * no-argument constructor leaves nIdx at 0 and strPath null.
 */
package kr.co.zenrarex.flyingfile.domain;

/**
 * 전송 이력 삭제 Domain Class
 */
public class DeleteJobDomain {
    private long nIdx;

    private String strPath;

    public DeleteJobDomain()
    {
    }
    public DeleteJobDomain(long nIdx, String strPath)
    {
        this.nIdx = nIdx;
        this.strPath = strPath;
    }

    public long getnIdx() {
        return nIdx;
    }

    public void setnIdx(long nIdx) {
        this.nIdx = nIdx;
    }

    public String getStrPath() {
        return strPath;
    }

    public void setStrPath(String strPath) {
        this.strPath = strPath;
    }
}
