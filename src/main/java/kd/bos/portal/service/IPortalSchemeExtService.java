package kd.bos.portal.service;

import java.util.List;

import kd.bos.portal.service.dto.CardParams;
import kd.bos.portal.service.dto.CardResult;
import kd.bos.portal.service.dto.PortalSchemeInfo;
import kd.bos.portal.service.enums.PortalSchemePageType;

/**
 * 门户方案扩展：卡片的数据权限过滤（扩展点 BOS_SVC_PORTAL_SCHEME_PERM）与指定方案（扩展点 BOS_SVC_PORTAL_SCHEME）
 */
public interface IPortalSchemeExtService {

    /**
     * 卡片过滤
     *
     * @param cardFormMap 需要过滤的卡片
     * @return 过滤结果，needHandle为true且没有实体信息的卡片将被隐藏
     */
    default List<CardResult> filterPortalSchemeCard(List<CardParams> cardFormMap) throws Exception {
        return null;
    }

    /**
     * 用户在应用页面上使用的方案
     *
     * @param userId 用户id
     * @param appId 应用id，主页为空串
     * @param pageType 页面类型
     * @return 方案信息，没有时为null
     */
    default PortalSchemeInfo getPortalSchemeInfo(Long userId, String appId, PortalSchemePageType pageType) {
        return null;
    }
}
