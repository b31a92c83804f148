/*
 * Stand-in for the apps' server: see README, "Stand-ins". The messenger's chat endpoints: free
 * messages, kept per recipient, and who is registered.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

class Chats {

    static void register(StubServer server) {
        // a free message for a registered number: kept for its recipient, with a new id
        server.endpoint(StubServer.MESSENGER, "save-message", request -> {
            JSONObject message = request.getJSONObject("message");
            String to = message.getString("address");
            if (!server.registered.contains(to))
                throw new StubServer.Failure("404", "not a registered user: " + to);
            message.put("id", ++server.lastMessageId).put("from", request.optString("my_phone_number"));
            server.messages.computeIfAbsent(to, k -> new ArrayList<>()).add(message);
            return new JSONObject().put("id", message.getInt("id"));
        });
        server.endpoint(StubServer.MESSENGER, "is-user-registered", request ->
                new JSONObject().put("registered", server.registered.contains(request.getString("phone_number"))));
        // a new user tells the server once; only a verified number may
        server.endpoint(StubServer.MESSENGER, "new-friend-registered", request -> {
            if (!server.registered.contains(request.optString("my_phone_number")))
                throw new StubServer.Failure("403", "number not verified");
            return new JSONObject();
        });
        // deletes the free messages with these ids that the asking number sent or received
        server.endpoint(StubServer.MESSENGER, "delete-messages", request -> {
            JSONArray ids = request.getJSONArray("ids");
            String me = request.optString("my_phone_number");
            int deleted = 0;
            for (List<JSONObject> list : server.messages.values()) {
                for (JSONObject message : new ArrayList<>(list)) {
                    boolean mine = me.equals(message.optString("from")) || me.equals(message.getString("address"));
                    for (int i = 0; i < ids.length(); i++) {
                        if (mine && ids.getInt(i) == message.getInt("id") && list.remove(message))
                            deleted++;
                    }
                }
            }
            return new JSONObject().put("deleted", deleted);
        });
    }
}
