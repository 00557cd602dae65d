/*
 * Builds the request URLs, URIs and form-parameter maps for account, registration, messaging,
 * update, logging and payment calls, all from static configuration held in this class. init()
 * fills the per-app and per-device fields (app id, secret, server id, channel, screen size, device
 * id and device stats) and must run before the builders, because nearly every builder copies those
 * fields into its query through buildCommonQuery() or buildSdkCommonParams() and passes them to
 * DatabaseUtil.signParams to compute a par_sig or sig value. The useHttps flag is read on every
 * call and chooses between the http and https base URLs of both the API host and the payment host.
 * Message and announcement URIs instead take their base URL from shared preferences, and the
 * collector URI always uses one fixed host.
 */
package com.dorrevik.request;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.dorrevik.Dorrevik;
import com.dorrevik.api.ApiEndpoints;
import com.dorrevik.db.DatabaseUtil;
import com.dorrevik.to.UserTO;
import com.dorrevik.util.Constants;
import com.dorrevik.util.DeviceIdHelper;
import com.dorrevik.util.NfcUtils;
import com.dorrevik.util.Util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;

/**
 * Every field and method is static, so all builders read the same shared configuration; an
 * instance carries no state of its own.
 */
public final class UrlBuilder {
    /**
     * Set by init() and appended as appid to most queries; it is also the first half of the md5
     * "appId|appSecret" value sent as sig.
     */
    public static String appId;
    private static String channel;
    private static String sdkVersion;
    private static String clientVersion;
    private static String serverId;
    public static String gameKey;
    private static String platform;
    private static String sdkKey;
    private static String appSecret;
    /**
     * Read on every base-URL lookup, so a change affects the next URL built; URLs already built
     * keep their scheme unless they are passed through adjustUrlScheme.
     */
    public static boolean useHttps;
    private static String channelId;
    private static String screenSize;
    private static String platformCode;
    /**
     * Filled by init() from DatabaseUtil.hashDeviceInfo and sent as di; it is also one of the
     * eight common values signed into every par_sig.
     */
    private static String deviceId;
    private static String deviceInfo;
    /**
     * Cache for buildCommonParams(); null means the next call rebuilds the string from the current
     * fields.
     */
    private static String commonParams;
    private static String ngsdkHttpUrl;
    private static String ngsdkHttpsUrl;
    private static String paysrvHttpUrl;
    private static String paysrvHttpsUrl;
    private static String weiboLoginUrl;
    private static final String payAsyncPath = "payment.example/open/pay-async/";
    private static final String payAsyncPathBackup = "payment.example/open/pay-async/";
    public static final String findPwdUrl = "https://account.example/auth/goFindPwdWay.html?display=wap";
    public static final String paymentFinishUri = "djconnect://payment_finish";
    public static final String memberCenterResultUri = "djmembercenter://result";

    static {
        // Defaults used before init(): init() replaces channel and sdkVersion, while
        // clientVersion, platform, platformCode and the four base URLs keep these values, and only
        // buildWeiboLoginUrl changes weiboLoginUrl.
        UrlBuilder.channel = "dj";
        UrlBuilder.sdkVersion = "1.0";
        UrlBuilder.clientVersion = "4.0.3";
        UrlBuilder.platform = "android";
        UrlBuilder.platformCode = "1";
        // Each base URL ends in "/", so builders append relative paths such as "api/user/login"
        // directly; adjustUrlScheme also matches incoming URLs against these exact prefixes.
        UrlBuilder.ngsdkHttpUrl = "http://platform.example/";
        UrlBuilder.ngsdkHttpsUrl = "https://platform.example/";
        UrlBuilder.paysrvHttpUrl = "http://payment.example/";
        UrlBuilder.paysrvHttpsUrl = "https://payment.example/";
        UrlBuilder.weiboLoginUrl = "http://platform.example/oauth/weibo/login.html";
    }

    public UrlBuilder() {
        super();
    }

    /**
     * The scheme follows useHttps at call time, but the host and path are literals and do not
     * follow paysrvHttpUrl or paysrvHttpsUrl.
     */
    public static String getPayAsyncUrl() {
        return UrlBuilder.useHttps ? "https://payment.example/open/pay-async/" : "http://payment.example/open/pay-async/";
    }

    public static String getPayAsyncNotifyUrl() {
        return UrlBuilder.useHttps ? "https://payment.example/open/pay-async/" : "http://payment.example/open/pay-async/";
    }

    /**
     * API host for account, common and OAuth endpoints; the payment endpoints use getPayBaseUrl
     * instead.
     */
    private static String getApiBaseUrl() {
        return UrlBuilder.useHttps ? UrlBuilder.ngsdkHttpsUrl : UrlBuilder.ngsdkHttpUrl;
    }

    private static String getPayBaseUrl() {
        return UrlBuilder.useHttps ? UrlBuilder.paysrvHttpsUrl : UrlBuilder.paysrvHttpUrl;
    }

    /**
     * Query prefix for the payment-host URLs; it starts with "?" so it must come straight after
     * the path. sig comes from DatabaseUtil.signParams over appId, the decimal mid, token,
     * appSecret and sdkVersion in that order, pf and serviceType are fixed, and token and channel
     * are appended without encoding.
     */
    private static String buildSdkCommonParams(long mid, String token) {
        String sig = DatabaseUtil.signParams(UrlBuilder.appId, String.valueOf(mid), token, UrlBuilder.appSecret, UrlBuilder.sdkVersion);
        StringBuffer buffer = new StringBuffer();
        buffer.append("?appid=").append(UrlBuilder.appId);
        buffer.append("&sig=").append(sig);
        buffer.append("&pf=").append("1");
        buffer.append("&sov=").append(UrlBuilder.sdkVersion);
        buffer.append("&token=").append(token);
        buffer.append("&mid=").append(mid);
        buffer.append("&serviceType=").append("2");
        buffer.append("&cid=").append(UrlBuilder.channel);
        buffer.append("&seqNum=").append(UrlBuilder.serverId);
        // nfc is added only when a context is available, so the same call can produce a query with
        // or without that parameter.
        Context context = Dorrevik.getContext();
        if(context != null) {
            buffer.append("&nfc=").append((NfcUtils.isNfcSupported(context) ? "1" : "0"));
        }

        return buffer.toString();
    }

    // Only URLs on the SDK's own hosts get their scheme switched to match useHttps.
    public static String adjustUrlScheme(String url) {
        String result;
        if(url != null) {
            if(url.startsWith(UrlBuilder.ngsdkHttpsUrl) || url.startsWith(UrlBuilder.paysrvHttpsUrl) || url.startsWith(UrlBuilder.ngsdkHttpUrl) || url.startsWith(UrlBuilder.paysrvHttpUrl)) {
                if(UrlBuilder.useHttps) {
                    result = url.replace("http://", "https://");
                    return result;
                }

                // With useHttps false, a URL on one of the four known hosts is downgraded to http
                // before being returned.
                url = url.replace("https://", "http://");
            }

            result = url;
        }
        else {
            result = null;
        }

        return result;
    }

    /**
     * Shared query for the API-host builders; it starts with "?" so callers append it right after
     * the path and then add their own "&" parameters. Values are appended without encoding, and
     * sig is md5 of "appId|appSecret", for example appId "100" and secret "s" give md5("100|s").
     * cid uses channelId, which init() sets equal to channel.
     */
    private static String buildCommonQuery() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("?version=").append(UrlBuilder.clientVersion);
        buffer.append("&cid=").append(UrlBuilder.channelId);
        buffer.append("&ss=").append(UrlBuilder.screenSize);
        buffer.append("&pf=").append(UrlBuilder.platformCode);
        buffer.append("&appid=").append(UrlBuilder.appId);
        buffer.append("&sig=").append(Util.md5(new StringBuilder(String.valueOf(UrlBuilder.appId)).append("|").append(UrlBuilder.appSecret).toString()));
        buffer.append("&sov=").append(UrlBuilder.sdkVersion);
        buffer.append("&di=").append(UrlBuilder.deviceId);
        buffer.append("&sinfo=").append(UrlBuilder.deviceInfo);
        buffer.append("&server_id=").append(UrlBuilder.serverId);
        Context context = Dorrevik.getContext();
        if(context != null) {
            buffer.append("&nfc=").append((NfcUtils.isNfcSupported(context) ? "1" : "0"));
        }

        return buffer.toString();
    }

    /**
     * Overwrites the stored weiboLoginUrl with the argument before using it. par_sig is computed
     * over only the eight common values (clientVersion, channelId, screenSize, platformCode,
     * appId, sdkVersion, deviceId, deviceInfo), the same leading list that every signed builder
     * below passes in the same order before its own values.
     */
    public static String buildWeiboLoginUrl(String loginUrl) {
        UrlBuilder.weiboLoginUrl = loginUrl;
        String parSig = DatabaseUtil.signParams(UrlBuilder.clientVersion, UrlBuilder.channelId, UrlBuilder.screenSize, UrlBuilder.platformCode, UrlBuilder.appId, UrlBuilder.sdkVersion, UrlBuilder.deviceId, UrlBuilder.deviceInfo);
        StringBuffer buffer = new StringBuffer();
        buffer.append(UrlBuilder.weiboLoginUrl).append(UrlBuilder.buildCommonQuery());
        buffer.append("&par_sig=").append(parSig);
        return buffer.toString();
    }

    /**
     * account is URL-encoded in the query but passed raw to signParams; accountType is appended as
     * given.
     */
    public static Uri buildCheckAccountUri(String account, String accountType) {
        StringBuffer buffer = new StringBuffer();
        String parSig = DatabaseUtil.signParams(UrlBuilder.clientVersion, UrlBuilder.channelId, UrlBuilder.screenSize, UrlBuilder.platformCode, UrlBuilder.appId, UrlBuilder.sdkVersion, UrlBuilder.deviceId, UrlBuilder.deviceInfo, account, accountType);
        buffer.append(UrlBuilder.getApiBaseUrl()).append("api/user/checkRegAccountValid");
        buffer.append(UrlBuilder.buildCommonQuery());
        buffer.append("&account=").append(Uri.encode(account));
        buffer.append("&account_type=").append(accountType);
        buffer.append("&par_sig=").append(parSig);
        return Uri.parse(buffer.toString());
    }

    /**
     * phone and action are appended without encoding, and action is signed as its decimal string,
     * so action 2 is signed as "2".
     */
    public static Uri buildSendSmsUri(String phone, int action) {
        StringBuffer buffer = new StringBuffer();
        String parSig = DatabaseUtil.signParams(UrlBuilder.clientVersion, UrlBuilder.channelId, UrlBuilder.screenSize, UrlBuilder.platformCode, UrlBuilder.appId, UrlBuilder.sdkVersion, UrlBuilder.deviceId, UrlBuilder.deviceInfo, phone, String.valueOf(action));
        buffer.append(UrlBuilder.getApiBaseUrl()).append("api/common/sendSms");
        buffer.append(UrlBuilder.buildCommonQuery());
        buffer.append("&phone=").append(phone);
        buffer.append("&action=").append(action);
        buffer.append("&par_sig=").append(parSig);
        return Uri.parse(buffer.toString());
    }

    /**
     * All four user values are URL-encoded in the query but signed in their raw form; the password
     * therefore travels as a plain pwd parameter.
     */
    public static Uri buildVerifyRegisterUri(String phone, String email, String vcode, String password) {
        StringBuffer buffer = new StringBuffer();
        String parSig = DatabaseUtil.signParams(UrlBuilder.clientVersion, UrlBuilder.channelId, UrlBuilder.screenSize, UrlBuilder.platformCode, UrlBuilder.appId, UrlBuilder.sdkVersion, UrlBuilder.deviceId, UrlBuilder.deviceInfo, phone, email, vcode, password);
        buffer.append(UrlBuilder.getApiBaseUrl()).append("api/user/verifyRegisterAccount");
        buffer.append(UrlBuilder.buildCommonQuery());
        buffer.append("&phone=").append(Uri.encode(phone));
        buffer.append("&email=").append(Uri.encode(email));
        buffer.append("&vcode=").append(Uri.encode(vcode));
        buffer.append("&pwd=").append(Uri.encode(password));
        buffer.append("&par_sig=").append(parSig);
        return Uri.parse(buffer.toString());
    }

    /**
     * info is built by encrypting "account&password&checksum" with DatabaseUtil.sdkEncrypt, where
     * checksum is md5 of "account|password"; for account "a" and password "p" the plaintext is
     * "a&p&" followed by md5("a|p"). String.valueOf makes a null account the text "null". The
     * signed request values are phone, evidence and info, in that order.
     */
    private static Uri buildRegByPhoneUri(String phone, String evidence, String account, String password) {
        StringBuffer buffer = new StringBuffer();
        String checksum = Util.md5(new StringBuilder(String.valueOf(account)).append("|").append(password).toString());
        String info = DatabaseUtil.sdkEncrypt(new StringBuilder(String.valueOf(account)).append("&").append(password).append("&").append(checksum).toString());
        String parSig = DatabaseUtil.signParams(UrlBuilder.clientVersion, UrlBuilder.channelId, UrlBuilder.screenSize, UrlBuilder.platformCode, UrlBuilder.appId, UrlBuilder.sdkVersion, UrlBuilder.deviceId, UrlBuilder.deviceInfo, phone, evidence, info);
        buffer.append(UrlBuilder.getApiBaseUrl()).append("api/user/regByPhone");
        buffer.append(UrlBuilder.buildCommonQuery());
        buffer.append("&phone=").append(phone);
        buffer.append("&evidence=").append(evidence);
        buffer.append("&info=").append(info);
        buffer.append("&par_sig=").append(parSig);
        return Uri.parse(buffer.toString());
    }

    /**
     * Same info and checksum construction as the phone path; the only differences are the endpoint
     * and that email is URL-encoded in the query while signed raw.
     */
    private static Uri buildRegByEmailUri(String email, String evidence, String account, String password) {
        StringBuffer buffer = new StringBuffer();
        String checksum = Util.md5(new StringBuilder(String.valueOf(account)).append("|").append(password).toString());
        String info = DatabaseUtil.sdkEncrypt(new StringBuilder(String.valueOf(account)).append("&").append(password).append("&").append(checksum).toString());
        String parSig = DatabaseUtil.signParams(UrlBuilder.clientVersion, UrlBuilder.channelId, UrlBuilder.screenSize, UrlBuilder.platformCode, UrlBuilder.appId, UrlBuilder.sdkVersion, UrlBuilder.deviceId, UrlBuilder.deviceInfo, email, evidence, info);
        buffer.append(UrlBuilder.getApiBaseUrl()).append("api/user/regByEmail");
        buffer.append(UrlBuilder.buildCommonQuery());
        buffer.append("&email=").append(Uri.encode(email));
        buffer.append("&evidence=").append(evidence);
        buffer.append("&info=").append(info);
        buffer.append("&par_sig=").append(parSig);
        return Uri.parse(buffer.toString());
    }

    /**
     * Here the checksum is md5 of username and password joined with no separator, so "u" and "p"
     * give md5("up"), unlike the "|" used by the phone and email paths. Only info is signed; vcode
     * is appended but not signed.
     */
    public static Uri buildRegByUsernameUri(String vcode, String username, String password) {
        StringBuffer buffer = new StringBuffer();
        String checksum = Util.md5(new StringBuilder(String.valueOf(username)).append(password).toString());
        String info = DatabaseUtil.sdkEncrypt(new StringBuilder(String.valueOf(username)).append("&").append(password).append("&").append(checksum).toString());
        String parSig = DatabaseUtil.signParams(UrlBuilder.clientVersion, UrlBuilder.channelId, UrlBuilder.screenSize, UrlBuilder.platformCode, UrlBuilder.appId, UrlBuilder.sdkVersion, UrlBuilder.deviceId, UrlBuilder.deviceInfo, info);
        buffer.append(UrlBuilder.getApiBaseUrl()).append("api/user/regByUsername");
        buffer.append(UrlBuilder.buildCommonQuery());
        buffer.append("&vcode=").append(vcode);
        buffer.append("&info=").append(info);
        buffer.append("&par_sig=").append(parSig);
        return Uri.parse(buffer.toString());
    }

    /**
     * provider is inserted into the path unencoded, so "weibo" yields the API base plus
     * "oauth/weibo/callback.html"; no query or signature is added.
     */
    public static Uri buildOAuthCallbackUri(String provider) {
        StringBuffer buffer = new StringBuffer();
        buffer.append(UrlBuilder.getApiBaseUrl()).append("oauth/").append(provider).append("/callback.html");
        return Uri.parse(buffer.toString());
    }

    /**
     * Returns form parameters rather than a URI: the same keys as buildCommonQuery() without nfc,
     * with info set to deviceId, plus the OAuth fields. Beyond the eight common values only
     * accessToken is signed into par_sig.
     */
    public static HashMap<String, String> buildLoginParams(String code, String openId, String accessToken, String nick, String gender, String phone) {
        String parSig = DatabaseUtil.signParams(UrlBuilder.clientVersion, UrlBuilder.channelId, UrlBuilder.screenSize, UrlBuilder.platformCode, UrlBuilder.appId, UrlBuilder.sdkVersion, UrlBuilder.deviceId, UrlBuilder.deviceInfo, accessToken);
        String sig = Util.md5(new StringBuilder(String.valueOf(UrlBuilder.appId)).append("|").append(UrlBuilder.appSecret).toString());
        // An empty or null phone is replaced by a fixed placeholder number before it goes into the
        // map.
        if(TextUtils.isEmpty(phone)) {
            phone = "12345678910";
        }

        HashMap<String, String> params = new HashMap<>();
        params.put("version", UrlBuilder.clientVersion);
        params.put("cid", UrlBuilder.channelId);
        params.put("ss", UrlBuilder.screenSize);
        params.put("pf", UrlBuilder.platformCode);
        params.put("appid", UrlBuilder.appId);
        params.put("sig", sig);
        params.put("sov", UrlBuilder.sdkVersion);
        params.put("di", UrlBuilder.deviceId);
        params.put("sinfo", UrlBuilder.deviceInfo);
        params.put("info", UrlBuilder.deviceId);
        params.put("server_id", UrlBuilder.serverId);
        params.put("code", code);
        params.put("openid", openId);
        params.put("access_token", accessToken);
        params.put("nick", nick);
        params.put("gender", gender);
        params.put("phone", phone);
        params.put("par_sig", parSig);
        return params;
    }

    /**
     * info is the encryption of "phone&password" with no checksum; vcode is optional and is never
     * part of the signature.
     */
    public static Uri buildPhoneLoginUri(String phone, String password, String vcode) {
        StringBuffer buffer = new StringBuffer();
        String info = DatabaseUtil.sdkEncrypt(new StringBuilder(String.valueOf(phone)).append("&").append(password).toString());
        String parSig = DatabaseUtil.signParams(UrlBuilder.clientVersion, UrlBuilder.channelId, UrlBuilder.screenSize, UrlBuilder.platformCode, UrlBuilder.appId, UrlBuilder.sdkVersion, UrlBuilder.deviceId, UrlBuilder.deviceInfo, info);
        buffer.append(UrlBuilder.getApiBaseUrl()).append("api/user/loginPhone");
        buffer.append(UrlBuilder.buildCommonQuery());
        if(!TextUtils.isEmpty(vcode)) {
            buffer.append("&vcode=").append(vcode);
        }

        buffer.append("&info=").append(info);
        buffer.append("&par_sig=").append(parSig);
        return Uri.parse(buffer.toString());
    }

    /**
     * info joins three parts, account, password and extra, before encryption. vcode is always
     * appended, so a null vcode is written as the text "null" by StringBuffer.
     */
    public static Uri buildLoginUri(String account, String password, String extra, String vcode) {
        StringBuffer buffer = new StringBuffer();
        String info = DatabaseUtil.sdkEncrypt(new StringBuilder(String.valueOf(account)).append("&").append(password).append("&").append(extra).toString());
        String parSig = DatabaseUtil.signParams(UrlBuilder.clientVersion, UrlBuilder.channelId, UrlBuilder.screenSize, UrlBuilder.platformCode, UrlBuilder.appId, UrlBuilder.sdkVersion, UrlBuilder.deviceId, UrlBuilder.deviceInfo, info);
        buffer.append(UrlBuilder.getApiBaseUrl()).append("api/user/login");
        buffer.append(UrlBuilder.buildCommonQuery());
        buffer.append("&vcode=").append(vcode);
        buffer.append("&info=").append(info);
        buffer.append("&par_sig=").append(parSig);
        return Uri.parse(buffer.toString());
    }

    /**
     * accessToken is both signed and sent as access_token; the same pattern is used by
     * buildUserInfoUri and buildNaviUri.
     */
    public static Uri buildLogoutUri(String accessToken) {
        String parSig = DatabaseUtil.signParams(UrlBuilder.clientVersion, UrlBuilder.channelId, UrlBuilder.screenSize, UrlBuilder.platformCode, UrlBuilder.appId, UrlBuilder.sdkVersion, UrlBuilder.deviceId, UrlBuilder.deviceInfo, accessToken);
        StringBuffer buffer = new StringBuffer();
        buffer.append(UrlBuilder.getApiBaseUrl()).append("api/user/logout");
        buffer.append(UrlBuilder.buildCommonQuery());
        buffer.append("&access_token=").append(accessToken);
        buffer.append("&par_sig=").append(parSig);
        return Uri.parse(buffer.toString());
    }

    /**
     * pkgSig is signed after the eight common values and sent as pkg_sig.
     */
    public static Uri buildInitUri(String pkgSig) {
        StringBuffer buffer = new StringBuffer();
        String parSig = DatabaseUtil.signParams(UrlBuilder.clientVersion, UrlBuilder.channelId, UrlBuilder.screenSize, UrlBuilder.platformCode, UrlBuilder.appId, UrlBuilder.sdkVersion, UrlBuilder.deviceId, UrlBuilder.deviceInfo, pkgSig);
        buffer.append(UrlBuilder.getApiBaseUrl()).append("api/common/init");
        buffer.append(UrlBuilder.buildCommonQuery());
        buffer.append("&pkg_sig=").append(pkgSig);
        buffer.append("&par_sig=").append(parSig);
        return Uri.parse(buffer.toString());
    }

    /**
     * Does not use buildCommonQuery() and needs no init(): it first stores screenSize and channel
     * as a side effect, so later builders see these values too. sig is md5 of the game id and
     * secret passed in, e.g. "100|s", and version is a literal rather than clientVersion.
     */
    public static Uri buildGetSoUri(Context context, String gameAppId, String gameAppSecret) {
        StringBuffer buffer = new StringBuffer();
        int width = Util.SCREEN_WIDTH;
        int height = Util.SCREEN_HEIGHT;
        UrlBuilder.screenSize = new StringBuilder(String.valueOf(width)).append("x").append(String.valueOf(height)).toString();
        UrlBuilder.channel = Util.getPackageChannel(context);
        buffer.append(UrlBuilder.getApiBaseUrl()).append("api/common/getso");
        buffer.append("?appid=").append(gameAppId);
        buffer.append("&sig=").append(Util.md5(new StringBuilder(String.valueOf(gameAppId)).append("|").append(gameAppSecret).toString()));
        buffer.append("&pf=1");
        buffer.append("&cid=").append(UrlBuilder.channel);
        buffer.append("&ss=").append(UrlBuilder.screenSize);
        buffer.append("&version=").append("4.0.3");
        buffer.append("&channel=").append(UrlBuilder.channel);
        // The ABI string is lower-cased and checked by substring: "x86" and "x86_64" both contain
        // "x86" and select x86, while "arm64-v8a" or an absent ABI selects arm.
        String cpuAbi = Build.CPU_ABI == null ? "" : Build.CPU_ABI.toLowerCase();
        System.out.println(cpuAbi);
        if(!cpuAbi.contains("x86") && !cpuAbi.contains("x64")) {
            buffer.append("&type=arm");
        }
        else {
            buffer.append("&type=x86");
        }

        return Uri.parse(buffer.toString());
    }

    /**
     * action is fixed at 1 and signed as "1"; the password is URL-encoded into pwd but is not part
     * of the signature.
     */
    public static Uri buildSendEmailUri(String email, String password) {
        String parSig = DatabaseUtil.signParams(UrlBuilder.clientVersion, UrlBuilder.channelId, UrlBuilder.screenSize, UrlBuilder.platformCode, UrlBuilder.appId, UrlBuilder.sdkVersion, UrlBuilder.deviceId, UrlBuilder.deviceInfo, email, "1");
        StringBuffer buffer = new StringBuffer();
        buffer.append(UrlBuilder.getApiBaseUrl()).append("api/common/sendEmail");
        buffer.append(UrlBuilder.buildCommonQuery());
        buffer.append("&email=").append(Uri.encode(email));
        buffer.append("&action=").append(1);
        buffer.append("&pwd=").append(Uri.encode(password));
        buffer.append("&par_sig=").append(parSig);
        return Uri.parse(buffer.toString());
    }

    public static Uri buildUserInfoUri(String accessToken) {
        String parSig = DatabaseUtil.signParams(UrlBuilder.clientVersion, UrlBuilder.channelId, UrlBuilder.screenSize, UrlBuilder.platformCode, UrlBuilder.appId, UrlBuilder.sdkVersion, UrlBuilder.deviceId, UrlBuilder.deviceInfo, accessToken);
        StringBuffer buffer = new StringBuffer();
        buffer.append(UrlBuilder.getApiBaseUrl()).append("api/user/info");
        buffer.append(UrlBuilder.buildCommonQuery());
        buffer.append("&access_token=").append(accessToken);
        buffer.append("&par_sig=").append(parSig);
        return Uri.parse(buffer.toString());
    }

    /**
     * Same shape as buildUserInfoUri but for the navi endpoint.
     */
    private static Uri buildNaviUri(String accessToken) {
        String parSig = DatabaseUtil.signParams(UrlBuilder.clientVersion, UrlBuilder.channelId, UrlBuilder.screenSize, UrlBuilder.platformCode, UrlBuilder.appId, UrlBuilder.sdkVersion, UrlBuilder.deviceId, UrlBuilder.deviceInfo, accessToken);
        StringBuffer buffer = new StringBuffer();
        buffer.append(UrlBuilder.getApiBaseUrl()).append("api/user/navi");
        buffer.append(UrlBuilder.buildCommonQuery());
        buffer.append("&access_token=").append(accessToken);
        buffer.append("&par_sig=").append(parSig);
        return Uri.parse(buffer.toString());
    }

    /**
     * Returns the bare endpoint with no query string and no signature.
     */
    public static Uri buildRemarkUri() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(UrlBuilder.getApiBaseUrl()).append("api/user/remark");
        return Uri.parse(buffer.toString());
    }

    /**
     * mid is signed and sent as its decimal string; vcode is added only when non-empty and is
     * never signed.
     */
    public static HashMap<String, String> buildRemarkParams(long mid, String remark, String vcode) {
        String parSig = DatabaseUtil.signParams(UrlBuilder.clientVersion, UrlBuilder.channelId, UrlBuilder.screenSize, UrlBuilder.platformCode, UrlBuilder.appId, UrlBuilder.sdkVersion, UrlBuilder.deviceId, UrlBuilder.deviceInfo, String.valueOf(mid), remark);
        String sig = Util.md5(new StringBuilder(String.valueOf(UrlBuilder.appId)).append("|").append(UrlBuilder.appSecret).toString());
        HashMap<String, String> params = new HashMap<>();
        params.put("version", UrlBuilder.clientVersion);
        params.put("cid", UrlBuilder.channelId);
        params.put("ss", UrlBuilder.screenSize);
        params.put("pf", UrlBuilder.platformCode);
        params.put("appid", UrlBuilder.appId);
        params.put("sig", sig);
        params.put("sov", UrlBuilder.sdkVersion);
        params.put("di", UrlBuilder.deviceId);
        params.put("sinfo", UrlBuilder.deviceInfo);
        params.put("mid", String.valueOf(mid));
        params.put("remark", remark);
        if(!TextUtils.isEmpty(vcode)) {
            params.put("vcode", vcode);
        }

        params.put("par_sig", parSig);
        return params;
    }

    /**
     * A null or empty list gives null instead of a URI.
     */
    public static Uri buildGetRemarkUri(List<UserTO> users) {
        if(users == null) {
            return null;
        }

        if(users.size() == 0) {
            return null;
        }

        int size = users.size();
        StringBuffer idBuffer = new StringBuffer();
        int index;
        // Each user becomes "appId,memberId" and entries are joined by ";", so app "100" with
        // member ids 7 and 9 gives "100,7;100,9"; this string is signed and sent unencoded.
        for(index = 0; index < size; ++index) {
            idBuffer.append(UrlBuilder.appId).append(",").append(users.get(index).memberId);
            if(index != size - 1) {
                idBuffer.append(";");
            }
        }

        String idInfos = idBuffer.toString();
        String parSig = DatabaseUtil.signParams(UrlBuilder.clientVersion, UrlBuilder.channelId, UrlBuilder.screenSize, UrlBuilder.platformCode, UrlBuilder.appId, UrlBuilder.sdkVersion, UrlBuilder.deviceId, UrlBuilder.deviceInfo, idInfos);
        StringBuffer buffer = new StringBuffer();
        buffer.append(UrlBuilder.getApiBaseUrl()).append("api/user/getRemark");
        buffer.append(UrlBuilder.buildCommonQuery());
        buffer.append("&idInfos=").append(idInfos);
        buffer.append("&par_sig=").append(parSig);
        return Uri.parse(buffer.toString());
    }

    /**
     * An empty or null package name gives null.
     */
    public static Uri buildCheckUpdateUri(String pkgName, int gameVersion) {
        if(TextUtils.isEmpty(pkgName)) {
            return null;
        }

        String version = String.valueOf(gameVersion);
        String parSig = DatabaseUtil.signParams(UrlBuilder.clientVersion, UrlBuilder.channelId, UrlBuilder.screenSize, UrlBuilder.platformCode, UrlBuilder.appId, UrlBuilder.sdkVersion, UrlBuilder.deviceId, UrlBuilder.deviceInfo, pkgName, version);
        StringBuffer buffer = new StringBuffer();
        buffer.append(UrlBuilder.getApiBaseUrl()).append("api/common/checkUpdate");
        buffer.append(UrlBuilder.buildCommonQuery());
        buffer.append("&pkg_name=").append(pkgName);
        // String.valueOf of an int is never empty, so game_version is always present, including
        // for 0 or negative versions.
        if(!TextUtils.isEmpty(version)) {
            buffer.append("&game_version=").append(version);
        }

        buffer.append("&par_sig=").append(parSig);
        return Uri.parse(buffer.toString());
    }

    /**
     * The base URL comes from shared preferences under Constants.FQCY_URL_KEY and must end with
     * "/"; when nothing is stored the result is null. This URI carries no common query and no
     * signature.
     */
    public static Uri buildAnnouncementListUri(Context context) {
        String baseUrl = Util.getFromSharedPreferences(Constants.FQCY_URL_KEY, context);
        if(TextUtils.isEmpty(baseUrl)) {
            return null;
        }

        StringBuffer buffer = new StringBuffer();
        buffer.append(baseUrl).append("api/list_ann");
        buffer.append("?channel_id=1");
        buffer.append("&appid=").append(UrlBuilder.appId);
        buffer.append("&content_type=").append(2);
        return Uri.parse(buffer.toString());
    }

    /**
     * Returns null unless mid is positive, token is non-empty and a base URL is stored, checked in
     * that order.
     */
    public static Uri buildMessageListUri(Context context, long mid, String token, int msgType) {
        if(mid <= 0) {
            return null;
        }

        if(TextUtils.isEmpty(token)) {
            return null;
        }

        String baseUrl = Util.getFromSharedPreferences(Constants.FQCY_URL_KEY, context);
        if(TextUtils.isEmpty(baseUrl)) {
            return null;
        }

        StringBuffer buffer = new StringBuffer();
        buffer.append(baseUrl).append("api/list_msg");
        buffer.append("?mid=").append(mid);
        buffer.append("&token=").append(token);
        buffer.append("&channel_id=1");
        buffer.append("&appid=").append(UrlBuilder.appId);
        buffer.append("&content_type=").append(2);
        // Only message types 2 and 3 are passed through; anything else asks for type 0.
        if(msgType != 2 && msgType != 3) {
            buffer.append("&msg_type=").append(0);
        }
        else {
            buffer.append("&msg_type=").append(msgType);
        }

        // need_anns is always 0 in this request.
        buffer.append("&need_anns=").append(0);
        return Uri.parse(buffer.toString());
    }

    /**
     * Returns null for a non-positive mid, an empty token, a null or empty id list, or a missing
     * base URL; the id list is checked before preferences are read.
     */
    public static Uri buildUpdateMsgStatusUri(Context context, long mid, String token, List<String> ids) {
        if(mid <= 0) {
            return null;
        }

        if(TextUtils.isEmpty(token)) {
            return null;
        }

        if(ids != null && !(ids.isEmpty())) {
            String baseUrl = Util.getFromSharedPreferences(Constants.FQCY_URL_KEY, context);
            if(TextUtils.isEmpty(baseUrl)) {
                return null;
            }

            int size = ids.size();
            StringBuffer idBuffer = new StringBuffer();
            int index;
            // Ids are joined by commas without encoding, so ["4", "5"] becomes "4,5".
            for(index = 0; index < size; ++index) {
                idBuffer.append(ids.get(index));
                if(index != size - 1) {
                    idBuffer.append(",");
                }
            }

            String joinedIds = idBuffer.toString();
            StringBuffer buffer = new StringBuffer();
            buffer.append(baseUrl).append("api/update_msg_status");
            buffer.append("?mid=").append(mid);
            buffer.append("&token=").append(token);
            buffer.append("&ids=").append(joinedIds);
            buffer.append("&channel_id=1");
            buffer.append("&appid=").append(UrlBuilder.appId);
            buffer.append("&msg_type=").append(0);
            return Uri.parse(buffer.toString());
        }

        return null;
    }

    /**
     * Returns a plain string on the API host; an empty token gives null. The token is sent twice,
     * as access_token and oa_at, and appId twice, as appid and oa_appid.
     */
    public static String buildAccountIndexUrl(long mid, String accessToken) {
        if(TextUtils.isEmpty(accessToken)) {
            return null;
        }

        StringBuffer buffer = new StringBuffer();
        buffer.append(UrlBuilder.getApiBaseUrl()).append("account/index");
        buffer.append("?appid=").append(UrlBuilder.appId);
        buffer.append("&pf=").append(UrlBuilder.platformCode);
        buffer.append("&sov=").append(UrlBuilder.sdkVersion);
        buffer.append("&access_token=").append(accessToken);
        buffer.append("&cid=").append(UrlBuilder.channelId);
        buffer.append("&sig=").append(Util.md5(new StringBuilder(String.valueOf(UrlBuilder.appId)).append("|").append(UrlBuilder.appSecret).toString()));
        buffer.append("&server_id=").append(UrlBuilder.serverId);
        buffer.append("&oa_at=").append(accessToken);
        buffer.append("&oa_appid=").append(UrlBuilder.appId);
        buffer.append("&mid=").append(mid);
        return buffer.toString();
    }

    /**
     * The collector host is a fixed http literal that ignores useHttps. Only endpoint.getCode() is
     * signed beyond the common values; codeDesc is URL-encoded for the query, and if encoding
     * fails the raw value is kept.
     */
    public static Uri buildCollectUri(ApiEndpoints endpoint, String codeDesc) {
        String parSig = DatabaseUtil.signParams(UrlBuilder.clientVersion, UrlBuilder.channelId, UrlBuilder.screenSize, UrlBuilder.platformCode, UrlBuilder.appId, UrlBuilder.sdkVersion, UrlBuilder.deviceId, UrlBuilder.deviceInfo, endpoint.getCode());
        try {
            codeDesc = URLEncoder.encode(codeDesc, "UTF-8");
        }
        catch(UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        StringBuffer buffer = new StringBuffer();
        buffer.append("http://collector.example/sdkv4/coll");
        buffer.append(UrlBuilder.buildCommonQuery());
        buffer.append("&code=").append(endpoint.getCode());
        buffer.append("&code_desc=").append(codeDesc);
        buffer.append("&par_sig=").append(parSig);
        return Uri.parse(buffer.toString());
    }

    /**
     * Payment-host URL returned as a string; userName is URL-encoded while level and vip are
     * appended as given.
     */
    public static String buildGoCenterUrl(long mid, String token, String userName, String level, String vip) {
        StringBuffer buffer = new StringBuffer();
        buffer.append(UrlBuilder.getPayBaseUrl()).append("act/gocenter.do");
        buffer.append(UrlBuilder.buildSdkCommonParams(mid, token));
        buffer.append("&userName=").append(Uri.encode(userName));
        buffer.append("&level=").append(level);
        buffer.append("&vip=").append(vip);
        return buffer.toString();
    }

    /**
     * Same prefix as buildGoCenterUrl with only userName added.
     */
    private static String buildChargeUrl(long mid, String token, String userName) {
        StringBuffer buffer = new StringBuffer();
        buffer.append(UrlBuilder.getPayBaseUrl()).append("act/charge.do");
        buffer.append(UrlBuilder.buildSdkCommonParams(mid, token));
        buffer.append("&userName=").append(Uri.encode(userName));
        return buffer.toString();
    }

    /**
     * subject, body and transNo are URL-encoded with UTF-8, which every Java platform must
     * support, so in practice the catch never runs and the encoded values are used.
     */
    public static String buildConsumeUrl(long mid, String token, float amount, String body, String subject, String transNo, String userName, String serverName, String playerName) {
        String encodedSubject = subject;
        String encodedBody = body;
        String encodedTransNo = transNo;
        try {
            encodedSubject = URLEncoder.encode(subject, "UTF-8");
            encodedBody = URLEncoder.encode(body, "UTF-8");
            encodedTransNo = URLEncoder.encode(transNo, "UTF-8");
        }
        catch(UnsupportedEncodingException e) {
        }

        // The time is read once so that the signed value and the time parameter carry the same
        // milliseconds. paySig is computed over token, the amount as text, that time, appSecret
        // and sdkVersion.
        long time = System.currentTimeMillis();
        String paySig = DatabaseUtil.signParams(token, String.valueOf(amount), String.valueOf(time), UrlBuilder.appSecret, UrlBuilder.sdkVersion);
        StringBuffer buffer = new StringBuffer();
        buffer.append(UrlBuilder.getPayBaseUrl()).append("act/comsume.do");
        buffer.append(UrlBuilder.buildSdkCommonParams(mid, token));
        buffer.append("&userName=").append(Uri.encode(userName));
        // serverName and playerName are optional; a null value leaves the parameter out entirely
        // rather than sending "null".
        if(serverName != null) {
            buffer.append("&serverName=").append(Uri.encode(serverName));
        }

        if(playerName != null) {
            buffer.append("&playerName=").append(Uri.encode(playerName));
        }

        // StringBuffer writes the float in the same text as String.valueOf, so 6.0f appears as
        // "6.0" in both the query and the signed value.
        buffer.append("&amount=").append(amount);
        buffer.append("&transNo=").append(encodedTransNo);
        buffer.append("&body=").append(encodedBody);
        buffer.append("&subject=").append(encodedSubject);
        buffer.append("&time=").append(time);
        buffer.append("&paySig=").append(paySig);
        return buffer.toString();
    }

    /**
     * Sets up all per-app and per-device fields; call it before any builder that signs or uses
     * buildCommonQuery(). Util.SCREEN_WIDTH and SCREEN_HEIGHT must already hold the display size,
     * e.g. 1080 and 1920 give "1080x1920".
     */
    public static void init(Context context, String gameKey, String appId, String serverId, String appSecret) {
        // Clearing the cache first makes the buildCommonParams() call at the end rebuild from the
        // new values instead of returning the previous string.
        UrlBuilder.commonParams = null;
        UrlBuilder.gameKey = gameKey;
        UrlBuilder.appId = appId;
        UrlBuilder.serverId = serverId;
        UrlBuilder.appSecret = appSecret;
        UrlBuilder.channel = Util.getPackageChannel(context);
        UrlBuilder.sdkKey = DeviceIdHelper.getDeviceId(context);
        int width = Util.SCREEN_WIDTH;
        int height = Util.SCREEN_HEIGHT;
        UrlBuilder.screenSize = new StringBuilder(String.valueOf(width)).append("x").append(String.valueOf(height)).toString();
        UrlBuilder.deviceId = DatabaseUtil.hashDeviceInfo(context);
        // channelId is copied from channel, so cid in every query matches the package channel read
        // above.
        UrlBuilder.channelId = UrlBuilder.channel;
        UrlBuilder.sdkVersion = DatabaseUtil.getVersion();
        UrlBuilder.deviceInfo = DatabaseUtil.getDeviceStats(context);
        // Stores the freshly built string as the cache used until setServerId() clears it.
        UrlBuilder.commonParams = UrlBuilder.buildCommonParams();
    }

    // Returns the value cached by init() until setServerId() clears it; otherwise builds it from the current fields.
    public static String buildCommonParams() {
        if(UrlBuilder.commonParams != null) {
            return UrlBuilder.commonParams;
        }

        // The result starts with "&" and is "&"-separated, meant to be appended to an existing
        // query; serverId "s1", channel "dj" and key "k" give
        // "&serverId=s1&platform=android&version=4.0.3&channel=dj&key=k".
        StringBuffer params = new StringBuffer();
        params.append("&serverId=").append(UrlBuilder.serverId).append("&");
        params.append("platform=").append(UrlBuilder.platform).append("&");
        params.append("version=").append(UrlBuilder.clientVersion).append("&");
        params.append("channel=").append(UrlBuilder.channel).append("&");
        params.append("key=").append(UrlBuilder.sdkKey);
        return params.toString();
    }

    /**
     * Updates serverId and clears the cache, so the next buildCommonParams() call rebuilds with
     * the new id; buildCommonQuery() reads serverId directly and sees the change at once.
     */
    public static void setServerId(String serverId, String... values) {
        UrlBuilder.serverId = serverId;
        UrlBuilder.commonParams = null;
        if(values != null && values.length != 0) {
            int index;
            for(index = 0; index < values.length; ++index) {
                if(values[index] == null || values[index].length() == 0) {
                    return;
                }
            }

        }
    }
}
