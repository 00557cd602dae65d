/*
 * Response carrying one text string beside the inherited code and message.
 */
package com.dorrevik.to;

public final class TextResTO extends ResTO {

    public String text;
}
