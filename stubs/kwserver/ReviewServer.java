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
 * leading - drops them instead. A view's query applies on top of the query of search and report.
 * A churn record holds one changed-line count per build of its project, in the builds' order.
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
import java.util.stream.IntStream;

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
    private static final String[] SETTINGS = {"description", "tags", "auto_delete_builds", "auto_delete_threshold"};
    private static final String[] MODULE = {"paths", "allow_all", "allow_users", "allow_groups", "deny_users", "deny_groups", "tags"};
    private static final String[] VIEW = {"query", "tags", "is_public"};
    private static final String[] ROLE = {"create_project", "manage_roles", "manage_users", "access_source_files",
        "assign_role", "change_project_settings", "create_build", "delete_build", "delete_project", "manage_modules",
        "use_local_configuration", "change_issue_status", "webapi_access", "execute_kwxsync", "allowed_status_transitions"};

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
        return switch (action) {
            case "search" -> {
                String[] fields = "true".equalsIgnoreCase(form.get("summary")) ? SUMMARY : ISSUE;
                yield issues(form, "query").stream().limit(limit(form))
                        .map(issue -> new JSONObject(issue, fields)).collect(Collectors.toList());
            }
            case "projects" -> records(store.getJSONArray("projects")).stream().map(ReviewServer::settings).collect(Collectors.toList());
            case "update_project" -> List.of(settings(update(store.getJSONArray("projects"), "name", form, SETTINGS)));
            case "delete_project" -> delete(store.getJSONArray("projects"), "name", form);
            case "project_configuration" -> {
                JSONObject project = project(form);
                yield List.of(settings(project).put("build", form.containsKey("build")
                        ? find(project.getJSONArray("builds"), "name", form.get("build"), 404).get("name") : null));
            }
            case "builds", "modules", "views", "taxonomies" -> records(list(form, action));
            case "update_build" -> List.of(update(list(form, "builds"), "name", form, "keepit"));
            case "delete_build" -> delete(list(form, "builds"), "name", form);
            case "create_module" -> List.of(create(list(form, "modules"), form, MODULE));
            case "update_module" -> List.of(update(list(form, "modules"), "name", form, MODULE));
            case "delete_module" -> delete(list(form, "modules"), "name", form);
            case "create_view" -> List.of(create(list(form, "views"), form, VIEW));
            case "update_view" -> List.of(update(list(form, "views"), "name", form, VIEW));
            case "delete_view" -> delete(list(form, "views"), "name", form);
            case "defect_types" -> where(list(form, "defect_types"), "taxonomy", form.get("taxonomy"));
            case "update_defect_type" -> List.of(update(list(form, "defect_types"), "code", form, "enabled", "severity"));
            case "issue_details" -> {
                JSONObject issue = find(list(form, "issues"), "id", form.get("id"), 404);
                JSONObject details = new JSONObject(issue, ISSUE).put("history", issue.optJSONArray("history", new JSONArray()));
                yield List.of("true".equalsIgnoreCase(form.get("include_xsync")) ? details.put("bug_tracker_id", issue.opt("bug_tracker_id")) : details);
            }
            case "update_status" -> {
                JSONArray issues = list(form, "issues");
                List<JSONObject> changed = split(form.get("ids"), ',').stream()
                        .map(id -> find(issues, "id", id.trim(), 404)).collect(Collectors.toList());
                for (JSONObject issue : changed) {
                    set(issue, form, "status", "owner", "bug_tracker_id").append("history", new JSONObject()
                            .put("user", form.get("user")).put("status", form.get("status")).put("comment", form.get("comment")));
                }
                yield List.of(new JSONObject().put("updated", changed.size()));
            }
            case "report" -> report(form);
            case "metrics" -> {
                List<JSONObject> metrics = filter(records(list(form, "metrics")), form.get("query"));
                yield (!"true".equalsIgnoreCase(form.get("aggregate")) ? metrics : values(metrics, "metric").stream()
                        .map(metric -> new JSONObject().put("metric", metric).put("value", metrics.stream()
                                .filter(record -> record.getString("metric").equals(metric)).mapToLong(record -> record.getLong("value")).sum()))
                        .collect(Collectors.toList())).stream().limit(limit(form)).collect(Collectors.toList());
            }
            case "fchurns" -> {
                int latest = Integer.parseInt(form.getOrDefault("latestBuilds", String.valueOf(Integer.MAX_VALUE)));
                yield where(list(form, "churns"), "component", form.get("component")).stream().map(churn -> {
                    JSONArray changes = churn.getJSONArray("changes");
                    return new JSONObject(churn, "file", "component").put("churn", IntStream
                            .range(Math.max(0, changes.length() - latest), changes.length()).mapToLong(changes::getLong).sum());
                }).collect(Collectors.toList());
            }
            case "users" -> matching(store.getJSONArray("users"), form).stream()
                    .map(user -> new JSONObject(user, "name")).collect(Collectors.toList());
            case "create_user" -> List.of(new JSONObject(create(store.getJSONArray("users"), form, "password"), "name"));
            case "delete_user" -> delete(store.getJSONArray("users"), "name", form);
            case "groups" -> matching(store.getJSONArray("groups"), form).stream()
                    .map(group -> "true".equalsIgnoreCase(form.get("list_users")) ? group : new JSONObject(group, "name"))
                    .collect(Collectors.toList());
            case "create_group", "update_group" -> {
                JSONObject group = action.equals("create_group") ? create(store.getJSONArray("groups"), form)
                        : find(store.getJSONArray("groups"), "name", form.get("name"), 404);
                if (!group.has("users") || "true".equalsIgnoreCase(form.get("remove_all"))) {
                    group.put("users", new JSONArray());
                }
                JSONArray users = group.getJSONArray("users");
                split(form.getOrDefault("users", ""), ',').stream().map(String::trim)
                        .filter(user -> !users.toList().contains(user)).forEach(users::put);
                yield List.of(group);
            }
            case "delete_group" -> delete(store.getJSONArray("groups"), "name", form);
            case "roles" -> matching(store.getJSONArray("roles"), form).stream()
                    .map(role -> new JSONObject(role, ROLE).put("name", role.get("name"))).collect(Collectors.toList());
            case "create_role" -> List.of(create(store.getJSONArray("roles"), form, ROLE));
            case "update_role_permissions" -> List.of(update(store.getJSONArray("roles"), "name", form, ROLE));
            case "delete_role" -> delete(store.getJSONArray("roles"), "name", form);
            case "role_assignments" -> records(store.getJSONArray("roles")).stream()
                    .map(role -> new JSONObject().put("name", role.get("name")).put("assignments",
                            records(role.optJSONArray("assignments", new JSONArray())).stream()
                                    .filter(assignment -> contains(assignment.getString("account"), form.get("search")))
                                    .collect(Collectors.toList())))
                    .collect(Collectors.toList());
            case "update_role_assignment" -> {
                JSONObject role = find(store.getJSONArray("roles"), "name", form.get("name"), 404);
                JSONObject assignment = set(new JSONObject(), form, "account", "group", "project");
                List<JSONObject> assignments = records(role.optJSONArray("assignments", new JSONArray()));
                assignments.removeIf(assignment::similar);
                if (!"true".equalsIgnoreCase(form.get("remove"))) {
                    assignments.add(assignment);
                }
                yield List.of(role.put("assignments", assignments));
            }
            case "version" -> List.of(store.getJSONObject("version"));
            case "license_count" -> where(store.getJSONArray("licenses"), "feature", form.get("feature"));
            case "import_project", "import_server_configuration" -> {
                JSONArray tasks = store.getJSONArray("tasks");
                JSONObject task = set(new JSONObject().put("id", tasks.length() + 1).put("what", action), form,
                        "project", "sourceURL", "sourceAdmin");
                tasks.put(task);
                yield List.of(task);
            }
            case "import_status" -> records(store.getJSONArray("tasks")).stream()
                    .filter(task -> task.getString("what").startsWith("import_")).collect(Collectors.toList());
            case "task_status" -> records(store.getJSONArray("tasks"));
            default -> throw new Refused(400, "unknown action: " + action);
        };
    }

    private JSONObject project(Map<String, String> form) {
        return find(store.getJSONArray("projects"), "name", form.get("project"), 404);
    }

    private JSONArray list(Map<String, String> form, String name) {
        return project(form).getJSONArray(name);
    }

    /** The project's issues that pass the query under that name and the query of the named view. */
    private List<JSONObject> issues(Map<String, String> form, String query) {
        JSONObject project = project(form);
        return filter(records(project.getJSONArray("issues")), form.getOrDefault(query, "") + " " + (form.containsKey("view")
                ? find(project.getJSONArray("views"), "name", form.get("view"), 404).getString("query") : ""));
    }

    /** Counts the issues by the value of their field x, and of their field y when it is given. */
    private List<JSONObject> report(Map<String, String> form) {
        List<JSONObject> issues = issues(form, "filterQuery");
        String x = form.get("x");
        String y = form.get("y");
        List<String> rows = values(issues, x);
        List<String> columns = y == null ? List.of("") : values(issues, y);
        JSONArray data = new JSONArray();
        for (String row : rows) {
            JSONArray counts = new JSONArray();
            for (String column : columns) {
                counts.put(String.valueOf(issues.stream()
                        .filter(issue -> field(issue, x).equals(row) && (y == null || field(issue, y).equals(column))).count()));
            }
            data.put(y == null ? counts.get(0) : counts);
        }
        JSONObject report = new JSONObject().put("rows", names(rows)).put("data", data);
        return List.of(y == null ? report : report.put("columns", names(columns)));
    }

    /** The records whose name contains the form's search, case ignored, at most its limit of them. */
    private static List<JSONObject> matching(JSONArray list, Map<String, String> form) {
        return records(list).stream().filter(record -> contains(record.getString("name"), form.get("search")))
                .limit(limit(form)).collect(Collectors.toList());
    }

    private static boolean contains(String text, String search) {
        return search == null || text.toLowerCase().contains(search.toLowerCase());
    }

    private static long limit(Map<String, String> form) {
        return Long.parseLong(form.getOrDefault("limit", String.valueOf(Long.MAX_VALUE)));
    }

    private static JSONObject settings(JSONObject project) {
        return new JSONObject(project, SETTINGS).put("name", project.get("name"));
    }

    /** Adds a record named by the form's name, with the fields of the form among those given. */
    static JSONObject create(JSONArray list, Map<String, String> form, String... fields) {
        unused(list, "name", form.get("name"));
        JSONObject record = new JSONObject().put("name", form.get("name"));
        list.put(record);
        return set(record, form, fields);
    }

    /** Sets the fields of the form among those given on the record its key names; new_name renames it. */
    static JSONObject update(JSONArray list, String key, Map<String, String> form, String... fields) {
        JSONObject record = find(list, key, form.get(key), 404);
        if (form.containsKey("new_name")) {
            unused(list, key, form.get("new_name"));
            record.put(key, form.get("new_name"));
        }
        return set(record, form, fields);
    }

    static List<JSONObject> delete(JSONArray list, String key, Map<String, String> form) {
        list.remove(records(list).indexOf(find(list, key, form.get(key), 404)));
        return List.of();
    }

    static void unused(JSONArray list, String key, String name) {
        if (records(list).stream().anyMatch(record -> record.optString(key).equals(name))) {
            throw new Refused(400, key + " exists already: " + name);
        }
    }

    static JSONObject set(JSONObject record, Map<String, String> form, String... fields) {
        for (String field : fields) {
            if (form.containsKey(field)) {
                record.put(field, JSONObject.stringToValue(form.get(field)));
            }
        }
        return record;
    }

    /** The records whose field is value; all of them when value is null. */
    static List<JSONObject> where(JSONArray list, String field, String value) {
        return records(list).stream().filter(record -> value == null || value.equals(record.optString(field)))
                .collect(Collectors.toList());
    }

    /** The distinct values of the records' field, in the order they first appear. */
    static List<String> values(List<JSONObject> records, String name) {
        return records.stream().map(record -> field(record, name)).distinct().collect(Collectors.toList());
    }

    static JSONArray names(List<String> values) {
        JSONArray names = new JSONArray();
        for (int i = 0; i < values.size(); i++) {
            names.put(new JSONObject().put("id", i + 1).put("name", values.get(i)));
        }
        return names;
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
