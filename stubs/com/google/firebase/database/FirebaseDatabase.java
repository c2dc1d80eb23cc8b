/*
 * Stand-in for the Firebase Realtime Database (a server, not served here): a small in-memory tree
 * that does the work itself. Paths use '/'. A write stores a normalized copy (null or an empty
 * node deletes; ServerValue.TIMESTAMP becomes the current time; lists become index-keyed nodes;
 * whole numbers are Long). Value listeners are answered on the main looper when added and after
 * each write at, above or below their path, until removed. Writes queued by onDisconnect run when
 * goOffline drops the connection.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The tree lives in root as nested HashMaps, and DatabaseReference and OnDisconnect reach it
 * through the package methods. A write rebuilds the branch with put, and then changed re-answers
 * each registered listener whose path is a prefix of the written path or lies under it. Each
 * answer takes a copy of the node at the moment of the call and hands it over later on the
 * handler.
 */
public class FirebaseDatabase {
    private static FirebaseDatabase instance = null;
    final Handler handler = new Handler(Looper.getMainLooper());
    private Object root = null;
    private final List<PathEntry> listeners = new ArrayList<>();
    private final List<PathEntry> onDisconnectWrites = new ArrayList<>();
    private int pushCount = 0;

    public static FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public DatabaseReference getReference(String path) {
        List<String> keys = new ArrayList<>();
        for (String key : path.split("/")) {
            if (!key.isEmpty()) {
                keys.add(key);
            }
        }
        return new DatabaseReference(this, keys);
    }

    /** Stands for the dropped connection: the queued onDisconnect writes run. */
    public void goOffline() {
        for (PathEntry write : new ArrayList<>(onDisconnectWrites)) {
            write(write.path, write.value);
        }
        onDisconnectWrites.clear();
    }

    String pushKey() {
        pushCount++;
        // Push keys here are a dash, the current time as 13 digits and a 6-digit counter, for
        // example -0001700000000000000001, unlike the 20-character keys that Firebase makes.
        return String.format(Locale.ROOT, "-%013d%06d", System.currentTimeMillis(), pushCount);
    }

    void write(List<String> path, Object value) {
        root = put(root, path, normalize(value));
        changed(path);
    }

    void update(List<String> path, Map<String, Object> children) {
        for (Map.Entry<String, Object> child : children.entrySet()) {
            List<String> childPath = new ArrayList<>(path);
            childPath.addAll(getReference(child.getKey()).path);
            root = put(root, childPath, normalize(child.getValue()));
        }
        changed(path);
    }

    void addListener(List<String> path, ValueEventListener listener, boolean once) {
        PathEntry registration = new PathEntry(path, listener);
        if (!once) {
            listeners.add(registration);
        }
        answer(registration, once);
    }

    void removeListener(List<String> path, ValueEventListener listener) {
        listeners.remove(new PathEntry(path, listener));
    }

    void queueOnDisconnect(List<String> path, Object value) {
        PathEntry write = new PathEntry(path, null);
        write.value = value;
        onDisconnectWrites.add(write);
    }

    void cancelOnDisconnect(List<String> path) {
        onDisconnectWrites.removeIf(write -> startsWith(write.path, path));
    }

    private void changed(List<String> path) {
        for (PathEntry registration : listeners) {
            if (startsWith(registration.path, path) || startsWith(path, registration.path)) {
                answer(registration, false);
            }
        }
    }

    private void answer(final PathEntry registration, final boolean once) {
        Object value = root;
        for (String key : registration.path) {
            value = value instanceof Map ? ((Map<?, ?>) value).get(key) : null;
        }
        final DataSnapshot snapshot = new DataSnapshot(copy(value));
        handler.post(() -> {
            if (once || listeners.contains(registration)) {
                registration.listener.onDataChange(snapshot);
            }
        });
    }

    private static boolean startsWith(List<String> path, List<String> prefix) {
        return path.size() >= prefix.size() && path.subList(0, prefix.size()).equals(prefix);
    }

    @SuppressWarnings("unchecked")
    private static Object put(Object node, List<String> path, Object value) {
        if (path.isEmpty()) {
            return value;
        }
        Map<String, Object> map = node instanceof Map ? (Map<String, Object>) node : new HashMap<>();
        Object child = put(map.get(path.get(0)), path.subList(1, path.size()), value);
        if (child == null) {
            map.remove(path.get(0));
        } else {
            map.put(path.get(0), child);
        }
        return map.isEmpty() ? null : map;
    }

    private static Object normalize(Object value) {
        if (ServerValue.TIMESTAMP.equals(value)) {
            return System.currentTimeMillis();
        }
        if (value instanceof List) {
            Map<String, Object> map = new HashMap<>();
            List<?> list = (List<?>) value;
            for (int i = 0; i < list.size(); i++) {
                map.put(String.valueOf(i), list.get(i));
            }
            value = map;
        }
        if (value instanceof Map) {
            Map<String, Object> map = new HashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                Object child = normalize(entry.getValue());
                if (child != null) {
                    map.put(String.valueOf(entry.getKey()), child);
                }
            }
            return map.isEmpty() ? null : map;
        }
        if (value instanceof Number) {
            double number = ((Number) value).doubleValue();
            if (number == Math.rint(number) && Math.abs(number) < 9.0e18) {
                return ((Number) value).longValue();
            }
            return number;
        }
        return value;
    }

    /** A copy for a snapshot: nodes whose keys are the indexes 0..n-1 read back as lists. */
    private static Object copy(Object value) {
        if (!(value instanceof Map)) {
            return value;
        }
        Map<?, ?> map = (Map<?, ?>) value;
        List<Object> list = new ArrayList<>();
        while (map.containsKey(String.valueOf(list.size()))) {
            list.add(copy(map.get(String.valueOf(list.size()))));
        }
        if (list.size() == map.size()) {
            return list;
        }
        Map<String, Object> result = new HashMap<>();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            result.put((String) entry.getKey(), copy(entry.getValue()));
        }
        return result;
    }

    /** A value listener at a path, or a queued onDisconnect write with its value. */
    private static class PathEntry {
        final List<String> path;
        final ValueEventListener listener;
        Object value;

        PathEntry(List<String> path, ValueEventListener listener) {
            this.path = path;
            this.listener = listener;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof PathEntry && ((PathEntry) other).path.equals(path) && ((PathEntry) other).listener == listener;
        }

        @Override
        public int hashCode() {
            return path.hashCode();
        }
    }
}
