package com.dorrevik.ui.login;

import android.os.Message;

import com.tencent.tauth.UiError;

/**
 * QQ登录回调，完成后把返回结果交给登录界面的Handler处理
 */
final class QqLoginListener extends LoginPanel.QqLoginListener2 {
    QqLoginListener(LoginPanel loginPanel) {
    	// QqLoginListener2 is an inner class of LoginPanel, so its constructor needs loginPanel as
    	// the enclosing instance.
    	loginPanel.super();
		this.loginPanel = loginPanel;
	}

    @Override
    public void onError(UiError arg0) {
    }

    @Override
    public void onComplete(Object obj) {
        super.onComplete(obj);
        Message msg = Message.obtain();
        msg.obj = obj;
        msg.what = 100026;
        // The 100026 branch of the handler casts obj to JSONObject.
        loginPanel.handler.sendMessage(msg);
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
