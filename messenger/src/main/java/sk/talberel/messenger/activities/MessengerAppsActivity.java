/*
 * Lists messenger apps in three tabs: the last 7 days, the last month and all time. When one is
 * tapped, it may show an interstitial ad, then a two-second overlay saying which use this is, then
 * launches the app and records the use. Control runs onClick, then tryOpenApp, then
 * showOpeningScreen, then openApp after a delay, then UpdateAppUsageAsyncTask. onClick sets
 * openingApp and periodText, and every later step reads them, so onClick must come first.
 * openingAppHandler is non-null while a delayed launch is pending, and back press and pause use it
 * to cancel. The options menu resets counts, sends an app suggestion or shows an about dialog.
 */
package sk.talberel.messenger.activities;

import android.annotation.SuppressLint;
import android.arch.lifecycle.ViewModelProviders;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Calendar;
import java.util.Locale;

import org.json.JSONObject;

import sk.talberel.messenger.R;
import sk.talberel.messenger.adapters.AppsViewPagerAdapter;
import sk.talberel.messenger.api.ApiClient;
import sk.talberel.messenger.api.ApiResponseHandler;
import sk.talberel.messenger.fragments.MessengerAppsFragment;
import sk.talberel.messenger.helpers.AndroidApp;
import sk.talberel.messenger.helpers.Helper;
import sk.talberel.messenger.interfaces.OnMessengerAppClickListener;
import sk.talberel.messenger.models.App;
import sk.talberel.messenger.models.MessengerAppViewModel;
import sk.talberel.messenger.room.MessengerAppRepository;

public class MessengerAppsActivity extends BaseActivity implements OnMessengerAppClickListener {
    private ViewPager viewPager;
    private MessengerAppViewModel messengerAppViewModel;
    /**
     * Index of the selected tab, kept in step by the tab listener; onClick maps 0 and 1 to this
     * week and this month, and anything else to no period text.
     */
    private int currentTabPos = 0;
    /**
     * App being opened; set by onClick and read by tryOpenApp, showOpeningScreen and openApp.
     */
    private App openingApp;
    private String periodText;
    /**
     * Non-null only between showOpeningScreen posting the delayed launch and that launch running,
     * which marks a pending launch for onBackPressed.
     */
    private Handler openingAppHandler;
    private AppsViewPagerAdapter appsViewPagerAdapter;
    private FirebaseAnalytics firebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messenger_apps);
        viewPager = findViewById(R.id.view_pager);
        appsViewPagerAdapter = new AppsViewPagerAdapter(getSupportFragmentManager());
        // Each fragment gets a lower time bound in epoch millis, now minus 7 days for the week
        // tab; the fragments are added in the order week, month, all, and that order is what
        // currentTabPos relies on.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, -7);
        appsViewPagerAdapter.addFragment(MessengerAppsFragment.newInstance(calendar.getTimeInMillis()), getString(R.string.week));
        calendar = Calendar.getInstance();
        // MONTH is subtracted as a calendar month, so the span is 28 to 31 days depending on the
        // date.
        calendar.add(Calendar.MONTH, -1);
        appsViewPagerAdapter.addFragment(MessengerAppsFragment.newInstance(calendar.getTimeInMillis()), getString(R.string.month));
        // A bound of 0L, the epoch, lets every recorded use through for the all tab.
        appsViewPagerAdapter.addFragment(MessengerAppsFragment.newInstance(0L), getString(R.string.all));
        viewPager.setAdapter(appsViewPagerAdapter);
        TabLayout tabLayout = findViewById(R.id.tab_layout);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                currentTabPos = tab.getPosition();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        // The ad is shown as soon as it loads; closing it starts a fresh load with no listener, so
        // an ad may be ready for the next tryOpenApp.
        if (AndroidApp.canShowInterstitialAd(false)) {
            final AndroidApp app = (AndroidApp) getApplication();
            app.loadInterstitialAd(new AdListener() {
                @Override
                public void onAdLoaded() {
                    app.interstitialAd.show();
                }

                @Override
                public void onAdClosed() {
                    app.loadInterstitialAd(null);
                }
            });
        }
        // The counter is bumped on every entry, whether or not an ad was shown.
        Helper.incrementInterstitialAdCounter("ad_count");
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        firebaseAnalytics.logEvent("enter_my_social_apps", new Bundle());
    }

    /**
     * Creates the view model lazily on first call, scoped to this activity, so fragments that call
     * it share one instance with the activity.
     */
    public MessengerAppViewModel getMessengerAppViewModel() {
        if (messengerAppViewModel == null) {
            messengerAppViewModel = ViewModelProviders.of(this).get(MessengerAppViewModel.class);
        }
        return messengerAppViewModel;
    }

    /**
     * Logs the click and, when an ad may be shown, routes through it: if none is loaded yet, it
     * skips the ad, goes straight to the opening screen and starts a preload for next time.
     * Otherwise it requests an ad with a listener that shows it and opens the overlay when the ad
     * closes or fails to load.
     */
    public void tryOpenApp() {
        Bundle bundle = new Bundle();
        bundle.putString("package", openingApp.getPackageName());
        firebaseAnalytics.logEvent("click_open_app", bundle);
        if (AndroidApp.canShowInterstitialAd(false)) {
            final AndroidApp app = (AndroidApp) getApplication();
            if (!app.getInterstitialAd().isLoaded()) {
                showOpeningScreen();
                app.loadInterstitialAd(null);
                return;
            }
            app.loadInterstitialAd(new AdListener() {
                @Override
                public void onAdLoaded() {
                    app.interstitialAd.show();
                }

                @Override
                public void onAdClosed() {
                    showOpeningScreen();
                    app.loadInterstitialAd(null);
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    showOpeningScreen();
                }
            });
        } else {
            showOpeningScreen();
        }
        Helper.incrementInterstitialAdCounter("ad_count");
    }

    @SuppressLint("RestrictedApi")
    public void showOpeningScreen() {
        ConstraintLayout layout = findViewById(R.id.opening);
        // The count shown is the stored count plus one, since this open is not yet recorded; the
        // suffix follows the last digit, st, nd and rd for 1, 2 and 3 but th for 11 to 13, so a
        // count of 4 reads as 4th, 12 as 12th and 22 as 22nd.
        int numberOfUsage = openingApp.getNumberOfUsage() + 1;
        String ordinalSuffix = "";
        if (numberOfUsage % 10 == 1 && numberOfUsage % 100 != 11) {
            ordinalSuffix = "st";
        } else if (numberOfUsage % 10 == 2 && numberOfUsage % 100 != 12) {
            ordinalSuffix = "nd";
        } else if (numberOfUsage % 10 == 3 && numberOfUsage % 100 != 13) {
            ordinalSuffix = "rd";
        } else {
            ordinalSuffix = "th";
        }
        // The opening string takes two arguments, the ordinal and the period text, which is empty
        // on the all tab.
        String text = String.format(Locale.getDefault(), getString(R.string.opening), String.valueOf(numberOfUsage) + ordinalSuffix, periodText);
        ((TextView) layout.findViewById(R.id.opening_name)).setText(openingApp.getName());
        ((TextView) layout.findViewById(R.id.opening_text)).setText(text);
        ((ImageView) layout.findViewById(R.id.opening_logo)).setImageDrawable(openingApp.getApplicationIcon());
        layout.setVisibility(View.VISIBLE);
        // The handler is kept in a field so back press or pause can cancel the 2000 ms launch; it
        // is cleared before openApp runs so a back press after launch closes the activity
        // normally.
        openingAppHandler = new Handler();
        openingAppHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                openingAppHandler = null;
                openApp();
            }
        }, 2000);
    }

    /**
     * Stores the use with a usage value of 1 and the current time through the view model, then
     * launches the app. The overlay is hidden one second later so it still covers the screen while
     * the launch starts.
     */
    public void openApp() {
        openingApp.setNumberOfUsage(1);
        final long timeStamp = System.currentTimeMillis();
        openingApp.setLastUsed(timeStamp);

        messengerAppViewModel.insert(openingApp);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.opening).setVisibility(View.GONE);
            }
        }, 1000);

        PackageManager manager = getPackageManager();
        String pkgName = openingApp.getPackageName();
        Intent launchIntent = manager.getLaunchIntentForPackage(pkgName);
        // With no launch intent the package is taken as not installed, so it opens its store page,
        // first by the market scheme and then by the web URL if no activity handles that. It
        // returns before the usage report, so nothing is sent for an app that did not open.
        if (launchIntent == null) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkgName)));
            } catch (ActivityNotFoundException e) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + pkgName)));
            }
            return;
        }
        launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        startActivity(launchIntent);
        new UpdateAppUsageAsyncTask(messengerAppViewModel, openingApp).execute();
    }


    /**
     * Static so it holds no reference to the activity. It reads the stored usage count for the
     * package off the main thread, then posts the ApiClient report back to the main thread with
     * that count on the app.
     */
    static class UpdateAppUsageAsyncTask extends AsyncTask<Void, Void, Void> {

        private MessengerAppViewModel messengerAppViewModel;
        private App app;

        UpdateAppUsageAsyncTask(MessengerAppViewModel messengerAppViewModel, App app) {
            this.messengerAppViewModel = messengerAppViewModel;
            this.app = app;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            app.setNumberOfUsage(messengerAppViewModel.getNumberOfUsage(app.getPackageName()));
            Handler mainHandler = new Handler(Looper.getMainLooper());
            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {
                    ApiClient.updateAppUsage(app);
                }
            };
            mainHandler.post(myRunnable);
            return null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.messenger_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Confirming deletes all stored usage through the view model; only after that finishes
            // is each fragment reset and the adapter notified, so the lists never redraw from old
            // data.
            case R.id.action_reset:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.reset_social_apps);
                builder.setMessage(R.string.reset_social_apps_text);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        messengerAppViewModel.deleteAll(new MessengerAppRepository.AsyncTaskListener() {
                            @Override
                            public void onPostExecute() {
                                for (int i = 0; i < appsViewPagerAdapter.getFragments().size(); i++) {
                                    ((MessengerAppsFragment) appsViewPagerAdapter.getFragments().get(i)).resetApps();
                                }
                                appsViewPagerAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                });
                builder.setNegativeButton("Cancel", null);
                builder.show();
                Bundle bundle = new Bundle();
                firebaseAnalytics.logEvent("click_reset_counter", bundle);
                return true;
            case R.id.action_add_app:
                try {
                    builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.add_app);
                    final EditText input = new EditText(this);
                    input.setInputType(InputType.TYPE_CLASS_TEXT);
                    input.setGravity(Gravity.CENTER_HORIZONTAL);
                    builder.setView(input);
                    builder.setMessage(R.string.add_text);
                    builder.setPositiveButton(R.string.add, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Sends the typed text as a suggestion, with a thank-you dialog only
                            // on success; the analytics event is logged at once, whatever the
                            // request's outcome.
                            ApiClient.sendSuggest(input.getText().toString(), new ApiResponseHandler() {
                                @Override
                                public void requestSuccess(String message, String requestName, JSONObject jsonObject) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(MessengerAppsActivity.this);
                                    builder.setTitle("");
                                    builder.setMessage(R.string.suggest_thank);
                                    builder.setPositiveButton("OK", null);
                                    builder.show();
                                }
                            });
                            Bundle suggestionBundle = new Bundle();
                            suggestionBundle.putString("app", input.getText().toString());
                            firebaseAnalytics.logEvent("click_guess_app", suggestionBundle);
                        }
                    });
                    builder.setNegativeButton("Cancel", null);
                    builder.show();
                } catch (Throwable th) {
                }
                return true;
            case R.id.action_about:
                builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.about);
                builder.setMessage(R.string.about_text);
                builder.setPositiveButton("OK", null);
                builder.show();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The banner is loaded on each resume, so returning from a launched app refreshes it.
        AndroidApp.loadBannerAd((AdView) findViewById(R.id.adView), false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing cancels a pending launch; the overlay stays visible and the handler field stays
        // set.
        if (openingAppHandler != null) {
            openingAppHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onBackPressed() {
        // While a launch is pending, back cancels it and hides the overlay instead of leaving the
        // activity.
        if (openingAppHandler != null) {
            openingAppHandler.removeCallbacksAndMessages(null);
            openingAppHandler = null;
            findViewById(R.id.opening).setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(App app) {
        openingApp = app;
        // An app with an empty package name is ignored; openingApp is still replaced.
        if (!TextUtils.isEmpty(openingApp.getPackageName())) {
            if (currentTabPos == 0) {
                periodText = getString(R.string.this_week);
            } else if (currentTabPos == 1) {
                periodText = getString(R.string.this_month);
            } else {
                periodText = "";
            }
            tryOpenApp();
        }
    }
}
