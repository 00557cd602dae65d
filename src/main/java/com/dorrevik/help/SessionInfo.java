/*
 * Serializable holder for a session's enabled flag, account and secret, which are read and written
 * only through its getters and setters.
 */
package com.dorrevik.help;

import java.io.Serializable;

/**
 * Session 对象
 * 
 */
public final class SessionInfo implements Serializable {

    private static final long serialVersionUID = -5788335892760941670L;
    /**
     * A new instance reports isEnabled() as false until setEnabled(true) is called.
     */
    private boolean           enabled          = false;
    private String            account;
    private String            secret;

    public final boolean isEnabled() {
        return enabled;
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public final String getAccount() {
        return account;
    }

    public final void setAccount(String account) {
        this.account = account;
    }

    public final String getSecret() {
        return secret;
    }

    public final void setSecret(String secret) {
        this.secret = secret;
    }
}
