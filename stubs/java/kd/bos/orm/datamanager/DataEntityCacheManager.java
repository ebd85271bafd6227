// Stand-in for the host platform's entity cache of a table. The stand-in reads the store itself and caches no
// rows, so clearing one prints what is cleared.
package kd.bos.orm.datamanager;

import kd.bos.standin.Out;

public class DataEntityCacheManager {
    private final String tableName;

    public DataEntityCacheManager(String tableName) {
        this.tableName = tableName;
    }

    public void removeByDt() {
        Out.print("cache cleared: " + tableName);
    }
}
