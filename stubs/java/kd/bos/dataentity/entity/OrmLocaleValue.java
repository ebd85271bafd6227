// Stand-in for the host platform's multilingual value of a stored row (what a multilingual property holds).
package kd.bos.dataentity.entity;

import java.util.Map;

public class OrmLocaleValue extends LocaleString {
    private static final long serialVersionUID = 1L;

    public OrmLocaleValue() {
    }

    /** A value in the current language. */
    public OrmLocaleValue(String value) {
        super(value);
    }

    public OrmLocaleValue(Map<String, String> values) {
        super(values);
    }
}
