// Stand-in for the host platform's home page side bar: the runner's event step "click={json}" is a click on
// one of its items.
package kd.svc.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.form.control.Control;
import kd.svc.control.events.HomePageSideBarEvent;
import kd.svc.control.events.HomePageSideBarListener;

public class HomePageSideBar extends Control {
    private final List<HomePageSideBarListener> listeners = new ArrayList<>();

    public void addHomePageSideBarListener(HomePageSideBarListener listener) {
        listeners.add(listener);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void fireEvent(String name, String args) {
        if ("click".equals(name)) {
            HomePageSideBarEvent e = new HomePageSideBarEvent(this, JSON.parseObject(args, Map.class));
            new ArrayList<>(listeners).forEach(l -> l.homePageSideBarclick(e));
        } else {
            super.fireEvent(name, args);
        }
    }
}
