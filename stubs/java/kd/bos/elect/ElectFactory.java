// Stand-in for the host platform's elections, one per name.
package kd.bos.elect;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ElectFactory {
    private static final Map<String, Elector> ELECTORS = new ConcurrentHashMap<>();

    private ElectFactory() {
    }

    public static Elector getElector(String name) {
        return ELECTORS.computeIfAbsent(name, n -> new Elector());
    }
}
