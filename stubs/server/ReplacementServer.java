/*
 * ReplacementServer: a stand-in for the reader server the app talks to, for runs and tests here.
 * The real server can't be had, so this one serves only the endpoints the app calls, each answer
 * computed from its own in-memory state, which is seeded from stubs/server/seed.txt (or the file
 * named by the system property "replacement.seed"). It listens on 127.0.0.1 only, is plain Java 17
 * on the JDK's own HTTP server, and uses no libraries.
 *
 *   Run:   java stubs/server/ReplacementServer.java [port]     (from the project root; prints the base URL)
 *   Tests: ReplacementServer s = ReplacementServer.start(0); ... s.baseUrl() ... s.stop();
 *
 * URLs: <base>accounts/<Name> and <base>reader/api/0/<endpoint>. Parameters come from the query
 * string and from an application/x-www-form-urlencoded body; unknown ones (AppId, AppKey, ino...)
 * are ignored. Every /reader/api/0/ call needs the header "Authorization: GoogleLogin auth=<key>",
 * else HTTP 401. Text errors are "Error=<message>\n". Accounts start on the Free plan; only the
 * test-only setPlan(...) moves one to another plan, no HTTP endpoint does.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ReplacementServer {

    static final String FREE = "Free";
    static final int MIN_PASSWORD = 4;

    /** One account. Per-account data (subscriptions, folders, tags, articles...) goes here too. */
    static final class Account {
        final int id;
        final String email;
        final String key;          // the sign-in key, a random token made when the account is made
        final long signupSec;
        String password, name;
        String plan = FREE;        // changed only by setPlan
        long planUntilSec;         // 0 on the Free plan
        int resetRequests;         // ForgotPassword calls; nothing is mailed

        Account(int id, String email, String password, String name, String key, long signupSec) {
            this.id = id; this.email = email; this.password = password; this.name = name;
            this.key = key; this.signupSec = signupSec;
        }
    }

    /** An answer: status, content type and body. */
    record Reply(int status, String type, String body) {
        static Reply text(int status, String body) { return new Reply(status, "text/plain; charset=utf-8", body); }
        static Reply error(int status, String message) { return text(status, "Error=" + message + "\n"); }
        static Reply json(Object value) { return new Reply(200, "application/json; charset=utf-8", Json.write(value)); }
    }

    // ---- state -------------------------------------------------------------------------------

    private final Map<String, Account> accounts = new LinkedHashMap<>();   // by lower-case email
    private final SecureRandom random = new SecureRandom();
    private int nextId = 1001;
    private HttpServer http;
    private ExecutorService pool;

    synchronized Account addAccount(String email, String password, String name) {
        Account a = new Account(nextId++, email, password, name, newKey(), System.currentTimeMillis() / 1000);
        accounts.put(email.toLowerCase(Locale.ROOT), a);
        return a;
    }

    Account byEmail(String email) { return email == null ? null : accounts.get(email.trim().toLowerCase(Locale.ROOT)); }

    Account byKey(String key) {
        for (Account a : accounts.values()) if (a.key.equals(key)) return a;
        return null;
    }

    private String newKey() {
        byte[] b = new byte[20];
        random.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    /** Test-only: puts an account on a plan ("Pro", "Custom", ... or back to "Free"). */
    public synchronized void setPlan(String email, String accountType) {
        Account a = byEmail(email);
        if (a == null) throw new IllegalArgumentException("no account " + email);
        a.plan = accountType;
        a.planUntilSec = FREE.equals(accountType) ? 0 : System.currentTimeMillis() / 1000 + 365L * 24 * 3600;
    }

    /** Reads the seed file; format in its header comment: account<TAB>email<TAB>password<TAB>name. */
    void loadSeed(Path file) throws IOException {
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split("\t");
            switch (f[0]) {
                case "account" -> addAccount(f[1], f[2], f[3]);
                default -> throw new IOException("unknown seed record in " + file + ": " + line);
            }
        }
    }

    // ---- lifecycle ---------------------------------------------------------------------------

    /** Starts on 127.0.0.1:port (0 = any free port), seeded from the seed file. */
    public static ReplacementServer start(int port) throws IOException {
        ReplacementServer s = new ReplacementServer();
        s.loadSeed(Path.of(System.getProperty("replacement.seed", "stubs/server/seed.txt")));
        s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.http.createContext("/", s::exchange);
        s.pool = Executors.newCachedThreadPool();
        s.http.setExecutor(s.pool);
        s.http.start();
        return s;
    }

    public String baseUrl() { return "http://127.0.0.1:" + http.getAddress().getPort() + "/"; }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        ReplacementServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 18080);
        System.out.println(s.baseUrl());
    }

    // ---- HTTP --------------------------------------------------------------------------------

    private void exchange(HttpExchange ex) throws IOException {
        Reply r;
        try {
            Params p = Params.of(ex);
            synchronized (this) { r = route(ex.getRequestURI().getPath(), p, ex.getRequestHeaders().getFirst("Authorization")); }
        } catch (RuntimeException e) {
            r = Reply.error(500, "Server error: " + e);
        }
        byte[] body = r.body().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", r.type());
        ex.sendResponseHeaders(r.status(), body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    /** The one dispatcher: /accounts/<name> and /reader/api/0/<endpoint>. */
    Reply route(String path, Params p, String authorization) {
        if (path.startsWith("/accounts/")) return accounts(path.substring("/accounts/".length()), p);
        if (path.startsWith("/reader/api/0/")) {
            Account a = signedIn(authorization);
            if (a == null) return Reply.error(401, "Unauthorized");
            return api(path.substring("/reader/api/0/".length()), p, a);
        }
        return Reply.error(404, "Unknown path " + path);
    }

    Account signedIn(String authorization) {
        String prefix = "GoogleLogin auth=";
        if (authorization == null || !authorization.regionMatches(true, 0, prefix, 0, prefix.length())) return null;
        return byKey(authorization.substring(prefix.length()).trim());
    }

    Reply accounts(String name, Params p) {
        switch (name) {
            case "ClientLogin": {
                Account a = byEmail(p.get("Email"));
                if (a == null || !a.password.equals(p.get("Passwd"))) return Reply.error(401, "BadAuthentication");
                // Lines "Name=Value", each ending in "\n"; the app drops the last character, then splits.
                return Reply.text(200, "SID=" + a.key + "\nLSID=" + a.key + "\nAuth=" + a.key + "\nUID=" + a.id
                        + "\nUsername=" + a.name + "\nEmail=" + a.email + "\nPicture=\n");
            }
            case "ClientRegister": {
                String email = p.get("Email").trim(), password = p.get("Passwd");
                if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return Reply.error(200, "Invalid email address");
                if (byEmail(email) != null) return Reply.error(200, "This email address is already registered");
                if (password.length() < MIN_PASSWORD)
                    return Reply.error(200, "Password must be at least " + MIN_PASSWORD + " characters");
                addAccount(email, password, email.substring(0, email.indexOf('@')));
                return Reply.text(200, "OK");
            }
            case "ForgotPassword": {
                Account a = byEmail(p.get("Email"));
                if (a == null) return Reply.error(404, "No account uses this email address");
                a.resetRequests++;
                return Reply.text(200, "OK");
            }
            default:
                return Reply.error(404, "Unknown endpoint accounts/" + name);
        }
    }

    Reply api(String endpoint, Params p, Account a) {
        switch (endpoint) {
            case "user-info": return Reply.json(userInfo(a));
            default: return Reply.error(404, "Unknown endpoint reader/api/0/" + endpoint);
        }
    }

    /** The user-info object (also the "reader/api/0/user-info" section of bootstrap). */
    Map<String, Object> userInfo(Account a) {
        boolean free = FREE.equals(a.plan);
        Map<String, Object> u = new LinkedHashMap<>();
        u.put("userId", String.valueOf(a.id));
        u.put("userName", a.name);
        u.put("userProfileId", String.valueOf(a.id));
        u.put("userEmail", a.email);
        u.put("name", a.name);
        u.put("summary", "");
        u.put("profilePicture", "");
        u.put("isBloggerUser", false);
        u.put("signupTimeSec", a.signupSec);
        u.put("isMultiLoginEnabled", true);
        u.put("confirmed", "1");
        u.put("registeredOn", String.valueOf(a.signupSec));
        u.put("confirmedOn", String.valueOf(a.signupSec));
        u.put("accountType", a.plan);
        u.put("accountTypeDisplay", a.plan);
        u.put("accountTypeValidUntil", free ? "" : String.valueOf(a.planUntilSec));
        u.put("plan_end", "");
        u.put("plan_switch", "");
        u.put("timezone", "UTC");
        u.put("locale", "en");
        u.put("dateFormat", "");
        u.put("disableSocial", "0");
        u.put("imageProxyEnabled", "0");
        u.put("imageProxyMethod", "0");
        u.put("separateTags", "0");
        u.put("adsEnabled", "0");
        u.put("unreadCountLimit", "1000");
        u.put("subscriptionsCount", "0");
        u.put("subscriptionsLimit", free ? "150" : "2500");
        u.put("subscriptionsLimitPro", "2500");
        u.put("max_tagged_articles", free ? "100" : "0");
        u.put("tts_daily_limit", free ? "0" : "100");
        u.put("tts_daily_usage", "0");
        u.put("translate_daily_limit", free ? "0" : "100");
        u.put("translate_daily_usage", "0");
        u.put("mobile_notifications_offers", "1");
        u.put("mobile_notifications_rec_content", "1");
        u.put("mobile_notifications_tips", "1");
        u.put("bluesky_integration_enabled", "0");
        u.put("twitter_integration_enabled", "0");
        u.put("articleTranslations", 0);
        u.put("articleTranslateTo", "");
        u.put("articleTranslateFrom", "");
        u.put("connectedAccounts", List.of());
        u.put("connectedUsers", List.of());
        u.put("teams", List.of());
        u.put("highlighters", List.of());
        u.put("intelligence_prompts", List.of());
        return u;
    }

    // ---- helpers -----------------------------------------------------------------------------

    /** Query-string and form-body parameters; a name may repeat. Missing names read as "". */
    static final class Params {
        final Map<String, List<String>> values = new LinkedHashMap<>();

        static Params of(HttpExchange ex) throws IOException {
            Params p = new Params();
            p.parse(ex.getRequestURI().getRawQuery());
            p.parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            return p;
        }

        void parse(String s) {
            if (s == null || s.isEmpty()) return;
            for (String pair : s.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                String k = decode(eq < 0 ? pair : pair.substring(0, eq)), v = eq < 0 ? "" : decode(pair.substring(eq + 1));
                values.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
            }
        }

        private static String decode(String s) { return URLDecoder.decode(s, StandardCharsets.UTF_8); }

        String get(String name) { List<String> l = values.get(name); return l == null ? "" : l.get(0); }

        List<String> all(String name) { return values.getOrDefault(name, List.of()); }
    }

    /** Writes String, Number, Boolean, null, Map and Collection values as JSON. */
    static final class Json {
        static String write(Object v) { StringBuilder sb = new StringBuilder(); write(v, sb); return sb.toString(); }

        static void write(Object v, StringBuilder sb) {
            if (v == null) sb.append("null");
            else if (v instanceof String s) quote(s, sb);
            else if (v instanceof Number || v instanceof Boolean) sb.append(v);
            else if (v instanceof Map<?, ?> m) {
                sb.append('{');
                boolean first = true;
                for (Map.Entry<?, ?> e : m.entrySet()) {
                    if (!first) sb.append(',');
                    first = false;
                    quote(String.valueOf(e.getKey()), sb);
                    sb.append(':');
                    write(e.getValue(), sb);
                }
                sb.append('}');
            } else if (v instanceof Collection<?> c) {
                sb.append('[');
                boolean first = true;
                for (Object o : c) { if (!first) sb.append(','); first = false; write(o, sb); }
                sb.append(']');
            } else throw new IllegalArgumentException("not JSON: " + v.getClass());
        }

        static void quote(String s, StringBuilder sb) {
            sb.append('"');
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                switch (c) {
                    case '"' -> sb.append("\\\"");
                    case '\\' -> sb.append("\\\\");
                    case '\n' -> sb.append("\\n");
                    case '\r' -> sb.append("\\r");
                    case '\t' -> sb.append("\\t");
                    case '\b' -> sb.append("\\b");
                    case '\f' -> sb.append("\\f");
                    default -> {
                        if (c < 0x20 || c == '\u2028' || c == '\u2029') sb.append(String.format("\\u%04x", (int) c));
                        else sb.append(c);
                    }
                }
            }
            sb.append('"');
        }
    }
}
