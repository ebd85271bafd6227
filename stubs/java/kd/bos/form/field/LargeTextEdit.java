// Stand-in for the host platform's large text field editor: its text is kept in its tag field "<key>_tag".
package kd.bos.form.field;

public class LargeTextEdit extends FieldEdit {
    public String getTagFieldKey() {
        return getKey() + "_tag";
    }
}
