package kd.bos.portal.service;

import java.util.Map;
import java.util.Set;

/**
 * 应用菜单扩展：隐藏用户不可见的菜单（扩展点 BOS_SVC_PORTAL_APPMENU）
 */
public interface IPortalAppMenuExtService {

    /**
     * @param userId 用户id
     * @param appAndMenuMap key:应用id value:应用的菜单id
     * @return key:应用id value:需要隐藏的菜单id
     */
    Map<String, Set<String>> getHideMenuIdsByBizAppIds(Long userId, Map<String, Set<String>> appAndMenuMap);
}
