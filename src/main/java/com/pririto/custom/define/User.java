package com.pririto.custom.define;

import com.pririto.custom.account.Account;

/**
 * The signed-in user as the app keeps it: the server's account plus what only this device holds
 * (the password and secret key, stored encrypted by AccountManager, and "remember me").
 * AccountManager also posts a User on EventBus whenever the signed-in user changes.
 */
public class User extends Account {

    private transient String password;
    private transient String secretKey;
    private transient boolean rememberMe;

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    public boolean isRememberMe() {
        return rememberMe;
    }

    public void setRememberMe(boolean rememberMe) {
        this.rememberMe = rememberMe;
    }
}
