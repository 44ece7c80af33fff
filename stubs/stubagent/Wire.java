/*
 * Stands in for the user's PC agent program, which can't be had here (part of the agent
 * replacement, see Agent). This file holds the wire format as the app's code reads and writes it,
 * and the byte-order decision, in one place.
 *
 * Byte order, decided from the app's code:
 * - Every int the phone writes is big-endian: UnitTransfer.intToByteArray(int) calls order() after
 *   putInt(), which changes nothing, and the file says so. Longs (longtoByteArray) and chars
 *   (chartoByteArray) are big-endian too. The agent reads all of them big-endian.
 * - The phone reads the agent's 4-byte fields two ways: with byteArrayToInt(bytes, BIG_ENDIAN) in
 *   some places (folder list in transfer 144, push count and folder 190, the resume index) and
 *   with plain byteArrayToInt(bytes), which is little-endian, in others (UDP 25/27/33/38/108/121
 *   lengths, PC list 153, the last frame 253, push 100/101 and pull 150 path lengths, thumbnail
 *   and delete requests). The same readers name BIG_ENDIAN where they want it, so the
 *   little-endian reads are the agent's own format (a PC program writing its native order), not a
 *   slip: the agent writes those fields little-endian (le32) and the others big-endian (be32).
 */
package stubagent;

import ir.Crypt;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

final class Wire {
	/** Frame types of FileTransfer. */
	static final int DATA = 250, DATA_END = 253, READ_JUMP = 254, READ_ERROR = 255;
	/** FileTransfer.BUFFSIZE: the block each 250 frame carries. */
	static final int BLOCK = 256 * 1024;

	private Wire() {
	}

	/** A 4-byte field the app reads with UnitTransfer.byteArrayToInt(byte[]) (little-endian). */
	static byte[] le32(int v) {
		return new byte[]{(byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24)};
	}

	/** A 4-byte field the app reads with ByteOrder.BIG_ENDIAN. */
	static byte[] be32(int v) {
		return new byte[]{(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
	}

	static byte[] be64(long v) {
		byte[] b = new byte[8];
		for (int i = 0; i < 8; i++) b[i] = (byte) (v >> (56 - 8 * i));
		return b;
	}

	static byte[] be16(int v) {
		return new byte[]{(byte) (v >> 8), (byte) v};
	}

	static byte[] utf8(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	static String str(byte[] b) {
		return new String(b, StandardCharsets.UTF_8);
	}

	/** Builds a byte array from bytes, byte[] and Integer (one byte each) parts. */
	static byte[] cat(Object... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Object p : parts) {
			if (p instanceof byte[]) out.write((byte[]) p, 0, ((byte[]) p).length);
			else out.write(((Number) p).intValue());
		}
		return out.toByteArray();
	}

	/** [len1][utf-8 text]: the e-mail and id fields of the UDP messages. */
	static byte[] short8(String s) {
		byte[] b = utf8(s);
		return cat(b.length, b);
	}

	// ---- streams ----

	static void readFully(InputStream in, byte[] b) throws IOException {
		int off = 0;
		while (off < b.length) {
			int n = in.read(b, off, b.length - off);
			if (n < 0) throw new EOFException();
			off += n;
		}
	}

	static byte[] read(InputStream in, int n) throws IOException {
		if (n < 0 || n > 64 * 1024 * 1024) throw new IOException("bad length " + n);
		byte[] b = new byte[n];
		readFully(in, b);
		return b;
	}

	static int u8(InputStream in) throws IOException {
		int v = in.read();
		if (v < 0) throw new EOFException();
		return v;
	}

	static int readBe32(InputStream in) throws IOException {
		byte[] b = read(in, 4);
		return (b[0] & 0xff) << 24 | (b[1] & 0xff) << 16 | (b[2] & 0xff) << 8 | (b[3] & 0xff);
	}

	static long readBe64(InputStream in) throws IOException {
		return be64(read(in, 8), 0);
	}

	static long be64(byte[] b, int off) {
		long v = 0;
		for (int i = 0; i < 8; i++) v = v << 8 | (b[off + i] & 0xff);
		return v;
	}

	static int be32(byte[] b, int off) {
		return (b[off] & 0xff) << 24 | (b[off + 1] & 0xff) << 16 | (b[off + 2] & 0xff) << 8 | (b[off + 3] & 0xff);
	}

	// ---- datagrams ----

	/** Agent -> phone: [CRC32 of the rest as an 8-byte BE long][seq 2 BE][op][body]. */
	static byte[] datagram(int seq, int op, byte[] body) {
		byte[] rest = cat(be16(seq), op, body);
		CRC32 crc = new CRC32();
		crc.update(rest, 0, rest.length);
		return cat(be64(crc.getValue()), rest);
	}

	/** A phone -> agent datagram: [CRC32 8][0x00][seq 2][op][body] (UDP.makeDatagramPacket, direct). */
	static final class Message {
		final int seq, op;
		final byte[] body;

		Message(int seq, int op, byte[] body) {
			this.seq = seq;
			this.op = op;
			this.body = body;
		}
	}

	/** Null for a datagram that is too short or whose CRC does not match. */
	static Message parse(byte[] data, int length) {
		if (length < 12) return null;
		CRC32 crc = new CRC32();
		crc.update(data, 8, length - 8);
		if (crc.getValue() != be64(data, 0)) return null;
		int seq = (data[9] & 0xff) << 8 | (data[10] & 0xff);
		byte[] body = new byte[length - 12];
		System.arraycopy(data, 12, body, 0, body.length);
		return new Message(seq, data[11] & 0xff, body);
	}

	/** Reads the fields of a message body in order. */
	static final class Reader {
		final byte[] b;
		int pos;

		Reader(byte[] b) {
			this.b = b;
		}

		int u8() {
			return b[pos++] & 0xff;
		}

		int be16() {
			int v = (b[pos] & 0xff) << 8 | (b[pos + 1] & 0xff);
			pos += 2;
			return v;
		}

		int be32() {
			int v = Wire.be32(b, pos);
			pos += 4;
			return v;
		}

		String text(int n) {
			String s = new String(b, pos, n, StandardCharsets.UTF_8);
			pos += n;
			return s;
		}

		/** [len1][text] */
		String short8() {
			return text(u8());
		}

		int left() {
			return b.length - pos;
		}
	}

	// ---- file frames (FileTransfer.sendFile / receiveFile) ----

	/**
	 * Sends what is left in src as the app's frames: [250][256 KiB] for each full block that is
	 * not the last, then [253][len le32][data]; each block through a fresh RC4 when crypt is on, as
	 * FileTransfer does. remaining is the byte count left in src.
	 */
	static void sendFrames(OutputStream out, InputStream src, long remaining, boolean crypt) throws IOException {
		byte[] block = new byte[BLOCK];
		while (true) {
			int n = 0;
			while (n < BLOCK) {
				int r = src.read(block, n, BLOCK - n);
				if (r < 0) break;
				n += r;
			}
			remaining -= n;
			byte[] data = n == BLOCK ? block : java.util.Arrays.copyOf(block, n);
			if (crypt) data = new Crypt().encrypt(data);
			if (n == BLOCK && remaining > 0) {
				out.write(DATA);
				out.write(data, 0, BLOCK);
			} else {
				out.write(DATA_END);
				out.write(le32(n));
				out.write(data, 0, n);
				out.flush();
				return;
			}
		}
	}

	/**
	 * Reads the phone's frames into dst until the last one. The phone writes the 253 length with
	 * intToByteArray, so it is read big-endian. Returns the byte count, or -1 when the phone sent
	 * 255 (its read error) or 254 (skip).
	 */
	static long receiveFrames(InputStream in, OutputStream dst, boolean crypt) throws IOException {
		long total = 0;
		while (true) {
			int type = u8(in);
			if (type == DATA) {
				byte[] data = read(in, BLOCK);
				if (crypt) data = new Crypt().decrypt(data);
				dst.write(data);
				total += BLOCK;
			} else if (type == DATA_END) {
				int n = readBe32(in);
				if (n < 0 || n > BLOCK) throw new IOException("bad last frame length " + n);
				byte[] data = read(in, n);
				if (crypt) data = new Crypt().decrypt(data);
				dst.write(data);
				return total + n;
			} else if (type == READ_ERROR || type == READ_JUMP) {
				return -1;
			} else {
				throw new IOException("unexpected frame type " + type);
			}
		}
	}
}
