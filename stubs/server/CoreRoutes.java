// Part of the study server stand-in (see StudyServer): the v5/ requests of the core connector (tokens for
// partner users, constant values, value counts, data sources, questionnaire values, policy acceptance).
package server;

import com.garlerex.connector.sdk.core.Environment;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class CoreRoutes {
    private CoreRoutes() {
    }

    public static void register(StudyServer s) {
        Map<String, List<JsonObject>> constantValues = new ConcurrentHashMap<>();
        List<JsonObject> questionnaireValues = Collections.synchronizedList(new ArrayList<>());
        Map<String, Integer> acceptedPolicies = new ConcurrentHashMap<>();

        s.route("POST", "v5/authenticationToken", req -> {
            String partnerUserId = req.param("partnerUserId");
            if (partnerUserId == null || partnerUserId.isEmpty()) {
                return StudyServer.Reply.of(400, "partnerUserId missing");
            }
            return StudyServer.Reply.ok(s.issueToken(partnerUserId));
        });

        s.route("GET", "v5/dataSourceUrl", req -> {
            String token = req.param("authenticationToken");
            if (s.userOf(token) == null) {
                return unknownToken();
            }
            String language = req.param("language");
            return StudyServer.Reply.ok("http://" + req.header("Host") + "/connect?authenticationToken="
                    + URLEncoder.encode(token, StandardCharsets.UTF_8)
                    + (language == null ? "" : "&language=" + URLEncoder.encode(language, StandardCharsets.UTF_8)));
        });

        s.route("POST", "v5/constantValues", req -> {
            String user = s.userOf(req.header("authenticationToken"));
            if (user == null) {
                return unknownToken();
            }
            JsonObject value = JsonParser.parseString(req.body).getAsJsonObject();
            if (!value.has("dailyDynamicValueType") || !value.has("valueType")) {
                return StudyServer.Reply.of(400, "dailyDynamicValueType and valueType required");
            }
            value.addProperty("createdAt", OffsetDateTime.now().toString());
            constantValues.computeIfAbsent(user, k -> Collections.synchronizedList(new ArrayList<>())).add(value);
            return StudyServer.Reply.ok("");
        });

        s.route("GET", "v5/constantValues", req -> {
            String token = req.param("authenticationToken");
            String user = s.userOf(token);
            if (user == null) {
                return unknownToken();
            }
            JsonArray data = new JsonArray();
            constantValues.getOrDefault(user, List.of()).forEach(data::add);
            JsonObject values = new JsonObject();
            values.addProperty("authenticationToken", token);
            values.add("data", data);
            JsonArray reply = new JsonArray();
            reply.add(values);
            return StudyServer.Reply.ok(reply.toString());
        });

        s.route("GET", "v5/dailyDynamicValues/count", req -> {
            String user = s.userOf(req.param("authenticationToken"));
            if (user == null) {
                return unknownToken();
            }
            synchronized (s.dailyValues) {
                return StudyServer.Reply.ok(String.valueOf(
                        s.dailyValues.stream().filter(v -> user.equals(v.get("user").getAsString())).count()));
            }
        });

        s.route("GET", "v5/sources", req -> StudyServer.Reply.ok(s.seed.getAsJsonArray("sources").toString()));

        s.route("GET", "v5/sdkDataSource", req -> {
            String user = s.userOf(req.param("authenticationToken"));
            if (user == null) {
                return unknownToken();
            }
            JsonArray reply = new JsonArray();
            s.connectedSources.getOrDefault(user, Map.of()).forEach((name, connectedAt) -> {
                JsonObject source = new JsonObject();
                source.addProperty("dataSource", Environment.valueOf(name).getCode());
                source.addProperty("connectedAt", connectedAt);
                reply.add(source);
            });
            return StudyServer.Reply.ok(reply.toString());
        });

        s.route("POST", "v5/dynamicQuestionnaireValues", req -> {
            String user = s.userOf(req.header("authenticationToken"));
            if (user == null) {
                return unknownToken();
            }
            JsonObject upload = JsonParser.parseString(req.body).getAsJsonObject();
            JsonArray data = upload.has("data") ? upload.getAsJsonArray("data") : null;
            if (data == null || data.isEmpty()) {
                return StudyServer.Reply.of(400, "data required");
            }
            List<JsonObject> items = new ArrayList<>();
            for (JsonElement element : data) {
                JsonObject item = element.getAsJsonObject().deepCopy();
                if (!item.has("module") || !item.has("dynamicQuestionnaireValueType") || !item.has("value")) {
                    return StudyServer.Reply.of(400, "module, dynamicQuestionnaireValueType and value required");
                }
                item.addProperty("user", user);
                items.add(item);
            }
            questionnaireValues.addAll(items);
            return StudyServer.Reply.ok("");
        });

        s.route("GET", "v5/policy", req -> {
            String user = s.userOf(req.param("authenticationToken"));
            if (user == null) {
                return unknownToken();
            }
            JsonObject policy = s.seed.getAsJsonObject("policy").deepCopy();
            policy.addProperty("acceptedPolicyVersion", acceptedPolicies.get(user));
            return StudyServer.Reply.ok(policy.toString());
        });

        s.route("PUT", "v5/policy", req -> {
            String user = s.userOf(req.param("authenticationToken"));
            if (user == null) {
                return unknownToken();
            }
            int version;
            try {
                version = Integer.parseInt(req.param("acceptedPolicyVersion"));
            } catch (NumberFormatException e) {
                return StudyServer.Reply.of(400, "acceptedPolicyVersion must be a number");
            }
            if (version > s.seed.getAsJsonObject("policy").get("policyVersion").getAsInt()) {
                return StudyServer.Reply.of(400, "no such policy version");
            }
            acceptedPolicies.put(user, version);
            return StudyServer.Reply.ok("");
        });
    }

    private static StudyServer.Reply unknownToken() {
        return StudyServer.Reply.of(401, "unknown authenticationToken");
    }
}
