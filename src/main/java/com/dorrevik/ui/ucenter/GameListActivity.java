/*
 * Wraps a BackPressDialog so that startActivity opens navigation index 0 through
 * NavigationSection.open with that dialog.
 */
package com.dorrevik.ui.ucenter;

import com.dorrevik.widget.base.BackPressDialog;

/**
 * 中心导航菜单第 1 项(游戏列表)：打开 getMenus(4) 中位置 0 的栏目.
 */
final class GameListActivity {
    private final BackPressDialog dialog;

    GameListActivity(BackPressDialog dialog) {
        this.dialog = dialog;
    }

    void startActivity() {
        NavigationSection.open(dialog, 0);
    }
}
