// The host stand-in's page cache of one open form: an in-memory map.
package kd.bos.standin;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IPageCache;

final class PageCache implements IPageCache {
    private final Map<String, String> bigObjects = new HashMap<>();

    @Override
    public void putBigObject(String key, String value) {
        bigObjects.put(key, value);
    }

    @Override
    public String getBigObject(String key) {
        return bigObjects.get(key);
    }
}
