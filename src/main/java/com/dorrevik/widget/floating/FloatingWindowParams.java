/*
 * Holds one shared WindowManager.LayoutParams, typed as a system alert window in the static
 * initializer. It hands out that same instance, so all callers read and change one object.
 */
package com.dorrevik.widget.floating;

import android.view.WindowManager;

/**
 * <p>
 * 缓存浮动窗口布局的实例。
 * </p>
 */
public class FloatingWindowParams {
	/**浮动窗口的WindowManager.LayoutParams，以便对浮动窗口进行操作*/
	private static final WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
	static {
		// 浮动窗口以系统提示窗口的类型显示
		layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
	}
	/**
	 * 等同于静态属性{@link #layoutParams }
	 * @return 浮动窗口的WindowManager.LayoutParams，以便对浮动窗口进行操作
	 */
	public static WindowManager.LayoutParams getLayoutParams() {
		return layoutParams;
	}
}
