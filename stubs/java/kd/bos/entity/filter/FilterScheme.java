// Stand-in for the host platform's list filter scheme (the stand-in knows a scheme by its id).
package kd.bos.entity.filter;

public class FilterScheme {
    private final String id;

    public FilterScheme(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
