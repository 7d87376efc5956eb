/*
 * Stand-in for the chat server that the app talks to, which cannot be had here. It serves the v1
 * API that ApiClient calls, on 127.0.0.1, with its state in memory, seeded at start from
 * stubs/seed.txt and the avatars beside it. Answers use the short keys of the compact envelope,
 * {"s":true,"d":...}; API errors come back with HTTP 200 as {"s":false,"er":{"c":..,"m":..}}.
 *
 * Run: java chatserver.ChatServer [port] [--seed DIR] [--min-version V] [--maintenance MESSAGE]
 */
package chatserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChatServer {

    public static class User {
        public int id;
        public String username, email, password, name, bio, country, avatar;
        public boolean verified;
        public int followers, following;
        public long lastActivity;
    }

    public static class Group {
        public int id;
        public String name;
        public List<Integer> members = new ArrayList<>();
    }

    public static class Message {
        public int id, senderId, replyTo;
        /** "dm:LOW:HIGH" with the two user ids, or "group:ID". */
        public String chat;
        public String body = "", image, type = "text";
        public boolean system;
        public long createdAt;
        public Set<Integer> readBy = new HashSet<>();
    }

    /** An API error, sent as the error envelope. */
    static class ApiError extends Exception {
        final String code;

        ApiError(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    public final Map<Integer, User> users = new LinkedHashMap<>();
    public final Map<Integer, Group> groups = new LinkedHashMap<>();
    public final List<Message> messages = new ArrayList<>();
    /** token -> user id */
    public final Map<String, Integer> tokens = new HashMap<>();
    /** "LOW:HIGH" pairs of friends, "FROM>TO" pending requests, "BLOCKER!BLOCKED" blocks. */
    public final Set<String> relations = new HashSet<>();
    /** reset code -> user id, removed once used */
    public final Map<String, Integer> resetCodes = new HashMap<>();
    /** path under /files/ -> bytes */
    public final Map<String, byte[]> files = new HashMap<>();
    public String minVersion = "0";
    /** Maintenance is on while this is not empty. */
    public String maintenance = "";

    private final Map<String, Integer> dmIds = new HashMap<>();
    private final Random random = new Random();
    private int nextUserId = 1;
    private int nextMessageId = 1;
    private HttpServer http;

    public ChatServer(File seedDir) throws IOException {
        long time = now() - 3600;
        for (String line : Files.readAllLines(new File(seedDir, "seed.txt").toPath(), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#")) continue;
            String kind = line.substring(0, line.indexOf(' '));
            String[] f = line.substring(kind.length() + 1).split("\\|", -1);
            if (kind.equals("min_version")) {
                minVersion = f[0];
            } else if (kind.equals("user")) {
                User u = addUser(f[0], f[1], f[2], f[3]);
                u.bio = f[4];
                u.country = f[5];
                u.verified = f[6].equals("1");
                u.followers = Integer.parseInt(f[7]);
                u.following = Integer.parseInt(f[8]);
                if (!f[9].isEmpty()) {
                    u.avatar = "avatars/" + f[9];
                    files.put(u.avatar, Files.readAllBytes(new File(seedDir, u.avatar).toPath()));
                }
            } else if (kind.equals("group")) {
                Group g = new Group();
                g.id = Integer.parseInt(f[0]);
                g.name = f[1];
                for (String member : f[2].split(",")) g.members.add(byName(member).id);
                groups.put(g.id, g);
            } else if (kind.equals("friends")) {
                relations.add(pair(byName(f[0]).id, byName(f[1]).id));
            } else if (kind.equals("message")) {
                String chat = f[0];
                if (chat.startsWith("dm:")) {
                    String[] two = chat.substring(3).split(",");
                    chat = dmKey(byName(two[0]).id, byName(two[1]).id);
                }
                Message m = addMessage(chat, f[1].equals("-") ? 0 : byName(f[1]).id, f[2], null, 0);
                m.system = f[1].equals("-");
                m.createdAt = time += 60;
            }
        }
    }

    public int start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = 8080;
        File seed = new File("stubs");
        String minVersion = null, maintenance = null;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--seed")) seed = new File(args[++i]);
            else if (args[i].equals("--min-version")) minVersion = args[++i];
            else if (args[i].equals("--maintenance")) maintenance = args[++i];
            else port = Integer.parseInt(args[i]);
        }
        ChatServer server = new ChatServer(seed);
        if (minVersion != null) server.minVersion = minVersion;
        if (maintenance != null) server.maintenance = maintenance;
        System.out.println("Chat server stand-in listening on http://127.0.0.1:" + server.start(port));
    }

    // ---- HTTP ----

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = readAll(ex.getRequestBody());
            if (path.startsWith("/files/")) {
                byte[] data = files.get(path.substring(7));
                send(ex, data != null ? 200 : 404, data != null ? data : new byte[0], "image/png");
                return;
            }
            Map<String, String> query = parseForm(ex.getRequestURI().getRawQuery());
            String contentType = ex.getRequestHeaders().getFirst("Content-Type");
            Map<String, String> form;
            byte[][] upload = new byte[1][];
            if (contentType != null && contentType.startsWith("multipart/form-data")) {
                form = parseMultipart(body, contentType.substring(contentType.indexOf("boundary=") + 9), upload);
            } else {
                form = parseForm(new String(body, StandardCharsets.UTF_8));
            }
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : "";
            Integer me = tokens.get(token);
            if (me != null) users.get(me).lastActivity = now();
            String base = "http://" + ex.getRequestHeaders().getFirst("Host");
            Map<String, Object> reply;
            try {
                reply = route(ex.getRequestMethod(), path, query, form, upload[0], me == null ? null : users.get(me), token, base);
            } catch (ApiError e) {
                reply = obj("s", false, "er", obj("c", e.code, "m", e.getMessage()));
            }
            send(ex, 200, toJson(reply).getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, new byte[0], "text/plain");
        }
    }

    private static void send(HttpExchange ex, int status, byte[] data, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(data);
        }
    }

    private Map<String, Object> route(String method, String path, Map<String, String> q, Map<String, String> f,
                                      byte[] image, User me, String token, String base) throws ApiError {
        String[] p = path.replaceAll("^/+|/+$", "").split("/");
        String route = method + " " + path;
        if (route.equals("GET /v1/app/status")) {
            return ok(obj("m", !maintenance.isEmpty(), "mmg", maintenance,
                    "upr", compareVersions(q.getOrDefault("version", "0"), minVersion) < 0));
        }
        if (route.equals("POST /v1/auth/register")) return ok(register(f));
        if (route.equals("POST /v1/auth/login")) {
            String login = f.getOrDefault("username", "");
            for (User u : users.values()) {
                if ((u.username.equalsIgnoreCase(login) || u.email.equalsIgnoreCase(login))
                        && u.password.equals(f.get("password"))) {
                    return ok(session(u));
                }
            }
            throw new ApiError("invalid_credentials", "Wrong username or password.");
        }
        if (route.equals("POST /v1/auth/forgot-password")) {
            for (User u : users.values()) {
                if (u.email.equalsIgnoreCase(f.getOrDefault("email", ""))) {
                    String code = String.valueOf(100000 + random.nextInt(900000));
                    resetCodes.put(code, u.id);
                    System.out.println("Password reset code for " + u.email + ": " + code);
                    return ok(obj("sent", true));
                }
            }
            throw new ApiError("not_found", "No account uses that email.");
        }
        if (route.equals("POST /v1/auth/reset-password")) {
            Integer id = resetCodes.remove(f.getOrDefault("token", ""));
            String password = f.getOrDefault("new_password", "");
            if (id == null) throw new ApiError("invalid_token", "The reset code is wrong or already used.");
            if (password.length() < 6) throw new ApiError("weak_password", "The password needs 6 characters or more.");
            users.get(id).password = password;
            return ok(obj("reset", true));
        }

        if (me == null) throw new ApiError("unauthorized", "Please sign in again.");
        if (route.equals("POST /v1/auth/logout") || route.equals("POST /v1/auth/logout-all")) {
            boolean all = route.endsWith("all");
            tokens.remove(token);
            if (all) tokens.values().removeIf(id -> id == me.id);
            return ok(obj("all", all));
        }
        if (route.equals("GET /v1/messenger/threads")) return ok(page(threads(me, base), q));
        if (p.length == 6 && p[1].equals("messenger") && p[2].equals("threads") && p[5].equals("messages")) {
            String chat = chatKey(me, p[3], parseId(p[4]));
            if (method.equals("POST")) return ok(toJson(post(me, chat, f, image), base));
            int after = Integer.parseInt(q.getOrDefault("after_id", "0"));
            List<Object> list = new ArrayList<>();
            for (Message m : messages) {
                if (!m.chat.equals(chat)) continue;
                if (m.senderId != me.id) m.readBy.add(me.id);
                if (m.id > after) list.add(toJson(m, base));
            }
            Map<String, Object> reply = ok(list);
            if (chat.startsWith("group:")) reply.put("mc", groups.get(parseId(p[4])).members.size());
            return reply;
        }
        if (route.equals("GET /v1/messenger/online")) {
            return people(q, base, u -> u != me && u.lastActivity >= now() - 120);
        }
        if (route.equals("GET /v1/friends")) return people(q, base, u -> relations.contains(pair(me.id, u.id)));
        if (p.length == 4 && p[1].equals("friends") && method.equals("POST")) {
            return ok(obj("status", friendAction(me, other(p[2]).id, p[3])));
        }
        if (route.equals("GET /v1/search")) {
            String text = q.getOrDefault("query", "").toLowerCase();
            return people(q, base,
                    u -> u != me && (u.username.toLowerCase().contains(text) || u.name.toLowerCase().contains(text)));
        }
        if (p.length == 3 && p[1].equals("users") && method.equals("GET")) {
            for (User u : users.values()) {
                if (u.username.equalsIgnoreCase(p[2])) return ok(profile(me, u, base));
            }
            throw new ApiError("not_found", "No such user.");
        }
        if (p.length == 3 && p[1].equals("block")) {
            String block = me.id + "!" + other(p[2]).id;
            if (method.equals("POST")) relations.add(block);
            else relations.remove(block);
            return ok(obj("blocked", method.equals("POST")));
        }
        throw new ApiError("not_found", "Unknown endpoint " + method + " " + path);
    }

    // ---- Accounts ----

    private Map<String, Object> register(Map<String, String> f) throws ApiError {
        String username = f.getOrDefault("username", "");
        String email = f.getOrDefault("email", "");
        if (username.isEmpty() || email.isEmpty() || f.getOrDefault("password", "").isEmpty()
                || f.getOrDefault("first_name", "").isEmpty()) {
            throw new ApiError("missing_fields", "Please fill all required fields.");
        }
        for (User u : users.values()) {
            if (u.username.equalsIgnoreCase(username)) throw new ApiError("username_taken", "That username is taken.");
            if (u.email.equalsIgnoreCase(email)) throw new ApiError("email_taken", "That email is already registered.");
        }
        User u = addUser(username, email, f.get("password"), f.get("first_name"));
        u.bio = "";
        u.country = "";
        return session(u);
    }

    private User addUser(String username, String email, String password, String name) {
        User u = new User();
        u.id = nextUserId++;
        u.username = username;
        u.email = email;
        u.password = password;
        u.name = name;
        users.put(u.id, u);
        return u;
    }

    private Map<String, Object> session(User u) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, u.id);
        u.lastActivity = now();
        return obj("tok", token, "u", obj("i", u.id, "un", u.username, "n", u.name, "vf", u.verified));
    }

    private User byName(String username) {
        for (User u : users.values()) {
            if (u.username.equals(username)) return u;
        }
        throw new IllegalArgumentException("seed names an unknown user: " + username);
    }

    private User other(String id) throws ApiError {
        User u = users.get(parseId(id));
        if (u == null) throw new ApiError("not_found", "No such user.");
        return u;
    }

    // ---- Friends ----

    private String friendAction(User me, int other, String action) throws ApiError {
        String friends = pair(me.id, other);
        if (action.equals("add")) {
            if (relations.remove(other + ">" + me.id)) {
                relations.add(friends);
                return "friends";
            }
            if (!relations.contains(friends)) relations.add(me.id + ">" + other);
            return relations.contains(friends) ? "friends" : "pending";
        }
        if (action.equals("cancel")) {
            relations.remove(me.id + ">" + other);
            return "none";
        }
        if (action.equals("unfriend")) {
            relations.remove(friends);
            return "none";
        }
        throw new ApiError("bad_action", "Unknown friend action.");
    }

    /** One page of the users that pass the filter, as list entries. */
    private Map<String, Object> people(Map<String, String> q, String base, Predicate<User> keep) {
        List<Object> list = new ArrayList<>();
        for (User u : users.values()) {
            if (keep.test(u)) list.add(person(u, base));
        }
        return ok(page(list, q));
    }

    private Map<String, Object> person(User u, String base) {
        return obj("i", u.id, "un", u.username, "n", u.name, "av", avatarUrl(u, base), "vf", u.verified,
                "la", u.lastActivity);
    }

    private Map<String, Object> profile(User me, User u, String base) {
        int friendCount = 0;
        for (User other : users.values()) {
            if (relations.contains(pair(u.id, other.id))) friendCount++;
        }
        String status = relations.contains(pair(me.id, u.id)) ? "1"
                : relations.contains(me.id + ">" + u.id) ? "0" : null;
        return obj("i", u.id, "un", u.username, "n", u.name, "vf", u.verified, "bio", u.bio, "ctr", u.country,
                "frc", friendCount, "flc", u.followers, "fgc", u.following, "av", avatarUrl(u, base),
                "fst", status, "ibm", relations.contains(me.id + "!" + u.id));
    }

    private static String pair(int a, int b) {
        return Math.min(a, b) + ":" + Math.max(a, b);
    }

    // ---- Messages ----

    private String chatKey(User me, String type, int id) throws ApiError {
        if (type.equals("dm")) return dmKey(me.id, other(String.valueOf(id)).id);
        Group g = groups.get(id);
        if (!type.equals("group") || g == null) throw new ApiError("not_found", "No such chat.");
        if (!g.members.contains(me.id)) throw new ApiError("forbidden", "You are not a member of this group.");
        return "group:" + id;
    }

    public String dmKey(int a, int b) {
        String key = "dm:" + pair(a, b);
        if (!dmIds.containsKey(key)) dmIds.put(key, 100 + dmIds.size());
        return key;
    }

    private Message post(User me, String chat, Map<String, String> f, byte[] image) throws ApiError {
        String body = f.getOrDefault("body", "").trim();
        if (body.isEmpty() && image == null) throw new ApiError("empty", "The message is empty.");
        if (chat.startsWith("dm:") && relations.contains(otherIn(chat, me.id) + "!" + me.id)) {
            throw new ApiError("blocked", "You cannot message this user.");
        }
        return addMessage(chat, me.id, body, image, Integer.parseInt(f.getOrDefault("reply_to_id", "0")));
    }

    /** The other user of a direct chat, or 0 when the user is not in it. */
    private static int otherIn(String dmChat, int me) {
        String[] ids = dmChat.substring(3).split(":");
        int a = Integer.parseInt(ids[0]), b = Integer.parseInt(ids[1]);
        return a == me ? b : b == me ? a : 0;
    }

    public Message addMessage(String chat, int sender, String body, byte[] image, int replyTo) {
        Message m = new Message();
        m.id = nextMessageId++;
        m.chat = chat;
        m.senderId = sender;
        m.body = body;
        m.replyTo = replyTo;
        m.createdAt = now();
        if (image != null) {
            m.type = "image";
            m.image = "uploads/" + m.id + ".jpg";
            files.put(m.image, image);
        }
        messages.add(m);
        return m;
    }

    private Map<String, Object> toJson(Message m, String base) {
        User sender = users.get(m.senderId);
        boolean read = false;
        for (int reader : m.readBy) read |= reader != m.senderId;
        return obj("i", m.id, "sid", m.senderId, "sn", sender == null ? "" : sender.name,
                "sun", sender == null ? "" : sender.username, "bd", m.body,
                "iu", m.image == null ? null : base + "/files/" + m.image, "mt", m.type, "ir", read, "ie", false,
                "isy", m.system, "rid", m.replyTo, "ca", m.createdAt);
    }

    /** The user's direct and group threads, the one with the newest message first. */
    private List<Object> threads(User me, String base) {
        Map<String, Message> last = new LinkedHashMap<>();
        Map<String, Integer> unread = new HashMap<>();
        for (Group g : groups.values()) {
            if (g.members.contains(me.id)) last.put("group:" + g.id, null);
        }
        for (Message m : messages) {
            boolean mine = m.chat.startsWith("dm:") ? otherIn(m.chat, me.id) != 0 : last.containsKey(m.chat);
            if (!mine) continue;
            last.put(m.chat, m);
            if (m.senderId != me.id && !m.readBy.contains(me.id)) unread.merge(m.chat, 1, Integer::sum);
        }
        List<Map.Entry<String, Message>> entries = new ArrayList<>(last.entrySet());
        entries.sort((a, b) -> Integer.compare(b.getValue() == null ? 0 : b.getValue().id,
                a.getValue() == null ? 0 : a.getValue().id));
        List<Object> list = new ArrayList<>();
        for (Map.Entry<String, Message> e : entries) {
            Message m = e.getValue();
            Map<String, Object> t;
            if (e.getKey().startsWith("group:")) {
                Group g = groups.get(Integer.parseInt(e.getKey().substring(6)));
                t = obj("ty", "group", "ci", g.id, "ou", 0, "n", g.name, "mc", g.members.size());
            } else {
                User o = users.get(otherIn(e.getKey(), me.id));
                t = obj("ty", "dm", "ci", dmIds.get(e.getKey()), "ou", o.id, "un", o.username, "n", o.name,
                        "av", avatarUrl(o, base), "on", o.lastActivity >= now() - 120);
            }
            t.put("lmsg", m == null ? "" : m.body);
            t.put("lmt", m == null ? "text" : m.type);
            t.put("lt", m == null ? 0 : m.createdAt);
            t.put("uc", unread.getOrDefault(e.getKey(), 0));
            list.add(t);
        }
        return list;
    }

    // ---- Helpers ----

    private static String avatarUrl(User u, String base) {
        return u.avatar == null ? "" : base + "/files/" + u.avatar;
    }

    private static List<Object> page(List<Object> list, Map<String, String> q) {
        int size = 20;
        int from = (Integer.parseInt(q.getOrDefault("page", "1")) - 1) * size;
        return from >= list.size() ? new ArrayList<>() : list.subList(Math.max(0, from), Math.min(list.size(), from + size));
    }

    private static int parseId(String s) throws ApiError {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            throw new ApiError("not_found", "Bad id " + s);
        }
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
            if (d != 0) return d;
        }
        return 0;
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static Map<String, Object> ok(Object data) {
        return obj("s", true, "d", data);
    }

    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    private static Map<String, String> parseForm(String s) {
        Map<String, String> m = new HashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String kv : s.split("&")) {
            int eq = kv.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? kv : kv.substring(0, eq), StandardCharsets.UTF_8);
            m.put(key, eq < 0 ? "" : URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    /** Text parts go into the returned map; the one file part's bytes go into upload[0]. */
    private static Map<String, String> parseMultipart(byte[] body, String boundary, byte[][] upload) {
        Map<String, String> m = new HashMap<>();
        // ISO-8859-1 maps each byte to one char and back, so binary parts survive the split.
        String raw = new String(body, StandardCharsets.ISO_8859_1);
        Pattern name = Pattern.compile("name=\"([^\"]*)\"");
        for (String part : raw.split(Pattern.quote("--" + boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0) continue;
            String headers = part.substring(0, headerEnd);
            byte[] content = part.substring(headerEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            Matcher n = name.matcher(headers);
            if (!n.find()) continue;
            if (headers.contains("filename=")) upload[0] = content;
            else m.put(n.group(1), new String(content, StandardCharsets.UTF_8));
        }
        return m;
    }

    static String toJson(Object o) {
        StringBuilder sb = new StringBuilder();
        if (o == null) {
            sb.append("null");
        } else if (o instanceof String) {
            sb.append('"');
            for (char c : ((String) o).toCharArray()) {
                if (c == '"' || c == '\\') sb.append('\\').append(c);
                else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                else sb.append(c);
            }
            sb.append('"');
        } else if (o instanceof Map) {
            sb.append('{');
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                if (sb.length() > 1) sb.append(',');
                sb.append(toJson(e.getKey())).append(':').append(toJson(e.getValue()));
            }
            sb.append('}');
        } else if (o instanceof Collection) {
            sb.append('[');
            for (Object item : (Collection<?>) o) {
                if (sb.length() > 1) sb.append(',');
                sb.append(toJson(item));
            }
            sb.append(']');
        } else {
            sb.append(o);
        }
        return sb.toString();
    }
}
