/*
 * Single no-argument callback, so completion carries neither a result nor an error.
 */
package com.dorrevik;

/**
 * 初始化完成的回调
 */
public interface InitListener {

	void onInitComplete();
}
