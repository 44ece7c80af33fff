package kr.co.zenrarex.webserverfileshare;

/**
 * Addresses of the file-id web service. Callers append a path to URL_SSL_DOMAIN, so it always ends
 * with "/" (for example URL_SSL_DOMAIN + "notify" + "/" + fileid).
 */
public class Constants {

	/**
	 * The address of the live file-id service.
	 */
	public static final String URL_SSL_DOMAIN_REAL = "https://fileid.vendor.example/";

	/**
	 * The address every task uses. FlyingFileApplication.onCreate sets it to URL_SSL_DOMAIN_REAL; it
	 * is not final so that a run can point it at another server afterwards.
	 */
	public static String URL_SSL_DOMAIN = URL_SSL_DOMAIN_REAL;
}
