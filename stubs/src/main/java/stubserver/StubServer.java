/*
 * Stand-in for the apps' server, which can't be had here: see README, "Stand-ins".
 * A JDK HTTP server on this machine. Each app POSTs a JSON body to /api/<endpoint>; the body's
 * "app" names the app (package name), and each app has its own endpoints. The reply is the
 * envelope {status, status_code, message, data} that the apps read. Files under /uploads/ are
 * served from the stub's data (resources/stubserver/uploads).
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class StubServer {

    public static final String MESSENGER = "sk.talberel.messenger";

    /** One endpoint: takes the request body, gives the reply's data or throws Failure. */
    public interface Endpoint {
        JSONObject handle(JSONObject request) throws Failure;
    }

    /** A reply with status "error". */
    public static class Failure extends Exception {
        public final String code;

        public Failure(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    private final HttpServer server;
    private final Map<String, Endpoint> endpoints = new HashMap<>();

    /** Numbers verified through the messenger (save-phone-number): its registered users. */
    public final Set<String> registered = new HashSet<>();

    /** The verification code made for each number (send-verification-code, stubserver.Verification). */
    public final Map<String, String> verificationCodes = new HashMap<>();

    /** Free messages kept per recipient's number (stubserver.Chats), and the last id given. */
    public final Map<String, List<JSONObject>> messages = new HashMap<>();
    int lastMessageId = 0;

    /** Uses of messenger apps reported per user's number, by package (stubserver.Leaderboard), and the suggested apps. */
    public final Map<String, Map<String, JSONObject>> appUsage = new HashMap<>();
    public final List<String> suggestions = new java.util.ArrayList<>();

    /** Members of group chats by the chat's server id (stubserver.Membership), and the last id given. */
    public final Map<Integer, Set<String>> groupChats = new HashMap<>();
    int lastGroupChatId = 0;

    /** The second app's suggested apps (app-guess) and push tokens (save-push-token). */
    public final List<String> appGuesses = new java.util.ArrayList<>();
    public final Set<String> pushTokens = new HashSet<>();

    public StubServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/", this::api);
        server.createContext("/uploads/", this::upload);
        Messenger.register(this);
        RecommendedApps.register(this);
    }

    public void endpoint(String app, String name, Endpoint endpoint) {
        endpoints.put(app + "/" + name, endpoint);
    }

    public StubServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** The address to give the apps' "server" setting, ending in a slash. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Reads a data file of the stub, from resources/stubserver. */
    public static String data(String name) {
        try (InputStream in = StubServer.class.getResourceAsStream(name)) {
            return in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    private void api(HttpExchange exchange) throws IOException {
        JSONObject reply = new JSONObject();
        int status = 200;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject request = body.isEmpty() ? new JSONObject() : new JSONObject(body);
            String name = exchange.getRequestURI().getPath().substring("/api/".length());
            Endpoint endpoint = endpoints.get(request.optString("app") + "/" + name);
            if (endpoint == null) {
                status = 404;
                reply.put("status", "error").put("status_code", "404").put("message", "no endpoint " + name).put("data", new JSONObject());
            } else {
                try {
                    JSONObject data;
                    synchronized (this) {
                        data = endpoint.handle(request);
                    }
                    reply.put("status", "ok").put("status_code", "200").put("message", "").put("data", data);
                } catch (Failure failure) {
                    reply.put("status", "error").put("status_code", failure.code).put("message", failure.getMessage()).put("data", new JSONObject());
                }
            }
        } catch (JSONException e) {
            status = 400;
            reply.put("status", "error").put("status_code", "400").put("message", "bad request").put("data", new JSONObject());
        }
        send(exchange, status, reply.toString().getBytes(StandardCharsets.UTF_8), "application/json");
    }

    private void upload(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] file = null;
        if (!path.contains("..")) {
            try (InputStream in = StubServer.class.getResourceAsStream(path.substring(1))) {
                if (in != null)
                    file = in.readAllBytes();
            }
        }
        if (file == null)
            send(exchange, 404, new byte[0], "text/plain");
        else send(exchange, 200, file, "application/octet-stream");
    }

    private static void send(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Runs the server alone: java stubserver.StubServer [port], 8080 unless given. */
    public static void main(String[] args) throws IOException {
        StubServer server = new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080).start();
        System.out.println("Stub server at " + server.url());
    }
}
