/*
 * Confirmation dialog for switching account. The exit view and the cancel button only dismiss it.
 * The restart button reports code 2003 to the callback, calls Util.cleanUserTO, and stores true
 * under RESTART_APP_TO_SWITCH_ACCOUNT_KEY. It then broadcasts
 * RestartBroadcastReceiver.RESTART_ACTION.
 */
package com.dorrevik.ui.ucenter;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.dorrevik.CallbackListener;
import com.dorrevik.receiver.RestartBroadcastReceiver;
import com.dorrevik.util.Constants;
import com.dorrevik.util.R;
import com.dorrevik.util.Util;

public final class SwitchAccountDialog extends Dialog implements View.OnClickListener {
    private Context context;
    private Handler handler;
    private LayoutInflater inflater;
    private View contentView;
    private Button cancelButton;
    private Button restartButton;
    private CallbackListener<String> callback;

    public SwitchAccountDialog(Context context, int theme, Handler handler, CallbackListener<String> callback) {
        super(context, theme);
        this.context = context;
        this.handler = handler;
        this.callback = callback;
        // 初始化界面
        inflater = LayoutInflater.from(this.context);
        contentView = inflater.inflate(R.layout.dcn_switch_account, null);
        setContentView(contentView);

        contentView.findViewById(R.id.dcn_switch_account_exit)
                .setOnClickListener(this);
        cancelButton = (Button) contentView.findViewById(R.id.dcn_cancel_button);
        cancelButton.setOnClickListener(this);
        restartButton = (Button) contentView.findViewById(R.id.dcn_restart_button);
        restartButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int vid = v.getId();
        if (vid == R.id.dcn_switch_account_exit) {
            this.dismiss();
        } else if (vid == R.id.dcn_cancel_button) {
            this.dismiss();
        } else if (vid == R.id.dcn_restart_button) {
            // The callback runs first, so the listener is told about the switch before the cleanup
            // and the broadcast happen.
            if (callback != null) {
                callback.callback(2003, null);
            }
            Util.cleanUserTO(context);
            // The flag is saved before the broadcast is sent, so it is already stored when any
            // receiver of RESTART_ACTION runs.
            Util.sharedPreferencesSave(context, Constants.RESTART_APP_TO_SWITCH_ACCOUNT_KEY, true);
            Intent intent = new Intent();
            intent.setAction(RestartBroadcastReceiver.RESTART_ACTION);
            context.sendBroadcast(intent);
        }
    }

}
