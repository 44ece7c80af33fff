/*
 * Posts requests to the service's web server and turns the replies into status flags, strings or
 * domain objects. Every request goes through one of the two DownloadHtml overloads. They open the
 * connection, and for https they first install a process-wide SSL socket factory. They then post
 * the body under a ten-second watchdog timer and return the reply text, or null on any exception.
 * The higher-level methods build form pairs or an XML document, call one overload, then read
 * either a "Result" field or the leading elements of a JSON array. Callers share one lazily
 * created instance from getInstance.
 */
package kr.co.zenrarex.flyingfile.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.Principal;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import kr.co.zenrarex.flyingfile.FlyingFileApplication;
import kr.co.zenrarex.flyingfile.domain.Banner;
import kr.co.zenrarex.flyingfile.domain.PCAgentNetworkInfoDomain;
import kr.co.zenrarex.flyingfile.domain.ProductionDomain;
import kr.co.zenrarex.flyingfile.udp.UDP;
import kr.co.zenrarex.util.SharedPreferenceUtil;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

@SuppressLint("TrulyRandom")
public class ServerConnectUtil {
	/**
	 * Holds the shared instance; it is created on the first getInstance call and kept for the life
	 * of the process.
	 */
	private static ServerConnectUtil instance;

	/**
	 * Finds the Build.VERSION_CODES constant whose value equals the running SDK level by
	 * reflection, giving "" when none matches; the name is used in the User-Agent header and the
	 * transfer log.
	 */
	public String getSDKCodeName(){
		String name = "";
		for(Field field : Build.VERSION_CODES.class.getFields())
		{
			String fieldName = field.getName();

			int fieldValue = -1;
			try {
				// Every field read here is static, so the object argument is ignored; fields that
				// are not int throw IllegalArgumentException and are treated as -1 so they never
				// match.
				fieldValue = field.getInt(new Object());
			} catch (IllegalArgumentException e) {
				fieldValue = -1;
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				fieldValue = -1;
				e.printStackTrace();
			} catch (NullPointerException e) {
				fieldValue = -1;
				e.printStackTrace();
			}

			// There is no break, so if several constants share the running level, the one visited
			// last by getFields wins.
			if ( fieldValue == Build.VERSION.SDK_INT )
			{
				name = fieldName;
			}
		}

		return name;
	}

	/**
	 * Lazily creates the single instance on the first call; later calls return that same object.
	 */
	public static ServerConnectUtil getInstance(){
		if(instance == null){
			instance = new ServerConnectUtil();
		}
		return instance;
	}

	@SuppressLint("DefaultLocale")
	public String DownloadHtml(String addr, String postStr) {
		StringBuilder html = new StringBuilder();

		try {
			URL url = new URL(addr);
			HttpURLConnection conn;
			// The https branch must install the custom socket factory before openConnection,
			// because a new HttpsURLConnection takes the default factory at creation.
			if (url.getProtocol().toLowerCase().equals("https")) {
				trustAllHosts();
				HttpsURLConnection https = (HttpsURLConnection) url.openConnection();
				https.setHostnameVerifier(DO_NOT_VERIFY);
				conn = https;
			} else {
				conn = (HttpURLConnection) url.openConnection();
			}

			if (conn != null) {
				// A connect timeout of 3.5 s here, against 10 s in the form-pair overload, so XML
				// posts give up sooner on an unreachable host.
				conn.setConnectTimeout(3500);
				conn.setUseCaches(false);
				conn.setDoOutput(true);

				final HttpURLConnection fCon = conn;

				// Drops the connection if sending the request hangs for 10 seconds
				TimerTask t = new TimerTask() {

					@Override
					public void run() {
						try{
							fCon.disconnect();
						}catch(Exception e){

						}
					}
				};

				Timer timer = new Timer();
				// If writing the body is still blocked after 10000 ms, the task disconnects the
				// connection, which makes the blocked write throw and the method return null.
				timer.schedule(t, 10000);

				OutputStreamWriter out = new OutputStreamWriter(conn.getOutputStream());
				out.write(postStr);
				out.flush(); 
								
				// The timer is cancelled right after the body is flushed, so in this overload it
				// covers only the write; reading a slow reply is limited by nothing here.
				t.cancel();

				timer.cancel();
				
				// Only HTTP 200 is read; any other status leaves html empty, and the method
				// returns "" rather than null.
				if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
					String strLine = null;			
					
					// readLine strips line ends and each line gets "\n" back, so a reply "a\nb"
					// comes back as "a\nb\n".
					while ((strLine = in.readLine()) != null) { 
						html.append(strLine+"\n"); 
					}
					
					in.close();				
					strLine = null;
				}

				conn.disconnect();
			}

		} catch (Exception ex) {
			Log.e("ExceptionException" + ex.toString());

			return null;
		}

		return html.toString();
	}


	@SuppressLint("DefaultLocale")
	public String DownloadHtml(String addr, List<NameValuePair> nameValues) {
		StringBuilder html = new StringBuilder();

		try {
			URL url = new URL(addr);
			HttpURLConnection conn;
			if (url.getProtocol().toLowerCase().equals("https")) {
				trustAllHosts();
				HttpsURLConnection https = (HttpsURLConnection) url.openConnection();
				https.setHostnameVerifier(DO_NOT_VERIFY);
				conn = https;
			} else {
				conn = (HttpURLConnection) url.openConnection();
			}

			if (conn != null) {
				conn.setConnectTimeout(10000);

				try {
					// Sends a header of the form "Android <release>(<code name>), <model>"; a
					// failure while building it is swallowed so the request still goes out without
					// it.
					conn.setRequestProperty("User-Agent", String.format("Android %s(%s), %s", Build.VERSION.RELEASE, getSDKCodeName(), Build.MODEL));
				}catch(Exception e) {}

				conn.setUseCaches(false);
				conn.setDoInput(true);
				conn.setDoOutput(true);

				final HttpURLConnection fCon = conn;

				// Drops the connection if the request hangs for 10 seconds
				TimerTask t = new TimerTask() {

					@Override
					public void run() {
						try{
							fCon.disconnect();
						}catch(Exception e){

						}
					}
				};

				Timer timer = new Timer();
				// Unlike the raw-string overload, this timer is cancelled only after the reply is
				// read, so it bounds the write and the read together at ten seconds from
				// scheduling.
				timer.schedule(t, 10000);

				OutputStreamWriter out = new OutputStreamWriter(conn.getOutputStream());

				// An empty pair list yields an empty body; a null name or value makes URLEncoder
				// throw, which the outer catch turns into a null return.
				out.write(getQuery(nameValues));

				out.flush();

				if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
					String strLine = null;
					while ((strLine = in.readLine()) != null) { html.append(strLine+"\n"); }

					in.close();
					strLine = null;
				}

				conn.disconnect();

				// Cancelling both the task and the timer stops the timer thread; the order
				// relative to disconnect matters only in that the task must not fire first.
				t.cancel();

				timer.cancel();
			}

		} catch (Exception ex) {
			Log.i("DownloadHtml Exception" + ex.toString());

			return null;
		}
		
		Log.i("DownloadHtml " + addr + ", result" + html.toString());

		return html.toString();
	}

	@SuppressLint("TrulyRandom")
	private void trustAllHosts() {
        TrustManager[] trustAllCerts = new TrustManager[] { new X509TrustManager() {
                public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                        // Returns an empty issuer list.
                        return new java.security.cert.X509Certificate[] {};
                }

                // Client chains are accepted without any check.
                public void checkClientTrusted(X509Certificate[] chain,
                                String authType) throws CertificateException {
                }

                public void checkServerTrusted(X509Certificate[] chain,
                                String authType) throws CertificateException {
					// The chain must be valid for the platform trust store
					try{
						// Initialising with a null KeyStore loads the platform's default trust
						// store; each X509 manager it yields must accept the chain or the
						// handshake fails.
						TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
						factory.init((KeyStore) null);
						for(TrustManager manager : factory.getTrustManagers()){
							if(manager instanceof X509TrustManager){
								((X509TrustManager) manager).checkServerTrusted(chain, authType);
							}
						}
					}catch(CertificateException e){
						// Certificate failures pass through unchanged; other failures, such as a
						// missing algorithm or an unreadable store, are wrapped so they also
						// reject the connection instead of being ignored.
						throw e;
					}catch(Exception e){
						throw new CertificateException(e);
					}

					// The platform accepting the chain is not enough: one certificate must also
					// match the fixed subject fragment below.
					boolean isCorrectCert = false;

					try{
						// Any certificate in the chain, leaf or issuer, can satisfy the match, and
						// contains is a substring test on the whole distinguished-name string.
						for(X509Certificate certificate : chain){
							Principal principal = certificate.getSubjectDN();
							if(principal != null){
								if(principal.getName().contains("flying-file.com")){
									isCorrectCert = true;
									break;
								}
							}
						}
					}catch(Exception e){}

					if(isCorrectCert == false){
						throw new CertificateException();
					}
				}
        } };

        try {
                // No key managers are supplied, so no client certificate is offered; only the
                // trust manager built above is used.
                SSLContext sc = SSLContext.getInstance("TLS");
                sc.init(null, trustAllCerts, new SecureRandom());
                // This replaces the default factory for the whole process, so later https
                // connections opened anywhere in the app use the same trust rules. If building the
                // context fails, the previous default stays.
                HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception e) {
                e.printStackTrace();
        }
	}

	/**
	 * Despite its name, this verifier hands every check to the platform's default hostname
	 * verifier, so host names are still verified as usual.
	 */
	final HostnameVerifier DO_NOT_VERIFY = new HostnameVerifier() {
        public boolean verify(String hostname, SSLSession session) {
                return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
	};

	/**
	 * Joins the pairs as name=value separated by "&", each part UTF-8 form-encoded. For example,
	 * pairs ("a","x y") and ("b","1&2") give "a=x+y&b=1%262", and an empty list gives "".
	 */
	private String getQuery(List<NameValuePair> params) throws UnsupportedEncodingException
    {
        StringBuilder result = new StringBuilder();
        boolean first = true;

        for (NameValuePair pair : params)
        {
            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(pair.getName(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
        }

        return result.toString();
    }	

	/**
	 * Posts an XML document holding service_id and service_pw to url and reads the product, data
	 * use, capacity, term dates and join date from the reply. Returns null when there is no reply
	 * or Result is not "Success".
	 */
	public ProductionDomain getUserInfo(String url, String serviceID, String serviceKey) throws ParserConfigurationException, TransformerException, SAXException, IOException{
			ProductionDomain productionDomain = new ProductionDomain();

			DocumentBuilder documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			Document doc = documentBuilder.newDocument();

			Element rootElement = doc.createElement("root");
			doc.appendChild(rootElement);

			Element sEleID = doc.createElement("service_id");
			sEleID.appendChild(doc.createTextNode(serviceID));
			rootElement.appendChild(sEleID);

			Element sElePW = doc.createElement("service_pw");
			sElePW.appendChild(doc.createTextNode(serviceKey));
			rootElement.appendChild(sElePW);
			
			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			Transformer transformer = transformerFactory.newTransformer();
			DOMSource source = new DOMSource(doc);
			StringWriter writer = new StringWriter();
			StreamResult result = new StreamResult(writer);
			// Serialises the DOM to a string so it can go through the raw-body overload.
			transformer.transform(source, result);

			String resultXML = DownloadHtml(url, writer.toString());

			// A null reply means the exchange failed; an empty reply instead reaches the parser
			// and makes it throw to the caller.
			if(resultXML == null){
				return null;
			}

			documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			Document doc2 = documentBuilder.parse(new InputSource(new StringReader(resultXML)));

			// A reply without a Result element, or with an empty one, makes item(0) or its child
			// null and throws a NullPointerException to the caller.
			Node tNode = doc2.getElementsByTagName("Result").item(0);
			String strResult = tNode.getChildNodes().item(0).getNodeValue();


			if(strResult.equals("Success") == true){
				// Each field is read in its own try, so one bad value does not lose the others.
				// For example, a capacity text "abc" becomes 0 while the product and dates are
				// still kept.
				try{
					tNode = doc2.getElementsByTagName("user_info_product").item(0);
					strResult = tNode.getChildNodes().item(0).getNodeValue();
					productionDomain.setnProduct(Integer.parseInt(strResult));
				}catch(Exception e){
					productionDomain.setnProduct(0);
				}

				try{
					tNode = doc2.getElementsByTagName("user_info_currentdata").item(0);
					strResult = tNode.getChildNodes().item(0).getNodeValue();
					productionDomain.setdCurrentData(Long.parseLong(strResult));
				}catch(Exception e){
					productionDomain.setdCurrentData(0);
				}

				try{
					tNode = doc2.getElementsByTagName("user_info_capacity").item(0);
					strResult = tNode.getChildNodes().item(0).getNodeValue();
					productionDomain.setdCapacity(Long.parseLong(strResult));	

				}catch(Exception e){
					productionDomain.setdCapacity(0);
				}

				try{
					tNode = doc2.getElementsByTagName("user_info_term_start").item(0);
					strResult = tNode.getChildNodes().item(0).getNodeValue();	
					productionDomain.setStrTermStart(strResult);			
				}catch(Exception e){
					productionDomain.setStrTermStart(null);
				}

				try{
					tNode = doc2.getElementsByTagName("user_info_term_end").item(0);
					strResult = tNode.getChildNodes().item(0).getNodeValue();	
					productionDomain.setStrTermEnd(strResult);	
				}catch(Exception e){
					productionDomain.setStrTermEnd(null);
				}

				try{
					tNode = doc2.getElementsByTagName("user_info_join_date").item(0);
					strResult = tNode.getChildNodes().item(0).getNodeValue();
					productionDomain.setStrJoinDate(strResult);	
				}catch(Exception e){
					productionDomain.setStrJoinDate(null);
				}


				return productionDomain;
			}else{
				return null;
			}	
	}

	/**
	 * Posts an XML record of the data amount, cancel-or-fail flag, product, connect and
	 * device-check values with the credentials. Returns true only when the reply's Result text is
	 * "Success", and false for a null reply.
	 */
	public boolean setUserInfo(String url, String serviceID, String serviceKey, long dData, int nProduct, int nConnect, int nCheckDevice, int nCancelOrFail) throws ParserConfigurationException, TransformerException, SAXException, IOException, NullPointerException{
			DocumentBuilder documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			Document doc = documentBuilder.newDocument();

			Element rootElement = doc.createElement("root");
			doc.appendChild(rootElement);

			Element sEleID = doc.createElement("service_id");
			sEleID.appendChild(doc.createTextNode(serviceID));
			rootElement.appendChild(sEleID);

			Element sElePW = doc.createElement("service_pw");
			sElePW.appendChild(doc.createTextNode(serviceKey));
			rootElement.appendChild(sElePW);

			Element sEleData = doc.createElement("service_data");
			// Numbers are written as plain decimal text, so a dData of 1048576 becomes the element
			// text "1048576".
			sEleData.appendChild(doc.createTextNode(dData + ""));
			rootElement.appendChild(sEleData);

			Element sEleCancelOrFail = doc.createElement("cancelorfail");
			sEleCancelOrFail.appendChild(doc.createTextNode(nCancelOrFail + ""));
			rootElement.appendChild(sEleCancelOrFail);

			Element sEleProduct = doc.createElement("service_product");
			sEleProduct.appendChild(doc.createTextNode(nProduct + ""));
			rootElement.appendChild(sEleProduct);

			Element sEleConnect = doc.createElement("user_connect");
			sEleConnect.appendChild(doc.createTextNode(nConnect + ""));
			rootElement.appendChild(sEleConnect);

			Element sEleCheckDevice = doc.createElement("check_device");
			sEleCheckDevice.appendChild(doc.createTextNode(nCheckDevice + ""));
			rootElement.appendChild(sEleCheckDevice);
			
			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			Transformer transformer = transformerFactory.newTransformer();
			DOMSource source = new DOMSource(doc);
			StringWriter writer = new StringWriter();
			StreamResult result = new StreamResult(writer);
			transformer.transform(source, result);

			String resultXML = DownloadHtml(url, writer.toString());

			Log.i("url: " + url + ", resultXML " + resultXML +", + " + nCheckDevice);


			if(resultXML == null){
				return false;
			}

			documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			Document doc2 = documentBuilder.parse(new InputSource(new StringReader(resultXML)));

			// As in getUserInfo, a reply with no Result text throws a NullPointerException rather
			// than returning false.
			Node tNode = doc2.getElementsByTagName("Result").item(0);
			String strResult = tNode.getChildNodes().item(0).getNodeValue();


			if(strResult.equals("Success") == true){
				return true;
			}else{
				return false;
			}	
	}

	/**
	 * Returns null when Result is missing or is not "Success"; a request that gets no answer
	 * throws. Otherwise it returns one entry per item of "list".
	 */
	public List<PCAgentNetworkInfoDomain> mobileLogin(Context context, String id, String password, int nWebIndex) throws Exception{
		   List<PCAgentNetworkInfoDomain> list = new ArrayList<PCAgentNetworkInfoDomain>();
		   List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

		   nameValuePairs.add(new BasicNameValuePair("service_id", id));
		   nameValuePairs.add(new BasicNameValuePair("service_pw", password));
		   nameValuePairs.add(new BasicNameValuePair("lang", nWebIndex + ""));

		   // The country code of the current configuration locale is sent as "locale" next to the
		   // numeric language index.
		   String strCountry = context.getResources().getConfiguration().locale.getCountry();

		   if(strCountry != null){
			   nameValuePairs.add(new BasicNameValuePair("locale", strCountry));
		   }

		   String htmlResult = DownloadHtml(FlyingFileApplication.STRING_WEBSERVER_ADDRESS + FlyingFileApplication.STRING_WEBSERVER_ADDRESS_LOGIN, nameValuePairs);

			JSONParser parser = new JSONParser();
			Object obj = parser.parse(htmlResult);
			JSONObject jObject = (JSONObject)obj;

			String result = null;

			JSONArray msg = null;

			try{
				// A missing Result makes equals throw, which the catch turns into null, the same
				// as an explicit failure.
				result = (String)jObject.get("Result");

				if(result.equals("Success") == true){
				}else{
					return null;
				}

				// If "list" is absent, msg stays null and the loop below fails at once; that
				// failure is caught and an empty list is returned.
				msg = (JSONArray) jObject.get("list");
			}catch(Exception e){
				return null;
			}
			
			// Any exception inside the loop ends it silently, so the caller gets only the entries
			// parsed before the bad one.
			try{
				JSONObject jPCAgentObject = null;
				String strMobilePCMac = null;
				String strMobilePCName = null;
				String strMobilePCGateway = null;
				String strMobilePCSubnet = null;
				String strMobilePCIP = null;
				String strMobilePCPort = null;
				String strMobilePCRealIP = null;
				String strMobilePCRelayHost = null;
				String strUserId = null;

				int i;

				PCAgentNetworkInfoDomain tPcAgentNetworkInfoDomain = null;

				for(i=0; i<msg.size(); i++){
					jPCAgentObject = (JSONObject) msg.get(i);
					strMobilePCMac = (String)jPCAgentObject.get("mac");
					strMobilePCName = (String)jPCAgentObject.get("name");
					strMobilePCGateway = (String)jPCAgentObject.get("gateway");
					strMobilePCSubnet = (String)jPCAgentObject.get("subnet");
					strMobilePCIP = (String)jPCAgentObject.get("ip");
					strMobilePCPort = (String)jPCAgentObject.get("port");							
					strMobilePCRealIP = (String)jPCAgentObject.get("real_ip");
					strMobilePCRelayHost = (String)jPCAgentObject.get("host");
					strUserId = (String)jPCAgentObject.get("user_id");


					// Each entry that carries a user_id overwrites the stored value, so with
					// several entries the last non-null one remains.
					if(strUserId != null){
						SharedPreferenceUtil.getInstance().setUserId(context, strUserId);
					}

					tPcAgentNetworkInfoDomain = new PCAgentNetworkInfoDomain();

					int nPort = 0;

					try{
						// A missing or non-numeric port leaves 0 in the entry rather than dropping
						// it.
						nPort = Integer.parseInt(strMobilePCPort);
					}catch(Exception e){

					}

					tPcAgentNetworkInfoDomain.setnPort(nPort);
					tPcAgentNetworkInfoDomain.setStrGateway(strMobilePCGateway);
					tPcAgentNetworkInfoDomain.setStrIP(strMobilePCIP);
					tPcAgentNetworkInfoDomain.setStrMac(strMobilePCMac);
					tPcAgentNetworkInfoDomain.setStrPCName(strMobilePCName);
					tPcAgentNetworkInfoDomain.setStrRealIP(strMobilePCRealIP);
					tPcAgentNetworkInfoDomain.setStrSubnet(strMobilePCSubnet);		
					tPcAgentNetworkInfoDomain.setStrRelayHost(strMobilePCRelayHost);	

					list.add(tPcAgentNetworkInfoDomain);					
				}
				
			}catch(Exception e){
				
			}

		   return list;
	}

	/**
	 * Posts one file-transfer log record: the stored push key, the account, size, count, local IP,
	 * transfer mode, device string, retry and connection values, the locale and the app version.
	 * The reply is ignored, so a failed send is not reported.
	 */
	public void sendFileLog(Context context, double d_fileSize, int nFileCount, int nUSBMode, int nRetry, int nConnection) throws Exception{
		   List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

		   String strGCMKey = SharedPreferenceUtil.getInstance().getGCMKey(context);
		   String strIP = LocalNetworkInfoUtil.getInstance().getNetworkInfo(context).getIpAddress();

		   nameValuePairs.add(new BasicNameValuePair("uuid", strGCMKey));

		   String email = SharedPreferenceUtil.getInstance().getAccount(context);
		   
		   // A missing account is sent as an empty email. If another value such as the IP or push
		   // key is null, getQuery throws inside DownloadHtml and the record is dropped without
		   // notice.
		   if(email == null){
			   email = "";
		   }

		   nameValuePairs.add(new BasicNameValuePair("email", email));

		   // String.valueOf on a double keeps the decimal point, so 1536 bytes is sent as
		   // "1536.0".
		   nameValuePairs.add(new BasicNameValuePair("filesize", String.valueOf(d_fileSize)));
		   nameValuePairs.add(new BasicNameValuePair("filecount", String.valueOf(nFileCount)));
		   nameValuePairs.add(new BasicNameValuePair("ip", strIP));
		   nameValuePairs.add(new BasicNameValuePair("transfer_type", String.valueOf(nUSBMode)));

		   String strDevice = String.format("Android %s(%s), %s", Build.VERSION.RELEASE, getSDKCodeName(), Build.MODEL);

		   nameValuePairs.add(new BasicNameValuePair("device", strDevice));

		   String strCountry = context.getResources().getConfiguration().locale.getCountry();
		   nameValuePairs.add(new BasicNameValuePair("retry", String.valueOf(nRetry)));
		   nameValuePairs.add(new BasicNameValuePair("connection", String.valueOf(nConnection)));

		   if(strCountry != null){
			   nameValuePairs.add(new BasicNameValuePair("locale", strCountry));
		   }

		   nameValuePairs.add(new BasicNameValuePair("version", PackageUtil.getInstance().getCurrentVersionName(context)));

		   DownloadHtml(FlyingFileApplication.STRING_WEBSERVER_ADDRESS + "file_transfer_log.php", nameValuePairs);

	}

	/**
	 * Fetches the banner list with an empty form body. Returns null on a missing reply, a
	 * non-"Success" Result or any parse or cast failure; otherwise it returns one Banner per list
	 * item.
	 */
	public List<Banner> getBannerInfo(Context context) throws Exception{
		List<Banner> list = new ArrayList<Banner>();

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

		String strHralResult = DownloadHtml(FlyingFileApplication.STRING_WEBSERVER_ADDRESS + FlyingFileApplication.STRING_WEBSERVER_JP_BANNER, nameValuePairs);
		
		try{
			JSONParser parser = new JSONParser();

			// A null reply fails here inside the try, so it also produces null instead of an
			// exception.
			JSONObject jObject = (JSONObject)parser.parse(strHralResult);

			String result;
			result = (String)jObject.get("Result");
			
			if(result.equals("Success") == true){
			}else{
				return null;
			}

			JSONArray msg = null;

			msg = (JSONArray) jObject.get("list");
			
			JSONArray jsonArray = null;
			String title = null;
			String url = null;
			Banner banner = null;
			
			for(int i=0; i<msg.size(); i++){
				// Each item is itself a JSON array: index 1 is the title and index 2 the target,
				// while index 0 is not read.
				jsonArray = (JSONArray) msg.get(i);
				title = (String)jsonArray.get(1);
				url = (String)jsonArray.get(2);
				
				banner = new Banner(title, url);
				
				list.add(banner);
			}
		}catch(Exception e){
			return null;
		}

		return list;
	}
	
	/** The older push path's form (key, device type, device id, locale): the same registration. */
	public boolean sendGcmKey(String key, int deviceType, String mac, String lang) {
		// The deviceType argument is dropped, and the rest are reordered into the mac, key, lang
		// order of the three-argument form.
		return sendGcmKey(mac, key, lang);
	}

	/**
	 * Registers the push key for the given device value and locale. Returns true only when the
	 * reply is a JSON object whose Result is "Success"; a null reply, another shape or a missing
	 * Result all end as false through the swallowed exception.
	 */
	public boolean sendGcmKey(String mac, String key, String lang) {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

		nameValuePairs.add(new BasicNameValuePair("user_mac", mac));
		nameValuePairs.add(new BasicNameValuePair("gcm_key", key));
		
		nameValuePairs.add(new BasicNameValuePair("locale", lang));		
		
		String htmlResult = DownloadHtml(FlyingFileApplication.STRING_WEBSERVER_ADDRESS + "android_pushkey_input.php", nameValuePairs);
		
		JSONParser parser = new JSONParser();
		boolean result = false;

		try{
			JSONObject jObject = (JSONObject)parser.parse(htmlResult);
			result = ((String)jObject.get("Result")).equals("Success");
		}catch(Exception e){
			
		}

		if(result == true)	{
			return true;
		}
		
		return false;
	}

	/**
	 * Sends the device value and registration id as "a" and "b" and expects a JSON array whose
	 * first element is the number 1 for success.
	 */
	public boolean inputRegID_JSON(String strMacAddress, String strRegID){
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

		   nameValuePairs.add(new BasicNameValuePair("a", strMacAddress));
		   nameValuePairs.add(new BasicNameValuePair("b", strRegID));

		   String htmlResult = DownloadHtml(FlyingFileApplication.STRING_WEBSERVER_ADDRESS + "gcm_input_json.php", nameValuePairs);

		   if(htmlResult == null){
			   return false;
		   }

		   Log.i("GCM 키를 서버로 보내자 : " + strRegID);

		   JSONParser parser = new JSONParser();

			JSONArray jarray = null;
			long success = 0;

			try{
				jarray = (JSONArray) parser.parse(htmlResult);

				// The JSON parser reads integers as Long, hence the cast; a reply such as [1]
				// gives true, and [0] or [2] gives false.
				success = (Long)jarray.get(0);

			}catch(ParseException pe){
				return false;
			}

 
			if(success == 1){
				return true;
			}else{
				return false;
			}
	}
	
	/**
	 * Asks the server for the PC agents linked to serviceID and builds one network-info entry per
	 * list item. It returns null when Result is not "Success" and throws when every attempt fails
	 * or the reply cannot be parsed.
	 */
	public List<PCAgentNetworkInfoDomain> getAgentTcpInfo(String serviceID) throws Exception{
		  List<PCAgentNetworkInfoDomain> list = new ArrayList<PCAgentNetworkInfoDomain>();

		  String htmlResultJSON = null;

		  int nLoop = 0;

		  // Retries up to 7 times while the server cannot be reached
		  do{			 
		   List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		   nameValuePairs.add(new BasicNameValuePair("service_id", serviceID));

		   htmlResultJSON = DownloadHtml(FlyingFileApplication.STRING_WEBSERVER_ADDRESS + "get_agenttcpserver_json.php", nameValuePairs);

		   if(htmlResultJSON != null){
			break;
		   }

		   Thread.sleep(500);

		   nLoop++;		

		  }while(nLoop != 7);
		 
		  JSONParser parser = new JSONParser();
		  // After seven failed attempts htmlResultJSON is still null, and the parse throws to the
		  // caller.
		  Object obj = parser.parse(htmlResultJSON);
		  JSONObject jObject = (JSONObject)obj;

		  String result;
		  result = (String)jObject.get("Result");

		  if(result.equals("Success") == true){
		  }else{
		   return null;
		  }

		  JSONArray msg = null;
		  // A reply without "list" leaves msg null, so the loop throws to the caller; unlike
		  // mobileLogin, this method does not catch it.
		  msg = (JSONArray) jObject.get("list");

		  JSONObject jPCAgentObject = null;
		  String strMobilePCMac = null;
		  String strMobilePCName = null;
		  String strMobilePCGateway = null;
		  String strMobilePCSubnet = null;
		  String strMobilePCIP = null;
		  String strMobilePCPort = null;
		  String strMobilePCRealIP = null;
		  String strMobilePCRelayHost = null;

		  int i;

		  PCAgentNetworkInfoDomain tPcAgentNetworkInfoDomain = null;

		  for(i=0; i<msg.size(); i++){
		   jPCAgentObject = (JSONObject) msg.get(i);
		   strMobilePCMac = (String)jPCAgentObject.get("mac");
		   strMobilePCName = (String)jPCAgentObject.get("name");
		   strMobilePCGateway = (String)jPCAgentObject.get("gateway");
		   strMobilePCSubnet = (String)jPCAgentObject.get("subnet");
		   strMobilePCIP = (String)jPCAgentObject.get("ip");
		   strMobilePCPort = (String)jPCAgentObject.get("port");         
		   strMobilePCRealIP = (String)jPCAgentObject.get("real_ip");
		   // The relay host always comes from the UDP constant, not from the reply, unlike
		   // mobileLogin, which reads it from each entry.
		   strMobilePCRelayHost = UDP.VALUE_OF_RELAYSERVER_HOST;

		   tPcAgentNetworkInfoDomain = new PCAgentNetworkInfoDomain();

		   int nPort = 0;

		   try{
		    nPort = Integer.parseInt(strMobilePCPort);
		   }catch(Exception e){

		   }

		   tPcAgentNetworkInfoDomain.setnPort(nPort);
		   tPcAgentNetworkInfoDomain.setStrGateway(strMobilePCGateway);
		   tPcAgentNetworkInfoDomain.setStrIP(strMobilePCIP);
		   tPcAgentNetworkInfoDomain.setStrMac(strMobilePCMac);
		   tPcAgentNetworkInfoDomain.setStrPCName(strMobilePCName);
		   tPcAgentNetworkInfoDomain.setStrRealIP(strMobilePCRealIP);
		   tPcAgentNetworkInfoDomain.setStrSubnet(strMobilePCSubnet);  
		   tPcAgentNetworkInfoDomain.setStrRelayHost(strMobilePCRelayHost); 

		   list.add(tPcAgentNetworkInfoDomain);       
		  }

		  return list;
	}
	
	/**
	 * Returns the first element of the JSON array the server sends back, cast to String, or null
	 * when there is no reply or it cannot be parsed.
	 */
	public String getConnectIP_JSON(){
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

		   String htmlResult = DownloadHtml(FlyingFileApplication.STRING_WEBSERVER_ADDRESS + "network_check_json.php", nameValuePairs);

		   if(htmlResult == null){
			   return null;
		   }

		   JSONParser parser = new JSONParser();

			JSONArray jarray = null;
			String resultString = null;

			try{
				jarray = (JSONArray) parser.parse(htmlResult);
				

				resultString = (String)jarray.get(0);
			}catch(ParseException pe){
				return null;
			}

			return resultString;
	}

	/**
	 * Asks the server to log out the given id, which is sent under the name "gcm". An empty or
	 * missing reply, an empty array or a first value of 0 gives false; every other number, 1
	 * included, gives true.
	 */
	public boolean requestLogout(String serviceID){
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

		nameValuePairs.add(new BasicNameValuePair("gcm", serviceID));

		String htmlResultJSON = DownloadHtml(FlyingFileApplication.STRING_WEBSERVER_ADDRESS + "request_mobile_logout.php", nameValuePairs);

		JSONParser parser = new JSONParser();

		JSONArray jarray = null;	
		int nResult = -1;
		
		if(Common.isNullorEmpty(htmlResultJSON)){
			return false;
		}

		try{
			jarray = (JSONArray) parser.parse(htmlResultJSON);

			if(jarray == null){
				return false;
			}else if(jarray.size() == 0){
				return false;
			}

			nResult = Integer.parseInt(jarray.get(0).toString());
		}catch(ParseException pe){
			return false;
		}

		if(nResult == 0){
			return false;
		}else if(nResult == 1){
			return true;
		}

		return true;
	}

	/**
	 * Looks up a stored push key for the device value and service id. With a first element of 1 it
	 * returns the second element as text, or "" if there is none. It returns null for 0, any other
	 * number, an empty reply or any exception. For example, [1,"k"] gives "k", [1] gives "", and
	 * [2,"k"] falls through to null.
	 */
	public String requestGCMKey(String mac, String service_id){
		String result = null;

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

		nameValuePairs.add(new BasicNameValuePair("a", mac));
		nameValuePairs.add(new BasicNameValuePair("b", service_id));

		String htmlResultJSON = DownloadHtml(FlyingFileApplication.STRING_WEBSERVER_ADDRESS + "request_gcmkey.php", nameValuePairs);

		JSONParser parser = new JSONParser();

		JSONArray jarray = null;	
		int nResult = -1;

		try{
			jarray = (JSONArray) parser.parse(htmlResultJSON);

			if(jarray == null){
				return null;
			}else if(jarray.size() == 0){
				return null;
			}

			nResult = Integer.parseInt(jarray.get(0).toString());

			if(nResult == 0){
				return null;
			}else if(nResult == 1){
				try{
					return jarray.get(1).toString();
				}catch(Exception e){
					return "";
				}
			}
		}catch(Exception pe){
			pe.printStackTrace();
			return null;
		}

		return result;
	}

	/**
	 * Asks the server to delete the stored push key. As with requestLogout, only a first value of
	 * 0 or an unusable reply gives false; any other number counts as success.
	 */
	public boolean requestRemoveGCMKey(String mac, String service_id){
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

		   nameValuePairs.add(new BasicNameValuePair("a", mac));
		   nameValuePairs.add(new BasicNameValuePair("b", service_id));

		   String htmlResult = DownloadHtml(FlyingFileApplication.STRING_WEBSERVER_ADDRESS + "request_gcmkey_delete.php", nameValuePairs);

		   if(htmlResult == null){
			   return false;
		   }

		   Log.i("gcm key delee " + service_id);

		   JSONParser parser = new JSONParser();

			JSONArray jarray = null;	
			int nResult = -1;

			try{
				jarray = (JSONArray) parser.parse(htmlResult);
				
				if(jarray == null){
					return false;
				}else if(jarray.size() == 0){
					return false;
				}

				nResult = Integer.parseInt(jarray.get(0).toString());
			}catch(ParseException pe){
				return false;
			}

			if(nResult == 0){
				return false;
			}else if(nResult == 1){
				return true;
			}

			return true;
	}

	/**
	 * Registers a new account and returns the server's first array value as an int. This method
	 * itself returns 3 when there is no reply and 0 for an empty or unparseable one.
	 */
	public int join(Context context, String service_id, String service_pw, boolean b_isEmail, int nWebIndex){
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

		   nameValuePairs.add(new BasicNameValuePair("a", service_id));
		   nameValuePairs.add(new BasicNameValuePair("b", service_pw));
		   nameValuePairs.add(new BasicNameValuePair("d", nWebIndex + ""));

		   // The email flag is sent as "1" or "0".
		   if(b_isEmail == true){
			   nameValuePairs.add(new BasicNameValuePair("ismail", "1"));
		   }else{
			   nameValuePairs.add(new BasicNameValuePair("ismail", "0"));
		   }

		   String strCountry = context.getResources().getConfiguration().locale.getCountry();

		   if(strCountry != null){
			   nameValuePairs.add(new BasicNameValuePair("locale", strCountry));
		   }

		   String htmlResult = DownloadHtml(FlyingFileApplication.STRING_WEBSERVER_ADDRESS + FlyingFileApplication.STRING_WEBSERVER_ADDRESS_JOIN, nameValuePairs);

		   if(htmlResult == null){
			   return 3;
		   }

		   JSONParser parser = new JSONParser();

			JSONArray jarray = null;	
			int nResult = -1;

			try{
				jarray = (JSONArray) parser.parse(htmlResult);
				
				if(jarray == null){
					return 0;
				}else if(jarray.size() == 0){
					return 0;
				}

				nResult = Integer.parseInt(jarray.get(0).toString());
			}catch(ParseException pe){
				return 0;
			}


			return nResult;
	}

	/**
	 * Reports the user's app version name and code to the checkout server. Returns the parsed JSON
	 * object, or null on no reply or on any exception, including a reply that is not an object.
	 */
	public JSONObject requestUserVersionSet(String service_id, String version_name, int version_code){
		try{
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("service_id", service_id));
			nameValuePairs.add(new BasicNameValuePair("version_name", version_name));
			nameValuePairs.add(new BasicNameValuePair("version_code", version_code + ""));

			Log.d("KHY","STRING_CHECKOUT_ADDRESS: " +FlyingFileApplication.STRING_CHECKOUT_ADDRESS + "request_userversion_set_android.php");
			String htmlResultJSON = DownloadHtml(FlyingFileApplication.STRING_CHECKOUT_ADDRESS + "request_userversion_set_android.php", nameValuePairs);

			if(htmlResultJSON == null){
				return null;
			}

			JSONParser parser = new JSONParser();
			Object obj = parser.parse(htmlResultJSON);

			return (JSONObject)obj;
		}catch(Exception e){
			return null;
		}
	}

	/**
	 * Reads the published version code. With a reply [1, code] it returns code, and otherwise 0.
	 * Both number and string forms work, since each element is taken through toString, so
	 * [1,"120"] and [1,120] both give 120.
	 */
	public int getPublicVersionCode(){
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

		String htmlResultJSON = DownloadHtml(FlyingFileApplication.STRING_WEBSERVER_ADDRESS + FlyingFileApplication.STRING_WEBSERVER_ADDRESS_GET_VERSION_INFO, nameValuePairs);

		if(htmlResultJSON == null){
			return 0;
		}

		JSONParser parser = new JSONParser();

		JSONArray jarray = null;	
		int nResult = -1;
		int versionCode = 0;

		try{
			jarray = (JSONArray) parser.parse(htmlResultJSON);
			
			if(jarray == null){
				return 0;
			}else if(jarray.size() == 0){
				return 0;
			}

			nResult = Integer.parseInt(jarray.get(0).toString());
			
			if(nResult == 0){
				return 0;
			}else if(nResult == 1){
				versionCode = Integer.parseInt(jarray.get(1).toString());

				return versionCode;
			}
		}catch(ParseException pe){
			return 0;
		}


		return 0;
	}
}
