/*
 * Builds a user message through chained setters, each returning this same Alert, and then Show
 * presents it according to the chosen AlertType. Show acts only for Toast, showing the message as
 * a long toast on the application context, and any other type shows nothing. Errors inside Show
 * are logged and never reach the caller.
 */
package sk.talberel.recommendedapps.comunication;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import sk.talberel.recommendedapps.R;
import sk.talberel.recommendedapps.helpers.AndroidApp;
import sk.talberel.recommendedapps.helpers.Helper;

public class Alert {

	public enum AlertType { None, Toast, Dialog}
	private String message = "" ;
	private String title = "" ;
	
	/**
	 * Starts as Config.DefaultAlertType, which is None, so nothing appears unless setType picks
	 * Toast.
	 */
	private AlertType alertType = Config.DefaultAlertType ;
	                
	private ButtonListener listener = new ButtonListener();
	
	
	/**
	 * Button labels are read from string resources when the Alert is constructed.
	 */
	private String titleYes = Helper.getString(R.string.yes);
	private String titleNo = Helper.getString(R.string.no);
	private String titleCancle = Helper.getString(R.string.ok);
	
	boolean yesBtn = false;
	boolean noBtn = false;
	/**
	 * Only the cancel button starts enabled, and enableYesBtn, enableNoBtn and disableCancelBtn
	 * flip these flags.
	 */
	boolean cancelBtn = true;

	
	// SETTERS
	public Alert setTitle(String title) {
		this.title = title ;
		return this;
	}
	
	public Alert setTitle(int id) {
		this.title = Helper.getString(id) ;
		return this;
	}
	
	public Alert setMessage(String message) {
		this.message = message;
		return this;
	}
	
	public Alert setMessage(int id) {
		this.message = Helper.getString(id);
		return this;
	}
	
	public Alert setType(AlertType type) {
		this.alertType = type;
		return this;
	}
	
	public Alert enableYesBtn() {
		this.yesBtn = true;
		return this;
	}
	
	public Alert enableNoBtn() {
		this.noBtn = true;
		return this;
	}
	
	public Alert disableCancelBtn() {
		this.cancelBtn = false;
		return this;
	}
	
	
	public Alert setButtonListener(ButtonListener listener) {
		this.listener = listener ;
		return this;
	}
	
	public class ButtonListener {
		
		void onYes() {}
		void onNo() {}
		void onClose() {}
		
	}
	
	
	public void Show() {
		
		try {
            // The application context lets the toast appear without an activity.
            Context context = AndroidApp.getAppContext();
			switch (alertType) {
				case Toast:
					Toast.makeText(context, message, Toast.LENGTH_LONG).show();
				break;
				default:
                break;
			}
		} catch (Throwable e) {
			Log.e("Alert", "show dialog error");
		}
		
	}

}
