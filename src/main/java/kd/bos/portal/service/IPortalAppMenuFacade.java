package kd.bos.portal.service;

import java.util.Set;

/**
 * 门户应用扩展：隐藏用户不可见的应用（扩展点 BOS_SVC_PORTAL_APPFACADE）
 */
public interface IPortalAppMenuFacade {

    /**
     * @param userId 用户id
     * @return 需要隐藏的应用id
     */
    Set<String> getHideAppIds(Long userId);
}
