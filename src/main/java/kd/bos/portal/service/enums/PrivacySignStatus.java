/*
 * Maps personal privacy sign states to stored codes: disagree "0", agree "1", backout "2".
 */
package kd.bos.portal.service.enums;

/**
 * 个人隐私签署状态
 */
public enum PrivacySignStatus {
    DISAGREE("0"), AGREE("1"), BACKOUT("2");

    private String type;

    private PrivacySignStatus(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
