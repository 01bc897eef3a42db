// Part of a stand-in for the Firebase Realtime Database client (in-memory, for this build),
// written from the app's callers.
package com.google.firebase.database;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** An unchanging copy of a node, as it was when the snapshot was taken. */
public class DataSnapshot {

    private final String key;
    /** Null, a leaf (String, Boolean, Long, Double) or a Map of children in their order. */
    private final Object value;

    DataSnapshot(@Nullable String key, @Nullable Object value) {
        this.key = key;
        this.value = value;
    }

    /** The last segment of the path, or null at the root. */
    @Nullable
    public String getKey() {
        return key;
    }

    /** The leaf value, a new Map (of Maps) for a node, or null when there is nothing here. */
    @Nullable
    public Object getValue() {
        return Store.toPlain(value);
    }

    /** The value as the given type, or null when there is nothing here; another type throws. */
    @Nullable
    public <T> T getValue(@NonNull Class<T> valueType) {
        Object plain = getValue();
        // Only a cast, unlike Firebase, which also converts, e.g. a Long to Integer or a Map to a
        // bean.
        if (plain != null && !valueType.isInstance(plain)) {
            throw new ClassCastException("The value at " + key + " is a "
                    + plain.getClass().getName() + ", not a " + valueType.getName());
        }
        return valueType.cast(plain);
    }

    /** The snapshot at a path below this one; the path may hold "/". */
    @NonNull
    public DataSnapshot child(@NonNull String path) {
        List<String> segments = Store.split(path);
        if (segments.isEmpty()) {
            return this;
        }
        return new DataSnapshot(segments.get(segments.size() - 1), Store.get(value, segments));
    }

    /** The children in order: the query's order for a query's snapshot, otherwise by key. */
    @NonNull
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                children.add(new DataSnapshot((String) entry.getKey(), entry.getValue()));
            }
        }
        return children;
    }

    public long getChildrenCount() {
        return value instanceof Map ? ((Map<?, ?>) value).size() : 0;
    }

    public boolean exists() {
        return value != null;
    }

    @NonNull
    @Override
    public String toString() {
        return "DataSnapshot { key = " + key + ", value = " + getValue() + " }";
    }
}
