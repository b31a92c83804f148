package sk.talberel.messenger.api;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A request to the server as a Task: it succeeds with the reply's data when the server answers
 * "ok", and fails on an error reply or when no reply comes.
 */
public class MessengerApiProvider {

    public static Task<JsonObject> request(String action, JsonObject params) {
        TaskCompletionSource<JsonObject> source = new TaskCompletionSource<>();
        MessengerApi.getInstance().postAction(action, params).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                JsonObject body = response.body();
                if (body != null && body.has("status") && "ok".equalsIgnoreCase(body.get("status").getAsString()))
                    source.setResult(body.getAsJsonObject("data"));
                else source.setException(new Exception(body != null && body.has("message")
                        ? body.get("message").getAsString() : "HTTP " + response.code()));
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                source.setException(t instanceof Exception ? (Exception) t : new Exception(t));
            }
        });
        return source.getTask();
    }
}
