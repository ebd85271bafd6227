// Stand-in for the host platform's cluster election: the stand-in has one node, so starting elects it.
package kd.bos.elect;

import java.util.ArrayList;
import java.util.List;

public class Elector {
    private final List<ElectorListener> listeners = new ArrayList<>();
    private boolean master;

    public void registerListener(ElectorListener listener) {
        listeners.add(listener);
    }

    public boolean isMaster() {
        return master;
    }

    public void start() {
        master = true;
        listeners.forEach(ElectorListener::notifyMaster);
    }
}
