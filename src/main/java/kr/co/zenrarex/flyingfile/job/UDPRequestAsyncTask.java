/*
 * Waits on a STUN-connected UDP socket for datagrams that pass a CRC check and carry message code
 * 112. Each time one arrives, it hands the socket and the public endpoint to a callback.
 * doInBackground loops until receive throws, returning CONNECT_STUN_FAIL on a timeout and
 * CONNECT_STUN_ERROR on any other exception.
 */
package kr.co.zenrarex.flyingfile.job;

import android.content.Context;
import android.os.AsyncTask;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;
import java.util.zip.CRC32;

import kr.co.zenrarex.flyingfile.callback.StunMessageRequestCallback;
import kr.co.zenrarex.flyingfile.domain.PCAgentNetworkInfoDomain;
import kr.co.zenrarex.flyingfile.rudp.stun.PublicEndPoint;
import kr.co.zenrarex.flyingfile.rudp.stun.StunClient;
import kr.co.zenrarex.flyingfile.rudp.util.Utils;
import kr.co.zenrarex.flyingfile.util.Installation;
import kr.co.zenrarex.flyingfile.util.Log;
import kr.co.zenrarex.util.HashUtil;

public class UDPRequestAsyncTask extends AsyncTask<Void, Void, Integer> {
    private PCAgentNetworkInfoDomain mInfo = null;
    private Context mContext = null;
    private StunMessageRequestCallback listner = null;

    DatagramSocket socket = null;
    PublicEndPoint endpoint = null;

    /**
     * FAIL and ERROR are returned from doInBackground, while SUCCESS is passed only to the
     * callback.
     */
    protected static final int CONNECT_SUCCESS_STUN = 6;
    protected static final int CONNECT_STUN_FAIL = 7;
    protected static final int CONNECT_STUN_DENY = 8;
    protected static final int CONNECT_STUN_ERROR = 9;

    public UDPRequestAsyncTask(PCAgentNetworkInfoDomain info, Context context, StunMessageRequestCallback callback) {
        this.mInfo = info;
        this.mContext = context;
        this.listner = callback;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Integer doInBackground(Void... params) {
        String macAddress = mInfo.getStrMac();

        // The client id is the installation id with hyphens removed, passed through
        // HashUtil.testSHA256.
        String id = Installation.id(mContext).replace("-", "");
        id = HashUtil.getInstance().testSHA256(id);

        try {
            StunClient client = new StunClient(id, 5000);
            socket = client.connectUDP(macAddress);

            byte[] recvMessage = new byte[1024];
            DatagramPacket recvPacket = new DatagramPacket(recvMessage, recvMessage.length);

            while (true) {
                socket.receive(recvPacket);

                // Copies only the received length, because the 1024-byte buffer can still hold
                // bytes from earlier, longer packets.
                byte[] buf = new byte[recvPacket.getLength()];
                System.arraycopy(recvPacket.getData(), 0, buf, 0, buf.length);
                endpoint = client.getEndPoint();

                {
                    int offset = 0;
                    // 8-byte CRC32 header followed by the message body
                    byte[] header = new byte[8];
                    System.arraycopy(buf, offset, header, 0, header.length);
                    offset += header.length;

                    CRC32 crc = new CRC32();
                    crc.update(buf, offset, buf.length - offset);

                    // The first 8 bytes must equal the CRC32 of everything after them, and
                    // datagrams that fail are dropped silently. A datagram shorter than 8 bytes
                    // makes arraycopy throw, which ends the task with CONNECT_STUN_ERROR.
                    if (crc.getValue() != Utils.byteArraytoLong(header)) {
                        continue;
                    }

                    byte body[] = new byte[1];
                    System.arraycopy(buf, offset, body, 0, body.length);

                    // Read as unsigned, e.g. byte 0xF0 is -16 and becomes 240.
                    int nMessageCode = body[0];
                    if (nMessageCode < 0) {
                        nMessageCode = nMessageCode + 256;
                    }

                    Log.d("KHY", "UDPRequestAsyncTask: " + nMessageCode);

                    // 해당 메시지 이외의 STUN 메시지는 AsyncTask로 직접 처리하지 않는다!!
                    if (nMessageCode != 112) {
                        continue;
                    }

                    // The loop continues after the callback, so the same socket can be reported
                    // again for later 112 messages.
                    if(listner != null) {
                        listner.onRequestStunDatagram(socket,CONNECT_SUCCESS_STUN, endpoint);
                    }

                }
            }
        } catch (SocketTimeoutException e) {
            return CONNECT_STUN_FAIL;
        } catch (Exception e) {
            return CONNECT_STUN_ERROR;
        }
    }

    @Override
    protected void onPostExecute(Integer integer) {
        super.onPostExecute(integer);
    }
}
