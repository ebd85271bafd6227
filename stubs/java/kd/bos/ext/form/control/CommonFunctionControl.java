// Stand-in for the host platform's common-function control of the old portal: the runner's event step
// "itemClick={json}" is a click on an item (its params: groupId, itemId).
package kd.bos.ext.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.CommonFunctionItemClickEvent;
import kd.bos.form.control.events.CommonFunctionItemClickListener;

public class CommonFunctionControl extends Control {
    private final List<CommonFunctionItemClickListener> listeners = new ArrayList<>();

    public void addItemClickListener(CommonFunctionItemClickListener listener) {
        listeners.add(listener);
    }

    @Override
    public void fireEvent(String name, String args) {
        if (!"itemClick".equals(name)) {
            super.fireEvent(name, args);
            return;
        }
        Map<String, Object> params = JSON.parseObject(args);
        new ArrayList<>(listeners).forEach(l -> l.itemClick(new CommonFunctionItemClickEvent(this, params)));
    }
}
