/*
 * Scheme chosen by a scheme extension's getPortalSchemeInfo: scheme id, app id and showSetDefault.
 * showSetDefault is a boxed Boolean, so null (unset) differs from false, and all fields start
 * null.
 */
package kd.bos.portal.service.dto;

import java.io.Serializable;

/**
 * 扩展指定的方案：方案id、所在应用，及是否显示设为默认
 */
public class PortalSchemeInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long schemeId;
    private String appId;
    private Boolean showSetDefault;

    public Long getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(Long schemeId) {
        this.schemeId = schemeId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public Boolean getShowSetDefault() {
        return showSetDefault;
    }

    public void setShowSetDefault(Boolean showSetDefault) {
        this.showSetDefault = showSetDefault;
    }
}
