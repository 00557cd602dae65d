/*
 * Holds the dialog it is given. When startActivity is called, it passes that dialog and a fixed
 * menu position to NavigationSection.open, and keeps no other state.
 */
package com.dorrevik.ui.ucenter;

import com.dorrevik.widget.base.BackPressDialog;

/**
 * 中心导航菜单第 10 项(抽奖)：打开 getMenus(4) 中位置 9 的栏目.
 */
final class LotteryActivity {
    private final BackPressDialog dialog;

    LotteryActivity(BackPressDialog dialog) {
        this.dialog = dialog;
    }

    void startActivity() {
        NavigationSection.open(dialog, 9);
    }
}
