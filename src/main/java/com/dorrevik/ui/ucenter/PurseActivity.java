/*
 * Forwards its dialog and one fixed position to NavigationSection.open on every startActivity
 * call. The menu lookup, the toast and the launch of the web screen all happen there.
 */
package com.dorrevik.ui.ucenter;

import com.dorrevik.widget.base.BackPressDialog;

/**
 * 中心导航菜单第 4 项(我的钱包)：打开 getMenus(4) 中位置 3 的栏目.
 */
final class PurseActivity {
    private final BackPressDialog dialog;

    PurseActivity(BackPressDialog dialog) {
        this.dialog = dialog;
    }

    void startActivity() {
        NavigationSection.open(dialog, 3);
    }
}
