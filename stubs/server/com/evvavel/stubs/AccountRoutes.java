// Stand-in for the sign-in service, not the real one: the two calls of Cognito's JSON protocol the
// app makes (InitiateAuth with USER_PASSWORD_AUTH or REFRESH_TOKEN_AUTH, and SignUp) under
// /signin/, with the backend's account calls (program codes, password reset) and the bearer check
// of its authed calls. Accounts live in memory, seeded from stubs/data/accounts.json.
package com.evvavel.stubs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.NoSuchFileException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves Cognito's InitiateAuth and SignUp calls and the backend's account calls from an in-memory
 * password map, and issues access tokens that authorized and guard later look up. Unlike Cognito,
 * it ignores the request's ClientId, which Cognito requires and checks against the user pool. A
 * token is valid here only if this process issued it and has it in accessTokens.
 */
public final class AccountRoutes {
    static final long EXPIRES_IN = 3600;
    private static final List<String> COMMON_PASSWORDS = List.of("password1", "password123", "qwerty123", "abcd1234");

    /** Access tokens issued and when they expire (ms); refresh tokens and their user. */
    private static final Map<String, Long> accessTokens = new ConcurrentHashMap<>();
    private static final Map<String, String> refreshTokens = new ConcurrentHashMap<>();

    private final BackendServer backend;
    /** Lower-cased e-mail to password, read from accounts.json on first use. */
    private Map<String, String> passwords;

    private AccountRoutes(BackendServer backend) {
        this.backend = backend;
    }

    public static void register(BackendServer backend, Map<String, BackendServer.Route> routes) {
        AccountRoutes accounts = new AccountRoutes(backend);
        routes.put("/signin/", (ex, rest) -> accounts.signIn(ex));
        routes.put("/signup/programCode", (ex, rest) -> accounts.programCode(BackendServer.query(ex.getRequestURI(), "code")));
        routes.put("/signup/resetPassword", (ex, rest) -> accounts.resetPassword(body(ex)));
    }

    /** For the authed calls: the bearer is an access token issued here and not expired (else 401). */
    public static boolean authorized(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        Long expires = header != null && header.startsWith("Bearer ") ? accessTokens.get(header.substring(7)) : null;
        return expires != null && expires > System.currentTimeMillis();
    }

    /** Puts the bearer check in front of the named routes (of an authed call each): 401 without. */
    public static void guard(Map<String, BackendServer.Route> routes, String... paths) {
        for (String path : paths) {
            BackendServer.Route route = routes.get(path);
            routes.put(path, (ex, rest) -> authorized(ex) ? route.handle(ex, rest) : BackendServer.Response.status(401, "not signed in"));
        }
    }

    private synchronized Map<String, String> passwords() throws IOException {
        if (passwords == null) {
            passwords = new ConcurrentHashMap<>();
            try {
                JsonParser.parseString(backend.readData("accounts.json")).getAsJsonArray().forEach(a -> passwords.put(
                        a.getAsJsonObject().get("email").getAsString().toLowerCase(Locale.ROOT),
                        a.getAsJsonObject().get("password").getAsString()));
            } catch (NoSuchFileException e) {
                // a data folder without accounts
            }
        }
        return passwords;
    }

    private BackendServer.Response signIn(HttpExchange ex) throws IOException {
        String target = String.valueOf(ex.getRequestHeaders().getFirst("X-Amz-Target"));
        JsonObject request = JsonParser.parseString(body(ex)).getAsJsonObject();
        if (target.endsWith(".SignUp")) return signUp(request);
        if (!target.endsWith(".InitiateAuth")) return error("UnknownOperationException", "Unknown operation " + target);
        JsonObject params = request.getAsJsonObject("AuthParameters");
        String flow = request.get("AuthFlow").getAsString();
        if (flow.equals("REFRESH_TOKEN_AUTH")) {
            String email = refreshTokens.get(params.get("REFRESH_TOKEN").getAsString());
            // Refresh tokens here never expire and are lost when the process ends, while Cognito's
            // expire after the app client's refresh token validity.
            return email == null ? error("NotAuthorizedException", "Invalid Refresh Token") : tokens(email, null);
        }
        if (!flow.equals("USER_PASSWORD_AUTH")) return error("InvalidParameterException", "Unsupported AuthFlow " + flow);
        String email = params.get("USERNAME").getAsString().toLowerCase(Locale.ROOT);
        if (!params.get("PASSWORD").getAsString().equals(passwords().get(email))) {
            return error("NotAuthorizedException", "Incorrect username or password.");
        }
        String refresh = UUID.randomUUID().toString();
        refreshTokens.put(refresh, email);
        return tokens(email, refresh);
    }

    /**
     * New tokens, JWT-shaped (header.payload.signature, unsigned): the access token's payload has
     * the "username", the ID token's the "custom:environment", which is this backend.
     */
    private BackendServer.Response tokens(String email, String refresh) {
        JsonObject claims = new JsonObject();
        claims.addProperty("username", email);
        claims.addProperty("jti", UUID.randomUUID().toString());
        String access = jwt(claims);
        accessTokens.put(access, System.currentTimeMillis() + EXPIRES_IN * 1000);
        claims = new JsonObject();
        claims.addProperty("email", email);
        claims.addProperty("custom:environment", backend.url());
        JsonObject result = new JsonObject();
        result.addProperty("AccessToken", access);
        result.addProperty("ExpiresIn", EXPIRES_IN);
        result.addProperty("IdToken", jwt(claims));
        if (refresh != null) result.addProperty("RefreshToken", refresh);
        result.addProperty("TokenType", "Bearer");
        JsonObject answer = new JsonObject();
        answer.add("AuthenticationResult", result);
        answer.add("ChallengeParameters", new JsonObject());
        return BackendServer.Response.json(answer.toString());
    }

    /** Stores the user, confirmed at once; the password rules stand for the pre-sign-up check. */
    private BackendServer.Response signUp(JsonObject request) throws IOException {
        String email = request.get("Username").getAsString().toLowerCase(Locale.ROOT);
        String password = request.get("Password").getAsString();
        if (passwords().containsKey(email)) {
            return error("UsernameExistsException", "An account with the given email already exists.");
        }
        JsonObject refusal = new JsonObject();
        if (password.length() < 8 || !password.matches(".*[A-Za-z].*") || !password.matches(".*[0-9].*")) {
            refusal.addProperty("result", "PASSWORD_INVALID");
            refusal.addProperty("text", "Use 8 characters or more, with letters and digits.");
        } else if (COMMON_PASSWORDS.contains(password.toLowerCase(Locale.ROOT))) {
            refusal.addProperty("result", "PASSWORD_COMMON");
            refusal.addProperty("text", "This password is too common.");
        } else {
            passwords().put(email, password);
            return BackendServer.Response.json("{\"UserConfirmed\":true,\"UserSub\":\"" + UUID.randomUUID() + "\"}");
        }
        return error("UserLambdaValidationException", "PreSignUp failed with error " + refusal + ".");
    }

    /** The code's sign-up fields and terms from programCodes.json; an unknown code is not verified. */
    private BackendServer.Response programCode(String code) throws IOException {
        JsonObject codes = JsonParser.parseString(backend.readData("programCodes.json")).getAsJsonObject();
        JsonObject answer = codes.has(code) ? codes.getAsJsonObject(code).deepCopy() : new JsonObject();
        answer.addProperty("verified", codes.has(code));
        if (codes.has(code)) answer.addProperty("environment", backend.url());
        return BackendServer.Response.json(answer.toString());
    }

    /** Success only for a known user's sha256 of the lower-cased e-mail. */
    private BackendServer.Response resetPassword(String body) throws IOException {
        String sha = JsonParser.parseString(body).getAsJsonObject().get("user_id_sha256").getAsString();
        boolean known = passwords().keySet().stream().anyMatch(email -> sha256(email).equals(sha));
        return BackendServer.Response.json("{\"success\":" + known + "}");
    }

    private static BackendServer.Response error(String type, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("__type", type);
        error.addProperty("message", message);
        return new BackendServer.Response(400, error.toString().getBytes(StandardCharsets.UTF_8), "application/x-amz-json-1.1");
    }

    private static String body(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * The header's alg none and the fixed signature "stub" leave these tokens unsigned, unlike
     * Cognito's RS256-signed ones. The payloads also lack Cognito's exp, iat, iss and sub claims,
     * so a client learns the expiry only from ExpiresIn.
     */
    private static String jwt(JsonObject claims) {
        Base64.Encoder base64url = Base64.getUrlEncoder().withoutPadding();
        return base64url.encodeToString("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + base64url.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8)) + ".stub";
    }

    private static String sha256(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
