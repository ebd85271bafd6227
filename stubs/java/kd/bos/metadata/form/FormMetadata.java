// Stand-in for the host platform's form metadata.
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;

public class FormMetadata {
    private final FormAp rootAp;
    private final List<ControlAp> items = new ArrayList<>();

    public FormMetadata(FormAp rootAp) {
        this.rootAp = rootAp;
    }

    public FormAp getRootAp() {
        return rootAp;
    }

    public List<ControlAp> getItems() {
        return items;
    }
}
