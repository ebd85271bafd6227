/*
 * Extension contract for page help: it supplies custom menu items, may hide built-in items, and
 * handles clicks on its own keys.
 */
package kd.bos.portal.service;

import java.util.List;
import java.util.Set;

import kd.bos.form.IFormView;
import kd.bos.portal.service.bo.PageHelpCustomMenu;
import kd.bos.portal.service.enums.PageHelpMenuEnum;

/**
 * 页面帮助自定义菜单扩展（扩展点 BOS_SVC_PORTAL_PAGEHELP_CUSTOMMENU）
 */
public interface IPageHelpCustomMenuService {

    /**
     * 自定义菜单，最多显示5个
     */
    List<PageHelpCustomMenu> getPageHelpCustomMenus();

    /**
     * 需要隐藏的页面帮助菜单项
     */
    default Set<PageHelpMenuEnum> getHiddenItem() {
        // By default nothing is hidden, signalled by null rather than an empty set.
        return null;
    }

    /**
     * 点击菜单，key 为菜单标识，不属于本服务的标识应忽略
     */
    void click(String key, IFormView view);
}
