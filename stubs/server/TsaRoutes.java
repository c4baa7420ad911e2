// Part of the study server stand-in (see StudyServer): every tsa/ request of the study app (account, PIN,
// imprint and privacy policies, studies, questionnaires and their sessions, answers, user information,
// configuration and device). Starting data comes from seed.json's "tsa" member; all else is kept here.
package server;

import app.date.CipherUtils;
import com.garlerex.connector.sdk.core.Environment;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import keys.CipherKeys;

public final class TsaRoutes {
    private static final long DAY = 24L * 60 * 60 * 1000;

    private TsaRoutes() {
    }

    /** The state of the tsa/ requests; every handler works on it under its lock. */
    private static final class State {
        final JsonObject seed;
        final long startedAt = System.currentTimeMillis();
        final Map<Integer, JsonObject> studies = new LinkedHashMap<>();
        final Map<Integer, JsonObject> questionnaires = new LinkedHashMap<>();
        final Map<String, Set<Integer>> members = new HashMap<>();
        final Map<String, Integer> appPrivacy = new HashMap<>();
        final Map<String, Map<Integer, Integer>> studyPrivacy = new HashMap<>();
        final Map<Integer, JsonObject> sessions = new HashMap<>();
        final Map<String, JsonObject> userInformation = new HashMap<>();
        final Map<String, JsonObject> configuration = new HashMap<>();
        final Map<String, JsonObject> devices = new HashMap<>();
        int nextSession = 1;

        State(JsonObject seed) {
            this.seed = seed;
            for (JsonElement study : seed.getAsJsonArray("studies")) {
                studies.put(study.getAsJsonObject().get("id").getAsInt(), study.getAsJsonObject());
            }
            for (JsonElement questionnaire : seed.getAsJsonArray("questionnaires")) {
                questionnaires.put(questionnaire.getAsJsonObject().get("id").getAsInt(), questionnaire.getAsJsonObject());
            }
            for (Map.Entry<String, JsonElement> member : seed.getAsJsonObject("studyMembers").entrySet()) {
                for (JsonElement id : member.getValue().getAsJsonArray()) {
                    members.computeIfAbsent(member.getKey(), k -> new HashSet<>()).add(id.getAsInt());
                }
            }
        }

        Set<Integer> studiesOf(String user) {
            return members.computeIfAbsent(user, k -> new HashSet<>());
        }

        long opensAt(JsonObject q) {
            return startedAt + q.get("opensAfterDays").getAsLong() * DAY;
        }

        long closesAt(JsonObject q) {
            return opensAt(q) + q.get("openForDays").getAsLong() * DAY;
        }

        JsonObject question(JsonObject q, int questionId) {
            for (JsonElement question : q.getAsJsonArray("questions")) {
                if (question.getAsJsonObject().get("id").getAsInt() == questionId) {
                    return question.getAsJsonObject();
                }
            }
            return null;
        }

        boolean completed(String user, int questionnaireId) {
            for (JsonObject session : sessions.values()) {
                if (session.get("user").getAsString().equals(user)
                        && session.get("questionnaireID").getAsInt() == questionnaireId
                        && session.getAsJsonObject("answers").size()
                        == questionnaires.get(questionnaireId).getAsJsonArray("questions").size()) {
                    return true;
                }
            }
            return false;
        }

        /** The user's questionnaires of the given kind: "active" (open, not completed) or "upcoming". */
        JsonArray questionnairesOf(String user, String kind) {
            JsonArray out = new JsonArray();
            long now = System.currentTimeMillis();
            for (JsonObject q : questionnaires.values()) {
                if (!studiesOf(user).contains(q.get("studyId").getAsInt())) {
                    continue;
                }
                boolean active = now >= opensAt(q) && now < closesAt(q) && !completed(user, q.get("id").getAsInt());
                if (kind.equals("active") ? active : now < opensAt(q)) {
                    JsonObject item = new JsonObject();
                    item.add("id", q.get("id"));
                    item.add("studyId", q.get("studyId"));
                    item.add("title", q.get("title"));
                    item.addProperty("opensAt", opensAt(q));
                    item.addProperty("closesAt", closesAt(q));
                    out.add(item);
                }
            }
            return out;
        }

        /** Checks one answer against its session and question; null if it fits, else the reason. */
        String check(JsonObject session, JsonObject answer) {
            JsonObject question = question(questionnaires.get(session.get("questionnaireID").getAsInt()),
                    answer.has("questionID") ? answer.get("questionID").getAsInt() : -1);
            if (question == null) {
                return "no such question in this questionnaire";
            }
            boolean text = question.get("type").getAsString().equals("text");
            if (text != answer.has("freeText") || text == answer.has("choiceIDs")) {
                return "question " + question.get("id") + " takes " + (text ? "freeText" : "choiceIDs");
            }
            if (!text) {
                JsonArray choices = answer.getAsJsonArray("choiceIDs");
                if (choices.size() == 0 || (question.get("type").getAsString().equals("single") && choices.size() != 1)) {
                    return "wrong number of choices for question " + question.get("id");
                }
                for (JsonElement choice : choices) {
                    if (!question.getAsJsonArray("choices").contains(choice)) {
                        return "no choice " + choice + " in question " + question.get("id");
                    }
                }
            }
            return null;
        }
    }

    public static void register(StudyServer s) {
        State st = new State(s.seed.getAsJsonObject("tsa"));

        route(s, "POST", "tsa/login", req -> {
            String user = req.param("userID");
            String pin = s.users.get(user == null ? "" : user);
            if (pin == null || !pin.equals(req.param("pin"))) {
                return StudyServer.Reply.of(403, "wrong user ID or PIN");
            }
            return StudyServer.Reply.ok(s.issueToken(user));
        });
        route(s, "PUT", "tsa/user", req -> {
            String user = req.param("userID");
            String pin = req.param("pin");
            if (user == null || user.isEmpty() || pin == null || pin.isEmpty()) {
                return StudyServer.Reply.of(400, "userID and pin required");
            }
            if (s.users.putIfAbsent(user, pin) != null) {
                return StudyServer.Reply.of(409, "user exists");
            }
            return StudyServer.Reply.ok(s.issueToken(user));
        });
        route(s, "PUT", "tsa/user/pin/store", req -> {
            String user = userOf(s, req.param("accessToken"));
            String pin = req.param("pin");
            if (pin == null || pin.isEmpty()) {
                return StudyServer.Reply.of(400, "pin required");
            }
            s.users.put(user, pin);
            return StudyServer.Reply.ok("true");
        });
        route(s, "POST", "tsa/user/pin/confirm", req -> {
            String user = userOf(s, req.param("accessToken"));
            return s.users.get(user).equals(req.param("pin"))
                    ? StudyServer.Reply.ok("true") : StudyServer.Reply.of(400, "PIN does not match");
        });

        route(s, "GET", "tsa/imprint", req -> StudyServer.Reply.ok(st.seed.get("imprint").toString()));
        route(s, "GET", "tsa/privacyPolicy", req -> StudyServer.Reply.ok(st.seed.get("privacyPolicy").toString()));
        route(s, "POST", "tsa/privacyPolicy", req -> {
            Integer accepted = st.appPrivacy.get(userOf(s, req.param("accessToken")));
            int version = st.seed.getAsJsonObject("privacyPolicy").get("version").getAsInt();
            return accepted != null && accepted == version
                    ? StudyServer.Reply.ok("true") : StudyServer.Reply.of(420, "privacy policy version " + version + " not accepted");
        });
        route(s, "PUT", "tsa/privacyPolicy", req -> {
            String user = userOf(s, req.param("accessToken"));
            int version = st.seed.getAsJsonObject("privacyPolicy").get("version").getAsInt();
            st.appPrivacy.put(user, version);
            return StudyServer.Reply.ok("{\"acceptedVersion\":" + version + "}");
        });

        route(s, "GET", "tsa/study/privacyPolicy", req -> StudyServer.Reply.ok(
                study(st, req.param("studyID")).get("privacyPolicy").toString()));
        route(s, "PUT", "tsa/study/privacyPolicy", req -> {
            String user = userOf(s, req.param("accessToken"));
            JsonObject study = study(st, req.param("studyID"));
            int id = study.get("id").getAsInt();
            int version = study.getAsJsonObject("privacyPolicy").get("version").getAsInt();
            st.studyPrivacy.computeIfAbsent(user, k -> new HashMap<>()).put(id, version);
            st.studiesOf(user).add(id);
            return StudyServer.Reply.ok("{\"studyID\":" + id + ",\"acceptedVersion\":" + version + "}");
        });
        route(s, "GET", "tsa/studies", req -> {
            String user = userOf(s, req.param("accessToken"));
            JsonArray out = new JsonArray();
            for (JsonObject study : st.studies.values()) {
                if (st.studiesOf(user).contains(study.get("id").getAsInt())) {
                    out.add(summary(study));
                }
            }
            return StudyServer.Reply.ok(out.toString());
        });
        route(s, "GET", "tsa/study", req -> StudyServer.Reply.ok(summary(study(st, req.param("studyID"))).toString()));
        route(s, "PUT", "tsa/study/deregister", req -> {
            String user = userOf(s, req.param("accessToken"));
            int id = study(st, req.param("studyID")).get("id").getAsInt();
            if (!st.studiesOf(user).remove(id)) {
                return StudyServer.Reply.of(404, "not a member of study " + id);
            }
            return StudyServer.Reply.ok("{\"studyID\":" + id + ",\"member\":false}");
        });

        route(s, "GET", "tsa/questionnaire", req -> StudyServer.Reply.ok(
                questionnaire(st, req.param("questionnaireID")).toString()));
        route(s, "GET", "tsa/questionnaires/upcoming", req -> StudyServer.Reply.ok(
                st.questionnairesOf(userOf(s, req.param("accessToken")), "upcoming").toString()));
        route(s, "GET", "tsa/questionnaires/active", req -> StudyServer.Reply.ok(
                st.questionnairesOf(userOf(s, req.param("accessToken")), "active").toString()));
        route(s, "GET", "tsa/questionnaires/stats", req -> {
            String user = userOf(s, req.param("accessToken"));
            int total = 0;
            int completed = 0;
            int answers = 0;
            for (JsonObject q : st.questionnaires.values()) {
                if (st.studiesOf(user).contains(q.get("studyId").getAsInt())) {
                    total++;
                    completed += st.completed(user, q.get("id").getAsInt()) ? 1 : 0;
                }
            }
            for (JsonObject session : st.sessions.values()) {
                if (session.get("user").getAsString().equals(user)) {
                    answers += session.getAsJsonObject("answers").size();
                }
            }
            JsonObject stats = new JsonObject();
            stats.addProperty("total", total);
            stats.addProperty("completed", completed);
            stats.addProperty("active", st.questionnairesOf(user, "active").size());
            stats.addProperty("upcoming", st.questionnairesOf(user, "upcoming").size());
            stats.addProperty("answers", answers);
            return StudyServer.Reply.ok(stats.toString());
        });
        route(s, "POST", "tsa/questionnaireSession", req -> {
            String user = userOf(s, req.param("accessToken"));
            JsonObject q = questionnaire(st, req.param("questionnaireID"));
            int studyId = study(st, req.param("studyID")).get("id").getAsInt();
            if (q.get("studyId").getAsInt() != studyId || !st.studiesOf(user).contains(studyId)) {
                return StudyServer.Reply.of(403, "questionnaire " + q.get("id") + " is not open to this user in study " + studyId);
            }
            JsonObject session = new JsonObject();
            int id = st.nextSession++;
            session.addProperty("id", id);
            session.addProperty("user", user);
            session.add("questionnaireID", q.get("id"));
            session.add("answers", new JsonObject());
            st.sessions.put(id, session);
            return StudyServer.Reply.ok(String.valueOf(id));
        });
        route(s, "POST", "tsa/answer", req -> {
            JsonObject answer = JsonParser.parseString(req.body).getAsJsonObject();
            return answer(s, st, answer, answer.has("accessToken") ? answer.get("accessToken").getAsString() : null,
                    new JsonArray(), answer);
        });
        route(s, "POST", "tsa/answers", req -> {
            JsonObject body = JsonParser.parseString(req.body).getAsJsonObject();
            return answer(s, st, body, body.has("accessToken") ? body.get("accessToken").getAsString() : null,
                    body.getAsJsonArray("answers"), null);
        });

        route(s, "GET", "tsa/userInformation", req -> {
            String user = userOf(s, req.param("accessToken"));
            JsonObject info = st.userInformation.getOrDefault(user, new JsonObject()).deepCopy();
            info.addProperty("partnerUserID", user);
            JsonArray sources = new JsonArray();
            for (Map.Entry<String, String> source : s.connectedSources.getOrDefault(user, new HashMap<>()).entrySet()) {
                JsonObject item = new JsonObject();
                item.addProperty("dataSource", Environment.valueOf(source.getKey()).getCode());
                item.addProperty("connectedAt", source.getValue());
                sources.add(item);
            }
            info.add("connectedSources", sources);
            return StudyServer.Reply.ok(CipherUtils.INSTANCE.encrypt(info.toString(), CipherKeys.INSTANCE.key()));
        });
        route(s, "PUT", "tsa/userInformation", req -> {
            String user = userOf(s, req.header("accessToken"));
            String json = req.body;
            JsonObject info = st.userInformation.computeIfAbsent(user, k -> new JsonObject());
            for (Map.Entry<String, JsonElement> field : JsonParser.parseString(json).getAsJsonObject().entrySet()) {
                if (Set.of("height", "weight", "birthdate", "gender", "postalCode").contains(field.getKey())) {
                    info.add(field.getKey(), field.getValue());
                }
            }
            return StudyServer.Reply.ok("true");
        });
        route(s, "DELETE", "v5/userInformation", req -> {
            String user = userOf(s, req.header("authenticationToken"));
            return st.userInformation.remove(user) != null
                    ? StudyServer.Reply.ok("true") : StudyServer.Reply.of(404, "no user information");
        });
        route(s, "GET", "tsa/userConfiguration", req -> {
            String user = userOf(s, req.param("accessToken"));
            return StudyServer.Reply.ok(st.configuration.getOrDefault(user,
                    st.seed.getAsJsonObject("defaultConfiguration")).toString());
        });
        route(s, "PUT", "tsa/userConfiguration", req -> {
            String user = userOf(s, decoded(req.header("accessToken")));
            JsonObject config = JsonParser.parseString(req.body).getAsJsonObject();
            for (String field : new String[] {"answerTime", "reminderTime", "timeZone"}) {
                if (!config.has(field) || config.get(field).getAsString().isEmpty()) {
                    return StudyServer.Reply.of(400, field + " required");
                }
            }
            st.configuration.put(user, config);
            return StudyServer.Reply.ok("true");
        });
        route(s, "PUT", "tsa/user/device", req -> {
            String user = userOf(s, decoded(req.header("accessToken")));
            JsonObject device = JsonParser.parseString(req.body).getAsJsonObject();
            if (!device.has("fcmRegistrationId") && !device.has("hmsPushToken")) {
                return StudyServer.Reply.of(400, "fcmRegistrationId or hmsPushToken required");
            }
            st.devices.put(user, device);
            return StudyServer.Reply.ok("true");
        });
    }

    /** Thrown by the helpers to end a request with the given status. */
    private static final class Refused extends Exception {
        final int status;

        Refused(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** Registers a handler that runs under the state's lock and turns a Refused into its reply. */
    private static void route(StudyServer s, String method, String path, StudyServer.Handler handler) {
        s.route(method, path, req -> {
            try {
                synchronized (TsaRoutes.class) {
                    return handler.handle(req);
                }
            } catch (Refused refused) {
                return StudyServer.Reply.of(refused.status, refused.getMessage());
            }
        });
    }

    private static String userOf(StudyServer s, String token) throws Refused {
        String user = s.userOf(token);
        if (user == null) {
            throw new Refused(401, "invalid access token");
        }
        return user;
    }

    private static String decoded(String value) {
        return value == null ? null : URLDecoder.decode(value, StandardCharsets.UTF_8);
    }

    private static int id(String value, String name) throws Refused {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new Refused(400, name + " required");
        }
    }

    private static JsonObject study(State st, String id) throws Refused {
        JsonObject study = st.studies.get(id(id, "studyID"));
        if (study == null) {
            throw new Refused(404, "no study " + id);
        }
        return study;
    }

    private static JsonObject questionnaire(State st, String id) throws Refused {
        JsonObject questionnaire = st.questionnaires.get(id(id, "questionnaireID"));
        if (questionnaire == null) {
            throw new Refused(404, "no questionnaire " + id);
        }
        return questionnaire;
    }

    private static JsonObject summary(JsonObject study) {
        JsonObject out = new JsonObject();
        out.add("id", study.get("id"));
        out.add("name", study.get("name"));
        out.add("description", study.get("description"));
        return out;
    }

    /** Stores the answers (the list, or the single one) in their session, all or none; replies with the session's state. */
    private static StudyServer.Reply answer(StudyServer s, State st, JsonObject body, String token, JsonArray answers,
            JsonObject single) throws Refused {
        String user = userOf(s, token);
        JsonObject session = body.has("questionnaireSessionID")
                ? st.sessions.get(body.get("questionnaireSessionID").getAsInt()) : null;
        if (session == null || !session.get("user").getAsString().equals(user)) {
            return StudyServer.Reply.of(404, "no such questionnaire session");
        }
        if (single != null) {
            answers.add(single);
        }
        for (JsonElement answer : answers) {
            String reason = st.check(session, answer.getAsJsonObject());
            if (reason != null) {
                return StudyServer.Reply.of(400, reason);
            }
        }
        for (JsonElement answer : answers) {
            JsonObject stored = answer.getAsJsonObject().deepCopy();
            stored.remove("accessToken");
            stored.remove("questionnaireSessionID");
            session.getAsJsonObject("answers").add(stored.get("questionID").getAsString(), stored);
        }
        JsonObject reply = new JsonObject();
        reply.add("questionnaireSessionID", session.get("id"));
        reply.add("answers", session.getAsJsonObject("answers"));
        reply.addProperty("completed", st.completed(user, session.get("questionnaireID").getAsInt()));
        return StudyServer.Reply.ok(reply.toString());
    }
}
