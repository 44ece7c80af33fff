package kr.co.zenrarex.flyingfile.filetransfer;

import android.annotation.SuppressLint;
import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.NetworkInterface;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Enumeration;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kr.co.zenrarex.flyingfile.FlyingFileApplication;
import kr.co.zenrarex.flyingfile.component.service.BackgroundService;
import kr.co.zenrarex.flyingfile.util.Log;
import kr.co.zenrarex.flyingfile.udp.UDP;

@SuppressLint({ "NewApi", "TrulyRandom", "Assert" })
public class AESCrypt {

	private final boolean DEBUG;
	protected byte [] password;
	BackgroundService service =	null;
	protected Cipher cipher;
	protected Mac hmac;
	protected MessageDigest digest;
	protected SecureRandom random;
	protected SecretKeySpec aesKey1, aesKey2;
	protected IvParameterSpec ivSpec1, ivSpec2;

	protected static final int BLOCK_SIZE = 16; // AES block size in bytes
	protected static final int KEY_SIZE = 32; // AES key size in bytes
	protected static final int SHA_SIZE = 32; // SHA-256 digest size in bytes

	protected static final String CRYPT_ALG = "AES";
	protected static final String HMAC_ALG = "HmacSHA256";
	protected static final String DIGEST_ALG = "SHA-256";
	private static final String RANDOM_ALG = "SHA1PRNG";
	private static final String CRYPT_TRANS = CRYPT_ALG + "/CBC/NoPadding";

	private static final byte[] DEFAULT_MAC =
			new byte[] { 0x01, 0x23, 0x45, 0x67, (byte)0x89, (byte)0xAB, (byte)0xCD, (byte)0xEF };

	private static final String JCE_EXCEPTION_MESSAGE = "Please make sure \"Java Cryptography Extension " +
			"(JCE) Unlimited Strength Jurisdiction Policy Files\" (http://java.sun.com/javase/downloads/index.jsp) " +
			"is installed on your JRE.";

	@SuppressLint("TrulyRandom")
	public AESCrypt(BackgroundService service, boolean enableDebug, String password) {
		this.service	=	service;
		this.DEBUG = enableDebug;

		// Set password
		try {
			setPassword(password);

			// Initialize ciphers, etc
			random = SecureRandom.getInstance(RANDOM_ALG);
			digest = MessageDigest.getInstance(DIGEST_ALG);
			cipher = Cipher.getInstance(CRYPT_TRANS);
			hmac = Mac.getInstance(HMAC_ALG);

		} catch (GeneralSecurityException e) {
			// This should never happen
		}
		catch (UnsupportedEncodingException e) {
			// This should never happen
			e.printStackTrace();
		}
	}

	protected void debug(String message)
	{
		if (DEBUG) {
			System.out.println("[DEBUG] " + message);
		}
	}


	protected void debug(String message, byte [] buffer)
	{
		if (DEBUG) {
			StringBuilder sb = new StringBuilder("[DEBUG] " + message + "[");
			for (int i = 0; i < buffer.length; ++i) {
				sb.append(buffer[i]);
				sb.append(((i < buffer.length - 1) ? ", " : "]"));
			}
			System.out.println(sb.toString());
		}
	}


	protected byte [] generateRandomBytes(int num)
	{
		byte [] result = new byte[num];
		random.nextBytes(result);
		return result;
	}

	protected void digestRandomBytes(byte [] bytes, int iterations)
	{
		digest.reset();
		digest.update(bytes);
		for (int i = 0; i < iterations; ++i) {
			random.nextBytes(bytes);
			digest.update(bytes);
		}
		byte[] d = digest.digest();
		System.arraycopy(d, 0, bytes, 0, bytes.length);
	}


	protected byte [] generateIv1()
	{
		byte [] iv = new byte[BLOCK_SIZE];
		long ts = System.currentTimeMillis();
		byte [] mac = null;

		try {
			// Get currently available mac addresses. No NICs available = may throw an exception
			for (Enumeration<NetworkInterface> e = NetworkInterface.getNetworkInterfaces(); mac == null && e.hasMoreElements(); ) {
				NetworkInterface iface = e.nextElement();
				mac = iface.getHardwareAddress();
			}
		} catch (Exception e) {
			// no NICs?
		}

		// No mac addresses available, use default
		if (mac == null) {
			mac = DEFAULT_MAC;
		}

		// Add timestamp (little endian)
		for (int i = 0; i < 8; ++i) {
			iv[i] = (byte)(ts >> (i * 8));
		}

		// Add mac
		System.arraycopy(mac, 0, iv, 8, mac.length);

		// Rounds of SHA-256
		digestRandomBytes(iv, 256);

		return iv;
	}


	protected byte [] generateAESKey1(byte [] k, byte [] p)
	{
		byte [] key = new byte[KEY_SIZE];
		System.arraycopy(k, 0, key, 0, k.length);
		for (int i = 0; i < 8192; ++i) {
			digest.reset();
			digest.update(key);
			digest.update(p);
			key = digest.digest();
		}
		return key;
	}


	protected byte [] generateIV2()
	{
		byte [] result = generateRandomBytes(BLOCK_SIZE);
		digestRandomBytes(result, 256);
		return result;
	}


	protected byte [] generateAESKey2()
	{
		byte [] result = generateRandomBytes(KEY_SIZE);
		digestRandomBytes(result, 32);
		return result;
	}


	protected void readBytes(InputStream in, byte [] buffer) throws IOException
	{
		int n = in.read(buffer);
		if (n != buffer.length) {
			throw new IOException("Unexpected end of file");
		}
	}


	public void setPassword(String password) throws UnsupportedEncodingException
	{
		byte[] passbytes = password.getBytes("UTF-8");
		ByteBuffer pwb = ByteBuffer.allocate(passbytes.length * 2);
		pwb.put(passbytes);

		for (int i = 0; i < passbytes.length; ++i) {
			pwb.put((byte)0);
		}

		this.password = pwb.array();
		this.debug("Password set");
	}

	public void encrypt(int version, String srcFilePath, String dstFilePath) throws IOException, GeneralSecurityException
	{
		BufferedInputStream in = null;
		BufferedOutputStream out = null;

		try {
			in = new BufferedInputStream(new FileInputStream(srcFilePath));
			debug("Opened for reading: " + srcFilePath);
			out = new BufferedOutputStream(new FileOutputStream(dstFilePath));
			debug("Opened for writing: " + dstFilePath);
			this.encrypt(version, in, out);
		} finally {
			if (in != null) {
				in.close();
			}
			if (out != null) {
				out.close();
			}
		}
	}



	public void encrypt(int version, InputStream in, OutputStream out) throws IOException, GeneralSecurityException
	{
		try {
			// Generate IV1 and initialize cipher
			ivSpec1 = new IvParameterSpec(this.generateIv1());
			aesKey1 = new SecretKeySpec(this.generateAESKey1(ivSpec1.getIV(), password), CRYPT_ALG);

			// Generate IV2 and aesKey2 and initialize hmac
			ivSpec2 = new IvParameterSpec(this.generateIV2());
			aesKey2 = new SecretKeySpec(this.generateAESKey2(), CRYPT_ALG);

			debug("IV1: ", ivSpec1.getIV());
			debug("AES1: ", aesKey1.getEncoded());
			debug("IV2: ", ivSpec2.getIV());
			debug("AES2: ", aesKey2.getEncoded());

			// Write CRYPT_ALG, file version and reserved byte
			out.write(CRYPT_ALG.getBytes("UTF-8"));
			out.write(version);
			out.write(0);

			if (version == 2) {
				// Write an empty extension (AES version 2)
				out.write(0);
				out.write(0);
			}

			// Write IV1
			out.write(ivSpec1.getIV());

			// IV2 and AES-key2 to buffer
			byte [] buffer = new byte[BLOCK_SIZE + KEY_SIZE];
			cipher.init(Cipher.ENCRYPT_MODE, aesKey1, ivSpec1);
			cipher.update(ivSpec2.getIV(), 0, ivSpec2.getIV().length, buffer);
			cipher.doFinal(aesKey2.getEncoded(), 0, aesKey2.getEncoded().length, buffer, BLOCK_SIZE);

			out.write(buffer);

			debug("IV2 + AES2 ciphertext: ", buffer);

			// HMAC1
			hmac.init(new SecretKeySpec(aesKey1.getEncoded(), HMAC_ALG));
			buffer = hmac.doFinal(buffer);

			out.write(buffer);

			debug("HMAC1: ", buffer);

			// initialize cipher and mac with AES-key2 and IV2
			cipher.init(Cipher.ENCRYPT_MODE, aesKey2, ivSpec2);
			hmac.init(new SecretKeySpec(aesKey2.getEncoded(), HMAC_ALG));

			int n = 0;
			int lastRead = 0;
			byte [] block = new byte[BLOCK_SIZE];
			while ((n = in.read(block)) > 0) {
				cipher.update(block, 0, BLOCK_SIZE, block);
				hmac.update(block);
				out.write(block);
				lastRead = n;
			}

			// write last block size mod 16
			out.write(lastRead % BLOCK_SIZE);

			debug("Last block size mod 16: " + lastRead%BLOCK_SIZE);

			// write mac after encrypted data
			buffer = hmac.doFinal();
			out.write(buffer);

			debug("HMAC2: ", buffer);

		} catch (InvalidKeyException e) {
			throw new GeneralSecurityException(JCE_EXCEPTION_MESSAGE, e);
		}
	}

	public void decrypt(String srcFilePath, String dstFilePath) throws IOException, GeneralSecurityException
	{
		BufferedInputStream in = null;
		BufferedOutputStream out = null;

		try {
			in = new BufferedInputStream(new FileInputStream(srcFilePath));
			debug("Opened for reading: " + srcFilePath);
			out = new BufferedOutputStream(new FileOutputStream(dstFilePath));
			debug("Opened for writing: " + dstFilePath);
			decrypt(new File(srcFilePath).length(), in, out);
		} finally {
			if (in != null) {
				in.close();
			}
			if (out != null) {
				out.close();
			}
		}
	}


	public void	decrypt(long srcFileSize, InputStream in, OutputStream out) throws IOException, GeneralSecurityException
	{
		try {
			byte [] buffer = new byte[3];
			// header, IV1, encrypted IV2 + AES-key2, HMAC1, last block size byte and HMAC2
			long msgOffset = 3L + 1L + 1L + BLOCK_SIZE + BLOCK_SIZE + KEY_SIZE + SHA_SIZE + 1L + SHA_SIZE;

			// Read in and verify CRYPT_ALG
			this.readBytes(in, buffer);

			if (!(new String(buffer, "UTF-8")).equals(CRYPT_ALG)) {
				throw new IOException("Invalid file header");
			}

			// Read in file version (1 byte)
			int version = in.read();

			if (version < 1 || version > 2) {
				throw new IOException("Unsupported version number: " + version);
			}

			debug("Version: " + version);

			// Reserved byte
			in.read();

			if (version == 2) {
				// extension length (2 bytes)
				byte [] lenBytes = new byte[2];
				int extLength = 0;
				do {
					this.readBytes(in, lenBytes);
					extLength = ((lenBytes[0] & 0xFF) << 8) | (lenBytes[1] & 0xFF);
					if (in.skip(extLength) != extLength) {
						throw new IOException("Unexpected end of extension");
					}

					// total bytes: 2 for length field + extension length
					msgOffset += 2 + extLength;

					debug("Skipped extension sized: " + extLength);

				} while (extLength != 0);
			}

			// read in IV1 (16 bytes)
			byte [] iv1 = new byte [BLOCK_SIZE];
			this.readBytes(in, iv1);
			ivSpec1 = new IvParameterSpec(iv1);

			// generate AES-key1 with password and IV1; initialize cipher and mac
			aesKey1 = new SecretKeySpec(this.generateAESKey1(ivSpec1.getIV(), password), CRYPT_ALG);

			debug("IV1: ", ivSpec1.getIV());
			debug("AES1: ", aesKey1.getEncoded());

			cipher.init(Cipher.DECRYPT_MODE, aesKey1, ivSpec1);

			// read in encrypted IV2 (16 bytes) + encrypted AES-key2 (32 bytes)
			buffer = new byte [BLOCK_SIZE + KEY_SIZE];
			this.readBytes(in, buffer);

			debug("IV2 + AES2 ciphertext: ", buffer);

			// decrypt IV2 + AES-key2
			byte [] keys = cipher.doFinal(buffer);

			ivSpec2 = new IvParameterSpec(keys, 0, BLOCK_SIZE);
			aesKey2 = new SecretKeySpec(keys, BLOCK_SIZE, KEY_SIZE, CRYPT_ALG);

			debug("IV2: ", ivSpec2.getIV());
			debug("AES2: ", aesKey2.getEncoded());

			// HMAC1
			hmac.init(new SecretKeySpec(aesKey1.getEncoded(), HMAC_ALG));
			buffer = hmac.doFinal(buffer);

			byte [] mac =  new byte[SHA_SIZE];
			this.readBytes(in, mac);

			if (!Arrays.equals(buffer, mac)) {
				throw new IOException("Message has been altered or password incorrect");
			}

			debug("HMAC1: ", mac);

			// Actual file payload size in bytes
			long payloadSize = srcFileSize - msgOffset;

			if (payloadSize%BLOCK_SIZE != 0) {
				throw new IOException("Input file is corrupt");
			} else if (payloadSize == 0) {
				// Empty payload: skip the last block size byte
				in.read();
			}

			debug("Payload size: " + payloadSize);

			// initialize cipher and mac with AES-key2 and IV2
			cipher.init(Cipher.DECRYPT_MODE, aesKey2, ivSpec2);
			hmac.init(new SecretKeySpec(aesKey2.getEncoded(), HMAC_ALG));

			byte [] block = new byte[BLOCK_SIZE];
			byte [] workingBlock = new byte[BLOCK_SIZE];

			int blocks = (int) (payloadSize/BLOCK_SIZE);
			for (int remaining = blocks; remaining > 0; --remaining) {
				if (in.read(block, 0, BLOCK_SIZE) != BLOCK_SIZE) {
					throw new IOException("Unexpected end of file contents");
				}

				cipher.update(block, 0, BLOCK_SIZE, workingBlock);
				hmac.update(block, 0, BLOCK_SIZE);

				// On last block need to determine the number of actual data bytes written
				int bytesToWrite = BLOCK_SIZE;

				if (remaining == 1) {
					// last block, read extra byte denoting actual data size in this block
					int data = in.read();
					debug("Last block size mod 16: " + data);
					bytesToWrite = (data > 0) ? data : BLOCK_SIZE;
				}

				out.write(workingBlock, 0, bytesToWrite);
			}

			// decrypt the last block of file contents
			out.write(cipher.doFinal());

			// Get the final mac, should match the one read from the file
			buffer = hmac.doFinal();

			// HMAC2
			mac = new byte[SHA_SIZE];
			this.readBytes(in, mac);

			if (!Arrays.equals(buffer, mac)) {
				throw new IOException("Message has been altered or password incorrect");
			}

			debug("HMAC2: ", mac);

		} catch (InvalidKeyException e) {
			throw new GeneralSecurityException(JCE_EXCEPTION_MESSAGE, e);
		}
	}

	public void	decrypt2(long srcFileSize, ByteBuffer in, OutputStream out) throws IOException, GeneralSecurityException
	{
		in.position(0);
		try {
			byte [] buffer = new byte[3];
			// header, IV1, encrypted IV2 + AES-key2, HMAC1, last block size byte and HMAC2
			long msgOffset = 3L + 1L + 1L + BLOCK_SIZE + BLOCK_SIZE + KEY_SIZE + SHA_SIZE + 1L + SHA_SIZE;

			// Read in and verify CRYPT_ALG
			in.get(buffer, 0, buffer.length);

			if (!(new String(buffer, "UTF-8")).equals(CRYPT_ALG)) {
				throw new IOException("Invalid file header");
			}

			// Read in file version (1 byte)
			buffer = new byte[1];

			in.get(buffer, 0, buffer.length);
			byte version = buffer[0];


			if (version < 1 || version > 2) {
				throw new IOException("Unsupported version number: " + version);
			}

			debug("Version: " + version);

			// Reserved byte
			in.get(buffer, 0, buffer.length);


			if (version == 2) {
				// extension length (2 bytes)
				byte [] lenBytes = new byte[2];
				int extLength = 0;
				do {
					in.get(lenBytes, 0, lenBytes.length);
					extLength = ((lenBytes[0] & 0xFF) << 8) | (lenBytes[1] & 0xFF);
					for (int l = 0; l < extLength; l++) {
						in.get(buffer, 0, buffer.length);
					}
					// total bytes: 2 for length field + extension length
					msgOffset += 2 + extLength;
					debug("Skipped extension sized: " + extLength);
				} while (extLength != 0);
			}
			// read in IV1 (16 bytes)
			byte [] iv1 = new byte [BLOCK_SIZE];
			in.get(iv1, 0, iv1.length);
			ivSpec1 = new IvParameterSpec(iv1);
			// generate AES-key1 with password and IV1; initialize cipher and mac
			aesKey1 = new SecretKeySpec(this.generateAESKey1(ivSpec1.getIV(), password), CRYPT_ALG);

			debug("IV1: ", ivSpec1.getIV());
			debug("AES1: ", aesKey1.getEncoded());

			cipher.init(Cipher.DECRYPT_MODE, aesKey1, ivSpec1);

			// read in encrypted IV2 (16 bytes) + encrypted AES-key2 (32 bytes)
			buffer = new byte [BLOCK_SIZE + KEY_SIZE];
			in.get(buffer, 0, buffer.length);

			debug("IV2 + AES2 ciphertext: ", buffer);

			// decrypt IV2 + AES-key2
			byte [] keys = cipher.doFinal(buffer);

			ivSpec2 = new IvParameterSpec(keys, 0, BLOCK_SIZE);
			aesKey2 = new SecretKeySpec(keys, BLOCK_SIZE, KEY_SIZE, CRYPT_ALG);

			debug("IV2: ", ivSpec2.getIV());
			debug("AES2: ", aesKey2.getEncoded());

			// HMAC1
			hmac.init(new SecretKeySpec(aesKey1.getEncoded(), HMAC_ALG));
			buffer = hmac.doFinal(buffer);

			byte [] mac =  new byte[SHA_SIZE];
			in.get(mac, 0, mac.length);

			if (!Arrays.equals(buffer, mac)) {
				throw new IOException("Message has been altered or password incorrect");
			}

			debug("HMAC1: ", mac);

			// Actual file payload size in bytes
			long payloadSize = srcFileSize - msgOffset;
			if (payloadSize%BLOCK_SIZE != 0) {
				throw new IOException("Input file is corrupt");
			} else if (payloadSize == 0) {
				// Empty payload: skip the last block size byte
				in.get();
			}

			debug("Payload size: " + payloadSize);

			// initialize cipher and mac with AES-key2 and IV2
			cipher.init(Cipher.DECRYPT_MODE, aesKey2, ivSpec2);
			hmac.init(new SecretKeySpec(aesKey2.getEncoded(), HMAC_ALG));

			byte [] block = new byte[BLOCK_SIZE];
			byte [] workingBlock = new byte[BLOCK_SIZE];

			int blocks = (int) (payloadSize/BLOCK_SIZE);
			for (int remaining = blocks; remaining > 0; --remaining) {
				in.get(block, 0, BLOCK_SIZE);
				cipher.update(block, 0, BLOCK_SIZE, workingBlock);
				hmac.update(block, 0, BLOCK_SIZE);

				// On last block need to determine the number of actual data bytes written
				int bytesToWrite = BLOCK_SIZE;

				if (remaining == 1) {
					// last block, read extra byte denoting actual data size in this block
					int data = in.get();

					debug("Last block size mod 16: " + data);
					bytesToWrite = (data > 0) ? data : BLOCK_SIZE;
				}
				out.write(workingBlock, 0, bytesToWrite);
			}
			// decrypt the last block of file contents
			out.write(cipher.doFinal());
			// Get the final mac, should match the one read from the file
			buffer = hmac.doFinal();
			// HMAC2
			mac = new byte[SHA_SIZE];
			in.get(mac, 0, mac.length);
			if (!Arrays.equals(buffer, mac)) {
				throw new IOException("Message has been altered or password incorrect");
			}
			debug("HMAC2: ", mac);

		} catch (InvalidKeyException e) {
			throw new GeneralSecurityException(JCE_EXCEPTION_MESSAGE, e);
		}
	}
	public long preEncryptSize(String filepath){

		File file	=	new File(filepath);
		long	filesize	=	file.length();

		long	cipiertextsize	=	(long) Math.ceil((double)filesize / (double)BLOCK_SIZE) * BLOCK_SIZE;
		long encryptSize=	3L + 1L + 1L +  2 + BLOCK_SIZE + BLOCK_SIZE + KEY_SIZE + KEY_SIZE+ cipiertextsize + KEY_SIZE + 1L;
		return	encryptSize;
	}
	public long getEncryptFileSize(long payloadsize){
		long	filesize	=	0;

		long cipiertextsize =0;
		int moununit = (int)(payloadsize%BLOCK_SIZE);
		long	cipiertextblock	=	payloadsize/BLOCK_SIZE;
		if(moununit>0){
			cipiertextblock++;
			cipiertextsize = cipiertextblock*BLOCK_SIZE;
		}
		else{
			cipiertextsize = cipiertextblock*BLOCK_SIZE;
		}
		filesize	=	260 + cipiertextsize + 33;
		return	filesize;
	}

	public void	encrypt2(int version, InputStream in, OutputStream out) throws IOException, GeneralSecurityException
	{
		ByteBuffer fileBuffer =	ByteBuffer.allocate(1024);
		try {
			// Generate IV1 and initialize cipher
			ivSpec1 = new IvParameterSpec(this.generateIv1());
			aesKey1 = new SecretKeySpec(this.generateAESKey1(ivSpec1.getIV(), password), CRYPT_ALG);
			// Generate IV2 and aesKey2 and initialize hmac
			ivSpec2 = new IvParameterSpec(this.generateIV2());
			aesKey2 = new SecretKeySpec(this.generateAESKey2(), CRYPT_ALG);

			debug("IV1: ", ivSpec1.getIV());
			debug("AES1: ", aesKey1.getEncoded());
			debug("IV2: ", ivSpec2.getIV());
			debug("AES2: ", aesKey2.getEncoded());

			// Write CRYPT_ALG, file version and reserved byte
			fileBuffer.put(CRYPT_ALG.getBytes("UTF-8"));
			fileBuffer.put((byte)version);
			fileBuffer.put((byte)0);

			if (version == 2) {
				// Write an empty extension (AES version 2)
				fileBuffer.put((byte)0);
				fileBuffer.put((byte)0);
			}

			// Write IV1
			fileBuffer.put(ivSpec1.getIV());


			// IV2 and AES-key2 to buffer
			byte [] buffer = new byte[BLOCK_SIZE + KEY_SIZE];
			cipher.init(Cipher.ENCRYPT_MODE, aesKey1, ivSpec1);
			cipher.update(ivSpec2.getIV(), 0, ivSpec2.getIV().length, buffer);
			cipher.doFinal(aesKey2.getEncoded(), 0, aesKey2.getEncoded().length, buffer, BLOCK_SIZE);

			fileBuffer.put(buffer);
			debug("IV2 + AES2 ciphertext: ", buffer);

			// HMAC1
			hmac.init(new SecretKeySpec(aesKey1.getEncoded(), HMAC_ALG));
			buffer = hmac.doFinal(buffer);

			fileBuffer.put(buffer);
			debug("HMAC1: ", buffer);

			// initialize cipher and mac with AES-key2 and IV2
			cipher.init(Cipher.ENCRYPT_MODE, aesKey2, ivSpec2);
			hmac.init(new SecretKeySpec(aesKey2.getEncoded(), HMAC_ALG));

			int n = 0;
			int lastRead = 0;
			byte [] block = new byte[BLOCK_SIZE];

			byte data[] = new byte[fileBuffer.position()];
			fileBuffer.position(0);
			fileBuffer.get(data, 0, data.length);
			out.write(data,0,data.length);
			out.flush();
			fileBuffer.clear();

			ByteBuffer	payloadBuffer=	ByteBuffer.allocate(BUF_SIZE);
			while ((n = in.read(block)) > 0) {
				cipher.update(block, 0, BLOCK_SIZE, block);
				hmac.update(block);
				payloadBuffer.put(block);
				if(payloadBuffer.position()!=0 &&  payloadBuffer.position()%BUF_SIZE==0){
					data = new byte[payloadBuffer.position()];
					payloadBuffer.position(0);
					payloadBuffer.get(data, 0, data.length);
					out.write(data, 0, data.length);
					out.flush();
					payloadBuffer.clear();
				}
				lastRead = n;
			}
			// room for the last block size byte and HMAC2
			ByteBuffer	remainBuffer	=	ByteBuffer.allocate(BUF_SIZE+33);
			if(payloadBuffer.position()!=0){
				remainBuffer.put(payloadBuffer.array(),0,payloadBuffer.position());

			}
			// write last block size mod 16
			remainBuffer.put((byte)(lastRead % BLOCK_SIZE));

			debug("Last block size mod 16: " + lastRead%BLOCK_SIZE);

			// write mac after encrypted data
			buffer = hmac.doFinal();
			remainBuffer.put(buffer);
			out.write(remainBuffer.array(), 0, remainBuffer.position());
			out.flush();
			debug("HMAC2: ", buffer);

		} catch (InvalidKeyException e) {
			throw new GeneralSecurityException(JCE_EXCEPTION_MESSAGE, e);
		}
	}

	private static final int BUF_SIZE = 262144;
	public void	decrypt2(long srcFileSize, BufferedInputStream in2, BufferedOutputStream out,FlyingFileApplication app,Context c,String path) throws IOException, GeneralSecurityException
	{
		byte []	readbuffer	=	new byte[BUF_SIZE];
		ByteBuffer in = ByteBuffer.allocate(BUF_SIZE);
		ByteBuffer decryptBuf	=	ByteBuffer.allocate(BUF_SIZE);
		byte [] buffer = null;
		byte [] block = null;
		long remaining = 0L;
		boolean writeflag=false;
		// header, IV1, encrypted IV2 + AES-key2, HMAC1, last block size byte and HMAC2
		long msgOffset = 3L + 1L + 1L + BLOCK_SIZE + BLOCK_SIZE + KEY_SIZE + SHA_SIZE + 1L + SHA_SIZE;
		long payloadSize = 0;
		long futureSize	=	0;
		int totalRead	=	0;
		while (true) {
			int readLen = in2.read(readbuffer, 0, in.remaining());
			if (readLen > 0) {
				totalRead += readLen;
				Log.d("cryptReceive","read : "+readLen);
				in.put(readbuffer,0,readLen);
			}
			if(in.remaining()==BUF_SIZE && readLen == -1){
				throw new IOException("Unexpected end of file contents");
			}
			// keep reading until the buffer is full or the stream ends
			if (in.hasRemaining() && readLen != -1) {
				continue;
			}

			in.flip();
			if (!writeflag) {
				Log.d("cryptReceive","bufsize : "+in.array().length);
				try {
					buffer = new byte[3];
					// Read in and verify CRYPT_ALG
					in.get(buffer, 0, buffer.length);

					if (!(new String(buffer, "UTF-8")).equals(CRYPT_ALG)) {
						throw new IOException("Invalid file header");
					}
					// Read in file version (1 byte)
					byte[] versionBytes = new byte[1];
					in.get(versionBytes, 0, versionBytes.length);
					byte version = versionBytes[0];

					if (version < 1 || version > 2) {
						throw new IOException("Unsupported version number: " + version);
					}

					debug("Version: " + version);


					// Reserved byte
					Log.d("aesaes", "3");
					byte[] reserved = new byte[1];
					in.get(reserved, 0, reserved.length);
					if (version == 2) {
						// extension length (2 bytes)
						buffer = new byte[2];
						int extLength = 0;
						do {
							in.get(buffer, 0, buffer.length);
							extLength = ((buffer[0] & 0xFF) << 8) | (buffer[1] & 0xFF);
							for (int l = 0; l < extLength; l++) {
								in.get();
							}
							// total bytes: 2 for length field + extension length
							msgOffset += 2 + extLength;
							debug("Skipped extension sized: " + extLength);
						} while (extLength != 0);
					}
					// read in IV1 (16 bytes)
					buffer = new byte[BLOCK_SIZE];
					in.get(buffer, 0, buffer.length);
					ivSpec1 = new IvParameterSpec(buffer);
					// generate AES-key1 with password and IV1; initialize cipher and mac
					aesKey1 = new SecretKeySpec(this.generateAESKey1(ivSpec1.getIV(), password), CRYPT_ALG);

					debug("IV1: ", ivSpec1.getIV());
					debug("AES1: ", aesKey1.getEncoded());

					cipher.init(Cipher.DECRYPT_MODE, aesKey1, ivSpec1);

					// read in encrypted IV2 (16 bytes) + encrypted AES-key2 (32 bytes)
					block = new byte[BLOCK_SIZE + KEY_SIZE];
					in.get(block, 0, block.length);

					debug("IV2 + AES2 ciphertext: ", block);

					// decrypt IV2 + AES-key2
					buffer = cipher.doFinal(block);

					ivSpec2 = new IvParameterSpec(buffer, 0, BLOCK_SIZE);
					aesKey2 = new SecretKeySpec(buffer, BLOCK_SIZE, KEY_SIZE, CRYPT_ALG);

					debug("IV2: ", ivSpec2.getIV());
					debug("AES2: ", aesKey2.getEncoded());

					// HMAC1
					hmac.init(new SecretKeySpec(aesKey1.getEncoded(), HMAC_ALG));
					block = hmac.doFinal(block);

					buffer = new byte[SHA_SIZE];
					in.get(buffer, 0, buffer.length);

					if (!Arrays.equals(block, buffer)) {
						throw new IOException("Message has been altered or password incorrect");
					}

					debug("HMAC1: ", buffer);
					payloadSize = totalRead - msgOffset;
					futureSize = srcFileSize - (msgOffset);

					// read as many bytes as the header took, so the buffer holds whole blocks again
					byte buff[] = new byte[in.position()];
					ByteBuffer encBuf = ByteBuffer.allocate(in.position());
					int hope = 0;
					while (true) {
						if (hope == in.position()) {
							break;
						}
						int y = in2.read(buff, 0, in.position() - hope);
						if (y != -1) {
							hope += y;
							encBuf.put(buff, 0, y);
						} else {
							break;
						}
					}
					buff = encBuf.array();
					if (hope > 0) {
						byte[] temp = new byte[totalRead - in.position()];
						in.get(temp, 0, temp.length);
						in = ByteBuffer.allocate(BUF_SIZE);
						in.put(temp, 0, temp.length);
						in.put(buff, 0, hope);
						in.flip();
					}

					remaining = futureSize / BLOCK_SIZE;


					if (futureSize % BLOCK_SIZE != 0) {
						throw new IOException("Input file is corrupt");
					} else if (payloadSize == 0) {
						// Empty payload: skip the last block size byte
						in.get();
					}

					debug("Payload size: " + payloadSize);

					// initialize cipher and mac with AES-key2 and IV2
					cipher.init(Cipher.DECRYPT_MODE, aesKey2, ivSpec2);
					hmac.init(new SecretKeySpec(aesKey2.getEncoded(), HMAC_ALG));

					block = new byte[BLOCK_SIZE];
					buffer = new byte[BLOCK_SIZE];
					Log.d("aesaes", "4");
				} catch (IOException e) {
					Log.d("cryptReceive", e.getMessage());
					throw e;
				} catch (GeneralSecurityException e) {
					Log.d("cryptReceive", e.getMessage());
					throw e;
				} catch (Exception e) {
					Log.d("cryptReceive", e.getMessage());
					throw new GeneralSecurityException(JCE_EXCEPTION_MESSAGE, e);
				}
				writeflag = true;
			}

			try {
				int count = remaining > 0 ? in.array().length / BLOCK_SIZE : 0;
				for (int i = 0; i < count; i++) {
					if (service.getSessionInformation() == null || !service.getSessionInformation().isConnect()) {
						out.close();
						in2.close();
						return ;
					}
					in.get(block, 0, BLOCK_SIZE);
					if (block.length != BLOCK_SIZE) {
						throw new IOException("Unexpected end of file contents");
					}
					cipher.update(block, 0, BLOCK_SIZE, buffer);
					hmac.update(block, 0, BLOCK_SIZE);
					int bytesToWrite = BLOCK_SIZE;
					if (remaining == 1) {

						if (!in.hasRemaining()) {
							in.clear();
							int r;
							while (in.position() < 1 + SHA_SIZE && (r = in2.read(readbuffer, 0, 1 + SHA_SIZE - in.position())) > 0) {
								in.put(readbuffer, 0, r);
							}
							in.flip();
						}
						byte[] lastSize = new byte[1];

						in.get(lastSize, 0, lastSize.length);
						int data = lastSize[0];
						debug("Last block size mod 16: " + data);
						bytesToWrite = (data > 0) ? data : BLOCK_SIZE;
						Log.d("aaa",""+bytesToWrite);
					}
					Log.d("aesaes", "5");
					decryptBuf.put(buffer, 0, bytesToWrite);
					if (remaining == 1) {
						byte result[] = new byte[decryptBuf.position()];
						decryptBuf.position(0);
						decryptBuf.get(result, 0, result.length);
						out.write(result, 0, result.length);
						decryptBuf.clear();
						decryptBuf	=	ByteBuffer.allocate(BUF_SIZE);
						remaining = 0;
						break;
					}
					remaining--;
				}

				if (remaining > 0) {

					byte[] result = new byte[decryptBuf.position()];
					decryptBuf.position(0);
					decryptBuf.get(result, 0, result.length);
					out.write(result, 0, result.length);
					decryptBuf.clear();
					decryptBuf	=	ByteBuffer.allocate(BUF_SIZE);
					in.clear();
					totalRead = 0;
				} else {
					// decrypt the last block of file contents
					byte[] last = cipher.doFinal();
					if (service.getSessionInformation().getMessageParam().isServerrelay() == UDP.M_SERVER_RELAY) {
						Log.d("fileLen", "" + new File(path).length());
					}

					out.write(last);
					// Get the final mac, should match the one read from the file
					block = hmac.doFinal();
					buffer = new byte[SHA_SIZE];
					in.get(buffer, 0, buffer.length);
					if (!Arrays.equals(block, buffer)) {
						throw new IOException("Message has been altered or password incorrect");
					}
					debug("HMAC2: ", buffer);
					return;
				}
			} catch (Exception e) {
				throw new GeneralSecurityException(JCE_EXCEPTION_MESSAGE, e);
			}
			in.clear();
		}
	}
}
