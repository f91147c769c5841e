/*
 * Builds query URLs for the video service's package-listing and detail endpoints and sends them
 * through the inherited AsyncRequest. It then turns the JSON reply into Movie objects for a
 * registered listener. Each public Get* method fills requestStr from its matching URL builder,
 * records in returnType whether a list or a single movie is expected, and then calls execute().
 * Success unwraps response.status and response.result, and returnType decides whether the listener
 * gets MovieListResult or MovieResult. The publisher id, the package lookup and the optional
 * session id all come from the shared AppConfiguration instance.
 */
package ralretec.com.filmbox.utility;

import ralretec.com.filmbox.config.AppConfiguration;
import ralretec.com.filmbox.config.ConfigItem;
import ralretec.com.filmbox.interfaces.IMovieServiceListener;
import ralretec.com.filmbox.objects.Movie;
import ralretec.com.filmbox.objects.User;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MovieService extends AsyncRequest{
	static final String MOVIE_SERVICE="http://api.invideous.com/plugin/get_package_videos?";
	static final String MOVIE_DETAIL ="http://api.invideous.com/plugin/get_video_details?";
	static final String MOVIE_DETAIL_LIST ="http://api.invideous.com/plugin/get_videos_details?";
	
	private enum ReturnType{
		Array,Object
	}
	
	/**
	 * Set just before execute() and read back in Success to pick the parser and the callback, so a
	 * later Get* call on the same instance overwrites it.
	 */
	private ReturnType returnType;
	
	
	IMovieServiceListener listener;
	public void SetMovieServiceListener(IMovieServiceListener listener){
		this.listener=listener;
	}
	
	public MovieService(){
		super("",RequestType.Json);
	}

	public void GetMovieListWithPackageName(String packageName,String genre,int count,int page){
	
		try {
			// A failure while building the URL, such as an unknown package or bad encoding, goes
			// to Failed, and the return skips execute().
			requestStr=MovieReqUrlWithPackageName(packageName,genre,count,page).toString();
	
		} catch (Exception e) {
			Failed(e);
			return;
		}
		returnType=ReturnType.Array;
		execute();
	}
	
	public void GetSearchMovieList(String searchword){
		try {
			requestStr="http://api.invideous.com/plugin/get_videos";
			
	
		} catch (Exception e) {
			Failed(e);
		}
	}
	public URL MovieReqUrlWithPackageName(String packageName, String genre,
			int count, int page) throws UnsupportedEncodingException,
			MalformedURLException {
		// A genre lookup is the general builder with the custom_filter_by_genre action, and a null
		// genre adds no filter at all.
		return MovieReqUrlWithPackageName(packageName, "custom_filter_by_genre", genre, count, page);
	}
	
	public void GetMovieListWithPackageName(String packageName,String action,String value,int count,int page){
				
		try {
			requestStr=MovieReqUrlWithPackageName(packageName,action,value,count,page).toString();
		} catch (Exception e) {
			Failed(e);
			return;
		}
		returnType=ReturnType.Array;
		execute();
	}
	
	public URL MovieReqUrlWithPackageName(String packageName,String action,String value,int count,int page) throws UnsupportedEncodingException, MalformedURLException{
		AppConfiguration ac=AppConfiguration.SharedInstance();
		
		String publisher_id=ac.publisher_id;
		
			// pck is used without a null check, so a name the configuration does not know throws a
			// NullPointerException; the Get* callers catch it and pass it to Failed.
			ralretec.com.filmbox.objects.Package pck=ac.GetPackageByName(packageName);
		
			
			// Example: package id 12, publisher p, count 20 and page 2 give
			// ...package_id=12&publisher_id=p&records_per_page=20&page=2&filter_by_live=0&custom_order_by_order_priority=asc,
			// because MOVIE_SERVICE already ends with '?'.
			String urlStr=String.format("%spackage_id=%s&publisher_id=%s&records_per_page=%d&page=%d&filter_by_live=0&custom_order_by_order_priority=asc", MOVIE_SERVICE,pck.id,publisher_id,count,page);
			
		
			
				if(value!=null){
					// Only the value is URL-encoded as UTF-8; action goes in as given and must
					// already be a valid parameter name.
					urlStr+=String.format("&%s=%s",action,URLEncoder.encode(value,"UTF-8"));
					
				}
				
				User user=ac.user;
				// session_id is appended only when ac.user is non-null, so requests made before
				// login carry no session.
				if(user!=null)
					urlStr+=String.format("&session_id=%s",user.sessionId);
		
		
		URL url=new URL(urlStr);
		return url;
	}
	
	public void GetMovieListWithConfigItem(ConfigItem item){
		
		try {
			requestStr=MovieReqUrlWithConfigItem(item).toString();
			System.out.println("REQ ::: "+requestStr.replaceAll("session_id=[^&]*", "session_id=***"));
		} catch (Exception e) {
			Failed(e);
			return;
		}
		returnType=ReturnType.Array;
		execute();
	}
	
	public URL MovieReqUrlWithConfigItem(ConfigItem item) throws MalformedURLException{
		AppConfiguration ac=AppConfiguration.SharedInstance();
		
		String publisher_id=ac.publisher_id;
		
		ralretec.com.filmbox.objects.Package pck=ac.GetPackageByName(item.packageName);
		
		
		String urlStr=String.format("%spackage_id=%s&publisher_id=%s&filter_by_live=0", MOVIE_SERVICE,pck.id,publisher_id);
		
		// Each entry of item.params becomes one more query pair, appended without encoding, so
		// keys and values must already be URL-safe.
		for(String key:item.params.keySet()){
			String value=item.params.get(key);
			urlStr+=String.format("&%s=%s",key,value);
		}
		
		
			User user=ac.user;
			if(user!=null)
				urlStr+=String.format("&session_id=%s",user.sessionId);
	
	
		URL url=new URL(urlStr);
		return url;
	}
	
	public void GetMovieDetailRequestWithId(String contentId){
		
		try {
			requestStr=MovieDetailRequestWithId(contentId).toString();
			System.out.println(requestStr.replaceAll("session_id=[^&]*", "session_id=***"));
		} catch (Exception e) {
			Failed(e);
		}
		returnType=ReturnType.Object;
		execute();
	}
	
	public URL MovieDetailRequestWithId(String contentId) throws MalformedURLException{
		AppConfiguration ac=AppConfiguration.SharedInstance();
		
		String publisher_id=ac.publisher_id;

		String urlStr=String.format("%s&video_id=%s&publisher_id=%s", MOVIE_DETAIL,contentId,publisher_id);
		User user=ac.user;
		if(user!=null)
			urlStr+=String.format("&session_id=%s",user.sessionId);
		
		URL url=new URL(urlStr);
		return url;
	}
	
	
	
	public void GetMovieDetailsRequestWithIds(String ids){
		
		try {
			requestStr=MovieDetailRequestWithIds(ids).toString();
		} catch (Exception e) {
			Failed(e);
		}
		returnType=ReturnType.Array;
		execute();
	}
	
	public URL MovieDetailRequestWithIds(String ids) throws MalformedURLException{
		AppConfiguration ac=AppConfiguration.SharedInstance();
		
		String publisher_id=ac.publisher_id;

		String urlStr=String.format("%svideos=%s&publisher_id=%s", MOVIE_DETAIL_LIST,ids,publisher_id);
		User user=ac.user;
		if(user!=null)
			urlStr+=String.format("&session_id=%s",user.sessionId);
		
		URL url=new URL(urlStr);
		return url;
	}
	
	/**
	 * Returns null for a null reply, and otherwise one Movie per element of the videos array; if
	 * the array is missing or an element is not an object, the exception is printed and the movies
	 * parsed so far are returned.
	 */
	ArrayList<Movie> ParseMovieList(JSONObject result){
		if(result==null)
			return null;
		
		ArrayList<Movie> ret=new ArrayList<Movie>();
		try {
			JSONArray videos=result.getJSONArray("videos");
			for(int i=0;i<videos.length();i++){
				Movie el=new Movie(videos.getJSONObject(i));
				if(el!=null)
					ret.add(el);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		
		return ret;
	}
	
	Movie ParseMovieObject(JSONObject result){
		if(result==null)
			return null;
		return new Movie(result);
	}
	
	@Override
	public void Success(Object result) {
		JSONObject res=null;
		try {
			JSONObject response = (JSONObject)((JSONObject) result).get("response");
			String status=response.getString("status");
			if(status.equalsIgnoreCase("success")){
				res = (JSONObject)response.get("result");
			}
			else if(status.equalsIgnoreCase("error")){
				Exception ex=new Exception(response.getString("message"));
				Failed(ex);
			}
			
		} catch (JSONException e) {
			Failed(e);
		}
		
		// returnType chooses between the list callback and the single-movie callback, and nothing
		// is delivered when no listener has been set.
		if(returnType==ReturnType.Array){
			if(listener!=null)
				listener.MovieListResult(ParseMovieList(res));
		}
		else{
			if(listener!=null)
				listener.MovieResult(ParseMovieObject(res));
		}
	}
}
