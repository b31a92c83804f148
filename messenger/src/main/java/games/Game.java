package games;

import org.json.JSONObject;

/**
 * A game of the games server: its name, its picture and the page that plays it.
 */
public class Game {

    public final String name;
    public final String url;
    public final String image;

    public Game(String name, String url, String image) {
        this.name = name;
        this.url = url;
        this.image = image;
    }

    public static Game parse(JSONObject json) {
        return new Game(json.optString("name"), json.optString("url"), json.optString("image"));
    }
}
