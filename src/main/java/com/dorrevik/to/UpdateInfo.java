package com.dorrevik.to;

/**
 * Update details; forceUpdate defaults to false and size to 0 until they are filled from the
 * response.
 */
public final class UpdateInfo extends ResTO {

    /**
     * Latest version number
     */
    public String  version;

    /**
     * The downloading url
     */
    public String  downloadUrl;
    /**
     * The downloading path
     */
    public String  path;
    /**
     * Latest version update notes
     */
    public String  notes;
    /**
     * File length
     */
    public long    size;
    /**
     * Force to update
     */
    public boolean forceUpdate;
    /**
     * Md5 code of the file
     */
    public String md5;
}
