package ir;

import static org.junit.Assert.assertArrayEquals;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** The optional RC4 of the TCP transfer blocks: a known vector, and decrypting what was encrypted. */
public class CryptTest {

	@Test
	public void encryptsTheKnownRc4VectorAndDecryptsItBack() {
		Crypt sender = new Crypt();
		sender.init("Key".getBytes(StandardCharsets.US_ASCII));
		byte[] cipher = sender.encrypt("Plaintext".getBytes(StandardCharsets.US_ASCII));
		assertArrayEquals(new byte[] { (byte) 0xBB, (byte) 0xF3, 0x16, (byte) 0xE8, (byte) 0xD9, 0x40, (byte) 0xAF, 0x0A, (byte) 0xD3 }, cipher);

		Crypt receiver = new Crypt();
		receiver.init("Key".getBytes(StandardCharsets.US_ASCII));
		assertArrayEquals("Plaintext".getBytes(StandardCharsets.US_ASCII), receiver.decrypt(cipher));
	}
}
