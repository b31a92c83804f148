/*
 * Runs the launch screen. It saves the push token, refreshes remote settings into preferences when
 * they are stale, and may show a boot interstitial. It then lists installed launcher apps whose
 * package names match the server's patterns and opens the first real screen. The server request
 * and the interstitial run independently, and each sets its own flag before calling setApps. Only
 * the call that finds both flags true does the work, so the list is built after the slower of the
 * two; resetting the flags keeps a later call from repeating it. All results are passed on through
 * AppPreferences rather than returned.
 */
package sk.talberel.messenger.activities;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.provider.Telephony;
import android.support.v7.app.AppCompatActivity;
import android.widget.ProgressBar;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sk.talberel.messenger.R;
import sk.talberel.messenger.api.ApiClient;
import sk.talberel.messenger.api.ApiResponseHandler;
import sk.talberel.messenger.helpers.AndroidApp;
import sk.talberel.messenger.helpers.AppPreferences;
import sk.talberel.messenger.helpers.Constants;
import sk.talberel.messenger.helpers.Helper;
import sk.talberel.messenger.models.App;

public class SplashActivity extends AppCompatActivity {

    /**
     * Set once the app-data request has ended in any way or was skipped; setApps reads it together
     * with interstitialFinished.
     */
    private boolean serverFinished = false;
    /**
     * Set once the boot interstitial has closed, failed to load, or was not to be shown at all.
     */
    private boolean interstitialFinished = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // store current push token
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(this, new OnSuccessListener<InstanceIdResult>() {
            @Override
            public void onSuccess(InstanceIdResult instanceIdResult) {
                // The token arrives asynchronously and is only saved; nothing in the startup flow
                // waits for it, so the next screen may open before it is stored.
                String token = instanceIdResult.getToken();
                AppPreferences.getInstance().setString("push_token", token);
            }
        });

        // Started before the ad so both run in parallel. When no request is needed, this sets
        // serverFinished at once, and its setApps call returns early because interstitialFinished
        // is still false at this point.
        loadAppDataFromServer();

        // set custom color for progress bar
        ProgressBar bar = findViewById(R.id.progress_bar);
        // MULTIPLY blends the grey into the existing spinner drawable rather than replacing its
        // pixels.
        bar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.md_grey_400), PorterDuff.Mode.MULTIPLY);

        // When no boot ad is to be shown, the interstitial side counts as done at once, and
        // setApps proceeds if the server side has also finished.
        if (AndroidApp.canShowInterstitialAd(true)) {
            final AndroidApp app = (AndroidApp) getApplication();
            app.loadInterstitialAd(new AdListener() {
                @Override
                public void onAdLoaded() {
                    // Showing does not end the wait; the flag is set only when the ad is closed,
                    // so the next screen opens after the user dismisses it.
                    app.interstitialAd.show();
                }

                @Override
                public void onAdFailedToLoad(int i) {
                    // A failed load counts as finished, so the splash screen does not wait on an
                    // ad that will never appear.
                    interstitialFinished = true;
                    setApps();
                }

                @Override
                public void onAdClosed() {
                    // Asks the application to load the next interstitial, passing no listener, and
                    // then lets startup continue.
                    app.loadInterstitialAd(null);
                    interstitialFinished = true;
                    setApps();
                }
            });
        } else {
            interstitialFinished = true;
            setApps();
        }
    }

    private void loadAppDataFromServer() {
        // Milliseconds since the settings were last refreshed; a stored 0 is treated as never
        // refreshed and always triggers a fetch when online.
        final long lastUpdate       = AppPreferences.getInstance().getLong("last_app_update");
        final long timeSinceUpdate  = System.currentTimeMillis() - lastUpdate;

        /*
         * if network is available and too much time has passed since last app data update
         * retrieve data from server
         */
        if (ApiClient.isNetworkAvailable() && (lastUpdate == 0 || timeSinceUpdate > Constants.APP_UPDATE_TIME_MILLIS)) {
            // Example: if APP_UPDATE_TIME_MILLIS were 86,400,000 and the last refresh was
            // 90,000,000 ms ago, the request is sent; at 3,600,000 ms ago it is skipped and the
            // stored settings are used. Offline, it is skipped whatever the age. The request body
            // is an empty JSON object.
            ApiClient.post("app-data", new JSONObject(), new ApiResponseHandler() {

                @Override
                public void onFailure(int statusCode, String body) {
                    // Failures leave last_app_update unchanged, so the next launch tries again;
                    // startup still continues with the previously stored settings.
                    serverFinished = true;
                    setApps();
                }

                @Override
                public void requestError(String endpoint, String msg, JSONObject data) {
                    // An error reported by the server is handled the same way as a transport
                    // failure.
                    serverFinished = true;
                    setApps();
                }

                @Override
                public void requestSuccess(String endpoint, String msg, JSONObject data) {
                    // reset last update timestamp
                    AppPreferences.getInstance().setLong("last_app_update", System.currentTimeMillis());

                    // The timestamp is saved before parsing, so a reply missing some keys still
                    // counts as a refresh and is not fetched again until the interval passes.
                    // These locals are reused across the blocks below and are not read after them.
                    boolean displayAd;
                    int adFrequency;
                    int unlockFeatureDelay;
                    String unlockData;

                    try {
                        // Each key is read in its own try block, so a missing or unreadable key
                        // skips only that one setting. For example, a reply without
                        // display_banner_ad still saves every other flag, and the banner flag
                        // keeps its stored value.
                        displayAd = data.getBoolean("display_interstitial_ad");
                        AppPreferences.getInstance().setBoolean("display_interstitial_ad", displayAd);
                    } catch (JSONException e) {
                        // keep default settings
                    }

                    try {
                        displayAd = data.getBoolean("display_banner_ad");
                        AppPreferences.getInstance().setBoolean("display_banner_ad", displayAd);
                    } catch (JSONException e) {
                        // keep default settings
                    }

                    try {
                        displayAd = data.getBoolean("display_banner_ad_default_screens");
                        AppPreferences.getInstance().setBoolean("display_banner_ad_default_screens", displayAd);
                    } catch (JSONException e) {
                        // keep default settings
                    }

                    try {
                        // The three frequencies are stored exactly as sent, with no range check
                        // here.
                        adFrequency = data.getInt("interstitial_ad_frequency");
                        AppPreferences.getInstance().setInt("interstitial_ad_frequency", adFrequency);
                    } catch (JSONException e) {
                        // keep default settings
                    }

                    try {
                        adFrequency = data.getInt("boot_interstitial_ad_frequency");
                        AppPreferences.getInstance().setInt("boot_interstitial_ad_frequency", adFrequency);
                    } catch (JSONException e) {
                        // keep default settings
                    }

                    try {
                        adFrequency = data.getInt("natural_ad_frequency");
                        AppPreferences.getInstance().setInt("natural_ad_frequency", adFrequency);
                    } catch (JSONException e) {
                        // keep default settings
                    }

                    try {
                        unlockFeatureDelay = data.getInt("unlock_feature_delay");
                        AppPreferences.getInstance().setInt("unlock_feature_delay", unlockFeatureDelay);
                    } catch (JSONException e) {
                        // keep currently stored delay
                    }

                    try {
                        unlockData = data.getString("unlock_feature_data");
                        AppPreferences.getInstance().setString("unlock_feature_data", unlockData);
                    } catch (JSONException e) {
                        // keep current data
                    }

                    try {
                        JSONArray packageList = data.getJSONArray("package_list");
                        // Kept as JSON text; setApps reads it back with getJSONArray and uses each
                        // entry as a package-name pattern.
                        AppPreferences.getInstance().setString("package_list", packageList.toString());
                    } catch (JSONException e) {
                        // keep current list
                    }

                    // purchase token is only stored when the server sends one
                    if (data.has("purchase_token")) {
                        try {
                            String purchaseToken = data.getString("purchase_token");
                            AppPreferences.getInstance().setString("purchase_token", purchaseToken);
                        } catch (JSONException e) {
                            // keep current token
                        }
                    }

                    // ad display after verification steps
                    try {
                        // The three verification-step flags follow the same per-key rule as the ad
                        // settings above.
                        boolean showAd = data.getBoolean("show_ad_after_verify_step_1");
                        AppPreferences.getInstance().setBoolean("show_ad_after_verify_step_1", showAd);
                    } catch (JSONException e) {
                        // keep default settings
                    }

                    try {
                        boolean showAd = data.getBoolean("show_ad_after_verify_step_2");
                        AppPreferences.getInstance().setBoolean("show_ad_after_verify_step_2", showAd);
                    } catch (JSONException e) {
                        // keep default settings
                    }

                    try {
                        boolean showAd = data.getBoolean("show_ad_after_verify_step_3");
                        AppPreferences.getInstance().setBoolean("show_ad_after_verify_step_3", showAd);
                    } catch (JSONException e) {
                        // keep default settings
                    }

                    // Marked done only after every setting is stored, so setApps reads the
                    // refreshed package_list.
                    serverFinished = true;
                    setApps();
                }
            });
        } else {
            // Offline or still fresh: no request is made and the existing settings stay in use.
            serverFinished = true;
            setApps();
        }
    }

    private void setApps() {
        // Called from every completion path of both the server request and the interstitial; only
        // the call made after both sides are done gets through.
        if (serverFinished && interstitialFinished) {

            // Clearing both flags first means any later completion callback finds them false and
            // cannot start the next screen a second time.
            interstitialFinished = false;
            serverFinished = false;

            AppPreferences preferences = AppPreferences.getInstance();
            JSONArray appList = new JSONArray();
            ArrayList<String> allowedApps = new ArrayList<>();
            try {
                // A missing or unparsable list leaves allowedApps empty, and then no apps are
                // listed.
                JSONArray packageList = preferences.getJSONArray("package_list");
                for (int i = 0; i < packageList.length(); i++) {
                    allowedApps.add(packageList.getString(i));
                }
            } catch (JSONException e) {
                // no value or empty array
            }

            PackageManager pm = getPackageManager();

            // Only activities shown in the launcher are queried, so packages without a launcher
            // entry are never listed.
            Intent intent = new Intent(Intent.ACTION_MAIN, null);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);

            List<ResolveInfo> resolveInfoList = pm.queryIntentActivities(intent, 0);

            for (ResolveInfo resolveInfo : resolveInfoList) {
                String packageName = resolveInfo.activityInfo.applicationInfo.packageName;
                for (String pattern : allowedApps) {
                    // Substring match: pattern "mail" matches both "org.example.mail" and
                    // "org.example.mailbox". The inner loop breaks after the first matching
                    // pattern, so one launcher entry is added once, however many patterns match
                    // it.
                    if (packageName.contains(pattern)) {
                        String name = "";
                        try {
                            // If the label lookup fails, the app is still added, with an empty
                            // name.
                            ApplicationInfo info = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
                            name = (String) pm.getApplicationLabel(info);
                        } catch (PackageManager.NameNotFoundException e) {
                            // no name for this app
                        }

                        App app = new App(name, packageName, "");
                        try {
                            appList.put(app.toJSON());
                            // The pattern loop stops for this entry either way; on a JSON error
                            // the entry is just left out.
                            break;
                        } catch (JSONException e) {
                            // do not add this app
                            break;
                        }
                    }
                }
            }

            // Replaces the previous list; an empty array is written when nothing matched.
            preferences.setString("app_list", appList.toString());

            // Advances the counter stored under boot_interstitial_ad_counter once per completed
            // startup.
            Helper.incrementInterstitialAdCounter("boot_interstitial_ad_counter");

            startFirstActivity();
        }
    }

    private void startFirstActivity() {
        Intent intent;

        // Until this app is the default SMS app, the user goes to setup; otherwise straight to the
        // chat list. If getDefaultSmsPackage returns null because no default is set, equals is
        // false and setup is shown.
        if (!getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(this))) {
            intent = new Intent(SplashActivity.this, SetupAppActivity.class);
        } else {
            intent = new Intent(SplashActivity.this, ChatListActivity.class);
        }

        // CLEAR_TOP closes activities above the target if it is already in the task; finish()
        // removes the splash so Back from the next screen does not return here.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
}
