/*
 * Holds five strings (game id, game user id, token, IGG id and package name) with plain getters
 * and setters. Nothing checks or converts them, so each field stays null until its setter runs,
 * and a later set simply replaces the earlier value.
 */
package com.syvitia.android.wegamers.auth;

/**
 * What the game sends the WeGamers app to authorise the logged-in player.
 */
public class AuthInfo {
    private String gameId;
    private String gameUserId;
    private String token;
    private String userIggId;
    private String packageName;

    public String getGameId() {
        return gameId;
    }

    public void setGameId(String gameId) {
        this.gameId = gameId;
    }

    public String getGameUserId() {
        return gameUserId;
    }

    public void setGameUserId(String gameUserId) {
        this.gameUserId = gameUserId;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getUserIggId() {
        return userIggId;
    }

    public void setUserIggId(String userIggId) {
        this.userIggId = userIggId;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }
}
