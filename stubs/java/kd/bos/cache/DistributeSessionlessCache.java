// Stand-in for the host platform's distributed cache region.
package kd.bos.cache;

public interface DistributeSessionlessCache {
    void remove(String key);

    String get(String key);

    void put(String key, String value);

    /** The value is kept for this many seconds. */
    void put(String key, String value, int timeoutSeconds);

    void put(String key, java.util.Map<String, String> values);

    long inc(String key);

    long decr(String key);
}
