/*
 * Non-cancelable dialog that shows the given nickname during a quick login, with a switch-account
 * button that calls resetState on the panel.
 */
package com.dorrevik.ui.login;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.dorrevik.util.R;

/**
 * 快速登录界面的Loading和切换帐号按钮
 */
final class LoginProgressDialog extends Dialog implements View.OnClickListener {
    public LoginProgressDialog(Context context, int theme, LoginPanel loginPanel, String nickname) {
        super(context, theme);
        inflater = LayoutInflater.from(context);
        this.loginPanel = loginPanel;
        contentView = inflater.inflate(R.layout.dcn_login_progress, null);
        TextView nicknameView = contentView.findViewById(R.id.dcn_name);
        nicknameView.setText(nickname);
        setContentView(contentView);
        View switchButton = contentView.findViewById(R.id.dcn_switch_account);
        switchButton.setOnClickListener(this);
        // Back press does not close it, so the switch button is the user's only control here.
        setCancelable(false);
    }

    private LayoutInflater inflater;

    private View contentView;
    
    private LoginPanel loginPanel;

    @Override
    public void onClick(View v) {
    	loginPanel.resetState();
    }
}
