/* Part of the SDK's server stand-in (see StubServer): accounts, login, registration, captcha, OAuth, pages. */
package com.dorrevik.stub;

import static com.dorrevik.stub.StubServer.PLATFORM;
import static com.dorrevik.stub.StubServer.answer;
import static com.dorrevik.stub.StubServer.esc;
import static com.dorrevik.stub.StubServer.html;
import static com.dorrevik.stub.StubServer.json;
import static com.dorrevik.stub.StubServer.members;
import static com.dorrevik.stub.StubServer.obj;

import com.dorrevik.stub.StubServer.Member;
import com.dorrevik.stub.StubServer.Message;
import com.dorrevik.stub.StubServer.Req;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Accounts: login, phone login, codes, registration, remarks, sessions, captcha, OAuth and web pages. */
final class UserApi {
    static final int NAME_MIN = 4;
    static final int NAME_MAX = 20;
    static final int PASSWORD_MIN = 6;
    static final int PASSWORD_MAX = 16;
    /** The frequency_limits the server applies: at most LIMIT_TIMES sends per LIMIT_SECONDS per target. */
    static final String[] LIMITED = {"sms", "email"};
    static final int LIMIT_SECONDS = 60;
    static final int LIMIT_TIMES = 5;
    /** "sms:phone" / "email:address" -> send times. */
    static final Map<String, List<Long>> sends = new ConcurrentHashMap<>();
    private static final String PHONE = "1\\d{10}";
    private static final String EMAIL = "[-_A-Za-z0-9.]+@([_A-Za-z0-9]+\\.)+[A-Za-z0-9]{2,3}";
    private static final String CAPTCHA_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    private UserApi() {
    }

    // ---- login ----

    static void login(Req r) throws IOException {
        String[] info = decryptInfo(r);
        String account = info[0];
        String hash = info.length > 1 ? info[1] : "";
        String emi = info.length > 2 ? info[2] : "";
        if (account.isEmpty()) {
            json(r, answer(4001, "请输入账号"));
            return;
        }
        if (needsCaptcha(account) && !captchaPassed(r, "login:" + account)) {
            return;
        }
        Member m = find(account);
        boolean ok = m != null && (hash.isEmpty() ? emi.equals(m.emi) : hash.equalsIgnoreCase(m.pwHash));
        if (!ok) {
            json(r, answer(4002, hash.isEmpty() ? "登录已过期，请重新输入密码" : "账号或密码错误"));
        } else if (StubServer.passwordChangeAccounts.contains(m.username) || m.username.startsWith("3048")) {
            json(r, answer(3048, "您的账号存在安全风险，请修改密码后再登录"));
        } else {
            json(r, StubServer.userJson(m, StubServer.login(m, r)));
        }
    }

    static void loginPhone(Req r) throws IOException {
        String[] info = decryptInfo(r);
        String phone = info[0];
        String code = info.length > 1 ? info[1] : "";
        if (!phone.matches(PHONE)) {
            json(r, answer(4001, "手机号码格式不正确"));
            return;
        }
        if (needsCaptcha(phone) && !captchaPassed(r, "phone:" + phone)) {
            return;
        }
        if (!code.equals(StubServer.smsCodes.get(phone))) {
            json(r, answer(4005, "短信验证码错误或已过期"));
            return;
        }
        StubServer.smsCodes.remove(phone);
        Member m = find(phone);
        if (m == null) {
            m = StubServer.newMember(phone);
            m.phone = phone;
        }
        json(r, StubServer.userJson(m, StubServer.login(m, r)));
    }

    static void oauth(Req r, String provider) throws IOException {
        String id = r.get("openid").isEmpty() ? r.get("access_token") : r.get("openid");
        if (id.isEmpty()) {
            json(r, answer(4001, "授权信息不完整"));
            return;
        }
        if (StubServer.passwordChangeOpenIds.contains(id) || id.startsWith("3048")) {
            json(r, answer(3048, "您的账号存在安全风险，请修改密码后再登录"));
            return;
        }
        String key = provider + ":" + id;
        Member m = null;
        for (Member each : members.values()) {
            if (key.equals(each.oauthKey)) {
                m = each;
            }
        }
        if (m == null) {
            m = StubServer.newMember("qq".equals(provider) ? "qq_" : "wb_");
            m.nickname = r.get("nick").isEmpty() ? m.username : r.get("nick");
            m.gender = r.get("gender").isEmpty() ? m.gender : r.get("gender");
            m.oauthKey = key;
            m.oauthPassword = StubServer.randomHex(10);
            m.pwHash = StubServer.sha256Hex(m.oauthPassword);
        }
        JSONObject o = StubServer.userJson(m, StubServer.login(m, r));
        StubServer.put(o, "password", m.oauthPassword);
        json(r, o);
    }

    static void logout(Req r) throws IOException {
        boolean ended = StubServer.tokens.remove(r.get("access_token")) != null;
        json(r, ended ? answer(2000, "") : answer(4003, StubServer.TOKEN_ERROR));
    }

    static void info(Req r) throws IOException {
        Member m = StubServer.memberByToken(r);
        json(r, m == null ? answer(4003, StubServer.TOKEN_ERROR) : StubServer.userJson(m, r.get("access_token")));
    }

    // ---- codes and registration ----

    static void sendSms(Req r) throws IOException {
        String phone = r.get("phone");
        if (!phone.matches(PHONE)) {
            json(r, answer(4001, "手机号码格式不正确"));
        } else if ("1".equals(r.get("action")) && find(phone) != null) {
            json(r, answer(4004, "该手机号已注册"));
        } else if (!allowSend("sms:" + phone)) {
            json(r, answer(4029, "发送过于频繁，请稍后再试"));
        } else {
            StubServer.smsCodes.put(phone, StubServer.randomDigits(6));
            json(r, answer(2000, "验证码已发送"));
        }
    }

    static void sendEmail(Req r) throws IOException {
        String email = r.get("email");
        if (!email.matches(EMAIL)) {
            json(r, answer(4001, "邮箱格式不正确"));
        } else if (find(email) != null) {
            json(r, answer(4004, "该邮箱已注册"));
        } else if (!allowSend("email:" + email)) {
            json(r, answer(4029, "发送过于频繁，请稍后再试"));
        } else {
            StubServer.emailCodes.put(email, StubServer.randomDigits(6));
            json(r, answer(2000, "验证邮件已发送"));
        }
    }

    /** The link in the e-mail: api/common/confirmEmail?email=&code=. */
    static void confirmEmail(Req r) throws IOException {
        String email = r.get("email");
        boolean ok = !email.isEmpty() && r.get("code").equals(StubServer.emailCodes.get(email));
        if (ok) {
            StubServer.confirmedEmails.add(email);
        }
        html(r, "邮箱验证", ok ? "<p>邮箱 " + esc(email) + " 验证成功，请返回游戏完成注册。</p>" : "<p>验证链接无效或已过期。</p>");
    }

    static void checkAccount(Req r) throws IOException {
        String account = r.get("account");
        String type = r.get("account_type");
        String error;
        if ("1".equals(type)) {
            error = nameError(account);
        } else if ("2".equals(type)) {
            error = account.matches(PHONE) ? null : "手机号码格式不正确";
        } else if ("3".equals(type)) {
            error = account.matches(EMAIL) ? null : "邮箱格式不正确";
        } else {
            error = "账号类型不正确";
        }
        if (error != null) {
            json(r, answer(4001, error));
        } else if (find(account) != null) {
            json(r, answer(4004, "该账号已被注册"));
        } else {
            json(r, answer(2000, "账号可以使用"));
        }
    }

    static void regByUsername(Req r) throws IOException {
        String[] info = decryptInfo(r);
        if (info.length < 3 || !StubServer.md5Hex((info[0] + info[1]).getBytes(StandardCharsets.UTF_8)).equalsIgnoreCase(info[2])) {
            json(r, answer(4001, "注册信息校验失败"));
            return;
        }
        String error = nameError(info[0]) != null ? nameError(info[0]) : passwordError(info[1]);
        if (error != null) {
            json(r, answer(4001, error));
        } else if (find(info[0]) != null) {
            json(r, answer(4004, "该用户名已被注册"));
        } else {
            Member m = StubServer.newMember(info[0]);
            m.pwHash = StubServer.sha256Hex(info[1]);
            json(r, StubServer.userJson(m, StubServer.login(m, r)));
        }
    }

    static void verifyRegister(Req r) throws IOException {
        String phone = "null".equals(r.get("phone")) ? "" : r.get("phone");
        String email = "null".equals(r.get("email")) ? "" : r.get("email");
        String vcode = r.get("vcode");
        String account = phone.isEmpty() ? email : phone;
        String error = passwordError(r.get("pwd"));
        if (error == null && !phone.isEmpty()) {
            error = !phone.matches(PHONE) ? "手机号码格式不正确"
                    : !vcode.equals(StubServer.smsCodes.get(phone)) ? "短信验证码错误或已过期" : null;
        } else if (error == null && !email.isEmpty()) {
            boolean confirmed = StubServer.confirmedEmails.contains(email)
                    || !vcode.isEmpty() && vcode.equals(StubServer.emailCodes.get(email));
            error = confirmed ? null : "请先点击验证邮件中的链接完成邮箱验证";
        } else if (error == null) {
            error = "请输入手机号或邮箱";
        }
        if (error != null) {
            json(r, answer(4005, error));
        } else if (find(account) != null) {
            json(r, answer(4004, "该账号已被注册"));
        } else {
            StubServer.smsCodes.remove(phone);
            Member m = StubServer.newMember(account);
            m.phone = phone.isEmpty() ? null : phone;
            m.email = email.isEmpty() ? null : email;
            m.pwHash = StubServer.sha256Hex(r.get("pwd"));
            JSONObject o = StubServer.userJson(m, StubServer.login(m, r));
            StubServer.put(o, "flow_path", "login");
            json(r, o);
        }
    }

    // ---- remarks ----

    static void getRemark(Req r) throws IOException {
        JSONArray data = new JSONArray();
        for (String pair : StubServer.split(r.get("idInfos"), ";")) {
            String[] ids = pair.split(",");
            Member m = ids.length == 2 ? members.get(parseLong(ids[1])) : null;
            if (m != null) {
                data.put(obj("appId", ids[0], "mid", m.mid, "remark", m.remark,
                        "lastAppName", m.lastAppId.isEmpty() ? "" : "应用" + m.lastAppId, "lastTime", StubServer.time(m.lastLogin)));
            }
        }
        json(r, answer(2000, "", "data", data));
    }

    static void remark(Req r) throws IOException {
        Member m = members.get(parseLong(r.get("mid")));
        if (m == null) {
            json(r, answer(4004, "账号不存在"));
            return;
        }
        if (needsCaptcha(m.username) && !captchaPassed(r, "remark:" + m.mid)) {
            return;
        }
        String remark = r.get("remark");
        boolean ok = remark.length() <= 30;
        if (ok) {
            m.remark = remark;
        }
        json(r, answer(2000, ok ? "" : "备注不能超过30个字", "success", ok ? 1 : 0));
    }

    // ---- captcha ----

    private static boolean needsCaptcha(String account) {
        return StubServer.captchaAccounts.contains(account) || account.startsWith("captcha");
    }

    /** True when the request's vcode is the code of the captcha key; else answers 2001 + vcode_url. */
    private static boolean captchaPassed(Req r, String key) throws IOException {
        String vcode = r.get("vcode").replace(" ", "");
        String expected = StubServer.captchaCodes.remove(key);
        if (expected != null && expected.equalsIgnoreCase(vcode)) {
            return true;
        }
        json(r, answer(2001, vcode.isEmpty() ? "请输入验证码" : "验证码错误，请重新输入",
                "vcode_url", PLATFORM + "api/common/vcode?key=" + StubServer.encode(key)));
        return false;
    }

    /** api/common/vcode?key=: a new code of 4 of 8 labels each time; the image shows the code, a colour per character. */
    static void captcha(Req r) throws IOException {
        List<Character> pool = new ArrayList<>();
        for (char c : CAPTCHA_CHARS.toCharArray()) {
            pool.add(c);
        }
        Collections.shuffle(pool, StubServer.RANDOM);
        List<Character> labels = pool.subList(0, 8);
        StringBuilder code = new StringBuilder();
        int[] colours = new int[4];
        for (int i = 0; i < 4; i++) {
            char c = labels.get(StubServer.RANDOM.nextInt(8));
            code.append(c);
            colours[i] = c * 0x030507 & 0x7f7f7f;
        }
        StubServer.captchaCodes.put(r.get("key"), code.toString());
        StubServer.lastCaptchaCode = code.toString();
        String image = Base64.getEncoder().encodeToString(StubServer.png(120, 48, 0xf0f0e0, code.toString(), colours));
        String selection = labels.toString().replace(" ", "");
        json(r, answer(2000, "", "image", image, "selectionCode", selection, "success", "true"));
    }

    // ---- pages ----

    /** The Weibo sign-in page: the openid follows from the device (di), so a device keeps its member. */
    static void weiboPage(Req r) throws IOException {
        String device = r.get("di").isEmpty() ? "anonymous" : r.get("di");
        String openId = "wb" + StubServer.md5Hex(device.getBytes(StandardCharsets.UTF_8)).substring(0, 12);
        String target = PLATFORM + "login/intercept?login=weibo&msg_code=2000&openid=" + openId
                + "&nick=" + StubServer.encode("微博用户" + openId.substring(2, 6)) + "&gender=m";
        html(r, "微博授权登录", "<p>应用请求使用你的微博账号登录。</p><p><a id=\"grant\" href=\"" + esc(target)
                + "\">授权并登录</a></p><script>setTimeout(function(){location.href='" + target + "';},1000);</script>");
    }

    static void interceptPage(Req r) throws IOException {
        html(r, "登录中", "<p>正在返回游戏……</p>");
    }

    static void accountPage(Req r) throws IOException {
        Member m = StubServer.memberByToken(r);
        if (m == null) {
            html(r, "个人中心", "<p>" + esc(StubServer.TOKEN_ERROR) + "</p>");
            return;
        }
        html(r, "个人中心", "<p id=\"username\">" + esc(m.username) + "</p><p>昵称：" + esc(m.nickname)
                + "</p><p>VIP：" + m.vip + "</p><p>手机：" + (m.phone == null ? "未绑定" : esc(m.phone))
                + "</p><p><a href=\"" + PLATFORM + "page/gift?mid=" + m.mid + "\">礼包</a> <a href=\""
                + PLATFORM + "page/service?mid=" + m.mid + "\">客服</a></p>");
    }

    /** account.example find-password form; with an account it tells where the reset code went. */
    static void findPasswordPage(Req r) throws IOException {
        String account = r.get("account");
        String body = "<form method=\"get\"><input type=\"hidden\" name=\"display\" value=\"wap\">"
                + "<input name=\"account\" placeholder=\"账号/手机号/邮箱\" value=\"" + esc(account) + "\">"
                + "<button type=\"submit\">找回密码</button></form>";
        if (!account.isEmpty()) {
            Member m = find(account);
            body += m == null ? "<p>账号不存在</p>"
                    : m.phone != null ? "<p>重置验证码已发送至绑定手机 " + esc(m.phone.substring(0, 3)) + "****" + esc(m.phone.substring(7)) + "</p>"
                    : m.email != null ? "<p>重置链接已发送至邮箱 " + esc(m.email) + "</p>"
                    : "<p>该账号未绑定手机或邮箱，请联系客服</p>";
        }
        html(r, "找回密码", body);
    }

    /** page/NAME: menu and advert pages; page/ann and page/msg show the item of ?id=. */
    static void page(Req r) throws IOException {
        String name = r.path.substring(5);
        if (name.equals("ann") || name.equals("msg")) {
            for (Message m : name.equals("ann") ? StubServer.announcements : StubServer.messages) {
                if (m.id.equals(r.get("id"))) {
                    html(r, m.title, "<p>" + esc(m.content) + "</p><p>" + esc(m.publishTime) + "</p>");
                    return;
                }
            }
            StubServer.notFound(r);
            return;
        }
        String[][] titles = {{"gift", "礼包中心"}, {"forum", "游戏论坛"}, {"guide", "游戏攻略"}, {"service", "客服中心"}, {"adv", "活动详情"}};
        for (String[] t : titles) {
            if (t[0].equals(name)) {
                html(r, t[1], "<p>" + esc(t[1]) + (r.get("id").isEmpty() ? "" : " #" + esc(r.get("id")))
                        + (r.get("mid").isEmpty() ? "" : "（会员 " + esc(r.get("mid")) + "）") + "</p>");
                return;
            }
        }
        StubServer.notFound(r);
    }

    // ---- helpers ----

    /** The request's info, decrypted and split on '&'; {""} when it is missing or not hex. */
    private static String[] decryptInfo(Req r) {
        String plain = StubServer.sdkDecrypt(r.get("info"));
        return plain == null ? new String[] {""} : plain.split("&", -1);
    }

    /** The member with this user name, phone or e-mail. */
    static Member find(String account) {
        for (Member m : members.values()) {
            if (account.equals(m.username) || account.equals(m.phone) || account.equalsIgnoreCase(m.email)) {
                return m;
            }
        }
        return null;
    }

    private static String nameError(String name) {
        if (name.length() < NAME_MIN || name.length() > NAME_MAX) {
            return "用户名长度应为" + NAME_MIN + "-" + NAME_MAX + "个字符";
        }
        return name.matches("[A-Za-z][A-Za-z0-9_]*") ? null : "用户名须以字母开头，只能包含字母、数字和下划线";
    }

    private static String passwordError(String password) {
        if (password.length() < PASSWORD_MIN || password.length() > PASSWORD_MAX) {
            return "密码长度应为" + PASSWORD_MIN + "-" + PASSWORD_MAX + "位";
        }
        return password.matches("[A-Za-z0-9]+") ? null : "密码只能包含字母和数字";
    }

    /** Sliding window of the frequency_limits: LIMIT_TIMES sends per LIMIT_SECONDS per target. */
    private static boolean allowSend(String target) {
        long now = System.currentTimeMillis();
        List<Long> times = sends.computeIfAbsent(target, k -> new ArrayList<>());
        times.removeIf(t -> now - t >= LIMIT_SECONDS * 1000L);
        if (times.size() >= LIMIT_TIMES) {
            return false;
        }
        times.add(now);
        return true;
    }

    private static long parseLong(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
