// The host stand-in's caches: each distributed cache region is an in-memory map; an entry put with a timeout is gone
// once that has passed.
package kd.bos.standin;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.cache.DistributeSessionlessCache;

public final class MemoryCache implements DistributeSessionlessCache {
    private static final Map<String, MemoryCache> REGIONS = new ConcurrentHashMap<>();
    private static final Map<String, MemoryCache> CHANGED = new java.util.LinkedHashMap<>();
    private final String region;
    final Map<String, Object> values = new HashMap<>();
    private final Map<String, Integer> timeouts = new HashMap<>();
    private final Map<String, Long> deadlines = new HashMap<>();

    private MemoryCache(String region) {
        this.region = region;
    }

    public static MemoryCache region(String region) {
        return REGIONS.computeIfAbsent(region, MemoryCache::new);
    }

    static void clearAll() {
        REGIONS.values().forEach(c -> {
            c.values.clear();
            c.timeouts.clear();
            c.deadlines.clear();
        });
        CHANGED.clear();
    }

    private void changed(String key) {
        synchronized (CHANGED) {
            CHANGED.put(region + "\u0000" + key, this);
        }
    }

    /** Prints each key a run set, as it stands now. */
    static void printChanges() {
        CHANGED.forEach((k, cache) -> {
            String key = k.substring(k.indexOf('\u0000') + 1);
            Out.print("cache " + cache.region + ": " + key + " = " + Out.json(cache.value(key))
                    + (cache.timeouts.containsKey(key) ? " for " + cache.timeouts.get(key) + " s" : ""));
        });
    }

    @Override
    public synchronized void put(String key, String value) {
        values.put(key, value);
        deadlines.remove(key);
        changed(key);
    }

    @Override
    public synchronized void put(String key, String value, int timeoutSeconds) {
        put(key, value);
        timeouts.put(key, timeoutSeconds);
        deadlines.put(key, System.currentTimeMillis() + timeoutSeconds * 1000L);
    }

    @Override
    public synchronized void put(String key, Map<String, String> map) {
        values.put(key, new HashMap<>(map));
        changed(key);
    }

    @Override
    public synchronized String get(String key) {
        if (System.currentTimeMillis() >= deadlines.getOrDefault(key, Long.MAX_VALUE)) {
            values.remove(key);
        }
        Object value = values.get(key);
        return value == null ? null : value.toString();
    }

    /** A key's value as it is kept (a map for a hash). */
    public synchronized Object value(String key) {
        return values.get(key);
    }

    @Override
    public synchronized long inc(String key) {
        long next = (values.get(key) == null ? 0 : Long.parseLong(values.get(key).toString())) + 1;
        values.put(key, String.valueOf(next));
        changed(key);
        return next;
    }

    @Override
    public synchronized long decr(String key) {
        long next = (values.get(key) == null ? 0 : Long.parseLong(values.get(key).toString())) - 1;
        values.put(key, String.valueOf(next));
        changed(key);
        return next;
    }

    @Override
    public synchronized void remove(String key) {
        Out.print("cache " + region + ": remove " + key + (values.remove(key) == null ? " (absent)" : ""));
    }
}
