/*
 * Mutable holder pairing a byte array with a string key through plain accessors; the getter
 * returns the stored array itself, not a copy.
 */
package kr.co.zenrarex.flyingfile.callback;

public class StunDirectParserParam {
	
	byte[] bType;
	String bTargetKey;
	
	public byte[] getbType() {
		return bType;
	}
	public void setbType(byte[] bType) {
		this.bType = bType;
	}
	public String getbTargetKey() {
		return bTargetKey;
	}
	public void setbTargetKey(String bTargetKey) {
		this.bTargetKey = bTargetKey;
	}
	
}
