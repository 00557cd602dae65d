/*
 * Turns one JSON response object into a ResTO or a subclass of it, picking the subclass from
 * msg_code and from which keys the object holds. parse hands the object to parseResponse, which
 * runs a fixed chain of tests where the first match wins, and calls one static helper per response
 * shape. Each helper copies fields with opt* lookups, so absent keys become defaults instead of
 * errors. Inside the list helpers, a failure to read one entry drops that entry and keeps the
 * rest. No state is shared: there are only constant keys and static methods, so the result depends
 * only on the input object.
 */
package com.dorrevik.request;

import android.text.TextUtils;

import com.dorrevik.android.base.data.parser.ResultParser;
import com.dorrevik.to.Announcement;
import com.dorrevik.to.Article;
import com.dorrevik.to.ArticleListResTO;
import com.dorrevik.to.Banner;
import com.dorrevik.to.BooleanResTO;
import com.dorrevik.to.ButtonConfig;
import com.dorrevik.to.ChannelItem;
import com.dorrevik.to.ChannelListResTO;
import com.dorrevik.to.Credentials;
import com.dorrevik.to.EntryListResTO;
import com.dorrevik.to.FloatMenu;
import com.dorrevik.to.Hint;
import com.dorrevik.to.InitInfoResponse;
import com.dorrevik.to.LinkInfo;
import com.dorrevik.to.MessageTO;
import com.dorrevik.to.MessageListResTO;
import com.dorrevik.to.NotificationListResTO;
import com.dorrevik.to.NotifyListResTO;
import com.dorrevik.to.Promotion;
import com.dorrevik.to.ResTO;
import com.dorrevik.to.SystemMessage;
import com.dorrevik.to.TextResTO;
import com.dorrevik.to.Tile;
import com.dorrevik.to.UpdateInfo;
import com.dorrevik.to.UserTO;
import com.dorrevik.to.Widget;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 接口返回值结果的解析器
 * 
 */
public final class ResponseParser implements ResultParser {
    // key constants
    private static final String KEY_ACCESS_TOKEN = "access_token";
    /**
     * Several keys name the same datum in two spellings (memberId and mid, member_pwd_question and
     * pwd_question, is_bind_num and bind_mobile, order_no and orderNo, created_date and
     * createdDate). The helpers choose between them as shown in parseMemberInfo, parseWallet and
     * parseHistories.
     */
    private static final String KEY_MID = "mid";
    private static final String KEY_UMID = "umid";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_NICKNAME = "nickname";
    private static final String KEY_MSG_CODE = "msg_code";
    private static final String KEY_MSG_DESC = "msg_desc";
    private static final String KEY_MEMBER_ID = "memberId";
    private static final String KEY_MEMBER_NUM = "member_num";
    private static final String KEY_MEMBER_PWD_QUESTION = "member_pwd_question";
    private static final String KEY_AVATAR = "avatar";
    private static final String KEY_CONSUME_MONEY = "consume_money";
    private static final String KEY_PWD_QUESTION = "pwd_question";
    private static final String KEY_CHARGE_TIME = "charge_time";
    private static final String KEY_LAST_LOGIN_TIME = "last_login_time";
    private static final String KEY_BIND_MOBILE = "bind_mobile";
    private static final String KEY_IS_BIND_NUM = "is_bind_num";
    private static final String KEY_EMI = "emi";
    private static final String KEY_CONSUME_TIME = "consume_time";
    private static final String KEY_PAY_PASSWORD = "pay_password";
    private static final String KEY_CHARGE_MONEY = "charge_money";
    private static final String KEY_GAME_NAME = "gameName";
    private static final String KEY_CREATED_BY_INFO = "createdByInfo";
    private static final String KEY_CREATED_DATE = "createdDate";
    private static final String KEY_CONTENT = "content";
    private static final String KEY_CREATED_AVATAR = "createdAvatar";
    private static final String KEY_MESSAGES = "messages";

    private static final String KEY_GOOD_GAMES = "goodgames";
    private static final String KEY_LOGO = "logo";
    private static final String KEY_DESCRIPTION = "description";
    private static final String KEY_VERSION = "version";
    private static final String KEY_STAR = "star";
    private static final String KEY_SIZE = "size";
    private static final String KEY_URL = "url";
    private static final String KEY_HISTORIES = "histories";
    private static final String KEY_ORDER_NO = "order_no";
    private static final String KEY_ORDER_NO_CAMEL = "orderNo";
    /**
     * parseWallet reads payResult under this exact string, so editing it changes which response
     * field is read.
     */
    private static final String KEY_PAY_RESULT = "pay_reuslt";
    private static final String KEY_PAY_CHANNEL_NAME = "payChannelName";
    private static final String KEY_WALLET_MONEY = "walletMoney";
    private static final String KEY_MONEY_ACT = "moneyAct";
    private static final String KEY_TIME = "time";
    private static final String KEY_APP_NAME = "appName";
    private static final String KEY_GENDER = "gender";
    private static final String KEY_GRADE = "grade";
    private static final String KEY_CREATED_DATE_SNAKE = "created_date";
    /**
     * These two upper-case keys are read by parseWallet as integer flags, where only the value 1
     * counts as true.
     */
    private static final String KEY_HAVE_UNPAY_ORDER = "HAVE_UNPAY_ORDER";
    private static final String KEY_NEED_PAY_PASSWORD = "NEED_PAY_PASSWORD";
    private static final String KEY_SUCCESS = "success";
    private static final String KEY_IMAGE = "image";
    private static final String KEY_SELECTION_CODE = "selectionCode";
    private static final String KEY_VCODE_URL = "vcode_url";
    /**
     * sov takes part in two routing tests in parseResponse: the Credentials branch, and the last
     * check of the SDK config branch.
     */
    private static final String KEY_SOV = "sov";
    private static final String KEY_SO_URL = "so_url";
    private static final String KEY_SO_MD5 = "so_md5";
    private static final String KEY_TITLE = "title";
    private static final String KEY_PIC = "pic";
    private static final String KEY_PIC_PRESS = "pic_press";
    private static final String KEY_SHOW = "show";
    private static final String KEY_PKG_SIG_VALID = "pkg_sig_valid";
    private static final String KEY_MSG_LOOP_ACTION = "msg_loop_action";
    private static final String KEY_FQCY_MSG = "fqcy_msg";
    private static final String KEY_FQCY_ANN = "fqcy_ann";
    private static final String KEY_FQCY_URL = "fqcy_url";
    private static final String KEY_REG_LIMIT = "reg_limit";
    private static final String KEY_USERNAME_MIN = "username_min";
    private static final String KEY_USERNAME_MAX = "username_max";
    private static final String KEY_PASSWORD_MIN = "password_min";
    private static final String KEY_PASSWORD_MAX = "password_max";
    private static final String KEY_ALLOW_CHINESE = "allow_chinese";
    private static final String KEY_ADVS = "advs";
    private static final String KEY_ID = "id";
    private static final String KEY_TRIGGER_POINT = "trigger_point";
    private static final String KEY_THIRD_LOGINS = "third_logins";
    private static final String KEY_THIRD_REGISTS = "third_regists";
    private static final String KEY_TYPE = "type";
    private static final String KEY_SUPPORT = "support";
    private static final String KEY_FREQUENCY_LIMITS = "frequency_limits";
    private static final String KEY_RES = "res";
    private static final String KEY_INTERVAL = "interval";
    private static final String KEY_TIMES = "times";
    private static final String KEY_ROLL = "roll";
    private static final String KEY_DATA = "data";
    private static final String KEY_APP_ID = "appId";
    private static final String KEY_REMARK = "remark";
    private static final String KEY_LAST_APP_NAME = "lastAppName";
    private static final String KEY_LAST_TIME = "lastTime";
    private static final String KEY_DOWNLOAD_URL = "download_url";
    private static final String KEY_VERSION_CODE = "version_code";
    private static final String KEY_VERSION_NAME = "version_name";
    private static final String KEY_FLOW_PATH = "flow_path";

    /**
     * The parser holds no instance state, so one instance gives the same result for the same input
     * however often it is called.
     */
    public ResponseParser() {
    }

    /**
     * Returns the fixed string NO_CLZ. The concrete result type is not fixed here; parseResponse
     * chooses it for each response.
     */
    @Override
    public final String getResultClassName() {
        return "NO_CLZ";
    }

    /**
     * Delegates to parseResponse, so the returned object is always a ResTO or one of its
     * subclasses. A null obj throws NullPointerException at the first call made on it.
     */
    @Override
    public final Object parse(final JSONObject obj) {
        return parseResponse(obj);
    }

    /**
     * Parse response json and return concrete response instance according to
     * response content.
     * 
     * @param obj the response JSONObject
     * @return the response instance
     */
    private static ResTO parseResponse(final JSONObject obj) {
        obj.toString();

        // Becomes 0 when msg_code is absent or cannot be read as a number. Such a response never
        // enters the 2000 branch, and unless one of the first three tests matches it ends in
        // parseBasic.
        long code = obj.optLong(KEY_MSG_CODE, 0);
        // The first three tests run whatever the code is, apart from their own code checks.
        // Example: {msg_code:2001, msg_desc:"x", vcode_url:"u"} gives a TextResTO with code 2001,
        // message "x" and text "u". Without vcode_url, a 2001 response falls through to
        // parseBasic.
        if (2001L == code && obj.has(KEY_VCODE_URL)) {
            TextResTO text = new TextResTO();
            text.code = code;
            text.message = obj.optString(KEY_MSG_DESC);
            text.text = obj.optString(KEY_VCODE_URL);
            return text;
        } else if (obj.has(KEY_IMAGE) && obj.has(KEY_SELECTION_CODE)) {
            // Any object holding both image and selectionCode becomes a Hint, whatever its
            // msg_code. This also covers 5004 responses, because this test runs before the 5004
            // test.
            return parseSelection(obj);
        } else if (5004L == code && obj.has(KEY_DOWNLOAD_URL)) {
            // init's 5004 (invalid package signature) carries the official APK's update fields.
            return parseUpdate(obj);
        } else {
            // Only code 2000 enters key sniffing. In this chain the first matching test wins. For
            // example, an object holding both mid and success becomes a UserTO and never a
            // BooleanResTO, so reordering these tests changes the result types.
            if (code == 2000L) {
                // Any one of mid, flow_path or umid sends the object to full member parsing, ahead
                // of every other 2000 shape.
                if (obj.has(KEY_MID) || obj.has(KEY_FLOW_PATH) || obj.has(KEY_UMID)) {
                    return parseMemberInfo(obj);

                } else if (obj.has(KEY_SOV) && obj.has(KEY_SO_URL) && obj.has(KEY_SO_MD5)) {
                    // All three so keys are required. This test runs before the SDK config test,
                    // which also needs sov, so a config object that also held so_url and so_md5
                    // would be parsed as Credentials.
                    Credentials credentials = new Credentials();
                    // This reads msg_code again. It yields the same value as code, which is 2000
                    // on this path.
                    credentials.code = obj.optLong(KEY_MSG_CODE, 0);
                    credentials.message = obj.optString(KEY_MSG_DESC, "");
                    credentials.version = obj.optString(KEY_SOV);
                    credentials.url = obj.optString(KEY_SO_URL);
                    credentials.md5 = obj.optString(KEY_SO_MD5);
                    return credentials;

                } else if (obj.has(KEY_TITLE) && obj.has(KEY_URL) && obj.has(KEY_PIC) && //
                        obj.has(KEY_SHOW)) {
                    // All four keys must be present. show is read with optInt, so a non-numeric
                    // show value becomes 0.
                    LinkInfo linkinfo = new LinkInfo();
                    linkinfo.code = obj.optLong(KEY_MSG_CODE);
                    linkinfo.message = obj.optString(KEY_MSG_DESC);
                    linkinfo.title = obj.optString(KEY_TITLE);
                    linkinfo.iconUrl = obj.optString(KEY_PIC);
                    linkinfo.url = obj.optString(KEY_URL);
                    linkinfo.show = obj.optInt(KEY_SHOW);
                    return linkinfo;

                } else if (obj.has(KEY_FREQUENCY_LIMITS) && obj.has(KEY_MSG_LOOP_ACTION) &&
                // 以sov作为最后判断
                        obj.has(KEY_SOV)) {
                    // Needs frequency_limits, msg_loop_action and sov together. The has() checks
                    // only test presence; parseSdkConfig copes with values of the wrong type by
                    // leaving the matching fields unset.
                    return parseSdkConfig(obj);

                } else if (obj.has(KEY_SUCCESS)) {
                    BooleanResTO bool = new BooleanResTO();
                    bool.code = obj.optLong(KEY_MSG_CODE, 0);
                    bool.message = obj.optString(KEY_MSG_DESC, "");
                    // optInt turns numeric strings into numbers, so both 1 and "1" give true,
                    // while 0, 2 or a non-numeric value give false.
                    bool.result = obj.optInt(KEY_SUCCESS) == 1;
                    return bool;
                } else if (obj.has(KEY_DATA)) {
                    // has() only tests presence. A data value that is not an array still gives an
                    // EntryListResTO, with entries left unset.
                    return parseAppList(obj);
                } else if (obj.has(KEY_DOWNLOAD_URL) || obj.has(KEY_VERSION_NAME)
                        || obj.has(KEY_VERSION_CODE)) {
                    // Any one of the three update keys is enough here. 5004 responses with
                    // download_url were already sent to parseUpdate before this chain.
                    return parseUpdate(obj);
                } else if (obj.has("anns")) {
                    // anns is tested before msgs, so an object carrying both becomes an
                    // announcement list.
                    return parseAnnouncements(obj);
                } else if (obj.has("msgs")) {
                    return parseMessageList(obj);
                } else if (obj.has("updated")) {
                    BooleanResTO bool = new BooleanResTO();
                    bool.code = obj.optLong(KEY_MSG_CODE);
                    bool.message = obj.optString(KEY_MSG_DESC);
                    // optBoolean gives true for JSON true or the string "true" in any letter case;
                    // any other value, or none, gives false.
                    bool.result = obj.optBoolean("updated");
                    return bool;

                } else if (obj.has(KEY_ORDER_NO) || obj.has(KEY_WALLET_MONEY)) {
                    // order_no or walletMoney alone is enough to select the wallet shape.
                    return parseWallet(obj);
                }

                // From here on the tests need a real JSONArray, not just a present key. A key
                // holding a non-array value falls through to the next test. The order is messages,
                // goodgames, histories, bulletins.
                JSONArray messages = obj.optJSONArray(KEY_MESSAGES);
                if (messages != null) {
                    return parseMessages(messages);
                }
                JSONArray goodGames = obj.optJSONArray(KEY_GOOD_GAMES);
                if (goodGames != null) {
                    return parseGoodGames(goodGames);
                }
                JSONArray histories = obj.optJSONArray(KEY_HISTORIES);
                if (histories != null) {
                    return parseHistories(histories);
                }
                JSONArray bulletins = obj.optJSONArray("bulletins");
                if (bulletins != null) {
                    return parseBulletins(bulletins);
                }

                // A brief member needs username and memberId, and neither token nor nickname. An
                // object with mid, flow_path or umid was already routed to parseMemberInfo above.
                if (obj.has(KEY_USERNAME) && obj.has(KEY_MEMBER_ID) && !obj.has("token")
                        && !obj.has(KEY_NICKNAME)) {
                    return parseMemberBrief(obj);
                }

            }

            // Reached for every code other than 2000 that missed the first three tests, and for
            // 2000 objects that match no shape. Only code and message are filled in.
            return parseBasic(obj);
        }
    }

    /**
     * Each entry becomes one MessageTO. Entries that fail to read are logged and skipped, so the
     * result can be shorter than the array. An empty array gives an empty list, never null.
     */
    private static ResTO parseBulletins(JSONArray list) {
        List<MessageTO> messages = new ArrayList<MessageTO>();
        for (int i = 0; i < list.length(); i++) {
            try {
                JSONObject item = (JSONObject) list.get(i);
                MessageTO msg = new MessageTO();
                // Bulletins use sendBy and sendByAvater as the sender fields, where parseMessages
                // uses createdByInfo and createdAvatar, and both end up in the same MessageTO
                // fields.
                msg.createdByInfo = item.optString("sendBy", "");
                msg.createdDate = item.optString(KEY_CREATED_DATE, "");
                msg.content = item.optString(KEY_CONTENT, "");
                msg.createdAvatar = item.optString("sendByAvater", "");
                // id值无法获得，这里不设置
                msg.datetimestamp = item.optLong("datetimestamp", 0);
                messages.add(msg);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        MessageListResTO res = new MessageListResTO();
        res.messages = messages;
        return res;
    }

    /**
     * Only the two flags equal to 1 set haveUnpayOrder and needPayPassword. An absent order_no or
     * pay_reuslt leaves orderNo or payResult null.
     */
    private static ResTO parseWallet(JSONObject obj) {
        Article a = new Article();
        // 0 when walletMoney is absent or not numeric.
        a.walletMoney = obj.optInt(KEY_WALLET_MONEY);
        a.haveUnpayOrder = obj.optInt(KEY_HAVE_UNPAY_ORDER) == 1;
        a.needPayPassword = obj.optInt(KEY_NEED_PAY_PASSWORD) == 1;
        a.orderNo = obj.optString(KEY_ORDER_NO, null);
        a.payResult = obj.optString(KEY_PAY_RESULT, null);
        return a;
    }

    /**
     * Builds the same BooleanResTO as the success branch of parseResponse: code defaults to 0,
     * message to "", and result is true only when success reads as 1.
     */
    private static ResTO parseSuccess(JSONObject obj) {
        BooleanResTO bool = new BooleanResTO();
        bool.code = obj.optLong(KEY_MSG_CODE, 0);
        bool.message = obj.optString(KEY_MSG_DESC, "");
        bool.result = obj.optInt(KEY_SUCCESS) == 1;
        return bool;

    }

    /**
     * Each array entry becomes one Article. An entry that fails to read is dropped without any
     * logging, so the list can be shorter than the array. Missing strings become "" and
     * walletMoney becomes 0.
     */
    private static ResTO parseHistories(JSONArray list) {
        int length = list.length();
        ArticleListResTO articles = new ArticleListResTO();
        // The list is created before the loop, so an empty array gives an empty list, never null.
        articles.articles = new ArrayList<Article>();
        for (int i = 0; i < length; i++) {
            try {
                JSONObject item = (JSONObject) list.get(i);
                Article article = new Article();
                article.walletMoney = item.optInt(KEY_WALLET_MONEY);
                article.payChannelName = item.optString(KEY_PAY_CHANNEL_NAME, "");
                article.moneyAct = item.optString(KEY_MONEY_ACT, "");
                article.time = item.optString(KEY_TIME, "");
                article.appName = item.optString(KEY_APP_NAME, "");
                // History entries carry the camel-case orderNo, unlike the wallet object, which
                // parseWallet reads under order_no.
                article.orderNo = item.optString(KEY_ORDER_NO_CAMEL, "");
                articles.articles.add(article);
            } catch (JSONException e) {

            }
        }
        return articles;
    }

    /**
     * Each entry becomes a MessageTO. Entries that fail to read are dropped without logging, and
     * an empty array yields an empty list.
     */
    private static ResTO parseMessages(JSONArray list) {
        List<MessageTO> messages = new ArrayList<MessageTO>();
        for (int i = 0; i < list.length(); i++) {
            try {
                JSONObject item = (JSONObject) list.get(i);
                MessageTO msg = new MessageTO();
                // A missing id becomes -1, so a caller can tell it apart from a real id of 0.
                msg.id = item.optLong("id", -1);
                msg.createdByInfo = item.optString(KEY_CREATED_BY_INFO, "");
                msg.createdDate = item.optString(KEY_CREATED_DATE, "");
                msg.content = item.optString(KEY_CONTENT, "");
                msg.createdAvatar = item.optString(KEY_CREATED_AVATAR, "");
                messages.add(msg);
            } catch (JSONException e) {

            }
        }

        MessageListResTO res = new MessageListResTO();
        res.messages = messages;
        return res;
    }

    /**
     * Each entry becomes a ChannelItem with every field a string defaulting to "", so star and
     * size stay as text. Unreadable entries are dropped without logging.
     */
    private static ResTO parseGoodGames(JSONArray list) {
        List<ChannelItem> channels = new ArrayList<ChannelItem>();
        for (int i = 0; i < list.length(); i++) {
            try {
                JSONObject item = (JSONObject) list.get(i);
                ChannelItem channel = new ChannelItem();
                channel.logo = item.optString(KEY_LOGO, "");
                channel.gameName = item.optString(KEY_GAME_NAME, "");
                channel.description = item.optString(KEY_DESCRIPTION, "");
                channel.version = item.optString(KEY_VERSION, "");
                channel.url = item.optString(KEY_URL, "");
                channel.star = item.optString(KEY_STAR, "");
                channel.size = item.optString(KEY_SIZE, "");
                channels.add(channel);

            } catch (JSONException e) {

            }
        }
        ChannelListResTO res = new ChannelListResTO();
        res.items = channels;
        return res;
    }

    /**
     * Fills only userName and memberId. code and message are left at the UserTO defaults, unlike
     * most helpers here.
     */
    private static ResTO parseMemberBrief(JSONObject obj) {
        UserTO userTO = new UserTO();
        if (obj.has(KEY_USERNAME)) {
            userTO.userName = obj.optString(KEY_USERNAME);
        }
        if (obj.has(KEY_MEMBER_ID)) {
            userTO.memberId = obj.optLong(KEY_MEMBER_ID);
        }
        return userTO;
    }

    /**
     * success is kept here as a string, defaulting to "", unlike the BooleanResTO shapes, which
     * turn it into a boolean.
     */
    private static ResTO parseSelection(final JSONObject obj) {
        Hint hint = new Hint();
        hint.code = obj.optLong(KEY_MSG_CODE, 0);
        hint.message = obj.optString(KEY_MSG_DESC, "");
        hint.image = obj.optString(KEY_IMAGE, "");
        hint.selectionCode = obj.optString(KEY_SELECTION_CODE, "");
        hint.success = obj.optString(KEY_SUCCESS, "");

        return hint;
    }

    private static ResTO parseMemberInfo(JSONObject userObj) {
        UserTO user = new UserTO();

        // The camel-case memberId wins over mid when both are present. With neither key, memberId
        // keeps the UserTO default.
        if (userObj.has(KEY_MEMBER_ID)) {
            user.memberId = userObj.optLong(KEY_MEMBER_ID);
        } else if (userObj.has(KEY_MID)) {
            user.memberId = userObj.optLong(KEY_MID);
        }
        if (userObj.has(KEY_MEMBER_PWD_QUESTION)) {
            user.question = userObj.optString(KEY_MEMBER_PWD_QUESTION, null);
        } else if (userObj.has(KEY_PWD_QUESTION)) {
            user.question = userObj.optString(KEY_PWD_QUESTION, null);
        }
        // TextUtils.isEmpty is true for both null and "", so an absent or blank question is never
        // decoded.
        if (!TextUtils.isEmpty(user.question)) {
            try {
                // URL decoding also turns "+" into a space. For example, "who%3F+me" becomes "who?
                // me". On UnsupportedEncodingException the raw value stays.
                user.question = URLDecoder.decode(user.question, "utf-8");
            } catch (UnsupportedEncodingException e1) {
            }
        }

        if (userObj.has(KEY_USERNAME)) {
            try {
                // The username is URL-decoded as UTF-8. For example, "tom%40x" becomes "tom@x".
                // Either caught failure sets userName to "" rather than leaving it null.
                user.userName = URLDecoder.decode(userObj.getString(KEY_USERNAME), "utf-8");
            } catch (UnsupportedEncodingException e) {
                user.userName = "";
            } catch (JSONException e) {
                user.userName = "";
            }
        }

        if (userObj.has(KEY_NICKNAME)) {
            try {
                user.nickName = URLDecoder.decode(userObj.getString(KEY_NICKNAME), "utf-8");
            } catch (UnsupportedEncodingException e) {
                user.nickName = "";
            } catch (JSONException e) {
                user.nickName = "";
            }
        }

        // is_bind_num wins over bind_mobile, and only the value 1 counts as bound. With neither
        // key, isBindMobile keeps the UserTO default.
        if (userObj.has(KEY_IS_BIND_NUM)) {
            user.isBindMobile = userObj.optInt(KEY_IS_BIND_NUM, 0) == 1;
        } else if (userObj.has(KEY_BIND_MOBILE)) {
            user.isBindMobile = userObj.optInt(KEY_BIND_MOBILE, 0) == 1;
        }
        // These string fields stay null when their key is absent. channel_url, forum_url,
        // flow_path and evidence fall back to "" instead.
        user.encryptedStr = userObj.optString(KEY_EMI, null);
        user.token = userObj.optString(KEY_ACCESS_TOKEN, null);
        user.memberNum = userObj.optString(KEY_MEMBER_NUM, null);
        user.icon = userObj.optString(KEY_AVATAR, null);
        // The money fields are doubles defaulting to 0. Values sent as numeric strings are
        // converted.
        user.consumeMoney = userObj.optDouble(KEY_CONSUME_MONEY, 0);
        user.chargeTime = userObj.optString(KEY_CHARGE_TIME, null);
        user.lastLoginTimeStr = userObj.optString(KEY_LAST_LOGIN_TIME, null);
        user.consumeTime = userObj.optString(KEY_CONSUME_TIME, null);
        user.isPayPassword = userObj.optInt(KEY_PAY_PASSWORD, 0) == 1;
        user.chargeMoney = userObj.optDouble(KEY_CHARGE_MONEY, 0);
        user.gender = userObj.optString(KEY_GENDER, null);
        // -1 marks a missing grade, so it stays distinct from a real grade 0.
        user.grade = userObj.optInt(KEY_GRADE, -1);
        user.createdDate = userObj.optLong(KEY_CREATED_DATE_SNAKE, 0);
        user.channelUrl = userObj.optString("channel_url", "");
        user.forumUrl = userObj.optString("forum_url", "");

        if (userObj.has("password")) {
            user.password = userObj.optString("password", "");
        }
        // msn, when present, replaces the userName decoded above and is not URL-decoded. For
        // example, username "a%40b" with msn "m1" ends as "m1".
        if (userObj.has("msn")) {
            user.userName = userObj.optString("msn", "");
        }
        // sortedDrogue holds the present keys' values in this order (normal, peep_left, ... up to
        // stare_right); an absent key leaves no gap. The map holds the same values by name.
        if (userObj.has("drogue")) {
            List<String> sortedDrogue = new ArrayList<String>();
            HashMap<String, String> drogue = new HashMap<String, String>();
            try {
                // If drogue is not an object, getJSONObject throws before anything is added. The
                // catch still lets both fields be set below, as an empty list and an empty map.
                JSONObject obj = userObj.getJSONObject("drogue");
                if (obj.has("normal")) {
                    String normal = obj.optString("normal");
                    sortedDrogue.add(normal);
                    drogue.put("normal", normal);
                }
                if (obj.has("peep_left")) {
                    String peepLeft = obj.optString("peep_left");
                    sortedDrogue.add(peepLeft);
                    drogue.put("peep_left", peepLeft);
                }
                if (obj.has("peep_right")) {
                    String peepRight = obj.optString("peep_right");
                    sortedDrogue.add(peepRight);
                    drogue.put("peep_right", peepRight);
                }
                if (obj.has("hide_left")) {
                    String hideLeft = obj.optString("hide_left");
                    sortedDrogue.add(hideLeft);
                    drogue.put("hide_left", hideLeft);
                }
                if (obj.has("hide_right")) {
                    String hideRight = obj.optString("hide_right");
                    sortedDrogue.add(hideRight);
                    drogue.put("hide_right", hideRight);
                }
                if (obj.has("stare_left")) {
                    String stareLeft = obj.optString("stare_left");
                    sortedDrogue.add(stareLeft);
                    drogue.put("stare_left", stareLeft);
                }
                if (obj.has("stare_right")) {
                    String stareRight = obj.optString("stare_right");
                    sortedDrogue.add(stareRight);
                    drogue.put("stare_right", stareRight);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
            user.drogues = sortedDrogue;
            user.drogueMap = drogue;
        }

        // A menus value that is not an array leaves floatMenus unset rather than empty.
        JSONArray menuObj = userObj.optJSONArray("menus");
        if (menuObj != null) {
            user.floatMenus = parseMenus(menuObj);
        }

        user.code = userObj.optLong(KEY_MSG_CODE, 0);
        user.message = userObj.optString(KEY_MSG_DESC, "");
        user.flowPath = userObj.optString(KEY_FLOW_PATH, "");
        user.evidence = userObj.optString("evidence", "");
        // optString without a fallback gives "" when the key is absent, so phone, securityNum,
        // integral and wealth are never null here.
        user.phone = userObj.optString("phone");
        user.securityNum = userObj.optString("security_num");
        // vip defaults to -1 and points (read from score_code) defaults to 0.
        user.vip = userObj.optInt("vip", -1);
        user.umid = userObj.optString(KEY_UMID, null);
        user.points = userObj.optInt("score_code");

        user.integral = userObj.optString("integral");
        user.wealth = userObj.optString("wealth");

        return user;
    }

    /**
     * Builds the init configuration from one top-level object and several optional groups. A group
     * whose key is absent or of the wrong type leaves its fields at their defaults, and its list
     * null rather than empty. In each list, an entry that is not an object is printed and skipped,
     * so a list can be shorter than its array.
     */
    private static InitInfoResponse parseSdkConfig(JSONObject obj) {
        InitInfoResponse response = new InitInfoResponse();
        response.code = obj.optLong(KEY_MSG_CODE);
        response.message = obj.optString(KEY_MSG_DESC);
        response.sov = obj.optString(KEY_SOV);
        // 0 when pkg_sig_valid is absent or not numeric.
        response.pkgSigValid = obj.optInt(KEY_PKG_SIG_VALID);

        // The three loop settings are read only from inside msg_loop_action. Top-level keys with
        // the same names are ignored.
        JSONObject msgLoopAction = obj.optJSONObject(KEY_MSG_LOOP_ACTION);
        if (msgLoopAction != null) {
            response.fqcyMsg = msgLoopAction.optInt(KEY_FQCY_MSG);
            response.fqcyAnn = msgLoopAction.optInt(KEY_FQCY_ANN);
            response.fqcyUrl = msgLoopAction.optString(KEY_FQCY_URL);
        }

        // All five registration limits default to 0 when reg_limit is absent or the key is missing
        // inside it.
        JSONObject regLimit = obj.optJSONObject(KEY_REG_LIMIT);
        if (regLimit != null) {
            response.usernameMin = regLimit.optInt(KEY_USERNAME_MIN);
            response.usernameMax = regLimit.optInt(KEY_USERNAME_MAX);
            response.passwordMin = regLimit.optInt(KEY_PASSWORD_MIN);
            response.passwordMax = regLimit.optInt(KEY_PASSWORD_MAX);
            response.allowChinese = regLimit.optInt(KEY_ALLOW_CHINESE);
        }

        JSONArray advs = obj.optJSONArray(KEY_ADVS);
        if (advs != null) {
            List<Banner> list = new ArrayList<Banner>();
            int count = advs.length();
            for (int i = 0; i < count; ++i) {
                try {
                    Banner banner = new Banner();
                    // getJSONObject throws for a non-object entry. The catch drops that banner, so
                    // for example three entries with one number among them give two banners.
                    JSONObject bannerJson = advs.getJSONObject(i);
                    banner.id = bannerJson.optInt(KEY_ID);
                    banner.title = bannerJson.optString(KEY_TITLE);
                    banner.pic = bannerJson.optString(KEY_PIC);
                    banner.url = bannerJson.optString(KEY_URL);
                    banner.triggerPoint = bannerJson.optInt(KEY_TRIGGER_POINT);
                    list.add(banner);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            response.banners = list;
        }

        // third_logins and third_regists are read with the same fields but into different types,
        // Widget and Tile.
        JSONArray thirdLogins = obj.optJSONArray(KEY_THIRD_LOGINS);
        if (thirdLogins != null) {
            List<Widget> list = new ArrayList<Widget>();
            int count = thirdLogins.length();
            for (int i = 0; i < count; ++i) {
                try {
                    Widget widget = new Widget();
                    JSONObject json = thirdLogins.getJSONObject(i);
                    widget.type = json.optInt(KEY_TYPE);
                    widget.support = json.optInt(KEY_SUPPORT);
                    widget.pic = json.optString(KEY_PIC);
                    widget.picPress = json.optString(KEY_PIC_PRESS);
                    widget.url = json.optString(KEY_URL);
                    widget.title = json.optString(KEY_TITLE);
                    list.add(widget);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            response.thirdLogins = list;
        }

        JSONArray thirdRegists = obj.optJSONArray(KEY_THIRD_REGISTS);
        if (thirdRegists != null) {
            List<Tile> list = new ArrayList<Tile>();
            int count = thirdRegists.length();
            for (int i = 0; i < count; ++i) {
                try {
                    Tile tile = new Tile();
                    JSONObject json = thirdRegists.getJSONObject(i);
                    tile.type = json.optInt(KEY_TYPE);
                    tile.support = json.optInt(KEY_SUPPORT);
                    tile.pic = json.optString(KEY_PIC);
                    tile.picPress = json.optString(KEY_PIC_PRESS);
                    tile.url = json.optString(KEY_URL);
                    tile.title = json.optString(KEY_TITLE);
                    list.add(tile);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            response.thirdRegists = list;
        }

        JSONArray frequencyLimits = obj.optJSONArray(KEY_FREQUENCY_LIMITS);
        if (frequencyLimits != null) {
            List<ButtonConfig> list = new ArrayList<ButtonConfig>();
            int count = frequencyLimits.length();
            for (int i = 0; i < count; ++i) {
                try {
                    ButtonConfig buttonConfig = new ButtonConfig();
                    JSONObject json = frequencyLimits.getJSONObject(i);
                    buttonConfig.res = json.optString(KEY_RES);
                    buttonConfig.interval = json.optInt(KEY_INTERVAL);
                    buttonConfig.times = json.optInt(KEY_TIMES);
                    // roll is false unless the entry holds true or the string "true".
                    buttonConfig.roll = json.optBoolean(KEY_ROLL);
                    list.add(buttonConfig);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            response.frequencyLimits = list;
        }

        return response;
    }

    /**
     * Every object in data becomes a Promotion, with mid read into memberId. For example,
     * [{appId:7, mid:3}] gives one entry with appId 7, memberId 3 and remark "". If data is not an
     * array, entries stays unset.
     */
    private static ResTO parseAppList(JSONObject obj) {
        EntryListResTO to = new EntryListResTO();
        to.code = obj.optLong(KEY_MSG_CODE);
        to.message = obj.optString(KEY_MSG_DESC);
        JSONArray data = obj.optJSONArray(KEY_DATA);
        if (data != null) {
            List<Promotion> list = new ArrayList<Promotion>();
            int count = data.length();
            for (int i = 0; i < count; ++i) {
                try {
                    Promotion remark = new Promotion();
                    JSONObject json = data.getJSONObject(i);
                    remark.appId = json.optLong(KEY_APP_ID);
                    remark.memberId = json.optLong(KEY_MID);
                    remark.remark = json.optString(KEY_REMARK);
                    remark.lastAppName = json.optString(KEY_LAST_APP_NAME);
                    remark.lastTime = json.optString(KEY_LAST_TIME);
                    list.add(remark);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            to.entries = list;
        }
        return to;
    }

    /**
     * Reached from both the 5004 test and the 2000 chain, so code may be either value. The caller
     * tells the two cases apart through code.
     */
    private static ResTO parseUpdate(JSONObject obj) {
        UpdateInfo update = new UpdateInfo();
        update.code = obj.optLong(KEY_MSG_CODE);
        update.message = obj.optString(KEY_MSG_DESC);
        // version holds version_code as text. For example, 12 becomes "12", and an absent key
        // becomes "".
        update.version = obj.optString(KEY_VERSION_CODE);
        update.versionName = obj.optString(KEY_VERSION_NAME);
        update.downloadUrl = obj.optString(KEY_DOWNLOAD_URL);
        update.forceUpdate = obj.optInt("force") == 1;
        // The release notes come from the msg key, not from msg_desc, which fills message.
        update.notes = obj.optString("msg");
        // optDouble gives NaN when size is absent, and converting NaN to long yields 0. A
        // fractional size is truncated, so 1536.9 gives 1536.
        update.size = Double.valueOf(obj.optDouble(KEY_SIZE)).longValue();
        update.time = obj.optString(KEY_TIME);
        return update;
    }

    /**
     * The fallback shape: code is 0 when msg_code is absent, and message is "" when msg_desc is
     * absent.
     */
    private static ResTO parseBasic(final JSONObject obj) {
        ResTO responseTO = new ResTO();
        responseTO.code = obj.optLong(KEY_MSG_CODE);
        responseTO.message = obj.optString(KEY_MSG_DESC);
        return responseTO;
    }

    /**
     * Each entry in anns becomes an Announcement whose fields are all strings defaulting to "",
     * including id. Non-object entries are printed and skipped.
     */
    private static ResTO parseAnnouncements(JSONObject obj) {
        NotifyListResTO to = new NotifyListResTO();
        to.code = obj.optLong(KEY_MSG_CODE);
        to.message = obj.optString(KEY_MSG_DESC);
        List<Announcement> list = new ArrayList<Announcement>();
        JSONArray anns = obj.optJSONArray("anns");
        int count = anns.length();
        for (int i = 0; i < count; ++i) {
            try {
                JSONObject json = anns.getJSONObject(i);
                Announcement e = new Announcement();
                e.id = json.optString(KEY_ID);
                e.senderNickname = json.optString("sender_nickname");
                e.title = json.optString(KEY_TITLE);
                e.url = json.optString(KEY_URL);
                e.contentType = json.optString("content_type");
                e.content = json.optString(KEY_CONTENT);
                e.source = json.optString("source");
                e.publishTime = json.optString("publish_time");
                list.add(e);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        to.notifications = list;
        return to;
    }

    private static ResTO parseMessageList(JSONObject obj) {
        NotificationListResTO to = new NotificationListResTO();
        to.code = obj.optLong(KEY_MSG_CODE);
        // read == 1 sets read. Any other value, or a missing key, leaves it false.
        to.message = obj.optString(KEY_MSG_DESC);
        List<SystemMessage> list = new ArrayList<SystemMessage>();
        // Entries carry the same fields as announcements, plus the read flag, and are stored as
        // SystemMessage objects.
        JSONArray msgs = obj.optJSONArray("msgs");
        int count = msgs.length();
        for (int i = 0; i < count; ++i) {
            try {
                JSONObject json = msgs.getJSONObject(i);
                SystemMessage e = new SystemMessage();
                e.id = json.optString(KEY_ID);
                e.senderNickname = json.optString("sender_nickname");
                e.title = json.optString(KEY_TITLE);
                e.url = json.optString(KEY_URL);
                e.contentType = json.optString("content_type");
                e.content = json.optString(KEY_CONTENT);
                e.source = json.optString("source");
                e.publishTime = json.optString("publish_time");
                e.read = json.optInt("read") == 1;
                list.add(e);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        to.notifications = list;
        return to;
    }

    /**
     * optJSONObject returns null for an entry that is not an object, so such entries are skipped
     * without an exception, unlike the getJSONObject loops elsewhere. support is kept as a string
     * here, while Widget and Tile read it as an int.
     */
    private static List<FloatMenu> parseMenus(JSONArray menuObj) {
        int count = menuObj.length();
        List<FloatMenu> list = new ArrayList<FloatMenu>();
        for (int i = 0; i < count; ++i) {
            JSONObject json = menuObj.optJSONObject(i);
            if (json != null) {
                FloatMenu menu = new FloatMenu();
                menu.action = json.optInt("action");
                menu.pic = json.optString(KEY_PIC);
                menu.picPress = json.optString(KEY_PIC_PRESS);
                menu.support = json.optString(KEY_SUPPORT);
                menu.title = json.optString(KEY_TITLE);
                menu.url = json.optString(KEY_URL);
                menu.triggerPoint = json.optInt(KEY_TRIGGER_POINT);
                list.add(menu);
            }
        }
        return list;
    }

}
