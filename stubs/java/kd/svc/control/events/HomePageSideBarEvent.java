// Stand-in for the host platform's side bar click: the parameters the client sent.
package kd.svc.control.events;

import java.util.EventObject;
import java.util.Map;

public class HomePageSideBarEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final Map<String, Object> args;

    public HomePageSideBarEvent(Object source, Map<String, Object> args) {
        super(source);
        this.args = args;
    }

    public Map<String, Object> getArgs() {
        return args;
    }
}
