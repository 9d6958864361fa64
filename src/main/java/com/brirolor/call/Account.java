package com.brirolor.call;

/**
 * Call account read by CloudCallService.initConfig (JSON). Its token is what CloudCall.connect()
 * logs in with when no token was given before.
 */
public class Account {
    private String account;
    private String token;

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    @Override
    public String toString() {
        return "Account{account='" + account + "'}";
    }
}
