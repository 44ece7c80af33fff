package kr.co.zenrarex.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * <PRE>
 * 1. 개요 : TCP/IP 기능 담당
 * 2. 처리내용 :
 * </PRE>
 */
public class TcpUtil {

    /**
     * 스트림에서 nLen 바이트를 모두 읽을 때까지 수신한다.
     * @param nLen 읽을 바이트 수
     * @param in 입력 스트림
     * @param abData 수신 버퍼
     * @return 모두 읽으면 true, 스트림이 끝나면 false
     */
    public boolean recv(int nLen, InputStream in, byte [] abData) throws IOException
    {
        int n = nLen;
        int nOffset = 0;
        int nBytes = 0;
        // A zero or negative nLen returns true without reading.
        while (0 < n)
        {
            // read may return fewer bytes than asked, so the offset advances until all nLen
            // arrive; -1 at end of stream ends the loop.
            nBytes = in.read(abData, nOffset, n);
            if (0 < nBytes)
            {
                n -= nBytes;
                nOffset += nBytes;
            }
            else
            {
                return false;
            }
        }

        return true;
    }
}
