/*
 * Runs the startup chain. It gets the device's country from a geo service, checks whether a
 * country-specific AppConfig file exists, and hands the country (or "international") to
 * AppVersion. After the version and language checks, it downloads that country's channel list into
 * the shared AppConfiguration and asks it to parse the country config. AppConfigParsingFinished
 * then detaches the listener and reports StartupFinished. A failed or null response at the geo or
 * channel step shows an error dialog that exits the app.
 */
package ralretec.com.filmbox.config;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import ralretec.com.filmbox.R;
import ralretec.com.filmbox.utility.AsyncRequest;
import ralretec.com.filmbox.utility.RequestUtility;

import org.json.JSONObject;
import org.w3c.dom.Document;

public class StartupManager implements AppConfiguration.AppConfigListener {

	public interface IStartupListener{
		public void StartupFinished();
	}
	
	IStartupListener listener;

	Context context;
	public StartupManager(IStartupListener callback, Context context){
		this.listener = callback;
		this.context = context;
	}
	
	public void StartInit(){
		
		AsyncRequest ip = new AsyncRequest("http://mip.geo-service.example/CountryService.svc/CheckCountry", AsyncRequest.RequestType.Json) {

            // Starts empty, so a missing or unreadable Country field leaves "", which passes the
            // length check.
            String country = "";
			
			@Override
			public void Failed(Exception ex) {
				super.Failed(ex);
				FailedStartup();
			}
			@Override
			public void Success(Object result) {
				super.Success(result);
				if (result != null) {

                    try{
					    JSONObject o = (JSONObject)result;
                        // Any exception here is swallowed, and country keeps its previous value.
                        country = o.getString("Country").toLowerCase();
                    }
                    catch(Exception e) {}

                    // Values of up to three characters are checked against the server, so "DE"
                    // becomes "de" and AppConfig_de.xml is checked; longer values go straight to
                    // "international".
                    if(country.length() <= 3){

                        new AsyncTask<String, Void, Boolean>() {
                            @Override
                            protected Boolean doInBackground(String... params) {
                                String file = "http://www.app-content.example/mobilev2/android/AppConfig_";
                                // Runs off the UI thread; the Boolean it returns chooses between
                                // the country and "international" in onPostExecute.
                                return RequestUtility.CheckFile(file+params[0].toLowerCase()+".xml");
                            }

                            @Override
                            protected void onPostExecute(Boolean result) {
                                super.onPostExecute(result);

                                if(result) {
                                    SetLanguage(country.toLowerCase());
                                }
                                else{
                                    SetLanguage("international");
                                }

                            }
                        }.execute(country);

                    }
                    else{
                        SetLanguage("international");
                    }

				}
				else{
					FailedStartup();
				}
			}
		};
		ip.execute();
		
	}

	/**
	 * Non-cancellable dialog whose only button terminates the process.
	 */
	void FailedStartup(){
		
		new AlertDialog.Builder(context)
	    .setMessage(context.getResources().getString(R.string.service_error))
	    .setNeutralButton(context.getResources().getString(R.string.ok),
	            new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int whichButton) {
						  System.exit(0);                   
					}
	            }).setCancelable(false).show();
	} 
	
	/**
	 * Sets AppVersion's listener and context before CheckAppVersion, because its callbacks read
	 * both; the country it reports back moves on to GetChannelsForCountry.
	 */
	void SetLanguage(String country){
        AppVersion appVer = AppVersion.SharedInstance(new AppVersion.AppVersionListener() {
            @Override
            public void VersionCheckFinished(String country) {
                GetChannelsForCountry(country);

            }
        });
        appVer.context = this.context;
        appVer.CheckAppVersion(country);

    }
	void GetChannelsForCountry(String country){
		// For example, "international" requests channels_international.xml.
		String channelUrl = String.format("http://www.app-content.example/mobilev2/android/channels/channels_%s.xml",country);
		final AppConfiguration ac = AppConfiguration.SharedInstance();
		ac.country = country;
		// Registers for AppConfigParsingFinished before the request starts, so the parse can
		// report back here.
		ac.SetListener(this);

		final String countryCode = country;

		AsyncRequest channelReq = new AsyncRequest(channelUrl, AsyncRequest.RequestType.Xml) {
			@Override
			public void Failed(Exception ex) {
				super.Failed(ex);
				FailedStartup();
			}
			@Override
			public void Success(Object result) {
				super.Success(result);
				if (result != null) {
					
					// The channels are stored before the country config is parsed.
					ac.SetChannels( (Document) result);
					ac.ParseAppConfigForCounty(countryCode, context);
					
				}
				else{
					FailedStartup();
				}
			}
		};

		channelReq.execute();
	}
	
	void TryLogin()
	{
			this.Finished();
	}
	
	public void Finished(){
		listener.StartupFinished();
	}
	
	@Override
	public void AppConfigParsingFinished() {
		// Detaches first, so later parses on the shared AppConfiguration do not call back into
		// this manager.
		AppConfiguration.SharedInstance().SetListener(null);
		TryLogin();
	}
	
}
