/*
 * Static HTTP helpers that fetch XML, JSON, plain text and redirect targets, and carry one session
 * cookie across calls. GetJsonObject and GetJsonArray capture a session_id cookie from matching
 * replies into static fields. DoHttpRequest, GetJsonObject and GetJsonArray send it back on later
 * requests, so the order of calls decides which session a request carries. Each helper creates its
 * own DefaultHttpClient for its request.
 */
package ralretec.com.filmbox.utility;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.Date;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;

public class RequestUtility {
	
	/**
	 * Shared by all callers with no synchronization. It stays null until a matching reply sets it,
	 * and each later matching reply replaces it.
	 */
	static Cookie sessionCookie;
	/**
	 * Assigned only together with sessionCookie; it has the same name, value and expiry, but
	 * reports the domain given in GetNewCookie.
	 */
	static Cookie sessionCookieCopy;
	
	public static Document GetXmlDocument(String url) throws Exception{
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// keep external entities out of fetched documents where the parser supports it
		try {
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
	    DocumentBuilder db = dbf.newDocumentBuilder();
	    
	    HttpClient client=new DefaultHttpClient();
	    HttpResponse response=client.execute(new HttpGet(url));
	    HttpEntity entity =response.getEntity();
		// The parser reads the UTF-8 bytes of the decoded body rather than the raw response
		// stream.
		String result=EntityUtils.toString(entity,"UTF-8");
		
	    InputStream is =new ByteArrayInputStream(result.getBytes("UTF-8"));
	    Document doc =db.parse(is);
	    return doc;
	}
	
	public static Boolean CheckFile(String fileurl){
		try {
			HttpGet method = new HttpGet(new URI(fileurl));
			
			HttpClient client = new DefaultHttpClient();
	        HttpGet request = new HttpGet();
	        request.setURI(new URI(fileurl));
	        HttpResponse response = client.execute(method);
	        client.getConnectionManager().shutdown();
	        
	        // Only 404 and 403 count as missing, so any other status, including server errors,
	        // returns true; a bad URI or a network error returns false.
	        if (response.getStatusLine().getStatusCode() == 404 || response.getStatusLine().getStatusCode() == 403)
	            return false;
	        else return true;
	        
	        
	        
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} 
	}
	
	public static String DoHttpRequest(String url) throws Exception{
		DefaultHttpClient client=new DefaultHttpClient();
		
		// Both cookies are added only once a session has been captured; sessionCookieCopy is
		// non-null whenever sessionCookie is, because they are assigned together.
		if(sessionCookie!=null){
			client.getCookieStore().addCookie(sessionCookie);
			client.getCookieStore().addCookie(sessionCookieCopy);
		}
		
		HttpResponse response = client.execute(new HttpGet(url));
		HttpEntity entity =response.getEntity();
		String result=EntityUtils.toString(entity,"UTF-8");
		
		return result;
	}
	
	public static JSONObject GetJsonObjectHttps(String url) throws ParseException, ClientProtocolException, JSONException, IOException{
		HostnameVerifier hostnameVerifier = org.apache.http.conn.ssl.SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;
		
		DefaultHttpClient client = new DefaultHttpClient();        

		SchemeRegistry registry = new SchemeRegistry();
		SSLSocketFactory socketFactory = SSLSocketFactory.getSocketFactory();
		socketFactory.setHostnameVerifier((X509HostnameVerifier) hostnameVerifier);
		registry.register(new Scheme("https", socketFactory, 443));
		SingleClientConnManager mgr = new SingleClientConnManager(client.getParams(), registry);
		DefaultHttpClient httpClient = new DefaultHttpClient(mgr, client.getParams());

		// Set verifier     
		HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier);

		// Sends a POST with no body, unlike the GET used by the other JSON helpers, through a
		// client whose https scheme on port 443 uses the configured socket factory.
		HttpEntity entity = httpClient.execute(new HttpPost(url)).getEntity();
		String result=EntityUtils.toString(entity,"UTF-8");
		JSONObject ret = new JSONObject(result);
		return ret;
	}
	
	public static JSONObject GetJsonObject(String url) throws Exception{
		
		DefaultHttpClient client=new DefaultHttpClient();
		
		if(sessionCookie!=null){
			client.getCookieStore().addCookie(sessionCookie);
			client.getCookieStore().addCookie(sessionCookieCopy);
		}
		
		HttpResponse response = client.execute(new HttpGet(url));
		HttpEntity entity =response.getEntity();
		String result=EntityUtils.toString(entity,"UTF-8");
		JSONObject ret = new JSONObject(result);
		
		// remember the session cookie handed out by the video service
		if(url.indexOf(".inv")>-1 && url.indexOf("get_package_videos")==-1){
			// Capture applies only to URLs containing .inv, and never to get_package_videos
			// listings. If several cookies are named session_id, the last one in the store wins.
			CookieStore store=client.getCookieStore();
			List<Cookie> cookies=store.getCookies();
			if(cookies!=null){
				for(Cookie c:cookies){
					if(c.getName().equalsIgnoreCase("session_id")){
						sessionCookie=c;
						sessionCookieCopy=GetNewCookie(c);
					}
				}
			}
		}
		
		return ret;
		
	}
	public static String GetString(String url, List<NameValuePair> nameValuePairs) throws Exception{
		String ret="";
		DefaultHttpClient client=new DefaultHttpClient();
		HttpPost httppost = new HttpPost(url.toString());
		
		
		// The pairs are sent as a UTF-8 url-encoded POST body, and a reply without an entity
		// yields the empty string rather than null.
		httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,"UTF-8"));
		System.out.println("Request Stat ");
		HttpEntity entty=client.execute(httppost).getEntity();
		
		if(entty!=null)
			ret =EntityUtils.toString(entty,"UTF-8");
		
		return ret;
	}
	public static JSONArray GetJsonArray(String url) throws Exception{
		DefaultHttpClient client=new DefaultHttpClient();
		
		// Unlike GetJsonObject, only the original cookie is sent here, not the copy.
		if(sessionCookie!=null){
			client.getCookieStore().addCookie(sessionCookie);
		}
		
		HttpResponse response = client.execute(new HttpGet(url));
		HttpEntity entity =response.getEntity();
		String result=EntityUtils.toString(entity,"UTF-8");
		JSONArray ret = new JSONArray(result);
	
		// Same capture rule as GetJsonObject, applied only after the array has parsed, so an
		// unparsable reply leaves the stored cookies unchanged.
		if(url.indexOf(".inv")>-1 && url.indexOf("get_package_videos")==-1){
			CookieStore store=client.getCookieStore();
			List<Cookie> cookies=store.getCookies();
			if(cookies!=null){
				for(Cookie c:cookies){
					if(c.getName().equalsIgnoreCase("session_id")){
						sessionCookie=c;
						sessionCookieCopy=GetNewCookie(c);
					}
				}
			}
		}
		return ret;
		
	}
	
	public static  String redirectionHandler(String url) throws IOException{
	    URL url1 = new URL(url);
	    HttpURLConnection ucon = (HttpURLConnection)url1.openConnection();
	    // With redirects turned off, getHeaderField returns the Location of a redirect reply
	    // instead of following it, or null when the reply has no such header.
	    ucon.setInstanceFollowRedirects(false);
	    String location = ucon.getHeaderField("Location");
	    ucon.disconnect();
	    return location;
	             
	}
	
	// copy of the given cookie that is bound to the app's own domain
	private static Cookie GetNewCookie(final Cookie c) {
		return new Cookie() {
			
			@Override
			public boolean isSecure() {
				return c.isSecure();
			}
			
			@Override
			public boolean isPersistent() {
				return c.isPersistent();
			}
			
			@Override
			public boolean isExpired(Date date) {
				return c.isExpired(date);
			}
			
			@Override
			public int getVersion() {
				return c.getVersion();
			}
			
			@Override
			public String getValue() {
				return c.getValue();
			}
			
			@Override
			public int[] getPorts() {
				return c.getPorts();
			}
			
			@Override
			public String getPath() {
				return c.getPath();
			}
			
			@Override
			public String getName() {
				return c.getName();
			}
			
			@Override
			public Date getExpiryDate() {
				return c.getExpiryDate();
			}
			
			@Override
			public String getDomain() {
				// Only the domain differs from c; every other accessor reads c live, so value,
				// path and expiry always follow the original cookie.
				return ".streaming-app.example";
			}
			
			@Override
			public String getCommentURL() {
				return c.getCommentURL();
			}
			
			@Override
			public String getComment() {
				return c.getComment();
			}
		};
	}
}
