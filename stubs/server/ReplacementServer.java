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
 * State: accounts; feeds with their articles (shared by every account); per account its folders and
 * tags (both "labels"), subscriptions, stream orderings and each article's read / starred / tagged
 * state. Nothing fetches feeds: the articles are the seeded ones.
 *
 * URLs: <base>accounts/<Name> and <base>reader/api/0/<endpoint>. Parameters come from the query
 * string and from an application/x-www-form-urlencoded body; unknown ones (AppId, AppKey, ino...)
 * are ignored. Every /reader/api/0/ call needs the header "Authorization: GoogleLogin auth=<key>",
 * else HTTP 401. Changes answer "OK" as text; text errors are "Error=<message>\n". Stream ids:
 * feed/<xmlUrl>, user/<userId or ->/label/<name>, user/<userId or ->/state/com.google/<state>. Item
 * ids: decimal, or the long form tag:google.com,2005:reader/item/<16 hex digits>. Accounts start
 * on the Free plan; only the test-only setPlan(...) moves one to another plan, no HTTP endpoint does.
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
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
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
        final List<Label> labels = new ArrayList<>();                          // folders and tags
        final Map<String, Subscription> subscriptions = new LinkedHashMap<>();  // by feed xmlUrl
        final Set<Article> read = new HashSet<>(), starred = new HashSet<>();
        final Map<Article, Set<Label>> tagged = new HashMap<>();               // no empty sets
        String rootOrder = "";     // the root's subscription-ordering as last set ("" = never)
        private int nextSortid = 1;

        Account(int id, String email, String password, String name, String key, long signupSec) {
            this.id = id; this.email = email; this.password = password; this.name = name;
            this.key = key; this.signupSec = signupSec;
        }

        /** An 8-hex-digit sort id, unique within the account (feeds, folders and tags alike). */
        String newSortid() { return String.format("%08X", nextSortid++); }

        /** "user/<id>/<rest>", the form of the account's own stream ids. */
        String stream(String rest) { return "user/" + id + "/" + rest; }

        Label label(String name) {
            for (Label l : labels) if (l.name.equals(name)) return l;
            return null;
        }

        /** The label of that name, made (as a folder or a tag) when missing. */
        Label label(String name, boolean folder) {
            Label l = label(name);
            if (l == null) labels.add(l = new Label(name, folder, newSortid()));
            return l;
        }

        String labelId(Label l) { return stream("label/" + l.name); }
    }

    /** A feed; it and its articles are shared by every account subscribed to it. */
    static final class Feed {
        final String xmlUrl;
        String title, htmlUrl;
        final List<Article> articles = new ArrayList<>();

        Feed(String xmlUrl, String title, String htmlUrl) { this.xmlUrl = xmlUrl; this.title = title; this.htmlUrl = htmlUrl; }

        String id() { return "feed/" + xmlUrl; }
        String iconUrl() { return htmlUrl.replaceFirst("^(\\w+://[^/]+).*", "$1") + "/favicon.ico"; }
    }

    /** An article. Its read / starred / tagged state is per account (Account.read, .starred, .tagged). */
    record Article(long id, Feed feed, long published, String author, String title, String content) {
        static final String LONG_ID = "tag:google.com,2005:reader/item/";

        String longId() { return LONG_ID + String.format("%016x", id); }
        long crawlTimeMsec() { return published * 1000; }
        long timestampUsec() { return published * 1_000_000; }
        String href() {
            String slug = title.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
            return feed.htmlUrl.replaceAll("/+$", "") + "/" + slug;
        }

        /** An item id as the app sends it: decimal, or the long form with 16 hex digits; -1 if neither. */
        static long parseId(String s) {
            try {
                return s.startsWith(LONG_ID) ? Long.parseUnsignedLong(s.substring(LONG_ID.length()), 16)
                        : Long.parseLong(s.trim());
            } catch (NumberFormatException e) {
                return -1;
            }
        }
    }

    static final Comparator<Article> NEWEST_FIRST = Comparator.comparingLong(Article::published).reversed();

    /** A folder (holds subscriptions) or a tag (marks articles): the two kinds of label. */
    static final class Label {
        String name;
        final boolean folder;
        final String sortid;
        boolean pinned;            // tags only
        String order = "";         // a folder's subscription-ordering as last set ("" = never)

        Label(String name, boolean folder, String sortid) { this.name = name; this.folder = folder; this.sortid = sortid; }
    }

    /** An account's subscription to a feed. */
    static final class Subscription {
        final Feed feed;
        final String sortid;
        final long sinceMsec;
        String title;              // the account's own title for the feed
        final Set<Label> folders = new LinkedHashSet<>();

        Subscription(Feed feed, String sortid, long sinceMsec) {
            this.feed = feed; this.sortid = sortid; this.sinceMsec = sinceMsec; this.title = feed.title;
        }

        /** The time of the feed's oldest article, else of the subscribing. */
        long firstItemMsec() { return feed.articles.stream().mapToLong(Article::crawlTimeMsec).min().orElse(sinceMsec); }
    }

    /** An answer: status, content type and body. */
    record Reply(int status, String type, String body) {
        static Reply text(int status, String body) { return new Reply(status, "text/plain; charset=utf-8", body); }
        static Reply error(int status, String message) { return text(status, "Error=" + message + "\n"); }
        static Reply json(Object value) { return new Reply(200, "application/json; charset=utf-8", Json.write(value)); }
    }

    // ---- state -------------------------------------------------------------------------------

    private final Map<String, Account> accounts = new LinkedHashMap<>();   // by lower-case email
    private final Map<String, Feed> feeds = new LinkedHashMap<>();         // by xmlUrl
    private final Map<Long, Article> articles = new LinkedHashMap<>();     // by id
    private final SecureRandom random = new SecureRandom();
    private final long startSec = System.currentTimeMillis() / 1000;
    private int nextId = 1001;
    private long nextArticleId = 100001;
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

    Feed feed(String xmlUrl, String title, String htmlUrl) {
        return feeds.computeIfAbsent(xmlUrl, u -> new Feed(u, title, htmlUrl));
    }

    Article addArticle(Feed f, long published, String author, String title, String content) {
        Article x = new Article(nextArticleId++, f, published, author, title, content);
        f.articles.add(x);
        articles.put(x.id(), x);
        return x;
    }

    /** Subscribes the account to the feed (kept if already subscribed). */
    Subscription subscribe(Account a, Feed f) {
        return a.subscriptions.computeIfAbsent(f.xmlUrl, u -> new Subscription(f, a.newSortid(), System.currentTimeMillis()));
    }

    /** Reads the seed file; the record formats are in its header comment. */
    void loadSeed(Path file) throws IOException {
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split("\t", -1);
            try {
                switch (f[0]) {
                    case "account" -> addAccount(f[1], f[2], f[3]);
                    case "feed" -> feed(f[1], f[2], f[3]);
                    case "article" -> addArticle(seedFeed(f[1]), seedTime(f[2]), f[3], f[4], f[5]);
                    case "folder" -> seedAccount(f[1]).label(f[2], true);
                    case "tag" -> seedAccount(f[1]).label(f[2], false).pinned = f.length > 3 && f[3].equals("pinned");
                    case "subscription" -> {
                        Account a = seedAccount(f[1]);
                        Subscription sub = subscribe(a, seedFeed(f[2]));
                        if (f.length > 3 && !f[3].isEmpty()) sub.folders.add(a.label(f[3], true));
                    }
                    case "state" -> {
                        Account a = seedAccount(f[1]);
                        Article x = articles.values().stream().filter(y -> y.title().equals(f[2])).findFirst().orElseThrow();
                        for (String st : f[3].split(",")) {
                            if (!st.matches("read|starred|tag:.+")) throw new IllegalArgumentException("unknown state " + st);
                            mark(a, st.startsWith("tag:") ? "label/" + st.substring(4) : "state/com.google/" + st, List.of(x), true);
                        }
                    }
                    default -> throw new IllegalArgumentException("unknown record");
                }
            } catch (RuntimeException e) {
                throw new IOException("bad seed record in " + file + " (" + e + "): " + line);
            }
        }
    }

    private Account seedAccount(String email) {
        Account a = byEmail(email);
        if (a == null) throw new IllegalArgumentException("no account " + email);
        return a;
    }

    private Feed seedFeed(String xmlUrl) {
        Feed f = feeds.get(xmlUrl);
        if (f == null) throw new IllegalArgumentException("no feed " + xmlUrl);
        return f;
    }

    /** Epoch seconds, or "-<n><s|m|h|d>": that long before the server started. */
    private long seedTime(String t) {
        if (!t.startsWith("-")) return Long.parseLong(t);
        long n = Long.parseLong(t.substring(1, t.length() - 1));
        return startSec - n * switch (t.charAt(t.length() - 1)) {
            case 's' -> 1; case 'm' -> 60; case 'h' -> 3600; case 'd' -> 86400;
            default -> throw new IllegalArgumentException("bad time " + t);
        };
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
        return switch (endpoint) {
            case "user-info" -> Reply.json(userInfo(a));
            case "bootstrap" -> Reply.json(obj("reader/api/0/user-info", userInfo(a),
                    "reader/api/0/tag/list", tagList(a, true),
                    "reader/api/0/subscription/list", subscriptionList(a),
                    "reader/api/0/preference/stream/list", streamPrefs(a)));
            case "tag/list" -> Reply.json(tagList(a, p.get("counts").equals("1")));
            case "subscription/list" -> Reply.json(subscriptionList(a));
            case "preference/stream/list" -> Reply.json(streamPrefs(a));
            case "preference/stream/set" -> setStreamPref(a, p);
            case "unread-count" -> Reply.json(unreadCounts(a));
            case "stream/home" -> Reply.json(home(a, p));
            case "edit-tag" -> editTag(a, p);
            case "rename-tag" -> renameTag(a, p);
            case "disable-tag" -> disableTag(a, p);
            case "tag/pin" -> pinTag(a, p);
            case "tag/info" -> tagInfo(a, p);
            case "mark-all-as-read" -> markAllAsRead(a, p);
            case "subscription/edit" -> editSubscription(a, p);
            case "subscription/quickadd" -> quickadd(a, p);
            default -> Reply.error(404, "Unknown endpoint reader/api/0/" + endpoint);
        };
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
        u.put("subscriptionsCount", String.valueOf(a.subscriptions.size()));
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

    // ---- reader: lists and counts -----------------------------------------------------------

    /**
     * The articles of a stream, newest first. Streams: feed/<xmlUrl> (or the bare xmlUrl);
     * user/<id or ->/label/<name> (the feeds of that folder and the articles tagged with it);
     * user/<id or ->/state/com.google/ reading-list or root (every subscribed feed), starred, read,
     * tags (every tagged article). Any other stream has no articles.
     */
    List<Article> stream(Account a, String s) {
        Set<Article> out = new LinkedHashSet<>();
        String rest = s.replaceFirst("^user/[^/]*/", "").replaceFirst("^(?=https?://)", "feed/");
        if (rest.startsWith("feed/")) {
            Feed f = feeds.get(rest.substring("feed/".length()));
            if (f != null) out.addAll(f.articles);
        } else if (rest.startsWith("label/")) {
            Label l = a.label(rest.substring("label/".length()));
            for (Subscription sub : a.subscriptions.values()) if (sub.folders.contains(l)) out.addAll(sub.feed.articles);
            a.tagged.forEach((x, ls) -> { if (ls.contains(l)) out.add(x); });
        } else switch (rest) {
            case "state/com.google/reading-list", "state/com.google/root" ->
                    a.subscriptions.values().forEach(sub -> out.addAll(sub.feed.articles));
            case "state/com.google/starred" -> out.addAll(a.starred);
            case "state/com.google/read" -> out.addAll(a.read);
            case "state/com.google/tags" -> out.addAll(a.tagged.keySet());
            default -> { }
        }
        List<Article> list = new ArrayList<>(out);
        list.sort(NEWEST_FIRST);
        return list;
    }

    List<Article> unread(Account a, String stream) {
        return stream(a, stream).stream().filter(x -> !a.read.contains(x)).toList();
    }

    /** tag/list: the folders and tags; with counts, also their unread and (tags) article counts. */
    Map<String, Object> tagList(Account a, boolean counts) {
        long today = startOfTodaySec();
        List<Object> tags = new ArrayList<>();
        for (Label l : a.labels) {
            Map<String, Object> t = obj("id", a.labelId(l), "sortid", l.sortid, "type", l.folder ? "folder" : "tag");
            if (!l.folder) t.put("pinned", l.pinned ? "1" : "0");
            if (counts) {
                List<Article> xs = stream(a, a.labelId(l));
                t.put("unread_count", unread(a, a.labelId(l)).size());
                if (!l.folder) {
                    t.put("article_count", String.valueOf(xs.size()));
                    t.put("article_count_today", String.valueOf(xs.stream().filter(x -> x.published() >= today).count()));
                }
            }
            tags.add(t);
        }
        return obj("tags", tags);
    }

    /** subscription/list: the subscriptions, and in "counts" the number of starred articles. */
    Map<String, Object> subscriptionList(Account a) {
        List<Object> subs = new ArrayList<>();
        for (Subscription s : a.subscriptions.values()) {
            List<Object> categories = new ArrayList<>();
            for (Label l : s.folders) categories.add(obj("id", a.labelId(l), "label", l.name));
            subs.add(obj("id", s.feed.id(), "title", s.title, "categories", categories, "sortid", s.sortid,
                    "firstitemmsec", String.valueOf(s.firstItemMsec()), "url", s.feed.xmlUrl, "htmlUrl", s.feed.htmlUrl,
                    "iconUrl", s.feed.iconUrl(), "unread_count", unread(a, s.feed.id()).size()));
        }
        return obj("subscriptions", subs, "counts", List.of(obj("count", a.starred.size())));
    }

    /** preference/stream/list: the subscription-ordering of the root and of each folder. */
    Map<String, Object> streamPrefs(Account a) {
        List<String> top = new ArrayList<>();
        for (Label l : a.labels) if (l.folder) top.add(l.sortid);
        for (Subscription s : a.subscriptions.values()) if (s.folders.isEmpty()) top.add(s.sortid);
        Map<String, Object> prefs = obj(a.stream("state/com.google/root"), ordering(a.rootOrder, top));
        for (Label l : a.labels) {
            if (!l.folder) continue;
            List<String> in = new ArrayList<>();
            for (Subscription s : a.subscriptions.values()) if (s.folders.contains(l)) in.add(s.sortid);
            prefs.put(a.labelId(l), ordering(l.order, in));
        }
        return obj("streamprefs", prefs);
    }

    /** A subscription-ordering: the members in the order last set, then the others as they came. */
    static List<Object> ordering(String set, List<String> members) {
        Set<String> sids = new LinkedHashSet<>();
        for (int i = 0; i + 8 <= set.length(); i += 8) {
            String sid = set.substring(i, i + 8);
            if (members.contains(sid)) sids.add(sid);
        }
        sids.addAll(members);
        return List.of(obj("id", "subscription-ordering", "value", String.join("", sids)));
    }

    /** preference/stream/set: s = the root or a folder, k = subscription-ordering, v = the sort ids. */
    Reply setStreamPref(Account a, Params p) {
        if (!p.get("k").equals("subscription-ordering")) return Reply.error(400, "Unknown preference " + p.get("k"));
        String s = p.get("s");
        Label folder = a.label(labelName(s));
        if (s.endsWith("/state/com.google/root")) a.rootOrder = p.get("v");
        else if (folder != null && folder.folder) folder.order = p.get("v");
        else return Reply.error(404, "No folder " + s);
        return Reply.text(200, "OK");
    }

    /** unread-count: unread articles per feed, folder and tag, the reading-list and starred. */
    Map<String, Object> unreadCounts(Account a) {
        List<String> ids = new ArrayList<>();
        for (Subscription s : a.subscriptions.values()) ids.add(s.feed.id());
        for (Label l : a.labels) ids.add(a.labelId(l));
        ids.add(a.stream("state/com.google/reading-list"));
        ids.add(a.stream("state/com.google/starred"));
        List<Object> counts = new ArrayList<>();
        for (String id : ids) counts.add(obj("id", id, "count", unread(a, id).size()));
        return obj("unreadcounts", counts);
    }

    /**
     * stream/home: the subscribed feeds that have unread articles, the one with the newest first,
     * numFeeds to a page (pg counts from 1), each with its folders and its numArticles newest
     * unread articles.
     */
    Map<String, Object> home(Account a, Params p) {
        int numFeeds = p.integer("numFeeds", 6), numArticles = p.integer("numArticles", 2), pg = Math.max(1, p.integer("pg", 1));
        List<Subscription> subs = new ArrayList<>();
        for (Subscription s : a.subscriptions.values()) if (!unread(a, s.feed.id()).isEmpty()) subs.add(s);
        subs.sort(Comparator.comparingLong((Subscription s) -> unread(a, s.feed.id()).get(0).published()).reversed());
        List<Object> out = new ArrayList<>();
        for (Subscription s : subs.subList(Math.min(subs.size(), (pg - 1) * numFeeds), Math.min(subs.size(), pg * numFeeds))) {
            List<Article> unread = unread(a, s.feed.id());
            List<Object> categories = new ArrayList<>(), items = new ArrayList<>();
            for (Label l : s.folders)
                categories.add(obj("id", a.labelId(l), "label", l.name, "unread_count", unread(a, a.labelId(l)).size()));
            for (Article x : unread.subList(0, Math.min(numArticles, unread.size()))) items.add(item(a, x));
            out.add(obj("origin", origin(a, s.feed), "unread_count", unread.size(), "categories", categories, "articles", items));
        }
        return obj("feeds", out);
    }

    /** An article as the app reads it, with this account's state in its categories. */
    Map<String, Object> item(Account a, Article x) {
        List<Object> categories = new ArrayList<>(List.of(a.stream("state/com.google/reading-list")));
        if (a.read.contains(x)) categories.add(a.stream("state/com.google/read"));
        if (a.starred.contains(x)) categories.add(a.stream("state/com.google/starred"));
        for (Label l : a.tagged.getOrDefault(x, Set.of())) categories.add(a.labelId(l));
        return obj("id", x.longId(), "crawlTimeMsec", String.valueOf(x.crawlTimeMsec()),
                "timestampUsec", String.valueOf(x.timestampUsec()), "categories", categories,
                "title", x.title(), "published", x.published(), "updated", x.published(),
                "canonical", List.of(obj("href", x.href())), "summary", obj("direction", "ltr", "content", x.content()),
                "author", x.author(), "origin", origin(a, x.feed()));
    }

    Map<String, Object> origin(Account a, Feed f) {
        Subscription s = a.subscriptions.get(f.xmlUrl);
        return obj("streamId", f.id(), "title", s != null ? s.title : f.title, "htmlUrl", f.htmlUrl);
    }

    /** tag/info: s = a label or the reading-list; what the tag properties and info screens read. */
    Reply tagInfo(Account a, Params p) {
        String s = p.get("s");
        List<Article> xs = stream(a, s);
        Map<String, Object> info = obj("article_last_date", xs.isEmpty() ? 0 : xs.get(0).published());
        if (s.endsWith("/state/com.google/reading-list")) {
            info.put("title", "All articles");
            info.put("num_subscriptions", a.subscriptions.size());
            info.put("num_folders", a.labels.stream().filter(l -> l.folder).count());
        } else if (a.label(labelName(s)) != null) {
            info.put("title", labelName(s));
        } else return Reply.error(404, "No tag " + s);
        return Reply.json(obj("tag", info));
    }

    // ---- reader: changes --------------------------------------------------------------------

    /** edit-tag: a / r = states or labels to add / remove, i = item ids. Adding a new label makes a tag. */
    Reply editTag(Account a, Params p) {
        for (String t : p.all("a")) if (t.endsWith("/label/")) return Reply.error(400, "Empty tag name");
        List<Article> items = new ArrayList<>();
        for (String i : p.all("i")) {
            Article x = articles.get(Article.parseId(i));
            if (x != null) items.add(x);
        }
        for (String t : p.all("a")) mark(a, t, items, true);
        for (String t : p.all("r")) mark(a, t, items, false);
        return Reply.text(200, "OK");
    }

    /** Adds (on) or removes a state (read, starred) or a label on articles; other states aren't kept. */
    void mark(Account a, String tag, List<Article> items, boolean on) {
        String rest = tag.replaceFirst("^user/[^/]*/", "");
        Set<Article> set = rest.equals("state/com.google/read") ? a.read
                : rest.equals("state/com.google/starred") ? a.starred : null;
        if (set != null) {
            if (on) set.addAll(items); else items.forEach(set::remove);
        } else if (rest.startsWith("label/")) {
            Label l = on ? a.label(labelName(rest), false) : a.label(labelName(rest));
            if (l == null) return;
            for (Article x : items) {
                if (on) a.tagged.computeIfAbsent(x, k -> new LinkedHashSet<>()).add(l);
                else if (a.tagged.containsKey(x) && a.tagged.get(x).remove(l) && a.tagged.get(x).isEmpty()) a.tagged.remove(x);
            }
        }
    }

    /** mark-all-as-read: s = stream, ts = only articles up to this time (microseconds; ms and s accepted too). */
    Reply markAllAsRead(Account a, Params p) {
        if (p.get("s").isEmpty()) return Reply.error(400, "No stream");
        long ts = p.integer("ts", Long.MAX_VALUE);
        long usec = ts == Long.MAX_VALUE || ts > 100_000_000_000_000L ? ts : ts > 100_000_000_000L ? ts * 1000 : ts * 1_000_000;
        for (Article x : stream(a, p.get("s"))) if (x.timestampUsec() <= usec) a.read.add(x);
        return Reply.text(200, "OK");
    }

    /** rename-tag: s (or t) = the folder or tag, dest = its new name; both as ids or plain names. */
    Reply renameTag(Account a, Params p) {
        Label l = a.label(labelName(p.get("s").isEmpty() ? p.get("t") : p.get("s")));
        String dest = labelName(p.get("dest"));
        if (l == null) return Reply.error(404, "No such tag");
        if (dest.isBlank() || a.label(dest) != null) return Reply.error(400, "Bad new name " + dest);
        l.name = dest;
        return Reply.text(200, "OK");
    }

    /** disable-tag: s (or t) = the folder or tag to delete; its feeds stay subscribed. */
    Reply disableTag(Account a, Params p) {
        Label l = a.label(labelName(p.get("s").isEmpty() ? p.get("t") : p.get("s")));
        if (l == null) return Reply.error(404, "No such tag");
        a.labels.remove(l);
        a.subscriptions.values().forEach(s -> s.folders.remove(l));
        a.tagged.values().forEach(ls -> ls.remove(l));
        a.tagged.values().removeIf(Set::isEmpty);
        return Reply.text(200, "OK");
    }

    /** tag/pin: label = the tag's id, pinned = 1 or 0. */
    Reply pinTag(Account a, Params p) {
        Label l = a.label(labelName(p.get("label")));
        if (l == null) return Reply.error(404, "No such tag");
        l.pinned = p.get("pinned").equals("1");
        return Reply.text(200, "OK");
    }

    /**
     * subscription/edit: ac = subscribe | unsubscribe | edit, s = feed id or url, t = new title,
     * a / r = folder to add it to / remove it from (a new folder is made).
     */
    Reply editSubscription(Account a, Params p) {
        String url = p.get("s").replaceFirst("^feed/", "");
        switch (p.get("ac")) {
            case "unsubscribe" -> {
                return a.subscriptions.remove(url) != null ? Reply.text(200, "OK") : Reply.error(404, "Not subscribed to " + url);
            }
            case "subscribe" -> {
                Feed f = feedAt(url);
                if (f == null) return Reply.error(400, "Not a feed URL: " + url);
                subscribe(a, f);
            }
            case "edit" -> { }
            default -> { return Reply.error(400, "Unknown ac " + p.get("ac")); }
        }
        Subscription sub = a.subscriptions.get(url);
        if (sub == null) return Reply.error(404, "Not subscribed to " + url);
        if (!p.get("t").isBlank()) sub.title = p.get("t");
        for (String f : p.all("a")) if (!labelName(f).isBlank()) sub.folders.add(a.label(labelName(f), true));
        for (String f : p.all("r")) sub.folders.remove(a.label(labelName(f)));
        return Reply.text(200, "OK");
    }

    /** subscription/quickadd: quickadd = feed/<url> or the url; subscribes and names the stream. */
    Reply quickadd(Account a, Params p) {
        Feed f = feedAt(p.get("quickadd").replaceFirst("^feed/", ""));
        if (f == null) return Reply.json(obj("numResults", 0));
        subscribe(a, f);
        return Reply.json(obj("numResults", 1, "streamId", f.id()));
    }

    /** The feed at an http(s) URL, made (titled by its host, no articles) when new; null for other text. */
    Feed feedAt(String url) {
        if (!url.matches("https?://[^/\\s]+\\S*")) return null;
        return feed(url, url.replaceFirst("^https?://([^/]+).*", "$1"), url.replaceFirst("^(https?://[^/]+).*", "$1/"));
    }

    /** The label name in a label id ("user/-/label/News" gives "News"); any other text is the name itself. */
    static String labelName(String s) {
        int i = s.lastIndexOf("/label/");
        return i >= 0 ? s.substring(i + "/label/".length()) : s.startsWith("label/") ? s.substring("label/".length()) : s;
    }

    long startOfTodaySec() {
        long now = System.currentTimeMillis() / 1000;
        return now - now % 86400;   // UTC, the accounts' time zone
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

        /** A whole-number parameter; the default when missing or not a number. */
        long integer(String name, long otherwise) {
            try { return Long.parseLong(get(name).trim()); } catch (NumberFormatException e) { return otherwise; }
        }

        int integer(String name, int otherwise) {
            long v = integer(name, (long) otherwise);
            return v == (int) v ? (int) v : otherwise;
        }
    }

    /** A JSON object from alternating keys and values, in that order. */
    static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return m;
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
