/*
 * Provides static helpers for HTTPS GET requests, all built by createConnection. createConnection
 * sets the method and the ServerUrls.HTTP_TIMEOUT timeouts but does not connect, so the request
 * goes out at the first getResponseCode call. It returns null for a malformed URL or a non-HTTPS
 * connection (the cast fails), and the callers' own catch blocks then absorb the
 * NullPointerException. Every fetch method yields its result only on HTTP 200 and returns null on
 * any other status, so callers must check for null.
 */
package com.brivaro.icvss.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.brivaro.icvss.api.ServerUrls;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class HttpsUtils {

	/**
     * X509TrustManager 信任管理器，可以不阻断https证书校验
     */
    public static TrustManager TRUST_ALL_MANAGER = new X509TrustManager() {
		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return null;
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType)
				throws CertificateException {
			
		}

		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType)
				throws CertificateException {
			
		}
	};
	
	/**
	 * Sends the cookie header only when a cookie is given. The reader uses the platform default
	 * charset and builds the text one char at a time; any exception gives null.
	 */
	public static String fetchText(String urlStr,String cookie) {
		try {
	    	HttpsURLConnection conn = createConnection(urlStr);
	    	if(cookie != null) {
	    		conn.setRequestProperty("cookie", cookie);
	    	}
	    	int resCode = conn.getResponseCode();
			if (resCode == HttpsURLConnection.HTTP_OK) {
				InputStreamReader is = new InputStreamReader(conn.getInputStream());
				StringBuffer sb = new StringBuffer();
				int ch;
				while((ch = is.read()) != -1) {
					sb.append((char)ch);
				}
				is.close();
				return sb.toString();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	    return null;
	}
	
	/**
	 * Follows redirects and hands back the open response stream, which the caller must close; any
	 * exception gives null.
	 */
	public static InputStream openStream(String urlStr) {
		try {
			HttpsURLConnection conn = createConnection(urlStr);
			conn.setInstanceFollowRedirects(true); // important
			int resCode = conn.getResponseCode();
			if(resCode == HttpsURLConnection.HTTP_OK) {
				return conn.getInputStream();
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	

	/**
	 * On HTTP 200 returns {cookie, Bitmap}. The cookie is null when there is no set-cookie header,
	 * and the Bitmap is null when the body can't be decoded. Example: "sid=abc; Path=/" gives
	 * "sid=abc".
	 */
	public static Object[] fetchImageWithCookie( String urlStr) {
		Object[] ret = null;
		try {
			HttpsURLConnection conn = createConnection(urlStr);
			conn.setInstanceFollowRedirects(true); // important
			int resCode = conn.getResponseCode();
			if(resCode == HttpsURLConnection.HTTP_OK) {
				ret = new Object[2];
				String setCookie = conn.getHeaderField("set-cookie");
				// The cookie is the part before its first ';', or the whole header when it has none.
				String cookie = setCookie == null || setCookie.indexOf(";") < 0 ? setCookie
						: setCookie.substring(0,setCookie.indexOf(";"));
				InputStream is = conn.getInputStream();
				Bitmap bitmap = BitmapFactory.decodeStream(is);
				is.close();
				ret[0] = cookie;
				ret[1] = bitmap;
				return ret;
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
    
    
    /**
     * Appends each parameter URL-encoded as key=value&, then deletes the last character. That is
     * the trailing '&', or with an empty map the '?' itself, so the bare URL is requested.
     * Example: {a: "x y"} gives url?a=x%20y. The body is decoded as UTF-8, unlike fetchText.
     */
    public String fetchTextWithParams(String urlStr,Map<String,String> params,String cookie) {
    	StringBuilder urlSb = new StringBuilder(urlStr);
    	urlSb.append("?");
    	Set<Entry<String, String>> set =  params.entrySet();
    	for(Entry<String, String> en : set) {
    		urlSb.append(Uri.encode(en.getKey()));
    		urlSb.append("=");
    		urlSb.append(Uri.encode(en.getValue()));
    		urlSb.append("&");
    	}
    	urlSb.deleteCharAt(urlSb.length()-1);
    	try {
    		HttpsURLConnection conn = createConnection(urlSb.toString());
    		conn.setRequestProperty("cookie", cookie);
			int resCode = conn.getResponseCode();
			if(resCode == HttpsURLConnection.HTTP_OK) {
				InputStreamReader is = new InputStreamReader(conn.getInputStream(), "UTF-8");
				StringBuffer sb = new StringBuffer();
				int ch;
				while((ch = is.read()) != -1) {
					sb.append((char)ch);
				}
				is.close();
				return sb.toString();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    	return null;
    }
    
    public static HttpsURLConnection createConnection(String urlStr) {
		HttpsURLConnection conn = null;
		try {
			URL url = new URL(urlStr);
			conn = (HttpsURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
			conn.setConnectTimeout(ServerUrls.HTTP_TIMEOUT);
			conn.setReadTimeout(ServerUrls.HTTP_TIMEOUT);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return conn;
    }
}
