package kr.co.zenrarex.webserverfileshare.util.lang;

/**
 * The languages the web server answers in. getCode is the ISO 639-1 code sent as the language
 * parameter of the file-id requests; getWebIndex is the index the sign-in pages take (the same
 * values as Common.functionGetLocale).
 */
public enum Language {
	KOREAN("ko", 1042),
	JAPANESE("ja", 1041),
	ENGLISH("en", 0);

	private final String code;
	private final int webIndex;

	Language(String code, int webIndex) {
		this.code = code;
		this.webIndex = webIndex;
	}

	public String getCode() {
		return code;
	}

	public int getWebIndex() {
		return webIndex;
	}

	/**
	 * Korean for "ko", Japanese for "ja", English for anything else (including null).
	 */
	public static Language fromCode(String code) {
		if (code != null) {
			String lower = code.toLowerCase();
			for (Language language : values()) {
				if (language.code.equals(lower)) {
					return language;
				}
			}
		}
		return ENGLISH;
	}
}
