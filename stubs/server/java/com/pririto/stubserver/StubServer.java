/*
 * Stub server: a small working stand-in for the app's back end, which can't be had here. It runs
 * on the JDK's HTTP server, bound to 127.0.0.1 only, and keeps its state in memory (uploaded
 * files in a temp directory). The catalogue (products, templates, music, fonts, home page,
 * circles, sample authors and works) comes from stubs/server/seed.json; everything else (accounts,
 * carts, orders, works, photos, comments, likes, follows, messages, wallet) is made by the calls.
 *
 * Start:  java -cp target/test-classes:<gson-2.10.1.jar> com.pririto.stubserver.StubServer 8765 [CODE[:MIN]]
 *         with CODE, the server announces a newer app version CODE (a file of its own, with its MD5),
 *         which versions below MIN (default 1) must take.
 * Tests:  StubServer s = StubServer.start(0); System.setProperty("server.url", s.baseUrl()); ... s.stop();
 * The app reaches it through OkHttpUtil's server.url property, which keeps each request's path.
 *
 * A user is known by the "userid" field (form, multipart part, JSON body or query) that the app
 * sends; calls that need one answer result 1 "请先登录" without it. Payments are never made here:
 * paycheck and viporder answer unpaid until a test calls markPaid(orderNo). Other test hooks:
 * markSent, markReceived, reward, verifyCode(phone), account(userId), order(orderNo), work(workNo),
 * ossObject(key), reportedLogs(), reviews(), failNext(path, times), publishVersion(...),
 * setInSale(productId, on).
 *
 * Served (POST unless marked GET; under api/service/ unless a path is given):
 *  service.ashx actions: tellogin, bindtel, partnerlogin, setpwd, getaddress, addaddress,
 *    modifyaddress, deladdress
 *  account: userinfo, accountconfig, sendverifycode, bindaccount, unbindaccount, updateuserinfo,
 *    uploadavatar, walletinfo, rewardwords, incomerecords, expenserecords, bindpush, push,
 *    usefreealbum, reportrecord, recordinfo, viporder, createviporder, reportlog, sts
 *  shop: GET+POST product, GET mallfirstpage, GET firstpage, GET version, GET thirdad, promotion,
 *    banners, couponlist, usercart, addtocart, editcart, removefromcart, clearinvalidcart,
 *    submitorder, makeorder, orderinfo, userorders, editorder, paycheck, ordernotice, saleinfo,
 *    AlipayOrder, Unifiedorder, getorderstatuscount, uploadorderimage, uploadbookimage,
 *    finishupload, createorder, comment, addcomment
 *  templates and music: GET gettemplates, TemplateInfo, showmakeworktip, GET badwords,
 *    GET recommendworks, GET fontlist, EcardConfig, HotTags, SearchTemplates, GET musiclist,
 *    GET searchmusic, GET SearchMusic, GET MvMusicList, GET SearchXmMusic, IsTemplateStow,
 *    IsMusicStow, AddTemplateStow, AddMusicStow, AddWorkStow, addstow, userstows
 *  works: makework (form or JSON), getworks, getworkinfo (form or JSON), delwork, modifywork,
 *    modifyworktpl, workcheck, getworkphotos, uploadworkphoto, uploadworkcover, expiredphotos,
 *    UploadCallBack, synwork, SynTuwenWork, SynMusicAlbumWork, SynTextAlbumWork, SynEcardWork,
 *    worksetting, ReplacePbPhoto, sharework, AddShare, CopyWork, ExchangeCard, SearchCard,
 *    WorkVisitors, WorkStows, WorkLikes
 *  community: getsocialworkinfo, HotWorks, FirstPageHotWorks, FollowingWorks, AuthorWorks,
 *    AuthorInfo, UserFans, UserFollowings, SearchUser, SearchSocialWorks, AddFollow, AllCircles,
 *    UserCircles, CircleInfo, CircleWorks, ContributeWork
 *  comments and messages: workcomments, addworkcomment, delcomment, commentinfo, addlike,
 *    worklikes, msgcount, msglist
 *  files: GET /img/NAME.png (solid pictures), GET /zip/tpl/NO.zip and /zip/font/ID.zip (built
 *    from the seed), GET /media/NAME (music), GET /files/NAME (uploads), GET /page/... (web pages
 *    that replies point at), PUT /kdcy/KEY and GET /KEY (the OSS bucket, path style).
 */
package com.pririto.stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class StubServer {
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();
    static final String BUCKET = "kdcy";

    final Object lock = new Object();
    final JsonObject seed;
    final String base;
    final Path dir;
    private final HttpServer http;
    private final ExecutorService pool;
    private final Map<String, Function<Req, Object>> routes = new HashMap<>();
    final Map<String, Function<Req, Object>> actions = new HashMap<>();
    final Map<String, byte[]> zips = new HashMap<>();
    long seq = 1000;

    // State; users and works keep their own lists under "_" keys, which replies leave out.
    final Map<String, JsonObject> users = new LinkedHashMap<>();
    final Map<String, String> codes = new HashMap<>();
    final Map<Long, JsonObject> orders = new LinkedHashMap<>();
    final Map<String, JsonObject> vipOrders = new LinkedHashMap<>();
    final Map<String, JsonObject> works = new LinkedHashMap<>();
    final Map<Long, JsonObject> photos = new LinkedHashMap<>();
    final Map<Long, JsonObject> comments = new LinkedHashMap<>();
    final Map<Long, JsonObject> circles = new LinkedHashMap<>();
    final Map<Long, JsonObject> reviews = new LinkedHashMap<>();
    final Map<String, String> objects = new HashMap<>();
    final Map<String, JsonObject> tickets = new HashMap<>();
    final List<JsonObject> logs = new ArrayList<>();
    private final Map<String, Integer> failures = new HashMap<>();
    /** The newest version as published by a test, or null for the seed's. */
    JsonObject version;

    private StubServer(int port) throws IOException {
        seed = JsonParser.parseString(new String(Files.readAllBytes(seedFile()), StandardCharsets.UTF_8)).getAsJsonObject();
        dir = Files.createTempDirectory("stubserver");
        dir.toFile().deleteOnExit();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        new Shop(this).register();
        new Works(this).register();
        pool = Executors.newCachedThreadPool();
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    public static void main(String[] args) throws IOException {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        if (args.length > 1 && !args[1].isEmpty()) {
            String[] code = args[1].split(":");
            byte[] file = ("PhotoPrint " + code[0] + "\n").repeat(4096).getBytes(StandardCharsets.UTF_8);
            s.publishVersion(Integer.parseInt(code[0]), code.length > 1 ? Integer.parseInt(code[1]) : 1, file, file);
        }
        System.out.println("stub server on " + s.baseUrl() + " (" + s.routes.size() + " endpoints, "
                + s.actions.size() + " service.ashx actions)");
    }

    /** Starts a server on the port (0 picks a free one). */
    public static StubServer start(int port) {
        try {
            return new StubServer(port);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** The address to put in the server.url property, e.g. http://127.0.0.1:8765/. */
    public String baseUrl() {
        return base;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    // ---- test hooks ----

    /** Marks a shop order (now waiting to be sent) or a VIP order (the user becomes VIP) paid. */
    public boolean markPaid(String orderNo) {
        synchronized (lock) {
            return Shop.markPaid(this, orderNo);
        }
    }

    /** Marks a paid order sent with its carrier and tracking number. */
    public boolean markSent(String orderNo, String company, String postNo) {
        synchronized (lock) {
            JsonObject o = orderByNo(orderNo);
            if (o == null || num(o, "status") != 2) return false;
            o.addProperty("postcompany", company);
            o.addProperty("postno", postNo);
            Shop.setStatus(o, 3);
            return true;
        }
    }

    /** Marks a sent order received: it now waits for the buyer's review. */
    public boolean markReceived(String orderNo) {
        synchronized (lock) {
            JsonObject o = orderByNo(orderNo);
            if (o == null || num(o, "status") != 3) return false;
            Shop.setStatus(o, 4);
            return true;
        }
    }

    /**
     * A paid reward of money (yuan) from the author with that openuid to the user for a work
     * (rewards are paid outside the app): an unread income record, less the reward_service percent.
     */
    public boolean reward(String userId, String fromOpenUid, String workTitle, double money) {
        synchronized (lock) {
            JsonObject u = users.get(userId), from = byOpenUid(fromOpenUid);
            if (u == null || from == null || money <= 0) return false;
            double service = money(money * num(seedObj("accountconfig"), "reward_service") / 100);
            arr(u, "_income").add(obj("real_money", money(money - service), "reward_money", money, "service_money", service,
                    "sortkey", next(), "createtime", now(), "worktitle", workTitle, "_read", 0,
                    "from_user", obj("openuid", fromOpenUid, "nickname", str(from, "niname"), "avatar", str(from, "face"))));
            return true;
        }
    }

    /** The last verification code sendverifycode issued for the phone (what the SMS would carry). */
    public String verifyCode(String phone) {
        synchronized (lock) {
            return codes.get(phone);
        }
    }

    /** A copy of the account with its private lists, or null. */
    public JsonObject account(String userId) {
        synchronized (lock) {
            JsonObject u = users.get(userId);
            return u == null ? null : u.deepCopy();
        }
    }

    /** The order (with its owner under _user), by number, or null. */
    public JsonObject order(String orderNo) {
        synchronized (lock) {
            JsonObject o = orderByNo(orderNo);
            if (o == null) o = vipOrders.get(orderNo);
            return o == null ? null : o.deepCopy();
        }
    }

    /** A copy of the work, or null. */
    public JsonObject work(String workNo) {
        synchronized (lock) {
            JsonObject w = works.get(workNo);
            return w == null ? null : w.deepCopy();
        }
    }

    /** The bytes stored in the OSS bucket under the key, or null. */
    public byte[] ossObject(String key) {
        synchronized (lock) {
            String f = objects.get(key);
            try {
                return f == null ? null : Files.readAllBytes(Paths.get(f));
            } catch (IOException e) {
                return null;
            }
        }
    }

    /** The next TIMES requests to PATH (e.g. api/service/uploadorderimage) fail with HTTP 503. */
    public void failNext(String path, int times) {
        synchronized (lock) {
            failures.put(path, times);
        }
    }

    /**
     * Publishes a newer app version (api/service/version): SERVED is the file to download, and the
     * MD5 announced is computed from ANNOUNCED (the same bytes, unless a test wants a mismatch).
     * Versions below MIN_CODE must update.
     */
    public void publishVersion(int code, int minCode, byte[] served, byte[] announced) {
        synchronized (lock) {
            try {
                Path file = saveFile(served, "app-" + code + ".apk");
                version = obj("versioncode", code, "minversioncode", minCode, "versionname", "版本 " + code,
                        "downloadurl", url("files/" + file.getFileName()), "md5", md5(announced), "weburl", "");
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Takes a catalogue product off sale (its cart lines become invalid), or back on sale. */
    public void setInSale(long productId, boolean inSale) {
        synchronized (lock) {
            for (JsonElement e : seedList("products")) {
                JsonObject p = e.getAsJsonObject();
                if (p.get("productid").getAsLong() == productId) p.addProperty("insale", inSale ? 1 : 0);
            }
        }
    }

    /** Copies of the product reviews, oldest first. */
    public List<JsonObject> reviews() {
        synchronized (lock) {
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject r : reviews.values()) out.add(r.deepCopy());
            return out;
        }
    }

    /** What the app reported through reportlog. */
    public List<JsonObject> reportedLogs() {
        synchronized (lock) {
            return new ArrayList<>(logs);
        }
    }

    // ---- routing ----

    void route(String path, Function<Req, Object> h) {
        routes.put(path, h);
    }

    void action(String name, Function<Req, Object> h) {
        actions.put(name, h);
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        byte[] body;
        String type = "application/json; charset=utf-8";
        String etag = null;
        try {
            String path = ex.getRequestURI().getRawPath().replaceAll("^/+", "");
            Req r = new Req(ex, path, readAll(ex.getRequestBody()));
            Object out;
            synchronized (lock) {
                out = dispatch(r);
            }
            if (out instanceof Raw) {
                Raw raw = (Raw) out;
                status = raw.status;
                type = raw.type;
                body = raw.bytes;
                etag = raw.etag;
            } else {
                body = GSON.toJson(absolute((JsonElement) out)).getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            body = GSON.toJson(err(500, "服务器错误: " + e)).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        if (etag != null) {
            ex.getResponseHeaders().set("ETag", "\"" + etag.toUpperCase(Locale.ROOT) + "\"");
            ex.getResponseHeaders().set("x-oss-request-id", "stub" + seq);
        }
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(status, head ? -1 : body.length);
        if (!head) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        }
        ex.close();
    }

    private Object dispatch(Req r) throws IOException {
        if (failures.getOrDefault(r.path, 0) > 0) {
            failures.merge(r.path, -1, Integer::sum);
            return new Raw(503, "text/plain", "busy".getBytes(StandardCharsets.UTF_8));
        }
        if ("PUT".equals(r.method)) return putObject(r);
        if (r.path.equals("service.ashx")) {
            Function<Req, Object> h = actions.get(r.str("action"));
            return h == null ? err(1, "未知操作: " + r.str("action")) : h.apply(r);
        }
        Function<Req, Object> h = routes.get(r.path);
        if (h != null) return h.apply(r);
        return Files2.serve(this, r);
    }

    private Object putObject(Req r) throws IOException {
        String key = r.path.startsWith(BUCKET + "/") ? r.path.substring(BUCKET.length() + 1) : r.path;
        key = URLDecoder.decode(key, "UTF-8");
        objects.put(key, saveFile(r.raw, key.replaceAll(".*/", "")).toString());
        Raw done = new Raw(200, "application/xml", new byte[0]);
        done.etag = md5(r.raw);
        return done;
    }

    // ---- helpers shared by the route classes ----

    long next() {
        return ++seq;
    }

    String url(String path) {
        return base + path.replaceAll("^/+", "");
    }

    /** Stores uploaded bytes; the file is served at /files/NAME. */
    Path saveFile(byte[] bytes, String name) throws IOException {
        String safe = next() + "_" + (name == null || name.isEmpty() ? "file" : name.replaceAll("[^A-Za-z0-9._-]", "_"));
        Path p = dir.resolve(safe);
        Files.write(p, bytes);
        p.toFile().deleteOnExit();
        return p;
    }

    /** A photo record from stored bytes: photoid, pic, smallpic, width, height. */
    JsonObject newPhoto(Path file, JsonObject user, String workNo) {
        long id = next();
        int[] size = Files2.imageSize(file);
        String u = url("files/" + file.getFileName());
        JsonObject p = obj("photoid", id, "pic", u, "smallpic", u, "width", size[0], "height", size[1],
                "createtime", now(), "_file", file.toString(), "_user", user == null ? "" : str(user, "userid"),
                "_workno", workNo == null ? "" : workNo);
        photos.put(id, p);
        return p;
    }

    JsonObject user(Req r) {
        String id = r.str("userid");
        return id.isEmpty() ? null : users.get(id);
    }

    JsonObject byOpenUid(String openUid) {
        for (JsonObject u : users.values()) if (str(u, "openuid").equals(openUid)) return u;
        return null;
    }

    JsonObject orderByNo(String no) {
        for (JsonObject o : orders.values()) if (str(o, "orderno").equals(no)) return o;
        return null;
    }

    /** The seed's list under the key (empty when absent). */
    JsonArray seedList(String key) {
        JsonElement e = seed.get(key);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    JsonObject seedObj(String key) {
        JsonElement e = seed.get(key);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    /** Makes the server paths that the seed holds ("/img/...", "/zip/...", ...) full URLs. */
    JsonElement absolute(JsonElement e) {
        if (e == null || e.isJsonNull()) return e;
        if (e.isJsonObject()) {
            JsonObject o = new JsonObject();
            for (Map.Entry<String, JsonElement> en : e.getAsJsonObject().entrySet()) {
                if (!en.getKey().startsWith("_")) o.add(en.getKey(), absolute(en.getValue()));
            }
            return o;
        }
        if (e.isJsonArray()) {
            JsonArray a = new JsonArray();
            for (JsonElement x : e.getAsJsonArray()) a.add(absolute(x));
            return a;
        }
        JsonPrimitive p = e.getAsJsonPrimitive();
        if (p.isString() && p.getAsString().matches("^/(img|zip|media|page|files|oss)/.*")) return new JsonPrimitive(url(p.getAsString()));
        return p;
    }

    // ---- JSON and reply helpers ----

    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i + 1 < kv.length; i += 2) put(o, (String) kv[i], kv[i + 1]);
        return o;
    }

    static void put(JsonObject o, String k, Object v) {
        if (v == null) o.add(k, JsonNull.INSTANCE);
        else if (v instanceof JsonElement) o.add(k, (JsonElement) v);
        else if (v instanceof Number) o.addProperty(k, (Number) v);
        else if (v instanceof Boolean) o.addProperty(k, (Boolean) v);
        else o.addProperty(k, v.toString());
    }

    static String str(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static long num(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        try {
            return e == null || e.isJsonNull() ? 0 : e.isJsonPrimitive() && e.getAsJsonPrimitive().isBoolean()
                    ? (e.getAsBoolean() ? 1 : 0) : (long) e.getAsDouble();
        } catch (RuntimeException ex) {
            return 0;
        }
    }

    static double dbl(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        try {
            return e == null || e.isJsonNull() ? 0 : e.getAsDouble();
        } catch (RuntimeException ex) {
            return 0;
        }
    }

    static JsonArray arr(JsonObject o, String k) {
        JsonElement e = o.get(k);
        if (e == null || !e.isJsonArray()) {
            e = new JsonArray();
            o.add(k, e);
        }
        return e.getAsJsonArray();
    }

    static JsonObject sub(JsonObject o, String k) {
        JsonElement e = o.get(k);
        if (e == null || !e.isJsonObject()) {
            e = new JsonObject();
            o.add(k, e);
        }
        return e.getAsJsonObject();
    }

    static boolean has(JsonArray a, Object v) {
        for (JsonElement e : a) if (e.isJsonPrimitive() && e.getAsString().equals(String.valueOf(v))) return true;
        return false;
    }

    /** Adds (on) or removes (off) the value in the set-like array; true when it changed. */
    static boolean toggle(JsonArray a, Object v, boolean on) {
        String s = String.valueOf(v);
        for (int i = 0; i < a.size(); i++) {
            if (a.get(i).isJsonPrimitive() && a.get(i).getAsString().equals(s)) {
                if (!on) a.remove(i);
                return !on;
            }
        }
        if (on) a.add(s);
        return on;
    }

    static double money(double v) {
        return Math.round(v * 100) / 100.0;
    }

    static JsonObject ok() {
        return obj("result", 0, "resultdesc", "成功");
    }

    static JsonObject err(int code, String desc) {
        return obj("result", code, "resultdesc", desc);
    }

    static JsonObject needLogin() {
        return err(1, "请先登录");
    }

    static JsonObject data(JsonElement d) {
        JsonObject o = ok();
        o.add("data", d);
        return o;
    }

    static JsonObject list(JsonArray l) {
        JsonObject o = ok();
        o.add("list", l);
        return o;
    }

    /**
     * One page of items: ordered by the key field (largest first), those below the key (all when
     * the key is 0 or less), at most count of them (20 when no count is sent).
     */
    static JsonArray page(List<JsonObject> items, String field, long key, long count) {
        List<JsonObject> sorted = new ArrayList<>(items);
        sorted.sort(Comparator.comparingLong((JsonObject o) -> num(o, field)).reversed());
        JsonArray out = new JsonArray();
        long n = count > 0 ? count : 20;
        for (JsonObject o : sorted) {
            if (out.size() >= n) break;
            if (key <= 0 || num(o, field) < key) out.add(o);
        }
        return out;
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
    }

    static String utc(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    static String md5(byte[] b) {
        try {
            StringBuilder s = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(b)) s.append(String.format("%02x", x));
            return s.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static Path seedFile() {
        String prop = System.getProperty("stubserver.seed");
        if (prop != null) return Paths.get(prop);
        Path p = Paths.get("stubs/server/seed.json");
        if (Files.exists(p)) return p;
        try {
            Path classes = Paths.get(StubServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            return classes.getParent().getParent().resolve("stubs/server/seed.json");
        } catch (Exception e) {
            return p;
        }
    }

    /** A reply that is not JSON: a file, a picture, a page. */
    static final class Raw {
        final int status;
        final String type;
        final byte[] bytes;
        String etag;

        Raw(int status, String type, byte[] bytes) {
            this.status = status;
            this.type = type;
            this.bytes = bytes;
        }
    }

    /** A request: its path, query, form fields, JSON body and multipart parts. */
    static final class Req {
        final String method;
        final String path;
        final byte[] raw;
        final Map<String, String> fields = new LinkedHashMap<>();
        final Map<String, Part> files = new LinkedHashMap<>();
        JsonObject json = new JsonObject();

        Req(HttpExchange ex, String path, byte[] raw) throws IOException {
            this.method = ex.getRequestMethod();
            this.path = path;
            this.raw = raw;
            parseForm(ex.getRequestURI().getRawQuery());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            type = type == null ? "" : type.toLowerCase(Locale.ROOT);
            if (type.startsWith("application/x-www-form-urlencoded")) {
                parseForm(new String(raw, StandardCharsets.UTF_8));
            } else if (type.startsWith("application/json")) {
                JsonElement e = JsonParser.parseString(new String(raw, StandardCharsets.UTF_8));
                if (e.isJsonObject()) json = e.getAsJsonObject();
                for (Map.Entry<String, JsonElement> en : json.entrySet()) {
                    if (en.getValue().isJsonPrimitive()) fields.put(en.getKey(), en.getValue().getAsString());
                }
            } else if (type.startsWith("multipart/")) {
                String b = ex.getRequestHeaders().getFirst("Content-Type").replaceAll("(?i).*boundary=\"?([^\";]+)\"?.*", "$1");
                parseMultipart(b);
            }
        }

        private void parseForm(String s) throws IOException {
            if (s == null || s.isEmpty()) return;
            for (String kv : s.split("&")) {
                int i = kv.indexOf('=');
                String k = URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), "UTF-8");
                fields.put(k, i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
            }
        }

        private void parseMultipart(String boundary) {
            byte[] sep = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(raw, sep, 0);
            while (pos >= 0) {
                int start = pos + sep.length;
                if (start + 1 < raw.length && raw[start] == '-' && raw[start + 1] == '-') break;
                int headEnd = indexOf(raw, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                int nextSep = indexOf(raw, sep, start);
                if (headEnd < 0 || nextSep < 0) break;
                String head = new String(raw, start, headEnd - start, StandardCharsets.UTF_8);
                int end = nextSep - 2;
                byte[] content = java.util.Arrays.copyOfRange(raw, headEnd + 4, Math.max(headEnd + 4, end));
                String name = head.replaceAll("(?is).*?\\bname=\"([^\"]*)\".*", "$1");
                boolean isFile = head.toLowerCase(Locale.ROOT).contains("filename=");
                if (isFile) {
                    String fn = head.replaceAll("(?is).*filename=\"([^\"]*)\".*", "$1");
                    files.put(name.isEmpty() || files.containsKey(name) ? name + files.size() : name, new Part(fn, content));
                } else {
                    fields.put(name, new String(content, StandardCharsets.UTF_8));
                }
                pos = nextSep;
            }
        }

        private static int indexOf(byte[] a, byte[] b, int from) {
            outer:
            for (int i = Math.max(0, from); i <= a.length - b.length; i++) {
                for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
                return i;
            }
            return -1;
        }

        /** A field from the form, the multipart text parts, the JSON body or the query; "" if absent. */
        String str(String k) {
            String v = fields.get(k);
            return v == null ? "" : v;
        }

        /** A field the app URL-encodes itself before sending (DataHelper.encode). */
        String text(String k) {
            try {
                return URLDecoder.decode(str(k), "UTF-8");
            } catch (Exception e) {
                return str(k);
            }
        }

        long lng(String k) {
            try {
                return (long) Double.parseDouble(str(k).trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        boolean has(String k) {
            return fields.containsKey(k);
        }

        /** The first uploaded file (the app's "image" or "file" part). */
        Part file() {
            Part p = files.get("image");
            if (p == null) p = files.get("file");
            return p != null ? p : files.isEmpty() ? null : files.values().iterator().next();
        }
    }

    static final class Part {
        final String filename;
        final byte[] bytes;

        Part(String filename, byte[] bytes) {
            this.filename = filename;
            this.bytes = bytes;
        }
    }

    /** Files the replies point at: pictures, zips, music, uploads, pages and OSS objects. */
    static final class Files2 {
        static Object serve(StubServer s, Req r) throws IOException {
            String p = URLDecoder.decode(r.path, "UTF-8");
            if (p.startsWith("img/")) return new Raw(200, "image/png", picture(s, p));
            if (p.startsWith("zip/")) {
                byte[] z = s.zips.get(p.substring(4));
                return z == null ? notFound() : new Raw(200, "application/zip", z);
            }
            if (p.startsWith("media/")) return new Raw(200, "audio/wav", wav());
            if (p.startsWith("files/")) {
                Path f = s.dir.resolve(p.substring(6).replace("/", ""));
                return Files.exists(f) ? new Raw(200, contentType(f.toString()), Files.readAllBytes(f)) : notFound();
            }
            if (p.startsWith("page/")) {
                String html = "<html><head><meta charset=\"utf-8\"><title>" + p + "</title></head><body><h1>"
                        + p.substring(5) + "</h1></body></html>";
                return new Raw(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
            }
            String obj = s.objects.get(p.startsWith(BUCKET + "/") ? p.substring(BUCKET.length() + 1) : p);
            if (obj != null) return new Raw(200, contentType(obj), Files.readAllBytes(Paths.get(obj)));
            return notFound();
        }

        /**
         * The picture of an "img/NAME.png" path: the size and colour that the seed's images entry
         * gives the name, and its clear rectangle if it has one (a frame's hole), else 300x300 in a
         * colour of its own.
         */
        static byte[] picture(StubServer s, String path) throws IOException {
            String name = path.replaceAll("^/?img/", "").replaceAll("\\.\\w+$", "");
            JsonObject spec = s.seedObj("images").has(name) ? s.seedObj("images").getAsJsonObject(name) : null;
            int w = spec == null ? 300 : (int) num(spec, "w"), h = spec == null ? 300 : (int) num(spec, "h");
            String color = spec == null ? String.format("%06x", (name.hashCode() & 0x7f7f7f) | 0x404040) : str(spec, "color");
            JsonArray hole = spec != null && spec.has("clear") ? spec.getAsJsonArray("clear") : new JsonArray();
            int[] clear = new int[4];
            for (int i = 0; i < hole.size(); i++) clear[i] = hole.get(i).getAsInt();
            return png(w, h, Integer.parseInt(color, 16), clear);
        }

        static Raw notFound() {
            return new Raw(404, "application/json; charset=utf-8", GSON.toJson(err(404, "not found")).getBytes(StandardCharsets.UTF_8));
        }

        static String contentType(String f) {
            String l = f.toLowerCase(Locale.ROOT);
            return l.endsWith(".png") ? "image/png" : l.endsWith(".jpg") || l.endsWith(".jpeg") ? "image/jpeg"
                    : l.endsWith(".mp4") ? "video/mp4" : "application/octet-stream";
        }

        /** Width and height of a PNG or JPEG file; 0, 0 for anything else. */
        static int[] imageSize(Path f) {
            try {
                byte[] b = Files.readAllBytes(f);
                if (b.length > 24 && (b[0] & 0xff) == 0x89 && b[1] == 'P') {
                    return new int[]{be(b, 16), be(b, 20)};
                }
                for (int i = 2; i + 9 < b.length; ) {
                    if ((b[i] & 0xff) != 0xff) break;
                    int marker = b[i + 1] & 0xff, len = ((b[i + 2] & 0xff) << 8) | (b[i + 3] & 0xff);
                    if (marker >= 0xc0 && marker <= 0xcf && marker != 0xc4 && marker != 0xc8 && marker != 0xcc) {
                        return new int[]{((b[i + 7] & 0xff) << 8) | (b[i + 8] & 0xff), ((b[i + 5] & 0xff) << 8) | (b[i + 6] & 0xff)};
                    }
                    i += 2 + len;
                }
            } catch (IOException ignored) {
            }
            return new int[]{0, 0};
        }

        private static int be(byte[] b, int i) {
            return ((b[i] & 0xff) << 24) | ((b[i + 1] & 0xff) << 16) | ((b[i + 2] & 0xff) << 8) | (b[i + 3] & 0xff);
        }

        /** A solid-colour PNG, transparent inside the rectangle x, y, width, height of clear. */
        static byte[] png(int w, int h, int rgb, int[] clear) throws IOException {
            w = Math.max(1, w);
            h = Math.max(1, h);
            byte[] rows = new byte[(w * 4 + 1) * h];
            for (int y = 0; y < h; y++) {
                int o = y * (w * 4 + 1);
                for (int x = 0; x < w; x++) {
                    rows[o + 1 + x * 4] = (byte) (rgb >> 16);
                    rows[o + 2 + x * 4] = (byte) (rgb >> 8);
                    rows[o + 3 + x * 4] = (byte) rgb;
                    boolean inside = x >= clear[0] && x < clear[0] + clear[2] && y >= clear[1] && y < clear[1] + clear[3];
                    rows[o + 4 + x * 4] = (byte) (inside ? 0 : 0xff);
                }
            }
            Deflater d = new Deflater();
            d.setInput(rows);
            d.finish();
            ByteArrayOutputStream z = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            while (!d.finished()) z.write(buf, 0, d.deflate(buf));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            chunk(out, "IHDR", new byte[]{(byte) (w >> 24), (byte) (w >> 16), (byte) (w >> 8), (byte) w,
                    (byte) (h >> 24), (byte) (h >> 16), (byte) (h >> 8), (byte) h, 8, 6, 0, 0, 0});
            chunk(out, "IDAT", z.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        }

        private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
            byte[] t = type.getBytes(StandardCharsets.ISO_8859_1);
            out.write(new byte[]{(byte) (data.length >> 24), (byte) (data.length >> 16), (byte) (data.length >> 8), (byte) data.length});
            out.write(t);
            out.write(data);
            CRC32 crc = new CRC32();
            crc.update(t);
            crc.update(data);
            long c = crc.getValue();
            out.write(new byte[]{(byte) (c >> 24), (byte) (c >> 16), (byte) (c >> 8), (byte) c});
        }

        /** One second of silence, 8 kHz mono 8-bit. */
        static byte[] wav() {
            int n = 8000;
            byte[] b = new byte[44 + n];
            byte[] head = "RIFF....WAVEfmt ".getBytes(StandardCharsets.ISO_8859_1);
            System.arraycopy(head, 0, b, 0, head.length);
            int[] le = {36 + n, 16, 1 | (1 << 16), 8000, 8000, 1 | (8 << 16)};
            int[] at = {4, 16, 20, 24, 28, 32};
            for (int i = 0; i < le.length; i++) for (int k = 0; k < 4; k++) b[at[i] + k] = (byte) (le[i] >> (8 * k));
            System.arraycopy("data".getBytes(StandardCharsets.ISO_8859_1), 0, b, 36, 4);
            for (int k = 0; k < 4; k++) b[40 + k] = (byte) (n >> (8 * k));
            java.util.Arrays.fill(b, 44, b.length, (byte) 128);
            return b;
        }

        /**
         * A zip of the files: a JSON value is written as JSON text, a "/img/..." string as that
         * picture (stored as it is, being compressed already, as packaging tools do), any other
         * string as text. Entries carry a fixed time, so the bytes and their MD5 stay the same
         * from run to run.
         */
        static byte[] zip(StubServer s, JsonObject files) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (ZipOutputStream z = new ZipOutputStream(out)) {
                for (Map.Entry<String, JsonElement> e : files.entrySet()) {
                    ZipEntry entry = new ZipEntry(e.getKey());
                    entry.setTime(946684800000L);
                    JsonElement v = e.getValue();
                    byte[] bytes;
                    if (v.isJsonPrimitive() && v.getAsString().startsWith("/img/")) {
                        bytes = picture(s, v.getAsString());
                        CRC32 crc = new CRC32();
                        crc.update(bytes);
                        entry.setMethod(ZipEntry.STORED);
                        entry.setSize(bytes.length);
                        entry.setCompressedSize(bytes.length);
                        entry.setCrc(crc.getValue());
                    } else {
                        bytes = (v.isJsonPrimitive() ? v.getAsString() : GSON.toJson(v)).getBytes(StandardCharsets.UTF_8);
                    }
                    z.putNextEntry(entry);
                    z.write(bytes);
                    z.closeEntry();
                }
            }
            return out.toByteArray();
        }
    }
}
