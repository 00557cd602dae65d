/*
 * Column-name constants for the user table; getColumns builds a new array on every call in a fixed
 * order, so a caller reading by position gets MID at index 0 and PASSWORD at 8, and may change the
 * array freely.
 */
package com.dorrevik.db;

/**
 * user表的列名
 */
final class UserColumns {
	public static final String MID = "MID";
	public static final String TOKEN = "TOKEN";
	public static final String USERNAME = "USERNAME";
	public static final String NICKNAME = "NICKNAME";
	public static final String LAST_LOGIN_TIME = "LAST_LOGIN_TIME";
	public static final String IS_FAST = "IS_FAST";
	public static final String LOGIN_STR = "LOGIN_STR";
	public static final String ENCRYPTED_STR_V4 = "ENCRYPTED_STR_V4";
	public static final String PASSWORD = "PASSWORD";

	private UserColumns() {
	}

	/** 查询user表时用的全部列 */
	static String[] getColumns() {
		return new String[] { MID, TOKEN, USERNAME, NICKNAME, LAST_LOGIN_TIME, IS_FAST, LOGIN_STR,
				ENCRYPTED_STR_V4, PASSWORD };
	}
}
