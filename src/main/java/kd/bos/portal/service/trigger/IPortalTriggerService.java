package kd.bos.portal.service.trigger;

import java.util.List;

import kd.bos.portal.service.dto.PortalSchemeInfo;
import kd.bos.portal.service.enums.PortalSchemePageType;

/**
 * 门户方案的业务扩展（ServiceFactory服务）
 */
public interface IPortalTriggerService {

    /**
     * 扩展为用户在应用页面上提供的方案
     */
    List<PortalSchemeInfo> portalSchemeExt(Long userId, String appId, PortalSchemePageType pageType);
}
