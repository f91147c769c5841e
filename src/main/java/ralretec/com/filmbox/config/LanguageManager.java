/*
 * Keeps a shared translation dictionary, keyed by lowercase text, for a country code. SetLanguage
 * compares the requested version with the one cached in default SharedPreferences. When the cache
 * is current it loads the cached JSON; otherwise it downloads translate_<code>.json, caches it
 * with its version and records the code as the current country. The cache path and successful or
 * failed downloads call LanguageCheckFinished, and the static Translate reads the dictionary.
 * context must be set before SetLanguage.
 */
package ralretec.com.filmbox.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import ralretec.com.filmbox.utility.AsyncRequest;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class LanguageManager {
	private static LanguageManager sharedUtility;
	private static final String SOURCE = "http://www.app-content.example/mobilev2/android/translation/";
	/**
	 * Loading only adds or overwrites entries; UpdateDic replaces the whole map.
	 */
	public HashMap<String,String> dic = new HashMap<String,String>();
	
	public Context context;
	
    public LanguageManagerListener listener = null;
	
	 private LanguageManager(){}
	 
	 
	 public void UpdateDic(HashMap<String, String> dic)
	 {
		 this.dic = dic; 
	 }

	 public void SetLanguageManagerListener(LanguageManagerListener newListener){
		 this.listener = newListener;
	 }
	 public static LanguageManager GetSharedInstance() {
		 if(sharedUtility == null) {
			 sharedUtility = new LanguageManager();
		 }
		 return sharedUtility;
	 }
	 
	 /**
	  * Always works on the shared instance, whichever instance it is called on.
	  */
	 public void SetLanguage(String countryCode, String version){
		 LanguageManager lu = LanguageManager.GetSharedInstance();
		 lu.SetLanguageInternal(countryCode, version);

	 }
	 public void SetLanguageInternal(String countryCode, String version)
	 {
		 SharedPreferences language = PreferenceManager.getDefaultSharedPreferences(context);
		 
		 // A null code falls back to the last saved country, or "en" if none is saved.
		 if (countryCode == null)
			 countryCode = language.getString("country", "en");

		 // For example, code "de" uses "country_de" for the cached JSON and "country_de_ver" for
		 // its version.
		 String countryKey = "country_" + countryCode;
		 String countryVerKey = "country_" + countryCode + "_ver";
		 
		 String dicResult = language.getString(countryKey, null);
		 if (dicResult != null)
		 {
			 String ver = language.getString(countryVerKey, null);
			 if(ver == null){
				 this.GetLanguageFileFromServer(countryCode, version);
			 }else if (Float.parseFloat(version)>Float.parseFloat(ver)){
				 this.GetLanguageFileFromServer(countryCode, version);
			 }else{

				String dicResu = language.getString(countryKey, null);

				 if (dicResu != null)
				 {
					 try {
						 // The cached value is the whole downloaded object; its translate member
						 // holds the pairs.
						 JSONObject obj1 = new JSONObject(dicResu);
						 JSONObject json = obj1.getJSONObject("translate");
						 Iterator<?> keys = json.keys();

						 while (keys.hasNext()) {
							 String key = (String) keys.next();
							 try {
								 dic.put(key.toLowerCase(), json.getString(key));
							 } catch (Exception e) {
								 e.printStackTrace();
							 }
						 }
					 }
					 catch (Exception e) {
						 e.printStackTrace();
					 }
				 }

				 if(listener!=null)
					 listener.LanguageCheckFinished();
			 }
		 }
		else{
			 this.GetLanguageFileFromServer(countryCode, version);
		 }
		 
	 }
	 private void GetLanguageFileFromServer(final String countryCode, final String version){

		 // For example, code "fr" gives SOURCE followed by "translate_fr.json".
		 final String translateFile = SOURCE + "translate_" +countryCode+ ".json";

		 AsyncRequest req = new AsyncRequest(translateFile, AsyncRequest.RequestType.Json) {
			 @Override
			 public void Success(Object result) {
				 super.Success(result);
				
				if (result != null) {

					JSONObject lang = (JSONObject)result;
					 try{
                        JSONObject trans = lang.getJSONObject("translate");
						 Iterator<String> keys = trans.keys();

						 while(keys.hasNext()){
							 String key = keys.next();
							 dic.put(key.toLowerCase(), trans.getString(key));
						 }
					 }catch(JSONException e)
					 {
						 e.printStackTrace();
					 }

					 SharedPreferences language = PreferenceManager.getDefaultSharedPreferences(context);

					 String countryKey = "country_" + countryCode;
					 String countryVerKey = "country_" + countryCode + "_ver";

					 SharedPreferences.Editor edit = language.edit();

					 // Stores the JSON and version under the code's keys and records the code as
					 // "country", which SetLanguage falls back to when given null.
					 edit.remove("country");
					 edit.remove(countryKey);
					 edit.remove(countryVerKey);

					edit.putString(countryKey, lang.toString());
					edit.putString(countryVerKey, version);
					edit.putString("country", countryCode); 	             	
					edit.commit();

					edit.apply();
					// Only a non-null result reaches this call.
					listener.LanguageCheckFinished();			 
				}
			 }
			 @Override
			 public void Failed(Exception ex) {
				 super.Failed(ex);
				 // A failed download still notifies the listener, so the flow continues with
				 // whatever dictionary is already loaded.
				 if(listener!=null)
					 listener.LanguageCheckFinished();
			 }
		 };

		 req.execute();
	 } 
    public interface LanguageManagerListener{

        public void LanguageCheckFinished();
    }
    
    /**
     * Looks up the lowercased value and returns null when it is absent. It reads the static
     * instance directly, so GetSharedInstance must have run first.
     */
    public static String Translate(String value){
    	LanguageManager lu = sharedUtility; 
    	if (lu.dic.containsKey(value.toLowerCase())) {
    		return lu.dic.get(value.toLowerCase());
    	}

    	return null;
    }

}
