/*
 * Dispatches Handler messages for the login panel by their what code, acting directly on
 * LoginPanel's fields and methods. Account messages fill the name and password inputs and, for one
 * code, start a login at once. Other codes trigger registration, phone code sending, announcement
 * display, a login timeout check, or finishing a QQ or Sina login from returned user data. It
 * returns true only for the announcement list and timeout codes, and false otherwise.
 */
package com.dorrevik.ui.login;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextUtils;
import android.view.View;

import com.dorrevik.LoginInfo;
import com.dorrevik.to.UserTO;
import com.dorrevik.util.R;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录弹框用的Handler Msg处理类
 */
final class LoginHandlerCallback implements Handler.Callback {

    LoginHandlerCallback(LoginPanel loginPanel) {
    	this.loginPanel = loginPanel;
	}

	final LoginPanel loginPanel;

	@Override
	public boolean handleMessage(Message msg) {
        // Sent by AccountSelectDialog when a row is tapped: the stored name, password and
        // encrypted token are loaded, and the cursor is moved to the end of each field.
        if (msg.what == 100007) {
            UserTO to = (UserTO) msg.obj;
            loginPanel.nameInput.setText(to.userName);
            loginPanel.passwordInput.setText(to.password);
            loginPanel.encryptedToken = to.encryptedStr;
            if (loginPanel.passwordInput.getText() != null) {
                Spannable etext = loginPanel.passwordInput.getText();
                Selection.setSelection(etext, etext.length());
            }
            if (loginPanel.nameInput.getText() != null) {
                Spannable etext = loginPanel.nameInput.getText();
                Selection.setSelection(etext, etext.length());
            }
            // When a token is stored, the password field shows fakePassword in place of the stored
            // password.
            if (!TextUtils.isEmpty(loginPanel.encryptedToken)) {
                loginPanel.passwordInput.setText(loginPanel.fakePassword);
            }
        } else if (msg.what == 100013) {
            // 100013 fills the fields and logs in at once with login(false), while 100014 below
            // only fills them.
            UserTO to = (UserTO) msg.obj;
            loginPanel.nameInput.setText(to.userName);
            loginPanel.nameInput.setSelection(to.userName.length());
            loginPanel.passwordInput.setText(to.password);
            loginPanel.login(false);
        } else if (msg.what == 100014) {
            UserTO to = (UserTO) msg.obj;
            loginPanel.nameInput.setText(to.userName);
            loginPanel.nameInput.setSelection(to.userName.length());
            loginPanel.passwordInput.setText(to.password);
        } else if (msg.what == 100015) {
            // An expired session goes through autoLogin. Otherwise the last login mode is
            // repeated, and for a quick login the root view is hidden first.
            if (loginPanel.sessionExpired) {
            	loginPanel.autoLogin();
            } else {
                if (loginPanel.lastQuick) {
                	loginPanel.rootView.setVisibility(View.GONE);
                }
                loginPanel.login(loginPanel.lastQuick);
            }
        } else if (msg.what == 100016) {
        	loginPanel.registerByName();
        } else if (msg.what == 100018) {
        	loginPanel.sendPhoneCode();
        } else if (msg.what == 100023) {
            List data = (List) msg.obj;
            loginPanel.annView.setItems(data);
            loginPanel.dismissLoading();
            return true;
        } else if (msg.what == 100025) {
            // 用于检测登录超时
            if (LoginPanel.loginInProgress && !loginPanel.closeTestShown) {
            	// Clearing the flag first means a later timeout message does nothing for the same
            	// attempt.
            	LoginPanel.loginInProgress = false;
                boolean loginTimeout = true;
                if (LoginPanel.quickLogin) {
                    // In quick mode, hideWaitingDialog's result decides whether the timeout is
                    // reported. In the other mode it is always reported.
                    loginTimeout = loginPanel.hideWaitingDialog();
                } else {
                	loginPanel.dismissLoading();
                }
                if (loginTimeout) {
                	// The root view is shown again, and the panel's callback, if one is set,
                	// receives code 2001 with the timeout warning text.
                	loginPanel.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                        	loginPanel.rootView.setVisibility(View.VISIBLE);
                            String msg = loginPanel.activity.getString(R.string.dcn_login_timeout_warning);
                            if (loginPanel.callback != null) {
                            	loginPanel.callback.callback(2001, new LoginInfo(msg));
                            }
                        }
                    });
                }
            }
            return true;
        } else if (msg.what == 100026) {
            JSONObject userInfo = (JSONObject) msg.obj;
            if (userInfo.has("nickname")) {
                try {
                	loginPanel.qqNickname = userInfo.getString("nickname");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (userInfo.has("gender")) {
                try {
                	// The gender is kept in qqGender and passed as the last argument of
                	// loginWithQq.
                	loginPanel.qqGender = userInfo.getString("gender");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // A missing nickname or gender leaves the earlier value in qqNickname or qqGender, and
            // the first argument is always the string 0.
            loginPanel.loginWithQq("0", loginPanel.openId, loginPanel.accessToken, loginPanel.qqNickname, loginPanel.qqGender);
        } else if (msg.what == 100024) {
            String response = (String) msg.obj;
            // A missing msg_code keeps code at -1, so only a reply whose msg_code is 2000 goes on
            // to loginWithSina, which gets an empty string as its third argument.
            Bundle bundle = LoginPanel.parseOauthUrl(response);
            int code = -1;
            String strCode = bundle.getString("msg_code");
            if (!TextUtils.isEmpty(strCode)) {
                code = Integer.valueOf(strCode);
            }
            if (code == 2000) {
                String nick = bundle.getString("nick");
                String gender = bundle.getString("gender");
                String openId = bundle.getString("openid");
                loginPanel.loginWithSina("0", openId, "", nick, gender);
            }
        } else if (msg.what == 100029) {
            // AnnouncementCheckCallback removes this message once its result is handled, so this
            // branch runs only when no result came first.
            if (loginPanel.annRequest != null) {
            	loginPanel.annRequest.cancel();
            }
            // The panel is shown again with an empty announcement list.
            loginPanel.rootView.setVisibility(View.VISIBLE);
            loginPanel.annView.setItems(null);
        }
        return false;
    }
}
