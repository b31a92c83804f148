/*
 * Stand-in for the apps' server: see README, "Stand-ins". The messenger's phone verification:
 * the server makes a code for a number and keeps it; the app shows the user the code it gets back
 * (no SMS is sent anywhere) and, once the user typed it, saves the number as registered.
 */
package stubserver;

import org.json.JSONObject;

import java.security.SecureRandom;

class Verification {

    private static final SecureRandom RANDOM = new SecureRandom();

    static void register(StubServer server) {
        server.endpoint(StubServer.MESSENGER, "send-verification-code", request -> {
            String number = number(request);
            String code = String.format("%04d", RANDOM.nextInt(10000));
            server.verificationCodes.put(number, code);
            return new JSONObject().put("verification_code", code);
        });

        // only a number that was sent a code can be registered
        server.endpoint(StubServer.MESSENGER, "save-phone-number", request -> {
            String number = number(request);
            if (!server.verificationCodes.containsKey(number))
                throw new StubServer.Failure("403", "number not verified");
            server.registered.add(number);
            return new JSONObject();
        });
    }

    /** The request's number, which must be in E.164 form ("+421905123456"). */
    private static String number(JSONObject request) throws StubServer.Failure {
        String number = request.optString("phone_number");
        if (!number.matches("\\+[1-9][0-9]{6,14}"))
            throw new StubServer.Failure("400", "invalid phone number");
        return number;
    }
}
