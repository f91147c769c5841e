/*
 * Asynchronous JSON requests that save or fetch a movie's stop time on a remote video service.
 * SetStopTime and GetStopTimeAndUpdatePlayer build a query URL from the movie's fields, store it
 * as the request string and execute the request. Success prints the response status and message.
 * It then passes the resume position to the stop-time listener or signals the playlist listener,
 * sending error statuses and JSON errors to Failed.
 */
package ralretec.com.filmbox.utility;

import ralretec.com.filmbox.config.AppConfiguration;
import ralretec.com.filmbox.interfaces.IPlayListServiceListener;
import ralretec.com.filmbox.interfaces.IVideoGetStopTimeListener;
import ralretec.com.filmbox.objects.Movie;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class StopTimeService extends AsyncRequest {
    /**
     * Both base URLs end in ?, so the formatted parameters follow directly.
     */
    static final String SET_SERVICE = "http://api.invideous.com/plugin/set_video_stoptime?";
    static final String GET_SERVICE = "http://api.invideous.com/plugin/get_video_details?";
    IVideoGetStopTimeListener listenerget;
    IPlayListServiceListener listenerplaylist;

    public StopTimeService() {
        // The request string starts empty; each public request method sets it before execute.
        super("", RequestType.Json);
    }

    public void SetListener(IVideoGetStopTimeListener listnrget) {
        listenerget = listnrget;
    }

    public void SetListenerPlaylist(IPlayListServiceListener listenerplaylist) {
        this.listenerplaylist = listenerplaylist;
    }

    @Override
    public void Success(Object result) {
        JSONObject j = (JSONObject) result;
        System.out.println("");
        System.out.println("");
        System.out.println("Response ");
        try {
            // This block only prints. A missing response or field prints a stack trace, and the
            // listener code still runs.
            JSONObject responset = (JSONObject) j.get("response");
            System.out.println((responset.getString("status")));
            System.out.println((responset.getString("message")));
        } catch (JSONException e1) {
            e1.printStackTrace();
            System.out.println("catch ");
        }
        System.out.println("");
        System.out.println("");


        // Each listener that is set parses the response again, so both can run for one reply.
        if (listenerget != null) {
            try {
                JSONObject response = (JSONObject) j.get("response");
                // On success, the result's resume_video_at integer goes to the listener. An error
                // status becomes an Exception carrying the server message, passed to Failed. Any
                // other status is ignored.
                if (response.getString("status").equalsIgnoreCase("success")) {
                    JSONObject resultj = (JSONObject) response.get("result");
                    listenerget.success(resultj.getInt("resume_video_at"));

                } else if (response.getString("status").equalsIgnoreCase("error")) {
                    String errormsg = response.getString("message");
                    Exception ex = new Exception(errormsg);
                    Failed(ex);
                }
            } catch (JSONException e) {
                Failed(e);
            }
        }
        if (listenerplaylist != null) {
            try {
                JSONObject response = (JSONObject) j.get("response");
                // Only a success status reaches the playlist listener; other statuses are not
                // reported here.
                if (response.getString("status").equalsIgnoreCase("success")) {
                    listenerplaylist.success();
                }
            } catch (JSONException e) {
                Failed(e);
            }
        }
    }

    public void SetStopTime(Movie mov, int stoptime) {
        try {

            URL url = Get_SetStopUrl(mov, stoptime);
            requestStr = url.toString();
            // will make a set request to the provided url
        } catch (Exception e) {
            Failed(e);
        }
        execute();
    }

    public void GetStopTimeAndUpdatePlayer(Movie mov) {
        try {
            URL url = Get_GetStopUrl(mov);
            requestStr = url.toString();
        } catch (Exception e) {
            Failed(e);
        }
        execute();
    }

    private URL Get_GetStopUrl(Movie mov) throws MalformedURLException {
        // For example, Id 5, ovp_name abc and ovp_video_id 9 give GET_SERVICE followed by
        // video_id=5&ovp_name=abc&ovp_video_id=9.
        String urlStr = String.format("%svideo_id=%s&ovp_name=%s&ovp_video_id=%s",
                GET_SERVICE,
                mov.Id,
                mov.ovp_name,
                mov.ovp_video_id);
        URL url = new URL(urlStr);
        return url;
    }

    private URL Get_SetStopUrl(Movie mov, int stoptime) throws MalformedURLException {
        // The publisher id comes from the shared app configuration.
        AppConfiguration appconfig = AppConfiguration.SharedInstance();

        // stoptime is formatted with %d, so it is sent as a plain integer; the other values use
        // their string form.
        String urlStr = String.format("%svideo_id=%s&ovp_video_id=%s&ovp_name=%s&publisher_id=%s&stoptime=%d",
                SET_SERVICE,
                mov.Id,
                mov.ovp_video_id,
                mov.ovp_name,
                appconfig.publisher_id,
                stoptime);
        URL url = new URL(urlStr);
        return url;
    }
}
