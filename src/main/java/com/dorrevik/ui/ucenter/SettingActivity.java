/*
 * Stores the dialog and, on startActivity, sends it with a fixed position to
 * NavigationSection.open, which does the rest.
 */
package com.dorrevik.ui.ucenter;

import com.dorrevik.widget.base.BackPressDialog;

/**
 * 中心导航菜单第 6 项(设置)：打开 getMenus(4) 中位置 5 的栏目.
 */
final class SettingActivity {
    private final BackPressDialog dialog;

    SettingActivity(BackPressDialog dialog) {
        this.dialog = dialog;
    }

    void startActivity() {
        NavigationSection.open(dialog, 5);
    }
}
