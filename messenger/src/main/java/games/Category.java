/*
 * Parses a category object of the games server into its id, its name and its games. The opt
 * getters give 0 or an empty string for missing fields.
 */
package games;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A category of the games server with its games.
 */
public class Category {

    public final long id;
    public final String name;
    public final List<Game> games;

    public Category(long id, String name, List<Game> games) {
        this.id = id;
        this.name = name;
        this.games = games;
    }

    public static Category parse(JSONObject json) {
        return new Category(json.optLong("id"), json.optString("name"), parseGames(json.optJSONArray("games")));
    }

    /** A missing list gives no games. */
    public static List<Game> parseGames(JSONArray json) {
        List<Game> games = new ArrayList<>();
        // The null check sits in the loop condition, so a missing array ends the loop before its
        // length is read.
        for (int i = 0; json != null && i < json.length(); i++) {
            games.add(Game.parse(json.optJSONObject(i)));
        }
        return games;
    }
}
