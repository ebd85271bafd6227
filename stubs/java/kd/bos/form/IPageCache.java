// Stand-in for the host platform's page cache of one open form.
package kd.bos.form;

public interface IPageCache {
    void put(String key, String value);

    String get(String key);

    default void put(java.util.Map<String, String> values) {
        values.forEach(this::put);
    }

    void remove(String key);

    void putBigObject(String key, String value);

    String getBigObject(String key);

    /** All values of the page cache. */
    java.util.Map<String, String> getAll();

    /** Writes pending changes back (the stand-in writes at once). */
    default void saveChanges() {
    }
}
