// Stand-in for the host platform's tab container: the current page starts at the view file's tab line
// (tab.<key>=<page>), follows activeTab, the runner's tab step and child forms opened into it.
package kd.bos.form.container;

import kd.bos.form.control.Control;
import kd.bos.standin.Out;

public class Tab extends Control {
    private String currentTab;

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
