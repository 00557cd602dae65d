/*
 * Hosts one SDK dialog per launch: onCreate reads an int position from the intent extras and
 * builds the matching login, web page, payment, user center, advert or floating settings dialog,
 * while some positions show nothing. Each dialog's dismiss listener calls finish(), so the
 * activity lasts as long as its dialog. The panels share the static callbackListener, and the
 * start, restart and stop callbacks keep Dorrevik.isPaused in step with visibility. onResume
 * registers a restart broadcast receiver and onPause unregisters it, guarded by a static flag
 * shared across instances. onActivityResult routes payment plugin and QQ login results back to the
 * recharge and login views, and onDestroy detaches the dismiss listener before closing any dialog
 * still showing.
 */
package com.dorrevik.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.Toast;

import com.dorrevik.CallbackListener;
import com.dorrevik.Dorrevik;
import com.dorrevik.receiver.RestartBroadcastReceiver;
import com.dorrevik.request.UrlBuilder;
import com.dorrevik.to.Banner;
import com.dorrevik.to.UserTO;
import com.dorrevik.ui.login.LoginPanel;
import com.dorrevik.ui.ucenter.CommonWebLayout;
import com.dorrevik.ui.ucenter.MessageListView;
import com.dorrevik.ui.ucenter.RechargeAmountView;
import com.dorrevik.ui.ucenter.RechargeView;
import com.dorrevik.util.R;
import com.dorrevik.util.Util;
import com.dorrevik.widget.advert.FloatingAdView;
import com.dorrevik.widget.base.BackPressDialog;
import com.dorrevik.widget.base.FullScreenDialog;
import com.dorrevik.widget.floating.FloatingSettings;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.wepayplugin.nfcstd.WepayPlugin;

/**
 * <b>文件名</b>：SdkActivity.java <br>
 * <br>
 * <b>文件描述</b>：所有对话框的activity <br>
 */
public class SdkActivity extends FragmentActivity {

	/**
	 * Intent extra key for the int that onCreate switches on. A missing key reads as 0, the login
	 * position, and a value with no case, such as 3, opens no dialog at all.
	 */
	public static final String KEY_POSITION_EXTRA = "KEY_POSITION";

	// account
	public static final int POSITION_LOGIN = 0;

	public static final int POSITION_WEB = 1;
	public static final String KEY_MONEY_EXTRA = "KEY_MONEY";
	public static final String KEY_SERVERNAME_EXTRA = "KEY_SERVERNAME";
	public static final String KEY_PLAYERNAME_EXTRA = "KEY_PLAYERNAME";
	public static final String KEY_PRODUCTNAME_EXTRA = "KEY_PRDUCTNAME";
	public static final String KEY_BODY_EXTRA = "KEY_BODY";
	public static final String KEY_TRANS_NO_EXTRA = "KEY_TRANS_NO";
	// pay
	public static final int POSITION_PAY = 2;

	// config
	public static final int POSITION_CONFIG = 3;

	// forum
	public static final int POSITION_FORUM = 4;

	public static final int POSITION_NOOP_5 = 5;
	public static final int POSITION_GUEST_SET_ACCOUNT = 6;
	public static final int POSITION_NOOP_7 = 7;

	public static final String KEY_CAN_CANCEL_EXTRA = "KEY_CAN_CANCEL";
	public static final String KEY_LINK_EXTRA = "KEY_LINK";
	public static final String KEY_TITLE_EXTRA = "KEY_TITLE";

	/**
	 * Static, so every instance reads the same listener. Each panel gets the value it holds when
	 * its dialog is built, and onDestroy reads it again at teardown.
	 */
	public static CallbackListener callbackListener;

	// 用户中心
	public static final int POSITION_USER_CENTER = 8;
	public static final String IS_FORUM_EXTRA = "IS_FORUM";
	public static final int POSITION_WEIBO_TOKEN = 9;
	public static final String KEY_IS_GUEST_LOGINED_EXTRA = "KEY_IS_GUEST_LOGINED";
	public static final String KEY_GUEST_MID_EXTRA = "KEY_GUEST_MID";
	public static final String KEY_GUEST_USERNAME_EXTRA = "KEY_GUEST_USERNAME";
	public static final int POSITION_ADV = 10;
	public static final String KEY_ADV_EXTRA = "KEY_ADV";

	// 网页
	public static final int POSITION_WEB_TITLE = 11;
	public static final String KEY_SHOW_TITLE_BAR_EXTRA = "KEY_SHOW_TITLE_BAR";

	public static final String KEY_POINT_EXTRA = "KEY_POINT";

	public static final int POSITION_FLOATING = 12;

	private BackPressDialog dialog;
	private LoginPanel accountLayout;
	private CommonWebLayout webLayout;
	public RechargeView payLayout;
	private FloatingSettings floatingLayout;
	/**
	 * Stored so that onConfigurationChanged and onDestroy branch on the same value onCreate used.
	 */
	private int position;
	/**
	 * Lets onResume skip the first resume, because onCreate has just shown the dialog.
	 */
	private boolean firstResumeDone = false;
	/**
	 * Static, so it is shared by all instances. While one instance holds the receiver, another
	 * instance's onResume and onPause both skip it, because its own restartReceiver stays null.
	 */
	private static boolean receiverRegistered = false;
	private RestartBroadcastReceiver restartReceiver;
	private IntentFilter restartFilter = new IntentFilter(RestartBroadcastReceiver.RESTART_ACTION);
	/**
	 * Loaded lazily from Util.getUserTO the first time a recharge view needs it, then reused.
	 */
	private UserTO userTO;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getExtras returns null when the intent carries no extras, so every launch must supply at
		// least one extra.
		Bundle bundle = getIntent().getExtras();
		position = bundle.getInt(KEY_POSITION_EXTRA);
		switch (position) {		
		case POSITION_LOGIN:
			showAccountDialog();
			break;
		case POSITION_WEB:
			showWebPage();
			break;
		case POSITION_WEB_TITLE:
			showWebPageWithTitle();
			break;
		case POSITION_PAY:
			showPayDialog(bundle);
			break;
		case POSITION_FORUM:
			checkForumLink();
			break;
		case POSITION_NOOP_5:
		case POSITION_GUEST_SET_ACCOUNT:
		case POSITION_NOOP_7:
		case POSITION_WEIBO_TOKEN:
			// Nothing is shown for these positions.
			break;
		case POSITION_USER_CENTER:
			showUserCenterDialog();
			break;
		case POSITION_ADV:
			showAdvDialog();
			break;
		case POSITION_FLOATING:
			showFloatingMenu();
			break;

		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Dorrevik.isPaused is cleared on start and restart and set again in onStop. It therefore
		// tracks whether this activity is visible.
		Dorrevik.isPaused = false;
	}

	/**
	 * 展示账号中心对话框
	 */
	private void showUserCenterDialog() {
		// Kept in a local rather than the dialog field, so onResume does not show it again and
		// onDestroy does not dismiss it.
		BackPressDialog centerDialog = new BackPressDialog(this, R.style.dcn_full_screen_dialog);
		centerDialog.setContentView(new MessageListView(this, centerDialog).getView());
		centerDialog.show();
		centerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface arg0) {
				finish();
			}
		});
	}

	/**
	 * 显示登录对话框
	 * 
	 * @param bundle
	 */
	private void showLoginDialog(Bundle bundle) {

		String serverName = bundle.getString(KEY_SERVERNAME_EXTRA);
		String playerName = bundle.getString(KEY_PLAYERNAME_EXTRA);

		if (null == userTO) {
			userTO = Util.getUserTO(this);
		}
		Bundle parSend = getIntent().getExtras();
		boolean canCancle = parSend.getBoolean(KEY_CAN_CANCEL_EXTRA, true);

		dialog = new FullScreenDialog(this);
		// Unlike showPayDialog, this passes false, empty product name, body and transaction
		// number, and zero money, so only the server and player names are filled in.
		payLayout = new RechargeView(this, dialog, callbackListener, userTO, false, "", "", 0.0F, "", serverName, playerName);

		dialog.setContentView(payLayout.getView());
		dialog.setCancelable(canCancle);
		dialog.show();

		dialog.setOnBackListener(new BackPressDialog.OnBackListener() {

			@Override
			public boolean onBack() {
				// The back key is handed to the recharge view, and its boolean result is returned
				// to the dialog.
				return payLayout.onBackPressed();
			}
		});
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface arg0) {
				finish();
			}
		});

	}

	/**
	 * 显示账号对话框
	 */
	private void showAccountDialog() {
		Bundle bundle = getIntent().getExtras();
		boolean canCancle = bundle.getBoolean(KEY_CAN_CANCEL_EXTRA, true);
		dialog = new BackPressDialog(this, R.style.dcn_dialog_login);
        accountLayout = new LoginPanel(this, dialog, callbackListener);
		dialog.setContentView(accountLayout.getView());
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(canCancle);
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		// Util.getInt turns a scale read from integer resources into the width. Login and payment
		// use the large scale, while floating settings and adverts use the small one.
		lp.width = Util.getInt(this, getResources().getInteger(R.integer.dcn_dialog_width_scale_large));
		dialog.getWindow().setAttributes(lp);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface arg0) {
				// Clears the static LoginPanel.loginInProgress flag on every dismissal, before the
				// activity finishes.
				LoginPanel.loginInProgress = false;
				finish();
			}
		});
		dialog.show();
		// Applied after show() and to the activity's own window, not the dialog's.
		setFullscreenFlags();
	}

	/**
	 * 设置全屏显示
	 */
	private void setFullscreenFlags() {
		WindowManager.LayoutParams attrs = getWindow().getAttributes();
		// OR-ing keeps the window's existing flags while adding fullscreen.
		attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
		getWindow().setAttributes(attrs);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
	}

	/**
	 * 论坛
	 */
	private void checkForumLink() {
		Bundle bundle = getIntent().getExtras();
		bundle.getBoolean(IS_FORUM_EXTRA);
		bundle.getString(KEY_LINK_EXTRA);

	}

	/**
	 * 显示网页界面
	 */
	private void showWebPage() {
		Bundle bundle = getIntent().getExtras();
		boolean canCancle = bundle.getBoolean(KEY_CAN_CANCEL_EXTRA, true);
		String link = bundle.getString(KEY_LINK_EXTRA);
		// An empty or missing link finishes the activity at once with no dialog. Because position
		// is already set, onDestroy still reports 2000 for this case.
		if (TextUtils.isEmpty(link)) {
			finish();
			return;
		}
		dialog = new BackPressDialog(this, R.style.dcn_full_screen_dialog);
		webLayout = new CommonWebLayout(this, dialog, link, "", true);
		dialog.setContentView(webLayout.getView());
		dialog.setCancelable(canCancle);
		dialog.show();

		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface arg0) {
				finish();
			}
		});
	}

	/**
	 * 显示网页推送dialog(加载网页)
	 */
	private void showWebPageWithTitle() {
		Bundle bundle = getIntent().getExtras();
		boolean canCancle = bundle.getBoolean(KEY_CAN_CANCEL_EXTRA, true);
		String link = bundle.getString(KEY_LINK_EXTRA);
		String title = bundle.getString(KEY_TITLE_EXTRA);
		bundle.getBoolean(KEY_SHOW_TITLE_BAR_EXTRA, false);
		if (TextUtils.isEmpty(link)) {
			finish();
			return;
		}
		dialog = new BackPressDialog(this, R.style.dcn_full_screen_dialog);
		if (!UrlBuilder.useHttps) {
			link = link.replace("https://", "http://");
		}
		webLayout = new CommonWebLayout(this, dialog, link, title, true);
		dialog.setContentView(webLayout.getView());
		dialog.setCancelable(canCancle);
		dialog.show();

		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface arg0) {
				finish();
			}
		});
	}

	/**
	 * 显示偶的悬浮窗对话框
	 */
	private void showFloatingMenu() {
		Bundle bundle = getIntent().getExtras();
		boolean canCancle = bundle.getBoolean(KEY_CAN_CANCEL_EXTRA, true);
		// If building the dialog raises ExceptionInInitializerError, a toast is shown, the process
		// exits via System.exit(0) two seconds later, and no dialog is shown.
		try {
			dialog = new BackPressDialog(this, R.style.dcn_dialog_floating);
			// The floating button stays hidden while the settings dialog is up.
			dialog.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface dialog) {
					Dorrevik.getInstance().hideFloatingButton();
				}
			});
			
			// A dialog keeps only one dismiss listener, so this one is replaced below by a
			// listener that also calls finish().
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface arg0) {
					Dorrevik.getInstance().showFloatingButton();
				}
				
			});
		}
		catch(ExceptionInInitializerError e){
			Toast.makeText(this, "请重新登录设置", Toast.LENGTH_SHORT).show();
			new Handler().postDelayed(new Runnable(){
				@Override
				public void run() {
					System.exit(0);
				}
			}, 2000L);
			return;
		}
		floatingLayout = new FloatingSettings(this, dialog);
		dialog.setContentView(floatingLayout.getRootView());
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(canCancle);
		dialog.show();

		// Window attributes are changed after show(), as in the other sized dialogs.
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		lp.width = Util.getInt(this, getResources().getInteger(R.integer.dcn_dialog_width_scale_small));
		dialog.getWindow().setAttributes(lp);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface arg0) {
				Dorrevik.getInstance().showFloatingButton();
				finish();
			}
		});
		setFullscreenFlags();
	}

	/**
	 * 显示支付对话框
	 * 
	 * @param bundle
	 */
	private void showPayDialog(Bundle bundle) {

		float money = bundle.getFloat(KEY_MONEY_EXTRA);
		String productName = bundle.getString(KEY_PRODUCTNAME_EXTRA);
		String body = bundle.getString(KEY_BODY_EXTRA);
		String transNo = bundle.getString(KEY_TRANS_NO_EXTRA);
		String serverName = bundle.getString(KEY_SERVERNAME_EXTRA);
		String playerName = bundle.getString(KEY_PLAYERNAME_EXTRA);
		boolean canCancle = getIntent().getExtras().getBoolean(KEY_CAN_CANCEL_EXTRA, true);

		// Zero, a negative amount or a missing key (read as 0) opens an amount picker that
		// receives the whole bundle. A positive amount, such as 6.0, goes straight to the recharge
		// view with the order fields.
		if (money <= 0.0F) {
			dialog = new BackPressDialog(this, R.style.dcn_dialog_login);
			RechargeAmountView rechargeAmountView = new RechargeAmountView(this, dialog, callbackListener, bundle);
			dialog.setContentView(rechargeAmountView.getRootLayout());
			dialog.setCanceledOnTouchOutside(false);
			dialog.setCancelable(canCancle);
			dialog.show();
			WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
			lp.width = Util.getInt(this, getResources().getInteger(R.integer.dcn_dialog_width_scale_large));
			dialog.getWindow().setAttributes(lp);
		} else {
			if (null == userTO) {
				userTO = Util.getUserTO(this);
			}
			dialog = new BackPressDialog(this, R.style.dcn_dialog_login);
			payLayout = new RechargeView(this, dialog, callbackListener, userTO, true, productName, body, money, transNo, serverName, playerName);

			dialog.setContentView(payLayout.getView());
			dialog.setCanceledOnTouchOutside(false);
			// A fixed-amount payment can never be cancelled with back, whatever KEY_CAN_CANCEL
			// says.
			dialog.setCancelable(false);
			dialog.show();

			WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
			lp.width = Util.getInt(this, getResources().getInteger(R.integer.dcn_dialog_width_scale_large));
			// Height is computed from the same width scale resource, so it gets the same value as
			// the width.
			lp.height = Util.getInt(this, getResources().getInteger(R.integer.dcn_dialog_width_scale_large));
			dialog.getWindow().setAttributes(lp);
		}
		
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface arg0) {
				// Here payLayout is assigned only on the fixed-amount branch, which is why it is
				// checked for null.
				if (payLayout != null) {
					payLayout.onDismiss();
				}
				finish();
			}
		});

		setFullscreenFlags();
	}


	/**
	 * 显示广告弹窗
	 */
	private void showAdvDialog() {
		Bundle bundle = getIntent().getExtras();
		// The banner comes back through getSerializable and a cast, and a missing point reads as
		// 0.
		Banner banner = (Banner) bundle.getSerializable(KEY_ADV_EXTRA);
		int advPoint = bundle.getInt(KEY_POINT_EXTRA);
		BackPressDialog advDialog = new BackPressDialog(this, R.style.dcn_dialog_login);
		advDialog.setContentView(new FloatingAdView(this, advDialog, banner, advPoint).getView());
		// Back presses and outside touches do not close the advert.
		advDialog.setCancelable(false);
		advDialog.setCanceledOnTouchOutside(false);
		advDialog.show();
		WindowManager.LayoutParams lp = advDialog.getWindow().getAttributes();
		lp.width = Util.getInt(this, getResources().getInteger(R.integer.dcn_dialog_width_scale_small));
		advDialog.getWindow().setAttributes(lp);
		advDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface arg0) {
				finish();
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onConfigurationChanged(android.content.res. Configuration)
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Only position 3 does work here: it refreshes the size of a FullScreenDialog and forwards
		// the change to payLayout. All other positions do nothing.
		switch (position) {
		case SdkActivity.POSITION_WEB:
		case SdkActivity.POSITION_PAY:
		case SdkActivity.POSITION_LOGIN:
			break;
		case SdkActivity.POSITION_CONFIG:
			if (dialog instanceof FullScreenDialog) {
				((FullScreenDialog) dialog).refreshSize();
			}
			payLayout.onConfigurationChanged(newConfig);
			break;
		}

	}

	@Override
	protected void onRestart() {
		super.onRestart();
		Dorrevik.isPaused = false;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Both checks together keep registration to at most one receiver across instances.
		if (!receiverRegistered && restartReceiver == null) {
			restartReceiver = new RestartBroadcastReceiver();
			this.registerReceiver(restartReceiver, restartFilter);
			receiverRegistered = true;
		}

		// 首次resume时对话框已在onCreate中显示
		if (!firstResumeDone) {
			firstResumeDone = true;
			return;
		}
		// Later resumes call show() on the stored dialog again. Dialogs kept only in locals, such
		// as the user center and the advert, are not touched.
		if (dialog != null) {
			dialog.show();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		Dorrevik.isPaused = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with the registration in onResume, so the receiver is only active between resume
		// and pause. Resetting the static flag lets the next resume of any instance register
		// again.
		if (receiverRegistered && restartReceiver != null) {
			this.unregisterReceiver(restartReceiver);
			restartReceiver = null;
			receiverRegistered = false;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// The plain web page reports its close to the caller, with code 2000 and no data. A pay
		// screen that has not reported yet reports 2002 below; other positions report nothing here.
		switch (position) {
		case SdkActivity.POSITION_WEB:
			if (null != callbackListener) {
				callbackListener.callback(2000, null);
			}
			break;
		default:
			break;
		}
		if (accountLayout != null) {
			accountLayout.dismissLoading();
		}
		if (payLayout != null) {
			payLayout.onDismiss();
		}
		if (dialog != null && dialog.isShowing()) {
			// The listener is removed first because it would call finish() and, for payment,
			// payLayout.onDismiss() a second time.
			dialog.setOnDismissListener(null);
			dialog.dismiss();
			dialog = null;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// For payment plugin requests, the "result" extra picks the toast, and only "success"
		// completes the payment through RechargeView.finishPayment. Dismissing the dialog then
		// finishes the activity, and the return skips the handling below.
		if (requestCode == WepayPlugin.reqCod) {
			if (data != null) {
				Bundle bundle = data.getExtras();
				String result = bundle.getString("result");
				
				if (result.equals("success")) {
					Toast.makeText(this, "成功", Toast.LENGTH_SHORT).show();
					RechargeView.finishPayment();
				} else if (result.equals("cancel")) {
					Toast.makeText(this, "取消", Toast.LENGTH_SHORT).show();
				} else if (result.equals("fail")) {
					Toast.makeText(this, "失败", Toast.LENGTH_SHORT).show();
				} else if (result.equals("error")) {
					Toast.makeText(this, "数据异常", Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(this, "出错啦", Toast.LENGTH_SHORT).show();
			}

			dialog.dismiss();
			return;
		}


		// QQ登录结果
		if (requestCode == 10100 && resultCode == 10101) {
			IUiListener listener = accountLayout.getQqListener();
			if (null != listener) {
				Tencent.handleResultData(data, listener);
			}
			Log.d("sdkdebug", "-->onActivityResult handle logindata");
		}

		// Any other result that carries data, including the login result above, falls through to
		// the "pay_result" check. It is compared ignoring case, and only "success" finishes the
		// payment.
		if (data == null) {
			return;
		}

		String payResult = data.getExtras().getString("pay_result");
		if ("success".equalsIgnoreCase(payResult)) {
			RechargeView.finishPayment();
		} else if ("fail".equalsIgnoreCase(payResult)) {

		} else if ("cancel".equalsIgnoreCase(payResult)) {

		}

	}
}
