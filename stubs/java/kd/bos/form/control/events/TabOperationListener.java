// Stand-in for the host platform's listener of tab operations.
package kd.bos.form.control.events;

public interface TabOperationListener {
    void tabReOpen(TabOperationEvent tabReopenEvent);
}
