/*
 * A thread-safe key/value cache that holds at most a fixed number of entries and can drop entries
 * that have gone unread for too long. Every public method synchronizes on the cache, so callers
 * share a single lock. The backing LinkedHashMap is kept in access order, so the map's first entry
 * is always the least recently used one. put evicts from that end. Expiry is checked only when a
 * key is read, so stale entries stay in memory until they are read, evicted or invalidated. Null
 * keys and values are never stored, so a null result means the key is absent.
 */
package tc.isd.services;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Predicate;

public final class BoundedCache<K, V> {
    private final int maximumSize;
    private final long expireAfterAccessMillis;
    private final Map<K, Entry<V>> values;

    public BoundedCache(int maximumSize) {
        this(maximumSize, 0, TimeUnit.MILLISECONDS);
    }

    public BoundedCache(int maximumSize, long duration, TimeUnit unit) {
        // The size is clamped to at least 1, so a value of 0 or below still leaves room for one
        // entry.
        this.maximumSize = Math.max(1, maximumSize);
        // A duration of zero or less turns expiry off, because isExpired then always answers
        // false. For example, 10 minutes becomes 600000 ms.
        this.expireAfterAccessMillis = duration <= 0 ? 0 : unit.toMillis(duration);
        // The true flag selects access order: get and put move an entry to the tail. evictOverflow
        // depends on this to find the least recently used keys first.
        this.values = new LinkedHashMap<>(16, 0.75F, true);
    }

    public synchronized V getIfPresent(K key) {
        if (key == null) {
            return null;
        }
        Entry<V> entry = values.get(key);
        if (entry == null) {
            return null;
        }
        if (isExpired(entry)) {
            values.remove(key);
            return null;
        }
        entry.lastAccessMillis = System.currentTimeMillis();
        return entry.value;
    }

    public synchronized V get(K key, Function<K, V> loader) {
        V existing = getIfPresent(key);
        if (existing != null) {
            return existing;
        }
        if (loader == null) {
            return null;
        }
        // The loader runs while the cache lock is held. A null result is not cached, so the next
        // call for the same key calls the loader again.
        V loaded = loader.apply(key);
        if (loaded != null) {
            put(key, loaded);
        }
        return loaded;
    }

    public synchronized void put(K key, V value) {
        if (key == null || value == null) {
            return;
        }
        values.put(key, new Entry<>(value));
        evictOverflow();
    }

    public synchronized void invalidateAll() {
        values.clear();
    }

    public synchronized void invalidate(K key) {
        if (key != null) {
            values.remove(key);
        }
    }

    public synchronized void invalidateIf(Predicate<K> predicate) {
        if (predicate == null) {
            return;
        }
        // Keys are removed through the iterator, because removing them straight from the map
        // during iteration would throw ConcurrentModificationException.
        Iterator<K> iterator = values.keySet().iterator();
        while (iterator.hasNext()) {
            if (predicate.test(iterator.next())) {
                iterator.remove();
            }
        }
    }

    private boolean isExpired(Entry<V> entry) {
        // The comparison is strict, so an entry read exactly expireAfterAccessMillis ago is still
        // live.
        return expireAfterAccessMillis > 0
                && (System.currentTimeMillis() - entry.lastAccessMillis) > expireAfterAccessMillis;
    }

    private void evictOverflow() {
        Iterator<K> iterator = values.keySet().iterator();
        // Removes keys starting with the least recently used until the size fits. For example,
        // with a maximum of 2 and three entries, only the oldest is dropped.
        while (values.size() > maximumSize && iterator.hasNext()) {
            iterator.next();
            iterator.remove();
        }
    }

    private static final class Entry<V> {
        private final V value;
        private long lastAccessMillis;

        private Entry(V value) {
            this.value = value;
            this.lastAccessMillis = System.currentTimeMillis();
        }
    }
}
