/*
 * Builds a signed-in user from a JSON object. username, email, id and session_id are required,
 * while fullname and screenname are read only when present. isActive and transactions are left
 * unset.
 */
package ralretec.com.filmbox.objects;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class User {
    public String 		userName;
    public String 		email;
    public String 		id;
    public String       sessionId;
    public String 		fullName;
    public String 		screenName;
    public boolean 	    isActive;
    public ArrayList<String>	transactions;

    public User(JSONObject json)
    {
        // A missing required key stops parsing there, and the exception is only printed, leaving
        // later fields null.
        try {
            this.userName 		= json.getString("username");
            this.email			= json.getString("email");
            this.id			    = json.getString("id");
            this.sessionId      = json.getString("session_id");

            if(json.has("fullname"))
                this.fullName	    = json.getString("fullname");

            if(json.has("screenname"))
                this.screenName		= json.getString("screenname");
        }
        catch (JSONException e){
            e.printStackTrace();
        }

    }

}
