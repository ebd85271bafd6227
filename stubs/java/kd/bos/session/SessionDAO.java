// Stand-in for the host platform's session attributes: the "session" settings.
package kd.bos.session;

import java.util.HashMap;
import java.util.Map;

import kd.bos.standin.Store;

public class SessionDAO {
    public Map<String, String> getAttributesAsMap(String[] names) {
        Map<String, String> attributes = new HashMap<>();
        for (String name : names) {
            Object value = Store.settings("session").get(name);
            attributes.put(name, value == null ? null : value.toString());
        }
        return attributes;
    }
}
