/*
 * Stand-in for a Facebook access token (sign-in service, not rebuilt): the signed-in user's id and
 * the profile fields that the sign-in gave. Setting the current token tells every AccessTokenTracker.
 */
package com.facebook;

import java.util.HashMap;
import java.util.Map;

public class AccessToken {
    private static AccessToken current = null;
    /** The user's profile by Graph field name (id, name, first_name, email), as far as it is known. */
    public final Map<String, String> fields = new HashMap<>();

    public AccessToken(String userId) {
        fields.put("id", userId);
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken token) {
        AccessToken old = current;
        current = token;
        AccessTokenTracker.currentAccessTokenChanged(old, token);
    }
}
