// Stand-in for the fleet API server (fleet-api.example, fleet.example): in memory, on 127.0.0.1.
package device;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the fleet API (https://fleet-api.example/api/... and
 * https://fleet.example/api/user_devices): a small working HTTP server on 127.0.0.1 (ephemeral
 * port) that keeps everything in memory and answers as the app's code reads it. FleetRouting sends
 * the app's URLs here.
 *
 * Public API: start() (once per class loader; always re-points the routing here), get(), port(),
 * reset(), addAnnouncement(title, body, content), addUser(...), dump(), received(collection),
 * failNext(status) (the next request only), setFailure(status) (every request until
 * setFailure(0)).
 *
 * received(collection) returns copies of the stored rows. Collections: "users" (no passwords),
 * "devices", "events", "announcements", "videos", "accidents", "uploads", "password_resets",
 * "password_changes", "requests" (method, host, path, status of every request answered).
 *
 * Endpoints (JSON bodies; all but register, login and password_resets need
 * "Authorization: Token token=..."; 401 replies carry the reason under "errors" and "message"):
 *   POST  /api/register           forename, surname, email, telephone_number, vehicle_registration,
 *                                 address, insurer, password, password_confirmation, promo_code,
 *                                 terms_accepted -> 201 user + access_token + current_user_device_id;
 *                                 422 {"errors":[{"messages":{forename|surname|email|...:[text]}}]}
 *                                 (the fleet runs no promotions: any promo_code is refused)
 *   POST  /api/login              email, password -> 200 user + access_token; 401
 *   POST  /api/password_resets    email -> 201 {email, message}; 422 {"email":[text]}
 *   GET   /api/users/{id}         -> user (license always false)
 *   PUT   /api/users/{id}         same fields as register minus passwords -> user; 422 as register
 *   POST  /api/users/{id}/password  current_password, new_password, new_password_confirmation
 *   POST  /api/user_devices       token, app_version, system_name, system_version, device_model -> {id,..}
 *   PATCH /api/user_devices/{id}  same fields -> {id,..}
 *   POST  /api/user_events        event_time, description, event_type_const -> {id,..}
 *   GET   /api/messages           -> [{id, title, body, content, expires, created_at}] unexpired, newest first
 *   POST  /api/videos             uuid, accident_uuid, latitude, longitude, start_time, file_name,
 *                                 speeds:[{uuid, speed, start, end}] -> {id, uuid, speed_count}
 *   POST  /api/videos/{uuid}/file          multipart: video_uuid, file -> {id, video_uuid, file_name, size}
 *   POST  /api/accidents          uuid, video_uuid, registration,
 *                                 drivers:[{uuid, name, registration, insurer, policy_number}],
 *                                 witnesses:[{uuid, first_name, surname, address, contact, postcode}],
 *                                 photos:[{uuid, kind}] -> {id, uuid}
 *   POST  /api/accidents/{uuid}/photos     multipart: accident_uuid, photo_uuid,
 *                                 kind (your_vehicle|other_vehicle|road), file -> {id, photo_uuid, kind, size}
 */
public final class FleetServer {

    private static final String[] COLLECTIONS = {"users", "devices", "events", "announcements", "videos",
            "accidents", "uploads", "password_resets", "password_changes", "requests"};
    private static final List<String> PHOTO_KINDS = Arrays.asList("your_vehicle", "other_vehicle", "road");
    private static final DateTimeFormatter ISO =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).withZone(ZoneOffset.UTC);
    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");
    private static final Pattern TOKEN = Pattern.compile("Token token=\"?([^\",\\s]*)\"?");
    private static final int MIN_PASSWORD = 8;

    private static FleetServer instance;

    private final HttpServer http;
    private final ExecutorService executor;
    private final Gson gson = new GsonBuilder().setPrettyPrinting().serializeNulls().create();
    private final Map<String, List<JsonObject>> data = new LinkedHashMap<>();
    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, String> tokens = new LinkedHashMap<>();
    private final Map<String, Integer> sequences = new HashMap<>();
    private int failOnce;
    private int failAlways;

    private FleetServer() throws IOException {
        for (String c : COLLECTIONS) {
            data.put(c, new ArrayList<>());
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "fleet-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        // The dispatcher thread inherits daemon status from the thread that starts the server.
        Thread starter = new Thread(http::start, "fleet-server-start");
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Starts the server once and (re)points the fleet hosts at it. */
    public static synchronized FleetServer start() {
        if (instance == null) {
            try {
                instance = new FleetServer();
            } catch (IOException e) {
                throw new IllegalStateException("fleet server did not start", e);
            }
        }
        FleetRouting.install(instance.port());
        return instance;
    }

    /** The started server, or null before start(). */
    public static FleetServer get() {
        return instance;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public synchronized void reset() {
        for (List<JsonObject> rows : data.values()) {
            rows.clear();
        }
        passwords.clear();
        tokens.clear();
        sequences.clear();
        failOnce = 0;
        failAlways = 0;
    }

    /** Stores a fleet announcement (expires in 30 days, created now) and returns its id. */
    public synchronized String addAnnouncement(String title, String body, String content) {
        Instant now = Instant.now();
        JsonObject a = new JsonObject();
        a.addProperty("id", next("announcements"));
        a.addProperty("title", title);
        a.addProperty("body", body);
        a.addProperty("content", content);
        a.addProperty("expires", ISO.format(now.plus(30, ChronoUnit.DAYS)));
        a.addProperty("created_at", ISO.format(now));
        data.get("announcements").add(a);
        return a.get("id").getAsString();
    }

    /** Stores a user as a registration would (no validation) and returns its id. */
    public synchronized String addUser(String forename, String surname, String email, String password,
                                       String registration) {
        JsonObject u = new JsonObject();
        u.addProperty("forename", forename);
        u.addProperty("surname", surname);
        u.addProperty("email", email);
        u.addProperty("telephone_number", "07700900000");
        u.addProperty("vehicle_registration", registration);
        u.addProperty("address", "1 Fleet Street");
        u.addProperty("insurer", "");
        return createUser(u, password).get("id").getAsString();
    }

    /** Pretty JSON of everything held, for humans. */
    public synchronized String dump() {
        JsonObject all = new JsonObject();
        for (Map.Entry<String, List<JsonObject>> e : data.entrySet()) {
            JsonArray rows = new JsonArray();
            for (JsonObject row : e.getValue()) {
                rows.add(row);
            }
            all.add(e.getKey(), rows);
        }
        JsonObject tokenRows = new JsonObject();
        for (Map.Entry<String, String> t : tokens.entrySet()) {
            tokenRows.addProperty(t.getKey(), t.getValue());
        }
        all.add("tokens", tokenRows);
        return gson.toJson(all);
    }

    /** Copies of the rows of one collection (see the class comment); empty for an unknown name. */
    public synchronized List<JsonObject> received(String collection) {
        List<JsonObject> copy = new ArrayList<>();
        for (JsonObject row : data.getOrDefault(collection, new ArrayList<>())) {
            copy.add(row.deepCopy());
        }
        return copy;
    }

    /** The next request is answered with this status (and no effect). */
    public synchronized void failNext(int status) {
        failOnce = status;
    }

    /** Every request is answered with this status until setFailure(0). */
    public synchronized void setFailure(int status) {
        failAlways = status;
    }

    // ---- HTTP ----

    private static final class Request {
        String method;
        String host;
        String path;
        Headers headers;
        byte[] body;
        String userId;

        JsonObject json() {
            if (body.length == 0) {
                return new JsonObject();
            }
            JsonElement e = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
            if (!e.isJsonObject()) {
                throw new IllegalArgumentException("JSON object expected");
            }
            return e.getAsJsonObject();
        }
    }

    private static final class Reply {
        final int status;
        final JsonElement body;

        Reply(int status, JsonElement body) {
            this.status = status;
            this.body = body;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Request req = new Request();
        req.method = exchange.getRequestMethod();
        String override = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
        if (override != null) {
            req.method = override;
        }
        req.host = exchange.getRequestHeaders().getFirst("Host");
        req.path = exchange.getRequestURI().getPath();
        req.headers = exchange.getRequestHeaders();
        try (InputStream in = exchange.getRequestBody()) {
            req.body = in.readAllBytes();
        }
        Reply reply;
        synchronized (this) {
            try {
                reply = answer(req);
            } catch (RuntimeException e) {
                reply = error(e instanceof IllegalArgumentException || e instanceof com.google.gson.JsonParseException
                        ? 400 : 500, "Bad request: " + e.getMessage());
            }
            JsonObject log = new JsonObject();
            log.addProperty("method", req.method);
            log.addProperty("host", req.host);
            log.addProperty("path", exchange.getRequestURI().toString());
            log.addProperty("status", reply.status);
            log.addProperty("at", now());
            data.get("requests").add(log);
        }
        byte[] bytes = reply.body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(reply.status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Reply answer(Request req) {
        // Not part of the fleet API: a status set by failNext or setFailure answers the request
        // before any routing, so nothing is stored. failOnce is cleared on every request and takes
        // precedence over failAlways, so failNext(503) with setFailure(500) gives one 503 and then
        // 500s.
        int fail = failOnce != 0 ? failOnce : failAlways;
        failOnce = 0;
        if (fail != 0) {
            return error(fail, "Simulated failure (HTTP " + fail + ")");
        }
        String[] p = req.path.replaceAll("/+$", "").split("/");
        // p[0] is "", p[1] is "api"
        if (p.length < 3 || !"api".equals(p[1])) {
            return error(404, "Not found: " + req.path);
        }
        String m = req.method;
        String resource = p[2];
        switch (resource) {
            case "register":
                return p.length == 3 && m.equals("POST") ? register(req) : notAllowed(req);
            case "login":
                return p.length == 3 && m.equals("POST") ? login(req) : notAllowed(req);
            case "password_resets":
                return p.length == 3 && m.equals("POST") ? passwordReset(req) : notAllowed(req);
            default:
                break;
        }
        Reply denied = authenticate(req);
        if (denied != null) {
            return denied;
        }
        switch (resource) {
            case "users":
                if (p.length == 4 && m.equals("GET")) {
                    return getUser(req, p[3]);
                }
                if (p.length == 4 && (m.equals("PUT") || m.equals("PATCH"))) {
                    return updateUser(req, p[3]);
                }
                if (p.length == 5 && p[4].equals("password") && m.equals("POST")) {
                    return changePassword(req, p[3]);
                }
                return notAllowed(req);
            case "user_devices":
                if (p.length == 3 && m.equals("POST")) {
                    return saveDevice(req, null);
                }
                if (p.length == 4 && (m.equals("PATCH") || m.equals("PUT"))) {
                    return saveDevice(req, p[3]);
                }
                return notAllowed(req);
            case "user_events":
                return p.length == 3 && m.equals("POST") ? userEvent(req) : notAllowed(req);
            case "messages":
                return p.length == 3 && m.equals("GET") ? messages() : notAllowed(req);
            case "videos":
                if (p.length == 3 && m.equals("POST")) {
                    return video(req);
                }
                if (p.length == 5 && p[4].equals("file") && m.equals("POST")) {
                    return videoFile(req, p[3]);
                }
                return notAllowed(req);
            case "accidents":
                if (p.length == 3 && m.equals("POST")) {
                    return accident(req);
                }
                if (p.length == 5 && p[4].equals("photos") && m.equals("POST")) {
                    return accidentPhoto(req, p[3]);
                }
                return notAllowed(req);
            default:
                return error(404, "Not found: " + req.path);
        }
    }

    // ---- accounts ----

    private Reply register(Request req) {
        JsonObject in = req.json();
        Map<String, List<String>> errors = validateUser(in, null);
        String password = str(in, "password");
        if (password.isEmpty()) {
            add(errors, "password", "Password can't be blank");
        } else if (password.length() < MIN_PASSWORD) {
            add(errors, "password", "Password is too short (minimum is " + MIN_PASSWORD + " characters)");
        }
        if (!str(in, "password_confirmation").equals(password)) {
            add(errors, "password_confirmation", "Password confirmation doesn't match Password");
        }
        if (!str(in, "promo_code").trim().isEmpty()) {
            add(errors, "promo_code", "Promo code is invalid");
        }
        if (!errors.isEmpty()) {
            return invalid(errors);
        }
        JsonObject user = createUser(in, password);
        JsonObject device = new JsonObject();
        device.addProperty("id", next("devices"));
        device.addProperty("user_id", user.get("id").getAsString());
        device.addProperty("created_at", now());
        data.get("devices").add(device);
        JsonObject out = publicUser(user);
        out.addProperty("access_token", issueToken(user));
        out.addProperty("current_user_device_id", device.get("id").getAsString());
        return new Reply(201, out);
    }

    private JsonObject createUser(JsonObject in, String password) {
        JsonObject user = new JsonObject();
        user.addProperty("id", next("users"));
        for (String f : new String[]{"forename", "surname", "email", "telephone_number", "vehicle_registration",
                "address", "insurer", "promo_code"}) {
            user.addProperty(f, str(in, f).trim());
        }
        user.addProperty("terms_accepted", in.has("terms_accepted") && !in.get("terms_accepted").isJsonNull()
                && in.get("terms_accepted").getAsBoolean());
        user.addProperty("license", false);
        user.addProperty("created_at", now());
        data.get("users").add(user);
        passwords.put(user.get("id").getAsString(), password);
        return user;
    }

    private Reply login(Request req) {
        JsonObject in = req.json();
        String email = str(in, "email").trim();
        String password = str(in, "password");
        if (email.isEmpty() || password.isEmpty()) {
            return error(401, "Please enter your email address and password");
        }
        JsonObject user = userByEmail(email);
        if (user == null || !password.equals(passwords.get(user.get("id").getAsString()))) {
            return error(401, "Invalid email or password");
        }
        user.addProperty("date_last_logged_in", now());
        JsonObject out = publicUser(user);
        out.addProperty("access_token", issueToken(user));
        return new Reply(200, out);
    }

    private Reply passwordReset(Request req) {
        String email = str(req.json(), "email").trim();
        JsonObject user = email.isEmpty() ? null : userByEmail(email);
        JsonObject row = new JsonObject();
        row.addProperty("id", next("password_resets"));
        row.addProperty("email", email);
        row.addProperty("user_id", user == null ? null : user.get("id").getAsString());
        row.addProperty("accepted", user != null);
        row.addProperty("at", now());
        data.get("password_resets").add(row);
        if (user == null) {
            JsonObject out = new JsonObject();
            JsonArray messages = new JsonArray();
            messages.add(email.isEmpty() ? "Please enter your email address"
                    : "We couldn't find an account with that email address");
            out.add("email", messages);
            return new Reply(422, out);
        }
        // Nothing is mailed here. A known address only gets a stored password_resets row and a 201
        // whose message says instructions were sent.
        JsonObject out = new JsonObject();
        out.addProperty("email", email);
        out.addProperty("message", "Password reset instructions have been sent to " + email);
        return new Reply(201, out);
    }

    private Reply getUser(Request req, String id) {
        JsonObject user = ownUser(req, id);
        if (user == null) {
            return forbiddenOrMissing(id);
        }
        user.addProperty("date_last_checked_for_auth", now());
        JsonObject out = publicUser(user);
        out.addProperty("access_token", token(req));
        return new Reply(200, out);
    }

    private Reply updateUser(Request req, String id) {
        JsonObject user = ownUser(req, id);
        if (user == null) {
            return forbiddenOrMissing(id);
        }
        JsonObject in = req.json();
        Map<String, List<String>> errors = validateUser(in, id);
        if (!errors.isEmpty()) {
            return invalid(errors);
        }
        for (String f : new String[]{"forename", "surname", "email", "telephone_number", "vehicle_registration",
                "address", "insurer"}) {
            if (in.has(f)) {
                user.addProperty(f, str(in, f).trim());
            }
        }
        user.addProperty("updated_at", now());
        JsonObject out = publicUser(user);
        out.addProperty("access_token", token(req));
        return new Reply(200, out);
    }

    private Reply changePassword(Request req, String id) {
        JsonObject user = ownUser(req, id);
        if (user == null) {
            return forbiddenOrMissing(id);
        }
        JsonObject in = req.json();
        Map<String, List<String>> errors = new LinkedHashMap<>();
        String fresh = str(in, "new_password");
        if (!str(in, "current_password").equals(passwords.get(id))) {
            add(errors, "current_password", "Current password is incorrect");
        }
        if (fresh.isEmpty()) {
            add(errors, "new_password", "New password can't be blank");
        } else if (fresh.length() < MIN_PASSWORD) {
            add(errors, "new_password", "New password is too short (minimum is " + MIN_PASSWORD + " characters)");
        }
        if (!str(in, "new_password_confirmation").equals(fresh)) {
            add(errors, "new_password_confirmation", "New password confirmation doesn't match New password");
        }
        if (!errors.isEmpty()) {
            return invalid(errors);
        }
        passwords.put(id, fresh);
        JsonObject row = new JsonObject();
        row.addProperty("id", next("password_changes"));
        row.addProperty("user_id", id);
        row.addProperty("at", now());
        data.get("password_changes").add(row);
        JsonObject out = new JsonObject();
        out.addProperty("id", id);
        out.addProperty("message", "Your password has been updated");
        return new Reply(200, out);
    }

    /** Errors keyed by the names the fields are posted under. */
    private Map<String, List<String>> validateUser(JsonObject in, String selfId) {
        Map<String, List<String>> errors = new LinkedHashMap<>();
        if (str(in, "forename").trim().isEmpty()) {
            add(errors, "forename", "First name can't be blank");
        }
        if (str(in, "surname").trim().isEmpty()) {
            add(errors, "surname", "Surname can't be blank");
        }
        String email = str(in, "email").trim();
        JsonObject other = email.isEmpty() ? null : userByEmail(email);
        if (email.isEmpty()) {
            add(errors, "email", "Email can't be blank");
        } else if (!EMAIL.matcher(email).matches()) {
            add(errors, "email", "Email is invalid");
        } else if (other != null && !other.get("id").getAsString().equals(selfId)) {
            add(errors, "email", "Email has already been taken");
        }
        String phone = str(in, "telephone_number").trim();
        String digits = phone.replaceAll("[\\s()-]", "").replaceFirst("^\\+", "");
        if (phone.isEmpty()) {
            add(errors, "telephone_number", "Telephone number can't be blank");
        } else if (!digits.matches("\\d{7,15}")) {
            add(errors, "telephone_number", "Telephone number is invalid");
        }
        String reg = str(in, "vehicle_registration").replace(" ", "");
        if (reg.isEmpty()) {
            add(errors, "vehicle_registration", "Vehicle registration can't be blank");
        } else if (!reg.matches("[A-Za-z0-9]{2,8}")) {
            add(errors, "vehicle_registration", "Vehicle registration is invalid");
        }
        if (str(in, "address").trim().isEmpty()) {
            add(errors, "address", "Address can't be blank");
        }
        return errors;
    }

    private JsonObject publicUser(JsonObject user) {
        JsonObject out = user.deepCopy();
        out.addProperty("license", false);
        return out;
    }

    private String issueToken(JsonObject user) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, user.get("id").getAsString());
        return token;
    }

    private static String token(Request req) {
        String header = req.headers.getFirst("Authorization");
        if (header == null) {
            return "";
        }
        Matcher m = TOKEN.matcher(header);
        return m.find() ? m.group(1) : "";
    }

    private Reply authenticate(Request req) {
        String token = token(req);
        req.userId = token.isEmpty() ? null : tokens.get(token);
        if (req.userId == null) {
            return error(401, token.isEmpty() ? "You need to sign in first" : "Your session has expired, please sign in again");
        }
        return null;
    }

    private JsonObject ownUser(Request req, String id) {
        return id.equals(req.userId) ? find("users", "id", id) : null;
    }

    private Reply forbiddenOrMissing(String id) {
        return find("users", "id", id) == null ? error(404, "User not found") : error(403, "Not allowed");
    }

    private JsonObject userByEmail(String email) {
        for (JsonObject u : data.get("users")) {
            if (str(u, "email").equalsIgnoreCase(email)) {
                return u;
            }
        }
        return null;
    }

    // ---- devices, events, messages ----

    private Reply saveDevice(Request req, String id) {
        JsonObject in = req.json();
        JsonObject device;
        if (id == null) {
            device = new JsonObject();
            device.addProperty("id", next("devices"));
            device.addProperty("user_id", req.userId);
            device.addProperty("created_at", now());
        } else {
            device = find("devices", "id", id);
            if (device == null || !req.userId.equals(str(device, "user_id"))) {
                return error(404, "Device not found");
            }
        }
        if (str(in, "token").isEmpty()) {
            Map<String, List<String>> errors = new LinkedHashMap<>();
            add(errors, "token", "Token can't be blank");
            return invalid(errors);
        }
        for (String f : new String[]{"token", "app_version", "system_name", "system_version", "device_model"}) {
            if (in.has(f)) {
                device.addProperty(f, str(in, f));
            }
        }
        device.addProperty("updated_at", now());
        if (id == null) {
            data.get("devices").add(device);
        }
        return new Reply(id == null ? 201 : 200, device.deepCopy());
    }

    private Reply userEvent(Request req) {
        JsonObject in = req.json();
        Map<String, List<String>> errors = new LinkedHashMap<>();
        if (str(in, "event_type_const").isEmpty()) {
            add(errors, "event_type_const", "Event type can't be blank");
        }
        if (str(in, "event_time").isEmpty()) {
            add(errors, "event_time", "Event time can't be blank");
        }
        if (!errors.isEmpty()) {
            return invalid(errors);
        }
        JsonObject event = new JsonObject();
        event.addProperty("id", next("events"));
        event.addProperty("user_id", req.userId);
        event.addProperty("user_device_id", req.headers.getFirst("HTTP-X-WWW-user-device-id"));
        event.addProperty("event_type_const", str(in, "event_type_const"));
        event.addProperty("description", in.has("description") && !in.get("description").isJsonNull()
                ? str(in, "description") : null);
        event.addProperty("event_time", str(in, "event_time"));
        event.addProperty("received_at", now());
        data.get("events").add(event);
        return new Reply(201, event.deepCopy());
    }

    private Reply messages() {
        String now = now();
        List<JsonObject> live = new ArrayList<>();
        for (JsonObject a : data.get("announcements")) {
            if (str(a, "expires").compareTo(now) > 0) {
                live.add(a);
            }
        }
        live.sort((x, y) -> str(y, "created_at").compareTo(str(x, "created_at")));
        JsonArray out = new JsonArray();
        for (JsonObject a : live) {
            out.add(a.deepCopy());
        }
        return new Reply(200, out);
    }

    // ---- clips and accident reports ----

    private Reply video(Request req) {
        JsonObject in = req.json();
        Map<String, List<String>> errors = new LinkedHashMap<>();
        String uuid = str(in, "uuid");
        if (uuid.isEmpty()) {
            add(errors, "uuid", "Video UUID can't be blank");
        }
        if (str(in, "start_time").isEmpty()) {
            add(errors, "start_time", "Start time can't be blank");
        }
        if (!in.has("speeds") || !in.get("speeds").isJsonArray()) {
            add(errors, "speeds", "Speeds must be a list");
        } else {
            for (JsonElement s : in.getAsJsonArray("speeds")) {
                if (!s.isJsonObject() || str(s.getAsJsonObject(), "uuid").isEmpty()) {
                    add(errors, "speeds", "Each speed sample needs a uuid");
                    break;
                }
            }
        }
        if (!errors.isEmpty()) {
            return invalid(errors);
        }
        JsonObject video = find("videos", "uuid", uuid);
        if (video == null) {
            video = new JsonObject();
            video.addProperty("id", next("videos"));
            video.add("file", null);
            data.get("videos").add(video);
        }
        for (Map.Entry<String, JsonElement> e : in.entrySet()) {
            if (!e.getKey().equals("id") && !e.getKey().equals("file")) {
                video.add(e.getKey(), e.getValue().deepCopy());
            }
        }
        video.addProperty("user_id", req.userId);
        video.addProperty("received_at", now());
        JsonObject out = new JsonObject();
        out.add("id", video.get("id"));
        out.addProperty("uuid", uuid);
        out.addProperty("speed_count", in.getAsJsonArray("speeds").size());
        return new Reply(201, out);
    }

    private Reply videoFile(Request req, String uuid) {
        JsonObject video = find("videos", "uuid", uuid);
        if (video == null) {
            return error(404, "Video not found");
        }
        Multipart form = Multipart.parse(req);
        Reply bad = checkFile(form);
        if (bad != null) {
            return bad;
        }
        JsonObject upload = storeUpload(req, form, "video", "video_uuid", uuid);
        JsonObject file = new JsonObject();
        file.add("upload_id", upload.get("id"));
        file.add("file_name", upload.get("file_name"));
        file.add("size", upload.get("size"));
        video.add("file", file);
        JsonObject out = new JsonObject();
        out.add("id", upload.get("id"));
        out.addProperty("video_uuid", uuid);
        out.add("file_name", upload.get("file_name"));
        out.add("size", upload.get("size"));
        return new Reply(201, out);
    }

    private Reply accident(Request req) {
        JsonObject in = req.json();
        Map<String, List<String>> errors = new LinkedHashMap<>();
        String uuid = str(in, "uuid");
        if (uuid.isEmpty()) {
            add(errors, "uuid", "Accident UUID can't be blank");
        }
        checkList(in, "drivers", errors);
        checkList(in, "witnesses", errors);
        checkList(in, "photos", errors);
        if (!errors.isEmpty()) {
            return invalid(errors);
        }
        JsonObject accident = find("accidents", "uuid", uuid);
        if (accident == null) {
            accident = new JsonObject();
            accident.addProperty("id", next("accidents"));
            accident.add("photos_received", new JsonArray());
            data.get("accidents").add(accident);
        }
        for (Map.Entry<String, JsonElement> e : in.entrySet()) {
            if (!e.getKey().equals("id") && !e.getKey().equals("photos_received")) {
                accident.add(e.getKey(), e.getValue().deepCopy());
            }
        }
        accident.addProperty("user_id", req.userId);
        accident.addProperty("received_at", now());
        JsonObject out = new JsonObject();
        out.add("id", accident.get("id"));
        out.addProperty("uuid", uuid);
        return new Reply(201, out);
    }

    private static void checkList(JsonObject in, String key, Map<String, List<String>> errors) {
        if (!in.has(key) || !in.get(key).isJsonArray()) {
            add(errors, key, key + " must be a list");
            return;
        }
        for (JsonElement item : in.getAsJsonArray(key)) {
            if (!item.isJsonObject() || str(item.getAsJsonObject(), "uuid").isEmpty()) {
                add(errors, key, "Each of " + key + " needs a uuid");
                return;
            }
        }
    }

    private Reply accidentPhoto(Request req, String uuid) {
        JsonObject accident = find("accidents", "uuid", uuid);
        if (accident == null) {
            return error(404, "Accident not found");
        }
        Multipart form = Multipart.parse(req);
        Map<String, List<String>> errors = new LinkedHashMap<>();
        String photoUuid = form.text("photo_uuid");
        if (photoUuid.isEmpty()) {
            add(errors, "photo_uuid", "Photo UUID can't be blank");
        }
        if (!PHOTO_KINDS.contains(form.text("kind"))) {
            add(errors, "kind", "Kind must be one of " + PHOTO_KINDS);
        }
        if (!errors.isEmpty()) {
            return invalid(errors);
        }
        Reply bad = checkFile(form);
        if (bad != null) {
            return bad;
        }
        JsonObject upload = storeUpload(req, form, "accident_photo", "photo_uuid", photoUuid);
        upload.addProperty("accident_uuid", uuid);
        upload.addProperty("kind", form.text("kind"));
        JsonArray got = accident.getAsJsonArray("photos_received");
        JsonArray kept = new JsonArray();
        for (JsonElement e : got) {
            if (!photoUuid.equals(str(e.getAsJsonObject(), "uuid"))) {
                kept.add(e);
            }
        }
        JsonObject photo = new JsonObject();
        photo.addProperty("uuid", photoUuid);
        photo.addProperty("kind", form.text("kind"));
        photo.add("upload_id", upload.get("id"));
        photo.add("size", upload.get("size"));
        kept.add(photo);
        accident.add("photos_received", kept);
        JsonObject out = new JsonObject();
        out.add("id", upload.get("id"));
        out.addProperty("photo_uuid", photoUuid);
        out.addProperty("kind", form.text("kind"));
        out.add("size", upload.get("size"));
        return new Reply(201, out);
    }

    private static Reply checkFile(Multipart form) {
        Multipart.Part file = form.file();
        if (file == null || file.data.length == 0) {
            Map<String, List<String>> errors = new LinkedHashMap<>();
            add(errors, "file", "File can't be blank");
            return invalid(errors);
        }
        return null;
    }

    /** Keeps one upload per (target, key): a re-sent file replaces the earlier one. */
    private JsonObject storeUpload(Request req, Multipart form, String target, String keyName, String key) {
        List<JsonObject> uploads = data.get("uploads");
        uploads.removeIf(u -> target.equals(str(u, "target")) && key.equals(str(u, keyName)));
        Multipart.Part file = form.file();
        JsonObject upload = new JsonObject();
        upload.addProperty("id", next("uploads"));
        upload.addProperty("target", target);
        upload.addProperty(keyName, key);
        upload.addProperty("path", req.path);
        upload.addProperty("field", file.name);
        upload.addProperty("file_name", file.fileName);
        upload.addProperty("content_type", file.contentType);
        upload.addProperty("size", file.data.length);
        JsonObject fields = new JsonObject();
        for (Multipart.Part part : form.parts) {
            if (part.fileName == null) {
                fields.addProperty(part.name, new String(part.data, StandardCharsets.UTF_8));
            }
        }
        upload.add("fields", fields);
        upload.addProperty("user_id", req.userId);
        upload.addProperty("received_at", now());
        uploads.add(upload);
        return upload;
    }

    /** multipart/form-data as MultipartUploadRequest (httpmime) writes it. */
    private static final class Multipart {
        static final class Part {
            String name;
            String fileName;
            String contentType;
            byte[] data;
        }

        final List<Part> parts = new ArrayList<>();

        static Multipart parse(Request req) {
            String type = req.headers.getFirst("Content-Type");
            Matcher bm = type == null ? null : Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
            if (bm == null || !type.toLowerCase(Locale.US).startsWith("multipart/form-data") || !bm.find()) {
                throw new IllegalArgumentException("multipart/form-data expected");
            }
            byte[] body = req.body;
            byte[] first = ("--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
            byte[] delim = ("\r\n--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
            Multipart form = new Multipart();
            int pos = indexOf(body, first, 0);
            if (pos < 0) {
                throw new IllegalArgumentException("no multipart boundary in body");
            }
            pos += first.length;
            while (pos + 2 <= body.length && !(body[pos] == '-' && body[pos + 1] == '-')) {
                int headStart = pos + 2;
                int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headStart);
                int end = headEnd < 0 ? -1 : indexOf(body, delim, headEnd + 4);
                if (end < 0) {
                    throw new IllegalArgumentException("truncated multipart body");
                }
                Part part = new Part();
                for (String line : new String(body, headStart, headEnd - headStart, StandardCharsets.UTF_8).split("\r\n")) {
                    String lower = line.toLowerCase(Locale.US);
                    if (lower.startsWith("content-disposition:")) {
                        part.name = param(line, "name");
                        part.fileName = param(line, "filename");
                    } else if (lower.startsWith("content-type:")) {
                        part.contentType = line.substring(line.indexOf(':') + 1).trim();
                    }
                }
                part.data = Arrays.copyOfRange(body, headEnd + 4, end);
                form.parts.add(part);
                pos = end + delim.length;
            }
            return form;
        }

        private static String param(String header, String name) {
            Matcher m = Pattern.compile("(?:^|[;\\s])" + name + "=\"([^\"]*)\"").matcher(header);
            return m.find() ? m.group(1) : null;
        }

        private static int indexOf(byte[] hay, byte[] needle, int from) {
            outer:
            for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
                for (int j = 0; j < needle.length; j++) {
                    if (hay[i + j] != needle[j]) {
                        continue outer;
                    }
                }
                return i;
            }
            return -1;
        }

        String text(String name) {
            for (Part p : parts) {
                if (name.equals(p.name) && p.fileName == null) {
                    return new String(p.data, StandardCharsets.UTF_8);
                }
            }
            return "";
        }

        Part file() {
            for (Part p : parts) {
                if (p.fileName != null) {
                    return p;
                }
            }
            return null;
        }
    }

    // ---- helpers ----

    private String next(String collection) {
        int n = sequences.merge(collection, 1, Integer::sum);
        return String.valueOf(n);
    }

    private JsonObject find(String collection, String key, String value) {
        for (JsonObject row : data.get(collection)) {
            if (value.equals(str(row, key))) {
                return row;
            }
        }
        return null;
    }

    private static String now() {
        return ISO.format(Instant.now());
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        if (e == null || e.isJsonNull()) {
            return "";
        }
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static void add(Map<String, List<String>> errors, String key, String message) {
        errors.computeIfAbsent(key, k -> new ArrayList<>()).add(message);
    }

    private static Reply invalid(Map<String, List<String>> errors) {
        JsonObject messages = new JsonObject();
        for (Map.Entry<String, List<String>> e : errors.entrySet()) {
            JsonArray list = new JsonArray();
            for (String s : e.getValue()) {
                list.add(new JsonPrimitive(s));
            }
            messages.add(e.getKey(), list);
        }
        JsonObject entry = new JsonObject();
        entry.add("messages", messages);
        JsonArray all = new JsonArray();
        all.add(entry);
        JsonObject out = new JsonObject();
        out.add("errors", all);
        return new Reply(422, out);
    }

    private static Reply error(int status, String reason) {
        JsonObject out = new JsonObject();
        out.addProperty("errors", reason);
        out.addProperty("message", reason);
        return new Reply(status, out);
    }

    private static Reply notAllowed(Request req) {
        return error(405, req.method + " not allowed on " + req.path);
    }
}
