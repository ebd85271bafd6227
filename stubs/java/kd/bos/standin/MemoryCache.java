// The host stand-in's caches: each distributed cache region is an in-memory map.
package kd.bos.standin;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.cache.DistributeSessionlessCache;

public final class MemoryCache implements DistributeSessionlessCache {
    private static final Map<String, MemoryCache> REGIONS = new ConcurrentHashMap<>();
    private final String region;
    private final Map<String, Object> values = new HashMap<>();

    private MemoryCache(String region) {
        this.region = region;
    }

    public static MemoryCache region(String region) {
        return REGIONS.computeIfAbsent(region, MemoryCache::new);
    }

    static void clearAll() {
        REGIONS.values().forEach(c -> c.values.clear());
    }

    public synchronized void put(String key, Object value) {
        values.put(key, value);
    }

    public synchronized Object get(String key) {
        return values.get(key);
    }

    @Override
    public synchronized void remove(String key) {
        Out.print("cache " + region + ": remove " + key + (values.remove(key) == null ? " (absent)" : ""));
    }
}
