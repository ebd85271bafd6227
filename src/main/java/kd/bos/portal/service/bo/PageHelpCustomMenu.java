/*
 * Holds the key and display name of a custom page help menu item, both set once by the
 * constructor, with no setters.
 */
package kd.bos.portal.service.bo;

/**
 * 页面帮助自定义菜单：点击时以标识回到提供它的扩展服务
 */
public class PageHelpCustomMenu {
    private String key;
    private String name;

    public PageHelpCustomMenu(String key, String name) {
        this.key = key;
        this.name = name;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }
}
