/*
 * Turns raw HTTP results into API-level callbacks. On success the bytes become a string and then a
 * JSON object, which must hold status, data, message and status_code. A status of "ok" or "error",
 * in any letter case, goes to requestSuccess or requestError, which subclasses override. Any other
 * status, a malformed body or an HTTP failure goes to onFailure(int, String), which logs the error
 * and shows an alert of the handler's type with the generic communication-error message.
 */
package sk.talberel.recommendedapps.comunication;

import android.util.Log;

import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

import sk.talberel.recommendedapps.R;
import sk.talberel.recommendedapps.helpers.AndroidApp;
import sk.talberel.recommendedapps.helpers.Helper;

public class ApiResponseHandler extends AsyncHttpResponseHandler {

    private static final String TAG = "API";
     /**
      * Set once at construction, and it defaults to Config.DefaultAlertType.
      */
     private final Alert.AlertType alertType;

    public ApiResponseHandler() {
        this.alertType = Config.DefaultAlertType;
    }

    public ApiResponseHandler(Alert.AlertType alertType) {
        this.alertType = alertType;

    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
        try {
            // Decodes with the platform default charset, and a null body throws here, is caught,
            // is only logged and produces no further callback.
            String response = new String(bytes);
            onSuccess(response);
        } catch (Throwable e) {
            Log.e(ApiResponseHandler.TAG, "onSuccess");
        }

    }

    public void onSuccess(String response) {
        try {
            JSONObject restResult = new JSONObject(response);
            onSuccess(restResult);
        } catch (JSONException e) {
            Log.e(ApiResponseHandler.TAG, e.getMessage());
            Log.e(ApiResponseHandler.TAG, response);
            // Passes 200 because the HTTP exchange succeeded and only the body was unusable.
            this.onFailure(200, Helper.getString(R.string.error_server_communication_error));
        }
    }

    public void onSuccess(JSONObject response) {
        try {
            String status = response.getString("status");
            // Throws if data is missing or is not an object, so even an "ok" reply without a data
            // object ends in onFailure.
            JSONObject data = response.getJSONObject("data");
            String message = response.getString("message");
            String status_code = response.getString("status_code");

            // Example: {"status":"OK","data":{},"message":"","status_code":"1"} lowercases to "ok"
            // and calls requestSuccess("1", "", {}).
            if (status.toLowerCase().equals("ok")) {
                requestSuccess(status_code, message, data);
            } else if (status.toLowerCase().equals("error")) {
                requestError(status_code, message, data);
            } else {
                this.onFailure(200, Helper.getString(R.string.error_server_communication_error));
            }

        } catch (JSONException e) {
            Log.e(ApiResponseHandler.TAG, e.getMessage());
            this.onFailure(200, Helper.getString(R.string.error_server_communication_error));
        }
    }

    //TO OVERRIDE
    public void requestSuccess(String status_code, String message, JSONObject data) {}
    /**
     * Both callbacks do nothing by default, so a subclass can override just the one it needs.
     */
    public void requestError(String status_code, String message, JSONObject data) {}

    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable error) {
        try {
            // A null body falls back to the resource message, and otherwise the body text is what
            // gets logged as the error.
            if (bytes == null) {
                this.onFailure(statusCode, AndroidApp.getAppContext().getString(R.string.error_server_communication_error));
            } else {
                this.onFailure(statusCode, new String(bytes));
            }
        } catch (Throwable e) {
            Log.e(ApiResponseHandler.TAG, "onFailure");
        }
    }

    public void onFailure(int statusCode, String error) {

        Log.e(ApiResponseHandler.TAG, "statusCode " + statusCode);
        Log.e(ApiResponseHandler.TAG, error);

        try {
            // The alert always shows the generic resource message rather than the error text, and
            // with the None type nothing is displayed.
            new Alert().setType(alertType).setMessage(R.string.error_server_communication_error).Show();
        } catch (Throwable e) {
        }


    }

    @Override
    public void onFinish() {
        Log.v(ApiResponseHandler.TAG, "Http Request Finished");
    }

    @Override
    public void onStart() {
        Log.v(ApiResponseHandler.TAG, "Http Request Started");
    }
}
