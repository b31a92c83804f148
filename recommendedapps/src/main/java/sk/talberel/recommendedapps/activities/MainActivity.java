/*
 * Lists the device's launchable apps that match include substrings or server-recommended package
 * names, leaves out ignored ones, and sorts them by how often they were opened from this screen,
 * beside a grid of recommended apps. App launches and header taps can go through interstitial ads.
 * Settings live in AppPreferences; loadAppDataFromServer refreshes them from the "app-data"
 * endpoint at most once per Constants.APP_UPDATE_TIME_MILIS and then rebuilds both grids. The
 * packageName field links the calls: openApp(String) or tryOpenApp stores it before any ad is
 * shown, and openApp() reads it once the ad closes. openApp() also writes per-package launch
 * counts to "usageList", which setupYourAppList reads for sorting.
 */
package sk.talberel.recommendedapps.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sk.talberel.recommendedapps.R;
import sk.talberel.recommendedapps.adapters.GridViewAdapter;
import sk.talberel.recommendedapps.adapters.RecommendedGridViewAdapter;
import sk.talberel.recommendedapps.comunication.ApiClient;
import sk.talberel.recommendedapps.comunication.ApiResponseHandler;
import sk.talberel.recommendedapps.gcm.RegistrationIntentService;
import sk.talberel.recommendedapps.helpers.AndroidApp;
import sk.talberel.recommendedapps.helpers.AppPreferences;
import sk.talberel.recommendedapps.helpers.Constants;
import sk.talberel.recommendedapps.helpers.ExpandableHeightGridView;
import sk.talberel.recommendedapps.helpers.Helper;
import sk.talberel.recommendedapps.models.AppInfo;
import sk.talberel.recommendedapps.models.RecommendedApp;

public class MainActivity extends BaseActivity {

    private LinearLayout headerImageLayout;
    /**
     * Used for app launches; its close listener opens the pending app, then swaps in and loads a
     * fresh instance.
     */
    private InterstitialAd mInterstitialAd;
    /**
     * Used only for header taps; like mInterstitialAd, it is replaced with a fresh instance after
     * each close.
     */
    private InterstitialAd mCenterInterstitialAd;
    /**
     * Filled once in onCreate with every launcher activity; a server refresh rebuilds the app list
     * from these same entries without querying again.
     */
    private List<ResolveInfo> resolveInfos=new ArrayList<ResolveInfo>();
    /**
     * setupYourAppList assigns a new list object here, so after a refresh the adapter has to be
     * handed the new list.
     */
    private List<AppInfo> yourAppsInfoList=new ArrayList<AppInfo>();
    private GridViewAdapter yourAppsAdapter;
    private RecommendedGridViewAdapter recommendedAppsAdapter;
    /**
     * The package of the pending launch; it must be set before an ad is shown, because openApp()
     * reads it later from the ad's close callback.
     */
    private String packageName="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The registration service starts only when the availability check returns SUCCESS.
        if (checkPlayServices()) {
            Intent intent = new Intent(this, RegistrationIntentService.class);
            startService(intent);
        }
        // Runs before the try block, so the banner is set up even if a later step throws.
        adBannerInit();

        prefillStrings();
        prefillIgnoredStrings();
        // Defaults to showing the header until a server response has stored a value.
        boolean displayHeader = AppPreferences.getInstance().getBoolean("displayHeader", true);
        headerImageLayout = (LinearLayout) findViewById(R.id.headerImageLayout);
        if (!displayHeader) headerImageLayout.setVisibility(View.GONE);
        else headerImageLayout.setVisibility(View.VISIBLE);
        try{
            ScrollView scrollView = (ScrollView) findViewById(R.id.scrollView);
            scrollView.setVerticalScrollBarEnabled(false);
            scrollView.setHorizontalScrollBarEnabled(false);
            // MY APPS
            PackageManager pm = getPackageManager();
            Intent intent = new Intent(Intent.ACTION_MAIN,  null);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);

            resolveInfos = pm.queryIntentActivities(intent, 0);

            prefillStrings();
            // Needs resolveInfos and the substring lists to be filled first, because it filters
            // the queried activities against them.
            setupYourAppList();


            ExpandableHeightGridView myAppGridView = (ExpandableHeightGridView)findViewById(R.id.gridView_your_apps);
            myAppGridView.setExpanded(true);
            myAppGridView.setFocusable(false);
            yourAppsAdapter = new GridViewAdapter(this,yourAppsInfoList);
            myAppGridView.setAdapter(yourAppsAdapter);
            yourAppsAdapter.notifyDataSetChanged();
            myAppGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // Taps in this grid go through openApp(String), so only the displayMyAppAd
                    // setting decides whether an interstitial comes first.
                    AppInfo application = (AppInfo) adapterView.getItemAtPosition(i);
                    MainActivity.this.openApp(application.getPackageName());
                }
            });

            ExpandableHeightGridView recommendedAppGridView = (ExpandableHeightGridView)findViewById(R.id.gridView_recommended_apps);
            recommendedAppGridView.setExpanded(true);
            recommendedAppGridView.setFocusable(false);

            // Overrides notifyDataSetChanged so that every refresh first reloads the items, then
            // hides categoryLayout when there are none. The first call below and the call after a
            // server refresh both take this path.
            recommendedAppsAdapter = new RecommendedGridViewAdapter(this){
                @Override
                public void notifyDataSetChanged() {
                    this.loadItemsData();
                    RelativeLayout recommendedLayout = (RelativeLayout)MainActivity.this.findViewById(R.id.categoryLayout);

                    if(this.getCount() == 0){
                        recommendedLayout.setVisibility(View.GONE);
                    }else{
                        recommendedLayout.setVisibility(View.VISIBLE);
                    }
                    super.notifyDataSetChanged();
                }
            };
            recommendedAppGridView.setAdapter(recommendedAppsAdapter);
            recommendedAppsAdapter.notifyDataSetChanged();
            recommendedAppGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    RecommendedApp application = (RecommendedApp) adapterView.getItemAtPosition(i);
                    // Recommended taps go through tryOpenApp, so they count toward the adFrequency
                    // limit.
                    MainActivity.this.tryOpenApp(application.getPackageName());
                }
            });

            // Called after both adapters exist, because the response callback rebuilds and
            // notifies them.
            loadAppDataFromServer();
            //interstitial
            mInterstitialAd = newInterstitialAd();
            mCenterInterstitialAd = newCenterInterstitialAd();
            loadInterstitial();
            loadCenterInterstitial();
            loadCenterInterstitial();
            // Uses the stored link and color; the server callback calls it again once new values
            // arrive.
            loadHeaderImage();
        }catch (Throwable t){

        }
        try {
            Handler h = new Handler();
            // After 8000 ms the progress view is hidden whether or not the banner has loaded. A
            // banner load can hide it earlier.
            h.postDelayed(new Runnable() {
                public void run() {
                    try{
                        findViewById(R.id.progress).setVisibility(View.GONE);
                    }catch (Throwable t){

                    }
                }
            }, 8000);

        }catch (Throwable t){}
    }

    /**
     * Does nothing when the stored link is empty. Otherwise Glide loads the image into imageButton
     * using the application context. The header color is applied only in that case too. If the
     * color string is not one Color.parseColor accepts, it throws and the catch below swallows it.
     */
    private void loadHeaderImage() {
        try {
            String link = AppPreferences.getInstance().getString("headerImageLink");
            if(!link.isEmpty()){
                Glide.with(AndroidApp.getAppContext())
                        .load(link)
                        .into(((ImageView)findViewById(R.id.imageButton)));
                String color = AppPreferences.getInstance().getString(Constants.APP_HEADER_COLOR);
                if(!color.isEmpty()){
                    findViewById(R.id.headerImageLayout).setBackgroundColor(Color.parseColor(color));
                }
            }
        } catch (Throwable t) {

        }
    }

    /**
     * Called from onCreate and again after the server sends displayAdBanner. Each enabled call
     * sends a new ad request and sets a new listener on the same AdView.
     */
    private void adBannerInit() {
        try {
            boolean displayAd = AppPreferences.getInstance().getBoolean("displayAd", true);
            headerImageLayout = (LinearLayout) findViewById(R.id.headerImageLayout);
            AdView mAdView = (AdView) findViewById(R.id.adView);
            if(displayAd){
                AdRequest adRequest = new AdRequest.Builder()
                        .setRequestAgent("android_studio:ad_template").build();
                mAdView.loadAd(adRequest);
                mAdView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        // Hides the progress view as soon as a banner arrives, ahead of the 8000
                        // ms fallback in onCreate.
                        MainActivity.this.findViewById(R.id.progress).setVisibility(View.GONE);
                    }
                });
                mAdView.setVisibility(View.VISIBLE);
            }else{
                mAdView.setVisibility(View.GONE);
            }
        }catch (Throwable e){}

    }

    /**
     * Rebuilds yourAppsInfoList from resolveInfos. For each package the ignore substrings are
     * checked first and win over everything else. Next come the include substrings, then an exact
     * match against the "package" field of each recommendedApp entry. Each package is added at
     * most once per activity, carrying its stored usage count or 0.
     */
    private void setupYourAppList() {
        try{


            JSONObject uses_list = new JSONObject();
            try{
                // A missing or unparsable usageList leaves the empty object, so every count stays
                // 0.
                uses_list = new JSONObject(AppPreferences.getInstance().getString("usageList"));
            }catch (Throwable t){}

            // A missing or unparsable recommendedApp is taken as an empty list, so the apps that
            // match the include substrings are still listed.
            JSONArray recommendedApp = new JSONArray();
            try{
                recommendedApp = new JSONArray(AppPreferences.getInstance().getString("recommendedApp"));
            }catch (Throwable t){}
            yourAppsInfoList=new ArrayList<>();
            for(ResolveInfo resolveInfo:resolveInfos){
                ApplicationInfo appInfo = resolveInfo.activityInfo.applicationInfo;
                String appPackageName = appInfo.packageName;
                // exclude ignored apps
                boolean ignore = false;
                // prefillIgnoredStrings always puts this app's own package here, so this screen
                // never lists itself.
                for (String subStr: ignoreYourAppsStrings) {
                    if (appPackageName.contains(subStr)){
                        ignore = true;
                        break;
                    }
                }
                if (ignore) continue;
                boolean add = false;
                for(String subStr:yourAppsStrings){
                    if(appPackageName.contains(subStr)) {
                        int uses = 0;
                        try{
                            if(uses_list.has(appPackageName)){
                                uses = uses_list.getInt(appPackageName);
                            }
                        }catch (Throwable e){
                        }
                        yourAppsInfoList.add(new AppInfo(appInfo, uses));
                        add = true;
                        break;
                    }
                }
                if(add) continue;

                for(int i=0; i < recommendedApp.length();  i++){
                    //search package in recommended apps
                    if(appPackageName.equals(recommendedApp.getJSONObject(i).getString("package"))){
                        int uses = 0;
                        try{
                            if(uses_list.has(appPackageName)){
                                uses = uses_list.getInt(appPackageName);
                            }
                        }catch (Throwable e){
                        }
                        yourAppsInfoList.add(new AppInfo(appInfo,uses));
                        break;
                    }
                }
            }
            // Sorts by usage count, most used first, then by name ascending. For example, counts
            // A=5, Camera=2 and Browser=2 give the order A, Browser, Camera.
            Collections.sort(yourAppsInfoList,new Comparator<AppInfo>() {
                @Override
                public int compare(AppInfo appInfo, AppInfo appInfo2) {
                    int r = 0;
                    try{
                        r = appInfo2.getNumberOfUsage() - appInfo.getNumberOfUsage();
                        if(r == 0) r = appInfo.getName().compareTo(appInfo2.getName());
                    }catch (Throwable t){
                        r = 0;
                    }

                    return r;
                }
            });
        }catch (Throwable t ){

        }
    }

    /**
     * Fetches only when nothing was stored yet (lastUpdate 0) or when the last fetch is older than
     * Constants.APP_UPDATE_TIME_MILIS. A failed request leaves lastUpdate as it was, so the next
     * onCreate tries again.
     */
    private void loadAppDataFromServer() {
        long lastUpdate = AppPreferences.getInstance().getLong("lastUpdate");
        long deltaLastUpdate = System.currentTimeMillis() - lastUpdate;
        if( lastUpdate == 0 || deltaLastUpdate  > Constants.APP_UPDATE_TIME_MILIS ){
            JSONObject requestBody = new JSONObject();
            ApiClient.post("app-data",
                    requestBody,
                    new ApiResponseHandler(){
                        @Override
                        public void requestSuccess(String status_code, String message, JSONObject data) {
                            // The timestamp is saved before any field is parsed, so a response
                            // with missing fields still holds off the next fetch for a full
                            // interval.
                            AppPreferences.getInstance().setLong("lastUpdate",System.currentTimeMillis());
                            try {
                                // Each field is read in its own try block, so a missing or wrongly
                                // typed key skips only that one setting.
                                JSONArray yourApp = data.getJSONArray("yourApp");
                                AppPreferences.getInstance().setString("yourApp", yourApp.toString());
                            } catch (JSONException ignore) {
                                ignore.printStackTrace();
                            }
                            try{
                                JSONArray ignoredApp = data.getJSONArray("ignoredApp");
                                AppPreferences.getInstance().setString("ignoredApp", ignoredApp.toString());
                            } catch (JSONException ignore) {
                                ignore.printStackTrace();
                            }
                            try {
                                JSONArray recommendedApp = data.getJSONArray("recommendedApp");
                                AppPreferences.getInstance().setString("recommendedApp", recommendedApp.toString());
                            } catch (JSONException ignore) {
                                ignore.printStackTrace();
                            }
                            try{
                                // This value is also applied to the header at once. The
                                // headerAdLink step below can still hide the header afterwards.
                                boolean displayHeader = data.getBoolean("displayHeader");
                                AppPreferences.getInstance().setBoolean("displayHeader",displayHeader);
                                if(!displayHeader) headerImageLayout.setVisibility(View.GONE);
                                else headerImageLayout.setVisibility(View.VISIBLE);
                            }catch (JSONException ignore){
                                ignore.printStackTrace();
                            }
                            try{
                                int adFrequency = data.getInt("adFrequency");
                                AppPreferences.getInstance().setInt("adFrequency",adFrequency);
                            }catch (JSONException ignore){
                                ignore.printStackTrace();
                            }
                            try{
                                boolean displayAd = data.getBoolean("displayHeaderAd");
                                AppPreferences.getInstance().setBoolean("displayHeaderAd",displayAd);
                            }catch (JSONException ignore){
                                ignore.printStackTrace();
                            }
                            try{
                                boolean displayAd = data.getBoolean("displayInterstitialAd");
                                AppPreferences.getInstance().setBoolean("displayInterstitialAd",displayAd);
                            }catch (JSONException ignore){
                                ignore.printStackTrace();
                            }
                            try{
                                boolean displayAd = data.getBoolean("displayMyAppAd");
                                AppPreferences.getInstance().setBoolean("displayMyAppAd",displayAd);
                            }catch (JSONException ignore){
                                ignore.printStackTrace();
                            }
                            try{
                                // Stored under "displayAd", the key adBannerInit reads, then
                                // applied immediately by calling it again.
                                boolean displayAd = data.getBoolean("displayAdBanner");
                                AppPreferences.getInstance().setBoolean("displayAd",displayAd);
                                MainActivity.this.adBannerInit();
                            }catch (JSONException ignore){
                                ignore.printStackTrace();
                            }
                            try{
                                String link = data.getString("headerAdLink");
                                AppPreferences.getInstance().setString("headerAdLink",link);
                                try{
                                    // Removing the store URL prefix leaves the package id. If that
                                    // app is already installed, the header is hidden and saved as
                                    // hidden, which overrides the displayHeader value stored
                                    // above.
                                    link = link.replace("https://play.google.com/store/apps/details?id=","");
                                    if(Helper.appInstalled(MainActivity.this,link)){
                                        AppPreferences.getInstance().setBoolean("displayHeader",false);
                                        headerImageLayout.setVisibility(View.GONE);
                                    }
                                }catch (Throwable t){

                                }
                            }catch (JSONException ignore){
                                ignore.printStackTrace();
                            }
                            try {
                                // The image is reloaded after the link and again after the color,
                                // so both new values end up on screen.
                                String link = data.getString("headerImageLink");
                                AppPreferences.getInstance().setString("headerImageLink",link);
                                loadHeaderImage();
                            }catch (JSONException ignore){
                                ignore.printStackTrace();
                            }
                            try {
                                String color = data.getString("headerColor");
                                AppPreferences.getInstance().setString(Constants.APP_HEADER_COLOR,color);
                                loadHeaderImage();
                            }catch (JSONException ignore){
                                // A missing headerColor clears the stored color, so a color from
                                // an earlier response is not reused.
                                AppPreferences.getInstance().setString(Constants.APP_HEADER_COLOR,"");
                                ignore.printStackTrace();
                            }
                            // Rebuilds the filter lists from the new preferences before rebuilding
                            // the app list. setApplicationList is needed because setupYourAppList
                            // replaced the list object. The recommended adapter's overridden
                            // notify reloads its own items.
                            prefillStrings();
                            prefillIgnoredStrings();
                            setupYourAppList();
                            yourAppsAdapter.setApplicationList(yourAppsInfoList);
                            yourAppsAdapter.notifyDataSetInvalidated();
                            recommendedAppsAdapter.notifyDataSetChanged();
                        }
                    });
        }
    }

    /**
     * Starts with this app's own package, then adds each string in the stored "ignoredApp" array.
     * If the array is missing or unparsable, only the own package remains. An empty-string entry
     * would exclude every app, because String.contains("") is true.
     */
    private void prefillIgnoredStrings() {
        ignoreYourAppsStrings = new ArrayList<>();
        ignoreYourAppsStrings.add(getPackageName());
        try {
            JSONArray ignoredJsonArray = new JSONArray(AppPreferences.getInstance().getString("ignoredApp"));
            for(int i=0;i<ignoredJsonArray.length();i++){
                ignoreYourAppsStrings.add(ignoredJsonArray.getString(i));
            }
        } catch (JSONException ignore) {
            ignore.printStackTrace();
        }
    }

    /**
     * The header ad is off by default. When it is on, the link opens only after the ad closes; if
     * the ad has not loaded yet, the tap just starts a reload and opens nothing.
     */
    public void headerClicked(View v){
        boolean displayAd = AppPreferences.getInstance().getBoolean("displayHeaderAd",false);
        if (displayAd) {
            showCenterInterstitial();
        } else {
            openHeaderAdLink();
        }
    }

    /**
     * An empty stored link does nothing. A parse or start failure is swallowed.
     */
    private void openHeaderAdLink() {
        try {
            String link = AppPreferences.getInstance().getString("headerAdLink");
            if(!link.isEmpty()){
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                startActivity(browserIntent);
            }
        } catch (Throwable t) {}
    }

    public void closeIconClick(View v){
        finish();
    }

    /**
     * Stores the target first so that, when displayMyAppAd is set, the interstitial's close
     * callback knows what to launch.
     */
    public void openApp(String packageName){
        this.packageName = packageName;
        boolean displayAd = AppPreferences.getInstance().getBoolean("displayMyAppAd",false);
        if (displayAd) {
            showInterstitial();
        } else {
            openApp();
        }
    }
    /**
     * Shows an ad on the tap that brings the counter up to adFrequency. With frequency 3 and a
     * stored count of 1, the count becomes 2, the app opens and 2 is saved. On the next tap the
     * count becomes 3, the ad shows and 0 is saved. A frequency of 0 never shows an ad, though the
     * counter keeps rising.
     */
    public void tryOpenApp(String packageName){
        this.packageName = packageName;
        boolean displayAd = AppPreferences.getInstance().getBoolean("displayInterstitialAd",false);
        if (displayAd) {
            displayAd = false;
            int frequency = AppPreferences.getInstance().getInt("adFrequency");
            int ad_count = AppPreferences.getInstance().getInt("ad_count");
            if(frequency <= ++ad_count) displayAd = true;
            if(frequency == 0) displayAd = false;
            if (displayAd) {
                showInterstitial();
                ad_count = 0;
            }else {
                openApp();
            }
            AppPreferences.getInstance().setInt("ad_count",ad_count);

        } else {
            openApp();
        }
    }

    /**
     * Launches the app set in packageName. When no launch intent exists, for example because the
     * app is not installed, it opens the store listing through the market URI and falls back to
     * the web page if nothing handles that URI.
     */
    public void openApp() {
        PackageManager manager = getPackageManager();
        try {
            Intent launchIntent = manager.getLaunchIntentForPackage(packageName);
            if (launchIntent == null) {
                try{
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                } catch (android.content.ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                }
            }else {
                launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                startActivity(launchIntent);
                // The usage count is raised only after a successful launch, not when the store
                // opens. The updated JSON is saved back as a string for setupYourAppList to sort
                // by.
                try{
                    JSONObject uses_list = new JSONObject();
                    try{
                        uses_list = new JSONObject(AppPreferences.getInstance().getString("usageList"));
                    }catch (Throwable t){}
                    int num = 0;
                    if(uses_list.has(packageName)){
                        num = uses_list.getInt(packageName);
                    }
                    num++;
                    uses_list.put(packageName,num);
                    AppPreferences.getInstance().setString("usageList",uses_list.toString());

        }catch (Throwable t){}
            }
        } catch (ActivityNotFoundException e) {
        }
    }
    /**
     * Returns true only when availability is SUCCESS; onCreate uses it to decide whether to start
     * registration.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            return false;
        }
        return true;
    }


    /**
     * The close listener opens the header link and then replaces the field with a new, loading
     * instance, so every header tap can have its own ad.
     */
    private InterstitialAd newCenterInterstitialAd() {
        InterstitialAd interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.interstitial_ad_unit_id));
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
            }

            @Override
            public void onAdClosed() {
                // This ad is shown only for a header tap, so closing it opens the header ad link.
                openHeaderAdLink();
                mCenterInterstitialAd = newCenterInterstitialAd();
                loadCenterInterstitial();
            }
        });
        return interstitialAd;
    }

    /**
     * When no ad is ready, this only starts loading a new one; the caller does not fall back to
     * opening the link.
     */
    private void showCenterInterstitial() {
        if (mCenterInterstitialAd != null && mCenterInterstitialAd.isLoaded()) {
            mCenterInterstitialAd.show();
        } else {
            mCenterInterstitialAd = newCenterInterstitialAd();
            loadCenterInterstitial();
        }
    }

    /**
     * Needs mInterstitialAd to be set already; onCreate and the close and fallback paths create it
     * just before calling.
     */
    private void loadInterstitial() {
        AdRequest adRequest = new AdRequest.Builder()
                .setRequestAgent("android_studio:ad_template").build();
        mInterstitialAd.loadAd(adRequest);
    }

    /**
     * Needs mCenterInterstitialAd to be set already.
     */
    private void loadCenterInterstitial() {
        AdRequest adRequest = new AdRequest.Builder()
                .setRequestAgent("android_studio:ad_template").build();
        mCenterInterstitialAd.loadAd(adRequest);
    }

    private InterstitialAd newInterstitialAd() {
        InterstitialAd interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.interstitial_ad_unit_id));
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
            }

            // The launch happens here, through openAppScreen's delayed start, not in
            // showInterstitial.
            @Override
            public void onAdClosed() {
                MainActivity.this.openAppScreen();
                mInterstitialAd = newInterstitialAd();
                loadInterstitial();
            }
        });
        return interstitialAd;
    }

    /**
     * Shows the opening overlay and launches the pending app after 2000 ms. The back button hides
     * the overlay and removes that runnable, which cancels the launch. If setting up the overlay
     * throws, the app opens at once.
     */
    private void openAppScreen() {
        try{

        ((TextView)findViewById(R.id.opening_text)).setText(getString(R.string.opening));
        findViewById(R.id.opening).setVisibility(View.VISIBLE);
        final Handler handler = new Handler();
        final Runnable launch = new Runnable() {
            public void run() {
                try {
                    openApp();
                    findViewById(R.id.opening).setVisibility(View.GONE);
                } catch (Throwable t) {}

            }
        };

        handler.postDelayed(launch, 2000);

        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    findViewById(R.id.opening).setVisibility(View.GONE);
                    handler.removeCallbacks(launch);
                }catch (Throwable t){}
            }
        });
        }catch (Throwable t){openApp();}

    }

    private void showInterstitial() {
        // Show the ad if it's ready. Otherwise open the app and reload the ad.
        if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
            // When the ad shows, the launch waits for onAdClosed.
            mInterstitialAd.show();
        } else {
            openApp();
            mInterstitialAd = newInterstitialAd();
            loadInterstitial();
        }
    }
}
