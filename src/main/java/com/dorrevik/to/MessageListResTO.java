/*
 * Response listing MessageTO entries; getItems returns a new ResTO list, so changing that list
 * leaves messages untouched.
 */
package com.dorrevik.to;

import java.util.ArrayList;
import java.util.List;

public final class MessageListResTO extends ResTO {

    /**
     * Starts as an empty list and is null only if assigned so, in which case getItems returns an
     * empty list.
     */
    public List<MessageTO> messages = new ArrayList<MessageTO>();

    @Override
    public final boolean isList() {
        return true;
    }

    @Override
    public final List<ResTO> getItems() {
        if (messages == null) {
            return new ArrayList<ResTO>();
        }
        final List<ResTO> list = new ArrayList<ResTO>(messages.size());
        for (MessageTO msg : messages) {
            list.add(msg);
        }
        return list;
    }

    @Override
    public final String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("MsgsTO [msgs=").append(messages).append("]");
        return builder.toString();
    }
}
