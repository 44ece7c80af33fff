package kr.co.zenrarex.util;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

import java.io.IOException;

import kr.co.zenrarex.webserverfileshare.util.lang.Language;

/**
 * Builds the HTTP(S) clients and requests of the file-id web service calls, and reads replies.
 * One helper and one client serve one call; the caller shuts the client's connection manager
 * down when done.
 */
public class HttpClientHelper {

	/** Time allowed to open the connection. */
	public static final int CONNECTION_TIMEOUT = 10 * 1000;
	/** Time allowed between two reads once connected. */
	public static final int SOCKET_TIMEOUT = 60 * 1000;

	/**
	 * A client for http and https addresses (https with the platform's certificate checks), with
	 * the given socket buffer size in bytes (values below 8 KiB use 8 KiB).
	 */
	public DefaultHttpClient getSSLClient(int nBufSize) {
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, SOCKET_TIMEOUT);
		HttpConnectionParams.setSocketBufferSize(params, Math.max(nBufSize, 8 * 1024));
		HttpConnectionParams.setTcpNoDelay(params, true);
		HttpProtocolParams.setContentCharset(params, "UTF-8");
		HttpProtocolParams.setUseExpectContinue(params, false);
		return new DefaultHttpClient(params);
	}

	/** POST to url, telling the server which language to answer in. */
	public HttpPost getPostRequest(String url, Language lang) {
		HttpPost post = new HttpPost(url);
		addLanguage(post, lang);
		return post;
	}

	/** GET of url, telling the server which language to answer in. */
	public HttpGet getGetRequest(String url, Language lang) {
		HttpGet get = new HttpGet(url);
		addLanguage(get, lang);
		return get;
	}

	private void addLanguage(HttpUriRequest request, Language lang) {
		Language language = lang == null ? Language.ENGLISH : lang;
		request.addHeader("Accept-Language", language.getCode());
	}

	/** Runs the request and returns the response; the caller reads and consumes its entity. */
	public HttpResponse getResponse(HttpClient client, HttpUriRequest request) throws IOException {
		return client.execute(request);
	}

	/**
	 * Runs the request and returns the body as UTF-8 text ("" for an empty body). Non-2xx replies
	 * are returned as they are; the callers parse the JSON "Result" field.
	 */
	public String getResponseString(HttpClient client, HttpUriRequest request) throws IOException {
		HttpResponse response = client.execute(request);
		HttpEntity entity = response.getEntity();
		if (entity == null) {
			return "";
		}
		return EntityUtils.toString(entity, "UTF-8");
	}
}
