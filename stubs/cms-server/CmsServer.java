// Stand-in for the content server of the app (stubs/): serves the files that whoever runs it puts in DATA_DIR; no canned answers.
//
// Run: java stubs/cms-server/CmsServer.java PORT DATA_DIR
//
// Routes (GET unless noted; anything else is 405):
//   /appMarkers/{appId}?AppToken=T                  -> DATA_DIR/apps/{appId}/appMarkers.json
//   /markerContent/{appId}?MarkerID=X&AppToken=T    -> DATA_DIR/apps/{appId}/markers/{X}.json
//   /rest/api/v1/content/marker/{markerId}          -> DATA_DIR/ads/{markerId}.json
//   POST /upload/{name}                             -> stores DATA_DIR/uploads/{n}-{name}, replies with its URL
//   POST /analytics                                 -> appends the body as one line to DATA_DIR/events.log
//   /uploads/...                                    -> DATA_DIR/uploads/...
//   any other path                                  -> DATA_DIR/static/...
// If DATA_DIR/apps/{appId}/token exists, AppToken must equal its trimmed content,
// otherwise the reply is {"error":"Invalid Application Token"}. Missing files give 404 with an empty body.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

public class CmsServer {
    private static final String BAD_TOKEN = "{\"error\":\"Invalid Application Token\"}";

    private static Path dataDir;
    private static int port;
    private static final AtomicLong uploadCounter = new AtomicLong(System.currentTimeMillis());
    private static final Object eventsLock = new Object();

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java CmsServer.java PORT DATA_DIR");
            System.exit(2);
        }
        port = Integer.parseInt(args[0]);
        dataDir = Paths.get(args[1]).toAbsolutePath().normalize();

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", CmsServer::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("cms-server listening on http://127.0.0.1:" + port);
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());

            if (method.equals("POST") && path.startsWith("/upload/")) {
                upload(ex, path.substring("/upload/".length()));
            } else if (method.equals("POST") && path.equals("/analytics")) {
                analytics(ex);
            } else if (!method.equals("GET")) {
                send(ex, 405, "text/plain", new byte[0]);
            } else if (path.startsWith("/appMarkers/")) {
                String appId = path.substring("/appMarkers/".length());
                appFile(ex, appId, query.get("AppToken"), "appMarkers.json");
            } else if (path.startsWith("/markerContent/")) {
                String appId = path.substring("/markerContent/".length());
                appFile(ex, appId, query.get("AppToken"), "markers/" + query.get("MarkerID") + ".json");
            } else if (path.startsWith("/rest/api/v1/content/marker/")) {
                String markerId = path.substring("/rest/api/v1/content/marker/".length());
                sendFile(ex, under(dataDir.resolve("ads"), markerId + ".json"));
            } else if (path.startsWith("/uploads/")) {
                sendFile(ex, under(dataDir.resolve("uploads"), path.substring("/uploads/".length())));
            } else {
                sendFile(ex, under(dataDir.resolve("static"), path.substring(1)));
            }
        } catch (Exception e) {
            System.err.println("cms-server: " + ex.getRequestURI() + ": " + e);
            send(ex, 500, "text/plain", new byte[0]);
        } finally {
            ex.close();
        }
    }

    /** Serves a file of DATA_DIR/apps/{appId}/ after checking the app's token, if it has one. */
    private static void appFile(HttpExchange ex, String appId, String token, String file) throws IOException {
        Path appDir = under(dataDir.resolve("apps"), appId);
        if (appDir == null) {
            send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        Path tokenFile = appDir.resolve("token");
        if (Files.isRegularFile(tokenFile) && !Files.readString(tokenFile).trim().equals(token)) {
            send(ex, 200, "application/json", BAD_TOKEN.getBytes(StandardCharsets.UTF_8));
            return;
        }
        sendFile(ex, under(appDir, file));
    }

    private static void upload(HttpExchange ex, String name) throws IOException {
        Path uploads = dataDir.resolve("uploads");
        if (name.isEmpty() || name.contains("/")) {
            send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        String stored = uploadCounter.incrementAndGet() + "-" + name;
        Path target = under(uploads, stored);
        if (target == null) {
            send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        Files.createDirectories(uploads);
        Files.write(target, ex.getRequestBody().readAllBytes());
        String url = "http://127.0.0.1:" + port + "/uploads/" + stored;
        send(ex, 200, "text/plain", url.getBytes(StandardCharsets.UTF_8));
    }

    private static void analytics(HttpExchange ex) throws IOException {
        String event = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
                .replace("\r\n", " ").replace('\n', ' ').replace('\r', ' ');
        synchronized (eventsLock) {
            Files.createDirectories(dataDir);
            Files.writeString(dataDir.resolve("events.log"), event + "\n", StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        send(ex, 200, "application/json", "{\"status\":\"ok\"}".getBytes(StandardCharsets.UTF_8));
    }

    /** Resolves rel under base; null if the normalised result leaves base. */
    private static Path under(Path base, String rel) {
        Path p = base.resolve(rel).normalize();
        return p.startsWith(base) && !p.equals(base) ? p : null;
    }

    private static void sendFile(HttpExchange ex, Path file) throws IOException {
        if (file == null || !Files.isRegularFile(file)) {
            send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        String name = file.getFileName().toString();
        String type = name.endsWith(".json") ? "application/json" : URLConnection.guessContentTypeFromName(name);
        send(ex, 200, type != null ? type : "text/plain", Files.readAllBytes(file));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null) return query;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            query.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return query;
    }
}
