// Stand-in for the host platform's distributed cache policy (no effect in memory).
package kd.bos.cache;

public class DistributeCacheHAPolicy {
    public DistributeCacheHAPolicy(boolean ha, boolean failover) {
    }
}
