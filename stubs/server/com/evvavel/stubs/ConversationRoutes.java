// Stand-in for the backend's conversation calls, not the real service: the signed-in user's
// conversations and settings, the conversations themselves, reports, audio and the speech audio.
package com.evvavel.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * GET /conversations and /settings answer conversations.json (its "conversations" being the
 * user's: entries with "assigned": false only once assigned) and settings.json;
 * GET /conversations/<procedure id> answers conversation_<procedure id>.json.
 * POST /reports and /audio (multipart: "filename", "data") are kept, in memory and as files under
 * the build directory's stubs-backend folder.
 * POST /dynamicState gets the keywords as a JSON array: "assignConversationToUser" or
 * "unassignConversationToUser" with a procedure id changes the user's list and answers "success";
 * other keywords answer a state per keyword, which says it.
 * GET /oddcast/... (the speech audio the conversations JSON points at) answers a short silent WAV.
 * GET /symptomChecker/outcome answers symptomCheckerOutcome.json.
 */
public final class ConversationRoutes {
    private static final Map<BackendServer, ConversationRoutes> BY_SERVER = Collections.synchronizedMap(new WeakHashMap<>());

    private final BackendServer backend;
    private final Set<String> assigned = new LinkedHashSet<>();
    private final Set<String> unassigned = new LinkedHashSet<>();
    /** The reports received, oldest first. */
    public final List<String> reports = Collections.synchronizedList(new ArrayList<>());
    /** The audio files received, by file name. */
    public final Map<String, byte[]> audio = Collections.synchronizedMap(new java.util.LinkedHashMap<>());

    private ConversationRoutes(BackendServer backend) {
        this.backend = backend;
    }

    static void register(BackendServer backend, Map<String, BackendServer.Route> routes) {
        ConversationRoutes c = new ConversationRoutes(backend);
        BY_SERVER.put(backend, c);
        routes.put("/conversations", (ex, rest) -> BackendServer.Response.json(c.conversations()));
        routes.put("/conversations/", (ex, rest) -> backend.file("conversation_" + rest + ".json"));
        routes.put("/settings", (ex, rest) -> backend.file("settings.json"));
        routes.put("/reports", (ex, rest) -> c.report(ex));
        routes.put("/audio", (ex, rest) -> c.storeAudio(ex));
        routes.put("/dynamicState", (ex, rest) -> c.dynamicState(body(ex)));
        routes.put("/oddcast/", (ex, rest) -> new BackendServer.Response(200, silentWav(), "audio/wav"));
        routes.put("/symptomChecker/outcome", (ex, rest) -> backend.file("symptomCheckerOutcome.json"));
        AccountRoutes.guard(routes, "/conversations", "/conversations/", "/settings", "/reports", "/audio", "/dynamicState", "/symptomChecker/outcome");
    }

    /** The conversation routes of a running backend. */
    public static ConversationRoutes of(BackendServer backend) {
        return BY_SERVER.get(backend);
    }

    private synchronized String conversations() throws IOException {
        JsonObject list = JsonParser.parseString(backend.readData("conversations.json")).getAsJsonObject();
        JsonArray mine = new JsonArray();
        for (JsonElement e : list.getAsJsonArray("conversations")) {
            JsonObject c = e.getAsJsonObject();
            String id = c.get("procedure_id").getAsString();
            boolean byDefault = !c.has("assigned") || c.get("assigned").getAsBoolean();
            if ((byDefault || assigned.contains(id)) && !unassigned.contains(id)) mine.add(c);
        }
        list.add("conversations", mine);
        return list.toString();
    }

    private synchronized BackendServer.Response dynamicState(String body) {
        List<String> keywords = new ArrayList<>();
        for (JsonElement e : JsonParser.parseString(body).getAsJsonArray()) keywords.add(e.getAsString());
        String action = keywords.isEmpty() ? "" : keywords.get(0);
        if ((action.equals("assignConversationToUser") || action.equals("unassignConversationToUser")) && keywords.size() > 1) {
            boolean assign = action.equals("assignConversationToUser");
            (assign ? assigned : unassigned).add(keywords.get(1));
            (assign ? unassigned : assigned).remove(keywords.get(1));
            return BackendServer.Response.status(200, "success");
        }
        JsonArray states = new JsonArray();
        for (String keyword : keywords) {
            JsonObject state = new JsonObject();
            state.addProperty("name", "dynamic_" + keyword);
            state.addProperty("type", "SKIP");
            state.addProperty("avatar_text", keyword);
            states.add(state);
        }
        return BackendServer.Response.json(states.toString());
    }

    private BackendServer.Response report(HttpExchange exchange) throws IOException {
        String report = body(exchange);
        reports.add(report);
        keep("report-" + reports.size() + ".json", report.getBytes(StandardCharsets.UTF_8));
        return BackendServer.Response.status(200, "success");
    }

    private BackendServer.Response storeAudio(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] body = exchange.getRequestBody().readAllBytes();
        String name = null;
        byte[] data = null;
        for (byte[] part : parts(body, "--" + type.substring(type.indexOf("boundary=") + 9))) {
            int end = indexOf(part, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), 0);
            if (end < 0) continue;
            String headers = new String(part, 0, end, StandardCharsets.UTF_8);
            byte[] content = java.util.Arrays.copyOfRange(part, end + 4, part.length - 2);
            if (headers.contains("name=\"filename\"")) name = new String(content, StandardCharsets.UTF_8);
            else if (headers.contains("name=\"data\"")) data = content;
        }
        if (name == null || data == null) return BackendServer.Response.status(400, "filename and data are required");
        audio.put(name, data);
        keep("audio-" + Paths.get(name).getFileName(), data);
        return BackendServer.Response.status(200, "success");
    }

    /** The parts of a multipart body, each with its headers and its trailing CRLF. */
    private static List<byte[]> parts(byte[] body, String boundary) {
        byte[] b = boundary.getBytes(StandardCharsets.ISO_8859_1);
        List<byte[]> parts = new ArrayList<>();
        int at = indexOf(body, b, 0);
        while (at >= 0) {
            int start = at + b.length + 2;
            int next = indexOf(body, b, start);
            if (next < 0) break;
            parts.add(java.util.Arrays.copyOfRange(body, start, next));
            at = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] what, int from) {
        outer:
        for (int i = from; i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) if (data[i + j] != what[j]) continue outer;
            return i;
        }
        return -1;
    }

    /** A tenth of a second of silence: 16-bit mono PCM at 8 kHz. */
    private static byte[] silentWav() {
        int samples = 800;
        ByteBuffer wav = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples * 2).put("WAVE".getBytes(StandardCharsets.US_ASCII));
        wav.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16);
        wav.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples * 2);
        return wav.array();
    }

    private static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Writes a received file under <build dir>/stubs-backend (the build dir holds these classes). */
    private static void keep(String name, byte[] data) {
        try {
            // <build dir>/test-classes/com/evvavel/stubs/ConversationRoutes.class
            Path self = Paths.get(ConversationRoutes.class.getResource("ConversationRoutes.class").toURI());
            Path dir = Files.createDirectories(self.getParent().getParent().getParent().getParent().getParent().resolve("stubs-backend"));
            Files.write(dir.resolve(name), data);
        } catch (IOException | URISyntaxException | RuntimeException e) {
            // The copy in memory is kept either way.
        }
    }
}
