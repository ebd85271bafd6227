// Stand-in for the host platform's main entity type: its display name is its form's name (view file name).
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.standin.Host;

public class MainEntityType extends BasedataEntityType {
    public MainEntityType(String name) {
        super(name);
    }

    public LocaleString getDisplayName() {
        return new LocaleString(Host.formName(getName()));
    }
}
