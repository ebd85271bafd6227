// Stand-in for the host platform's map service settings: the "mapservice" settings.
package kd.bos.map;

import java.util.HashMap;
import java.util.Map;

import kd.bos.standin.Store;

public class MapServiceUtils {
    private MapServiceUtils() {
    }

    public static Map<String, Object> getMapServiceConfiguration() {
        return new HashMap<>(Store.settings("mapservice"));
    }
}
