/*
 * Stand-in for a Facebook access token (sign-in service, not rebuilt): the signed-in user's id and
 * name. Setting the current token tells every AccessTokenTracker.
 */
package com.facebook;

public class AccessToken {
    private static AccessToken current = null;
    private final String userId;
    final String name;

    public AccessToken(String userId, String name) {
        this.userId = userId;
        this.name = name;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken token) {
        AccessToken old = current;
        current = token;
        AccessTokenTracker.currentAccessTokenChanged(old, token);
    }

    public String getUserId() {
        return userId;
    }
}
