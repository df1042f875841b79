/*
 * Maps objects to values by identity without keeping the keys alive. Stored keys are weak
 * references that remember their referent's identity hash, and lookups use one reusable probe that
 * compares referents by identity. Every operation holds the instance lock. All but clear first
 * drain the reference queue and drop entries whose referents were collected. Null keys are never
 * stored: get and remove return null and containsKey returns false.
 */
package io.github.melvovio.c17fpoverlap;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Minimal identity-keyed map with weakly referenced keys.
 *
 * <p>Keys are {@link WeakReference}s registered with a reference queue; entries whose keys have
 * been collected are expunged on access. Equality/hash are identity-based.
 */
final class WeakIdentityMap<K, V> {

    /**
     * The hash is captured up front so it stays stable after the referent is cleared. expunge can
     * then still find the entry through hashCode and the this == other check.
     */
    private static final class Key extends WeakReference<Object> {
        final int hash;

        Key(Object referent, ReferenceQueue<Object> queue) {
            super(referent, queue);
            hash = System.identityHashCode(referent);
        }

        @Override
        public int hashCode() {
            return hash;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (other instanceof Key) {
                Object a = get();
                Object b = ((Key) other).get();
                // A cleared key equals only itself. Two keys for the same live object are equal,
                // so put replaces the value.
                return a != null && a == b;
            }
            if (other instanceof LookupKey) {
                Object a = get();
                return a != null && a == ((LookupKey) other).ref;
            }
            return false;
        }
    }

    /** Re-usable, non-retaining probe key for {@link #get}, {@link #remove} and {@link #containsKey}. */
    private static final class LookupKey {
        Object ref;
        int hash;

        /**
         * Pairs with clear in a finally block, so the probe holds a strong reference only during
         * one call.
         */
        void set(Object o) {
            ref = o;
            hash = System.identityHashCode(o);
        }

        void clear() {
            ref = null;
            hash = 0;
        }

        @Override
        public int hashCode() {
            return hash;
        }

        @Override
        public boolean equals(Object other) {
            if (other instanceof Key) {
                Object b = ((Key) other).get();
                return b != null && b == ref;
            }
            return other == this; // never used as a stored key
        }
    }

    private final ReferenceQueue<Object> queue = new ReferenceQueue<>();
    private final HashMap<Object, V> map = new HashMap<>();
    /**
     * Shared by get, remove and containsKey, so it is only touched while holding the instance
     * lock.
     */
    private final LookupKey lookup = new LookupKey();

    private void expunge() {
        Reference<?> dead;
        while ((dead = queue.poll()) != null) {
            // The polled reference is the Key itself, so removal matches by identity even though
            // its referent is gone.
            map.remove(dead);
        }
    }

    V get(K key) {
        if (key == null) {
            return null;
        }
        synchronized (this) {
            expunge();
            lookup.set(key);
            try {
                return map.get(lookup);
            } finally {
                lookup.clear();
            }
        }
    }

    V put(K key, V value) {
        if (key == null) {
            return null;
        }
        synchronized (this) {
            expunge();
            // Returns the previous value for the same object. HashMap keeps the existing Key and
            // drops the new one.
            return map.put(new Key(key, queue), value);
        }
    }

    V remove(K key) {
        if (key == null) {
            return null;
        }
        synchronized (this) {
            expunge();
            lookup.set(key);
            try {
                return map.remove(lookup);
            } finally {
                lookup.clear();
            }
        }
    }

    boolean containsKey(K key) {
        if (key == null) {
            return false;
        }
        synchronized (this) {
            expunge();
            lookup.set(key);
            try {
                return map.containsKey(lookup);
            } finally {
                lookup.clear();
            }
        }
    }

    synchronized void clear() {
        // Pending references are discarded because every entry is removed anyway.
        while (queue.poll() != null) {
            // drain
        }
        map.clear();
    }

    synchronized boolean isEmpty() {
        expunge();
        return map.isEmpty();
    }

    /** Snapshot of the currently live keys. */
    synchronized ArrayList<K> keySnapshot() {
        expunge();
        ArrayList<K> out = new ArrayList<>(map.size());
        // A referent can be collected after expunge runs, hence the null check.
        for (Object k : map.keySet()) {
            if (k instanceof Key) {
                Object referent = ((Key) k).get();
                if (referent != null) {
                    @SuppressWarnings("unchecked")
                    K key = (K) referent;
                    out.add(key);
                }
            }
        }
        return out;
    }
}
