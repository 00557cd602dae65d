/*
 * Two callbacks separate the outcomes: success carries nothing, and failure carries a message
 * string.
 */
package com.dorrevik;

/**
 * 注销结果的回调
 */
public interface LogoutListener {

	void onLogoutSuccess();

	void onLogoutError(String msg);
}
