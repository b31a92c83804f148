package sk.talberel.recommendedapps.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One app the server recommends (an item of its "recommendedApp" list): its package, its name and
 * the address of its icon.
 */
public class RecommendedApp {
	private String packageName;
	private String appName;
	private String icon;

	public RecommendedApp(JSONObject json) throws JSONException {
		this.packageName = json.getString("package");
		this.appName = json.getString("name");
		this.icon = json.getString("icon");
	}

	public String getPackageName() {
		return packageName;
	}

	public String getAppName() {
		return appName;
	}

	public String getIcon() {
		return icon;
	}
}
