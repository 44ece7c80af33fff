/*
 * Pairs the media type code from getType with the found thumbnail path.
 */
package kr.co.zenrarex.thumbnail;

public class ThumbnailParams {

	public int nType;
	public String strPath;
}
