// Stand-in for the host platform's multilingual text: a map of language to text.
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;

public class LocaleString extends HashMap<String, String> implements ILocaleString {
    private static final long serialVersionUID = 1L;

    public LocaleString() {
    }

    /** The text in the current language. */
    public LocaleString(String value) {
        put(RequestContext.get().getLang().name(), value);
    }

    public LocaleString(Map<String, String> values) {
        super(values);
    }

    /** The text in one language. */
    public LocaleString(String lang, String value) {
        put(lang, value);
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    public static LocaleString fromMap(Map map) {
        LocaleString s = new LocaleString();
        map.forEach((k, v) -> s.put(String.valueOf(k), v == null ? null : String.valueOf(v)));
        return s;
    }

    public void setItem(String lang, String value) {
        put(lang, value);
    }

    public String getLocaleValue_zh_CN() {
        return get("zh_CN");
    }

    @Override
    public String getLocaleValue() {
        return get(RequestContext.get().getLang().name());
    }

    @Override
    public String toString() {
        String value = getLocaleValue();
        return value == null ? "" : value;
    }
}
