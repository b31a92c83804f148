/*
 * Pairs an installed application's ApplicationInfo with a usage count fixed at construction. The
 * icon and label are looked up from the package manager through AndroidApp's context on each call.
 */
package sk.talberel.recommendedapps.models;

import android.content.pm.ApplicationInfo;
import android.graphics.drawable.Drawable;

import sk.talberel.recommendedapps.helpers.AndroidApp;

public class AppInfo {
	private ApplicationInfo info;
	private int numberOfUsage;
	
	public AppInfo(ApplicationInfo info,int numberOfUsage) {
		this.info=info;
		this.numberOfUsage=numberOfUsage;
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
	
	public void incrementNumberOfUsage(){
	}

}
