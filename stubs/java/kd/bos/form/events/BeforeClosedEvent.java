// Stand-in for the host platform's event before a form closes.
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeClosedEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public BeforeClosedEvent(Object source) {
        super(source);
    }

    /** Whether closing asks about unsaved changes (printed when a plug-in turns it off). */
    public void setCheckDataChange(boolean checkDataChange) {
        if (!checkDataChange) {
            kd.bos.standin.Out.print((kd.bos.form.IFormView) getSource(), "closes without checking changes");
        }
    }
}
