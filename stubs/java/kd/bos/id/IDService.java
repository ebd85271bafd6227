// Stand-in for the host platform's id generator: the stand-in's one id sequence.
package kd.bos.id;

import kd.bos.standin.Store;

public class IDService {
    private static final IDService SERVICE = new IDService();

    public static IDService get() {
        return SERVICE;
    }

    public long genLongId() {
        return Store.nextId();
    }
}
