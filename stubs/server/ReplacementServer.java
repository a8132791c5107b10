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
 * State: accounts; feeds with their articles (shared by every account); per account its folders,
 * tags and active searches (all three "labels"), subscriptions, stream orderings, each article's
 * read (with the time) / starred / tagged / liked / broadcast / saved-to-a-service / mobilized
 * state, annotations and summaries, its saved web pages, the channels it follows, the outside
 * services it connected, its rules and filters with their logs, its highlighters, its
 * text-to-speech use, its profile and preferences, feedback, boosted feeds, folders' keep-unread
 * days and duplicate filters. Comments on articles (replies, broadcast notes) with their likes and
 * flags; the directory: topics, each with sub-catalogs that list feeds (the landing and discover screens).
 * Nothing fetches feeds or pages: the articles are the seeded ones and the pages saved here; an
 * article's "full content" is made from its stored content.
 *
 * URLs: <base>accounts/<Name> and <base>reader/api/0/<endpoint>. Parameters come from the query
 * string and from an application/x-www-form-urlencoded body (a JSON body is read by the endpoint
 * that takes one); unknown ones (AppId, AppKey, ino...) are ignored. Every /reader/api/0/ call
 * needs the header "Authorization: GoogleLogin auth=<key>", else HTTP 401, but for SIGNED_OUT ones
 * asked with skip_auth=1: those answer as for a new account with no state. Changes answer "OK" as
 * text; text errors are "Error=<message>\n". Stream ids: feed/<xmlUrl>, user/<userId or ->/label/
 * <name>, user/<userId or ->/state/com.google/<state>; in a URL path URL-encoded or not. Item ids:
 * decimal, or the long form tag:google.com,2005:reader/item/<16 hex digits>. Times the app sends
 * (ts, ot, nt) may be seconds, ms or us, whole or written like 1.7E15. Accounts start on the Free
 * plan; only the test-only setPlan(...) moves one to another plan, no HTTP endpoint does. Below
 * Pro: no annotations, summaries, rules, filters, boosts, keep-unread days, duplicate filters or
 * translation and image proxy settings, and no text to speech on Free.
 * <base>tts/<n>.wav (no sign-in, for the media player) is the audio that tts-init made;
 * <base>api/user_upload_profile_picture/ (no sign-in) takes a profile picture that
 * <base>profile_picture/<account id> then serves.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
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
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.ToLongFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReplacementServer {

    static final String FREE = "Free";
    static final int MIN_PASSWORD = 4;

    /** One account. Per-account data (subscriptions, folders, tags, articles...) goes here too. */
    static final class Account {
        final int id;
        String email;              // changed by save-user-info (the accounts map is keyed by it)
        final String key;          // the sign-in key, a random token made when the account is made
        final long signupSec;
        String password, name, username, summary = "";
        String picture = "";       // the uploaded profile picture's bytes, one char a byte ("" = none)
        boolean confirmed = true;  // the email address; a new one is unconfirmed (nothing confirms it here)
        String plan = FREE;        // changed only by setPlan
        long planUntilSec;         // 0 on the Free plan
        String planEnd = "", planSwitch = "";  // the paid plan that ended / was taken (setPlan), until save-user-pref clears them
        boolean wasPaid;           // had a paid plan once: a Free account is then offered the current promo
        final Map<String, String> prefs = new HashMap<>();                     // save-user-pref values (see PREFS)
        final List<String> feedback = new ArrayList<>();                       // feedback-send texts; nothing is mailed
        final Map<String, Rule> dedups = new HashMap<>();                      // duplicate filters, by dedupKey of their stream
        int resetRequests;         // ForgotPassword calls; nothing is mailed
        final List<Label> labels = new ArrayList<>();                          // folders, tags, active searches
        final Map<String, Subscription> subscriptions = new LinkedHashMap<>();  // by feed xmlUrl
        final Map<Article, Long> read = new HashMap<>();                       // with the time read (us)
        final Set<Article> starred = new HashSet<>();
        final Map<Article, Set<Label>> tagged = new HashMap<>();               // no empty sets
        final Feed saved;                                                      // its saved web pages
        final Set<Integer> following = new LinkedHashSet<>();                  // channels (account ids)
        final Map<String, Set<Article>> states = new HashMap<>();               // like, broadcast and the services (KEPT)
        final Set<String> services = new LinkedHashSet<>();                    // connected outside services
        final Set<Article> mobilized = new HashSet<>();                        // shown with their full content
        final Map<Article, List<Map<String, Object>>> annotations = new HashMap<>(), summaries = new HashMap<>();  // no empty lists
        final Map<String, Rule> rules = new LinkedHashMap<>();                 // rules and filters, by id
        final List<Map<String, Object>> highlighters = new ArrayList<>();       // as highlighter/edit takes them, with their ids
        long ttsDay; int ttsUsage;  // tts-init calls on that day (start, epoch s)
        String rootOrder = "";     // the root's subscription-ordering as last set ("" = never)
        final Set<String> droppedPushTokens = new LinkedHashSet<>();  // delete-gcm-token's (push tokens' checksums)
        private int nextSortid = 1;

        Account(int id, String email, String password, String name, String key, long signupSec) {
            this.id = id; this.email = email; this.password = password; this.name = name; this.username = name;
            this.key = key; this.signupSec = signupSec;
            saved = new Feed(stream("state/com.google/saved-web-pages"), "Saved web pages", "");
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

        Set<Article> state(String name) { return states.computeIfAbsent(name, k -> new HashSet<>()); }

        /** The plans the app treats as professional: all but Free and Supporter. */
        boolean pro() { return !FREE.equals(plan) && !plan.equals("Supporter"); }
    }

    /** The states kept besides read and starred; the services need connecting first (service_connect). */
    static final String SERVICES = "pocket|instapaper|evernote|onenote|dropbox|gdrive|raindrop", KEPT = "like|broadcast|" + SERVICES;

    /** The intelligence prompts (user-info) that summary/add and create_summary actions take, by id (0 = a custom prompt). */
    static final List<Map<String, Object>> PROMPTS = List.of(obj("id", 1, "name", "One sentence", "icon", "icon-sentence-summary"),
            obj("id", 2, "name", "Key points", "icon", "icon-bullets-summary"));
    static final List<String> LANGUAGES = List.of("en", "de", "es", "fr", "it", "nl", "pt", "ru", "ja", "zh");
    /** The promotion user-info offers (current_promo) to a Free account that had a paid plan. */
    static final Map<String, Object> PROMO = obj("id", "come-back-pro", "title", "Come back to Pro",
            "subtitle", "Rules, filters, summaries and more, for the price of one coffee a month.", "button_caption", "See the plans");
    /** The preferences save-user-pref keeps (user-info shows them); the last three are Pro settings. */
    static final List<String> PREFS = List.of("mobile_notifications_tips", "mobile_notifications_rec_content", "mobile_notifications_offers",
            "disableSocial", "articleTranslations", "articleTranslateTo", "articleTranslateFrom", "imageProxyEnabled");

    /**
     * A rule (its actions run on the articles it matches) or a filter (filter_mode 1 keeps only the
     * matching articles of its feed / folder / tag, 0 hides them): the fields, conditions and actions
     * as the app sends them, and its log of matches, newest first.
     */
    static final class Rule {
        final String id;
        final boolean filter;
        final Map<String, Object> fields = new LinkedHashMap<>();   // name, rule_state ("1" active), filter_type, filter_id, match_scope, match_strict, filter_mode
        List<Map<String, Object>> conditions = List.of(), actions = List.of();
        final List<Map<String, Object>> log = new ArrayList<>();

        Rule(String id, boolean filter) { this.id = id; this.filter = filter; }

        String s(String k) { return Objects.toString(fields.get(k), ""); }
        boolean active() { return s("rule_state").equals("1"); }
    }

    /** A feed; it and its articles are shared by every account subscribed to it (Account.saved is an account's own). */
    static final class Feed {
        final String xmlUrl;
        String title, htmlUrl, description = "";   // description: the directory's
        final List<Article> articles = new ArrayList<>();

        Feed(String xmlUrl, String title, String htmlUrl) { this.xmlUrl = xmlUrl; this.title = title; this.htmlUrl = htmlUrl; }

        String id() { return xmlUrl.startsWith("user/") ? xmlUrl : "feed/" + xmlUrl; }
        String iconUrl() { return htmlUrl.replaceFirst("^(\\w+://[^/]+).*", "$1") + "/favicon.ico"; }
    }

    /** A directory topic (a landing / discover tile, a category of the catalog) and its sub-catalogs. */
    record Topic(String slug, String title, List<Catalog> catalogs) { }

    /** A sub-catalog of a topic: the feeds it lists. */
    record Catalog(String slug, String title, List<Feed> feeds) { }

    /** An article (link: a saved page's URL, else null). Its read / starred / tagged state is per account. */
    record Article(long id, Feed feed, long published, String author, String title, String content, String link) {
        static final String LONG_ID = "tag:google.com,2005:reader/item/";

        String longId() { return LONG_ID + String.format("%016x", id); }
        long crawlTimeMsec() { return published * 1000; }
        long timestampUsec() { return published * 1_000_000; }
        String href() {
            if (link != null) return link;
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

    /**
     * A comment on an article by an account: a reply names its parent and its thread's first
     * comment (root), a broadcast's note is one too. privacy: 0 public, 1 the author's
     * connections, 2 teams (none here: the author alone).
     */
    static final class Comment {
        final int id, parentId, rootId, privacy;
        final Article article;
        final Account author;
        final String body;                 // HTML
        final boolean broadcast;
        final double date = System.currentTimeMillis() / 1000.0;
        final Set<Account> likes = new HashSet<>(), flags = new HashSet<>();

        Comment(int id, Article article, Account author, String text, Comment parent, int privacy, boolean broadcast) {
            this.id = id; this.article = article; this.author = author; this.privacy = privacy; this.broadcast = broadcast;
            body = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
            parentId = parent == null ? 0 : parent.id;
            rootId = parent == null ? 0 : parent.rootId != 0 ? parent.rootId : parent.id;
        }
    }

    /** A folder (holds subscriptions), a tag (marks articles) or an active search (a saved search): the kinds of label. */
    static final class Label {
        String name;
        final boolean folder;
        final String sortid;
        boolean pinned;            // tags only
        String order = "";         // a folder's subscription-ordering as last set ("" = never)
        int keepUnreadDays = 30;   // folders: tag/save_keep_unread_days (kept and shown, not applied)
        Search search;             // active searches only

        Label(String name, boolean folder, String sortid) { this.name = name; this.folder = folder; this.sortid = sortid; }

        String type() { return search != null ? "active_search" : folder ? "folder" : "tag"; }
    }

    /**
     * A search, case-insensitive. match: 0 all words, 1 any word, 2 the phrase, 3 advanced (all words,
     * "quoted phrases", -word excluded); in: 0 title and content, 1 content, 2 title. within: the
     * stream an active search looks in, null = every feed here (a public search).
     */
    record Search(String term, int match, int in, String within) {
        boolean matches(Article x) {
            String text = ((in != 1 ? x.title() + " " : "") + (in != 2 ? x.content().replaceAll("<[^>]*>", " ") : "")).toLowerCase(Locale.ROOT);
            String t = term.toLowerCase(Locale.ROOT).trim();
            if (match == 2) return !t.isEmpty() && text.contains(t.replace("\"", ""));
            boolean any = false, all = true;
            for (Matcher m = Pattern.compile("-?\"[^\"]*\"?|\\S+").matcher(t); m.find(); ) {
                String w = m.group();
                boolean not = match == 3 && w.startsWith("-") && w.length() > 1;
                w = (not ? w.substring(1) : w).replace("\"", "");
                if (w.isEmpty()) continue;
                if (not) { if (text.contains(w)) return false; }
                else { any |= text.contains(w); all &= text.contains(w); }
            }
            return match == 1 ? any : all && (any || match == 3);
        }
    }

    /** An account's subscription to a feed. */
    static final class Subscription {
        final Feed feed;
        final String sortid;
        final long sinceMsec;
        String title;              // the account's own title for the feed
        boolean boosted;           // subscription/boost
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
        static Reply json(Object value) { return json(200, value); }
        static Reply json(int status, Object value) { return new Reply(status, "application/json; charset=utf-8", Json.write(value)); }
    }

    // ---- state -------------------------------------------------------------------------------

    private final Map<String, Account> accounts = new LinkedHashMap<>();   // by lower-case email
    private final Map<String, Feed> feeds = new LinkedHashMap<>();         // by xmlUrl
    private final Map<Long, Article> articles = new LinkedHashMap<>();     // by id
    private final List<Comment> comments = new ArrayList<>();              // oldest first
    private final Map<String, Topic> topics = new LinkedHashMap<>();       // the directory, by slug
    private final SecureRandom random = new SecureRandom();
    private final long startSec = System.currentTimeMillis() / 1000;
    private int nextId = 1001;
    private long nextArticleId = 100001;
    private int nextNumber = 1;                                            // rules, their conditions and actions, annotations, summaries, highlighters, comments
    private final List<Integer> speech = new ArrayList<>();                // tts/<n>.wav: its length in seconds
    private long lastUsec;
    private HttpServer http;
    private ExecutorService pool;

    synchronized Account addAccount(String email, String password, String name) {
        Account a = new Account(nextId++, email, password, name, newKey(), System.currentTimeMillis() / 1000);
        accounts.put(email.toLowerCase(Locale.ROOT), a);
        return a;
    }

    Account byEmail(String email) { return email == null ? null : accounts.get(email.trim().toLowerCase(Locale.ROOT)); }

    Account byId(String id) {
        for (Account a : accounts.values()) if (String.valueOf(a.id).equals(id)) return a;
        return null;
    }

    /** The time now in microseconds, later than any it gave before (so read times are in order). */
    long nowUsec() { return lastUsec = Math.max(lastUsec + 1, System.currentTimeMillis() * 1000); }

    Account byKey(String key) {
        for (Account a : accounts.values()) if (a.key.equals(key)) return a;
        return null;
    }

    private String newKey() {
        byte[] b = new byte[20];
        random.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    /** Test-only: puts an account on a plan ("Pro", "Custom", ... or back to "Free"); user-info's plan_switch / plan_end tell of it. */
    public synchronized void setPlan(String email, String accountType) {
        Account a = byEmail(email);
        if (a == null) throw new IllegalArgumentException("no account " + email);
        a.planEnd = FREE.equals(accountType) && !FREE.equals(a.plan) ? a.plan.toLowerCase(Locale.ROOT) : "";
        a.planSwitch = FREE.equals(accountType) ? "" : accountType.toLowerCase(Locale.ROOT);
        a.wasPaid |= !FREE.equals(accountType);
        a.plan = accountType;
        a.planUntilSec = FREE.equals(accountType) ? 0 : System.currentTimeMillis() / 1000 + 365L * 24 * 3600;
    }

    /** Test-only: the push tokens an account's app has said are stale (delete-gcm-token). */
    public synchronized Set<String> droppedPushTokens(String email) {
        return new LinkedHashSet<>(byEmail(email).droppedPushTokens);
    }

    Feed feed(String xmlUrl, String title, String htmlUrl) {
        return feeds.computeIfAbsent(xmlUrl, u -> new Feed(u, title, htmlUrl));
    }

    Article addArticle(Feed f, long published, String author, String title, String content, String link) {
        Article x = new Article(nextArticleId++, f, published, author, title, content, link);
        f.articles.add(x);
        articles.put(x.id(), x);
        for (Account a : accounts.values())   // the active rules act on a new article they match
            for (Rule r : a.rules.values()) if (r.active() && !r.filter && scope(a, r).contains(x) && matches(r, x)) apply(a, r, List.of(x));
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
                    case "article" -> addArticle(seedFeed(f[1]), seedTime(f[2]), f[3], f[4], f[5], null);
                    case "folder" -> seedAccount(f[1]).label(f[2], true);
                    case "tag" -> seedAccount(f[1]).label(f[2], false).pinned = f.length > 3 && f[3].equals("pinned");
                    case "subscription" -> {
                        Account a = seedAccount(f[1]);
                        Subscription sub = subscribe(a, seedFeed(f[2]));
                        if (f.length > 3 && !f[3].isEmpty()) sub.folders.add(a.label(f[3], true));
                    }
                    case "comment" -> comments.add(new Comment(nextNumber++, seedArticle(f[2]), seedAccount(f[1]), f[3], null, 0, false));
                    case "topic" -> topics.put(f[1], new Topic(f[1], f[2], new ArrayList<>()));
                    case "catalog" -> topics.get(f[1]).catalogs().add(new Catalog(f[2], f[3], new ArrayList<>()));
                    case "directory" -> {
                        Feed feed = seedFeed(f[2]);
                        feed.description = f[3];
                        catalog(f[1]).feeds().add(feed);
                    }
                    case "state" -> {
                        Account a = seedAccount(f[1]);
                        Article x = seedArticle(f[2]);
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

    private Article seedArticle(String title) {
        return articles.values().stream().filter(y -> y.title().equals(title)).findFirst().orElseThrow();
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
            String path = URLDecoder.decode(ex.getRequestURI().getRawPath(), StandardCharsets.UTF_8);
            synchronized (this) { r = route(path, p, ex.getRequestHeaders().getFirst("Authorization")); }
        } catch (RuntimeException e) {
            r = Reply.error(500, "Server error: " + e);
        }
        byte[] body = r.body().getBytes(r.type().contains("charset") ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1);  // else one char a byte
        ex.getResponseHeaders().set("Content-Type", r.type());
        ex.sendResponseHeaders(r.status(), body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    /** The one dispatcher: /accounts/<name> and /reader/api/0/<endpoint>. */
    Reply route(String path, Params p, String authorization) {
        if (path.startsWith("/accounts/")) return accounts(path.substring("/accounts/".length()), p);
        if (path.matches("/tts/\\d{1,6}\\.wav")) {
            int n = Integer.parseInt(path.replaceAll("\\D", ""));
            return n < 1 || n > speech.size() ? Reply.error(404, "No audio " + n)
                    : new Reply(200, "audio/wav", new String(wav(speech.get(n - 1)), StandardCharsets.ISO_8859_1));
        }
        if (path.equals("/api/user_upload_profile_picture/")) return uploadPicture(p);
        if (path.matches("/profile_picture/\\d{1,9}")) {
            Account b = byId(path.substring("/profile_picture/".length()));
            return b == null || b.picture.isEmpty() ? Reply.error(404, "No picture") : new Reply(200, "application/octet-stream", b.picture);
        }
        if (path.startsWith("/reader/api/0/")) {
            String endpoint = path.substring("/reader/api/0/".length());
            Account a = signedIn(authorization);
            if (a == null && p.get("skip_auth").equals("1") && endpoint.matches(SIGNED_OUT)) a = new Account(0, "", "", "", "", startSec);
            if (a == null) return Reply.error(401, "Unauthorized");
            return api(endpoint, p, a);
        }
        return Reply.error(404, "Unknown path " + path);
    }

    /** What a signed-out app may ask with skip_auth=1: the directory, the intro, feed previews and their full articles. */
    static final String SIGNED_OUT = "directory/.+|intro-init|stream/contents/feed/.+|mobilize|newsletter/suggest-slug";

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
                        + "\nUsername=" + a.username + "\nEmail=" + a.email + "\nPicture=\n");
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
        if (endpoint.startsWith("directory/")) return directory(a, p, endpoint.substring("directory/".length()));
        if (endpoint.startsWith("stream/contents/article/")) return article(a, endpoint.substring("stream/contents/article/".length()));
        if (endpoint.matches("stream/contents(/.*)?")) return Reply.json(contents(a, p, endpoint.replaceFirst("^stream/contents/?", "")));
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
            case "stream/items/ids" -> Reply.json(itemIds(a, p));
            case "active_search/create" -> createActiveSearch(a, p);
            case "save-web-page" -> saveWebPage(a, p);
            case "clear-stars" -> { a.starred.clear(); yield Reply.text(200, "OK"); }
            case "delete-gcm-token" -> { a.droppedPushTokens.add(p.get("token")); yield Reply.text(200, "OK"); }
            case "channel/subscribe" -> subscribeChannel(a, p);
            case "team/membership-settings" -> Reply.error(404, "No team " + p.get("team_id"));
            case "edit-tag" -> editTag(a, p);
            case "rename-tag" -> renameTag(a, p);
            case "disable-tag" -> disableTag(a, p);
            case "tag/pin" -> pinTag(a, p);
            case "tag/info" -> tagInfo(a, p);
            case "mark-all-as-read" -> markAllAsRead(a, p);
            case "subscription/edit" -> editSubscription(a, p);
            case "subscription/quickadd" -> quickadd(a, p);
            case "mobilize", "undo-mobilize" -> mobilize(a, p, endpoint.equals("mobilize"));
            case "annotation/edit" -> editAnnotation(a, p);
            case "summary/add" -> addSummary(a, p);
            case "tts-init" -> ttsInit(a, p);
            case "service_connect" -> connectService(a, p);
            case "highlighter/edit", "highlighter/delete" -> editHighlighter(a, p, endpoint.endsWith("delete"));
            case "comments/get" -> Reply.json(obj("comments", comments(a, find(a, p.get("i")))));
            case "comments/add" -> addComment(a, p);
            case "comments/like", "comments/flag" -> markComment(a, p, endpoint.endsWith("flag"));
            case "rules/get" -> Reply.json(rules(a, p.get("rule_type").equals("filter")));
            case "rules/set" -> setRule(a, p);
            case "rules/activate", "rules/deactivate" -> setRuleState(a, p, endpoint.equals("rules/activate"));
            case "rules/delete" -> a.rules.remove(p.get("id")) != null ? Reply.text(200, "OK") : Reply.json(404, obj("error", "No rule " + p.get("id")));
            case "rules/run" -> runRule(a, p);
            case "rules/log" -> Reply.json(obj("items", a.rules.values().stream().filter(r -> r.id.equals(p.get("ruleId"))).findFirst()   // a duplicate filter's too
                    .or(() -> a.dedups.values().stream().filter(d -> d.id.equals(p.get("ruleId"))).findFirst()).map(r -> (Object) r.log).orElse(List.of())));
            case "save-user-info" -> saveUserInfo(a, p);
            case "send-confirmation-email" -> a.confirmed ? Reply.error(400, "Already confirmed") : Reply.text(200, "OK");   // nothing is mailed
            case "save-user-pref" -> saveUserPref(a, p);
            case "user-limits" -> Reply.json(userLimits(a));
            case "get-translate-languages" -> Reply.json(obj("languages", languages("label")));
            case "feedback-precheck" -> Reply.json(obj("send_button_enabled", a.confirmed));
            case "feedback-send" -> {
                if (!a.confirmed || p.get("text").isBlank()) yield Reply.error(400, "No feedback sent");
                a.feedback.add(p.get("text") + "\n" + p.get("debug_info"));
                yield Reply.text(200, "OK");
            }
            case "subscription/info" -> feedInfo(a, p);
            case "subscription/boost" -> boost(a, p);
            case "tag/save_keep_unread_days" -> keepUnread(a, p);
            case "deduplicator/set" -> setDeduplicator(a, p);
            case "rules/supported-languages" -> Reply.json(obj("languages", languages("name")));
            case "intro-init" -> Reply.json(obj("steps", List.of(introStep(1, "Next", "#f7f7f7"), introStep(2, "Get started", "#2a2d34"))));
            case "newsletter/suggest-slug" -> Reply.json(obj("slug", slug(p.get("name"))));
            case "newsletter/create" -> createNewsletter(a, p);
            default -> Reply.error(404, "Unknown endpoint reader/api/0/" + endpoint);
        };
    }

    /** The user-info object (also the "reader/api/0/user-info" section of bootstrap). */
    Map<String, Object> userInfo(Account a) {
        boolean free = FREE.equals(a.plan);
        Map<String, Object> u = new LinkedHashMap<>();
        u.put("userId", String.valueOf(a.id));
        u.put("userName", a.username);
        u.put("userProfileId", String.valueOf(a.id));
        u.put("userEmail", a.email);
        u.put("name", a.name);
        u.put("summary", a.summary);
        u.put("profilePicture", a.picture.isEmpty() ? "" : baseUrl() + "profile_picture/" + a.id);
        u.put("isBloggerUser", false);
        u.put("signupTimeSec", a.signupSec);
        u.put("isMultiLoginEnabled", true);
        u.put("confirmed", a.confirmed ? "1" : "0");
        u.put("registeredOn", String.valueOf(a.signupSec));
        u.put("confirmedOn", String.valueOf(a.signupSec));
        u.put("accountType", a.plan);
        u.put("accountTypeDisplay", a.plan);
        u.put("accountTypeValidUntil", free ? "" : String.valueOf(a.planUntilSec));
        u.put("plan_end", a.planEnd);
        u.put("plan_switch", a.planSwitch);
        u.put("timezone", "UTC");
        u.put("locale", "en");
        u.put("dateFormat", "");
        u.put("disableSocial", a.prefs.getOrDefault("disableSocial", "0"));
        u.put("imageProxyEnabled", a.prefs.getOrDefault("imageProxyEnabled", "0"));
        u.put("imageProxyMethod", "0");
        u.put("separateTags", "0");
        u.put("adsEnabled", "0");
        u.put("unreadCountLimit", "1000");
        u.put("subscriptionsCount", String.valueOf(a.subscriptions.size()));
        u.put("subscriptionsLimit", String.valueOf(subscriptionsLimit(a)));
        u.put("subscriptionsLimitPro", "2500");
        u.put("max_tagged_articles", free ? "100" : "0");
        u.put("tts_daily_limit", String.valueOf(ttsLimit(a)));
        u.put("tts_daily_usage", String.valueOf(ttsUsage(a)));
        u.put("translate_daily_limit", free ? "0" : "100");
        u.put("translate_daily_usage", "0");
        for (String k : List.of("mobile_notifications_offers", "mobile_notifications_rec_content", "mobile_notifications_tips"))
            u.put(k, a.prefs.getOrDefault(k, "1"));
        u.put("bluesky_integration_enabled", "1");   // searching and connecting them is served here
        u.put("twitter_integration_enabled", "1");
        u.put("articleTranslations", a.prefs.getOrDefault("articleTranslations", "0"));
        u.put("articleTranslateTo", a.prefs.getOrDefault("articleTranslateTo", ""));
        u.put("articleTranslateFrom", a.prefs.getOrDefault("articleTranslateFrom", ""));
        u.put("connectedAccounts", List.copyOf(a.services));
        List<Object> connected = new ArrayList<>();   // the accounts that follow this one or that it follows
        for (Account b : accounts.values())
            if (b != a && (a.following.contains(b.id) || b.following.contains(a.id)))
                connected.add(obj("userId", b.id, "isSubscriber", b.following.contains(a.id), "isSubscribedTo", a.following.contains(b.id)));
        u.put("connectedUsers", connected);
        u.put("teams", List.of());
        u.put("highlighters", a.highlighters);
        u.put("intelligence_prompts", PROMPTS);
        if (free && a.wasPaid) u.put("current_promo", PROMO);
        return u;
    }

    // ---- reader: lists and counts -----------------------------------------------------------

    /**
     * The articles of a stream, newest first. Streams: feed/<xmlUrl> (or the bare xmlUrl);
     * user/<id or ->/label/<name> (the feeds of that folder and the articles tagged with it, or what
     * that active search finds); user/<id or ->/state/com.google/ reading-list or root (every
     * subscribed feed), starred, read, recently-read (= read), tags (every tagged article), searches
     * (what the active searches find), saved-web-pages, trending (every feed's articles of the last
     * week), annotated, broadcast (the account's), channel/<account id> (its broadcasts). Any other
     * stream (team/<id>...) has no articles. The account's active filters take out what they hide,
     * its duplicate filters the duplicates they found.
     */
    List<Article> stream(Account a, String s) {
        Set<Article> out = new LinkedHashSet<>();
        String rest = s.replaceFirst("^user/[^/]*/", "").replaceFirst("^(?=https?://)", "feed/");
        if (rest.startsWith("feed/")) {
            Feed f = feeds.get(rest.substring("feed/".length()));
            if (f != null) out.addAll(f.articles);
        } else if (rest.startsWith("channel/")) {
            Account b = byId(rest.substring("channel/".length()));
            if (b != null) out.addAll(b.state("broadcast"));
        } else if (rest.startsWith("label/")) {
            Label l = a.label(rest.substring("label/".length()));
            if (l != null && l.search != null) out.addAll(found(a, l.search));
            for (Subscription sub : a.subscriptions.values()) if (sub.folders.contains(l)) out.addAll(sub.feed.articles);
            a.tagged.forEach((x, ls) -> { if (ls.contains(l)) out.add(x); });
        } else switch (rest) {
            case "state/com.google/reading-list", "state/com.google/root" ->
                    a.subscriptions.values().forEach(sub -> out.addAll(sub.feed.articles));
            case "state/com.google/starred" -> out.addAll(a.starred);
            case "state/com.google/read", "state/com.google/recently-read" -> out.addAll(a.read.keySet());
            case "state/com.google/tags" -> out.addAll(a.tagged.keySet());
            case "state/com.google/searches" -> a.labels.stream().filter(l -> l.search != null).forEach(l -> out.addAll(found(a, l.search)));
            case "state/com.google/saved-web-pages" -> out.addAll(a.saved.articles);
            case "state/com.google/annotated" -> out.addAll(a.annotations.keySet());
            case "state/com.google/broadcast" -> out.addAll(a.state("broadcast"));
            case "state/com.google/trending" -> feeds.values().forEach(f -> f.articles.stream()
                    .filter(x -> x.published() > System.currentTimeMillis() / 1000 - 7 * 86400).forEach(out::add));
            default -> { }
        }
        List<Article> list = new ArrayList<>(out);
        list.removeIf(x -> a.rules.values().stream().anyMatch(r -> r.filter && r.active() && filters(a, r, x) && matches(r, x) != r.s("filter_mode").equals("1"))
                || a.dedups.values().stream().anyMatch(d -> d.log.stream().anyMatch(e -> e.get("article_id").equals(x.id()))));
        list.sort(NEWEST_FIRST);
        return list;
    }

    /** What a search finds in its stream (every feed's articles when it has none). */
    List<Article> found(Account a, Search q) {
        List<Article> in = q.within() != null ? stream(a, q.within()) : feeds.values().stream().flatMap(f -> f.articles.stream()).toList();
        return in.stream().filter(q::matches).toList();
    }

    List<Article> unread(Account a, String stream) {
        return stream(a, stream).stream().filter(x -> !a.read.containsKey(x)).toList();
    }

    /** tag/list: the folders and tags; with counts, also their unread and (tags) article counts. */
    Map<String, Object> tagList(Account a, boolean counts) {
        long today = startOfTodaySec();
        List<Object> tags = new ArrayList<>();
        for (Label l : a.labels) {
            Map<String, Object> t = obj("id", a.labelId(l), "sortid", l.sortid, "type", l.type());
            if (l.type().equals("tag")) t.put("pinned", l.pinned ? "1" : "0");
            filterInfo(a, t, a.labelId(l));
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

    /** subscription/list: the subscriptions (last_status 1: no feed here has fetch issues), in "counts" the number of starred articles, and whether they pass the plan's limit (the app's limit popup). */
    Map<String, Object> subscriptionList(Account a) {
        List<Object> subs = new ArrayList<>();
        for (Subscription s : a.subscriptions.values()) {
            List<Object> categories = new ArrayList<>();
            for (Label l : s.folders) categories.add(obj("id", a.labelId(l), "label", l.name));
            Map<String, Object> sub = obj("id", s.feed.id(), "title", s.title, "categories", categories, "sortid", s.sortid,
                    "firstitemmsec", String.valueOf(s.firstItemMsec()), "url", s.feed.xmlUrl, "htmlUrl", s.feed.htmlUrl,
                    "iconUrl", s.feed.iconUrl(), "unread_count", unread(a, s.feed.id()).size(), "last_status", 1);
            filterInfo(a, sub, s.feed.id());
            subs.add(sub);
        }
        return obj("subscriptions", subs, "counts", List.of(obj("count", a.starred.size())),
                "show_overusage_feeds_popup", subs.size() > subscriptionsLimit(a), "overusage_data", obj("count", subs.size(), "limit", subscriptionsLimit(a)));
    }

    static int subscriptionsLimit(Account a) { return FREE.equals(a.plan) ? 150 : 2500; }

    /** preference/stream/list: the subscription-ordering of the root and of each folder. */
    Map<String, Object> streamPrefs(Account a) {
        Map<String, Object> prefs = obj(a.stream("state/com.google/root"), ordering(a.rootOrder, members(a, null)));
        for (Label l : a.labels) if (l.folder) prefs.put(a.labelId(l), ordering(l.order, members(a, l)));
        return obj("streamprefs", prefs);
    }

    /** The sort ids in a folder (its subscriptions) or, for null, at the root (folders, then the subscriptions in none). */
    static List<String> members(Account a, Label folder) {
        List<String> sids = new ArrayList<>();
        if (folder == null) for (Label l : a.labels) if (l.folder) sids.add(l.sortid);
        for (Subscription s : a.subscriptions.values())
            if (folder == null ? s.folders.isEmpty() : s.folders.contains(folder)) sids.add(s.sortid);
        return sids;
    }

    /** The members in the order last set, then the others as they came. */
    static List<String> ordered(String set, List<String> members) {
        Set<String> sids = new LinkedHashSet<>();
        for (int i = 0; i + 8 <= set.length(); i += 8) {
            String sid = set.substring(i, i + 8);
            if (members.contains(sid)) sids.add(sid);
        }
        sids.addAll(members);
        return new ArrayList<>(sids);
    }

    /** A subscription-ordering preference. */
    static List<Object> ordering(String set, List<String> members) {
        return List.of(obj("id", "subscription-ordering", "value", String.join("", ordered(set, members))));
    }

    /** The subscribed feeds in the order the app shows them: the root's ordering, each folder's inside it. */
    static List<Feed> feedTree(Account a) {
        Map<String, Feed> bySortid = new HashMap<>();
        a.subscriptions.values().forEach(s -> bySortid.put(s.sortid, s.feed));
        Set<Feed> out = new LinkedHashSet<>();
        for (String sid : ordered(a.rootOrder, members(a, null))) {
            Label l = a.labels.stream().filter(x -> x.sortid.equals(sid)).findFirst().orElse(null);
            if (l == null) out.add(bySortid.get(sid));
            else for (String in : ordered(l.order, members(a, l))) out.add(bySortid.get(in));
        }
        return new ArrayList<>(out);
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
        if (a.read.containsKey(x)) categories.add(a.stream("state/com.google/read"));
        if (a.starred.contains(x)) categories.add(a.stream("state/com.google/starred"));
        if (x.feed() == a.saved) categories.add(a.stream("state/com.google/saved-web-page"));
        for (Label l : a.tagged.getOrDefault(x, Set.of())) categories.add(a.labelId(l));
        a.states.forEach((s, xs) -> { if (xs.contains(x)) categories.add(a.stream("state/com.google/" + s)); });
        boolean full = a.mobilized.contains(x);
        return obj("id", x.longId(), "crawlTimeMsec", String.valueOf(x.crawlTimeMsec()),
                "timestampUsec", String.valueOf(x.timestampUsec()), "categories", categories,
                "title", x.title(), "published", x.published(), "updated", x.published(),
                "canonical", List.of(obj("href", x.href())), "alternate", List.of(obj("href", x.href(), "type", "text/html")),
                "summary", obj("direction", "ltr", "content", full ? fullContent(x) : x.content()),
                "author", x.author(), "origin", origin(a, x.feed()), "mobilizable", "true", "mobilized", full ? "1" : "0",
                "annotations", a.annotations.getOrDefault(x, List.of()), "summaries", a.summaries.getOrDefault(x, List.of()), "comments", comments(a, x),
                "likingUsers", accounts.values().stream().filter(b -> b.state("like").contains(x))
                        .map(b -> obj("userId", String.valueOf(b.id), "userName", b.name)).toList());
    }

    Map<String, Object> origin(Account a, Feed f) {
        Subscription s = a.subscriptions.get(f.xmlUrl);
        return obj("streamId", f.id(), "title", s != null ? s.title : f.title, "htmlUrl", f.htmlUrl);
    }

    /**
     * tag/info: s = a label or the reading-list; what the tag properties and info screens read: the
     * label's type, a folder's subscriptions and keep-unread days, an active search's term and
     * where it looks, the root's counts (read_last_month: read in the last 30 days), the duplicate filter.
     */
    Reply tagInfo(Account a, Params p) {
        String s = p.get("s");
        List<Article> xs = stream(a, s);
        Label l = a.label(labelName(s));
        Map<String, Object> info = obj("article_last_date", xs.isEmpty() ? 0 : xs.get(0).published());
        if (s.endsWith("/state/com.google/reading-list")) {
            info.put("title", "All articles");
            info.put("num_subscriptions", a.subscriptions.size());
            info.put("num_folders", a.labels.stream().filter(x -> x.folder).count());
            info.put("read_last_month", a.read.values().stream().filter(t -> t > (System.currentTimeMillis() / 1000 - 30 * 86400) * 1_000_000).count());
        } else if (l != null) {
            info.put("title", l.name);
            info.put("type", l.type());
            if (l.folder) info.put("num_subscriptions", members(a, l).size());
            if (l.folder) info.put("keep_unread_days", l.keepUnreadDays);
            if (l.search != null) info.putAll(obj("search_term", l.search.term(), "search_in", l.search.within() == null ? "Everywhere" : labelName(l.search.within()),
                    "search_fields", List.of("Titles and contents", "Contents", "Titles").get(l.search.in())));
        } else return Reply.error(404, "No tag " + s);
        dedupInfo(a, info, s);
        return Reply.json(obj("tag", info));
    }

    // ---- reader: article lists ----------------------------------------------------------------

    /**
     * stream/contents[/<stream>]: one page of a stream's articles as the app reads them, with
     * updated / updatedUsec (now), continuation when more follow, found / found_exact for a search
     * and profileInfo for a channel (user/-/channel/<account id>) or user/-/state/com.google/broadcast.
     */
    Map<String, Object> contents(Account a, Params p, String id) {
        Listing l = select(a, p, id);
        List<Article> page = l.page(p);
        List<Object> items = new ArrayList<>();
        for (Article x : page) items.add(item(a, x));
        long now = nowUsec();
        Map<String, Object> out = obj("direction", "ltr", "id", id.isEmpty() ? a.stream("state/com.google/reading-list") : id.replaceFirst("^user/-/", a.stream("")),
                "updated", now / 1_000_000, "updatedUsec", String.valueOf(now), "items", items);
        if (!p.get("sq").isBlank()) { out.put("found", l.all().size()); out.put("found_exact", 1); }
        if (l.more(page)) out.put("continuation", Listing.token(page));
        Matcher ch = Pattern.compile("^user/[^/]*/(channel/(\\d+)|state/com\\.google/broadcast)$").matcher(id);
        Account owner = !ch.find() ? null : ch.group(2) == null ? a : byId(ch.group(2));
        if (owner != null) out.put("profileInfo", profile(owner));
        return out;
    }

    /** stream/items/ids: the selection and paging of stream/contents (the stream in s), as itemRefs with decimal ids. */
    Map<String, Object> itemIds(Account a, Params p) {
        Listing l = select(a, p, "");
        List<Article> page = l.page(p);
        List<Object> refs = new ArrayList<>();
        for (Article x : page) refs.add(obj("id", String.valueOf(x.id()), "directStreamIds", List.of(), "timestampUsec", String.valueOf(x.timestampUsec())));
        Map<String, Object> out = obj("items", List.of(), "itemRefs", refs);
        if (l.more(page)) out.put("continuation", Listing.token(page));
        return out;
    }

    /** stream/contents/article/<id>: that article (a feed's, or one of the account's saved pages), as a list of one. */
    Reply article(Account a, String id) {
        Article x = find(a, id);
        if (x == null) return Reply.error(404, "No article " + id);
        long now = nowUsec();
        return Reply.json(obj("direction", "ltr", "id", x.longId(), "updated", now / 1_000_000, "updatedUsec", String.valueOf(now), "items", List.of(item(a, x))));
    }

    /** The article with that id (see Article.parseId) if the account may see it: a feed's, or one of its saved pages; else null. */
    Article find(Account a, String id) {
        Article x = articles.get(Article.parseId(id));
        return x == null || x.feed().xmlUrl.startsWith("user/") && x.feed() != a.saved ? null : x;
    }

    /**
     * A list's articles in its order, and that order. Paging: n articles a page (default 20); the
     * continuation c ("c" and the last article's id in base 36) starts the next page after that
     * article's place in the order, so articles marked read between pages shift nothing; a c that
     * names no article gives an empty page. The last page has no continuation.
     */
    record Listing(List<Article> all, Comparator<Article> order, Map<Long, Article> byId) {
        List<Article> page(Params p) {
            int n = Math.max(1, Math.min(1000, p.integer("n", 20))), from = 0;
            String c = p.get("c");
            if (c.length() >= 2) {   // the app sends none when it has no real one
                Article after = c.matches("c[0-9a-z]{1,12}") ? byId.get(Long.parseLong(c.substring(1), 36)) : null;
                if (after == null) return List.of();
                while (from < all.size() && order.compare(all.get(from), after) <= 0) from++;
            }
            return all.subList(from, Math.min(all.size(), from + n));
        }

        boolean more(List<Article> page) { return !page.isEmpty() && all.indexOf(page.get(page.size() - 1)) < all.size() - 1; }

        static String token(List<Article> page) { return "c" + Long.toString(page.get(page.size() - 1).id(), 36); }
    }

    /**
     * What a list asks for. Streams: the path's, else every s, else it, else the reading-list;
     * sq with globalSearch=1: every feed here. Filters: it = only those also in that stream, xt =
     * none in that stream (xt=user/-/state/com.google/read: unread only), ot / nt = only newer /
     * older than that time, tab (trending) = hot (2 days, the default), day, top_week; sq = search
     * for the term with search_match, search_filters (Search's match, in), search_range 1 day,
     * 2 week, 3 month, 4 year, 5 all time (the default), 6 search_range_from..search_range_to (s).
     * Order: newest first; r=o oldest first; recently-read by the time read; trending by how many
     * accounts starred (2) or read (1) each; a search's search_order 1 oldest first, 2 title
     * matches first; groupByFeed=1 keeps each feed's together, the feeds by title (feedOrder=0) or
     * in the subscription ordering. Other parameters (r=m, pictures, likes, sl...) change nothing.
     */
    Listing select(Account a, Params p, String id) {
        List<String> ids = !id.isEmpty() ? List.of(id) : !p.all("s").isEmpty() ? p.all("s")
                : List.of(p.get("it").isEmpty() ? "user/-/state/com.google/reading-list" : p.get("it"));
        String sq = p.get("sq").trim();
        Search q = sq.isEmpty() ? null : new Search(sq, p.integer("search_match", 0), p.integer("search_filters", 0), null);
        Set<Article> in = new LinkedHashSet<>();
        if (q != null && p.get("globalSearch").equals("1")) feeds.values().forEach(f -> in.addAll(f.articles));
        else for (String s : ids) in.addAll(stream(a, s));
        for (String it : p.all("it")) in.retainAll(new HashSet<>(stream(a, it)));
        for (String xt : p.all("xt")) stream(a, xt).forEach(in::remove);
        long ot = p.usec("ot", 0), nt = p.usec("nt", 0), now = System.currentTimeMillis() / 1000;
        in.removeIf(x -> ot > 0 && x.timestampUsec() <= ot || nt > 0 && x.timestampUsec() >= nt);
        boolean trending = ids.get(0).endsWith("state/com.google/trending");
        long days = !trending ? 0 : switch (p.get("tab")) { case "day" -> 1; case "top_week" -> 7; default -> 2; };
        if (trending) in.removeIf(x -> x.published() <= now - days * 86400);
        if (q != null) {
            int range = p.integer("search_range", 5);
            long to = p.integer("search_range_to", 0L), from = range == 6 && to > 0 ? p.integer("search_range_from", 0L)
                    : range >= 1 && range <= 4 ? now - new long[]{1, 7, 30, 365}[range - 1] * 86400 : Long.MIN_VALUE;
            long until = range == 6 && to > 0 ? to : Long.MAX_VALUE;
            in.removeIf(x -> x.published() < from || x.published() > until || !q.matches(x));
        }
        ToLongFunction<Article> key = ids.get(0).endsWith("state/com.google/recently-read") ? x -> a.read.getOrDefault(x, 0L) : Article::published;
        Comparator<Article> order = Comparator.comparingLong(key).thenComparingLong(Article::id);
        String so = q == null ? "" : p.get("search_order");   // a search without its filter params keeps r
        if (!(so.isEmpty() ? p.get("r").equals("o") : so.equals("1"))) order = order.reversed();
        if (trending) order = Comparator.comparingLong((Article x) -> -popularity(x)).thenComparing(order);
        if (q != null && p.get("search_order").equals("2")) {
            Search title = new Search(q.term(), q.match(), 2, null);
            order = Comparator.comparing((Article x) -> !title.matches(x)).thenComparing(order);
        }
        if (p.get("groupByFeed").equals("1")) {
            List<Feed> tree = feedTree(a);
            if (p.get("feedOrder").equals("0")) tree.sort(Comparator.comparing((Feed f) -> a.subscriptions.get(f.xmlUrl).title.toLowerCase(Locale.ROOT)));
            order = Comparator.comparingInt((Article x) -> tree.contains(x.feed()) ? tree.indexOf(x.feed()) : tree.size()).thenComparing(order);
        }
        List<Article> out = new ArrayList<>(in);
        out.sort(order);
        return new Listing(out, order, articles);
    }

    /** How many accounts starred (counting 2) or read (1) the article: trending's order. */
    long popularity(Article x) {
        return accounts.values().stream().mapToLong(b -> (b.starred.contains(x) ? 2 : 0) + (b.read.containsKey(x) ? 1 : 0)).sum();
    }

    /** A channel's profile, as profileInfo: the account, its followers, its broadcasts. */
    Map<String, Object> profile(Account b) {
        long followers = accounts.values().stream().filter(x -> x.following.contains(b.id)).count();
        return obj("id", String.valueOf(b.id), "name", b.name, "username", b.name, "summary", "", "profileURL", "", "profilePicture", "",
                "registeredOn", String.valueOf(b.signupSec), "subscribers", String.valueOf(followers), "broadcasts", String.valueOf(b.state("broadcast").size()));
    }

    // ---- reader: changes --------------------------------------------------------------------

    /**
     * edit-tag: a / r = states or labels to add / remove, i = item ids. Adding a new label makes a
     * tag. A broadcast's note (bn) becomes a broadcast comment on each article, with its privacy.
     */
    Reply editTag(Account a, Params p) {
        for (String t : p.all("a")) if (t.endsWith("/label/")) return Reply.error(400, "Empty tag name");
        List<Article> items = new ArrayList<>();
        for (String i : p.all("i")) {
            Article x = articles.get(Article.parseId(i));
            if (x != null) items.add(x);
        }
        for (String t : p.all("a")) mark(a, t, items, true);
        for (String t : p.all("r")) mark(a, t, items, false);
        if (p.all("a").stream().anyMatch(t -> t.endsWith("/state/com.google/broadcast")) && !p.get("bn").isBlank())
            for (Article x : items) comments.add(new Comment(nextNumber++, x, a, p.get("bn"), null, p.integer("privacy", 0), true));
        return Reply.text(200, "OK");
    }

    /** Adds (on) or removes a state (read, starred, KEPT; a service's only once connected) or a label on articles; other states aren't kept. */
    void mark(Account a, String tag, List<Article> items, boolean on) {
        String rest = tag.replaceFirst("^user/[^/]*/", "");
        if (rest.equals("state/com.google/read")) {
            for (Article x : items) if (!on) a.read.remove(x); else if (!a.read.containsKey(x)) a.read.put(x, nowUsec());
        } else if (rest.equals("state/com.google/starred")) {
            if (on) a.starred.addAll(items); else items.forEach(a.starred::remove);
        } else if (rest.matches("state/com\\.google/(" + KEPT + ")")) {
            String s = rest.substring("state/com.google/".length());
            if (!on) items.forEach(a.state(s)::remove); else if (!s.matches(SERVICES) || a.services.contains(s)) a.state(s).addAll(items);
        } else if (rest.startsWith("label/")) {
            Label l = on ? a.label(labelName(rest), false) : a.label(labelName(rest));
            if (l == null || l.search != null) return;
            for (Article x : items) {
                if (on) a.tagged.computeIfAbsent(x, k -> new LinkedHashSet<>()).add(l);
                else if (a.tagged.containsKey(x) && a.tagged.get(x).remove(l) && a.tagged.get(x).isEmpty()) a.tagged.remove(x);
            }
        }
    }

    /** mark-all-as-read: s = stream, ts = only articles up to this time (see Params.usec; none or 0 = all). */
    Reply markAllAsRead(Account a, Params p) {
        if (p.get("s").isEmpty()) return Reply.error(400, "No stream");
        long usec = p.usec("ts", 0);
        List<Article> xs = stream(a, p.get("s")).stream().filter(x -> usec <= 0 || x.timestampUsec() <= usec).toList();
        mark(a, "state/com.google/read", xs, true);
        return Reply.text(200, "OK");
    }

    /**
     * active_search/create: a JSON body {term, filter_type (subscription, folder or public),
     * filter_id (its stream id; "0" = all subscriptions), search_match (all_words, any_word,
     * full_phrase, advanced), search_filters (all, contents, titles), ...} saves the search as a
     * label of type active_search named by the term; answers {id, title}, or {error, userOutput,
     * needUpgrade} (a Pro feature: the Free and Supporter plans can't).
     */
    Reply createActiveSearch(Account a, Params p) {
        if (!a.pro())
            return Reply.json(obj("error", "Active searches are a Pro feature", "userOutput", 1, "needUpgrade", 1));
        Map<?, ?> j = Json.read(p.body) instanceof Map<?, ?> m ? m : Map.of();
        String term = j.get("term") instanceof String t ? t.trim() : "", id = String.valueOf(j.get("filter_id"));
        if (term.isEmpty()) return Reply.json(obj("error", "Nothing to search for", "userOutput", 1));
        String within = "public".equals(j.get("filter_type")) ? null
                : id.startsWith("feed/") || id.contains("/label/") ? id : "user/-/state/com.google/reading-list";
        String name = term;
        for (int n = 2; a.label(name) != null; n++) name = term + " (" + n + ")";
        Label l = new Label(name, false, a.newSortid());
        l.search = new Search(term, Math.max(0, List.of("all_words", "any_word", "full_phrase", "advanced").indexOf(j.get("search_match"))),
                Math.max(0, List.of("all", "contents", "titles").indexOf(j.get("search_filters"))), within);
        a.labels.add(l);
        return Reply.json(obj("id", a.labelId(l), "title", name));
    }

    /**
     * save-web-page: url = the page (the first http(s) URL in the text), star=1 = star it too. The
     * page becomes an article of the account's saved-web-pages stream, titled from its URL (pages
     * aren't fetched); a page saved before is kept, and starred if asked.
     */
    Reply saveWebPage(Account a, Params p) {
        Matcher m = Pattern.compile("https?://[^\\s\"<>]+").matcher(p.get("url"));
        if (!m.find()) return Reply.error(400, "Not a web page URL");
        String url = m.group(), host = url.replaceFirst("^https?://([^/?#]+).*", "$1");
        Article x = a.saved.articles.stream().filter(y -> y.link().equals(url)).findFirst().orElse(null);
        if (x == null) {
            String path = url.replaceFirst("^https?://[^/?#]+", "").replaceFirst("[?#].*", "").replaceFirst("/+$", "");
            String last = path.substring(path.lastIndexOf('/') + 1).replaceFirst("\\.\\w+$", "").replaceAll("[-_+]+", " ").trim();
            String title = last.isEmpty() ? host : Character.toUpperCase(last.charAt(0)) + last.substring(1);
            String href = url.replace("&", "&amp;").replace("\"", "&quot;");
            x = addArticle(a.saved, System.currentTimeMillis() / 1000, host, title, "<p>Saved from <a href=\"" + href + "\">" + href + "</a></p>", url);
        }
        if (p.get("star").equals("1")) a.starred.add(x);
        return Reply.text(200, "OK");
    }

    /** channel/subscribe: id = the account whose channel this one follows. */
    Reply subscribeChannel(Account a, Params p) {
        Account b = byId(p.get("id"));
        if (b == null || b == a) return Reply.error(404, "No channel " + p.get("id"));
        a.following.add(b.id);
        return Reply.text(200, "OK");
    }

    /** rename-tag: s (or t) = the folder or tag, dest = its new name; both as ids or plain names. Done already ("OK") when only dest is there. */
    Reply renameTag(Account a, Params p) {
        Label l = a.label(labelName(p.get("s").isEmpty() ? p.get("t") : p.get("s")));
        String dest = labelName(p.get("dest"));
        if (l == null && !dest.isBlank() && a.label(dest) != null) return Reply.text(200, "OK");   // the info screen sends it twice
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
     * a / r = folder to add it to / remove it from (a new folder is made). Subscribing past the
     * plan's limit answers 403 overSubscriptionLimit (Free; upgrading helps), else ...Hard.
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
                if (full(a, f)) return Reply.text(403, FREE.equals(a.plan) ? "overSubscriptionLimit" : "overSubscriptionLimitHard");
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
        if (f == null || full(a, f)) return Reply.json(obj("numResults", 0));
        subscribe(a, f);
        return Reply.json(obj("numResults", 1, "streamId", f.id()));
    }

    /** Whether following the feed would pass the plan's subscriptionsLimit (user-info). */
    static boolean full(Account a, Feed f) { return !a.subscriptions.containsKey(f.xmlUrl) && a.subscriptions.size() >= subscriptionsLimit(a); }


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

    // ---- reader: the article page -------------------------------------------------------------

    /**
     * mobilize: i or article_id = the article; answers its full content {content, direction, title}
     * and, on Pro plans, remembers it mobilized (its items then carry that content, mobilized "1").
     * undo-mobilize: article_id; answers the feed content and forgets it.
     */
    Reply mobilize(Account a, Params p, boolean on) {
        Article x = find(a, p.get("i").isEmpty() ? p.get("article_id") : p.get("i"));
        if (x == null) return Reply.error(404, "No article " + p.get("i") + p.get("article_id"));
        if (!on) a.mobilized.remove(x); else if (a.pro()) a.mobilized.add(x);   // the app reads "mobilized" on Pro plans only
        return Reply.json(obj("content", on ? fullContent(x) : x.content(), "direction", "ltr", "title", x.title()));
    }

    /** An article's full content: its stored content (pages aren't fetched) and a paragraph naming its page. */
    static String fullContent(Article x) {
        String href = x.href().replace("&", "&amp;").replace("\"", "&quot;");
        return x.content() + "<p class=\"full_content\">Full article by " + x.author() + ": <a href=\"" + href + "\">" + href + "</a></p>";
    }

    /**
     * annotation/edit?article_id=: a JSON body {start, end, text[, note]} highlights that text; with
     * an id it sets that annotation's start, end, text, note; with delete=1 removes it. Answers the
     * article's {annotations: [{id, start, end, text, note, added_on}]}. Pro plans only (else 403).
     */
    Reply editAnnotation(Account a, Params p) {
        Article x = find(a, p.get("article_id"));
        if (x == null) return Reply.json(404, obj("error", "No article " + p.get("article_id")));
        if (!a.pro()) return Reply.json(403, obj("error", "Annotations are a Pro feature"));
        Map<?, ?> j = Json.read(p.body) instanceof Map<?, ?> m ? m : Map.of();
        Map<String, Object> n = a.annotations.getOrDefault(x, List.of()).stream()
                .filter(e -> e.get("id").toString().equals(String.valueOf(j.get("id")))).findFirst().orElse(null);
        if (n == null && (j.get("id") != null || Objects.toString(j.get("text"), "").isBlank()))
            return Reply.json(400, obj("error", j.get("id") != null ? "No annotation " + j.get("id") : "Nothing highlighted"));
        if (n == null) n = annotation(a, x);
        if (Objects.toString(j.get("delete"), "").equals("1")) a.annotations.get(x).remove(n);
        else for (String k : List.of("start", "end", "text", "note")) if (j.containsKey(k)) n.put(k, j.get(k));
        a.annotations.values().removeIf(List::isEmpty);
        return Reply.json(obj("annotations", a.annotations.getOrDefault(x, List.of())));
    }

    /** A new annotation of the article, empty until its fields are set. */
    Map<String, Object> annotation(Account a, Article x) {
        Map<String, Object> n = obj("id", nextNumber++, "start", 0, "end", 0, "text", "", "note", "", "added_on", System.currentTimeMillis() / 1000);
        a.annotations.computeIfAbsent(x, k -> new ArrayList<>()).add(n);
        return n;
    }

    /**
     * summary/add: article_id, prompt_id (a PROMPTS id, 0 = custom_prompt), is_mobilized,
     * article_content (else the stored content). Adds a summary made from the text's sentences and
     * answers the article's {summaries: [{id, prompt_id, custom_prompt, is_mobilized, summary,
     * added_on}]}; "Error=duplicate" for one made before; 429 below Pro.
     */
    Reply addSummary(Account a, Params p) {
        Article x = find(a, p.get("article_id"));
        int prompt = p.integer("prompt_id", -1), mob = p.get("is_mobilized").equals("1") ? 1 : 0;
        String custom = prompt == 0 ? p.get("custom_prompt").trim() : "";
        if (x == null || prompt < 0 || prompt > PROMPTS.size() || prompt == 0 && custom.isEmpty()) return Reply.error(400, "No such article or prompt");
        if (!a.pro()) return Reply.json(429, obj("error", "Summaries are a Pro feature"));
        if (a.summaries.getOrDefault(x, List.of()).stream().anyMatch(s -> s.get("prompt_id").equals(prompt) && s.get("custom_prompt").equals(custom)
                && (prompt == 0 || s.get("is_mobilized").equals(mob)))) return Reply.error(200, "duplicate");
        summarize(a, x, prompt, custom, mob, p.get("article_content").isBlank() ? x.content() : p.get("article_content"));
        return Reply.json(obj("summaries", a.summaries.get(x)));
    }

    /** Adds a summary of the HTML: prompt 1 its first sentence, 2 up to three as points, custom (0) the first two. */
    void summarize(Account a, Article x, int prompt, String custom, int mob, String html) {
        List<String> s = List.of(plain(html).split("(?<=[.!?])\\s+"));
        String text = prompt == 1 ? s.get(0) : prompt == 2 ? "• " + String.join("\n• ", s.subList(0, Math.min(3, s.size())))
                : String.join(" ", s.subList(0, Math.min(2, s.size())));
        a.summaries.computeIfAbsent(x, k -> new ArrayList<>()).add(obj("id", nextNumber++, "prompt_id", prompt, "custom_prompt", custom,
                "is_mobilized", mob, "summary", text, "added_on", System.currentTimeMillis() / 1000));
    }

    static int ttsLimit(Account a) { return FREE.equals(a.plan) ? 0 : 100; }

    int ttsUsage(Account a) { return a.ttsDay == startOfTodaySec() ? a.ttsUsage : 0; }

    /**
     * tts-init?lang=&article_id=: the body is the text to read (else the article's); answers
     * {play_url} of a WAV made for it (<base>tts/<n>.wav: a quiet tone, a second per 2.5 words, at
     * most 10 minutes); 429 once the day's tts_daily_limit is used.
     */
    Reply ttsInit(Account a, Params p) {
        if (ttsUsage(a) >= ttsLimit(a)) return Reply.json(429, obj("error", "No more text to speech today"));
        Article x = find(a, p.get("article_id"));
        String text = plain(!p.body.isBlank() || x == null ? p.body : x.title() + ". " + x.content());
        if (text.isEmpty()) return Reply.json(400, obj("error", "Nothing to read"));
        a.ttsUsage = ttsUsage(a) + 1;
        a.ttsDay = startOfTodaySec();
        speech.add(Math.max(1, Math.min(600, text.split(" ").length * 2 / 5)));
        return Reply.json(obj("play_url", baseUrl() + "tts/" + speech.size() + ".wav", "lang", p.get("lang")));
    }

    /** A mono 8 kHz 8-bit WAV of that many seconds: a quiet 440 Hz tone. */
    static byte[] wav(int seconds) {
        int n = 8000 * seconds;
        ByteBuffer b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + n).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(n);
        for (int i = 0; i < n; i++) b.put((byte) (128 + 24 * Math.sin(i * 2 * Math.PI * 440 / 8000)));
        return b.array();
    }

    /**
     * service_connect: service_name = pocket, instapaper... (the page the app opens; bluesky posts
     * Username and Password); connects it (user-info's connectedAccounts) and answers OK.
     */
    Reply connectService(Account a, Params p) {
        String s = p.get("service_name");
        if (!s.matches("[a-z]+") || s.equals("bluesky") && (p.get("Username").isBlank() || p.get("Password").isBlank()))
            return Reply.error(400, "Can't connect " + s);
        a.services.add(s);
        return Reply.text(200, "OK");
    }

    // ---- highlighters and comments ----------------------------------------------------------------

    /**
     * highlighter/edit?new_format=1: a JSON body {id (0 = new), name, description, enabled (1 = on),
     * color_id (1-10), terms: [{term, case_sensitive}]} adds or replaces that highlighter;
     * highlighter/delete: the body's id removes it. Answers the account's {highlighters}; 400 for a
     * blank name, 404 for an unknown id.
     */
    Reply editHighlighter(Account a, Params p, boolean delete) {
        Map<?, ?> j = Json.read(p.body) instanceof Map<?, ?> m ? m : Map.of();
        String id = Objects.toString(j.get("id"), "0");
        int i = a.highlighters.stream().map(h -> h.get("id").toString()).toList().indexOf(id);
        if (i < 0 && (delete || !id.equals("0"))) return Reply.json(404, obj("error", "No highlighter " + id));
        if (!delete && Objects.toString(j.get("name"), "").isBlank()) return Reply.json(400, obj("error", "The highlighter needs a name"));
        if (delete) a.highlighters.remove(i);
        else {
            Map<String, Object> h = obj("id", i < 0 ? nextNumber++ : a.highlighters.get(i).get("id"));
            for (String k : List.of("name", "description", "enabled", "color_id", "terms")) h.put(k, j.get(k));
            if (i < 0) a.highlighters.add(h); else a.highlighters.set(i, h);
        }
        return Reply.json(obj("highlighters", a.highlighters));
    }

    /** Whether the account sees the comment: its own, a public one, or (privacy 1) one by an account it is connected to. */
    static boolean sees(Account a, Comment c) {
        return c.author == a || c.privacy == 0 || c.privacy == 1 && (a.following.contains(c.author.id) || c.author.following.contains(a.id));
    }

    Comment comment(Account a, String id) {
        return comments.stream().filter(c -> String.valueOf(c.id).equals(id) && sees(a, c)).findFirst().orElse(null);
    }

    /** The comments on an article that the account sees, oldest first, as comments/get and the items give them. */
    List<Object> comments(Account a, Article x) {
        List<Object> out = new ArrayList<>();
        for (Comment c : comments)
            if (c.article == x && sees(a, c)) out.add(obj("id", c.id, "parentId", c.parentId, "rootId", c.rootId, "commentBody", c.body,
                    "userId", c.author.id, "userUserName", c.author.name, "userRealName", c.author.name, "userProfilePicture", "",
                    "commentDate", c.date, "privacy", c.privacy, "isBroadcast", c.broadcast ? 1 : 0, "likesCount", c.likes.size(),
                    "isLikedByUser", c.likes.contains(a) ? 1 : 0, "flagsCount", c.flags.size(), "isFlaggedByUser", c.flags.contains(a) ? 1 : 0));
        return out;
    }

    /**
     * comments/add: i = the article, comment = the text, replyTo = the comment answered (0 = none),
     * privacy (0 public, 1 connections, 2 teams; a reply sent without one keeps its parent's).
     * Answers the new comment's {id}.
     */
    Reply addComment(Account a, Params p) {
        Article x = find(a, p.get("i"));
        Comment parent = comment(a, p.get("replyTo"));
        if (x == null || p.get("comment").isBlank() || !p.get("replyTo").matches("0?") && (parent == null || parent.article != x))
            return Reply.error(400, "No such article or comment, or no text");
        Comment c = new Comment(nextNumber++, x, a, p.get("comment"), parent, p.integer("privacy", parent == null ? 0 : parent.privacy), false);
        comments.add(c);
        return Reply.json(obj("id", c.id));
    }

    /** comments/like: id, action = like or unlike; comments/flag: id (an account flags a comment once). */
    Reply markComment(Account a, Params p, boolean flag) {
        Comment c = comment(a, p.get("id"));
        if (c == null) return Reply.error(404, "No comment " + p.get("id"));
        if (flag) c.flags.add(a); else if (p.get("action").equals("unlike")) c.likes.remove(a); else c.likes.add(a);
        return Reply.text(200, "OK");
    }

    // ---- the directory and newsletters --------------------------------------------------------

    /**
     * directory/categories: the topics. v=2 gives each {title, url_slug, mobile_image_3x,
     * sub_catalogs: [{title, url_slug}]}, with get_top_feeds=<n> each sub-catalog's n most followed
     * feeds too; otherwise (the catalog grid) each {title, iconUrl}. get_landing_tweets asks for
     * posts about the reader, of which none are kept here (the landing hides that section).
     * directory/category/<name>: the feeds of a topic or sub-catalog (title or slug), n from offset.
     * directory/search/<q>: see search.
     */
    Reply directory(Account a, Params p, String rest) {
        if (rest.startsWith("search/")) return Reply.json(search(a, p, rest.substring("search/".length())));
        if (rest.startsWith("category/")) {
            String name = rest.substring("category/".length());
            List<Feed> fs = topics.values().stream().filter(t -> t.slug().equals(name) || t.title().equals(name))
                    .flatMap(t -> t.catalogs().stream()).flatMap(c -> c.feeds().stream()).distinct().toList();
            if (fs.isEmpty()) fs = catalogs().filter(c -> c.slug().equals(name) || c.title().equals(name)).flatMap(c -> c.feeds().stream()).toList();
            if (fs.isEmpty()) return Reply.error(404, "No category " + name);
            return Reply.json(obj("feeds", page(fs, p).stream().map(this::entry).toList(), "found", fs.size()));
        }
        if (!rest.equals("categories")) return Reply.error(404, "Unknown endpoint reader/api/0/directory/" + rest);
        int top = p.integer("get_top_feeds", 0);
        List<Object> out = new ArrayList<>();
        for (Topic t : topics.values()) {
            String image = baseUrl() + "img/" + t.slug().replace('-', '_');
            if (!p.get("v").equals("2")) { out.add(obj("title", t.title(), "iconUrl", image + ".png")); continue; }
            List<Object> subs = new ArrayList<>();
            for (Catalog c : t.catalogs()) {
                Map<String, Object> sub = obj("title", c.title(), "url_slug", c.slug());
                if (top > 0) sub.put("feeds", c.feeds().stream().sorted(Comparator.comparingLong(this::followers).reversed()).limit(top)
                        .map(f -> obj("title", f.title, "xmlUrl", f.xmlUrl, "iconUrl", f.iconUrl())).toList());
                subs.add(sub);
            }
            out.add(obj("title", t.title(), "url_slug", t.slug(), "mobile_image_3x", image + "_3x.png", "sub_catalogs", subs));
        }
        return Reply.json(obj("categories", out));
    }

    java.util.stream.Stream<Catalog> catalogs() { return topics.values().stream().flatMap(t -> t.catalogs().stream()); }

    Catalog catalog(String slug) { return catalogs().filter(c -> c.slug().equals(slug)).findFirst().orElseThrow(); }

    static <T> List<T> page(List<T> all, Params p) {
        int from = Math.min(all.size(), Math.max(0, p.integer("offset", 0)));
        return all.subList(from, Math.min(all.size(), from + Math.max(1, p.integer("n", 20))));
    }

    long followers(Feed f) { return accounts.values().stream().filter(b -> b.subscriptions.containsKey(f.xmlUrl)).count(); }

    /** A directory feed as the lists read it: articlesPerWeek = its articles of the last seven days. */
    Map<String, Object> entry(Feed f) {
        long week = System.currentTimeMillis() / 1000 - 7 * 86400;
        return obj("title", f.title, "description", f.description, "xmlUrl", f.xmlUrl, "htmlUrl", f.htmlUrl, "iconUrl", f.iconUrl(),
                "subscribers", followers(f), "articlesPerWeek", f.articles.stream().filter(x -> x.published() > week).count());
    }

    /**
     * directory/search/<q>: the directory feeds whose title, description or URL hold every word
     * (case ignored), n from offset, with found. section= google_news: the articles that match
     * ({title, link, description = the feed}) and, as xmlUrl, a news feed of the query that can be
     * followed (language= and website= narrow it); reddit, bluesky, facebook, telegram, twitter:
     * the feed of that network for the query (reddit: subreddit= and sort=). Those answer in items.
     */
    Map<String, Object> search(Account a, Params p, String q) {
        Search s = new Search(q, 0, 0, null);
        String section = p.get("section"), enc = URLEncoder.encode(q.trim(), StandardCharsets.UTF_8);
        if (section.isEmpty()) {
            List<Feed> fs = catalogs().flatMap(c -> c.feeds().stream()).distinct()
                    .filter(f -> s.matches(new Article(0, f, 0, "", f.title + " " + f.xmlUrl, f.description, null))).toList();
            return obj("feeds", page(fs, p).stream().map(this::entry).toList(), "found", fs.size());
        }
        if (section.equals("google_news")) {
            List<Object> items = feeds.values().stream().flatMap(f -> f.articles.stream()).filter(s::matches).sorted(NEWEST_FIRST)
                    .map(x -> (Object) obj("title", x.title(), "link", x.href(), "description", x.feed().title)).toList();
            String url = "https://news.example.com/rss/search?q=" + enc + "&ceid=" + p.get("language") + "&site=" + p.get("website");
            return obj("items", items, "found", items.size(), "xmlUrl", url);
        }
        String url = section.equals("reddit") ? "https://reddit.example.com/r/" + (p.get("subreddit").isBlank() ? "all" : p.get("subreddit"))
                + "/search.rss?q=" + enc + "&sort=" + p.get("sort") : "https://" + section + ".example.com/" + enc + "/rss";
        return obj("items", List.of(obj("title", q.trim() + " on " + section, "xmlUrl", url)), "found", 1);
    }

    /** intro-init: the steps of the landing's intro, each a video (none is served here: the player gives up and the intro closes) and a button. */
    Map<String, Object> introStep(int n, String caption, String background) {
        return obj("video_file_android_phone", baseUrl() + "intro/phone-" + n + ".mp4", "video_file_android_tablet", baseUrl() + "intro/tablet-" + n + ".mp4",
                "background_color", background, "background_color_is_dark", n == 2, "button_caption", caption, "button_color", n == 2 ? "active" : "plain");
    }

    /** A newsletter address: <slug>@newsletters.example.com, its feed NEWSLETTERS + slug. */
    static final String NEWSLETTERS = "https://newsletters.example.com/feed/";

    /** newsletter/suggest-slug?name=: the name as a free address: lower case, words joined by dots, numbered when taken. */
    String slug(String name) {
        String base = name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", ".").replaceAll("^\\.|\\.$", ""), slug = base;
        for (int n = 2; feeds.containsKey(NEWSLETTERS + slug); n++) slug = base + n;
        return slug;
    }

    /** newsletter/create: newsletter_email (the address's first part), newsletter_name; subscribes the account to its feed. */
    Reply createNewsletter(Account a, Params p) {
        String slug = p.get("newsletter_email").trim().toLowerCase(Locale.ROOT), name = p.get("newsletter_name").trim();
        if (name.isEmpty() || !slug.matches("[a-z0-9][a-z0-9._-]{4,}")) return Reply.error(400, "Please enter a name and an address of 5 letters or more");
        if (feeds.containsKey(NEWSLETTERS + slug)) return Reply.error(400, "The address " + slug + " is taken");
        subscribe(a, feed(NEWSLETTERS + slug, name, "https://newsletters.example.com/"));
        return Reply.text(200, "OK");
    }

    // ---- rules and filters ----------------------------------------------------------------------

    /** The most rules (and, apart, filters), conditions a rule and actions a rule: Pro plans only. */
    static int[] limits(Account a) { return a.pro() ? new int[]{100, 10, 10} : new int[]{0, 0, 0}; }

    static List<Object> languages(String nameKey) {
        return LANGUAGES.stream().map(c -> (Object) obj("code", c, nameKey, Locale.forLanguageTag(c).getDisplayLanguage(Locale.ENGLISH))).toList();
    }

    /**
     * rules/get[?rule_type=filter]: the rules (or filters) with filter_id {id, title},
     * rule_today_matches, conditions and actions; max_limits; the languages a condition or a
     * translation may name. (rules/supported-languages: {languages} alone.)
     */
    Map<String, Object> rules(Account a, boolean filters) {
        long today = startOfTodaySec();
        List<Object> out = new ArrayList<>();
        for (Rule r : a.rules.values()) {
            if (r.filter != filters) continue;
            String id = r.s("filter_id");
            Subscription sub = a.subscriptions.get(id.replaceFirst("^feed/", ""));
            Map<String, Object> j = obj("id", r.id);
            j.putAll(r.fields);
            j.put("filter_id", obj("id", id, "title", a.rules.containsKey(id) ? a.rules.get(id).s("name") : sub != null ? sub.title
                    : id.contains("/label/") ? labelName(id) : ""));
            j.put("rule_today_matches", String.valueOf(r.log.stream().filter(e -> (long) e.get("date") >= today).count()));
            j.put("conditions", r.conditions);
            j.put("actions", r.actions);
            out.add(j);
        }
        int[] max = limits(a);
        return obj("rules", out, "max_limits", obj("rules", max[0], "conditions", max[1], "actions", max[2]),
                "supported-languages", languages("name"), "supported-languages-translate", languages("label"));
    }

    /** A feed's or folder's filter, as subscription/list and tag/list give it. */
    static void filterInfo(Account a, Map<String, Object> o, String id) {
        a.rules.values().stream().filter(r -> r.filter && r.s("filter_id").equals(id)).findFirst()
                .ifPresent(r -> { o.put("filter_rule_id", Integer.parseInt(r.id)); o.put("filter_rule_state", r.active() ? 1 : 0); });
    }

    /**
     * rules/set[?rule_type=filter]: a JSON body {id ("" = new), name, rule_state, filter_type,
     * filter_id, match_scope, match_strict, filter_mode, conditions, actions}, each condition and
     * action with its operation (insert, update, delete) and condition_id / action_id. Answers
     * {rule_id} or {error}. A rule sent with no rule_state is active.
     */
    Reply setRule(Account a, Params p) {
        Map<?, ?> j = Json.read(p.body) instanceof Map<?, ?> m ? m : Map.of();
        String id = Objects.toString(j.get("id"), "");
        Rule old = a.rules.get(id);
        boolean filter = old != null ? old.filter : p.get("rule_type").equals("filter");
        int[] max = limits(a);
        List<Map<String, Object>> cs = edit(old == null ? List.of() : old.conditions, j.get("conditions"), "condition_id"),
                as = edit(old == null ? List.of() : old.actions, j.get("actions"), "action_id");
        String error = old == null && !id.matches("0?") ? "No rule " + id
                : old == null && a.rules.values().stream().filter(r -> r.filter == filter).count() >= max[0]
                        ? "You have reached the maximum number of rules for your plan"
                : !filter && Objects.toString(j.get("name"), "").isBlank() ? "The rule needs a name"
                : filter && Objects.toString(j.get("filter_id"), "").isBlank() ? "No feed or folder to filter"
                : cs.isEmpty() || cs.size() > max[1] ? "A rule takes 1 to " + max[1] + " conditions"
                : !filter && as.isEmpty() || as.size() > max[2] ? "A rule takes 1 to " + max[2] + " actions" : null;
        if (error != null) return Reply.json(obj("error", error));
        Rule r = old != null ? old : new Rule(String.valueOf(nextNumber++), filter);
        for (String k : List.of("name", "rule_state", "filter_type", "filter_id", "match_scope", "match_strict", "filter_mode"))
            r.fields.put(k, Objects.toString(j.get(k), ""));
        if (r.s("rule_state").isEmpty()) r.fields.put("rule_state", "1");
        r.conditions = cs;
        r.actions = as;
        a.rules.put(r.id, r);
        return Reply.json(obj("rule_id", r.id));
    }

    /** A copy of a rule's conditions or actions with the app's operations applied (by idKey; inserts get new ids). */
    List<Map<String, Object>> edit(List<Map<String, Object>> old, Object ops, String idKey) {
        List<Map<String, Object>> out = new ArrayList<>(old);
        for (Object o : ops instanceof List<?> l ? l : List.of()) {
            if (!(o instanceof Map<?, ?> m)) continue;
            Map<String, Object> e = new LinkedHashMap<>();
            m.forEach((k, v) -> { if (!"operation".equals(k)) e.put(String.valueOf(k), Objects.toString(v, "")); });
            int i = out.stream().map(x -> x.get(idKey)).toList().indexOf(e.get(idKey));
            switch (String.valueOf(m.get("operation"))) {
                case "insert" -> { e.put(idKey, String.valueOf(nextNumber++)); out.add(e); }
                case "update" -> { if (i >= 0) out.set(i, e); }
                case "delete" -> { if (i >= 0) out.remove(i); }
                default -> { }
            }
        }
        return out;
    }

    /** rules/activate, rules/deactivate: id; {status: Success}, else {status, error_msg} (429 past the plan's active rules). */
    Reply setRuleState(Account a, Params p, boolean on) {
        Rule r = a.rules.get(p.get("id"));
        if (r == null) return Reply.json(404, obj("status", "Error", "error_msg", "No rule " + p.get("id")));
        if (on && !r.active() && a.rules.values().stream().filter(x -> x.filter == r.filter && x.active()).count() >= limits(a)[0])
            return Reply.json(429, obj("status", "Error", "error_msg", "You have reached the maximum number of rules for your plan"));
        r.fields.put("rule_state", on ? "1" : "0");
        return Reply.json(obj("status", "Success"));
    }

    /** rules/run: id; runs the rule on the articles it looks at now: {status: Success, total, matches, time (s)}. */
    Reply runRule(Account a, Params p) {
        Rule r = a.rules.get(p.get("id"));
        if (r == null) return Reply.json(404, obj("status", "Error", "error_msg", "No rule " + p.get("id")));
        long t0 = System.nanoTime();
        List<Article> in = scope(a, r), hits = in.stream().filter(x -> matches(r, x)).toList();
        apply(a, r, hits);
        return Reply.json(obj("status", "Success", "total", in.size(), "matches", hits.size(), "time", (System.nanoTime() - t0) / 1e9));
    }

    /** The articles a rule looks at: its stream (filter_id), the reading-list (all_articles), another rule's matches; none for a team channel. */
    List<Article> scope(Account a, Rule r) {
        String id = r.s("filter_id");
        return switch (r.s("filter_type")) {
            case "another_rule" -> a.rules.containsKey(id) ? a.rules.get(id).log.stream().map(e -> articles.get((Long) e.get("article_id"))).toList() : List.of();
            case "team_channel" -> List.of();
            case "all_articles", "" -> stream(a, "user/-/state/com.google/reading-list");
            default -> stream(a, id);
        };
    }

    /** Whether a filter's feed, folder or tag (filter_id) holds the article. */
    static boolean filters(Account a, Rule r, Article x) {
        String id = r.s("filter_id");
        Label l = id.contains("/label/") ? a.label(labelName(id)) : null;
        Subscription s = a.subscriptions.get(x.feed().xmlUrl);
        return x.feed().id().equals(id) || l != null && (s != null && s.folders.contains(l) || a.tagged.getOrDefault(x, Set.of()).contains(l));
    }

    /** Whether the article meets the rule's conditions: all of them, or any with match_scope "any". */
    static boolean matches(Rule r, Article x) {
        return r.s("match_scope").equals("any") ? r.conditions.stream().anyMatch(c -> meets(r, c, x))
                : !r.conditions.isEmpty() && r.conditions.stream().allMatch(c -> meets(r, c, x));
    }

    /**
     * One condition: match_field title, content, title_or_content, author, url, url_no_domain,
     * language (en), list_rss_cat (none here) against match_text by match_type match / no_match
     * (contains; whole words with match_strict 1) or eq / no_eq, ignoring case; has_ / no_ img,
     * video, attach look in the content (no attachments here).
     */
    static boolean meets(Rule r, Map<String, Object> c, Article x) {
        String field = Objects.toString(c.get("match_field"), ""), type = Objects.toString(c.get("match_type"), "");
        String t = Objects.toString(c.get("match_text"), "").toLowerCase(Locale.ROOT).trim();
        if (field.matches("(has|no)_\\w+")) return field.startsWith("has_") == Pattern.compile(Map.of("img", "<img\\b", "video", "<(video|iframe)\\b")
                .getOrDefault(field.replaceFirst("^\\w+?_", ""), "(?!)")).matcher(x.content()).find();
        String v = (switch (field) {
            case "title" -> x.title();
            case "content" -> plain(x.content());
            case "author" -> x.author();
            case "url" -> x.href();
            case "url_no_domain" -> x.href().replaceFirst("^\\w+://[^/]+", "");
            case "language" -> "en";
            case "list_rss_cat" -> "";
            default -> x.title() + " " + plain(x.content());
        }).toLowerCase(Locale.ROOT);
        boolean hit = type.endsWith("eq") ? v.trim().equals(t)
                : r.s("match_strict").equals("1") ? Pattern.compile("(?<!\\w)" + Pattern.quote(t) + "(?!\\w)").matcher(v).find() : v.contains(t);
        return type.startsWith("no_") != hit;
    }

    /**
     * Runs a rule's actions on the articles it matched (notes and summaries only on those new to its
     * log) and logs the new ones. Actions: mark_read, star, assign_tag (params = the tag's id),
     * broadcast, add_note ("0|<note>"), create_summary (params = a prompt id), to_<service> (saved
     * there once connected); the others (push_mobile, to_email, translate_article, trigger_webhook)
     * change nothing kept here.
     */
    void apply(Account a, Rule r, List<Article> hits) {
        List<Article> xs = hits.stream().filter(x -> r.log.stream().noneMatch(e -> e.get("article_id").equals(x.id()))).toList();
        for (Map<String, Object> act : r.actions) {
            String type = Objects.toString(act.get("type"), ""), par = Objects.toString(act.get("params"), "");
            switch (type) {
                case "mark_read" -> mark(a, "state/com.google/read", hits, true);
                case "star" -> mark(a, "state/com.google/starred", hits, true);
                case "assign_tag" -> mark(a, par, hits, true);
                case "add_note" -> xs.forEach(x -> annotation(a, x).put("note", par.replaceFirst("^0\\|", "")));
                case "create_summary" -> xs.forEach(x -> summarize(a, x, par.matches("[1-9]") && Integer.parseInt(par) <= PROMPTS.size()
                        ? Integer.parseInt(par) : 1, "", 0, x.content()));
                default -> mark(a, "state/com.google/" + type.replaceFirst("^to_", "").replace("googledrive", "gdrive"), hits, true);
            }
        }
        for (Article x : xs) r.log.add(0, logEntry(a, x, 100.0 * r.conditions.stream().filter(c -> meets(r, c, x)).count() / r.conditions.size(), 0));
    }

    /** A rule log's entry for an article it matched (parent: the article a duplicate repeats, else 0). */
    Map<String, Object> logEntry(Account a, Article x, double percent, long parent) {
        Matcher img = Pattern.compile("<img[^>]+src=\"([^\"]+)\"").matcher(x.content());
        return obj("date", System.currentTimeMillis() / 1000, "title", x.title(), "feed_title", origin(a, x.feed()).get("title"),
                "cover_image", img.find() ? img.group(1) : "", "matched_percent", percent, "article_id", x.id(), "parent_id", parent);
    }

    // ---- settings, plans, feed and folder info ------------------------------------------------

    /**
     * save-user-info: username, name, email, summary; currentPassword and password change the
     * password. Refused ("Error=...") without a username, for an email that isn't one or that
     * another account uses, a wrong current password or a short new one. A new email is
     * unconfirmed. deleteTokens (sign out the other sessions) changes nothing: an account has one key.
     */
    Reply saveUserInfo(Account a, Params p) {
        String email = p.get("email").trim(), password = p.get("password");
        Account other = byEmail(email);
        String error = p.get("username").isBlank() ? "The username can't be empty"
                : !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") ? "Invalid email address"
                : other != null && other != a ? "This email address is already registered"
                : password.isEmpty() ? null : !a.password.equals(p.get("currentPassword")) ? "The current password is wrong"
                : password.length() < MIN_PASSWORD ? "Password must be at least " + MIN_PASSWORD + " characters" : null;
        if (error != null) return Reply.error(400, error);
        if (!email.equalsIgnoreCase(a.email)) {
            accounts.remove(a.email.toLowerCase(Locale.ROOT));
            accounts.put(email.toLowerCase(Locale.ROOT), a);
            a.confirmed = false;
        }
        a.email = email;
        a.username = p.get("username").trim();
        a.name = p.get("name").trim();
        a.summary = p.get("summary");
        if (!password.isEmpty()) a.password = password;
        return Reply.text(200, "OK");
    }

    /** api/user_upload_profile_picture/ (no sign-in): a multipart form with profile_picture_user_id and the profile_picture file; "OK". */
    Reply uploadPicture(Params p) {
        Matcher m = Pattern.compile("name=\"profile_picture_user_id\"\r\n\r\n(\\d+)\r\n[\\s\\S]*name=\"profile_picture\";[^\r]*\r\n\r\n([\\s\\S]*)\r\n--[^\r\n]*--").matcher(p.body);
        Account a = m.find() ? byId(m.group(1)) : null;
        if (a == null || m.group(2).isEmpty()) return Reply.error(400, "No picture");
        a.picture = m.group(2);
        return Reply.text(200, "OK");
    }

    /**
     * save-user-pref: keeps the PREFS given (below Pro, none of the Pro settings: 403); plan_end and
     * plan_switch (sent empty) clear the plan prompt once the app showed it.
     */
    Reply saveUserPref(Account a, Params p) {
        if (!a.pro() && p.values.keySet().stream().anyMatch(k -> PREFS.indexOf(k) >= 4)) return Reply.error(403, "A Pro setting");
        if (p.values.containsKey("plan_end")) a.planEnd = "";
        if (p.values.containsKey("plan_switch")) a.planSwitch = "";
        for (String k : PREFS) if (p.values.containsKey(k)) a.prefs.put(k, p.get(k));
        return Reply.text(200, "OK");
    }

    /** user-limits: the plan's limits and their use: translations first (the Pro tab's bar; none made here), then text to speech and subscriptions. */
    Map<String, Object> userLimits(Account a) {
        return obj("features", List.of(obj("name", "Article translations", "sub_name", "Today", "usage", 0, "limit", a.pro() ? 100 : 0),
                obj("name", "Text to speech", "sub_name", "Today", "usage", ttsUsage(a), "limit", ttsLimit(a)),
                obj("name", "Subscriptions", "usage", a.subscriptions.size(), "limit", subscriptionsLimit(a))));
    }

    /**
     * subscription/info: s = a subscribed feed; {feed: title, custom_title, subscribers (accounts
     * here), week_posts, last_post, subscribed_on, update_interval (10 minutes boosted, else an
     * hour), is_realtime 0, is_boosted, last_update (the server's start: nothing fetches feeds),
     * last_status 1, html_url, rss_url, the duplicate filter}.
     */
    Reply feedInfo(Account a, Params p) {
        Subscription sub = a.subscriptions.get(p.get("s").replaceFirst("^feed/", ""));
        if (sub == null) return Reply.error(404, "Not subscribed to " + p.get("s"));
        Feed f = sub.feed;
        Map<String, Object> o = obj("title", f.title, "custom_title", sub.title,
                "subscribers", accounts.values().stream().filter(b -> b.subscriptions.containsKey(f.xmlUrl)).count(),
                "week_posts", f.articles.stream().filter(x -> x.published() > System.currentTimeMillis() / 1000 - 7 * 86400).count(),
                "subscribed_on", sub.sinceMsec / 1000, "update_interval", sub.boosted ? 600 : 3600, "is_realtime", 0, "is_boosted", sub.boosted ? 1 : 0,
                "last_update", startSec, "last_status", 1, "html_url", f.htmlUrl, "rss_url", f.xmlUrl);
        f.articles.stream().mapToLong(Article::published).max().ifPresent(t -> o.put("last_post", t));
        dedupInfo(a, o, f.id());
        return Reply.json(obj("feed", o));
    }

    /** subscription/boost: s = a feed, boost = 1 or 0; "OK", or 403 "overLimit" past the plan's boosted feeds (10 on Pro plans, none below). */
    Reply boost(Account a, Params p) {
        Subscription sub = a.subscriptions.get(p.get("s").replaceFirst("^feed/", ""));
        boolean on = p.get("boost").equals("1");
        if (sub == null) return Reply.error(404, "Not subscribed to " + p.get("s"));
        if (on && !sub.boosted && a.subscriptions.values().stream().filter(x -> x.boosted).count() >= (a.pro() ? 10 : 0)) return Reply.text(403, "overLimit");
        sub.boosted = on;
        return Reply.text(200, "OK");
    }

    /** tag/save_keep_unread_days: s = a folder, days = 1 to 30; "OK", 401 below Pro. */
    Reply keepUnread(Account a, Params p) {
        Label l = a.label(labelName(p.get("s")));
        int days = p.integer("days", 0);
        if (!a.pro()) return Reply.error(401, "UserNotPro");
        if (l == null || !l.folder || days < 1 || days > 30) return Reply.error(400, "No folder or days " + p.get("s") + " " + p.get("days"));
        l.keepUnreadDays = days;
        return Reply.text(200, "OK");
    }

    /** A stream's key for its duplicate filter: its id without the account part, the reading-list named root. */
    static String dedupKey(String s) { return s.replaceFirst("^user/[^/]*/", "").replace("state/com.google/reading-list", "state/com.google/root"); }

    static void dedupInfo(Account a, Map<String, Object> o, String s) {
        Rule d = a.dedups.get(dedupKey(s));
        if (d != null) o.putAll(obj("deduplicator_type", d.s("deduplicator_type"), "deduplicator_rule_id", d.id));
    }

    /**
     * deduplicator/set: s = a feed, folder, tag, active search or the root, deduplication_type =
     * url, title_exact, title_fuzzy (the same letters and digits) or 0 (none). The filter logs the
     * stream's articles that repeat an older one then, and the streams leave those out.
     * {status: Success}; 401 below Pro, 429 past 10 filters.
     */
    Reply setDeduplicator(Account a, Params p) {
        String s = dedupKey(p.get("s")), type = p.get("deduplication_type");
        if (!a.pro()) return Reply.json(401, obj("status", "Error", "error_msg", "Duplicate filters are a Pro feature"));
        if (!type.matches("0|url|title_exact|title_fuzzy")) return Reply.json(obj("status", "Error", "error_msg", "Unknown type " + type));
        a.dedups.remove(s);
        if (type.equals("0")) return Reply.json(obj("status", "Success"));
        if (a.dedups.size() >= 10) return Reply.json(429, obj("status", "Error", "error_msg", "You have reached the maximum number of duplicate filters"));
        Rule d = new Rule(String.valueOf(nextNumber++), false);
        d.fields.put("deduplicator_type", type);
        Map<String, Article> first = new HashMap<>();
        List<Article> xs = new ArrayList<>(stream(a, p.get("s")));
        for (int i = xs.size() - 1; i >= 0; i--) {   // oldest first
            Article x = xs.get(i);
            Article was = first.putIfAbsent(type.equals("url") ? x.href() : type.equals("title_exact") ? x.title()
                    : x.title().toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]", ""), x);
            if (was != null) d.log.add(0, logEntry(a, x, 100, was.id()));
        }
        a.dedups.put(s, d);
        return Reply.json(obj("status", "Success"));
    }

    // ---- helpers -----------------------------------------------------------------------------

    /** Query-string and form-body parameters; a name may repeat. Missing names read as "". */
    static final class Params {
        final Map<String, List<String>> values = new LinkedHashMap<>();
        String body = "";

        static Params of(HttpExchange ex) throws IOException {
            Params p = new Params();
            p.parse(ex.getRequestURI().getRawQuery());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            boolean multipart = type != null && type.startsWith("multipart/");   // kept one char a byte, not parsed
            p.body = new String(ex.getRequestBody().readAllBytes(), multipart ? StandardCharsets.ISO_8859_1 : StandardCharsets.UTF_8);
            if (type == null || !type.contains("json") && !multipart) p.parse(p.body);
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

        /** A time in microseconds from seconds, ms or us, whole or written like 1.7E15; the default when missing or bad. */
        long usec(String name, long otherwise) {
            try {
                long t = new BigDecimal(get(name).trim()).longValue();
                return t > 100_000_000_000_000L || t <= 0 ? t : t > 100_000_000_000L ? t * 1000 : t * 1_000_000;
            } catch (NumberFormatException e) {
                return otherwise;
            }
        }
    }

    /** The text of some HTML: its tags and runs of white space made single spaces. */
    static String plain(String html) { return html.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim(); }

    /** A JSON object from alternating keys and values, in that order. */
    static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return m;
    }

    /** Writes String, Number, Boolean, null, Map and Collection values as JSON; reads JSON back into them. */
    static final class Json {
        /** JSON text as Map (objects, in order), List, String, Long or Double, Boolean or null. */
        static Object read(String text) {
            Json r = new Json(text);
            Object v = r.value();
            r.space();
            if (r.i < text.length()) throw new IllegalArgumentException("JSON: text after the value");
            return v;
        }

        private final String s;
        private int i;

        private Json(String s) { this.s = s; }

        private void space() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }

        private boolean next(char c) {
            space();
            if (i < s.length() && s.charAt(i) == c) { i++; return true; }
            return false;
        }

        private Object value() {
            space();
            if (i >= s.length()) throw new IllegalArgumentException("JSON: no value");
            char c = s.charAt(i);
            if (next('{')) {
                Map<String, Object> m = new LinkedHashMap<>();
                if (next('}')) return m;
                do {
                    space();
                    String k = string();
                    if (!next(':')) throw new IllegalArgumentException("JSON: no ':'");
                    m.put(k, value());
                } while (next(','));
                if (!next('}')) throw new IllegalArgumentException("JSON: no '}'");
                return m;
            }
            if (next('[')) {
                List<Object> l = new ArrayList<>();
                if (next(']')) return l;
                do l.add(value()); while (next(','));
                if (!next(']')) throw new IllegalArgumentException("JSON: no ']'");
                return l;
            }
            if (c == '"') return string();
            for (String w : new String[]{"true", "false", "null"})
                if (s.startsWith(w, i)) { i += w.length(); return w.equals("null") ? null : (Object) w.equals("true"); }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String n = s.substring(start, i);
            if (n.isEmpty()) throw new IllegalArgumentException("JSON: unexpected '" + c + "'");
            return n.matches("-?\\d+") ? (Object) Long.parseLong(n) : (Object) Double.parseDouble(n);
        }

        private String string() {
            if (i >= s.length() || s.charAt(i++) != '"') throw new IllegalArgumentException("JSON: no string");
            StringBuilder sb = new StringBuilder();
            for (char c; (c = s.charAt(i++)) != '"'; ) {
                if (c != '\\') { sb.append(c); continue; }
                c = s.charAt(i++);
                switch (c) {
                    case 'b' -> sb.append('\b');
                    case 'f' -> sb.append('\f');
                    case 'n' -> sb.append('\n');
                    case 'r' -> sb.append('\r');
                    case 't' -> sb.append('\t');
                    case 'u' -> { sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; }
                    default -> sb.append(c);
                }
            }
            return sb.toString();
        }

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
