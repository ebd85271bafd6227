/*
 * Immutable triple of app id, menu id and form number naming one entity a portal card refers to.
 * It is serializable like CardParams, which holds a list of these.
 */
package kd.bos.portal.service.dto;

import java.io.Serializable;

/**
 * 卡片引用的应用、菜单与表单
 */
public class CardEntityInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String appId;
    private String menuId;
    private String formNum;

    public CardEntityInfo(String appId, String menuId, String formNum) {
        this.appId = appId;
        this.menuId = menuId;
        this.formNum = formNum;
    }

    public String getAppId() {
        return appId;
    }

    public String getMenuId() {
        return menuId;
    }

    public String getFormNum() {
        return formNum;
    }
}
