// The host stand-in's entity property set up in code (BooleanProp, ComboProp): what a plug-in sets on it.
package kd.bos.standin;

import kd.bos.dataentity.entity.LocaleString;

public class PropMeta extends Meta {
    public void setName(String name) {
        set("name", name);
    }

    public void setDisplayName(LocaleString displayName) {
        set("displayName", displayName);
    }

    public void setDbIgnore(boolean dbIgnore) {
        set("dbIgnore", dbIgnore);
    }

    public void setAlias(String alias) {
        set("alias", alias);
    }

    public void setDefValue(Object defValue) {
        set("defValue", defValue);
    }
}
