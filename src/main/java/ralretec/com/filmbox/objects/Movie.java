/*
 * Holds one catalogue video built from a JSON object. Top-level keys give title, description, id,
 * ovp_video_id and ovp_name. Most other details come from the custom_attributes object, where any
 * absent key leaves its field null. The object is also Parcelable: writeToParcel and
 * readFromParcel walk the same field order, and genreArray and videoSource_Ticket are not written,
 * so they come back null.
 */
package ralretec.com.filmbox.objects;

import android.os.Parcel;
import android.os.Parcelable;

import ralretec.com.filmbox.config.AppConfiguration;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Movie implements Parcelable {
    public String 		    Id;
    public String 		    title;
    public String 		    duration;
    public String 		    description;
    public String 		    director;
    public String 		    cast;
    public String 		    thumbnail;
    public String 		    videoSource;
    public String 		    videoSource_2;
    public String 		    videoSource_Ticket;
    /**
     * Never set by the JSON constructor, so it stays false unless a caller assigns it. It is
     * carried through a Parcel as an int.
     */
    public boolean		    getDetailsFromServer;
    public String 		    poster;
    public ArrayList<String>genreArray;
    public String 		    genres;
    public String           ovp_video_id;
    public String 		    ovp_name;
    public String 		    isPaid;
    public String           title_en;
    public String           title_country;
    public String           year_of_production;
    public String           trailer;
    public String           downloadable;
    public String 	        srt;



    public Movie(){}
    public Movie(JSONObject json)
    {
        // A missing required key throws JSONException at that point. The exception is only
        // printed, and every field that would have been assigned after it stays null.
        try {
            Movie m = this;
            m.title 		    = json.getString("title");
            // Read before the lookups so the localized title key can be built; for example,
            // country DE gives title_de.
            String ctry =  AppConfiguration.SharedInstance().country.toLowerCase();
            m.description 	    = json.getString("description");
            m.Id 			    = json.getString("id");
            m.ovp_video_id 		= json.getString("ovp_video_id");
            m.ovp_name          = json.getString("ovp_name");
            // is_paid is optional; without it isPaid stays null.
            if(json.has("is_paid"))
                m.isPaid = json.getString("is_paid");
            JSONObject customAttr = (JSONObject)json.get("custom_attributes");

            m.trailer           = GetVal(customAttr, "trailer");
            m.downloadable      = GetVal(customAttr, "downloadable");
            m.title_en          = GetVal(customAttr, "title_en");
            m.title_country     = GetVal(customAttr, "title_" + ctry);
            m.year_of_production= GetVal(customAttr, "year_of_production");
            m.srt   		    = GetVal(customAttr, "subtitle");
            m.videoSource 	    = GetVal(customAttr, "lg_source_url");
            m.videoSource_2     = GetVal(customAttr, "android_source_url");
            m.genres 		    = GetVal(customAttr, "genres_en");
            m.cast 			    = GetVal(customAttr,"cast");
            m.director 		    = GetVal(customAttr,"director");
            m.duration 		    = GetVal(customAttr, "duration");
            m.thumbnail 	    = GetVal(customAttr,"thumbnail");
            m.poster 		    = GetVal(customAttr, "largeImage");
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns the attribute as a string when the key is present and null when it is absent, so
     * callers treat absent attributes as unset fields.
     */
    private String GetVal(JSONObject jsonAttr, String key) throws JSONException {
        if(jsonAttr.has(key))
        {
            return jsonAttr.getString(key);
        }

        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Movie> CREATOR = new Creator<Movie>() {
        public Movie createFromParcel(Parcel in) {
            return new Movie(in);
        }
        public Movie[] newArray(int size) {
            return new Movie[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(director);
        dest.writeString(cast);
        dest.writeString(genres);

        dest.writeString(Id);
        dest.writeString(poster);
        dest.writeString(thumbnail);
        dest.writeString(videoSource);
        dest.writeString(isPaid);
        // The boolean is stored as 1 or 0, and readFromParcel treats only 1 as true.
        dest.writeInt(getDetailsFromServer ? 1 : 0);
        dest.writeString(ovp_video_id);
        dest.writeString(ovp_name);
        dest.writeString(srt);
        dest.writeString(duration);
        dest.writeString(title_country);
        dest.writeString(year_of_production);
        dest.writeString(trailer);
        dest.writeString(downloadable);
        dest.writeString(videoSource_2);
        dest.writeString(title_en);

    }

    /**
     * Used by CREATOR to rebuild an instance that writeToParcel wrote.
     */
    public Movie(Parcel in)
    {
        readFromParcel(in);
    }


    /**
     * Must read in exactly the order writeToParcel writes. A new field has to go at the same
     * position in both methods, or every later value shifts into the wrong field.
     */
    private void readFromParcel(Parcel in) {
        title 		= in.readString();
        description	= in.readString();
        director	= in.readString();
        cast 		= in.readString();
        genres		= in.readString();

        Id 			= in.readString();
        poster 		= in.readString();
        thumbnail 	= in.readString();
        videoSource	= in.readString();
        isPaid      = in.readString();
        getDetailsFromServer= (in.readInt() == 1);
        ovp_video_id= in.readString();
        ovp_name    = in.readString();
        srt         =in.readString();
        duration    = in.readString();
        title_country = in.readString();
        year_of_production= in.readString();
        trailer		= in.readString();
        downloadable= in.readString();
        videoSource_2= in.readString();
        title_en    = in.readString();
    }

}
