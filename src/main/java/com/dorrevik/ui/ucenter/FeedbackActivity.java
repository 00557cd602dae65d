/*
 * Holds the dialog it is built with; startActivity hands that dialog and index 7 to
 * NavigationSection.open and does nothing more.
 */
package com.dorrevik.ui.ucenter;

import com.dorrevik.widget.base.BackPressDialog;

/**
 * 中心导航菜单第 8 项(意见反馈)：打开 getMenus(4) 中位置 7 的栏目.
 */
final class FeedbackActivity {
    private final BackPressDialog dialog;

    FeedbackActivity(BackPressDialog dialog) {
        this.dialog = dialog;
    }

    void startActivity() {
        NavigationSection.open(dialog, 7);
    }
}
