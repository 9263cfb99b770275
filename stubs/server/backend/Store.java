// Part of the backend stand-in (see BackendServer): the in-memory store loaded from data.json and the
// JSON views of its rows in the shapes the app parses. Not the real service.
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;

final class Store {
    static final ZoneId ZONE = ZoneId.of("Asia/Shanghai");
    private static final DateTimeFormatter FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm[:ss]");

    static final class City { String name; double lat, lng; }
    static final class Picture { String name; int width, height; }
    static final class Version { String version, file; }
    static final class Follow { String userId, followId; }

    static final class User {
        String userId, qqId, userName, userHead, userGender, userPhone, userSignature, userGPSCity, feedSeen;
        String userRealName, userRemark, typeId, userMark, userSubMark, userTelCode;
        int userGrade, userTotalMlb;
        Double lat, lng;
        transient long feedSeenTime;
    }

    static final class Restaurant {
        String restaurantId, restaurantName, restaurantAddress, restaurantPhone, city;
        double lat, lng;
    }

    static final class Comment {
        String commentId, userId, restaurantId, commentContext, createTime;
        int commentMlzs, commentPlusMlzs;
        Picture picture;
        List<String> praisedBy = new ArrayList<>(), negativedBy = new ArrayList<>();
        transient long time;
    }

    static final class Reply { String commentId, userId, context, createTime; transient long time; }

    static final class Record {
        String recordId, userId, recordBaseType, recordSubType, recordContext, recordMark, senderId, reserveId1, createTime;
        boolean read;
        transient long time;
    }

    static final class Activity {
        String id, comId, title, resId, context, titlePic, businessStatus, createTime, beginTime, endTime;
        String winner, winnerCount, winnerContext, foolder, header;
    }

    static final class Winner {
        String actId, resId, title, businessStatus, createTime;
        List<String> context1, context2, context3, context4;
        String mlzs1, mlzs2, mlzs3, mlzs4, prize1, prize2, prize3, prize4;
    }

    static final class Feedback { String userId, qq, context, createTime; }

    // ---- the data (field names = keys of data.json) ----
    List<City> cities = new ArrayList<>();
    int newUserMlb = 100, userRatio = 1;
    String defaultHead = "default_head.png";
    Version version;
    List<User> users = new ArrayList<>();
    List<Restaurant> restaurants = new ArrayList<>();
    List<Comment> comments = new ArrayList<>();
    List<Reply> replies = new ArrayList<>();
    List<Follow> follows = new ArrayList<>();
    List<Record> records = new ArrayList<>();
    List<Activity> activities = new ArrayList<>();
    List<Winner> winners = new ArrayList<>();
    List<Feedback> feedbacks = new ArrayList<>();

    /** Base of picture URLs, e.g. http://127.0.0.1:8080/frame/pic/ (set by the server). */
    transient String picBase = "";

    static Store load(Path file) throws IOException {
        Store s = new Gson().fromJson(Files.readString(file, StandardCharsets.UTF_8), Store.class);
        long now = System.currentTimeMillis();
        for (User u : s.users) {
            if (u.userPhone == null) u.userPhone = "";
            if (u.userSignature == null) u.userSignature = "";
            if (u.userGPSCity == null) u.userGPSCity = "";
            if (u.userHead == null) u.userHead = s.defaultHead;
            if (!"g".equals(u.userGender)) u.userGender = "b";
            u.feedSeenTime = u.feedSeen == null ? now : parseTime(u.feedSeen, now);
        }
        for (Comment c : s.comments) {
            c.time = parseTime(c.createTime, now);
            if (c.praisedBy == null) c.praisedBy = new ArrayList<>();
            if (c.negativedBy == null) c.negativedBy = new ArrayList<>();
        }
        for (Reply r : s.replies) r.time = parseTime(r.createTime, now);
        for (Record r : s.records) {
            r.time = parseTime(r.createTime, now);
            if (r.recordContext == null) r.recordContext = "";
            if (r.recordMark == null) r.recordMark = "DEFAULT";
        }
        if (s.version == null) { s.version = new Version(); s.version.version = "1"; s.version.file = "mldp.apk"; }
        return s;
    }

    static long parseTime(String s, long dflt) {
        if (s == null || s.isEmpty()) return dflt;
        return LocalDateTime.parse(s, FMT).atZone(ZONE).toInstant().toEpochMilli();
    }

    static String formatTime(long ms) {
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(ms), ZONE).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    // ---- look-ups ----
    User user(String id) { return find(users, u -> u.userId, id); }
    Restaurant restaurant(String id) { return find(restaurants, r -> r.restaurantId, id); }
    Comment comment(String id) { return find(comments, c -> c.commentId, id); }
    Record record(String id) { return find(records, r -> r.recordId, id); }
    Activity activity(String id) { return find(activities, a -> a.id, id); }

    private static <T> T find(List<T> list, Function<T, String> key, String id) {
        if (id == null) return null;
        for (T t : list) if (id.equals(key.apply(t))) return t;
        return null;
    }

    static <T> String nextId(List<T> list, Function<T, String> key, int floor) {
        long max = floor;
        for (T t : list) {
            try { max = Math.max(max, Long.parseLong(key.apply(t))); } catch (NumberFormatException ignored) { }
        }
        return String.valueOf(max + 1);
    }

    boolean follows(String who, String whom) {
        if (who == null || whom == null) return false;
        for (Follow f : follows) if (who.equals(f.userId) && whom.equals(f.followId)) return true;
        return false;
    }

    List<Reply> repliesOf(String commentId) {
        List<Reply> out = new ArrayList<>();
        for (Reply r : replies) if (r.commentId.equals(commentId)) out.add(r);
        out.sort(Comparator.comparingLong(r -> r.time)); // oldest first
        return out;
    }

    int commentCount(String restaurantId) {
        int n = 0;
        for (Comment c : comments) if (c.restaurantId.equals(restaurantId)) n++;
        return n;
    }

    /** Comments matching a filter, newest first. */
    List<Comment> commentsWhere(java.util.function.Predicate<Comment> p) {
        List<Comment> out = new ArrayList<>();
        for (Comment c : comments) if (p.test(c)) out.add(c);
        out.sort(NEWEST);
        return out;
    }

    static final Comparator<Comment> NEWEST =
            Comparator.comparingLong((Comment c) -> c.time).reversed().thenComparing(c -> c.commentId, Comparator.reverseOrder());

    City nearestCity(double lat, double lng) {
        City best = null;
        double bestD = Double.MAX_VALUE;
        for (City c : cities) {
            double d = distance(lat, lng, c.lat, c.lng);
            if (d < bestD) { bestD = d; best = c; }
        }
        return best;
    }

    /** Great-circle distance in metres (haversine). */
    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * 6371000.0 * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    String picUrl(String name) {
        if (name == null) return null;
        return name.startsWith("http://") || name.startsWith("https://") ? name : picBase + name;
    }

    // ---- JSON views ----

    /** java.util.Date bean form; all integers, month 0-11, year-1900. */
    static JsonObject time(long ms) {
        ZonedDateTime z = Instant.ofEpochMilli(ms).atZone(ZONE);
        JsonObject o = new JsonObject();
        o.addProperty("date", z.getDayOfMonth());
        o.addProperty("day", z.getDayOfWeek().getValue() % 7);
        o.addProperty("hours", z.getHour());
        o.addProperty("minutes", z.getMinute());
        o.addProperty("month", z.getMonthValue() - 1);
        o.addProperty("seconds", z.getSecond());
        o.addProperty("time", ms);
        o.addProperty("timezoneOffset", -z.getOffset().getTotalSeconds() / 60);
        o.addProperty("year", z.getYear() - 1900);
        return o;
    }

    static JsonObject time(String s) { return time(parseTime(s, System.currentTimeMillis())); }

    /** A page object; both maxPageSize and pageSize are given (the client has classes with either). */
    static JsonObject page(List<? extends JsonElement> all, int currentPage, int pageSize) {
        if (pageSize < 1) pageSize = 1;
        if (currentPage < 1) currentPage = 1;
        int total = all.size(), pages = (total + pageSize - 1) / pageSize;
        JsonArray leaf = new JsonArray();
        for (int i = (currentPage - 1) * pageSize; i < Math.min(total, currentPage * pageSize); i++) leaf.add(all.get(i));
        JsonObject o = new JsonObject();
        o.addProperty("currentPage", currentPage);
        o.addProperty("maxPageSize", pageSize);
        o.addProperty("pageSize", pageSize);
        o.addProperty("totalPages", pages);
        o.addProperty("totalRows", total);
        o.add("leafData", leaf);
        return o;
    }

    JsonObject simpleUser(User u, String viewerId) {
        JsonObject o = new JsonObject();
        o.addProperty("userId", u.userId);
        o.addProperty("userName", u.userName);
        o.addProperty("userHead", picUrl(u.userHead));
        o.addProperty("userGrade", u.userGrade);
        o.addProperty("userGender", u.userGender);
        o.addProperty("userTotalMlb", u.userTotalMlb);
        o.addProperty("userRatio", userRatio);
        o.addProperty("userPhone", u.userPhone);
        o.addProperty("attened", follows(viewerId, u.userId));
        return o;
    }

    JsonObject userInfo(User u, String viewerId) {
        JsonObject o = simpleUser(u, viewerId);
        o.remove("attened");
        o.addProperty("userSignature", u.userSignature);
        o.addProperty("userGPSCity", u.userGPSCity);
        o.addProperty("attentioned", follows(viewerId, u.userId));
        int count = 0, replyCount = 0, praise = 0, trample = 0;
        for (Comment c : comments) {
            if (!c.userId.equals(u.userId)) continue;
            count++;
            praise += c.praisedBy.size();
            trample += c.negativedBy.size();
            replyCount += repliesOf(c.commentId).size();
        }
        o.addProperty("userCommentCount", String.valueOf(count));
        o.addProperty("userReCommentCount", String.valueOf(replyCount));
        o.addProperty("userPraiseCount", String.valueOf(praise));
        o.addProperty("userTrampleCount", String.valueOf(trample));
        return o;
    }

    JsonObject restaurantInfo(Restaurant r, Double distance) {
        JsonObject o = new JsonObject();
        o.addProperty("restaurantId", r.restaurantId);
        o.addProperty("restaurantName", r.restaurantName);
        o.addProperty("restaurantAddress", r.restaurantAddress);
        o.addProperty("restaurantPhone", r.restaurantPhone == null ? "" : r.restaurantPhone);
        o.addProperty("restaurantCommentCount", commentCount(r.restaurantId));
        if (distance != null) o.addProperty("distance", Math.round(distance));
        o.addProperty("lat", r.lat);
        o.addProperty("lng", r.lng);
        o.addProperty("city", r.city);
        return o;
    }

    JsonObject picture(Picture p) {
        if (p == null) return null;
        JsonObject o = new JsonObject();
        o.addProperty("commentPicURL", picUrl(p.name));
        o.addProperty("commentThumbnailURL", picUrl(p.name));
        o.addProperty("commentPicWidth", p.width);
        o.addProperty("commentPicHeight", p.height);
        return o;
    }

    JsonObject commentInfo(Comment c, String viewerId) {
        JsonObject o = new JsonObject();
        o.addProperty("commentId", c.commentId);
        o.addProperty("commentContext", c.commentContext);
        o.addProperty("commentMlzs", c.commentMlzs);
        o.addProperty("commentPlusMlzs", c.commentPlusMlzs);
        o.addProperty("commentPraiseCount", c.praisedBy.size());
        o.addProperty("commentNegativeCount", c.negativedBy.size());
        List<Reply> rs = repliesOf(c.commentId);
        o.addProperty("commentReplyCount", rs.size());
        o.add("createTime", time(c.time));
        o.add("commentUserSimpleInfo", simpleUser(user(c.userId), viewerId));
        o.add("commentPicture", picture(c.picture));
        o.addProperty("commentRestaurantId", c.restaurantId);
        List<JsonObject> lines = new ArrayList<>();
        for (Reply r : rs) {
            JsonObject ro = new JsonObject();
            ro.addProperty("commentReplyContext", r.context);
            ro.add("createTime", time(r.time));
            ro.add("commentReplyUserSimpleInfo", simpleUser(user(r.userId), viewerId));
            lines.add(ro);
        }
        o.add("replyLines", page(lines, 1, Math.max(1, lines.size())));
        return o;
    }

    List<JsonObject> commentInfos(List<Comment> list, String viewerId) {
        List<JsonObject> out = new ArrayList<>();
        for (Comment c : list) out.add(commentInfo(c, viewerId));
        return out;
    }

    JsonObject recordInfo(Record r) {
        JsonObject o = new JsonObject();
        o.addProperty("recordId", r.recordId);
        o.addProperty("recordBaseType", r.recordBaseType);
        o.addProperty("recordSubType", r.recordSubType);
        o.addProperty("recordContext", r.recordContext);
        o.addProperty("recordMark", r.recordMark);
        o.addProperty("reserveId1", r.reserveId1);
        o.add("createTime", time(r.time));
        User sender = user(r.senderId);
        o.add("recordSendUserSimpleInfo", sender == null ? null : simpleUser(sender, r.userId));
        o.add("recordUserSimpleInfo", simpleUser(user(r.userId), r.userId));
        return o;
    }

    JsonObject activityInfo(Activity a) {
        JsonObject o = new JsonObject();
        o.addProperty("id", a.id);
        o.addProperty("comId", a.comId);
        o.addProperty("title", a.title);
        Restaurant r = restaurant(a.resId);
        o.addProperty("resName", r == null ? "" : r.restaurantName);
        o.addProperty("resId", a.resId);
        o.addProperty("context", a.context);
        o.addProperty("titlePic", picUrl(a.titlePic));
        o.addProperty("businessStatus", a.businessStatus);
        o.add("createTime", time(a.createTime));
        o.add("beginTime", time(a.beginTime));
        o.add("endTime", time(a.endTime));
        o.add("laseActiviTime", time(a.endTime));
        o.addProperty("winner", a.winner);
        o.addProperty("winnerCount", a.winnerCount);
        o.addProperty("winnerContext", a.winnerContext);
        o.addProperty("foolder", a.foolder);
        o.addProperty("header", a.header);
        return o;
    }

    JsonObject winnerInfo(Winner w) {
        JsonObject o = new JsonObject();
        o.addProperty("resId", w.resId);
        o.addProperty("actId", w.actId);
        o.addProperty("title", w.title);
        List<List<String>> ctx = List.of(nn(w.context1), nn(w.context2), nn(w.context3), nn(w.context4));
        String[] mlzs = {w.mlzs1, w.mlzs2, w.mlzs3, w.mlzs4}, prize = {w.prize1, w.prize2, w.prize3, w.prize4};
        for (int i = 0; i < 4; i++) {
            JsonArray a = new JsonArray();
            ctx.get(i).forEach(a::add);
            o.add("context" + (i + 1), a);
            o.addProperty("mlzs" + (i + 1), mlzs[i] == null ? "" : mlzs[i]);
            o.addProperty("prize" + (i + 1), prize[i] == null ? "" : prize[i]);
        }
        o.addProperty("businessStatus", w.businessStatus);
        o.add("createTime", time(w.createTime));
        return o;
    }

    private static List<String> nn(List<String> l) { return l == null ? List.of() : l; }
}
