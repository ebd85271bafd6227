package kd.bos.portal.constant;

import kd.bos.dataentity.resource.ResManager;

/**
 * 门户方案类型
 * The kinds of portal_scheme a page can use, each with the value its schemetype field stores
 * (global "0", personal "1", shared "2") and the name shown for it.
 */
public enum SchemeType {
    SysDefScheme("0", "全局方案", "SchemeType_0"),
    UserScheme("1", "个性方案", "SchemeType_1"),
    GroupScheme("2", "共享方案", "SchemeType_2");

    private final String value;
    private final String name;
    private final String nameKey;

    SchemeType(String value, String name, String nameKey) {
        this.value = value;
        this.name = name;
        this.nameKey = nameKey;
    }

    /** The value the scheme's schemetype field stores. */
    public String getValue() {
        return value;
    }

    /** The type's name in the current language. */
    public String getName() {
        return ResManager.loadKDString(name, nameKey, "bos-portal-plugin");
    }

    /** The type of a stored schemetype value, or null for an unknown one. */
    public static SchemeType getSchemeType(String value) {
        for (SchemeType type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }
}
