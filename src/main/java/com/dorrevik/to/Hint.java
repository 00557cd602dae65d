/*
 * Response carrying three strings; success is text, not a boolean.
 */
package com.dorrevik.to;

public final class Hint extends ResTO {

    public String selectionCode;

    public String image;

    public String success;
}
