package com.dorrevik.to;

/**
 * api/common/getso response: version, download url and md5 of the dynamic library.
 */
public final class Credentials extends ResTO {

    public String version;

    public String url;

    public String md5;
}
