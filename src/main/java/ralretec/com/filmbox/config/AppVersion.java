/*
 * Fetches a remote XML version file, stores the language-file version for the chosen country, and
 * compares the advertised app version with the installed one. When the remote version is newer, it
 * shows an update dialog whose buttons open the update link and exit, just exit, or continue. When
 * it is not newer, it goes straight to the language check. The language check runs through
 * LanguageManager, which calls back LanguageCheckFinished, and that passes the country to the
 * listener set in SharedInstance. One shared instance carries country, langVersion, appUrl and
 * action between these asynchronous steps, and context must be set before CheckAppVersion is
 * called.
 */
package ralretec.com.filmbox.config;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.util.Log;

import ralretec.com.filmbox.R;
import ralretec.com.filmbox.utility.AsyncRequest;
import ralretec.com.filmbox.utility.Helper;

import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class AppVersion implements LanguageManager.LanguageManagerListener {

    /**
     * Fired after the language check completes, with the country that was given to
     * CheckAppVersion.
     */
    public interface AppVersionListener {
        void VersionCheckFinished(String country);
    }

    static String TAG = "AppVersion";

    /**
     * Decides what the cancel button does: Exit when the remote data supplied an update link,
     * Continue otherwise.
     */
    enum AppVersionAction {
        AppVersionActionExit,
        AppVersionActionContinue
    }


    private AppVersionAction action;
    private AppVersionListener listener;
    /**
     * Taken from the confirm element's text; it is written only when a confirm element exists, and
     * it stays on the shared instance between checks.
     */
    private String appUrl;

    /**
     * langVersion comes from the languages element for the current country and is later passed to
     * LanguageManager.SetLanguage.
     */
    public String langVersion, country;

    /**
     * Used for dialogs, resources and package lookup; callers set it after SharedInstance and
     * before CheckAppVersion.
     */
    public Context context;
    private AppVersion() {
    }

    /**
     * Creates the single instance on first use and replaces its listener on every call, so only
     * the most recent caller receives VersionCheckFinished.
     */
    public static AppVersion SharedInstance(AppVersionListener callback) {

        if (sharedManager == null) {
            sharedManager = new AppVersion();
        }

        sharedManager.listener = callback;

        return sharedManager;
    }

    private static AppVersion sharedManager;

    /**
     * The dialog cannot be cancelled, and its only button ends the process.
     */
    void FailedAppVersion() {
        new AlertDialog.Builder(context)
                .setMessage(context.getResources().getString(R.string.service_error))
                .setNeutralButton(context.getResources().getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                System.exit(0);
                            }
                        }).setCancelable(false).show();
    }

    public void CheckAppVersion(final String country) {

        String url = "https://www.app-content.example/mobilev2/android/appversion.xml";
        // Kept on the instance because the response callbacks read it back through sharedManager.
        this.country = country;

        AsyncRequest req = new AsyncRequest(url, AsyncRequest.RequestType.Xml) {
            @Override
            public void Failed(Exception ex) {
                super.Failed(ex);
                FailedAppVersion();
            }

            @Override
            public void Success(Object result) {
                Log.d(TAG, "CheckAppVersion");
                super.Success(result);


                // A null result, or a document with no app element, is treated as a failure and
                // goes to FailedAppVersion in the else branch.
                if (result != null && ((Document) result).getDocumentElement().getElementsByTagName("app").item(0) != null) {

                    Document doc = (Document) result;

                    Element root = doc.getDocumentElement();

                    Element app = (Element) root.getElementsByTagName("app").item(0);
                    Element lang = (Element) root.getElementsByTagName("languages").item(0);
                    // The languages element has one child per country, tagged with the country
                    // code itself; that child's version attribute becomes langVersion.
                    Element countryNode = (Element) lang.getElementsByTagName(sharedManager.country).item(0);
                    sharedManager.langVersion = countryNode.getAttribute("version");

                    String version = app.getAttribute("version");

                    String currentVersion = null;
                    try {
                        // The installed versionName; if the lookup throws, it stays null and the
                        // update prompt is skipped.
                        currentVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }

                    // Example: remote "2.10" against installed "2.9" gives equal first parts and
                    // 10 > 9 in the second, so the result is positive and the dialog is shown.
                    if (currentVersion != null && CompareVersions(version, currentVersion) > 0) {

                        String message = app.getElementsByTagName("message").item(0).getTextContent();

                        Element confirm = (Element) app.getElementsByTagName("confirm").item(0);
                        String confirmText = "";
                        if (confirm != null) {
                            confirmText = confirm.getAttribute("text");
                            // appUrl is overwritten only when confirm exists, so a value from an
                            // earlier check on the shared instance can still be present.
                            sharedManager.appUrl = confirm.getTextContent();
                        }

                        Element cancel = (Element) app.getElementsByTagName("cancel").item(0);
                        String cancelText = cancel.getAttribute("text");

                        String canceltAction = cancel.getAttribute("cancel");

                        // A non-empty link makes both buttons end the app; without one, the cancel
                        // button continues to the language check instead.
                        if (sharedManager.appUrl != null && sharedManager.appUrl.length() > 0) {
                            sharedManager.action = AppVersionAction.AppVersionActionExit;
                        } else {
                            sharedManager.action = AppVersionAction.AppVersionActionContinue;
                        }


                        Helper helper = Helper.GetInstnce();

                        AlertDialog alertDialog = new AlertDialog.Builder(AppVersion.this.context).create();


                        // Default locale and resource configuration switch to the country code
                        // first, so the R.string fallbacks below resolve in that language where
                        // the app has resources for it.
                        Locale locale = new Locale(country);
                        Locale.setDefault(locale);
                        Configuration config = new Configuration();
                        config.locale = locale;
                        context.getApplicationContext().getResources().updateConfiguration(config, null);


                        // Server texts pass through helper.Translate; any that come back empty are
                        // replaced by the app's built-in update strings.
                        String messagex = helper.Translate(message,1);
                        String confirmTextx = helper.Translate(confirmText,1);
                        String cancelTextx = helper.Translate(cancelText,1);
                        if (messagex.equalsIgnoreCase("")){messagex = context.getResources().getString(R.string.update_message);}
                        if (confirmTextx.equalsIgnoreCase("")){confirmTextx = context.getResources().getString(R.string.update_update);}
                        if (cancelTextx.equalsIgnoreCase("")){cancelTextx = context.getResources().getString(R.string.update_exit);}
                        alertDialog.setMessage(messagex);
                        // Only an update with a link gets the button that opens it.
                        if (sharedManager.action == AppVersionAction.AppVersionActionExit) {
                            // The confirm button opens appUrl with a VIEW intent and then
                            // terminates the process.
                            alertDialog.setButton2(confirmTextx, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent viewIntent = new Intent("android.intent.action.VIEW", Uri.parse(appUrl));
                                    context.startActivity(viewIntent);
                                    dialog.cancel();
                                    System.exit(0);
                                }
                            });
                        }
                        // Cancel ends the app when action is Exit; otherwise it runs the language
                        // check, which eventually notifies the listener.
                        alertDialog.setButton(cancelTextx, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                if (action == AppVersionAction.AppVersionActionExit) {
                                    System.exit(0);
                                } else {
                                    CheckLanguageVersion();
                                }

                            }
                        });
                        alertDialog.show();

                    } else {
                        // Installed version is current or unknown, so the flow moves on to the
                        // language file directly.
                        CheckLanguageVersion();
                    }
                } else {
                    FailedAppVersion();
                }
            }
        };

        req.execute();

    }

    // Compares dotted versions part by part, each by the number it starts with; a missing part counts as 0.
    static int CompareVersions(String a, String b) {
        // The dot is escaped because split takes a regular expression.
        String[] pa = a.split("\\."), pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int diff = Long.compare(LeadingNumber(i < pa.length ? pa[i] : ""), LeadingNumber(i < pb.length ? pb[i] : ""));
            if (diff != 0) return diff;
        }
        return 0;
    }

    /**
     * Cuts the part at its first non-digit; for example, "3rc1" becomes "3" → 3, and "beta"
     * becomes "" → 0.
     */
    private static long LeadingNumber(String part) {
        String digits = part.replaceAll("\\D.*", "");
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }

    /**
     * Hands the stored country and language version to the shared LanguageManager, with this
     * object as listener so LanguageCheckFinished comes back here.
     */
    private void CheckLanguageVersion() {
        LanguageManager lu = LanguageManager.GetSharedInstance();
        lu.context = this.context;
        lu.SetLanguageManagerListener(this);
        lu.SetLanguage(sharedManager.country, sharedManager.langVersion);
    }

    /**
     * Forwards the stored country to whichever caller last went through SharedInstance.
     */
    @Override
    public void LanguageCheckFinished() {
        this.listener.VersionCheckFinished(this.country);
    }
}
