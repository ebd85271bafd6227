/*
 * One entry of a quick launch card, either a menu or a link, held as a mutable bean.
 */
package kd.bos.portal.dto;

/**
 * 快速发起卡片的一项：菜单或链接
 */
public class QuickLaunchCardInfo {

    private String id;
    private String name;
    private String desc;
    private String iconUrl;
    private String appId;
    /**
     * Tells whether the entry is a menu or a link; appId or linkUrl then says what it opens.
     */
    private String launchType;
    private String linkUrl;
    /**
     * Stored as a string, not a number.
     */
    private String index;

    /**
     * Leaves every field null, to be filled through the setters.
     */
    public QuickLaunchCardInfo() {
    }

    /**
     * Sets only the display fields; appId, launchType, linkUrl and index stay null until set.
     */
    public QuickLaunchCardInfo(String id, String name, String desc, String iconUrl) {
        this.id = id;
        this.name = name;
        this.desc = desc;
        this.iconUrl = iconUrl;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getLaunchType() {
        return launchType;
    }

    public void setLaunchType(String launchType) {
        this.launchType = launchType;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public void setLinkUrl(String linkUrl) {
        this.linkUrl = linkUrl;
    }

    public String getIndex() {
        return index;
    }

    public void setIndex(String index) {
        this.index = index;
    }
}
