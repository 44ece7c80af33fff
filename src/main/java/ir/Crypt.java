/*
 * Keyed byte-array cipher. Each constructor picks a key and runs init to fill S. Each encrypt call
 * then XORs the input with a keystream drawn from a fresh copy of S, so decrypt is the same call.
 */
package ir;

/**
 * RC4 stream cipher. Encryption and decryption are the same operation.
 */
public class Crypt {

	private final byte[] S = new byte[256];
	private final byte[] T = new byte[256];
	private int keylen;
	
	public Crypt() {
        super();
		init(generateKey());
	}

	public Crypt(String devId1, String devId2, long startDate) {
        super();
		init(generateKey(devId1, devId2, startDate));
    }
	
	/**
	 * Each id must have at least 10 bytes, or the indexing throws. Each key byte is the sum of the
	 * two id bytes, shifted left by startDate % 10 and truncated to a byte.
	 */
	public byte[] generateKey(String devId1, String devId2, long startDate) {
	    byte[] aV = devId1.getBytes();
	    byte[] bV = devId2.getBytes();
	    byte[] result = new byte[10];
	    long change = startDate % 10;

	    for (int i = 0; i < 10; i++) {
	        result[i] = (byte)((aV[i] + bV[i]) << (int) change);
        }

        return result;
	}
	
	public byte[] generateKey() {
		return "flyingfile".getBytes();
	}

    public void init(byte[] key) {
		int t;
		
		if ((key.length < 1) || (key.length > 256)) throw new IllegalArgumentException ("key must be between 1 and 256 bytes");
		this.keylen=key.length;
		for (int i = 0; i < 256; i++) {
			this.S[i] = (byte) i;
			this.T[i] = key[i % keylen];
		}
		int j = 0;
		for (int i = 0; i < 256; i++) {
			j = (j + S[i] + T[i]) & 0xFF;
			t = this.S[i];
			this.S[i] = this.S[j];
			this.S[j] = (byte) t;
		}
	}
	
	public byte[] encrypt(byte[] buff) {
		// Works on a copy so every call restarts the keystream from the keyed state, which lets a
		// separate call decrypt the whole buffer.
		byte[] S = this.S.clone();
		int i = 0;
		int j = 0;
		int a, b, t, l;
		l = buff.length;
		byte[] out = new byte[l];
		
		for (int n = 0; n < l; n++) {
			i = (i + 1) & 0xFF;
			j = (j + S[i]) & 0xFF;
			t = S[i];
			S[i] = S[j];
			S[j] = (byte) t;
			a = S[i];
			b = S[j];
			int crct = (a+b)&0xFF;
			
			out[n]= (byte) ((S[crct]) ^ buff[n]);	
		}
		return out;
	}
	
	public byte[] decrypt(byte[] buff) {
		return encrypt(buff);
	}
}
