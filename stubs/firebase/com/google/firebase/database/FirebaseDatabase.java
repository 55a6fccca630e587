// Stand-in for Firebase Realtime Database: one in-memory tree per process, no network or disk.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * Holds the process-wide tree and its listeners. The tree is immutable and copied on write: a
 * node is null (absent), a String, Long, Double, Boolean, or a TreeMap of non-empty children in
 * Firebase key order. Writes apply at once; listener events are posted to the main looper.
 */
public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();
    private static final Object LOCK = new Object();
    static final Gson GSON = new Gson();
    /** Integer keys first, numerically; then the rest as strings. */
    static final Comparator<String> KEY_ORDER = (a, b) -> {
        Integer x = asInt(a), y = asInt(b);
        if (x != null && y != null) return x.compareTo(y);
        if (x != null || y != null) return x != null ? -1 : 1;
        return a.compareTo(b);
    };

    private static Object root;
    private static final List<Registration> registrations = new ArrayList<>();
    private static Handler mainHandler;
    private static volatile int epoch;
    private static long lastPushMillis, pushCounter;

    private FirebaseDatabase() {
    }

    /**
     * Always the same single in-memory tree, unlike the SDK, whose getInstance depends on an
     * initialized FirebaseApp and a database URL. Nothing is sent over a network or kept on disk,
     * so data lasts only as long as the process or until resetForTests.
     */
    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(parse(path));
    }

    /**
     * TEST HOOK ONLY, not part of the real SDK: empties the tree, drops every listener and
     * cancels events already posted but not yet delivered.
     */
    public static void resetForTests() {
        synchronized (LOCK) {
            root = null;
            for (Registration r : registrations) r.active = false;
            registrations.clear();
            epoch++;
        }
    }

    // ---- paths and keys ----

    static List<String> parse(String path) {
        if (path == null) throw new DatabaseException("Can't pass null for argument 'pathString'");
        List<String> out = new ArrayList<>();
        for (String s : path.split("/")) {
            if (s.isEmpty()) continue;
            if (!validKey(s)) throw new DatabaseException("Invalid Firebase Database path: " + path);
            out.add(s);
        }
        return Collections.unmodifiableList(out);
    }

    private static boolean validKey(String k) {
        if (k.isEmpty()) return false;
        for (char c : k.toCharArray()) {
            if (c < 0x20 || c == 0x7f || ".#$[]/".indexOf(c) >= 0) return false;
        }
        return true;
    }

    private static Integer asInt(String s) {
        if (!s.matches("-?(0|[1-9][0-9]{0,9})")) return null;
        long v = Long.parseLong(s);
        return v >= Integer.MIN_VALUE && v <= Integer.MAX_VALUE ? (int) v : null;
    }

    /** A key that sorts after every earlier one: "-" + 13-digit millis + 4-digit counter. */
    static String pushKey() {
        // Unlike the SDK's 20-character push IDs, these keys are digits only, though they still
        // sort by creation time. Two pushes in the same millisecond 5 give -00000000000050000 and
        // -00000000000050001. After the 10000th push in one millisecond, the counter borrows the
        // next millisecond instead of wrapping.
        synchronized (LOCK) {
            long now = System.currentTimeMillis();
            if (now > lastPushMillis) {
                lastPushMillis = now;
                pushCounter = 0;
            } else if (++pushCounter > 9999) {
                lastPushMillis++;
                pushCounter = 0;
            }
            return String.format(Locale.ROOT, "-%013d%04d", lastPushMillis, pushCounter);
        }
    }

    // ---- values ----

    /** Any value (String, Number, Boolean, Map, List, POJO) to a tree node, via Gson. */
    static Object toTree(Object value) {
        if (value == null) return null;
        return fromJson(value instanceof JsonElement ? (JsonElement) value : GSON.toJsonTree(value));
    }

    private static Object fromJson(JsonElement e) {
        if (e == null || e.isJsonNull()) return null;
        if (e.isJsonPrimitive()) {
            JsonPrimitive p = e.getAsJsonPrimitive();
            if (p.isBoolean()) return p.getAsBoolean();
            if (p.isString()) return p.getAsString();
            Number n = p.getAsNumber();
            if (n instanceof Long || n instanceof Integer || n instanceof Short || n instanceof Byte) {
                return n.longValue();
            }
            double d = n.doubleValue();
            return d == Math.rint(d) && Math.abs(d) < 9.2e18 ? (Object) (long) d : (Object) d;
        }
        TreeMap<String, Object> m = new TreeMap<>(KEY_ORDER);
        if (e.isJsonArray()) {
            int i = 0;
            for (JsonElement c : e.getAsJsonArray()) putChild(m, String.valueOf(i++), fromJson(c));
        } else {
            for (Map.Entry<String, JsonElement> c : e.getAsJsonObject().entrySet()) {
                if (!validKey(c.getKey())) throw new DatabaseException("Invalid key in value: " + c.getKey());
                putChild(m, c.getKey(), fromJson(c.getValue()));
            }
        }
        return m.isEmpty() ? null : m;
    }

    private static void putChild(TreeMap<String, Object> m, String key, Object child) {
        if (child == null) m.remove(key);
        else m.put(key, child);
    }

    /** A mutable deep copy with LinkedHashMap nodes, for getValue(Map.class). */
    static Object plain(Object node) {
        if (!(node instanceof Map)) return node;
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : children(node).entrySet()) out.put(e.getKey(), plain(e.getValue()));
        return out;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> children(Object node) {
        return node instanceof Map ? (Map<String, Object>) node : Collections.emptyMap();
    }

    static Object at(Object node, List<String> path, int from) {
        for (int i = from; i < path.size() && node != null; i++) node = children(node).get(path.get(i));
        return node;
    }

    @SuppressWarnings("unchecked")
    private static Object with(Object node, List<String> path, int i, Object value) {
        if (i == path.size()) return value;
        TreeMap<String, Object> m = node instanceof TreeMap
                ? new TreeMap<>((TreeMap<String, Object>) node) : new TreeMap<>(KEY_ORDER);
        putChild(m, path.get(i), with(m.get(path.get(i)), path, i + 1, value));
        return m.isEmpty() ? null : m;
    }

    // ---- writes and listeners ----

    static void write(List<String> path, Object value) {
        Object node = toTree(value);
        synchronized (LOCK) {
            root = with(root, path, 0, node);
            for (Registration r : registrations) {
                Object now = at(root, r.ref.path, 0);
                if (now == r.last || Objects.equals(now, r.last)) continue;
                fire(r, r.last, now);
                r.last = now;
            }
        }
    }

    static void listen(DatabaseReference ref, Object listener, boolean child) {
        synchronized (LOCK) {
            Registration r = new Registration(ref, listener, child);
            r.last = at(root, ref.path, 0);
            registrations.add(r);
            // As in the SDK, the first event reaches the listener later on the main looper, not
            // inside this call. Unlike the SDK, there are no security rules, so no read is ever
            // denied and onCancelled is never called.
            fire(r, null, r.last);
        }
    }

    static void readOnce(DatabaseReference ref, ValueEventListener listener) {
        synchronized (LOCK) {
            fire(new Registration(ref, listener, false), null, at(root, ref.path, 0));
        }
    }

    static void unlisten(DatabaseReference ref, Object listener) {
        synchronized (LOCK) {
            for (Iterator<Registration> it = registrations.iterator(); it.hasNext(); ) {
                Registration r = it.next();
                if (r.listener == listener && r.ref.path.equals(ref.path)) {
                    r.active = false;
                    it.remove();
                }
            }
        }
    }

    /** Posts the events that take r's listener from before to after. Called holding LOCK. */
    private static void fire(Registration r, Object before, Object after) {
        if (!r.child) {
            post(r, () -> ((ValueEventListener) r.listener).onDataChange(new DataSnapshot(r.ref, after)));
            return;
        }
        ChildEventListener l = (ChildEventListener) r.listener;
        Map<String, Object> a = children(before), b = children(after);
        for (Map.Entry<String, Object> e : a.entrySet()) {
            if (!b.containsKey(e.getKey())) {
                DataSnapshot s = new DataSnapshot(r.ref.child(e.getKey()), e.getValue());
                post(r, () -> l.onChildRemoved(s));
            }
        }
        String prev = null;
        for (Map.Entry<String, Object> e : b.entrySet()) {
            Object old = a.get(e.getKey());
            DataSnapshot s = new DataSnapshot(r.ref.child(e.getKey()), e.getValue());
            String p = prev;
            if (old == null) post(r, () -> l.onChildAdded(s, p));
            else if (!old.equals(e.getValue())) post(r, () -> l.onChildChanged(s, p));
            prev = e.getKey();
        }
    }

    private static void post(Registration r, Runnable event) {
        if (mainHandler == null) mainHandler = new Handler(Looper.getMainLooper());
        int e = epoch;
        mainHandler.post(() -> {
            if (r.active && e == epoch) event.run();
        });
    }

    private static final class Registration {
        final DatabaseReference ref;
        final Object listener;
        final boolean child;
        Object last;
        volatile boolean active = true;

        Registration(DatabaseReference ref, Object listener, boolean child) {
            this.ref = ref;
            this.listener = listener;
            this.child = child;
        }
    }
}
