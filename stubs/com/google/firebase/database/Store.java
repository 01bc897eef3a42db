// Part of a stand-in for the Firebase Realtime Database client (in-memory, for this build),
// written from the app's callers.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * The process-wide tree, the attached listeners, and the posting of callbacks to the main looper.
 *
 * <p>A value in the tree is a String, Boolean, Long, Double, or a node: a TreeMap of non-empty
 * children by key. A node is never changed once it is in the tree; a write copies the nodes on its
 * path, so snapshots can share the tree.
 */
final class Store {

    /** A listener attached to a query. */
    private static final class Registration {
        final Query query;
        final Object listener;
        final boolean children;
        volatile boolean active = true;
        /** The query's value (value listeners) or ordered children (child listeners) last sent. */
        Object last;

        Registration(Query query, Object listener, boolean children) {
            this.query = query;
            this.listener = listener;
            this.children = children;
        }
    }

    private static Object root;
    private static final List<Registration> registrations = new ArrayList<>();
    /** Bumped by reset, so callbacks posted before it are dropped. */
    private static volatile int generation;
    private static long pushCount;

    private Store() {
    }

    static synchronized Object root() {
        return root;
    }

    static synchronized Object read(List<String> path) {
        return get(root, path);
    }

    /** Writes a value already normalized (null deletes), then tells the live listeners. */
    @SuppressWarnings("unchecked")
    static synchronized void write(List<String> path, Object value) {
        root = set(root, path, 0, value);
        for (Registration registration : registrations) {
            if (registration.children) {
                Map<String, Object> before = (Map<String, Object>) registration.last;
                Map<String, Object> after = registration.query.childrenIn(root);
                registration.last = after;
                postChildEvents(registration, before, after);
            } else {
                Object now = registration.query.valueIn(root);
                if (!Objects.equals(now, registration.last)) {
                    registration.last = now;
                    ValueEventListener listener = (ValueEventListener) registration.listener;
                    DataSnapshot snapshot = new DataSnapshot(registration.query.key(), now);
                    deliver(registration, () -> listener.onDataChange(snapshot));
                }
            }
        }
    }

    static synchronized void addValueListener(Query query, ValueEventListener listener,
            boolean once) {
        Registration registration = new Registration(query, listener, false);
        registration.last = query.valueIn(root);
        DataSnapshot snapshot = new DataSnapshot(query.key(), registration.last);
        if (once) {
            // Registered only so that removeEventListener can cancel it before it is delivered.
            registrations.add(registration);
            post(() -> {
                if (registration.active) {
                    unregister(registration);
                    listener.onDataChange(snapshot);
                }
            });
        } else {
            registrations.add(registration);
            deliver(registration, () -> listener.onDataChange(snapshot));
        }
    }

    static synchronized void addChildListener(Query query, ChildEventListener listener) {
        Registration registration = new Registration(query, listener, true);
        Map<String, Object> children = query.childrenIn(root);
        registration.last = children;
        registrations.add(registration);
        postChildEvents(registration, Map.of(), children);
    }

    /** Detaches the listener from every query at the path. */
    static synchronized void removeListener(List<String> path, Object listener) {
        for (Iterator<Registration> it = registrations.iterator(); it.hasNext(); ) {
            Registration registration = it.next();
            if (registration.listener == listener && registration.query.path.equals(path)) {
                registration.active = false;
                it.remove();
            }
        }
    }

    private static synchronized void unregister(Registration registration) {
        registration.active = false;
        registrations.remove(registration);
    }

    /** Empties the tree, detaches every listener and drops the callbacks already posted. */
    static synchronized void reset() {
        root = null;
        for (Registration registration : registrations) {
            registration.active = false;
        }
        registrations.clear();
        generation++;
    }

    /** Keys made of a counter, so each sorts after the ones made before it. */
    static synchronized String nextPushKey() {
        pushCount++;
        // A "-" and a 19-digit counter, e.g. the third key is "-0000000000000000003"; Firebase
        // keys mix time and random characters instead.
        return String.format(Locale.ROOT, "-%019d", pushCount);
    }

    /** Posts the task to the main looper; it is dropped if reset runs first. */
    static void post(Runnable task) {
        int postedIn = generation;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (postedIn == generation) {
                task.run();
            }
        });
    }

    /** Posts a listener call, made only if the listener is still attached when it runs. */
    private static void deliver(Registration registration, Runnable call) {
        post(() -> {
            if (registration.active) {
                call.run();
            }
        });
    }

    /** Removed children first, in their old order; then added and changed ones, in the new. */
    private static void postChildEvents(Registration registration, Map<String, Object> before,
            Map<String, Object> after) {
        ChildEventListener listener = (ChildEventListener) registration.listener;
        for (Map.Entry<String, Object> entry : before.entrySet()) {
            if (!after.containsKey(entry.getKey())) {
                DataSnapshot snapshot = new DataSnapshot(entry.getKey(), entry.getValue());
                deliver(registration, () -> listener.onChildRemoved(snapshot));
            }
        }
        String previous = null;
        for (Map.Entry<String, Object> entry : after.entrySet()) {
            Object old = before.get(entry.getKey());
            DataSnapshot snapshot = new DataSnapshot(entry.getKey(), entry.getValue());
            String previousKey = previous;
            if (old == null) {
                deliver(registration, () -> listener.onChildAdded(snapshot, previousKey));
            } else if (!old.equals(entry.getValue())) {
                deliver(registration, () -> listener.onChildChanged(snapshot, previousKey));
            }
            previous = entry.getKey();
        }
    }

    // ---- Values and the tree; these keep no state. ----

    /** The segments of a "/"-separated path, without empty ones. */
    static List<String> split(String path) {
        Objects.requireNonNull(path, "path");
        List<String> segments = new ArrayList<>();
        for (String segment : path.split("/")) {
            if (!segment.isEmpty()) {
                segments.add(segment);
            }
        }
        return segments;
    }

    /**
     * Turns a value given to setValue into a tree value: whole numbers become Long, other numbers
     * Double, Maps and Lists nodes ("0", "1", … for a List). Null, and a Map or List with nothing
     * left in it, give null.
     */
    static Object normalize(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean
                || value instanceof Long) {
            return value;
        }
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Double || value instanceof Float) {
            double number = ((Number) value).doubleValue();
            boolean whole = number == Math.rint(number) && Math.abs(number) < 9.2e18;
            return whole ? (Object) (long) number : (Object) number;
        }
        TreeMap<String, Object> node = new TreeMap<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                Object child = normalize(entry.getValue());
                if (child != null) {
                    node.put(String.valueOf(entry.getKey()), child);
                }
            }
        } else if (value instanceof List) {
            List<?> list = (List<?>) value;
            for (int i = 0; i < list.size(); i++) {
                Object child = normalize(list.get(i));
                if (child != null) {
                    node.put(String.valueOf(i), child);
                }
            }
        } else {
            // Firebase also stores beans through their getters; this stub throws for them.
            throw new IllegalArgumentException("This database stand-in stores only String, "
                    + "Boolean, numbers, Map and List, not " + value.getClass().getName());
        }
        return node.isEmpty() ? null : node;
    }

    /** The value at the path below the node, or null. */
    static Object get(Object node, List<String> path) {
        for (String segment : path) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<?, ?>) node).get(segment);
        }
        return node;
    }

    /**
     * A copy of the node with the value at the path from the index on (null deletes). Nodes left
     * empty disappear; a leaf on the way is replaced by a node.
     */
    @SuppressWarnings("unchecked")
    static Object set(Object node, List<String> path, int index, Object value) {
        if (index == path.size()) {
            return value;
        }
        if (value == null && !(node instanceof Map)) {
            return node;
        }
        TreeMap<String, Object> copy = node instanceof Map
                ? new TreeMap<>((Map<String, Object>) node) : new TreeMap<>();
        String key = path.get(index);
        Object child = set(copy.get(key), path, index + 1, value);
        if (child == null) {
            copy.remove(key);
        } else {
            copy.put(key, child);
        }
        return copy.isEmpty() ? null : copy;
    }

    /** The children of a node in their order, or an empty map for a leaf or null. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> children(Object value) {
        return value instanceof Map ? (Map<String, Object>) value : Map.of();
    }

    /** A tree value as callers see it: a leaf as it is, a node as a new Map of the same. */
    static Object toPlain(Object value) {
        if (!(value instanceof Map)) {
            return value;
        }
        Map<String, Object> plain = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : children(value).entrySet()) {
            plain.put(entry.getKey(), toPlain(entry.getValue()));
        }
        return plain;
    }

    /**
     * The orderByChild order of two values: missing, false, true, numbers, strings, then nodes.
     */
    static int compareOrdered(Object a, Object b) {
        int byRank = Integer.compare(rank(a), rank(b));
        if (byRank != 0) {
            return byRank;
        }
        if (a instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof String) {
            return ((String) a).compareTo((String) b);
        }
        return 0;
    }

    private static int rank(Object value) {
        if (value == null) {
            return 0;
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 2 : 1;
        }
        if (value instanceof Number) {
            return 3;
        }
        if (value instanceof String) {
            return 4;
        }
        return 5;
    }
}
