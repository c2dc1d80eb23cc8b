/*
 * Stand-in for a Firebase Realtime Database reference (a server, not served here): a path in the
 * in-memory tree of FirebaseDatabase. Completion listeners are told on the main looper, with no
 * error.
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DatabaseReference {
    private final FirebaseDatabase db;
    final List<String> path;

    DatabaseReference(FirebaseDatabase db, List<String> path) {
        this.db = db;
        this.path = path;
    }

    public DatabaseReference push() {
        List<String> child = new ArrayList<>(path);
        child.add(db.pushKey());
        return new DatabaseReference(db, child);
    }

    public void setValue(Object value, final CompletionListener listener) {
        db.write(path, value);
        db.handler.post(() -> listener.onComplete(null, this));
    }

    public void updateChildren(Map<String, Object> children) {
        db.update(path, children);
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        db.addListener(path, listener, true);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        db.addListener(path, listener, false);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        db.removeListener(path, listener);
    }

    public OnDisconnect onDisconnect() {
        return new OnDisconnect(db, path);
    }

    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }
}
