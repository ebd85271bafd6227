// Stand-in for the host platform's control metadata.
package kd.bos.metadata.form;

public class ControlAp {
    private final String key;

    public ControlAp(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
