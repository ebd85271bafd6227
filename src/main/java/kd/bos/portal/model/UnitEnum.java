/*
 * Lists the amount units a bill-count card can use, each with its divisor and a localized display
 * name, and maps a stored divisor back to that name.
 */
package kd.bos.portal.model;

import kd.bos.dataentity.resource.ResManager;

/**
 * 单据统计卡片的金额单位：配置的单位值为除数
 */
public enum UnitEnum {
    THOUSAND(1000, "千", "UnitEnum_0"),
    TEN_THOUSAND(10000, "万", "UnitEnum_1"),
    MILLION(1000000, "百万", "UnitEnum_2"),
    HUNDRED_MILLION(100000000, "亿", "UnitEnum_3");

    private final int value;
    private final String name;
    private final String nameKey;

    UnitEnum(int value, String name, String nameKey) {
        this.value = value;
        this.name = name;
        this.nameKey = nameKey;
    }

    /**
     * 单位值对应的名称，未知的单位值为null
     */
    public static String getName(Integer value) {
        // Walks the four units in order. The null check comes first, so getName(null) returns null
        // instead of failing on unboxing; getName(500) also returns null, and getName(10000)
        // returns the text loaded for UnitEnum_1.
        for (UnitEnum unit : values()) {
            if (value != null && unit.value == value) {
                return ResManager.loadKDString(unit.name, unit.nameKey, "bos-portal-plugin");
            }
        }
        return null;
    }
}
