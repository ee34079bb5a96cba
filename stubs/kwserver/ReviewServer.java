/*
 * Stand-in for the Klocwork Review server, so that kwjlib and its tests run on this machine. It is
 * not that server: it answers POST /review/api from an in-memory store seeded from data.json
 * beside it, with one JSON object per line, or with a status of 400 or more and one line
 * {"status":N,"message":"..."} for a request it refuses.
 *
 * Arguments: [port (8080; 0 picks a free one)] [data file (stubs/kwserver/data.json)]
 *            [PKCS12 keystore and its password, to serve https instead of http]
 *
 * A query is terms split on spaces outside quotes, each field:v1,v2 (a value may stand in ' or "
 * quotes). A term keeps the records whose field starts with one of its values, case ignored; a
 * leading - drops them instead.
 */
package kwserver;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReviewServer {

    /** A request the stand-in refuses, with the HTTP status it answers. */
    static class Refused extends RuntimeException {
        final int status;

        Refused(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private static final String[] ISSUE = {"id", "code", "severity", "status", "state", "owner", "file"};
    private static final String[] SUMMARY = {"id", "code", "status"};

    private final JSONObject store;
    private final HttpServer server;

    public ReviewServer(int port, String dataFile, String keystore, String password) throws Exception {
        store = new JSONObject(Files.readString(Path.of(dataFile)));
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
        if (keystore == null) {
            server = HttpServer.create(address, 0);
        } else {
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(KeyStore.getInstance(new File(keystore), password.toCharArray()), password.toCharArray());
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(keys.getKeyManagers(), null, null);
            HttpsServer https = HttpsServer.create(address, 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server = https;
        }
        server.createContext("/review/api", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        ReviewServer server = new ReviewServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                args.length > 1 ? args[1] : "stubs/kwserver/data.json",
                args.length > 2 ? args[2] : null, args.length > 3 ? args[3] : "");
        System.out.println("Review server stand-in at " + (args.length > 2 ? "https" : "http") + "://localhost:" + server.port());
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        StringBuilder body = new StringBuilder();
        try {
            Map<String, String> form = new HashMap<>();
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), UTF_8).split("&")) {
                String[] nameValue = pair.split("=", 2);
                if (nameValue.length == 2) {
                    form.put(URLDecoder.decode(nameValue[0], UTF_8), URLDecoder.decode(nameValue[1], UTF_8));
                }
            }
            for (JSONObject line : answer(form)) {
                body.append(line).append('\n');
            }
        } catch (RuntimeException ex) {
            status = ex instanceof Refused ? ((Refused) ex).status : 400;
            body.setLength(0);
            body.append(new JSONObject().put("status", status).put("message", String.valueOf(ex.getMessage()))).append('\n');
        }
        byte[] bytes = body.toString().getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private List<JSONObject> answer(Map<String, String> form) {
        if (records(store.getJSONArray("users")).stream().noneMatch(user -> user.optString("name").equals(form.get("user"))
                && form.getOrDefault("ltoken", "").equals(user.optString("ltoken", null)))) {
            throw new Refused(401, "user or ltoken not valid");
        }
        String action = form.getOrDefault("action", "");
        switch (action) {
            case "search": {
                boolean summary = "true".equalsIgnoreCase(form.get("summary"));
                return filter(records(project(form).getJSONArray("issues")), form.get("query")).stream()
                        .limit(Long.parseLong(form.getOrDefault("limit", String.valueOf(Long.MAX_VALUE))))
                        .map(issue -> new JSONObject(issue, summary ? SUMMARY : ISSUE))
                        .collect(Collectors.toList());
            }
            default:
                throw new Refused(400, "unknown action: " + action);
        }
    }

    private JSONObject project(Map<String, String> form) {
        return find(store.getJSONArray("projects"), "name", form.get("project"), 404);
    }

    /** The record of list whose key field is name; refused with status when there is none. */
    static JSONObject find(JSONArray list, String key, String name, int status) {
        for (JSONObject record : records(list)) {
            if (record.optString(key).equals(name)) {
                return record;
            }
        }
        throw new Refused(status, key + " not found: " + name);
    }

    static List<JSONObject> records(JSONArray list) {
        List<JSONObject> records = new ArrayList<>();
        for (Object record : list) {
            records.add((JSONObject) record);
        }
        return records;
    }

    /** Keeps the records that pass every term of the query. */
    static List<JSONObject> filter(List<JSONObject> records, String query) {
        List<JSONObject> kept = new ArrayList<>(records);
        for (String term : split(query == null ? "" : query, ' ')) {
            boolean drop = term.startsWith("-");
            String[] fieldValues = term.substring(drop ? 1 : 0).split(":", 2);
            List<String> values = split(fieldValues[1], ',');
            kept.removeIf(record -> drop == values.stream().anyMatch(value -> field(record, fieldValues[0]).toLowerCase()
                    .startsWith(value.replaceAll("^['\"]|['\"]$", "").toLowerCase())));
        }
        return kept;
    }

    /** The value of the record's field, its name matched case ignored; empty when it has none. */
    static String field(JSONObject record, String name) {
        for (String key : record.keySet()) {
            if (key.equalsIgnoreCase(name)) {
                return String.valueOf(record.get(key));
            }
        }
        return "";
    }

    /** Splits text at sep outside ' or " quotes, which are kept, leaving out empty pieces. */
    static List<String> split(String text, char sep) {
        List<String> pieces = new ArrayList<>();
        StringBuilder piece = new StringBuilder();
        char quote = 0;
        for (char c : (text + sep).toCharArray()) {
            if (quote == 0 && c == sep) {
                if (piece.length() > 0) {
                    pieces.add(piece.toString());
                }
                piece.setLength(0);
                continue;
            }
            if (c == quote) {
                quote = 0;
            } else if (quote == 0 && (c == '\'' || c == '"')) {
                quote = c;
            }
            piece.append(c);
        }
        return pieces;
    }
}
