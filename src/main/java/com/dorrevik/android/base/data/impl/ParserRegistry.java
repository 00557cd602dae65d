/*
 * Holds the parser list that UriRequest.execute asks for through getParser on each request.
 * setParsers swaps in a copied list through a volatile field, so readers on worker threads see
 * either the old list or the new one whole.
 */
package com.dorrevik.android.base.data.impl;

import com.dorrevik.android.base.data.parser.ResultParser;

import java.util.ArrayList;
import java.util.List;

/**
 * The result parsers that turn response bodies into callback results.
 */
public final class ParserRegistry {

    /**
     * Class name answered by a parser that handles results of any class.
     */
    private static final String ANY_CLASS = "NO_CLZ";

    private static volatile List<ResultParser> parsers = new ArrayList<ResultParser>();

    private ParserRegistry() {
    }

    public static void setParsers(List<? extends ResultParser> list) {
        // Copying keeps later changes to the caller's list from reaching the workers; a null list
        // throws.
        parsers = new ArrayList<ResultParser>(list);
    }

    /**
     * @return the parser handling results of any class, else the first one registered, or null
     *         when none is.
     */
    static ResultParser getParser() {
        // Reads the field once so that the loop and the fallback use the same list.
        List<ResultParser> list = parsers;
        for (ResultParser parser : list) {
            if (ANY_CLASS.equals(parser.getResultClassName())) {
                return parser;
            }
        }
        return list.isEmpty() ? null : list.get(0);
    }
}
