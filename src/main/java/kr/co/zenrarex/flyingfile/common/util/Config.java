package kr.co.zenrarex.flyingfile.common.util;

/**
 * Shared option values.
 */
public class Config {

	/**
	 * What happens when a received file already exists with the same name (stored by ordinal in
	 * SharedPreferenceUtil "Duplication"): RENAME keeps both under a new name, JUMP skips a file
	 * that is already complete.
	 */
	public enum EDuplication {
		RENAME, JUMP
	}
}
