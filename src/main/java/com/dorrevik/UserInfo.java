/*
 * Holds a user's profile: the one-argument constructor stores only msg and leaves the rest null,
 * while the seven-argument one fills every field except msg. The getters return the stored values
 * unchanged, and toString prints all eight fields, with unset ones shown as null.
 */
package com.dorrevik;

/**
 * 用户信息
 * 
 */
public class UserInfo {
	
	String msg;
	String umid;
	String userName;
	String security_num;
	String phone;
	String gender;
	String vip;
	String avatarUrl;
	
	public UserInfo(String msg) {
		this.msg = msg;
	}
	
	/**
	 * The argument order differs from the field order: phone comes third and security_num fourth.
	 * The last argument, avatar, is stored in avatarUrl.
	 */
	public UserInfo(String umid, String userName, String phone, String security_num, String gender, String vip, String avatar) {
		this.umid = umid;
		this.userName = userName;
		this.phone = phone;
		this.security_num = security_num;
		this.gender = gender;
		this.vip = vip;
		this.avatarUrl = avatar;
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

	public String getSecurity_num() {
		return security_num;
	}

	public String getPhone() {
		return phone;
	}

	public String getGender() {
		return gender;
	}

	public String getVip() {
		return vip;
	}

	public String getAvatarUrl() {
		return avatarUrl;
	}

	@Override
	public String toString() {
		return "UserInfo{" + "msg='" + msg + '\'' + ", umid='" + umid + '\'' + ", userName='"
				+ userName + '\''
				+ ", security_num='" + security_num + '\'' + ", phone='" + phone + '\''
				+ ", gender='" + gender + '\'' + ", vip='" + vip + '\'' + ", avatarUrl='"
				+ avatarUrl + '\'' + '}';
	}
	
}
