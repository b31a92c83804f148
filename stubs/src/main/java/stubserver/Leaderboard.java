/*
 * Stand-in for the apps' server: see README, "Stand-ins". The messenger's leaderboard endpoints:
 * each user reports the uses of the messenger apps counted on the phone, and the leaderboard ranks
 * the asking user's contacts and the user by the uses of their most used app.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class Leaderboard {

    static void register(StubServer server) {
        // {package_name, name, count}: the app's uses so far on the phone of a verified number
        server.endpoint(StubServer.MESSENGER, "update-app-usage", request -> {
            String me = request.optString("my_phone_number");
            if (!server.registered.contains(me))
                throw new StubServer.Failure("403", "number not verified");
            String pkg = request.getString("package_name");
            JSONObject app = new JSONObject().put("package_name", pkg).put("name", request.optString("name"))
                    .put("icon_url", iconUrl(server, pkg)).put("number_of_usage", request.getInt("count"));
            server.appUsage.computeIfAbsent(me, k -> new HashMap<>()).put(pkg, app);
            return new JSONObject();
        });
        server.endpoint(StubServer.MESSENGER, "send-suggest", request -> {
            String suggestion = request.optString("suggestion").trim();
            if (suggestion.isEmpty())
                throw new StubServer.Failure("400", "no suggestion");
            server.suggestions.add(suggestion);
            return new JSONObject();
        });
        // of the sent contacts ({id, name, phone_number, position}) and the asking user, those who
        // reported uses, ranked by their most used app: the first three, then the user when lower.
        // No contact with uses gives an empty list.
        server.endpoint(StubServer.MESSENGER, "get-leaderboard", request -> {
            JSONArray contacts = request.optJSONArray("contacts");
            if (contacts == null)
                throw new StubServer.Failure("400", "no contacts");
            String me = request.optString("my_phone_number");
            Map<String, JSONObject> entries = new HashMap<>();
            for (int i = 0; i < contacts.length(); i++) {
                JSONObject contact = contacts.getJSONObject(i);
                String number = contact.optString("phone_number").replaceAll("[^+0-9]", "");
                JSONObject app = mostUsed(server, number);
                if (app != null && !number.equals(me))
                    entries.put(number, new JSONObject().put("id", contact.getInt("id")).put("name", contact.optString("name"))
                            .put("phone_number", number).put("app", app));
            }
            JSONArray leaderboard = new JSONArray();
            if (entries.isEmpty())
                return new JSONObject().put("leaderboard", leaderboard);
            JSONObject mine = null;
            if (mostUsed(server, me) != null)
                entries.put(me, mine = new JSONObject().put("id", 0).put("name", me).put("phone_number", me).put("app", mostUsed(server, me)));
            List<JSONObject> ranked = new ArrayList<>(entries.values());
            ranked.sort((a, b) -> uses(b) - uses(a));
            for (int i = 0; i < ranked.size(); i++) {
                ranked.get(i).put("position", i + 1);
                if (i < 3)
                    leaderboard.put(ranked.get(i));
            }
            if (mine != null && mine.getInt("position") > 3)
                leaderboard.put(mine);
            return new JSONObject().put("leaderboard", leaderboard);
        });
    }

    private static JSONObject mostUsed(StubServer server, String number) {
        JSONObject best = null;
        for (JSONObject app : server.appUsage.getOrDefault(number, new HashMap<>()).values()) {
            if (app.getInt("number_of_usage") > 0 && (best == null || uses(app) > best.getInt("number_of_usage")))
                best = app;
        }
        return best;
    }

    private static int uses(JSONObject entry) {
        return entry.has("app") ? entry.getJSONObject("app").getInt("number_of_usage") : entry.getInt("number_of_usage");
    }

    // the icon of the messenger (from package_list) that the package belongs to
    private static String iconUrl(StubServer server, String pkg) {
        JSONArray patterns = new JSONObject(StubServer.data("messenger-app-data.json")).getJSONArray("package_list");
        for (int i = 0; i < patterns.length(); i++) {
            if (pkg.contains(patterns.getString(i)))
                return server.url() + "uploads/apps/" + patterns.getString(i) + ".png";
        }
        return "";
    }
}
