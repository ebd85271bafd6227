// Stand-in for the host platform's operation type.
package kd.bos.entity.operate;

import kd.bos.dataentity.entity.LocaleString;

public class OperationType {
    private final String id;
    private final long seq;
    private final LocaleString name;
    private final LocaleString desc;

    public OperationType(String id, long seq, LocaleString name, LocaleString desc) {
        this.id = id;
        this.seq = seq;
        this.name = name;
        this.desc = desc;
    }

    public String getId() {
        return id;
    }

    public long getSeq() {
        return seq;
    }

    public LocaleString getName() {
        return name;
    }

    public LocaleString getDesc() {
        return desc;
    }
}
