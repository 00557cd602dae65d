/*
 * Runs the SDK's lifecycle as a single shared instance. The constructor starts the init chain: it
 * fetches details about a native library, then loads or downloads it on a background thread, then
 * posts a message to the main-thread handler, which loads common config, stores it, compares
 * banners, checks for an app update and finally tells the InitListener. Once init is done, the
 * public methods open SdkActivity screens by putting a position extra in the Intent and placing
 * the caller's callback in the static SdkActivity.callbackListener. A floating icon is added
 * straight to the WindowManager and its position is saved in shared preferences; the menu and
 * message dialogs are anchored to the activity last passed to resume. The host must call resume
 * and pause from its activity, and destroy to release state, after which the next getInstance
 * builds a new instance.
 */
package com.dorrevik;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.WindowManager;

import com.dorrevik.request.RequestManager;
import com.dorrevik.request.ResRequest;
import com.dorrevik.request.UrlBuilder;
import com.dorrevik.activity.SdkActivity;
import com.dorrevik.android.base.data.DataCallback;
import com.dorrevik.download.DownloadInfo;
import com.dorrevik.download.DownloadManager;
import com.dorrevik.download.SoFileDownloader;
import com.dorrevik.db.DatabaseUtil;
import com.dorrevik.service.PollingService;
import com.dorrevik.to.Banner;
import com.dorrevik.to.Credentials;
import com.dorrevik.to.FloatMenu;
import com.dorrevik.to.InitInfoResponse;
import com.dorrevik.to.ResTO;
import com.dorrevik.to.UpdateInfo;
import com.dorrevik.to.UserTO;
import com.dorrevik.ui.login.LoginPanel;
import com.dorrevik.util.Constants;
import com.dorrevik.util.CrashReporter;
import com.dorrevik.util.DeviceIdHelper;
import com.dorrevik.util.R;
import com.dorrevik.util.ServiceUtil;
import com.dorrevik.util.Util;
import com.dorrevik.widget.base.BackPressDialog;
import com.dorrevik.widget.base.DownloadAlertDialog;
import com.dorrevik.widget.base.TimerAlertDialog;
import com.dorrevik.widget.exit.ExitDialogView;
import com.dorrevik.widget.floating.FloatingWindowParams;
import com.dorrevik.widget.floating.FloatingIcon;
import com.dorrevik.widget.floating.FloatingMenu;
import com.dorrevik.widget.floating.MessageDialog;
import com.dorrevik.widget.notice.LoadingDialog;

import java.io.File;
import java.util.List;

/**
 * Static and instance state are mixed: destroy clears only mInstance, so mContext and the static
 * app credentials keep their last values until a new constructor overwrites them.
 */
public class Dorrevik
{
	/** 浮动窗口微空间消息 **/
	private WindowManager wm = null;
	/**
	 * The constructor fills x/y from the saved or default position, and hideFloatingButton
	 * persists these x/y values every time the icon is hidden.
	 */
	private WindowManager.LayoutParams wmParams = null;
	/**
	 * Created lazily by the first showFloatingButton and reused afterwards; resetFloatingButton is
	 * the only place that drops it.
	 */
	private FloatingIcon myFV = null;
	private FloatingMenu mMenuDialogNew;
	private MessageDialog mFloatMessageView;
	// 当前界面是否显示浮球
	private boolean isShowingFloatingButton = false;
	private static boolean isRegisterFV = false;
	// 设置微空间消息数
	private int mMsgNum;
	
	/**
	 * Host switch; when false, showFloatingButton, hideFloatingButton, pause and resume all return
	 * early.
	 */
	private boolean showDorrevikIcon = true;

	private Activity activity;
	/**
	 * Second switch, checked by resume and showFloatingButton but not by hideFloatingButton.
	 */
	public boolean floatMenuSetDorrevikIcon = true;
	public static boolean isPaused;
	/** 单例模式 **/
	private static Dorrevik mInstance;

	/** 主线程 **/
	private Handler mHandler;

	/**
	 * Static context set by the constructor; getContext, getDorrevikData and several callbacks
	 * read it, and it is null before the first getInstance.
	 */
	private static Context mContext;

	/**
	 * Prefixed with "V" to form DJ_SDK_VERSION, so getDjSdkVersion reports "V4.0.3".
	 */
	public static final String VERSION_NAME = "4.0.3";

	/** dj_ 前缀 **/
	public static final String DJ_PREFIX_STR = "dj_";

	/** SDK 版本 **/
	private static final String DJ_SDK_VERSION = "V" + VERSION_NAME;

	/** 浮动窗口 **/
	private static final String KEY_FLOATING_BUTTON_X = "key_floating_button_x";

	/**
	 * Stores the icon position as ints; -1 is the "never saved" default used on read.
	 */
	private static final String KEY_FLOATING_BUTTON_Y = "key_floating_button_y";

	/**
	 * Written by destroy and read by the constructor to decide whether a saved position must be
	 * rescaled for a new orientation.
	 */
	private static final String KEY_FLOATING_ORIENTATION = "key_floating_orientation";

	/** 等待进度框. **/
	private LoadingDialog mProgress;

	/** 渠道id **/
	private String mChannelId = "null";

	/** 设备id **/
	private String mDeviceId = "null";

	/** 应用id **/
	private static String mAppId = "null";

	/** 应用密匙 **/
	private static String mAppKey = "null";

	/** 商家id **/
	private static String mMerchantId = "null";

	/** 服务序列号 **/
	private static String mServerSeqNum = "null";

	/** 用户id **/
	private String mUserId = "null";

	/** 时间戳 **/
	private String mTime = "null";

	/** 发起行为 **/
	public final static String ACTION_LOGIN_SUCCESS = "ACTION_LOGIN_SUCCESS";

	/** init完成监听器. **/
	private InitListener mInitListener;
	private LogoutListener mLogoutListener;

	/** 获取实例. **/
	public static synchronized Dorrevik getInstance(Context context,
			String merchantId, String appId, String serverSeqNum, String appKey,
			InitListener initListener)
	{
		// Runs on every call, even when the instance already exists, because it comes before the
		// null check.
		R.init(context);
		// Only the first call's arguments are used; later calls with other credentials or listener
		// get the existing instance unchanged.
		if (mInstance == null)
		{
			// Construction starts network init at once, so the context given here must be an
			// Activity: getsoFileInfo and showProgress cast it.
			mInstance = new Dorrevik(context, merchantId, appId, serverSeqNum,
					appKey, initListener);
		}
		return mInstance;
	}

	/**
	 * Returns null until the first instance has been constructed.
	 */
	public static Context getContext()
	{
		return mContext;
	}

	/**
	 * Returns null before the first construction and after destroy.
	 */
	public static Dorrevik getInstance()
	{
		return mInstance;
	}

	// 获取当前屏幕方向
	private int getScreenOrientation()
	{
		// Folds the configuration orientation into three values; any other value gives
		// ORIENTATION_UNDEFINED, which the constructor treats like "not saved".
		if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			return Configuration.ORIENTATION_LANDSCAPE;
		}
		else if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			return Configuration.ORIENTATION_PORTRAIT;
		}
		else
		{
			return Configuration.ORIENTATION_UNDEFINED;
		}
	}

	/** 释放资源. **/
	public void destroy()
	{
		// Clears the stored user before anything else so a later instance starts logged out.
		Util.cleanUserTO(mContext);
		// Saving the orientation lets the next constructor rescale the saved icon position if the
		// screen turned in between.
		Util.sharedPreferencesSave(KEY_FLOATING_ORIENTATION,
				getScreenOrientation(), mContext);
		ServiceUtil.restartService(mContext, PollingService.class,
				PollingService.ACTION_POLLING);
		RequestManager.destroy();
		DatabaseUtil.releaseInstance();
		// Restores HTTPS, which the getsoFileInfo failure path may have switched off.
		UrlBuilder.useHttps = true;
		SdkActivity.callbackListener = null;
		// Runs before mInstance is cleared so the icon is removed and its position saved.
		hideFloatingButton();
		// After this the no-arg getInstance returns null until getInstance is called again with
		// arguments.
		mInstance = null;
	}

	/** 在onResume中调用. **/
	public void resume(Activity activity)
	{
		// The activity is stored even when the icon is disabled, because showFloatingMenuNew and
		// showFloatingMessage need it as their anchor.
		this.activity = activity;
		if (showDorrevikIcon == false || floatMenuSetDorrevikIcon == false)
		{
			return;
		}

		// The icon only appears for a logged-in user.
		if (Util.isLogined(mContext))
		{
			showFloatingButton();
		}
	}

	/** 在onPause中调用. **/
	public void pause()
	{

		// Unlike resume, only showDorrevikIcon is checked here.
		if (showDorrevikIcon == false)
		{
			return;
		}

		hideFloatingButton();
	}

	/** 获取统计参数. **/
	public String getAnaltics()
	{
		// Re-reads the user id and takes a fresh timestamp on each call, so the result changes
		// between calls.
		mUserId = Util.getFromSharedPreferences(Constants.CURRENT_USER_ID_KEY,
				mContext, "null");
		mTime = String.valueOf(System.currentTimeMillis());
		// Builds a leading pipe and six pipe-separated fields:
		// "|user|appId|merchantId|channel|device|millis"; unset fields appear as the literal text
		// "null".
		StringBuilder builder = new StringBuilder();
		builder.append("|");
		builder.append(mUserId);
		builder.append("|");
		builder.append(mAppId);
		builder.append("|");
		builder.append(mMerchantId);
		builder.append("|");
		builder.append(mChannelId);
		builder.append("|");
		builder.append(mDeviceId);
		builder.append("|");
		builder.append(mTime);
		return builder.toString();
	}

	// 支持的switch_location
	/** 左上. **/
	public static final int LOCATION_LEFT_TOP = 0;
	/** 左中. **/
	public static final int LOCATION_LEFT_CENTER_VERTICAL = 1;
	/** 左下. **/
	public static final int LOCATION_LEFT_BOTTOM = 2;
	/** 右上. **/
	public static final int LOCATION_RIGHT_TOP = 3;
	/** 右中. **/
	public static final int LOCATION_RIGHT_CENTER_VERTICAL = 4;
	/** 右下. **/
	public static final int LOCATION_RIGHT_BOTTOM = 5;

	/**
	 * Consulted only by showFloatingButton, and only when no position has been saved yet.
	 */
	private int mInitLocation = LOCATION_RIGHT_BOTTOM;

	/** 构造函数. **/
	private Dorrevik(Context context, String merchantId, String appId,
			String serverSeqNum, String appKey,
			InitListener initListener)
	{
		Util.init(context);

		mMerchantId = merchantId;
		mAppId = appId;
		mServerSeqNum = serverSeqNum;
		mAppKey = appKey;
		mInitListener = initListener;
		mChannelId = Util.getPackageChannel(context);
		mDeviceId = DeviceIdHelper.getDeviceId(context);
		// Assigned before getsoFileInfo, whose callbacks and loadSoFile read mContext.
		mContext = context;
		// Must come before getsoFileInfo, since the load results are posted to mHandler.
		initHandler();

		getsoFileInfo(mContext, merchantId, appId, serverSeqNum, appKey);
		RequestManager.getInstance(mContext);

		wm = (WindowManager) mContext.getApplicationContext().getSystemService(
				Context.WINDOW_SERVICE);
		// Saved coordinates win; otherwise the icon starts at the screen's width and height, the
		// bottom-right corner.
		wmParams = FloatingWindowParams.getLayoutParams();

		int x = Util.getFromSharedPreferences(KEY_FLOATING_BUTTON_X, mContext,
				-1);
		int y = Util.getFromSharedPreferences(KEY_FLOATING_BUTTON_Y, mContext,
				-1);

		if (x != -1 && y != -1)
		{
			wmParams.x = x;
			wmParams.y = y;
		}
		else
		{
			wmParams.x = wm.getDefaultDisplay().getWidth();
			wmParams.y = wm.getDefaultDisplay().getHeight();
		}

		// 0 is ORIENTATION_UNDEFINED, meaning destroy never saved an orientation, so no rescaling
		// is done.
		int orientation = Util.getFromSharedPreferences(
				KEY_FLOATING_ORIENTATION, mContext, 0);
		if (orientation != 0)
		{
			if (orientation != getScreenOrientation())
			{
				int screenWidth = wm.getDefaultDisplay().getWidth();
				int screenHeight = wm.getDefaultDisplay().getHeight();
				// Scales by the aspect ratio with integer division, e.g. saved x=500, y=1500 and a
				// 1920x1080 screen give 500*1920/1080=888 and 1500*1080/1920=843.
				int newX = wmParams.x * screenWidth / screenHeight;
				int newY = wmParams.y * screenHeight / screenWidth;
				wmParams.x = newX;
				wmParams.y = newY;
			}
		}
		CrashReporter.getInstance();
	}

	/**
	 * Returns null until the constructor has set mContext.
	 */
	public static RequestManager getDorrevikData()
	{
		if (mContext != null)
		{
			return RequestManager.getInstance(mContext);
		}
		return null;
	}

	/** 获取当前Downjoy SDK版本 **/
	public static String getDjSdkVersion()
	{
		// DJ_SDK_VERSION is a non-empty constant, so this always returns it.
		if (!TextUtils.isEmpty(DJ_SDK_VERSION))
		{
			return DJ_SDK_VERSION;
		}
		return "";
	}

	/** 微博登录获取Token **/
	public void getWeiboToken(Context context)
	{
		// Blocked while a login is running; unlike openLoginDialog it has no double-click check.
		if (LoginPanel.loginInProgress)
		{
			return;
		}
		Intent intent = new Intent();
		intent.putExtra(SdkActivity.KEY_POSITION_EXTRA, SdkActivity.POSITION_WEIBO_TOKEN);
		intent.setClass(context, SdkActivity.class);
		context.startActivity(intent);
		hideFloatingButton();
	}

	/** 打开登录对话框. **/
	public void openLoginDialog(Context context,
			CallbackListener<LoginInfo> callback)
	{
		// Debounced and blocked during a running login, so the static callback is not replaced
		// mid-login.
		if (Util.isFastDoubleClick())
		{
			return;
		}
		if (LoginPanel.loginInProgress)
		{
			return;
		}
		// Overwrites any callback still held by SdkActivity; only the latest caller gets the
		// result.
		SdkActivity.callbackListener = callback;
		Intent intent = new Intent();
		intent.putExtra(SdkActivity.KEY_POSITION_EXTRA, SdkActivity.POSITION_LOGIN);
		intent.setClass(context, SdkActivity.class);
		context.startActivity(intent);
		hideFloatingButton();
	}

	private void openGuestSetAccountAndPasswordDialog(Context context,
			CallbackListener<String> callbackListener, boolean isGuestLogined,
			String guestMid, String guestUsername)
	{
		// Launches SdkActivity at the guest account screen with the guest's mid and username as
		// extras and the icon hidden.
		SdkActivity.callbackListener = callbackListener;
		Intent intent = new Intent();
		intent.putExtra(SdkActivity.KEY_POSITION_EXTRA, SdkActivity.POSITION_GUEST_SET_ACCOUNT);
		intent.putExtra(SdkActivity.KEY_IS_GUEST_LOGINED_EXTRA, true);
		intent.putExtra(SdkActivity.KEY_GUEST_MID_EXTRA, guestMid);
		intent.putExtra(SdkActivity.KEY_GUEST_USERNAME_EXTRA, guestUsername);
		intent.setClass(context, SdkActivity.class);
		context.startActivity(intent);
		hideFloatingButton();
	}

	/** 打开会员中心对话框. **/
	public void openMemberCenterDialog(Context context)
	{
		// A logged-out user gets a toast and no screen.
		if (Util.isFastDoubleClick())
		{
			return;
		}

		if (!Util.isLogined(context))
		{
			Util.showToast(context, context.getString(R.string.dcn_tip_no_login));
			return;
		}

		// Set when the account URL matches the URL of a stored group-4 menu entry, ignoring case,
		// and passed on as the title-bar extra.
		boolean jumpToAccount = false;
		UserTO userTO = Util.getUserTO(mContext);
		// userTO is dereferenced directly, relying on isLogined having returned true.
		String accountUrl = UrlBuilder.buildAccountIndexUrl(
				userTO.memberId, userTO.token);
		DatabaseUtil db = DatabaseUtil.getInstance(context);
		for (FloatMenu menu : db.getMenus(4))
		{
			if (accountUrl != null && accountUrl.equalsIgnoreCase(menu.url))
			{
				jumpToAccount = true;
				break;
			}
		}

		String title = context.getResources().getString(
				R.string.dcn_navi_menu_account);

		Intent intent = new Intent();
		intent.putExtra(SdkActivity.KEY_POSITION_EXTRA, SdkActivity.POSITION_WEB_TITLE);
		intent.putExtra(SdkActivity.KEY_LINK_EXTRA, accountUrl);
		intent.putExtra(SdkActivity.KEY_TITLE_EXTRA, title);
		intent.putExtra(SdkActivity.KEY_SHOW_TITLE_BAR_EXTRA, jumpToAccount);
		intent.setClass(context, SdkActivity.class);
		context.startActivity(intent);
		hideFloatingButton();
	}

	/**
	 * Kept apart from Util.isFastDoubleClick so logout debouncing does not share state with other
	 * buttons.
	 */
	private static long lastClickTimeForLogOut;

	/** 判断2次点击的时间不能太快. **/
	private static boolean isFastDoubleClickForLogOut()
	{
		long currentTime = System.currentTimeMillis();
		long elapsed = currentTime - lastClickTimeForLogOut;
		// Clicks at 1000 ms and 1300 ms give elapsed 300, so the second is ignored; an ignored
		// click does not update the timestamp, and elapsed 0 is not counted as fast.
		if (0L < elapsed && elapsed < 500L)
		{
			return true;
		}
		lastClickTimeForLogOut = currentTime;
		return false;
	}

	/** 退出登录. **/
	public void logout(Context context)
	{

		if (isFastDoubleClickForLogOut())
		{
			return;
		}

		if (context == null)
		{
			return;
		}
		UserTO userTO = Util.getUserTO(context);
		// A memberId of zero or less counts as not logged in and reports an error to the listener.
		if (userTO == null
				|| userTO.memberId <= 0L)
		{
			if (mLogoutListener != null)
			{
				mLogoutListener.onLogoutError("没有登录");
			}
			return;
		}
		Uri uri = UrlBuilder.buildLogoutUri(userTO.token);
		// The server logout is fire-and-forget: both callbacks are empty and local cleanup below
		// runs at once, whatever the server answers.
		new ResRequest(uri, false, new DataCallback<ResTO>()
		{

			@Override
			public void onSuccess(ResTO result)
			{
			}

			@Override
			public void onFailure(Throwable error)
			{
			}
		}).execute();
		Util.cleanUserTO(context);
		hideFloatingButton();
		ServiceUtil.restartService(context, PollingService.class,
				PollingService.ACTION_POLLING);
		// The literal "null" is the same default that getAnaltics reads back for a logged-out
		// user.
		Util.sharedPreferencesSave(Constants.CURRENT_USER_ID_KEY, "null", context);
		Util.sharedPreferencesSave(context,
				Constants.RESTART_APP_TO_SWITCH_ACCOUNT_KEY, true);

		DatabaseUtil.getInstance(mContext).clearSystemMessages();
		// Posts a delayed reset that clears the icon's tip and writes an unread count of 0.
		setNewMsgNum(0, null);
		if (mLogoutListener != null)
		{
			mLogoutListener.onLogoutSuccess();
		}
	}

	/** 支付进口. **/
	public String openPaymentDialog(Context context, float money,
			String productName, String description, String transNo,
			String serverName, String playerName, CallbackListener<String> callback)
	{
		// Returns null on debounce, no network or no login; the last two also report 2001 and a
		// message to a non-null callback.
		if (Util.isFastDoubleClick())
		{
			return null;
		}

		// 判断网络是否可用
		if (!Util.hasConnectedNetwork(context))
		{
			if (callback != null)
			{
				callback.callback(2001,
						context.getString(R.string.dcn_no_network));
			}
			return null;
		}

		// 如果用户没有登录，要求登录
		if (!Util.isLogined(context))
		{
			if (callback != null)
			{
				callback.callback(2001,
						context.getString(R.string.dcn_tip_no_login));
			}
			return null;
		}

		UserTO userTO = Util.getUserTO(context);
		boolean isBindMobile = userTO.isBindMobile;
		boolean isNeedRequestCheckPasswordQuestion = true;

		if (isBindMobile)
		{
			isNeedRequestCheckPasswordQuestion = false;
		}

		if (isNeedRequestCheckPasswordQuestion)
		{
			// Stores the callback statically and passes the seven order fields as extras; the
			// caller's transNo is returned unchanged once the activity is started.
			SdkActivity.callbackListener = callback;
			Intent intent = new Intent();
			intent.putExtra(SdkActivity.KEY_POSITION_EXTRA, SdkActivity.POSITION_PAY);
			intent.putExtra(SdkActivity.KEY_MONEY_EXTRA, money);
			intent.putExtra(SdkActivity.KEY_PRODUCTNAME_EXTRA, productName);
			intent.putExtra(SdkActivity.KEY_BODY_EXTRA, description);
			intent.putExtra(SdkActivity.KEY_TRANS_NO_EXTRA, transNo);
			intent.putExtra(SdkActivity.KEY_SERVERNAME_EXTRA, serverName);
			intent.putExtra(SdkActivity.KEY_PLAYERNAME_EXTRA, playerName);
			intent.setClass(context, SdkActivity.class);
			context.startActivity(intent);
			hideFloatingButton();
			return transNo;
		}
		else
		{
			SdkActivity.callbackListener = callback;
			Intent intent = new Intent();
			intent.putExtra(SdkActivity.KEY_POSITION_EXTRA, SdkActivity.POSITION_PAY);
			intent.putExtra(SdkActivity.KEY_MONEY_EXTRA, money);
			intent.putExtra(SdkActivity.KEY_PRODUCTNAME_EXTRA, productName);
			intent.putExtra(SdkActivity.KEY_BODY_EXTRA, description);
			intent.putExtra(SdkActivity.KEY_TRANS_NO_EXTRA, transNo);
			intent.putExtra(SdkActivity.KEY_SERVERNAME_EXTRA, serverName);
			intent.putExtra(SdkActivity.KEY_PLAYERNAME_EXTRA, playerName);
			intent.setClass(context, SdkActivity.class);
			context.startActivity(intent);
			hideFloatingButton();
			return transNo;
		}
	}

	/** 打开退出对话框. **/
	public void openExitDialog(Context context,
			final CallbackListener<String> callback)
	{
		if (Util.isFastDoubleClick())
		{
			return;
		}
		if (context == null || callback == null)
		{
			return;
		}
		// The cast requires an Activity; the dialog is built on its UI thread so callers may
		// invoke this from any thread.
		final Activity activity = (Activity) context;
		activity.runOnUiThread(new Runnable()
		{

			@Override
			public void run()
			{
				BackPressDialog dialog = new BackPressDialog(activity,
						R.style.dcn_dialog_login);
				final ExitDialogView exitLayout = new ExitDialogView(activity,
						dialog, callback);
				dialog.setContentView(exitLayout.getView());
				dialog.setCancelable(false);
				dialog.setCanceledOnTouchOutside(false);

				dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
				{

					@Override
					public void onDismiss(DialogInterface dialog)
					{
						// The icon comes back only if the user chose to continue and is still
						// logged in.
						if (exitLayout.isContinued() && Util.isLogined(activity))
						{
							showFloatingButton();
						}
					}
				});
				dialog.setOnShowListener(new DialogInterface.OnShowListener()
				{
					@Override
					public void onShow(DialogInterface dialog)
					{
						// Hidden on show so the icon does not float above the exit dialog.
						hideFloatingButton();
					}
				});
				dialog.show();
				// The width is changed after show(), from a scale stored as an integer resource
				// and converted by Util.getInt.
				WindowManager.LayoutParams attributes = dialog.getWindow().getAttributes();
				attributes.width = Util
						.getInt(activity, mContext.getResources().getInteger(
								R.integer.dcn_dialog_width_scale_small));
				dialog.getWindow().setAttributes(attributes);
			}
		});
	}

	/** 获取个人信息. **/
	public void getInfo(Context context,
			final CallbackListener<UserInfo> callback)
	{
		// A null context or callback makes this return silently; every other failure reaches the
		// callback as 2001 with a UserInfo carrying the message.
		if (Util.isFastDoubleClick())
		{
			return;
		}
		if (context == null || callback == null)
		{
			return;
		}
		if (!Util.hasConnectedNetwork(context))
		{
			callback.callback(2001, new UserInfo("网络不可用"));
			return;
		}
		UserTO userTO = Util.getUserTO(context);
		if (TextUtils.isEmpty(userTO.token))
		{
			callback.callback(2001, new UserInfo("token为空"));
			return;
		}
		Uri uri = UrlBuilder.buildUserInfoUri(userTO.token);
		new ResRequest(uri, false, new DataCallback<ResTO>()
		{

			@Override
			public void onSuccess(ResTO result)
			{
				// Any code other than 2000 is passed on as 2001 with the server's message.
				if (result.code != 2000L)
				{
					callback.callback(2001,
							new UserInfo(result.message));
					return;
				}
				// With code 2000 but a result that is not a UserTO, the callback is not invoked at
				// all.
				if (result instanceof UserTO)
				{
					UserTO userTO = (UserTO) result;
					// umid is preferred as the id; without it the numeric memberId is used as a
					// string.
					UserInfo userInfo = new UserInfo(
							userTO.umid != null ? userTO.umid : String
									.valueOf(userTO.memberId), userTO.userName,
							userTO.phone, userTO.securityNum, userTO.gender,
							String.valueOf(userTO.vip), userTO.icon);
					callback.callback(2000, userInfo);
				}
			}

			@Override
			public void onFailure(Throwable error)
			{
				// Stays empty when error is null; getMessage itself may return null.
				String message = "";
				if (error != null)
				{
					message = error.getMessage();
				}
				callback.callback(2001, new UserInfo(
						message));
			}
		}).execute();
	}

	/** 显示进度. **/
	private void showProgress(Context context, String message)
	{
		// One LoadingDialog is reused and only its text is updated; a finishing Activity is
		// skipped and errors from show are swallowed.
		if (context == null || TextUtils.isEmpty(message))
		{
			return;
		}
		if (((Activity) context).isFinishing())
		{
			return;
		}
		if (mProgress == null)
		{
			mProgress = new LoadingDialog(context);
		}
		mProgress.setMessage(message);
		if (!mProgress.isShowing())
		{
			try
			{
				mProgress.show();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/** 隐藏进度. **/
	public void dissmissProgress()
	{
		// Clearing mProgress makes the next showProgress build a new dialog on whatever context it
		// is given.
		if (mContext == null)
		{
			return;
		}

		if (mProgress != null && mProgress.isShowing())
		{
			mProgress.dismiss();
			mProgress = null;
		}
	}

	/** 设置用户登录后是否显示浮动小蜜蜂. **/
	public void showDorrevikIconAfterLogined(boolean show)
	{
		// Hiding first is required: hideFloatingButton returns early once the flag is false, so
		// setting the flag first would leave the icon on screen.
		if (!show)
		{
			hideFloatingButton();
		}
		showDorrevikIcon = show;
	}

	public  void resetFloatingButton()
	{
		// Drops the cached view so the next show builds a fresh one; this neither removes it from
		// the window nor clears isShowingFloatingButton.
		if (myFV != null)
		{
			myFV.cancelTimers();
			myFV = null;
		}
	}

	/** 显示浮动小蜜蜂. **/
	public void showFloatingButton()
	{
		if (showDorrevikIcon == false || floatMenuSetDorrevikIcon == false)
		{
			return;
		}
		if (isShowingFloatingButton)
		{
			return;
		}
		// A new icon is created on first use; otherwise the cached one is restored with
		// resetToNormal before being added again.
		if (myFV == null)
		{
			myFV = new FloatingIcon(mContext, this);
		}
		else
		{
			myFV.resetToNormal();
		}

		/** 注册广播 **/
		myFV.registerReceiver();
		WindowManager.LayoutParams params = FloatingWindowParams.getLayoutParams();
		params.format = PixelFormat.RGBA_8888;// 设置图片格式，使得背景透明

		// 不获取焦点，不拦截窗口外的触摸
		params.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
				| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		params.gravity = Gravity.TOP | Gravity.LEFT;// 设置对齐方式
		params.width = WindowManager.LayoutParams.WRAP_CONTENT;
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		params.format = PixelFormat.RGBA_8888;

		int x = Util.getFromSharedPreferences(KEY_FLOATING_BUTTON_X, mContext,
				-1);
		int y = Util.getFromSharedPreferences(KEY_FLOATING_BUTTON_Y, mContext,
				-1);

		// 未保存过位置时按初始位置放置
		if (x == -1 || y == -1)
		{
			switch (mInitLocation)
			{
			case LOCATION_LEFT_TOP:
			{
				params.x = 0;
				params.y = 0;
				break;
			}
			case LOCATION_LEFT_CENTER_VERTICAL:
			{
				params.x = 0;
				// Half the display height, e.g. 1080 gives y=540.
				params.y = (wm.getDefaultDisplay().getHeight() - 0) / 2;
				break;
			}
			case LOCATION_LEFT_BOTTOM:
			{
				params.x = 0;
				params.y = wm.getDefaultDisplay().getHeight();
				break;
			}
			case LOCATION_RIGHT_TOP:
			{
				params.x = wm.getDefaultDisplay().getWidth();
				params.y = 0;
				break;
			}
			case LOCATION_RIGHT_CENTER_VERTICAL:
			{
				params.x = wm.getDefaultDisplay().getWidth();
				params.y = (wm.getDefaultDisplay().getHeight() - 0) / 2;
				break;
			}
			case LOCATION_RIGHT_BOTTOM:
			{
				params.x = wm.getDefaultDisplay().getWidth();
				params.y = wm.getDefaultDisplay().getHeight();
				break;
			}
			// Values outside 0 to 5 from setInitLocation fall back to bottom-right.
			default:
			{
				params.x = wm.getDefaultDisplay().getWidth();
				params.y = wm.getDefaultDisplay().getHeight();
				break;
			}
			}
		}
		wm.addView(myFV, params);

		// Set only after addView returns, so a failing add leaves the flag false.
		isShowingFloatingButton = true;
	}

	/** 隐藏浮窗. **/
	public void hideFloatingButton()
	{
		if (showDorrevikIcon == false)
		{
			return;
		}

		if (isShowingFloatingButton == false)
		{
			return;
		}

		// Saved before removal so the next show and the next constructor reuse the position.
		Util.sharedPreferencesSave(KEY_FLOATING_BUTTON_X, wmParams.x, mContext);
		Util.sharedPreferencesSave(KEY_FLOATING_BUTTON_Y, wmParams.y, mContext);

		if (isShowingFloatingButton && myFV != null)
		{
			// Errors from removal are swallowed so the flag below is still cleared.
			try
			{
				myFV.cancelTimers();
				myFV.unregisterReceiver();
				wm.removeView(myFV);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		isShowingFloatingButton = false;
	}

	public boolean isShowingFloatingButton()
	{
		return isShowingFloatingButton;
	}

	/** 初始化本地未读消息数. **/
	public void initLocalUnReadMsgNum(int num)
	{
		// Sets only the field; unlike setNewMsgNumForFloating it neither touches the icon nor
		// writes the database.
		mMsgNum = num;
	}

	/** 设置未读消息数. **/
	public void setNewMsgNum(final int num, final String content)
	{
		// Posts to the main looper after 500 ms, so it can be called from any thread.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				setNewMsgNumForFloating(num, content);
			}

		}, 500);
	}

	/**
	 * The message popup is shown only when the count is positive and the icon is visible; the
	 * count is written to the database even when no icon exists.
	 */
	public void setNewMsgNumForFloating(int num, String content)
	{
		this.mMsgNum = num;
		if (myFV != null)
		{
			myFV.setShowMsgTip(num > 0);

			if (num > 0 && isShowingFloatingButton)
			{

				showFloatingMessage(content);
			}
		}

		DatabaseUtil.getInstance(mContext).setUnreadCount(mMsgNum);
	}

	/** 获取未读消息数. **/
	public int getNewMsgNum()
	{
		return mMsgNum;
	}

	/** 显示浮点窗口. **/
	public void showFloatingMenuNew()
	{
		// Needs the activity stored by resume; a new FloatingMenu is built on each call and the
		// message popup is closed first so the two never overlap.
		if (mMenuDialogNew != null && mMenuDialogNew.isShowing())
		{
			return;
		}

		if (activity == null)
		{
			return;
		}
		hideFloatingMessage();

		mMenuDialogNew = new FloatingMenu(activity, R.style.dcn_dialog_floating);
		mMenuDialogNew.setCanceledOnTouchOutside(true);
		mMenuDialogNew.show();
	}

	/** 隐藏浮动窗口. **/
	public void hideFloatingMenuNew()
	{
		if (mMenuDialogNew != null && mMenuDialogNew.isShowing())
		{
			mMenuDialogNew.dismiss();
		}
	}

	/** 是否显示当前浮窗. **/
	public boolean isFloatMenuShowingNew()
	{
		if (mMenuDialogNew != null && mMenuDialogNew.isShowing())
		{
			return true;
		}
		return false;
	}

	/**
	 * 设置浮点显示位置.
	 * 
	 * @param location
	 *            location
	 */
	public void setInitLocation(int location)
	{
		// Only takes effect while no icon position has been saved.
		this.mInitLocation = location;
	}

	/** 显示浮点短信息. **/
	public void showFloatingMessage(String content)
	{
		// Needs the resume activity; opening it closes the menu, and it hides itself after 3000
		// ms.
		if (mFloatMessageView != null && mFloatMessageView.isShowing())
		{
			return;
		}

		if (activity == null)
		{
			return;
		}
		hideFloatingMenuNew();

		mFloatMessageView = new MessageDialog(activity,
				R.style.dcn_dialog_floating, content);
		mFloatMessageView.setCanceledOnTouchOutside(true);
		mFloatMessageView.show();

		// new Handler() binds to the calling thread's looper, so this must be called on a looper
		// thread.
		new Handler().postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				hideFloatingMessage();
			}
		}, 3000);

	}

	/** 隐藏浮点短信息. **/
	public void hideFloatingMessage()
	{
		if (mFloatMessageView != null && mFloatMessageView.isShowing())
		{
			mFloatMessageView.dismiss();
		}
	}

	/** 是否显示浮点短信息Dialog. **/
	public boolean isFloatMessageShowing()
	{
		if (mFloatMessageView != null && mFloatMessageView.isShowing())
		{
			return true;
		}
		return false;
	}

	/** 设置是否使用HTTPS请求. **/
	public void setReqNetworkMothd(boolean isHttps)
	{
		// Static flag on UrlBuilder; it also changes when the first init request fails and is
		// reset by destroy.
		UrlBuilder.useHttps = isHttps;
	}

	/** 设置服务器序号和其他信息. **/
	public void setServerSeqNumAndOtherInfo(String serverId, String url,
			String roleId, String... extra)
	{
		// Only serverId and extra are passed to UrlBuilder.setServerId.
		UrlBuilder.setServerId(serverId, extra);
	}

	/** 获取动态链接库信息. **/
	public void getsoFileInfo(Context context, String merchantId,
			String appId, String serverSeqNum, String appKey)
	{
		// Start of init: it ends in a message to mHandler or in a dialog, and retries call this
		// method again with the same arguments.
		if (context == null)
		{
			return;
		}
		if (((Activity) context).isFinishing())
		{
			return;
		}

		if (!Util.hasConnectedNetwork(context))
		{
			// Without network a retry dialog is shown instead of a request; its positive button
			// calls this method again.
			TimerAlertDialog dialog = new TimerAlertDialog(context);
			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(false);
			dialog.setTitle(R.string.dcn_init_network_error_title);
			dialog.setContentRes(R.string.dcn_init_network_error_msg);
			dialog.setPositiveButton(context.getString(R.string.dcn_init_retry),
					10, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							getsoFileInfo(context, merchantId, appId,
									serverSeqNum, appKey);
						}
					});
			dialog.show();
			return;
		}
		// This progress stays up through the whole chain until an error branch or checkUpdate
		// dismisses it.
		showProgress(context, context.getString(R.string.dcn_init_msg));

		Uri uri = UrlBuilder.buildGetSoUri(context, appId,
				appKey);
		new ResRequest(uri, false, new DataCallback<ResTO>()
		{

			@Override
			public void onSuccess(ResTO result)
			{
				if (result.code == 2000L)
				{
					// The code-2000 branch casts to Credentials, which supplies the download URL,
					// md5 and version.
					final Credentials soFileInfoTO = (Credentials) result;
					final String fileAbsPath = mContext.getFilesDir()
							+ "/libdcn_dynamic.so";
					// 默认so升级失败，下次还用之前的so，如果从未下载过so，则用默认的，默认的也加载失败就不初始化
					final boolean isLoaded = loadSoFile(fileAbsPath);
					// Download and load run off the main thread; their result goes back through
					// mHandler.
					new Thread(new Runnable()
					{
						@Override
						public void run()
						{
							SoFileDownloader soFileDownloader = new SoFileDownloader();
							String oldVersion = DatabaseUtil.getVersion();
							// 已加载且版本一致时无需下载
							if (isLoaded && !TextUtils.isEmpty(oldVersion)
									&& oldVersion.equals(soFileInfoTO.version))
							{
								sendInitMsg();
								return;
							}
							boolean isDownloadSuccess = soFileDownloader
									.download(soFileInfoTO.url,
											fileAbsPath, soFileInfoTO.md5);
							// The version is recorded only after a verified download, so a failed
							// one is retried on the next start.
							if (isDownloadSuccess)
							{
								Util.saveDynamicVersion(mContext,
										soFileInfoTO.version);
							}
							// Runs even after a failed download, falling back to whatever
							// loadSoFile can find.
							loadAndPrepareInit(fileAbsPath);
						}
					}).start();
				}
				else if (result.code == 5000L)
				{
					dissmissProgress();
					TimerAlertDialog dialog = new TimerAlertDialog(context);
					dialog.setCancelable(true);
					dialog.setCanceledOnTouchOutside(false);
					dialog.setTitle(R.string.dcn_init_server_down_title);
					if (TextUtils.isEmpty(result.message))
					{
						dialog.setContentRes(R.string.dcn_init_server_down_msg);
					}
					else
					{
						dialog.setContentText(result.message);
					}
					dialog.setPositiveButton(
							context.getString(android.R.string.ok),
							0,
							new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog,
										int which)
								{
									dialog.dismiss();
								}
							});
					dialog.show();
				}
				else
				{
					dissmissProgress();
					TimerAlertDialog dialog = new TimerAlertDialog(context);
					dialog.setCancelable(true);
					dialog.setCanceledOnTouchOutside(false);
					dialog.setTitle(R.string.dcn_init_connection_failed_title);
					dialog.setContentRes(R.string.dcn_init_connection_failed_msg);
					dialog.setPositiveButton(
							context.getString(R.string.dcn_init_retry),
							180,
							new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog,
										int which)
								{
									// Shows progress again, since the error path dismissed it
									// before the dialog.
									showProgress(
											context,
											context.getString(R.string.dcn_init_msg));
									getsoFileInfo(context, merchantId, appId,
											serverSeqNum, appKey);
								}
							});
					dialog.show();
				}
			}

			@Override
			public void onFailure(Throwable error)
			{
				if (context == null)
				{
					return;
				}

				// HTTPS失败时改用HTTP重试一次
				if (UrlBuilder.useHttps)
				{
					UrlBuilder.useHttps = false;
					getsoFileInfo(context, merchantId, appId, serverSeqNum,
							appKey);
					return;
				}

				// Covers the case where the SDK context is gone before a dialog could be shown.
				if (mContext == null)
				{
					return;
				}
				
				dissmissProgress();
				TimerAlertDialog dialog = new TimerAlertDialog(context);
				dialog.setCancelable(true);
				dialog.setCanceledOnTouchOutside(false);
				dialog.setTitle(R.string.dcn_init_connection_failed_title);
				dialog.setContentRes(R.string.dcn_init_connection_failed_msg);
				dialog.setPositiveButton(
						context.getString(R.string.dcn_init_retry),
						180,
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog,
									int which)
							{
								showProgress(context,
										context.getString(R.string.dcn_init_msg));
								getsoFileInfo(context, merchantId, appId,
										serverSeqNum, appKey);
							}
						});
				dialog.show();
			}
		}).execute();
	}

	/**
	 * Runs on the background thread; the message is handled on mHandler's looper, where 100027
	 * continues init and 100028 shows the fatal dialog.
	 */
	private void loadAndPrepareInit(String soFilePathFromServer)
	{
		boolean isLoaded = loadSoFile(soFilePathFromServer);
		int messageType = isLoaded ? 100027 : 100028;
		if (isLoaded)
		{
			UrlBuilder.init(mContext, mMerchantId, mAppId, mServerSeqNum,
					mAppKey);
		}
		Message.obtain(mHandler, messageType).sendToTarget();
	}

	/**
	 * Used when the cached library is already current: it prepares UrlBuilder and continues init
	 * without reloading.
	 */
	private void sendInitMsg()
	{
		UrlBuilder.init(mContext, mMerchantId, mAppId, mServerSeqNum, mAppKey);
		Message.obtain(mHandler, 100027).sendToTarget();
	}

	/** 加载so文件 **/
	private boolean loadSoFile(String fileAbsPath)
	{
		// Unloads any current library before loading, so repeated calls do not stack loads.
		DatabaseUtil.unload();
		// 下载的so不存在时，依次尝试默认路径
		if (!fileIsExists(fileAbsPath))
		{
			String libPath = mContext.getFilesDir().getParentFile()
					.getAbsolutePath();
			libPath += "/lib/libdcn_dynamic.so";
			// Fallbacks are tried in order: the app's lib folder, then /data/app-lib, then
			// /data/app; the last path is used even if it is missing, and load's result decides.
			if (!new File(libPath).exists())
			{
				libPath = "/data/app-lib/" + mContext.getPackageName()
						+ "-1/libdcn_dynamic.so";
				if (!new File(libPath).exists())
				{
					libPath = "/data/app/" + mContext.getPackageName()
							+ "-1/lib/arm/libdcn_dynamic.so";
				}
			}
			fileAbsPath = libPath;
		}

		return DatabaseUtil.load(fileAbsPath);
	}

	/** 判断文件是否存在 **/
	private boolean fileIsExists(String path)
	{
		// Null or empty paths count as missing.
		if (!TextUtils.isEmpty(path))
		{
			File file = new File(path);
			if (file.exists())
			{
				return true;
			} else
			{
				return false;
			}
		} else
		{
			return false;
		}
	}

	/** 初始化msg_handler **/
	private void initHandler()
	{
		// Handler(Callback) binds to the constructing thread's looper, so getInstance must run on
		// the main thread for these dialogs to work.
		mHandler = new Handler(new Handler.Callback()
		{
			@Override
			public boolean handleMessage(Message message)
			{
				if (message.what == 100027)
				{
					getCommonInitInfo(mContext);
					return true;
				}
				else if (message.what == 100028)
				{
					// Init failure offers only OK, which kills the process.
					AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
					builder.setPositiveButton(android.R.string.ok,
									new DialogInterface.OnClickListener()
									{
										@Override
										public void onClick(
												DialogInterface dialog,
												int which)
										{
											android.os.Process
													.killProcess(android.os.Process
															.myPid());
											System.exit(0);
										}
									});
					builder.setTitle("Error");
					builder.setMessage("Init Error！");
					builder.show();
					return true;
				}
				return false;
			}
		});
	}

	/** 获取应用的签名 **/
	public String getSingInfo()
	{
		try
		{
			PackageInfo info = mContext.getPackageManager().getPackageInfo(
					mContext.getPackageName(), PackageManager.GET_SIGNATURES);
			Signature sign = info.signatures[0];
			return Util.md5(sign.toCharsString());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}

	public void getCommonInitInfo(final Context context)
	{
		// Without network this returns silently, so finishInit and the InitListener never run.
		if (!Util.hasConnectedNetwork(context))
		{
			return;
		}
		showProgress(context, context.getString(R.string.dcn_init_msg));
		final Uri uri = UrlBuilder.buildInitUri(getSingInfo());
		new ResRequest(uri, false, new DataCallback<ResTO>()
		{
			@Override
			public void onSuccess(ResTO result)
			{
				if (result.code == 2000L)
				{
					final InitInfoResponse initInfoTO = (InitInfoResponse) result;
					// Server-supplied limits and frequencies are stored for later reads by other
					// parts of the SDK.
					Util.sharedPreferencesSave("dj_key_pkg_sig_valid",
							initInfoTO.pkgSigValid, context);
					Util.sharedPreferencesSave(Constants.FQCY_MSG_KEY,
							initInfoTO.fqcyMsg, context);
					Util.sharedPreferencesSave(Constants.FQCY_ANN_KEY,
							initInfoTO.fqcyAnn, context);
					Util.sharedPreferencesSave(Constants.FQCY_URL_KEY,
							initInfoTO.fqcyUrl, context);
					Util.sharedPreferencesSave(Constants.USERNAME_MIN_KEY,
							initInfoTO.usernameMin, context);
					Util.sharedPreferencesSave(Constants.USERNAME_MAX_KEY,
							initInfoTO.usernameMax, context);
					Util.sharedPreferencesSave(Constants.PASSWORD_MIN_KEY,
							initInfoTO.passwordMin, context);
					Util.sharedPreferencesSave(Constants.PASSWORD_MAX_KEY,
							initInfoTO.passwordMax, context);
					Util.sharedPreferencesSave(Constants.ALLOW_CHINESE_KEY,
							initInfoTO.allowChinese, context);

					DatabaseUtil.getInstance(mContext).replaceThirdLogins(
							initInfoTO.thirdLogins);
					DatabaseUtil.getInstance(mContext).replaceThirdRegists(
							initInfoTO.thirdRegists);
					DatabaseUtil.getInstance(mContext).replaceFrequencyLimits(
							initInfoTO.frequencyLimits);
					// Banner comparison and storage run off the main thread; onPostExecute then
					// runs checkUpdate back on the main thread.
					new AsyncTask<Void, Void, Void>()
					{
						@Override
						protected Void doInBackground(Void... params)
						{

							List<Banner> oldBanners = DatabaseUtil.getInstance(context)
									.getAdverts();
							// 比较前后两次的in、cl、ex，判断是否一致，如果不一致,则清空保存的nt
							if (initInfoTO.banners == null
									|| initInfoTO.banners.isEmpty()
									|| oldBanners.isEmpty())
							{
								Util.sharedPreferencesRemove(
										Constants.INIT_NEXT_TRIGGER_TIME_KEY,
										context);
								Util.sharedPreferencesRemove(
										Constants.LOGIN_NEXT_TRIGGER_TIME_KEY,
										context);
								Util.sharedPreferencesRemove(
										Constants.EXIT_NEXT_TRIGGER_TIME_KEY,
										context);
							}
							else
							{
								int oldBannerCount = oldBanners.size();
								int newBannersCount = initInfoTO.banners.size();
								// 判断新旧内容的每一项是否一致
								for (int i = 0; i < newBannersCount; i++)
								{
									Banner newBanner = initInfoTO.banners
											.get(i);
									for (int j = 0; j < oldBannerCount; j++)
									{
										Banner oldBanner = oldBanners.get(j);
										// in 页的url不一致，清空nt
										if ((oldBanner.triggerPoint & Banner.TRIGGER_INIT) != 0
												&& (newBanner.triggerPoint & Banner.TRIGGER_INIT) != 0
												&& !oldBanner.url
														.equals(newBanner.url))
										{
											Util.sharedPreferencesRemove(
													Constants.INIT_NEXT_TRIGGER_TIME_KEY,
													context);
										}
										// cl 页的url不一致，清空nt
										if ((oldBanner.triggerPoint & Banner.TRIGGER_LOGIN) != 0
												&& (newBanner.triggerPoint & Banner.TRIGGER_LOGIN) != 0
												&& !oldBanner.url
														.equals(newBanner.url))
										{
											Util.sharedPreferencesRemove(
													Constants.LOGIN_NEXT_TRIGGER_TIME_KEY,
													context);
										}
										// ex 页的url不一致，清空nt
										if ((oldBanner.triggerPoint & Banner.TRIGGER_EXIT) != 0
												&& (newBanner.triggerPoint & Banner.TRIGGER_EXIT) != 0
												&& !oldBanner.url
														.equals(newBanner.url))
										{
											Util.sharedPreferencesRemove(
													Constants.EXIT_NEXT_TRIGGER_TIME_KEY,
													context);
										}
									}
								}
							}

							// Replaced only after the comparison, so the comparison sees the
							// previously stored banners.
							DatabaseUtil.getInstance(mContext).replaceAdverts(
									initInfoTO.banners);
							return null;
						}

						@Override
						protected void onPostExecute(Void result)
						{
							checkUpdate(context);
						}
					}.execute();
				}
				else if (result.code == 5004L
						&& result instanceof UpdateInfo)
				{
					dissmissProgress();
					final UpdateInfo upgradeTO = (UpdateInfo) result;
					DownloadAlertDialog dialog = new DownloadAlertDialog(context);
					dialog.setDownloadTitle(context
									.getString(R.string.dcn_init_security_title));
					dialog.setDownloadMessage(upgradeTO.message);
					dialog.setOkButton(
							context.getString(R.string.dcn_init_copyrighted_ok),
							new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog,
										int which)
								{
									dialog.dismiss();
									DownloadManager downloadManager = DownloadManager
											.getInstance();
									DownloadInfo downloadInfo = new DownloadInfo();
									downloadInfo.url = upgradeTO.downloadUrl;
									downloadInfo.total = upgradeTO.size;
									downloadInfo.path = DownloadManager
											.getApkPath(upgradeTO.downloadUrl);
									downloadManager.startDownload(context,
											downloadInfo, upgradeTO.forceUpdate);
								}
							});
					dialog.setCancelButton(
							context.getString(R.string.dcn_exit_exit),
							new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog,
										int which)
								{
									((Activity) context).finish();
									System.exit(0);
								}
							});
					dialog.show();
					WindowManager.LayoutParams attributes = dialog.getWindow().getAttributes();
					attributes.width = Util
							.getInt(context, 400);
					dialog.getWindow().setAttributes(attributes);
					return;
				}
				else
				{
					dissmissProgress();
					TimerAlertDialog dialog = new TimerAlertDialog(context);
					dialog.setCancelable(true);
					dialog.setCanceledOnTouchOutside(false);
					dialog.setTitle(R.string.dcn_init_connection_failed_title);
					if (TextUtils.isEmpty(result.message))
					{
						dialog.setContentRes(R.string.dcn_init_connection_failed_msg);
					}
					else
					{
						dialog.setContentText(result.message);
					}
					dialog.setPositiveButton(
							context.getString(R.string.dcn_init_retry),
							180,
							new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog,
										int which)
								{
									showProgress(
											context,
											context.getString(R.string.dcn_init_msg));
									// Retrying restarts from the common init request, not from the
									// library step.
									getCommonInitInfo(context);
								}
							});
					dialog.show();
				}
			}

			@Override
			public void onFailure(Throwable error)
			{
				// Skips the dialog when the SDK context is gone.
				if (mContext == null)
				{
					return;
				}
				dissmissProgress();
				TimerAlertDialog dialog = new TimerAlertDialog(context);
				dialog.setCancelable(true);
				dialog.setCanceledOnTouchOutside(false);
				dialog.setTitle(R.string.dcn_init_connection_failed_title);
				dialog.setContentRes(R.string.dcn_init_connection_failed_msg);
				dialog.setPositiveButton(
						context.getString(R.string.dcn_init_retry),
						180,
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog,
									int which)
							{
								showProgress(context,
										context.getString(R.string.dcn_init_msg));
								getCommonInitInfo(context);
							}
						});
				dialog.show();
			}
		}).execute();
	}

	/**
	 * Compares the server version, parsed as an int, with the installed versionCode: installed 15
	 * with server "16" and a URL shows the dialog, while "15" goes to finishInit.
	 */
	private void checkUpdate(Context context)
	{
		try
		{
			PackageInfo pi = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			String pkgName = pi.packageName;
			int versionCode = pi.versionCode;
			Uri uri = UrlBuilder.buildCheckUpdateUri(pkgName, versionCode);
			new ResRequest(uri, false, new DataCallback<ResTO>()
			{

				@Override
				public void onSuccess(ResTO result)
				{
					// Ends the progress started in getsoFileInfo, whatever the outcome.
					dissmissProgress();
					if (result.code == 2000L)
					{
						if (result instanceof UpdateInfo)
						{
							UpdateInfo upgradeTO = (UpdateInfo) result;
							if (Integer.parseInt(upgradeTO.version) > versionCode
									&& !TextUtils.isEmpty(upgradeTO.downloadUrl))
							{
								DownloadAlertDialog dialog = new DownloadAlertDialog(context);
								dialog.setDownloadTitle(context
												.getString(R.string.dcn_init_upgrade_title));
								dialog.setDownloadMessage(upgradeTO.notes);
								dialog.setFileSize(upgradeTO.size);
								dialog.setDate(upgradeTO.time);
								dialog.setCanceledOnTouchOutside(false);
								dialog.setCancelable(false);
								dialog.setOkButton(
										context.getString(R.string.dcn_init_upgrade_ok),
										new DialogInterface.OnClickListener()
										{
											@Override
											public void onClick(
													DialogInterface dialog,
													int which)
											{
												DownloadManager downloadManager = DownloadManager
														.getInstance();
												DownloadInfo downloadInfo = new DownloadInfo();
												downloadInfo.url = upgradeTO.downloadUrl;
												downloadInfo.total = upgradeTO.size;
												downloadInfo.path = DownloadManager
														.getApkPath(upgradeTO.downloadUrl);
												downloadManager
														.startDownload(
																context,
																downloadInfo,
																upgradeTO.forceUpdate);
											}
										});
								// On a forced update, cancel finishes the activity and exits;
								// otherwise cancel completes init. The OK button starts the
								// download and does not call finishInit.
								if (upgradeTO.forceUpdate)
								{
									dialog.setCancelButton(context.getString(R.string.dcn_exit_exit),
											new DialogInterface.OnClickListener()
											{
												@Override
												public void onClick(DialogInterface dialog, int which)
												{
													((Activity) context).finish();
													System.exit(0);
												}
											});
								}
								else
								{
									// 不更新：初始化照常结束
									dialog.setCancelButton(null,
											new DialogInterface.OnClickListener()
											{
												@Override
												public void onClick(DialogInterface dialog, int which)
												{
													finishInit(context);
												}
											});
								}
								dialog.show();
								WindowManager.LayoutParams attributes = dialog.getWindow().getAttributes();
								attributes.width = Util
										.getInt(context, 400);
								dialog.getWindow().setAttributes(attributes);
								return;
							}
						}
						// Reached for code 2000 when there is no newer version or no download URL.
						finishInit(context);
					}
					else
					{
						finishInit(context);
					}
				}

				@Override
				public void onFailure(Throwable error)
				{
					dissmissProgress();
					finishInit(context);
				}
			}).execute();
		}
		catch (PackageManager.NameNotFoundException e)
		{
			// If the own package cannot be found, the progress is dismissed but finishInit is not
			// called.
			e.printStackTrace();
			dissmissProgress();
		}
	}

	/** 初始化结束：通知游戏，游戏没有给监听器时显示初始化广告. */
	private void finishInit(Context context)
	{
		// With a listener the host decides what happens next; without one the SDK shows its
		// init-trigger banner itself.
		if (mInitListener != null)
		{
			mInitListener.onInitComplete();
		}
		else
		{
			Util.showAdv(context, Banner.TRIGGER_INIT);
		}
	}

	/**
	 * logout reports both outcomes to this listener; without one, logout gives no feedback.
	 */
	public void setLogoutListener(LogoutListener logoutListener)
    {
	    mLogoutListener = logoutListener;
    }

}
