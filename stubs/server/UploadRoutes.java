// Part of the study server stand-in (see StudyServer): the data-source and value uploads of the
// Samsung Health sync (v5/sdkDataSource, v5/dataSourceDevice, v5/dynamicEpochValues,
// v5/dailyDynamicValuesInternal).
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class UploadRoutes {
    private UploadRoutes() {
    }

    public static void register(StudyServer s) {
        List<JsonObject> devices = Collections.synchronizedList(new ArrayList<>());

        s.route("POST", "v5/sdkDataSource", req -> {
            String user = s.userOf(req.param("authenticationToken"));
            String source = req.param("dataSource");
            if (user == null) {
                return StudyServer.Reply.of(401, "unknown authenticationToken");
            }
            if (source == null || source.isEmpty()) {
                return StudyServer.Reply.of(400, "dataSource missing");
            }
            s.connectedSources.computeIfAbsent(user, k -> new ConcurrentHashMap<>())
                    .put(source, OffsetDateTime.now().toString());
            return StudyServer.Reply.ok("");
        });

        s.route("DELETE", "v5/sdkDataSource", req -> {
            String user = s.userOf(req.param("authenticationToken"));
            if (user == null) {
                return StudyServer.Reply.of(401, "unknown authenticationToken");
            }
            Map<String, String> sources = s.connectedSources.get(user);
            if (sources == null || sources.remove(req.param("dataSource")) == null) {
                return StudyServer.Reply.of(404, "data source not connected");
            }
            return StudyServer.Reply.ok("");
        });

        s.route("PUT", "v5/dataSourceDevice", req -> {
            JsonObject device = body(req);
            if (!device.has("deviceName") || !device.has("dataSource")) {
                return StudyServer.Reply.of(400, "deviceName and dataSource required");
            }
            devices.add(device);
            return StudyServer.Reply.ok("");
        });

        s.route("POST", "v5/dynamicEpochValues",
                req -> values(s, req, s.epochValues, "dynamicValueType", "startTimestamp"));
        s.route("POST", "v5/dailyDynamicValuesInternal",
                req -> values(s, req, s.dailyValues, "dailyDynamicValueType", "day"));
    }

    /** Keeps each uploaded item, with the user of the authenticationToken header and the source. */
    private static StudyServer.Reply values(StudyServer s, StudyServer.Req req, List<JsonObject> store,
            String typeKey, String timeKey) {
        String user = s.userOf(req.header("authenticationToken"));
        if (user == null) {
            return StudyServer.Reply.of(401, "unknown authenticationToken");
        }
        JsonObject upload = body(req);
        JsonArray data = upload.has("data") ? upload.getAsJsonArray("data") : null;
        if (!upload.has("dataSource") || data == null || data.isEmpty()) {
            return StudyServer.Reply.of(400, "dataSource and data required");
        }
        List<JsonObject> items = new ArrayList<>();
        for (JsonElement element : data) {
            JsonObject item = element.getAsJsonObject().deepCopy();
            if (!item.has(typeKey) || !item.has(timeKey)) {
                return StudyServer.Reply.of(400, typeKey + " and " + timeKey + " required");
            }
            item.addProperty("user", user);
            item.add("dataSource", upload.get("dataSource"));
            items.add(item);
        }
        store.addAll(items);
        return StudyServer.Reply.ok("");
    }

    /** The JSON body (StudyServer has already decrypted an ENCRYPTED one). */
    private static JsonObject body(StudyServer.Req req) {
        return JsonParser.parseString(req.body).getAsJsonObject();
    }
}
