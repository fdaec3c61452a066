// Stand-in for the backend's documents, not the real service: GET /documents/<name> answers the
// file stubs/data/documents/<name> (the PDFs a conversation opens), without sign-in.
package com.evvavel.stubs;

import java.util.Map;

final class DocumentRoutes {
    private DocumentRoutes() {
    }

    static void register(BackendServer backend, Map<String, BackendServer.Route> routes) {
        routes.put("/documents/", (ex, rest) -> {
            BackendServer.Response file = backend.file("documents/" + rest);
            return file.code != 200 ? file : new BackendServer.Response(200, file.body, "application/pdf");
        });
    }
}
