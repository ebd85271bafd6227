// Stand-in for the host platform's tab container: the current page starts at the view file's tab line
// (tab.<key>=<page>), follows activeTab, the runner's tab step (which its listeners hear) and child forms
// opened into it.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.standin.Out;

public class Tab extends Control {
    private String currentTab;
    private final List<TabSelectListener> listeners = new ArrayList<>();

    public void addTabSelectListener(TabSelectListener listener) {
        listeners.add(listener);
    }

    /** The user selects a page: it becomes current and the listeners hear it. */
    public void select(String key) {
        currentTab = key;
        new ArrayList<>(listeners).forEach(l -> l.tabSelected(new TabSelectEvent(this, key)));
    }

    public String getCurrentTab() {
        return currentTab;
    }

    public void setCurrentTab(String currentTab) {
        this.currentTab = currentTab;
    }

    public void activeTab(String key) {
        currentTab = key;
        Out.print(getView(), getKey() + " shows " + key);
    }
}
