// Stand-in for the host platform's login data cache: a cache region per group.
package kd.bos.login;

import kd.bos.standin.MemoryCache;

public class CacheLoginData {
    private CacheLoginData() {
    }

    public static void remove(String group, String key) {
        MemoryCache.region("login_" + group).remove(key);
    }
}
