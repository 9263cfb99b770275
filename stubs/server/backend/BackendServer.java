// A stand-in of the app's backend server, for running and testing the app on 127.0.0.1: it answers the
// /frame/service/<ns>!<method>.action paths the app calls (the contract read from the client's own calls), serves the pictures
// (/frame/pic/<name>) and an update download (/frame/download/<file>). It is not the real service: every reply is
// computed from an in-memory store loaded from stubs/server/data.json. JDK com.sun.net.httpserver + Gson only.
package backend;

import backend.Request.Upload;
import backend.Store.Activity;
import backend.Store.City;
import backend.Store.Comment;
import backend.Store.Feedback;
import backend.Store.Follow;
import backend.Store.Picture;
import backend.Store.Record;
import backend.Store.Reply;
import backend.Store.Restaurant;
import backend.Store.User;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Serves the app's HTTP calls from an in-memory Store, on daemon threads bound to 127.0.0.1. The
 * constructor and reset go through load, which builds a solid-colour picture for each picture name
 * in the data plus a small zip download. load then swaps the store, the pictures and the upload
 * counter in under the lock. Requests run through handle, then service, then dispatch, and
 * dispatch holds the same lock, so endpoints change the store one at a time. A refusal throws
 * Fail, which becomes a {code, msg} reply with HTTP 200. An unknown action gets 404, and any other
 * exception gets code 1111.
 */
public final class BackendServer {
    private static final String OK = "0000", MSG_OK = "scuess"; // VOContext.CODE_SUCCESS / MSG_SUCCESS (sic)
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    private final HttpServer http;
    private final ExecutorService pool;
    private final Path dataFile;
    private final Object lock = new Object();
    private final Map<String, Pic> pics = new ConcurrentHashMap<>();
    private Store store;
    private byte[] apk;
    private int uploads;

    private record Pic(byte[] data, String type) { }

    /** A refused request: answered with HTTP 200 and {code, msg}. */
    private static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final String code;
        Fail(String code, String msg) { super(msg, null, false, false); this.code = code; }
    }

    // ------------------------------------------------------------------ lifecycle

    /** Starts on 127.0.0.1:port (0 = a free port) with the data of stubs/server/data.json (or -Dbackend.data). */
    public static BackendServer start(int port) {
        try {
            return new BackendServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private BackendServer(int port) throws IOException {
        if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true");
        String override = System.getProperty("backend.data");
        dataFile = Paths.get(override != null && !override.isEmpty() ? override : "stubs/server/data.json").toAbsolutePath();
        if (!Files.isRegularFile(dataFile)) throw new FileNotFoundException("backend data not found: " + dataFile
                + " (run from the project root or set -Dbackend.data=<path>)");
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-http");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        load();
        http.start();
    }

    public int port() { return http.getAddress().getPort(); }

    /** The value the app's setting mldp.server takes. */
    public String baseUri() { return "http://127.0.0.1:" + port() + "/frame/service/"; }

    /** Reloads data.json and forgets every change and upload. */
    public void reset() {
        try {
            load();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws InterruptedException {
        BackendServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("backend listening on " + s.baseUri());
        Thread.currentThread().join();
    }

    // ------------------------------------------------------------------ read accessors (stored state)

    /** The stored user as a UserInfoBean-shaped object plus qqId, userRealName, userRemark and the followed ids. */
    public JsonObject user(String userId) {
        synchronized (lock) {
            User u = store.user(userId);
            if (u == null) return null;
            JsonObject o = store.userInfo(u, null);
            o.remove("attentioned");
            o.addProperty("qqId", u.qqId);
            o.addProperty("userRealName", u.userRealName);
            o.addProperty("userRemark", u.userRemark);
            JsonArray f = new JsonArray();
            for (Follow x : store.follows) if (x.userId.equals(u.userId)) f.add(x.followId);
            o.add("attentions", f);
            return o;
        }
    }

    /** The stored comment as a CommentInfoBean-shaped object plus the ids of who praised / trampled it. */
    public JsonObject comment(String commentId) {
        synchronized (lock) {
            Comment c = store.comment(commentId);
            if (c == null) return null;
            JsonObject o = store.commentInfo(c, null);
            o.add("praisedBy", GSON.toJsonTree(c.praisedBy));
            o.add("negativedBy", GSON.toJsonTree(c.negativedBy));
            return o;
        }
    }

    /** The stored feedback entries. */
    public JsonArray feedbacks() {
        synchronized (lock) {
            return GSON.toJsonTree(store.feedbacks).getAsJsonArray();
        }
    }

    // ------------------------------------------------------------------ data and pictures

    private void load() throws IOException {
        Store s = Store.load(dataFile);
        s.picBase = "http://127.0.0.1:" + port() + "/frame/pic/";
        Map<String, int[]> names = new LinkedHashMap<>(); // picture name -> width, height
        names.put(s.defaultHead, new int[]{100, 100});
        for (User u : s.users) if (!u.userHead.startsWith("http")) names.putIfAbsent(u.userHead, new int[]{100, 100});
        for (Comment c : s.comments) {
            if (c.picture != null) names.putIfAbsent(c.picture.name, new int[]{Math.max(1, c.picture.width), Math.max(1, c.picture.height)});
        }
        for (Activity a : s.activities) if (a.titlePic != null) names.putIfAbsent(a.titlePic, new int[]{280, 240});
        Map<String, Pic> generated = new LinkedHashMap<>();
        Set<Integer> used = new HashSet<>();
        int i = 0;
        for (Map.Entry<String, int[]> e : names.entrySet()) {
            Color c;
            do { // golden-ratio hues: a different solid colour per picture
                c = Color.getHSBColor((float) ((i++ * 0.6180339887) % 1.0), 0.55f + 0.15f * (i % 3), 0.95f - 0.15f * (i % 2));
            } while (!used.add(c.getRGB() & 0xFFFFFF));
            generated.put(e.getKey(), solid(e.getKey(), e.getValue()[0], e.getValue()[1], c));
        }
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(zip)) {
            z.putNextEntry(new ZipEntry("README.txt"));
            z.write(("Download served by the backend stand-in (version " + s.version.version
                    + "). This is not a real APK.\n").getBytes(StandardCharsets.UTF_8));
            z.closeEntry();
        }
        synchronized (lock) {
            store = s;
            pics.clear();
            pics.putAll(generated);
            apk = zip.toByteArray();
            uploads = 0;
        }
    }

    private static Pic solid(String name, int w, int h, Color color) throws IOException {
        boolean png = name.toLowerCase().endsWith(".png");
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, w, h);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, png ? "png" : "jpg", out);
        return new Pic(out.toByteArray(), png ? "image/png" : "image/jpeg");
    }

    /** Keeps an uploaded file as sent and returns it as a picture served under /frame/pic/. */
    private Picture storeUpload(Upload up, String owner) {
        byte[] d = up.data;
        boolean png = d.length > 3 && (d[0] & 0xFF) == 0x89 && d[1] == 'P' && d[2] == 'N' && d[3] == 'G';
        boolean jpeg = d.length > 2 && (d[0] & 0xFF) == 0xFF && (d[1] & 0xFF) == 0xD8;
        String type = png ? "image/png" : jpeg ? "image/jpeg" : up.contentType != null ? up.contentType : "application/octet-stream";
        Picture p = new Picture();
        p.name = "up" + (++uploads) + "_" + owner + (png ? ".png" : ".jpg");
        pics.put(p.name, new Pic(d, type));
        p.width = 200;  // fallback when the bytes are not an image ImageIO reads
        p.height = 200;
        try {
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(d));
            if (img != null) { p.width = img.getWidth(); p.height = img.getHeight(); }
        } catch (IOException | RuntimeException ignored) { }
        return p;
    }

    // ------------------------------------------------------------------ HTTP

    private void handle(HttpExchange ex) {
        try {
            Request req = Request.read(ex);
            String path = req.path;
            if (path.startsWith("/frame/service/")) {
                service(ex, req, path.substring("/frame/service/".length()));
            } else if (path.startsWith("/frame/pic/")) {
                Pic p = pics.get(path.substring("/frame/pic/".length()));
                if (p == null) send(ex, 404, "text/plain; charset=UTF-8", "no such picture".getBytes(StandardCharsets.UTF_8));
                else send(ex, 200, p.type(), p.data());
            } else if (path.startsWith("/frame/download/")) {
                String file;
                byte[] body;
                synchronized (lock) { file = store.version.file; body = apk; }
                if (path.equals("/frame/download/" + file)) send(ex, 200, "application/vnd.android.package-archive", body);
                else send(ex, 404, "text/plain; charset=UTF-8", "not found".getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 404, "text/plain; charset=UTF-8", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Throwable t) {
            t.printStackTrace();
            try {
                send(ex, 500, "application/json; charset=UTF-8", envelope("1111", "服务器繁忙", null, null));
            } catch (IOException ignored) { }
        } finally {
            ex.close();
        }
    }

    private void service(HttpExchange ex, Request req, String action) throws IOException {
        String name = action.endsWith(".action") ? action.substring(0, action.length() - ".action".length()) : action;
        if (name.equals("commercial!activitiesPage")) {
            activityPage(ex, req.get("id"));
            return;
        }
        byte[] reply;
        int status = 200;
        try {
            JsonObject o;
            synchronized (lock) { o = dispatch(name, req); }
            if (o == null) {
                status = 404;
                o = reply("0004", "参数错误: 未知接口 " + action, null, null);
            }
            reply = GSON.toJson(o).getBytes(StandardCharsets.UTF_8);
        } catch (Fail f) {
            reply = envelope(f.code, f.getMessage(), null, null);
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = envelope("1111", "服务器繁忙", null, null);
        }
        send(ex, status, "application/json; charset=UTF-8", reply);
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if ("HEAD".equals(ex.getRequestMethod())) {
            ex.sendResponseHeaders(status, -1);
            return;
        }
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    private static byte[] envelope(String code, String msg, JsonElement obj, JsonElement plusObj) {
        return GSON.toJson(reply(code, msg, obj, plusObj)).getBytes(StandardCharsets.UTF_8);
    }

    private static JsonObject reply(String code, String msg, JsonElement obj, JsonElement plusObj) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("msg", msg);
        o.add("obj", obj == null ? JsonNull.INSTANCE : obj);
        o.add("plusObj", plusObj == null ? JsonNull.INSTANCE : plusObj);
        return o;
    }

    private static JsonObject ok(JsonElement obj, JsonElement plusObj) { return reply(OK, MSG_OK, obj, plusObj); }

    // ------------------------------------------------------------------ parameters

    private static String need(Request r, String key) {
        String v = r.get(key);
        if (v == null || v.trim().isEmpty() || v.trim().equals("null")) throw new Fail("0004", "参数错误: 缺少 " + key);
        return v.trim();
    }

    private static int intParam(Request r, String key, int dflt) {
        String v = r.get(key);
        if (v == null || v.trim().isEmpty()) return dflt;
        try {
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            throw new Fail("0004", "参数错误: " + key);
        }
    }

    private static Double num(Request r, String key) {
        String v = r.get(key);
        try {
            double d = Double.parseDouble(v.trim());
            return Double.isFinite(d) ? d : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private User needUser(String id) {
        User u = store.user(id);
        if (u == null) throw new Fail("0002", "用户不存在");
        return u;
    }

    private Comment needComment(String id) {
        Comment c = store.comment(id);
        if (c == null) throw new Fail("0006", "评论不存在");
        return c;
    }

    private Restaurant needRestaurant(String id) {
        Restaurant r = store.restaurant(id);
        if (r == null) throw new Fail("0004", "参数错误: 商家不存在");
        return r;
    }

    // ------------------------------------------------------------------ the endpoints

    private JsonObject dispatch(String name, Request r) {
        switch (name) {
            case "user!otherLogin": return login(r);
            case "user!binding": return binding(r);
            case "user!detail": return userDetail(r);
            case "user!update": return userUpdate(r);
            case "user!saveFeedback": return feedback(r);
            case "userPlus!onlineOrder": return onlineOrder(r);
            case "restaurant!areaSearch": return areaSearch(r);
            case "restaurant!detail": return restaurantDetail(r);
            case "comment!save": return commentSave(r);
            case "comment!convertMlzs": return convertMlzs(r);
            case "comment!detail": return commentDetail(r);
            case "comment!reply": return commentReply(r);
            case "comment!praise": return react(r, true);
            case "comment!negative": return react(r, false);
            case "news!squareNews": return feed(r, false);
            case "news!userNews": return feed(r, true);
            case "news!newCounts": return newCounts(r);
            case "news!recodeNews": return recodeNews(r);
            case "userRecord!changMark": return changMark(r);
            case "top!top": return top(r);
            case "attention!add": return attention(r, true);
            case "attention!del": return attention(r, false);
            case "attention!invite": return invite(r);
            case "version!appVersion": return version();
            case "commercial!activities": return trader(r, true, true);
            case "commercial!commercialActivities": return trader(r, true, false);
            case "commercial!winner": return trader(r, false, true);
            default: return null;
        }
    }

    /** Usable fix: the app sends 1.0/1.0 when it never got a location. */
    private static boolean located(Double lat, Double lng) {
        return lat != null && lng != null && Math.abs(lat) <= 90 && Math.abs(lng) <= 180
                && !(lat == 1.0 && lng == 1.0) && !(lat == 0.0 && lng == 0.0);
    }

    private static String nonBlank(String v, String dflt) { return v == null || v.trim().isEmpty() ? dflt : v.trim(); }

    // 2.1 QQ login: find the user by userLoginQQId or register one.
    private JsonObject login(Request r) {
        String qq = need(r, "userLoginQQId");
        User u = null;
        for (User x : store.users) if (qq.equals(x.qqId)) u = x;
        if (u == null) {
            u = new User();
            u.userId = Store.nextId(store.users, x -> x.userId, 0);
            u.qqId = qq;
            u.userName = nonBlank(r.get("userName"), "麻辣用户" + u.userId);
            u.userHead = nonBlank(r.get("userHead"), store.defaultHead);
            u.userGender = "g".equals(r.get("userGender")) ? "g" : "b";
            u.userPhone = "";
            u.userSignature = "";
            u.userGPSCity = "";
            u.userGrade = 1;
            u.userTotalMlb = store.newUserMlb;
            u.feedSeenTime = System.currentTimeMillis();
            store.users.add(u);
        }
        u.typeId = nonBlank(r.get("typeId"), u.typeId);
        u.userMark = nonBlank(r.get("userMark"), u.userMark);
        u.userSubMark = nonBlank(r.get("userSubMark"), u.userSubMark);
        u.userTelCode = nonBlank(r.get("userTelCode"), u.userTelCode);
        Double lat = num(r, "location.lat"), lng = num(r, "location.lng");
        if (located(lat, lng)) {
            u.lat = lat;
            u.lng = lng;
            City c = store.nearestCity(lat, lng);
            if (c != null) u.userGPSCity = c.name;
        }
        return ok(store.userInfo(u, u.userId), null);
    }

    // 2.2 bind a phone (GET ?userId=&UserPhone=).
    private JsonObject binding(Request r) {
        User u = needUser(need(r, "userId"));
        String phone = r.get("UserPhone") != null ? need(r, "UserPhone") : need(r, "userPhone");
        if (!phone.matches("1[0-9]{10}")) throw new Fail("0004", "参数错误: 手机号码格式不正确");
        for (User x : store.users) {
            if (x != u && phone.equals(x.userPhone)) throw new Fail("1038", "该手机号码已被其他用户绑定");
        }
        u.userPhone = phone;
        return ok(store.userInfo(u, u.userId), null);
    }

    // 2.17 a user's profile and comments; attentioned relative to ownId.
    private JsonObject userDetail(Request r) {
        User u = needUser(need(r, "userId"));
        String own = r.get("ownId");
        List<Comment> cs = store.commentsWhere(c -> c.userId.equals(u.userId));
        JsonObject plus = Store.page(store.commentInfos(cs, own), intParam(r, "currentPage", 1), intParam(r, "pageSize", 30));
        return ok(store.userInfo(u, own), plus);
    }

    // 2.18 edit own profile, optional head picture (multipart part "upload").
    private JsonObject userUpdate(Request r) {
        User u = needUser(need(r, "userFrom.userId"));
        u.userName = nonBlank(r.get("userFrom.userName"), u.userName);
        if (r.get("userFrom.userRealName") != null) u.userRealName = r.get("userFrom.userRealName");
        if (r.get("userFrom.userRemark") != null) u.userRemark = r.get("userFrom.userRemark");
        if (r.get("userFrom.userSignature") != null) u.userSignature = r.get("userFrom.userSignature");
        String g = r.get("userFrom.userGender");
        if ("b".equals(g) || "g".equals(g)) u.userGender = g;
        Upload up = r.files.get("upload");
        if (up != null && up.data.length > 0) u.userHead = storeUpload(up, "h" + u.userId).name;
        return ok(store.userInfo(u, u.userId), null);
    }

    // 2.20 store the feedback.
    private JsonObject feedback(Request r) {
        User u = needUser(need(r, "feedBack.userId"));
        Feedback f = new Feedback();
        f.userId = u.userId;
        f.qq = nonBlank(r.get("feedBack.qq"), "");
        f.context = need(r, "feedBack.context");
        f.createTime = Store.formatTime(System.currentTimeMillis());
        store.feedbacks.add(f);
        return ok(null, null);
    }

    // 2.19 phone top-up paid with coins: value yuan = value*100 coins.
    private JsonObject onlineOrder(Request r) {
        User u = needUser(need(r, "ownId"));
        int value = intParam(r, "value", 0);
        if (value <= 0) throw new Fail("0004", "参数错误: 充值金额不正确");
        if (!u.userPhone.matches("1[0-9]{10}")) throw new Fail("0007", "请先绑定手机号码");
        int cost = value * 100;
        if (u.userTotalMlb < cost) {
            throw new Fail("0007", "麻辣币不足: 充值" + value + "元需要" + cost + "麻辣币，当前" + u.userTotalMlb + "麻辣币");
        }
        u.userTotalMlb -= cost;
        addRecord(u.userId, "3", "5", null, null, "您已用" + cost + "麻辣币为手机" + u.userPhone + "充值" + value + "元");
        return ok(null, null);
    }

    // 2.3 restaurants by distance from query.lat/query.lng, filtered by query.query, paged.
    private JsonObject areaSearch(Request r) {
        Double lat = num(r, "query.lat"), lng = num(r, "query.lng");
        if (lat == null || lng == null) throw new Fail("0004", "参数错误: 缺少位置");
        String q = nonBlank(r.get("query.query"), null);
        List<Restaurant> hits = new ArrayList<>();
        for (Restaurant x : store.restaurants) {
            if (q == null || contains(x.restaurantName, q) || contains(x.restaurantAddress, q)) hits.add(x);
        }
        Map<Restaurant, Double> dist = new LinkedHashMap<>();
        for (Restaurant x : hits) dist.put(x, Store.distance(lat, lng, x.lat, x.lng));
        hits.sort(Comparator.comparingDouble(dist::get));
        List<JsonObject> rows = new ArrayList<>();
        for (Restaurant x : hits) rows.add(store.restaurantInfo(x, dist.get(x)));
        return ok(Store.page(rows, intParam(r, "currentPage", 1), intParam(r, "pageSize", 20)), null);
    }

    private static boolean contains(String s, String q) { return s != null && s.toLowerCase().contains(q.toLowerCase()); }

    // 2.4 restaurant (obj) and its comments split into friends' / others' (plusObj).
    private JsonObject restaurantDetail(Request r) {
        Restaurant rest = needRestaurant(need(r, "restaurantId"));
        String viewer = r.get("userId");
        List<Comment> friend = new ArrayList<>(), other = new ArrayList<>();
        for (Comment c : store.commentsWhere(c -> c.restaurantId.equals(rest.restaurantId))) {
            (store.follows(viewer, c.userId) ? friend : other).add(c);
        }
        int page = intParam(r, "currentPage", 1), size = intParam(r, "pageSize", 1000);
        JsonObject plus = new JsonObject();
        plus.add("friend", Store.page(store.commentInfos(friend, viewer), page, size));
        plus.add("other", Store.page(store.commentInfos(other, viewer), page, size));
        return ok(store.restaurantInfo(rest, null), plus);
    }

    // 2.5 publish a comment with an optional picture.
    private JsonObject commentSave(Request r) {
        User u = needUser(need(r, "commentUser.userId"));
        Restaurant rest = needRestaurant(need(r, "commentRestaurantId"));
        String text = r.get("commentContext");
        if (text == null || text.trim().isEmpty()) throw new Fail("0004", "参数错误: 评论内容不能为空");
        Comment c = new Comment();
        c.commentId = Store.nextId(store.comments, x -> x.commentId, 1000);
        c.userId = u.userId;
        c.restaurantId = rest.restaurantId;
        c.commentContext = text;
        c.time = System.currentTimeMillis();
        Upload up = r.files.get("upload");
        if (up != null && up.data.length > 0) c.picture = storeUpload(up, "c" + c.commentId);
        c.commentMlzs = 10 + Math.min(text.trim().length(), 100) / 10 + (c.picture != null ? 5 : 0);
        store.comments.add(c);

        JsonObject o = store.commentInfo(c, u.userId);
        o.addProperty("commentMlzs", String.valueOf(c.commentMlzs));
        o.addProperty("commentMlb", String.valueOf(c.commentMlzs * 10));
        o.addProperty("commentContextMlzp", c.commentMlzs >= 20 ? "麻辣点评：够麻够辣，一语中的！"
                : c.commentMlzs >= 15 ? "麻辣点评：有滋有味，再加把火！" : "麻辣点评：清汤寡水，还需加料。");
        List<Comment> top = plutocrats(cityOf(rest));
        o.addProperty("cityMinPlutocratZS", String.valueOf(top.size() < 3 ? 0 : total(top.get(top.size() - 1))));
        return ok(o, null);
    }

    // 2.6 raise a comment's index, paid from its author's coins (userRatio coins per point).
    private JsonObject convertMlzs(Request r) {
        Comment c = needComment(need(r, "commentId"));
        int n = intParam(r, "commentPlusMlzs", 0);
        if (n <= 0) throw new Fail("0004", "参数错误: commentPlusMlzs");
        User u = needUser(c.userId);
        int cost = n * store.userRatio;
        if (u.userTotalMlb < cost) throw new Fail("0007", "麻辣币不足: 需要" + cost + "麻辣币，当前" + u.userTotalMlb + "麻辣币");
        u.userTotalMlb -= cost;
        c.commentPlusMlzs += n;
        return ok(null, null);
    }

    // 2.7 one comment with its replies (paged by pageSize) and its restaurant.
    private JsonObject commentDetail(Request r) {
        Comment c = needComment(need(r, "commentId"));
        JsonObject o = store.commentInfo(c, r.get("userId"));
        List<JsonObject> lines = new ArrayList<>();
        for (JsonElement e : o.getAsJsonObject("replyLines").getAsJsonArray("leafData")) lines.add(e.getAsJsonObject());
        o.add("replyLines", Store.page(lines, intParam(r, "currentPage", 1), intParam(r, "pageSize", 1000)));
        Restaurant rest = store.restaurant(c.restaurantId);
        return ok(o, rest == null ? null : store.restaurantInfo(rest, null));
    }

    // 2.8 reply to a comment; the author gets a log record.
    private JsonObject commentReply(Request r) {
        Comment c = needComment(need(r, "reply.commentId"));
        User u = needUser(need(r, "reply.commentReplyUser.userId"));
        String text = r.get("reply.commentReplyContext");
        if (text == null || text.trim().isEmpty()) throw new Fail("0004", "参数错误: 回复内容不能为空");
        Reply rp = new Reply();
        rp.commentId = c.commentId;
        rp.userId = u.userId;
        rp.context = text;
        rp.time = System.currentTimeMillis();
        store.replies.add(rp);
        if (!u.userId.equals(c.userId)) addRecord(c.userId, "4", "0", u.userId, c.commentId, text);
        return ok(null, null);
    }

    // 2.9 / 2.10 praise (+1 index, author +1 coin) or negative (-1 index, author -1 coin); the actor earns 1 coin.
    private JsonObject react(Request r, boolean praise) {
        Comment c = needComment(need(r, "commentId"));
        User actor = needUser(need(r, "userId"));
        if (actor.userId.equals(c.userId)) throw new Fail("0007", praise ? "不能赞自己的评论" : "不能踩自己的评论");
        if (c.praisedBy.contains(actor.userId) || c.negativedBy.contains(actor.userId)) {
            throw new Fail("0005", "用户操作次数过多: 您已经评价过这条评论了");
        }
        User author = needUser(c.userId);
        if (praise) {
            c.praisedBy.add(actor.userId);
            c.commentMlzs++;
            author.userTotalMlb++;
        } else {
            c.negativedBy.add(actor.userId);
            c.commentMlzs--;
            author.userTotalMlb = Math.max(0, author.userTotalMlb - 1);
        }
        actor.userTotalMlb++;
        addRecord(author.userId, "2", praise ? "1" : "2", actor.userId, c.commentId, praise ? "赞了您的评论" : "踩了您的评论");
        return ok(null, null);
    }

    private void addRecord(String userId, String base, String sub, String senderId, String commentId, String context) {
        Record rec = new Record();
        rec.recordId = Store.nextId(store.records, x -> x.recordId, 0);
        rec.userId = userId;
        rec.recordBaseType = base;
        rec.recordSubType = sub;
        rec.senderId = senderId;
        rec.reserveId1 = commentId;
        rec.recordContext = context;
        rec.recordMark = "DEFAULT";
        rec.time = System.currentTimeMillis();
        store.records.add(rec);
    }

    // 2.11 / 2.12 square feed (all comments) or friends' feed, newest first, 10 a page.
    private JsonObject feed(Request r, boolean friendsOnly) {
        String uid = friendsOnly ? need(r, "userId") : r.get("userId");
        User u = friendsOnly ? needUser(uid) : store.user(uid);
        int page = intParam(r, "currentPage", 1);
        List<Comment> cs = store.commentsWhere(friendsOnly ? c -> store.follows(uid, c.userId) : c -> true);
        if (u != null && page <= 1) u.feedSeenTime = System.currentTimeMillis();
        return ok(Store.page(store.commentInfos(cs, uid), page, intParam(r, "pageSize", 10)), null);
    }

    // 2.13 obj = friends' comments newer than the user's last look at the feeds, plusObj = unread log records.
    private JsonObject newCounts(Request r) {
        User u = needUser(need(r, "userId"));
        int fresh = 0, unread = 0;
        for (Comment c : store.comments) if (c.time > u.feedSeenTime && store.follows(u.userId, c.userId)) fresh++;
        for (Record x : store.records) if (x.userId.equals(u.userId) && !x.read) unread++;
        JsonObject o = ok(new JsonPrimitive(fresh), new JsonPrimitive(unread));
        o.addProperty("format", "");
        return o;
    }

    // 2.14 the user's log records, newest first; the ones answered become read.
    private JsonObject recodeNews(Request r) {
        User u = needUser(need(r, "userId"));
        List<Record> mine = new ArrayList<>();
        for (Record x : store.records) if (x.userId.equals(u.userId)) mine.add(0, x); // later-added first on ties
        mine.sort(Comparator.comparingLong((Record x) -> x.time).reversed());
        int page = Math.max(1, intParam(r, "currentPage", 1)), size = Math.max(1, intParam(r, "pageSize", 50));
        List<JsonObject> rows = new ArrayList<>();
        for (Record x : mine) rows.add(store.recordInfo(x));
        for (int i = (page - 1) * size; i < Math.min(mine.size(), page * size); i++) mine.get(i).read = true;
        return ok(Store.page(rows, page, size), null);
    }

    // 2.15 set a record's mark (e.g. USED after redeeming a prize).
    private JsonObject changMark(Request r) {
        User u = needUser(need(r, "userId"));
        Record rec = store.record(need(r, "recordId"));
        if (rec == null || !rec.userId.equals(u.userId)) throw new Fail("0004", "参数错误: 记录不存在");
        rec.recordMark = need(r, "status");
        return ok(null, null);
    }

    // 2.16 charts: in the city nearest to location.lat/lng, nationwide without a location.
    private JsonObject top(Request r) {
        Double lat = num(r, "location.lat"), lng = num(r, "location.lng");
        City city = lat != null && lng != null ? store.nearestCity(lat, lng) : null;
        List<Comment> plutocrat = plutocrats(city);
        List<Comment> mortal = store.commentsWhere(c -> inCity(c, city) && !plutocrat.contains(c));
        mortal.sort(Comparator.comparingInt((Comment c) -> c.commentMlzs).reversed().thenComparing(Store.NEWEST));
        JsonObject o = new JsonObject();
        o.add("plutocrat", GSON.toJsonTree(store.commentInfos(plutocrat, null)));
        o.add("mortal", GSON.toJsonTree(store.commentInfos(mortal.subList(0, Math.min(20, mortal.size())), null)));
        o.addProperty("city", city == null ? "全国" : city.name);
        return ok(o, null);
    }

    /** The (at most 3) comments that bought extra index, by total index. */
    private List<Comment> plutocrats(City city) {
        List<Comment> l = store.commentsWhere(c -> inCity(c, city) && c.commentPlusMlzs > 0);
        l.sort(Comparator.comparingInt(BackendServer::total).reversed().thenComparing(Store.NEWEST));
        return new ArrayList<>(l.subList(0, Math.min(3, l.size())));
    }

    private static int total(Comment c) { return c.commentMlzs + c.commentPlusMlzs; }

    private boolean inCity(Comment c, City city) {
        if (city == null) return true;
        Restaurant rest = store.restaurant(c.restaurantId);
        return rest != null && city.name.equals(rest.city);
    }

    private City cityOf(Restaurant rest) {
        for (City c : store.cities) if (c.name.equals(rest.city)) return c;
        return null;
    }

    // 2.21 / 2.22 follow / unfollow (userId follows attenUser.userId).
    private JsonObject attention(Request r, boolean add) {
        User me = needUser(need(r, "userId")), other = needUser(need(r, "attenUser.userId"));
        if (me == other) throw new Fail("0004", "参数错误: 不能关注自己");
        boolean has = store.follows(me.userId, other.userId);
        if (add) {
            if (has) throw new Fail("0007", "操作失败: 你们已经是好友了");
            Follow f = new Follow();
            f.userId = me.userId;
            f.followId = other.userId;
            store.follows.add(f);
        } else {
            if (!has) throw new Fail("0007", "操作失败: 你们还不是好友");
            store.follows.removeIf(f -> f.userId.equals(me.userId) && f.followId.equals(other.userId));
        }
        return ok(null, null);
    }

    // 2.23 which of the given phones ("a###b###") belong to users; attened = userId follows them.
    private JsonObject invite(Request r) {
        User me = needUser(need(r, "userId"));
        Set<String> wanted = new LinkedHashSet<>();
        for (String raw : nonBlank(r.get("phones"), "").split("###")) {
            String d = raw.replaceAll("[^0-9]", "");
            if (d.length() > 11 && d.startsWith("86")) d = d.substring(d.length() - 11);
            if (!d.isEmpty()) wanted.add(d);
        }
        JsonArray registed = new JsonArray(), unregiste = new JsonArray();
        Set<String> found = new HashSet<>();
        for (User u : store.users) {
            if (!u.userPhone.isEmpty() && wanted.contains(u.userPhone)) {
                registed.add(store.simpleUser(u, me.userId));
                found.add(u.userPhone);
            }
        }
        for (String p : wanted) if (!found.contains(p)) unregiste.add(p);
        JsonObject o = new JsonObject();
        o.add("registed", registed);
        o.add("unregiste", unregiste);
        return ok(o, null);
    }

    // 2.24 the current version and where to download it.
    private JsonObject version() {
        JsonObject o = new JsonObject();
        o.addProperty("version", store.version.version);
        o.addProperty("url", "http://127.0.0.1:" + port() + "/frame/download/" + store.version.file);
        return ok(o, null);
    }

    // 2.25-2.27 trader activities and winner notices, pageSize (4) a page; a page past the end is null.
    private JsonObject trader(Request r, boolean withActivities, boolean withWinners) {
        int page = intParam(r, "currentPage", 1), size = intParam(r, "pageSize", 4);
        JsonObject o = new JsonObject();
        if (withActivities) {
            List<Activity> acts = new ArrayList<>(store.activities);
            acts.sort(Comparator.comparingLong((Activity a) -> Store.parseTime(a.beginTime, 0)).reversed());
            List<JsonObject> rows = new ArrayList<>();
            for (Activity a : acts) rows.add(store.activityInfo(a));
            o.add("activities", pageOrNull(rows, page, size));
        }
        if (withWinners) {
            List<Store.Winner> ws = new ArrayList<>(store.winners);
            ws.sort(Comparator.comparingLong((Store.Winner w) -> Store.parseTime(w.createTime, 0)).reversed());
            List<JsonObject> rows = new ArrayList<>();
            for (Store.Winner w : ws) rows.add(store.winnerInfo(w));
            o.add("winner", pageOrNull(rows, page, size));
        }
        if (withActivities && withWinners) o.add("askAndAnswer", JsonNull.INSTANCE);
        return ok(o, null);
    }

    private static JsonElement pageOrNull(List<JsonObject> rows, int page, int size) {
        JsonObject p = Store.page(rows, page, size);
        return page > 1 && p.getAsJsonArray("leafData").isEmpty() ? JsonNull.INSTANCE : p;
    }

    // 2.28 the HTML page of one activity (WebView).
    private void activityPage(HttpExchange ex, String id) throws IOException {
        String html;
        int status = 200;
        synchronized (lock) {
            Activity a = store.activity(id);
            if (a == null) {
                status = 404;
                html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>活动不存在</title></head>"
                        + "<body><p>活动不存在: " + esc(id) + "</p></body></html>";
            } else {
                Restaurant rest = store.restaurant(a.resId);
                html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                        + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><title>" + esc(a.title) + "</title></head><body>"
                        + "<h2>" + esc(a.title) + "</h2>"
                        + (a.titlePic == null ? "" : "<img src=\"" + esc(store.picUrl(a.titlePic)) + "\" alt=\"\" style=\"max-width:100%\">")
                        + "<p>商家：" + esc(rest == null ? "" : rest.restaurantName) + (rest == null ? "" : "（" + esc(rest.restaurantAddress) + "）") + "</p>"
                        + "<p>时间：" + esc(day(a.beginTime)) + " 至 " + esc(day(a.endTime)) + "</p>"
                        + "<p>" + esc(a.context) + "</p>"
                        + "<p>" + esc(a.winnerContext) + "（名额 " + esc(a.winnerCount) + "）</p>"
                        + "</body></html>";
            }
        }
        send(ex, status, "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private static String day(String time) { return time == null || time.length() < 10 ? "" : time.substring(0, 10); }

    private static String esc(String s) {
        if (s == null) return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
