// Stand-in for the app's own server (the product's API, not reachable): a small HTTP server on this
// machine's loopback address and a free port that answers every address of ApiConfig from accounts
// and members it keeps in memory. start() points ApiConfig at it (system property
// "shuidi.api.base"). Answers are {"code": 0, "data": ...} or {"code": N, "message": ...}.
// A lab feature is owned only through grantFeature (a test's own call) or a purchase with enough
// coins; paying money is not the server's part (the pay stand-in answers unpaid).
// It also serves the colour skin files that DownloadSkinService fetches.
package com.nortator.shuidilist.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class AppServer implements HttpHandler {

    /** Drops in one coin. */
    private static final int COIN = 1024;
    /** The lab catalogue: fid, token number, name, description, price (yuan), coins. */
    private static final Object[][] FEATURES = {
            {100, "100", "日历同步", "任务与系统日历双向同步", 6, 60},
            {101, "101", "隐藏已完成", "列表中不再显示已完成的任务", 3, 30},
            {104, "104", "应用锁", "打开应用时输入密码", 3, 30},
            {105, "105", "摇一摇排序", "摇动手机按时间重新排序", 3, 30},
            {106, "106", "夜间模式", "按时段切换夜间皮肤", 3, 30},
            {107, "107", "四款皮肤", "解锁四款彩色皮肤", 3, 30},
            {108, "108", "全部皮肤", "解锁全部十三款皮肤", 6, 60},
            {110, "110", "日历视图", "首页的月历页面", 3, 30},
    };

    private static AppServer running;

    private final HttpServer http;
    private final Map<String, Member> accounts = new HashMap<>();
    private final Map<String, Member> sessions = new HashMap<>();

    static class Member {
        int uid;
        String account;
        String password;
        String nickname;
        String avatar;
        String inviteCode;
        int drops;
        int invites;
        int activePunchins;
        long lastPunchin;
        final Set<String> creditedKeys = new HashSet<>();
        final Set<String> activeDays = new HashSet<>();
        /** fid to enabled (1 or 0). */
        final Map<Integer, Integer> owned = new LinkedHashMap<>();
        final List<JSONObject> rewards = new ArrayList<>();
    }

    /** Starts the server once (per class loader) and points ApiConfig's setting at it. */
    public static synchronized AppServer start() throws IOException {
        if (running == null) {
            running = new AppServer();
        }
        System.setProperty("shuidi.api.base", running.url());
        return running;
    }

    private AppServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this);
        http.start();
    }

    public String url() {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + http.getAddress().getPort();
    }

    /** A test's own call: the account (an email, or a WeChat/Huawei openid) owns the feature, switched on. */
    public synchronized void grantFeature(String account, int fid) {
        for (Member member : accounts.values()) {
            if (member.account.equals(account) && feature(fid) != null) {
                member.owned.put(fid, 1);
            }
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = new HashMap<>();
        parseForm(exchange.getRequestURI().getRawQuery(), params);
        parseForm(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8), params);
        String body;
        String type = "application/json; charset=utf-8";
        synchronized (this) {
            if (path.startsWith("/lab/feature") || path.startsWith("/invite/")) {
                body = page(path);
                type = "text/html; charset=utf-8";
            } else if (path.startsWith("/droplist/data/skins/")) {
                body = skin(path.substring("/droplist/data/skins/".length()));
                type = "text/plain; charset=utf-8";
            } else {
                body = answer(path, params).toJSONString();
            }
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(body.isEmpty() ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private JSONObject answer(String path, Map<String, String> p) {
        if ("/user/signup".equals(path)) {
            String email = p.get("email");
            String pass = p.get("pass");
            if (email == null || !email.contains("@")) return error(1, "invalid email");
            if (pass == null || pass.length() < 6) return error(1, "password needs 6 characters or more");
            if (accounts.containsKey("email:" + email)) return error(1, "email already registered");
            Member member = create("email:" + email, email, email.substring(0, email.indexOf('@')), "");
            member.password = pass;
            Member inviter = byInviteCode(p.get("invite"));
            if (inviter != null) {
                inviter.invites++;
                credit(inviter, "invite_success", 2 * COIN);
            }
            return login(member, true);
        }
        if ("/user/email_auth".equals(path)) {
            Member member = accounts.get("email:" + p.get("email"));
            if (member == null) return error(1, "no account with this email");
            if (!member.password.equals(p.get("pass"))) return error(1, "wrong password");
            return login(member, false);
        }
        if ("/user/wechat_auth".equals(path) || "/user/huawei_auth".equals(path)) {
            String unionid = p.get("unionid");
            if (isEmpty(unionid) || isEmpty(p.get("access_token"))) return error(1, "authorization failed");
            String key = path.substring(6, path.indexOf('_')) + ":" + unionid;
            Member member = accounts.get(key);
            boolean isNew = member == null;
            if (isNew) member = create(key, unionid, p.get("nickname"), p.get("avatar"));
            return login(member, isNew);
        }
        Member member = sessions.get(p.get("token"));
        if (member == null) return error(401, "not signed in");
        member.activeDays.add(day(System.currentTimeMillis()));
        if ("/user/logout".equals(path)) {
            sessions.remove(p.get("token"));
            return ok(new JSONObject());
        }
        if ("/user/info".equals(path)) return ok(memberJson(member, p.get("token"), false));
        if ("/user/stats".equals(path)) {
            JSONObject data = new JSONObject();
            data.put("active_punchins", member.activePunchins);
            data.put("last_punchin", member.lastPunchin);
            data.put("active_days", member.activeDays.size());
            int rank = 1;
            for (Member other : accounts.values()) if (other.drops > member.drops) rank++;
            data.put("score_rank", rank);
            int incomes = 0;
            for (JSONObject reward : member.rewards) incomes += Math.max(0, reward.getIntValue("drops"));
            data.put("incomes", incomes);
            // Tasks stay on the device; the server knows none.
            data.put("todos", 0);
            data.put("finished", 0);
            return ok(data);
        }
        if ("/user/drops".equals(path)) {
            String key = p.get("key");
            int drops = parseInt(p.get("drops"));
            if (isEmpty(key) || drops <= 0) return error(1, "nothing to credit");
            if (member.creditedKeys.contains(key)) return error(2, "already credited");
            long now = System.currentTimeMillis();
            if ("punchin".equals(p.get("type"))) {
                if (member.lastPunchin > 0 && day(member.lastPunchin * 1000L).equals(day(now))) {
                    return error(2, "already punched in today");
                }
                boolean streak = member.lastPunchin > 0 && day(member.lastPunchin * 1000L).equals(day(now - 86400000L));
                member.activePunchins = streak ? member.activePunchins + 1 : 1;
                member.lastPunchin = now / 1000L;
            }
            member.creditedKeys.add(key);
            credit(member, p.get("type"), drops);
            return ok(memberJson(member, p.get("token"), false));
        }
        if ("/user/rewards".equals(path)) {
            long max = parseInt(p.get("max_created"));
            int limit = p.containsKey("limit") ? parseInt(p.get("limit")) : 100;
            boolean all = max == 0 || max >= System.currentTimeMillis() / 1000L;
            JSONArray records = new JSONArray();
            for (int i = member.rewards.size() - 1; i >= 0 && records.size() < limit; i--) {
                JSONObject reward = member.rewards.get(i);
                if (all || reward.getLongValue("created") < max) records.add(reward);
            }
            JSONObject data = new JSONObject();
            data.put("records", records);
            data.put("total_drops", member.drops);
            data.put("max_created", records.isEmpty() ? max : records.getJSONObject(0).getLongValue("created"));
            data.put("min_created", records.isEmpty() ? max : records.getJSONObject(records.size() - 1).getLongValue("created"));
            return ok(data);
        }
        if ("/lab/switch".equals(path)) {
            int fid = parseInt(p.get("fid"));
            if (!member.owned.containsKey(fid)) return error(3, "feature not owned");
            member.owned.put(fid, parseInt(p.get("enable")) == 1 ? 1 : 0);
            JSONObject data = new JSONObject();
            data.put("fid", fid);
            data.put("enabled", member.owned.get(fid));
            return ok(data);
        }
        if ("/lab/purchase".equals(path)) {
            Object[] feature = feature(parseInt(p.get("fid")));
            if (feature == null) return error(1, "no such feature");
            if (member.owned.containsKey(feature[0])) return error(1, "feature already owned");
            int cost = (Integer) feature[5] * COIN;
            if (member.drops < cost) return error(4, "not enough coins");
            member.owned.put((Integer) feature[0], 1);
            credit(member, "purchase", -cost);
            return ok(memberJson(member, p.get("token"), false));
        }
        return error(404, "no such address");
    }

    private Member create(String key, String account, String nickname, String avatar) {
        Member member = new Member();
        member.uid = accounts.size() + 1;
        member.account = account;
        member.nickname = nickname;
        member.avatar = avatar;
        member.inviteCode = Integer.toString(100000 + member.uid);
        accounts.put(key, member);
        credit(member, "signup", COIN);
        return member;
    }

    private JSONObject login(Member member, boolean isNew) {
        String token = UUID.randomUUID().toString();
        sessions.put(token, member);
        member.activeDays.add(day(System.currentTimeMillis()));
        return ok(memberJson(member, token, isNew));
    }

    private void credit(Member member, String type, int drops) {
        member.drops += drops;
        JSONObject reward = new JSONObject();
        reward.put("type", type);
        reward.put("created", System.currentTimeMillis() / 1000L);
        reward.put("drops", drops);
        member.rewards.add(reward);
    }

    private Member byInviteCode(String code) {
        for (Member member : accounts.values()) {
            if (member.inviteCode.equals(code)) return member;
        }
        return null;
    }

    private JSONObject memberJson(Member member, String token, boolean isNew) {
        JSONObject json = new JSONObject();
        json.put("uid", member.uid);
        json.put("access_token", token);
        json.put("nickname", member.nickname);
        json.put("avatar", member.avatar);
        json.put("signature", "");
        json.put("drops", member.drops);
        json.put("invite_code", member.inviteCode);
        json.put("invites", member.invites);
        json.put("active_punchins", member.activePunchins);
        json.put("is_new", isNew ? 1 : 0);
        JSONArray features = new JSONArray();
        for (Map.Entry<Integer, Integer> owned : member.owned.entrySet()) {
            Object[] feature = feature(owned.getKey());
            JSONObject item = new JSONObject();
            item.put("fid", feature[0]);
            item.put("token", "in_funpin_shuidilist_" + feature[1]);
            item.put("name", feature[2]);
            item.put("desc", feature[3]);
            item.put("enabled", owned.getValue());
            features.add(item);
        }
        json.put("features", features);
        return json;
    }

    /** The lab list page, a feature's page (its data goes to the app as a droplist:// link), the invitation page. */
    private String page(String path) {
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body>");
        if ("/lab/features".equals(path)) {
            for (Object[] feature : FEATURES) {
                html.append("<p><a href=\"").append(url()).append("/lab/feature/").append(feature[0]).append("\">")
                        .append(feature[2]).append("</a> ").append(feature[3]).append("</p>");
            }
        } else if (path.startsWith("/lab/feature/")) {
            Object[] feature = feature(parseInt(path.substring("/lab/feature/".length())));
            if (feature == null) return "";
            JSONObject data = new JSONObject();
            data.put("fid", feature[0]);
            data.put("token", "in_funpin_shuidilist_" + feature[1]);
            data.put("name", feature[2]);
            data.put("desc", feature[3]);
            data.put("long_desc", feature[3]);
            data.put("price", feature[4]);
            data.put("coins", feature[5]);
            data.put("owned", 0);
            data.put("unpublished", 0);
            html.append("<h1>").append(feature[2]).append("</h1><p>").append(feature[3]).append("</p>")
                    .append("<script>location.href='droplist://'+encodeURIComponent('")
                    .append(data.toJSONString().replace("'", "\\'")).append("');</script>");
        } else {
            Member inviter = byInviteCode(path.substring("/invite/".length()));
            if (inviter == null) return "";
            html.append("<p>").append(inviter.nickname).append("</p><form method=\"post\" action=\"").append(url())
                    .append("/user/signup\"><input name=\"email\"><input name=\"pass\" type=\"password\">")
                    .append("<input name=\"invite\" type=\"hidden\" value=\"").append(inviter.inviteCode)
                    .append("\"><button>OK</button></form>");
        }
        return html.append("</body></html>").toString();
    }

    /** The lab's colour skins "0.skin" to "12.skin" and "night.skin", in the skin-support stand-in's format. */
    private static final String[] SKIN_COLOURS = {"#FFFFFF", "#2B8CFF", "#3CC48C", "#F06060", "#F2C230", "#8E5CD9",
            "#FF8A00", "#F27AAE", "#2BB5C2", "#2E8B57", "#8B5A3C", "#6C7A89", "#1F2D5A"};

    private static String skin(String name) {
        if ("night.skin".equals(name)) {
            return "color/base_status_bar=#1E1E1E\ncolor/base_background=#121212\ncolor/base_text=#DDDDDD\n";
        }
        if (!name.matches("(\\d|1[0-2])\\.skin")) return "";
        String colour = SKIN_COLOURS[parseInt(name.substring(0, name.indexOf('.')))];
        return "color/base_status_bar=" + colour + "\ncolor/base_highlight=" + colour + "\ncolor/delete_list_tip=" + colour + "\n";
    }

    private static Object[] feature(int fid) {
        for (Object[] feature : FEATURES) {
            if ((Integer) feature[0] == fid) return feature;
        }
        return null;
    }

    private static JSONObject ok(Object data) {
        JSONObject json = new JSONObject();
        json.put("code", 0);
        json.put("message", "");
        json.put("data", data);
        return json;
    }

    private static JSONObject error(int code, String message) {
        JSONObject json = new JSONObject();
        json.put("code", code);
        json.put("message", message);
        return json;
    }

    private static String day(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(millis));
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static int parseInt(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static void parseForm(String form, Map<String, String> into) throws IOException {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                into.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    /** The start command: runs the server until the process is stopped. */
    public static void main(String[] args) throws IOException {
        System.out.println("shuidi.api.base=" + start().url());
    }
}
