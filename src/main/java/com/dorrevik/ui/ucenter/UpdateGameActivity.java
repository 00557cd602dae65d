/*
 * Wraps the dialog and, on startActivity, asks NavigationSection.open to open a fixed menu
 * position with it. Nothing else is kept.
 */
package com.dorrevik.ui.ucenter;

import com.dorrevik.widget.base.BackPressDialog;

/**
 * 中心导航菜单第 3 项(游戏更新)：打开 getMenus(4) 中位置 2 的栏目.
 */
final class UpdateGameActivity {
    private final BackPressDialog dialog;

    UpdateGameActivity(BackPressDialog dialog) {
        this.dialog = dialog;
    }

    void startActivity() {
        NavigationSection.open(dialog, 2);
    }
}
