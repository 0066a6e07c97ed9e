/*
 * Holds items in an access-ordered LinkedHashMap, so each get or put makes a key the newest, and
 * an insert that takes the size past max drops the oldest. Map access is locked on the map, but
 * loading runs outside the lock, so two threads missing the same key may both load it, and the
 * later put wins.
 */
package ralleza.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A thread-safe cache of at most a given number of items; the least recently used goes first.
 */
public class CacheManager<T> {

    public interface ItemLoader<T> {
        T load(String key) throws Exception;
    }

    private final Map<String, T> items;

    private CacheManager(final int max) {
        this.items = new LinkedHashMap<String, T>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, T> eldest) {
                return size() > max;
            }
        };
    }

    public static <T> CacheManager<T> newMgr(int max) {
        return new CacheManager<T>(max);
    }

    /**
     * @return the cached item, else the one the loader gives, which is then cached
     */
    public T get(String key, ItemLoader<T> loader) throws Exception {
        T item;
        synchronized (items) {
            item = items.get(key);
        }
        if (item == null) {
            item = loader.load(key);
            cache(key, item);
        }
        return item;
    }

    public void cache(String key, T item) {
        synchronized (items) {
            items.put(key, item);
        }
    }
}
