/* Stand-in for the SDK's server (platform, pay, collector and account hosts); its rules are in the class comment. */
package com.dorrevik.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * Stand-in for the game platform's server (API host platform.example, pay host payment.example,
 * collector.example, account.example and the Weibo sign-in page on oauth.provider.example). It is a
 * JDK com.sun.net.httpserver server on port 80 of whatever address the hosts file (stubs/hosts,
 * -Djdk.net.hosts.file) gives platform.example, one server for every host; the Host header tells
 * hosts apart. Every answer is computed from the request and the in-memory state below; the wire
 * format is the one ResponseParser reads. The handlers live in
 * InitApi (getso, init, checkUpdate, files), UserApi (accounts, login, register, captcha, OAuth,
 * web pages), MessageApi (announcements, messages, collector) and PayApi (consume page, pay-async).
 *
 * <p>Rules (msg_code 2000 = success; other codes are answered with a msg_desc):
 * <ul>
 * <li>getso: sov = the version scanned from libdcn_dynamic.so (bytes after "DCN_DYNAMIC_VERSION="
 * up to NUL; the file is looked up in the java.library.path dirs, then target/native), so_url =
 * http://platform.example/so/libdcn_dynamic.so (served, Range aware), so_md5 = md5 of the file (of one zero byte with {@link #wrongSoMd5}).
 * appid {@link #APPID_SERVER_DOWN} -> 5000 with a "server down" msg_desc; no .so file -> 5001.</li>
 * <li>init: sov, pkg_sig_valid 1, msg_loop_action (fqcy_msg 5, fqcy_ann 60, fqcy_url
 * "http://platform.example/"), reg_limit (name 4-20, password 6-16, no Chinese), advs (ids 1-3 for
 * trigger points 1, 2, 4), third_logins types 1-4 (type 4 url = the Weibo page), third_regists
 * types 1-3, frequency_limits (sms and email: 5 sends per 60 s per phone/address, enforced with
 * 4029). appid {@link #APPID_BAD_SIGNATURE} -> 5004 "signature not valid" carrying the update fields
 * of the official APK (version_code, version_name, download_url, force 1, msg, size, time).</li>
 * <li>checkUpdate: an update (the fields above, force = {@link #forceUpdate}) when game_version is below
 * {@link #latestVersionCode} (0 after reset: no update), else {"msg_code":2000,"msg_desc":""}. The APK
 * (http://platform.example/download/...apk) is {@link #apkBytes}, with Content-Length and 206 for
 * Range ({@link #ignoreRange} answers 200 with the whole file instead, as servers without Range do;
 * {@link #chunked} sends it chunked, with no Content-Length).</li>
 * <li>Accounts: login identifies by user name, phone or e-mail; info = sdkEncrypt("account&
 * SHA256HEX(pw)&emi") reversed (hex, XOR "dcn-encrypt"). A non-empty hash must match (4002
 * "账号或密码错误"); else the emi must be the member's (4002). A login identifier in
 * {@link #captchaAccounts} or starting with "captcha" needs a captcha: without the right vcode the
 * answer is 2001 + vcode_url (a wrong one 2001 + a new vcode_url). A user name in
 * {@link #passwordChangeAccounts} or starting with "3048" gets 3048 (change the password) after a right
 * password. Each login gives a new access_token; logout ends it; a dead token gets 4003
 * {@link #TOKEN_ERROR}. The emi stays the member's for quick logins.</li>
 * <li>sendSms (action 1 register: the phone must be free, 4004; action 2 login) and sendEmail store
 * a random 6-digit code in {@link #smsCodes} / {@link #emailCodes} (the "message"). The e-mail also
 * holds a confirm link (api/common/confirmEmail?email=&code=) that adds the address to
 * {@link #confirmedEmails}. loginPhone (info "phone&code") needs the phone's code, creates the
 * member on a first login, and asks a captcha for a phone in captchaAccounts. verifyRegisterAccount
 * registers a phone (its SMS code) or an e-mail (confirmed, or its code as vcode) and answers the
 * member with flow_path "login". A wrong SMS/e-mail code gets 4005. regByUsername checks the reg_limit rules and the md5 checksum.
 * checkRegAccountValid: type 1 name, 2 phone, 3 e-mail; 4004 when taken, 4001 when malformed.</li>
 * <li>remark (POST) sets the member's remark (success 1); for a member whose user name starts with
 * "captcha" (or is in captchaAccounts) it first needs a captcha like login. getRemark answers data
 * for the known mids of idInfos.</li>
 * <li>Captcha: vcode_url = http://platform.example/api/common/vcode?key=...; each fetch makes 8
 * labels and a new 4-character code from them ({@link #captchaCodes}, {@link #lastCaptchaCode}).</li>
 * <li>oauth/qq and oauth/sina callback.html: one member per provider + openid (else access_token),
 * made on the first call (user name qq_/wb_ + mid, a generated password sent as "password"). An
 * openid in {@link #passwordChangeOpenIds} or starting with "3048" gets 3048. The Weibo page
 * (http://oauth.provider.example/weibo/authorize.html) links to
 * http://platform.example/login/intercept?login=weibo&msg_code=2000&openid=..&nick=..&gender=..
 * with an openid derived from the request's di.</li>
 * <li>UserTO answers: memberId/mid, username, nickname (URL-encoded), access_token, emi, umid and
 * phone only with a phone, is_bind_num, vip, grade, gender, avatar, created_date, last_login_time, menus
 * (trigger 1 float menu, 2 exit dialog, 4 member centre; actions 3 and 6 for messages/settings, a
 * float-menu action 7 without url for a feature not open yet) and
 * drogue (all seven in parser order). Every picture is a generated PNG under /img/.</li>
 * <li>list_ann: {@link #announcements} (none after reset). list_msg: the member's {@link #messages} (each new member
 * gets a system (msg_type 2) and an activity (3) message), msg_type 0 = all, else that type; the
 * asked type goes to {@link #lastMsgType}. update_msg_status marks ids read. Both need mid+token.</li>
 * <li>Collector sdkv4/coll records the request params in {@link #collected}.</li>
 * <li>Pay: act/comsume.do (valid mid+token) makes an order ({@link #orders}) and shows a page echoing
 * it with links http://quickpay_alipay:alipayclient.do&order_no=..,
 * http://quickpay_udpay:upmpclient.do&.., http://quickpay_nfc:nfcclient.do&..;
 * open/pay-async/?act=getquickpay_alipay answers an order string, _udpay a 21-digit tn, _nfc a
 * URL-encoded JSON, all from the order named by order_no (404 when unknown); the last answer per act
 * is kept in {@link #payAnswers}.</li>
 * <li>Pages: account/index (member page for access_token), page/* (menu and advert pages),
 * account.example auth/goFindPwdWay.html (find-password form).</li>
 * </ul>
 *
 * <p>Public state tests may read or set (cleared by {@link #reset()}): members, tokens,
 * captchaAccounts, passwordChangeAccounts, passwordChangeOpenIds, captchaCodes, lastCaptchaCode, smsCodes,
 * emailCodes, confirmedEmails, announcements, messages, lastMsgType, collected, orders, payAnswers,
 * requestLog (every request as "METHOD host/path?query"), failures (path -> next requests answered
 * 503), delays (path -> ms each answer is held back), latestVersionCode, forceUpdate, apkBytes,
 * ignoreRange, chunked, wrongSoMd5;
 * helpers {@link #register}, {@link #addMessage}, {@link #addAnnouncement}.
 */
public final class StubServer {
    public static final String PLATFORM = "http://platform.example/";
    public static final String PAYMENT = "http://payment.example/";
    public static final String WEIBO_PAGE = "http://oauth.provider.example/weibo/authorize.html";
    /** getso for this appid answers 5000 (server down). */
    public static final String APPID_SERVER_DOWN = "5000";
    /** init for this appid answers 5004 (package signature not valid) with the update fields. */
    public static final String APPID_BAD_SIGNATURE = "5004";
    /** msg_desc of every answer to a dead or unknown access token (code 4003). */
    public static final String TOKEN_ERROR = "登录已过期，请重新登录";

    public static final Map<Long, Member> members = new ConcurrentHashMap<>();
    /** access_token -> memberId. */
    public static final Map<String, Long> tokens = new ConcurrentHashMap<>();
    public static final Set<String> captchaAccounts = ConcurrentHashMap.newKeySet();
    public static final Set<String> passwordChangeAccounts = ConcurrentHashMap.newKeySet();
    public static final Set<String> passwordChangeOpenIds = ConcurrentHashMap.newKeySet();
    /** captcha key (the vcode_url's key) -> the 4 characters expected. */
    public static final Map<String, String> captchaCodes = new ConcurrentHashMap<>();
    public static volatile String lastCaptchaCode;
    public static final Map<String, String> smsCodes = new ConcurrentHashMap<>();
    public static final Map<String, String> emailCodes = new ConcurrentHashMap<>();
    public static final Set<String> confirmedEmails = ConcurrentHashMap.newKeySet();
    public static final List<Message> announcements = new CopyOnWriteArrayList<>();
    public static final List<Message> messages = new CopyOnWriteArrayList<>();
    /** msg_type of the last list_msg request; -1 before any, or when it had none. */
    public static volatile int lastMsgType;
    public static final List<Map<String, String>> collected = new CopyOnWriteArrayList<>();
    public static final Map<String, Order> orders = new ConcurrentHashMap<>();
    /** act (getquickpay_alipay, ...) -> the last text answered for it. */
    public static final Map<String, String> payAnswers = new ConcurrentHashMap<>();
    public static final List<String> requestLog = new CopyOnWriteArrayList<>();
    /** path (e.g. "api/user/login") -> how many of its next requests get 503, as from a server that is down. */
    public static final Map<String, Integer> failures = new ConcurrentHashMap<>();
    /** path -> milliseconds each answer to it is held back (a slow network). */
    public static final Map<String, Long> delays = new ConcurrentHashMap<>();
    /** The game version the server holds; 0 offers no update. */
    public static volatile int latestVersionCode;
    public static volatile boolean forceUpdate;
    public static volatile byte[] apkBytes;
    public static volatile boolean ignoreRange;
    public static volatile boolean chunked;
    /** getso names an so_md5 that is not the library's. */
    public static volatile boolean wrongSoMd5;

    /** A platform account. */
    public static final class Member {
        public long mid;
        public String username;
        public String nickname;
        public String phone;
        public String email;
        /** SHA-256 of the password, upper-case hex, as the SDK sends it. */
        public String pwHash;
        public String emi;
        public String gender = "m";
        public String remark = "";
        /** Provider + ":" + openid for OAuth members, and the password generated for them. */
        public String oauthKey;
        public String oauthPassword;
        public int vip;
        public int grade = 1;
        public long created = System.currentTimeMillis();
        public long lastLogin;
        public String lastAppId = "";
    }

    /** A message (mid > 0, type 2 system or 3 activity) or an announcement (mid 0). */
    public static final class Message {
        public String id;
        public long mid;
        public int type;
        public String title;
        public String content;
        public String url;
        public String publishTime;
        public boolean read;
    }

    /** An order made by the consume page. */
    public static final class Order {
        public String orderNo;
        public long mid;
        public String appId;
        public String userName;
        public String amount;
        public String transNo;
        public String subject;
        public String body;
        public String serverName;
        public String playerName;
        public String tn;
    }

    static final Object LOCK = new Object();
    static final Random RANDOM = new Random();
    private static final String OWNER_KEY = "dcn.stub.server.owner";
    private static final String OWNER_ID = UUID.randomUUID().toString();
    private static final Map<String, byte[]> PNG_CACHE = new ConcurrentHashMap<>();
    private static HttpServer server;
    private static long nextMid;
    private static int nextId;

    static {
        reset();
    }

    private StubServer() {
    }

    /**
     * Starts the server once per class loader. A copy of this class in another class loader (another
     * Robolectric sandbox) that holds the port is asked to stop, so the state read by the caller is
     * the state the server uses.
     */
    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        InetAddress address = InetAddress.getByName("platform.example");
        HttpServer s = null;
        for (int attempt = 0; s == null; attempt++) {
            try {
                s = HttpServer.create(new InetSocketAddress(address, 80), 0);
            } catch (BindException e) {
                String owner = System.getProperty(OWNER_KEY);
                if (owner == null || attempt >= 30) {
                    throw e;
                }
                if (attempt == 0) {
                    askToStop(owner);
                }
                sleep(100);
            }
        }
        s.createContext("/", StubServer::handle);
        s.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        }));
        s.start();
        System.setProperty(OWNER_KEY, OWNER_ID);
        server = s;
    }

    /** Clears all in-memory state (accounts, sessions, codes, messages, orders, logs, update). */
    public static void reset() {
        synchronized (LOCK) {
            members.clear();
            tokens.clear();
            captchaAccounts.clear();
            passwordChangeAccounts.clear();
            passwordChangeOpenIds.clear();
            captchaCodes.clear();
            lastCaptchaCode = null;
            smsCodes.clear();
            emailCodes.clear();
            confirmedEmails.clear();
            announcements.clear();
            messages.clear();
            lastMsgType = -1;
            collected.clear();
            orders.clear();
            payAnswers.clear();
            requestLog.clear();
            failures.clear();
            delays.clear();
            latestVersionCode = 0;
            forceUpdate = false;
            ignoreRange = false;
            chunked = false;
            wrongSoMd5 = false;
            byte[] apk = new byte[200 * 1024];
            new Random(403).nextBytes(apk);
            apk[0] = 'P';
            apk[1] = 'K';
            apkBytes = apk;
            UserApi.sends.clear();
            nextMid = 10001;
            nextId = 1;
        }
    }

    /** Adds an account as if it had registered by user name. */
    public static Member register(String username, String password) {
        synchronized (LOCK) {
            Member m = newMember(username);
            m.pwHash = sha256Hex(password);
            return m;
        }
    }

    /** Adds a message for a member; type 2 system, 3 activity. */
    public static Message addMessage(long mid, int type, String title, String content) {
        synchronized (LOCK) {
            Message m = newMessage(mid, type, title, content);
            messages.add(0, m);
            return m;
        }
    }

    public static Message addAnnouncement(String title, String content) {
        synchronized (LOCK) {
            Message m = newMessage(0, 0, title, content);
            announcements.add(0, m);
            return m;
        }
    }

    private static Message newMessage(long mid, int type, String title, String content) {
        Message m = new Message();
        m.id = String.valueOf(nextId++);
        m.mid = mid;
        m.type = type;
        m.title = title;
        m.content = content;
        m.url = PLATFORM + "page/" + (mid == 0 ? "ann" : "msg") + "?id=" + m.id;
        m.publishTime = time(System.currentTimeMillis());
        return m;
    }

    /** A new member with two welcome messages; a name ending in '_' gets the mid appended. */
    static Member newMember(String username) {
        Member m = new Member();
        m.mid = nextMid++;
        m.username = username.endsWith("_") ? username + m.mid : username;
        m.nickname = m.username;
        m.emi = randomHex(16);
        members.put(m.mid, m);
        messages.add(0, newMessage(m.mid, 3, "新手礼包已发放", "欢迎来到游戏，新手礼包已放入您的账号。"));
        messages.add(0, newMessage(m.mid, 2, "欢迎加入", "您的账号 " + m.username + " 已创建，请妥善保管密码。"));
        return m;
    }

    // ---- request plumbing ----

    /** One request: host without port, path without the leading '/', query and form params. */
    static final class Req {
        final HttpExchange ex;
        final String host;
        final String path;
        final Map<String, String> params = new LinkedHashMap<>();

        Req(HttpExchange ex) throws IOException {
            this.ex = ex;
            String h = ex.getRequestHeaders().getFirst("Host");
            h = h == null ? "platform.example" : h.toLowerCase();
            int colon = h.indexOf(':');
            host = colon >= 0 ? h.substring(0, colon) : h;
            path = ex.getRequestURI().getRawPath().replaceFirst("^/+", "");
            parse(ex.getRequestURI().getRawQuery(), params);
            if ("POST".equalsIgnoreCase(ex.getRequestMethod())) {
                parse(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8), params);
            }
        }

        String get(String key) {
            String v = params.get(key);
            return v == null ? "" : v;
        }

        String query() {
            String q = ex.getRequestURI().getRawQuery();
            return q == null ? "" : "?" + q;
        }
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            Req r = new Req(ex);
            if (r.path.equals("stub/stop")) {
                stopOnRequest(r);
                return;
            }
            requestLog.add(ex.getRequestMethod() + " " + r.host + "/" + r.path + r.query());
            Long delay = delays.get(r.path);
            if (delay != null) {
                sleep(delay);
            }
            if (takeFailure(r.path)) {
                text(r, 503, "unavailable");
                return;
            }
            synchronized (LOCK) {
                route(r);
            }
        } catch (Throwable t) {
            t.printStackTrace();
            send(ex, 500, "text/plain;charset=UTF-8", String.valueOf(t).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    /** True (and one fewer left) when the path has failures left in {@link #failures}. */
    private static boolean takeFailure(String path) {
        synchronized (failures) {
            Integer n = failures.get(path);
            if (n == null || n <= 0) {
                return false;
            }
            failures.put(path, n - 1);
            return true;
        }
    }

    private static void route(Req r) throws Exception {
        String p = r.path;
        switch (r.host) {
            case "payment.example":
                if (p.equals("act/comsume.do")) {
                    PayApi.consume(r);
                } else if (p.startsWith("open/pay-async")) {
                    PayApi.payAsync(r);
                } else {
                    notFound(r);
                }
                return;
            case "collector.example":
                if (p.equals("sdkv4/coll")) {
                    MessageApi.collect(r);
                } else {
                    notFound(r);
                }
                return;
            case "account.example":
                if (p.equals("auth/goFindPwdWay.html")) {
                    UserApi.findPasswordPage(r);
                } else {
                    notFound(r);
                }
                return;
            case "oauth.provider.example":
                if (p.equals("weibo/authorize.html")) {
                    UserApi.weiboPage(r);
                } else {
                    notFound(r);
                }
                return;
            default:
                break;
        }
        switch (p) {
            case "api/common/getso": InitApi.getso(r); break;
            case "api/common/init": InitApi.init(r); break;
            case "api/common/checkUpdate": InitApi.checkUpdate(r); break;
            case "api/common/sendSms": UserApi.sendSms(r); break;
            case "api/common/sendEmail": UserApi.sendEmail(r); break;
            case "api/common/confirmEmail": UserApi.confirmEmail(r); break;
            case "api/common/vcode": UserApi.captcha(r); break;
            case "api/user/login": UserApi.login(r); break;
            case "api/user/loginPhone": UserApi.loginPhone(r); break;
            case "api/user/checkRegAccountValid": UserApi.checkAccount(r); break;
            case "api/user/regByUsername": UserApi.regByUsername(r); break;
            case "api/user/verifyRegisterAccount": UserApi.verifyRegister(r); break;
            case "api/user/getRemark": UserApi.getRemark(r); break;
            case "api/user/remark": UserApi.remark(r); break;
            case "api/user/logout": UserApi.logout(r); break;
            case "api/user/info": UserApi.info(r); break;
            case "oauth/qq/callback.html": UserApi.oauth(r, "qq"); break;
            case "oauth/sina/callback.html": UserApi.oauth(r, "sina"); break;
            case "login/intercept": UserApi.interceptPage(r); break;
            case "account/index": UserApi.accountPage(r); break;
            case "api/list_ann": MessageApi.listAnn(r); break;
            case "api/list_msg": MessageApi.listMsg(r); break;
            case "api/update_msg_status": MessageApi.updateStatus(r); break;
            default:
                if (p.startsWith("img/") && p.endsWith(".png")) {
                    InitApi.image(r);
                } else if (p.startsWith("so/") || p.startsWith("download/")) {
                    InitApi.file(r);
                } else if (p.startsWith("page/")) {
                    UserApi.page(r);
                } else {
                    notFound(r);
                }
        }
    }

    private static void askToStop(String owner) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(PLATFORM + "stub/stop?owner=" + owner).openConnection();
            c.setConnectTimeout(1000);
            c.setReadTimeout(1000);
            c.getResponseCode();
            c.disconnect();
        } catch (IOException e) {
            // the holder is gone already, or is not this server: the bind retries tell
        }
    }

    private static void stopOnRequest(Req r) throws IOException {
        final HttpServer s;
        synchronized (StubServer.class) {
            s = OWNER_ID.equals(r.get("owner")) ? server : null;
            if (s != null) {
                server = null;
            }
        }
        send(r.ex, s != null ? 200 : 403, "text/plain", new byte[0]);
        if (s != null) {
            new Thread(() -> s.stop(0)).start();
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    static void parse(String query, Map<String, String> into) {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            into.put(decode(k), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IllegalArgumentException | UnsupportedEncodingException e) {
            return s;
        }
    }

    static String encode(String s) {
        try {
            return URLEncoder.encode(s == null ? "" : s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    static void json(Req r, JSONObject o) throws IOException {
        send(r.ex, 200, "application/json;charset=UTF-8", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    static void text(Req r, int status, String s) throws IOException {
        send(r.ex, status, "text/plain;charset=UTF-8", s.getBytes(StandardCharsets.UTF_8));
    }

    static void html(Req r, String title, String body) throws IOException {
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title)
                + "</title></head><body><h1>" + esc(title) + "</h1>" + body + "</body></html>";
        send(r.ex, 200, "text/html;charset=UTF-8", page.getBytes(StandardCharsets.UTF_8));
    }

    static void notFound(Req r) throws IOException {
        text(r, 404, "not found: " + r.path);
    }

    /** Sends bytes with Content-Length; a "Range: bytes=a-[b]" request gets 206 and that slice. */
    static void bytes(Req r, byte[] data, String type) throws IOException {
        String range = r.ex.getRequestHeaders().getFirst("Range");
        r.ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (range == null || ignoreRange || !range.matches("bytes=\\d+-\\d*")) {
            if (chunked) {
                // length 0: the body goes out chunked, with no Content-Length
                r.ex.getResponseHeaders().set("Content-Type", type);
                r.ex.sendResponseHeaders(200, 0);
                try (OutputStream out = r.ex.getResponseBody()) {
                    out.write(data);
                }
                return;
            }
            send(r.ex, 200, type, data);
            return;
        }
        String[] ends = range.substring(6).split("-", -1);
        long from = Long.parseLong(ends[0]);
        long to = ends[1].isEmpty() ? data.length - 1 : Math.min(Long.parseLong(ends[1]), data.length - 1);
        if (from >= data.length || from > to) {
            r.ex.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
            send(r.ex, 416, type, new byte[0]);
            return;
        }
        r.ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
        byte[] part = new byte[(int) (to - from + 1)];
        System.arraycopy(data, (int) from, part, 0, part.length);
        send(r.ex, 206, type, part);
    }

    // ---- JSON helpers ----

    /** An object from key, value pairs. */
    static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < kv.length; i += 2) {
                o.put((String) kv[i], kv[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return o;
    }

    static JSONObject answer(int code, String desc, Object... kv) {
        JSONObject o = obj(kv);
        put(o, "msg_code", code);
        put(o, "msg_desc", desc);
        return o;
    }

    static void put(JSONObject o, String key, Object value) {
        try {
            o.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The UserTO answer for a member and the session token. */
    static JSONObject userJson(Member m, String token) {
        JSONObject o = answer(2000, "",
                "memberId", m.mid, "mid", m.mid,
                "username", encode(m.username), "nickname", encode(m.nickname),
                "access_token", token, "emi", m.emi,
                "is_bind_num", m.phone != null ? 1 : 0,
                "vip", m.vip, "grade", m.grade, "gender", m.gender,
                "avatar", PLATFORM + "img/avatar_" + m.mid + ".png",
                "created_date", m.created, "last_login_time", time(m.lastLogin),
                "menus", menus(m), "drogue", drogue());
        if (m.phone != null) {
            put(o, "umid", m.phone);
            put(o, "phone", m.phone);
        }
        return o;
    }

    private static JSONArray menus(Member m) {
        Object[][] rows = {
            {1, "礼包", PLATFORM + "page/gift?mid=" + m.mid, 1 | 2 | 4},
            {2, "论坛", PLATFORM + "page/forum", 1 | 4},
            {3, "消息", "", 1},
            {4, "攻略", PLATFORM + "page/guide", 2 | 4},
            {5, "客服", PLATFORM + "page/service?mid=" + m.mid, 2 | 4},
            {6, "设置", "", 1},
            {7, "活动", "", 1},
        };
        JSONArray a = new JSONArray();
        for (Object[] row : rows) {
            String pic = PLATFORM + "img/menu_" + row[0];
            a.put(obj("action", row[0], "title", row[1], "url", row[2], "pic", pic + ".png",
                    "pic_press", pic + "_press.png", "support", "1", "trigger_point", row[3]));
        }
        return a;
    }

    private static JSONObject drogue() {
        JSONObject o = new JSONObject();
        for (String k : new String[] {"normal", "peep_left", "peep_right", "hide_left", "hide_right", "stare_left", "stare_right"}) {
            put(o, k, PLATFORM + "img/drogue_" + k + ".png");
        }
        return o;
    }

    // ---- small utilities ----

    static Member memberByToken(Req r) {
        Long mid = tokens.get(r.get("access_token").isEmpty() ? r.get("token") : r.get("access_token"));
        return mid == null ? null : members.get(mid);
    }

    /** Starts a session: a new access_token for the member. */
    static String login(Member m, Req r) {
        String token = randomHex(32);
        tokens.put(token, m.mid);
        m.lastLogin = System.currentTimeMillis();
        m.lastAppId = r.get("appid");
        return token;
    }

    /** Reverses the SDK's sdkEncrypt: hex, each byte XOR "dcn-encrypt"[i % 11]. Null if not hex. */
    static String sdkDecrypt(String hex) {
        if (hex == null || hex.length() % 2 != 0) {
            return null;
        }
        byte[] key = "dcn-encrypt".getBytes(StandardCharsets.US_ASCII);
        byte[] b = new byte[hex.length() / 2];
        try {
            for (int i = 0; i < b.length; i++) {
                b[i] = (byte) (Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16) ^ key[i % key.length]);
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return new String(b, StandardCharsets.UTF_8);
    }

    static String sha256Hex(String s) {
        return String.format("%064X", new BigInteger(1, digest("SHA-256", s.getBytes(StandardCharsets.UTF_8))));
    }

    static String md5Hex(byte[] data) {
        return String.format("%032x", new BigInteger(1, digest("MD5", data)));
    }

    private static byte[] digest(String algorithm, byte[] data) {
        try {
            return MessageDigest.getInstance(algorithm).digest(data);
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String randomHex(int chars) {
        StringBuilder sb = new StringBuilder();
        while (sb.length() < chars) {
            sb.append(Integer.toHexString(RANDOM.nextInt(16)));
        }
        return sb.toString();
    }

    static String randomDigits(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(RANDOM.nextInt(10));
        }
        return sb.toString();
    }

    static String time(long millis) {
        return millis <= 0 ? "" : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
    }

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** A w x h PNG: a background colour, with the characters of text drawn on it side by side, each in its colour. */
    static byte[] png(int w, int h, int background, String text, int... colours) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(background));
        g.fillRect(0, 0, w, h);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, h * 2 / 3));
        for (int i = 0; i < text.length(); i++) {
            String c = text.substring(i, i + 1);
            g.setColor(new Color(colours[i]));
            g.drawString(c, w * (2 * i + 1) / (2 * text.length()) - g.getFontMetrics().stringWidth(c) / 2, h * 3 / 4);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** A cached solid PNG whose colour follows from its name. */
    static byte[] namedPng(String name, int w, int h) {
        return PNG_CACHE.computeIfAbsent(name + w + "x" + h, k -> png(w, h, (name.hashCode() & 0x7f7f7f) | 0x404040, ""));
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    static List<String> split(String s, String sep) {
        List<String> out = new ArrayList<>();
        if (s != null && !s.isEmpty()) {
            Collections.addAll(out, s.split(sep));
        }
        return out;
    }
}
