/*
 * Fetches game categories and the games of one category from the server through ApiClient and
 * hands them out as LiveData lists. Both public methods build a JSON body and go through the
 * shared request helper, which posts it and turns the response's data object into a list with a
 * Reader, or sets an empty list on a server error or a transport failure. The categories LiveData
 * is cached in a field, so its request is made once per ViewModel, while each getGames call makes
 * a new request with a new LiveData.
 */
package data;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import games.Category;
import games.Game;
import sk.talberel.messenger.api.ApiClient;
import sk.talberel.messenger.api.ApiResponseHandler;

/**
 * The games server's categories, each with its games, and the games of one category. An error
 * or no answer gives an empty list.
 */
public class CategoriesViewModel extends ViewModel {

    /**
     * Null until getPages first runs; after that it holds no value until the response arrives.
     */
    private MutableLiveData<List<Category>> pages;

    /** Asked for once, on the first call. */
    public LiveData<List<Category>> getPages() {
        if (pages == null) {
            pages = new MutableLiveData<>();
            request("get-game-categories", new JSONObject(), pages, data -> {
                List<Category> categories = new ArrayList<>();
                JSONArray json = data.optJSONArray("categories");
                // The null check in the loop condition turns a missing "categories" array into an
                // empty list rather than an exception.
                for (int i = 0; json != null && i < json.length(); i++) {
                    categories.add(Category.parse(json.optJSONObject(i)));
                }
                return categories;
            });
        }
        return pages;
    }

    public LiveData<List<Game>> getGames(long categoryId) {
        MutableLiveData<List<Game>> games = new MutableLiveData<>();
        JSONObject request = new JSONObject();
        try {
            // The key is fixed and the value is a long, so the declared JSONException has nothing
            // to report here and the catch stays empty.
            request.put("category_id", categoryId);
        } catch (JSONException ignored) {}
        request("get-games", request, games, data -> Category.parseGames(data.optJSONArray("games")));
        return games;
    }

    private interface Reader<T> {
        List<T> read(JSONObject data);
    }

    /**
     * Each callback sets one value on result: the reader's list on success, or an empty list on a
     * server-reported error or a transport failure.
     */
    private static <T> void request(String endpoint, JSONObject request, MutableLiveData<List<T>> result, Reader<T> reader) {
        ApiClient.post(endpoint, request, new ApiResponseHandler() {
            @Override
            public void requestSuccess(String status_code, String message, JSONObject data) {
                result.setValue(reader.read(data));
            }

            @Override
            public void requestError(String status_code, String message, JSONObject data) {
                result.setValue(new ArrayList<>());
            }

            @Override
            public void onFailure(int statusCode, String body) {
                result.setValue(new ArrayList<>());
            }
        });
    }
}
