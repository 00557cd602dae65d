/*
 * Keeps the dialog given at construction and, on each startActivity call, passes it with index 8
 * to NavigationSection.open; nothing else happens.
 */
package com.dorrevik.ui.ucenter;

import com.dorrevik.widget.base.BackPressDialog;

/**
 * 中心导航菜单第 9 项(关于)：打开 getMenus(4) 中位置 8 的栏目.
 */
final class AboutActivity {
    private final BackPressDialog dialog;

    AboutActivity(BackPressDialog dialog) {
        this.dialog = dialog;
    }

    void startActivity() {
        NavigationSection.open(dialog, 8);
    }
}
