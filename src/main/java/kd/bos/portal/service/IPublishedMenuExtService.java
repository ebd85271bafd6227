/*
 * Extension point through which each application can supply the menus published from the store; by
 * default it returns null, meaning no menus.
 */
package kd.bos.portal.service;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.AppMenuInfo;

public interface IPublishedMenuExtService {

    /**
     * 查询商店发布的菜单信息<br/>
     * @param appNums 应用标识集合
     * @return key:应用编码 value:商店发布的菜单列表
     */
    default Map<String, List<AppMenuInfo>> getPublishedMenus(Set<String> appNums) {
        return null;
    }
}
