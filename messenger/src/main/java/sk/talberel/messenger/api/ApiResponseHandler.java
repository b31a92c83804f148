package sk.talberel.messenger.api;

import android.util.Log;

import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns the server's reply into its envelope {status, status_code, message, data}: "ok" goes to
 * requestSuccess, "error" to requestError, anything unreadable to onFailure. A request that got
 * no reply at all (no network, timeout) goes to onNetworkError.
 */
public class ApiResponseHandler extends AsyncHttpResponseHandler {

    private static final String TAG = "API";

    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
        String response = bytes == null ? "" : new String(bytes);
        try {
            JSONObject result = new JSONObject(response);
            String status = result.getString("status");
            String code = result.getString("status_code");
            String message = result.getString("message");
            JSONObject data = result.getJSONObject("data");

            if (status.equalsIgnoreCase("ok"))
                requestSuccess(code, message, data);
            else if (status.equalsIgnoreCase("error"))
                requestError(code, message, data);
            else onFailure(statusCode, response);
        } catch (JSONException e) {
            onFailure(statusCode, response);
        }
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable error) {
        if (bytes == null)
            onNetworkError();
        else onFailure(statusCode, new String(bytes));
    }

    //TO OVERRIDE
    public void requestSuccess(String status_code, String message, JSONObject data) {}
    public void requestError(String status_code, String message, JSONObject data) {}

    public void onNetworkError() {
        onFailure(0, "network error");
    }

    public void onFailure(int statusCode, String body) {
        Log.e(TAG, "statusCode " + statusCode + ": " + body);
    }
}
