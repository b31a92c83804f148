/*
 * Holds an installed application's ApplicationInfo together with a mutable usage count and a
 * last-used string. The icon and label are loaded from the package manager through AndroidApp's
 * context on each call rather than cached.
 */
package sk.talberel.recommendedapps.models;

import android.content.pm.ApplicationInfo;
import android.graphics.drawable.Drawable;

import sk.talberel.recommendedapps.helpers.AndroidApp;

public class MessengerInfo {
	private ApplicationInfo info;
	private int numberOfUsage;
    private String last_used;

	public MessengerInfo(ApplicationInfo info,int numberOfUsage, String lastUsed) {
		this.info=info;
		this.numberOfUsage=numberOfUsage;
		this.last_used=lastUsed;
	}
	
	public Drawable getIcon(){
		return info.loadIcon(AndroidApp.getAppContext().getPackageManager());
	}
	
	public String getName(){
		return info.loadLabel(AndroidApp.getAppContext().getPackageManager()).toString();
	}
	
	public int getNumberOfUsage(){
		return numberOfUsage;
	}
	
	public String getPackageName(){
		return info.packageName;
	}
	
	/**
	 * No upper limit is checked here; resetNumberOfUsage sets the count back to 0.
	 */
	public void incrementNumberOfUsage(){
		numberOfUsage++;
	}
	
	public String getLastUsed() {
		return last_used;
	}
	
	public void setLastUsed(String lastUsed) {
		this.last_used=lastUsed;
	}
	
	public void resetNumberOfUsage() {
		this.numberOfUsage=0;
	}
}
