/*
 * Response whose getItems copies items into a new ResTO list, empty when items is null;
 * ChannelItem must be a ResTO subtype for this to compile.
 */
package com.dorrevik.to;

import java.util.ArrayList;
import java.util.List;

public final class ChannelListResTO extends ResTO {

    public List<ChannelItem> items;

    @Override
    public final boolean isList() {
        return true;
    }

    @Override
    public final List<ResTO> getItems() {
        if (items == null) {
            return new ArrayList<ResTO>();
        }
        final List<ResTO> list = new ArrayList<ResTO>(items.size());
        for (ChannelItem item : items) {
            list.add(item);
        }
        return list;
    }
}
