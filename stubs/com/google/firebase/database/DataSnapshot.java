/*
 * Stand-in for a Firebase Realtime Database snapshot (a server, not served here): a copy of a
 * node as Map, List, Long, Double, Boolean or String, null when absent.
 */
package com.google.firebase.database;

public class DataSnapshot {
    private final Object value;

    DataSnapshot(Object value) {
        this.value = value;
    }

    public boolean exists() {
        return value != null;
    }

    public Object getValue() {
        return value;
    }
}
