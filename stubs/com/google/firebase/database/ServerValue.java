/*
 * Stand-in for Firebase Realtime Database server values (a server, not served here): the
 * timestamp placeholder that a write replaces with the current time.
 */
package com.google.firebase.database;

import java.util.Collections;
import java.util.Map;

public class ServerValue {
    public static final Map<String, String> TIMESTAMP = Collections.singletonMap(".sv", "timestamp");
}
