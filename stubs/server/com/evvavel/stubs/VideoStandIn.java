// Stand-in for the video visits: the backend's scheduled call (GET /videoCall/session) and the video
// service the call joins (GET /video/sessions/<id>), not the real ones; calls come from stubs/data/videoCalls.json.
package com.evvavel.stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

/**
 * videoCalls.json maps a user name to their scheduled call: {"session_id", "token", "streams":
 * [{"streamId", "name"}]}, the streams being the other parties already in the call.
 * GET /videoCall/session (Authorization: Bearer <access token>) answers {"session_id", "token"}
 * for the signed-in user's call, 404 without one, 401 without a user. The user is the access
 * token's "username" claim (a JWT's middle part).
 * GET /video/sessions/<session id>?token=<token> answers {"streams": [..]} when the token is that
 * session's, 403 otherwise.
 */
final class VideoStandIn {
    private final BackendServer backend;

    private VideoStandIn(BackendServer backend) {
        this.backend = backend;
    }

    static void register(BackendServer backend, Map<String, BackendServer.Route> routes) {
        VideoStandIn video = new VideoStandIn(backend);
        routes.put("/videoCall/session", (ex, rest) -> video.scheduledCall(ex));
        routes.put("/video/sessions/", (ex, rest) -> video.join(rest, BackendServer.query(ex.getRequestURI(), "token")));
        AccountRoutes.guard(routes, "/videoCall/session");
    }

    private BackendServer.Response scheduledCall(HttpExchange exchange) throws IOException {
        String user = user(exchange.getRequestHeaders().getFirst("Authorization"));
        if (user == null) return BackendServer.Response.status(401, "not signed in");
        JsonElement call = calls().get(user);
        if (call == null) return BackendServer.Response.status(404, "no scheduled call");
        JsonObject answer = new JsonObject();
        answer.add("session_id", call.getAsJsonObject().get("session_id"));
        answer.add("token", call.getAsJsonObject().get("token"));
        return BackendServer.Response.json(answer.toString());
    }

    private BackendServer.Response join(String sessionId, String token) throws IOException {
        for (Map.Entry<String, JsonElement> entry : calls().entrySet()) {
            JsonObject call = entry.getValue().getAsJsonObject();
            if (call.get("session_id").getAsString().equals(sessionId) && call.get("token").getAsString().equals(token)) {
                JsonObject answer = new JsonObject();
                answer.add("streams", call.get("streams"));
                return BackendServer.Response.json(answer.toString());
            }
        }
        return BackendServer.Response.status(403, "no such session for this token");
    }

    private JsonObject calls() throws IOException {
        return JsonParser.parseString(backend.readData("videoCalls.json")).getAsJsonObject();
    }

    /** The "username" claim of a bearer JWT; null when there is none. */
    static String user(String authorization) {
        if (authorization == null || !authorization.startsWith("Bearer ")) return null;
        String[] parts = authorization.substring(7).split("\\.");
        if (parts.length != 3) return null;
        try {
            JsonObject claims = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8)).getAsJsonObject();
            return claims.has("username") ? claims.get("username").getAsString() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }
}
