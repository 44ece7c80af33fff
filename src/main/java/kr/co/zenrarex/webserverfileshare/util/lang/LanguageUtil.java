package kr.co.zenrarex.webserverfileshare.util.lang;

import android.content.Context;

import java.util.Locale;

/**
 * Picks the Language from the locale of the given context's configuration.
 */
public class LanguageUtil {

	private static LanguageUtil instance = null;

	public static LanguageUtil getInstance() {
		if (instance == null) {
			instance = new LanguageUtil();
		}
		return instance;
	}

	private LanguageUtil() {
	}

	/**
	 * A null context, or one without resources, falls back to the default locale.
	 */
	public Language getLanguage(Context context) {
		Locale locale = null;
		try {
			locale = context.getResources().getConfiguration().locale;
		} catch (Exception e) {
			locale = null;
		}
		if (locale == null) {
			locale = Locale.getDefault();
		}
		return Language.fromCode(locale.getLanguage());
	}
}
