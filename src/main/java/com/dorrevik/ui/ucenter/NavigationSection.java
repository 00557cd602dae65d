/*
 * Opens one entry of a menu list read from DatabaseUtil. The entry at the given index is sent to
 * SdkActivity as a web page with a title bar. A missing entry, or one with an empty url, gives a
 * "coming soon" toast instead. The list is read again on every call, so nothing is cached between
 * clicks.
 */
package com.dorrevik.ui.ucenter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.dorrevik.activity.SdkActivity;
import com.dorrevik.db.DatabaseUtil;
import com.dorrevik.to.FloatMenu;
import com.dorrevik.util.R;
import com.dorrevik.util.Util;
import com.dorrevik.widget.base.BackPressDialog;

import java.util.List;

/**
 * 中心导航菜单各栏目共用的打开方式：取 getMenus(4) 中该位置的菜单项，在 SdkActivity 的网页界面中打开；
 * 该位置没有菜单项(或没有地址)时提示"敬请期待".
 */
final class NavigationSection {

    private NavigationSection() {
    }

    static void open(BackPressDialog dialog, int position) {
        Context context = dialog.getContext();
        List<FloatMenu> menus = DatabaseUtil.getInstance(context).getMenus(4);
        // An index past the end gives null rather than an exception: with five stored entries,
        // position 9 falls through to the toast. A negative position still reaches List.get and
        // throws IndexOutOfBoundsException.
        FloatMenu menu = position < menus.size() ? menus.get(position) : null;
        if (menu == null || TextUtils.isEmpty(menu.url)) {
            Util.showToast(context, context.getString(R.string.dcn_tip_coming_soon));
            return;
        }
        Intent intent = new Intent();
        intent.putExtra(SdkActivity.KEY_POSITION_EXTRA, SdkActivity.POSITION_WEB_TITLE);
        intent.putExtra(SdkActivity.KEY_LINK_EXTRA, menu.url);
        intent.putExtra(SdkActivity.KEY_TITLE_EXTRA, menu.title);
        intent.putExtra(SdkActivity.IS_FORUM_EXTRA, true);
        intent.putExtra(SdkActivity.KEY_SHOW_TITLE_BAR_EXTRA, true);
        intent.setClass(context, SdkActivity.class);
        context.startActivity(intent);
    }
}
