// The host stand-in's form metadata, read from forms/<formId>.properties on the class path:
//   plugins=<class>,<class>...        the form's plug-ins, in order
//   entity=<entity>                    the entity its model holds (default: the form id)
//   control.<key>=<class>              the class of a control that plug-ins look up (default: Control)
//   field.<key>=<type>                 a typed field: boolean, int, long, decimal, date, string, localestring
//   entry.<entry>=<field>,<field>...   the fields of an entry
//   operation.<key>=<type>             an operation's type (default: its key), e.g. donothing
package kd.bos.standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

final class ViewMeta {
    final String formId;
    final boolean exists;
    final String entity;
    final List<String> plugins = new ArrayList<>();
    final Map<String, String> controls = new HashMap<>();
    final Map<String, String> fieldTypes = new TreeMap<>();
    final Map<String, String> entryOf = new HashMap<>();
    final Map<String, String> operations = new HashMap<>();

    ViewMeta(String formId) {
        this.formId = formId;
        Properties p = new Properties();
        try (InputStream in = ViewMeta.class.getClassLoader().getResourceAsStream("forms/" + formId + ".properties")) {
            exists = in != null;
            if (exists) {
                p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        entity = p.getProperty("entity", formId);
        for (String name : p.stringPropertyNames()) {
            String value = p.getProperty(name).trim();
            String key = name.substring(name.indexOf('.') + 1).toLowerCase(Locale.ROOT);
            if (name.startsWith("control.")) {
                controls.put(key, value);
            } else if (name.startsWith("field.")) {
                fieldTypes.put(key, value);
            } else if (name.startsWith("operation.")) {
                operations.put(key, value);
            } else if (name.startsWith("entry.")) {
                for (String field : value.split(",")) {
                    entryOf.put(field.trim().toLowerCase(Locale.ROOT), key);
                }
            }
        }
        for (String cls : p.getProperty("plugins", "").split(",")) {
            if (!cls.isBlank()) {
                plugins.add(cls.trim());
            }
        }
    }
}
