// Stand-in for the host platform's listener of closed tabs.
package kd.bos.form.control.events;

public interface TabCloseListener {
    void tabClose(TabCloseEvent evt);
}
