/*
 * Stand-in for Firebase Realtime Database on-disconnect writes (a server, not served here): queued
 * in FirebaseDatabase until goOffline; cancel drops those at this path and below.
 */
package com.google.firebase.database;

import java.util.List;

public class OnDisconnect {
    private final FirebaseDatabase db;
    private final List<String> path;

    OnDisconnect(FirebaseDatabase db, List<String> path) {
        this.db = db;
        this.path = path;
    }

    public void setValue(Object value) {
        db.queueOnDisconnect(path, value);
    }

    public void cancel() {
        db.cancelOnDisconnect(path);
    }
}
