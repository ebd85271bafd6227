// Stand-in for the host platform's login cache: a cache region per name (values kept for a time print it).
package kd.bos.login.cache;

import kd.bos.standin.MemoryCache;

public class LoginCacheService {
    private final MemoryCache cache;

    public LoginCacheService(String name) {
        cache = MemoryCache.region("login_" + name);
    }

    public String get(String key) {
        return cache.get(key);
    }

    public void put(String key, String value) {
        cache.put(key, value);
    }

    public void put(String key, String value, int timeoutSeconds) {
        cache.put(key, value, timeoutSeconds);
    }

    public void remove(String key) {
        cache.remove(key);
    }
}
