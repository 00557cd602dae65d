/* Part of the SDK's server stand-in (see StubServer): getso, init, checkUpdate and the files they name. */
package com.dorrevik.stub;

import static com.dorrevik.stub.StubServer.PLATFORM;
import static com.dorrevik.stub.StubServer.answer;
import static com.dorrevik.stub.StubServer.json;
import static com.dorrevik.stub.StubServer.obj;

import com.dorrevik.stub.StubServer.Req;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** getso, init, checkUpdate and the files they name (the dynamic library, the APK, the pictures). */
final class InitApi {
    static final String SO_NAME = "libdcn_dynamic.so";
    private static final String MARKER = "DCN_DYNAMIC_VERSION=";

    private InitApi() {
    }

    /** libdcn_dynamic.so from the java.library.path dirs, else target/native; null if none. */
    static File soFile() {
        List<String> dirs = new ArrayList<>(StubServer.split(System.getProperty("java.library.path"), File.pathSeparator));
        dirs.add("target/native");
        for (String dir : dirs) {
            File f = new File(dir, SO_NAME);
            if (f.isFile()) {
                return f;
            }
        }
        return null;
    }

    /** The bytes after DCN_DYNAMIC_VERSION= up to the NUL, or null. */
    static String soVersion(byte[] so) {
        byte[] marker = MARKER.getBytes(StandardCharsets.US_ASCII);
        outer:
        for (int i = 0; i + marker.length <= so.length; i++) {
            for (int j = 0; j < marker.length; j++) {
                if (so[i + j] != marker[j]) {
                    continue outer;
                }
            }
            int end = i + marker.length;
            while (end < so.length && so[end] != 0) {
                end++;
            }
            return new String(so, i + marker.length, end - i - marker.length, StandardCharsets.US_ASCII);
        }
        return null;
    }

    static void getso(Req r) throws IOException {
        if (StubServer.APPID_SERVER_DOWN.equals(r.get("appid"))) {
            json(r, answer(5000, "服务器维护中，预计30分钟后恢复，请稍后再试"));
            return;
        }
        File f = soFile();
        byte[] so = f == null ? new byte[0] : Files.readAllBytes(f.toPath());
        String version = soVersion(so);
        if (version == null) {
            json(r, answer(5001, "动态库暂不可用"));
            return;
        }
        json(r, answer(2000, "", "sov", version, "so_url", PLATFORM + "so/" + SO_NAME, "so_md5", StubServer.md5Hex(StubServer.wrongSoMd5 ? new byte[1] : so)));
    }

    static void init(Req r) throws IOException {
        if (StubServer.APPID_BAD_SIGNATURE.equals(r.get("appid"))) {
            JSONObject o = updateFields(Math.max(StubServer.latestVersionCode, 1), true);
            StubServer.put(o, "msg_code", 5004);
            StubServer.put(o, "msg_desc", "游戏安装包签名校验未通过，请下载安装官方正版游戏");
            json(r, o);
            return;
        }
        File f = soFile();
        String sov = f == null ? r.get("sov") : soVersion(Files.readAllBytes(f.toPath()));
        JSONArray advs = new JSONArray();
        String[] advTitles = {"开服活动", "登录有礼", "回归福利"};
        int[] points = {1, 2, 4};
        for (int i = 0; i < points.length; i++) {
            advs.put(obj("id", i + 1, "title", advTitles[i], "pic", PLATFORM + "img/adv_" + (i + 1) + ".png",
                    "url", PLATFORM + "page/adv?id=" + (i + 1), "trigger_point", points[i]));
        }
        JSONArray logins = new JSONArray();
        String[] loginTitles = {"账号登录", "手机登录", "QQ登录", "微博登录"};
        for (int type = 1; type <= 4; type++) {
            String pic = PLATFORM + "img/login_" + type;
            logins.put(obj("type", type, "support", 1, "pic", pic + ".png", "pic_press", pic + "_press.png",
                    "url", type == 4 ? StubServer.WEIBO_PAGE : "", "title", loginTitles[type - 1]));
        }
        JSONArray regists = new JSONArray();
        String[] registTitles = {"手机注册", "用户名注册", "邮箱注册"};
        for (int type = 1; type <= 3; type++) {
            String pic = PLATFORM + "img/regist_" + type;
            regists.put(obj("type", type, "support", 1, "pic", pic + ".png", "pic_press", pic + "_press.png",
                    "url", "", "title", registTitles[type - 1]));
        }
        JSONArray limits = new JSONArray();
        for (String res : UserApi.LIMITED) {
            limits.put(obj("res", res, "interval", UserApi.LIMIT_SECONDS, "times", UserApi.LIMIT_TIMES, "roll", true));
        }
        json(r, answer(2000, "", "sov", sov, "pkg_sig_valid", 1,
                "msg_loop_action", obj("fqcy_msg", 5, "fqcy_ann", 60, "fqcy_url", PLATFORM),
                "reg_limit", obj("username_min", UserApi.NAME_MIN, "username_max", UserApi.NAME_MAX,
                        "password_min", UserApi.PASSWORD_MIN, "password_max", UserApi.PASSWORD_MAX, "allow_chinese", 0),
                "advs", advs, "third_logins", logins, "third_regists", regists, "frequency_limits", limits));
    }

    static void checkUpdate(Req r) throws IOException {
        int current;
        try {
            current = Integer.parseInt(r.get("game_version"));
        } catch (NumberFormatException e) {
            current = Integer.MAX_VALUE;
        }
        if (current < StubServer.latestVersionCode) {
            json(r, updateFields(StubServer.latestVersionCode, StubServer.forceUpdate));
        } else {
            json(r, answer(2000, ""));
        }
    }

    /** The UpdateInfo keys for the held APK at a version code. */
    private static JSONObject updateFields(int versionCode, boolean force) {
        return answer(2000, "", "version_code", String.valueOf(versionCode), "version_name", "1." + versionCode,
                "download_url", PLATFORM + "download/game-" + versionCode + ".apk", "force", force ? 1 : 0,
                "msg", "1." + versionCode + " 更新内容：修复已知问题，优化游戏体验。", "size", StubServer.apkBytes.length,
                "time", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
    }

    /** so/libdcn_dynamic.so and download/*.apk. */
    static void file(Req r) throws IOException {
        if (r.path.equals("so/" + SO_NAME) && soFile() != null) {
            StubServer.bytes(r, Files.readAllBytes(soFile().toPath()), "application/octet-stream");
        } else if (r.path.matches("download/game-\\d+\\.apk")) {
            StubServer.bytes(r, StubServer.apkBytes, "application/vnd.android.package-archive");
        } else {
            StubServer.notFound(r);
        }
    }

    /** img/NAME.png: a solid PNG, 320x180 for adverts, 64x64 for drogue and avatars, else 48x48. */
    static void image(Req r) throws IOException {
        String name = r.path.substring(4, r.path.length() - 4);
        int w = name.startsWith("adv_") ? 320 : name.startsWith("drogue_") || name.startsWith("avatar_") ? 64 : 48;
        int h = name.startsWith("adv_") ? 180 : w;
        StubServer.send(r.ex, 200, "image/png", StubServer.namedPng(name, w, h));
    }
}
