/*
 * Holds shared constants: string keys, result and request code values, share-message keys, and
 * third-party sharing settings. The private constructor keeps it a pure holder of static finals.
 * Only RESTART_APP_TO_SWITCH_ACCOUNT_KEY has a use in the code here, where SwitchAccountDialog
 * passes it to Util.sharedPreferencesSave.
 */
package com.dorrevik.util;

public final class Constants {

    private Constants() {
        //Prevent instantiation
    }

    public static final String CURRENT_USER_ID_KEY = "key_sp_current_user_id";
    //key used to restart app to switch account
    public static final String RESTART_APP_TO_SWITCH_ACCOUNT_KEY = "KEY_SP_RESTART_APP_TO_SWITCH_ACCOUNT";

    /**
     * The string values, not the Java names, are the actual keys. Two constants in this group must
     * never share a value, or their entries would collide.
     */
    public static final String PKG_SIG_VALID_KEY = "dj_key_pkg_sig_valid";
    public static final String FQCY_MSG_KEY = "dj_key_fqcy_msg";
    public static final String FQCY_ANN_KEY = "dj_key_fqcy_ann";
    public static final String FQCY_URL_KEY = "dj_key_fqcy_url";
    public static final String USERNAME_MIN_KEY = "dj_key_username_min";
    public static final String USERNAME_MAX_KEY = "dj_key_username_max" ;
    public static final String PASSWORD_MIN_KEY = "dj_key_password_min" ;
    public static final String PASSWORD_MAX_KEY = "dj_key_password_max" ;
    public static final String ALLOW_CHINESE_KEY = "dj_key_allow_chinese";
    public static final String INIT_NEXT_TRIGGER_TIME_KEY = "dj_key_init_next_trigger_time";
    public static final String LOGIN_NEXT_TRIGGER_TIME_KEY = "dj_key_login_next_trigger_time";
    public static final String EXIT_NEXT_TRIGGER_TIME_KEY = "dj_key_exit_next_trigger_time";

    /**
     * Each name repeats its own number, so the name adds no meaning beyond the value. The sequence
     * skips 100004, 100005 and 100020.
     */
    public static final int RESULT_CODE_100001 = 100001;
    public static final int RESULT_CODE_100002 = 100002;
    public static final int RESULT_CODE_100003 = 100003;
    public static final int RESULT_CODE_100006 = 100006;
    public static final int RESULT_CODE_100007 = 100007;
    public static final int RESULT_CODE_100008 = 100008;
    public static final int RESULT_CODE_100009 = 100009;
    public static final int RESULT_CODE_100010 = 100010;
    public static final int RESULT_CODE_100011 = 100011;
    public static final int RESULT_CODE_100012 = 100012;
    public static final int RESULT_CODE_100013 = 100013;
    public static final int RESULT_CODE_100014 = 100014;
    public static final int RESULT_CODE_100015 = 100015;
    public static final int RESULT_CODE_100016 = 100016;
    public static final int RESULT_CODE_100017 = 100017;
    public static final int RESULT_CODE_100018 = 100018;
    public static final int RESULT_CODE_100019 = 100019;
    public static final int RESULT_CODE_100021 = 100021;
    public static final int RESULT_CODE_100022 = 100022;
    public static final int RESULT_CODE_100023 = 100023;
    public static final int RESULT_CODE_100024 = 100024;
    public static final int RESULT_CODE_100025 = 100025;
    public static final int RESULT_CODE_100026 = 100026;
    public static final int RESULT_CODE_100027 = 100027;
    public static final int RESULT_CODE_100028 = 100028;
    public static final int RESULT_CODE_100029 = 100029;

    /**
     * Groups the three keys for the title, message and thumbnail data of a shown share message
     * under one nested holder.
     */
    public static final class ShareMessageKeys {
        public static final String SHOW_MSG_TITLE_KEY = "showmsg_title";
        public static final String SHOW_MSG_MESSAGE_KEY = "showmsg_message";
        public static final String SHOW_MSG_THUMB_DATA_KEY = "showmsg_thumb_data";

    }
    //微博
    public static final String WEIBO_APP_KEY = "YOUR_WEIBO_APP_KEY";      // 应用的APP_KEY
    public static final String WEIBO_REDIRECT_URL = "http://www.sina.com";// 应用的回调页
    /**
     * A single comma-separated string with no spaces, built by concatenating the scope names.
     */
    public static final String WEIBO_SCOPE =// 应用申请的高级权限
            "email,direct_messages_read,direct_messages_write,"
                    + "friendships_groups_read,friendships_groups_write,statuses_to_me_read,"
                    + "follow_app_official_microblog," + "invitation_write";

    public static final String QQ_APP_ID = "YOUR_QQ_APP_ID";
    //微信
    public static final String WECHAT_APP_ID = "YOUR_WECHAT_APP_ID";

    public static final String ACTION_KEY = "action";
    public static final String INVITE_ACTION = "invite";
    public static final String RET_KEY = "ret";
    public static final String MSG_KEY = "msg";
    public static final String RESULT_KEY = "result";

    /**
     * Declared as long, so comparing them with int codes widens the int. The values 2002 and 2003
     * equal the literals that RechargeAmountView and SwitchAccountDialog pass to
     * CallbackListener.callback.
     */
    public static final long REQUEST_CODE_2000 = 2000;
    public static final long REQUEST_CODE_2001 = 2001;
    public static final long REQUEST_CODE_2001B = 2001;
    public static final long REQUEST_CODE_2002 = 2002;
    public static final long REQUEST_CODE_2003 = 2003;
    public static final long REQUEST_CODE_2004 = 2004;
    public static final long REQUEST_CODE_2005 = 2005;
    public static final long REQUEST_CODE_2006 = 2006;
    public static final long REQUEST_CODE_2007 = 2007;
    public static final long REQUEST_CODE_2008 = 2008;
    public static final long REQUEST_CODE_3048 = 3048;

}
