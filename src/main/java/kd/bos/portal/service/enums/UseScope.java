/*
 * Maps the scope values to their codes: FORM is "0" and ALL is "1".
 */
package kd.bos.portal.service.enums;

/**
 * 适用范围
 */
public enum UseScope {
    FORM("0"), ALL("1");

    private String type;

    private UseScope(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
