/*
 * Collects account and payment-card details, checks them on the device, and submits them through
 * RegisterService. If no user is signed in yet, a successful registration is followed by a
 * LoginService login with the returned mail and password. The credentials are then stored in the
 * "login" preferences and RegisterFinish opens with a success flag of 1 or 2. When
 * AppConfiguration already holds a user, the name, email and password fields are hidden and only
 * the card fields are checked. isPersonInfo records the first failed check in typeoferror, which
 * Alert(null) turns into a message through GetErrorText; destroy2 marks a restore that is being
 * sent back to the splash screen.
 */
package ralretec.com.filmbox.register;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Html;
import android.text.format.Time;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import ralretec.com.filmbox.R;
import ralretec.com.filmbox.SplashActivity;
import ralretec.com.filmbox.config.AppConfiguration;
import ralretec.com.filmbox.interfaces.ILoginServiceListener;
import ralretec.com.filmbox.interfaces.IRegisterListener;
import ralretec.com.filmbox.objects.User;
import ralretec.com.filmbox.utility.Helper;
import ralretec.com.filmbox.utility.LoginService;
import ralretec.com.filmbox.utility.RegisterService;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegisterCont extends Activity {
	
	/**
	 * Set only by isPersonInfo, at its first failing check, and read only by GetErrorText; a
	 * successful check leaves the previous value in place.
	 */
	errorType typeoferror;
	/**
	 * Becomes true when onCreate is restored without menu data; after that the form is not wired
	 * up and onSaveInstanceState no longer saves Helper data.
	 */
	private boolean destroy2;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	/**
	 * Unless the activity is already being sent to the splash screen, stores 1 under
	 * "last_index_act" and asks Helper to persist its shared data.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(destroy2 == false){
			System.out.println("onSaveInstanceState ----------------------- ");
			outState.putInt("last_index_act", 1);
			Helper helper = Helper.GetInstnce();
			helper.SaveData(this);
			
		}
		
	}
	/**
	 * Uses Helper to set the action bar home icon and passes null for the image settings.
	 */
	private void CreateCustomActionBar(Dialog login_dialog){
		Helper helper = Helper.GetInstnce();
		helper.SetHomeIcon(getActionBar(), findViewById(android.R.id.home), null);
		helper.SetImageSettings(null);
	}
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.register_cont);
		Helper helper = Helper.GetInstnce();
		helper.CustomizeActionBarBasic(this);
		CreateCustomActionBar(null);
		// The back button is looked up in the action bar's custom view, so this line relies on the
		// Helper calls above having installed that view.
		final ImageButton imgleft = (ImageButton) getActionBar().getCustomView().findViewById(R.id.imgActBack);
		imgleft.setVisibility(View.VISIBLE);
		imgleft.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	onBackPressed();
	        }
	    });
		// The screen is locked to landscape only when Helper reports isTablet as 1.
		if(helper.isTablet == 1)
		{
			setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		if(savedInstanceState != null){
			System.out.println("saved !!! packages -------------- ");
			AppConfiguration configuration = AppConfiguration.SharedInstance();
			// Missing menu data means the process was killed; restart from the splash screen
			try {
				// Throws if the menu, its list or its first element is missing, and any such
				// exception marks the activity for a restart.
				configuration.menu.menuElements.get(0);
			} catch (Exception e) {
				destroy2 = true;
			}
			
			// Order matters here: Helper data is reloaded before SplashActivity starts with
			// CLEAR_TOP, and it is cleared only after the start call.
			if(destroy2 == true){
				helper.GetData(this);
				Intent nn = new Intent(RegisterCont.this,SplashActivity.class);
				nn.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				RegisterCont.this.startActivity(nn);
				helper.ClearData(RegisterCont.this);
			}
			
		}
		
		if(destroy2 == false){
			Button btn = (Button)findViewById(R.id.reg_con_btn);
			
			TextView title = (TextView)findViewById(R.id.reg_con_title);
			
			TextView fullname = (TextView)findViewById(R.id.registerfullnametext);
			TextView email = (TextView)findViewById(R.id.reg_emailtext);
			TextView pass = (TextView)findViewById(R.id.reg_passtext);
			TextView passrp = (TextView)findViewById(R.id.reg_passrptext);
			TextView nameoncard = (TextView)findViewById(R.id.reg_nameoncardtext);
			TextView cardno = (TextView)findViewById(R.id.reg_cardnotext);
			TextView cvv = (TextView)findViewById(R.id.reg_cvvtext);
			TextView date = (TextView)findViewById(R.id.reg_exp_date);
			TextView info = (TextView)findViewById(R.id.reg_con_info);
			CheckBox termof = (CheckBox) findViewById(R.id.reg_checkbox);
			TextView cancelinfotext = (TextView) findViewById(R.id.reg_con_cancelinfo);
			TextView securityinfotext = (TextView) findViewById(R.id.reg_con_securityinfo);
			
			// The terms box starts ticked, so the isnotchc error appears only if the user unticks
			// it.
			termof.setChecked(true);
			// A signed-in user only adds a card, so the account labels and fields are hidden. The
			// focus chain is rewired to run name on card, card number, CVV, month, year.
			if(AppConfiguration.SharedInstance().user != null){
				
				fullname.setVisibility(View.GONE);
				email.setVisibility(View.GONE);
				pass.setVisibility(View.GONE);
				passrp.setVisibility(View.GONE);
				EditText efullname = (EditText)findViewById(R.id.registerfullname);
				EditText eemail = (EditText)findViewById(R.id.reg_email);
				EditText epass = (EditText)findViewById(R.id.reg_pass);
				EditText epassrp = (EditText)findViewById(R.id.reg_passrp);
				efullname.setVisibility(View.GONE);
				eemail.setVisibility(View.GONE);
				epass.setVisibility(View.GONE);
				epassrp.setVisibility(View.GONE);
				EditText ecardname = (EditText)findViewById(R.id.reg_nameoncard);
				EditText ecardno = (EditText)findViewById(R.id.reg_cardno);
				EditText ecvv = (EditText)findViewById(R.id.reg_cvv);
				EditText emnth = (EditText)findViewById(R.id.reg_exp_mon);
				
				ecardname.setNextFocusDownId(R.id.reg_cardno);
				ecardno.setNextFocusDownId(R.id.reg_cvv);
				ecvv.setNextFocusDownId(R.id.reg_exp_mon);
				emnth.setNextFocusDownId(R.id.reg_exp_year);
			}
			
			// Every label text comes from a Helper.Translate key and is rendered as HTML.
			securityinfotext.setText(Html.fromHtml(helper.Translate("register_cont_securityinfotext", 0)));
			cancelinfotext.setText(Html.fromHtml(helper.Translate("register_cont_cancelinfotext", 0)));
			termof.setText(Html.fromHtml(helper.Translate("register_cont_termof", 0)));
			info.setText(Html.fromHtml(helper.Translate("register_cont_info", 0)));
			date.setText(Html.fromHtml(helper.Translate("register_cont_date", 0)));
			cvv.setText(Html.fromHtml(helper.Translate("register_cont_cvv", 0)));
			cardno.setText(Html.fromHtml(helper.Translate("register_cont_cardno", 0)));
			nameoncard.setText(Html.fromHtml(helper.Translate("register_cont_nameoncard", 0)));
			passrp.setText(Html.fromHtml(helper.Translate("register_cont_pass_repeat", 0)));
			pass.setText(Html.fromHtml(helper.Translate("register_cont_pass", 0)));
			
			email.setText(Html.fromHtml(helper.Translate("register_cont_email", 0)));
			fullname.setText(Html.fromHtml(helper.Translate("register_cont_name_surname", 0)));
			title.setText(Html.fromHtml(helper.Translate("register_cont_title", 0)));
			btn.setText(Html.fromHtml(helper.Translate("register_cont_button", 0)));
			
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					
					// A failed check shows the message for typeoferror, because Alert(null) falls
					// back to GetErrorText.
					if(isPersonInfo() == true)
					{
						final ProgressDialog pdialog = new ProgressDialog(RegisterCont.this);
						pdialog.setMessage(Helper.GetInstnce().Translate("register_waiting", 0));
						// The dialog cannot be dismissed by the user, so every callback path below
						// must cancel it itself.
						pdialog.setCancelable(false);
						pdialog.show();
						
						AppConfiguration appc = AppConfiguration.SharedInstance();
						// When no install referrer has been recorded, "android" is sent in its
						// place.
						String s = (appc.referrer == null ? "android" : appc.referrer);
						
						// The RegisterService takes the form values in GetVals order plus the
						// voucher code held in AppConfiguration; its listener is set before
						// GetRegister starts the request.
						RegisterService regserv = new RegisterService(GetVals(),s,AppConfiguration.SharedInstance().vouchercode);
						regserv.SetListener(new IRegisterListener() {
							
							@Override
							public void success(final String mail,final String pass) {
								System.out.println("Success");
								// After a fresh sign-up, this branch logs in with the returned
								// credentials. If the login works, it stores the user and opens
								// RegisterFinish with success 1. If the login fails, it clears the
								// user and uses success 2. Both paths also finish the activity
								// held in Helper.register.
								if(AppConfiguration.SharedInstance().user == null ){
									LoginService lgn = new LoginService(mail , pass,null);
									lgn.SetMovieServiceListener(new ILoginServiceListener() {
										
										@Override
										public void success(User result) {
											pdialog.cancel();
											AppConfiguration.SharedInstance().user = result; 
											// The mail and password go into the private "login"
											// preferences under "name" and "pass"; commit writes
											// them before the next screen opens.
											SharedPreferences login = getApplication().getSharedPreferences("login",MODE_PRIVATE);
											Editor loginEditor = login.edit();
											loginEditor.putString("name", mail);							
											loginEditor.putString("pass", pass);							
									        loginEditor.commit();
									        Intent inreg = new Intent(RegisterCont.this,RegisterFinish.class);
									        inreg.putExtra("success",1);
									        RegisterCont.this.startActivity(inreg);
									        Helper.GetInstnce().register.finish();
									        RegisterCont.this.finish();
										}
										
										@Override
										public void error(String message) {
											pdialog.cancel();
											AppConfiguration.SharedInstance().user = null;
											Intent inreg = new Intent(RegisterCont.this,RegisterFinish.class);
									        inreg.putExtra("success",2);
									        RegisterCont.this.startActivity(inreg);
									        Helper.GetInstnce().register.finish();
									        RegisterCont.this.finish();
										}
									});
									lgn.GetLogin();
								}else{
									pdialog.cancel();
									Intent inreg = new Intent(RegisterCont.this,RegisterFinish.class);
									inreg.putExtra("success",1);
									RegisterCont.this.startActivity(inreg);
									RegisterCont.this.finish();
								}
								
							}
							
							@Override
							public void error(String text,String type, final String mail,final String pass) {
								System.out.println("Error Campaign!!!");
								// With no error text, the generic service error is shown. For an
								// already signed-in user, any error is reported as a card-save
								// failure. Otherwise UpdateLayout decides based on the error type.
								if(text != null){
									if(AppConfiguration.SharedInstance().user == null ){
										
										UpdateLayout(text,mail,pass,pdialog,type);
										
									}else{
										pdialog.cancel();
										Alert("register_savecarderror");
									}
								}else{
									pdialog.cancel();
									Alert("service_error");
								}
								
								
							}
						});
						regserv.GetRegister();
					}
					else{
						Alert(null);
					}
					
				}
			});
			((EditText)findViewById(R.id.registerfullname)).requestFocus();
		}
		
	}
	
	/**
	 * The type is compared without regard to case. "RegisterError" shows the service error.
	 * "SaveCardError" and "MakeCardError" mean the account exists but the card step failed, so
	 * this logs in, stores the user and credentials, hides the account fields and shows
	 * register_savecarderror. Because the user is now non-null, the next tap goes through
	 * isPersonInfo's card-only checks. A null or any other type shows the service error.
	 */
	private void UpdateLayout(String text,final String mail,final String pass,final ProgressDialog dialog,String typ ) {
		

		if(typ != null){
			if(typ.equalsIgnoreCase("RegisterError")){
				dialog.cancel();
				Alert("service_error");
			}else if(typ.equalsIgnoreCase("SaveCardError") || typ.equalsIgnoreCase("MakeCardError")){
				
				// Unlike the login after a fresh sign-up, this LoginService is given the activity
				// as its third argument.
				LoginService lgn = new LoginService(mail , pass,RegisterCont.this);
				lgn.SetMovieServiceListener(new ILoginServiceListener() {
					
					@Override
					public void success(User result) {
						AppConfiguration.SharedInstance().user = result;
						SharedPreferences login = getApplication().getSharedPreferences("login",MODE_PRIVATE);
						Editor loginEditor = login.edit();
						loginEditor.putString("name", mail);							
						loginEditor.putString("pass", pass);							
				        loginEditor.commit();
						
						TextView fullname = (TextView)findViewById(R.id.registerfullnametext);
						TextView email = (TextView)findViewById(R.id.reg_emailtext);
						TextView pass1 = (TextView)findViewById(R.id.reg_passtext);
						TextView passrp = (TextView)findViewById(R.id.reg_passrptext);
						EditText efullname = (EditText)findViewById(R.id.registerfullname);
						EditText eemail = (EditText)findViewById(R.id.reg_email);
						EditText epass = (EditText)findViewById(R.id.reg_pass);
						EditText epassrp = (EditText)findViewById(R.id.reg_passrp);
						
						fullname.setVisibility(View.GONE);
						email.setVisibility(View.GONE);
						pass1.setVisibility(View.GONE);
						passrp.setVisibility(View.GONE);
						efullname.setVisibility(View.GONE);
						eemail.setVisibility(View.GONE);
						epass.setVisibility(View.GONE);
						epassrp.setVisibility(View.GONE);
						
						dialog.cancel();
						Alert("register_savecarderror");
						
						
						
					}
					
					@Override
					public void error(String message) {
						AppConfiguration.SharedInstance().user = null;
						dialog.cancel();
						Alert("service_error");
						
					}
				});
				lgn.GetLogin();
			}else{
				dialog.cancel();
				Alert("service_error");
			}
		}else{
			dialog.cancel();
			Alert("service_error");
		}
		
	}

	
	/**
	 * Maps typeoferror to a translation key, and wrongemail falls to the default key. Alert(null)
	 * is reached only after isPersonInfo returned false, and every false path sets typeoferror
	 * first.
	 */
	private String GetErrorText(){
		String res;
		
		switch (typeoferror) {
		case isempty:
			res = "register_error_empty";		
		break;
		case wrongcardno:
			res = "register_error_notccard";		
		break;
		case wrongdateformat:
			res = "register_error_wrongdate";		
		break;
		case isnotchc:
			res = "register_error_notcheckedtermof";		
		break;	
		case wrongCVV:
			res = "register_error_wrongcvv";		
			break;		
		case diffpass:
			res = "register_error_diffpass";		
			break;
		case passshrt:
			res = "register_error_shrtpass";		
			break;
		default:
			res = "register_error_notemail";		
		break;
		}
		
		return res;

	}
	
	/**
	 * Text is a translation key, not display text; null selects the key for the last validation
	 * error. The OK button's empty handler only dismisses the dialog.
	 */
	private void Alert(String Text) {
		AlertDialog alertDialog = new AlertDialog.Builder(RegisterCont.this).create();
		Helper helper = Helper.GetInstnce();
		String error = helper.Translate((Text != null ? Text : GetErrorText()), 0);
		String oktext = helper.Translate("ok", 0);
		alertDialog.setMessage(error);
		alertDialog.setButton( AlertDialog.BUTTON_NEUTRAL ,oktext, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {

	        } });
		alertDialog.setCancelable(true);
		alertDialog.show();
		
	}
	
	private enum errorType{
		isempty,
		wrongcardno,
		wrongemail,
		wrongdateformat,
		isnotchc,
		wrongCVV,
		diffpass,
		passshrt
	}
	
	/**
	 * The index order is what RegisterService receives: 0 email, 1 card number, 2 month, 3 year, 4
	 * name on card, 5 CVV, 6 password, 7 repeated password, 8 full name. Hidden account fields are
	 * still read.
	 */
	private String[] GetVals() {
		String[] lst = new String[9];  
		EditText fullname = (EditText) findViewById(R.id.registerfullname);
		EditText cardname = (EditText)findViewById(R.id.reg_nameoncard);
		EditText email = (EditText) findViewById(R.id.reg_email);
		EditText cardno = (EditText)findViewById(R.id.reg_cardno);
		EditText pass = (EditText) findViewById(R.id.reg_pass);
		EditText passrp = (EditText) findViewById(R.id.reg_passrp);
		EditText cvv = (EditText)findViewById(R.id.reg_cvv);
		EditText mnth = (EditText)findViewById(R.id.reg_exp_mon);
		EditText year = (EditText)findViewById(R.id.reg_exp_year);
		
		lst[0] = email.getText().toString();
		lst[1] = cardno.getText().toString();
		lst[2] = mnth.getText().toString();
		lst[3] = year.getText().toString();
		lst[4] = cardname.getText().toString();
		lst[5] = cvv.getText().toString();
		lst[6] = pass.getText().toString();
		lst[7] = passrp.getText().toString();
		lst[8] = fullname.getText().toString();
		
		return lst;
	}
	
	/**
	 * Runs the checks in a fixed order and stops at the first failure. For a new user the order is
	 * all nine fields non-blank, password length, password match, email, card number, CVV, expiry
	 * and terms box. For a signed-in user, only the five card fields, card number, CVV, expiry and
	 * terms are checked.
	 */
	private Boolean isPersonInfo(){
		EditText fullname = (EditText) findViewById(R.id.registerfullname);
		EditText cardname = (EditText)findViewById(R.id.reg_nameoncard);
		EditText email = (EditText) findViewById(R.id.reg_email);
		EditText cardno = (EditText)findViewById(R.id.reg_cardno);
		EditText pass = (EditText) findViewById(R.id.reg_pass);
		EditText passrp = (EditText) findViewById(R.id.reg_passrp);
		EditText cvv = (EditText)findViewById(R.id.reg_cvv);
		EditText mnth = (EditText)findViewById(R.id.reg_exp_mon);
		EditText year = (EditText)findViewById(R.id.reg_exp_year);
		CheckBox chc = (CheckBox) findViewById(R.id.reg_checkbox);
		
		
		if(AppConfiguration.SharedInstance().user == null){
			if(isLengthNotZero(fullname)&&isLengthNotZero(cardname)&&isLengthNotZero(email)&&isLengthNotZero(cardno)&&isLengthNotZero(pass)&&isLengthNotZero(passrp)&&isLengthNotZero(cvv)&&isLengthNotZero(mnth)&&isLengthNotZero(year))
			{
				// More than five characters means at least six, so "abc12" gives passshrt. This
				// length counts spaces, whereas the blank check ignores them.
				if(pass.getText().toString().length() > 5){
					if(pass.getText().toString().equals(passrp.getText().toString())){
						if(isEmailValid(email.getText().toString())){
							if(isCardNocheck(cardno.getText().toString())){
								// CVV must be exactly three characters and must not be numerically
								// zero: "000" fails, while "007" passes.
								if((cvv.getText().length() == 3)&&(Integer.parseInt(cvv.getText().toString()) != 0))
								{
									if(isDatecheck(mnth.getText().toString(), year.getText().toString())){
										if(chc.isChecked())
										{
											return true;
											
										}else{	
											typeoferror = errorType.isnotchc;
										}
									}else{
										typeoferror = errorType.wrongdateformat;
									}
								}else{
									typeoferror = errorType.wrongCVV;
								}	
							}else{
								typeoferror = errorType.wrongcardno;
							}
						}else{
								typeoferror = errorType.wrongemail;
						}
					}else{
						typeoferror = errorType.diffpass;
					}
				}else{
					typeoferror = errorType.passshrt;
				}
			}else{
				typeoferror = errorType.isempty;
			}
		
		}else{
			if(isLengthNotZero(cardname) &&isLengthNotZero(cardno) &&isLengthNotZero(cvv)&&isLengthNotZero(mnth)&&isLengthNotZero(year))
			{
				
				if(isCardNocheck(cardno.getText().toString())){
					if((cvv.getText().length() == 3)&&(Integer.parseInt(cvv.getText().toString()) != 0))
					{
						if(isDatecheck(mnth.getText().toString(), year.getText().toString())){
							if(chc.isChecked())
							{
								return true;
								
							}else{	
								typeoferror = errorType.isnotchc;
							}
						}else{
							typeoferror = errorType.wrongdateformat;
						}
					}else{
						typeoferror = errorType.wrongCVV;
					}	
				}else{
					typeoferror = errorType.wrongcardno;
				}
			}else{
				typeoferror = errorType.isempty;
			}
		}
		
		return false;
		
	}
	/**
	 * Only space characters are removed, so a field holding "   " counts as empty but one holding
	 * a tab does not.
	 */
	private boolean isLengthNotZero(EditText etext){
		String text = etext.getText().toString().replace(" ", "");
		return (text.length() > 0);
	}
	public boolean isEmailValid(String email)	{
		   boolean isValid = false;

		   String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$";
		   CharSequence inputStr = email;

		   Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
		   Matcher matcher = pattern.matcher(inputStr);
		   if (matcher.matches())
		   {
		       isValid = true;
		   }
		   return isValid;
		}
	/**
	 * Month and year must each be exactly two characters, the month must be 1 to 12, and the year
	 * is read as 2000 plus its value. Time.month counts from 0, hence the mnt-1 comparison. For
	 * example, if the current year is 20yy and Time.month is 3, then month "04" of yy passes, "03"
	 * of yy fails, and any valid month of a later year passes.
	 */
	public boolean isDatecheck(String mnt,String year){
		boolean hasvalue = false;
		
		if((mnt.length() == 2)&&(year.length() == 2)){
			Time today = new Time(Time.getCurrentTimezone());
		    today.setToNow();
		    if((Integer.parseInt(mnt) < 13)&&(Integer.parseInt(mnt) > 0))
		    {
		    	if(((Integer.parseInt(year)+2000) >= today.year) )
		    	{
		    		if((((Integer.parseInt(year)+2000) == today.year) && ((Integer.parseInt(mnt)-1) >= today.month)) || ((Integer.parseInt(year)+2000) > today.year) ){
		    			hasvalue = true;
		    		}else{
		    			hasvalue = false;
		    		}    		
		    	}else{
		    		hasvalue = false;
		    	}
		    }else{
		    	hasvalue = false;
		    }
		}else{
			hasvalue = false;
		}
	return hasvalue;
		
	}
/**
 * Accepts only a string of exactly 16 characters whose value is not zero, so "0000000000000000" is
 * rejected.
 */
public boolean isCardNocheck(String number){
		
		boolean hasvalue = false;
		if(number.length() == 16)
		{
			if(Long.parseLong(number) != 0){
				hasvalue = true;
			}		
		}
		return hasvalue;
		
	}
}
