/*
 * Maps the pages a portal scheme lays out to the values its pagetype field stores: the main page
 * "main", an application home page "app", a form with a custom grid layout "custom".
 */
package kd.bos.portal.service.enums;

/**
 * 门户方案页面类型
 */
public enum PortalSchemePageType {
    MAIN("main"), APP("app"), CUSTOM("custom");

    private String type;

    private PortalSchemePageType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
