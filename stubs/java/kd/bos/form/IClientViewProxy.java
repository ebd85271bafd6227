// Stand-in for the host platform's proxy of the client: actions sent to it.
package kd.bos.form;

public interface IClientViewProxy {
    void addAction(String action, Object params);

    /** A method of a client control runs with these arguments. */
    default void invokeControlMethod(String key, String method, Object... args) {
        java.util.Map<String, Object> call = new java.util.LinkedHashMap<>();
        call.put("key", key);
        call.put("methodname", method);
        call.put("args", args);
        addAction("InvokeControlMethod", call);
    }

    /** A client property of a control changes. */
    default void setFieldProperty(String key, String property, Object value) {
        java.util.Map<String, Object> change = new java.util.LinkedHashMap<>();
        change.put("key", key);
        change.put(property, value);
        addAction("setFieldProperty", change);
    }
}
