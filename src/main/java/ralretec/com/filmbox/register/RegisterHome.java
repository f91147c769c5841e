/*
 * Shows the entry screen of registration: translated intro texts, one or two register buttons and
 * a back button in the custom action bar. Each register button opens RegisterCont and first stores
 * this activity in Helper.register. When the activity is recreated from saved state and the shared
 * menu data is gone, it starts SplashActivity, sets destroy2 and skips filling in the screen.
 * While destroy2 is false, onSaveInstanceState writes the "last_index_act" marker and calls
 * SaveData.
 */
package ralretec.com.filmbox.register;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import ralretec.com.filmbox.R;
import ralretec.com.filmbox.SplashActivity;
import ralretec.com.filmbox.config.AppConfiguration;
import ralretec.com.filmbox.utility.Helper;

public class RegisterHome extends Activity
{
	/**
	 * True only after onCreate finds the restored state lost; it blocks both view setup and the
	 * save in onSaveInstanceState.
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

	/**
	 * The dialog parameter is not read; the home icon and image settings are applied to this
	 * activity's action bar.
	 */
	private void CreateCustomActionBar(Dialog login_dialog)
	{
		Helper clh = Helper.GetInstnce();
		clh.SetHomeIcon(getActionBar(), findViewById(android.R.id.home), null);
		clh.SetImageSettings(null);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.register_home);
		Helper clh = Helper.GetInstnce();
		clh.CustomizeActionBarBasic(this);
		CreateCustomActionBar(null);
		clh.UpdateActionBarRightMenu(getActionBar(), null, this);
		// The custom view must already be set by the calls above, because customNav is used
		// without a null check.
		View customNav = getActionBar().getCustomView();
		// The back arrow lives in the action bar's custom view, and pressing it behaves like the
		// system back key.
		final ImageButton imgleft = (ImageButton) customNav.findViewById(R.id.imgActBack);
		imgleft.setVisibility(View.VISIBLE);
		imgleft.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				onBackPressed();
			}
		});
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
		// Views are bound only while state is intact; after a restart has been sent to the splash
		// screen, they stay untouched.
		if (!destroy2)
		{
			TextView hometitle = (TextView) findViewById(R.id.reg_home_title);
			TextView smartobjtext = (TextView) findViewById(R.id.reg_home_smrtobjtext);
			TextView endlesstext = (TextView) findViewById(R.id.reg_home_endlesstext);
			TextView checktext = (TextView) findViewById(R.id.reg_home_checktext);
			Button homebtn1 = (Button) findViewById(R.id.reg_home_btn1);
			Button homebtn2 = (Button) findViewById(R.id.reg_home_btn2);
			hometitle.setText(Html.fromHtml(clh.Translate("register_home_title", 0)));
			smartobjtext.setText(Html.fromHtml(clh.Translate("register_home_smartobj_text", 0)));
			endlesstext.setText(Html.fromHtml(clh.Translate("register_home_endless_text", 0)));
			checktext.setText(Html.fromHtml(clh.Translate("register_home_check_text", 0)));

			homebtn1.setText(Html.fromHtml(clh.Translate("register_home_register_btn", 0)));
			homebtn1.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					OpenRegisterScreen();
				}

			});
			// homebtn2 can be null, so it is wired only when the layout holds it; it gets the same
			// text and action as homebtn1.
			if (homebtn2 != null)
			{
				homebtn2.setText(Html.fromHtml(clh.Translate("register_home_register_btn", 0)));
				homebtn2.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						OpenRegisterScreen();
					}
				});
			}
		}
	}

	/**
	 * Helper.register is set before startActivity, so the shared Helper already refers to this
	 * activity when RegisterCont opens.
	 */
	private void OpenRegisterScreen()
	{
		Intent intent = new Intent(this, RegisterCont.class);
		Helper.GetInstnce().register = this;
		startActivity(intent);
	}

}
