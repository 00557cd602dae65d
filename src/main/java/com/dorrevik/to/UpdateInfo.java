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
     * Latest version name
     */
    public String  versionName;
    /**
     * Release time, shown as the date
     */
    public String  time;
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
     * The downloading url
     */
    public String downloadUrl;
}
