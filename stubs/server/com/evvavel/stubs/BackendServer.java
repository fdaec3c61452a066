// Stand-in for the product's backend, not the real service: a small HTTP server on this machine
// that answers the app's calls (EvvavelService) from the data files in stubs/data.
package com.evvavel.stubs;

import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public class BackendServer {
    /** Answers one call: the exchange, the path below the route's prefix. */
    interface Route {
        Response handle(HttpExchange exchange, String rest) throws IOException;
    }

    static final class Response {
        final int code;
        final byte[] body;
        final String type;

        Response(int code, byte[] body, String type) {
            this.code = code;
            this.body = body;
            this.type = type;
        }

        static Response json(String text) {
            return new Response(200, text.getBytes(StandardCharsets.UTF_8), "application/json");
        }

        static Response status(int code, String message) {
            return new Response(code, message.getBytes(StandardCharsets.UTF_8), "text/plain");
        }
    }

    private final Path data;
    private final HttpServer server;
    private final Map<String, Route> routes = new LinkedHashMap<>();

    /** port 0 takes any free port; url() tells which. */
    public BackendServer(Path data, int port) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::dispatch);
        routes.put("/app/shouldUpgrade", (ex, rest) -> shouldUpgrade(query(ex.getRequestURI(), "version")));
        routes.put("/assets/themes/", (ex, rest) -> file("themes/" + rest + ".json"));
        routes.put("/assets/conversationStyles", (ex, rest) -> file("conversationStyles.css"));
        routes.put("/assets/translations/", (ex, rest) -> file("translations/" + rest + ".json"));
        routes.put("/assets/avatars", (ex, rest) -> file("avatars.json"));
        AccountRoutes.register(this, routes);
        VideoStandIn.register(this, routes); SpeechRecognitionStandIn.register(this, routes);
        ConversationRoutes.register(this, routes);
        DocumentRoutes.register(this, routes);
    }

    public BackendServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public String url() {
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Response response = Response.status(404, "no such call: " + path);
        try {
            for (Map.Entry<String, Route> route : routes.entrySet()) {
                String prefix = route.getKey();
                boolean match = prefix.endsWith("/") ? path.startsWith(prefix) : path.equals(prefix);
                if (match) {
                    response = route.getValue().handle(exchange, path.substring(prefix.length()));
                    break;
                }
            }
        } catch (RuntimeException e) {
            response = Response.status(400, String.valueOf(e.getMessage()));
        }
        exchange.getResponseHeaders().set("Content-Type", response.type);
        exchange.sendResponseHeaders(response.code, response.body.length == 0 ? -1 : response.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(response.body);
        }
    }

    /** A data file as it is; 404 when there is none, or the name leaves the data folder. */
    Response file(String name) throws IOException {
        Path file = data.resolve(name).normalize();
        if (!file.startsWith(data.normalize()) || !Files.isRegularFile(file)) {
            return Response.status(404, "no data: " + name);
        }
        return new Response(200, Files.readAllBytes(file), name.endsWith(".css") ? "text/css" : "application/json");
    }

    String readData(String name) throws IOException {
        return new String(Files.readAllBytes(data.resolve(name)), StandardCharsets.UTF_8);
    }

    private Response shouldUpgrade(String version) throws IOException {
        String latest = JsonParser.parseString(readData("app.json")).getAsJsonObject().get("latestVersion").getAsString();
        boolean upgrade = compareVersions(latest, version) > 0;
        return Response.json("{\"status\":{\"code\":1,\"result\":\"OK\",\"message\":\"\"},"
                + "\"data\":{\"shouldUpgrade\":" + upgrade + "}}");
    }

    /** Dotted versions compared part by part as numbers: 3.14 > 3.9. */
    static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? Integer.parseInt(x[i].trim()) : 0;
            int q = i < y.length ? Integer.parseInt(y[i].trim()) : 0;
            if (p != q) return Integer.compare(p, q);
        }
        return 0;
    }

    static String query(URI uri, String name) {
        String raw = uri.getRawQuery();
        if (raw == null) return "";
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = java.net.URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            if (key.equals(name)) {
                return eq < 0 ? "" : java.net.URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return "";
    }

    /** The data folder: the setting evvavel.stubs.dir, else stubs/ in the working directory. */
    public static Path dataDir() {
        return Paths.get(System.getProperty("evvavel.stubs.dir", "stubs"), "data").toAbsolutePath();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8086;
        BackendServer backend = new BackendServer(dataDir(), port).start();
        System.out.println("stubs/ backend at " + backend.url());
    }
}
