/*
 * Builds the account dialog's content and runs its flows: username and password login, SMS login,
 * QQ and Weibo login, and registration by name, phone or email, showing one screen of a single
 * inflated layout at a time. Each server call goes through a ResRequest whose response object
 * receives this panel and calls back into package-visible methods such as handleLoginSuccess,
 * resetState, afterCodeRequest and afterAccountRequest. Delayed and async events go through the
 * Handler built in resetHandler. The outcome reaches the caller through the CallbackListener: 2000
 * with a LoginInfo on success, 2002 when the dialog is cancelled before login. Static flags
 * (loggedIn, isBusy, loginInProgress, quickLogin) are shared by every panel instance. The
 * constructor must load cached accounts and login modes before it builds the mode icons and
 * fetches announcements, and the announcement view's finish event starts auto-login.
 */
package com.dorrevik.ui.login;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorrevik.CallbackListener;
import com.dorrevik.Dorrevik;
import com.dorrevik.LoginInfo;
import com.dorrevik.db.DatabaseUtil;
import com.dorrevik.request.ResRequest;
import com.dorrevik.request.UrlBuilder;
import com.dorrevik.service.PollingService;
import com.dorrevik.to.Banner;
import com.dorrevik.to.Promotion;
import com.dorrevik.to.Tile;
import com.dorrevik.to.UserTO;
import com.dorrevik.to.Widget;
import com.dorrevik.ui.ucenter.CommonWebLayout;
import com.dorrevik.ui.ucenter.RechargeView;
import com.dorrevik.util.Constants;
import com.dorrevik.util.R;
import com.dorrevik.util.Util;
import com.dorrevik.widget.AnnView;
import com.dorrevik.widget.ClearButtonWatcher;
import com.dorrevik.widget.SlipSwitch;
import com.dorrevik.widget.base.BackPressDialog;
import com.dorrevik.widget.notice.AnnouncementPopup;
import com.dorrevik.widget.notice.LoadingDialog;
import com.dorrevik.widget.notice.LoginSuccessView;
import com.dorrevik.widget.verify.VerifyDialog;
import com.tencent.connect.UserInfo;
import com.tencent.connect.auth.QQAuth;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Works both as the click listener for every button and icon in the panel and as the toggle
 * listener for the four password-visibility switches, so both entry points branch on which view
 * fired.
 */
public final class LoginPanel implements View.OnClickListener, SlipSwitch.OnToggleListener {

    private static final String dorrevikPackage = "com.dorrevik";

    /**
     * 当前用户是否登录
     */
    public static boolean loggedIn = false;

    /**
     * Set when the close-test dialog is shown and cleared at the start of each login; while set,
     * resetState leaves the password box as it is instead of refilling it with the marker text.
     */
    boolean closeTestShown = false;

    /**
     * 应用程序后台是否忙碌
     */
    public static boolean isBusy = false;

    /**
     * 是否正在执行登录操作
     */
    public static boolean loginInProgress = false;
    /**
     * Static, so it describes the most recent attempt of any panel: login sets it from its
     * argument before validating, and resetState clears it.
     */
    public static boolean quickLogin;

    /**
     * session是否过期
     */
    boolean sessionExpired;

    /**
     * resetState sets this to maxRetryCount, using up the retries; it is static, so every panel
     * instance sees the change.
     */
    static int retryCount = 0;
    static int maxRetryCount = 3;
    /**
     * After each login request the handler gets a delayed message after this many milliseconds (20
     * 000); the dialog's cancel listener removes that message again.
     */
    private static final int TIMEOUT_MS = 20 * 1000; // 登录请求超时时间
    View rootView;
    private LoadingDialog loadingDialog;
    private Dialog waitingDialog;
    BackPressDialog dialog;
    CloseTestDialog closeTestDialog;
    Activity activity;
    CallbackListener<LoginInfo> callback;
    AccountSelectDialog accountChooser;
    List<UserTO> accounts;
    /**
     * Read by notifyLoginSuccess for the name shown in the toast, the data saved with
     * Util.saveUser and the LoginInfo sent to the caller; it must be set before handleLoginSuccess
     * runs, because the user passed to that method is not used there.
     */
    UserTO pendingUser;
    /**
     * Stays null when loadRemarks gets no URI, and is handed as it stands to the account chooser
     * dialog.
     */
    HashMap<Long, Promotion> userRemarks;
    ResRequest annRequest;
    /**
     * Blocks overlapping QQ login, Weibo login and name registration requests; it is set before
     * each request goes out and cleared only by afterAccountRequest.
     */
    boolean busyRequest = false;

    // 公告相关控件
    AnnView annView;

    // 注册相关
    boolean requestPending;
    private AnnouncementPopup announcementPopup;
    /**
     * Time when the waiting dialog was last shown; hideWaitingDialog measures the minimum display
     * time from it, and resetState sets it to zero.
     */
    private long waitStartTime;
    /**
     * Minimum time, in milliseconds, that the waiting dialog stays up before hideWaitingDialog may
     * close it.
     */
    private static final long MIN_WAIT_MS = 3000L;
    private static final long DIALOG_DELAY_MS = 3000L;
    private long timestamp;
    private List<Widget> loginModes;
    private List<Tile> registerModes;

    /**
     * Kept in a field so the name registration request can still be reached after registerByName
     * returns.
     */
    ResRequest registerRequest;

    /**
     * 用户认证token
     */
    String encryptedToken = null;
    /**
     * Marker text put in the password box when a cached account has an encrypted token; login
     * clears the box when it finds this exact text, so only the token is sent. A real password
     * equal to this text would be cleared as well.
     */
    String fakePassword = "fakepassword";
    /**
     * Copy of quickLogin taken when a login passes validation and its request goes out.
     */
    boolean lastQuick = false;

    /**
     * Rebuilt by resetHandler; every delayed or cross-thread message in this panel (login timeout,
     * announcement timer, QQ user info) goes through it to the LoginHandlerCallback.
     */
    Handler handler;

    private ImageView titleIcon;
    private View backButton;
    private View exitButton;
    private TextView titleText;

    private View loginLayout;
    View phoneLoginLayout;
    View registerPhoneLayout;
    private View registerNameLayout;
    private View registerEmailLayout;
    View phoneVerCodeLayout;
    View emailVerCodeLayout;

    private ImageView phoneLoginIcon;
    private ImageView nameLoginIcon;
    private ImageView weiboLoginIcon;
    private ImageView qqLoginIcon;

    private View loginModeLayout;
    private View registerModeLayout;

    private ImageView registerPhoneIcon;
    private ImageView registerNameIcon;
    private ImageView registerEmailIcon;

    // login
    EditText nameInput;
    EditText passwordInput;
    private SlipSwitch passwordSwitch;
    private View loginButton;
    private View selectNameButton;
    private View forgetPasswordButton;
    private EditText phoneInput;
    private EditText smsCodeInput;
    private Button phoneLoginButton;
    TextView getCodeButton;

    // register by phone
    private EditText registerPhoneInput;
    private EditText phoneVerCodeInput;
    private EditText registerPhonePasswordInput;
    private SlipSwitch registerPhonePasswordSwitch;
    private Button registerPhoneButton;

    private View phoneNumLayout;
    private View phonePasswordLayout;
    private TextView phoneVerCodeNotice;
    TextView resendSmsLink;
    TextView resendEmailLink;

    // register by name / email
    EditText registerNameInput;
    EditText registerNamePasswordInput;
    private EditText registerEmailInput;
    private EditText registerEmailPasswordInput;
    private SlipSwitch registerNamePasswordSwitch;
    private SlipSwitch registerEmailPasswordSwitch;
    private Button registerEmailButton;

    private View emailEditLayout;

    private View completeNameButton;

    private View deleteNameButton;

    private TextView nameHintText;
    private TextView emailVerCodeNotice;

    /**
     * 登录验证码
     */
    String verifyCode = "";

    VerifyDialog verifier;

    /**
     * Set only by initLoginModes from a supported type 4 mode; while it is empty, tapping the
     * Weibo icon does nothing.
     */
    private String weiboUrl;

    private TextView haveAccountLink;

    /**
     * 手机号码
     */
    private String registerPhone;

    /**
     * 邮箱地址
     */
    private String registerEmail;

    /**
     * 注册密码
     */
    private String registerPassword;

    /**
     * One listener instance is kept and also exposed by getQqListener, so the same object receives
     * both the direct login result and any result passed back to it from outside.
     */
    private IUiListener qqListener = new QqLoginListener(this);

    private Tencent tencent;

    /**
     * Static and replaced by every new panel, so the most recently built panel's QQAuth is the one
     * that qqLogin and fetchQqUserInfo query for the session.
     */
    public static QQAuth qqAuth;

    private UserInfo qqUserInfo;

    /**
     * Filled either by BaseQqListener.onComplete from the login response or, when the QQ session
     * is still valid, from the session token in qqLogin.
     */
    String openId;
    String accessToken;

    String qqNickname;
    String qqGender;

    /** qqAppId */
    public static String appId;

    /**
     * Views are inflated before anything else, because the listeners set up below, initLoginModes
     * and loadAnnouncements all use fields that initViews assigns.
     */
    public LoginPanel(Activity activity, BackPressDialog dialog, CallbackListener callback) {
        this.activity = activity;
        this.callback = callback;
        this.dialog = dialog;
        quickLogin = false;
        sessionExpired = false;
        initViews();
        // Must come after initViews and before loadAnnouncements, which posts a delayed message to
        // this handler.
        resetHandler();
        verifyCode = "";
        appId = "QQ_APP_ID_PLACEHOLDER";
        /** 初始化qq对象 */
        qqAuth = QQAuth.createInstance(appId, activity);
        tencent = Tencent.createInstance(appId, activity);
        // A back press first moves back through the screens via handleBack; only when that returns
        // false does the dialog handle the back press itself.
        this.dialog.setOnBackListener(new BackPressDialog.OnBackListener() {
            @Override
            public boolean onBack() {
                return handleBack();
            }
        });

        // Cancelling the dialog drops pending handler messages so that no delayed event runs after
        // the user leaves; the caller gets 2002 only if no login succeeded.
        this.dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                // 用户取消登录时移除待处理的消息
                handler.removeMessages(100023);
                // These message codes are handled in LoginHandlerCallback; the list must grow when
                // new delayed messages that should die with the dialog are added.
                handler.removeMessages(100015);
                handler.removeMessages(100025);
                handler.removeMessages(100016);
                // loggedIn is static, so a login finished by any panel instance stops the cancel
                // event from being reported here.
                if (!loggedIn && LoginPanel.this.callback != null) {
                    LoginPanel.this.callback.callback(2002,
                            new LoginInfo(activity.getString(R.string.dcn_cancel_login)));
                }
            }
        });

        // The keyboard's Done action on the password box hides the keyboard and starts a normal
        // login (quick flag false), the same as pressing the login button.
        passwordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager inputMethodManager = (InputMethodManager) v.getContext()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    login(false);
                    return true;
                }
                return false;
            }
        });

        // The login screen is the start screen; switchView and handleBack animate away from
        // whatever currentView holds, so it must be set before any navigation.
        currentView = loginLayout;

        // 初始化登录模式
        initLoginModes();

        // Resets the static flag left from an earlier panel, so auto-login and the cancel listener
        // treat this panel as logged out.
        loggedIn = false;
        // 检查公告
        showLoading(activity.getString(R.string.dcn_please_waiting));
        // The loading dialog shown just above stays up while announcements load; once the
        // announcement view reports that it has finished, its listener may start autoLogin.
        loadAnnouncements();
    }

    /**
     * Returns the inflated root layout that holds every screen; the owner sets it as the dialog's
     * content.
     */
    public View getView() {
        return rootView;
    }

    /**
     * 初始化登录方式
     */
    private void initLoginModes() {

        // Phone, QQ and Weibo icons are hidden when no supported entry of their type exists; the
        // name icon is never hidden here, because its visibility is set by showPanel.
        boolean hasPhoneMode = false;
        boolean hasQqMode = false;
        boolean hasWeiboMode = false;

        // A mode counts only when support equals 1; type 1 is name, 2 phone, 3 QQ, 4 Weibo. Each
        // supported mode loads its server icon into the matching ImageView, with the bundled
        // drawable as the default image.
        for (int i = 0; i < loginModes.size(); i++) {// 登陆方式 手机号 昵称 qq 微博
            if (1 == loginModes.get(i).type && 1 == loginModes.get(i).support) {
                // 昵称登录
                Bitmap defaultBitmap = BitmapFactory.decodeResource(activity.getResources(),
                        R.drawable.dcn_login_by_name_selector);
                Util.loadBitmap(activity, nameLoginIcon, loginModes.get(i).pic,
                        defaultBitmap);
            } else if (2 == loginModes.get(i).type && 1 == loginModes.get(i).support) {
                // 手机登录
                hasPhoneMode = true;
                Bitmap defaultBitmap = BitmapFactory.decodeResource(activity.getResources(),
                        R.drawable.dcn_login_by_phone_selector);
                Util.loadBitmap(activity, phoneLoginIcon, loginModes.get(i).pic, defaultBitmap);
            } else if (3 == loginModes.get(i).type && 1 == loginModes.get(i).support) {
                // qq登录
                hasQqMode = true;
                Bitmap defaultBitmap = BitmapFactory.decodeResource(activity.getResources(),
                        R.drawable.dcn_login_by_qq_selector);
                Util.loadBitmap(activity, qqLoginIcon, loginModes.get(i).pic, defaultBitmap);
            } else if (4 == loginModes.get(i).type && 1 == loginModes.get(i).support) {
                // 微博登录
                hasWeiboMode = true;
                Bitmap defaultBitmap = BitmapFactory.decodeResource(activity.getResources(),
                        R.drawable.dcn_login_by_weibo_selector);
                Util.loadBitmap(activity, weiboLoginIcon, loginModes.get(i).pic,
                        defaultBitmap);
                // A later supported type 4 entry overwrites the URL from an earlier one, so the
                // last one in the list wins.
                weiboUrl = UrlBuilder.buildWeiboLoginUrl(loginModes.get(i).url);
            }
        }

        // 忽略不支持的登陆方式
        if (!hasPhoneMode) {
            phoneLoginIcon.setVisibility(View.GONE);
        }

        if (!hasQqMode) {
            qqLoginIcon.setVisibility(View.GONE);
        }

        if (!hasWeiboMode) {
            weiboLoginIcon.setVisibility(View.GONE);
        }

    }

    /**
     * 初始化注册模式
     */
    private void initRegisterModes() {

        // The phone registration icon (type 1) is never hidden by this method; only the name (2)
        // and email (3) icons are hidden when their mode is missing or not supported.
        boolean hasNameMode = false;
        boolean hasEmailMode = false;

        for (int i = 0; i < registerModes.size(); i++) {// 手机号 用户名 邮箱
            if (1 == registerModes.get(i).type && 1 == registerModes.get(i).support) {
                // 手机注册
                Bitmap defaultBitmap = BitmapFactory.decodeResource(activity.getResources(),
                        R.drawable.dcn_login_by_phone_selector);
                Util.loadBitmap(activity, registerPhoneIcon, registerModes.get(i).pic,
                        defaultBitmap);
            } else if (2 == registerModes.get(i).type && 1 == registerModes.get(i).support) {
                // 用户名注册
                hasNameMode = true;
                Bitmap defaultBitmap = BitmapFactory.decodeResource(activity.getResources(),
                        R.drawable.dcn_login_by_name_selector);
                Util.loadBitmap(activity, registerNameIcon, registerModes.get(i).pic,
                        defaultBitmap);
            } else if (3 == registerModes.get(i).type && 1 == registerModes.get(i).support) {
                // 邮箱注册
                hasEmailMode = true;
                Bitmap defaultBitmap = BitmapFactory.decodeResource(activity.getResources(),
                        R.drawable.dcn_login_by_email_selector);
                Util.loadBitmap(activity, registerEmailIcon, registerModes.get(i).pic,
                        defaultBitmap);
            }
        }

        // 忽略不支持的注册方式
        if (!hasNameMode) {
            // Runs after showPanel has made these icons visible, so an unsupported mode stays
            // hidden whichever registration screen is active.
            registerNameIcon.setVisibility(View.GONE);
        }
        if (!hasEmailMode) {
            registerEmailIcon.setVisibility(View.GONE);
        }

    }

    /**
     * 初始化视图
     */
    private void initViews() {
        // Every screen (login, phone login, the three registration forms and the two code steps)
        // lives in this one layout and is shown or hidden by switchView, handleBack and showPanel.
        rootView = LayoutInflater.from(activity).inflate(R.layout.dcn_login_main, null);
        annView = rootView.findViewById(R.id.annView);
        // Runs when the announcement view finishes; it is the only place in this panel from which
        // autoLogin is started.
        annView.setOnFinishListener(new AnnView.OnFinishListener() {

            @Override
            public void onFinish() {
                // A saved flag for switching accounts skips one auto-login and is cleared at once,
                // so later launches log in automatically again.
                if (Util.getFromSharedPreferences(activity, Constants.RESTART_APP_TO_SWITCH_ACCOUNT_KEY, false)) {
                    //如果是点击了从下载管理里面的切换账号，就不自动登录了
                    Util.sharedPreferencesSave(activity, Constants.RESTART_APP_TO_SWITCH_ACCOUNT_KEY, false);
                    return;
                }
                autoLogin();
            }
        });

        titleIcon = rootView.findViewById(R.id.dcn_title);
        exitButton = rootView.findViewById(R.id.dcn_exit);
        exitButton.setOnClickListener(this);
        backButton = rootView.findViewById(R.id.dcn_back);
        backButton.setOnClickListener(this);

        titleText = rootView.findViewById(R.id.dcn_title_text);

        // 用户名登录
        loginLayout = rootView.findViewById(R.id.dcn_content_login);

        // 手机登录
        phoneLoginLayout = rootView.findViewById(R.id.dcn_content_login_by_phone);

        haveAccountLink = rootView.findViewById(R.id.dcn_register_have_account);
        haveAccountLink.setOnClickListener(this);

        rootView.findViewById(R.id.dcn_register).setOnClickListener(this);

        // 登录模式切换按钮
        phoneLoginIcon = rootView.findViewById(R.id.dcn_login_ext_phone_iv);
        phoneLoginIcon.setOnClickListener(this);

        nameLoginIcon = rootView.findViewById(R.id.dcn_login_ext_name_iv);
        nameLoginIcon.setOnClickListener(this);

        weiboLoginIcon = rootView.findViewById(R.id.dcn_login_ext_weibo_iv);
        weiboLoginIcon.setOnClickListener(this);

        qqLoginIcon = rootView.findViewById(R.id.dcn_login_ext_qq_iv);
        qqLoginIcon.setOnClickListener(this);

        // 手机登录input
        phoneInput = phoneLoginLayout.findViewById(R.id.dcn_login_phone);
        // Each ClearButtonWatcher ties an input to its delete button; the button views are looked
        // up in the layout that holds that input.
        phoneInput.addTextChangedListener(new ClearButtonWatcher(phoneInput, phoneLoginLayout
                .findViewById(R.id.dcn_delete_login_phone)));

        smsCodeInput = phoneLoginLayout.findViewById(R.id.dcn_login_smscode);
        smsCodeInput.addTextChangedListener(new ClearButtonWatcher(smsCodeInput, phoneLoginLayout
                .findViewById(R.id.dcn_delete_login_smscode)));

        phoneLoginButton = phoneLoginLayout.findViewById(R.id.dcn_login_by_phone_bt);
        phoneLoginButton.setOnClickListener(this);

        // 用户名登录input
        nameInput = loginLayout.findViewById(R.id.dcn_name);
        // Moving from the name box to the password box with the keyboard's Next action clears the
        // password, so a cached password or the token marker is not sent for a different name.
        nameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    passwordInput.setText("");
                }
                return false;
            }
        });

        nameInput.addTextChangedListener(new ClearButtonWatcher(nameInput, loginLayout.findViewById(R.id.dcn_delete_name)));
        passwordInput = loginLayout.findViewById(R.id.dcn_password);
        passwordInput.addTextChangedListener(new ClearButtonWatcher(passwordInput, loginLayout
                .findViewById(R.id.dcn_delete_password)));

        passwordSwitch = loginLayout.findViewById(R.id.dcn_password_switch);
        passwordSwitch.setOnToggleListener(this);

        loginButton = loginLayout.findViewById(R.id.dcn_login);
        loginButton.setOnClickListener(this);

        // 选择用户名
        selectNameButton = loginLayout.findViewById(R.id.dcn_select_name);
        selectNameButton.setOnClickListener(this);

        // 忘记密码
        forgetPasswordButton = loginLayout.findViewById(R.id.dcn_forget_password);
        forgetPasswordButton.setOnClickListener(this);

        // The same handler sends SMS codes for phone login and phone registration; sendPhoneCode
        // tells them apart by currentView.
        getCodeButton = phoneLoginLayout.findViewById(R.id.dcn_phone_login_get_code);
        getCodeButton.setOnClickListener(this);


        // 加载缓存账户
        DatabaseUtil.getInstance(activity);
        // DatabaseUtil.getInstance is called first so that the static getUsers has an initialised
        // instance to read from.
        accounts = DatabaseUtil.getUsers();
        if (accounts.size() > 0) {
            UserTO targetUser = null;
            // A stored default member id above zero picks that cached account; with no match, or
            // no stored id (-1), the first cached account is used.
            long defaultUserId = Util.getFromSharedPreferences("dj__default_account", activity, -1L);
            if (defaultUserId > 0) {
                for (UserTO account : accounts) {
                    if (account.memberId == defaultUserId) {
                        targetUser = account;
                        break;
                    }
                }
            }
            if (targetUser == null) {
                targetUser = accounts.get(0);
            }
            // 默认显示本地记录的current user，如果没有则使用第一个账户
            nameInput.setText(targetUser.userName);
            // Puts the caret at the end of the prefilled name, so typing continues after it.
            nameInput.setSelection(targetUser.userName.length());
            passwordInput.setText(targetUser.password);
            encryptedToken = targetUser.encryptedStr;
            // When the account has an encrypted token, the marker text replaces the stored
            // password; login will then clear the box and authenticate with the token alone.
            if (!TextUtils.isEmpty(encryptedToken)) {
                passwordInput.setText(fakePassword);
            }
            selectNameButton.setVisibility(View.VISIBLE);

            // 获取备注
            loadRemarks();
        } else {
            selectNameButton.setVisibility(View.GONE);
        }

        // 获取所有三方登陆方式
        loginModes = DatabaseUtil.getInstance(activity).getThirdLogins();
        // 获取所有注册登陆方式
        registerModes = DatabaseUtil.getInstance(activity).getThirdRegists();

        // 初始化注册方式相关布局

        registerModeLayout = rootView.findViewById(R.id.dcn_register_mode_ly);
        // The login-mode and register-mode icon rows are separate; showPanel shows only one of
        // them, depending on the active screen.
        loginModeLayout = rootView.findViewById(R.id.dcn_login_mode_ly);

        // 注册相关功能
        registerNameIcon = registerModeLayout.findViewById(R.id.dcn_register_ext_name_iv);
        registerNameIcon.setOnClickListener(this);

        registerPhoneIcon = registerModeLayout.findViewById(R.id.dcn_register_ext_phone_iv);
        registerPhoneIcon.setOnClickListener(this);

        registerEmailIcon = registerModeLayout.findViewById(R.id.dcn_register_ext_email_iv);
        registerEmailIcon.setOnClickListener(this);

        // 通过用户名注册
        registerNameLayout = rootView.findViewById(R.id.dcn_content_register_by_name);
        // 用户名input框
        registerNameInput = registerNameLayout.findViewById(R.id.dcn_register_name);
        nameHintText = registerNameLayout.findViewById(R.id.dcn_register_tv_name_hint);

        // This delete button has its own click and focus handling instead of a ClearButtonWatcher,
        // because the watcher on this input also updates the length hint.
        deleteNameButton = registerNameLayout.findViewById(R.id.dcn_delete_name);
        deleteNameButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                registerNameInput.setText("");// 清空
                registerNameInput.requestFocus();
            }
        });

        // The delete button shows only while the box has focus and holds text; afterTextChanged
        // applies the same rule when the text changes.
        registerNameInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (registerNameInput.getText().length() > 0 && hasFocus) {
                    deleteNameButton.setVisibility(View.VISIBLE);
                } else {
                    deleteNameButton.setVisibility(View.GONE);
                }
            }
        });
        registerNameInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The current length is passed to the hint string, so the hint below the box
                // always shows how many characters were typed.
                int currentLength = registerNameInput.getText().length();

                if (registerNameInput.isFocused() && currentLength > 0) {
                    deleteNameButton.setVisibility(View.VISIBLE);
                } else {
                    deleteNameButton.setVisibility(View.GONE);
                }

                // 注册页的昵称提醒
                String noticeNickName = activity.getString(R.string.dcn_name_register_name_hint, currentLength);
                nameHintText.setText(noticeNickName);

            }
        });

        // 通过用户名注册密码
        registerNamePasswordInput = registerNameLayout.findViewById(R.id.dcn_register_name_set_password);
        registerNamePasswordInput.addTextChangedListener(new ClearButtonWatcher(registerNamePasswordInput,
                registerNameLayout.findViewById(R.id.dcn_delete_password)));

        // 密码开关
        registerNamePasswordSwitch = registerNameLayout.findViewById(R.id.dcn_password_switch);
        registerNamePasswordSwitch.setOnToggleListener(this);

        // 完成注册
        completeNameButton = registerNameLayout.findViewById(R.id.dcn_complete_by_name);
        completeNameButton.setOnClickListener(this);

        // 通过手机号码注册
        registerPhoneLayout = rootView.findViewById(R.id.dcn_content_register_by_phone);

        // 手机号码input框
        registerPhoneInput = registerPhoneLayout.findViewById(R.id.dcn_register_phone);
        registerPhoneInput.addTextChangedListener(new ClearButtonWatcher(registerPhoneInput, registerPhoneLayout
                .findViewById(R.id.dcn_delete_register_phone)));

        // 手机验证码输入框
        phoneVerCodeInput = registerPhoneLayout.findViewById(R.id.dcn_phone_ver_code);
        phoneVerCodeInput.addTextChangedListener(new ClearButtonWatcher(phoneVerCodeInput, registerPhoneLayout
                .findViewById(R.id.dcn_delete_phone_ver_code)));

        // 手机密码输入框
        registerPhonePasswordInput = registerPhoneLayout.findViewById(R.id.dcn_register_phone_set_password);
        registerPhonePasswordInput.addTextChangedListener(new ClearButtonWatcher(registerPhonePasswordInput,
                registerPhoneLayout.findViewById(R.id.dcn_delete_register_phone_set_password)));

        // 手机注册密码明文切换button
        registerPhonePasswordSwitch = registerPhoneLayout.findViewById(R.id.dcn_password_switch);
        registerPhonePasswordSwitch.setOnToggleListener(this);

        // 手机号码注册按钮
        registerPhoneButton = registerPhoneLayout.findViewById(R.id.dcn_complete_by_phone);
        registerPhoneButton.setOnClickListener(this);

        phoneNumLayout = registerPhoneLayout.findViewById(R.id.dcn_phone_num_ly);
        phonePasswordLayout = registerPhoneLayout.findViewById(R.id.dcn_phone_set_password_ly);
        phoneVerCodeLayout = registerPhoneLayout.findViewById(R.id.dcn_phone_ver_code_ly);

        // phoneVerCodeLayout is a child of registerPhoneLayout; for the code step, showPanel hides
        // the number and password rows of the same form instead of switching to another layout.
        phoneVerCodeNotice = registerPhoneLayout.findViewById(R.id.dcn_get_phone_ver_code_notice);
        resendSmsLink = registerPhoneLayout.findViewById(R.id.dcn_resend_smscode);

        resendSmsLink.setOnClickListener(this);

        // 通过邮箱注册
        registerEmailLayout = rootView.findViewById(R.id.dcn_content_register_by_email);

        registerEmailButton = registerEmailLayout.findViewById(R.id.dcn_complete_by_email);
        registerEmailButton.setOnClickListener(this);

        // The email form holds both the edit rows and the code notice; showPanel toggles between
        // the two when the email code step becomes the current screen.
        emailEditLayout = registerEmailLayout.findViewById(R.id.dcn_email_edit_ly);
        emailVerCodeLayout = registerEmailLayout.findViewById(R.id.dcn_get_email_ver_code_notice_ly);
        emailVerCodeNotice = registerEmailLayout.findViewById(R.id.dcn_get_email_ver_code_notice);

        registerEmailInput = registerEmailLayout.findViewById(R.id.dcn_register_email);
        registerEmailInput.addTextChangedListener(new ClearButtonWatcher(registerEmailInput, registerEmailLayout
                .findViewById(R.id.dcn_delete_name)));

        registerEmailPasswordInput = registerEmailLayout.findViewById(R.id.dcn_register_email_set_password);
        registerEmailPasswordInput.addTextChangedListener(new ClearButtonWatcher(registerEmailPasswordInput,
                registerEmailLayout.findViewById(R.id.dcn_delete_password)));

        // 邮箱密码明文切换
        registerEmailPasswordSwitch = registerEmailLayout.findViewById(R.id.dcn_password_switch);
        registerEmailPasswordSwitch.setOnToggleListener(this);

        resendEmailLink = registerEmailLayout.findViewById(R.id.dcn_resend_email);
        resendEmailLink.setOnClickListener(this);
    }

    /**
     * Runs only when a name is filled in and a cached account has an encrypted token, and nothing
     * is logged in yet; the encryptedToken check is repeated in the inner condition.
     */
    public void autoLogin() {
        // 如果有可登录账户，则自动登录上一个成功登录的账户
        if (!TextUtils.isEmpty(nameInput.getText().toString()) && !TextUtils.isEmpty(encryptedToken)) {

            if (accounts.size() > 0 && !loggedIn && !TextUtils.isEmpty(encryptedToken)) {
                // 隐藏公告
                rootView.setVisibility(View.INVISIBLE);
                // The panel was hidden just above for a quick login; login shows it again if the
                // network check fails, and resetState shows it after a failure is reset.
                login(true);
            }
        }
    }
    /**
     * The handler's callback gets this panel, so messages it processes can call back into
     * package-visible members such as login and resetState.
     */
    private void resetHandler() {
        handler = new Handler(new LoginHandlerCallback(this));
    }

    /**
     * Always the screen on view; showPanel writes it and every navigation step and click branch
     * reads it.
     */
    View currentView;

    /**
     * Forward move: the current screen slides out to the left and the new one in from the right,
     * then showPanel updates the header and mode rows. Moving to the current screen does nothing.
     */
    private void switchView(View destView) {
        if (currentView == destView) {
            return;
        }

        int from, to;

        // The soft keyboard is hidden first, so it does not stay over the new screen; it is only
        // hidden when the dialog window has a focused view.
        InputMethodManager m = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (m.isActive()) {
            if (dialog.getWindow().getCurrentFocus() != null) {
                m.hideSoftInputFromWindow(dialog.getWindow().getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }

        from = R.anim.dcn_to_left;
        to = R.anim.dcn_from_right;

        currentView.startAnimation(AnimationUtils.loadAnimation(activity, from));
        currentView.setVisibility(View.GONE);
        destView.startAnimation(AnimationUtils.loadAnimation(activity, to));
        destView.setVisibility(View.VISIBLE);
        showPanel(destView);
    }

    /**
     * Returns true when it moved back one screen and false on the login screen or any screen not
     * in its map, so callers can close the dialog instead.
     */
    private boolean handleBack() {
        View destView = null;
        InputMethodManager m = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (m.isActive()) {
            if (dialog.getWindow().getCurrentFocus() != null) {
                m.hideSoftInputFromWindow(dialog.getWindow().getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }

        // Back map: code steps return to their registration form, and registration forms and phone
        // login return to the login screen.
        if (currentView == phoneLoginLayout) {// 手机登录
            destView = loginLayout;
        } else if (currentView == registerNameLayout) {
            destView = loginLayout;
        } else if (currentView == phoneVerCodeLayout) {
            destView = registerPhoneLayout;
        } else if (currentView == registerPhoneLayout) {
            destView = loginLayout;
        } else if (currentView == emailVerCodeLayout) {
            destView = registerEmailLayout;
        } else if (currentView == registerEmailLayout) {
            destView = loginLayout;
        } else {
            destView = null;
        }

        if (destView == null) {
            return false;
        }

        // Going back to the login screen also hides the registration icon row; showPanel hides it
        // again for that screen.
        if (destView == loginLayout) {
            registerModeLayout.setVisibility(View.GONE);
        }

        // Reverse of the switchView animations: the current screen slides out to the right and the
        // destination in from the left.
        int from = R.anim.dcn_to_right;
        int to = R.anim.dcn_from_left;

        currentView.startAnimation(AnimationUtils.loadAnimation(activity, from));
        currentView.setVisibility(View.GONE);
        destView.startAnimation(AnimationUtils.loadAnimation(activity, to));
        destView.setVisibility(View.VISIBLE);
        showPanel(destView);
        return true;
    }

    /**
     * Sets currentView and adjusts header, back button and mode icons for the new screen; it
     * always re-runs initLoginModes and initRegisterModes at the end so that icons the branch
     * below made visible are hidden again when their mode is not supported.
     */
    void showPanel(View destView) {
        currentView = destView;
        // On the login screen the phone icon is shown and the name icon hidden; initLoginModes may
        // then hide the phone icon, and the account chooser button shows only if cached accounts
        // exist.
        if (currentView == loginLayout) {// 登录首页
            backButton.setVisibility(View.GONE);
            registerModeLayout.setVisibility(View.GONE);
            loginModeLayout.setVisibility(View.VISIBLE);

            // 切换到手机登录
            phoneLoginIcon.setVisibility(View.VISIBLE);
            // 默认切换到用户名登录
            nameLoginIcon.setVisibility(View.GONE);

            titleIcon.setVisibility(View.VISIBLE);
            titleText.setText(R.string.dcn_login_method_mid);
            exitButton.setVisibility(View.VISIBLE);
            titleIcon.setImageResource(R.drawable.dcn_login_box_logo);

            // 判断切换账号按钮是否显示
            if (accounts.size() > 0) {
                selectNameButton.setVisibility(View.VISIBLE);
            } else {
                selectNameButton.setVisibility(View.GONE);
            }

        } else if (currentView == phoneLoginLayout) {// 手机登录
            // 设置titleText
            titleText.setText(R.string.dcn_login_method_phone);
            // 默认切换到用户名登录
            phoneLoginIcon.setVisibility(View.GONE);
            // On phone login the name icon is how the user gets back to username login.
            nameLoginIcon.setVisibility(View.VISIBLE);
        } else if (currentView == registerPhoneLayout) {// 手机注册
            backButton.setVisibility(View.GONE);
            // 隐藏登录相关 显示注册相关
            loginModeLayout.setVisibility(View.GONE);
            registerModeLayout.setVisibility(View.VISIBLE);
            titleText.setText(R.string.dcn_change_register_method_phone);
            registerPhoneButton.setText(R.string.dcn_label_register);
            registerPhoneIcon.setVisibility(View.GONE);
            registerNameIcon.setVisibility(View.VISIBLE);
            registerEmailIcon.setVisibility(View.VISIBLE);
            phoneNumLayout.setVisibility(View.VISIBLE);
            phonePasswordLayout.setVisibility(View.VISIBLE);
            phoneVerCodeLayout.setVisibility(View.GONE);
            phoneVerCodeNotice.setVisibility(View.GONE);
        } else if (currentView == phoneVerCodeLayout) {// 注册获取手机验证码
            backButton.setVisibility(View.VISIBLE);
            registerModeLayout.setVisibility(View.GONE);

            phoneNumLayout.setVisibility(View.GONE);
            phonePasswordLayout.setVisibility(View.GONE);
            phoneVerCodeLayout.setVisibility(View.VISIBLE);
            phoneVerCodeNotice.setVisibility(View.VISIBLE);
            titleText.setText(R.string.dcn_register_verify_method_sms);
            registerPhoneButton.setText(R.string.dcn_register_verify_done);
        } else if (currentView == registerNameLayout) {// 用户名注册
            backButton.setVisibility(View.GONE);
            registerModeLayout.setVisibility(View.VISIBLE);
            titleText.setText(R.string.dcn_change_register_method_name);
            registerNameIcon.setVisibility(View.GONE);
            registerPhoneIcon.setVisibility(View.VISIBLE);
            registerEmailIcon.setVisibility(View.VISIBLE);
        } else if (currentView == registerEmailLayout) {// 邮箱注册
            backButton.setVisibility(View.GONE);
            registerModeLayout.setVisibility(View.VISIBLE);
            titleText.setText(R.string.dcn_change_register_method_email);
            registerEmailButton.setText(R.string.dcn_label_register);
            registerEmailIcon.setVisibility(View.GONE);
            registerPhoneIcon.setVisibility(View.VISIBLE);
            registerNameIcon.setVisibility(View.VISIBLE);
            emailEditLayout.setVisibility(View.VISIBLE);
            emailVerCodeLayout.setVisibility(View.GONE);
        } else if (currentView == emailVerCodeLayout) {// 获取邮箱验证码
            backButton.setVisibility(View.VISIBLE);
            // 隐藏注册方式
            registerModeLayout.setVisibility(View.GONE);

            emailEditLayout.setVisibility(View.GONE);
            emailVerCodeLayout.setVisibility(View.VISIBLE);
            String emailNoticeText = activity.getString(R.string.dcn_register_email_ver_code_notice);
            SpannableString spanEmailNoticeText = new SpannableString(emailNoticeText);
            // The link target is built from everything after the first '@' of the email saved at
            // the first step; without an '@', indexOf gives -1 and the whole string is used.
            int atIndex = registerEmail.indexOf("@");
            String suffixStr = registerEmail.substring(atIndex + 1, registerEmail.length());
            String suffixUrlStr = "http://mail." + suffixStr;
            URLSpan suffixUrlSpan = new URLSpan(suffixUrlStr);
            // Both the link and the colour cover characters 29 to 35 of the notice string, so
            // these offsets must change along with the text of that string resource.
            spanEmailNoticeText.setSpan(suffixUrlSpan, 29, 35, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // 设置字体颜色
            int linkColor = activity.getResources().getColor(R.color.dcn_ucenter_navi_text_color_pressed);
            ForegroundColorSpan linkColorSpan = new ForegroundColorSpan(linkColor);
            spanEmailNoticeText.setSpan(linkColorSpan, 29, 35, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            emailVerCodeNotice.setText(spanEmailNoticeText);
            // LinkMovementMethod makes the URLSpan respond to taps; without it the span would be
            // drawn but not clickable.
            emailVerCodeNotice.setMovementMethod(LinkMovementMethod.getInstance());
            registerEmailButton.setText(R.string.dcn_register_verify_done);

            titleText.setText(R.string.dcn_register_verify_method_email);
        } else {// 三方登录
            backButton.setVisibility(View.VISIBLE);
            titleIcon.setVisibility(View.GONE);
            exitButton.setVisibility(View.GONE);
            backButton.setVisibility(View.GONE);
        }

        // 加载登录模式
        initLoginModes();
        // 加载注册模式
        initRegisterModes();

    }

    /**
     * Two separate if-chains run on every click: the first handles navigation and close, the
     * second the form actions, so a view must not be matched in both.
     */
    @Override
    public void onClick(View v) {

        // The generic register button and the phone registration icon both open phone
        // registration; all three registration screens widen the dialog to the large width scale.
        if (v.getId() == R.id.dcn_register || v == registerPhoneIcon) { // 手机注册

            // 切换到手机注册
            switchView(registerPhoneLayout);
            WindowManager.LayoutParams para = dialog.getWindow().getAttributes();
            para.width = Util.getInt(activity, activity.getResources().getInteger(
                    R.integer.dcn_dialog_width_scale_large));
            dialog.getWindow().setAttributes(para);

        } else if (v == registerNameIcon) {// 用户名注册
            switchView(registerNameLayout);
            WindowManager.LayoutParams para = dialog.getWindow().getAttributes();
            para.width = Util.getInt(activity, activity.getResources().getInteger(
                    R.integer.dcn_dialog_width_scale_large));
            dialog.getWindow().setAttributes(para);
        } else if (v == registerEmailIcon) {// 邮箱注册
            switchView(registerEmailLayout);

            WindowManager.LayoutParams para = dialog.getWindow().getAttributes();
            para.width = Util.getInt(activity, activity.getResources().getInteger(
                    R.integer.dcn_dialog_width_scale_large));
            dialog.getWindow().setAttributes(para);
        } else if (v.getId() == R.id.dcn_login_ext_phone_iv) {// 切换到手机号码登录
            switchView(phoneLoginLayout);
        } else if (v.getId() == R.id.dcn_login_ext_name_iv || v.getId() == R.id.dcn_register_have_account) {
            // 用户名账号登录
            switchView(loginLayout);
        } else if (v.getId() == R.id.dcn_login_ext_weibo_iv) { // 微博登录
            showWeiboWebDialog();
        } else if (v.getId() == R.id.dcn_login_ext_qq_iv) {// qq登录
            qqLogin();
        } else if (v.getId() == R.id.dcn_back) {
            if (!handleBack()) {
                dialog.cancel();
            }
        } else if (v.getId() == R.id.dcn_exit) {
            if (dialog != null) {
                dialog.cancel();
            }
        }

        // Button clicks start a normal login (quick flag false); only autoLogin passes true.
        if (v == loginButton) {
            login(false);
        } else if (v == phoneLoginButton) {
            loginByPhone(phoneInput.getText().toString(), smsCodeInput.getText().toString());
        } else if (v == selectNameButton) {
            // A new chooser is built on each click and gets the panel's handler and the remarks
            // map, which may be null when loadRemarks got no URI.
            accountChooser = new AccountSelectDialog(activity, R.style.dcn_dialog_login, handler, userRemarks);
            accountChooser.show();

            WindowManager.LayoutParams para = accountChooser.getWindow().getAttributes();
            para.width = Util.getInt(activity, activity.getResources().getInteger(
                    R.integer.dcn_dialog_width_scale_large));
            accountChooser.getWindow().setAttributes(para);
        } else if (v == completeNameButton) { // 用户名注册
            checkAccount(registerNameInput.getText().toString(), registerNamePasswordInput.getText().toString(),
                    1);
        } else if (v == registerPhoneButton) {// 手机注册

            // The phone button does two jobs: on the form it saves number and password and checks
            // the account; on the code step it submits both saved values with the typed code.
            if (currentView == phoneVerCodeLayout) {// 完成手机注册
                verifyRegistration(2, registerPhone, "", registerPassword);
            } else {
                registerPassword = registerPhonePasswordInput.getText().toString();
                registerPhone = registerPhoneInput.getText().toString();
                checkAccount(registerPhone, registerPassword, 2);

            }
        } else if (v == registerEmailButton) {// 邮箱注册按钮

            if (currentView == emailVerCodeLayout) {
                // Email verification sends an empty code, because verifyRegistration reads the
                // code box only for type 2.
                verifyRegistration(3, "", registerEmail, registerPassword);
            } else {
                registerPassword = registerEmailPasswordInput.getText().toString();
                registerEmail = registerEmailInput.getText().toString();
                checkAccount(registerEmail, registerPassword, 3);
            }
        } else if (v == getCodeButton || v == resendSmsLink) {// 获取验证码
            // The same method serves the phone-login code button and the resend link on the
            // registration code step; it picks the number input from currentView.
            sendPhoneCode();
        } else if (v == resendEmailLink) {// 重新获取邮箱验证码
            // The email is read again from the input, while sendEmailCode takes the password from
            // registerPassword saved at the first step.
            sendEmailCode(registerEmailInput.getText().toString());
        } else if (v == forgetPasswordButton) { // 忘记密码
            // 使用webview方式
            String title = activity.getString(R.string.dcn_retrieve_password);
            // Forgot password opens the find-password page in a full-screen web dialog of its own;
            // this panel's dialog stays open behind it.
            final BackPressDialog resetPasswordDialog = new BackPressDialog(activity, R.style.dcn_full_screen_dialog);
            CommonWebLayout resetPasswordLayout = new CommonWebLayout(activity, resetPasswordDialog,
                    UrlBuilder.findPwdUrl, title, false);
            resetPasswordDialog.setContentView(resetPasswordLayout.getView());

            resetPasswordDialog.show();
        }
    }

    /**
     * Does nothing while the static isBusy flag is set. Otherwise any loading dialog on screen is
     * replaced by a new one with the given text.
     */
    private void showLoading(String msg) {
        if (isBusy) {
            return;
        }
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        loadingDialog = new LoadingDialog(activity);
        // Cancelling the loading dialog clears loginInProgress, so a login whose dialog the user
        // dismissed does not block the next attempt.
        loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                loginInProgress = false;
            }
        });
        loadingDialog.setMessage(msg);
        loadingDialog.show();
    }

    /**
     * Reuses one waiting dialog, created with the name typed at that moment, and restarts the
     * minimum-display timer each time it is called.
     */
    private void showWaitingDialog() {
        if (isBusy) {
            return;
        }

        if (waitingDialog == null) {
            waitingDialog = new LoginProgressDialog(activity, R.style.dcn_dialog_waiting, this, nameInput.getText()
                    .toString());
        }
        waitStartTime = System.currentTimeMillis();
        if (!waitingDialog.isShowing()) {
            waitingDialog.show();
        }
        WindowManager.LayoutParams para = waitingDialog.getWindow().getAttributes();
        // The width comes from Util.getInt(activity, 420) each time the dialog is shown.
        para.width = Util.getInt(activity, 420);
        waitingDialog.getWindow().setAttributes(para);
    }

    public void dismissLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Blocks the calling thread until the waiting dialog has been up for MIN_WAIT_MS. Shown 1200
     * ms ago, it sleeps 1800 ms more; after resetState zeroed the start time it does not sleep.
     * Returns true only if a showing dialog was dismissed.
     */
    public boolean hideWaitingDialog() {
        // 等待框至少展示3秒
        try {
            long waitTime = System.currentTimeMillis() - waitStartTime;
            if (waitTime < MIN_WAIT_MS) {
                Thread.sleep(MIN_WAIT_MS - waitTime);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // A dismissed dialog is kept, so the next quick login shows the same instance again.
        if (waitingDialog != null && waitingDialog.isShowing()) {
            waitingDialog.dismiss();
            return true;
        }
        return false;
    }

    /**
     * Puts the panel back to logged out after a failed or abandoned login: closes and drops the
     * waiting dialog, clears the static flags, clears the saved user and shows the panel again.
     */
    public void resetState() {
        waitStartTime = 0;
        if (waitingDialog != null && waitingDialog.isShowing()) {
            waitingDialog.dismiss();
            waitingDialog = null;
        }
        // The marker text goes back into the password box unless the close-test dialog is up;
        // showCloseTestDialog handles the box on its own.
        if (!closeTestShown) {
            passwordInput.setText(fakePassword);
        }
        // Setting the count to the maximum, together with sessionExpired, ends any retries that
        // depend on these fields.
        retryCount = maxRetryCount;
        sessionExpired = true;
        loginInProgress = false;
        // 注销登录
        loggedIn = false;
        quickLogin = false;
        // 清除用户信息
        Util.cleanUserTO(activity);
        // 展示公告
        rootView.setVisibility(View.VISIBLE);
    }

    /**
     * 显示toast，token错误时交由Util处理
     */
    final void showToast(String content) {
        // Util.showTokenError gets the first chance; when it handles the text, no toast is shown.
        if (Util.showTokenError(activity, content)) {
            return;
        }
        Toast toast = Toast.makeText(activity, content, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * On shows the password in plain text and off masks it again; for a focused box the caret is
     * moved back to the end after the change.
     */
    @Override
    public void onToggle(SlipSwitch view, boolean on) {
        if (view == passwordSwitch) {
            if (on) {
                passwordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            } else {
                passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
            if (passwordInput.isFocused()) {
                Editable e = passwordInput.getText();
                Selection.setSelection(e, e.length());
            }
        } else if (view == registerNamePasswordSwitch) {

            if (on) {
                registerNamePasswordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            } else {
                registerNamePasswordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }

            if (registerNamePasswordInput.isFocused()) {
                Editable text = registerNamePasswordInput.getText();
                Selection.setSelection(text, text.length());
            }

        } else if (view == registerPhonePasswordSwitch) {

            if (on) {
                registerPhonePasswordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            } else {
                registerPhonePasswordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }

            if (registerPhonePasswordInput.isFocused()) {
                Editable text = registerPhonePasswordInput.getText();
                Selection.setSelection(text, text.length());
            }

        } else if (view == registerEmailPasswordSwitch) {
            // 邮箱注册密码右侧切换明文
            if (on) {
                registerEmailPasswordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            } else {
                registerEmailPasswordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }

            if (registerEmailPasswordInput.isFocused()) {
                Editable text = registerEmailPasswordInput.getText();
                if (text instanceof Spannable) {
                    Spannable spanText = (Spannable) text;
                    Selection.setSelection(spanText, text.length());
                }
            }
        }
    }

    /**
     * Validates the username form, shows a waiting or loading dialog, hashes the password and
     * sends the request; the LoginResponseCallback gets the quick flag, name and typed password.
     * Only one login runs at a time while loginInProgress is set.
     */
    void login(boolean isQuickLogin) {

        // The flag is set just before the request goes out and cleared by cancelling the loading
        // dialog, by resetState or by handleLoginSuccess.
        if (loginInProgress) {
            return;
        }

        closeTestShown = false;
        // If the network check fails, the panel is shown again, since autoLogin hides it before
        // calling this method.
        if (!Util.checkNet(activity)) {
            rootView.setVisibility(View.VISIBLE);
            return;
        }

        // The marker text is cleared first, so token logins send an empty password and the checks
        // below see an empty box.
        if (fakePassword.equals(passwordInput.getText().toString())) {
            passwordInput.setText("");
        }
        quickLogin = isQuickLogin;
        String accountName = nameInput.getText().toString();
        String accountPassword = passwordInput.getText().toString();

        if (TextUtils.isEmpty(accountName)) {
            showToast(activity.getString(R.string.dcn_no_name_warning));
            return;
        }

        // Password checks run only for a normal login without a stored token: the password must be
        // non-empty and 6 to 16 characters long. A 5-character password with no token is rejected;
        // any length passes when a token exists.
        if (!quickLogin && TextUtils.isEmpty(accountPassword) && TextUtils.isEmpty(encryptedToken)) {
            showToast(activity.getString(R.string.dcn_no_password_warning));
            return;
        }

        if (!quickLogin
                && (accountPassword.length() < 6 || accountPassword.length() > 16)
                && TextUtils.isEmpty(encryptedToken)) {
            showToast(activity.getString(R.string.dcn_password_length_warning));
            return;
        }
        // Set only after validation passes, so a rejected attempt leaves the flag clear and the
        // user can retry at once.
        loginInProgress = true;
        lastQuick = quickLogin;

        // Quick logins show the waiting dialog (unless isBusy is set), the same steps as
        // showWaitingDialog; normal logins show the loading dialog.
        if (quickLogin) {
            if (!isBusy) {
                if (waitingDialog == null) {
                    waitingDialog = new LoginProgressDialog(activity, R.style.dcn_dialog_waiting, this, nameInput
                            .getText().toString());
                }
                waitStartTime = System.currentTimeMillis();
                if (!waitingDialog.isShowing()) {
                    waitingDialog.show();
                }
                WindowManager.LayoutParams para = waitingDialog.getWindow().getAttributes();
                para.width = Util.getInt(activity, 420);
                waitingDialog.getWindow().setAttributes(para);
            }
        } else {
            showLoading(activity.getString(R.string.dcn_loading_progress));
        }

        String encryptedPassword = "";
        if (!TextUtils.isEmpty(accountPassword)) {
            // Only a non-empty password is hashed; an empty one stays empty, so a token-only login
            // carries no password hash.
            encryptedPassword = sha256Hex(accountPassword);
        }
        // 发起登录请求
        Uri uri = UrlBuilder.buildLoginUri(accountName, encryptedPassword, encryptedToken, verifyCode);
        ResRequest req = new ResRequest(uri, false, new LoginResponseCallback(this, isQuickLogin, accountName, accountPassword));
        req.execute();
        // The verification code is sent once and then cleared, so a later login does not send it
        // again; the timeout message is posted after the request has started.
        verifyCode = "";
        // 加入超时的的反馈
        handler.sendEmptyMessageDelayed(100025, TIMEOUT_MS);
    }

    /**
     * 执行登录成功的处理,包括保存用户信息,显示通知,回调相关的Activity
     *
     * @param user
     *            需要保存登录用户信息
     */
    void handleLoginSuccess(final UserTO user) {
        // 记录当前用户密码，用于下次登录
        user.password = passwordInput.getText().toString();
        // 这里用网络请求，放入异步线程
        Thread fetch = new Thread(new BackgroundTask(this));
        // The background task runs while user data is saved here; it is joined below before the
        // success notice, because the floating icon and menu read what it stores.
        fetch.start();

        // 保存登录成功的用户信息
        user.lastLoginTime = System.currentTimeMillis();
        // The login time is set before saving, so the saved user and the database update below
        // both carry it.
        Util.saveUser(activity, user);
        // 广播登陆成功
        this.broadcastLoginSuccess(user);

        // insertUserIfAbsent returning false means a row with this user already exists; that row
        // is then updated by member id.
        DatabaseUtil dbUtil = DatabaseUtil.getInstance(activity);
        // 已有记录时覆盖之前字段
        if (user != null && !dbUtil.insertUserIfAbsent(user)) {
            String where = "MID=?";
            String[] whereValue = { Long.toString(user.memberId) };

            ContentValues values = new ContentValues();
            // Only fields that carry a value are written, so an empty token, name or nickname in
            // this response never wipes what is stored; loginStr is written when it is not null,
            // even if empty.
            if (!TextUtils.isEmpty(user.token)) {
                values.put("TOKEN", user.token);
            }

            if (!TextUtils.isEmpty(user.userName)) {
                values.put("USERNAME", user.userName);
            }

            if (!TextUtils.isEmpty(user.nickName)) {
                values.put("NICKNAME", user.nickName);
            }

            if (user.lastLoginTime > 0) {
                values.put("LAST_LOGIN_TIME", user.lastLoginTime);
            }

            if (user.loginStr != null) {
                values.put("LOGIN_STR", user.loginStr);
            }

            if (!TextUtils.isEmpty(user.encryptedStr)) {
                values.put("ENCRYPTED_STR_V4", user.encryptedStr);
            }

            dbUtil.updateUserValues(values, where, whereValue);
        }

        // 悬浮图标和菜单读取后台线程保存的徽章和菜单，等它保存完再显示
        try {
            // An interrupt while waiting is ignored and the success handling goes on.
            fetch.join();
        } catch (InterruptedException e) {
        }
        // The success notice, dialog close and caller callback come before the flags are set
        // below.
        this.notifyLoginSuccess();

        loggedIn = true;
        loginInProgress = false;

        // Account checks and the login-triggered banner run last, after the caller already has its
        // LoginInfo.
        RechargeView.checkAccount(activity);
        Util.showAdv(activity, Banner.TRIGGER_LOGIN);
    }

    /**
     * Sends an app-wide broadcast with the user name and this app's package name, so receivers can
     * tell which app logged in.
     */
    private void broadcastLoginSuccess(UserTO user) {
        Intent intent = new Intent();
        intent.setAction("ACTION_LOGIN_SUCCESS");
        intent.putExtra("USERNAME", user.userName);
        intent.putExtra("PACKAGE_NAME", activity.getPackageName());
        activity.sendBroadcast(intent);
    }

    /**
     * All its data comes from pendingUser: it saves that user, closes the login dialog, shows the
     * success toast and floating button unless the app is paused, reports 2000 to the caller,
     * loads the unread count and starts the polling alarm.
     */
    private void notifyLoginSuccess() {
        // The nickname is shown when present; otherwise the login string is shown.
        String name = pendingUser.nickName;
        if (TextUtils.isEmpty(name)) {
            name = pendingUser.loginStr;
        }
        Util.saveUser(activity, pendingUser);
        // 关闭对话框
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        if (!Dorrevik.isPaused) {
            Toast toast = new Toast(activity);
            View v = new LoginSuccessView(activity, name);
            // The success view is placed Util.getInt(activity, 24) below the vertical centre.
            int y = Util.getInt(activity, 24);
            toast.setView(v);
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, y);
            toast.show();
            // 使用相关的Float ICON
            Dorrevik.getInstance().floatMenuSetDorrevikIcon = true;
            Dorrevik.getInstance().showFloatingButton();
        }

        // 回调外部的login接口
        if (callback != null) {
            // The account id sent to the caller is umid when present, otherwise the member id as a
            // decimal string.
            String account = pendingUser.umid != null ? pendingUser.umid : Long.toString(pendingUser.memberId);
            String userName = pendingUser.userName;
            String nickName = pendingUser.nickName;
            String token = pendingUser.token;

            LoginInfo info = new LoginInfo(account, userName, nickName, token);
            callback.callback(2000, info);
        }
        String localUnread = DatabaseUtil.getInstance(activity).getUnreadCount();
        if (!TextUtils.isEmpty(localUnread)) {
            // A stored unread count of "-1" is treated as zero; any other non-empty value must be
            // an integer, or Integer.valueOf throws.
            if (localUnread.equals("-1")) {
                Dorrevik.getInstance().initLocalUnReadMsgNum(0);
            } else {
                Dorrevik.getInstance().initLocalUnReadMsgNum(Integer.valueOf(localUnread));
            }
        }
        /**启动轮询，获取快捷消息条数 **/
        int interval = Util.getFromSharedPreferences(Constants.FQCY_MSG_KEY, activity, 30) * 60;
        // Starts polling for message counts at once and repeats it. The saved interval is in
        // minutes: the default 30 gives 30 × 60 = 1800 seconds, or 1 800 000 ms between runs.
        // ELAPSED_REALTIME does not wake the device.
        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        Intent pollingIntent = new Intent(activity, PollingService.class);
        pollingIntent.setAction(PollingService.ACTION_POLLING);
        // FLAG_UPDATE_CURRENT and the fixed request code 0 mean each login reuses the same
        // PendingIntent, so setRepeating replaces the earlier alarm instead of adding another.
        PendingIntent pendingIntent = PendingIntent.getService(activity, 0, pollingIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(), interval * 1000,
                pendingIntent);
    }

    /**
     * Shows a modal notice with the server text; the panel is hidden and the dialog can be closed
     * only with one of its two buttons.
     */
    private void showCloseTestDialog(String token, String content) {
        closeTestShown = true;
        // With no token, the password box gets the marker text again; closeTestShown stops
        // resetState from doing the same thing later.
        if (TextUtils.isEmpty(token)) {
            passwordInput.setText(fakePassword);
        }

        // 隐藏公告
        rootView.setVisibility(View.GONE);
        // 显示切换账户对话框

        closeTestDialog = new CloseTestDialog(activity, R.style.dcn_dialog_login, content);
        closeTestDialog.setCanceledOnTouchOutside(false);
        closeTestDialog.setCancelable(false);
        closeTestDialog.show();

        WindowManager.LayoutParams para = closeTestDialog.getWindow().getAttributes();
        para.width = Util.getInt(activity, activity.getResources().getInteger(R.integer.dcn_dialog_width_scale_large));
        closeTestDialog.getWindow().setAttributes(para);
    }

    /**
     * 3048：服务器要求修改密码，显示服务器的提示，确认后打开找回密码页面。password 是登录所用的密码（QQ、微博为空），不显示
     */
    void showPasswordModifyPrompt(String password, String message) {
        // The password argument is never shown. Confirming clicks the forgot-password button,
        // which opens the find-password web page.
        new AlertDialog.Builder(activity).setMessage(message)
                .setPositiveButton(R.string.dcn_retrieve_password, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        forgetPasswordButton.performClick();
                    }
                }).setNegativeButton(R.string.dcn_dialog_cancel, null).show();
    }

    /**
     * Offers two ways out: switch account, which resets the panel so another login can be made, or
     * exit, which closes everything and ends the process.
     */
    private final class CloseTestDialog extends Dialog implements View.OnClickListener {

        private Context context;
        private LayoutInflater inflater;
        private View dialogView;
        private TextView contentNotice;
        private Button cancelButton;
        private Button confirmButton;

        /**
         * The content text is set once here; a new dialog is built for each notice.
         */
        public CloseTestDialog(Context context, int theme, String content) {
            super(context, theme);
            this.context = context;
            this.inflater = LayoutInflater.from(this.context);
            this.dialogView = inflater.inflate(R.layout.dcn_close_test_dialog, null);
            // 设置content
            setContentView(dialogView);

            // 文本内容
            contentNotice = dialogView.findViewById(R.id.dcn_close_test_content);
            contentNotice.setText(content);

            cancelButton = dialogView.findViewById(R.id.dcn_close_test_switch_account);
            cancelButton.setOnClickListener(this);
            confirmButton = dialogView.findViewById(R.id.dcn_close_test_exit);
            confirmButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Switch account calls resetState, which shows the panel again for a fresh login.
            if (v == cancelButton) {// 切换账号,清空之前的输入
                resetState();
                closeTestDialog.dismiss();
            } else if (v == confirmButton) {
                closeTestDialog.dismiss();
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                // The process is ended 500 ms after the dialogs are dismissed, on the main
                // thread's looper.
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        System.exit(0);
                    }
                }, 500);

            }
        }

    }

    /**
     * Reads the device's line number; null is returned as is, and a leading "+86" is removed, so
     * "+86" followed by 11 digits yields just those 11 digits.
     */
    final String getPhoneNumber() {
        String number = ((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();
        if (number == null) {
            return number;
        }
        return (number.startsWith("+86")) ? (number.substring(3, number.length())) : number;
    }

    @SuppressWarnings("unused")
    private String getSimSubscriberId() {
        return ((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).getSubscriberId();
    }

    // accountType 1 :昵称 2 ：手机 3：邮箱
    private void checkAccount(String account, String password, int accountType) {
        // Validates the account by type (1 name, 2 phone, 3 email) and the password, then asks the
        // server whether the account can be registered. Any other type skips the account check but
        // still checks the password.
        if (requestPending) {
            return;
        }

        // 先检查网络连接
        boolean connected = Util.hasConnectedNetwork(activity);
        if (!connected) {
            showToast(activity.getString(R.string.dcn_no_network));
            return;
        }

        if (accountType == 1) {
            if (!checkName(account)) {
                return;
            }
        } else if (accountType == 2) {
            if (!checkPhone(account)) {
                return;
            }
        } else if (accountType == 3) {
            if (!checkEmail(account)) {
                return;
            }
        }

        // Registration passwords must be 6 to 16 characters, letters and digits only.
        if (!checkPassword(password)) {
            return;
        }
        // requestPending stays set until afterCodeRequest is called, so repeated taps send no
        // second check.
        requestPending = true;
        showLoading(activity.getString(R.string.dcn_register_check_account));

        // 获取注册uri
        Uri uri = UrlBuilder.buildCheckAccountUri(account, String.valueOf(accountType));
        // The callback gets the type and account, so it knows which registration form the check
        // answers.
        ResRequest req = new ResRequest(uri, false, new RegisterCheckCallback(this, accountType, account));
        req.execute();
    }

    /**
     * Sends an SMS code for phone login (type 2) when the phone login screen is current, otherwise
     * for registration (type 1). It checks the number but does not look at requestPending.
     */
    final void sendPhoneCode() {
        // 先检查网络连接
        boolean connected = Util.hasConnectedNetwork(activity);
        if (!connected) {
            showToast(activity.getString(R.string.dcn_no_network));
            return;
        }

        String phoneNum;
        int type;
        // 登录时获取验证码
        if (currentView == phoneLoginLayout) {
            phoneNum = phoneInput.getText().toString();
            type = 2;
        } else {// 注册时获取手机验证码
            phoneNum = registerPhoneInput.getText().toString();
            type = 1;
        }

        if (TextUtils.isEmpty(phoneNum)) {
            showToast(activity.getString(R.string.dcn_no_phone_num_warning));
            return;
        }

        // Accepted numbers pass Util.isPhone and have at most 11 characters; longer input falls
        // through to the wrong-number toast.
        if (Util.isPhone(phoneNum) && phoneNum.length() <= 11) {
            requestPending = true;
            showLoading(activity.getString(R.string.dcn_sending_code_progress));

            Uri uri = UrlBuilder.buildSendSmsUri(phoneNum, type);
            ResRequest req = new ResRequest(uri, false, new SendSmsCallback(this));
            req.execute();
            return;
        }

        showToast(activity.getString(R.string.dcn_wrong_phone_num_warning));
    }

    /**
     * The network check shows nothing itself; this method adds no toast when it fails.
     */
    final void sendEmailCode(String email) {
        if (!Util.checkNet(activity)) {
            return;
        }
        requestPending = true;
        showLoading(activity.getString(R.string.dcn_sending_email_progress));
        // The request carries the password saved at the first registration step, not the password
        // box's current text.
        final Uri uri = UrlBuilder.buildSendEmailUri(email, registerPassword);
        ResRequest req = new ResRequest(uri, false, new SendEmailCallback(this));
        req.execute();
    }

    /**
     * Submits the last registration step; the type picks whether the phone code box is read. The
     * requestPending guard blocks a second submit until afterCodeRequest runs.
     */
    private void verifyRegistration(final int registerType, final String phoneNum, final String emailAddr,
            final String password) {

        if (requestPending) {
            return;
        }
        if (!Util.checkNet(activity)) {
            return;
        }

        String verCode = "";
        if (2 == registerType) {
            // 手机号码注册
            verCode = phoneVerCodeInput.getText().toString();
        }

        // Set only after the guard and network check, so a failed network check leaves later
        // requests unblocked.
        requestPending = true;

        showLoading("正在校验...");

        // 发起验证请求
        Uri uri = UrlBuilder.buildVerifyRegisterUri(phoneNum, emailAddr, verCode, password);
        ResRequest req = new ResRequest(uri, false, new VerifyRegisterCallback(this));
        req.execute();
    }

    /**
     * 校验、短信、邮件和注册确认请求结束后调用，允许发起下一次请求
     */
    final void afterCodeRequest() {
        // Called by the response objects of the check, SMS, email and verify requests; without it,
        // checkAccount and verifyRegistration would refuse every later request.
        requestPending = false;
    }

    /**
     * Sends the QQ result and profile to the server's OAuth callback for "qq" as request
     * parameters along with the device number, which may be null. busyRequest blocks overlaps
     * until afterAccountRequest.
     */
    void loginWithQq(String code, String openId, String accessToken, String nickName, String gender) {
        if (busyRequest) {
            return;
        }
        if (!Util.checkNet(activity)) {
            return;
        }
        busyRequest = true;
        String number = getPhoneNumber();
        showLoading(activity.getString(R.string.dcn_loading_progress));
        Uri uri = UrlBuilder.buildOAuthCallbackUri("qq");
        ResRequest req = new ResRequest(uri, false, new QqLoginCallback(this));

        // Parameters are set after the request is built and before execute, so they go with this
        // request.
        req.setParams(UrlBuilder.buildLoginParams(code, openId, accessToken, nickName, gender, number));
        req.execute();
    }

    /**
     * Same steps as loginWithQq, but to the "sina" callback with a SinaLoginCallback.
     */
    void loginWithSina(String code, String openId, String accessToken, String nickName, String gender) {
        if (busyRequest) {
            return;
        }
        if (!Util.checkNet(activity)) {
            return;
        }
        busyRequest = true;
        String number = getPhoneNumber();
        showLoading(activity.getString(R.string.dcn_loading_progress));
        Uri uri = UrlBuilder.buildOAuthCallbackUri("sina");
        ResRequest req = new ResRequest(uri, false, new SinaLoginCallback(this));
        req.setParams(UrlBuilder.buildLoginParams(code, openId, accessToken, nickName, gender, number));
        req.execute();
    }

    /**
     * Repeats the checks of checkName and checkPassword with its own toasts, skips everything
     * while isBusy is set, and shares busyRequest with the third-party logins.
     */
    void registerByName() {
        if (isBusy) {
            return;
        }

        if (busyRequest) {
            return;
        }
        if (!Util.checkNet(activity)) {
            return;
        }
        String name = registerNameInput.getText().toString();
        String password = registerNamePasswordInput.getText().toString();
        if (TextUtils.isEmpty(name)) {
            showToast(activity.getString(R.string.dcn_no_name_warning));
            return;
        }

        if (name.length() < 2) {
            showToast(activity.getString(R.string.dcn_name_too_short_warning));
            return;
        }

        // The first character must be an ASCII letter; "1abc" is rejected here before the full
        // pattern is tried.
        if (!name.substring(0, 1).matches("[a-zA-Z]")) {
            showToast(activity.getString(R.string.dcn_name_start_with_char_warning));
            return;
        }
        // The whole name must be 2 to 10 letters, digits or underscores: "ab_1" passes, while an
        // 11-character name or one with a hyphen fails.
        if (!name.matches("^[A-Za-z0-9_]{2,10}$")) {
            showToast(activity.getString(R.string.dcn_name_char_num_warning));
            return;
        }
        if (TextUtils.isEmpty(password)) {
            showToast(activity.getString(R.string.dcn_no_password_warning));
            return;
        }

        if (password.length() < 6 || password.length() > 16) {
            showToast(activity.getString(R.string.dcn_password_length_warning));
            return;
        }
        if (!password.matches("[A-Za-z0-9]+")) {
            showToast(activity.getString(R.string.dcn_password_wrong_char_warning));
            return;
        }
        busyRequest = true;
        showLoading(activity.getString(R.string.dcn_registering_progress));
        // The name and password go into the URI as typed; the first argument is an empty string.
        Uri uri = UrlBuilder.buildRegByUsernameUri("", name, password);
        registerRequest = new ResRequest(uri, false, new RegisterByNameCallback(this));
        registerRequest.execute();
    }

    /**
     * 三方登录和用户名注册请求结束后调用，允许发起下一次请求
     */
    final void afterAccountRequest() {
        // Called by the response objects of QQ and Weibo login and name registration; until then
        // loginWithQq, loginWithSina and registerByName return at once.
        busyRequest = false;
    }

    /**
     * Checks the number and the 6-digit SMS code, then sends the phone login request. It shows no
     * loading dialog and has no request guard, so repeated taps send repeated requests.
     */
    public void loginByPhone(String phoneNum, String verCode) {// 手机登录 点击短信登录

        /**
         * 先检查网络连接
         */
        boolean connected = Util.hasConnectedNetwork(activity);
        if (!connected) {
            showToast(activity.getString(R.string.dcn_no_network));
            return;
        }
        if (!checkPhone(phoneNum)) {
            return;
        }

        if (!checkCode(verCode)) {
            return;
        }

        // The pending verification code is added and then cleared below, in the same way as in
        // login.
        Uri uri = UrlBuilder.buildPhoneLoginUri(phoneNum, verCode, verifyCode);

        ResRequest req = new ResRequest(uri, false, new PhoneLoginCallback(this, phoneNum, verCode));
        req.execute();
        verifyCode = "";
    }

    private void showWeiboWebDialog() {
        if (!Util.checkNet(activity)) {
            return;
        }

        // A new full-screen dialog is built on each tap; it shadows the panel's dialog field, and
        // the helper inside it gets the panel's handler.
        if (!TextUtils.isEmpty(weiboUrl)) {
            BackPressDialog dialog = new BackPressDialog(activity, R.style.dcn_full_screen_dialog);
            dialog.setContentView(new WeiboLoginHelper(activity, dialog, weiboUrl, handler).getView());
            dialog.setCancelable(true);

            dialog.show();
            // The dismiss listener is added after show, so it still fires when this dialog closes.
            dialog.setOnDismissListener(new WeiboDismissListener(this));

        }
    }

    /**
     * qq登陆登录API调用
     */
    private void qqLogin() {
        // An expired or missing QQ session starts the SDK login, whose result goes to qqListener;
        // a valid session skips straight to loading the user's profile.
        if (!Util.checkNet(activity)) {
            return;
        }
        // 判断session是否过期
        if (!qqAuth.isSessionValid()) {
            tencent.login(activity, "all", qqListener);
        } else {
            // 会话仍有效：openid和access_token取自会话（本界面未收到过登录结果）
            openId = qqAuth.getQQToken().getOpenId();
            // These values come from the session, because no login result reached this panel in
            // this case.
            accessToken = qqAuth.getQQToken().getAccessToken();
            fetchQqUserInfo();
        }
    }

    /**
     * Exposes the listener so the owning activity can pass the QQ SDK's results to it.
     */
    public IUiListener getQqListener() {
        return qqListener;
    }

    final void fetchQqUserInfo() {
        // Does nothing without a valid session. The profile response goes to the handler as
        // message 100026, and the handler's callback continues the QQ login from there.
        if (qqAuth != null && qqAuth.isSessionValid()) {
            qqUserInfo = new UserInfo(activity, qqAuth.getQQToken());
            // 用户信息（JSONObject，含nickname、gender）交给Handler，由它发起QQ登录
            qqUserInfo.getUserInfo(new BaseQqListener() {

                @Override
                public void onComplete(Object response) {
                    handler.obtainMessage(100026, response).sendToTarget();
                }
            });
        }
    }

    /**
     * Hashes the platform-default bytes of the text with SHA-256, giving 32 bytes; if the
     * algorithm is missing, the one-byte array set up before the try is returned.
     */
    private static byte[] sha256Bytes(String text) {
        MessageDigest sha256;
        byte[] digest = new byte[1];
        try {
            sha256 = MessageDigest.getInstance("SHA-256");
            sha256.reset();
            digest = sha256.digest(text.getBytes());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return digest;
    }

    /**
     * Formats the digest as upper-case hex padded with zeros to twice its byte length: 32 bytes
     * use "%064X", so a digest whose first byte is 0 still gives 64 characters.
     */
    private static String sha256Hex(String text) {
        byte[] digest = sha256Bytes(text);

        // BigInteger with signum 1 reads the bytes as a positive number, so a high bit in the
        // first byte does not make the value negative.
        return String.format(
                "%0" + (digest.length * 2) + "X", new BigInteger(1, digest));
    }

    /**
     * Loads remarks for the cached accounts; the map is created only when a URI exists, and the
     * response object fills it for the account chooser.
     */
    private void loadRemarks() {
        Uri uri = UrlBuilder.buildGetRemarkUri(accounts);
        if (uri == null) {
            return;
        }
        userRemarks = new HashMap<Long, Promotion>();
        new ResRequest(uri, false, new RemarkLoadCallback(this)).execute();

    }

    /**
     * With no announcement URI the panel is shown at once with an empty list; otherwise a
     * 10-second message is posted before the request goes out.
     */
    private void loadAnnouncements() {
        // loading ann
        Uri uri = UrlBuilder.buildAnnouncementListUri(activity);

        if (uri == null) {
            // 显示公告
            rootView.setVisibility(View.VISIBLE);

            // 加载公告
            annView.setItems(null);
            return;
        }

        // Posted before the request starts; LoginHandlerCallback handles it after 10 000 ms.
        handler.sendEmptyMessageDelayed(100029, 10000);
        DatabaseUtil dbUtil = DatabaseUtil.getInstance(activity);
        annRequest = new ResRequest(uri, false, new AnnouncementCheckCallback(this, dbUtil));
        annRequest.execute();
    }

    /**
     * Checks for registration names: non-empty, at least 2 characters, a letter first, then 2 to
     * 10 letters, digits or underscores in all. Each failure shows its own toast and returns
     * false.
     */
    private boolean checkName(String name) {
        if (TextUtils.isEmpty(name)) {
            showToast(activity.getString(R.string.dcn_register_no_user_name));
            return false;
        }
        if (name.length() < 2) {
            showToast(activity.getString(R.string.dcn_name_too_short_warning));
            return false;
        }
        if (!name.substring(0, 1).matches("[a-zA-Z]")) {
            showToast(activity.getString(R.string.dcn_name_start_with_char_warning));
            return false;
        }
        if (!name.matches("^[A-Za-z0-9_]{2,10}$")) {
            showToast(activity.getString(R.string.dcn_name_char_num_warning));
            return false;
        }
        return true;
    }

    /**
     * A phone number passes when it is non-empty, Util.isPhone accepts it and it has at most 11
     * characters.
     */
    private boolean checkPhone(String phoneNum) {
        if (TextUtils.isEmpty(phoneNum)) {
            showToast(activity.getString(R.string.dcn_no_phone_num_warning));
            return false;
        }
        if (!Util.isPhone(phoneNum)
                || phoneNum.length() > 11) {
            showToast(activity.getString(R.string.dcn_wrong_phone_num_warning));
            return false;
        }
        return true;
    }

    /**
     * An email passes when it is non-empty and Util.isEmail accepts it.
     */
    private boolean checkEmail(String emailAddr) {
        if (TextUtils.isEmpty(emailAddr)) {
            showToast(activity.getString(R.string.dcn_no_email_address_warning));
            return false;
        }
        if (!Util.isEmail(emailAddr)) {
            showToast(activity.getString(R.string.dcn_wrong_email_address_warning));
            return false;
        }
        return true;
    }

    private boolean checkPassword(String password) {
        if (TextUtils.isEmpty(password)) {
            showToast(activity.getString(R.string.dcn_no_password_warning));
            return false;
        }
        if (password.length() < 6 || password.length() > 16) {
            showToast(activity.getString(R.string.dcn_password_length_warning));
            return false;
        }
        // The pattern covers the whole string, so a single symbol or space rejects it: "abc123"
        // passes, "abc 123" does not.
        if (!password.matches("[A-Za-z0-9]+")) {
            showToast(activity.getString(R.string.dcn_password_wrong_char_warning));
            return false;
        }
        return true;
    }

    /**
     * SMS codes must be exactly 6 characters; their content is not checked here.
     */
    private boolean checkCode(String code) {
        if (TextUtils.isEmpty(code)) {
            showToast(activity.getString(R.string.dcn_no_code_warning));
            return false;
        }
        if (code.length() != 6) {
            showToast(activity.getString(R.string.dcn_wrong_code_warning));
            return false;
        }
        return true;
    }

    /**
     * Reads parameters from an OAuth redirect. The custom scheme is replaced with http so
     * java.net.URL accepts the string; query and fragment are both parsed, and fragment values
     * replace query values with the same key. A malformed URL gives an empty Bundle.
     */
    static Bundle parseOauthUrl(String url) {
        url = url.replace("weiboconnect", "http");
        try {
            URL u = new URL(url);
            Bundle b = parseQuery(u.getQuery());
            b.putAll(parseQuery(u.getRef()));
            return b;
        } catch (MalformedURLException e) {
            return new Bundle();
        }
    }

    /**
     * Splits on '&' and then '='; key and value are URL-decoded, so "a=1&b=x%20y" gives a → "1"
     * and b → "x y", and '+' also decodes to a space. A null query gives an empty Bundle.
     */
    private static Bundle parseQuery(String query) {
        Bundle b = new Bundle();
        if (query == null) {
            return b;
        }
        String[] params = query.split("&");
        for (String param : params) {
            String[] pair = param.split("=");
            b.putString(URLDecoder.decode(pair[0]), URLDecoder.decode(pair[1]));
        }
        return b;
    }

    /**
     * qq登录回调基类，解析openid和access_token
     */
    class BaseQqListener implements IUiListener {

        @Override
        public void onCancel() {

        }

        /**
         * The response is cast to JSONObject; openid and access_token go into the outer fields
         * only when present, and onParsed runs after both.
         */
        @Override
        public void onComplete(Object response) {
            JSONObject jsonResponse = (JSONObject) response;

            if (jsonResponse.has("openid")) {
                try {
                    openId = jsonResponse.getString("openid");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (jsonResponse.has("access_token")) {
                try {
                    accessToken = jsonResponse.getString("access_token");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            onParsed();
        }

        /**
         * Hook for subclasses that act once openId and accessToken are set; the base version does
         * nothing.
         */
        protected void onParsed() {
        }

        @Override
        public void onError(UiError error) {

        }

    }
}
