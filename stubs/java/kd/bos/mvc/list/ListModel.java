// Stand-in for the host platform's model of a list grid: the stand-in has no archived data and one database,
// so the list has no archive or route key.
package kd.bos.mvc.list;

public class ListModel {
    public String getAchiveKey() {
        return null;
    }

    public String getRouteKey() {
        return null;
    }
}
