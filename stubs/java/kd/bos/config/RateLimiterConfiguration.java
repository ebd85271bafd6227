// Stand-in for the host platform's rate limits: the large text limit is the "properties" setting
// ratelimit.largetext (bytes; 1 MiB when none is given).
package kd.bos.config;

import kd.bos.standin.Store;

public class RateLimiterConfiguration {
    private static final RateLimiterConfiguration CONFIG = new RateLimiterConfiguration();

    public static RateLimiterConfiguration get() {
        return CONFIG;
    }

    public int getLargeTextPostLimitSize() {
        Object size = Store.settings("properties").get("ratelimit.largetext");
        return size == null ? 1024 * 1024 : Integer.parseInt(size.toString());
    }
}
