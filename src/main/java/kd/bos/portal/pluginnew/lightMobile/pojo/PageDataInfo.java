/*
 * Holds one choice item as an id, number and name, all set only in the constructor, with getters
 * and no setters.
 */
package kd.bos.portal.pluginnew.lightMobile.pojo;

/**
 * 页面选择的一项：云、应用、分组或页面
 */
public class PageDataInfo {

    private String id;

    private String number;

    private String name;

    public PageDataInfo(String id, String number, String name) {
        this.id = id;
        this.number = number;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }
}
