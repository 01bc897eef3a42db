// Part of a stand-in for the Firebase Realtime Database client (in-memory, for this build),
// written from the app's callers.
package com.google.firebase.database;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The children of a path, ordered and filtered. Every listener call and the result of get() are
 * posted to the main looper, never made inside the call.
 */
public class Query {

    final List<String> path;
    /** The child path to order by, or null. */
    private final List<String> orderByChild;
    private final boolean orderByKey;
    private final Double startValue;
    private final String startKey;
    private final Double endValue;
    private final String endKey;
    private final String equalTo;

    Query(List<String> path) {
        this(path, null, false, null, null, null, null, null);
    }

    private Query(List<String> path, List<String> orderByChild, boolean orderByKey,
            Double startValue, String startKey, Double endValue, String endKey, String equalTo) {
        this.path = List.copyOf(path);
        this.orderByChild = orderByChild;
        this.orderByKey = orderByKey;
        this.startValue = startValue;
        this.startKey = startKey;
        this.endValue = endValue;
        this.endKey = endKey;
        this.equalTo = equalTo;
    }

    /**
     * Orders the children by the value of their child at this path: missing first, then false,
     * true, numbers, strings (then nodes); ties by key.
     */
    @NonNull
    public Query orderByChild(@NonNull String path) {
        return new Query(this.path, Store.split(path), false,
                startValue, startKey, endValue, endKey, equalTo);
    }

    /** Orders the children by key. */
    @NonNull
    public Query orderByKey() {
        return new Query(path, null, true, startValue, startKey, endValue, endKey, equalTo);
    }

    /**
     * With orderByChild, keeps a child whose value is above this one, or equal to it with a key
     * not below the given key (a null key keeps every equal value).
     */
    @NonNull
    public Query startAt(double value, @Nullable String key) {
        // Firebase also allows startAt, endAt and equalTo without orderByChild or orderByKey,
        // ordering by priority; this stub throws.
        requireOrderByChild("startAt");
        return new Query(path, orderByChild, false, value, key, endValue, endKey, equalTo);
    }

    /**
     * With orderByChild, keeps a child whose value is below this one, or equal to it with a key
     * not above the given key (a null key keeps every equal value).
     */
    @NonNull
    public Query endAt(double value, @Nullable String key) {
        requireOrderByChild("endAt");
        return new Query(path, orderByChild, false, startValue, startKey, value, key, equalTo);
    }

    /** With orderByKey, keeps the child whose key is this one. */
    @NonNull
    public Query equalTo(@Nullable String value) {
        if (!orderByKey) {
            throw new IllegalArgumentException(
                    "This database stand-in supports equalTo(String) only after orderByKey()");
        }
        return new Query(path, null, true, startValue, startKey, endValue, endKey, value);
    }

    private void requireOrderByChild(String method) {
        if (orderByChild == null) {
            throw new IllegalArgumentException(
                    "This database stand-in supports " + method + " only after orderByChild()");
        }
    }

    /** Calls the listener with the current snapshot, then again after each write changing it. */
    @NonNull
    public ValueEventListener addValueEventListener(@NonNull ValueEventListener listener) {
        Store.addValueListener(this, listener, false);
        return listener;
    }

    /** Calls the listener once, with the current snapshot. */
    public void addListenerForSingleValueEvent(@NonNull ValueEventListener listener) {
        Store.addValueListener(this, listener, true);
    }

    /**
     * Calls onChildAdded for each current child in order, then onChildAdded, onChildChanged and
     * onChildRemoved as writes change the children.
     */
    @NonNull
    public ChildEventListener addChildEventListener(@NonNull ChildEventListener listener) {
        Store.addChildListener(this, listener);
        return listener;
    }

    /** Detaches the listener from every query at this path, whatever its order and filters. */
    public void removeEventListener(@NonNull ValueEventListener listener) {
        Store.removeListener(path, listener);
    }

    /** Detaches the listener from every query at this path, whatever its order and filters. */
    public void removeEventListener(@NonNull ChildEventListener listener) {
        Store.removeListener(path, listener);
    }

    /** A Task completed on the main looper with the current snapshot. */
    @NonNull
    public Task<DataSnapshot> get() {
        TaskCompletionSource<DataSnapshot> source = new TaskCompletionSource<>();
        DataSnapshot snapshot = new DataSnapshot(key(), valueIn(Store.root()));
        Store.post(() -> source.setResult(snapshot));
        return source.getTask();
    }

    /** The last segment of the path, or null at the root. */
    String key() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    /**
     * This query's value in the given tree: a leaf as it is, or a node's children filtered and
     * in this query's order (null when none is left).
     */
    Object valueIn(Object root) {
        Object value = Store.get(root, path);
        if (!(value instanceof Map) || (orderByChild == null && equalTo == null)) {
            // Children keep TreeMap's string order, so "10" comes before "2"; Firebase puts
            // integer keys first, in numeric order.
            return value;
        }
        List<Map.Entry<String, Object>> kept = new ArrayList<>();
        for (Map.Entry<String, Object> entry : Store.children(value).entrySet()) {
            if (keeps(entry.getKey(), entry.getValue())) {
                kept.add(entry);
            }
        }
        if (kept.isEmpty()) {
            return null;
        }
        if (orderByChild != null) {
            kept.sort((a, b) -> {
                int byValue = Store.compareOrdered(Store.get(a.getValue(), orderByChild),
                        Store.get(b.getValue(), orderByChild));
                // Ties go by plain string order, unlike Firebase's numeric order for integer keys.
                return byValue != 0 ? byValue : a.getKey().compareTo(b.getKey());
            });
        }
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : kept) {
            result.put(entry.getKey(), entry.getValue());
        }
        return result;
    }

    /** This query's children in the given tree, in order (empty for a leaf or nothing). */
    Map<String, Object> childrenIn(Object root) {
        return Store.children(valueIn(root));
    }

    private boolean keeps(String key, Object child) {
        if (equalTo != null && !equalTo.equals(key)) {
            return false;
        }
        if (orderByChild == null) {
            return true;
        }
        Object value = Store.get(child, orderByChild);
        if (startValue != null) {
            int compared = Store.compareOrdered(value, startValue);
            if (compared < 0 || compared == 0 && startKey != null && key.compareTo(startKey) < 0) {
                return false;
            }
        }
        if (endValue != null) {
            int compared = Store.compareOrdered(value, endValue);
            if (compared > 0 || compared == 0 && endKey != null && key.compareTo(endKey) > 0) {
                return false;
            }
        }
        return true;
    }
}
