// Plain stand-in of the publisher's account server (the one GBHttpHelper talks to), for runs and
// tests on this machine: games, accounts, sessions, orders and phone codes are kept in memory,
// and every answer is computed from the request. Mails and text messages are not sent; they are
// printed and kept so a run or test can read them.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Endpoints (form parameters, JSON answers with "code", 0 = done, and "message"):
 * /sdk/before_init, /sdk/init, /sdk/login, /sdk/register, /sdk/guest, /sdk/facebook,
 * /sdk/find_password, /sdk/update_password, /sdk/bind, /sdk/personal_info, /sdk/refresh_token,
 * /sdk/send_phone, /sdk/verify_phone, /sdk/push_server, /sdk/order_id, /sdk/verify_order,
 * /sdk/af_event; and HTML pages /page/notice, /page/fans, /page/member_rules,
 * /page/customer_service, /page/third_pay.
 */
public class AccountServer {

    public static final int DEFAULT_PORT = 18081;

    private static final class Account {
        String uid;
        String name;
        String email = "";
        String password;
        String deviceId;
        String fbId;
        String phone = "";
        String mobile = "";
        String serverId = "";
        boolean stored;
    }

    private static final class Session {
        Account account;
        String gameCode;
        long expiresAt;
    }

    private static final class Order {
        String id;
        String uid;
        String sku;
        String amount;
        boolean debug;
        boolean verified;
        String storeOrderId;
    }

    private final HttpServer server;
    private final int tokenLifetime;
    private final SecureRandom random = new SecureRandom();

    private final Map<String, String[]> games = new HashMap<String, String[]>();
    private final Map<String, String> accessTokens = new HashMap<String, String>();
    private final Map<String, Account> byEmail = new HashMap<String, Account>();
    private final Map<String, Account> byDevice = new HashMap<String, Account>();
    private final Map<String, Account> byFacebook = new HashMap<String, Account>();
    private final Map<String, Session> sessions = new HashMap<String, Session>();
    private final Map<String, Order> orders = new HashMap<String, Order>();
    private final Map<String, String[]> phoneCodes = new HashMap<String, String[]>();
    private final Map<String, String> mailedPasswords = new HashMap<String, String>();
    private final List<String> afEvents = new ArrayList<String>();
    private int nextUid = 100001;
    private int nextOrder = 1;

    public AccountServer(int port) throws IOException {
        this(port, 3600);
    }

    /** @param tokenLifetimeSeconds how long a session token works */
    public AccountServer(int port, int tokenLifetimeSeconds) throws IOException {
        this.tokenLifetime = tokenLifetimeSeconds;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** A game that may init: its client id, secret and game code. */
    public synchronized void addGame(String clientId, String clientSecret, String gameCode) {
        games.put(clientId, new String[]{clientSecret, gameCode});
    }

    /** An e-mail member; returns the user id. */
    public synchronized String addMember(String email, String password) {
        Account account = newAccount(email);
        account.email = email;
        account.password = password;
        byEmail.put(email.toLowerCase(), account);
        return account.uid;
    }

    /** Whether this session token still works. */
    public synchronized boolean hasSession(String token) {
        return session(token) != null;
    }

    /** The code last texted for this user's phone, or null. */
    public synchronized String sentPhoneCode(String uid) {
        String[] pending = phoneCodes.get(uid);
        return pending == null ? null : pending[2];
    }

    /** The new password last mailed to this address, or null. */
    public synchronized String mailedPassword(String email) {
        return mailedPasswords.get(email.toLowerCase());
    }

    /** Events received by /sdk/af_event, as "gameCode/deviceId/event". */
    public synchronized List<String> getAfEvents() {
        return new ArrayList<String>(afEvents);
    }

    // ------------------------------------------------------------------ HTTP

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> p = parse(exchange.getRequestURI().getRawQuery());
        p.putAll(parse(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)));
        String host = exchange.getRequestHeaders().getFirst("Host");
        String base = "http://" + (host != null ? host : "127.0.0.1:" + getPort());
        String body;
        String type;
        synchronized (this) {
            if (path.startsWith("/page/")) {
                body = page(path.substring(6), p);
                type = "text/html; charset=utf-8";
            } else {
                body = answer(path, p, base);
                type = "application/json; charset=utf-8";
            }
        }
        System.out.println("AccountServer " + path + " " + (path.startsWith("/page/") ? "page" : body));
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static Map<String, String> parse(String form) throws UnsupportedEncodingException {
        Map<String, String> map = new HashMap<String, String>();
        if (form == null || form.isEmpty()) {
            return map;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return map;
    }

    // ------------------------------------------------------------------ answers

    private String answer(String path, Map<String, String> p, String base) {
        if (path.equals("/sdk/before_init")) {
            String game = enc(get(p, "game_code"));
            return json(0, "ok", "agree_book_1", "《" + get(p, "game_code") + " 會員服務條款》"
                            + "遊戲帳號僅供本人使用，請妥善保管帳號與密碼；違反遊戲規範者將停權處理。",
                    "agree_book_2", "《隱私權政策》我們只為提供遊戲服務而蒐集您的帳號、裝置與交易資料，"
                            + "不會提供給第三方。",
                    "notice_url", base + "/page/notice?game_code=" + game,
                    "fans_url", base + "/page/fans?game_code=" + game,
                    "mem_rule_url", base + "/page/member_rules?game_code=" + game,
                    "customer_service_url", base + "/page/customer_service?game_code=" + game,
                    "third_pay_url", base + "/page/third_pay?game_code=" + game);
        }
        if (path.equals("/sdk/init")) {
            String[] game = games.get(get(p, "client_id"));
            if (game == null) {
                return json(1001, "無效的 client id");
            }
            if (!game[0].equals(get(p, "client_secret"))) {
                return json(1002, "client secret 錯誤");
            }
            if (!game[1].equals(get(p, "game_code"))) {
                return json(1003, "遊戲代碼與 client id 不符");
            }
            String accessToken = newToken();
            accessTokens.put(accessToken, game[1]);
            return json(0, "初始化成功", "access_token", accessToken);
        }
        if (path.equals("/sdk/af_event")) {
            afEvents.add(get(p, "game_code") + "/" + get(p, "device_id") + "/" + get(p, "event"));
            return json(0, "ok");
        }
        String gameCode = accessTokens.get(get(p, "access_token"));
        if (gameCode == null) {
            return json(1010, "尚未初始化");
        }
        if (path.equals("/sdk/login")) {
            Account account = byEmail.get(get(p, "email").toLowerCase());
            if (account == null) {
                return json(1101, "此電子信箱尚未註冊");
            }
            if (!account.password.equals(get(p, "password"))) {
                return json(1102, "密碼錯誤");
            }
            return login(account, gameCode, "登入成功");
        }
        if (path.equals("/sdk/register")) {
            String email = get(p, "email");
            if (email.isEmpty() || get(p, "password").isEmpty()) {
                return json(1104, "請輸入帳號或密碼");
            }
            if (byEmail.containsKey(email.toLowerCase())) {
                return json(1103, "此電子信箱已被註冊");
            }
            addMember(email, get(p, "password"));
            return login(byEmail.get(email.toLowerCase()), gameCode, "註冊成功");
        }
        if (path.equals("/sdk/guest")) {
            String device = get(p, "device_id");
            if (device.isEmpty()) {
                return json(1104, "缺少裝置識別碼");
            }
            Account account = byDevice.get(device);
            if (account == null) {
                account = newAccount(null);
                account.name = "guest_" + account.uid;
                account.deviceId = device;
                byDevice.put(device, account);
            }
            return login(account, gameCode, "遊客登入成功");
        }
        if (path.equals("/sdk/facebook")) {
            String fbId = get(p, "fb_id");
            if (fbId.isEmpty()) {
                return json(1104, "缺少 Facebook 帳號");
            }
            Account account = byFacebook.get(fbId);
            if (account == null) {
                account = newAccount(get(p, "fb_name").isEmpty() ? "fb_" + fbId : get(p, "fb_name"));
                account.fbId = fbId;
                byFacebook.put(fbId, account);
            }
            return login(account, gameCode, "Facebook 登入成功");
        }
        if (path.equals("/sdk/find_password")) {
            Account account = byEmail.get(get(p, "email").toLowerCase());
            if (account == null) {
                return json(1101, "此電子信箱尚未註冊");
            }
            account.password = newPassword();
            mailedPasswords.put(account.email.toLowerCase(), account.password);
            System.out.println("AccountServer mail to " + account.email + ": new password "
                    + account.password);
            return json(0, "新密碼已寄至 " + account.email);
        }
        Session session = session(get(p, "token"));
        if (session == null) {
            return json(1201, "登入已失效，請重新登入");
        }
        Account account = session.account;
        if (path.equals("/sdk/refresh_token")) {
            sessions.remove(get(p, "token"));
            return login(account, gameCode, "token 已更新");
        }
        if (path.equals("/sdk/update_password")) {
            if (account.password == null) {
                return json(1105, "此帳號沒有密碼可修改");
            }
            if (!account.password.equals(get(p, "old_password"))) {
                return json(1102, "原密碼錯誤");
            }
            if (get(p, "new_password").isEmpty()) {
                return json(1104, "新密碼不能為空");
            }
            account.password = get(p, "new_password");
            return json(0, "密碼修改成功");
        }
        if (path.equals("/sdk/bind")) {
            String email = get(p, "email");
            if (account.deviceId == null) {
                return json(1106, "此帳號已是會員");
            }
            if (email.isEmpty() || get(p, "password").isEmpty()) {
                return json(1104, "請輸入帳號或密碼");
            }
            if (byEmail.containsKey(email.toLowerCase())) {
                return json(1103, "此電子信箱已被註冊");
            }
            byDevice.remove(account.deviceId);
            account.deviceId = null;
            account.name = email;
            account.email = email;
            account.password = get(p, "password");
            byEmail.put(email.toLowerCase(), account);
            return json(0, "綁定成功", "user_name", email);
        }
        if (path.equals("/sdk/personal_info")) {
            return json(0, "ok", "uid", account.uid, "acc_id", account.name, "acc_name", "",
                    "acc_birthday", "", "acc_email", account.email, "acc_id_no", "",
                    "acc_phone", account.phone, "acc_mobile", account.mobile,
                    "stored_flag", account.stored ? "1" : "0");
        }
        if (path.equals("/sdk/send_phone") || path.equals("/sdk/verify_phone")) {
            if (!account.uid.equals(get(p, "uid")) || !account.name.equals(get(p, "acc_id"))) {
                return json(1202, "帳號資料不符");
            }
            String phone = get(p, "phone");
            if (!phone.matches("[0-9]{6,15}") || get(p, "country_code").isEmpty()) {
                return json(1203, "手機號碼格式錯誤");
            }
            if (path.equals("/sdk/send_phone")) {
                String code = String.valueOf(100000 + random.nextInt(900000));
                phoneCodes.put(account.uid, new String[]{get(p, "country_code"), phone, code});
                System.out.println("AccountServer text to " + get(p, "country_code") + " " + phone
                        + ": code " + code);
                return json(0, "驗證碼已發送");
            }
            String[] pending = phoneCodes.get(account.uid);
            if (pending == null || !pending[0].equals(get(p, "country_code"))
                    || !pending[1].equals(phone) || !pending[2].equals(get(p, "code"))) {
                return json(1204, "驗證碼錯誤");
            }
            phoneCodes.remove(account.uid);
            account.phone = pending[0] + " " + phone;
            account.mobile = phone;
            return json(0, "手機綁定成功");
        }
        if (path.equals("/sdk/push_server")) {
            if (get(p, "server_id").isEmpty()) {
                return json(1104, "缺少伺服器編號");
            }
            account.serverId = get(p, "server_id");
            return json(0, "ok", "server_id", account.serverId);
        }
        if (path.equals("/sdk/order_id")) {
            if (get(p, "sku").isEmpty()) {
                return json(1104, "缺少商品編號");
            }
            Order order = new Order();
            order.id = gameCode + "-" + account.uid + "-" + (nextOrder++);
            order.uid = account.uid;
            order.sku = get(p, "sku");
            order.amount = get(p, "amount");
            order.debug = Boolean.parseBoolean(get(p, "debug_mode"));
            orders.put(order.id, order);
            return json(0, "ok", "nortalio_order_id", order.id);
        }
        if (path.equals("/sdk/verify_order")) {
            Order order = orders.get(get(p, "nortalio_order_id"));
            if (order == null) {
                return json(1301, "查無此訂單");
            }
            if (!order.uid.equals(account.uid)) {
                return json(1302, "訂單不屬於此帳號");
            }
            if (!order.sku.equals(get(p, "sku"))) {
                return json(1303, "購買的商品與訂單不符");
            }
            if (get(p, "purchase_token").isEmpty()) {
                return json(1304, "缺少購買憑證");
            }
            if (order.verified) {
                return json(1305, "此訂單已驗證");
            }
            order.verified = true;
            order.storeOrderId = get(p, "google_order_id");
            account.stored = true;
            return json(0, "訂單驗證成功", "nortalio_order_id", order.id);
        }
        return null;
    }

    private String login(Account account, String gameCode, String message) {
        String token = newToken();
        Session session = new Session();
        session.account = account;
        session.gameCode = gameCode;
        session.expiresAt = System.currentTimeMillis() + tokenLifetime * 1000L;
        sessions.put(token, session);
        String time = String.valueOf(System.currentTimeMillis() / 1000);
        String sign = md5(account.uid + token + time + gameCode);
        return json(0, message, "user_id", account.uid, "user_name", account.name, "token", token,
                "sign", sign, "time", time, "expires_in", tokenLifetime);
    }

    private Session session(String token) {
        Session session = token == null ? null : sessions.get(token);
        if (session != null && session.expiresAt < System.currentTimeMillis()) {
            sessions.remove(token);
            return null;
        }
        return session;
    }

    private Account newAccount(String name) {
        Account account = new Account();
        account.uid = String.valueOf(nextUid++);
        account.name = name;
        return account;
    }

    private String newToken() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    private String newPassword() {
        String chars = "abcdefghjkmnpqrstuvwxyz23456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            sb.append(chars.charAt(random.nextInt(chars.length())));
        }
        return sb.toString();
    }

    // ------------------------------------------------------------------ pages

    private static String page(String name, Map<String, String> p) {
        String title;
        if (name.equals("notice")) {
            title = "最新公告";
        } else if (name.equals("fans")) {
            title = "粉絲專頁";
        } else if (name.equals("member_rules")) {
            title = "會員條款";
        } else if (name.equals("customer_service")) {
            title = "客服中心";
        } else if (name.equals("third_pay")) {
            title = "儲值中心";
        } else {
            return null;
        }
        StringBuilder sb = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>")
                .append(title).append("</title></head><body><h1>").append(title).append("</h1><ul>");
        for (Map.Entry<String, String> e : p.entrySet()) {
            sb.append("<li>").append(html(e.getKey())).append(": ").append(html(e.getValue()))
                    .append("</li>");
        }
        return sb.append("</ul></body></html>").toString();
    }

    // ------------------------------------------------------------------ helpers

    private static String get(Map<String, String> p, String key) {
        String value = p.get(key);
        return value == null ? "" : value.trim();
    }

    private static String enc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** {"code":code,"message":message, key: value ...}; values are strings, numbers or booleans. */
    private static String json(int code, String message, Object... keyValues) {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        map.put("code", code);
        map.put("message", message);
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, Object> e : map.entrySet()) {
            if (sb.length() > 1) {
                sb.append(',');
            }
            sb.append(quote(e.getKey())).append(':');
            Object v = e.getValue();
            sb.append(v instanceof Number || v instanceof Boolean ? String.valueOf(v)
                    : quote(String.valueOf(v)));
        }
        return sb.append('}').toString();
    }

    private static String quote(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.append('"').toString();
    }

    /**
     * AccountServer [port] [clientId:clientSecret:gameCode ...]. Without games, the credentials
     * of the SDK's demo screen (MainAc) and of the Heima channel (HMSDKInstance) may init.
     */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        AccountServer server = new AccountServer(port);
        for (int i = 1; i < args.length; i++) {
            String[] game = args[i].split(":", 3);
            server.addGame(game[0], game[1], game[2]);
        }
        if (args.length < 2) {
            server.addGame("YOUR_APP_CLIENT_ID", "YOUR_APP_CLIENT_SECRET", "KWU");
            server.addGame("YOUR_CLIENT_ID", "YOUR_CLIENT_SECRET", "YOUR_GAME_CODE");
        }
        server.start();
        System.out.println("AccountServer listening on http://127.0.0.1:" + server.getPort());
    }
}
