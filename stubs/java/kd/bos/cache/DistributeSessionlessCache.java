// Stand-in for the host platform's distributed cache region.
package kd.bos.cache;

public interface DistributeSessionlessCache {
    void remove(String key);
}
