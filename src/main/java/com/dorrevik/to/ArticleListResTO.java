/*
 * Response whose getItems copies articles into a fresh ResTO list and returns an empty list when
 * articles is null, so callers never get null.
 */
package com.dorrevik.to;

import java.util.ArrayList;
import java.util.List;

public final class ArticleListResTO extends ResTO {

    public List<Article> articles;

    @Override
    public final boolean isList() {
        return true;
    }

    @Override
    public final List<ResTO> getItems() {
        if (articles == null) {
            return new ArrayList<ResTO>();
        }
        final List<ResTO> list = new ArrayList<ResTO>(articles.size());
        for (Article a : articles) {
            list.add(a);
        }
        return list;
    }
}
