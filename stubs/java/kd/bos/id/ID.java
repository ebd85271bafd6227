// Stand-in for the host platform's id generator: ids from the store's one id sequence.
package kd.bos.id;

import kd.bos.standin.Store;

public class ID {
    private ID() {
    }

    public static long genLongId() {
        return Store.nextId();
    }

    public static String genStringId() {
        return String.valueOf(Store.nextId());
    }

    public static long[] genLongIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Store.nextId();
        }
        return ids;
    }
}
