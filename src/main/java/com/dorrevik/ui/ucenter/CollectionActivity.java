/*
 * Stores one BackPressDialog and forwards it with index 1 to NavigationSection.open whenever
 * startActivity is called.
 */
package com.dorrevik.ui.ucenter;

import com.dorrevik.widget.base.BackPressDialog;

/**
 * 中心导航菜单第 2 项(我的收藏)：打开 getMenus(4) 中位置 1 的栏目.
 */
final class CollectionActivity {
    private final BackPressDialog dialog;

    CollectionActivity(BackPressDialog dialog) {
        this.dialog = dialog;
    }

    void startActivity() {
        NavigationSection.open(dialog, 1);
    }
}
