// Stand-in for Firebase Realtime Database: one in-memory tree per process (see FirebaseDatabase).
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** An immutable view of one node of the tree as it was when the event was raised. */
public class DataSnapshot {
    private final DatabaseReference ref;
    private final Object value;

    DataSnapshot(DatabaseReference ref, Object value) {
        this.ref = ref;
        this.value = value;
    }

    public String getKey() {
        return ref.getKey();
    }

    public DatabaseReference getRef() {
        return ref;
    }

    public boolean exists() {
        return value != null;
    }

    public boolean hasChildren() {
        return value instanceof Map;
    }

    public DataSnapshot child(String path) {
        DatabaseReference c = ref.child(path);
        return new DataSnapshot(c, FirebaseDatabase.at(value, c.path, ref.path.size()));
    }

    /** The children in key order (push keys: creation order). */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> out = new ArrayList<>();
        for (Map.Entry<String, Object> e : FirebaseDatabase.children(value).entrySet()) {
            out.add(new DataSnapshot(ref.child(e.getKey()), e.getValue()));
        }
        return out;
    }

    /**
     * null if absent. String, Boolean, Long, Integer, Double must match the stored kind (any
     * number converts); Map / Object give a mutable copy with Long or Double numbers; any other
     * class is mapped from the node by Gson.
     */
    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> type) {
        if (value == null) return null;
        Object v = value;
        if (type == String.class) {
            if (v instanceof String) return (T) v;
        } else if (type == Boolean.class || type == boolean.class) {
            if (v instanceof Boolean) return (T) v;
        } else if (type == Long.class || type == long.class) {
            if (v instanceof Number) return (T) (Long) ((Number) v).longValue();
        } else if (type == Integer.class || type == int.class) {
            if (v instanceof Number) return (T) (Integer) ((Number) v).intValue();
        } else if (type == Double.class || type == double.class) {
            if (v instanceof Number) return (T) (Double) ((Number) v).doubleValue();
        } else if (type == Object.class || Map.class.isAssignableFrom(type)) {
            Object p = FirebaseDatabase.plain(v);
            if (type.isInstance(p)) return (T) p;
        } else {
            try {
                return FirebaseDatabase.GSON.fromJson(FirebaseDatabase.GSON.toJsonTree(v), type);
            } catch (RuntimeException e) {
                throw new DatabaseException("Failed to convert " + ref + " to " + type.getName(), e);
            }
        }
        throw new DatabaseException("Failed to convert value of type " + v.getClass().getName()
                + " to " + type.getName() + " at " + ref);
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + getKey() + ", value = " + value + " }";
    }
}
