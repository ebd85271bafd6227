/*
 * A single constant, NEWGUIDE, whose getNumber gives the string key "newGuide".
 */
package kd.bos.portal.service.enums;

/**
 * 页面帮助菜单项，扩展服务可隐藏
 */
public enum PageHelpMenuEnum {
    NEWGUIDE("newGuide");

    private final String number;

    PageHelpMenuEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
