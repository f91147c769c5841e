/*
 * Reports a watched movie, with its finished flag, to the streaming service's AddToUserPlayList
 * method as one JSON request, and logs success or failure on top of the inherited handling.
 */
package ralretec.com.filmbox.utility;

import ralretec.com.filmbox.config.AppConfiguration;
import ralretec.com.filmbox.objects.Movie;

import java.net.MalformedURLException;
import java.net.URL;

public class PlayListService extends AsyncRequest{
	static final String SERVICE_URL="https://streaming-app.example/android/android_service_V2/Services.aspx?";


	public PlayListService() {
		super("",RequestType.Json);
	}
	
	public void SetPlaylist(Movie mov,int finished){
		try {
			requestStr=GetUrl(mov,finished).toString();
		} catch (Exception e) {
			Failed(e);
		}
		execute();
	}
	
	private URL GetUrl(Movie mov,int finished) throws MalformedURLException{
		AppConfiguration appconfig=AppConfiguration.SharedInstance();
		// appconfig.user is dereferenced without a check, so calling this while nobody is logged
		// in throws here; SetPlaylist catches that and sends it to Failed.
		String urlStr=String.format("%smethod=AddToUserPlayList&pubid=%s&finished=%d&video=%s&session_id=%s", 
				SERVICE_URL,appconfig.publisher_id,finished,mov.Id,appconfig.user.sessionId);
		URL url=new URL(urlStr);
		return url;
	}
	
	@Override
	public void Success(Object result) {
		super.Success(result);
		System.out.println("SUCCESS -> PLAYLIST");
	}
	@Override
	public void Failed(Exception ex) {
		super.Failed(ex);
		System.out.println("FAILED -> PLAYLIST");
	}

}
