/*
 * Stand-in for the platform server: the in-memory state loaded from seed.json, the
 * handlers of the REST API under /api/rest and the plain HTML dialog pages under /ui/.
 */
package net.talveren.server;

import static net.talveren.server.PlatformServer.need;

import com.google.gson.*;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.*;

import net.talveren.server.PlatformServer.Call;
import net.talveren.server.PlatformServer.HttpError;

final class PlatformState {

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final long DAY = 24L * 60 * 60 * 1000;
    private static final Object LOCK = new Object();

    private static Map<String, JsonObject> users, texts, payments;
    private static Map<String, List<String>> friends, ignore, codeFriends;
    private static List<JsonObject> achievements, leaderboards, incentives;
    private static Map<String, Set<String>> unlocked;
    private static Map<String, Map<String, long[]>> scores;
    private static Map<String, String[]> codes;
    private static Map<String, String> codeOwner;
    private static Map<String, Long> balances;
    private static long counter;
    private static String signInUser, signedIn;

    static void load() {
        JsonObject seed;
        try {
            seed = JsonParser.parseString(new String(PlatformServer.readAll(
                    PlatformState.class.getResourceAsStream("seed.json")), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        long now = System.currentTimeMillis();
        synchronized (LOCK) {
            users = new LinkedHashMap<String, JsonObject>();
            for (JsonObject u : objects(seed, "users")) {
                users.put(u.get("id").getAsString(), u);
            }
            friends = new HashMap<String, List<String>>();
            ignore = new HashMap<String, List<String>>();
            for (String id : users.keySet()) {
                for (JsonElement f : array(seed.getAsJsonObject("friends").get(id))) {
                    link(friends, id, f.getAsString());
                    link(friends, f.getAsString(), id);
                }
                for (JsonElement f : array(seed.getAsJsonObject("ignorelist").get(id))) {
                    link(ignore, id, f.getAsString());
                }
            }
            achievements = objects(seed, "achievements");
            leaderboards = objects(seed, "leaderboards");
            unlocked = new HashMap<String, Set<String>>();
            scores = new HashMap<String, Map<String, long[]>>();
            for (JsonObject s : objects(seed, "scores")) {
                long age = s.has("ageDays") ? s.get("ageDays").getAsLong() * DAY : 0;
                board(s.get("leaderboardId").getAsString()).put(s.get("userId").getAsString(),
                        new long[] {s.get("score").getAsLong(), now - age});
            }
            codes = new HashMap<String, String[]>();
            for (JsonObject c : objects(seed, "friendCodes")) {
                codes.put(c.get("userId").getAsString(), new String[] {c.get("code").getAsString(), c.get("expireTime").getAsString()});
            }
            codeFriends = new HashMap<String, List<String>>();
            codeOwner = new HashMap<String, String>();
            texts = new LinkedHashMap<String, JsonObject>();
            for (JsonObject t : objects(seed, "texts")) {
                texts.put(t.get("textId").getAsString(), text(t.get("textId").getAsString(), t.get("authorId").getAsString(),
                        t.get("content").getAsString(), t.get("status").getAsString()));
            }
            incentives = objects(seed, "incentives");
            balances = GSON.fromJson(seed.get("balances"), new TypeToken<HashMap<String, Long>>() { }.getType());
            payments = new HashMap<String, JsonObject>();
            counter = 1000;
            signInUser = null;
            signedIn = null;
        }
    }

    private static List<JsonObject> objects(JsonObject seed, String name) {
        return GSON.fromJson(seed.get(name), new TypeToken<ArrayList<JsonObject>>() { }.getType());
    }

    private static JsonArray array(JsonElement e) {
        return e == null ? new JsonArray() : e.getAsJsonArray();
    }

    private static void link(Map<String, List<String>> map, String from, String to) {
        List<String> list = map.computeIfAbsent(from, k -> new ArrayList<String>());
        if (!list.contains(to)) {
            list.add(to);
        }
    }

    private static List<String> of(Map<String, List<String>> map, String key) {
        return map.containsKey(key) ? map.get(key) : Collections.<String>emptyList();
    }

    private static Map<String, long[]> board(String id) {
        return scores.computeIfAbsent(id, k -> new HashMap<String, long[]>());
    }

    static String signIn(Integer grade) {
        synchronized (LOCK) {
            String id = signInUser != null ? signInUser : users.keySet().iterator().next();
            if (grade != null) {
                users.get(id).addProperty("userGrade", grade);
            }
            signedIn = id;
            return id;
        }
    }

    static void signInAs(String userId) {
        synchronized (LOCK) {
            need(users.containsKey(userId), 404, "unknown user " + userId);
            signInUser = userId;
        }
    }

    static void setPaymentStatus(String paymentId, String status) {
        synchronized (LOCK) {
            need(payments.containsKey(paymentId), 404, "unknown payment " + paymentId);
            payments.get(paymentId).addProperty("status", status);
        }
    }

    static JsonElement route(Call c) {
        synchronized (LOCK) {
            switch (c.seg.isEmpty() ? "" : c.seg.get(0)) {
                case "people": return people(c);
                case "ignorelist": return ignorelist(c);
                case "achievement": return achievement(c);
                case "score": return score(c);
                case "friendcode": return friendcode(c);
                case "moderation": return moderation(c);
                case "incentive": return incentive(c);
                case "payment": return payment(c);
                case "leaderboard":
                    expect(c, 3, "@me", "@app");
                    allow(c, "GET");
                    List<JsonElement> out = new ArrayList<JsonElement>();
                    for (JsonObject lb : leaderboards) {
                        out.add(view(lb));
                    }
                    return list(out, c);
                case "wallet":
                    expect(c, 3, "@me", "balance");
                    allow(c, "GET");
                    return entry(object("balance", String.valueOf(balances.containsKey(c.userId) ? balances.get(c.userId) : 0L)));
            }
            throw new HttpError(404, "not found");
        }
    }

    private static JsonElement people(Call c) {
        expect(c, 3, null, null);
        String scope = c.seg.get(2);
        need(scope.equals("@self") || scope.equals("@friends"), 404, "not found");
        if (c.method.equals("PUT") && scope.equals("@self") && c.seg.get(1).equals("@me")) {
            JsonElement nick = body(c).get("nickname");
            need(nick != null && nick.isJsonPrimitive(), 400, "nickname missing");
            users.get(c.userId).addProperty("nickname", nick.getAsString());
            return entry(view(users.get(c.userId)));
        }
        allow(c, "GET");
        String id = c.seg.get(1).equals("@me") ? c.userId : c.seg.get(1);
        need(users.containsKey(id), 404, "unknown user");
        String fields = c.query.get("fields");
        List<JsonElement> out = new ArrayList<JsonElement>();
        for (String u : scope.equals("@self") ? Collections.singletonList(id) : of(friends, id)) {
            JsonObject v = view(users.get(u));
            if (fields != null && !fields.trim().isEmpty()) {
                v.keySet().retainAll(Arrays.asList(fields.trim().split("\\s*,\\s*")));
            }
            out.add(v);
        }
        return list(out, c);
    }

    private static JsonElement ignorelist(Call c) {
        need((c.seg.size() == 3 || c.seg.size() == 4) && c.seg.get(2).equals("@all"), 404, "not found");
        allow(c, "GET");
        List<JsonElement> out = new ArrayList<JsonElement>();
        for (String id : of(ignore, c.seg.get(1).equals("@me") ? c.userId : c.seg.get(1))) {
            if (c.seg.size() == 3 || c.seg.get(3).equals(id)) {
                out.add(object("ignorelistId", id));
            }
        }
        return list(out, c);
    }

    private static JsonElement achievement(Call c) {
        expect(c, 3, "@me", null);
        Set<String> mine = unlocked.computeIfAbsent(c.userId, k -> new HashSet<String>());
        if (c.seg.get(2).equals("@all")) {
            allow(c, "GET");
            List<JsonElement> out = new ArrayList<JsonElement>();
            for (JsonObject a : achievements) {
                JsonObject v = view(a);
                v.addProperty("unlocked", mine.contains(a.get("id").getAsString()));
                out.add(v);
            }
            return list(out, c);
        }
        allow(c, "POST", "DELETE");
        need(find(achievements, "id", c.seg.get(2)) != null, 404, "unknown achievement");
        if (c.method.equals("POST")) {
            mine.add(c.seg.get(2));
        } else {
            mine.remove(c.seg.get(2));
        }
        return new JsonObject();
    }

    private static JsonElement score(Call c) {
        expect(c, 4, "@me", null);
        String scope = c.seg.get(2);
        need(Arrays.asList("@self", "@friends", "@all").contains(scope), 404, "not found");
        JsonObject lb = find(leaderboards, "id", c.seg.get(3));
        need(lb != null, 404, "unknown leaderboard");
        final boolean lowerFirst = lb.get("sort").getAsInt() == 1;
        final Map<String, long[]> b = board(c.seg.get(3));
        if (!c.method.equals("GET")) {
            allow(c, "POST", "DELETE");
            need(scope.equals("@self"), 405, "method not allowed");
            if (c.method.equals("DELETE")) {
                b.remove(c.userId);
                return new JsonObject();
            }
            JsonElement s = body(c).get("score");
            need(s != null && s.isJsonPrimitive() && s.getAsString().trim().matches("-?\\d{1,18}"), 400, "bad score");
            long value = Long.parseLong(s.getAsString().trim());
            long[] old = b.get(c.userId);
            if (old == null || (lowerFirst ? value < old[0] : value > old[0])) {
                b.put(c.userId, new long[] {value, System.currentTimeMillis()});
            }
            return new JsonObject();
        }
        String period = c.query.containsKey("period") ? c.query.get("period") : "total";
        long window = period.equals("daily") ? DAY : period.equals("weekly") ? 7 * DAY : period.equals("total") ? Long.MAX_VALUE : -1;
        need(window > 0, 400, "bad period");
        Set<String> ids = new LinkedHashSet<String>(Collections.singletonList(c.userId));
        ids.addAll(scope.equals("@friends") ? of(friends, c.userId) : scope.equals("@all") ? users.keySet() : Collections.<String>emptyList());
        final List<String> order = new ArrayList<String>(users.keySet());
        List<String> ranked = new ArrayList<String>();
        long now = System.currentTimeMillis();
        for (String id : ids) {
            if (b.containsKey(id) && users.containsKey(id) && now - b.get(id)[1] < window) {
                ranked.add(id);
            }
        }
        ranked.sort((x, y) -> {
            int cmp = Long.compare(b.get(x)[0], b.get(y)[0]);
            return cmp != 0 ? (lowerFirst ? cmp : -cmp) : order.indexOf(x) - order.indexOf(y);
        });
        List<JsonElement> out = new ArrayList<JsonElement>();
        for (int i = 0, rank = 0; i < ranked.size(); i++) {
            long value = b.get(ranked.get(i))[0];
            rank = i > 0 && value == b.get(ranked.get(i - 1))[0] ? rank : i + 1;
            JsonObject o = object("id", ranked.get(i));
            o.add("nickname", users.get(ranked.get(i)).get("nickname"));
            o.addProperty("rank", rank);
            o.addProperty("score", value);
            out.add(o);
        }
        return list(out, c);
    }

    private static JsonElement friendcode(Call c) {
        need((c.seg.size() == 2 || c.seg.size() == 3) && c.seg.get(1).equals("@me"), 404, "not found");
        String[] mine = codes.get(c.userId);
        String what = c.seg.size() == 2 ? "" : c.seg.get(2);
        if (what.isEmpty()) {
            allow(c, "GET", "POST", "DELETE");
            if (c.method.equals("POST")) {
                JsonElement exp = body(c).get("expireTime");
                need(exp == null || exp.isJsonNull() || exp.isJsonPrimitive(), 400, "bad expireTime");
                String code;
                do {
                    code = PlatformServer.random("ABCDEFGHJKLMNPQRSTUVWXYZ23456789", 6);
                } while (owner(code) != null);
                mine = new String[] {code, exp == null || exp.isJsonNull() ? "" : exp.getAsString()};
                codes.put(c.userId, mine);
            }
            need(mine != null, 404, "no friend code");
            if (c.method.equals("DELETE")) {
                codes.remove(c.userId);
                return new JsonObject();
            }
            JsonObject o = object("code", mine[0]);
            o.addProperty("expireTime", mine[1]);
            return entry(o);
        } else if (what.equals("@verify")) {
            allow(c, "POST");
            JsonElement code = body(c).get("code");
            String owner = code == null || !code.isJsonPrimitive() ? null : owner(code.getAsString());
            need(owner != null, 404, "unknown code");
            need(!owner.equals(c.userId), 400, "own code");
            need(!codeOwner.containsKey(c.userId), 400, "already verified");
            codeOwner.put(c.userId, owner);
            link(codeFriends, owner, c.userId);
            return new JsonObject();
        } else if (what.equals("@friends")) {
            allow(c, "GET");
            List<JsonElement> out = new ArrayList<JsonElement>();
            for (String id : of(codeFriends, c.userId)) {
                out.add(object("userId", id));
            }
            return list(out, c);
        }
        need(what.equals("@owner"), 404, "not found");
        allow(c, "GET");
        need(codeOwner.containsKey(c.userId), 404, "no owner");
        return entry(object("userId", codeOwner.get(c.userId)));
    }

    private static String owner(String code) {
        return codes.entrySet().stream().filter(e -> e.getValue()[0].equals(code)).map(Map.Entry::getKey).findFirst().orElse(null);
    }

    private static JsonElement moderation(Call c) {
        need((c.seg.size() == 2 || c.seg.size() == 3) && c.seg.get(1).equals("@app"), 404, "not found");
        List<JsonElement> out = new ArrayList<JsonElement>();
        if (c.seg.size() == 2) {
            allow(c, "POST");
            JsonObject t = text(String.valueOf(++counter), c.userId, content(c), "0");
            texts.put(t.get("textId").getAsString(), t);
            out.add(t.deepCopy());
            return list(out, c);
        }
        allow(c, "GET", "PUT", "DELETE");
        if (c.method.equals("GET")) {
            for (String id : c.seg.get(2).split(",")) {
                if (texts.containsKey(id.trim())) {
                    out.add(texts.get(id.trim()).deepCopy());
                }
            }
            return list(out, c);
        }
        JsonObject t = texts.get(c.seg.get(2));
        need(t != null, 404, "unknown text");
        need(t.get("authorId").getAsString().equals(c.userId), 403, "not the author");
        if (c.method.equals("DELETE")) {
            texts.remove(c.seg.get(2));
        } else {
            t.addProperty("content", content(c));
            t.addProperty("status", "0");
        }
        return new JsonObject();
    }

    private static JsonObject text(String id, String author, String content, String status) {
        JsonObject t = object("textId", id);
        t.addProperty("appId", PlatformServer.applicationId);
        t.addProperty("authorId", author);
        t.addProperty("content", content);
        t.addProperty("status", status);
        return t;
    }

    private static String content(Call c) {
        JsonElement e = body(c).get("content");
        need(e != null && e.isJsonPrimitive() && !e.getAsString().isEmpty(), 400, "content missing");
        return e.getAsString();
    }

    private static JsonElement incentive(Call c) {
        expect(c, 3, "@me", "@self");
        allow(c, "GET", "POST", "PUT");
        String now = String.valueOf(System.currentTimeMillis() / 1000);
        List<JsonElement> out = new ArrayList<JsonElement>();
        if (c.method.equals("POST")) {
            JsonObject b = body(c);
            List<String> to = strings(b.get("toUserId"));
            JsonElement type = b.get("payloadType"), payload = b.get("payload");
            need(!to.isEmpty(), 400, "toUserId missing");
            need(type == null || type.isJsonPrimitive() && type.getAsString().matches("-?\\d{1,9}"), 400, "bad payloadType");
            String payloadId = String.valueOf(++counter);
            for (String user : to) {
                JsonObject e = object("id", String.valueOf(++counter));
                e.addProperty("appId", PlatformServer.applicationId);
                e.addProperty("fromUserId", c.userId);
                e.addProperty("toUserId", user);
                e.addProperty("payloadType", type == null ? 0 : type.getAsInt());
                e.addProperty("payload", payload == null || payload.isJsonNull() ? ""
                        : payload.isJsonPrimitive() ? payload.getAsString() : payload.toString());
                e.addProperty("incentiveEventPayloadId", payloadId);
                e.addProperty("ctime", now);
                e.addProperty("mtime", now);
                e.addProperty("delivered", false);
                incentives.add(e);
                out.add(e.deepCopy());
            }
        } else if (c.method.equals("PUT")) {
            for (String id : strings(body(c).get("incentiveEventId"))) {
                JsonObject e = find(incentives, "id", id);
                if (e != null && e.get("toUserId").getAsString().equals(c.userId)) {
                    e.addProperty("delivered", true);
                    e.addProperty("mtime", now);
                    out.add(e.deepCopy());
                }
            }
        } else {
            String delivered = c.query.get("is_delivered"), type = c.query.get("payload_type");
            need(delivered == null || delivered.matches("true|false"), 400, "bad is_delivered");
            need(type == null || type.matches("-?\\d{0,9}"), 400, "bad payload_type");
            for (JsonObject e : incentives) {
                if (e.get("toUserId").getAsString().equals(c.userId)
                        && (delivered == null || e.get("delivered").getAsBoolean() == Boolean.parseBoolean(delivered))
                        && (type == null || type.isEmpty() || e.get("payloadType").getAsInt() == Integer.parseInt(type))) {
                    out.add(e.deepCopy());
                }
            }
        }
        return list(out, c);
    }

    private static List<String> strings(JsonElement e) {
        need(e != null && e.isJsonArray(), 400, "array expected");
        List<String> out = new ArrayList<String>();
        for (JsonElement x : e.getAsJsonArray()) {
            need(x.isJsonPrimitive(), 400, "array of strings expected");
            out.add(x.getAsString());
        }
        return out;
    }

    private static JsonElement payment(Call c) {
        need((c.seg.size() == 3 || c.seg.size() == 4) && c.seg.get(1).equals("@me") && c.seg.get(2).equals("@self"), 404, "not found");
        JsonObject p;
        if (c.seg.size() == 3) {
            allow(c, "POST");
            JsonElement items = body(c).get("items");
            need(items != null && items.isJsonArray() && items.getAsJsonArray().size() > 0, 400, "items missing");
            for (JsonElement i : items.getAsJsonArray()) {
                need(i.isJsonObject(), 400, "bad item");
            }
            p = object("paymentId", "P" + (++counter));
            p.addProperty("status", "unpaid");
            p.addProperty("userId", c.userId);
            p.add("items", items);
            payments.put(p.get("paymentId").getAsString(), p);
        } else {
            allow(c, "GET");
            p = payments.get(c.seg.get(3));
            need(p != null && p.get("userId").getAsString().equals(c.userId), 404, "unknown payment");
        }
        JsonObject o = object("paymentId", p.get("paymentId").getAsString());
        o.add("status", p.get("status"));
        return entry(o);
    }

    /**
     * The page of a dialog for the user of the latest sign-in, from the query and form pairs; a
     * form sent with its Send button (send=1) answers where it went instead.
     */
    static String page(String name, List<String[]> form) {
        synchronized (LOCK) {
            need(signedIn != null, 401, "not signed in");
            Map<String, String> q = new HashMap<String, String>();
            List<String> to = new ArrayList<String>();
            for (String[] p : form) {
                q.putIfAbsent(p[0], p[1]);
                for (String id : p[0].equals("to_user_id") ? p[1].split(",") : new String[0]) {
                    if (!id.trim().isEmpty()) {
                        to.add(id.trim());
                    }
                }
            }
            boolean dialog = Arrays.asList("invite", "request", "share").contains(name), send = dialog && q.containsKey("send");
            StringBuilder b = new StringBuilder();
            if (send && name.equals("share")) {
                line(b, "Shared", q.containsKey("message") ? q.get("message") : "");
            } else if (send) {
                need(!to.isEmpty(), 400, "no recipients");
                line(b, "Sent to", names(to));
            } else if (name.equals("dashboard")) {
                line(b, "Tab", q.get("tab_id"));
                line(b, "Signed in as", names(Collections.singletonList(signedIn)));
                line(b, "User", q.containsKey("user_id") ? names(Collections.singletonList(q.get("user_id"))) : null);
                JsonObject lb = q.containsKey("leaderboard_id") ? find(leaderboards, "id", q.get("leaderboard_id")) : null;
                need(lb != null || !q.containsKey("leaderboard_id"), 404, "unknown leaderboard");
                line(b, "Leaderboard", lb == null ? null : lb.get("name").getAsString());
            } else if (name.equals("payment")) {
                JsonObject p = payments.get(String.valueOf(q.get("paymentId")));
                need(p != null && p.get("userId").getAsString().equals(signedIn), 404, "unknown payment");
                long total = 0;
                b.append("<ul>\n");
                for (JsonElement e : p.getAsJsonArray("items")) {
                    JsonObject i = e.getAsJsonObject();
                    long price = number(i, "unitPrice"), quantity = number(i, "quantity");
                    total += price * quantity;
                    b.append("<li>").append(escape(i.has("itemName") ? i.get("itemName").getAsString() : ""))
                            .append(": ").append(price).append(" \u00d7 ").append(quantity).append("</li>\n");
                }
                b.append("</ul>\n");
                line(b, "Total", String.valueOf(total));
                line(b, "Status", p.get("status").getAsString());
            } else {
                need(dialog, 404, "not found");
                b.append("<form method=\"post\" action=\"/ui/").append(name).append("\">\n");
                line(b, "Title", q.get("title"));
                line(b, "Expires", q.get("expire_time"));
                line(b, "Message", name.equals("share") ? q.get("message") : q.get("body"));
                if (q.containsKey("image")) {
                    b.append("<p><img alt=\"image\" src=\"data:image/png;base64,")
                            .append(escape(q.get("image"))).append("\"></p>\n");
                }
                if (!to.isEmpty()) {
                    line(b, "To", names(to));
                } else if (!name.equals("share")) {
                    b.append("<p>To:</p>\n");
                    for (String id : of(friends, signedIn)) {
                        b.append("<label><input type=\"checkbox\" name=\"to_user_id\" value=\"").append(escape(id))
                                .append("\"> ").append(escape(names(Collections.singletonList(id)))).append("</label><br>\n");
                    }
                }
                for (String[] p : form) {
                    if (!p[0].equals("send") && !(p[0].equals("to_user_id") && to.isEmpty())) {
                        b.append("<input type=\"hidden\" name=\"").append(escape(p[0])).append("\" value=\"")
                                .append(escape(p[1])).append("\">\n");
                    }
                }
                b.append("<p><button type=\"submit\" name=\"send\" value=\"1\">Send</button></p>\n</form>\n");
            }
            String title = name.substring(0, 1).toUpperCase(Locale.ROOT) + name.substring(1);
            return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head>\n<body>\n<h1>"
                    + title + "</h1>\n" + b + "</body></html>\n";
        }
    }

    /** Display names joined by commas; an unknown user answers 404. */
    private static String names(List<String> ids) {
        StringBuilder b = new StringBuilder();
        for (String id : ids) {
            need(users.containsKey(id), 404, "unknown user " + id);
            b.append(b.length() == 0 ? "" : ", ").append(users.get(id).get("displayName").getAsString());
        }
        return b.toString();
    }

    private static void line(StringBuilder b, String label, String value) {
        if (value != null) {
            b.append("<p>").append(label).append(": ").append(escape(value)).append("</p>\n");
        }
    }

    private static long number(JsonObject o, String key) {
        need(o.has(key) && o.get(key).isJsonPrimitive() && o.get(key).getAsString().matches("-?\\d{1,9}"), 400, "bad " + key);
        return o.get(key).getAsLong();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void expect(Call c, int size, String second, String third) {
        need(c.seg.size() == size && (second == null || c.seg.get(1).equals(second))
                && (third == null || c.seg.get(2).equals(third)), 404, "not found");
    }

    private static void allow(Call c, String... methods) {
        need(Arrays.asList(methods).contains(c.method), 405, "method not allowed");
    }

    private static JsonObject body(Call c) {
        JsonElement e;
        try {
            e = JsonParser.parseString(new String(c.body, StandardCharsets.UTF_8));
        } catch (RuntimeException x) {
            throw new HttpError(400, "bad json");
        }
        need(e.isJsonObject(), 400, "json object expected");
        return e.getAsJsonObject();
    }

    private static JsonObject find(List<JsonObject> list, String key, String value) {
        return list.stream().filter(o -> o.get(key).getAsString().equals(value)).findFirst().orElse(null);
    }

    /** A copy with seed paths such as /img/x.png turned into absolute URLs. */
    private static JsonObject view(JsonObject o) {
        JsonObject v = o.deepCopy();
        for (Map.Entry<String, JsonElement> f : o.entrySet()) {
            if (f.getKey().contains("Url") && f.getValue().isJsonPrimitive() && f.getValue().getAsString().startsWith("/")) {
                v.addProperty(f.getKey(), PlatformServer.serverUrl + f.getValue().getAsString());
            }
        }
        return v;
    }

    private static JsonObject object(String key, String value) {
        JsonObject o = new JsonObject();
        o.addProperty(key, value);
        return o;
    }

    private static JsonObject entry(JsonElement e) {
        JsonObject o = new JsonObject();
        o.add("entry", e);
        return o;
    }

    private static JsonObject list(List<JsonElement> all, Call c) {
        int start = Math.max(number(c, "startIndex", 1), 1), count = number(c, "count", 0);
        int from = Math.min(start - 1, all.size());
        int to = count <= 0 ? all.size() : (int) Math.min((long) from + count, all.size());
        JsonArray entry = new JsonArray();
        for (JsonElement e : all.subList(from, to)) {
            entry.add(e);
        }
        JsonObject o = object("startIndex", String.valueOf(start));
        o.addProperty("itemsPerPage", String.valueOf(entry.size()));
        o.addProperty("totalResults", String.valueOf(all.size()));
        o.add("entry", entry);
        return o;
    }

    private static int number(Call c, String name, int fallback) {
        String v = c.query.get(name) == null ? "" : c.query.get(name).trim();
        need(v.isEmpty() || v.matches("-?\\d{1,9}"), 400, "bad " + name);
        return v.isEmpty() ? fallback : Integer.parseInt(v);
    }
}
