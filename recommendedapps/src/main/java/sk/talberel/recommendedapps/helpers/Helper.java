/*
 * Static helpers that read a string resource, the device's ANDROID_ID, whether a package is
 * installed, and a bitmap from base64 text. The first two fall back to "" on any failure.
 */
package sk.talberel.recommendedapps.helpers;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.Settings;
import android.util.Base64;

public class Helper {
	
	public static String getString(int id){
		String s="";
		try{
			s =AndroidApp.getAppContext().getString(id);
		} catch (Throwable e) {}
		
		return s;
	}
	
	public static String getPhoneID(){
		String s="";
		try{
			s =Settings.Secure.getString(AndroidApp.getAppContext()
					.getContentResolver(), Settings.Secure.ANDROID_ID);
		} catch (Throwable e) {}
		
		return s;
	}
	
	/**
	 * A package counts as installed when getPackageInfo finds it; a NameNotFoundException means it
	 * is not installed.
	 */
	public static boolean appInstalled(Context ctx, String app){
		PackageManager pm = ctx.getPackageManager();
	    boolean app_installed = false;
	    try{
	        pm.getPackageInfo(app,PackageManager.GET_ACTIVITIES);
	        app_installed = true;
	    }
	    catch (PackageManager.NameNotFoundException e) {
	        app_installed = false;
	    }
	    return app_installed;
	}

    /**
     * Returns null for null or empty input, or when the bytes are not a decodable image. Malformed
     * base64 makes Base64.decode throw IllegalArgumentException to the caller.
     */
    public static Bitmap decodeImage(String image_data) {
        if (image_data != null && !image_data.equals("")) {
            byte[] imageAsBytes = Base64.decode(image_data, Base64.DEFAULT);
            if (imageAsBytes != null)
                return BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);
        }
        return null;
    }
}
