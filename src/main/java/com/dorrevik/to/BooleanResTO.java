/*
 * Response whose single boolean result comes with the inherited code and message.
 */
package com.dorrevik.to;

public final class BooleanResTO extends ResTO {

    private static final long serialVersionUID = 80026795346780941L;

    public boolean            result;
}
