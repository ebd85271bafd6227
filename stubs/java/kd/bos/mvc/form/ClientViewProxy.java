// Stand-in for the host platform's client proxy of a view: actions sent to the client are printed; an
// addClientCallBack action queues the callback on the view.
package kd.bos.mvc.form;

import java.util.Map;

import kd.bos.form.IClientViewProxy;
import kd.bos.standin.Out;
import kd.bos.standin.StandinView;

public class ClientViewProxy implements IClientViewProxy {
    private final StandinView view;

    public ClientViewProxy(StandinView view) {
        this.view = view;
    }

    @Override
    public void addAction(String action, Object params) {
        Out.print(view, "client action " + action + " " + Out.json(params));
        if ("addClientCallBack".equals(action) && params instanceof Map) {
            view.addClientCallBack(String.valueOf(((Map<?, ?>) params).get("name")));
        }
    }
}
