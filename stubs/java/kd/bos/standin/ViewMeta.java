// The host stand-in's form metadata, read from forms/<formId>.properties on the class path (a list of a bill
// form's rows: forms/<billFormId>.list.properties):
//   plugins=<class>,<class>...        the form's plug-ins, in order
//   entity=<entity>                    the entity its model (or list) holds (default: the form id)
//   name=<name>                        the form's name (default: the form id)
//   app=<appId>                        the app the form belongs to (the runner sets it on the show parameter)
//   mobile=true                        a mobile form
//   parameters=<group>                 a parameter form: new data starts from the settings group, save stores it
//   control.<key>=<class>              the class of a control that plug-ins look up (default: Control; none: the
//                                      form has no such control, so looking it up gives null)
//   field.<key>=<type>                 a typed field: boolean, int, long, decimal, date, string, localestring,
//                                      basedata:<entity> or org:<entity> (a reference, set by id)
//   default.<field>=<value>            a typed field's value on new data (else false, 0 or "" by its type)
//   entry.<entry>=<field>,<field>...   the fields of an entry
//   tab.<tab>=<page>                   the page a tab container shows first
//   item.<item>=<operation>            the operation a toolbar item runs after its click events
//   operation.<key>=<type>             an operation's type (default: its key): donothing, saveandnew, save, ...
//   validator.<operation>=<class>,...  the validators of an operation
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

public final class ViewMeta {
    final String formId;
    final boolean exists;
    final String entity;
    final boolean mobile;
    final String parameters;
    final String name;
    final String app;
    final List<String> plugins = new ArrayList<>();
    final Map<String, String> controls = new HashMap<>();
    final Map<String, String> fieldTypes = new TreeMap<>();
    final Map<String, String> defaults = new HashMap<>();
    final Map<String, String> entryOf = new HashMap<>();
    final Map<String, String> tabs = new HashMap<>();
    final Map<String, String> items = new HashMap<>();
    final Map<String, String> operations = new HashMap<>();
    final Map<String, List<String>> validators = new HashMap<>();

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
        entity = p.getProperty("entity", formId.replaceAll("\\.list$", ""));
        mobile = Boolean.parseBoolean(p.getProperty("mobile"));
        parameters = p.getProperty("parameters");
        name = p.getProperty("name", formId);
        app = p.getProperty("app");
        for (String name : p.stringPropertyNames()) {
            String value = p.getProperty(name).trim();
            String key = name.substring(name.indexOf('.') + 1).toLowerCase(Locale.ROOT);
            String kind = name.substring(0, Math.max(0, name.indexOf('.')));
            switch (kind) {
                case "control":
                    controls.put(key, value);
                    break;
                case "field":
                    fieldTypes.put(key, value);
                    break;
                case "default":
                    defaults.put(key, value);
                    break;
                case "tab":
                    tabs.put(key, value);
                    break;
                case "item":
                    items.put(key, value);
                    break;
                case "operation":
                    operations.put(key, value);
                    break;
                case "validator":
                    validators.put(key, split(value));
                    break;
                case "entry":
                    split(value).forEach(field -> entryOf.put(field.toLowerCase(Locale.ROOT), key));
                    break;
                default:
                    break;
            }
        }
        plugins.addAll(split(p.getProperty("plugins", "")));
    }

    private static List<String> split(String value) {
        List<String> parts = new ArrayList<>();
        for (String part : value.split(",")) {
            if (!part.isBlank()) {
                parts.add(part.trim());
            }
        }
        return parts;
    }

    /** A typed field the form's entity type gains while the form opens (a plug-in's getEntityType), with its default. */
    void addField(String key, String type, Object defaultValue) {
        fieldTypes.put(key.toLowerCase(Locale.ROOT), type);
        if (defaultValue != null) {
            defaults.put(key.toLowerCase(Locale.ROOT), String.valueOf(defaultValue));
        }
    }

    /** The entity a reference field points to (basedata:<entity> or org:<entity>), else null. */
    String refEntity(String field) {
        String type = fieldTypes.get(field.toLowerCase(Locale.ROOT));
        return type != null && type.contains(":") ? type.substring(type.indexOf(':') + 1) : null;
    }
}
