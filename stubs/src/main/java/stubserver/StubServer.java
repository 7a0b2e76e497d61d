/*
 * Stand-in for the app's server, which cannot be had: the user API at http://apiuser.example
 * (the /user/api/v1/... paths of Api.kt), the dispatcher at http://dispatcher.app.example/query
 * (the XML that XMLService reads) and the socket server that NettyClientBootstrap connects to
 * (LOGIN and PING messages). Runs and tests reach it through the JVM proxy setting
 * (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<stub.port>), so it answers by request path. The
 * dispatcher answers on https only: its proxy port (stub.tlsPort, -Dhttps.proxyPort) tunnels
 * CONNECT through TLS with the certificate in stubserver/dispatcher.p12, which clients trust
 * through trustContext().
 * All state lives in memory; the catalogue it starts with is stubserver/catalogue.json. SMS codes
 * are printed to stdout (the SMS gateway's stand-in).
 * System properties: stub.port (HTTP, default 18080), stub.socketPort (default 18081), 0 = any
 * free port; stub.signKey (the `sign` key, ConstStr.apiKey); stub.socketSalt (LOGIN password salt);
 * stub.clockOffsetMs (moves the server's clock on); stub.refuse (API paths, comma-separated, that
 * answer as a busy server does, with code 1).
 */
package stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

public class StubServer {

    // ---------------------------------------------------------------- start / stop

    private static StubServer running;

    /** Starts both servers (once) with the ports of stub.port / stub.socketPort. */
    public static synchronized StubServer start() throws IOException {
        if (running == null) {
            StubServer s = new StubServer();
            s.open(Integer.getInteger("stub.port", 18080), Integer.getInteger("stub.socketPort", 18081), Integer.getInteger("stub.tlsPort", 18443));
            running = s;
        }
        return running;
    }

    public static synchronized void stop() {
        if (running != null) {
            running.close();
            running = null;
        }
    }

    public static void main(String[] args) throws Exception {
        StubServer s = start();
        System.out.println("[stub] HTTP on 127.0.0.1:" + s.getPort() + " (proxy target for apiuser.example), HTTPS proxy on 127.0.0.1:" + s.getTlsPort()
                + " (dispatcher.app.example), socket server on 127.0.0.1:" + s.getSocketPort());
        new CountDownLatch(1).await();
    }

    public int getPort() { return http.getAddress().getPort(); }

    public int getSocketPort() { return socket.getLocalPort(); }

    public int getTlsPort() { return tls.getLocalPort(); }

    /** An SSL context that trusts the dispatcher's certificate (stubserver/dispatcher.p12). */
    public static SSLContext trustContext() throws GeneralSecurityException, IOException {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keyStore());
        SSLContext c = SSLContext.getInstance("TLS");
        c.init(null, tmf.getTrustManagers(), null);
        return c;
    }

    private static KeyStore keyStore() throws GeneralSecurityException, IOException {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = StubServer.class.getResourceAsStream("/stubserver/dispatcher.p12")) { ks.load(in, KEY_PASS); }
        return ks;
    }

    private static final char[] KEY_PASS = "changeit".toCharArray();

    private HttpServer http;
    private ServerSocket socket, tls;
    private SSLContext tlsContext;
    /** Local ports of the tunnels' connections to the HTTP server: requests that came in over TLS. */
    private final Set<Integer> tunnelled = ConcurrentHashMap.newKeySet();
    private ExecutorService pool;
    private final Set<Socket> clients = ConcurrentHashMap.newKeySet();

    private void open(int port, int socketPort, int tlsPort) throws IOException {
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stub"); t.setDaemon(true); return t; });
        socket = new ServerSocket();
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(lo, socketPort));
        http = HttpServer.create(new InetSocketAddress(lo, port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
        pool.execute(() -> acceptLoop(socket, c -> { clients.add(c); pool.execute(() -> serveSocket(c)); }));
        try {
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore(), KEY_PASS);
            tlsContext = SSLContext.getInstance("TLS");
            tlsContext.init(kmf.getKeyManagers(), null, null);
        } catch (GeneralSecurityException e) { throw new IOException(e); }
        tls = new ServerSocket();
        tls.setReuseAddress(true);
        tls.bind(new InetSocketAddress(lo, tlsPort));
        pool.execute(() -> acceptLoop(tls, c -> pool.execute(() -> tunnel(c))));
    }

    private void close() {
        http.stop(0);
        try { socket.close(); } catch (IOException ignored) { }
        try { tls.close(); } catch (IOException ignored) { }
        for (Socket c : clients) try { c.close(); } catch (IOException ignored) { }
        pool.shutdownNow();
    }

    // ---------------------------------------------------------------- catalogue and state

    private static final ZoneId ZONE = ZoneId.systemDefault();
    private static final long HOUR = 3_600_000L, DAY = 24 * HOUR;
    private final SecureRandom rnd = new SecureRandom();
    private final String signKey = System.getProperty("stub.signKey", "YOUR_API_KEY");
    private final String salt = System.getProperty("stub.socketSalt", "YOUR_SALT");
    private final long started = System.currentTimeMillis();
    private final JSONObject cat, rules;
    private final Map<Integer, JSONObject> categories = new LinkedHashMap<>(), prices = new LinkedHashMap<>(), workers = new LinkedHashMap<>();
    private final Map<String, Route> routes = new HashMap<>();

    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<String, Sms> sms = new HashMap<>();
    private final Map<String, Long> resetVerified = new HashMap<>();
    private final Map<Integer, Address> addresses = new LinkedHashMap<>();
    private final Map<String, Order> orders = new LinkedHashMap<>();
    private final Map<Integer, Coupon> coupons = new LinkedHashMap<>();
    private int seq = 100, userSeq = 10000, orderSeq;

    static final class User {
        int id; String phone, password = "", token = "", device = "";
        long tokenExpiry, oldPhoneOkUntil; boolean phoneConfirm = true, messagePush = true; int feedbackId;
        final List<JSONObject> feedback = new ArrayList<>(), messages = new ArrayList<>();
    }
    static final class Sms { String code; long sent; }
    static final class Contact { int id; String name, phone, gender; boolean isDefault; }
    static final class Address {
        int id, userId; String basic, details, location; boolean isDefault; long created;
        List<Contact> contacts = new ArrayList<>();
    }
    static final class Coupon { int id, userId; JSONObject kind; long valid, useless; boolean used; }
    static final class Order {
        String id, address, location, contactName, contactPhone; int userId, categoryId, priceId, timeLen, workerUid;
        long slot, created, payTime; int payMethod, payStatus, couponId, closed = -1;
        double expend, couponMoney, reality;
        int commentId, score = 5; String commentName = "", content = ""; boolean complained;
    }
    static final class Refused extends RuntimeException {
        final int code;
        Refused(int code, String msg) { super(msg, null, false, false); this.code = code; }
    }
    interface Handler { Object run(Req r); }
    static final class Route { final int auth; final Handler h; Route(int a, Handler h) { auth = a; this.h = h; } }

    /** One API request: its form fields and the user its token names (when resolved). */
    static final class Req {
        final Map<String, String> p; User u;
        Req(Map<String, String> p) { this.p = p; }
        String s(String k) { String v = p.get(k); return v == null ? "" : v.trim(); }
        int i(String k) {
            try { return Integer.parseInt(s(k)); } catch (NumberFormatException e) { throw no("参数错误：" + k); }
        }
    }

    StubServer() throws IOException {
        try (InputStream in = StubServer.class.getResourceAsStream("/stubserver/catalogue.json")) {
            cat = JSON.parseObject(new String(readAll(in), StandardCharsets.UTF_8));
        }
        rules = cat.getJSONObject("rules");
        for (JSONObject c : objs(cat.getJSONArray("categories"))) {
            categories.put(c.getInteger("categoryId"), c);
            for (JSONObject p : objs(c.getJSONArray("prices"))) {
                p.put("categoryId", c.getInteger("categoryId"));
                prices.put(p.getInteger("categoryPriceId"), p);
            }
        }
        for (JSONObject w : objs(cat.getJSONArray("workers"))) workers.put(w.getInteger("serveUid"), w);
        routes();
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> p = new LinkedHashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), p);
            byte[] body = readAll(ex.getRequestBody());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type == null || type.contains("form-urlencoded")) parseForm(new String(body, StandardCharsets.UTF_8), p);
            if (path.equals("/query")) {
                if (!tunnelled.contains(ex.getRemoteAddress().getPort())) {
                    send(ex, 403, "text/plain; charset=utf-8", "the dispatcher answers on https only");
                    return;
                }
                System.out.println("[dispatcher] " + ex.getRequestURI() + " platform=" + p.get("platform") + " version=" + p.get("version"));
                send(ex, 200, "text/xml; charset=utf-8", dispatcherXml());
                return;
            }
            Route rt = routes.get(path);
            if (rt == null) {
                send(ex, 404, "text/plain; charset=utf-8", "not found: " + ex.getRequestURI());
                return;
            }
            JSONObject out;
            synchronized (this) { out = call(rt, path, p, ex.getRequestHeaders().getFirst("sign")); }
            send(ex, 200, "application/json; charset=utf-8", out.toJSONString());
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e));
        }
    }

    private JSONObject call(Route rt, String path, Map<String, String> p, String sign) {
        JSONObject out = new JSONObject(true);
        Req r = new Req(p);
        try {
            if (Arrays.asList(System.getProperty("stub.refuse", "").split(",")).contains(path)) throw no("服务繁忙，请稍后再试");
            if (!signOk(p, sign)) throw new Refused(1001, "签名校验失败");
            if (rt.auth == 1) r.u = auth(p);
            else if (rt.auth == 2) try { r.u = auth(p); } catch (Refused e) { r.u = null; }
            Object data = rt.h.run(r);
            out.put("code", 0);
            out.put("msg", "成功");
            out.put("data", data == null ? new JSONObject() : data);
        } catch (Refused e) {
            out.put("code", e.code);
            out.put("msg", e.getMessage());
        }
        System.out.println("[api] " + path + " user=" + (r.u == null ? "-" : r.u.id) + " -> " + out.get("code") + " " + out.get("msg"));
        return out;
    }

    /** The `sign` header as CreateSign makes it: MD5 of "k=v&..." over every field plus apiKey, keys sorted. */
    private boolean signOk(Map<String, String> p, String sign) {
        if (sign == null || sign.isEmpty()) return false;
        TreeMap<String, String> t = new TreeMap<>(p);
        t.put("apiKey", signKey);
        String data = t.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue()).collect(Collectors.joining("&"));
        return md5(data).equalsIgnoreCase(sign.trim());
    }

    /** token/userId as App.kt adds them: 1003 none, 1004 unknown or superseded, 1005 expired. */
    private User auth(Map<String, String> p) {
        String token = p.getOrDefault("token", "");
        if (token.isEmpty()) throw new Refused(1003, "请先登录");
        User u = null;
        for (User x : users.values()) if (token.equals(x.token)) u = x;
        if (u == null || (p.containsKey("userId") && !p.get("userId").equals(String.valueOf(u.id))))
            throw new Refused(1004, "登录状态已失效，请重新登录");
        if (now() > u.tokenExpiry) throw new Refused(1005, "登录已过期，请重新登录");
        return u;
    }

    private String dispatcherXml() {
        JSONObject d = cat.getJSONObject("dispatcher");
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<dispatcher>\n"
                + "  <apiuser url=\"" + xml(d.getString("apiuser")) + "\"/>\n"
                + "  <xiaogeavatar url=\"" + xml(d.getString("xiaogeavatar")) + "\"/>\n"
                + "  <pocserver ip=\"127.0.0.1\" audioport=\"" + getSocketPort() + "\"/>\n"
                + "  <mobiledomain url=\"" + xml(d.getString("mobiledomain")) + "\"/>\n"
                + "</dispatcher>\n";
    }

    private void routes() {
        String b = "/user/api/v1/";
        // 0 = public, 1 = login required, 2 = the user is read when the token is valid
        put(b + "login/userLogin", 0, this::userLogin);
        put(b + "login/loginVerify", 0, this::loginVerify);
        put(b + "login/updatePwd", 2, this::updatePwd);
        put(b + "login/checkForgetSms", 0, this::checkForgetSms);
        put(b + "login/loginToken", 1, r -> { r.u.tokenExpiry = now() + rules.getIntValue("tokenDays") * DAY; return loginData(r.u, 0); });
        put(b + "login/logut", 1, r -> { r.u.token = ""; return null; });
        put(b + "login/verificationOldPhoneNo", 1, this::verifyOldPhone);
        put(b + "login/bingdingNewPhone", 1, this::bindNewPhone);
        put(b + "sms/smsPush", 2, this::smsPush);
        put(b + "serve/address/nearbyList", 1, this::nearbyList);
        put(b + "feedback/add", 1, this::addFeedback);
        put(b + "feedback/showDetails", 1, r -> obj("list", r.u.feedback, "feedBackId", r.u.feedbackId));
        put(b + "address/add", 1, this::addAddress);
        put(b + "address/update", 1, this::updateAddress);
        put(b + "address/setDefaultAddress", 1, this::setDefaultAddress);
        put(b + "address/list", 1, this::addressList);
        put(b + "address/remove", 1, this::removeAddress);
        put(b + "category/list", 0, this::categoryList);
        put(b + "category/priceList", 0, this::priceList);
        put(b + "order/add", 1, this::orderAdd);
        put(b + "order/repeatPay", 1, this::repeatPay);
        put(b + "order/list", 1, this::orderList);
        put(b + "order/details", 1, r -> orderDetail(ownOrder(r)));
        put(b + "order/cancelOrder", 1, this::cancelOrder);
        put(b + "order/updateOrder", 1, this::updateOrder);
        put(b + "coupons/getCoupons", 1, this::bestCoupon);
        put(b + "coupons/list", 1, this::couponList);
        put(b + "coupons/add", 1, this::redeemCoupon);
        put(b + "comment/add", 1, this::commentAdd);
        put(b + "comment/sysCommentList", 0, this::commentTags);
        put(b + "system/complaint", 1, this::complaint);
        put(b + "system/infoList", 0, this::infoList);
        put(b + "system/schedulingOrder", 0, this::schedule);
        put(b + "message/messageDetail", 1, this::messages);
        put(b + "message/setNotice", 1, this::setNotice);
        put(b + "message/queryNoticeStatus", 1, r -> obj("id", r.u.id, "uid", r.u.id, "isopenPhoneConfirm", r.u.phoneConfirm, "isopenMessagePush", r.u.messagePush));
        put(b + "message/activity", 0, this::campaigns);
    }

    private void put(String path, int auth, Handler h) { routes.put(path, new Route(auth, h)); }

    // ---------------------------------------------------------------- users and SMS

    private Object userLogin(Req r) {
        String phone = phone(r.s("phone"));
        User u = byPhone(phone);
        int register = 0;
        if ("0".equals(r.s("type"))) {
            useCode(phone, "0", r.s("code"));
            if (u == null) { u = newUser(phone); register = 1; }
        } else if ("1".equals(r.s("type"))) {
            if (u == null || u.password.isEmpty() || !u.password.equalsIgnoreCase(r.s("password"))) throw no("手机号或密码错误");
        } else throw no("不支持的登录方式");
        u.device = (r.s("deviceName") + " " + r.s("deviceModel") + " " + r.s("deviceVersion")).trim();
        u.token = UUID.randomUUID().toString().replace("-", "");
        u.tokenExpiry = now() + rules.getIntValue("tokenDays") * DAY;
        return loginData(u, register);
    }

    private User newUser(String phone) {
        User u = new User();
        u.id = ++userSeq;
        u.phone = phone;
        users.put(u.id, u);
        for (JSONObject k : objs(cat.getJSONArray("couponKinds"))) if (k.getBooleanValue("onRegister")) grant(u, k);
        System.out.println("[user] registered " + u.id + " " + phone);
        return u;
    }

    private JSONObject loginData(User u, int register) {
        return obj("userid", u.id, "register", register, "phone", u.phone, "userName", u.phone, "headphoto", "",
                "token", u.token, "effectiveTime", u.tokenExpiry);
    }

    private Object loginVerify(Req r) {
        User u = byPhone(phone(r.s("phone")));
        return obj("type", u != null && !u.password.isEmpty() ? 1 : 0);
    }

    /** type 0: login code, 1: forgotten password, 5: change of phone (old and new number). */
    private Object smsPush(Req r) {
        String phone = phone(r.s("phone")), type = r.s("type");
        if (!Arrays.asList("0", "1", "5").contains(type)) throw no("不支持的短信类型");
        User owner = byPhone(phone);
        if (type.equals("1") && owner == null) throw no("该手机号尚未注册");
        if (type.equals("5")) {
            if (r.u == null) throw new Refused(1003, "请先登录");
            if (owner != null && owner != r.u) throw no("该手机号已被其他账号绑定");
        }
        Sms old = sms.get(phone + "#" + type);
        if (old != null && now() - old.sent < rules.getIntValue("smsResendSeconds") * 1000L) throw no("验证码发送过于频繁，请稍后再试");
        Sms s = new Sms();
        s.code = String.format("%04d", rnd.nextInt(10000));
        s.sent = now();
        sms.put(phone + "#" + type, s);
        System.out.println("[sms] to " + phone + " (type " + type + "): verification code " + s.code
                + ", valid " + rules.getIntValue("smsCodeMinutes") + " min");
        return null;
    }

    private void useCode(String phone, String type, String code) {
        String key = phone + "#" + type;
        Sms s = sms.get(key);
        if (s == null || now() > s.sent + rules.getIntValue("smsCodeMinutes") * 60_000L) {
            sms.remove(key);
            throw no("验证码已失效，请重新获取");
        }
        if (!s.code.equals(code)) throw no("验证码错误");
        sms.remove(key);
    }

    private Object checkForgetSms(Req r) {
        String phone = phone(r.s("phone"));
        if (byPhone(phone) == null) throw no("该手机号尚未注册");
        useCode(phone, "1", r.s("code"));
        resetVerified.put(phone, now() + rules.getIntValue("verifiedMinutes") * 60_000L);
        return null;
    }

    /** type 1: set (after checkForgetSms, or logged in without a password); type 3: change with oldPwd. */
    private Object updatePwd(Req r) {
        String phone = phone(r.s("phone"));
        User u = byPhone(phone);
        if (u == null) throw no("该手机号尚未注册");
        if (r.s("password").isEmpty()) throw no("请输入密码");
        if (r.s("type").equals("3")) {
            if (r.u == null) throw new Refused(1003, "请先登录");
            if (r.u != u) throw no("手机号与当前账号不符");
            if (!u.password.equalsIgnoreCase(r.s("oldPwd"))) throw no("原密码错误");
        } else if (r.s("type").equals("1")) {
            Long until = resetVerified.remove(phone);
            if ((until == null || until < now()) && !(r.u == u && u.password.isEmpty())) throw no("请先通过短信验证");
        } else throw no("不支持的操作");
        u.password = r.s("password");
        return null;
    }

    private Object verifyOldPhone(Req r) {
        if (!r.s("phoneNo").equals(r.u.phone)) throw no("原手机号不正确");
        useCode(r.u.phone, "5", r.s("vCode"));
        r.u.oldPhoneOkUntil = now() + rules.getIntValue("verifiedMinutes") * 60_000L;
        return null;
    }

    private Object bindNewPhone(Req r) {
        if (now() > r.u.oldPhoneOkUntil) throw no("请先验证原手机号");
        String phone = phone(r.s("phoneNo"));
        if (phone.equals(r.u.phone)) throw no("新手机号与原手机号相同");
        if (byPhone(phone) != null) throw no("该手机号已被其他账号绑定");
        useCode(phone, "5", r.s("vCode"));
        System.out.println("[user] " + r.u.id + " phone " + r.u.phone + " -> " + phone);
        r.u.phone = phone;
        r.u.oldPhoneOkUntil = 0;
        return null;
    }

    private User byPhone(String phone) {
        for (User u : users.values()) if (u.phone.equals(phone)) return u;
        return null;
    }

    private static String phone(String s) {
        if (!s.matches("1\\d{10}")) throw no("请输入正确的手机号");
        return s;
    }

    // ---------------------------------------------------------------- addresses and workers

    private Object addressList(Req r) {
        List<JSONObject> l = addresses.values().stream().filter(a -> a.userId == r.u.id)
                .sorted(Comparator.comparing((Address a) -> !a.isDefault).thenComparingLong(a -> -a.created))
                .map(this::addressJson).collect(Collectors.toList());
        return page(r, l);
    }

    private JSONObject addressJson(Address a) {
        List<JSONObject> cs = a.contacts.stream().map(c -> obj("id", c.id, "addressName", c.name, "addressPhone", c.phone,
                "gender", c.gender, "isDefault", c.isDefault)).collect(Collectors.toList());
        return obj("id", a.id, "addStatus", inArea(a.location) ? 0 : 1, "isSelect", false, "isDefault", a.isDefault,
                "addressBasic", a.basic, "addressDetails", a.details, "addressLocation", a.location, "contacts", cs);
    }

    private Object addAddress(Req r) {
        Address a = new Address();
        a.id = ++seq;
        a.userId = r.u.id;
        a.created = now();
        fillAddress(a, r);
        a.isDefault = addresses.values().stream().noneMatch(x -> x.userId == r.u.id);
        addresses.put(a.id, a);
        return obj("id", a.id);
    }

    private Object updateAddress(Req r) {
        fillAddress(ownAddress(r, "id"), r);
        return null;
    }

    /** Fields of address/add and address/update; constactsInfo is a JSON array of SendAddAddress. */
    private void fillAddress(Address a, Req r) {
        if (r.s("addressBasic").isEmpty() || r.s("addressDetails").isEmpty()) throw no("请填写详细地址");
        if (lngLat(r.s("addressLocation")) == null) throw no("请选择地址位置");
        JSONArray arr;
        try { arr = JSON.parseArray(r.s("constactsInfo")); } catch (RuntimeException e) { throw no("联系人信息有误"); }
        if (arr == null || arr.isEmpty()) throw no("请至少填写一位联系人");
        List<String> removed = Arrays.asList(r.s("contractsIds").split(","));
        List<Contact> list = a.contacts.stream().filter(c -> !removed.contains(String.valueOf(c.id))).collect(Collectors.toList());
        Contact def = null;
        for (JSONObject o : objs(arr)) {
            String id = o.getString("id") == null ? "" : o.getString("id");
            Contact c = list.stream().filter(x -> id.equals(String.valueOf(x.id))).findFirst().orElse(null);
            String phone = o.getString("addressPhone");
            if (phone == null || !phone.matches("1\\d{10}")) throw no("联系人手机号格式不正确");
            if (c == null) { c = new Contact(); c.id = ++seq; list.add(c); }
            c.name = o.getString("addressName") == null ? "" : o.getString("addressName");
            c.phone = phone;
            c.gender = "0".equals(o.getString("gender")) ? "0" : "1";
            if (def == null && "1".equals(o.getString("isDefault"))) def = c;
        }
        if (def == null) def = list.get(0);
        for (Contact c : list) c.isDefault = c == def;
        a.contacts = list;
        a.basic = r.s("addressBasic");
        a.details = r.s("addressDetails");
        a.location = r.s("addressLocation");
    }

    private Object setDefaultAddress(Req r) {
        Address a = ownAddress(r, "addressId");
        for (Address x : addresses.values()) if (x.userId == r.u.id) x.isDefault = x == a;
        return null;
    }

    private Object removeAddress(Req r) {
        Address a = ownAddress(r, "addId");
        addresses.remove(a.id);
        if (a.isDefault) addresses.values().stream().filter(x -> x.userId == r.u.id)
                .max(Comparator.comparingLong(x -> x.created)).ifPresent(x -> x.isDefault = true);
        return null;
    }

    private Address ownAddress(Req r, String key) {
        Address a = addresses.get(r.i(key));
        if (a == null || a.userId != r.u.id) throw no("地址不存在");
        return a;
    }

    private Object nearbyList(Req r) {
        double[] ll = lngLat(ownAddress(r, "addressId").location);
        List<JSONObject> l = nearWorkers(ll).stream().map(w -> obj("distance", Math.round(km(ll, pos(w)) * 1000),
                "latitude", w.getDoubleValue("latitude"), "longitude", w.getDoubleValue("longitude"),
                "memberByString", w.getString("memberByString"))).collect(Collectors.toList());
        return obj("nearbyList", l, "count", l.size());
    }

    /** Workers whose service radius covers the point, nearest first; all of them for no point. */
    private List<JSONObject> nearWorkers(double[] ll) {
        if (ll == null) return new ArrayList<>(workers.values());
        return workers.values().stream().filter(w -> km(ll, pos(w)) <= rules.getDoubleValue("serviceRadiusKm"))
                .sorted(Comparator.comparingDouble(w -> km(ll, pos(w)))).collect(Collectors.toList());
    }

    private boolean inArea(String location) {
        double[] ll = lngLat(location);
        return ll != null && !nearWorkers(ll).isEmpty();
    }

    private static double[] pos(JSONObject w) { return new double[]{w.getDoubleValue("longitude"), w.getDoubleValue("latitude")}; }

    /** "lng,lat" as the app writes addressLocation. */
    private static double[] lngLat(String s) {
        String[] p = s == null ? new String[0] : s.split(",");
        try {
            double lng = Double.parseDouble(p[0].trim()), lat = Double.parseDouble(p[1].trim());
            return lng == 0 && lat == 0 ? null : new double[]{lng, lat};
        } catch (RuntimeException e) { return null; }
    }

    private static double km(double[] a, double[] b) {
        double dLat = Math.toRadians(b[1] - a[1]), dLng = Math.toRadians(b[0] - a[0]);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(a[1])) * Math.cos(Math.toRadians(b[1])) * Math.pow(Math.sin(dLng / 2), 2);
        return 12742 * Math.asin(Math.sqrt(h));
    }

    // ---------------------------------------------------------------- catalogue, schedule

    private Object categoryList(Req r) {
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject c : categories.values()) {
            JSONObject o = new JSONObject(true);
            o.putAll(c);
            o.remove("prices");
            l.add(o);
        }
        return obj("list", l);
    }

    private Object priceList(Req r) {
        JSONObject c = categories.get(r.i("categoryId"));
        if (c == null) throw no("服务类别不存在");
        List<JSONObject> l = objs(c.getJSONArray("prices")).stream().map(p -> obj("isSelect", false,
                "categoryPriceId", p.getInteger("categoryPriceId"), "categoryId", String.valueOf(p.get("categoryId")),
                "priceDesc", p.getString("priceDesc"), "imgUrl", p.getString("imgUrl"), "timeLen", p.getInteger("timeLen"),
                "price", p.getInteger("price"), "createTime", started)).collect(Collectors.toList());
        return obj("list", l);
    }

    /** Each day's half-days from the 1st of this month to bookDays ahead; 0 = a worker near the location is free. */
    private Object schedule(Req r) {
        JSONObject price = prices.get(r.p.containsKey("categoryPriceId") ? r.i("categoryPriceId") : 0);
        int halves = halves(price == null ? 4 : price.getIntValue("timeLen"));
        List<JSONObject> near = nearWorkers(lngLat(r.s("location"))), l = new ArrayList<>();
        LocalDate today = LocalDate.now(ZONE), end = today.plusDays(rules.getIntValue("bookDays"));
        for (LocalDate d = today.withDayOfMonth(1); !d.isAfter(end); d = d.plusDays(1)) {
            long slot = d.toEpochDay() * 2;
            int am = bookable(slot) && pickWorker(near, slot, halves, null) != null ? 0 : 1;
            int pm = bookable(slot + 1) && pickWorker(near, slot + 1, halves, null) != null ? 0 : 1;
            l.add(obj("dateTime", d.toString(), "month", d.toString(), "monthDate", String.format("%02d", d.getDayOfMonth()),
                    "week", d.getDayOfWeek().getValue(), "morningStatus", am, "afternoonStatus", pm, "status", am == 0 || pm == 0 ? 0 : 1,
                    "morningTime", rules.getString("morningStart"), "afternoonTime", rules.getString("afternoonStart"), "isSelect", false));
        }
        return obj("list", l);
    }

    private static int halves(int timeLen) { return Math.max(1, timeLen / 4); }

    private long slotStart(long slot) {
        String t = rules.getString(slot % 2 == 0 ? "morningStart" : "afternoonStart");
        return LocalDate.ofEpochDay(slot / 2).atTime(LocalTime.parse(t)).atZone(ZONE).toInstant().toEpochMilli();
    }

    private long start(Order o) { return slotStart(o.slot); }

    private long end(Order o) { return slotStart(o.slot + halves(o.timeLen) - 1) + rules.getIntValue("halfDayHours") * HOUR; }

    private boolean bookable(long slot) { return slotStart(slot) > now() + rules.getIntValue("changeLeadHours") * HOUR; }

    /** The first of these workers who has no waiting or running order in the half-days. */
    private JSONObject pickWorker(List<JSONObject> candidates, long slot, int halves, Order except) {
        for (JSONObject w : candidates) {
            int uid = w.getIntValue("serveUid");
            boolean busy = orders.values().stream().anyMatch(o -> o != except && o.workerUid == uid
                    && (status(o) == 0 || status(o) == 4) && o.slot < slot + halves && slot < o.slot + halves(o.timeLen));
            if (!busy) return w;
        }
        return null;
    }

    // ---------------------------------------------------------------- orders

    /** 0 waiting, 4 in service, 1 served (by the clock); 2 cancelled after payment, 3 closed unpaid. */
    private int status(Order o) {
        if (o.closed >= 0) return o.closed;
        long now = now();
        if (o.payStatus == 0) {
            if (now < start(o)) return 0;
            close(o, 3, "订单 " + o.id + " 未在服务开始前完成支付，已自动关闭");
            return 3;
        }
        return now < start(o) ? 0 : now < end(o) ? 4 : 1;
    }

    private void close(Order o, int status, String message) {
        o.closed = status;
        Coupon c = coupons.get(o.couponId);
        if (c != null) c.used = false;
        message(users.get(o.userId), o, message);
    }

    private Object orderAdd(Req r) {
        JSONObject c = categories.get(r.i("categoryId"));
        if (c == null) throw no("服务类别不存在");
        JSONObject price = prices.get(r.i("categoryPriceId"));
        if (price == null || price.getIntValue("categoryId") != c.getIntValue("categoryId")) throw no("请选择服务时长");
        Address a = ownAddress(r, "addressId");
        if (!inArea(a.location)) throw no("该地址不在服务范围内");
        LocalDate day;
        try { day = LocalDate.parse(r.s("orderStartTime").split(" ")[0]); } catch (RuntimeException e) { throw no("请选择服务日期"); }
        int half = r.i("orderStartTimeType");
        if (half != 0 && half != 1) throw no("请选择服务时段");
        long slot = day.toEpochDay() * 2 + half;
        int halves = halves(price.getIntValue("timeLen"));
        if (!bookable(slot)) throw no("该时段已不可预约，请选择其他时间");
        JSONObject w = pickWorker(nearWorkers(lngLat(a.location)), slot, halves, null);
        if (w == null) throw no("该时段已约满，请选择其他时间");
        double total = price.getDoubleValue("price"), off = 0;
        Coupon cp = null;
        int cid = r.s("userCouponsId").isEmpty() ? 0 : r.i("userCouponsId");
        if (cid != 0) {
            cp = coupons.get(cid);
            if (cp == null || cp.userId != r.u.id || !usable(cp, c.getIntValue("categoryId"), total)) throw no("优惠券不可用");
            off = Math.min(total, cp.kind.getDoubleValue("couponsMoney"));
        }
        int method = r.i("payMethod");
        if (method < 1 || method > 3 || (method == 3 && total - off > 0)) throw no("请选择支付方式");
        Order o = new Order();
        o.id = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(now())) + String.format("%03d", ++orderSeq % 1000);
        o.userId = r.u.id;
        o.categoryId = c.getIntValue("categoryId");
        o.priceId = price.getIntValue("categoryPriceId");
        o.timeLen = price.getIntValue("timeLen");
        o.slot = slot;
        o.workerUid = w.getIntValue("serveUid");
        o.address = a.basic + " " + a.details;
        o.location = a.location;
        Contact ct = a.contacts.stream().filter(x -> x.isDefault).findFirst().orElse(a.contacts.get(0));
        o.contactName = ct.name;
        o.contactPhone = ct.phone;
        o.payMethod = method;
        o.expend = total;
        o.couponMoney = off;
        o.reality = total - off;
        o.created = now();
        if (cp != null) { cp.used = true; o.couponId = cp.id; }
        if (o.reality == 0) { o.payStatus = 1; o.payTime = now(); }
        orders.put(o.id, o);
        message(r.u, o, o.payStatus == 1 ? "预约成功：" + when(o) + "，服务券已全额抵扣" : "订单已提交：" + when(o) + "，请在服务开始前完成支付");
        return payData(o);
    }

    private String when(Order o) {
        return categories.get(o.categoryId).getString("categoryName") + " " + LocalDate.ofEpochDay(o.slot / 2) + (o.slot % 2 == 0 ? " 上午" : " 下午");
    }

    /** Payment parameters for the WeChat / Alipay SDKs; an order they leave unpaid stays unpaid. */
    private JSONObject payData(Order o) {
        // fastjson fills the app's Kotlin beans through their constructors: every key must be there.
        JSONObject d = obj("orderId", o.id, "alipay", "", "wexing", obj("package", "", "sign", "", "partnerid", "", "prepayid", "", "noncestr", "", "timestamp", ""));
        if (o.payStatus != 0) return d;
        JSONObject pay = cat.getJSONObject("payment");
        String ts = String.valueOf(now() / 1000), nonce = UUID.randomUUID().toString().replace("-", "");
        if (o.payMethod == 1) {
            TreeMap<String, String> wx = new TreeMap<>();
            wx.put("appid", pay.getString("wechatAppId"));
            wx.put("partnerid", pay.getString("wechatPartnerId"));
            // The prepay id is made up here from the timestamp and nonce; WeChat Pay issues prepay
            // ids only in answer to its own unified-order request, so the WeChat SDK does not know
            // this one.
            wx.put("prepayid", "wx" + ts + nonce.substring(0, 10));
            wx.put("package", "Sign=WXPay");
            wx.put("noncestr", nonce);
            wx.put("timestamp", ts);
            String sign = md5(wx.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue()).collect(Collectors.joining("&")) + "&key=" + signKey).toUpperCase();
            wx.remove("appid");
            JSONObject w = new JSONObject(true);
            w.putAll(wx);
            w.put("sign", sign);
            d.put("wexing", w);
        } else if (o.payMethod == 2) {
            String biz = JSON.toJSONString(obj("out_trade_no", o.id, "total_amount", String.format("%.2f", o.reality),
                    "subject", categories.get(o.categoryId).getString("categoryName"), "product_code", "QUICK_MSECURITY_PAY"));
            // The order string is signed with MD5 over the sign key, whereas Alipay's
            // alipay.trade.app.pay works with RSA or RSA2 signatures, so the Alipay SDK does not
            // take this string as a real payment.
            String s = "app_id=" + pay.getString("alipayAppId") + "&biz_content=" + enc(biz) + "&charset=utf-8&method=alipay.trade.app.pay"
                    + "&sign_type=MD5&timestamp=" + enc(LocalDateTime.now(ZONE).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))) + "&version=1.0";
            d.put("alipay", s + "&sign=" + md5(s + signKey));
        }
        return d;
    }

    private Object repeatPay(Req r) {
        Order o = ownOrder(r);
        if (o.payStatus == 1) throw no("订单已支付");
        if (status(o) != 0) throw no("订单已关闭");
        int method = r.i("payMethod");
        if (method != 1 && method != 2) throw no("请选择支付方式");
        o.payMethod = method;
        return payData(o);
    }

    /** orderStatus filter: 0 paid and waiting or in service, 1 served, 2 waiting for payment, 3 all. */
    private Object orderList(Req r) {
        int f = r.s("orderStatus").isEmpty() ? 3 : r.i("orderStatus");
        List<JSONObject> l = orders.values().stream().filter(o -> o.userId == r.u.id)
                .sorted(Comparator.comparingLong((Order o) -> -o.created)).filter(o -> {
                    int st = status(o);
                    return f == 0 ? o.payStatus == 1 && (st == 0 || st == 4) : f == 1 ? st == 1 : f == 2 ? o.payStatus == 0 && st == 0 : true;
                }).map(o -> {
                    JSONObject c = categories.get(o.categoryId);
                    return obj("orderId", o.id, "categoryType", o.categoryId, "categoryTypeName", c.getString("categoryName"),
                            "categoryDesc", prices.get(o.priceId).getString("priceDesc"), "payMethod", o.payMethod, "payStatus", o.payStatus,
                            "orderStatus", status(o), "orderStart", changeable(o) ? 1 : 0, "orderStartTime", start(o), "orderEndTime", end(o));
                }).collect(Collectors.toList());
        return page(r, l);
    }

    private boolean changeable(Order o) { return status(o) == 0 && now() < start(o) - rules.getIntValue("changeLeadHours") * HOUR; }

    private JSONObject orderDetail(Order o) {
        JSONObject w = workers.get(o.workerUid);
        long start = start(o), setOut = start - rules.getIntValue("setOutLeadMinutes") * 60_000L;
        JSONObject detail = obj("orderId", o.id, "orderStatus", status(o), "orderStart", changeable(o) ? 1 : 0,
                "arriveStatus", o.payStatus == 0 || o.closed >= 0 ? 0 : now() >= start ? 2 : now() >= setOut ? 1 : 0,
                "categoryId", o.categoryId, "categoryPriceId", o.priceId, "orderTimeLength", o.timeLen,
                "orderStartTime", start, "orderEndTime", end(o), "payTime", o.payTime,
                "orderAddress", o.address, "addressLocation", o.location,
                "orderAddressLocation", w.getDoubleValue("longitude") + "," + w.getDoubleValue("latitude"),
                "orderContacts", o.contactName, "orderContactsNumber", o.contactPhone,
                "expendMoney", o.expend, "couponsMoney", o.couponMoney, "realityMoney", o.reality);
        List<Order> rated = orders.values().stream().filter(x -> x.workerUid == o.workerUid && x.commentId != 0).collect(Collectors.toList());
        double score = (w.getDoubleValue("score") * w.getIntValue("ratings") + rated.stream().mapToInt(x -> x.score).sum())
                / Math.max(1, w.getIntValue("ratings") + rated.size());
        long served = orders.values().stream().filter(x -> x.workerUid == o.workerUid && status(x) == 1).count();
        JSONObject info = obj("serveUid", o.workerUid, "serveName", w.getString("serveName"), "phone", w.getString("phone"),
                "score", Math.round(score * 10) / 10.0, "orderCount", String.valueOf(w.getIntValue("orderCount") + served));
        JSONObject eval = obj("commentId", o.commentId, "score", o.score, "commentName", o.commentName, "content", o.content);
        return obj("detail", detail, "info", info, "evaluation", eval);
    }

    private Object cancelOrder(Req r) {
        Order o = ownOrder(r);
        if (status(o) != 0) throw no("订单当前状态不可取消");
        close(o, o.payStatus == 1 ? 2 : 3, "订单 " + o.id + " 已取消" + (o.payStatus == 1 ? "，已付金额 " + o.reality + " 元将原路退回" : ""));
        return null;
    }

    /** orderStartTime "yyyy-MM-dd HH:mm:ss" (before 12:00 = morning) or a bare date (first free half). */
    private Object updateOrder(Req r) {
        Order o = ownOrder(r);
        if (!changeable(o)) throw no("距服务开始不足" + rules.getIntValue("changeLeadHours") + "小时，不可修改时间");
        String[] t = r.s("orderStartTime").split(" ");
        List<Long> tries = new ArrayList<>();
        try {
            long first = LocalDate.parse(t[0]).toEpochDay() * 2;
            if (t.length > 1) tries.add(first + (LocalTime.parse(t[1]).getHour() < 12 ? 0 : 1));
            else { tries.add(first); tries.add(first + 1); }
        } catch (RuntimeException e) { throw no("请选择服务日期"); }
        List<JSONObject> near = nearWorkers(lngLat(o.location));
        if (near.remove(workers.get(o.workerUid))) near.add(0, workers.get(o.workerUid));
        for (long slot : tries) {
            JSONObject w = bookable(slot) ? pickWorker(near, slot, halves(o.timeLen), o) : null;
            if (w == null) continue;
            o.slot = slot;
            o.workerUid = w.getIntValue("serveUid");
            message(r.u, o, "订单 " + o.id + " 服务时间已改为 " + when(o));
            return null;
        }
        throw no("该时段已约满，请选择其他时间");
    }

    private Order ownOrder(Req r) {
        Order o = orders.get(r.s("orderId"));
        if (o == null || o.userId != r.u.id) throw no("订单不存在");
        return o;
    }

    /** type 1: first rating (score, tags, content); type 2: the additional comment. */
    private Object commentAdd(Req r) {
        Order o = ownOrder(r);
        if (status(o) != 1) throw no("服务完成后才能评价");
        if (!r.s("serveUid").isEmpty() && r.i("serveUid") != o.workerUid) throw no("服务人员与订单不符");
        if (r.s("type").equals("1")) {
            if (o.commentId != 0) throw no("该订单已评价");
            int score = r.i("score");
            if (score < 1 || score > 5) throw no("请选择评分");
            o.commentId = ++seq;
            o.score = score;
            o.commentName = r.s("commentName");
            o.content = r.s("content");
        } else if (r.s("type").equals("2")) {
            if (o.commentId == 0) throw no("请先评价");
            if (!o.content.isEmpty()) throw no("该订单已追加过评价");
            if (r.s("content").isEmpty()) throw no("请输入评价内容");
            o.content = r.s("content");
        } else throw no("不支持的评价类型");
        return obj("commentId", o.commentId);
    }

    private Object commentTags(Req r) {
        List<List<JSONObject>> l = new ArrayList<>();
        for (Object g : cat.getJSONArray("commentTags"))
            l.add(((JSONArray) g).stream().map(n -> obj("commentName", n)).collect(Collectors.toList()));
        return obj("list", l);
    }

    private Object complaint(Req r) {
        Order o = ownOrder(r);
        if (status(o) != 1) throw no("服务完成后才能投诉");
        if (o.complained) throw no("该订单已投诉，请耐心等待客服联系");
        if (r.s("content").isEmpty()) throw no("请填写联系电话");
        o.complained = true;
        System.out.println("[complaint] order " + o.id + " worker " + o.workerUid + " by user " + r.u.id
                + ": contact " + r.s("name") + " " + r.s("content"));
        return null;
    }

    // ---------------------------------------------------------------- coupons

    private void grant(User u, JSONObject kind) {
        Coupon c = new Coupon();
        c.id = ++seq;
        c.userId = u.id;
        c.kind = kind;
        c.valid = now();
        c.useless = LocalDate.now(ZONE).plusDays(kind.getIntValue("validDays")).atTime(23, 59, 59).atZone(ZONE).toInstant().toEpochMilli();
        coupons.put(c.id, c);
    }

    private boolean usable(Coupon c, int categoryId, double price) {
        int cc = c.kind.getIntValue("categoryId");
        return !c.used && now() >= c.valid && now() <= c.useless && (cc == 0 || cc == categoryId)
                && c.kind.getDoubleValue("couponsDecon") <= price;
    }

    /** The coupon that takes most off this price, and what is left to pay. */
    private Object bestCoupon(Req r) {
        JSONObject p = prices.get(r.i("categoryPriceId"));
        if (p == null) throw no("请选择服务时长");
        double price = p.getDoubleValue("price");
        Coupon best = coupons.values().stream().filter(c -> c.userId == r.u.id && usable(c, p.getIntValue("categoryId"), price))
                .max(Comparator.comparingDouble((Coupon c) -> c.kind.getDoubleValue("couponsMoney")).thenComparingLong(c -> -c.useless)).orElse(null);
        double off = best == null ? 0 : Math.min(price, best.kind.getDoubleValue("couponsMoney"));
        return obj("userCouponsId", best == null ? 0 : best.id, "couponsMoney", off, "deductionMoney", price - off);
    }

    private Object couponList(Req r) {
        List<JSONObject> l = coupons.values().stream().filter(c -> c.userId == r.u.id && !c.used && now() <= c.useless)
                .sorted(Comparator.comparingLong(c -> c.useless)).map(c -> {
                    JSONObject k = c.kind, cat0 = categories.get(k.getIntValue("categoryId"));
                    return obj("userConponsId", c.id, "couponsName", k.getString("couponsName"), "coupronsType", k.getIntValue("coupronsType"),
                            "categoryTypeName", cat0 == null ? "" : cat0.getString("categoryName"),
                            "couponsMoney", k.getDoubleValue("couponsMoney"), "couponsDecon", k.getDoubleValue("couponsDecon"),
                            "validTime", c.valid, "uselessTime", c.useless,
                            "coupronsDistrictProvince", k.getIntValue("coupronsDistrictProvince"), "coupronsDistrictCity", k.getIntValue("coupronsDistrictCity"),
                            "coupronsDistrictAreas", k.getIntValue("coupronsDistrictAreas"), "coupronsDistrictName", k.getString("coupronsDistrictName"));
                }).collect(Collectors.toList());
        return page(r, l);
    }

    private Object redeemCoupon(Req r) {
        JSONObject kind = objs(cat.getJSONArray("couponKinds")).stream().filter(k -> k.getString("code").equalsIgnoreCase(r.s("code")))
                .findFirst().orElseThrow(() -> no("兑换码无效"));
        if (coupons.values().stream().anyMatch(c -> c.userId == r.u.id && c.kind == kind)) throw no("您已领取过该优惠券");
        grant(r.u, kind);
        return null;
    }

    // ---------------------------------------------------------------- feedback, notices, messages, pages

    private Object addFeedback(Req r) {
        String text = r.s("content");
        if (text.isEmpty() || text.length() > 140) throw no("请输入1-140字的反馈内容");
        int fid = r.s("feedbackId").isEmpty() ? 0 : r.i("feedbackId");
        if (fid != 0 && fid != r.u.feedbackId) throw no("反馈会话不存在");
        if (r.u.feedbackId == 0) r.u.feedbackId = ++seq;
        r.u.feedback.add(obj("type", "1", "message", text, "sendTime", now()));
        if (r.u.feedback.size() == 1) r.u.feedback.add(obj("type", "2", "message", cat.getString("feedbackReply"), "sendTime", now() + 1));
        System.out.println("[feedback] user " + r.u.id + " (thread " + r.u.feedbackId + "): " + text);
        return obj("feedBackId", r.u.feedbackId);
    }

    /** noticeType 1: phone confirmation, 2: message push; status 1 on, 0 off. */
    private Object setNotice(Req r) {
        int type = r.i("noticeType"), st = r.i("status");
        if ((type != 1 && type != 2) || (st != 0 && st != 1)) throw no("参数错误");
        if (type == 1) r.u.phoneConfirm = st == 1; else r.u.messagePush = st == 1;
        return null;
    }

    private void message(User u, Order o, String text) {
        if (u != null) u.messages.add(msg(1, text, now(), o.id, ""));
    }

    private JSONObject msg(int type, String text, long time, String orderId, String format) {
        return obj("messageType", type, "messageTypeName", cat.getJSONObject("messageTypeNames").getString(String.valueOf(type)),
                "messageContent", text, "messageFormat", format, "createTime", time, "orderid", orderId, "display_status", 1);
    }

    /** messageType "" all, "0" system, "1" this user's order messages, "2" campaigns; newest first. */
    private Object messages(Req r) {
        List<JSONObject> all = new ArrayList<>(r.u.messages);
        for (JSONObject m : objs(cat.getJSONArray("messages"))) {
            int t = m.getIntValue("messageType");
            String format = t == 2 ? JSON.toJSONString(obj("imageUrl", m.getString("imageUrl"), "addressUrl", m.getString("addressUrl"))) : "";
            all.add(msg(t, m.getString("messageContent"), started + m.getLongValue("offsetHours") * HOUR, "", format));
        }
        String type = r.s("messageType");
        return page(r, all.stream().filter(m -> type.isEmpty() || type.equals(m.getString("messageType")))
                .sorted(Comparator.comparingLong(m -> -m.getLongValue("createTime"))).collect(Collectors.toList()));
    }

    /** Campaigns under way, latest first. */
    private Object campaigns(Req r) {
        List<JSONObject> l = objs(cat.getJSONArray("campaigns")).stream().map(c -> obj("title", c.getString("title"),
                "description", c.getString("description"), "coverPicture", c.getString("coverPicture"), "url", c.getString("url"),
                "beginTime", started + c.getLongValue("beginOffsetDays") * DAY, "endTime", started + c.getLongValue("endOffsetDays") * DAY))
                .filter(c -> c.getLongValue("beginTime") <= now() && c.getLongValue("endTime") >= now())
                .sorted(Comparator.comparingLong(c -> -c.getLongValue("beginTime"))).collect(Collectors.toList());
        return page(r, l);
    }

    private Object infoList(Req r) {
        List<JSONObject> l = objs(cat.getJSONArray("infoPages")).stream().map(i -> obj("id", i.getInteger("id"),
                "infoType", i.getInteger("infoType"), "infoUrl", i.getString("infoUrl"), "infoContent", i.getString("infoContent"),
                "createTime", started, "updateTime", started)).collect(Collectors.toList());
        return obj("list", l);
    }

    // ---------------------------------------------------------------- socket server

    /** CONNECT dispatcher.app.example:443, then TLS as that host; the requests inside go to the HTTP server. */
    private void tunnel(Socket c) {
        try (Socket in = c; Socket up = new Socket(InetAddress.getByName("127.0.0.1"), getPort())) {
            StringBuilder head = new StringBuilder();
            InputStream raw = in.getInputStream();
            for (int b; !head.toString().endsWith("\r\n\r\n") && (b = raw.read()) != -1; ) head.append((char) b);
            if (!head.toString().startsWith("CONNECT dispatcher.app.example:")) return;
            in.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            in.getOutputStream().flush();
            SSLSocket s = (SSLSocket) tlsContext.getSocketFactory().createSocket(in, null, in.getPort(), false);
            s.setUseClientMode(false);
            tunnelled.add(up.getLocalPort());
            try {
                pool.execute(() -> pump(up, s));
                pump(s, up);
            } finally {
                tunnelled.remove(up.getLocalPort());
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    private static void pump(Socket from, Socket to) {
        try {
            InputStream i = from.getInputStream();
            OutputStream o = to.getOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = i.read(buf)) != -1; ) { o.write(buf, 0, n); o.flush(); }
        } catch (IOException ignored) {
        } finally {
            try { to.close(); } catch (IOException ignored) { }
        }
    }

    /** Accepts connections until the server socket closes, handing each to serve on this thread. */
    private void acceptLoop(ServerSocket server, Consumer<Socket> serve) {
        while (!server.isClosed()) {
            try {
                serve.accept(server.accept());
            } catch (IOException e) {
                if (!server.isClosed()) e.printStackTrace();
            }
        }
    }

    /** The client writes bare JSON objects (MessageData, no delimiter): split them by brace depth. */
    private void serveSocket(Socket c) {
        System.out.println("[socket] connected " + c.getRemoteSocketAddress());
        try (Socket s = c; InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream()) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            int depth = 0, b;
            boolean str = false, esc = false;
            while ((b = in.read()) != -1) {
                if (depth == 0 && b != '{') continue;
                buf.write(b);
                if (str) {
                    if (esc) esc = false; else if (b == '\\') esc = true; else if (b == '"') str = false;
                } else if (b == '"') str = true;
                else if (b == '{') depth++;
                else if (b == '}' && --depth == 0) {
                    String reply = onMessage(new String(buf.toByteArray(), StandardCharsets.UTF_8));
                    buf.reset();
                    out.write(reply.getBytes(StandardCharsets.UTF_8));
                    out.flush();
                }
            }
        } catch (IOException ignored) {
        } finally {
            clients.remove(c);
            System.out.println("[socket] closed " + c.getRemoteSocketAddress());
        }
    }

    private String onMessage(String text) {
        String type = "?", clientId = "", status;
        try {
            JSONObject m = JSON.parseObject(text);
            type = m.getString("type");
            clientId = m.getString("clientId") == null ? "" : m.getString("clientId");
            JSONObject d = m.getJSONObject("data");
            String pwd = d == null ? "" : d.getString("password");
            User u;
            synchronized (this) { u = clientId.matches("\\d+") ? users.get(Integer.parseInt(clientId)) : null; }
            boolean ok = u != null && md5(clientId + salt).equalsIgnoreCase(pwd);
            status = ok ? "ok" : "refused";
            System.out.println("[socket] " + type + " from user " + clientId + (u == null ? " (unknown)" : " (" + u.phone + ")") + ": " + status);
        } catch (RuntimeException e) {
            status = "bad message";
            System.out.println("[socket] unreadable message: " + text);
        }
        return JSON.toJSONString(obj("type", "PING".equals(type) ? "PONG" : type, "clientId", clientId, "data", obj("status", status)));
    }

    // ---------------------------------------------------------------- helpers

    /** The clock; tests move it on with the system property stub.clockOffsetMs (read at each call). */
    private static long now() { return System.currentTimeMillis() + Long.getLong("stub.clockOffsetMs", 0L); }

    private static Refused no(String msg) { return new Refused(1, msg); }

    private static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject(true);
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o;
    }

    private static List<JSONObject> objs(JSONArray a) {
        List<JSONObject> l = new ArrayList<>();
        if (a != null) for (int i = 0; i < a.size(); i++) l.add(a.getJSONObject(i));
        return l;
    }

    /** currentPage/pageSize as the refresher sends them; without them, the whole list. */
    private static JSONObject page(Req r, List<JSONObject> all) {
        int size = r.s("pageSize").isEmpty() ? Math.max(1, all.size()) : Math.max(1, r.i("pageSize"));
        int cur = r.s("currentPage").isEmpty() ? 1 : Math.max(1, r.i("currentPage"));
        int from = (int) Math.min(all.size(), (long) (cur - 1) * size), to = Math.min(all.size(), from + size);
        return obj("list", new ArrayList<>(all.subList(from, to)));
    }

    private static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            if (kv.isEmpty()) continue;
            int i = kv.indexOf('=');
            try {
                into.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), "UTF-8"), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
            } catch (IOException | IllegalArgumentException e) {
                throw new IllegalArgumentException("bad form field " + kv, e);
            }
        }
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, b.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(b); }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
        return out.toByteArray();
    }

    private static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", x));
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
    }

    private static String enc(String s) {
        try { return URLEncoder.encode(s, "UTF-8"); } catch (IOException e) { throw new IllegalStateException(e); }
    }

    private static String xml(String s) { return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;"); }
}
