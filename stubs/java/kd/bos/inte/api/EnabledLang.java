// Stand-in for the host platform's enabled language.
package kd.bos.inte.api;

public class EnabledLang {
    private final String number;
    private final boolean isDefault;
    private String name;

    public EnabledLang(String number) {
        this(number, false);
    }

    public EnabledLang(String number, boolean isDefault) {
        this.number = number;
        this.isDefault = isDefault;
    }

    public Boolean getIsDefault() {
        return isDefault;
    }

    /** The language's name (its number when it has none). */
    public String getName() {
        return name == null ? number : name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }
}
