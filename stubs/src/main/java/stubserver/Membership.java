/*
 * Stand-in for the apps' server: see README, "Stand-ins". Who belongs where: the members of group
 * chats (add-to-group-chat) and the end of a number's registration (delete-phone-number).
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.Set;

class Membership {

    /** The most members a group chat has, its creator included. */
    static final int GROUP_LIMIT = 25;

    static void register(StubServer server) {
        // adds registered users to a group of the caller; chat_id 0 starts a new group
        server.endpoint(StubServer.MESSENGER, "add-to-group-chat", request -> {
            String caller = registered(server, request.optString("my_phone_number"));
            int chatId = request.optInt("chat_id");
            if (chatId <= 0)
                chatId = ++server.lastGroupChatId;
            Set<String> members = server.groupChats.get(chatId);
            if (members == null)
                server.groupChats.put(chatId, members = new HashSet<>(Set.of(caller)));
            else if (!members.contains(caller))
                throw new StubServer.Failure("403", "not a member of the chat");
            JSONArray numbers;
            try {
                // the numbers come as the JSON text of an array
                numbers = new JSONArray(request.optString("phone_numbers"));
            } catch (JSONException e) {
                throw new StubServer.Failure("400", "no phone numbers");
            }
            Set<String> added = new HashSet<>(members);
            for (int i = 0; i < numbers.length(); i++)
                added.add(registered(server, numbers.optString(i)));
            if (added.size() > GROUP_LIMIT)
                throw new StubServer.Failure("400", "too many participants");
            members.addAll(added);
            return new JSONObject().put("chat_id", chatId).put("participants", new JSONArray(members));
        });

        // the user's own number stops being registered and leaves its groups
        server.endpoint(StubServer.MESSENGER, "delete-phone-number", request -> {
            String number = registered(server, request.optString("phone_number"));
            if (!number.equals(request.optString("my_phone_number")))
                throw new StubServer.Failure("403", "not the user's number");
            server.registered.remove(number);
            for (Set<String> members : server.groupChats.values())
                members.remove(number);
            return new JSONObject();
        });
    }

    private static String registered(StubServer server, String number) throws StubServer.Failure {
        if (!server.registered.contains(number))
            throw new StubServer.Failure("404", number + " is not registered");
        return number;
    }
}
