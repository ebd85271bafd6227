// Stand-in for the host platform's main entity type: its display name is its form's name (view file name).
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.standin.Host;

public class MainEntityType extends BasedataEntityType {
    public MainEntityType(String name) {
        super(name);
    }

    public LocaleString getDisplayName() {
        return new LocaleString(Host.formName(getName()));
    }

    private java.util.Map<String, java.util.Map<String, Object>> simpleProperties = new java.util.LinkedHashMap<>();

    /** A copy of the type (of the same class) with the properties registered so far; more may be registered on it. */
    @Override
    public MainEntityType clone() throws CloneNotSupportedException {
        try {
            MainEntityType copy = getClass().getConstructor(String.class).newInstance(getName());
            copy.simpleProperties = new java.util.LinkedHashMap<>(simpleProperties);
            return copy;
        } catch (ReflectiveOperationException e) {
            throw new CloneNotSupportedException(e.toString());
        }
    }

    /** A boolean property the rows of this type hold. */
    public void registerSimpleProperty(kd.bos.entity.property.BooleanProp property) {
        register(property.settings(), "boolean");
    }

    /** A drop-down property the rows of this type hold (the value of an item, a text). */
    public void registerSimpleProperty(kd.bos.entity.property.ComboProp property) {
        register(property.settings(), "string");
    }

    private void register(java.util.Map<String, Object> settings, String type) {
        java.util.Map<String, Object> property = new java.util.LinkedHashMap<>(settings);
        property.put("type", type);
        simpleProperties.put(String.valueOf(settings.get("name")), property);
    }

    /**
     * The registered properties, for the stand-in's model: what was set on each ("name", "defValue", ...) and its
     * field type ("type": boolean or string).
     */
    public java.util.Collection<java.util.Map<String, Object>> getSimpleProperties() {
        return simpleProperties.values();
    }
}
