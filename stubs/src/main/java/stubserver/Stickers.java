/*
 * Stand-in for the apps' server: see README, "Stand-ins". The messenger's live stickers: the
 * catalogue is the stub's data file stickers.json, and each sticker's image and sound are served
 * from uploads/stickers/{images,sounds}/.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

class Stickers {

    static void register(StubServer server) {
        // the stickers on offer: name, image and sound file names, key, position
        server.endpoint(StubServer.MESSENGER, "get-stickers",
                request -> new JSONObject().put("stickers", new JSONArray(StubServer.data("stickers.json"))));
    }
}
