// Stand-in for the host platform's cache factory: regions are in-memory maps.
package kd.bos.cache;

import kd.bos.standin.MemoryCache;

public class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public TempFileCache getTempFileCache() {
        return new TempFileCache();
    }

    public DistributeSessionlessCache getDistributeSessionlessCache(String region, DistributeCacheHAPolicy policy) {
        return MemoryCache.region(region);
    }
}
