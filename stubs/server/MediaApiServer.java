// Stand-in for the app's media server (the HTTPS API under /api/MediaApi and the media files under
// /Files/), written for this project because the real server is not available. See SERVER.md.
// Plain Java 17 on the JDK alone: `java stubs/server/MediaApiServer.java [PORT] [DIR]`, or
// MediaApiServer.start(port) from a test. It reads catalog.json and serves files/ from its folder
// (stubs/server, or the system property "stubs.dir"), binds 127.0.0.1 only, and writes each
// registration code to its log ("code for PHONE: CODE") in place of an SMS.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class MediaApiServer {

    /** Folder of this stand-in, relative to the repository root. */
    public static final String DEFAULT_DIR = "stubs/server";
    public static final String API_PREFIX = "/api/MediaApi/";
    /** Lists are answered in pages of this many rows, from the "Offset" sent. */
    public static final int PAGE_SIZE = 10;
    static final String STORE_PASSWORD = "changeit";
    static final int MAX_BODY = 1 << 20;

    private final Path dir;
    private final Path filesRoot;
    private final Catalog catalog;
    private final HttpsServer server;
    private final ExecutorService pool;
    private final SecureRandom random = new SecureRandom();
    /** Phone -> code still waiting for ConfirmUserRegister. */
    private final Map<String, String> pendingCodes = new ConcurrentHashMap<>();
    /** Phone -> last code made for it (kept after confirmation, for tests). */
    private final Map<String, String> lastCodes = new ConcurrentHashMap<>();
    /** Phones confirmed with this server since it started. */
    private final Set<String> registered = ConcurrentHashMap.newKeySet();
    private final List<String> log = new CopyOnWriteArrayList<>();
    /** Every request as "METHOD /path", oldest first, for tests that check what the app sent. */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private final Map<String, Endpoint> endpoints = new LinkedHashMap<>();

    private MediaApiServer(int port, Path dir) throws Exception {
        this.dir = dir.toAbsolutePath().normalize();
        this.filesRoot = this.dir.resolve("files").normalize();
        this.catalog = Catalog.load(this.dir.resolve("catalog.json"));
        registerEndpoints();
        SSLContext ssl = sslContext(this.dir.resolve("server.p12"));
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "media-api-stand-in");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
    }

    // ───────────────────────────── start / stop ─────────────────────────────

    /** Starts on 127.0.0.1:port (0 = any free port) with the data folder found by {@link #resolveDir}. */
    public static MediaApiServer start(int port) {
        return start(port, resolveDir(null));
    }

    public static MediaApiServer start(int port, Path dir) {
        try {
            return new MediaApiServer(port, dir);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("media server stand-in could not start from " + dir + ": " + e, e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** "https://127.0.0.1:PORT", the value for the app's server and image address settings. */
    public String baseUrl() {
        return "https://127.0.0.1:" + port();
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public Path dir() {
        return dir;
    }

    /** The last registration code made for this phone (also after it was used), or null. */
    public String codeFor(String phone) {
        String p = normalizePhone(phone);
        return p == null ? null : lastCodes.get(p);
    }

    /** Every "code for PHONE: CODE" line written so far, oldest first. */
    public List<String> codeLog() {
        return Collections.unmodifiableList(new ArrayList<>(log));
    }

    public List<String> requests() {
        return Collections.unmodifiableList(new ArrayList<>(requests));
    }

    /** True once the phone has been confirmed with ConfirmUserRegister on this server. */
    public boolean isRegistered(String phone) {
        String p = normalizePhone(phone);
        return p != null && registered.contains(p);
    }

    /** Paths named by the catalogue (with the quality folders the app asks for) that have no file. */
    public List<String> missingFiles() {
        List<String> missing = new ArrayList<>();
        for (String p : catalog.referencedPaths()) {
            Path f = fileFor(p.replace('\\', '/'));
            if (f == null || !Files.isRegularFile(f)) missing.add(p);
        }
        return missing;
    }

    /**
     * The data folder: the argument, else the system property "stubs.dir", else the folder of this
     * source file (single-file launch), else stubs/server above the compiled class, else
     * "stubs/server" under the working directory.
     */
    public static Path resolveDir(String explicit) {
        String given = explicit != null ? explicit : System.getProperty("stubs.dir");
        if (given != null && !given.isEmpty()) return Path.of(given);
        try {
            URL loc = MediaApiServer.class.getProtectionDomain().getCodeSource().getLocation();
            Path p = Path.of(loc.toURI());
            if (Files.isRegularFile(p)) p = p.getParent();
            for (Path q = p; q != null; q = q.getParent()) {
                if (Files.isRegularFile(q.resolve("catalog.json"))) return q;
                Path s = q.resolve(DEFAULT_DIR);
                if (Files.isRegularFile(s.resolve("catalog.json"))) return s;
            }
        } catch (Exception | Error ignored) {
            // no usable code source: fall back to the working directory
        }
        return Path.of(DEFAULT_DIR);
    }

    public static void main(String[] args) throws Exception {
        boolean check = args.length > 0 && args[0].equals("--check");
        int i = check ? 1 : 0;
        int port = args.length > i ? Integer.parseInt(args[i]) : 8443;
        Path dir = resolveDir(args.length > i + 1 ? args[i + 1] : null);
        MediaApiServer s = start(check ? 0 : port, dir);
        List<String> missing = s.missingFiles();
        for (String m : missing) System.err.println("missing file: " + m);
        if (check) {
            s.stop();
            System.out.println(missing.isEmpty() ? "catalogue and files OK" : missing.size() + " files missing");
            System.exit(missing.isEmpty() ? 0 : 1);
        }
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        System.out.println("media server stand-in on " + s.baseUrl() + API_PREFIX + " (data " + s.dir() + ")");
    }

    // ───────────────────────────── HTTP ─────────────────────────────

    private void handle(HttpExchange ex) {
        try {
            String path = requestPath(ex.getRequestURI());
            requests.add(ex.getRequestMethod() + " " + path);
            if (path.startsWith(API_PREFIX)) {
                api(ex, path.substring(API_PREFIX.length()));
            } else if (path.startsWith("/Files/")) {
                file(ex, path);
            } else {
                sendText(ex, 404, "404");
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                sendText(ex, 500, "500");
            } catch (Exception ignored) {
                // headers already sent
            }
        } finally {
            ex.close();
        }
    }

    /**
     * The decoded request path with repeated slashes made single ("/Files//Image/x.png"). A target
     * that starts with "//" never gets here: the JDK server refuses it with 400.
     */
    static String requestPath(URI uri) {
        String raw = uri.getRawPath();
        if (raw == null || raw.isEmpty()) raw = "/";
        return percentDecode(raw).replaceAll("/{2,}", "/");
    }

    static String percentDecode(String s) {
        if (s.indexOf('%') < 0) return s;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length() && hex(s.charAt(i + 1)) >= 0 && hex(s.charAt(i + 2)) >= 0) {
                out.write(hex(s.charAt(i + 1)) * 16 + hex(s.charAt(i + 2)));
                i += 2;
            } else {
                byte[] b = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
                out.write(b, 0, b.length);
            }
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    private static int hex(char c) {
        if (c >= '0' && c <= '9') return c - '0';
        if (c >= 'a' && c <= 'f') return c - 'a' + 10;
        if (c >= 'A' && c <= 'F') return c - 'A' + 10;
        return -1;
    }

    private static void sendText(HttpExchange ex, int status, String text) throws IOException {
        boolean json = text.startsWith("{") || text.startsWith("[");
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type",
                (json ? "application/json" : "text/plain") + "; charset=utf-8");
        if (ex.getRequestMethod().equalsIgnoreCase("HEAD")) {
            ex.sendResponseHeaders(status, -1);
            return;
        }
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    // ── files ──

    private Path fileFor(String urlPath) {
        String rel = urlPath.startsWith("/") ? urlPath.substring(1) : urlPath;
        if (rel.isEmpty() || rel.contains("\0")) return null;
        Path f = filesRoot.resolve(rel).normalize();
        return f.startsWith(filesRoot) ? f : null;
    }

    private static final Pattern RANGE = Pattern.compile("^bytes=(\\d*)-(\\d*)$");

    private void file(HttpExchange ex, String path) throws IOException {
        String method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
        if (!method.equals("GET") && !method.equals("HEAD")) {
            ex.getResponseHeaders().set("Allow", "GET, HEAD");
            sendText(ex, 405, "405");
            return;
        }
        Path f = fileFor(path);
        if (f == null || !Files.isRegularFile(f)) {
            sendText(ex, 404, "404");
            return;
        }
        long length = Files.size(f);
        long from = 0, to = length - 1;
        int status = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null) {
            Matcher m = RANGE.matcher(range.trim());
            if (m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty())) {
                try {
                    if (m.group(1).isEmpty()) {          // bytes=-K: the last K bytes
                        long k = Long.parseLong(m.group(2));
                        from = Math.max(0, length - k);
                    } else {
                        from = Long.parseLong(m.group(1));
                        if (!m.group(2).isEmpty()) to = Math.min(Long.parseLong(m.group(2)), length - 1);
                    }
                    if (from >= length || to < from) {
                        ex.getResponseHeaders().set("Content-Range", "bytes */" + length);
                        sendText(ex, 416, "416");
                        return;
                    }
                    status = 206;
                } catch (NumberFormatException e) {
                    from = 0;                            // too large to read: the range is ignored
                    to = length - 1;
                }
            }
        }
        long count = to - from + 1;
        ex.getResponseHeaders().set("Content-Type", contentType(f));
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        ex.getResponseHeaders().set("Content-Length", Long.toString(count));
        if (status == 206) ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + length);
        if (method.equals("HEAD")) {
            ex.sendResponseHeaders(status, -1);
            return;
        }
        ex.getResponseHeaders().remove("Content-Length");   // sendResponseHeaders writes it
        ex.sendResponseHeaders(status, count == 0 ? -1 : count);
        if (count == 0) return;
        try (InputStream in = Files.newInputStream(f); OutputStream os = ex.getResponseBody()) {
            in.skipNBytes(from);
            byte[] buf = new byte[8192];
            long left = count;
            while (left > 0) {
                int n = in.read(buf, 0, (int) Math.min(buf.length, left));
                if (n < 0) break;
                os.write(buf, 0, n);
                left -= n;
            }
        }
    }

    static String contentType(Path f) {
        String n = f.getFileName().toString().toLowerCase(Locale.ROOT);
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".gif")) return "image/gif";
        if (n.endsWith(".mp4")) return "video/mp4";
        if (n.endsWith(".mp3")) return "audio/mpeg";
        if (n.endsWith(".wav")) return "audio/wav";
        return "application/octet-stream";
    }

    // ── API ──

    /** An endpoint: its answer to a body that is not a JSON object, and its handler. */
    private record Endpoint(String malformed, Function<Map<String, Object>, String> handler) {
    }

    /** Thrown by a handler for a request it cannot read; the endpoint's malformed code is answered. */
    static final class BadRequest extends RuntimeException {
        BadRequest(String message) {
            super(message, null, false, false);
        }
    }

    private void registerEndpoints() {
        endpoints.put("CheckTheme", new Endpoint("500", this::checkTheme));
        endpoints.put("LoadMain", new Endpoint("1", this::loadMain));
        endpoints.put("LoadMediaList", new Endpoint("500", this::loadMediaList));
        endpoints.put("LoadMediaFilterList", new Endpoint("500", this::loadMediaFilterList));
        endpoints.put("LoadMediaPart", new Endpoint("500", this::loadMediaPart));
        endpoints.put("CheckCategoryLicense", new Endpoint("500", this::checkCategoryLicense));
        endpoints.put("LoadCategoryList", new Endpoint("500", this::loadCategoryList));
        endpoints.put("LoadYearsList", new Endpoint("500", this::loadYearsList));
        endpoints.put("LoadChannelList", new Endpoint("500", this::loadChannelList));
        // YourService reads "1" as the error of this endpoint.
        endpoints.put("LoadMessages", new Endpoint("1", this::loadMessages));
        endpoints.put("UserRegister", new Endpoint("500", this::userRegister));
        endpoints.put("ConfirmUserRegister", new Endpoint("500", this::confirmUserRegister));
    }

    private void api(HttpExchange ex, String name) throws IOException {
        Endpoint endpoint = endpoints.get(name);
        if (endpoint == null) {
            sendText(ex, 404, "404");
            return;
        }
        if (!ex.getRequestMethod().equalsIgnoreCase("POST")) {
            ex.getResponseHeaders().set("Allow", "POST");
            sendText(ex, 405, "405");
            return;
        }
        byte[] raw;
        try (InputStream in = ex.getRequestBody()) {
            raw = in.readNBytes(MAX_BODY + 1);
        }
        String answer;
        Map<String, Object> request = raw.length > MAX_BODY ? null : parseBody(raw, ex.getRequestHeaders().getFirst("Content-Type"));
        if (request == null) {
            answer = endpoint.malformed();
        } else {
            try {
                answer = endpoint.handler().apply(request);
            } catch (BadRequest e) {
                answer = endpoint.malformed();
            }
        }
        sendText(ex, 200, answer);
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> parseBody(byte[] raw, String contentType) {
        Charset cs = StandardCharsets.UTF_8;
        if (contentType != null) {
            Matcher m = Pattern.compile("charset=\"?([\\w.:-]+)").matcher(contentType);
            if (m.find()) {
                try {
                    cs = Charset.forName(m.group(1));
                } catch (Exception ignored) {
                    // unknown charset: UTF-8
                }
            }
        }
        try {
            Object o = Json.parse(new String(raw, cs));
            return o instanceof Map ? (Map<String, Object>) o : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    // request values: numbers may arrive as JSON numbers or as strings (in either digit set)

    static String text(Map<String, Object> req, String key) {
        Object v = req.get(key);
        if (v == null) return null;
        if (v instanceof Map || v instanceof List) throw new BadRequest(key);
        return String.valueOf(v);
    }

    /** The key's whole number, or null when absent, JSON null or empty. */
    static Long number(Map<String, Object> req, String key) {
        Object v = req.get(key);
        if (v == null) return null;
        if (v instanceof Long l) return l;
        if (v instanceof Double d) {
            if (d == Math.rint(d) && Math.abs(d) < 1e15) return d.longValue();
            throw new BadRequest(key);
        }
        if (v instanceof String s) {
            s = latinDigits(s).trim();
            if (s.isEmpty() || s.equals("null")) return null;
            try {
                return Long.parseLong(s);
            } catch (NumberFormatException e) {
                throw new BadRequest(key);
            }
        }
        throw new BadRequest(key);
    }

    static Boolean flag(Map<String, Object> req, String key) {
        Object v = req.get(key);
        if (v == null) return null;
        if (v instanceof Boolean b) return b;
        String s = String.valueOf(v).trim().toLowerCase(Locale.ROOT);
        switch (s) {
            case "true": case "1": return true;
            case "false": case "0": return false;
            case "": case "null": return null;
            default: throw new BadRequest(key);
        }
    }

    static int offset(Map<String, Object> req) {
        Long o = number(req, "Offset");
        if (o == null) return 0;
        if (o < 0 || o > Integer.MAX_VALUE) throw new BadRequest("Offset");
        return o.intValue();
    }

    static <T> List<T> page(List<T> all, int offset) {
        if (offset >= all.size()) return List.of();
        return all.subList(offset, Math.min(all.size(), offset + PAGE_SIZE));
    }

    // ── endpoints ──

    private String checkTheme(Map<String, Object> req) {
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("isDarkThemeBool", catalog.settings.isDarkThemeBool());
        return Json.write(o);
    }

    private String loadMain(Map<String, Object> req) {
        Long mediaType = number(req, "MediaType");
        Predicate<Media> byType;
        if (mediaType == null || mediaType == -1) byType = m -> true;
        else if (mediaType == 2) byType = m -> !m.noneFree();
        else if (mediaType == 1) byType = Media::noneFree;
        else throw new BadRequest("MediaType");
        String category = text(req, "Category");
        long lastMessageId = lastMessageId(req);

        Map<String, Object> o = new LinkedHashMap<>();
        o.put("version", catalog.settings.version());
        o.put("isDarkTheme", catalog.settings.isDarkTheme());
        Map<String, Object> license = new LinkedHashMap<>();
        license.put("hasLicense", false);
        license.put("date", "-1");
        o.put("licenseModel", Json.write(license));
        o.put("adminMessages", messagesAfter(lastMessageId));
        List<Object> banners = new ArrayList<>();
        for (Banner b : catalog.banners) {
            Media m = catalog.media(b.mediaId());
            Map<String, Object> bo = new LinkedHashMap<>();
            bo.put("isDefault", b.isDefault());
            bo.put("imageUrl", b.imageUrl());
            bo.put("bannerUrl", b.bannerUrl());
            bo.put("title", b.title());
            bo.put("mediaModel", catalog.toJson(m));
            bo.put("partListModel", catalog.partList(m));
            banners.add(bo);
        }
        o.put("bannerUrl", banners);
        List<Object> sections = new ArrayList<>();
        if (category == null || category.isEmpty() || category.equals("null")) {
            for (Section s : catalog.sections) {
                List<Media> items = catalog.sectionItems(s).stream().filter(byType).limit(s.limit()).toList();
                sections.add(section(s.title(), items));
            }
        } else {
            // A media item screen asks for the items of its category (matched by title).
            Category c = catalog.categoryNamed(category);
            if (c != null) {
                sections.add(section(c.name(), catalog.inCategory(c.id()).stream().filter(byType).toList()));
            }
        }
        o.put("mediaTypes", sections);
        List<Object> cats = new ArrayList<>();
        for (Category c : catalog.categories) cats.add(idName(c.id(), c.name()));
        o.put("videoCategory", cats);
        return Json.write(o);
    }

    private Map<String, Object> section(String title, List<Media> items) {
        Map<String, Object> s = new LinkedHashMap<>();
        s.put("title", title);
        List<Object> list = new ArrayList<>();
        for (Media m : items) list.add(catalog.toJson(m));
        s.put("mediaModel", list);
        return s;
    }

    private static Map<String, Object> idName(long id, String name) {
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("id", id);
        o.put("name", name);
        return o;
    }

    private static long lastMessageId(Map<String, Object> req) {
        Long last = number(req, "LastMessageId");
        return last == null ? 0 : last;
    }

    private List<Object> messagesAfter(long lastId) {
        List<Object> out = new ArrayList<>();
        for (Message m : catalog.messages) {
            if (m.id() <= lastId) continue;
            Map<String, Object> o = new LinkedHashMap<>();
            o.put("id", m.id());
            o.put("titleMessage", m.titleMessage());
            o.put("textMessage", m.textMessage());
            o.put("typeMessage", m.typeMessage());
            out.add(o);
        }
        return out;
    }

    private String mediaPage(List<Media> items, int offset) {
        List<Object> out = new ArrayList<>();
        for (Media m : page(items, offset)) out.add(catalog.toJson(m));
        return Json.write(out);
    }

    private String loadMediaList(Map<String, Object> req) {
        int offset = offset(req);
        List<Media> items = search(catalog.media, text(req, "SearchWord"));
        return mediaPage(sort(items, text(req, "SortField"), text(req, "SortOrder")), offset);
    }

    private String loadMediaFilterList(Map<String, Object> req) {
        int offset = offset(req);
        List<Media> items = catalog.media;
        String type = text(req, "FilterType");
        String value = text(req, "FilterValue");
        if (type != null && !type.isEmpty() && !type.equals("null")) {
            if (type.equals("TagItem")) {
                String tag = normalize(value);
                items = items.stream().filter(m -> m.tags().stream()
                        .anyMatch(t -> !tag.isEmpty() && normalize(catalog.tag(t).name()).equals(tag))).toList();
            } else {
                Section s = catalog.sectionTitled(type);
                if (s != null) {
                    items = catalog.sectionItems(s);
                } else {
                    // Not a section: the value may still name a category.
                    Category c = catalog.categoryNamed(value);
                    items = c == null ? List.of() : catalog.inCategory(c.id());
                }
            }
        }
        Long categoryId = number(req, "CategoryId");
        if (categoryId != null && categoryId > 0) {
            long id = categoryId;
            items = items.stream().filter(m -> m.categories().contains(id)).toList();
        }
        Long yearId = number(req, "YearId");
        if (yearId != null && yearId > 0) {
            Category owner = catalog.categoryOfYear(yearId);
            if (owner == null) {
                items = List.of();
            } else {
                long year = owner.years().stream().filter(y -> y.yearID() == yearId).findFirst().orElseThrow().year();
                items = items.stream().filter(m -> m.categories().contains(owner.id()) && m.year() == year).toList();
            }
        }
        Boolean voice = flag(req, "IsVoice");
        if (voice != null) {
            boolean v = voice;
            items = items.stream().filter(m -> m.isVoice() == v).toList();
        }
        items = search(items, text(req, "SearchWord"));
        if (text(req, "SortField") != null) items = sort(items, text(req, "SortField"), text(req, "SortOrder"));
        return mediaPage(items, offset);
    }

    private List<Media> search(List<Media> items, String word) {
        String w = normalize(word);
        if (w.isEmpty() || w.equals("null")) return items;
        return items.stream().filter(m -> normalize(m.title()).contains(w) || normalize(m.comments()).contains(w)).toList();
    }

    /** Newest first unless SortField names date, viewerCount, title or id; SortOrder "asc" turns it. */
    static List<Media> sort(List<Media> items, String field, String order) {
        String f = field == null ? "" : field.toLowerCase(Locale.ROOT);
        Comparator<Media> c;
        switch (f) {
            case "viewercount": case "viewer": case "views": case "visit": case "visitcount":
                c = Comparator.comparingLong(Media::viewerCount); break;
            case "title": case "name":
                c = Comparator.comparing(Media::title); break;
            case "id":
                c = Comparator.comparingLong(Media::id); break;
            default:
                c = Catalog.BY_DATE; break;
        }
        c = c.thenComparing(Comparator.comparingLong(Media::id));
        boolean asc = order != null && order.trim().toLowerCase(Locale.ROOT).startsWith("asc");
        List<Media> out = new ArrayList<>(items);
        out.sort(asc ? c : c.reversed());
        return out;
    }

    /** Refusal of a paid item: the stand-in grants no licence to anyone. */
    private String refusal(Map<String, Object> req) {
        return isRegistered(text(req, "PhoneNumber")) ? "504" : "506";
    }

    private String loadMediaPart(Map<String, Object> req) {
        Long id = number(req, "MediaPartID");
        if (id == null) throw new BadRequest("MediaPartID");
        Media m = catalog.media(id);
        if (m == null) return "500";
        if (m.noneFree()) return refusal(req);
        return Json.write(catalog.toJson(m));
    }

    private String checkCategoryLicense(Map<String, Object> req) {
        Long id = number(req, "MediaId");
        if (id == null) throw new BadRequest("MediaId");
        Media m = catalog.media(id);
        if (m == null) return "500";
        return m.noneFree() ? refusal(req) : "200";
    }

    private String loadCategoryList(Map<String, Object> req) {
        List<Object> out = new ArrayList<>();
        for (Category c : catalog.categories) out.add(idName(c.id(), c.name()));
        return Json.write(out);
    }

    private String loadYearsList(Map<String, Object> req) {
        Long id = number(req, "CategoryId");
        if (id == null) throw new BadRequest("CategoryId");
        Category c = catalog.category(id);
        if (c == null) return "500";
        if (c.years().isEmpty()) return "404";
        List<Object> out = new ArrayList<>();
        for (Year y : c.years()) {
            Map<String, Object> o = new LinkedHashMap<>();
            o.put("yearID", y.yearID());
            o.put("year", y.year());
            out.add(o);
        }
        return Json.write(out);
    }

    private String loadChannelList(Map<String, Object> req) {
        int offset = offset(req);
        List<Object> out = new ArrayList<>();
        for (Post p : page(catalog.posts, offset)) {
            Map<String, Object> o = new LinkedHashMap<>();
            o.put("id", p.id());
            o.put("title", p.title());
            o.put("isVoice", p.isVoice());
            o.put("comments", p.comments());
            o.put("imageUrl", p.imageUrl());
            o.put("url", p.url());
            o.put("date", p.date());
            o.put("pathFile", p.pathFile());
            o.put("lengthTime", p.lengthTime());
            out.add(o);
        }
        return Json.write(out);
    }

    private String loadMessages(Map<String, Object> req) {
        return Json.write(messagesAfter(lastMessageId(req)));
    }

    private String userRegister(Map<String, Object> req) {
        String phone = normalizePhone(text(req, "PhoneNumber"));
        if (phone == null) return "500";
        String code = Integer.toString(100000 + random.nextInt(900000));
        pendingCodes.put(phone, code);
        lastCodes.put(phone, code);
        String line = "code for " + phone + ": " + code;
        log.add(line);
        System.out.println(line);
        return "200";
    }

    private String confirmUserRegister(Map<String, Object> req) {
        String phone = normalizePhone(text(req, "PhoneNumber"));
        String code = text(req, "Code");
        if (phone == null || code == null) return "500";
        code = latinDigits(code).trim();
        // A code is good once: a right answer uses it up.
        if (!pendingCodes.remove(phone, code)) return "400";
        registered.add(phone);
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("name", "کاربر");
        o.put("family", persianDigits(phone.substring(phone.length() - 4)));
        o.put("phone", phone);
        return Json.write(o);
    }

    // ── text helpers ──

    /** Latin digits, no spaces or dashes; null unless 10 to 13 digits with an optional leading "+". */
    static String normalizePhone(String phone) {
        if (phone == null) return null;
        String p = latinDigits(phone).replaceAll("[\\s\\-()]", "");
        return p.matches("\\+?\\d{10,13}") ? p : null;
    }

    static String latinDigits(String s) {
        StringBuilder b = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            if (c >= '\u06F0' && c <= '\u06F9') b.append((char) ('0' + c - '\u06F0'));
            else if (c >= '\u0660' && c <= '\u0669') b.append((char) ('0' + c - '\u0660'));
            else b.append(c);
        }
        return b.toString();
    }

    static String persianDigits(String s) {
        StringBuilder b = new StringBuilder(s.length());
        for (char c : s.toCharArray()) b.append(c >= '0' && c <= '9' ? (char) ('\u06F0' + c - '0') : c);
        return b.toString();
    }

    /** For search: Arabic yeh/kaf as Persian, Latin digits, no zero-width non-joiner, lower case. */
    static String normalize(String s) {
        if (s == null) return "";
        return latinDigits(s).replace('\u064A', '\u06CC').replace('\u0649', '\u06CC').replace('\u0643', '\u06A9')
                .replace("\u200c", "").trim().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);
    }

    static SSLContext sslContext(Path keystore) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystore)) {
            ks.load(in, STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, STORE_PASSWORD.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    // ───────────────────────────── catalogue ─────────────────────────────

    record Settings(String version, boolean isDarkTheme, boolean isDarkThemeBool) {
    }

    record Year(long yearID, long year) {
    }

    record Category(long id, String name, List<Year> years) {
    }

    record Tag(long id, String name) {
    }

    record Media(long id, String title, String fileName, String pathVideoGif, boolean isVoice, boolean noneFree,
                 List<Long> categories, String imageUrl, String comments, long viewerCount, String date,
                 String pathFile, String series, int part, List<Long> tags, String lengthTime) {
        /** The year of the item: the first number of its date ("1401/06/10" -> 1401). */
        static final Pattern FIRST_NUMBER = Pattern.compile("\\d+");

        long year() {
            Matcher m = FIRST_NUMBER.matcher(latinDigits(date));
            return m.find() ? Long.parseLong(m.group()) : -1;
        }
    }

    /** A list on the main screen: the newest items, the most viewed, or one category's. */
    record Section(String title, String sort, Long categoryId, int limit) {
    }

    record Post(long id, String title, String comments, String imageUrl, String url, String date,
                String pathFile, String lengthTime) {
        boolean isVoice() {
            return pathFile.contains("\\VoiceChannel\\");
        }
    }

    record Message(long id, String titleMessage, String textMessage, int typeMessage) {
    }

    record Banner(String title, String imageUrl, String bannerUrl, long mediaId, boolean isDefault) {
    }

    static final class Catalog {
        static final Comparator<Media> BY_DATE = Comparator.comparing((Media m) -> latinDigits(m.date()));

        Settings settings;
        final List<Category> categories = new ArrayList<>();
        final Map<Long, Tag> tags = new LinkedHashMap<>();
        final List<Section> sections = new ArrayList<>();
        /** Newest first. */
        List<Media> media = new ArrayList<>();
        /** Newest first. */
        List<Post> posts = new ArrayList<>();
        final List<Message> messages = new ArrayList<>();
        final List<Banner> banners = new ArrayList<>();
        private final Map<Long, Media> mediaById = new LinkedHashMap<>();

        @SuppressWarnings("unchecked")
        static Catalog load(Path file) throws IOException {
            Object root = Json.parse(Files.readString(file, StandardCharsets.UTF_8));
            if (!(root instanceof Map)) throw new IllegalStateException(file + ": not a JSON object");
            Map<String, Object> r = (Map<String, Object>) root;
            Catalog c = new Catalog();
            Map<String, Object> s = obj(r.get("settings"));
            c.settings = new Settings(str(s, "version"), bool(s, "isDarkTheme"), bool(s, "isDarkThemeBool"));
            for (Object o : list(r.get("categories"))) {
                Map<String, Object> m = obj(o);
                List<Year> years = new ArrayList<>();
                for (Object y : list(m.get("years"))) years.add(new Year(num(obj(y), "yearID"), num(obj(y), "year")));
                c.categories.add(new Category(num(m, "id"), str(m, "name"), List.copyOf(years)));
            }
            for (Object o : list(r.get("tags"))) {
                Map<String, Object> m = obj(o);
                c.tags.put(num(m, "id"), new Tag(num(m, "id"), str(m, "name")));
            }
            for (Object o : list(r.get("sections"))) {
                Map<String, Object> m = obj(o);
                Long cat = m.get("categoryId") == null ? null : num(m, "categoryId");
                String sort = m.get("sort") == null ? "newest" : str(m, "sort");
                int limit = m.get("limit") == null ? PAGE_SIZE : (int) num(m, "limit");
                if (cat != null && c.category(cat) == null) throw new IllegalStateException("section " + m + ": no category " + cat);
                c.sections.add(new Section(str(m, "title"), sort, cat, limit));
            }
            for (Object o : list(r.get("media"))) {
                Map<String, Object> m = obj(o);
                List<Long> cats = new ArrayList<>();
                for (Object x : list(m.get("categories"))) cats.add(((Number) x).longValue());
                List<Long> tagIds = new ArrayList<>();
                for (Object x : list(m.get("tags"))) tagIds.add(((Number) x).longValue());
                Media md = new Media(num(m, "id"), str(m, "title"), str(m, "fileName"), (String) m.get("pathVideoGif"),
                        bool(m, "isVoice"), bool(m, "noneFree"), List.copyOf(cats), str(m, "imageUrl"),
                        str(m, "comments"), num(m, "viewerCount"), str(m, "date"), str(m, "pathFile"),
                        (String) m.get("series"), m.get("part") == null ? 0 : (int) num(m, "part"),
                        List.copyOf(tagIds), str(m, "lengthTime"));
                if (cats.isEmpty()) throw new IllegalStateException("media " + md.id() + " has no category");
                for (long id : cats) if (c.category(id) == null) throw new IllegalStateException("media " + md.id() + ": no category " + id);
                for (long id : tagIds) if (!c.tags.containsKey(id)) throw new IllegalStateException("media " + md.id() + ": no tag " + id);
                if (c.mediaById.put(md.id(), md) != null) throw new IllegalStateException("media id twice: " + md.id());
            }
            c.media = new ArrayList<>(c.mediaById.values());
            c.media.sort(BY_DATE.thenComparing(Comparator.comparingLong(Media::id)).reversed());
            c.media = List.copyOf(c.media);
            for (Object o : list(r.get("channel"))) {
                Map<String, Object> m = obj(o);
                c.posts.add(new Post(num(m, "id"), str(m, "title"), str(m, "comments"), str(m, "imageUrl"),
                        (String) m.get("url"), str(m, "date"), str(m, "pathFile"), str(m, "lengthTime")));
            }
            c.posts.sort(Comparator.comparing((Post p) -> latinDigits(p.date())).thenComparingLong(Post::id).reversed());
            c.posts = List.copyOf(c.posts);
            for (Object o : list(r.get("messages"))) {
                Map<String, Object> m = obj(o);
                c.messages.add(new Message(num(m, "id"), str(m, "titleMessage"), str(m, "textMessage"), (int) num(m, "typeMessage")));
            }
            c.messages.sort(Comparator.comparingLong(Message::id));
            for (Object o : list(r.get("banners"))) {
                Map<String, Object> m = obj(o);
                Banner b = new Banner(str(m, "title"), str(m, "imageUrl"), str(m, "bannerUrl"), num(m, "mediaId"), bool(m, "isDefault"));
                if (c.media(b.mediaId()) == null) throw new IllegalStateException("banner " + b.title() + ": no media " + b.mediaId());
                c.banners.add(b);
            }
            return c;
        }

        Media media(long id) {
            return mediaById.get(id);
        }

        Category category(long id) {
            for (Category c : categories) if (c.id() == id) return c;
            return null;
        }

        Category categoryNamed(String name) {
            String n = normalize(name);
            for (Category c : categories) if (normalize(c.name()).equals(n)) return c;
            return null;
        }

        Category categoryOfYear(long yearId) {
            for (Category c : categories) for (Year y : c.years()) if (y.yearID() == yearId) return c;
            return null;
        }

        Tag tag(long id) {
            return tags.get(id);
        }

        Section sectionTitled(String title) {
            String t = normalize(title);
            for (Section s : sections) if (normalize(s.title()).equals(t)) return s;
            return null;
        }

        List<Media> inCategory(long id) {
            return media.stream().filter(m -> m.categories().contains(id)).toList();
        }

        /** Every item of a section, in its order (the main screen shows the first "limit" of them). */
        List<Media> sectionItems(Section s) {
            if (s.categoryId() != null) return inCategory(s.categoryId());
            if (s.sort().equals("viewed")) return sort(media, "viewerCount", "desc");
            return media;
        }

        /** [{partMediaID, partNumber}] of the item's series, or null for an item without parts. */
        List<Object> partList(Media m) {
            if (m.series() == null) return null;
            List<Object> out = new ArrayList<>();
            mediaById.values().stream().filter(x -> m.series().equals(x.series()))
                    .sorted(Comparator.comparingInt(Media::part)).forEach(x -> {
                        Map<String, Object> p = new LinkedHashMap<>();
                        p.put("partMediaID", x.id());
                        p.put("partNumber", (long) x.part());
                        out.add(p);
                    });
            return out;
        }

        /** The media object the app parses, fields in the order SERVER.md lists them. */
        Map<String, Object> toJson(Media m) {
            Map<String, Object> o = new LinkedHashMap<>();
            o.put("id", m.id());
            o.put("title", m.title());
            o.put("fileName", m.fileName());
            o.put("pathVideoGif", m.pathVideoGif());
            o.put("isVoice", m.isVoice());
            o.put("noneFree", m.noneFree());
            o.put("categoryTitle", category(m.categories().get(0)).name());
            o.put("imageUrl", m.imageUrl());
            o.put("comments", m.comments());
            o.put("viewerCount", m.viewerCount());
            o.put("date", m.date());
            o.put("pathFile", m.pathFile());
            o.put("partModel", m.series() == null ? null : "قسمت: " + m.part());
            o.put("partListModel", partList(m));
            List<Object> tagList = new ArrayList<>();
            for (long id : m.tags()) tagList.add(idName(id, tag(id).name()));
            o.put("tags", tagList);
            o.put("lengthTime", m.lengthTime());
            return o;
        }

        /** Every file path the app may ask for, as the catalogue writes it (backslashes). */
        List<String> referencedPaths() {
            List<String> out = new ArrayList<>();
            for (Media m : media) {
                out.add(m.imageUrl());
                if (m.pathVideoGif() != null) out.add(m.pathVideoGif());
                out.add(m.pathFile());
                if (m.pathFile().contains("\\Video\\")) {
                    for (String q : new String[]{"Video_144", "Video_440", "Video_720"}) out.add(m.pathFile().replace("\\Video\\", "\\" + q + "\\"));
                } else if (m.pathFile().contains("\\Voice\\")) {
                    out.add(m.pathFile().replace("\\Voice\\", "\\Voice_130\\"));
                }
            }
            for (Banner b : banners) out.add(b.imageUrl());
            for (Post p : posts) {
                out.add(p.pathFile());
                // ChannelFragment turns \Image\ into \ImagesChannel\; the adapter turns it back for
                // video and voice posts.
                out.add(p.imageUrl());
                out.add(p.imageUrl().replace("\\Image\\", "\\ImagesChannel\\"));
            }
            return out;
        }

        @SuppressWarnings("unchecked")
        private static Map<String, Object> obj(Object o) {
            if (!(o instanceof Map)) throw new IllegalStateException("catalogue: object expected, found " + o);
            return (Map<String, Object>) o;
        }

        @SuppressWarnings("unchecked")
        private static List<Object> list(Object o) {
            if (!(o instanceof List)) throw new IllegalStateException("catalogue: array expected, found " + o);
            return (List<Object>) o;
        }

        private static String str(Map<String, Object> m, String key) {
            if (!(m.get(key) instanceof String s)) throw new IllegalStateException("catalogue: text " + key + " missing in " + m);
            return s;
        }

        private static long num(Map<String, Object> m, String key) {
            if (!(m.get(key) instanceof Long l)) throw new IllegalStateException("catalogue: whole number " + key + " missing in " + m);
            return l;
        }

        private static boolean bool(Map<String, Object> m, String key) {
            if (!(m.get(key) instanceof Boolean b)) throw new IllegalStateException("catalogue: true/false " + key + " missing in " + m);
            return b;
        }
    }

    // ───────────────────────────── JSON ─────────────────────────────

    /**
     * A small JSON reader and writer. Objects read as LinkedHashMap, arrays as ArrayList, whole
     * numbers as Long, other numbers as Double, null as Java null. Written text is one line.
     */
    static final class Json {
        private final String s;
        private int i;
        private int depth;

        private Json(String s) {
            this.s = s;
        }

        static Object parse(String text) {
            if (text == null) throw new IllegalArgumentException("no text");
            Json p = new Json(text.startsWith("\uFEFF") ? text.substring(1) : text);
            Object v = p.value();
            p.space();
            if (p.i != p.s.length()) throw p.error("text after the value");
            return v;
        }

        private IllegalArgumentException error(String what) {
            return new IllegalArgumentException("JSON: " + what + " at " + i);
        }

        private void space() {
            while (i < s.length() && (s.charAt(i) == ' ' || s.charAt(i) == '\t' || s.charAt(i) == '\n' || s.charAt(i) == '\r')) i++;
        }

        private Object value() {
            space();
            if (i >= s.length()) throw error("value expected");
            char c = s.charAt(i);
            switch (c) {
                case '{': return object();
                case '[': return array();
                case '"': return string();
                case 't': return word("true", Boolean.TRUE);
                case 'f': return word("false", Boolean.FALSE);
                case 'n': return word("null", null);
                default:
                    if (c == '-' || (c >= '0' && c <= '9')) return number();
                    throw error("unexpected '" + c + "'");
            }
        }

        private Object word(String w, Object v) {
            if (!s.startsWith(w, i)) throw error(w + " expected");
            i += w.length();
            return v;
        }

        private Map<String, Object> object() {
            if (++depth > 64) throw error("too deep");
            Map<String, Object> m = new LinkedHashMap<>();
            i++;
            space();
            if (i < s.length() && s.charAt(i) == '}') {
                i++;
                depth--;
                return m;
            }
            while (true) {
                space();
                if (i >= s.length() || s.charAt(i) != '"') throw error("name expected");
                String k = string();
                space();
                if (i >= s.length() || s.charAt(i) != ':') throw error("':' expected");
                i++;
                m.put(k, value());
                space();
                if (i >= s.length()) throw error("'}' expected");
                char c = s.charAt(i++);
                if (c == '}') break;
                if (c != ',') throw error("',' or '}' expected");
            }
            depth--;
            return m;
        }

        private List<Object> array() {
            if (++depth > 64) throw error("too deep");
            List<Object> l = new ArrayList<>();
            i++;
            space();
            if (i < s.length() && s.charAt(i) == ']') {
                i++;
                depth--;
                return l;
            }
            while (true) {
                l.add(value());
                space();
                if (i >= s.length()) throw error("']' expected");
                char c = s.charAt(i++);
                if (c == ']') break;
                if (c != ',') throw error("',' or ']' expected");
            }
            depth--;
            return l;
        }

        private String string() {
            i++;
            StringBuilder b = new StringBuilder();
            while (true) {
                if (i >= s.length()) throw error("unterminated string");
                char c = s.charAt(i++);
                if (c == '"') return b.toString();
                if (c < 0x20) throw error("control character in string");
                if (c != '\\') {
                    b.append(c);
                    continue;
                }
                if (i >= s.length()) throw error("unterminated escape");
                char e = s.charAt(i++);
                switch (e) {
                    case '"': b.append('"'); break;
                    case '\\': b.append('\\'); break;
                    case '/': b.append('/'); break;
                    case 'b': b.append('\b'); break;
                    case 'f': b.append('\f'); break;
                    case 'n': b.append('\n'); break;
                    case 'r': b.append('\r'); break;
                    case 't': b.append('\t'); break;
                    case 'u':
                        if (i + 4 > s.length()) throw error("short \\u escape");
                        try {
                            b.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                        } catch (NumberFormatException ex) {
                            throw error("bad \\u escape");
                        }
                        i += 4;
                        break;
                    default: throw error("bad escape \\" + e);
                }
            }
        }

        private Object number() {
            int start = i;
            if (s.charAt(i) == '-') i++;
            int digits = i;
            while (i < s.length() && Character.isDigit(s.charAt(i)) && s.charAt(i) < 128) i++;
            if (i == digits) throw error("digit expected");
            boolean whole = true;
            if (i < s.length() && s.charAt(i) == '.') {
                whole = false;
                i++;
                int f = i;
                while (i < s.length() && s.charAt(i) >= '0' && s.charAt(i) <= '9') i++;
                if (i == f) throw error("digit expected");
            }
            if (i < s.length() && (s.charAt(i) == 'e' || s.charAt(i) == 'E')) {
                whole = false;
                i++;
                if (i < s.length() && (s.charAt(i) == '+' || s.charAt(i) == '-')) i++;
                int f = i;
                while (i < s.length() && s.charAt(i) >= '0' && s.charAt(i) <= '9') i++;
                if (i == f) throw error("digit expected");
            }
            String n = s.substring(start, i);
            if (whole) {
                try {
                    return Long.parseLong(n);
                } catch (NumberFormatException ignored) {
                    // too long for a long
                }
            }
            return Double.parseDouble(n);
        }

        static String write(Object v) {
            StringBuilder b = new StringBuilder();
            write(b, v);
            return b.toString();
        }

        private static void write(StringBuilder b, Object v) {
            if (v == null) {
                b.append("null");
            } else if (v instanceof String str) {
                quote(b, str);
            } else if (v instanceof Boolean || v instanceof Long || v instanceof Integer) {
                b.append(v);
            } else if (v instanceof Number n) {
                double d = n.doubleValue();
                if (Double.isNaN(d) || Double.isInfinite(d)) throw new IllegalArgumentException("not a JSON number: " + d);
                b.append(d == Math.rint(d) && Math.abs(d) < 1e15 ? Long.toString((long) d) : Double.toString(d));
            } else if (v instanceof Map<?, ?> m) {
                b.append('{');
                boolean first = true;
                for (Map.Entry<?, ?> e : m.entrySet()) {
                    if (!first) b.append(',');
                    first = false;
                    quote(b, String.valueOf(e.getKey()));
                    b.append(':');
                    write(b, e.getValue());
                }
                b.append('}');
            } else if (v instanceof List<?> l) {
                b.append('[');
                for (int k = 0; k < l.size(); k++) {
                    if (k > 0) b.append(',');
                    write(b, l.get(k));
                }
                b.append(']');
            } else {
                throw new IllegalArgumentException("cannot write " + v.getClass());
            }
        }

        private static void quote(StringBuilder b, String str) {
            b.append('"');
            for (int k = 0; k < str.length(); k++) {
                char c = str.charAt(k);
                switch (c) {
                    case '"': b.append("\\\""); break;
                    case '\\': b.append("\\\\"); break;
                    case '\n': b.append("\\n"); break;
                    case '\r': b.append("\\r"); break;
                    case '\t': b.append("\\t"); break;
                    default:
                        if (c < 0x20 || c == '\u2028' || c == '\u2029' || c == '\u0085') b.append(String.format("\\u%04x", (int) c));
                        else b.append(c);
                }
            }
            b.append('"');
        }
    }
}
