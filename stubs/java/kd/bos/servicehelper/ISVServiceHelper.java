// Stand-in for the host platform's developer (ISV) service: the developer is the "$isv" setting "id".
package kd.bos.servicehelper;

import kd.bos.standin.Store;

public class ISVServiceHelper {
    private ISVServiceHelper() {
    }

    public static ISVInfo getISVInfo() {
        Object id = Store.settings("isv").get("id");
        return new ISVInfo(id == null ? null : id.toString());
    }

    /** The developer's facts: its id. */
    public static class ISVInfo {
        private final String id;

        ISVInfo(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
