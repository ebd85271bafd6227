// Stand-in for the host platform's message cache: the cache region "msg" (an entry lasts its timeout).
package kd.bos.message.util;

import java.util.concurrent.TimeUnit;

import kd.bos.standin.MemoryCache;

public class MsgCacheUtil {
    private MsgCacheUtil() {
    }

    public static String getString(String key) {
        return MemoryCache.region("msg").get(key);
    }

    public static void putCache(String key, String value, int timeout, TimeUnit unit) {
        MemoryCache.region("msg").put(key, value, (int) unit.toSeconds(timeout));
    }
}
