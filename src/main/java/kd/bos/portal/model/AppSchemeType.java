/*
 * The two application scheme kinds, each with the string value that stands for it.
 */
package kd.bos.portal.model;

/**
 * 应用方案类型：用户方案（个人方案，无则用租户默认方案）、默认方案（租户默认方案）
 */
public enum AppSchemeType {
    USERSCHEME("user"),
    DEFAULTSCHEME("default");

    private final String value;

    AppSchemeType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
