/*
 * Stand-in for the apps' server: see README, "Stand-ins". The endpoints of the second app,
 * sk.talberel.recommendedapps.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

class RecommendedApps {

    static final String APP = "sk.talberel.recommendedapps";

    static void register(StubServer server) {
        // the app's settings, from the stub's data file; its pictures are this server's uploads
        server.endpoint(APP, "app-data", request -> {
            JSONObject data = new JSONObject(StubServer.data("recommendedapps-app-data.json"));
            JSONArray apps = data.getJSONArray("recommendedApp");
            for (int i = 0; i < apps.length(); i++)
                apps.getJSONObject(i).put("icon", server.url() + apps.getJSONObject(i).getString("icon"));
            return data.put("headerImageLink", server.url() + data.getString("headerImageLink"));
        });
        // an app that a user misses in the list, kept for the makers to read
        server.endpoint(APP, "app-guess", request -> {
            server.appGuesses.add(request.getString("guess"));
            return new JSONObject();
        });
        // this device's push token, to which pushes are sent
        server.endpoint(APP, "save-push-token", request -> {
            server.pushTokens.add(request.getString("push_token"));
            return new JSONObject();
        });
    }
}
