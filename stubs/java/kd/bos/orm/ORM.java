// Stand-in for the host platform's object-relational access: queries the stand-in's store.
package kd.bos.orm;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ORM {
    private final ORMHint hint = new ORMHint();

    public static ORM create() {
        return new ORM();
    }

    public ORMHint hint() {
        return hint;
    }

    /** The first rows (at most top) in the order given; multilingual values are kept whole. */
    public DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy, int top) {
        return QueryServiceHelper.query(entityName, selectFields, filters, orderBy, top);
    }

    public DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return QueryServiceHelper.query(entityName, selectFields, filters);
    }

    /** The rows in the order given. */
    public DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return query(entityName, selectFields, filters, orderBy, Integer.MAX_VALUE);
    }

    /** A new id for a row of the entity: the next value of the store's one id sequence. */
    public long genLongId(String entityName) {
        return kd.bos.standin.Store.nextId();
    }

    /** Ids from the store's id sequence. */
    public long[] genLongIds(String entityName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = genLongId(entityName);
        }
        return ids;
    }
}
