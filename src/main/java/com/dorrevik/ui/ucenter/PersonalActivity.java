/*
 * Keeps the given dialog and forwards it, with a fixed menu position, to NavigationSection.open
 * each time startActivity runs. The shared opener does all the lookup and launching.
 */
package com.dorrevik.ui.ucenter;

import com.dorrevik.widget.base.BackPressDialog;

/**
 * 中心导航菜单第 5 项(个人中心)：打开 getMenus(4) 中位置 4 的栏目.
 */
final class PersonalActivity {
    private final BackPressDialog dialog;

    PersonalActivity(BackPressDialog dialog) {
        this.dialog = dialog;
    }

    void startActivity() {
        NavigationSection.open(dialog, 4);
    }
}
