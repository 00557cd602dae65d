/*
 * Copies the varargs items into its own ArrayList, so changing the passed array later leaves items
 * alone, though items itself stays mutable.
 */
package com.dorrevik.help;

import java.util.ArrayList;
import java.util.List;

/**
 * 帮助分组：一级标题及其下的二级条目
 * 
 */
public final class HelpGroup {

    public final String title;

    public final List<String> items;

    public HelpGroup(String title, String... items) {
        this.title = title;
        this.items = new ArrayList<String>();
        for (String item : items) {
            this.items.add(item);
        }
    }
}
