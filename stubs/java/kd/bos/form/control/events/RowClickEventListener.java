// Stand-in for the host platform's grid row click listener.
package kd.bos.form.control.events;

public interface RowClickEventListener {
    void entryRowDoubleClick(RowClickEvent evt);
}
