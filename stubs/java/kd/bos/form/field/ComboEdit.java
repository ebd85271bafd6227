// Stand-in for the host platform's drop-down field: the items set are printed.
package kd.bos.form.field;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.standin.Out;

public class ComboEdit extends FieldEdit {
    public void setComboItems(List<ComboItem> items) {
        Out.print(getView(), getKey() + " items: " + items.stream().filter(ComboItem::isItemVisible).map(i -> i.getValue() + " " + i.getCaption()).collect(Collectors.joining(", ")));
    }
}
