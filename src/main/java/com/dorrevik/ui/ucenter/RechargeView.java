/*
 * Builds the payment screen: a view with back, help and enter-game buttons around a
 * CommonWebLayout that loads the consume url for the given user and order. The static current
 * field points at the latest instance, so the static finishPayment and checkAccount can reach it
 * from outside. Every way out (web result, buttons, confirm dialog, dismissal, change of account)
 * goes through report. Its reported flag lets only the first code reach the game callback. finish
 * reports before it dismisses, so a 2002 reported by the dismissal afterwards is dropped.
 */
package com.dorrevik.ui.ucenter;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dorrevik.CallbackListener;
import com.dorrevik.request.UrlBuilder;
import com.dorrevik.to.UserTO;
import com.dorrevik.util.R;
import com.dorrevik.util.Util;
import com.dorrevik.widget.base.BackPressDialog;
import com.dorrevik.widget.base.FullScreenDialog;

/**
 * 支付界面：在 CommonWebLayout 中打开消费页面(act/comsume.do)，各支付渠道由 CommonWebLayout 处理。
 * 支付结果只回调游戏一次：成功 2000，失败 2001，返回、关闭或离开 2002；等待确认时保留界面。
 */
public final class RechargeView implements View.OnClickListener {
    /** 当前打开的支付界面. */
    private static RechargeView current;

    private Activity activity;
    private BackPressDialog dialog;
    private CallbackListener callbackListener;
    private UserTO user;
    /** 正在支付：离开前需确认. */
    private boolean isPay;
    private View rootView;
    private CommonWebLayout webLayout;
    private Dialog exitDialog;
    /** 结果已回调游戏. */
    private boolean reported = false;

    public RechargeView(Activity activity, BackPressDialog dialog, CallbackListener callbackListener, UserTO user,
            boolean isPay, String productName, String body, float money, String transNo, String serverName,
            String playerName) {
        this.activity = activity;
        this.dialog = dialog;
        this.callbackListener = callbackListener;
        this.user = user;
        this.isPay = isPay;
        current = this;

        rootView = LayoutInflater.from(activity).inflate(R.layout.dcn_recharge_main, null);
        ((TextView) rootView.findViewById(R.id.dcn_recharge_title)).setText(R.string.dcn_pay_title);
        rootView.findViewById(R.id.dcn_recharge_back).setOnClickListener(this);
        rootView.findViewById(R.id.dcn_recharge_help).setOnClickListener(this);
        // The enter-game button shows only when not paying. While paying, leaving goes through the
        // confirm dialog instead.
        rootView.findViewById(R.id.dcn_recharge_enter_game).setVisibility(isPay ? View.GONE : View.VISIBLE);
        rootView.findViewById(R.id.dcn_recharge_enter_game_bt).setOnClickListener(this);

        // The url carries this user's memberId and token. checkAccount later compares that
        // memberId with the member who has just logged in.
        String url = UrlBuilder.buildConsumeUrl(user.memberId, user.token, money, body, productName, transNo,
                user.userName, serverName, playerName);
        webLayout = new CommonWebLayout(activity, dialog, url, "", false);
        webLayout.payment = this;
        ((FrameLayout) rootView.findViewById(R.id.dcn_fl_content)).addView(webLayout.getView(),
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The dialog's back key is routed to onBackPressed, and its true or false is handed back
        // to the dialog unchanged.
        dialog.setOnBackListener(new BackPressDialog.OnBackListener() {
            @Override
            public boolean onBack() {
                return onBackPressed();
            }
        });
    }

    public View getView() {
        return rootView;
    }

    /**
     * 返回键：网页可后退时后退；正在支付时询问是否离开。
     *
     * @return true 表示已处理
     */
    public boolean onBackPressed() {
        // Web history is unwound first, one page per press. isBackNavigating is set before goBack
        // so that it already holds when the navigation begins.
        if (webLayout.webView.canGoBack()) {
            webLayout.isBackNavigating = true;
            webLayout.webView.goBack();
            return true;
        }
        if (isPay) {
            showExitConfirm();
            return true;
        }
        return false;
    }

    /**
     * 屏幕尺寸变化后按新宽度重新计算对话框大小(全屏对话框由 SdkActivity 调整).
     */
    public void onConfigurationChanged(Configuration newConfig) {
        if (dialog instanceof FullScreenDialog) {
            return;
        }
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        // The height copies the computed width, so the window is always square after a size
        // change.
        params.width = Util.getInt(activity, activity.getResources().getInteger(R.integer.dcn_dialog_width_scale_large));
        params.height = params.width;
        dialog.getWindow().setAttributes(params);
    }

    /**
     * 支付渠道(银联、支付宝、微付通)支付成功：回调 2000 并关闭支付界面.
     */
    public static void finishPayment() {
        // Read once into a final local, so the runnable finishes the same screen even if current
        // is cleared or replaced before it runs. With no open screen, nothing is reported.
        final RechargeView view = current;
        if (view == null) {
            return;
        }
        // finish dismisses a dialog, so it runs on the activity's UI thread whichever thread
        // reported success.
        view.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                view.finish(2000, "pay success.");
            }
        });
    }

    /**
     * 登录成功后调用：关闭为其他账号打开的支付界面.
     */
    public static void checkAccount(Activity activity) {
        // UrlBuilder 中没有查询未完成订单的请求，这里只检查当前支付界面是否属于刚登录的账号。
        RechargeView view = current;
        // Example: a screen opened for member 12 stays open while member 12 logs in again, but
        // reports 2002 and closes once member 34 logs in.
        if (view != null && view.user.memberId != Util.getUserTO(activity).memberId) {
            view.finish(2002, "cancel pay.");
        }
    }

    /**
     * 支付对话框关闭时由 SdkActivity 调用：尚未回调结果时按离开处理(2002).
     */
    public void onDismiss() {
        // If finish has already reported, this call sends nothing, so a dismissal after success or
        // failure never adds a 2002.
        report(2002, "cancel pay.");
        if (exitDialog != null && exitDialog.isShowing()) {
            // The confirm dialog is closed too, so it does not stay on screen after the payment
            // dialog is gone.
            exitDialog.dismiss();
        }
    }

    /**
     * CommonWebLayout 拦截到 djpaymentresult:// 时调用.
     *
     * @return 总是 true，网页不加载该地址
     */
    boolean onPaymentResult(String url) {
        // Matching uses contains, so extra text after the address still matches. Any other
        // djpaymentresult address leaves the screen open.
        if (url.contains("djpaymentresult://success")) {
            finish(2000, "pay success.");
        } else if (url.contains("djpaymentresult://fail")) {
            finish(2001, "pay fail.");
        }
        // djpaymentresult://wait：支付结果等待确认，保留支付界面
        return true;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.dcn_recharge_back) {
            // While paying, the top back button asks first. Otherwise it leaves at once with 2002.
            if (isPay) {
                showExitConfirm();
            } else {
                finish(2002, "cancel pay.");
            }
        } else if (id == R.id.dcn_recharge_help) {
            new RechargeHelpDialog(activity, R.style.dcn_dialog_login).show();
        } else if (id == R.id.dcn_recharge_enter_game_bt) {
            finish(2002, "cancel pay.");
        } else if (id == R.id.dcn_payment_continue_button) {
            // exitDialog is never null here: these two buttons exist only in the layout that
            // showExitConfirm inflates.
            exitDialog.dismiss();
        } else if (id == R.id.dcn_payment_cancel_button) {
            exitDialog.dismiss();
            finish(2002, "cancel pay.");
        }
    }

    /**
     * 离开支付的确认框：继续支付或离开.
     */
    private void showExitConfirm() {
        // Built once and reused. Its buttons share this onClick, so repeated back presses show the
        // same dialog again.
        if (exitDialog == null) {
            exitDialog = new Dialog(activity, R.style.dcn_dialog_login);
            View content = LayoutInflater.from(activity).inflate(R.layout.dcn_payment_exit_dialog, null);
            content.findViewById(R.id.dcn_payment_continue_button).setOnClickListener(this);
            content.findViewById(R.id.dcn_payment_cancel_button).setOnClickListener(this);
            exitDialog.setContentView(content);
        }
        exitDialog.show();
    }

    /**
     * 回调结果(只回调一次)并关闭支付界面.
     */
    void finish(int code, String data) {
        // The order matters: dismissal leads to onDismiss, whose 2002 is then dropped by the
        // reported flag, so the game receives this code and not a cancel.
        report(code, data);
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    private void report(int code, String data) {
        if (reported) {
            return;
        }
        reported = true;
        // A newer screen that has replaced current is left alone.
        if (current == this) {
            current = null;
        }
        // With no listener the result is still marked reported, so any later code is dropped just
        // the same.
        if (callbackListener != null) {
            callbackListener.callback(code, data);
        }
    }
}
