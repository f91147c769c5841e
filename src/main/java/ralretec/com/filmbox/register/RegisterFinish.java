/*
 * Shows the screen that ends registration, with a translated message picked by the "success" int
 * extra of the starting intent. When the activity is recreated from saved state, it checks whether
 * the shared configuration still holds menu data. If that data is gone, it hands control to
 * SplashActivity and sets destroy2 so that a later save does not write the lost state back.
 */
package ralretec.com.filmbox.register;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import ralretec.com.filmbox.R;
import ralretec.com.filmbox.SplashActivity;
import ralretec.com.filmbox.config.AppConfiguration;
import ralretec.com.filmbox.utility.Helper;

public class RegisterFinish extends Activity
{

	/**
	 * Set only in onCreate when restored state turns out to be lost; while true,
	 * onSaveInstanceState skips its marker and SaveData call.
	 */
	private boolean destroy2;

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (!destroy2)
		{
			System.out.println("onSaveInstanceState ----------------------- ");
			outState.putInt("last_index_act", 1);
			Helper clh = Helper.GetInstnce();
			clh.SaveData(this);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_finished);
		Helper clh = Helper.GetInstnce();
		clh.CustomizeActionBarBasic(this);
		if (clh.isTablet == 1)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		if (savedInstanceState != null)
		{
			System.out.println("saved !!! packages -------------- ");
			AppConfiguration appconfig = AppConfiguration.SharedInstance();
			// an empty menu means the app state was lost and has to be restarted from the splash screen
			try
			{
				// Any exception counts as lost state, so a null menu or null list is treated the
				// same as an empty one.
				Object menuElements = appconfig.menu.menuElements.get(0);
			} catch (Exception e)
			{
				destroy2 = true;
			}
			if (destroy2)
			{
				// GetData runs before the splash activity starts and ClearData after it, so that
				// order must be kept.
				clh.GetData(this);
				Intent settingsIntent = new Intent(this, SplashActivity.class);
				settingsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(settingsIntent);
				clh.ClearData(this);
			}
		}
		String tr = "register_success_text";
		// getExtras() must be non-null here; success == 1 selects the success text, while any
		// other value, including a missing extra (default 2), selects the failed-login text.
		if (getIntent().getExtras().getInt("success", 2) == 1)
			tr = "register_success_text";
		else
			tr = "register_succes_failedlogin";
		TextView success_text = (TextView) findViewById(R.id.txt_reg_finish);
		success_text.setText(Html.fromHtml(clh.Translate(tr, 0)));

	}

}
