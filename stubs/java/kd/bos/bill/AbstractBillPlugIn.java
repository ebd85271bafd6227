// Stand-in for the host platform's base of bill plug-ins: it listens to the main toolbar.
package kd.bos.bill;

import java.util.EventObject;

import kd.bos.form.plugin.AbstractFormPlugin;

public class AbstractBillPlugIn extends AbstractFormPlugin {
    /** After a bill's data is copied (the stand-in has no copy). */
    public void afterCopyData(java.util.EventObject e) {
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("tbmain");
    }
}
