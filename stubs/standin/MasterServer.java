/*
 * Stand-in for the app's master server, its CN seed servers and its VPN rows, which can't be had
 * here. Everything listens on loopback only: the master (config, remote config, accounts, points,
 * payment orders, coupons, updates, logs) on 127.0.0.1, and per server row of master-data.json an HTTP
 * test-file server on port 80 (also the TCP ping target) and, for CN rows, the seed service. The
 * state (users, device points, payloads, connections) lives in memory; every request is recorded.
 * No payment is ever confirmed here: every order stays unpaid.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

public class MasterServer {
    public static final String ROOT = "/ocvpnaiomaster";
    static final long DAY = 24 * 3600 * 1000L;

    public final JsonObject data;
    final List<HttpServer> servers = new ArrayList<>();
    public final List<String[]> requests = new ArrayList<>();
    final Map<String, JsonObject> users = new HashMap<>();
    final Map<String, Integer> devicePoints = new HashMap<>();
    final Map<String, JsonObject> payloads = new LinkedHashMap<>();
    final Map<String, String> connections = new HashMap<>();

    public MasterServer() {
        data = JsonParser.parseReader(new InputStreamReader(
                MasterServer.class.getResourceAsStream("master-data.json"), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    public void start() throws IOException {
        listen("127.0.0.1", data.get("masterPort").getAsInt(), this::master);
        for (JsonElement e : data.getAsJsonArray("servers")) {
            JsonObject row = e.getAsJsonObject();
            if (row.has("down")) {
                continue;
            }
            String host = row.get("hostName").getAsString();
            listen(host, 80, this::testFile);
            if (row.get("country").getAsString().equalsIgnoreCase("cn")) {
                listen(host, data.get("cnSeedSvcPort").getAsInt(), (path, params) -> seed(host, path, params));
            }
        }
    }

    public void stop() {
        for (HttpServer server : servers) {
            server.stop(0);
        }
    }

    interface Route {
        Object answer(String path, Map<String, String> params) throws IOException;
    }

    void listen(String host, int port, Route route) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(host, port), 50);
        server.createContext("/", exchange -> serve(exchange, route));
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        servers.add(server);
    }

    void serve(HttpExchange exchange, Route route) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = parseQuery(exchange.getRequestURI().getRawQuery());
        Object answer;
        synchronized (this) {
            requests.add(new String[]{path, new Gson().toJson(params)});
            answer = route.answer(path, params);
        }
        byte[] body = answer instanceof byte[] ? (byte[]) answer
                : answer == null ? new byte[0] : answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", answer instanceof JsonElement ? "application/json" : "application/octet-stream");
        exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static Map<String, String> parseQuery(String query) {
        Map<String, String> params = new LinkedHashMap<>();
        if (query == null) {
            return params;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    /** The parameters of every request to a path, oldest first. */
    public synchronized List<Map<String, String>> requests(String path) {
        List<Map<String, String>> found = new ArrayList<>();
        for (String[] request : requests) {
            if (request[0].equals(path)) {
                found.add(new Gson().fromJson(request[1], Map.class));
            }
        }
        return found;
    }

    Object master(String path, Map<String, String> p) {
        if (path.equals("/planb/ipb.json")) {
            JsonObject planb = data.getAsJsonObject("remoteConfig").deepCopy();
            JsonArray portal = new JsonArray();
            portal.add("http://127.0.0.1:" + data.get("masterPort").getAsInt() + ROOT);
            planb.add("portal", portal);
            planb.add("planbs", new JsonArray());
            return planb;
        }
        if (path.endsWith(".html")) {
            return "<html><body>" + path + "</body></html>";
        }
        if (!path.startsWith(ROOT)) {
            return null;
        }
        switch (path.substring(ROOT.length())) {
            case "/status":
                return "ok";
            case "/config":
                return config();
            case "/payitems":
                return json("payItems", data.getAsJsonArray("payItems").toString());
            case "/points":
                return json("points", points(p.get("androidId")));
            case "/checkupdate":
                return checkUpdate(p);
            case "/apk":
                return ("placeholder package " + p.get("packageName")).getBytes(StandardCharsets.UTF_8);
            case "/user/register":
                return register(p);
            case "/user/expire":
                return userExpire(p);
            case "/user/changepwd":
                return changePassword(p);
            case "/sendpwdreset":
            case "/logshare":
            case "/logapkupdate":
            case "/connlog":
            case "/alivelog":
                return ok();
            case "/disconnectroot":
                connections.remove(p.get("userName"));
                return ok();
            case "/connroot":
                return connect(p, p.get("seedServer"));
            case "/exchange":
                return exchange(p);
            case "/userbonus":
                return userBonus(p.get("userName"));
            case "/bonususe":
                return bonusUse(p.get("userName"));
            case "/payload":
                return payload(p);
            case "/paypal":
                return json("res", "pending");
            case "/braintree/clienttoken":
                return json("clientToken", "sandbox_" + UUID.randomUUID());
            case "/braintree/receivenonce":
            case "/consume":
            case "/consumemulti":
                return json("res", "X");
            case "/pingppcharge":
                return charge(p);
            case "/coupon":
                return data.getAsJsonObject("coupon");
            case "/announcement":
                return data.getAsJsonObject("announcement");
            default:
                return null;
        }
    }

    Object seed(String host, String path, Map<String, String> p) {
        switch (path) {
            case "/ocvpnaio/conn":
                return connect(p, host);
            case "/ocvpnaio/disconnect":
                connections.remove(p.get("userName"));
                return ok();
            case "/ocvpnaio/alive":
                return ok();
            default:
                return null;
        }
    }

    /** Any path on a row answers the speed-test file: testFileBytes bytes. */
    Object testFile(String path, Map<String, String> p) {
        byte[] file = new byte[data.get("testFileBytes").getAsInt()];
        for (int i = 0; i < file.length; i++) {
            file[i] = (byte) i;
        }
        return file;
    }

    JsonObject config() {
        JsonObject config = new JsonObject();
        JsonArray rows = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("servers")) {
            JsonObject row = e.getAsJsonObject().deepCopy();
            row.remove("ssPort");
            row.remove("down");
            rows.add(row);
        }
        config.addProperty("servers", rows.toString());
        config.addProperty("freeLimitSeconds", data.get("freeLimitSeconds").getAsInt());
        config.addProperty("aliveRateSeconds", data.get("aliveRateSeconds").getAsInt());
        config.addProperty("exchangeConfigs", data.getAsJsonArray("exchangeConfigs").toString());
        config.addProperty("serverRes", data.getAsJsonObject("serverRes").toString());
        config.addProperty("speedTestServerPort", data.get("speedTestServerPort").getAsInt());
        config.addProperty("cnSeedSvcPort", data.get("cnSeedSvcPort").getAsString());
        return json("res", Base64.getEncoder().encodeToString(config.toString().getBytes(StandardCharsets.UTF_8)));
    }

    int points(String deviceId) {
        if (deviceId == null) {
            return 0;
        }
        return devicePoints.computeIfAbsent(deviceId, id -> data.get("newDevicePoints").getAsInt());
    }

    JsonObject checkUpdate(Map<String, String> p) {
        String pkg = p.get("packageName");
        JsonObject info = new JsonObject();
        info.addProperty("packageName", pkg);
        JsonObject held = data.getAsJsonObject("updates").getAsJsonObject(pkg);
        if (held == null) {
            info.addProperty("versionCode", Integer.parseInt(p.get("versionCode")));
            info.addProperty("updateEnable", false);
            return info;
        }
        for (String key : held.keySet()) {
            info.add(key, held.get(key));
        }
        info.addProperty("updateUrl", "http://127.0.0.1:" + data.get("masterPort").getAsInt() + ROOT + "/apk?packageName=" + pkg);
        return info;
    }

    JsonObject register(Map<String, String> p) {
        String name = p.get("userName");
        JsonObject user = users.get(name);
        if (Boolean.parseBoolean(p.get("register"))) {
            if (user != null) {
                return error(211);
            }
            user = new JsonObject();
            user.addProperty("password", p.get("password"));
            user.addProperty("expire", System.currentTimeMillis());
            user.addProperty("bonusCode", "B" + Math.abs(name.hashCode() % 100000));
            user.addProperty("bonusDays", data.get("registerBonusDays").getAsInt());
            users.put(name, user);
        } else if (user == null) {
            return error(212);
        } else if (!user.get("password").getAsString().equals(p.get("password"))) {
            return error(213);
        }
        JsonObject answer = ok();
        answer.addProperty("userExpire", user.get("expire").getAsLong());
        answer.addProperty("bonusCode", user.get("bonusCode").getAsString());
        return answer;
    }

    JsonObject login(Map<String, String> p) {
        JsonObject user = users.get(p.get("userName"));
        return user != null && user.get("password").getAsString().equals(p.get("password")) ? user : null;
    }

    JsonObject userExpire(Map<String, String> p) {
        JsonObject user = login(p);
        return json("userExpire", user == null ? 1L : user.get("expire").getAsLong());
    }

    JsonObject changePassword(Map<String, String> p) {
        JsonObject user = login(p);
        if (user == null) {
            return error(213);
        }
        user.addProperty("password", p.get("newPassword"));
        return ok();
    }

    /** A logged-in user's session lasts until the expiry; anyone else gets the free limit. */
    JsonObject connect(Map<String, String> p, String server) {
        int port = 0;
        for (JsonElement e : data.getAsJsonArray("servers")) {
            JsonObject row = e.getAsJsonObject();
            if (row.get("hostName").getAsString().equals(server)) {
                port = row.get("ssPort").getAsInt();
            }
        }
        JsonObject user = login(p);
        String userName = user != null ? p.get("userName") : "guest-" + UUID.randomUUID().toString().substring(0, 8);
        long freeLimit = data.get("freeLimitSeconds").getAsLong() * 1000;
        long left = user == null ? freeLimit : user.get("expire").getAsLong() - System.currentTimeMillis();
        String password = UUID.randomUUID().toString().substring(0, 12);
        connections.put(userName, server);
        JsonObject answer = new JsonObject();
        answer.addProperty("port", port);
        answer.addProperty("pwd", password);
        answer.addProperty("encrep", data.get("encryptMethod").getAsString());
        answer.addProperty("user", userName);
        answer.addProperty("expireDelay", Math.max(freeLimit, left));
        return answer;
    }

    JsonObject exchange(Map<String, String> p) {
        JsonObject user = users.get(p.get("userName"));
        JsonObject plan = null;
        for (JsonElement e : data.getAsJsonArray("exchangeConfigs")) {
            if (e.getAsJsonObject().get("exchangeType").getAsString().equals(p.get("exchangeType"))) {
                plan = e.getAsJsonObject();
            }
        }
        String device = p.get("androidId");
        if (user == null || plan == null || points(device) < plan.get("points").getAsInt()) {
            return error(215);
        }
        devicePoints.put(device, points(device) - plan.get("points").getAsInt());
        extend(user, plan.get("vipDays").getAsInt());
        JsonObject answer = ok();
        answer.addProperty("userExpire", user.get("expire").getAsLong());
        answer.addProperty("points", points(device));
        answer.addProperty("bonusCode", user.get("bonusCode").getAsString());
        return answer;
    }

    static void extend(JsonObject user, int days) {
        long from = Math.max(System.currentTimeMillis(), user.get("expire").getAsLong());
        user.addProperty("expire", from + days * DAY);
    }

    JsonObject userBonus(String name) {
        JsonObject user = users.get(name);
        return json("bonusDays", user == null ? "0" : user.get("bonusDays").getAsString());
    }

    JsonObject bonusUse(String name) {
        JsonObject user = users.get(name);
        if (user == null || user.get("bonusDays").getAsInt() <= 0) {
            return error(215);
        }
        extend(user, user.get("bonusDays").getAsInt());
        user.addProperty("bonusDays", 0);
        JsonObject answer = ok();
        answer.addProperty("userExpire", user.get("expire").getAsLong());
        return answer;
    }

    JsonObject payload(Map<String, String> p) {
        String id = "P" + (payloads.size() + 1) + "-" + UUID.randomUUID().toString().substring(0, 8);
        payloads.put(id, new Gson().toJsonTree(p).getAsJsonObject());
        return json("payload", id);
    }

    public synchronized JsonObject user(String name) {
        return users.get(name);
    }

    JsonObject charge(Map<String, String> p) {
        JsonObject order = payloads.get(p.get("payloadId"));
        if (order == null) {
            return null;
        }
        JsonObject charge = new JsonObject();
        charge.addProperty("id", "ch_" + UUID.randomUUID().toString().substring(0, 12));
        charge.addProperty("order_no", p.get("payloadId"));
        charge.addProperty("channel", p.get("channel"));
        charge.addProperty("subject", p.get("productName"));
        charge.addProperty("paid", false);
        return charge;
    }

    static JsonObject json(String key, Object value) {
        JsonObject o = new JsonObject();
        o.add(key, new Gson().toJsonTree(value));
        return o;
    }

    static JsonObject ok() {
        return json("res", "ok");
    }

    static JsonObject error(int code) {
        JsonObject o = json("res", "X");
        o.addProperty("errCode", code);
        return o;
    }
}
