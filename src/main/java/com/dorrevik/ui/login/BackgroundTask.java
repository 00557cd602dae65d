/*
 * Runnable that copies the badge maps, earned badges and float menus of the panel's pendingUser
 * into local storage, in that order.
 */
package com.dorrevik.ui.login;

import com.dorrevik.db.DatabaseUtil;
import com.dorrevik.util.Util;

/**
 * 保存用户的徽章等附属信息
 */
final class BackgroundTask implements Runnable {

    BackgroundTask(LoginPanel loginPanel) {
        super();
        outer = loginPanel;
    }

    /**
     * Read only inside run, for its activity and pendingUser.
     */
    final LoginPanel outer;

    /**
     * Reads outer.pendingUser when it runs, so that field must be set before this runs.
     */
    @Override
    public final void run() {
    	//保存徽章映射数据
        Util.saveDroguesMaps(outer.activity, outer.pendingUser.drogueMap);
        //保存已经获取的勋章
        Util.saveDrogues(outer.activity, outer.pendingUser.drogues);
        DatabaseUtil.getInstance(outer.activity).replaceMenus(outer.pendingUser.floatMenus);
    }
}
