/*
 * Checks eviction order in a two-item cache by recording which keys the loader is asked for.
 */
package ralleza.util;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

public class CacheManagerTest {

    @Test
    public void leastRecentlyUsedItemIsDroppedFirst() throws Exception {
        final List<String> loaded = new ArrayList<String>();
        CacheManager.ItemLoader<String> loader = new CacheManager.ItemLoader<String>() {
            @Override
            public String load(String key) {
                loaded.add(key);
                return key.toUpperCase();
            }
        };
        CacheManager<String> cache = CacheManager.newMgr(2);
        cache.get("a", loader);
        cache.get("b", loader);
        assertEquals("A", cache.get("a", loader));
        cache.cache("c", "C");
        cache.get("a", loader);
        cache.get("b", loader);
        // a and b load; reading a makes b the eldest, so adding c evicts b; a still hits and b
        // loads again.
        assertEquals(Arrays.asList("a", "b", "b"), loaded);
    }
}
