// The host stand-in's control with items of its own, clicked (the runner's event
// step "itemClick=<item>" or "itemClick=<item>:{json}", the parameters the client sends).
package kd.bos.standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;

public class ItemControl extends Control {
    private final List<ItemClickListener> itemListeners = new ArrayList<>();

    public void addItemClickListener(ItemClickListener listener) {
        itemListeners.add(listener);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void fireEvent(String name, String args) {
        if (!"itemClick".equals(name)) {
            super.fireEvent(name, args);
            return;
        }
        int colon = args.indexOf(':');
        String item = colon < 0 ? args : args.substring(0, colon);
        Map<String, Object> params = colon < 0 ? new HashMap<>() : JSON.parseObject(args.substring(colon + 1), Map.class);
        ItemClickEvent e = new ItemClickEvent(this, item, null, params);
        new ArrayList<>(itemListeners).forEach(l -> l.itemClick(e));
    }
}
