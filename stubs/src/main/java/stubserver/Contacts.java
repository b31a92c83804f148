/*
 * Stand-in for the apps' server: see README, "Stand-ins". The messenger's contact endpoint.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

class Contacts {

    static void register(StubServer server) {
        // of the sent contacts ({id, name, phone_number, position}), the numbers of registered users
        server.endpoint(StubServer.MESSENGER, "get-registered-users", request -> {
            JSONArray sent = request.optJSONArray("phone_numbers");
            if (sent == null)
                throw new StubServer.Failure("400", "no phone numbers");
            JSONArray found = new JSONArray();
            for (int i = 0; i < sent.length(); i++) {
                String number = sent.getJSONObject(i).optString("phone_number");
                if (server.registered.contains(number))
                    found.put(number);
            }
            return new JSONObject().put("phone_numbers", found);
        });
    }
}
