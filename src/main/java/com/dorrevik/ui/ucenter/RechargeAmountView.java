/*
 * Builds the amount-entry screen that sits inside a BackPressDialog. The constructor copies the
 * order fields from a Bundle, inflates the layout, and wires the title close button, the two
 * buttons and the keyboard Done action. Confirm and Done both call submitRecharge. It checks the
 * typed amount, starts SdkActivity at the pay position with the order fields and the new amount,
 * then dismisses the dialog. Close and Cancel cancel the dialog instead, so the cancel listener
 * set in the constructor reports 2002. The layout reaches the screen only through getRootLayout().
 */
package com.dorrevik.ui.ucenter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorrevik.CallbackListener;
import com.dorrevik.activity.SdkActivity;
import com.dorrevik.util.R;
import com.dorrevik.util.Util;
import com.dorrevik.widget.DialogTitleLayer;
import com.dorrevik.widget.base.BackPressDialog;

public final class RechargeAmountView implements View.OnClickListener {
    private Activity activity;
    private DialogTitleLayer titleBar;
    private BackPressDialog dialog;
    private LayoutInflater inflater;
    private EditText amountInput;
    private Button cancelButton;
    private Button confirmButton;
    private RelativeLayout rootLayout;

    private float amount;
    private String productName;
    private String body;
    private String transNo;
    private String serverName;
    private String playerName;
    private CallbackListener callbackListener;

    public RechargeAmountView(Activity activity,
                              BackPressDialog dialog,
                              CallbackListener callbackListener,
                              Bundle bundle) {
        this.activity = activity;
        this.dialog = dialog;
        this.callbackListener = callbackListener;
        // 未确认金额就离开(取消、关闭、返回键)时回调 2002，与支付界面相同
        this.dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                if (RechargeAmountView.this.callbackListener != null) {
                    RechargeAmountView.this.callbackListener.callback(2002, "cancel pay.");
                }
            }
        });
        // The same keys as the extras put on the intent in submitRecharge. The amount read here is
        // replaced by the typed value on submit.
        this.amount = bundle.getFloat(SdkActivity.KEY_MONEY_EXTRA);
        this.productName = bundle.getString(SdkActivity.KEY_PRODUCTNAME_EXTRA);
        this.body = bundle.getString(SdkActivity.KEY_BODY_EXTRA);
        this.transNo = bundle.getString(SdkActivity.KEY_TRANS_NO_EXTRA);
        this.serverName = bundle.getString(SdkActivity.KEY_SERVERNAME_EXTRA);
        this.playerName = bundle.getString(SdkActivity.KEY_PLAYERNAME_EXTRA);
        inflater = LayoutInflater.from(this.activity);
        rootLayout = (RelativeLayout) inflater.inflate(R.layout.dcn_recharge_user_enter, null);
        titleBar = (DialogTitleLayer) rootLayout.findViewById(R.id.dcn_recharge_user_enter_title_bar);
        titleBar.setTitleColor(this.activity.getResources().getColor(R.color.dcn_ucenter_navi_text_color_pressed));
        titleBar.setTitle(R.string.dcn_recharge_user_enter_title);
        titleBar.setOnCloseClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (RechargeAmountView.this.dialog != null && RechargeAmountView.this.dialog.isShowing()) {
                    // cancel() rather than dismiss() is used so that the OnCancelListener fires
                    // and the 2002 callback is sent.
                    RechargeAmountView.this.dialog.cancel();
                }
            }
        });
        titleBar.refresh();
        amountInput = (EditText) rootLayout.findViewById(R.id.dcn_user_enter_value);
        amountInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action is handled: the soft keyboard is hidden before submitting,
                // and true consumes the action. Any other action returns false, so the default
                // editor handling still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    submitRecharge();
                    return true;
                }
                return false;
            }
        });
        cancelButton = (Button) rootLayout.findViewById(R.id.dcn_cancel_button);
        cancelButton.setOnClickListener(this);
        confirmButton = (Button) rootLayout.findViewById(R.id.dcn_confirm_button);
        confirmButton.setOnClickListener(this);
    }

    public RelativeLayout getRootLayout() {
        return rootLayout;
    }

    @Override
    public void onClick(View v) {
        int vid = v.getId();
        if (vid == R.id.dcn_cancel_button) {
            // Same path as the title close button: cancel() triggers the 2002 callback.
            if (dialog != null && dialog.isShowing()) {
                dialog.cancel();
            }
        } else if (vid == R.id.dcn_confirm_button) {
            submitRecharge();
        }
    }

    private void submitRecharge() {
        // The listener is handed to SdkActivity through a static field rather than an Intent
        // extra. It is assigned before validation, so it is set even when the input is then
        // rejected.
        SdkActivity.callbackListener = callbackListener;
        String amountStr = amountInput.getText().toString();
        // An empty field or a lone "." cannot be parsed as a number, so both are rejected before
        // Float.valueOf is reached.
        if (amountStr.length() == 0 || ".".equals(amountStr)) {
            showToast(activity.getString(R.string.dcn_recharge_user_enter_error_value));
            return;
        }

        // keep at most two decimal places
        if (amountStr.indexOf(".") != -1 && amountStr.length() - amountStr.indexOf(".") > 2) {
            amountStr = amountStr.substring(0, amountStr.indexOf(".") + 3);
        }
        amount = Float.valueOf(amountStr);

        // The accepted range is exclusive at both ends. "0.001" is cut to "0.00", which gives 0
        // and is rejected; "99999.99" passes.
        if (amount <= 0 || amount >= 100000) {
            showToast(activity.getString(R.string.dcn_recharge_user_enter_error_value));
            return;
        }

        // The explicit class target opens SdkActivity at POSITION_PAY. Every order field read in
        // the constructor is passed on unchanged, and only the money extra carries the typed
        // amount.
        Intent intent = new Intent();
        intent.putExtra(SdkActivity.KEY_POSITION_EXTRA, SdkActivity.POSITION_PAY);
        intent.putExtra(SdkActivity.KEY_MONEY_EXTRA, amount);
        intent.putExtra(SdkActivity.KEY_PRODUCTNAME_EXTRA, productName);
        intent.putExtra(SdkActivity.KEY_BODY_EXTRA, body);
        intent.putExtra(SdkActivity.KEY_TRANS_NO_EXTRA, transNo);
        intent.putExtra(SdkActivity.KEY_SERVERNAME_EXTRA, serverName);
        intent.putExtra(SdkActivity.KEY_PLAYERNAME_EXTRA, playerName);
        intent.setClass(activity, SdkActivity.class);
        activity.startActivity(intent);
        // dismiss() does not fire the OnCancelListener, so a submitted amount never also reports
        // 2002.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    private void showToast(String msg) {
        // Util.showTokenError sees the message first. When it returns true, no toast is shown.
        if (Util.showTokenError(activity, msg)) {
            return;
        }
        Toast toast = Toast.makeText(activity, msg, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
