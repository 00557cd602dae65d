package com.dorrevik.to;

/**
 * Credentials response; username, password and token are held as strings.
 */
public final class Credentials extends ResTO {

    public String username;

    public String password;

    public String token;
}
