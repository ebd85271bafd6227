// Stand-in for the host platform's base of data entities: a row's primary key.
package kd.bos.dataentity.entity;

public abstract class DataEntityBase {
    public abstract Object getPkValue();
}
