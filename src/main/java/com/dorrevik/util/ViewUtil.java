/*
 * Looks up a view by id below a parent through findViewById, adding no logic of its own.
 */
package com.dorrevik.util;

import android.view.View;

/**
 * View 查找工具
 */
public final class ViewUtil {

    private ViewUtil() {
    }

    /**
     * 在parent及其子View中查找指定id的View
     * @return 找到的View，没有时返回null
     */
    public static View find(View parent, int id) {
        return parent.findViewById(id);
    }
}
