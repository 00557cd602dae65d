/*
 * Base response carrying message and code. By default isList is false and getItems returns null,
 * and the list responses override both.
 */
package com.dorrevik.to;

import java.io.Serializable;
import java.util.List;

public class ResTO implements Serializable {

    public static final long  DEFAULT_CODE     = 1000;

    public String             message;

    public long               code;

    public boolean isList() {
        return false;
    }

    public List<ResTO> getItems() {
        return null;
    }
}
