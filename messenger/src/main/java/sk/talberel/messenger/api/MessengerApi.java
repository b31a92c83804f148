package sk.talberel.messenger.api;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Path;

import sk.talberel.messenger.helpers.AndroidApp;
import sk.talberel.messenger.helpers.AppPreferences;

/**
 * The app's server through Retrofit: the same POSTs of a JSON body to Config.getApiUrl() + action
 * as ApiClient, with "app" and "my_phone_number" added; the reply is the server's envelope.
 */
public interface MessengerApi {

    @POST("{action}")
    Call<JsonObject> post(@Path("action") String action, @Body JsonObject params);

    default Call<JsonObject> postAction(String action, JsonObject params) {
        params.addProperty("app", AndroidApp.getContext().getPackageName());
        params.addProperty("my_phone_number", AppPreferences.getInstance().getString("my_phone_number"));
        return post(action, params);
    }

    /** A client for the server the setting names now. */
    static MessengerApi getInstance() {
        return new Retrofit.Builder()
                .baseUrl(Config.getApiUrl())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(MessengerApi.class);
    }
}
