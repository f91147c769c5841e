/*
 * Reports one movie's playback state to a remote log service as form pairs. Construction requests
 * the client IP through a callback. While id is "0", sendLog posts to the init endpoint, and its
 * reply supplies the session id and a server UTC time; after that, sends go to the update
 * endpoint. Callers set updateType and status via updateStatus before each sendLog. createMovLog
 * may then rewrite updateType, and getDate advances the server time by elapsed client time.
 */
package ralretec.com.filmbox.logs;

import android.app.Activity;
import android.media.MediaMetadataRetriever;

import ralretec.com.filmbox.config.AppConfiguration;
import ralretec.com.filmbox.listener.OnTaskCompleted;
import ralretec.com.filmbox.objects.Movie;
import ralretec.com.filmbox.utility.Api;
import ralretec.com.filmbox.utility.AsyncRequest;
import ralretec.com.filmbox.utility.Helper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class PlayerLog {

    MediaMetadataRetriever metaRetriver ;
    Movie mov ;
    public Date ServerinitDate ;
    public Date ClientinitDate ;
    public String ipadress =null ;
    /**
     * "0" means no log session yet: it selects the init endpoint and is restored when the init
     * reply cannot be parsed.
     */
    public String id = "0";
    public String updateType = "1";
    public String status = "PAUS";
    /**
     * Type recorded by the previous createMovLog call, or "-1" after a BUFF report; it drives the
     * 3-to-2 rewrite there.
     */
    public String utype_last ="1";
    public Boolean isBusy=true;
    private String VideoURL ;
    Activity act ;


    public PlayerLog(Activity act,MediaMetadataRetriever metaRetriver,Movie mov,String VideoURL)
    {

        getIpAddress();
        this.metaRetriver=metaRetriver;
        this.mov=mov;
        this.VideoURL=VideoURL;
        this.act=act ;



    }

    public void updateStatus(String type,String stats){


        this.updateType=type;
        this.status=stats;

    }


    /**
     * Exceptions from building or starting the request are discarded, so logging problems never
     * reach the caller.
     */
    public void sendLog(){
        try {
            sendLog2();
        } catch (Exception e) {
        }
    }


    private void sendLog2() throws Exception
    {

        String url_mid ="http://log.service.example/api/log/InitLoggin";

        if(!id.equalsIgnoreCase("0"))
        {
            url_mid = "http://log.service.example/api/log/UpdateLog";
        }


        AsyncRequest asyncreq1 =  new AsyncRequest(url_mid, AsyncRequest.RequestType.JsonWData, createMovLog()) {
            @Override
            public void Success(Object result) {

                super.Success(result);

                if(id.equalsIgnoreCase("0"))
                {
                    try {
                        JSONObject resObj = new JSONObject( (String) result);
                        String res = resObj.getString("LogId");
                        String date = resObj.getString("UtcDateTime");
                        // Keeps the first 19 characters, the length of the pattern text, and
                        // appends Z so the fixed pattern below parses it; any fraction or offset
                        // is dropped.
                        date = date.substring(0,"yyyy-MM-ddTHH:mm:ss".length())+"Z" ;
                        String pattern = "yyyy-MM-dd'T'HH:mm:ss'Z'";
                        SimpleDateFormat format = new SimpleDateFormat(pattern);
                        ServerinitDate = format.parse(date);

                        // Client clock at the reply, paired with ServerinitDate so getDate can
                        // advance server time by local elapsed time.
                        ClientinitDate = new Date(System.currentTimeMillis());

                        // LogId arrives with a decimal part, e.g. "42.0" gives id "42"; without a
                        // dot substring throws and the catch resets id to "0".
                        Long lg = Long.valueOf(res.substring(0,res.indexOf(".") ));
                        id = lg.toString();

                        // Only a nonzero id switches status to PLAY, type to 3 and clears isBusy.
                        if(!id.equalsIgnoreCase("0"))
                        {
                            updateType="3";
                            status = "PLAY";
                            isBusy = false ;
                        }

                    } catch (Exception e) {
                        id = "0";
                    }
                }


            }
            @Override
            public void Failed(Exception ex) {
                super.Failed(ex);
                System.out.println("Error Log >");
            }
        };


        // Offline reports are built but never sent.
        if (Helper.GetInstnce().isOnline(act))
            asyncreq1.execute();



    }


    private void getIpAddress()
    {

        Api api = new Api();

        String url = "http://app.service.example/android/android_service_V2/services.aspx?";

        url = url + "method=" + "GetIp";


        // ipadress is set only from this callback and only when the reply's status is success;
        // until then it stays null.
        api.callApi(Api.requestType.GET, url, null, null, new OnTaskCompleted() {
            @Override
            public void onTaskCompleted(JSONObject data) {

                try
                {
                    if(data.getString("status").equalsIgnoreCase("success"))
                    {
                        ipadress=data.getString("data") ;
                    }

                }catch(Exception ex)
                {

                }
            }
        });
    }

    /**
     * Advances ServerinitDate by the client time elapsed since the previous call, capped at 180000
     * ms per call, then resets ClientinitDate to now; e.g. 200 s elapsed adds only 180 s. Returns
     * null until the init reply has set both dates.
     */
    private String getDate() throws Exception{

        String format1 = null;
        if(ServerinitDate!=null)
        {
        	// 3dk eklenen süre
        	long dtMili = System.currentTimeMillis() ;
        	Long mil = ServerinitDate.getTime();
        	Long mil2 = dtMili ;
        	Long mil3 = ClientinitDate.getTime();
        	mil = mil+ Math.min(mil2-mil3, 180000);
        	
        	ServerinitDate = new Date (mil) ;
        	ClientinitDate = new Date (mil2) ;
        	
            final String ISO8601DATEFORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";
            SimpleDateFormat ISO8601DATEFORMAT1 = new SimpleDateFormat(ISO8601DATEFORMAT, Locale.US);
            format1 = ISO8601DATEFORMAT1.format(ServerinitDate);
        }

        return format1 ;
    }


    private List<NameValuePair> createMovLog( ) throws Exception{

        if(this.ipadress==null)
        {
            getIpAddress();
        }


        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(11);
        // A retriever is created and released here only when none was supplied; a supplied one is
        // left for its owner to release.
        boolean ownRetriever = metaRetriver==null;
        metaRetriver = metaRetriver==null ?
                new MediaMetadataRetriever() : metaRetriver ;

        AppConfiguration cfg = AppConfiguration.SharedInstance();


        String bitrate = metaRetriver.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE );
        if(ownRetriever)
        {
            metaRetriver.release();
            metaRetriver = null;
        }
        String servrip =mov.videoSource_Ticket==null? VideoURL : mov.videoSource_Ticket;
        int ind = servrip.indexOf("//");
        servrip = servrip.substring(ind+2, servrip.indexOf("/", ind+2));
        String title =mov.title_country==null?mov.title:mov.title_country ;

        if(bitrate==null || bitrate.isEmpty())
        {
            bitrate="0";
        }

        // After init sets updateType to 3, the first update sends 3 and records it. The next
        // non-buffering update then finds utype_last 3 and sends 2, and keeps sending 2 until
        // updateStatus sets another type.
        if(!status.equalsIgnoreCase("BUFF") && !id.equalsIgnoreCase("0") && utype_last.equalsIgnoreCase("3")){
            updateType = "2";
            utype_last="2";
        }


        // A BUFF report sends updateType unchanged but sets utype_last to -1, so the report after
        // it is not rewritten to 2.
        if(!status.equalsIgnoreCase("BUFF"))
        {
            utype_last = updateType;
        }
        else
            utype_last = "-1";


        nameValuePairs.add(new BasicNameValuePair("Id",id));
        nameValuePairs.add(new BasicNameValuePair("MovieName",title));
        nameValuePairs.add(new BasicNameValuePair("CompanyId","16"));
        nameValuePairs.add(new BasicNameValuePair("ClientUniqueId",cfg.user.id)); // kullanıcı id
        nameValuePairs.add(new BasicNameValuePair("ClientIpAddress",ipadress));  // kullanıcı ip adresi
        nameValuePairs.add(new BasicNameValuePair("ServerIpAddress",servrip));// sunucu ip adresi
        nameValuePairs.add(new BasicNameValuePair("Country",cfg.country));  // ülke
        nameValuePairs.add(new BasicNameValuePair("Bitrate",bitrate));
        nameValuePairs.add(new BasicNameValuePair("Status",status));  // video durumu
        nameValuePairs.add(new BasicNameValuePair("ClientType","ANDROID")); // device type
        String date = getDate();
        // Date is omitted until server time is known, which includes the init request itself.
        if(date!=null){
            nameValuePairs.add(new BasicNameValuePair("Date",date));}
        nameValuePairs.add(new BasicNameValuePair("UpdateType",updateType));


        return nameValuePairs ;
    }

}
