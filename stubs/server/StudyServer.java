// Stand-in for the study server (the app's backend, which cannot be had here): a small HTTP server on
// 127.0.0.1 that keeps real state, seeded from seed.json beside this file. The requests it serves are
// registered by TsaRoutes, CoreRoutes and UploadRoutes.
package server;

import app.date.CipherUtils;
import com.garlerex.connector.sdk.network.Http;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import keys.CipherKeys;

public final class StudyServer {
    public interface Handler {
        Reply handle(Req req) throws Exception;
    }

    public static final class Req {
        public String method;
        public String path;
        public String body;
        public Map<String, String> query;
        public Map<String, String> form;
        public Map<String, String> headers = new HashMap<>();

        public String header(String name) {
            return headers.get(name.toLowerCase(Locale.ROOT));
        }

        public String param(String name) {
            String value = form.get(name);
            return value != null ? value : query.get(name);
        }
    }

    public static final class Reply {
        public final int status;
        public final String body;

        private Reply(int status, String body) {
            this.status = status;
            this.body = body;
        }

        public static Reply ok(String body) {
            return new Reply(200, body);
        }

        public static Reply of(int status, String body) {
            return new Reply(status, body);
        }
    }

    public final JsonObject seed;
    public final Map<String, String> users = new ConcurrentHashMap<>();
    public final Map<String, Map<String, String>> connectedSources = new ConcurrentHashMap<>();
    public final List<JsonObject> dailyValues = Collections.synchronizedList(new ArrayList<>());
    public final List<JsonObject> epochValues = Collections.synchronizedList(new ArrayList<>());
    public final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Map<String, Handler> routes = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer http;

    private StudyServer(int port) throws IOException {
        String path = System.getProperty("server.seed", "stubs/server/seed.json");
        seed = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8))
                .getAsJsonObject();
        for (Map.Entry<String, JsonElement> user : seed.getAsJsonObject("users").entrySet()) {
            users.put(user.getKey(), user.getValue().getAsString());
        }
        TsaRoutes.register(this);
        CoreRoutes.register(this);
        UploadRoutes.register(this);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::serve);
        http.start();
    }

    public static StudyServer start(int port) throws IOException {
        return new StudyServer(port);
    }

    /** Starts the server on the port of the base URL that the app's settings file names. */
    public static void main(String[] args) throws IOException {
        java.util.Properties settings = new java.util.Properties();
        try (InputStream in = Files.newInputStream(Paths.get("src/main/resources/garlerex.properties"))) {
            settings.load(in);
        }
        StudyServer server = start(URI.create(settings.getProperty("baseUrl")).getPort());
        System.out.println("study server on " + server.baseUrl());
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    public void route(String method, String path, Handler handler) {
        routes.put(method + " " + path, handler);
    }

    public String issueToken(String userId) {
        byte[] bytes = new byte[18];
        random.nextBytes(bytes);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        tokens.put(token, userId);
        return token;
    }

    public String userOf(String token) {
        return token == null ? null : tokens.get(token);
    }

    private boolean knownApp(String authorization) {
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return false;
        }
        String pair = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8);
        for (Map.Entry<String, JsonElement> app : seed.getAsJsonObject("apps").entrySet()) {
            if (pair.equals(app.getKey() + ":" + app.getValue().getAsString())) {
                return true;
            }
        }
        return false;
    }

    private static Map<String, String> decode(String encoded) {
        Map<String, String> out = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) {
            return out;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return out;
    }

    private void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Req req = new Req();
            req.method = exchange.getRequestMethod();
            req.path = exchange.getRequestURI().getPath().replaceFirst("^/", "");
            req.query = decode(exchange.getRequestURI().getRawQuery());
            for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
                req.headers.put(header.getKey().toLowerCase(Locale.ROOT), header.getValue().get(0));
            }
            try (InputStream in = exchange.getRequestBody()) {
                req.body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            String type = req.header("Content-Type");
            req.form = type != null && type.startsWith("application/x-www-form-urlencoded")
                    ? decode(req.body) : new HashMap<>();
            if (Http.HeaderValue.ENCRYPTED.getValue().equals(type)) {
                // an encrypted body is read with the key the app shares with the server
                req.body = CipherUtils.INSTANCE.decrypt(req.body, CipherKeys.INSTANCE.key());
            }
            Handler handler = routes.get(req.method + " " + req.path);
            if (!knownApp(req.header("Authorization"))) {
                reply = Reply.of(401, "unknown app");
            } else if (req.body == null) {
                reply = Reply.of(400, "body cannot be decrypted");
            } else if (handler == null) {
                reply = Reply.of(404, "no such request: " + req.method + " " + req.path);
            } else {
                reply = handler.handle(req);
            }
        } catch (Exception e) {
            reply = Reply.of(500, String.valueOf(e));
        }
        byte[] body = reply.body == null ? new byte[0] : reply.body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(reply.status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
