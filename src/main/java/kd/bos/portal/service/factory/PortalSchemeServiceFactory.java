/*
 * Static factory with a private constructor. Each call returns a new PortalSchemeService rather
 * than a shared one.
 */
package kd.bos.portal.service.factory;

import kd.bos.portal.service.PortalSchemeService;

/**
 * 方案数据权限过滤服务创建
 */
public class PortalSchemeServiceFactory {

    private PortalSchemeServiceFactory() {
    }

    public static PortalSchemeService createPortalSchemeService() {
        return new PortalSchemeService();
    }
}
