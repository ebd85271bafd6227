// Stand-in for the host platform's instance facts: the cluster's name is the "$properties" setting
// "clusterName" ("cosmic" when not set).
package kd.bos.instance;

import kd.bos.standin.Store;

public class Instance {
    private Instance() {
    }

    public static String getClusterName() {
        Object name = Store.settings("properties").get("clusterName");
        return name == null ? "cosmic" : name.toString();
    }
}
