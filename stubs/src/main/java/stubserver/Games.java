/*
 * Stand-in for the games server of the messenger's games screens (GamezopCategoriesActivity,
 * GamezopGamesActivity): see README, "Stand-ins". The catalogue is the stub's data file
 * games.json; each game's picture is served from uploads/games/, and its page is the one
 * placeholder page uploads/games/play.html.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

class Games {

    static void register(StubServer server) {
        // every category {id, name} with its games
        server.endpoint(StubServer.MESSENGER, "get-game-categories", request -> {
            JSONObject catalogue = new JSONObject(StubServer.data("games.json"));
            JSONArray categories = catalogue.getJSONArray("categories");
            JSONArray reply = new JSONArray();
            for (int i = 0; i < categories.length(); i++) {
                JSONObject category = categories.getJSONObject(i);
                reply.put(new JSONObject().put("id", category.getLong("id")).put("name", category.getString("name"))
                        .put("games", games(server, catalogue, category.getLong("id"))));
            }
            return new JSONObject().put("categories", reply);
        });
        // {category_id}: the games of that category
        server.endpoint(StubServer.MESSENGER, "get-games", request -> {
            if (!request.has("category_id"))
                throw new StubServer.Failure("400", "no category_id");
            JSONObject catalogue = new JSONObject(StubServer.data("games.json"));
            return new JSONObject().put("games", games(server, catalogue, request.getLong("category_id")));
        });
    }

    /** The games {code, name, url, image} of a category, in the catalogue's order. */
    private static JSONArray games(StubServer server, JSONObject catalogue, long categoryId) {
        JSONArray games = catalogue.getJSONArray("games");
        JSONArray found = new JSONArray();
        for (int i = 0; i < games.length(); i++) {
            JSONObject game = games.getJSONObject(i);
            JSONArray in = game.getJSONArray("categories");
            for (int j = 0; j < in.length(); j++) {
                if (in.getLong(j) == categoryId) {
                    String code = game.getString("code");
                    found.put(new JSONObject().put("code", code).put("name", game.getString("name"))
                            .put("url", server.url() + "uploads/games/play.html?game=" + code)
                            .put("image", server.url() + "uploads/games/" + code + ".png"));
                }
            }
        }
        return found;
    }
}
