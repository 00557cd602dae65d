/*
 * Holds a login result: the one-argument constructor stores only msg, while the four-argument one
 * stores umid, userName, nickName and token and leaves msg null. Unset fields stay null, and
 * toString prints all five.
 */
package com.dorrevik;

/**
 * 登陆数据
 * 
 */
public class LoginInfo {
	
	String msg;
	String umid;
	String userName;
	String nickName;
	String token;
	
	/**
	 * Only msg is set, so every getter except getMsg returns null.
	 */
	public LoginInfo(String msg) {
		this.msg = msg;
	}

	public LoginInfo(String umid, String userName, String nickName, String token) {
		this.umid = umid;
		this.userName = userName;
		this.nickName = nickName;
		this.token = token;
	}

	public String getMsg() {
		return msg;
	}

	public String getUmid() {
		return umid;
	}

	public String getUserName() {
		return userName;
	}

	public String getNickName() {
		return nickName;
	}

	public String getToken() {
		return token;
	}
	
	@Override
	public String toString() {
		return "LoginInfo{" + "msg='" + msg + '\'' + ", umid='" + umid + '\''
				+ ", userName='" + userName + '\'' + ", nickName='" + nickName
				+ '\'' + ", token='" + token + '\'' + '}';
	}
	
}
