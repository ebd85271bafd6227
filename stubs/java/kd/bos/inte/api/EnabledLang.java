// Stand-in for the host platform's enabled language.
package kd.bos.inte.api;

public class EnabledLang {
    private final String number;
    private final boolean isDefault;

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

    public String getNumber() {
        return number;
    }
}
