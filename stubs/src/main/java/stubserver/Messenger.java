/*
 * Stand-in for the apps' server: see README, "Stand-ins". The messenger's endpoints.
 */
package stubserver;

import org.json.JSONObject;

class Messenger {

    static void register(StubServer server) {
        // the app's settings, from the stub's data file
        server.endpoint(StubServer.MESSENGER, "app-data", request -> new JSONObject(StubServer.data("messenger-app-data.json")));
        Chats.register(server);
        Verification.register(server);
        Contacts.register(server);
        Stickers.register(server);
        Leaderboard.register(server);
        Membership.register(server);
        Games.register(server);
    }
}
