// Stand-in for the host platform's organisation field editor.
package kd.bos.form.field;

import kd.bos.standin.Out;

public class OrgEdit extends BasedataEdit {
    public void setIsOrgBaseAdmin(boolean isOrgBaseAdmin) {
        Out.print(getView(), getKey() + " base-admin org picker: " + isOrgBaseAdmin);
    }
}
