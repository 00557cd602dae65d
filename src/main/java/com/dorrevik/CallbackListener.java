/*
 * Single-method generic callback in which T is whatever payload the caller passes along with the
 * code.
 */
package com.dorrevik;

/**
 * 回调给游戏的结果：2000 成功，2001 失败，2002 取消，2003 切换账号
 */
public interface CallbackListener<T> {

	void callback(int code, T data);
}
