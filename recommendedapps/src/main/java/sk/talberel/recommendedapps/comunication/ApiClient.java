/*
 * Sends JSON POST requests to the API asynchronously. post adds an "app" field to the caller's
 * JSON, joins the relative URL to Config.getApiUrl, and hands the UTF-8 body to a new
 * AsyncHttpClient with a 30-second timeout. The response is reported to the given handler.
 * isNetworkAvailable only checks for an active network, and when there is none an alert is shown
 * but the request is still sent.
 */
package sk.talberel.recommendedapps.comunication;

import android.content.Context;
import android.net.ConnectivityManager;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.entity.ByteArrayEntity;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

import sk.talberel.recommendedapps.R;
import sk.talberel.recommendedapps.helpers.AndroidApp;

public class ApiClient {

    private static final String TAG = "API";
    private static final int TIMEOUT = 30000; //30 sekund

    public static void post(String relativeUrl, JSONObject json, AsyncHttpResponseHandler responseHandler) {
        // Uses Config.DefaultAlertType for the offline alert.
        post(relativeUrl, json, responseHandler, Config.DefaultAlertType);
    }

    public static void post(String relativeUrl, JSONObject data, AsyncHttpResponseHandler responseHandler, Alert.AlertType alertType) {

        Context context = AndroidApp.getAppContext();

        // Does not return, so the request below is still attempted after the alert.
        if (!isNetworkAvailable()) {
            new Alert().setType(alertType).setTitle(R.string.app_name).setMessage(R.string.internet_connection_problem).Show();
        }

        String absoluteUrl = Config.getApiUrl() + relativeUrl;

        try {
            // Changes the caller's object in place, and replace removes every ".debug" occurrence,
            // so "a.b.debug" becomes "a.b".
            data.put("app", AndroidApp.getAppContext().getPackageName().replace(".debug",""));
        } catch (JSONException e) {
            Log.e(ApiClient.TAG, "error in add token");
        }

        // A new client is made for each call, so the timeout applies only to this request.
        AsyncHttpClient client = new AsyncHttpClient();

        client.setTimeout(TIMEOUT);


        try {
            // If the UTF-8 encoding fails, nothing is sent and the handler gets no callback.
            ByteArrayEntity entity = new ByteArrayEntity(data.toString().getBytes("UTF-8"));
            client.post(context, absoluteUrl, entity, "application/json", responseHandler);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

    }

    public static boolean isNetworkAvailable() {
        boolean connected = false;
        try {
            ConnectivityManager conMan = (ConnectivityManager) AndroidApp.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            // Reports true whenever some active network exists, whether or not it reaches the
            // server, and false if the lookup throws.
            connected = conMan.getActiveNetworkInfo() != null;
        } catch (Throwable e) {
            Log.e(ApiClient.TAG, "error in isNetworkAvailable");
        }

        return connected;
    }


}
