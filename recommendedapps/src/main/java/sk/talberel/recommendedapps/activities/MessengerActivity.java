/*
 * Lists the installed launcher apps that match keyword or server-provided lists, ranks them by how
 * often they were opened from this screen, and launches the tapped one, sometimes after an
 * interstitial ad. onCreate queries the launcher activities, builds yourAppsInfoList in
 * setupYourAppList and hands it to AppsAdapter. It then refreshes the lists and ad settings from
 * the server at most once per Constants.APP_UPDATE_TIME_MILIS. A tap goes through tryOpenApp,
 * which picks showInterstitial or openApp; the shared packageName field carries the target across
 * the ad, and onAdClosed resumes with openApp. launchApp stores usage counts and last-used times
 * in AppPreferences, and setupYourAppList reads them back on the next rebuild.
 */
package sk.talberel.recommendedapps.activities;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sk.talberel.recommendedapps.R;
import sk.talberel.recommendedapps.comunication.ApiClient;
import sk.talberel.recommendedapps.comunication.ApiResponseHandler;
import sk.talberel.recommendedapps.gcm.RegistrationIntentService;
import sk.talberel.recommendedapps.helpers.AppPreferences;
import sk.talberel.recommendedapps.helpers.Constants;
import sk.talberel.recommendedapps.models.MessengerInfo;

public class MessengerActivity extends BaseActivity {

	/**
	 * Kept as a field so that the server callback, launchApp and the reset dialog can hand it the
	 * rebuilt or re-sorted list.
	 */
	private AppsAdapter appsAdapter;
	/**
	 * Launcher activities from the single PackageManager query in onCreate. setupYourAppList
	 * filters these, and server refreshes reuse them without querying again.
	 */
	private List<ResolveInfo> resolveInfos =new ArrayList<>();
	/**
	 * setupYourAppList assigns a new list here rather than clearing the old one, so every rebuild
	 * must be followed by appsAdapter.setApplicationList before notifyDataSetChanged.
	 */
	private List<MessengerInfo> yourAppsInfoList=new ArrayList<>();
	/**
	 * Usage count of the tapped app, copied at click time before launchApp increments the stored
	 * count. openApp turns it into the ordinal shown on the opening overlay.
	 */
	private int counter = 0;
	private InterstitialAd mInterstitialAd;
	/**
	 * Target of the pending open. It is set before any interstitial shows, so onAdClosed can
	 * resume with openApp. While it is empty, openApp and launchApp do nothing, which is what
	 * happens when the launch ad from showAd closes.
	 */
	private String packageName="";
	/**
	 * Startup runs in this sequence: the banner, then the launcher query and the list, then the
	 * server refresh and the interstitial. A Throwable anywhere in the main try silently skips the
	 * remaining steps, so the spinner timer below is set up in a separate try.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_messenger);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		// RegistrationIntentService is started only when Google Play services report SUCCESS.
		if(checkPlayServices()){
			Intent intent = new Intent(this, RegistrationIntentService.class);
			startService(intent);
		};
		adBannerInit();
		prefillStrings();
		prefillIgnoredStrings();
		try {
			PackageManager manager = getPackageManager();
			Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
			mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			// ACTION_MAIN with CATEGORY_LAUNCHER returns the activities that appear in the
			// launcher, one ResolveInfo per activity.
			resolveInfos = manager.queryIntentActivities(mainIntent, 0);

			prefillStrings();
			setupYourAppList();
			RecyclerView appList = (RecyclerView) findViewById(R.id.app_list);
			appList.setLayoutManager(new LinearLayoutManager(this));
			appsAdapter = new AppsAdapter(yourAppsInfoList);
			appList.setAdapter(appsAdapter);
			loadAppDataFromServer();
			mInterstitialAd = newInterstitialAd();
			loadInterstitial();
			// Counts how many times this screen was created. showAd compares this counter with
			// adFrequency_boot and resets it to 0 when it shows the launch ad.
			AppPreferences.getInstance().setInt("adFrequency_boot_counter", AppPreferences.getInstance().getInt("adFrequency_boot_counter") + 1);
		}catch (Throwable ignore){
		}
		try {
			// Hides the spinner after 8 seconds in case showAd never runs, for example when either
			// ad fails to load.
			final Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					try {
						findViewById(R.id.progress).setVisibility(View.GONE);
					}catch (Throwable ignore){
					}
				}
			}, 8000);
		}catch (Throwable ignore){

		}
	}

	/**
	 * Reads displayAd with a default of true, so the banner shows before the server has answered.
	 * The server callback calls this again after storing displayAdBanner, which can hide a visible
	 * banner or load one right away.
	 */
	private void adBannerInit() {
		try{
			boolean displayAd= AppPreferences.getInstance().getBoolean("displayAd", true);
			AdView adView = (AdView) findViewById(R.id.adView);
			if(displayAd){
				AdRequest adRequest = new AdRequest.Builder().setRequestAgent("android_studio:ad_template").build();
				adView.loadAd(adRequest);
				adView.setAdListener(new AdListener() {
					@Override
					public void onAdLoaded() {
						super.onAdLoaded();
						// The banner and interstitial each set their own flag on their first load,
						// and showAd runs only when the second of the two finishes loading. This way
						// the launch ad waits for both, and refreshes and reloads do not run it again.
						if(!bAdIsLoaded) {
							bAdIsLoaded = true;
							if (iAdIsLoaded) {
								showAd();
							}
						}
					}
				});
				adView.setVisibility(View.VISIBLE);
			}else{
				adView.setVisibility(View.GONE);
			}
		}catch (Throwable ignore){
		}
	}

	/**
	 * An app is dropped if its package name contains any ignoreYourAppsStrings entry. Otherwise it
	 * is kept if the name contains any yourAppsStrings entry or equals the "package" value of a
	 * recommendedApp entry. Ignoring wins, so a package that contains an ignored substring is
	 * never listed, even if recommended. Each kept app gets its count from the usageList JSON
	 * object (0 when absent) and its last_used_ string.
	 */
	private void setupYourAppList() {
		try {
			JSONObject uses_list=new JSONObject();
			AppPreferences preferences = AppPreferences.getInstance();
			try {
				uses_list = new JSONObject(preferences.getString("usageList"));
			} catch (Throwable ignore) {
			}

			// A missing or unparsable recommendedApp is taken as an empty list, so the apps that
			// match yourAppsStrings are still listed.
			JSONArray recommendedApp = new JSONArray();
			try {
				recommendedApp = new JSONArray(preferences.getString("recommendedApp"));
			} catch (Throwable ignore) {
			}

			yourAppsInfoList = new ArrayList<>();
			for (ResolveInfo ri : resolveInfos) {
				ApplicationInfo info = ri.activityInfo.applicationInfo;
				String packageName=info.packageName;
				boolean ignore=false;
				boolean inc=false;
				for(String subStr : ignoreYourAppsStrings) {
					if (packageName.contains(subStr)) {
						ignore = true;
						break;
					}
				}
				if(ignore){
					continue;
				}
				// Matching is by substring: an entry "chat" would match both "com.a.chat" and
				// "com.chatter.app".
				for(String subStr : yourAppsStrings) {
					if (packageName.contains(subStr)) {
						int uses = 0;
						String last_used = "";
						try {
							if (uses_list.has(packageName)) {
								uses = uses_list.getInt(packageName);
							}
							last_used = preferences.getString("last_used_" + packageName);
						} catch (Throwable ignore2) {
						}
						yourAppsInfoList.add(new MessengerInfo(info, uses,last_used));
						inc = true;
						break;
					}
				}

				// Recommended apps need an exact package match. They are checked only when no
				// substring match has already added the app, so one ResolveInfo never adds two
				// entries.
				if(!inc) {
					for (int i = 0; i < recommendedApp.length(); i++) {
						// An entry without a "package" string throws to the outer catch, which
						// ends the rebuild before orderList runs.
						JSONObject recommended = recommendedApp.getJSONObject(i);
						if (packageName.equals(recommended.getString("package"))) {
							int uses = 0;
							String last_used="";
							try {
								if (uses_list.has(packageName)) {
									uses = uses_list.getInt(packageName);
								}
								last_used = preferences.getString("last_used_" + packageName);
							} catch (Throwable ignore2) {
							}
							yourAppsInfoList.add(new MessengerInfo(info,uses, last_used));
							break;
						}
					}
				}
			}
			orderList();
		}catch (Throwable ignore){
		}
	}

	/**
	 * Sorts in place by usage count, highest first, then by name in ascending order. For an app
	 * used 5 times compared with one used 3 times, the comparator returns 3 - 5 = -2, so the 5-use
	 * app comes first. If anything throws, the pair is treated as equal.
	 */
	private void orderList() {
		Collections.sort(yourAppsInfoList, new Comparator<MessengerInfo>() {
			@Override
			public int compare(MessengerInfo appInfo1, MessengerInfo appInfo2) {
				int i;
				try {
					i=appInfo2.getNumberOfUsage()-appInfo1.getNumberOfUsage();
					if(i == 0) {
						i=appInfo1.getName().compareTo(appInfo2.getName());
					}
				}catch (Throwable ignore){
					i=0;
				}
				return i;
			}
		});
	}

	/**
	 * Fetches lists and ad settings only when lastUpdate is 0 (never stored) or older than
	 * Constants.APP_UPDATE_TIME_MILIS. lastUpdate is written only inside requestSuccess, so until
	 * that runs, every onCreate posts again.
	 */
	private void loadAppDataFromServer() {
		long lastUpdate=AppPreferences.getInstance().getLong("lastUpdate");
		long deltaLastUpdate = System.currentTimeMillis() - lastUpdate;
		if(lastUpdate==0 || deltaLastUpdate > Constants.APP_UPDATE_TIME_MILIS) {
			JSONObject data = new JSONObject();
			ApiClient.post("app-data", data, new ApiResponseHandler() {
				@Override
				public void requestSuccess(String status_code, String message, JSONObject data) {
					// Each key is read and stored in its own try. A key missing from the response
					// keeps its previously stored value, while the other keys are still updated.
					AppPreferences.getInstance().setLong("lastUpdate",System.currentTimeMillis());
					try {
						JSONArray yourApp = data.getJSONArray("yourApp");
						AppPreferences.getInstance().setString("yourApp", yourApp.toString());
					} catch (JSONException ignore) {
						ignore.printStackTrace();
					}
					try {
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
					try {
						int adFrequency = data.getInt("adFrequency");
						AppPreferences.getInstance().setInt("adFrequency", adFrequency);
					} catch (JSONException ignore) {
						ignore.printStackTrace();
					}
					try {
						int startAdFrequency = data.getInt("startAdFrequency");
						// Stored under adFrequency_boot, the key that showAd reads.
						AppPreferences.getInstance().setInt("adFrequency_boot", startAdFrequency);
					} catch (JSONException ignore) {
						ignore.printStackTrace();
					}
					try {
						boolean displayAd = data.getBoolean("displayHeaderAd");
						AppPreferences.getInstance().setBoolean("displayHeaderAd", displayAd);
					} catch (JSONException ignore) {
						ignore.printStackTrace();
					}
					try {
						boolean displayAd = data.getBoolean("displayInterstitialAd");
						AppPreferences.getInstance().setBoolean("displayInterstitialAd", displayAd);
					} catch (JSONException ignore) {
						ignore.printStackTrace();
					}
					try {
						boolean displayAd = data.getBoolean("displayMyAppAd");
						AppPreferences.getInstance().setBoolean("displayMyAppAd", displayAd);
					} catch (JSONException ignore) {
						ignore.printStackTrace();
					}
					try {
						boolean displayAd = data.getBoolean("displayAdBanner");
						// Stored under displayAd, the key that adBannerInit reads, and applied at
						// once.
						AppPreferences.getInstance().setBoolean("displayAd", displayAd);
						adBannerInit();
					} catch (JSONException ignore) {
						ignore.printStackTrace();
					}
					// The ignore and recommended lists just stored feed straight into the rebuild.
					// setApplicationList is needed because setupYourAppList replaced the list
					// object.
					prefillStrings();
					prefillIgnoredStrings();
					setupYourAppList();
					appsAdapter.setApplicationList(yourAppsInfoList);
					appsAdapter.notifyDataSetChanged();
				}
			});
		}
	}

	/**
	 * The app's own package is added first, so the app never lists itself. If the stored
	 * ignoredApp text is not a JSON array, the JSONException leaves only that first entry.
	 */
	private void prefillIgnoredStrings() {
		ignoreYourAppsStrings=new ArrayList<>();
		ignoreYourAppsStrings.add(getPackageName());
		try {
			JSONArray ignoredJsonArray = new JSONArray(AppPreferences.getInstance().getString("ignoredApp"));
			for (int i = 0; i < ignoredJsonArray.length(); i++) {
				ignoreYourAppsStrings.add(ignoredJsonArray.getString(i));
			}
		} catch (JSONException ignore) {
			ignore.printStackTrace();
		}
	}

	public void closeIconClick(View view) {
		finish();
	}

	/**
	 * Unlike tryOpenApp, this applies no frequency count. When displayMyAppAd is true (the default
	 * here is false), every call tries to show the interstitial.
	 */
	public void openApp(String packageName){
		this.packageName=packageName;
		boolean displayAd= AppPreferences.getInstance().getBoolean("displayMyAppAd", false);
		if(displayAd){
			showInterstitial();
		}else{
			openApp();
		}
	}
	/**
	 * Shows an interstitial only on every adFrequency-th open. With adFrequency 3 and a stored
	 * ad_count of 1, ad_count becomes 2, the app opens directly and 2 is stored; the next tap
	 * reaches 3, shows the ad and stores 0. An adFrequency of 0 turns the ad off. When
	 * displayInterstitialAd is false, ad_count is left unchanged.
	 */
	public void tryOpenApp(String packageName){
		this.packageName=packageName;

		boolean displayAd= AppPreferences.getInstance().getBoolean("displayInterstitialAd", false);
		if(displayAd){
			displayAd=false;
			int adFrequency=AppPreferences.getInstance().getInt("adFrequency");
			int ad_count=AppPreferences.getInstance().getInt("ad_count")+1;
			if(adFrequency <= ad_count){
				displayAd=true;
			}
			if(adFrequency == 0){
				displayAd=false;
			}
			if(displayAd){
				showInterstitial();
				ad_count=0;
			}else{
				openApp();
			}
			AppPreferences.getInstance().setInt("ad_count", ad_count);
		}else{
			openApp();
		}
	}

	/**
	 * Shows the opening overlay with the ordinal, then launches after 2 seconds. If setting up the
	 * overlay throws, it launches at once instead.
	 */
	public void openApp(){
		try {
			if(!packageName.isEmpty()) {
				findViewById(R.id.opening).setVisibility(View.VISIBLE);
				// This builds an ordinal from the app's previous usage count. A count of 0 gives
				// "1st", 1 gives "2nd", 2 gives "3rd", 10 gives "11th" and 20 gives "21st".
				String ordinal= (counter +1) + "";
				if((counter +1) % 10 == 1 && (counter +1) % 100 != 11){
					ordinal=ordinal+"st";
				}else if((counter +1) % 10 == 2 && (counter +1) % 100 != 12){
					ordinal=ordinal+"nd";
				}else if((counter +1) % 10 == 3 && (counter +1) % 100 != 13){
					ordinal=ordinal+"rd";
				}else{
					ordinal=ordinal+"th";
				}
				// The ordinal is the only format argument, formatted with the default locale.
				String text = String.format(Locale.getDefault(), getString(R.string.opening), ordinal);
				((TextView)findViewById(R.id.opening_text)).setText(text);
				final Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						try {
							launchApp();
						} catch (Throwable ignore) {
						}
					}
				}, 2000);
			}
		}catch (Throwable ignore){
			launchApp();
		}

	}
	/**
	 * Starts the app, or opens its store page when the package has no launch intent. Only a real
	 * launch updates usageList and last_used_, which setupYourAppList reads on the next rebuild.
	 * The in-memory entry is updated too, so the list re-sorts right away: an app at 4 uses
	 * becomes 5 both in storage and in its MessengerInfo.
	 */
	public void launchApp() {
		if (!packageName.isEmpty()) {
			PackageManager manager = getPackageManager();
			try {
				Intent launchIntent = manager.getLaunchIntentForPackage(packageName);
				if (launchIntent == null) {
					try {
						// The market: scheme opens the store app. If no activity handles it, the
						// web store URL is tried instead.
						startActivity(new Intent(Intent.ACTION_VIEW,
								Uri.parse("market://details?id=" + packageName)));
					}
					catch (android.content.ActivityNotFoundException anfe){
						startActivity(new Intent(Intent.ACTION_VIEW,
								Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
					}
					findViewById(R.id.opening).setVisibility(View.GONE);
					return;
				}
				launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
				startActivity(launchIntent);
				try {
					JSONObject uses_list = new JSONObject();
					try {
						uses_list = new JSONObject(AppPreferences.getInstance().getString("usageList"));
					} catch (Throwable ignore) {
					}
					int num = 0;
					if (uses_list.has(packageName)) {
						num = uses_list.getInt(packageName);
					}
					num++;
					uses_list.put(packageName, num);
					AppPreferences.getInstance().setString("usageList", uses_list.toString());
					// The same string is stored and set on the in-memory entry, so the list and
					// the next rebuild show the same time.
					String last_used=DateFormat.format("yyyy-MM-dd hh:mm", new Date()).toString();
					AppPreferences.getInstance().setString("last_used_"+packageName, last_used);

					// Every entry with this package is updated, and orderList may then move it up.
					// The adapter gets the same list object back.
					for (int k = 0; k < yourAppsInfoList.size(); k++) {
						if(yourAppsInfoList.get(k).getPackageName().equals(packageName)){
							yourAppsInfoList.get(k).incrementNumberOfUsage();
							yourAppsInfoList.get(k).setLastUsed(last_used);
						}
					}
					orderList();
					appsAdapter.setApplicationList(yourAppsInfoList);
					appsAdapter.notifyDataSetChanged();
				} catch (Throwable ignore) {
				}
			} catch (ActivityNotFoundException ignore) {
			}
			// The store redirect above hides the overlay itself before its early return.
			findViewById(R.id.opening).setVisibility(View.GONE);
		}
	}

	/**
	 * True only for ConnectionResult.SUCCESS. Any other status returns false.
	 */
	private boolean checkPlayServices() {
		GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
		int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
		return (resultCode == ConnectionResult.SUCCESS);
	}

	/**
	 * Loads into whichever instance mInterstitialAd holds at the moment, so it must be called
	 * after that field is assigned.
	 */
	private void loadInterstitial() {
		AdRequest adRequest = new AdRequest.Builder()
				.setRequestAgent("android_studio:ad_template").build();
		mInterstitialAd.loadAd(adRequest);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = new MenuInflater(this);
		menuInflater.inflate(R.menu.messenger_menu, menu);
		return true;
	}

	/**
	 * Set once each by the banner and interstitial onAdLoaded callbacks. Both start false in each
	 * activity instance, so each new instance can trigger showAd once.
	 */
	private boolean bAdIsLoaded;
	private boolean iAdIsLoaded;

	/**
	 * On the very first run, while "first" is still true, it always tries the interstitial and
	 * clears the flag. Later runs show the ad only when the counter from onCreate exceeds
	 * adFrequency_boot; -1, the default passed here, skips the check. With adFrequency_boot 2, the
	 * counter goes 1, 2, 3 over successive launches, and at 3 the ad shows and the counter returns
	 * to 0.
	 */
	private void showAd() {
		findViewById(R.id.progress).setVisibility(View.GONE);
		if(AppPreferences.getInstance().getBoolean("first", true)) {
			AppPreferences.getInstance().setBoolean("first", false);
			showInterstitial();
		}else {
			int bootAdFrequency = AppPreferences.getInstance().getInt("adFrequency_boot", -1);
			if (bootAdFrequency != -1) {
				if (AppPreferences.getInstance().getInt("adFrequency_boot_counter", 0) > bootAdFrequency) {
					AppPreferences.getInstance().setInt("adFrequency_boot_counter", 0);
					showInterstitial();
				}
			}
		}
	}

	/**
	 * Builds a new interstitial with its listener. onAdClosed and showInterstitial replace the
	 * instance with a new one and load it, so the next show uses an unshown ad.
	 */
	private InterstitialAd newInterstitialAd() {
		InterstitialAd interstitialAd = new InterstitialAd(this);
		interstitialAd.setAdUnitId(getString(R.string.interstitial_ad_unit_id));
		interstitialAd.setAdListener(new AdListener() {
				@Override
				public void onAdLoaded() {
					// This is the counterpart of the banner's onAdLoaded. Whichever ad loads last
					// the first time triggers showAd.
					if(!iAdIsLoaded){
						iAdIsLoaded=true;
						if(bAdIsLoaded){
							showAd();
						}
					}
				}

				@Override
			public void onAdFailedToLoad(int errorCode) {
			}

			@Override
			public void onAdClosed() {
				openApp();
				mInterstitialAd = newInterstitialAd();
				loadInterstitial();
			}
		});
		return interstitialAd;
	}


	private void showInterstitial() {
		// Show the ad if it's ready. Otherwise open the app and reload the ad.
		if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
			mInterstitialAd.show();
		} else {
			// When this is called from showAd, packageName is still empty, so openApp does
			// nothing.
			openApp();
			mInterstitialAd = newInterstitialAd();
			loadInterstitial();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		int id = item.getItemId();
		if (id == R.id.action_about) {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			alertDialogBuilder.setTitle(R.string.about);
			alertDialogBuilder.setMessage(R.string.about_text);
			alertDialogBuilder.setPositiveButton("OK", null);
			alertDialogBuilder.show();
			return true;
		} else if (id== R.id.action_add_app) {
			try {
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
				alertDialog.setTitle(R.string.add_app);
				final EditText input = new EditText(this);
				input.setInputType(InputType.TYPE_CLASS_TEXT);
				input.setGravity(Gravity.CENTER_HORIZONTAL);
				alertDialog.setView(input);
				alertDialog.setMessage(R.string.add_text);
				alertDialog.setPositiveButton(R.string.add, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							JSONObject data = new JSONObject();
							// The typed text is posted as "guess" to app-guess, and the thank-you
							// dialog shows straight away without waiting for a reply.
							data.put("guess", input.getText().toString());
							ApiClient.post("app-guess", data, new ApiResponseHandler());
							AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MessengerActivity.this);
							alertDialogBuilder.setTitle("");
							alertDialogBuilder.setMessage(R.string.thank);
							alertDialogBuilder.setPositiveButton("OK", null);
							alertDialogBuilder.show();
						} catch (Throwable ignore) {
						}
					}
				});
				alertDialog.setNegativeButton("Cancel",
						null);
				alertDialog.show();
			}catch (Throwable ignore){
			}
			return true;
		} else if(id == R.id.action_reset){
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			alertDialogBuilder.setTitle(R.string.reset);
			alertDialogBuilder.setMessage(R.string.reset_text);
			alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Only usageList is cleared. The last_used_ keys remain, but onBindViewHolder
					// hides the last-used text for any entry whose count is 0.
					AppPreferences.getInstance().setString("usageList", new JSONObject().toString());
					for (int k = 0; k < yourAppsInfoList.size(); k++) {
						yourAppsInfoList.get(k).resetNumberOfUsage();
					}
					orderList();
					appsAdapter.setApplicationList(yourAppsInfoList);
					appsAdapter.notifyDataSetChanged();
				}
			});
			alertDialogBuilder.setNegativeButton("Cancel", null);
			alertDialogBuilder.show();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Holds the list it is given by reference. setApplicationList swaps in a new one, and callers
	 * then call notifyDataSetChanged.
	 */
	private class AppsAdapter extends RecyclerView.Adapter<AppsAdapter.ViewHolder> {

		private List<MessengerInfo> mValues;

		public AppsAdapter(List<MessengerInfo> items) {
			mValues = items;
		}

		@Override
		public AppsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.messenger_list_item, parent, false);
			return new AppsAdapter.ViewHolder(view);
		}

		/**
		 * Row 0, the most used app after orderList, gets the highlighted count badge. Other rows
		 * reset the color and background because a recycled view may still carry the highlight.
		 */
		@Override
		public void onBindViewHolder(final AppsAdapter.ViewHolder holder, int position) {
			holder.mItem = mValues.get(position);
			holder.mLabel.setText(mValues.get(position).getName());
			if(mValues.get(position).getNumberOfUsage() == 0) {
				holder.mLastUsed.setText("");
			}else {
				holder.mLastUsed.setText(mValues.get(position).getLastUsed());
			}
			holder.mCount.setText(mValues.get(position).getNumberOfUsage()+"");
			holder.mIcon.setImageDrawable(mValues.get(position).getIcon());
			if(position == 0){
				holder.mCount.setTextColor(Color.WHITE);
				holder.mCount.setBackgroundResource(R.drawable.count_first);
			}else{
				holder.mCount.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
				holder.mCount.setBackgroundResource(R.drawable.count);
			}
			holder.mView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Captured here because openApp may run later, after an interstitial closes,
					// and reads this field rather than the row.
					counter=holder.mItem.getNumberOfUsage();
					tryOpenApp(holder.mItem.getPackageName());
				}
			});
		}

		@Override
		public int getItemCount() {
			return mValues.size();
		}

		/**
		 * Only swaps the reference; the caller must call notifyDataSetChanged for the change to
		 * show.
		 */
		public void setApplicationList(List<MessengerInfo> applicationList) {
			mValues = applicationList;
		}

		/**
		 * Looks up the row's views once per inflated layout, so binding does not search for them
		 * again. mItem is the MessengerInfo bound last, and the click listener reads it.
		 */
		public class ViewHolder extends RecyclerView.ViewHolder {
			public final View mView;
			public final TextView mLabel;
			public final TextView mCount;
			public final TextView mLastUsed;
			public final ImageView mIcon;
			public MessengerInfo mItem;

			public ViewHolder(View view) {
				super(view);
				mView = view;
				mIcon = (ImageView) view.findViewById(R.id.messenger_icon);
				mLabel = (TextView) view.findViewById(R.id.messenger_label);
				mLastUsed=(TextView) view.findViewById(R.id.last_used);
				mCount=(TextView) view.findViewById(R.id.count);
			}
		}
	}

}
