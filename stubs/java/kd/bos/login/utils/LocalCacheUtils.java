// Stand-in for the host platform's local cache: an in-memory region.
package kd.bos.login.utils;

import kd.bos.standin.MemoryCache;

public class LocalCacheUtils {
    private LocalCacheUtils() {
    }

    public static void remove(String key) {
        MemoryCache.region("local").remove(key);
    }
}
