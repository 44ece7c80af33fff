/*
 * Builds the reply datagrams for the UDP message protocol. Each method makes a payload whose first
 * byte is a fixed command code. Some add a result byte and extra fields after it. The payload, the
 * caller's message domain and the sequence all go to makeDatagramPacket, which is inherited from
 * UDP. The builders keep no state between calls, so they can be called in any order on the shared
 * instance from getInstance.
 */
package kr.co.zenrarex.flyingfile.udp;

import java.net.DatagramPacket;
import java.nio.ByteBuffer;

import kr.co.zenrarex.flyingfile.util.Log;
import kr.co.zenrarex.util.UnitTransfer;

public class UDPMessageResponseFactory extends UDP {
    /**
     * Created lazily by getInstance; nothing else in this class assigns it.
     */
    private static UDPMessageResponseFactory instance;

    /**
     * The first call creates the instance and later calls return that same object.
     */
    public static UDPMessageResponseFactory getInstance() {
        if (instance == null) {
            instance = new UDPMessageResponseFactory();
        }

        return instance;
    }

    /**
     * The payload is the single command byte 14, with no result byte or body. The other
     * one-argument builders below have the same shape, each with its own code.
     */
    public DatagramPacket buildResponseAgentExit(UDPMessageDomain messageDomain, char sequence) {
        // make packet structure
        byte[] command = {14};

        Log.net("UDP", 14);

        // Make and Return DategramPacket
        return makeDatagramPacket(messageDomain, sequence, command);
    }

    public DatagramPacket buildResponseAgentLogout(UDPMessageDomain messageDomain, char sequence) {
        // make packet structure
        byte[] command = {16};

        Log.net("UDP", 16);

        // Make and Return DategramPacket
        return makeDatagramPacket(messageDomain, sequence, command);
    }

    public DatagramPacket buildResponsePasswordChange(UDPMessageDomain messageDomain, char sequence) {
        // make packet structure
        byte[] command = {18};

        // Make and Return DategramPacket
        return makeDatagramPacket(messageDomain, sequence, command);
    }

    public DatagramPacket buildResponseEmailChange(UDPMessageDomain messageDomain, char sequence) {
        // make packet structure
        byte[] command = {20};

        // Make and Return DategramPacket
        return makeDatagramPacket(messageDomain, sequence, command);
    }

    public DatagramPacket buildResponseDropAccount(UDPMessageDomain messageDomain, char sequence) {
        // make packet structure
        byte[] command = {22};

        // Make and Return DategramPacket
        return makeDatagramPacket(messageDomain, sequence, command);
    }

    public DatagramPacket buildResponseMobileFileDownload(UDPMessageDomain messageDomain, char sequence) {
        // make packet structure
        byte[] command = {102};

        Log.net("UDP", 102);

        // Wrapping the command in a ByteBuffer of the same size gives back an array with identical
        // content: allocate(1), put one byte, then array(). The payload is therefore just the byte
        // 102, as in the plain builders.
        ByteBuffer buffer = ByteBuffer.allocate(command.length);

        buffer.put(command);

        return makeDatagramPacket(messageDomain, sequence, buffer.array());
    }

    public DatagramPacket buildResponseMobileFileUpload(UDPMessageDomain messageDomain, char sequence) {
        // make packet structure
        byte[] command = {104};

        ByteBuffer buffer = ByteBuffer.allocate(command.length);

        buffer.put(command);

        return makeDatagramPacket(messageDomain, sequence, buffer.array());
    }

    public DatagramPacket buildResponseMobileFileDelete(UDPMessageDomain messageDomain, char sequence) {
        // make packet structure
        byte[] command = {-104};

        return makeDatagramPacket(messageDomain, sequence, command);
    }

    public DatagramPacket buildResponsePCReceivedPath(UDPMessageDomain messageDomain, char sequence) {
        // make packet structure
        byte[] command = {34};

        return makeDatagramPacket(messageDomain, sequence, command);
    }

    public DatagramPacket buildResponseMobileFilelistCancel(UDPMessageDomain messageDomain, char sequence) {
        // make packet structure
        byte[] command = {-122};

        return makeDatagramPacket(messageDomain, sequence, command);
    }

    public DatagramPacket buildResponseMobileFilelist(UDPMessageDomain messageDomain, char sequence) {
        // make packet structure
        byte[] command = {122};

        return makeDatagramPacket(messageDomain, sequence, command);
    }

    public DatagramPacket buildResponseMobileThumbnail(UDPMessageDomain messageDomain, char sequence) {
        // make packet structure
        byte[] command = {-114};

        return makeDatagramPacket(messageDomain, sequence, command);
    }

    /**
     * The payload is command 26 followed by the result byte. Only when code is 0x01 does it also
     * carry the length bytes from UnitTransfer.intToByteArray and then the message text.
     * errorMessage must be non-null in that case, because getBytes is called on it.
     */
    public DatagramPacket buildResponseCreateFolder(UDPMessageDomain messageDomain, char sequence, int code, String errorMessage) {

        byte[] command = {26};
        // The cast keeps only the low 8 bits of code, but the branch below tests the full int. For
        // example, 0x101 is sent as 0x01 yet takes the short two-byte form.
        byte[] result = {(byte) code};
        byte[] errorStr = null;
        byte[] length = null;
        ByteBuffer buf = null;



        if (code != 0x01) {
            buf = ByteBuffer.allocate(command.length + result.length);
            buf.put(command);
            buf.put(result);
        } else {
            try {
                // The length prefix counts encoded bytes, not characters. For example, "é" encodes
                // to 2 UTF-8 bytes, so the length field holds 2.
                errorStr = errorMessage.getBytes("utf-8");
            } catch (Exception e) {
                // If the UTF-8 lookup fails, the platform default charset is used instead. The
                // length below is taken from whichever bytes were actually produced.
                errorStr = errorMessage.getBytes();
            }
            length = UnitTransfer.getInstance().intToByteArray(errorStr.length);

            // The buffer is sized exactly, so array() returns only the body. For a 5-byte message
            // the size is 1 + 1 + length.length + 5.
            buf = ByteBuffer.allocate(command.length + result.length + length.length + errorStr.length);
            buf.put(command);
            buf.put(result);
            buf.put(length);
            buf.put(errorStr);
        }


        return makeDatagramPacket(messageDomain, sequence, buf.array());
    }

    /**
     * Same layout and rules as buildResponseCreateFolder, but with command 28: the message text is
     * appended only when code is 0x01.
     */
    public DatagramPacket buildResponseRenameFile(UDPMessageDomain messageDomain, char sequence, int code, String errorMessage) {
        // make packet structure
        byte[] command = {28};
        byte[] result = {(byte) code};
        byte[] errorStr = null;
        byte[] length = null;
        ByteBuffer buf = null;


        if (code != 0x01) {
            buf = ByteBuffer.allocate(command.length + result.length);
            buf.put(command);
            buf.put(result);
        } else {
            try {
                errorStr = errorMessage.getBytes("utf-8");
            } catch (Exception e) {
                errorStr = errorMessage.getBytes();
            }
            length = UnitTransfer.getInstance().intToByteArray(errorStr.length);

            buf = ByteBuffer.allocate(command.length + result.length + length.length + errorStr.length);
            buf.put(command);
            buf.put(result);
            buf.put(length);
            buf.put(errorStr);
        }

        return makeDatagramPacket(messageDomain, sequence, buf.array());
    }

    /**
     * The payload is command 40, the result byte, then max as encoded by
     * UnitTransfer.longtoByteArray; code 0x02 also appends used. code must be 0x01 or 0x02. Any
     * other value leaves buf null, and buf.array() then throws a NullPointerException.
     */
    public DatagramPacket buildStorageInformation(UDPMessageDomain messageDomain, char sequence, int code, long max, long used) {
        // make packet structure
        ByteBuffer buf = null;

        Log.i("UDP","모바일 스토리지 정보 요청에 대한 응답(40)");
        byte[] command = {40};
        byte[] result = {(byte) code};

        // max is encoded for both codes, but used is encoded only for 0x02, so used has no effect
        // when code is 0x01.
        byte[] max_byte = UnitTransfer.getInstance().longtoByteArray(max);

        if (code == 0x01) {
            buf = ByteBuffer.allocate(command.length + result.length + max_byte.length);
            buf.put(command);
            buf.put(result);
            buf.put(max_byte);
        } else if (code == 0x02) {
            byte[] used_byte = UnitTransfer.getInstance().longtoByteArray(used);
            buf = ByteBuffer.allocate(command.length + result.length + max_byte.length + used_byte.length);
            buf.put(command);
            buf.put(result);
            buf.put(max_byte);
            buf.put(used_byte);
        }


        return makeDatagramPacket(messageDomain, sequence, buf.array());
    }

    public DatagramPacket buildResponsePCReceiveCancle(UDPMessageDomain messageDomain, char sequence) {
        // make packet structure
        byte[] command = {-124};

        return makeDatagramPacket(messageDomain, sequence, command);
    }
}
