/*
 * Its only member, a static getInstance, returns null in every case.
 */
package kr.co.zenrarex.util;

public class FaceBookLinkWrapper {

	public static FaceBookLinkWrapper getInstance() {
		return null;
	}	
}
