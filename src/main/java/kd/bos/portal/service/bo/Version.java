/*
 * Mutable holder of a product's version string, product number and upgrade time, plus an id.
 */
package kd.bos.portal.service.bo;

import java.util.Date;

/**
 * 发布版本
 * An installed product's version and when it was upgraded.
 */
public class Version {

    private String id;
    private String version;
    private String productNumber;
    private Date upgradeTime;

    /**
     * The id can be set, but no getter in this class reads it back.
     */
    public void setId(String id) {
        this.id = id;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getProductNumber() {
        return productNumber;
    }

    public void setProductNumber(String productNumber) {
        this.productNumber = productNumber;
    }

    public Date getUpgradeTime() {
        return upgradeTime;
    }

    public void setUpgradeTime(Date upgradeTime) {
        this.upgradeTime = upgradeTime;
    }
}
