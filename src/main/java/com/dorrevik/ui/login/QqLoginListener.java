package com.dorrevik.ui.login;

import com.tencent.tauth.UiError;

/**
 * QQ登录回调，解析openid和access_token后获取用户信息
 */
final class QqLoginListener extends LoginPanel.BaseQqListener {
    QqLoginListener(LoginPanel loginPanel) {
    	// BaseQqListener is an inner class of LoginPanel, so its constructor needs loginPanel as
    	// the enclosing instance.
    	loginPanel.super();
		this.loginPanel = loginPanel;
	}

    @Override
    public void onError(UiError error) {
    }

    final LoginPanel loginPanel;

    @Override
    protected void onParsed() {
    	loginPanel.fetchQqUserInfo();
    }

	@Override
	public void onCancel() {
		
	}
}
