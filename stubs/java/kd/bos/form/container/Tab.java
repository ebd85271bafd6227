// Stand-in for the host platform's tab container: the current page starts at the view file's tab line
// (tab.<key>=<page>), follows activeTab, the runner's tab step (which its listeners hear) and child forms
// opened into it; its items are the view file's page and the pages opened into it. The runner's event steps "tabClose=<key>,<key>"
// and "tabReOpen=<key>" close and reopen tabs.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabCloseEvent;
import kd.bos.form.control.events.TabCloseListener;
import kd.bos.form.control.events.TabOperationEvent;
import kd.bos.form.control.events.TabOperationListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.standin.Host;
import kd.bos.standin.Out;
import kd.bos.standin.StandinView;

public class Tab extends Control {
    private String currentTab;
    private String fixedPage;
    private boolean opened;
    private final List<TabSelectListener> listeners = new ArrayList<>();
    private final List<TabCloseListener> closeListeners = new ArrayList<>();
    private final List<TabOperationListener> reOpenListeners = new ArrayList<>();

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
        if (!opened) {
            fixedPage = currentTab;
            opened = true;
        }
        this.currentTab = currentTab;
    }

    public void activeTab(String key) {
        currentTab = key;
        Out.print(getView(), getKey() + " shows " + key);
    }

    public void addTabCloseListener(TabCloseListener listener) {
        closeListeners.add(listener);
    }

    public void addTabReOpenListener(TabOperationListener listener) {
        reOpenListeners.add(listener);
    }

    /** The pages of the container: the view file's page, then the pages open in it (keyed by page id). */
    public List<Control> getItems() {
        List<String> keys = new ArrayList<>();
        if (fixedPage != null) {
            keys.add(fixedPage);
        }
        Host.embedded((StandinView) getView()).forEach(v -> {
            if (getKey().equalsIgnoreCase(v.getFormShowParameter().getOpenStyle().getTargetKey())) {
                keys.add(v.getPageId());
            }
        });
        List<Control> items = new ArrayList<>();
        keys.forEach(k -> {
            Control item = new Control();
            item.setKey(k);
            items.add(item);
        });
        return items;
    }

    @Override
    public void fireEvent(String name, String args) {
        if ("tabClose".equals(name)) {
            TabCloseEvent e = new TabCloseEvent(this, List.of(args.split(",")));
            new ArrayList<>(closeListeners).forEach(l -> l.tabClose(e));
        } else if ("tabReOpen".equals(name)) {
            TabOperationEvent e = new TabOperationEvent(this, args);
            new ArrayList<>(reOpenListeners).forEach(l -> l.tabReOpen(e));
        } else {
            super.fireEvent(name, args);
        }
    }
}
