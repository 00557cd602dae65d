/*
 * Passes its dialog and a fixed position to NavigationSection.open when startActivity is called.
 * Menu lookup, toast and launch all happen in that shared method.
 */
package com.dorrevik.ui.ucenter;

import com.dorrevik.widget.base.BackPressDialog;

/**
 * 中心导航菜单第 7 项(支付密码设置)：打开 getMenus(4) 中位置 6 的栏目.
 */
final class SettingPaymentPasswordActivity {
    private final BackPressDialog dialog;

    SettingPaymentPasswordActivity(BackPressDialog dialog) {
        this.dialog = dialog;
    }

    void startActivity() {
        NavigationSection.open(dialog, 6);
    }
}
